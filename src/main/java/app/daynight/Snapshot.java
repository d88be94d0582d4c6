/*
 * Timestamped list, copied at construction into an unmodifiable list so later edits by the caller
 * do not show and readers cannot change it. EMPTY has timestamp zero and no entries.
 */
package app.daynight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Snapshot {

    public static final Snapshot EMPTY = new Snapshot(0L, Collections.emptyList());

    public final long timestampMs;
    public final List entries;

    public Snapshot(long timestampMs, List entries) {
        this.timestampMs = timestampMs;
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
