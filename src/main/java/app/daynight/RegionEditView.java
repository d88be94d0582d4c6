/*
 * Renders an overlay where the user draws five kinds of regions (motion, recognition, mask,
 * no-read and loop) in coordinates normalized to 0..1, and it also draws detection boxes, plate
 * boxes and tracking trails from the latest frame. The saved regions are loaded from RoiConfig
 * into the plain point lists when the view is built, and they are drawn while editing is off.
 * While enabled is true, touches build shapes in the separate session lists that
 * pointsFor(editMode) returns. Per-mode arrays indexed by the MODE_ constants record each mode's
 * shape type, whether it is complete and whether it changed. shapeDone blocks further input until
 * the mode, the shape or the region is reset. savePoints and loadPoints convert point lists to and
 * from "x,y;x,y" strings.
 */
package app.daynight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// Overlay view that edits and displays the detection regions and draws detection results.
public final class RegionEditView extends View {
    /**
     * Mode values also serve as indices into editShapes, shapeSet and dirtyShapes, so those arrays
     * need six slots; MODE_NONE turns off touch handling and the edit overlays.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_MOTION = 1;
    public static final int MODE_RECOGNITION = 2;
    public static final int MODE_MASK = 3;
    public static final int MODE_NO_READ = 4;
    public static final int MODE_LOOP = 5;
    /**
     * Shape types are stored per mode in editShapes and in the saved "_shape" setting; clampShape
     * keeps them in 0..2 and allows SHAPE_LINE only for MODE_NO_READ.
     */
    private static final int SHAPE_POLYGON = 0;
    private static final int SHAPE_RECT = 1;
    private static final int SHAPE_LINE = 2;

    /**
     * createStrokePaint can call getResources() in these field initializers because Java runs
     * field initializers after the super(activity) call has finished.
     */
    public final Paint motionPaint = createStrokePaint(Color.CYAN);
    public final Paint recognitionPaint = createStrokePaint(Color.YELLOW);
    public final Paint maskPaint = createStrokePaint(Color.RED);
    // Semi-transparent fill for the mask shape.
    public final Paint maskFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint noReadPaint = createStrokePaint(Color.MAGENTA);
    public final Paint loopPaint = createStrokePaint(Color.GREEN);
    public final Paint guidePaint = createStrokePaint(Color.WHITE);
    {
        // An alpha of 48 out of 255 makes the mask fill translucent, so content under a mask
        // region stays partly visible.
        maskFillPaint.setStyle(Paint.Style.FILL);
        maskFillPaint.setColor(Color.RED);
        maskFillPaint.setAlpha(48);
    }

