package com.dravetra.gtlpr;

public final class CountedDuration {
  public final int count;
  public final long durationMicros;

  public CountedDuration(final int count, final long durationMicros) {
    this.count = count;
    this.durationMicros = durationMicros;
  }
}
