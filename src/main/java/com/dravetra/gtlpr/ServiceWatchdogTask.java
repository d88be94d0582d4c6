/*
 * Runs RtspPlayerBridge's watchdog tick every 2000 ms on the owning service's handler.
 */
package com.dravetra.gtlpr;

public final class ServiceWatchdogTask implements Runnable {
    public final LprRecognitionService service;

    public ServiceWatchdogTask(LprRecognitionService owner) {
        this.service = owner;
    }
    @Override
    public final void run() {
        try {
            RtspPlayerBridge.serviceWatchdogTick();
        } catch (RuntimeException ignored) {
            // The next watchdog tick must still be scheduled.
        } finally {
            // The repost is in finally, so even a tick that throws RuntimeException schedules the
            // next one; nothing in this class stops the loop.
            service.handler.postDelayed(this, 2000);
        }
    }
}
