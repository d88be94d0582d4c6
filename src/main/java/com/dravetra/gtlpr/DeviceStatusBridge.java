/*
 * Samples battery temperature, used memory, whole-device CPU load and this process's CPU load on
 * one background thread, then publishes the latest values in volatile fields that the static
 * getters read. requestSample hands the work to a single-thread executor, and SAMPLE_PENDING keeps
 * at most one sample queued or running at a time. Both CPU percentages are deltas between
 * consecutive samples, so the first sample after startup or reset only records baselines. The
 * previous-sample fields are read and written only under SAMPLE_LOCK, which reset also takes.
 * Every published value uses -1 to mean unavailable.
 */
package com.dravetra.gtlpr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceStatusBridge {
  private static final float UNAVAILABLE = -1f;
  private static final Object SAMPLE_LOCK = new Object();
  /**
   * True while a sample is queued or running; requestSample drops requests while it is set, and
   * the task clears it in a finally block so a throwing sample does not block later ones.
   */
  private static final AtomicBoolean SAMPLE_PENDING = new AtomicBoolean(false);
  private static final ExecutorService EXECUTOR =
      Executors.newSingleThreadExecutor(new DeviceStatusThreadFactory());

  /**
   * Published results, written under SAMPLE_LOCK on the executor thread and read without locking
   * by the getters; volatile makes each write visible to the reading threads.
   */
  private static volatile float temperatureCelsius = UNAVAILABLE;
  private static volatile long usedMemoryBytes = -1L;
  private static volatile float totalCpuPercent = UNAVAILABLE;
  private static volatile float processCpuPercent = UNAVAILABLE;

  /**
   * Baselines from the previous sample; a previousElapsedMs of 0 means there is no baseline yet,
   * so sample skips the delta calculation.
   */
  private static long previousElapsedMs = 0L;
  private static long previousProcessCpuMs = 0L;
  private static long previousIdleMicros = 0L;
  /**
   * Comma-joined ids of the CPUs whose idle time was summed last time; idle totals are compared
   * only when the same set of CPUs is present again.
   */
  private static String previousCpuSignature = "";

  private DeviceStatusBridge() {}

  /**
   * Maps NaN or infinity to UNAVAILABLE and otherwise clamps into 0..100, so 103.7 becomes 100 and
   * -2 becomes 0.
   */
  private static float clampPercent(final double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return UNAVAILABLE;
    }
    return (float) Math.max(0.0, Math.min(100.0, value));
  }

  public static float getProcessCpuPercent() {
    return processCpuPercent;
  }

  public static float getTemperatureCelsius() {
    return temperatureCelsius;
  }

  public static float getTotalCpuPercent() {
    return totalCpuPercent;
  }

  public static long getUsedMemoryBytes() {
    return usedMemoryBytes;
  }

  /**
   * Registering a null receiver for the sticky battery-changed broadcast returns the last battery
   * intent without subscribing. Its temperature extra is in tenths of a degree, so 312 becomes
   * 31.2. A missing context, intent or extra, or any exception, yields UNAVAILABLE.
   */
  private static float readBatteryTemperature(final Context context) {
    if (context == null) {
      return UNAVAILABLE;
    }
    try {
      final Intent battery = context.registerReceiver(
          null,
          new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (battery == null) {
        return UNAVAILABLE;
      }
      final int tenthsCelsius =
          battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
      if (tenthsCelsius == Integer.MIN_VALUE) {
        return UNAVAILABLE;
      }
      return tenthsCelsius / 10f;
    } catch (final Exception ignored) {
      return UNAVAILABLE;
    }
  }

  /**
   * For each online CPU, sums the time file of every stateN directory under its sysfs cpuidle
   * folder. A CPU with no listing or no readable state is left out of both the count and the
   * signature. For example, with CPUs 0-3 online and no cpuidle folder for cpu2, the result is
   * cpuCount 3 and signature "0,1,3". Returns null when no CPU contributes or when anything
   * throws.
   */
  private static CpuIdleSnapshot readCpuIdleSnapshot() {
    try {
      final List<Integer> onlineCpuIds = readOnlineCpuIds();
      final StringBuilder signature = new StringBuilder();
      long idleMicros = 0L;
      int cpuCount = 0;
      for (final int cpuId : onlineCpuIds) {
        final File cpuIdleDir = new File("/sys/devices/system/cpu/cpu" + cpuId + "/cpuidle");
        final File[] states = cpuIdleDir.listFiles();
        if (states == null) {
          continue;
        }
        boolean foundState = false;
        long cpuIdleMicros = 0L;
        for (final File state : states) {
          if (!state.isDirectory() || !state.getName().startsWith("state")) {
            continue;
          }
          final Long stateTimeMicros = readLong(new File(state, "time"));
          if (stateTimeMicros == null) {
            continue;
          }
          cpuIdleMicros += stateTimeMicros;
          foundState = true;
        }
        if (!foundState) {
          continue;
        }
        idleMicros += cpuIdleMicros;
        cpuCount++;
        if (signature.length() > 0) {
          signature.append(',');
        }
        signature.append(cpuId);
      }
      if (cpuCount == 0) {
        return null;
      }
      return new CpuIdleSnapshot(idleMicros, cpuCount, signature.toString());
    } catch (final Exception ignored) {
      return null;
    }
  }

  /**
   * Returns null on any read failure, including a missing file, and also for an empty file,
   * because readLine returns null at end of stream.
   */
  private static String readFirstLine(final File file) {
    try (final BufferedReader reader = new BufferedReader(new FileReader(file))) {
      return reader.readLine();
    } catch (final Exception ignored) {
      return null;
    }
  }

  /**
   * Null when the file is unreadable or its trimmed first line is not a valid long.
   */
  private static Long readLong(final File file) {
    final String value = readFirstLine(file);
    if (value == null) {
      return null;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (final NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Expands the kernel's online list, such as "0-3,6", into 0,1,2,3,6. A malformed token discards
   * everything parsed so far. That case, and a missing file, fall back to ids 0 through
   * availableProcessors-1, always giving at least one id. Sorting gives a fixed order to the ids
   * joined into the signature.
   */
  private static List<Integer> readOnlineCpuIds() {
    final String text = readFirstLine(new File("/sys/devices/system/cpu/online"));
    final List<Integer> cpuIds = new ArrayList<>();
    if (text != null) {
      for (final String range : text.trim().split(",")) {
        final String token = range.trim();
        final String[] parts = token.split("-");
        try {
          final int start = Integer.parseInt(parts[0]);
          final int end = parts.length > 1 ? Integer.parseInt(parts[1]) : start;
          for (int cpu = start; cpu <= end; cpu++) {
            cpuIds.add(cpu);
          }
        } catch (final NumberFormatException ignored) {
          cpuIds.clear();
          break;
        }
      }
    }
    if (cpuIds.isEmpty()) {
      final int cpuCount = Math.max(1, Runtime.getRuntime().availableProcessors());
      for (int cpuId = 0; cpuId < cpuCount; cpuId++) {
        cpuIds.add(cpuId);
      }
    }
    Collections.sort(cpuIds);
    return cpuIds;
  }

  /**
   * Used memory is total minus available memory from ActivityManager.MemoryInfo, floored at 0.
   * Returns -1 when the context or service is missing, the totals are not positive, or the call
   * throws.
   */
  private static long readUsedMemoryBytes(final Context context) {
    if (context == null) {
      return -1L;
    }
    try {
      final ActivityManager activityManager =
          (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager == null) {
        return -1L;
      }
      final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      if (memoryInfo.totalMem <= 0L || memoryInfo.availMem < 0L) {
        return -1L;
      }
      return Math.max(0L, memoryInfo.totalMem - memoryInfo.availMem);
    } catch (final Exception ignored) {
      return -1L;
    }
  }

  /**
   * Returns at once and drops the request if one is already pending. Only the application context
   * is captured, so the queued task holds no reference to the activity.
   */
  public static void requestSample(final Activity activity) {
    // compareAndSet checks and claims the pending flag in one atomic step, so two concurrent
    // callers cannot both queue a sample.
    if (activity == null || !SAMPLE_PENDING.compareAndSet(false, true)) {
      return;
    }
    final Context appContext = activity.getApplicationContext();
    EXECUTOR.execute(
        () -> {
          try {
            sample(appContext);
          } finally {
            SAMPLE_PENDING.set(false);
          }
        });
  }

  /**
   * Clears published values and baselines under the lock. The next sample then only records
   * baselines, and the CPU percentages stay UNAVAILABLE until the sample after it.
   */
  public static void reset() {
    synchronized (SAMPLE_LOCK) {
      temperatureCelsius = UNAVAILABLE;
      usedMemoryBytes = -1L;
      totalCpuPercent = UNAVAILABLE;
      processCpuPercent = UNAVAILABLE;
      previousElapsedMs = 0L;
      previousProcessCpuMs = 0L;
      previousIdleMicros = 0L;
      previousCpuSignature = "";
    }
  }

  /**
   * Reads all sources outside the lock so slow file and system calls do not hold up reset, then
   * publishes the values and advances the baselines inside the lock.
   */
  private static void sample(final Context context) {
    final CpuIdleSnapshot current = readCpuIdleSnapshot();
    final long currentProcessCpuMs = android.os.Process.getElapsedCpuTime();
    final long currentElapsedMs = SystemClock.elapsedRealtime();
    final float currentTemperatureCelsius = readBatteryTemperature(context);
    final long currentUsedMemoryBytes = readUsedMemoryBytes(context);

    synchronized (SAMPLE_LOCK) {
      temperatureCelsius = currentTemperatureCelsius;
      usedMemoryBytes = currentUsedMemoryBytes;
      // Deltas need a baseline and a clock that moved forward; otherwise the CPU percentages from
      // the previous round stay in place.
      if (previousElapsedMs > 0L && currentElapsedMs > previousElapsedMs) {
        final long wallDeltaMs = currentElapsedMs - previousElapsedMs;
        final long processCpuDeltaMs = currentProcessCpuMs - previousProcessCpuMs;
        // Normalizing by CPU count makes a process that used 2000 ms of CPU over 1000 ms of wall
        // time on 4 CPUs read 2000*100/(1000*4) = 50%.
        final int cpuCount = current != null
            ? current.cpuCount
            : Math.max(1, Runtime.getRuntime().availableProcessors());
        if (processCpuDeltaMs >= 0L) {
          processCpuPercent = clampPercent(
              (processCpuDeltaMs * 100.0) / ((double) wallDeltaMs * cpuCount));
        } else {
          processCpuPercent = UNAVAILABLE;
        }
        // Idle deltas mean something only when the same CPUs were summed both times; if a core
        // went offline or came online, total CPU is UNAVAILABLE for this round.
        if (current != null && current.signature.equals(previousCpuSignature)) {
          final long idleDeltaMicros = current.idleMicros - previousIdleMicros;
          // For example, 1000 ms of wall time on 4 CPUs gives 4,000,000 µs of capacity; 3,000,000
          // µs of idle time then leaves (4e6-3e6)*100/4e6 = 25% busy.
          final double totalDeltaMicros = wallDeltaMs * 1000.0 * current.cpuCount;
          // A falling idle total is reported as UNAVAILABLE instead of being clamped to 100.
          if (idleDeltaMicros < 0L || totalDeltaMicros <= 0.0) {
            totalCpuPercent = UNAVAILABLE;
          } else {
            totalCpuPercent = clampPercent(
                ((totalDeltaMicros - idleDeltaMicros) * 100.0) / totalDeltaMicros);
          }
        } else {
          totalCpuPercent = UNAVAILABLE;
        }
      }
      // Baselines advance on every sample, even when no percentage was computed, so the next call
      // has something to compare against.
      previousElapsedMs = currentElapsedMs;
      previousProcessCpuMs = currentProcessCpuMs;
      if (current != null) {
        previousIdleMicros = current.idleMicros;
        previousCpuSignature = current.signature;
      } else {
        previousIdleMicros = 0L;
        previousCpuSignature = "";
        totalCpuPercent = UNAVAILABLE;
      }
    }
  }

}
