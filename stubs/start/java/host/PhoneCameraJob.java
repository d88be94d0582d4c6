// Stand-in for the Delphi program: the phone camera jobs (recognition, camera controls, day/night
// check), driving PhoneCameraBridge and DayNightDetector on the back camera stand-in. The phone
// stands in landscape at the gate; the user grants the camera permission (and once refuses it).
package host;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import app.daynight.DayNightDetector;
import app.daynight.FocusOverlayView;
import app.daynight.RectAnimator;
import app.daynight.RoiConfig;

import com.dravetra.gtlpr.PhoneCameraBridge;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Shadows;

public final class PhoneCameraJob {
    private PhoneCameraJob() {
    }

    static void recognition() throws Exception {
        for (int i = 0; i < 40 && !PhoneCameraBridge.pollRecognitionEvent().isEmpty(); i++) {
            // Events the host has not polled from the jobs before (the RTSP session's).
        }
        start();
        final String[] event = {""};
        frames(() -> !(event[0] = PhoneCameraBridge.pollRecognitionEvent()).isEmpty(), 60000);
        Host.print("pollRecognitionEvent", event[0]);
        Host.print("pollRecognitionEvent again", "\"" + PhoneCameraBridge.pollRecognitionEvent() + "\"");
        Host.print("getLatestResultText", PhoneCameraBridge.getLatestResultText());
        final byte[] jpeg = PhoneCameraBridge.getLatestResultPlateJpeg();
        Host.print("getLatestResultPlateJpeg", jpeg == null ? null
                : jpeg.length + " bytes, starts " + Arrays.toString(Arrays.copyOf(jpeg, 3)));
        Host.print("getResultPreviewVersion", PhoneCameraBridge.getResultPreviewVersion());
        Host.print("isOcrReady", PhoneCameraBridge.isOcrReady());
        Host.print("getLatestText, getLatestConfidence", PhoneCameraBridge.getLatestText() + ", "
                + PhoneCameraBridge.getLatestConfidence());
        Host.print("getLatestInferenceMs >= 0", PhoneCameraBridge.getLatestInferenceMs() >= 0);
        Host.print("getStatus", PhoneCameraBridge.getStatus());
        Host.print("isCameraRunning, getCameraId", PhoneCameraBridge.isCameraRunning() + ", "
                + PhoneCameraBridge.getCameraId());
        Host.print("frames delivered", PhoneBackCamera.lastFrameWidth + "x" + PhoneBackCamera.lastFrameHeight
                + " YUV_420_888");
        final FocusOverlayView overlay = overlay();
        frames(() -> overlay.frameWidth > 0, 5000);
        Host.print("overlay vehicle boxes (frame " + overlay.frameWidth + "x" + overlay.frameHeight + ")",
                boxes(overlay.trackedBoxes));
        Host.print("overlay plate boxes", boxes(overlay.secondaryBoxes));
        PhoneCameraBridge.clearDetectionOverlay();
        Host.print("clearDetectionOverlay: boxes", overlay.trackedBoxes.size() + overlay.secondaryBoxes.size());

        Host.form.pause();
        Host.print("activity paused: isCameraRunning", PhoneCameraBridge.isCameraRunning());
        Host.print("getStatus", PhoneCameraBridge.getStatus());
        Host.form.resume();
        frames(PhoneCameraBridge::isCameraRunning, 20000);
        Host.print("activity resumed: isCameraRunning", PhoneCameraBridge.isCameraRunning());
        stop();

        Shadows.shadowOf(Host.activity().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Host.print("permission refused: initialize", PhoneCameraBridge.initialize(Host.activity()));
        Host.print("startCamera", PhoneCameraBridge.startCamera());
        Host.print("getStatus", PhoneCameraBridge.getStatus());
        PhoneCameraBridge.shutdown();
        Host.print("shutdown: getStatus", PhoneCameraBridge.getStatus());
        landscape(false);
    }

    static void controls() throws Exception {
        start();
        Host.print("setTorch(true)", PhoneCameraBridge.setTorch(true));
        Host.print("isTorchEnabled, camera flash mode", PhoneCameraBridge.isTorchEnabled() + ", "
                + PhoneBackCamera.lastRepeating.get(CaptureRequest.FLASH_MODE));
        Host.print("setTorch(false)", PhoneCameraBridge.setTorch(false) + ", flash mode "
                + PhoneBackCamera.lastRepeating.get(CaptureRequest.FLASH_MODE));
        final FocusOverlayView overlay = overlay();
        for (final int level : new int[] {2, 9}) {
            Host.print("setShutterSpeedLevel(" + level + ")", PhoneCameraBridge.setShutterSpeedLevel(level));
            Host.advance(1);
            Host.print("getShutterSpeedLevel, kept, overlay slider, camera AE compensation",
                    PhoneCameraBridge.getShutterSpeedLevel() + ", " + preferences().getInt("shutter_level", -1) + ", "
                            + overlay.speedLevel + ", "
                            + PhoneBackCamera.lastRepeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        }
        for (final int percent : new int[] {60, 70, 80, 85, 50}) {
            PhoneCameraBridge.setVehicleDetectionScorePercent(percent);
            Host.print("setVehicleDetectionScorePercent(" + percent + ")",
                    PhoneCameraBridge.getVehicleDetectionScorePercent());
        }
        Host.print("setShowVehicleObjectValue(true)", PhoneCameraBridge.setShowVehicleObjectValue(true));
        Host.advance(1);
        Host.print("overlay shows percent labels", overlay.showPercent);

        overlay.layoutControls();
        tap(overlay, overlay.toggleRect.centerX(), overlay.toggleRect.centerY());
        Host.print("overlay: shutter toggle touched", overlay.getContentDescription());
        overlay.layoutControls();
        tap(overlay, overlay.sliderMin, overlay.sliderCenterY);
        Host.print("overlay: slider touched at its start: getShutterSpeedLevel, camera AE compensation",
                PhoneCameraBridge.getShutterSpeedLevel() + ", "
                        + PhoneBackCamera.lastRepeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        frames(() -> overlay.lastSnapshot.timestamp > 0 && SystemClock.elapsedRealtime() - overlay.lastSnapshot.timestamp < 100, 30000);
        Host.print("overlay: largest recent vehicle box", boxes(overlay.trackedBoxes));
        focus(() -> tap(overlay, overlay.autoRect.centerX(), overlay.autoRect.centerY()),
                "overlay: auto-focus button touched");
        Host.advance(4000);
        PhoneBackCamera.show(blank());
        frames(() -> PhoneBackCamera.framesOfScene >= 2, 20000);
        Host.advance(500);
        focus(() -> tap(overlay, overlay.autoRect.centerX(), overlay.autoRect.centerY()),
                "overlay: auto-focus button touched without recent boxes");
        Host.advance(4000);
        focus(() -> tap(textureView(), 0f, 0f), "preview touched at its top left");
        Host.advance(4000);
        focus(() -> PhoneCameraBridge.updateAutomaticFocusTarget(560, 300, 160, 40, 1280, 960, true),
                "updateAutomaticFocusTarget(plate 560,300 160x40 of 1280x960)");
        focus(() -> PhoneCameraBridge.restartAutomaticFocusTarget(200, 100, 600, 500, 1280, 960, false),
                "restartAutomaticFocusTarget(vehicle 200,100 600x500 of 1280x960)");
        Host.print("AF states the camera reported", afStates());
        stop();
        landscape(false);
    }

    static void dayNight() throws Exception {
        final Mat second = picture(System.getProperty("phone.second", ""), null);
        start();
        DayNightDetector.initOnce();
        Host.print("DayNightDetector.initOnce: state, message", DayNightDetector.state + ", \""
                + DayNightDetector.message + "\"");
        check(1);
        final File base = new File(RoiConfig.getConfigDir(), "dnbase.gng");
        Host.print("Config/dnbase.gng", base.isFile() ? base.length() + " bytes" : "missing");
        PhoneBackCamera.show(second);
        frames(() -> PhoneBackCamera.framesOfScene >= 2, 20000);
        for (int i = 0; i < 3; i++) {
            check(2);
        }
        Host.print("startComparison", DayNightDetector.startComparison());
        final long version = DayNightDetector.version;
        Host.waitFor(() -> DayNightDetector.version != version, 20000);
        print();
        stop();
        landscape(false);
        // A real new process would start with every static field of DayNightDetector at its
        // default. Only initialized and baseFrame are cleared here, so state, message, version,
        // count and the other fields carry their values into this initOnce call.
        DayNightDetector.initialized = false;
        DayNightDetector.baseFrame = null;
        DayNightDetector.initOnce();
        Host.print("initOnce in a new process: state, message, base", DayNightDetector.state + ", \""
                + DayNightDetector.message + "\", " + DayNightDetector.baseFrame.cols() + "x"
                + DayNightDetector.baseFrame.rows());
    }

    /** The phone in landscape, the camera installed and permitted, the models given, the camera started. */
    public static void start() throws Exception {
        PhoneBackCamera.install(Host.activity(), picture(System.getProperty("phone.picture", ""), "12가3456"));
        landscape(true);
        Shadows.shadowOf(Host.activity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DeviceOnnxRuntime.giveModels(Host.activity());
        Host.print("PhoneCameraBridge.initialize", PhoneCameraBridge.initialize(Host.activity()));
        Host.print("getStatus", PhoneCameraBridge.getStatus());
        PhoneCameraBridge.setBounds(0, 0, 320, 240);
        Host.advance(1);
        Host.print("startCamera", PhoneCameraBridge.startCamera());
        Host.advance(1);
        PhoneBackCamera.attachPreview(textureView());
        frames(() -> PhoneCameraBridge.getStatus().startsWith("후면 카메라 영상"), 20000);
        Host.print("preview surface given: isCameraRunning, getStatus", PhoneCameraBridge.isCameraRunning() + ", "
                + PhoneCameraBridge.getStatus());
    }

    public static void stop() {
        PhoneCameraBridge.stopCamera();
        Host.print("stopCamera: isCameraRunning, getStatus", PhoneCameraBridge.isCameraRunning() + ", "
                + PhoneCameraBridge.getStatus());
        PhoneCameraBridge.shutdown();
        Host.print("shutdown: preview in the content view", textureView() != null);
    }

    public static void landscape(final boolean on) {
        Shadows.shadowOf(Host.activity().getWindowManager().getDefaultDisplay())
                .setRotation(on ? Surface.ROTATION_90 : Surface.ROTATION_0);
    }

    /** Lets camera frames flow (Robolectric's clock) until done, within timeoutMs of real time. */
    public static boolean frames(final BooleanSupplier done, final long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Host.advance(PhoneBackCamera.FRAME_MS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static void check(final int kind) {
        final long version = DayNightDetector.version;
        Host.print("DayNightDetector.beginCheck(" + kind + ", 40, -15)", DayNightDetector.beginCheck(kind, 40, -15));
        frames(() -> DayNightDetector.version != version, 20000);
        print();
    }

    private static void print() {
        Host.print("state, stage, lastKind, lastCheck, lastFinal, count, confirmedKind", DayNightDetector.state
                + ", " + DayNightDetector.stage + ", " + DayNightDetector.lastKind + ", "
                + String.format("%.1f, %.1f", DayNightDetector.lastCheck, DayNightDetector.lastFinal) + ", "
                + DayNightDetector.count + ", " + DayNightDetector.confirmedKind);
        Host.print("message", DayNightDetector.message);
    }

    /** Runs a focus request and prints the region and AF mode the camera was asked for. */
    private static void focus(final Runnable request, final String call) {
        final CaptureRequest before = PhoneBackCamera.lastRepeating;
        request.run();
        frames(() -> PhoneBackCamera.lastRepeating != before, 3000);
        final MeteringRectangle[] regions = PhoneBackCamera.lastRepeating.get(CaptureRequest.CONTROL_AF_REGIONS);
        final CaptureRequest capture = PhoneBackCamera.lastCapture;
        Host.print(call, "camera AF region " + (regions == null ? null : regions[0].getRect().toShortString())
                + ", AF mode " + PhoneBackCamera.lastRepeating.get(CaptureRequest.CONTROL_AF_MODE)
                + ", last trigger " + (capture == null ? null : capture.get(CaptureRequest.CONTROL_AF_TRIGGER)));
    }

    private static String afStates() {
        final StringBuilder text = new StringBuilder();
        synchronized (PhoneBackCamera.afStates) {
            for (final int state : PhoneBackCamera.afStates) {
                text.append(text.length() == 0 ? "" : " ").append(state);
            }
        }
        // The numbers are the CaptureResult.CONTROL_AF_STATE values. The legend names only 0 to 4,
        // so a reported 5 (not focused, locked) or 6 (passive unfocused) prints as a bare number.
        return text + " (0 inactive, 1 passive scan, 2 passive focused, 3 active scan, 4 focused locked)";
    }

    public static void tap(final View view, final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.advance(1);
    }

    private static String boxes(final Iterable<RectAnimator> boxes) {
        final StringBuilder text = new StringBuilder();
        for (final RectAnimator box : boxes) {
            text.append(String.format("[%.0f,%.0f %.0fx%.0f %d%%] ", box.anchorLeft, box.anchorTop,
                    box.anchorRight - box.anchorLeft, box.anchorBottom - box.anchorTop, box.state));
        }
        return text.toString().trim();
    }

    private static SharedPreferences preferences() {
        return Host.activity().getSharedPreferences("gtlpr_camera", Context.MODE_PRIVATE);
    }

    public static TextureView textureView() {
        return Host.child(Host.activity(), TextureView.class);
    }

    public static FocusOverlayView overlay() {
        return Host.child(Host.activity(), FocusOverlayView.class);
    }

    /** A grey wall: no car in front of the camera. */
    private static Mat blank() {
        return new Mat(480, 640, CvType.CV_8UC3, new Scalar(120, 120, 120));
    }

    /**
     * The picture file given; else the drawn car with the plate, or (no plate) the drawn car at dusk,
     * a third as bright.
     */
    public static Mat picture(final String path, final String plate) {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        if (!path.isEmpty()) {
            final Mat read = Imgcodecs.imread(path);
            if (read.empty()) {
                throw new IllegalArgumentException("can't read picture " + path);
            }
            return read;
        }
        if (plate != null) {
            return DrawnPicture.draw(plate);
        }
        final Mat dusk = new Mat();
        DrawnPicture.draw("12가3456").convertTo(dusk, -1, 0.35, 0);
        return dusk;
    }
}
