/*
 * Runs plate recognition on frames from the camera bridges, one session at a time. createSession
 * loads the models and makes `ready` true, which submitFrame needs before it accepts frames; each
 * frame is tagged with the session id and any frame of an older session is dropped. Frames wait in
 * a single pending slot that one daemon worker drains. For each frame the detector's boxes are
 * split into vehicles and plates, drawn as an overlay, used to choose a focus target and matched
 * against vehicle tracks and plate trackers. Plates are then read from the source's full frame,
 * and the first agreed text of each tracker is stored in the result fields and queued for
 * pollEvent.
 */
package app.daynight;

import android.app.Activity;
import android.os.SystemClock;

import com.dravetra.gtlpr.PhoneCameraBridge;
import com.dravetra.gtlpr.RtspPlayerBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The recognition engine the camera bridges feed. One worker thread runs the detector and the
 * recogniser on the newest submitted frame; older pending frames are dropped. A TextTracker per
 * plate votes over the readings, and a plate is published once its displayText appears.
 */
public final class OcrSessionGate {

    static {
        // Loads the OpenCV native library when the class is initialised, because the Mat and Dnn
        // calls below need it.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * Asset names that createSession reads through readAsset.
     */
    public static final String DETECTION_ASSET = "detection.onnx";
    public static final String RECOGNITION_ASSET = "recognition.onnx";
    public static final String DICTIONARY_ASSET = "dictionary.txt";
    /** Plates scored below this are dropped. */
    public static final float PLATE_SCORE = 0.5f;
    /** Overlap (intersection over union) from which a detection continues a track. */
    public static final double TRACK_OVERLAP = 0.3;
    /** A plate track not seen for this long is dropped. */
    public static final long TRACK_TIMEOUT_MS = 2000L;
    /** Events not polled beyond this many are dropped, oldest first. */
    public static final int MAX_EVENTS = 32;
    /**
     * Recognizer input size: recognize scales each plate crop to 48 rows and pads it to 320
     * columns.
     */
    public static final int RECOGNITION_HEIGHT = 48;
    public static final int RECOGNITION_WIDTH = 320;

    /**
     * The models and the dictionary are loaded from assets once; createSession loads only those not
     * held yet. Only the worker thread runs the models.
     */
    public static volatile OnnxModel detectionModel;
    public static volatile OnnxModel recognitionModel;
    public static volatile String[] dictionary;
    /**
     * Reused input blobs: blobA holds the detector input and blobB the recogniser input. Only
     * process and recognize use them, and both run on the worker thread.
     */
    private static final BlobBuffers blobs = new BlobBuffers();

    /**
     * Single-thread executor made by startWorkers, which makes it again if it was shut down.
     */
    public static volatile ExecutorService workerExecutor;
    /** Vehicles scored below this percent are dropped. */
    public static volatile int vehicleDetectionScore = 75;
    /**
     * Counts the plates that publish has stored.
     */
    public static volatile long resultCount;
    public static volatile boolean configured;
    /** Since when (elapsed realtime) a submitted frame waits for the worker; 0 when none waits. */
    public static volatile long pendingSinceMs;
    /** Since when (elapsed realtime) frames fail to process; 0 after a frame processed. */
    public static volatile long retrySinceMs;
    /** Wall-clock time of the last published result. */
    public static volatile long lastEventMs;
    /**
     * True only after all three loads succeed; while it is false, submitFrame releases frames at
     * once.
     */
    public static volatile boolean ready;
    /**
     * latestText, latestConfidence and latestInferenceMs are written by publish outside
     * resultLock, so they can be read without it.
     */
    public static volatile String latestText = "";
    public static volatile float latestConfidence;
    public static volatile long latestInferenceMs;
    public static volatile String lastError;

    /** Guards the result fields below, which hold the last published plate. */
    public static final Object resultLock = new Object();
    /**
     * resultFrame, resultCrop and resultPlateJpeg are Mats that publish clones and releaseResults
     * frees. resultPlateJpeg holds the plate crop as a Mat, which encodeJpeg can encode.
     */
    public static Mat resultFrame;
    public static Mat resultCrop;
    public static String resultText = "";
    public static Mat resultPlateJpeg;
    public static Rect resultPlateRect;
    public static Rect resultVehicleRect;
    /**
     * Incremented on each publish, so a reader can tell that the result fields changed since it
     * last looked.
     */
    public static volatile long resultPreviewVersion;

    /**
     * Guards the vehicle tracks, the plate trackers and the frame size. process holds it for the
     * whole track update, plate reading included.
     */
    private static final Object trackLock = new Object();
    private static final ArrayList<TrackState> vehicleTracks = new ArrayList<>();
    private static final ArrayList<TextTracker> plateTrackers = new ArrayList<>();
    /**
     * Grows with each new TextTracker and is not reset by resetPlateCandidates, so a tracker id is
     * never reused.
     */
    private static int lastTrackId;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Bounded by MAX_EVENTS and guarded by its own monitor, not by the class lock.
     */
    private static final ArrayDeque<String> events = new ArrayDeque<>();

    // Guarded by the class lock.
    private static volatile long activeSessionId;
    /**
     * Only grows, so session ids are positive and never reused; an activeSessionId of 0 means that
     * no session is active.
     */
    private static long lastSessionId;
    /**
     * The single waiting frame; a newer submission replaces it, and the displaced one is released.
     */
    private static Submission pending;
    /**
     * True while a drain task is queued or running, so submitFrame schedules at most one drain at
     * a time.
     */
    private static boolean workerScheduled;

    /** A submitted frame: the scaled Mat (in PendingFrame, stamped with the frame id) and its geometry. */
    private static final class Submission {
        /**
         * frame.timestamp holds the frame id that is passed to source.frameAt and source.release.
         */
        final PendingFrame frame;
        final FrameSource source;
        final int rotatedWidth;
        /**
         * Rotated sizes are the full frame; scaled sizes are the detector input. Their ratio maps
         * boxes back onto the full frame.
         */
        final int rotatedHeight;
        final int scaledWidth;
        final int scaledHeight;
        final long sessionId;

        Submission(PendingFrame frame, FrameSource source, int rotatedWidth, int rotatedHeight, int scaledWidth,
                int scaledHeight, long sessionId) {
            this.frame = frame;
            this.source = source;
            this.rotatedWidth = rotatedWidth;
            this.rotatedHeight = rotatedHeight;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
            this.sessionId = sessionId;
        }
    }

    private OcrSessionGate() {
    }

    public static synchronized void startWorkers() {
        if (workerExecutor == null || workerExecutor.isShutdown()) {
            // The thread is a daemon, so a running worker does not keep the JVM alive.
            workerExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "gtlpr-ocr");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Loads the models not held yet (the recognition model warms up in OnnxModel.create) and the
     * dictionary, starts the worker and returns a new positive session id, which ends the previous
     * session. A failed load leaves ready false and the reason in lastError.
     */
    public static synchronized long createSession(Activity activity) {
        // Each model is loaded on its own: if detection loads but recognition fails, the detection
        // model stays and the next call loads only recognition.
        try {
            if (detectionModel == null) {
                detectionModel = OnnxModel.create("detection", readAsset(activity, DETECTION_ASSET));
            }
            if (recognitionModel == null) {
                recognitionModel = OnnxModel.create("recognition", readAsset(activity, RECOGNITION_ASSET));
            }
            if (dictionary == null) {
                // Carriage returns are stripped so CRLF files split the same way. String.split
                // drops trailing empty strings, so a final newline adds no entry.
                dictionary = new String(readAsset(activity, DICTIONARY_ASSET), StandardCharsets.UTF_8)
                        .replace("\r", "").split("\n");
            }
            lastError = null;
            ready = true;
        } catch (Exception | LinkageError error) {
            ready = false;
            lastError = "인식 모델 로드 실패: " + error.getMessage();
        }
        // The session id advances even when a load failed; submitFrame then drops frames because
        // ready is false.
        startWorkers();
        activeSessionId = ++lastSessionId;
        return activeSessionId;
    }

    private static byte[] readAsset(Activity activity, String name) throws IOException {
        try (InputStream input = activity.getAssets().open(name)) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            // InputStream.read returns -1 at the end of the stream; it returns 0 only for an empty
            // buffer, which cannot happen here.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    public static void releaseSession(long sessionId) {
        final Submission dropped;
        synchronized (OcrSessionGate.class) {
            // A stale or non-positive id is ignored, so a late release from an older session
            // cannot end the current one.
            if (sessionId <= 0L || sessionId != activeSessionId) {
                return;
            }
            activeSessionId = 0L;
            dropped = pending;
            pending = null;
            pendingSinceMs = 0L;
        }
        // Released outside the class lock, so source.release never runs while the class lock is
        // held.
        release(dropped);
    }

    public static boolean isSessionActive(long sessionId) {
        return sessionId > 0L && sessionId == activeSessionId;
    }

    /**
     * Takes ownership of the scaled Mat and of the source's frame, and releases both on every path.
     * Only the newest frame waits; a frame of an ended session, or one that arrives while the
     * models are not ready, is dropped at once.
     */
    public static void submitFrame(Mat scaled, int rotatedWidth, int rotatedHeight, int scaledWidth,
            int scaledHeight, long frameId, long sessionId, FrameSource source) {
        final PendingFrame frame = new PendingFrame(frameId);
        frame.frame = scaled;
        final Submission submission = new Submission(frame, source, rotatedWidth, rotatedHeight, scaledWidth,
                scaledHeight, sessionId);
        // Starts as the new frame, so a submission that fails the check below is released at once.
        Submission dropped = submission;
        ExecutorService executor = null;
        synchronized (OcrSessionGate.class) {
            if (ready && isSessionActive(sessionId) && workerExecutor != null) {
                dropped = pending;
                pending = submission;
                // Keeps the time of the first frame still waiting and is not reset when a newer
                // frame replaces it, so it measures how far the worker lags.
                if (pendingSinceMs == 0L) {
                    pendingSinceMs = SystemClock.elapsedRealtime();
                }
                if (!workerScheduled) {
                    workerScheduled = true;
                    executor = workerExecutor;
                }
            }
        }
        release(dropped);
        if (executor != null) {
            // Scheduled outside the lock; drain picks up whichever frame is pending by then.
            executor.execute(OcrSessionGate::drain);
        }
    }

    private static void drain() {
        while (true) {
            final Submission next;
            synchronized (OcrSessionGate.class) {
                next = pending;
                pending = null;
                pendingSinceMs = 0L;
                // The flag is cleared under the same lock that submitFrame uses to read it. A
                // frame stored after this check finds the flag false and schedules a new drain, so
                // no frame is left waiting.
                if (next == null) {
                    workerScheduled = false;
                    return;
                }
            }
            try {
                process(next);
            } finally {
                // Releases the frame even when process throws something other than a
                // RuntimeException.
                release(next);
            }
        }
    }

    private static void release(Submission submission) {
        if (submission == null) {
            return;
        }
        if (submission.frame.frame != null) {
            submission.frame.frame.release();
        }
        if (submission.source != null) {
            submission.source.release(submission.frame.timestamp);
        }
        // Counts down the frame's ready latch, so any waiter learns that the frame is finished,
        // whether it was processed or dropped.
        submission.frame.ready.countDown();
    }

    private static void process(Submission s) {
        // The session may have ended while the frame waited; its frame is then skipped but still
        // released by drain.
        if (!isSessionActive(s.sessionId)) {
            return;
        }
        final long started = System.nanoTime();
        Mat full = null;
        try {
            Dnn.blobFromImageWithParams(s.frame.frame, blobs.blobA, blobs.blobParams);
            // For example, a 1920x1080 frame scaled to 640x360 gives scaleX = scaleY = 3.0.
            // Math.max guards against a zero scaled size.
            final double scaleX = s.rotatedWidth / (double) Math.max(1, s.scaledWidth);
            final double scaleY = s.rotatedHeight / (double) Math.max(1, s.scaledHeight);
            @SuppressWarnings("unchecked")
            final List<Detection2> detections = (List<Detection2>) detectionModel.inferDecoded(blobs.blobA,
                    (data, shape) -> decodeBoxes(data, shape, s.scaledWidth, s.scaledHeight, scaleX, scaleY,
                            s.rotatedWidth, s.rotatedHeight));
            final ArrayList<Detection2> vehicles = new ArrayList<>();
            final ArrayList<Detection2> plates = new ArrayList<>();
            for (Detection2 detection : detections) {
                // vehicleDetectionScore is a percent: a score of 0.74 gives 74, which is below the
                // default of 75 and is dropped. Classes other than vehicle and plate are ignored.
                if (detection.classId == Recognizer.VEHICLE_CLASS
                        && detection.confidence * 100f >= vehicleDetectionScore) {
                    vehicles.add(detection);
                } else if (detection.classId == Recognizer.PLATE_CLASS && detection.confidence >= PLATE_SCORE) {
                    plates.add(detection);
                }
            }
            // Flat arrays of x, y, width and height, four ints per box, in full-frame coordinates.
            final int[] vehicleBoxes = new int[vehicles.size() * 4];
            final int[] vehicleScores = new int[vehicles.size()];
            for (int i = 0; i < vehicles.size(); i++) {
                putBox(vehicleBoxes, i, vehicles.get(i).bounds);
                vehicleScores[i] = Math.round(vehicles.get(i).confidence * 100f);
            }
            final int[] plateBoxes = new int[plates.size() * 4];
            for (int i = 0; i < plates.size(); i++) {
                putBox(plateBoxes, i, plates.get(i).bounds);
            }
            PhoneCameraBridge.updateDetectionOverlay(vehicleBoxes, vehicleScores, plateBoxes, s.rotatedWidth,
                    s.rotatedHeight);
            // Focus goes to the best plate, or to the best vehicle when no plate was found; the
            // last argument says which kind.
            final Detection2 target = best(plates.isEmpty() ? vehicles : plates);
            if (target != null) {
                PhoneCameraBridge.updateAutomaticFocusTarget(target.bounds.x, target.bounds.y, target.bounds.width,
                        target.bounds.height, s.rotatedWidth, s.rotatedHeight, !plates.isEmpty());
            }

            final long now = SystemClock.elapsedRealtime();
            synchronized (trackLock) {
                // A new frame size makes the stored rectangles meaningless, so all tracks and
                // trackers start over.
                if (s.rotatedWidth != frameWidth || s.rotatedHeight != frameHeight) {
                    vehicleTracks.clear();
                    plateTrackers.clear();
                    frameWidth = s.rotatedWidth;
                    frameHeight = s.rotatedHeight;
                }
                updateVehicleTracks(vehicles, now);
                if (!plates.isEmpty()) {
                    // The full frame is fetched only when there are plates. frameAt returns null
                    // once the source holds a newer frame, and then no plate is read from this
                    // frame.
                    full = s.source.frameAt(s.frame.timestamp);
                }
                for (int i = 0; full != null && i < plates.size(); i++) {
                    readPlate(plates.get(i), full, s.frame.timestamp, now, started);
                }
                // Trackers not updated for more than TRACK_TIMEOUT_MS are dropped, even when no
                // plate was read in this frame.
                for (Iterator<TextTracker> it = plateTrackers.iterator(); it.hasNext(); ) {
                    if (now - it.next().lastUpdateTime > TRACK_TIMEOUT_MS) {
                        it.remove();
                    }
                }
                RtspPlayerBridge.updateLiveDetections(s.sessionId, vehicleTracks, plates, plateTrackers, s.rotatedWidth,
                        s.rotatedHeight);
            }
            // Only a frame processed without error clears the retry clock.
            retrySinceMs = 0L;
        } catch (RuntimeException error) {
            lastError = "인식 처리 실패: " + error.getMessage();
            // retrySinceMs keeps the time of the first failure in a run of failures.
            if (retrySinceMs == 0L) {
                retrySinceMs = SystemClock.elapsedRealtime();
            }
        } finally {
            if (full != null) {
                // full is a BGR copy made by frameAt and is owned here.
                full.release();
            }
        }
    }

    /**
     * Decodes detector rows [1, N, 6] of x1, y1, x2, y2 (input pixels, x2 and y2 exclusive), score
     * and class: boxes are clipped to the valid scaled area and mapped to the frame.
     */
    private static List<Detection2> decodeBoxes(float[] data, int[] shape, int scaledWidth, int scaledHeight,
            double scaleX, double scaleY, int width, int height) {
        if (shape.length != 3 || shape[2] != 6) {
            throw new IllegalStateException("detection output must be [1, N, 6]");
        }
        final ArrayList<Detection2> detections = new ArrayList<>();
        // Every row of every batch is read; shape[0] is normally 1.
        for (int row = 0; row < shape[0] * shape[1]; row++) {
            final int at = row * 6;
            final float score = data[at + 4];
            // Coordinates are clamped to the scaled input: x1 = -5 becomes 0, and x2 = 700 with
            // scaledWidth 640 becomes 640.
            final float x1 = Math.max(0f, Math.min(scaledWidth, data[at]));
            final float y1 = Math.max(0f, Math.min(scaledHeight, data[at + 1]));
            final float x2 = Math.max(0f, Math.min(scaledWidth, data[at + 2]));
            final float y2 = Math.max(0f, Math.min(scaledHeight, data[at + 3]));
            // Rows with no score, or with a box that clipping left empty, are skipped.
            if (score <= 0f || x2 <= x1 || y2 <= y1) {
                continue;
            }
            // Floor on the near edge and ceil on the far edge keep every covered pixel. With scale
            // 3, x1 = 10.4 maps to 31 and x2 = 20.1 maps to 61, capped at the frame width.
            final int left = (int) Math.floor(x1 * scaleX);
            final int top = (int) Math.floor(y1 * scaleY);
            final int right = Math.min(width, (int) Math.ceil(x2 * scaleX));
            final int bottom = Math.min(height, (int) Math.ceil(y2 * scaleY));
            if (right > left && bottom > top) {
                detections.add(new Detection2(new Rect(left, top, right - left, bottom - top),
                        Math.round(data[at + 5]), score, false));
            }
        }
        return detections;
    }

    /** Greedy CTC over [1, T, dictionary + 1] (blank first): repeats merge, blanks drop. */
    public static Label decodeCtc(float[] data, int[] shape) {
        // Read once, so a concurrent change of the volatile field cannot mix two dictionaries
        // within one decode.
        final String[] characters = dictionary;
        if (shape.length != 3 || characters == null || shape[2] != characters.length + 1) {
            throw new IllegalStateException("recognition output does not match the dictionary");
        }
        // Class 0 is the blank, and class c is characters[c - 1].
        final int classes = shape[2];
        final StringBuilder text = new StringBuilder();
        float confidence = 0f;
        int previous = 0;
        for (int step = 0; step < shape[1]; step++) {
            final int at = step * classes;
            // Ties keep the lower index, so the blank wins a tie.
            int best = 0;
            for (int c = 1; c < classes; c++) {
                if (data[at + c] > data[at + best]) {
                    best = c;
                }
            }
            // Only a non-blank class that differs from the previous step is emitted. The best
            // classes 3, 3, 0, 3 give characters[2] twice, because the blank separates the
            // repeats.
            if (best != 0 && best != previous) {
                text.append(characters[best - 1]);
                // Sums the raw output values of the emitted characters; the return divides the sum
                // by the number of code points.
                confidence += data[at + best];
            }
            previous = best;
        }
        return text.length() == 0 ? Label.EMPTY
                : new Label(text.toString(), confidence / text.codePointCount(0, text.length()));
    }

    private static void putBox(int[] boxes, int index, Rect rect) {
        boxes[index * 4] = rect.x;
        boxes[index * 4 + 1] = rect.y;
        boxes[index * 4 + 2] = rect.width;
        boxes[index * 4 + 3] = rect.height;
    }

    private static Detection2 best(List<Detection2> detections) {
        Detection2 best = null;
        for (Detection2 detection : detections) {
            if (best == null || detection.confidence > best.confidence) {
                best = detection;
            }
        }
        return best;
    }

    private static double overlap(Rect a, Rect b) {
        // Intersection over union. Boxes (0,0,10,10) and (5,0,10,10) share 50 of a union of 150,
        // giving 0.333, which is enough to continue a track.
        final int width = Math.min(a.x + a.width, b.x + b.width) - Math.max(a.x, b.x);
        final int height = Math.min(a.y + a.height, b.y + b.height) - Math.max(a.y, b.y);
        if (width <= 0 || height <= 0) {
            return 0.0;
        }
        final double shared = (double) width * height;
        return shared / ((double) a.width * a.height + (double) b.width * b.height - shared);
    }

    /** Vehicles seen in this frame continue the track they overlap most; unseen tracks end. */
    private static void updateVehicleTracks(List<Detection2> vehicles, long now) {
        // seen lets each track be claimed by one vehicle only. A vehicle takes the first unclaimed
        // track in list order that overlaps by at least TRACK_OVERLAP, not the one that overlaps
        // most.
        final ArrayList<TrackState> seen = new ArrayList<>();
        for (Detection2 vehicle : vehicles) {
            TrackState track = null;
            for (TrackState candidate : vehicleTracks) {
                if (!seen.contains(candidate) && overlap(candidate.roi, vehicle.bounds) >= TRACK_OVERLAP) {
                    track = candidate;
                    break;
                }
            }
            if (track == null) {
                track = new TrackState();
                // sinceMs is set only when a track is new, so it keeps the time the vehicle first
                // appeared.
                track.sinceMs = now;
            }
            track.active = true;
            track.kind = vehicle.classId;
            track.roi = vehicle.bounds.clone();
            track.count++;
            seen.add(track);
        }
        // Only tracks matched in this frame are kept, so a vehicle missed for one frame starts a
        // new track.
        vehicleTracks.clear();
        vehicleTracks.addAll(seen);
    }

    private static void readPlate(Detection2 plate, Mat full, long frameId, long now, long started) {
        // Width and height are clipped to the full frame, which may differ in size from the frame
        // the boxes were mapped to; a box lying wholly outside it is skipped.
        final Rect bounds = new Rect(plate.bounds.x, plate.bounds.y,
                Math.min(plate.bounds.width, full.cols() - plate.bounds.x),
                Math.min(plate.bounds.height, full.rows() - plate.bounds.y));
        if (bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        final Mat crop = full.submat(bounds);
        try {
            final Label label = recognize(crop);
            TextTracker tracker = null;
            // Starting from TRACK_OVERLAP, the loop picks the tracker with the highest overlap at
            // or above that value; on equal overlap the later tracker wins.
            double bestOverlap = TRACK_OVERLAP;
            for (TextTracker candidate : plateTrackers) {
                final double shared = overlap(candidate.lastInfo1, bounds);
                if (shared >= bestOverlap) {
                    bestOverlap = shared;
                    tracker = candidate;
                }
            }
            if (tracker == null) {
                tracker = new TextTracker(++lastTrackId);
                plateTrackers.add(tracker);
            }
            tracker.updateDetection(plate, now);
            // Each reading is added, empty text included, with the plate score as a rounded
            // percent.
            tracker.addReading(label.text, label.confidence, now, now, Math.round(plate.confidence * 100f), frameId);
            // announced makes publish run once per tracker, the first time it has a displayText.
            if (!tracker.displayText.isEmpty() && !tracker.announced) {
                tracker.announced = true;
                publish(tracker, bounds, full, crop, (System.nanoTime() - started) / 1_000_000L);
            }
        } finally {
            crop.release();
        }
    }

    /** Resizes the plate to 48 rows (at most 320 columns), pads it with mid gray and reads it. */
    private static Label recognize(Mat crop) {
        // Keeps the aspect ratio at 48 rows. A 100x25 crop gives 192 columns, a 200x20 crop would
        // give 480 and is capped at 320, and the width is never below 1.
        final int width = Math.max(1, Math.min(RECOGNITION_WIDTH,
                (int) Math.round(RECOGNITION_HEIGHT * crop.cols() / (double) crop.rows())));
        final Mat padded = new Mat(RECOGNITION_HEIGHT, RECOGNITION_WIDTH, CvType.CV_8UC3, new Scalar(128, 128, 128));
        // target is a view into padded, so resize writes into its left part and the rest stays
        // gray.
        final Mat target = padded.submat(0, RECOGNITION_HEIGHT, 0, width);
        try {
            Imgproc.resize(crop, target, new Size(width, RECOGNITION_HEIGHT), 0, 0, Imgproc.INTER_AREA);
            Dnn.blobFromImageWithParams(padded, blobs.blobB, blobs.blobParams);
            return (Label) recognitionModel.inferDecoded(blobs.blobB, OcrSessionGate::decodeCtc);
        } finally {
            target.release();
            padded.release();
        }
    }

    private static void publish(TextTracker tracker, Rect plateRect, Mat full, Mat crop, long inferenceMs) {
        final String text = tracker.displayText;
        float sum = 0f;
        int count = 0;
        // Confidence is the mean of the stored readings whose normalised text equals displayText,
        // ignoring case; with no match it is 0.
        for (int i = 0; i < tracker.entryCount; i++) {
            if (Recognizer.normalize(tracker.entryTexts[i]).equalsIgnoreCase(text)) {
                sum += tracker.entryConfidences[i];
                count++;
            }
        }
        final float confidence = count > 0 ? sum / count : 0f;
        Rect vehicleRect = null;
        // The vehicle whose track contains the plate's centre is used; when several contain it,
        // the last one in the list wins.
        for (TrackState track : vehicleTracks) {
            if (track.roi.contains(new Point(plateRect.x + plateRect.width / 2.0,
                    plateRect.y + plateRect.height / 2.0))) {
                vehicleRect = track.roi.clone();
            }
        }
        latestText = text;
        latestConfidence = confidence;
        latestInferenceMs = inferenceMs;
        synchronized (resultLock) {
            releaseResults();
            resultFrame = full.clone();
            // The crop is the whole vehicle when one contains the plate, else the plate itself.
            // The clones outlive full and crop, which the caller releases.
            resultCrop = vehicleRect == null ? crop.clone() : full.submat(vehicleRect).clone();
            resultText = text;
            resultPlateJpeg = crop.clone();
            resultPlateRect = plateRect.clone();
            resultVehicleRect = vehicleRect;
            resultPreviewVersion++;
        }
        resultCount++;
        lastEventMs = System.currentTimeMillis();
        synchronized (events) {
            // At MAX_EVENTS the oldest event is dropped to make room, so a slow poller loses the
            // oldest results first.
            if (events.size() >= MAX_EVENTS) {
                events.pollFirst();
            }
            // For example "12가3456,0.873," followed by lastEventMs; Locale.US keeps the decimal
            // point a dot.
            events.addLast(String.format(Locale.US, "%s,%.3f,%d", text, confidence, lastEventMs));
        }
    }

    private static void releaseResults() {
        // Only the Mats own native memory; the Rects need no release.
        for (Mat mat : new Mat[] {resultFrame, resultCrop, resultPlateJpeg}) {
            if (mat != null) {
                mat.release();
            }
        }
    }

    /** The oldest unpolled result as "text,confidence,time" (wall-clock ms), or "" when none. */
    public static String pollEvent() {
        synchronized (events) {
            final String event = events.pollFirst();
            return event == null ? "" : event;
        }
    }

    public static byte[] encodeJpeg(Mat image) {
        // Returns null for a missing or empty image and when encoding fails.
        if (image == null || image.empty()) {
            return null;
        }
        final MatOfByte buffer = new MatOfByte();
        try {
            return Imgcodecs.imencode(".jpg", image, buffer) ? buffer.toArray() : null;
        } finally {
            buffer.release();
        }
    }

    public static void resetVehicleTracks() {
        synchronized (trackLock) {
            vehicleTracks.clear();
        }
    }

    public static void resetPlateCandidates() {
        synchronized (trackLock) {
            plateTrackers.clear();
        }
    }

    /** Drops the waiting frame and, with dropEvents, the results not polled yet. */
    public static void clearPendingWork(boolean dropFrames, boolean dropEvents) {
        // Unlike releaseSession, dropping frames leaves the session active, so new frames are
        // still accepted.
        if (dropFrames) {
            clearQueuedFrames();
        }
        if (dropEvents) {
            synchronized (events) {
                events.clear();
            }
        }
    }

    /** The next frame counts as a new geometry: tracks of the old frame size end. */
    public static void resetFrameGeometry() {
        synchronized (trackLock) {
            // Zero never equals the size of a frame with content, so the next processed frame
            // clears all tracks.
            frameWidth = 0;
            frameHeight = 0;
        }
    }

    public static void clearQueuedFrames() {
        final Submission dropped;
        // The frame is taken under the lock and released outside it, as releaseSession does.
        synchronized (OcrSessionGate.class) {
            dropped = pending;
            pending = null;
            pendingSinceMs = 0L;
        }
        release(dropped);
    }
}
