package app.daynight;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * The recognition engine the camera bridges feed: one worker runs the detector and the recogniser
 * on the newest submitted frame and publishes the voted plate text.
 */
public final class OcrSessionGate {

    public static volatile ExecutorService workerExecutor;
    public static volatile int vehicleDetectionScore = 50;
    public static volatile long resultCount;
    public static volatile boolean configured;
    public static volatile long pendingSinceMs;
    public static volatile long retrySinceMs;
    public static volatile long lastEventMs;
    public static volatile boolean ready;
    public static volatile String latestText = "";
    public static volatile float latestConfidence;
    public static volatile long latestInferenceMs;
    public static volatile String lastError;

    public static final Object resultLock = new Object();
    public static Mat resultFrame;
    public static Mat resultCrop;
    public static String resultText = "";
    public static Mat resultPlateJpeg;
    public static Rect resultPlateRect;
    public static Rect resultVehicleRect;
    public static volatile long resultPreviewVersion;

    private OcrSessionGate() {
    }

    public static synchronized void startWorkers() {
    }

    public static long createSession(Activity activity) {
        return 0L;
    }

    public static void releaseSession(long sessionId) {
    }

    public static boolean isSessionActive(long sessionId) {
        return false;
    }

    public static void submitFrame(Mat scaled, int rotatedWidth, int rotatedHeight, int scaledWidth,
            int scaledHeight, long frameId, long sessionId, FrameSource source) {
    }

    public static String pollEvent() {
        return "";
    }

    public static byte[] encodeJpeg(Mat image) {
        return null;
    }

    public static void resetVehicleTracks() {
    }

    public static void resetPlateCandidates() {
    }

    public static void clearPendingWork(boolean dropFrames, boolean dropEvents) {
    }

    public static void resetFrameGeometry() {
    }

    public static void clearQueuedFrames() {
    }
}
