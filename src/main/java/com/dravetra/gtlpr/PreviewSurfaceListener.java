/*
 * Links the preview surface to the camera. Availability sets the transform and opens the camera if
 * a start was requested; a size change redoes the transform. Destruction closes the camera, and
 * each frame update advances the shared frame counter.
 */
package com.dravetra.gtlpr;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public final class PreviewSurfaceListener implements TextureView.SurfaceTextureListener {
    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        PhoneCameraBridge.configureTransform(width, height);
        if (PhoneCameraBridge.startRequested) PhoneCameraBridge.openCameraInternal();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        PhoneCameraBridge.configureTransform(width, height);
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        PhoneCameraBridge.closeCameraInternal();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // getAndIncrement returns the old value, so only the first frame after a reset to zero
        // writes the status.
        long frameCount = PhoneCameraBridge.previewFrameCounter.getAndIncrement();
        if (frameCount == 0) PhoneCameraBridge.cameraStatus = "후면 카메라 영상 표시 중";
    }
}
