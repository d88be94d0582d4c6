/*
 * Draws a transparent overlay with animated detection rectangles and a bottom control panel, and
 * turns touches into callbacks. Detection arrays go through updateResults, which matches each box
 * to an existing RectAnimator track or starts a new one. onDraw then maps the frame coordinates
 * into view space, fades tracks in and out, and keeps asking for frames while any track remains.
 * The panel has a toggle, an auto-focus button and a four-step slider, all positioned by
 * layoutControls, which both drawing and touch handling call first so hit tests and drawing use
 * the same rectangles. A tap reaches tapListener as a view position, and slider changes reach
 * speedListener as a level from 0 to 3.
 */
package app.daynight;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public final class FocusOverlayView extends View {
    /**
     * Read from other threads without locking. Percent labels are drawn only for tracked boxes,
     * and only while this is true.
     */
    public volatile boolean showPercent;
    /**
     * Flipped by tapping the toggle. It also decides whether layoutControls gives the slider any
     * space, so the slider can't be drawn or dragged while this is false.
     */
    public boolean enabled;
    public boolean draggingSlider;
    public boolean togglePressed;
    public boolean autoPressed;
    public boolean focusPending;
    public float sliderMin;
    public float sliderMax;
    public float sliderCenterY;
    public int frameWidth;
    public int frameHeight;
    /**
     * Slider level, kept between SPEED_MIN and SPEED_MAX by moveSliderTo. It starts at 1, which
     * shows the default label from speedLabel.
     */
    public int speedLevel = 1;
    /**
     * Display density, raised to at least 1 so dp-based sizes never shrink below pixel size.
     */
    public final float density;

    public final Paint boxStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boxLabelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boxLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint staticStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliderTrackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliderTrackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliderLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliderLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliderFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint sliderThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint toggleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint toggleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint toggleLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint toggleStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint autoFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint autoStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint autoLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint autoStatePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF boxRect = new RectF();
    public final RectF sliderTrackRect = new RectF();
    public final RectF toggleRect = new RectF();
    public final RectF autoRect = new RectF();
    /**
     * Tracks built from the boxes and labels arrays, drawn in cyan and allowed a percent label.
     */
    public final ArrayList<RectAnimator> trackedBoxes = new ArrayList<>();
    /**
     * Tracks built from the points array. They are matched with no labels, so their state is
     * always -1, they are drawn in yellow and never labeled.
     */
    public final ArrayList<RectAnimator> secondaryBoxes = new ArrayList<>();

    /**
     * How long a matched track animates toward its new target: 140 ms for small changes, 90 ms for
     * medium and 55 ms for large jumps, as chosen in matchBoxes.
     */
    private static final long ANIM_GLIDE_MS = 140L;
    private static final long ANIM_MEDIUM_MS = 90L;
    private static final long ANIM_IMPACT_MS = 55L;
    /**
     * A track with no match for this long is removed by pruneTimedOutBoxes. The fade in drawBoxes
     * starts after 180 ms and lasts DISAPPEAR_MS, so it reaches zero at exactly 400 ms (180 +
     * 220).
     */
    private static final long DATA_HOLD_MS = 400L;
    private static final long AUTO_FOCUS_FEEDBACK_MS = 1100L;
    /**
     * Auto focus uses the last snapshot only if it is at most this old. Older data falls back to a
     * fixed point.
     */
    private static final long TOUCH_RESULT_FRESH_MS = 400L;
    private static final long APPEAR_MS = 70L;
    private static final long DISAPPEAR_MS = 220L;
    /**
     * Untracked states are -1, so with a threshold of 0 a label appears only when the detection
     * supplied a state.
     */
    private static final int MIN_LABEL_CONFIDENCE = 0;
    /**
     * A track whose score is at or above this limit is not reused, and a new track is started
     * instead. The largest possible score is 0.68 + 1.5 × 0.24 + 0.08 = 1.12, so poor matches can
     * exceed it.
     */
    private static final float MAX_MATCH_SCORE = 1.05f;
    private static final float MAX_CENTER_NORM = 1.45f;
    private static final float MIN_IOU_FOR_CENTER_MATCH = 0.02f;
    private static final float MAX_AREA_RATIO = 5.0f;
    /**
     * The three score weights add up to 1.0, so a perfect overlap with no shift and equal areas
     * scores 0.
     */
    private static final float MATCH_IOU_WEIGHT = 0.68f;
    private static final float MATCH_CENTER_WEIGHT = 0.24f;
    private static final float MATCH_AREA_WEIGHT = 0.08f;
    /**
     * Smoothing factors for the per-edge velocity in matchBoxes: VELOCITY_SMOOTH for moving boxes,
     * and STABLE_BLEND plus TARGET_SMOOTH for nearly still ones.
     */
    private static final float VELOCITY_SMOOTH = 0.42f;
    private static final float TARGET_SMOOTH = 0.72f;
    private static final float IMPACT_MOTION = 0.55f;
    private static final float MEDIUM_MOTION = 0.18f;
    private static final float STABLE_MOTION = 0.025f;
    private static final float STABLE_BLEND = 0.12f;
    private static final float LABEL_BOX_OFFSET_DP = 4f;
    private static final int SPEED_MIN = 0;
    private static final int SPEED_MAX = 3;

    /**
     * Removed and posted again DATA_HOLD_MS later on every updateResults call, so it runs only
     * once results stop arriving.
     */
    public final DelayedResetRunnable expireRunnable = new DelayedResetRunnable(this);

    /**
     * Clears the auto-focus feedback state once the delay after a tap ends and redraws the button
     * in its idle colors.
     */
    public final Runnable focusResetRunnable = new Runnable() {
        @Override
        public void run() {
            focusPending = false;
            invalidate();
        }
    };

    public final OnPositionChangedListener tapListener;
    public final OnIndexChangedListener speedListener;
    /**
     * Latest raw result with its capture time, replaced whole on each update so the touch thread
     * reads a consistent object. The first value has timestamp 0, which the auto-focus path treats
     * as "no data".
     */
    public volatile FrameResult lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);

    /**
     * Listeners may be null. Every call site checks them before use.
     */
    public FocusOverlayView(Activity activity, OnPositionChangedListener tapListener, OnIndexChangedListener speedListener) {
        super(activity);
        this.tapListener = tapListener;
        this.speedListener = speedListener;
        this.density = Math.max(1f, getResources().getDisplayMetrics().density);

        // Text sizes follow scaledDensity so they respect the user's font scale, while strokes and
        // spacing use density.
        float scaledDensity = Math.max(1f, getResources().getDisplayMetrics().scaledDensity);
        float boxStrokeWidth = 2.5f * density;
        float panelTextSize = 12f * scaledDensity;
        float labelTextSize = 11f * scaledDensity;
        float sliderTextSize = 14f * scaledDensity;
        float panelStateTextSize = 10f * scaledDensity;

        int boxCyan = Color.rgb(0, 229, 255);
        int boxYellow = Color.rgb(255, 193, 7);
        int labelHaloColor = Color.argb(230, 0, 24, 38);

        boxStrokePaint.setStyle(Paint.Style.STROKE);
        boxStrokePaint.setStrokeWidth(boxStrokeWidth);
        boxStrokePaint.setColor(boxCyan);

        staticStrokePaint.setStyle(Paint.Style.STROKE);
        staticStrokePaint.setStrokeWidth(boxStrokeWidth);
        staticStrokePaint.setColor(boxYellow);

        configureTextPaint(boxLabelPaint, Color.WHITE, labelTextSize, Paint.Align.CENTER);
        // Drawn first with a wide round-joined stroke in a dark color, then covered by
        // boxLabelPaint, giving white text with a halo.
        configureTextPaint(boxLabelStrokePaint, labelHaloColor, labelTextSize, Paint.Align.CENTER);
        boxLabelStrokePaint.setStyle(Paint.Style.STROKE);
        boxLabelStrokePaint.setStrokeWidth(3f * density);
        boxLabelStrokePaint.setStrokeJoin(Paint.Join.ROUND);

        sliderTrackFillPaint.setStyle(Paint.Style.FILL);
        sliderTrackFillPaint.setColor(Color.argb(128, 7, 42, 68));
        sliderTrackStrokePaint.setStyle(Paint.Style.STROKE);
        sliderTrackStrokePaint.setStrokeWidth(1f * density);
        sliderTrackStrokePaint.setColor(Color.argb(180, 127, 207, 238));
        configureTextPaint(sliderLabelPaint, Color.rgb(159, 232, 255), sliderTextSize, Paint.Align.RIGHT);

        sliderLinePaint.setStyle(Paint.Style.STROKE);
        sliderLinePaint.setColor(Color.argb(155, 255, 255, 255));
        sliderLinePaint.setStrokeWidth(3f * density);
        sliderLinePaint.setStrokeCap(Paint.Cap.ROUND);

        sliderFillPaint.setStyle(Paint.Style.STROKE);
        sliderFillPaint.setColor(Color.rgb(0, 190, 165));
        sliderFillPaint.setStrokeWidth(3f * density);
        sliderFillPaint.setStrokeCap(Paint.Cap.ROUND);

        sliderThumbPaint.setStyle(Paint.Style.FILL);
        sliderThumbPaint.setColor(Color.rgb(0, 190, 165));

        toggleFillPaint.setStyle(Paint.Style.FILL);
        toggleStrokePaint.setStyle(Paint.Style.STROKE);
        toggleStrokePaint.setStrokeWidth(1f * density);
        configureTextPaint(toggleLabelPaint, Color.WHITE, panelTextSize, Paint.Align.CENTER);
        configureTextPaint(toggleStatePaint, Color.rgb(217, 226, 236), panelStateTextSize, Paint.Align.CENTER);

        autoFillPaint.setStyle(Paint.Style.FILL);
        autoStrokePaint.setStyle(Paint.Style.STROKE);
        autoStrokePaint.setStrokeWidth(1f * density);
        configureTextPaint(autoLabelPaint, Color.WHITE, panelTextSize, Paint.Align.CENTER);
        configureTextPaint(autoStatePaint, Color.rgb(217, 226, 236), panelStateTextSize, Paint.Align.CENTER);

        setBackgroundColor(Color.TRANSPARENT);
        setFocusable(false);
        setClickable(true);
        setWillNotDraw(false);
        setContentDescription("셔터 설정 OFF");
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(expireRunnable);
        removeCallbacks(focusResetRunnable);
        trackedBoxes.clear();
        secondaryBoxes.clear();
        frameWidth = 0;
        frameHeight = 0;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.elapsedRealtime();
        // Pruning before drawing drops tracks that have already faded to zero, so the list empties
        // and the redraw loop below stops.
        pruneTimedOutBoxes(trackedBoxes, now);
        pruneTimedOutBoxes(secondaryBoxes, now);
        boolean boxAnimating = false;

        if (frameWidth > 0 && frameHeight > 0 && (!trackedBoxes.isEmpty() || !secondaryBoxes.isEmpty())) {
            final float scaleX;
            final float scaleY;
            final float offsetX;
            final float offsetY;
            // Portrait frame on a portrait view is stretched; otherwise center-crop with uniform scale
            if (frameHeight > frameWidth && getHeight() > getWidth()) {
                scaleX = getWidth() / (float) frameWidth;
                scaleY = getHeight() / (float) frameHeight;
                offsetX = 0f;
                offsetY = 0f;
            } else {
                // Example of the crop branch: a 640×480 frame on a 1080×2340 view gives a scale of
                // max(1.6875, 4.875) = 4.875, offsetX (1080 − 3120) / 2 = −1020 and offsetY 0, so
                // the sides are cropped evenly.
                float scale = Math.max(getWidth() / (float) frameWidth,
                        getHeight() / (float) frameHeight);
                scaleX = scale;
                scaleY = scale;
                offsetX = (getWidth() - (frameWidth * scale)) * 0.5f;
                offsetY = (getHeight() - (frameHeight * scale)) * 0.5f;
            }
            drawBoxes(canvas, trackedBoxes, scaleX, scaleY, offsetX, offsetY, boxStrokePaint, true, now);
            drawBoxes(canvas, secondaryBoxes, scaleX, scaleY, offsetX, offsetY, staticStrokePaint, false, now);
            // Any track left means some fade or glide may still be running, so a redraw is
            // requested on every exit path below.
            boxAnimating = !trackedBoxes.isEmpty() || !secondaryBoxes.isEmpty();
        }

        // Recomputed on each draw because the view size and enabled can change between frames.
        layoutControls();
        if (toggleRect.width() <= 0f || toggleRect.height() <= 0f) {
            if (boxAnimating) postInvalidateOnAnimation();
            return;
        }
        float radius = 10f * density;

        if (enabled && sliderTrackRect.width() > 0f && sliderTrackRect.height() > 0f) {
            canvas.drawRoundRect(sliderTrackRect, radius, radius, sliderTrackFillPaint);
            canvas.drawRoundRect(sliderTrackRect, radius, radius, sliderTrackStrokePaint);
            // Shifts the baseline by half of (ascent + descent) so the text is centered vertically
            // on sliderCenterY.
            float labelY = sliderCenterY - (sliderLabelPaint.ascent() + sliderLabelPaint.descent()) * 0.5f;
            canvas.drawText(speedLabel(speedLevel), sliderTrackRect.right - 12f * density, labelY, sliderLabelPaint);
            canvas.drawLine(sliderMin, sliderCenterY, sliderMax, sliderCenterY, sliderLinePaint);
            // The thumb sits on one of four evenly spaced stops. For example, level 2 with
            // sliderMin 300 and sliderMax 667.92 gives 300 + 367.92 × 2 / 3 ≈ 545.3.
            float thumbX = sliderMin + ((sliderMax - sliderMin) * speedLevel / SPEED_MAX);
            canvas.drawLine(sliderMin, sliderCenterY, thumbX, sliderCenterY, sliderFillPaint);
            canvas.drawCircle(thumbX, sliderCenterY, 7.5f * density, sliderThumbPaint);
        }

        if (enabled) {
            toggleFillPaint.setColor(Color.argb(190, 0, 126, 190));
            toggleStrokePaint.setColor(Color.argb(230, 159, 232, 255));
            toggleStatePaint.setColor(Color.rgb(185, 246, 202));
        } else {
            toggleFillPaint.setColor(Color.argb(168, 53, 66, 77));
            toggleStrokePaint.setColor(Color.argb(205, 168, 181, 192));
            toggleStatePaint.setColor(Color.rgb(217, 226, 236));
        }
        canvas.drawRoundRect(toggleRect, radius, radius, toggleFillPaint);
        canvas.drawRoundRect(toggleRect, radius, radius, toggleStrokePaint);
        canvas.drawText("셔터 설정", toggleRect.centerX(),
                toggleRect.centerY() - 7f * density - (toggleLabelPaint.ascent() + toggleLabelPaint.descent()) * 0.5f,
                toggleLabelPaint);
        String stateText = enabled ? "ON" : "OFF";
        canvas.drawText(stateText, toggleRect.centerX(),
                toggleRect.centerY() + 10f * density - (toggleStatePaint.ascent() + toggleStatePaint.descent()) * 0.5f,
                toggleStatePaint);

        if (autoRect.width() <= 0f || autoRect.height() <= 0f) {
            if (boxAnimating) postInvalidateOnAnimation();
            return;
        }
        // The button stays highlighted while pressed and for AUTO_FOCUS_FEEDBACK_MS after a tap
        // through focusPending.
        boolean autoActive = autoPressed || focusPending;
        if (autoActive) {
            autoFillPaint.setColor(Color.argb(205, 0, 126, 190));
            autoStrokePaint.setColor(Color.argb(235, 159, 232, 255));
            autoStatePaint.setColor(Color.rgb(185, 246, 202));
        } else {
            autoFillPaint.setColor(Color.argb(168, 53, 66, 77));
            autoStrokePaint.setColor(Color.argb(205, 168, 181, 192));
            autoStatePaint.setColor(Color.rgb(217, 226, 236));
        }
        canvas.drawRoundRect(autoRect, radius, radius, autoFillPaint);
        canvas.drawRoundRect(autoRect, radius, radius, autoStrokePaint);
        canvas.drawText("자동 초점", autoRect.centerX(),
                autoRect.centerY() - 7f * density - (autoLabelPaint.ascent() + autoLabelPaint.descent()) * 0.5f,
                autoLabelPaint);
        String autoText = autoActive ? "맞춤 중" : "실행";
        canvas.drawText(autoText, autoRect.centerX(),
                autoRect.centerY() + 10f * density - (autoStatePaint.ascent() + autoStatePaint.descent()) * 0.5f,
                autoStatePaint);
        if (boxAnimating) postInvalidateOnAnimation();
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // The rectangles are recomputed before the hit test so it matches the current view
            // size and enabled state.
            layoutControls();
            if (autoRect.contains(e.getX(), e.getY())) {
                autoPressed = true;
                // Stops a scrolling parent from taking the gesture while a control is held.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
            if (toggleRect.contains(e.getX(), e.getY())) {
                togglePressed = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (enabled && sliderTrackRect.contains(e.getX(), e.getY())) {
                draggingSlider = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moveSliderTo(e.getX());
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE && autoPressed) {
            return true;
        } else if (action == MotionEvent.ACTION_MOVE && togglePressed) {
            return true;
        } else if (action == MotionEvent.ACTION_MOVE && draggingSlider) {
            moveSliderTo(e.getX());
            return true;
        } else if (action == MotionEvent.ACTION_UP && autoPressed) {
            autoPressed = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            layoutControls();
            if (autoRect.contains(e.getX(), e.getY())) {
                if (tapListener != null && getWidth() > 0 && getHeight() > 0) {
                    float tx = getWidth() * 0.5f;
                    // Fallback focus point: horizontally centered and 57% down the view.
                    float ty = getHeight() * 0.57f;
                    FrameResult snapshot = lastSnapshot;
                    long ageMs = SystemClock.elapsedRealtime() - snapshot.timestamp;
                    // Focus on the largest recent detection, falling back to a point below the view center
                    if (snapshot.timestamp > 0 && snapshot.width > 0 && snapshot.height > 0 && ageMs <= TOUCH_RESULT_FRESH_MS) {
                        int labelBestIndex = largestBoxIndex(snapshot.labels);
                        int pointBestIndex = largestBoxIndex(snapshot.points);
                        float frameX = -1f;
                        float frameY = -1f;
                        // The labels array is preferred. The points array is used only when labels
                        // has no box with positive area.
                        if (labelBestIndex >= 0) {
                            float left = snapshot.labels[labelBestIndex];
                            float top = snapshot.labels[labelBestIndex + 1];
                            float right = left + snapshot.labels[labelBestIndex + 2];
                            frameX = (left + right) * 0.5f;
                            frameY = top + snapshot.labels[labelBestIndex + 3] * 0.5f;
                        } else if (pointBestIndex >= 0) {
                            float left = snapshot.points[pointBestIndex];
                            float top = snapshot.points[pointBestIndex + 1];
                            float right = left + snapshot.points[pointBestIndex + 2];
                            frameX = (left + right) * 0.5f;
                            // For a point box, the focus point sits 72% down from the top instead
                            // of at the center.
                            frameY = top + snapshot.points[pointBestIndex + 3] * 0.72f;
                        }
                        // Stays at −1 when neither array has a box with positive area, and the
                        // fallback point is kept.
                        if (frameX >= 0f && frameY >= 0f) {
                            final float fitScaleX;
                            final float fitScaleY;
                            final float fitOffsetX;
                            final float fitOffsetY;
                            // Uses the same frame-to-view mapping as onDraw, so the focus point
                            // lands where the box was drawn.
                            if (snapshot.height > snapshot.width && getHeight() > getWidth()) {
                                fitScaleX = getWidth() / (float) snapshot.width;
                                fitScaleY = getHeight() / (float) snapshot.height;
                                fitOffsetX = 0f;
                                fitOffsetY = 0f;
                            } else {
                                float fitScale = Math.max(getWidth() / (float) snapshot.width,
                                        getHeight() / (float) snapshot.height);
                                fitScaleX = fitScale;
                                fitScaleY = fitScale;
                                fitOffsetX = (getWidth() - (snapshot.width * fitScale)) * 0.5f;
                                fitOffsetY = (getHeight() - (snapshot.height * fitScale)) * 0.5f;
                            }
                            tx = fitOffsetX + frameX * fitScaleX;
                            ty = fitOffsetY + frameY * fitScaleY;
                            // Clamped because a center-cropped frame can map outside the view.
                            tx = Math.max(0, Math.min(getWidth(), tx));
                            ty = Math.max(0, Math.min(getHeight(), ty));
                        }
                    }
                    tapListener.onPositionChanged(tx, ty, getWidth(), getHeight());
                }
                // Set even when no listener is present, so the visual feedback still appears. The
                // pending reset is removed first so repeated taps restart the 1100 ms timer
                // instead of piling up.
                focusPending = true;
                removeCallbacks(focusResetRunnable);
                postDelayed(focusResetRunnable, AUTO_FOCUS_FEEDBACK_MS);
                performClick();
            }
            invalidate();
            return true;
        } else if (action == MotionEvent.ACTION_UP && togglePressed) {
            togglePressed = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            layoutControls();
            // Like the auto button, the toggle flips only if the release is inside it. The content
            // description is updated to match so accessibility reports the new state.
            if (toggleRect.contains(e.getX(), e.getY())) {
                enabled = !enabled;
                setContentDescription(enabled ? "셔터 설정 ON" : "셔터 설정 OFF");
                invalidate();
                performClick();
            }
            return true;
        } else if (action == MotionEvent.ACTION_UP && draggingSlider) {
            // The release position is applied once more so the final level matches where the
            // finger lifted.
            moveSliderTo(e.getX());
            draggingSlider = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            performClick();
            return true;
        } else if (action == MotionEvent.ACTION_UP && tapListener != null) {
            tapListener.onPositionChanged(e.getX(), e.getY(), getWidth(), getHeight());
        } else if (action == MotionEvent.ACTION_CANCEL && (draggingSlider || togglePressed || autoPressed)) {
            draggingSlider = false;
            togglePressed = false;
            autoPressed = false;
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
        }
        return true;
    }

    /**
     * Positions the toggle at the bottom left, the auto button at the bottom right and the slider
     * track between them, sized from density and view size. Example at density 3 on 1080×2340:
     * margin 24, panel height 156, buttons 216 wide, toggle 24–240, auto 840–1056, track 258–822,
     * slider range 300–667.92. A view too small for the margins empties all three rectangles, so
     * onDraw and onTouchEvent skip the controls.
     */
    public final void layoutControls() {
        float margin = 8f * density;
        float availableHeight = getHeight() - margin * 2f;
        if (getWidth() <= margin * 2f || availableHeight <= 0f) {
            sliderTrackRect.setEmpty();
            toggleRect.setEmpty();
            autoRect.setEmpty();
            sliderMin = 0f;
            sliderMax = 0f;
            sliderCenterY = 0f;
            return;
        }
        // The panel height is 17% of the view height, kept between 38 and 52 dp, and never taller
        // than the space left inside the margins.
        float panelHeight = Math.min(52f * density, getHeight() * 0.17f);
        panelHeight = Math.max(38f * density, panelHeight);
        panelHeight = Math.min(panelHeight, availableHeight);
        float baseY = getHeight() - margin - panelHeight;
        float panelBottom = getHeight() - margin;
        // Each button is 72 dp wide, or a quarter of the inner width if that is smaller.
        float buttonWidth = Math.min(72f * density, (getWidth() - margin * 2f) * 0.25f);
        toggleRect.set(margin, baseY, margin + buttonWidth, panelBottom);
        autoRect.set(getWidth() - margin - buttonWidth, baseY, getWidth() - margin, panelBottom);
        // While disabled, the slider is emptied and its range collapsed to zero, so moveSliderTo
        // returns without changing the level.
        if (!enabled) {
            sliderTrackRect.setEmpty();
            sliderMin = 0f;
            sliderMax = 0f;
            sliderCenterY = toggleRect.centerY();
            return;
        }
        // The track fills the gap between the two buttons with 6 dp of spacing on each side. A
        // non-positive gap empties it.
        sliderTrackRect.set(toggleRect.right + 6f * density, baseY,
                autoRect.left - 6f * density, panelBottom);
        if (sliderTrackRect.right <= sliderTrackRect.left) {
            sliderTrackRect.setEmpty();
            sliderMin = 0f;
            sliderMax = 0f;
            sliderCenterY = toggleRect.centerY();
            return;
        }
        sliderCenterY = sliderTrackRect.centerY();
        float sliderWidth = sliderTrackRect.width();
        // Space is kept at the right end of the track for the level label, drawn right-aligned 12
        // dp from the edge.
        float labelReserve = Math.min(68f * density, sliderWidth * 0.22f);
        sliderMin = sliderTrackRect.left + 14f * density;
        sliderMax = sliderTrackRect.right - labelReserve - 10f * density;
        // On a narrow track the fixed dp insets can overlap, so the range falls back to fractions
        // of the track width: from 12% to 75%.
        if (sliderMax <= sliderMin) {
            sliderMin = sliderTrackRect.left + sliderWidth * 0.12f;
            sliderMax = sliderTrackRect.right - sliderWidth * 0.25f;
        }
    }

    /**
     * Turns an x position into the nearest of four levels. The listener is called only when the
     * level actually changes. Example: a ratio of 0.6 gives round(1.8) = 2.
     */
    public final void moveSliderTo(float x) {
        layoutControls();
        float width = sliderMax - sliderMin;
        if (width <= 0f) return;
        float ratio = Math.max(0f, Math.min(1f, (x - sliderMin) / width));
        int nextLevel = Math.max(SPEED_MIN, Math.min(SPEED_MAX, Math.round(ratio * SPEED_MAX)));
        if (nextLevel == speedLevel) return;
        speedLevel = nextLevel;
        invalidate();
        if (speedListener != null) speedListener.onIndexChanged(nextLevel);
    }

    /**
     * Scans a flat array of left, top, width, height groups and returns the starting offset of the
     * group with the largest area. Negative sizes count as 0, and a tie keeps the earlier box
     * because the comparison is strict. For [0,0,10,10, 5,5,20,6] the areas are 100 and 120, so it
     * returns 4. Null, short or all-zero input returns -1.
     */
    public static int largestBoxIndex(int[] boxes) {
        if (boxes == null) return -1;
        int bestIndex = -1;
        long bestArea = 0L;
        for (int i = 0; i + 3 < boxes.length; i += 4) {
            // The multiplication is done in long so large width × height products can't overflow
            // int.
            long area = (long) Math.max(0, boxes[i + 2]) * Math.max(0, boxes[i + 3]);
            if (area > bestArea) {
                bestArea = area;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Levels 0, 2 and 3 have their own labels. Any other value, including the starting level 1,
     * gets the default label.
     */
    private String speedLabel(int index) {
        switch (index) {
            case 0: return "밝게";
            case 2: return "빠르게";
            case 3: return "최고속";
            default: return "균형";
        }
    }

    /**
     * Accepts flat left, top, width, height arrays in frame pixels, with one label per box, and
     * updates both track lists. It must run on the UI thread because it changes the lists that
     * onDraw iterates.
     */
    public final void updateResults(int[] boxes, int[] labels, int[] points, int width, int height) {
        removeCallbacks(expireRunnable);
        // A non-positive frame size clears everything, including the snapshot. Its timestamp of 0
        // then disables the auto-focus lookup.
        if (width <= 0 || height <= 0) {
            lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
            trackedBoxes.clear();
            secondaryBoxes.clear();
            frameWidth = 0;
            frameHeight = 0;
            invalidate();
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // Track coordinates belong to one frame size, so a size change drops every track instead
        // of matching across scales.
        if (frameWidth != width || frameHeight != height) {
            trackedBoxes.clear();
            secondaryBoxes.clear();
            frameWidth = width;
            frameHeight = height;
        }

        matchBoxes(trackedBoxes, boxes, labels, width, height, now);
        // Points are matched with null labels, so their tracks always have state -1.
        matchBoxes(secondaryBoxes, points, null, width, height, now);
        lastSnapshot = new FrameResult(boxes, points, width, height, now);
        postInvalidateOnAnimation();
        // Posted again after every update, so the expiry runs only once no update has come for
        // DATA_HOLD_MS.
        postDelayed(expireRunnable, DATA_HOLD_MS);
    }

    /**
     * Maps each track's current rectangle from frame to view space with the given scale and
     * offset, then draws it with alpha from its fade-in and fade-out. The shared paints' alpha is
     * put back to 255 afterwards so the next draw starts opaque.
     */
    public final void drawBoxes(Canvas canvas, ArrayList<RectAnimator> items, float scaleX, float scaleY,
            float offsetX, float offsetY, Paint paint, boolean drawLabel, long now) {
        for (RectAnimator item : items) {
            item.update(now);
            boxRect.set(offsetX + item.curLeft * scaleX,
                    offsetY + item.curTop * scaleY,
                    offsetX + item.curRight * scaleX,
                    offsetY + item.curBottom * scaleY);
            // Fade-in over APPEAR_MS since the track was created. For example, 35 ms after
            // creation gives 0.5.
            float appear = Math.min(1f, Math.max(0f, (now - item.initialTime) / (float) APPEAR_MS));
            float trackFade = 1f;
            long idleTime = Math.max(0L, now - item.lastTime);
            // The fade-out starts after 180 ms without a match. At 290 ms idle the factor is 1 −
            // 110 / 220 = 0.5, giving alpha round(127.5) = 128.
            if (idleTime > 180L) {
                trackFade = Math.max(0f, 1f - (idleTime - 180L) / (float) DISAPPEAR_MS);
            }
            float alphaFactor = Math.min(appear, trackFade);
            int boxAlpha = Math.max(0, Math.min(255, Math.round(255f * alphaFactor)));
            paint.setAlpha(boxAlpha);
            canvas.drawRect(boxRect, paint);
            if (drawLabel && showPercent && item.state >= MIN_LABEL_CONFIDENCE) {
                String labelText = item.state + "%";
                // The label is first placed one text height plus 2 dp below the box.
                float labelY = boxRect.bottom + boxLabelPaint.getTextSize() + 2f * density;
                // Move the label inside the box when it would run off the bottom edge
                if (labelY + boxLabelPaint.descent() > getHeight() - 2f * density) {
                    labelY = boxRect.bottom - LABEL_BOX_OFFSET_DP * density;
                }
                int labelAlpha = Math.max(0, Math.min(255, boxAlpha));
                boxLabelStrokePaint.setAlpha(labelAlpha);
                boxLabelPaint.setAlpha(labelAlpha);
                canvas.drawText(labelText, boxRect.centerX(), labelY, boxLabelStrokePaint);
                canvas.drawText(labelText, boxRect.centerX(), labelY, boxLabelPaint);
            }
        }
        paint.setAlpha(255);
        boxLabelStrokePaint.setAlpha(255);
        boxLabelPaint.setAlpha(255);
    }

    /**
     * Every text paint is bold, filled, and given its color, size and alignment.
     */
    public static void configureTextPaint(Paint paint, int color, float textSize, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(align);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /**
     * Greedy frame-to-frame association. Each clamped detection, in array order, takes the
     * unmatched track with the lowest score below MAX_MATCH_SCORE, or otherwise starts a new
     * track. The animating flag doubles as the "already matched this round" mark, so it is cleared
     * for all tracks first. That way each track takes at most one detection, and new tracks aren't
     * matched again in the same call.
     */
    public static void matchBoxes(ArrayList<RectAnimator> tracked, int[] boxes, int[] labels, int width, int height, long now) {
        pruneTimedOutBoxes(tracked, now);
        for (RectAnimator item : tracked) {
            item.update(now);
            item.animating = false;
        }

        ArrayList<Detection> detections = new ArrayList<>();
        if (boxes != null) {
            // Boxes are clipped to the frame. Negative sizes count as zero, and anything left with
            // no area is dropped.
            for (int i = 0; i + 3 < boxes.length; i += 4) {
                int left = Math.max(0, Math.min(width, boxes[i]));
                int top = Math.max(0, Math.min(height, boxes[i + 1]));
                int right = Math.max(0, Math.min(width, boxes[i] + Math.max(0, boxes[i + 2])));
                int bottom = Math.max(0, Math.min(height, boxes[i + 1] + Math.max(0, boxes[i + 3])));
                if (right <= left || bottom <= top) continue;
                // A label pairs with the box at the same group index. A missing or negative label
                // becomes -1, and others are clamped to 0–100.
                int rawState = labels != null && i / 4 < labels.length ? labels[i / 4] : -1;
                int state = rawState >= 0 ? Math.max(0, Math.min(100, rawState)) : -1;
                detections.add(new Detection(new RectF(left, top, right, bottom), state));
            }
        }

        for (Detection det : detections) {
            RectAnimator best = null;
            float bestScore = Float.MAX_VALUE;
            // Pick the unmatched track with the lowest score from overlap, center shift and area ratio
            for (RectAnimator item : tracked) {
                if (item.animating) continue;
                float ix0 = Math.max(item.curLeft, det.bounds.left);
                float iy0 = Math.max(item.curTop, det.bounds.top);
                float ix1 = Math.min(item.curRight, det.bounds.right);
                float iy1 = Math.min(item.curBottom, det.bounds.bottom);
                float iw = Math.max(0f, ix1 - ix0);
                float ih = Math.max(0f, iy1 - iy0);
                float interArea = iw * ih;
                float prevArea = Math.max(0f, item.curRight - item.curLeft) * Math.max(0f, item.curBottom - item.curTop);
                float newArea = Math.max(0f, det.bounds.width()) * Math.max(0f, det.bounds.height());
                float unionArea = prevArea + newArea - interArea;
                // Intersection over union of the track's current rectangle and the detection.
                // Identical boxes give 1, and disjoint boxes give 0.
                float iou = unionArea <= 0f ? 0f : interArea / unionArea;
                float centerShift = (float) Math.hypot(det.bounds.centerX() - (item.curLeft + item.curRight) * 0.5f,
                        det.bounds.centerY() - (item.curTop + item.curBottom) * 0.5f);
                float diag = Math.max(1f, (float) Math.hypot(Math.max(det.bounds.width(), item.curRight - item.curLeft),
                        Math.max(det.bounds.height(), item.curBottom - item.curTop)));
                // The center shift is measured against the diagonal of the larger width and
                // height, so the gates scale with box size.
                float centerNorm = centerShift / diag;
                // A candidate is rejected only when it barely overlaps and is also far away.
                // Distant boxes with some overlap still compete on score.
                if (iou < MIN_IOU_FOR_CENTER_MATCH && centerNorm > MAX_CENTER_NORM) continue;
                float trackArea = Math.max(1f, (item.curRight - item.curLeft) * (item.curBottom - item.curTop));
                // Always 1 or more, whichever way the size changed. A 100 vs 400 area gives 4.
                float areaRatio = Math.max(trackArea / Math.max(1f, det.bounds.width() * det.bounds.height()),
                        det.bounds.width() * det.bounds.height() / trackArea);
                if (iou < 0.08f && areaRatio > MAX_AREA_RATIO) continue;
                // Worked case: IoU 0, centerNorm 1.45 and equal areas score 0.68 + 0.348 = 1.028,
                // which is just below the 1.05 limit, so the match is kept.
                float score = (1f - iou) * MATCH_IOU_WEIGHT
                        + Math.min(1.5f, centerNorm) * MATCH_CENTER_WEIGHT
                        + Math.min(1f, Math.abs((float) Math.log(areaRatio))) * MATCH_AREA_WEIGHT;
                if (score < bestScore) {
                    bestScore = score;
                    best = item;
                }
            }

            if (best != null && bestScore < MAX_MATCH_SCORE) {
                RectF target = det.bounds;
                int label = det.label;
                best.update(now);
                // The time since the last match is clamped to 16–250 ms, so velocities (frame px
                // per ms) can't blow up after a quick update or fade out after a long gap.
                float elapsed = Math.max(16L, Math.min(250L, now - best.lastTime));
                float velLeft = (target.left - best.anchorLeft) / elapsed;
                float velTop = (target.top - best.anchorTop) / elapsed;
                float velRight = (target.right - best.anchorRight) / elapsed;
                float velBottom = (target.bottom - best.anchorBottom) / elapsed;
                float centerX = (best.curLeft + best.curRight) * 0.5f;
                float centerY = (best.curTop + best.curBottom) * 0.5f;
                // Relative change of the box: center shift or size change, whichever is larger
                float motion = Math.max((float) Math.hypot(target.centerX() - centerX, target.centerY() - centerY)
                                / Math.max(1f, (float) Math.hypot(Math.max(best.curRight - best.curLeft, target.width()),
                                        Math.max(best.curBottom - best.curTop, target.height()))),
                        Math.max(Math.abs(target.width() - (best.curRight - best.curLeft)) / Math.max(1f, target.width()),
                                Math.abs(target.height() - (best.curBottom - best.curTop)) / Math.max(1f, target.height())));
                // The first velocity on a track is damped to 65% of the raw value.
                if (!best.hasVelocity) {
                    best.dxLeft = velLeft * 0.65f;
                    best.dyTop = velTop * 0.65f;
                    best.dxRight = velRight * 0.65f;
                    best.dyBottom = velBottom * 0.65f;
                    best.hasVelocity = true;
                } else if (motion < STABLE_MOTION) {
                    best.dxLeft = velLeft * STABLE_BLEND + best.dxLeft * TARGET_SMOOTH;
                    best.dyTop = velTop * STABLE_BLEND + best.dyTop * TARGET_SMOOTH;
                    best.dxRight = velRight * STABLE_BLEND + best.dxRight * TARGET_SMOOTH;
                    best.dyBottom = velBottom * STABLE_BLEND + best.dyBottom * TARGET_SMOOTH;
                } else {
                    best.dxLeft = (velLeft - best.dxLeft) * VELOCITY_SMOOTH + best.dxLeft;
                    best.dyTop = (velTop - best.dyTop) * VELOCITY_SMOOTH + best.dyTop;
                    best.dxRight = (velRight - best.dxRight) * VELOCITY_SMOOTH + best.dxRight;
                    best.dyBottom = (velBottom - best.dyBottom) * VELOCITY_SMOOTH + best.dyBottom;
                }
                // Larger jumps animate faster
                if (motion >= IMPACT_MOTION) {
                    best.duration = ANIM_IMPACT_MS;
                } else if (motion >= MEDIUM_MOTION) {
                    best.duration = ANIM_MEDIUM_MS;
                } else {
                    best.duration = ANIM_GLIDE_MS;
                }
                // The new animation starts from where the box currently is on screen, so a
                // retarget never jumps. Its target is the detection, which is also kept as the
                // anchor for the next velocity.
                best.startLeft = best.curLeft;
                best.startTop = best.curTop;
                best.startRight = best.curRight;
                best.startBottom = best.curBottom;
                best.anchorLeft = target.left;
                best.anchorTop = target.top;
                best.anchorRight = target.right;
                best.anchorBottom = target.bottom;
                best.state = label;
                best.startTime = now;
                best.lastTime = now;
                best.animating = true;
            } else {
                // Marked as animating so a later detection in this same call can't claim it.
                RectAnimator item = new RectAnimator(det.bounds, det.label, now);
                item.animating = true;
                tracked.add(item);
            }
        }
    }

    /**
     * Iterates backward so removing an item doesn't skip the next one. A track is dropped once
     * DATA_HOLD_MS has passed since its last match, matching the point where the draw fade reaches
     * zero.
     */
    public static void pruneTimedOutBoxes(ArrayList<RectAnimator> tracked, long now) {
        for (int i = tracked.size() - 1; i >= 0; i--) {
            if (now - tracked.get(i).lastTime >= DATA_HOLD_MS) tracked.remove(i);
        }
    }

}
