/*
 * Ends a remote swipe when its animator stops. It sends UP, or CANCEL if the animation was
 * cancelled, at the last remote touch position to the target view. It then clears MonitorBridge's
 * swipe and touch state. The generation recorded at creation keeps a finished animator from ending
 * a newer gesture.
 */
package com.dravetra.gtlpr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.SurfaceView;

public final class RemoteSwipeListener extends AnimatorListenerAdapter {
    /**
     * The one-element array lets the flag set in onAnimationCancel be seen in onAnimationEnd,
     * which Animator calls after a cancel.
     */
    public final boolean[] cancelled;
    public final long expectedGeneration;
    public final SurfaceView targetView;

    public RemoteSwipeListener(boolean[] cancelled, long expectedGeneration, SurfaceView targetView) {
        this.cancelled = cancelled;
        this.expectedGeneration = expectedGeneration;
        this.targetView = targetView;
    }
    @Override
    public final void onAnimationCancel(Animator animation) {
        cancelled[0] = true;
    }
    @Override
    public final void onAnimationEnd(Animator animation) {
        // A stale generation or an inactive touch means another gesture owns the state, so nothing
        // is sent or cleared.
        if (expectedGeneration != MonitorBridge.remoteTouchGeneration || !MonitorBridge.remoteTouchActive) return;
        MonitorBridge.dispatchRemoteMotion(
                targetView,
                cancelled[0] ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP,
                MonitorBridge.remoteTouchX,
                MonitorBridge.remoteTouchY,
                MonitorBridge.remoteTouchDownTime);
        MonitorBridge.remoteSwipeAnimator = null;
        MonitorBridge.clearRemoteTouchState();
    }
}
