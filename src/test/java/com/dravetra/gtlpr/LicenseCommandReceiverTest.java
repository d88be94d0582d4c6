/*
 * Drives the license command receiver through the test agent: each helper builds a command for an
 * action, addressed to the agent's package, adds at most one extra and returns the reply the agent
 * got. The tests check the replies to QUERY, APPLY and REVOKE. They check that a revoke challenge
 * is given out only when asked for and only to the agent package, that a challenge is spent by any
 * revoke and expires, and that an ordered broadcast ends with a result code and extras. A REVOKE
 * needs a challenge fetched by a QUERY beforehand.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import host.Host;
import host.LicenseAgent;
import host.LicenseJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCommandReceiverTest {
    /**
     * A Boolean value goes in as a boolean extra and any other value as a String extra. A null
     * extra name with a non-Boolean value adds nothing, so send("QUERY", null, null) is a bare
     * query.
     */
    private static Intent send(String action, String extra, Object value) {
        final Intent command = LicenseAgent.command(action, LicenseAgent.PACKAGE);
        if (value instanceof Boolean) {
            command.putExtra(extra, (Boolean) value);
        } else if (extra != null) {
            command.putExtra(extra, (String) value);
        }
        return LicenseAgent.send(command);
    }

    /**
     * The status or refusal reason carried by a reply, such as "not_licensed" or
     * "token_malformed".
     */
    private static String reason(Intent reply) {
        return reply.getStringExtra(LicenseCommandReceiver.EXTRA_REASON);
    }

    /**
     * Each call asks a new QUERY with the request flag set, so every REVOKE below gets a freshly
     * issued challenge.
     */
    private static String challenge() {
        return send("QUERY", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE_REQUEST, true)
                .getStringExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE);
    }

    @Test
    public void agentQueriesHasEveryTokenRefusedAndRevokesWithItsChallenge() throws Exception {
        final Intent query = send("QUERY", null, null);
        assertEquals(LicenseAgent.PACKAGE, query.getPackage());
        assertFalse(query.getBooleanExtra(LicenseCommandReceiver.EXTRA_LICENSED, true));
        assertEquals("not_licensed", reason(query));
        final String code = query.getStringExtra(LicenseCommandReceiver.EXTRA_DEVICE_CODE);
        // The device code is five groups of four uppercase hex digits joined by hyphens, for
        // example 0A1B-2C3D-4E5F-6071-8293.
        assertTrue(code, code.matches("[0-9A-F]{4}(-[0-9A-F]{4}){4}"));

        // Each pair is a token to APPLY and the reason expected back. They run from an empty
        // token, through malformed ones, to one that passes the format checks and is then refused
        // with vendor_key_unavailable.
        final String[][] tokens = {{"", "token_missing"}, {"abc", "token_malformed"},
                {"e30.", "token_malformed"}, {"bm90IGpzb24.c2ln", "token_malformed"},
                {"eyJkZXZpY2VDb2RlIjoiQSJ9.c2ln", "vendor_key_unavailable"}};
        for (String[] token : tokens) {
            assertEquals(token[0], token[1], reason(send("APPLY", LicenseCommandReceiver.EXTRA_TOKEN, token[0])));
        }
        // None of the refused tokens changed the licensed state.
        assertEquals("not_licensed", reason(send("QUERY", null, null)));

        final Intent revoked = send("REVOKE", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE, challenge());
        assertEquals("revoked", reason(revoked));
        // A successful revoke leaves LicenseJob reporting 1500 as its set-aside process end.
        assertEquals(1500L, LicenseJob.setAsideProcessEnd());
    }

    @Test
    public void unknownOrMissingActionsAreIgnored() {
        final Application app = RuntimeEnvironment.getApplication();
        // A null intent, an intent with no action and an unknown action must each yield no
        // broadcast at all.
        new LicenseCommandReceiver().onReceive(app, null);
        new LicenseCommandReceiver().onReceive(app, new Intent());
        new LicenseCommandReceiver().onReceive(app, new Intent("com.dravetra.gtlpr.license.STATUS"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aChallengeIsSpentByAnyRevokeAndLastsThirtySeconds() throws Exception {
        final String first = challenge();
        // A wrong challenge is rejected and still spends the outstanding one, so the genuine
        // challenge sent right after it is rejected too.
        assertEquals("challenge_rejected", reason(send("REVOKE", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE, "x")));
        assertEquals("challenge_rejected", reason(send("REVOKE", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE, first)));

        final String second = challenge();
        assertEquals("revoked", reason(send("REVOKE", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE, second)));
        assertEquals(1500L, LicenseJob.setAsideProcessEnd());
        // A challenge works once, and reusing it after a successful revoke is rejected.
        assertEquals("challenge_rejected", reason(send("REVOKE", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE, second)));

        final String late = challenge();
        // 30_001 ms is one past the thirty-second lifetime, so the late challenge is refused and
        // no process end is set (-1).
        Host.advance(30_001);
        assertEquals("challenge_rejected", reason(send("REVOKE", LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE, late)));
        assertEquals(-1L, LicenseJob.setAsideProcessEnd());
    }

    @Test
    public void aChallengeIsIssuedOnlyToTheAgentPackage() {
        // A reply goes to whichever package the command names. A challenge is added only when the
        // agent package asked for it: a foreign package, no package at all, or the agent without
        // the request flag gets none.
        final Intent other = LicenseAgent.send(LicenseAgent.command("QUERY", "com.example.other")
                .putExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE_REQUEST, true));
        assertEquals("com.example.other", other.getPackage());
        assertFalse(other.hasExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE));
        final Intent none = LicenseAgent.send(LicenseAgent.command("QUERY", null)
                .putExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE_REQUEST, true));
        assertNull(none.getPackage());
        assertFalse(none.hasExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE));
        assertFalse(send("QUERY", null, null).hasExtra(LicenseCommandReceiver.EXTRA_REVOKE_CHALLENGE));
    }

    @Test
    public void anOrderedBroadcastEndsWithTheResultCodeAndExtras() {
        // An ordered APPLY with a malformed token finishes with RESULT_CANCELED, and its result
        // extras carry the reason, licensed=false and a non-empty device code.
        final Bundle result = LicenseAgent.sendOrdered(LicenseAgent.command("APPLY", null)
                .putExtra(LicenseCommandReceiver.EXTRA_TOKEN, "abc"));
        assertEquals(Activity.RESULT_CANCELED, result.getInt("resultCode"));
        final Bundle extras = result.getBundle("resultExtras");
        assertEquals("token_malformed", extras.getString(LicenseCommandReceiver.EXTRA_REASON));
        assertFalse(extras.getBoolean(LicenseCommandReceiver.EXTRA_LICENSED, true));
        assertTrue(extras.getString(LicenseCommandReceiver.EXTRA_DEVICE_CODE).length() > 0);
    }
}
