/*
 * Immutable holder pairing an index with separate horizontal and vertical scale factors.
 */
package app.daynight;

public final class ScaleInfo {
    public final int index;

    public final double scaleX;
    public final double scaleY;

    public ScaleInfo(int index, double scaleX, double scaleY) {
        this.index = index;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }
}
