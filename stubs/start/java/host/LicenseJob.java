// Stand-in for the Delphi program's side of the licence job: the agent app's broadcasts, and the
// process-ending step after a revoke, which the host sets aside and lets Robolectric's clock reach
// last, after every job.
package host;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Base64;

import com.dravetra.gtlpr.LicenseCommandReceiver;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMessage;

public final class LicenseJob {
    private static Handler stepHandler;
    private static Runnable step;
    private static long stepDue;

    private LicenseJob() {
    }

    /**
     * Takes the step the receiver posted to end the process out of the main looper's queue, so no
     * later job's clock reaches it; answers its delay in ms, or -1 when none is queued.
     */
    public static long setAsideProcessEnd() throws ReflectiveOperationException {
        final Field head = MessageQueue.class.getDeclaredField("mMessages");
        head.setAccessible(true);
        final Message first = (Message) head.get(Looper.getMainLooper().getQueue());
        for (Message m = first; m != null; m = ((ShadowMessage) Shadow.extract(m)).getNext()) {
            final Runnable callback = m.getCallback();
            if (callback != null
                    && callback.getClass().getName().startsWith(LicenseCommandReceiver.class.getName())) {
                stepHandler = m.getTarget();
                step = callback;
                stepDue = m.getWhen();
                stepHandler.removeCallbacks(step);
                return stepDue - SystemClock.uptimeMillis();
            }
        }
        return -1L;
    }

    /** Last of all: puts the step back and lets the clock pass it; it ends the process. */
    static void last() {
        if (step == null) {
            return;
        }
        Host.print("Robolectric's clock passes the process-ending step",
                "Process.killProcess and System.exit(0) end the start here");
        stepHandler.postAtTime(step, stepDue);
        step = null;
        Host.advance(Math.max(0L, stepDue - SystemClock.uptimeMillis()));
    }

    /** A token in the licence's form for this device code, with a signature made up here. */
    static String madeUpToken(final String deviceCode) {
        final String payload = "{\"deviceCode\":\"" + deviceCode + "\",\"expiresAt\":"
                + (System.currentTimeMillis() + 365L * 24 * 3600 * 1000) + "}";
        final byte[] signature = new byte[72];
        new SecureRandom().nextBytes(signature);
        final int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(signature, flags);
    }

    static void run() throws Exception {
        final String agent = LicenseAgent.PACKAGE;
        final Intent status = LicenseAgent.send(LicenseAgent.command("QUERY", agent));
        Host.print("QUERY", LicenseAgent.describe(status));
        final String token = madeUpToken(status.getStringExtra(LicenseCommandReceiver.EXTRA_DEVICE_CODE));
        Host.print("APPLY token " + token.substring(0, 24) + "...", LicenseAgent.describe(LicenseAgent.send(
                LicenseAgent.command("APPLY", agent).putExtra(LicenseCommandReceiver.EXTRA_TOKEN, token))));
        Host.print("APPLY token \"\"", LicenseAgent.describe(LicenseAgent.send(
                LicenseAgent.command("APPLY", agent).putExtra(LicenseCommandReceiver.EXTRA_TOKEN, ""))));
        final Bundle ordered = LicenseAgent.sendOrdered(LicenseAgent.command("QUERY", null));
        Host.print("QUERY (ordered)", "result code " + ordered.getInt("resultCode") + ", result extras "
                + ordered.getBundle("resultExtras"));
        Host.print("REVOKE without a challenge", LicenseAgent.describe(LicenseAgent.send(
                LicenseAgent.command("REVOKE", agent))));
        final Intent challenged = LicenseAgent.send(LicenseAgent.command("QUERY", agent)
                .putExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE_REQUEST, true));
        Host.print("QUERY requestRevokeChallenge", LicenseAgent.describe(challenged));
        Host.print("REVOKE with that challenge", LicenseAgent.describe(LicenseAgent.send(
                LicenseAgent.command("REVOKE", agent).putExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE,
                        challenged.getStringExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE)))));
        Host.print("process-ending step queued, due in ms (set aside until the end)", setAsideProcessEnd());
    }
}
