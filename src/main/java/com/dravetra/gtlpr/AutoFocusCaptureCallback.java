/*
 * Tracks the camera's autofocus state from each completed capture result and decides when to
 * restart autofocus or go back to the default focus target. All shared state lives in static
 * fields of PhoneCameraBridge and is read and written under PhoneCameraBridge.cameraLock. Timers
 * record how long the lens has been scanning or unfocused. A restart is chosen only once the
 * matching delay has passed and enough time has gone by since the last restart. Decisions are made
 * inside the lock, but the resulting work is posted to the camera handler after the lock is
 * released. Pending flags stop more posts while they stay set.
 */
package com.dravetra.gtlpr;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.os.SystemClock;

public final class AutoFocusCaptureCallback extends CameraCaptureSession.CaptureCallback {
    @Override
    public final void onCaptureCompleted(
            CameraCaptureSession session,
            CaptureRequest request,
            TotalCaptureResult result) {
        Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
        // A result with no AF state changes nothing, not even lastAfState.
        if (state == null) return;
        // A single monotonic timestamp serves every comparison below, so wall-clock changes cannot
        // skew the delays.
        long now = SystemClock.elapsedRealtime();
        boolean restart = false;
        boolean restoreDefaultFocus = false;
        Handler handler;
        synchronized (PhoneCameraBridge.cameraLock) {
            PhoneCameraBridge.lastAfState = state;
            // Both focused states reset both timers, so a later scan or miss starts counting from
            // zero.
            if (state == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                    || state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                PhoneCameraBridge.afUnfocusedSince = 0L;
                PhoneCameraBridge.afScanningSince = 0L;
            } else if (state == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                PhoneCameraBridge.afUnfocusedSince = 0L;
                // The first scanning result only stamps the start time, so a restart can come at
                // the earliest on a later result. A restart needs now ≥ afScanningSince +
                // AF_SCANNING_RETRY_DELAY_MS and now ≥ lastAfRestartAt + AF_RETRY_INTERVAL_MS, and
                // it is blocked while a single autofocus runs.
                if (PhoneCameraBridge.afScanningSince == 0L) {
                    PhoneCameraBridge.afScanningSince = now;
                } else if (!PhoneCameraBridge.singleAutofocusActive
                        && !PhoneCameraBridge.afRestartPending
                        && now - PhoneCameraBridge.afScanningSince >= PhoneCameraBridge.AF_SCANNING_RETRY_DELAY_MS
                        && now - PhoneCameraBridge.lastAfRestartAt >= PhoneCameraBridge.AF_RETRY_INTERVAL_MS) {
                    // The flag is set inside the lock, so results that arrive while it is set
                    // cannot queue a second restart.
                    PhoneCameraBridge.afRestartPending = true;
                    restart = true;
                }
            } else if (state == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                    || state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                // This branch mirrors the scanning branch but uses its own timer and
                // AF_UNFOCUSED_RETRY_DELAY_MS.
                PhoneCameraBridge.afScanningSince = 0L;
                if (PhoneCameraBridge.afUnfocusedSince == 0L) {
                    PhoneCameraBridge.afUnfocusedSince = now;
                } else if (!PhoneCameraBridge.singleAutofocusActive
                        && !PhoneCameraBridge.afRestartPending
                        && now - PhoneCameraBridge.afUnfocusedSince >= PhoneCameraBridge.AF_UNFOCUSED_RETRY_DELAY_MS
                        && now - PhoneCameraBridge.lastAfRestartAt >= PhoneCameraBridge.AF_RETRY_INTERVAL_MS) {
                    PhoneCameraBridge.afRestartPending = true;
                    restart = true;
                }
            } else {
                // Any other state clears only the scanning timer and leaves afUnfocusedSince
                // untouched.
                PhoneCameraBridge.afScanningSince = 0L;
            }
            // A zero deadline means no manual target is set.
            boolean manualTargetExpired =
                    PhoneCameraBridge.manualFocusTargetUntil == 0L
                    || now > PhoneCameraBridge.manualFocusTargetUntil;
            // A zero timestamp means no automatic target was ever recorded.
            boolean automaticTargetStale =
                    PhoneCameraBridge.lastAutomaticFocusTargetAt == 0L
                    || now - PhoneCameraBridge.lastAutomaticFocusTargetAt
                            > PhoneCameraBridge.AF_TARGET_STALE_MS;
            // This check runs on every result with an AF state, whatever that state is. A restore
            // needs a raised priority, both targets lapsed, the priority hold over, and no restore
            // already queued.
            if (PhoneCameraBridge.focusTargetPriority > 0
                    && manualTargetExpired
                    && automaticTargetStale
                    && now > PhoneCameraBridge.focusTargetPriorityUntil
                    && !PhoneCameraBridge.defaultFocusRestorePending) {
                PhoneCameraBridge.defaultFocusRestorePending = true;
                restoreDefaultFocus = true;
            }
            // The handler is read under the same lock as the decisions above.
            handler = PhoneCameraBridge.cameraHandler;
        }
        // Without a handler nothing is posted.
        if (handler == null) return;
        // The restore is posted before the restart, so it runs first on the handler's queue.
        if (restoreDefaultFocus) {
            handler.post(PhoneCameraBridge::restoreDefaultFocusTarget);
        }
        if (restart) {
            handler.post(PhoneCameraBridge::restartAutomaticFocus);
        }
    }
}
