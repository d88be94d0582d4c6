/*
 * Routes broadcast intents to MonitorBridge by action string. The actions cover a single capture,
 * starting or stopping 5 fps capture, writing status, and remote touch, key or text input. A
 * signboard status broadcast copies its extras into MonitorBridge static fields, applying defaults
 * and range checks, and then has MonitorBridge update remote capture. Unknown or missing actions
 * are ignored.
 */
package com.dravetra.gtlpr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MonitorCommandReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ignored, Intent intent) {
        // A null intent gives a null action. Calling equals on the literal means a null action
        // matches no branch and throws nothing.
        String action = intent == null ? null : intent.getAction();
        if ("com.dravetra.gtlpr.monitor.CAPTURE_ONCE".equals(action)) {
            MonitorBridge.captureOnce();
        } else if ("com.dravetra.gtlpr.monitor.START_5FPS".equals(action)) {
            MonitorBridge.startFiveFps();
        } else if ("com.dravetra.gtlpr.monitor.STOP_5FPS".equals(action)) {
            MonitorBridge.stopFiveFps();
        } else if ("com.dravetra.gtlpr.monitor.WRITE_STATUS".equals(action)) {
            MonitorBridge.writeStatusAsync("status requested");
        } else if ("com.dravetra.gtlpr.monitor.REMOTE_TOUCH".equals(action)) {
            MonitorBridge.handleRemoteTouchIntent(intent);
        } else if ("com.dravetra.gtlpr.monitor.REMOTE_KEY".equals(action)) {
            MonitorBridge.handleRemoteKeyIntent(intent);
        } else if ("com.dravetra.gtlpr.monitor.REMOTE_TEXT".equals(action)) {
            MonitorBridge.handleRemoteTextIntent(intent);
        } else if ("com.dravetra.gtlpr.monitor.SIGNBOARD_STATUS".equals(action)) {
            MonitorBridge.signboardStatus =
                    intent.getIntExtra("status", MonitorBridge.SIGNBOARD_STATUS_UNKNOWN);
            MonitorBridge.signboardAgentPort =
                    intent.getIntExtra("agentPort", MonitorBridge.DEFAULT_AGENT_PORT);
            // Ports outside 1 to 65535 fall back to the default, so agentPort 0 or 70000 becomes
            // DEFAULT_AGENT_PORT.
            if (MonitorBridge.signboardAgentPort < 1 || MonitorBridge.signboardAgentPort > 65_535) {
                MonitorBridge.signboardAgentPort = MonitorBridge.DEFAULT_AGENT_PORT;
            }
            // Negative counts clamp to zero, so -3 becomes 0.
            MonitorBridge.signboardRemoteClients = Math.max(0,
                    intent.getIntExtra("remoteClients", 0));
            MonitorBridge.signboardHighSpeedClients = Math.max(0,
                    intent.getIntExtra("highSpeedClients", 0));
            // The default comes from the client count set just above, so this must stay after it.
            // With 2 remote clients and no extra, the flag is true.
            MonitorBridge.signboardLprCaptureRequested = intent.getBooleanExtra(
                    "lprCaptureRequested",
                    MonitorBridge.signboardRemoteClients > 0);
            String transferMode = MonitorBridge.normalizeFrameTransferMode(
                    intent.getStringExtra("frameTransferMode"));
            // The mode is normalized first, so only a real change triggers requireRemoteFullFrame.
            // Repeated broadcasts with the same mode do not.
            if (!transferMode.equals(MonitorBridge.frameTransferMode)) {
                MonitorBridge.frameTransferMode = transferMode;
                MonitorBridge.requireRemoteFullFrame();
            }
            // Only a disabled status that comes with userChange sets this flag; this receiver
            // never clears it.
            if (intent.getBooleanExtra("userChange", false)
                    && MonitorBridge.signboardStatus == MonitorBridge.SIGNBOARD_STATUS_DISABLED) {
                MonitorBridge.signboardUserDisabled = true;
            }
            // This runs last, after every signboard field has been updated.
            MonitorBridge.updateSignboardRemoteCapture();
        }
    }
}
