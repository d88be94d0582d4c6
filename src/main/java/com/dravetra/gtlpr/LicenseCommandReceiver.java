/*
 * Broadcast entry point for license commands that queries status, applies a token or revokes. It
 * hands each command to LprLicenseManager and broadcasts an ACTION_STATUS reply with the result. A
 * revoke must carry a one-time challenge. The challenge is issued only in a query reply that asked
 * for one and names AGENT_PACKAGE as its response package, and it expires after 30 seconds. For
 * ordered broadcasts the result is also set as a result code and extras. A revoke whose status
 * region is "revoked" ends the process 1.5 seconds later.
 */
package com.dravetra.gtlpr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import java.security.SecureRandom;

public final class LicenseCommandReceiver extends BroadcastReceiver {
  public static final String ACTION_QUERY = "com.dravetra.gtlpr.license.QUERY";
  public static final String ACTION_APPLY = "com.dravetra.gtlpr.license.APPLY";
  public static final String ACTION_REVOKE = "com.dravetra.gtlpr.license.REVOKE";
  public static final String ACTION_STATUS = "com.dravetra.gtlpr.license.STATUS";
  public static final String EXTRA_TOKEN = "token";
  public static final String EXTRA_RESPONSE_PACKAGE = "responsePackage";
  public static final String EXTRA_REQUEST_ID = "requestId";
  public static final String EXTRA_REVOKE_CHALLENGE = "revokeChallenge";
  public static final String EXTRA_REVOKE_CHALLENGE_REQUEST =
      "requestRevokeChallenge";
  public static final String EXTRA_LICENSED = "licensed";
  public static final String EXTRA_DEVICE_CODE = "deviceCode";
  public static final String EXTRA_REASON = "reason";
  public static final String EXTRA_MESSAGE = "message";
  private static final String AGENT_PACKAGE = "com.dravetra.lprremoteagent";
  private static final long REVOKE_CHALLENGE_LIFETIME_MS = 30_000L;
  /**
   * At most one challenge is pending, and issuing a new one replaces the old. Both fields are
   * touched only inside the two synchronized methods.
   */
  private static String pendingRevokeChallenge;
  private static long pendingRevokeChallengeExpiresAt;


  /**
   * Single use: the pending challenge is cleared whether or not the supplied value matches, so a
   * wrong value also voids it. A match must also arrive no later than the expiry on the
   * elapsedRealtime clock.
   */
  private static synchronized boolean consumeRevokeChallenge(String supplied) {
    boolean ok =
        supplied != null
            && supplied.equals(pendingRevokeChallenge)
            && SystemClock.elapsedRealtime() <= pendingRevokeChallengeExpiresAt;
    pendingRevokeChallenge = null;
    pendingRevokeChallengeExpiresAt = 0L;
    return ok;
  }

  /**
   * Encodes 32 random bytes as unpadded, URL-safe Base64 on one line, giving 43 characters, valid
   * for 30 s on the elapsedRealtime clock.
   */
  private static synchronized String issueRevokeChallenge() {
    byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    pendingRevokeChallenge =
        Base64.encodeToString(
            nonce,
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    pendingRevokeChallengeExpiresAt =
        SystemClock.elapsedRealtime() + REVOKE_CHALLENGE_LIFETIME_MS;
    return pendingRevokeChallenge;
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (!ACTION_QUERY.equals(action) && !ACTION_APPLY.equals(action)
        && !ACTION_REVOKE.equals(action)) {
      return;
    }
    // For a revoke, the challenge is consumed before revokeLicense runs, and only the pass or fail
    // result is passed on.
    final boolean revoked = ACTION_REVOKE.equals(action);
    final StatusSnapshot status =
        revoked
            ? LprLicenseManager.revokeLicense(
                context, consumeRevokeChallenge(intent.getStringExtra(EXTRA_REVOKE_CHALLENGE)))
            : ACTION_APPLY.equals(action)
            ? LprLicenseManager.installToken(context, intent.getStringExtra(EXTRA_TOKEN))
            : LprLicenseManager.getStatus(context);
    final Intent reply = new Intent(ACTION_STATUS);
    // Without a response package the reply goes to any matching receiver; with one, delivery is
    // limited to the trimmed package name.
    final String responsePackage = intent.getStringExtra(EXTRA_RESPONSE_PACKAGE);
    if (responsePackage != null && !responsePackage.trim().isEmpty()) {
      reply.setPackage(responsePackage.trim());
    }
    // Echoes the caller's request id so the caller can match the reply; the id may be null.
    reply.putExtra(EXTRA_REQUEST_ID, intent.getStringExtra(EXTRA_REQUEST_ID));
    // The status fields map onto reply extras: ok to licensed, plate to deviceCode, region to
    // reason and timestamp to message.
    reply.putExtra(EXTRA_LICENSED, status.ok);
    reply.putExtra(EXTRA_DEVICE_CODE, status.plate);
    reply.putExtra(EXTRA_REASON, status.region);
    reply.putExtra(EXTRA_MESSAGE, status.timestamp);
    // Because the response package must equal AGENT_PACKAGE exactly, a reply that carries a
    // challenge is always restricted to that package.
    if (ACTION_QUERY.equals(action)
        && intent.getBooleanExtra(EXTRA_REVOKE_CHALLENGE_REQUEST, false)
        && AGENT_PACKAGE.equals(responsePackage)) {
      reply.putExtra(EXTRA_REVOKE_CHALLENGE, issueRevokeChallenge());
    }
    context.sendBroadcast(reply);
    // Ordered senders also get the status as RESULT_OK or RESULT_CANCELED, with the same four
    // values in the result bundle.
    if (isOrderedBroadcast()) {
      final Bundle extras = new Bundle();
      extras.putBoolean(EXTRA_LICENSED, status.ok);
      extras.putString(EXTRA_DEVICE_CODE, status.plate);
      extras.putString(EXTRA_REASON, status.region);
      extras.putString(EXTRA_MESSAGE, status.timestamp);
      setResultCode(status.ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
      setResultExtras(extras);
    }
    // The kill is posted to the main looper with a 1.5 s delay, so onReceive and the reply
    // broadcast finish before the process ends.
    if (revoked && "revoked".equals(status.region)) {
      new Handler(android.os.Looper.getMainLooper())
          .postDelayed(
              () -> {
                android.os.Process.killProcess(android.os.Process.myPid());
                java.lang.System.exit(0);
              },
              1500L);
    }
  }
}
