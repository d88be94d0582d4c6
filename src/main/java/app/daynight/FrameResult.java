/*
 * Holds one frame's point and label arrays, its size and a timestamp. The constructor copies both
 * arrays and turns null into an empty array, so later edits by the caller don't reach it.
 */
package app.daynight;

import java.util.Arrays;

public final class FrameResult {
    public final int[] points;
    public final int[] labels;
    public final int width;
    public final int height;
    public final long timestamp;

    public FrameResult(int[] points, int[] labels, int width, int height, long timestamp) {
        this.points = points == null ? new int[0] : Arrays.copyOf(points, points.length);
        this.labels = labels == null ? new int[0] : Arrays.copyOf(labels, labels.length);
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }
}
