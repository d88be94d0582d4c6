/*
 * Drives AutoFocusCaptureCallback with synthetic capture results that carry only CONTROL_AF_STATE.
 * Between results, the Robolectric clock is advanced. The tests then read the static timers and
 * flags on PhoneCameraBridge that the callback updates. reset clears those statics and dates the
 * last focus restart 5 s in the past, so restart throttling does not hold back the first test
 * step.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTotalCaptureResult;

@RunWith(RobolectricTestRunner.class)
public class AutoFocusCaptureCallbackTest {
    private final AutoFocusCaptureCallback callback = new AutoFocusCaptureCallback();

    @Before
    public void reset() {
        PhoneCameraBridge.cameraHandler = null;
        PhoneCameraBridge.afScanningSince = 0L;
        PhoneCameraBridge.afUnfocusedSince = 0L;
        PhoneCameraBridge.afRestartPending = false;
        PhoneCameraBridge.singleAutofocusActive = false;
        PhoneCameraBridge.focusTargetPriority = 0;
        PhoneCameraBridge.manualFocusTargetUntil = 0L;
        PhoneCameraBridge.lastAutomaticFocusTargetAt = 0L;
        PhoneCameraBridge.defaultFocusRestorePending = false;
        // The clock is advanced first so that subtracting 5000 below still gives a non-negative
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        PhoneCameraBridge.lastAfRestartAt = SystemClock.elapsedRealtime() - 5000L;
    }

    @Test
    public void scanningTooLongRestartsFocusOnceAndFocusedStatesClearTheTimers() {
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, 0);
        // The first scanning result stamps the current time as the start of the scan.
        assertEquals(SystemClock.elapsedRealtime(), PhoneCameraBridge.afScanningSince);
        // After 1199 ms of scanning there is no restart yet. One more millisecond reaches 1200 ms
        // and sets afRestartPending, which marks the threshold.
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, 1199);
        assertFalse(PhoneCameraBridge.afRestartPending);
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN, 1);
        assertTrue(PhoneCameraBridge.afRestartPending);
        // A focused state resets both the scanning and unfocused timers to 0.
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, 10);
        assertEquals(0L, PhoneCameraBridge.afScanningSince);
        assertEquals(0L, PhoneCameraBridge.afUnfocusedSince);
    }

    @Test
    public void unfocusedRestartsAfter450MsUnlessASingleFocusHoldsOrARestartWasRecent() {
        // An active single autofocus suppresses the unfocused restart, even 450 ms after the
        // unfocused state began.
        PhoneCameraBridge.singleAutofocusActive = true;
        state(CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, 0);
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED, 450);
        assertFalse(PhoneCameraBridge.afRestartPending);
        PhoneCameraBridge.singleAutofocusActive = false;
        // A restart stamped just now holds off another one. After 899 ms none is pending, and at
        // 900 ms one is.
        PhoneCameraBridge.lastAfRestartAt = SystemClock.elapsedRealtime();
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED, 899);
        assertFalse(PhoneCameraBridge.afRestartPending);
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED, 1);
        assertTrue(PhoneCameraBridge.afRestartPending);
    }

    @Test
    public void theDefaultTargetReturnsOnlyOnceManualAndAutomaticTargetsHaveExpired() {
        // The priority has expired, but the manual target is valid for another 100 ms, so the
        // default target is not restored yet.
        PhoneCameraBridge.focusTargetPriority = 2;
        PhoneCameraBridge.focusTargetPriorityUntil = SystemClock.elapsedRealtime() - 1;
        PhoneCameraBridge.manualFocusTargetUntil = SystemClock.elapsedRealtime() + 100;
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, 0);
        assertFalse(PhoneCameraBridge.defaultFocusRestorePending);
        // An automatic target set now keeps the default away for 1500 ms; it comes back 1 ms
        // later, by which time the manual target has also expired.
        PhoneCameraBridge.lastAutomaticFocusTargetAt = SystemClock.elapsedRealtime();
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, 1500);
        assertFalse(PhoneCameraBridge.defaultFocusRestorePending);
        state(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED, 1);
        assertTrue(PhoneCameraBridge.defaultFocusRestorePending);
    }

    private void state(int afState, long afterMs) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
        final TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ((ShadowCaptureResult) Shadow.extract(result)).set(CaptureResult.CONTROL_AF_STATE, afState);
        // The session and request are passed as null, so the callback has to work from the result
        // alone.
        callback.onCaptureCompleted(null, null, result);
    }
}
