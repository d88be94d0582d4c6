/*
 * Recomputes the preview transform when the default display changes, for example on rotation,
 * using the texture view's current size. Events for other displays, or events that come before the
 * view has a size, are ignored.
 */
package com.dravetra.gtlpr;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.TextureView;

public final class PreviewDisplayListener implements DisplayManager.DisplayListener {
    @Override
    public final void onDisplayChanged(int displayId) {
        Activity currentActivity = PhoneCameraBridge.activity;
        TextureView currentTextureView = PhoneCameraBridge.textureView;
        // A zero width or height means the view is not laid out yet, so no transform is built from
        // a zero size.
        if (currentActivity == null || currentTextureView == null
                || currentTextureView.getWidth() <= 0 || currentTextureView.getHeight() <= 0) {
            return;
        }
        @SuppressWarnings("deprecation")
        int defaultDisplayId = currentActivity.getWindowManager().getDefaultDisplay().getDisplayId();
        if (displayId != defaultDisplayId) return;
        PhoneCameraBridge.configureTransform(
                currentTextureView.getWidth(), currentTextureView.getHeight());
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
