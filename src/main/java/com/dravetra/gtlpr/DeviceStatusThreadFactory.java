/*
 * Makes daemon threads named GTLPR-DeviceStatus that drop to background priority before running
 * their task.
 */
package com.dravetra.gtlpr;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public final class DeviceStatusThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(() -> {
            // The priority is set inside the new thread because Process.setThreadPriority applies
            // to the calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "GTLPR-DeviceStatus");
        thread.setDaemon(true);
        return thread;
    }
}
