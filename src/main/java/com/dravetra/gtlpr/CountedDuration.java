/*
 * Immutable pair of an int count and a long time value, both fixed in the constructor.
 */
package com.dravetra.gtlpr;

public final class CountedDuration {
  public final int count;
  public final long cachedAtMillis;

  public CountedDuration(final int count, final long cachedAtMillis) {
    this.count = count;
    this.cachedAtMillis = cachedAtMillis;
  }
}
