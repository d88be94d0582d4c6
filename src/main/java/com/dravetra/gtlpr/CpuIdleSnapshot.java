/*
 * Immutable holder of an idle time in microseconds, a CPU count and a signature, each set once.
 */
package com.dravetra.gtlpr;

public final class CpuIdleSnapshot {
  public final long idleMicros;
  public final int cpuCount;
  public final String signature;

  public CpuIdleSnapshot(final long idleMicros, final int cpuCount, final String signature) {
    this.idleMicros = idleMicros;
    this.cpuCount = cpuCount;
    this.signature = signature;
  }
}
