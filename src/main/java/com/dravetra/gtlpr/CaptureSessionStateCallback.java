/*
 * Handles the outcome of configuring the camera capture session. On success it publishes the
 * session and submits the repeating request, plus an autofocus restart in AUTO mode. It then fixes
 * the preview transform and stacking order, schedules a 2.5-second check for frames, and starts
 * the analysis health monitor. If configuring fails, or the request submission throws, it tries a
 * lower analysis resolution.
 */
package com.dravetra.gtlpr;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

public final class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
    public final TextureView textureView;

    public CaptureSessionStateCallback(TextureView textureView) {
        this.textureView = textureView;
    }
    @Override
    public final void onConfigured(CameraCaptureSession session) {
        synchronized (PhoneCameraBridge.cameraLock) {
            // A session that arrives after the device was cleared by a disconnect or error is
            // closed and never published.
            if (PhoneCameraBridge.cameraDevice == null) {
                session.close();
                return;
            }
            PhoneCameraBridge.captureSession = session;
        }
        try {
            synchronized (PhoneCameraBridge.cameraLock) {
                // Methods ending in Locked are called here with cameraLock held.
                PhoneCameraBridge.submitRepeatingRequestLocked();
                if (PhoneCameraBridge.selectedAfMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
                    PhoneCameraBridge.restartAutomaticFocusLocked(SystemClock.elapsedRealtime());
                }
            }
            PhoneCameraBridge.cameraStatus = "후면 카메라 실행 중";
            PhoneCameraBridge.configureTransform(textureView.getWidth(), textureView.getHeight());
            // This runs on the UI thread. The overlay's elevation of 13 sits above the preview's
            // 12, so detection boxes are drawn over the video.
            textureView.post(() -> {
                textureView.setElevation(12.0f);
                textureView.bringToFront();
                textureView.invalidate();
                View overlay = PhoneCameraBridge.detectionOverlayView;
                if (overlay != null) {
                    overlay.setElevation(13.0f);
                    overlay.bringToFront();
                    overlay.invalidate();
                }
            });
            // PreviewSurfaceListener counts frames. If none has arrived 2500 ms later while the
            // start is still requested and a session exists, the status says it is waiting for
            // frames.
            PhoneCameraBridge.cameraHandler.postDelayed(() -> {
                if (PhoneCameraBridge.startRequested
                        && PhoneCameraBridge.captureSession != null
                        && PhoneCameraBridge.previewFrameCounter.get() == 0) {
                    PhoneCameraBridge.cameraStatus = "카메라 영상 프레임 대기 중";
                }
            }, 2500);
            PhoneCameraBridge.startAnalysisHealthMonitor(session);
        } catch (CameraAccessException exception) {
            PhoneCameraBridge.cameraStatus = "카메라 스트림 오류: " + PhoneCameraBridge.safeMessage(exception);
            // A false return leaves the stream-error status in place.
            if (!PhoneCameraBridge.activateLowerAnalysisResolution(PhoneCameraBridge.safeMessage(exception))) {
                PhoneCameraBridge.cameraStatus = "카메라 스트림 오류: " + PhoneCameraBridge.safeMessage(exception);
            }
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        // The failed session is closed before the resolution fallback is tried.
        session.close();
        if (!PhoneCameraBridge.activateLowerAnalysisResolution("카메라 스트림 구성 실패")) {
            PhoneCameraBridge.cameraStatus = "카메라 스트림 구성 실패";
        }
    }
}
