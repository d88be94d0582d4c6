/*
 * Mutable set of track fields; label and note start as empty strings, and the rest take Java
 * defaults.
 */
package app.daynight;

import org.opencv.core.Rect;

public final class TrackState {

        public boolean active;
        public int kind;
        public Rect roi;
        public int count;
        public long sinceMs;
        public String label = "";
        public String note = "";
    }
