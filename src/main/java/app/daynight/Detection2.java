/*
 * Immutable detection record holding an OpenCV rectangle, an integer class id, a float confidence
 * and a tracked flag, all set once in the constructor.
 */
package app.daynight;

import org.opencv.core.Rect;

public final class Detection2 {

    public final Rect bounds;
    public final int classId;
    public final float confidence;
    public final boolean tracked;

    public Detection2(Rect bounds, int classId, float confidence, boolean tracked) {
        this.bounds = bounds;
        this.classId = classId;
        this.confidence = confidence;
        this.tracked = tracked;
    }
}
