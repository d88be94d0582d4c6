/*
 * Immutable timing record: start, end and a gap in nanoseconds, plus a frame count and a dropped
 * count, all fixed at construction.
 */
package app.daynight;

public final class FrameStats {

    public final long startNs;
    public final long endNs;
    public final long gapNs;
    public final int frameCount;
    public final int dropped;

    public FrameStats(long startNs, long endNs, long gapNs, int frameCount, int dropped) {
        this.startNs = startNs;
        this.endNs = endNs;
        this.gapNs = gapNs;
        this.frameCount = frameCount;
        this.dropped = dropped;
    }
}
