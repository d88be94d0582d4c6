/*
 * Holds a recognition status: a success flag plus plate, region and timestamp text. Null strings
 * become empty, so readers never see null.
 */
package com.dravetra.gtlpr;

public final class StatusSnapshot {
    public final boolean ok;
    public final String plate;
    public final String region;
    public final String timestamp;

    public StatusSnapshot(boolean ok, String plate, String region, String timestamp) {
        this.ok = ok;
        this.plate = plate != null ? plate : "";
        this.region = region != null ? region : "";
        this.timestamp = timestamp != null ? timestamp : "";
    }
}
