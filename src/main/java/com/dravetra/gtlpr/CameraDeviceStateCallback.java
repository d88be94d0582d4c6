/*
 * Keeps PhoneCameraBridge's shared camera fields in step with the Camera2 device's lifecycle. On
 * open it stores the device and then builds the capture session. On disconnect or error it closes
 * the device, clears the field, ends the opening state and writes a status text.
 */
package com.dravetra.gtlpr;

import android.hardware.camera2.CameraDevice;

public final class CameraDeviceStateCallback extends CameraDevice.StateCallback {
    @Override
    public final void onOpened(CameraDevice camera) {
        synchronized (PhoneCameraBridge.cameraLock) {
            PhoneCameraBridge.openingCamera = false;
            PhoneCameraBridge.cameraDevice = camera;
        }
        // This runs outside the lock, after cameraDevice is set, because
        // CaptureSessionStateCallback.onConfigured rejects the session while cameraDevice is null.
        PhoneCameraBridge.createCaptureSession();
    }

    @Override
    public void onDisconnected(CameraDevice camera) {
        // The device is closed before the shared field is cleared.
        camera.close();
        synchronized (PhoneCameraBridge.cameraLock) {
            PhoneCameraBridge.openingCamera = false;
            PhoneCameraBridge.cameraDevice = null;
        }
        PhoneCameraBridge.cameraStatus = "카메라 연결 해제";
    }

    @Override
    public void onError(CameraDevice camera, int error) {
        camera.close();
        synchronized (PhoneCameraBridge.cameraLock) {
            PhoneCameraBridge.openingCamera = false;
            PhoneCameraBridge.cameraDevice = null;
        }
        PhoneCameraBridge.cameraStatus = "카메라 오류: " + error;
    }

    @Override
    public final void onClosed(CameraDevice camera) {
    }
}
