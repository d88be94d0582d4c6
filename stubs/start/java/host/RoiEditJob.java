// Stand-in for the Delphi program: the ROI editing job over the RTSP view, by touch on the editor.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.daynight.RegionEditView;
import app.daynight.RoiConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.shadows.ShadowEnvironment;

public final class RoiEditJob {
    public static RegionEditView view;

    private RoiEditJob() {
    }

    /** The user grants all-files access in the system settings, as RoiConfig needs from SDK 30 on. */
    public static void grantStorage(final Activity activity) {
        // The storage volume that Environment.isExternalStorageManager() looks at.
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    public static void run() throws Exception {
        final Activity activity = Host.activity();
        grantStorage(activity);
        attach(activity);
        Host.print("begin editing", begin());
        Host.print("setEditMode(MOTION)", status(() -> view.setEditMode(RegionEditView.MODE_MOTION)));
        tap(0.25f, 0.25f);
        tap(0.75f, 0.25f);
        Host.print("taps at (0.25,0.25), (0.75,0.25)", view.getStatusText());
        doubleTap(0.5f, 0.75f);
        Host.print("a double tap at (0.5,0.75)", view.getStatusText());
        Host.print("setEditMode(RECOGNITION)", status(() -> view.setEditMode(RegionEditView.MODE_RECOGNITION)));
        Host.print("setEditShape(rectangle)", status(() -> view.setEditShape(1)));
        drag(0.75f, 0.25f, 0.25f, 0.625f);
        Host.print("drag (0.75,0.25) to (0.25,0.625)", view.getStatusText());
        Host.print("setEditMode(NO_READ)", status(() -> view.setEditMode(RegionEditView.MODE_NO_READ)));
        Host.print("setEditShape(line)", status(() -> view.setEditShape(2)));
        tap(0.125f, 0.5f);
        tap(0.875f, 0.5f);
        Host.print("taps at (0.125,0.5), (0.875,0.5)", view.getStatusText());
        Host.print("setEditMode(LOOP)", status(() -> view.setEditMode(RegionEditView.MODE_LOOP)));
        tap(0.25f, 0.5f);
        tap(0.5f, 0.25f);
        tap(0.75f, 0.5f);
        Host.print("three taps, completeShape", status(view::completeShape));
        Host.print("setEditMode(MASK)", status(() -> view.setEditMode(RegionEditView.MODE_MASK)));
        tap(0.0625f, 0.0625f);
        tap(0.25f, 0.0625f);
        tap(0.125f, 0.25f);
        longPress(0.5f, 0.5f);
        Host.print("three taps, a long press", view.getStatusText() + " (mask points "
                + view.maskEditPoints.size() + ")");
        Host.print("save", save());
        final File file = new File(RoiConfig.getConfigDir(), "Roi.properties");
        for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            if (!line.startsWith("#")) {
                Host.print("Roi.properties", line);
            }
        }

        detach(activity);
        attach(activity);
        Host.print("view made again, motion", points(view.motionPoints));
        Host.print("view made again, recognition", points(view.recognitionPoints));
        Host.print("view made again, no-read", points(view.noReadPoints));
        Host.print("view made again, loop", points(view.loopPoints));
        Host.print("view made again, mask", points(view.maskPoints));

        Host.print("begin editing", begin());
        Host.print("setEditMode(MOTION)", status(() -> view.setEditMode(RegionEditView.MODE_MOTION)));
        longPress(0.5f, 0.5f);
        tap(0.1f, 0.1f);
        Host.print("long press, a tap", view.getStatusText());
        Host.print("cancelEdit", status(view::cancelEdit));
        Host.print("motion after cancel", points(view.motionPoints));
    }

    // ---- the bridge's part (to move into RtspPlayerBridge) ----

