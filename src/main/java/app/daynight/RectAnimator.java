/*
 * Tracks one rectangle's drawn edges. update moves each edge of an anchor rectangle by its
 * velocity times a damped elapsed time, capped at 32 percent of the anchor size. It then either
 * jumps to that target or eases toward it from the start edges over duration milliseconds.
 */
package app.daynight;

import android.graphics.RectF;

public final class RectAnimator {
    public float curLeft, curTop, curRight, curBottom;
    public float anchorLeft, anchorTop, anchorRight, anchorBottom;
    public float startLeft, startTop, startRight, startBottom;
    public int state;
    public long startTime, duration;
    public long lastTime;
    public final long initialTime;

    private static final float MAX_SHIFT_RATIO = 0.32f;
    private static final long MAX_ELAPSED_MS = 170L;
    private static final float ELAPSED_DAMPING = 0.35f;
    public boolean dirty;
    public boolean animating;
    public boolean hasVelocity;
    public float dxLeft;
    public float dyTop;
    public float dxRight;
    public float dyBottom;

    /**
     * Start, anchor and current edges all begin at the given rectangle, and duration starts at
     * zero, so update snaps straight to its target.
     */
    public RectAnimator(RectF rf, int label, long now) {
        curLeft = rf.left;
        curTop = rf.top;
        curRight = rf.right;
        curBottom = rf.bottom;
        startLeft = curLeft; startTop = curTop; startRight = curRight; startBottom = curBottom;
        anchorLeft = curLeft; anchorTop = curTop; anchorRight = curRight; anchorBottom = curBottom;
        state = label; startTime = now; duration = 0; initialTime = now;
        lastTime = now;
    }

    public void update(long now) {
        // Elapsed time since lastTime is floored at 0 and capped at 170 ms, and the longer it is,
        // the more it is damped, by up to 35 percent.
        long dt = Math.max(0, now - lastTime);
        float clampedDt = Math.min(MAX_ELAPSED_MS, dt);
        float lagFactor = clampedDt / MAX_ELAPSED_MS;

        // With dt 100 ms the lag factor is about 0.588, so the effective time is 100 × 0.794 ≈
        // 79.4; dxLeft 0.5 then gives a shift of about 39.7, which a 100-wide anchor caps at 32.
        float shiftLeft = dxLeft * ((1.0f - lagFactor * ELAPSED_DAMPING) * clampedDt);
        float shiftTop = dyTop * ((1.0f - lagFactor * ELAPSED_DAMPING) * clampedDt);
        float shiftRight = dxRight * ((1.0f - lagFactor * ELAPSED_DAMPING) * clampedDt);
        float shiftBottom = dyBottom * ((1.0f - lagFactor * ELAPSED_DAMPING) * clampedDt);

        float baseW = anchorRight - anchorLeft;
        float baseH = anchorBottom - anchorTop;
        float maxShiftX = Math.max(1.0f, baseW * MAX_SHIFT_RATIO);
        float maxShiftY = Math.max(1.0f, baseH * MAX_SHIFT_RATIO);

        float targetLeft = anchorLeft + Math.max(-maxShiftX, Math.min(maxShiftX, shiftLeft));
        float targetTop = anchorTop + Math.max(-maxShiftY, Math.min(maxShiftY, shiftTop));
        float targetRight = anchorRight + Math.max(-maxShiftX, Math.min(maxShiftX, shiftRight));
        float targetBottom = anchorBottom + Math.max(-maxShiftY, Math.min(maxShiftY, shiftBottom));

        if (duration <= 0) {
            curLeft = targetLeft;
            curTop = targetTop;
            curRight = targetRight;
            curBottom = targetBottom;
            return;
        }

        float t = Math.max(0.0f, (float)(now - startTime) / (float) duration);
        t = Math.min(1.0f, t);
        float oneMinusT = 1.0f - t;
        // Cubic ease-out: at half the duration the edges are 0.875 of the way from start to
        // target.
        float eased = 1.0f - oneMinusT * oneMinusT * oneMinusT;

        curLeft = startLeft + (targetLeft - startLeft) * eased;
        curTop = startTop + (targetTop - startTop) * eased;
        curRight = startRight + (targetRight - startRight) * eased;
        curBottom = startBottom + (targetBottom - startBottom) * eased;
    }
}
