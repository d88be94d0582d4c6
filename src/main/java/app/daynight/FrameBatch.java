/*
 * Immutable pair of a raw item list and a millisecond timestamp; the list reference is kept as
 * passed.
 */
package app.daynight;

import java.util.ArrayList;

public final class FrameBatch {

    public final ArrayList items;
    public final long timestampMs;

    public FrameBatch(ArrayList items, long timestampMs) {
        this.items = items;
        this.timestampMs = timestampMs;
    }
}
