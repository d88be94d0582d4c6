/*
 * Feeds signboard status intents straight to MonitorCommandReceiver and reads back what
 * MonitorBridge keeps in static fields: the agent port, the client counts, whether LPR capture is
 * requested and a one-shot user-disabled flag. The last test installs a remote agent, starts the
 * bridge and counts the frames sent per transfer mode. Because this state is static, the @After
 * step empties the viewers, lets the pending frame land and shuts the bridge down, so the next
 * test starts clean.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.Host;
import host.MonitorJob;
import host.RemoteAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorCommandReceiverTest {
    private RemoteAgent agent;

    @After
    public void shutdown() {
        if (agent != null) {
            // The viewers leave and the frame on its way arrives before the shutdown.
            agent.viewers(0, 0, false, "auto");
            Host.advance(10);
            MonitorJob.settle();
            agent.close();
        }
        MonitorBridge.shutdown();
    }

    private static void receive(final Intent extras) {
        // The receiver is called directly with a null context and only the action set, so no
        // broadcast is involved.
        new MonitorCommandReceiver().onReceive(null,
                extras.setAction("com.dravetra.gtlpr.monitor.SIGNBOARD_STATUS"));
    }

    @Test
    public void agentPortAndClientCountsAreClampedAndCaptureDefaultsToHavingClients() {
        // Port 0 is out of range and falls back to 18080, negative client counts clamp to 0, and
        // with no clients capture is not requested.
        receive(new Intent().putExtra("agentPort", 0).putExtra("remoteClients", -3)
                .putExtra("highSpeedClients", -1));
        assertEquals(18080, MonitorBridge.signboardAgentPort);
        assertEquals(0, MonitorBridge.signboardRemoteClients);
        assertEquals(0, MonitorBridge.signboardHighSpeedClients);
        assertFalse(MonitorBridge.signboardLprCaptureRequested);
        // 65_536 is one past the highest port and also falls back to 18080, while two remote
        // clients with no explicit flag turn capture on.
        receive(new Intent().putExtra("agentPort", 65_536).putExtra("remoteClients", 2));
        assertEquals(18080, MonitorBridge.signboardAgentPort);
        assertTrue(MonitorBridge.signboardLprCaptureRequested);
        // An explicit lprCaptureRequested=false overrides the client-based default, and 65_535 is
        // accepted as is.
        receive(new Intent().putExtra("agentPort", 65_535).putExtra("remoteClients", 2)
                .putExtra("lprCaptureRequested", false));
        assertEquals(65_535, MonitorBridge.signboardAgentPort);
        assertFalse(MonitorBridge.signboardLprCaptureRequested);
    }

    @Test
    public void onlyAUserChangeToDisabledSetsTheUserDisabledFlag() {
        // The assertions fix this sequence: a status-2 message that itself carries userChange, or
        // a plain status 1, leaves the flag clear. A status 2 arriving after a status 1 marked
        // userChange sets it.
        receive(new Intent().putExtra("status", 2).putExtra("userChange", true));
        assertFalse(MonitorBridge.consumeSignboardUserDisabled());
        receive(new Intent().putExtra("status", 1));
        assertFalse(MonitorBridge.consumeSignboardUserDisabled());
        receive(new Intent().putExtra("status", 1).putExtra("userChange", true));
        receive(new Intent().putExtra("status", 2));
        assertTrue(MonitorBridge.consumeSignboardUserDisabled());
        // Consuming returns the flag once and clears it.
        assertFalse(MonitorBridge.consumeSignboardUserDisabled());
    }

    @Test
    public void aChangedTransferModeForcesAWholeFrameAndARepeatedOneDoesNot() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        Host.advance(5000);
        agent = RemoteAgent.install(activity.getApplication(), 0);
        MonitorBridge.initialize(activity);
        // The first "changed" forces one whole JPEG and repeating it sends nothing. Switching to
        // "auto" forces another whole frame, while "unknown" sends none.
        agent.viewers(1, 0, true, "changed");
        assertEquals("1 jpeg", framesWithin(500));
        agent.viewers(1, 0, true, "changed");
        assertEquals("none", framesWithin(500));
        agent.viewers(1, 0, true, "auto");
        assertEquals("1 jpeg", framesWithin(500));
        agent.viewers(1, 0, true, "unknown");
        assertEquals("none", framesWithin(500));
    }

    private String framesWithin(final long millis) throws InterruptedException {
        // Runs the capture loop for the given simulated time, waits for sends to finish and
        // summarises only the frames added since the call began.
        final int from = agent.frames.size();
        MonitorJob.pump(millis);
        MonitorJob.settle();
        return MonitorJob.summary(agent.frames, from);
    }
}
