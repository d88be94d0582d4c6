// Stand-in for the remote agent app (com.dravetra.lprremoteagent): it sends the licence broadcasts
// to the app and takes the STATUS broadcast the app sends back to it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dravetra.gtlpr.LicenseCommandReceiver;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

public final class LicenseAgent {
    public static final String PACKAGE = "com.dravetra.lprremoteagent";
    private static int requests;

    private LicenseAgent() {
    }

    /** A command from the agent: the action's short name (QUERY, APPLY, REVOKE) and its extras. */
    public static Intent command(final String action, final String responsePackage) {
        final Intent intent = new Intent("com.dravetra.gtlpr.license." + action)
                .setPackage("com.dravetra.gtlpr")
                .putExtra(LicenseCommandReceiver.EXTRA_REQUEST_ID, PACKAGE + "-" + ++requests);
        return responsePackage == null ? intent
                : intent.putExtra(LicenseCommandReceiver.EXTRA_RESPONSE_PACKAGE, responsePackage);
    }

    /** Sends the command and answers the STATUS broadcast sent back for it, or null. */
    public static Intent send(final Intent command) {
        final Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(command);
        Host.advance(0);
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            final Intent reply = sent.get(i);
            if (LicenseCommandReceiver.ACTION_STATUS.equals(reply.getAction())
                    && command.getStringExtra(LicenseCommandReceiver.EXTRA_REQUEST_ID)
                    .equals(reply.getStringExtra(LicenseCommandReceiver.EXTRA_REQUEST_ID))) {
                return reply;
            }
        }
        return null;
    }

    /** Sends the command as an ordered broadcast; answers the result code and extras it ended with. */
    public static Bundle sendOrdered(final Intent command) {
        final Bundle result = new Bundle();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(command, null, new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                result.putInt("resultCode", getResultCode());
                result.putBundle("resultExtras", getResultExtras(false));
            }
        }, null, Activity.RESULT_FIRST_USER, null, null);
        Host.advance(0);
        return result;
    }

    /** The reply's extras as one line. */
    public static String describe(final Intent reply) {
        if (reply == null) {
            return "no reply";
        }
        final StringBuilder line = new StringBuilder("STATUS to ").append(reply.getPackage());
        for (final String key : new String[] {"requestId", "licensed", "deviceCode", "reason", "message",
                "revokeChallenge"}) {
            if (reply.hasExtra(key)) {
                line.append(", ").append(key).append('=').append(reply.getExtras().get(key));
            }
        }
        return line.toString();
    }
}
