// Stand-in for the Delphi program: the roi-edit job. Over the RTSP view it edits the regions by touch
// through RtspPlayerBridge's ROI calls, saves them, shows the live detections the view holds and
// sends a remote touch to the editor. The stand-in camera sees the empty gate, then the car driving
// in and up; the RTSP session's engine reads its frames.
package host;

import android.app.Activity;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.daynight.DecoderFrameListener;
import app.daynight.LivePlayerListener;
import app.daynight.Offset;
import app.daynight.RegionEditView;
import app.daynight.RoiConfig;
import app.daynight.TextureViewListener;

import com.dravetra.gtlpr.GTLprSplashActivity;
import com.dravetra.gtlpr.RtspPlayerBridge;
import com.embarcadero.firemonkey.form.FormView;

import host.camera.RtspCameraServer;
import host.codec.HardwareAvcDecoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class RoiEditJob {
    /** Where the host puts the RTSP view on the form (setBounds), in the form's pixels. */
    public static final int X = 32;
    public static final int Y = 48;
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    private RoiEditJob() {
    }

    public static void run() throws Exception {
        final GTLprSplashActivity activity = Host.activity();
        HostDevice.allFilesAccess(true);
        DeviceOnnxRuntime.giveModels(activity);
        HardwareAvcDecoder.install(1 << 20);
        final Mat gate = new Mat(480, 640, CvType.CV_8UC3, new Scalar(120, 120, 120));
        try (RtspCameraServer camera = new RtspCameraServer(gate, 10, Integer.getInteger("roiedit.port", 0))) {
            final String url = System.getProperty("roiedit.url", camera.url());
            showRtspView(activity, url);
            Host.print("RtspPlayerBridge.start(" + url + ", true)", "state reaches 2 "
                    + RtspJob.play(() -> RtspPlayerBridge.getState() == 2, 15_000));
            edit(activity, url, camera);
        }
    }

    private static void edit(final GTLprSplashActivity activity, final String url, final RtspCameraServer camera)
            throws Exception {
        Host.print("RtspPlayerBridge.beginRoiEdit", RtspPlayerBridge.beginRoiEdit() + ", " + RtspPlayerBridge.getRoiStatusText());
        Host.print("setRoiEditMode(MOTION)", status(() -> RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_MOTION)));
        Host.print("setRoiEditShape(polygon)", status(() -> RtspPlayerBridge.setRoiEditShape(0)));
        tap(0.25f, 0.25f);
        tap(0.75f, 0.25f);
        Host.print("taps at (0.25,0.25), (0.75,0.25)", RtspPlayerBridge.getRoiStatusText());
        doubleTap(0.5f, 0.75f);
        Host.print("a double tap at (0.5,0.75)", RtspPlayerBridge.getRoiStatusText());
        Host.print("setRoiEditMode(RECOGNITION)", status(() -> RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_RECOGNITION)));
        Host.print("setRoiEditShape(rectangle)", status(() -> RtspPlayerBridge.setRoiEditShape(1)));
        drag(0.75f, 0.25f, 0.25f, 0.625f);
        Host.print("drag (0.75,0.25) to (0.25,0.625)", RtspPlayerBridge.getRoiStatusText());
        Host.print("setRoiEditMode(NO_READ)", status(() -> RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_NO_READ)));
        Host.print("setRoiEditShape(line)", status(() -> RtspPlayerBridge.setRoiEditShape(2)));
        tap(0.125f, 0.5f);
        tap(0.875f, 0.5f);
        Host.print("taps at (0.125,0.5), (0.875,0.5)", RtspPlayerBridge.getRoiStatusText());
        Host.print("setRoiEditMode(LOOP)", status(() -> RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_LOOP)));
        Host.print("setRoiEditShape(polygon)", status(() -> RtspPlayerBridge.setRoiEditShape(0)));
        tap(0.25f, 0.5f);
        tap(0.5f, 0.25f);
        tap(0.75f, 0.5f);
        Host.print("three taps, completeRoiShape", status(RtspPlayerBridge::completeRoiShape));
        Host.print("setRoiEditMode(MASK)", status(() -> RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_MASK)));
        Host.print("setRoiEditShape(polygon)", status(() -> RtspPlayerBridge.setRoiEditShape(0)));
        tap(0.0625f, 0.0625f);
        tap(0.25f, 0.0625f);
        tap(0.125f, 0.25f);
        longPress(0.5f, 0.5f);
        Host.print("three taps, a long press", RtspPlayerBridge.getRoiStatusText());
        Host.print("RtspPlayerBridge.saveRoiEdit", RtspPlayerBridge.saveRoiEdit() + ", " + RtspPlayerBridge.getRoiStatusText());
        final File file = new File(RoiConfig.getConfigDir(), "Roi.properties");
        for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            if (!line.startsWith("#")) {
                Host.print("Roi.properties", line);
            }
        }

        RtspPlayerBridge.shutdown();
        Host.advance(50);
        showRtspView(activity, url);
        final RegionEditView view = editor(activity);
        Host.print("view made again: motion", points(view.motionPoints));
        Host.print("view made again: recognition", points(view.recognitionPoints));
        Host.print("view made again: no-read", points(view.noReadPoints));
        Host.print("view made again: loop", points(view.loopPoints));
        Host.print("view made again: mask", points(view.maskPoints));

        Host.print("RtspPlayerBridge.beginRoiEdit", RtspPlayerBridge.beginRoiEdit() + ", " + RtspPlayerBridge.getRoiStatusText());
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_MOTION);
        RtspPlayerBridge.clearRoiRegion();
        tap(0.1f, 0.1f);
        Host.print("clearRoiRegion, a tap", RtspPlayerBridge.getRoiStatusText());
        Host.print("RtspPlayerBridge.cancelRoiEdit", status(RtspPlayerBridge::cancelRoiEdit));
        Host.print("motion after cancel", points(view.motionPoints));
        Host.print("Roi.properties unchanged", Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)
                .contains("motion_points=0.25,0.25;0.75,0.25;0.5,0.75"));

        LivePlayerListener.showTracks = true;
        LivePlayerListener.showPlates = true;
        final String plate = System.getProperty("roiedit.plate", "12가3456");
        float top = 1f;
        for (int i = 0; i < 3; i++) {
            // The car moves up the picture by 16 pixels at a time; each place is held until a frame of
            // it has been analysed (the car's box is higher than before).
            final Mat moved = carMovedUp(plate, 16 * i);
            camera.setPicture(moved);
            moved.release();
            final float above = top;
            RtspJob.play(() -> carTop() < above - 0.01f, 10_000);
            top = carTop();
        }
        final DecoderFrameListener live = LivePlayerListener.latestFrame;
        Host.print("live detections after 3 frames of the moving car", live == null ? null : live.detections.size());
        for (final TextureViewListener info : live == null ? List.<TextureViewListener>of() : live.detections) {
            Host.print("  " + info.type, String.format(Locale.US, "%s %s label \"%s\" box [%.3f,%.3f,%.3f,%.3f] trail %s",
                    info.kind, info.status, info.label, info.left, info.top, info.right, info.bottom, trail(info.trail)));
            Host.print("  plate", String.format(Locale.US, "[%d,%d,%d,%d] \"%s\" %.2f polygon %s",
                    info.plateX, info.plateY, info.plateW, info.plateH, info.plateText, info.plateScore,
                    trail(info.polygon)));
            Host.print("  labelFor, isKnown, isWarning", LivePlayerListener.labelFor(info) + ", "
                    + LivePlayerListener.isKnown(info.label) + ", " + LivePlayerListener.isWarning(info.type));
        }

        RtspPlayerBridge.beginRoiEdit();
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_MOTION);
        final FormView form = activity.getFormView();
        final float x = X + 0.5f * WIDTH;
        final float y = Y + 0.5f * HEIGHT;
        Host.print("isRemoteRoiTouchPoint(form, " + x + ", " + y + ")", RtspPlayerBridge.isRemoteRoiTouchPoint(form, x, y));
        Host.print("isRemoteRoiTouchPoint(form, 8, 8)", RtspPlayerBridge.isRemoteRoiTouchPoint(form, 8f, 8f));
        final long down = SystemClock.uptimeMillis();
        Host.print("dispatchRemoteRoiMotion(DOWN)", RtspPlayerBridge.dispatchRemoteRoiMotion(form, MotionEvent.ACTION_DOWN, x, y, down));
        Host.advance(60);
        Host.print("dispatchRemoteRoiMotion(UP)", RtspPlayerBridge.dispatchRemoteRoiMotion(form, MotionEvent.ACTION_UP, x, y, down)
                + ", " + RtspPlayerBridge.getRoiStatusText() + " " + points(editor(activity).motionEditPoints));
        RtspPlayerBridge.cancelRoiEdit();
        Host.print("isRemoteRoiTouchPoint after cancel", RtspPlayerBridge.isRemoteRoiTouchPoint(form, x, y));
        RtspPlayerBridge.stop();
        RtspJob.runServices(activity);
        RtspPlayerBridge.shutdown();
        Host.advance(50);
    }

    /** DrawnPicture's car with the plate, moved up by the given pixels. */
    public static Mat carMovedUp(final String plate, final int pixels) {
        final Mat picture = DrawnPicture.draw(plate);
        final Mat moved = new Mat();
        Imgproc.warpAffine(picture, moved, new MatOfDouble(1, 0, 0, 0, 1, -pixels).reshape(1, 2),
                picture.size(), Imgproc.INTER_NEAREST, Core.BORDER_CONSTANT, new Scalar(120, 120, 120));
        picture.release();
        return moved;
    }

    /** The top of the first live detection (a fraction of the view), 1 when there is none. */
    private static float carTop() {
        final DecoderFrameListener live = LivePlayerListener.latestFrame;
        return live == null || live.detections.isEmpty() ? 1f : live.detections.get(0).top;
    }

    static String trail(final List<Offset> offsets) {
        final StringBuilder text = new StringBuilder("[");
        for (final Offset offset : offsets) {
            text.append(text.length() > 1 ? " " : "").append(String.format(Locale.US, "(%.3f,%.3f%s)",
                    offset.dx, offset.dy, offset.reversed ? " up" : ""));
        }
        return text.append(']').toString();
    }

    /** The Delphi program shows the RTSP view (the ROI editor stands over it) at X, Y. */
    public static void showRtspView(final Activity activity, final String url) {
        RtspPlayerBridge.initialize(activity);
        RtspPlayerBridge.setBounds(X, Y, WIDTH, HEIGHT);
        RtspPlayerBridge.start(url, true);
        RtspJob.runServices(activity);
    }

    /** The ROI editor as the form's view tree holds it. */
    public static RegionEditView editor(final Activity activity) {
        return Host.child(activity, RegionEditView.class);
    }

    static String status(final Runnable call) {
        call.run();
        return RtspPlayerBridge.getRoiStatusText();
    }

    static String points(final List<PointF> points) {
        final StringBuilder text = new StringBuilder("[");
        for (final PointF point : points) {
            text.append(text.length() > 1 ? " " : "").append('(').append(point.x).append(',').append(point.y).append(')');
        }
        return text.append(']').toString();
    }

    /** A finger on the form at the fraction (fx, fy) of the RTSP view, through the window. */
    public static void touch(final int action, final long downTime, final float fx, final float fy) {
        final View content = Host.activity().findViewById(android.R.id.content);
        final int[] location = new int[2];
        content.getLocationInWindow(location);
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                location[0] + X + fx * WIDTH, location[1] + Y + fy * HEIGHT, 0);
        content.getRootView().dispatchTouchEvent(event);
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
}