    /**
     * pointPaint is shared by every marker, and onDraw sets its color before each use, so no
     * drawing step depends on the color left by an earlier one.
     */
    public final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Widths passed here are in dp and are multiplied by the display density, so 2f becomes 6 px
     * on a density-3 screen.
     */
    public final Paint greenStrokePaint = createStrokePaint(Color.rgb(0, 255, 48), 2f);
    public final Paint yellowStrokePaint = createStrokePaint(Color.YELLOW, 2f);
    public final Paint redStrokePaint = createStrokePaint(Color.RED, 2f);
    public final Paint cyanStrokePaint = createStrokePaint(Color.CYAN, 2f);
    public final Paint blackLinePaint = createStrokePaint(Color.BLACK, 5f);
    public final Paint cyanLinePaint = createStrokePaint(Color.CYAN, 2f);
    public final Paint blackArrowPaint = createStrokePaint(Color.BLACK, 8f);
    public final Paint magentaArrowPaint = createStrokePaint(Color.MAGENTA, 4f);
    /**
     * Text paints are 13dp bold monospace; drawLabel may shrink one of them for a single call and
     * then restores its size.
     */
    public final Paint greenTextPaint = createTextPaint(Color.rgb(0, 255, 48));
    public final Paint redTextPaint = createTextPaint(Color.RED);
    public final Paint cyanTextPaint = createTextPaint(Color.CYAN);
    public final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.WHITE);
        labelBackgroundPaint.setStyle(Paint.Style.FILL);
        // A black backdrop with alpha 190 sits behind each label so the text stays readable over
        // video.
        labelBackgroundPaint.setColor(Color.argb(190, 0, 0, 0));
    }

    /**
     * Saved regions in normalized coordinates, filled by loadPoints in the constructor and drawn
     * by drawShape only while editing is off.
     */
    public final ArrayList<PointF> motionPoints = new ArrayList<>();
    public final ArrayList<PointF> recognitionPoints = new ArrayList<>();
    public final ArrayList<PointF> maskPoints = new ArrayList<>();
    public final ArrayList<PointF> noReadPoints = new ArrayList<>();
    public final ArrayList<PointF> loopPoints = new ArrayList<>();
    /**
     * Session lists that touches edit. pointsFor selects among them, drawShape draws them while
     * enabled, and clearAllShapes empties them all.
     */
    public final ArrayList<PointF> motionEditPoints = new ArrayList<>();
    public final ArrayList<PointF> recognitionEditPoints = new ArrayList<>();
    public final ArrayList<PointF> maskEditPoints = new ArrayList<>();
    public final ArrayList<PointF> noReadEditPoints = new ArrayList<>();
    public final ArrayList<PointF> loopEditPoints = new ArrayList<>();
    /**
     * editShapes holds each mode's shape type, shapeSet marks a finished shape, and dirtyShapes
     * marks a mode changed in this session; resetDrag combines the last two to decide shapeDone.
     */
    public final int[] editShapes = new int[6];
    public final boolean[] shapeSet = new boolean[6];
    public final boolean[] dirtyShapes = new boolean[6];

    public final Context appContext;
    /**
     * The slop is squared so onTouchEvent can compare it with a squared pixel distance and skip a
     * square root.
     */
    public final float doubleTapSlopSquared;
    // Minimum drag distance on each axis for a rectangle.
    public final float touchSlop;
    /**
     * The detector receives every touch event, including events that the lock below swallows.
     */
    public final GestureDetector gestureDetector;

    /**
     * These fields are volatile, so writes made on one thread are seen by threads that read the
     * mode or the status.
     */
    public volatile boolean enabled = false;
    public volatile int editMode = MODE_NONE;
    public volatile int editShape = SHAPE_POLYGON;
    public volatile boolean dirty = false;
    /**
     * Initial status message, shown before any edit action replaces it.
     */
    public volatile String statusText = "영역 편집 대기";
    /**
     * While true, a non-rectangle ACTION_DOWN only repeats the completion message, and MOVE and UP
     * events change nothing.
     */
    public boolean shapeDone = false;
    // Start point is set on ACTION_DOWN so rectangle dragging has a reference point.
    public PointF dragStart;
    /**
     * Current finger position in normalized coordinates; onDraw uses it for the live rectangle or
     * for the guide line from the last vertex.
     */
    public PointF dragEnd;
    /**
     * Raw pixel position of the rectangle's ACTION_DOWN, used on release to check that the drag
     * passes the touch slop on both axes.
     */
    public float downX;
    public float downY;
    /**
     * Event time of the last accepted polygon vertex; 0 means no tap is pending, so the next tap
     * cannot complete a double tap.
     */
    public long lastTapTime;
    // Tap location used by the custom double-tap recognizer.
    public float tapX;
    public float tapY;
    // While set, touch events are ignored until the current gesture ends.
    public boolean touchLocked;
    public RegionEditView(Activity activity) {
        super(activity);
        appContext = activity.getApplicationContext();
        // RoiConfig must be loaded before the loadPoints calls below, because loadPoints reads its
        // strings through RoiConfig.getValue.
        RoiConfig.load(appContext);
        float defaultSlop = ViewConfiguration.get(activity).getScaledDoubleTapSlop();
        doubleTapSlopSquared = defaultSlop * defaultSlop;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        gestureDetector = new GestureDetector(activity, new LongPressGestureListener(this));
        gestureDetector.setIsLongpressEnabled(true);
        setBackgroundColor(Color.TRANSPARENT);
        // The view is not clickable; touches reach it only through onTouchEvent, which declines
        // them while editing is off.
        setClickable(false);
        loadPoints("motion_points", motionPoints);
        loadPoints("recognition_points", recognitionPoints);
        loadPoints("mask_points", maskPoints);
        loadPoints("no_read_points", noReadPoints);
        loadPoints("loop_points", loopPoints);
    }

    /**
     * Builds the shape-type key from the points key, so MODE_MASK gives "mask_points" and then
     * "mask_shape"; drawShape reads that key through RoiConfig.getInt.
     */
    public static String shapeKey(int mode) {
        String key;
        switch (mode) {
            case MODE_MOTION:
                key = "motion_points";
                break;
            case MODE_RECOGNITION:
                key = "recognition_points";
                break;
            case MODE_MASK:
                key = "mask_points";
                break;
            case MODE_NO_READ:
                key = "no_read_points";
                break;
            case MODE_LOOP:
                key = "loop_points";
                break;
            default:
                key = "";
                break;
        }
        return key.replace("_points", "_shape");
    }

    /**
     * Restores the shape last used for the mode, clamped to what the mode allows (a stored LINE
     * for MODE_MASK becomes POLYGON), and writes it back. resetDrag then works out shapeDone for
     * the new mode. An invalid mode is ignored without a message.
     */
    public void setEditMode(int mode) {
        if (!enabled) {
            statusText = "먼저 영역설정 ON을 실행하세요.";
            return;
        }
        if (!isValidMode(mode)) {
            return;
        }
        editMode = mode;
        editShape = clampShape(mode, editShapes[mode]);
        editShapes[mode] = editShape;
        resetDrag();
        statusText = currentHint();
        invalidate();
    }

    /**
     * Changing the shape discards the mode's session points, because four rectangle corners,
     * polygon vertices and two line ends cannot be reused for each other. Clearing the points
     * counts as an unsaved change. A request that clamps to the current shape does nothing:
     * SHAPE_LINE requested in MODE_MASK becomes POLYGON, so it is a no-op when POLYGON is already
     * active.
     */
    public void setEditShape(int shape) {
        if (!enabled || !isValidMode(editMode)) {
            statusText = "먼저 영역설정 ON을 실행하세요.";
            return;
        }
        int resolvedShape = clampShape(editMode, shape);
        if (resolvedShape == editShape) {
            return;
        }
        editShape = resolvedShape;
        editShapes[editMode] = resolvedShape;
        pointsFor(editMode).clear();
        // shapeSet is cleared before resetDrag, so resetDrag sets shapeDone to false and the new
        // shape accepts input at once.
        shapeSet[editMode] = false;
        markShapeDirty(editMode);
        resetDrag();
        statusText = currentHint();
        invalidate();
    }

    @Override
    public final boolean performClick() {
        // Runs the default click handling and always reports the click as handled.
        super.performClick();
        return true;
    }

    public int getEditMode() {
        return editMode;
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public final boolean isDirty() {
        return dirty;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (enabled) {
            // In loop mode only the loop and mask regions are drawn, and the other three stay
            // hidden.
            if (editMode == MODE_LOOP) {
                drawShape(canvas, MODE_LOOP, loopPaint);
                drawShape(canvas, MODE_MASK, maskPaint);
            } else {
                drawShape(canvas, MODE_MOTION, motionPaint);
                drawShape(canvas, MODE_RECOGNITION, recognitionPaint);
                drawShape(canvas, MODE_MASK, maskPaint);
                drawShape(canvas, MODE_NO_READ, noReadPaint);
            }
        }

        // The static frame and flags are read into locals once, so the whole pass uses one frame
        // object even if the static field is replaced during drawing.
        DecoderFrameListener frameInfo = LivePlayerListener.latestFrame;
        boolean showDetections = LivePlayerListener.showTracks;
        boolean showPlates = LivePlayerListener.showPlates;
        if (frameInfo != null && !frameInfo.detections.isEmpty()) {
            for (TextureViewListener info : frameInfo.detections) {
                if (showDetections) {
                    // Detection coordinates are fractions of the frame, so they are scaled by the
                    // current view width and height.
                    float left = info.left * getWidth();
                    float top = info.top * getHeight();
                    // Box color is chosen in order: red when status is "OUT", yellow when the
                    // label is known, and green otherwise.
                    canvas.drawRect(
                            left,
                            top,
                            info.right * getWidth(),
                            info.bottom * getHeight(),
                            "OUT".equals(info.status) ? redStrokePaint
                                    : LivePlayerListener.isKnown(info.label) ? yellowStrokePaint
                                            : greenStrokePaint);
                    String label = LivePlayerListener.labelFor(info);
                    Paint labelPaint = LivePlayerListener.isWarning(info.type)
                            ? redTextPaint
                            : greenTextPaint;
                    // The label baseline sits 3dp above the box top; drawLabel moves it back
                    // inside the view when the box touches an edge.
                    drawLabel(
                            canvas,
                            label,
                            left,
                            top - getResources().getDisplayMetrics().density * 3f,
                            labelPaint);
                    if (!info.trail.isEmpty()) {
                        Offset latest = info.trail.get(info.trail.size() - 1);
                        // The newest trail point gets a square with an 8dp half-side in blue, or a
                        // 4dp half-side in green when it is marked reversed.
                        float size = (latest.reversed ? 4f : 8f) * getResources().getDisplayMetrics().density;
                        pointPaint.setColor(latest.reversed ? Color.rgb(0, 255, 48) : Color.BLUE);
                        float cx = latest.dx * getWidth();
                        float cy = latest.dy * getHeight();
                        canvas.drawRect(cx - size, cy - size, cx + size, cy + size, pointPaint);
                    }
                }
                // Plate overlays do not depend on showDetections and are drawn only for detections
                // whose kind is "P-DETECT".
                if (showPlates && "P-DETECT".equals(info.kind)) {
                    float plateLeft = info.plateLeft * getWidth();
                    float plateTop = info.plateTop * getHeight();
                    float plateRight = info.plateRight * getWidth();
                    float plateBottom = info.plateBottom * getHeight();
                    canvas.drawRect(plateLeft, plateTop, plateRight, plateBottom, cyanStrokePaint);
                    // A plate polygon needs at least three points to enclose an area, so fewer are
                    // skipped.
                    if (info.polygon.size() >= 3) {
                        Path polygon = new Path();
                        Offset first = info.polygon.get(0);
                        polygon.moveTo(first.dx * getWidth(), first.dy * getHeight());
                        for (int i = 1; i < info.polygon.size(); i++) {
                            Offset point = info.polygon.get(i);
                            polygon.lineTo(point.dx * getWidth(), point.dy * getHeight());
                        }
                        polygon.close();
                        canvas.drawPath(polygon, cyanStrokePaint);
                    }
                    // The label always shows the integer plate box, and adds the text and score
                    // when text exists; a score of 0.934 is printed as "93.4%".
                    String label = info.plateText == null || info.plateText.isEmpty()
                            ? String.format(java.util.Locale.US, "Plate [%d,%d,%d,%d]",
                            info.plateX, info.plateY, info.plateW, info.plateH)
                            : String.format(
                            java.util.Locale.US,
                            "Plate [%d,%d,%d,%d] %s %.1f%%",
                            info.plateX,
                            info.plateY,
                            info.plateW,
                            info.plateH,
                            info.plateText,
                            info.plateScore * 100f);
                    drawLabel(
                            canvas,
                            label,
                            plateLeft,
                            plateTop - getResources().getDisplayMetrics().density * 2f,
                            cyanTextPaint);
                }
                // Segments join consecutive trail points; a trail with one point draws no segment
                // but still gets the start marker below.
                if (showDetections && !info.trail.isEmpty()) {
                    for (int i = 1; i < info.trail.size(); i++) {
                        Offset previous = info.trail.get(i - 1);
                        Offset current = info.trail.get(i);
                        float startX = previous.dx * getWidth();
                        float startY = previous.dy * getHeight();
                        float endX = current.dx * getWidth();
                        float endY = current.dy * getHeight();

                        // Black outline under a cyan line.
                        canvas.drawLine(startX, startY, endX, endY, blackLinePaint);
                        canvas.drawLine(startX, startY, endX, endY, cyanLinePaint);
                    }
                    // The first trail point gets a larger square with a 5dp half-side, yellow when
                    // reversed and magenta otherwise.
                    Offset start = info.trail.get(0);
                    float marker = 5f * getResources().getDisplayMetrics().density;
                    pointPaint.setColor(start.reversed ? Color.YELLOW : Color.MAGENTA);
                    float sx = start.dx * getWidth();
                    float sy = start.dy * getHeight();
                    canvas.drawRect(sx - marker, sy - marker, sx + marker, sy + marker, pointPaint);
                    // Only the points strictly between the first and the last get 2dp markers, so
                    // a two-point trail has none.
                    for (int i = 1; i < info.trail.size() - 1; i++) {
                        Offset intermediate = info.trail.get(i);
                        float smallMarker = 2f * getResources().getDisplayMetrics().density;
                        pointPaint.setColor(intermediate.reversed ? Color.YELLOW : Color.MAGENTA);
                        float ix = intermediate.dx * getWidth();
                        float iy = intermediate.dy * getHeight();
                        canvas.drawRect(ix - smallMarker, iy - smallMarker, ix + smallMarker, iy + smallMarker, pointPaint);
                    }
                    // Finds the last point that differs from the latest coordinate
                    // to get the direction of the arrow head.
                    if (info.trail.size() >= 2) {
                        // Scanning backwards skips repeated points, so a target that stopped still
                        // points its arrow along its last real movement; when every point equals
                        // the last, prevIdx stays -1 and no arrow is drawn.
                        Offset last = info.trail.get(info.trail.size() - 1);
                        int prevIdx = -1;
                        for (int i = info.trail.size() - 2; i >= 0; i--) {
                            Offset p = info.trail.get(i);
                            if (p.dx != last.dx || p.dy != last.dy) {
                                prevIdx = i;
                                break;
                            }
                        }
                        if (prevIdx >= 0) {
                            Offset prev = info.trail.get(prevIdx);
                            float x2 = last.dx * getWidth();
                            float y2 = last.dy * getHeight();
                            float dxPx = x2 - prev.dx * getWidth();
                            float dyPx = y2 - prev.dy * getHeight();
                            float lenPx = (float) Math.hypot(dxPx, dyPx);
                            // The length check guards the division that builds the unit vector.
                            if (lenPx > 0f) {
                                float arrowLen = 16f * getResources().getDisplayMetrics().density;
                                float halfWidth = 7f * getResources().getDisplayMetrics().density;
                                // The unit direction (ux, uy) moves the base arrowLen back from
                                // the tip, and the perpendicular (-uy, ux) times halfWidth places
                                // the two barbs. Moving right at density 1, the barbs end 16 px
                                // left of the tip and 7 px above and below it.
                                float ux = dxPx / lenPx;
                                float uy = dyPx / lenPx;
                                float bx = x2 - ux * arrowLen;
                                float by = y2 - uy * arrowLen;
                                float px = -uy * halfWidth;
                                float py = ux * halfWidth;

                                Paint outlinePaint = blackArrowPaint;
                                Paint fillPaint = magentaArrowPaint;
                                // Each barb is drawn twice, 8dp black and then 4dp magenta on top,
                                // which gives the magenta a dark border.
                                canvas.drawLine(x2, y2, bx + px, by + py, outlinePaint);
                                canvas.drawLine(x2, y2, bx + px, by + py, fillPaint);
                                canvas.drawLine(x2, y2, bx - px, by - py, outlinePaint);
                                canvas.drawLine(x2, y2, bx - px, by - py, fillPaint);
                            }
                        }
                    }
                }
            }
        }

        // Vertex dots and guides appear only while a mode is being edited.
        if (!enabled || editMode == MODE_NONE) {
            return;
        }
        Paint activePaint;
        switch (editMode) {
            case MODE_MOTION:
                activePaint = motionPaint;
                break;
            case MODE_RECOGNITION:
                activePaint = recognitionPaint;
                break;
            case MODE_MASK:
                activePaint = maskPaint;
                break;
            case MODE_NO_READ:
                activePaint = noReadPaint;
                break;
            case MODE_LOOP:
                activePaint = loopPaint;
                break;
            default:
                activePaint = guidePaint;
                break;
        }
        ArrayList<PointF> source = pointsFor(editMode);
        // Vertex dots take the active mode's color and have a 5dp radius.
        pointPaint.setColor(activePaint.getColor());
        for (PointF point : source) {
            float px = point.x * getWidth();
            float py = point.y * getHeight();
            canvas.drawCircle(px, py, 5f * getResources().getDisplayMetrics().density, pointPaint);
        }
        // While dragging a rectangle, draw it live.
        if (editShape == SHAPE_RECT && dragStart != null && dragEnd != null) {
            // Using min and max gives a valid rectangle whichever way the finger drags.
            float left = Math.min(dragStart.x, dragEnd.x) * getWidth();
            float top = Math.min(dragStart.y, dragEnd.y) * getHeight();
            float right = Math.max(dragStart.x, dragEnd.x) * getWidth();
            float bottom = Math.max(dragStart.y, dragEnd.y) * getHeight();
            canvas.drawRect(left, top, right, bottom, activePaint);
        } else if (!source.isEmpty() && dragEnd != null) {
            PointF previous = source.get(source.size() - 1);
            float startX = previous.x * getWidth();
            float startY = previous.y * getHeight();
            float endX = dragEnd.x * getWidth();
            float endY = dragEnd.y * getHeight();
            canvas.drawLine(startX, startY, endX, endY, guidePaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!enabled || editMode == MODE_NONE) {
            return false;
        }
        float x = event.getX();
        // Positions are normalized and clamped to 0..1, and a zero-size view yields 0 instead of a
        // division by zero. At width 1080, x = 540 gives 0.5 and x = -20 gives 0.
        float normalizedX = getWidth() <= 0 ? 0f : Math.max(0f, Math.min(1f, x / getWidth()));
        float y = event.getY();
        float normalizedY = getHeight() <= 0 ? 0f : Math.max(0f, Math.min(1f, y / getHeight()));
        ArrayList<PointF> target = pointsFor(editMode);

        // Reset the lock on a fresh touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchLocked = false;
        }
        // Always forward to the gesture detector.
        gestureDetector.onTouchEvent(event);

        // clearRegion sets the lock, so the remaining events of the gesture in progress, such as
        // its ACTION_UP, cannot add a vertex; the next ACTION_DOWN clears the lock above.
        if (touchLocked) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                touchLocked = false;
            }
            return true;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finished polygon or line accepts no new points until it is cleared or the
                // shape is changed; a rectangle can always be redrawn.
                if (shapeDone && editShape != SHAPE_RECT) {
                    statusText = modeName(editMode) + " 설정이 완료되었습니다. 영역저장을 누르세요.";
                    invalidate();
                    return true;
                }
                // A new rectangle drag discards the previous rectangle right away and counts as an
                // unsaved change.
                if (editShape == SHAPE_RECT) {
                    shapeDone = false;
                    target.clear();
                    shapeSet[editMode] = false;
                    dragStart = new PointF(normalizedX, normalizedY);
                    downX = event.getX();
                    downY = event.getY();
                    // In rectangle mode, the touch-down point is stored as the first vertex.
                    target.add(new PointF(normalizedX, normalizedY));
                    markShapeDirty(editMode);
                    statusText = modeName(editMode) + " 새 사각형의 끝점까지 끌어주세요.";
                }
                // dragEnd is set on down for every shape, so the guide or live rectangle appears
                // before the first move.
                dragEnd = new PointF(normalizedX, normalizedY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (shapeDone) {
                    return true;
                }
                dragEnd = new PointF(normalizedX, normalizedY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // After completion, a release only removes the guide.
                if (shapeDone) {
                    dragEnd = null;
                    invalidate();
                    return true;
                }
                // Custom double tap: a release within the system double-tap timeout and within the
                // double-tap slop of the last accepted vertex completes the polygon, and that
                // second tap adds no point. For taps at (100,100) and then (105,103), the squared
                // distance 25 + 9 = 34 is compared with doubleTapSlopSquared.
                if (editShape == SHAPE_POLYGON) {
                    ArrayList<PointF> values = pointsFor(editMode);
                    long tapTime = event.getEventTime();
                    float dxPx = event.getX() - tapX;
                    float dyPx = event.getY() - tapY;
                    long diff = tapTime - lastTapTime;
                    if (lastTapTime > 0 && diff <= ViewConfiguration.getDoubleTapTimeout()
                            && (dxPx * dxPx + dyPx * dyPx) <= doubleTapSlopSquared) {
                        // lastTapTime is reset so a third quick tap starts a new vertex and cannot
                        // chain another double tap.
                        lastTapTime = 0L;
                        // With fewer than three points only the status changes; the points stay
                        // and the polygon stays open.
                        if (values.size() < 3) {
                            statusText = modeName(editMode) + " 다각형은 최소 3점이 필요합니다.";
                        } else {
                            shapeSet[editMode] = true;
                            editShapes[editMode] = SHAPE_POLYGON;
                            shapeDone = true;
                            statusText = modeName(editMode) + " 다각형 완료 (" + values.size() + "개 점)";
                        }
                    } else {
                        // A tap on a polygon that is set but not locked starts a new one. This
                        // happens when resetDrag leaves shapeDone false because the set shape was
                        // not changed in this session.
                        if (shapeSet[editMode] && !values.isEmpty()) {
                            values.clear();
                            shapeSet[editMode] = false;
                        }
                        values.add(new PointF(normalizedX, normalizedY));
                        editShapes[editMode] = SHAPE_POLYGON;
                        markShapeDirty(editMode);
                        // The accepted tap becomes the reference that a following double tap is
                        // measured against.
                        lastTapTime = tapTime;
                        tapX = event.getX();
                        tapY = event.getY();
                        statusText = modeName(editMode) + " 꼭짓점 " + values.size() + "개 설정 · 마지막 점을 더블탭하세요.";
                    }
                } else if (editShape == SHAPE_RECT) {
                    // A rectangle needs movement of at least the touch slop on both axes.
                    float dxAbs = Math.abs(event.getX() - downX);
                    float dyAbs = Math.abs(event.getY() - downY);
                    // When either axis moves less than the slop, the rectangle is rejected and the
                    // start vertex added on ACTION_DOWN is removed as well.
                    if (dxAbs < touchSlop || dyAbs < touchSlop) {
                        target.clear();
                        shapeSet[editMode] = false;
                        shapeDone = false;
                        statusText = modeName(editMode) + " 사각형은 시작점에서 끝점까지 끌어주세요.";
                    } else {
                        if (dragStart == null) {
                            dragStart = new PointF(normalizedX, normalizedY);
                        }
                        PointF start = dragStart;
                        PointF end = new PointF(normalizedX, normalizedY);
                        // Corners are stored clockwise from the top-left. A start of (0.8,0.2) and
                        // an end of (0.3,0.6) give (0.3,0.2), (0.8,0.2), (0.8,0.6) and (0.3,0.6).
                        float left = Math.min(start.x, end.x);
                        float top = Math.min(start.y, end.y);
                        float right = Math.max(start.x, end.x);
                        float bottom = Math.max(start.y, end.y);
                        target.clear();
                        target.add(new PointF(left, top));
                        target.add(new PointF(right, top));
                        target.add(new PointF(right, bottom));
                        target.add(new PointF(left, bottom));
                        shapeSet[editMode] = true;
                        editShapes[editMode] = SHAPE_RECT;
                        shapeDone = true;
                        markShapeDirty(editMode);
                        statusText = modeName(editMode) + " 사각형 설정 완료";
                    }
                } else {
                    // A line takes two taps; a tap on a set line or on one that already has two
                    // points starts over with that tap as the first point.
                    ArrayList<PointF> lineValues = pointsFor(editMode);
                    if (shapeSet[editMode] || lineValues.size() >= 2) {
                        lineValues.clear();
                        shapeSet[editMode] = false;
                    }
                    lineValues.add(new PointF(normalizedX, normalizedY));
                    editShapes[editMode] = SHAPE_LINE;
                    markShapeDirty(editMode);
                    if (lineValues.size() == 1) {
                        statusText = modeName(editMode) + " 라인의 두 번째 점을 터치하세요.";
                    } else {
                        shapeSet[editMode] = true;
                        shapeDone = true;
                        statusText = modeName(editMode) + " 라인 설정 완료";
                    }
                }
                // super.performClick runs any click listener and sends the accessibility click
                // event for the finished tap.
                dragStart = null;
                dragEnd = null;
                invalidate();
                super.performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel removes the live guide but keeps any points already added to the session
                // list.
                dragStart = null;
                dragEnd = null;
                invalidate();
                return true;
            // Other actions, such as extra pointers, are consumed without effect.
            default:
                return true;
        }
    }

    /**
     * Turns editing off and drops every session shape and the dirty flag. The saved lists are left
     * alone, so drawShape goes back to showing them, and resetDrag with enabled false sets
     * shapeDone to false.
     */
    public final void cancelEdit() {
        if (!enabled) {
            statusText = "영역 설정이 시작되지 않았습니다.";
            return;
        }
        enabled = false;
        dirty = false;
        editMode = MODE_NONE;
        clearAllShapes();
        resetDrag();
        setClickable(false);
        statusText = "영역 설정을 취소했습니다.";
        invalidate();
    }

    /**
     * Empties only the current mode's session shape. The mode is marked dirty only when something
     * was actually removed, so clearing an empty region does not create an unsaved change.
     */
    public final void clearRegion() {
        if (!enabled || !isValidMode(editMode)) {
            return;
        }
        ArrayList<PointF> target = pointsFor(editMode);
        boolean changed = shapeSet[editMode] || !target.isEmpty();
        target.clear();
        shapeSet[editMode] = false;
        dragStart = null;
        dragEnd = null;
        lastTapTime = 0L;
        shapeDone = false;
        touchLocked = true;
        if (changed) {
            markShapeDirty(editMode);
            statusText = modeName(editMode) + " 편집 내용을 초기화했습니다. 영역저장을 누르세요.";
        } else {
            statusText = modeName(editMode) + " 편집 내용이 이미 비어 있습니다.";
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    /**
     * Completes the shape without a double tap. The required counts 4, 2 and 3 match hasMinPoints
     * for rectangle, line and polygon. It does not mark the mode dirty itself, so touch edits or
     * other callers must have done so.
     */
    public final void completeShape() {
        if (enabled && isValidMode(editMode)) {
            ArrayList<PointF> target = pointsFor(editMode);
            if (!hasMinPoints(target, editShape)) {
                int required = editShape == SHAPE_RECT ? 4 : editShape == SHAPE_LINE ? 2 : 3;
                statusText = modeName(editMode) + " 점이 부족합니다. 최소 " + required + "점이 필요합니다.";
            } else {
                shapeSet[editMode] = true;
                editShapes[editMode] = editShape;
                dragEnd = null;
                dragStart = null;
                lastTapTime = 0L;
                shapeDone = true;
                statusText = modeName(editMode) + " 설정 완료 (" + target.size() + "개 점)";
            }
        } else {
            statusText = "먼저 영역설정 ON을 실행하세요.";
        }
        invalidate();
    }

    /**
     * Returns the instruction for the current shape, prefixed with the mode's display name.
     */
    public final String currentHint() {
        String mode = modeName(editMode);
        if (editShape == SHAPE_RECT) {
            return mode + " 시작점에서 끝점까지 끌어주세요.";
        }
        if (editShape == SHAPE_LINE) {
            return mode + " 라인의 시작점과 끝점을 차례로 터치하세요.";
        }
        return mode + " 꼭짓점을 터치하고 마지막 꼭짓점을 더블탭하세요.";
    }

    /**
     * Maps a mode to its session list; any other value falls back to the motion list, so callers
     * check isValidMode before writing.
     */
    public final ArrayList<PointF> pointsFor(int mode) {
        switch (mode) {
            case MODE_MOTION:
                return motionEditPoints;
            case MODE_RECOGNITION:
                return recognitionEditPoints;
            case MODE_MASK:
                return maskEditPoints;
            case MODE_NO_READ:
                return noReadEditPoints;
            case MODE_LOOP:
                return loopEditPoints;
            default:
                return motionEditPoints;
        }
    }

    /**
     * Resets slots 1 to 5 of the per-mode arrays together with the session lists.
     */
    public final void clearAllShapes() {
        motionEditPoints.clear();
        recognitionEditPoints.clear();
        maskEditPoints.clear();
        noReadEditPoints.clear();
        loopEditPoints.clear();
        for (int i = MODE_MOTION; i <= MODE_LOOP; i++) {
            editShapes[i] = SHAPE_POLYGON;
            shapeSet[i] = false;
            dirtyShapes[i] = false;
        }
    }

    /**
     * Clears drag and tap state. shapeDone becomes true only while editing a valid mode whose
     * shape is both complete and changed in this session, so a finished unsaved edit stays locked
     * when its mode is reopened.
     */
    public final void resetDrag() {
        dragStart = null;
        dragEnd = null;
        downX = 0f;
        downY = 0f;
        lastTapTime = 0L;
        shapeDone = enabled && isValidMode(editMode) && dirtyShapes[editMode] && shapeSet[editMode];
    }

    /**
     * Sets both the per-mode flag and the overall flag. The mode indexes a six-slot array, so it
     * must be between 0 and 5.
     */
    public final void markShapeDirty(int mode) {
        dirtyShapes[mode] = true;
        dirty = true;
    }

    /**
     * Only modes 1 to 5 name an editable region.
     */
    public static boolean isValidMode(int mode) {
        return mode >= MODE_MOTION && mode <= MODE_LOOP;
    }

    /**
     * Display names used at the start of every status message.
     */
    public static String modeName(int mode) {
        switch (mode) {
            case MODE_MOTION:
                return "움직임 영역";
            case MODE_RECOGNITION:
                return "인식 영역";
            case MODE_MASK:
                return "마스크 영역";
            case MODE_NO_READ:
                return "미인식 결정 영역";
            case MODE_LOOP:
                return "LOOP 인식 영역";
            default:
                return "영역";
        }
    }

    /**
     * Takes the points and the completion state from the session while editing, and from the saved
     * configuration otherwise.
     */
    public final void drawShape(Canvas canvas, int mode, Paint paint) {
        // When not editing, display the saved value directly. In edit mode, show session points/shape in real time.
        ArrayList<PointF> source;
        if (enabled) {
            source = pointsFor(mode);
        } else {
            switch (mode) {
                case MODE_RECOGNITION:
                    source = recognitionPoints;
                    break;
                case MODE_MASK:
                    source = maskPoints;
                    break;
                case MODE_NO_READ:
                    source = noReadPoints;
                    break;
                case MODE_LOOP:
                    source = loopPoints;
                    break;
                default:
                    source = motionPoints;
                    break;
            }
        }

        // While editing, the session state decides whether the shape is set;
        // otherwise the saved shape must have enough points.
        boolean alreadySet;
        int effectiveShape;
        if (enabled) {
            effectiveShape = editShapes[mode];
            alreadySet = shapeSet[mode];
        } else {
            // The saved shape type comes from the "_shape" key and is clamped. Completion is
            // judged by point count, so a saved rectangle with only three points is drawn as an
            // open path.
            effectiveShape = clampShape(mode, RoiConfig.getInt(shapeKey(mode)));
            alreadySet = hasMinPoints(source, effectiveShape);
        }

        // Mask shape is rendered as a semi-transparent fill before the stroke.
        // Line mode is open, so it is excluded from mask display.
        if (mode == MODE_MASK && alreadySet && effectiveShape != SHAPE_LINE) {
            // The fill needs at least three points to enclose an area.
            if (source.size() >= 3) {
                android.graphics.Path polygon = new android.graphics.Path();
                PointF firstPoint = source.get(0);
                polygon.moveTo(firstPoint.x * getWidth(), firstPoint.y * getHeight());
                for (int i = 1; i < source.size(); i++) {
                    PointF point = source.get(i);
                    polygon.lineTo(point.x * getWidth(), point.y * getHeight());
                }
                polygon.close();
                canvas.drawPath(polygon, maskFillPaint);
            }
        }

        // The stroke is also drawn as an open path before the shape is complete.
        boolean shouldClose = alreadySet && effectiveShape != SHAPE_LINE;
        // With no points there is nothing to stroke, but the mask fill step above has already been
        // skipped in that case.
        if (source.isEmpty()) {
            return;
        }
        android.graphics.Path path = new android.graphics.Path();
        PointF firstPoint = source.get(0);
        path.moveTo(firstPoint.x * getWidth(), firstPoint.y * getHeight());
        for (int i = 1; i < source.size(); i++) {
            PointF point = source.get(i);
            path.lineTo(point.x * getWidth(), point.y * getHeight());
        }
        // Lines are never closed, and closing needs at least three points, so an unfinished
        // two-point polygon stays an open stroke.
        if (shouldClose && source.size() >= 3) {
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Text size is 13dp converted to pixels by the display density.
     */
    public final Paint createTextPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(13f * getResources().getDisplayMetrics().density);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        return paint;
    }

    public static boolean hasMinPoints(ArrayList<PointF> source, int shape) {
        if (shape == SHAPE_RECT) {
            return source.size() >= 4;
        }
        if (shape == SHAPE_LINE) {
            return source.size() >= 2;
        }
        return source.size() >= 3;
    }

    /**
     * Out-of-range values are clamped first, then LINE is replaced by POLYGON outside
     * MODE_NO_READ. A value of 7 becomes 2, which gives POLYGON for MODE_MASK and LINE for
     * MODE_NO_READ; -1 becomes POLYGON.
     */
    public static int clampShape(int mode, int shape) {
        int clamped = Math.max(SHAPE_POLYGON, Math.min(SHAPE_LINE, shape));
        if (mode != MODE_NO_READ && clamped == SHAPE_LINE) {
            return SHAPE_POLYGON;
        }
        return clamped;
    }

    /**
     * Parses "x,y;x,y" pairs. A pair that does not split into exactly two parts is skipped, but
     * any unparsable number discards the whole list. "0.1,0.2;0.5;0.3,0.4" gives two points, while
     * "0.1,0.2;a,0.3" gives none.
     */
    public static void loadPoints(String key, ArrayList<PointF> target) {
        target.clear();
        String encoded = RoiConfig.getValue(key);
        if (encoded.isEmpty()) {
            return;
        }
        String[] pointTexts = encoded.split(";");
        for (String pointText : pointTexts) {
            String[] xy = pointText.split(",");
            if (xy.length != 2) {
                continue;
            }
            try {
                target.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
            } catch (NumberFormatException ignored) {
                target.clear();
                return;
            }
        }
    }

    /**
     * Writes the format that loadPoints reads: pairs joined by ';' with ',' between x and y, using
     * Java's float-to-text conversion.
     */
    public static void savePoints(HashMap<String, String> values, String key, ArrayList<PointF> source) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < source.size(); i++) {
            if (i > 0) {
                builder.append(';');
            }
            PointF point = source.get(i);
            builder.append(point.x).append(',').append(point.y);
        }
        values.put(key, builder.toString());
    }

    /**
     * Appends new PointF copies so later changes to the target's points do not change the source;
     * the target is not cleared first.
     */
    public static void copyPoints(List<PointF> source, List<PointF> target) {
        for (PointF point : source) {
            target.add(new PointF(point.x, point.y));
        }
    }

    /**
     * Default region stroke is 3dp, with round joins and caps so polygon corners and line ends
     * look smooth.
     */
    public final Paint createStrokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        return paint;
    }

    /**
     * Same as the one-argument version, but with a width given in dp.
     */
    public final Paint createStrokePaint(int color, float widthDp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(widthDp * getResources().getDisplayMetrics().density);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        return paint;
    }

    /**
     * Shrinks the text to fit the view width, but not below 8dp, and moves the label so its
     * backdrop stays inside the view. At 26 px text that measures 1000 px with 500 px available,
     * the size drops to 13 px. The original size is restored at the end because these paints are
     * shared fields.
     */
    public final void drawLabel(Canvas canvas, String text, float left, float centerY, Paint paint) {
        float padding = 2f * getResources().getDisplayMetrics().density;
        float textSize = paint.getTextSize();
        float width = paint.measureText(text);
        float available = Math.max(1f, getWidth() - padding * 2f);
        if (width > available) {
            paint.setTextSize(Math.max(8f * getResources().getDisplayMetrics().density,
                    textSize * available / width));
            width = paint.measureText(text);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        left = Math.max(0f, Math.min(left, getWidth() - width - padding * 2f));
        // ascent is negative, so this tests whether the backdrop top would go above 0; if it
        // would, the baseline moves down until the top sits exactly at 0.
        if (centerY + metrics.ascent - padding < 0f) {
            centerY = padding - metrics.ascent;
        }
        if (centerY + metrics.descent + padding > getHeight()) {
            centerY = getHeight() - padding - metrics.descent;
        }
        RectF background = new RectF(
                left,
                centerY + metrics.ascent - padding,
                left + width + padding * 2f,
                centerY + metrics.descent + padding);
        canvas.drawRect(background, labelBackgroundPaint);
        canvas.drawText(text, left + padding, centerY, paint);
        paint.setTextSize(textSize);
    }

}
