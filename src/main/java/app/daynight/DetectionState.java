/*
 * Mutable per-target record of flags, name, track id, last and predicted rectangles, miss count,
 * status and score. reset() restores each field to its initial value, leaving name and status as
 * empty strings rather than null.
 */
package app.daynight;

import org.opencv.core.Rect;

public final class DetectionState {

    public boolean found;
    public boolean locked;
    public String name = "";
    public int trackId;
    public Rect lastRect;
    public int missCount;
    public boolean visible;
    public boolean stable;
    public String status = "";
    public int score;
    public Rect predictedRect;

    public final void reset() {
        found = false;
        locked = false;
        name = "";
        trackId = 0;
        lastRect = null;
        missCount = 0;
        visible = false;
        stable = false;
        status = "";
        score = 0;
        predictedRect = null;
    }

}
