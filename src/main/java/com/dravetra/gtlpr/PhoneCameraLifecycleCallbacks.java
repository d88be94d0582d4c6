/*
 * Ties the phone camera to the resume and pause of the activity held in
 * PhoneCameraBridge.activity, and acts only when a start was requested. On resume it resets the
 * frame counter and starts the camera thread. It then shows and raises the preview and overlay on
 * the UI thread, and opens the camera if the surface is ready. On pause it wipes the overlay's
 * detections and closes the camera. The other lifecycle callbacks do nothing.
 */
package com.dravetra.gtlpr;

import app.daynight.FrameResult;
import app.daynight.FocusOverlayView;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.TextureView;

public final class PhoneCameraLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityResumed(Activity activity) {
        // Other activities, and an activity with no start requested, are ignored.
        if (activity != PhoneCameraBridge.activity || !PhoneCameraBridge.startRequested) return;
        // The counter goes back to zero so the first new frame sets the showing status again, and
        // the 2.5-second frame check reports waiting until that frame arrives.
        PhoneCameraBridge.previewFrameCounter.set(0);
        PhoneCameraBridge.startCameraThread();
        activity.runOnUiThread(() -> {
            TextureView textureView = PhoneCameraBridge.textureView;
            if (textureView == null) return;
            textureView.setVisibility(android.view.View.VISIBLE);
            textureView.setElevation(12.0f);
            textureView.bringToFront();
            FocusOverlayView overlay = PhoneCameraBridge.detectionOverlayView;
            if (overlay != null) {
                overlay.setVisibility(android.view.View.VISIBLE);
                overlay.bringToFront();
            }
            // If the surface is not yet available, PreviewSurfaceListener opens the camera when it
            // becomes ready.
            if (textureView.isAvailable()) PhoneCameraBridge.openCameraInternal();
        });
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (activity != PhoneCameraBridge.activity || !PhoneCameraBridge.startRequested) return;
        FocusOverlayView overlay = PhoneCameraBridge.detectionOverlayView;
        if (overlay != null) {
            // The pending expiry callback is dropped before the overlay state is reset.
            overlay.removeCallbacks(overlay.expireRunnable);
            // An empty snapshot of zero size, with the box lists cleared, keeps old detections
            // from being drawn after resume.
            overlay.lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
            overlay.trackedBoxes.clear();
            overlay.secondaryBoxes.clear();
            overlay.frameWidth = 0;
            overlay.frameHeight = 0;
            overlay.invalidate();
        }
        // The camera is released on every pause of the tracked activity.
        PhoneCameraBridge.closeCameraInternal();
        PhoneCameraBridge.cameraStatus = "앱 일시정지 · 카메라 해제";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
