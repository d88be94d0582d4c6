/*
 * Checks, installs and removes this device's licence token through class-synchronized static
 * methods, so only one call at a time reads or writes the stored token. getStatus and installToken
 * derive the device code and pass the token to verify, which parses it, checks the vendor
 * signature over the decoded payload bytes, then the device code, then the expiry, stopping at the
 * first failure with its own reason. Only a token that verifies is written to preferences.
 * revokeLicense clears them when told the challenge was accepted.
 */
package com.dravetra.gtlpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The licence of this device. A token is "payload.signature" (URL-safe Base64 each): the payload
 * is JSON {"deviceCode": ..., "expiresAt": epoch ms}, signed by the vendor with its EC key. The
 * installed token is kept in the app's private preferences. The answers are StatusSnapshots read
 * as ok = licensed, plate = device code, region = reason, timestamp = message.
 */
public final class LprLicenseManager {
  private static final String PREFERENCES = "gtlpr_license";
  private static final String TOKEN_KEY = "token";
  private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
  /**
   * Base64 X.509 text of the vendor's EC public key; when it does not decode to a key, verify
   * refuses every token with vendor_key_unavailable.
   */
  private static final String VENDOR_PUBLIC_KEY = "<license-vendor-public-key>";

  private LprLicenseManager() {}

  public static synchronized StatusSnapshot getStatus(final Context context) {
    final String deviceCode = deviceCode(context);
    final String token = preferences(context).getString(TOKEN_KEY, null);
    // With no stored token the result is unlicensed and verify is not called.
    if (token == null) {
      return new StatusSnapshot(
          false, deviceCode, "not_licensed", "No licence is installed on this device.");
    }
    // The stored token is verified again on each call, so a token that has passed its expiry reads
    // as unlicensed while it stays stored.
    return verify(token, deviceCode);
  }

  public static synchronized StatusSnapshot installToken(final Context context, final String token) {
    final String deviceCode = deviceCode(context);
    // Surrounding whitespace is trimmed, and the trimmed text is both the one verified and the one
    // stored.
    final String clean = token == null ? "" : token.trim();
    if (clean.isEmpty()) {
      return new StatusSnapshot(false, deviceCode, "token_missing", "No licence token was given.");
    }
    final StatusSnapshot status = verify(clean, deviceCode);
    // A refused token leaves the installed licence as it was.
    if (status.ok) {
      // commit writes synchronously, so a getStatus right after this sees the new token.
      preferences(context).edit().putString(TOKEN_KEY, clean).commit();
    }
    return status;
  }

  public static synchronized StatusSnapshot revokeLicense(
      final Context context, final boolean challengeAccepted) {
    // Without an accepted challenge nothing is removed; the current ok flag and device code come
    // back with only the reason and message replaced.
    if (!challengeAccepted) {
      final StatusSnapshot current = getStatus(context);
      return new StatusSnapshot(
          current.ok,
          current.plate,
          "challenge_rejected",
          "Revoke refused: the revoke challenge was missing, already used or expired.");
    }
    // clear drops every key in this preferences file, not only the token.
    preferences(context).edit().clear().commit();
    return new StatusSnapshot(
        false, deviceCode(context), "revoked", "The licence was removed from this device.");
  }

  /** Twenty hex digits in groups of four, from the device's Android ID, maker and model. */
  static String deviceCode(final Context context) {
    final String androidId =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    try {
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
          ((androidId == null ? "" : androidId) + '|' + Build.MANUFACTURER + '|' + Build.MODEL)
              .getBytes(StandardCharsets.UTF_8));
      final StringBuilder code = new StringBuilder();
      // Only the first 10 digest bytes are used; a dash goes before bytes 2, 4, 6 and 8, giving
      // five groups of four hex digits, as in XXXX-XXXX-XXXX-XXXX-XXXX.
      for (int i = 0; i < 10; i++) {
        if (i > 0 && i % 2 == 0) {
          code.append('-');
        }
        code.append(String.format(Locale.US, "%02X", digest[i]));
      }
      return code.toString();
    } catch (final Exception ignored) {
      return "";
    }
  }

  private static SharedPreferences preferences(final Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private static StatusSnapshot verify(final String token, final String deviceCode) {
    final int dot = token.indexOf('.');
    final JSONObject payload;
    final byte[] payloadBytes;
    final byte[] signature;
    try {
      // dot <= 0 covers a missing dot and an empty payload; a dot at the end means an empty
      // signature. Both end in token_malformed, as a Base64 or JSON error does.
      if (dot <= 0 || dot == token.length() - 1) {
        throw new IllegalArgumentException("no signature");
      }
      payloadBytes = Base64.decode(token.substring(0, dot), Base64.URL_SAFE);
      signature = Base64.decode(token.substring(dot + 1), Base64.URL_SAFE);
      payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
    } catch (final Exception malformed) {
      return new StatusSnapshot(
          false, deviceCode, "token_malformed", "The licence token cannot be read.");
    }
    final PublicKey vendorKey;
    try {
      vendorKey = KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(Base64.decode(VENDOR_PUBLIC_KEY, Base64.DEFAULT)));
    } catch (final Exception unavailable) {
      return new StatusSnapshot(
          false, deviceCode, "vendor_key_unavailable",
          "The vendor's key is not in this build, so no licence token can be verified.");
    }
    try {
      final Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
      verifier.initVerify(vendorKey);
      // The signature is checked over the decoded payload bytes, not over the Base64 text.
      verifier.update(payloadBytes);
      if (!verifier.verify(signature)) {
        throw new SecurityException("bad signature");
      }
    } catch (final Exception invalid) {
      return new StatusSnapshot(
          false, deviceCode, "signature_invalid", "The licence token was not issued by the vendor.");
    }
    // optString gives an empty string when deviceCode is missing, so such a payload fails here for
    // any non-empty device code.
    if (!deviceCode.equals(payload.optString("deviceCode"))) {
      return new StatusSnapshot(
          false, deviceCode, "device_mismatch", "The licence token was issued for another device.");
    }
    // A missing or unreadable expiresAt reads as 0 and therefore counts as expired.
    final long expiresAt = payload.optLong("expiresAt", 0L);
    final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // A token is valid only while expiresAt is later than now; both the expired and the licensed
    // message show the expiry in UTC to the minute.
    if (expiresAt <= System.currentTimeMillis()) {
      return new StatusSnapshot(
          false, deviceCode, "expired",
          "The licence token expired on " + format.format(new Date(expiresAt)) + ".");
    }
    return new StatusSnapshot(
        true, deviceCode, "licensed", "Licensed until " + format.format(new Date(expiresAt)) + ".");
  }
}
