// Stand-in for the Delphi program: the RTSP camera job. The stand-in camera sees the car with the
// plate rtsp.plate; RtspPlayerBridge shows its stream by each decode path, and the RTSP session's
// engine reads the plate from the frames the view shows, then nothing once the camera sees the car
// without a plate; a URL where nothing listens fails; the camera stops sending and the watchdog
// restarts the stream; stop and shutdown.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.daynight.DecoderFrameListener;
import app.daynight.HardwareFrameView;
import app.daynight.LivePlayerListener;
import app.daynight.OcrSessionGate;

import com.dravetra.gtlpr.LprRecognitionService;
import com.dravetra.gtlpr.RtspPlayerBridge;

import host.camera.RtspCameraServer;
import host.codec.HardwareAvcDecoder;

import java.util.function.BooleanSupplier;

import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public final class RtspJob {
    private static ServiceController<LprRecognitionService> service;

    private RtspJob() {
    }

    static void run() throws Exception {
        final Activity activity = Host.activity();
        DeviceOnnxRuntime.giveModels(activity);
        HardwareAvcDecoder.install(1 << 20);
        // The engine starts without the plates and events of the jobs before.
        OcrSessionGate.resetPlateCandidates();
        OcrSessionGate.clearPendingWork(true, true);
        final String plate = System.getProperty("rtsp.plate", "12가3456");
        final Mat car = DrawnPicture.draw(plate.isEmpty() ? null : plate);
        try (RtspCameraServer camera = new RtspCameraServer(car, 10, Integer.getInteger("rtsp.port", 0))) {
            Host.print("RtspPlayerBridge.initialize", RtspPlayerBridge.initialize(activity));
            RtspPlayerBridge.setBounds(20, 40, 640, 480);
            Host.print("RtspPlayerBridge.setBounds(20, 40, 640, 480)", "view " + viewSize(activity));
            for (final boolean direct : new boolean[] {false, true}) {
                final String path = direct ? "LowLatencyCameraDecoder" : "ExoPlayer";
                Host.print("RtspPlayerBridge.start(" + camera.url() + ", " + direct + ") [" + path + "]",
                        RtspPlayerBridge.start(camera.url(), direct));
                runServices(activity);
                Host.print("state reaches 2", play(() -> RtspPlayerBridge.getState() == 2, 15_000)
                        + ", getState " + RtspPlayerBridge.getState() + ", getLastError '" + RtspPlayerBridge.getLastError() + "'");
                Host.print("getVideoSize", RtspPlayerBridge.getVideoSize());
                play(() -> RtspPlayerBridge.getCaptureFps() > 0d, 6_000);
                final String[] event = {""};
                play(() -> !(event[0] = OcrSessionGate.pollEvent()).isEmpty(), 10_000);
                Host.print("OcrSessionGate.pollEvent (the camera sees the car with plate '" + plate + "')",
                        "\"" + event[0] + "\"");
                Host.print("latestText", OcrSessionGate.latestText);
                printFigures();
                showCarWithoutPlate(camera);
                Host.print("OcrSessionGate.pollEvent (the camera sees the car without a plate)",
                        "\"" + OcrSessionGate.pollEvent() + "\"");
                camera.setPicture(car);
                if (direct) {
                    final int sessions = camera.sessionCount();
                    camera.stopSending();
                    Host.print("stand-in camera stops sending", "sessions so far " + sessions);
                    final boolean restarted = play(() -> camera.sessionCount() > sessions
                            && RtspPlayerBridge.getState() == 2, 15_000);
                    play(() -> false, 4_500);
                    Host.print("watchdog restarted the stream", restarted + ", camera sessions "
                            + camera.sessionCount() + ", getState " + RtspPlayerBridge.getState());
                    printFigures();
                }
                RtspPlayerBridge.stop();
                runServices(activity);
                Host.print("RtspPlayerBridge.stop", "getState " + RtspPlayerBridge.getState()
                        + ", LprRecognitionService running " + (service != null));
            }
            final String deadUrl = "rtsp://127.0.0.1:" + Host.freePort() + "/stream1";
            Host.print("RtspPlayerBridge.start(" + deadUrl + ", true)", RtspPlayerBridge.start(deadUrl, true));
            runServices(activity);
            play(() -> RtspPlayerBridge.getState() == 4, 10_000);
            Host.print("getState", RtspPlayerBridge.getState());
            Host.print("getLastError", RtspPlayerBridge.getLastError());
            RtspPlayerBridge.stop();
            runServices(activity);
            Host.print("RtspPlayerBridge.stop", "getState " + RtspPlayerBridge.getState());
            RtspPlayerBridge.shutdown();
            Host.advance(100);
            Host.print("RtspPlayerBridge.shutdown", "video views on the form " + frameViews(activity));
        }
    }

    private static void printFigures() {
        Host.print("getCaptureFps", String.format("%.2f", RtspPlayerBridge.getCaptureFps()));
        Host.print("getAnalysisFps", String.format("%.2f", RtspPlayerBridge.getAnalysisFps()));
        Host.print("getLatestOcrInferenceMs", RtspPlayerBridge.getLatestOcrInferenceMs());
    }

    /**
     * The camera sees the car without a plate until the engine has analysed it, then for longer than
     * the engine keeps a plate it no longer sees (the same plate is then new to it again).
     */
    public static void showCarWithoutPlate(final RtspCameraServer camera) {
        camera.setPicture(DrawnPicture.draw(null));
        play(() -> {
            final DecoderFrameListener live = LivePlayerListener.latestFrame;
            return live != null && !live.detections.isEmpty()
                    && live.detections.stream().noneMatch(detection -> "P-DETECT".equals(detection.kind));
        }, 10_000);
        play(() -> false, OcrSessionGate.TRACK_TIMEOUT_MS + 1_000);
    }

    /**
     * Runs the main looper while Robolectric's clock follows the real one (the players' threads wait
     * on that clock), until done or the timeout.
     */
    public static boolean play(final BooleanSupplier done, final long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            final long before = System.currentTimeMillis();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            Host.advance(System.currentTimeMillis() - before);
        }
        return true;
    }

    /**
     * As Android does: creates the service the app started and destroys the one it stopped; shows
     * the video view's layer once it is visible.
     */
    public static void runServices(final Activity activity) {
        Host.advance(20);
        final Intent started = shadowOf(activity).getNextStartedService();
        if (service != null && service.get().getApplication() != activity.getApplication()) {
            // A service of an earlier run of the app (a test before this one).
            service = null;
        }
        if (started != null && service == null) {
            service = Robolectric.buildService(LprRecognitionService.class, started).create().startCommand(0, 1);
        }
        if (shadowOf(activity).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        final HardwareFrameView view = Host.child(activity, HardwareFrameView.class);
        if (view != null && view.getVisibility() == View.VISIBLE) {
            TextureLayer.show(view);
        }
    }

    private static String viewSize(final Activity activity) {
        Host.advance(50);
        final View view = Host.child(activity, HardwareFrameView.class);
        return view == null ? "none" : view.getWidth() + "x" + view.getHeight() + " at " + view.getLeft() + "," + view.getTop();
    }

    private static int frameViews(final Activity activity) {
        return Host.child(activity, HardwareFrameView.class) == null ? 0 : 1;
    }
}
