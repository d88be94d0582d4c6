/*
 * Holds a mean and a spread that stay writable after construction, plus a validity flag that is
 * fixed.
 */
package app.daynight;

public final class Metrics {

    public double meanValue;
    public double spread;
    public final boolean valid;

    public Metrics(double meanValue, double spread, boolean valid) {
        this.meanValue = meanValue;
        this.spread = spread;
        this.valid = valid;
    }
}
