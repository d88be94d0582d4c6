/*
 * Immutable float displacement dx, dy with a reversed flag, all set in the constructor.
 */
package app.daynight;

public final class Offset {

    public final float dx;
    public final float dy;
    public final boolean reversed;

    public Offset(float dx, float dy, boolean reversed) {
        this.dx = dx;
        this.dy = dy;
        this.reversed = reversed;
    }
}
