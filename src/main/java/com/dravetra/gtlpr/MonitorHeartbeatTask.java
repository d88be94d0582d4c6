/*
 * Sends an LPR heartbeat, then reposts itself on the main handler after LPR_HEARTBEAT_INTERVAL_MS
 * for as long as MonitorBridge has an application context.
 */
package com.dravetra.gtlpr;

public final class MonitorHeartbeatTask implements Runnable {
    @Override
    public final void run() {
        MonitorBridge.sendLprHeartbeat();
        if (MonitorBridge.applicationContext != null) {
            MonitorBridge.MAIN_HANDLER.postDelayed(this, MonitorBridge.LPR_HEARTBEAT_INTERVAL_MS);
        }
    }
}
