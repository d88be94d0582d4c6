/*
 * Immutable pair of two double values named first and second.
 */
package app.daynight;

public final class ScorePair {

    public final double first;
    public final double second;

    public ScorePair(double first, double second) {
        this.first = first;
        this.second = second;
    }
}
