/*
 * Pairs a detection's bounding rectangle with its integer label; neither reference can be
 * reassigned.
 */
package app.daynight;

import android.graphics.RectF;

public final class Detection {
    public final RectF bounds;
    public final int label;

    public Detection(RectF bounds, int label) {
        this.bounds = bounds;
        this.label = label;
    }
}
