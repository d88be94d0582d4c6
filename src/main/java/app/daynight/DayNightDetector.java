/*
 * Decides whether the camera view has turned to day or night by comparing a stored base frame
 * against a current frame. A caller arms a request with beginCheck. The next submitFrame crops and
 * copies a frame, and the single executor thread stores it and runs computeResult. applyResult
 * then turns those numbers into a confirmed kind after enough agreeing samples in a row. The base
 * frame is also kept as JPEG in a file, so initOnce can restore it. All state is static: lock
 * guards frames and JPEGs, running admits one operation at a time, and state, message and version
 * publish progress.
 */
package app.daynight;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public abstract class DayNightDetector {

    /**
     * Guards the frame and JPEG fields and the compute-and-apply sequence. Mats are released and
     * replaced under it, so any reader of baseFrame or currentFrame needs to hold it too.
     */
    public static final Object lock = new Object();
    /**
     * Uses one daemon worker thread, so processFrame and runComparison never overlap, and the
     * thread does not keep the JVM alive at exit.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "gtlpr-day-night"); t.setDaemon(true); return t; });
    /**
     * True from a successful beginCheck or startComparison until the work ends. compareAndSet
     * rejects a second request while one is in flight, and processFrame, runComparison and fail
     * clear it.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    // 요청 종류: 1 base, 2 current, 3 check, 4 test
    public static final AtomicInteger pendingRequest = new AtomicInteger(0);

    /**
     * Set by initOnce. beginCheck refuses to start until it is true, but startComparison does not
     * check it.
     */
    public static boolean initialized = false;
    /**
     * This class owns the base frame and the latest current frame. Replacing either one releases
     * the old Mat first, and the matching JPEG arrays hold their encoded bytes.
     */
    public static Mat baseFrame = null;
    public static byte[] baseJpeg = null;
    public static Mat currentFrame = null;
    public static byte[] currentJpeg = null;
    /**
     * Incremented after each base load, comparison result or failure, so a reader can tell a new
     * outcome from a stale one by comparing counts.
     */
    public static volatile long version = 0L;
    // 상태: 0 대기, 1 진행 중, 2 완료, 3 실패
    public static volatile int state = 0;
    /**
     * Holds the outputs of the latest comparison as copied by applyResult: kind from index, check
     * from scaleX and final from scaleY.
     */
    public static volatile int lastKind = 0;
    public static volatile double lastCheck = 0.0;
    public static volatile double lastFinal = 0.0;
    /**
     * Counts consecutive counted samples in the direction held by streak (1 day, -1 night, 0
     * none). Once a kind is confirmed, it keeps growing while samples agree.
     */
    public static volatile int count = 0;
    /**
     * confirmedKind is the last kind that reached its required count. changedKind is set to the
     * same value only at the moment of a transition. A new base capture zeroes both.
     */
    public static volatile int confirmedKind = 0;
    public static volatile int changedKind = 0;
    public static volatile int streak = 0;
    /**
     * Monotonic milliseconds since boot, taken at the start of the latest operation.
     */
    public static volatile long lastStartMs = 0L;
    public static volatile String message = "";
    public static volatile String stage = "";

    /**
     * Eight sample JPEGs indexed by check magnitude in bands 5 wide, covering 5 up to 45.
     * applyResult only fills a slot that is still null, with a copy of the current JPEG.
     */
    public static final byte[][] brightnessJpegs = new byte[8][];
    /**
     * applyResult reads these limits: day needs check and final both at or above dayThreshold, and
     * night needs final at or below nightThreshold. beginCheck replaces both on each accepted
     * request.
     */
    public static volatile int dayThreshold = 40;
    public static volatile int nightThreshold = -15;

    /**
     * Loads from storage only on the first call. The flag is set before the load, so a failed load
     * is not retried.
     */
    public static void initOnce() {
        synchronized (lock) {
            if (initialized) return;
            initialized = true;
            loadBaseFromStorage();
        }
    }

    /**
     * Restores baseFrame and baseJpeg from the saved file. A missing file returns quietly, and any
     * read or decode error is swallowed, leaving the previous base and state untouched.
     */
    public static void loadBaseFromStorage() {
        File file = new File(RoiConfig.getConfigDir(), "dnbase.gng");
        if (!file.isFile()) return;
        try {
            byte[] jpeg = readFile(file);
            Mat decoded = null;
            MatOfByte buffer = new MatOfByte(jpeg);
            try { decoded = Imgcodecs.imdecode(buffer, Imgcodecs.IMREAD_COLOR); }
            finally { buffer.release(); }
            // imdecode gives an empty Mat for bytes it cannot read as an image. That Mat is
            // released before the failure is thrown.
            if (decoded == null || decoded.empty()) {
                if (decoded != null) decoded.release();
                throw new IOException("저장된 기준 영상 해석 실패");
            }
            if (baseFrame != null) baseFrame.release();
            baseFrame = decoded;
            baseJpeg = jpeg;
            message = "저장된 DAY/NIGHT 기준 영상 불러오기 완료";
            stage = "load";
            state = 2;
            version++;
        } catch (Exception ignored) {}
    }

    /**
     * Recompares the stored base and current frames without a new camera frame. updateCount is
     * false, so the last values change but streak, count and the JPEG samples do not. Failures go
     * through fail, and running is cleared either way.
     */
    public static void runComparison() {
        try {
            synchronized (lock) {
                ScaleInfo result = computeResult();
                applyResult(result, false);
                state = 2;
                message = String.format(Locale.US, "DAY/NIGHT 비교 Kind=%d Check=%.1f Final=%.1f Count=%d", result.index, result.scaleX, result.scaleY, count);
                version++;
            }
        } catch (Exception e) {
            fail(e, "test");
        } finally {
            running.set(false);
        }
    }

    /**
     * Claims running and queues runComparison, or returns false if another operation holds it.
     * Unlike beginCheck, it neither requires initOnce nor changes the thresholds.
     */
    public static boolean startComparison() {
        if (!running.compareAndSet(false, true)) return false;
        lastStartMs = SystemClock.elapsedRealtime();
        stage = "test";
        state = 1;
        message = "DAY/NIGHT 저장 영상 비교 중";
        executor.execute(DayNightDetector::runComparison);
        return true;
    }

    /**
     * Arms a request for the next frame: stores the thresholds, records the kind in pendingRequest
     * and sets state 1. Nothing runs until submitFrame sees the request. Any nonzero kind other
     * than 1 and 2 takes the same non-counting path in processFrame.
     */
    public static boolean beginCheck(int requestKind, int newDayThreshold, int newNightThreshold) {
        if (!initialized || !running.compareAndSet(false, true)) return false;
        dayThreshold = newDayThreshold;
        nightThreshold = newNightThreshold;
        lastStartMs = SystemClock.elapsedRealtime();
        pendingRequest.set(requestKind);
        stage = requestKind == 1 ? "base" : requestKind == 2 ? "current" : requestKind == 3 ? "check" : requestKind == 4 ? "test" : "";
        state = 1;
        message = "DAY/NIGHT 카메라 원본 프레임 대기 중";
        return true;
    }

    /**
     * Does nothing unless a request is armed. Otherwise it copies the top-left analysis area,
     * clamped to the frame, and queues the copy. For a 1920 by 1080 frame with a 2000 by 720
     * analysis size, the crop is 1920 by 720. The caller keeps ownership of frame.
     */
    public static void submitFrame(Mat frame, int analysisWidth, int analysisHeight) {
        // getAndSet claims the request atomically, so each armed request is served by exactly one
        // frame.
        int request = pendingRequest.getAndSet(0);
        if (request == 0) return;
        Mat cropped = null;
        try {
            int width = Math.min(analysisWidth, frame.cols());
            int height = Math.min(analysisHeight, frame.rows());
            if (width <= 0 || height <= 0) throw new IllegalArgumentException("카메라 분석 영상 크기가 올바르지 않습니다");
            // submat is a view sharing the frame's pixels. clone makes the independent copy the
            // task needs, and the view header is released at once.
            Mat view = frame.submat(new Rect(0, 0, width, height));
            try { cropped = view.clone(); }
            finally { view.release(); }
            // Ownership moves to the queued task. Nulling cropped keeps the catch block from
            // releasing a Mat the task will use.
            Mat finalCropped = cropped;
            cropped = null;
            executor.execute(() -> processFrame(request, finalCropped));
        } catch (Exception e) {
            if (cropped != null) cropped.release();
            fail(e, request == 1 ? "base" : request == 2 ? "current" : request == 3 ? "check" : request == 4 ? "test" : "");
        }
    }

    /**
     * Runs on the executor and takes ownership of frame. Request 1 makes it the new base, writes
     * its JPEG to storage and resets counting. Any other request makes it the current frame and
     * compares it with the base.
     */
    public static void processFrame(int request, Mat frame) {
        Mat input = frame;
        try {
            if (request == 1) {
                synchronized (lock) {
                    if (baseFrame != null) baseFrame.release();
                    baseFrame = input;
                    // From here baseFrame owns the Mat, and nulling input keeps the finally block
                    // from releasing it.
                    input = null;
                    MatOfByte buffer = new MatOfByte();
                    byte[] encoded;
                    try { encoded = Imgcodecs.imencode(".jpg", baseFrame, buffer) ? buffer.toArray() : null; }
                    finally { buffer.release(); }
                    baseJpeg = encoded;
                    if (encoded == null || encoded.length == 0) throw new IOException("기준 영상 JPEG 생성 실패");
                    saveBaseFile(encoded);
                    // A new base makes earlier comparisons meaningless, so the results, streak,
                    // count and both kind fields go back to zero.
                    lastKind = 0;
                    lastCheck = 0.0;
                    lastFinal = 0.0;
                    count = 0;
                    streak = 0;
                    confirmedKind = 0;
                    changedKind = 0;
                    state = 2;
                    message = "DAY/NIGHT 기준 영상 저장 완료";
                    version++;
                }
                return;
            }

            synchronized (lock) {
                if (currentFrame != null) currentFrame.release();
                currentFrame = input;
                input = null;
                MatOfByte buffer = new MatOfByte();
                byte[] encoded;
                try { encoded = Imgcodecs.imencode(".jpg", currentFrame, buffer) ? buffer.toArray() : null; }
                finally { buffer.release(); }
                currentJpeg = encoded;
                ScaleInfo result = computeResult();
                // Only request 2 advances the streak and fills JPEG samples. Other requests just
                // refresh the last values.
                applyResult(result, request == 2);
                state = 2;
                message = String.format(Locale.US, "DAY/NIGHT 비교 Kind=%d Check=%.1f Final=%.1f Count=%d", result.index, result.scaleX, result.scaleY, count);
                version++;
            }
        } catch (Exception e) {
            fail(e, request == 1 ? "base" : request == 2 ? "current" : request == 3 ? "check" : request == 4 ? "test" : "");
        } finally {
            // Releases the frame only when an exception struck before a field took it over.
            if (input != null) input.release();
            running.set(false);
        }
    }

    /**
     * Returns three numbers, each positive when the current frame is brighter than the base. Kind
     * comes from the mean of six region differences, check from the middle four of those six, and
     * final from a trimmed mean of sixteen grid cells. Throws if either frame is missing or is not
     * 8-bit with 3 channels.
     */
    public static ScaleInfo computeResult() throws IOException {
        if (baseFrame == null || baseFrame.empty()) throw new IOException("DAY/NIGHT 기준 영상이 없습니다");
        if (currentFrame == null || currentFrame.empty()) throw new IOException("DAY/NIGHT 현재 영상이 없습니다");
        Mat right = currentFrame;
        Mat resized = null;
        try {
            // The current frame is scaled to the base size with area interpolation, so both byte
            // arrays share one pixel layout. The temporary Mat is released in finally.
            if (right.cols() != baseFrame.cols() || right.rows() != baseFrame.rows()) {
                resized = new Mat();
                Imgproc.resize(currentFrame, resized, new Size(baseFrame.cols(), baseFrame.rows()), 0, 0, Imgproc.INTER_AREA);
                right = resized;
            }
            int width = baseFrame.cols();
            int height = baseFrame.rows();
            byte[] leftBytes = new byte[width * height * 3];
            // luma reads 3 bytes per pixel, so any other channel count or depth is rejected.
            if (baseFrame.channels() != 3 || baseFrame.depth() != CvType.CV_8U) throw new IOException("DAY/NIGHT 영상 형식은 BGR 24비트여야 합니다");
            baseFrame.get(0, 0, leftBytes);
            byte[] rightBytes = new byte[width * height * 3];
            if (right.channels() != 3 || right.depth() != CvType.CV_8U) throw new IOException("DAY/NIGHT 영상 형식은 BGR 24비트여야 합니다");
            right.get(0, 0, rightBytes);

            double[] block = computeBlockDiffs(leftBytes, rightBytes, width, height);
            double[] sorted = block.clone();
            Arrays.sort(sorted);
            // Sorting drops the lowest and highest of the six region values. For {-2, 4, 6, 8, 10,
            // 30}, check is (4 + 6 + 8 + 10) / 4 = 7.
            double check = (sorted[1] + sorted[2] + sorted[3] + sorted[4]) / 4.0;

            double[] brightness = new double[4 * 4];
            // Splits the image into a 4 by 4 grid, with the last row and column taking the
            // remainder. For width 642, xStep is 160 and the columns span 0-159, 160-319, 320-479
            // and 480-641.
            int xStep = Math.max(1, width / 4);
            int yStep = Math.max(1, height / 4);
            for (int by = 0; by < 4; by++) {
                for (int bx = 0; bx < 4; bx++) {
                    int sx = bx * xStep;
                    int ex = bx < 3 ? (bx + 1) * xStep - 1 : width - 1;
                    int sy = by * yStep;
                    int ey = by < 3 ? (by + 1) * yStep - 1 : height - 1;
                    long sum = 0;
                    long size = 0;
                    // Every second pixel in each direction is sampled, about a quarter of the
                    // cell.
                    for (int y = sy; y <= ey; y += Math.max(1, 2)) {
                        for (int x = sx; x <= ex; x += Math.max(1, 2)) {
                            sum += luma(rightBytes, width, x, y) - luma(leftBytes, width, x, y);
                            size++;
                        }
                    }
                    brightness[by * 4 + bx] = size == 0 ? 0 : (double) sum / (double) size;
                }
            }
            Arrays.sort(brightness);
            double selected = 0;
            // Indices 3 to 12 of the sorted sixteen cells are the middle ten, so the three darkest
            // and three brightest cell differences are ignored.
            for (int i = 3; i <= 12; i++) selected += brightness[i];
            double finalValue = selected / 10.0;

            double brightnessScale = 0;
            for (int i = 0; i < 6; i++) brightnessScale += block[i];
            brightnessScale /= 6.0;
            // Uses the unsorted mean of all six region values with a dead band of 3. The values
            // above average 56 / 6 = 9.33, giving 1; a mean of -4 gives -1 and 2.5 gives 0.
            int kind = Math.abs(brightnessScale) <= 3.0 ? 0 : brightnessScale > 0 ? 1 : -1;
            return new ScaleInfo(kind, check, finalValue);
        } finally {
            if (resized != null) resized.release();
        }
    }

    /**
     * Always records the last values. With updateCount, it may also keep a sample JPEG and
     * advances the streak, confirming day after 2 or night after 3 samples in a row.
     */
    public static void applyResult(ScaleInfo result, boolean updateCount) {
        lastKind = result.index;
        lastCheck = result.scaleX;
        lastFinal = result.scaleY;
        if (!updateCount) return;
        double magnitude = Math.abs(result.scaleX);
        if (magnitude >= 5.0 && magnitude < 45.0) {
            // Magnitudes map to bands of 5. A check of -17.3 has magnitude 17.3 and goes to bucket
            // (17.3 - 5) / 5 = 2.
            int bucket = Math.min(7, (int) ((magnitude - 5.0) / 5.0));
            if (brightnessJpegs[bucket] == null && currentJpeg != null) brightnessJpegs[bucket] = currentJpeg.clone();
        }
        int requiredCount;
        int desired;
        // Day is tested first and needs both values, while night looks at final alone. If the
        // thresholds let both hold, day wins.
        if (result.scaleX >= dayThreshold && result.scaleY >= dayThreshold) {
            desired = 1;
            requiredCount = 2;
        } else if (result.scaleY <= nightThreshold) {
            desired = -1;
            requiredCount = 3;
        } else {
            desired = 0;
            requiredCount = 0;
        }
        // A sample in neither range breaks any streak, so the next agreeing sample starts over at
        // 1.
        if (desired == 0) {
            streak = 0;
            count = 0;
            return;
        }
        // With the night threshold at -15, finals of -20, -18 and -16 give counts 1, 2 and 3. On
        // the third, confirmedKind and changedKind become -1. A fourth night sample raises count
        // to 4 with no new transition.
        if (streak == desired) count++;
        else {
            streak = desired;
            count = 1;
        }
        // 확정된 종류가 바뀔 때만 전환을 기록하고 개수를 경계 개수로 고정합니다.
        if (count >= requiredCount && confirmedKind != desired) {
            changedKind = desired;
            confirmedKind = desired;
            count = requiredCount;
        }
    }

    /**
     * Returns current minus base for six regions: index 0 is the central 80 percent, 1 to 4 are
     * the top-left, top-right, bottom-left and bottom-right quadrants, and 5 is the central 50
     * percent. Quadrants split at width / 2 and height / 2, each at least 1.
     */
    public static double[] computeBlockDiffs(byte[] left, byte[] right, int width, int height) {
        double[] values = new double[6];
        values[0] = computeRegionDiff(left, right, width, height, sampleRegion(width, height, 0.8, 0.8));
        values[5] = computeRegionDiff(left, right, width, height, sampleRegion(width, height, 0.5, 0.5));
        values[1] = computeRegionDiff(left, right, width, height, new int[] { 0, 0, Math.max(1, width / 2) - 1, Math.max(1, height / 2) - 1 });
        values[2] = computeRegionDiff(left, right, width, height, new int[] { Math.max(1, width / 2), 0, width - 1, Math.max(1, height / 2) - 1 });
        values[3] = computeRegionDiff(left, right, width, height, new int[] { 0, Math.max(1, height / 2), Math.max(1, width / 2) - 1, height - 1 });
        values[4] = computeRegionDiff(left, right, width, height, new int[] { Math.max(1, width / 2), Math.max(1, height / 2), width - 1, height - 1 });
        return values;
    }

    /**
     * Returns {x1, y1, x2, y2} centred on the image, covering the given fraction and clamped to
     * valid pixels. For 640 by 480 at 0.8, the half sizes are 256 and 192, giving {64, 48, 576,
     * 432}.
     */
    public static int[] sampleRegion(int width, int height, double scaleX, double scaleY) {
        int cx = width / 2;
        int cy = height / 2;
        int halfX = Math.max(1, (int) ((double) width * scaleX * 0.5));
        int halfY = Math.max(1, (int) ((double) height * scaleY * 0.5));
        return new int[] { Math.max(0, Math.min(width - 1, cx - halfX)), Math.max(0, Math.min(height - 1, cy - halfY)), Math.max(0, Math.min(width - 1, cx + halfX)), Math.max(0, Math.min(height - 1, cy + halfY)) };
    }

    /**
     * Orders and clamps the corners, so reversed or out-of-range rectangles still work. It then
     * averages six smoothed samples of right minus left: left, middle and right along the top
     * edge, and the same three along the bottom.
     */
    public static double computeRegionDiff(byte[] left, byte[] right, int width, int height, int[] rect) {
        int x1 = Math.max(0, Math.min(width - 1, Math.min(rect[0], rect[2])));
        int y1 = Math.max(0, Math.min(height - 1, Math.min(rect[1], rect[3])));
        int x2 = Math.max(0, Math.min(width - 1, Math.max(rect[0], rect[2])));
        int y2 = Math.max(0, Math.min(height - 1, Math.max(rect[1], rect[3])));
        int xc = (x1 + x2) / 2;
        double sum = medianLumaDiff(right, width, height, x1, y1) - medianLumaDiff(left, width, height, x1, y1);
        sum += medianLumaDiff(right, width, height, xc, y1) - medianLumaDiff(left, width, height, xc, y1);
        sum += medianLumaDiff(right, width, height, x2, y1) - medianLumaDiff(left, width, height, x2, y1);
        sum += medianLumaDiff(right, width, height, x1, y2) - medianLumaDiff(left, width, height, x1, y2);
        sum += medianLumaDiff(right, width, height, xc, y2) - medianLumaDiff(left, width, height, xc, y2);
        sum += medianLumaDiff(right, width, height, x2, y2) - medianLumaDiff(left, width, height, x2, y2);
        return sum / 6.0;
    }

    /**
     * Returns smoothed brightness at one point rather than a difference: 0.7 times the median plus
     * 0.3 times the mean luma in a 5 by 5 window, shrunk to 3 by 3 at a corner. For 24 pixels of
     * 50 and one of 255, the median is 50 and the mean 58.2, giving 52.46.
     */
    public static double medianLumaDiff(byte[] bytes, int width, int height, int centerX, int centerY) {
        int left = Math.max(0, Math.min(width - 1, centerX - 2));
        int right = Math.max(0, Math.min(width - 1, centerX + 2));
        int top = Math.max(0, Math.min(height - 1, centerY - 2));
        int bottom = Math.max(0, Math.min(height - 1, centerY + 2));
        int[] values = new int[25];
        int count = 0;
        double sum = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int value = luma(bytes, width, x, y);
                values[count++] = value;
                sum += value;
            }
        }
        Arrays.sort(values, 0, count);
        double median = values[count / 2];
        double average = sum / Math.max(1, count);
        return median * 0.7 + average * 0.3;
    }

    /**
     * Overwrites the base file in the config directory with the JPEG bytes that
     * loadBaseFromStorage reads back. Throws when the directories cannot be prepared.
     */
    public static void saveBaseFile(byte[] jpeg) throws IOException {
        if (!RoiConfig.ensureDirectories()) throw new IOException("공용 저장 폴더 준비 실패");
        File file = new File(RoiConfig.getConfigDir(), "dnbase.gng");
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(jpeg);
            output.flush();
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks, presizing the buffer to the file length
     * capped at Integer.MAX_VALUE.
     */
    public static byte[] readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(Integer.MAX_VALUE, file.length()))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * Under lock, publishes state 3, the failed stage, the exception message (or a fixed fallback
     * when it is null) and a new version. It then frees running.
     */
    public static void fail(Exception e, String failedStage) {
        synchronized (lock) {
            state = 3;
            stage = failedStage;
            message = "DAY/NIGHT 영상 처리 실패: " + (e.getMessage() == null ? "알 수 없는 오류" : e.getMessage());
            version++;
        }
        running.set(false);
    }

    /**
     * Computes integer luma from blue, green, red bytes with weights 29, 150 and 77, which sum to
     * 256, so the shift divides by 256. White gives 255, and pure red gives 19635 >> 8 = 76.
     */
    public static int luma(byte[] bytes, int width, int x, int y) {
        int index = (y * width + x) * 3;
        int blue = bytes[index] & 0xff;
        int green = bytes[index + 1] & 0xff;
        int red = bytes[index + 2] & 0xff;
        return (red * 77 + green * 150 + blue * 29) >> 8;
    }

}
