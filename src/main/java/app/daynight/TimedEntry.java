/*
 * Integer id fixed at construction, paired with a millisecond timestamp that stays writable.
 */
package app.daynight;

public final class TimedEntry {

    public final int id;
    public long timestampMs;

    public TimedEntry(int id, long timestampMs) {
        this.id = id;
        this.timestampMs = timestampMs;
    }
}