    public static void attach(final Activity activity) {
        view = new RegionEditView(activity);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(256, 144);
        params.leftMargin = 32;
        params.topMargin = 48;
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, params);
        Host.advance(50);
    }

    public static void detach(final Activity activity) {
        ((FrameLayout) activity.findViewById(android.R.id.content)).removeView(view);
        view = null;
    }

    public static String begin() {
        final RegionEditView editor = view;
        editor.clearAllShapes();
        for (int mode = RegionEditView.MODE_MOTION; mode <= RegionEditView.MODE_LOOP; mode++) {
            final ArrayList<PointF> saved = savedPoints(editor, mode);
            RegionEditView.copyPoints(saved, editor.pointsFor(mode));
            editor.editShapes[mode] = RegionEditView.clampShape(mode, RoiConfig.getInt(RegionEditView.shapeKey(mode)));
            editor.shapeSet[mode] = RegionEditView.hasMinPoints(saved, editor.editShapes[mode]);
        }
        editor.enabled = true;
        editor.dirty = false;
        editor.editMode = RegionEditView.MODE_NONE;
        editor.resetDrag();
        editor.setClickable(true);
        editor.statusText = "영역 편집 대기";
        editor.invalidate();
        return editor.getStatusText();
    }

    public static ArrayList<PointF> savedPoints(final RegionEditView editor, final int mode) {
        switch (mode) {
            case RegionEditView.MODE_RECOGNITION:
                return editor.recognitionPoints;
            case RegionEditView.MODE_MASK:
                return editor.maskPoints;
            case RegionEditView.MODE_NO_READ:
                return editor.noReadPoints;
            case RegionEditView.MODE_LOOP:
                return editor.loopPoints;
            default:
                return editor.motionPoints;
        }
    }

    public static boolean save() {
        final RegionEditView editor = view;
        if (!editor.enabled) {
            return false;
        }
        final HashMap<String, String> values = new HashMap<>(RoiConfig.values);
        for (int mode = RegionEditView.MODE_MOTION; mode <= RegionEditView.MODE_LOOP; mode++) {
            final String shapeKey = RegionEditView.shapeKey(mode);
            RegionEditView.savePoints(values, shapeKey.replace("_shape", "_points"), editor.pointsFor(mode));
            values.put(shapeKey, String.valueOf(editor.editShapes[mode]));
        }
        if (!RoiConfig.saveProperties(new File(RoiConfig.getConfigDir(), "Roi.properties"), values)) {
            editor.statusText = "영역 저장에 실패했습니다.";
            return false;
        }
        RoiConfig.loaded = false;
        RoiConfig.load(editor.appContext);
        for (int mode = RegionEditView.MODE_MOTION; mode <= RegionEditView.MODE_LOOP; mode++) {
            RegionEditView.loadPoints(RegionEditView.shapeKey(mode).replace("_shape", "_points"),
                    savedPoints(editor, mode));
        }
        editor.enabled = false;
        editor.dirty = false;
        editor.editMode = RegionEditView.MODE_NONE;
        editor.clearAllShapes();
        editor.resetDrag();
        editor.setClickable(false);
        editor.statusText = "영역을 저장했습니다.";
        editor.invalidate();
        return true;
    }

    // ---- touch on the editor, through the window as a finger gives it ----

    public static String status(final Runnable call) {
        call.run();
        return view.getStatusText();
    }

    public static String points(final List<PointF> points) {
        final StringBuilder text = new StringBuilder("[");
        for (final PointF point : points) {
            text.append(text.length() > 1 ? " " : "").append('(').append(point.x).append(',').append(point.y).append(')');
        }
        return text.append(']').toString();
    }

    public static void touch(final int action, final long downTime, final float fx, final float fy) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                location[0] + fx * view.getWidth(), location[1] + fy * view.getHeight(), 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(final float fx, final float fy) {
        final long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, fx, fy);
        Host.advance(50);
        touch(MotionEvent.ACTION_UP, down, fx, fy);
        Host.advance(400);
    }

    public static void doubleTap(final float fx, final float fy) {
        final long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, fx, fy);
        Host.advance(50);
        touch(MotionEvent.ACTION_UP, down, fx, fy);
        Host.advance(100);
        final long again = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, again, fx, fy);
        Host.advance(50);
        touch(MotionEvent.ACTION_UP, again, fx, fy);
        Host.advance(400);
    }

    public static void drag(final float x1, final float y1, final float x2, final float y2) {
        final long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x1, y1);
        for (int step = 1; step <= 4; step++) {
            Host.advance(20);
            touch(MotionEvent.ACTION_MOVE, down, x1 + (x2 - x1) * step / 4f, y1 + (y2 - y1) * step / 4f);
        }
        touch(MotionEvent.ACTION_UP, down, x2, y2);
        Host.advance(400);
    }

    public static void longPress(final float fx, final float fy) {
        final long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, fx, fy);
        Host.advance(1000);
        touch(MotionEvent.ACTION_UP, down, fx, fy);
        Host.advance(400);
    }

    public static boolean shown() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
