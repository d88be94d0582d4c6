/*
 * Clears the owner view's snapshot once it is 400 ms old. If it runs early, it reposts itself for
 * the time left; otherwise it stores an empty FrameResult and redraws.
 */
package app.daynight;

import android.os.SystemClock;

public final class DelayedResetRunnable implements Runnable {
    public final FocusOverlayView owner;

    public DelayedResetRunnable(FocusOverlayView view) {
        owner = view;
    }

    @Override
    public void run() {
        final long delayMs = owner.lastSnapshot.timestamp + 400L
                - SystemClock.elapsedRealtime();
        if (delayMs > 0L) {
            owner.postDelayed(this, delayMs);
            return;
        }
        owner.lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
        owner.invalidate();
    }
}
