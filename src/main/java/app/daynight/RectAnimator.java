package app.daynight;

import android.graphics.RectF;

/**
 * Eases a rectangle toward its anchor shifted by per-edge drift, with each shift capped relative
 * to the anchor size.
 */
public final class RectAnimator {
    public float curLeft, curTop, curRight, curBottom;
    public float anchorLeft, anchorTop, anchorRight, anchorBottom;
    public float startLeft, startTop, startRight, startBottom;
    public int state;
    public long startTime, duration;
    public long lastTime;
    public final long initialTime;

    private static final float MAX_SHIFT_RATIO = 0.32f;
    private static final long CLOSE_DELAY = 170L;
    private static final float CLOSE_EXTRA_FACTOR = 0.35f;
    public boolean dirty;
    public boolean animating;
    public boolean hasVelocity;
    public float dxLeft;
    public float dyTop;
    public float dxRight;
    public float dyBottom;

    public RectAnimator(RectF rf, int stateOrGroup, long now) {
        curLeft = rf.left;
        curTop = rf.top;
        curRight = rf.right;
        curBottom = rf.bottom;
        startLeft = curLeft; startTop = curTop; startRight = curRight; startBottom = curBottom;
        anchorLeft = curLeft; anchorTop = curTop; anchorRight = curRight; anchorBottom = curBottom;
        state = stateOrGroup; startTime = now; duration = 0; initialTime = now;
        lastTime = now;
    }

    /**
     * Elapsed time is clamped to 0..170 ms. Each offset is drift × (1 − 0.35·dt/170) × dt, capped
     * at 32% of the anchor width or height and never below 1. For example, dt=100 and dxLeft=0.5
     * give 39.7, which a 100-wide anchor caps to 32.
     */
    public void update(long now) {
        long dt = Math.max(0, now - lastTime);
        float clampedDt = Math.min(CLOSE_DELAY, dt);
        float lagFactor = clampedDt / (float) CLOSE_DELAY;

        float adjDx = dxLeft * ((1.0f - lagFactor * CLOSE_EXTRA_FACTOR) * clampedDt);
        float adjDy = dyTop * ((1.0f - lagFactor * CLOSE_EXTRA_FACTOR) * clampedDt);
        float adjDx2 = dxRight * ((1.0f - lagFactor * CLOSE_EXTRA_FACTOR) * clampedDt);
        float adjDy2 = dyBottom * ((1.0f - lagFactor * CLOSE_EXTRA_FACTOR) * clampedDt);

        float baseW = anchorRight - anchorLeft;
        float baseH = anchorBottom - anchorTop;
        float maxOff = Math.max(1.0f, baseW * MAX_SHIFT_RATIO);
        float maxOff2 = Math.max(1.0f, baseH * MAX_SHIFT_RATIO);

        float targetLeft = anchorLeft + Math.max(-maxOff, Math.min(maxOff, adjDx));
        float targetTop = anchorTop + Math.max(-maxOff2, Math.min(maxOff2, adjDy));
        float targetRight = anchorRight + Math.max(-maxOff, Math.min(maxOff, adjDx2));
        float targetBottom = anchorBottom + Math.max(-maxOff2, Math.min(maxOff2, adjDy2));

        // A zero duration jumps straight to the target.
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
        // Cubic ease-out: t=0.5 gives 0.875 of the way from start to target.
        float eased = 1.0f - oneMinusT * oneMinusT * oneMinusT;

        curLeft = startLeft + (targetLeft - startLeft) * eased;
        curTop = startTop + (targetTop - startTop) * eased;
        curRight = startRight + (targetRight - startRight) * eased;
        curBottom = startBottom + (targetBottom - startBottom) * eased;
    }
}
