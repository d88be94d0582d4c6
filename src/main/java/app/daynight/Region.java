/*
 * Immutable rectangle, raw member list and float score. The list reference is kept as passed, so
 * later edits to it show through.
 */
package app.daynight;

import java.util.ArrayList;

import org.opencv.core.Rect;

public final class Region {

    public final Rect bounds;
    public final ArrayList members;
    public final float score;

    public Region(Rect bounds, ArrayList members, float score) {
        this.bounds = bounds;
        this.members = members;
        this.score = score;
    }
}
