package com.dravetra.gtlpr;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounds the corners of the preview and its overlay by PREVIEW_CORNER_RADIUS_DP, scaled to the
 * display density, over the view's whole bounds.
 */
public final class RoundedPreviewOutlineProvider extends ViewOutlineProvider {
    @Override
    public void getOutline(View view, Outline outline) {
        float radius = PhoneCameraBridge.PREVIEW_CORNER_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
