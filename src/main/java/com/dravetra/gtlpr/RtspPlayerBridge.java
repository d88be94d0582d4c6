/*
 * Plays an RTSP camera into a view laid over the host activity and feeds the shown frames to
 * OcrSessionGate, all through static state owned by this class. The host calls initialize, then
 * setBounds and start; playback itself begins in startPlayback only once attachCodecSurface has
 * delivered the view's surface, through either ExoPlayer or LowLatencyCameraDecoder. Both paths
 * report to the single CALLBACK instance, which moves state between connecting, playing and error,
 * and serviceWatchdogTick reads that state to derive frame rates and restart a failed or frozen
 * stream. The engine's results come back through updateLiveDetections as the overlay's latest
 * frame, and the ROI editor calls are marshalled to the main thread by onUiThread.
 */
package com.dravetra.gtlpr;

import app.daynight.DecoderFrameListener;
import app.daynight.Detection2;
import app.daynight.HardwareFrameView;
import app.daynight.LivePlayerListener;
import app.daynight.OcrSessionGate;
import app.daynight.Offset;
import app.daynight.RegionEditView;
import app.daynight.RoiConfig;
import app.daynight.TextTracker;
import app.daynight.TextureViewListener;
import app.daynight.TrackState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.rtsp.LowLatencyCameraDecoder;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * IP 카메라의 RTSP 영상을 폼 위의 HardwareFrameView에 재생하고, 표시된 프레임을 OcrSessionGate로 분석한다.
 * 재생 경로는 둘이다: ExoPlayer와 LowLatencyVideoRenderer, 또는 LowLatencyCameraDecoder. 재생 중에는
 * LprRecognitionService가 돌며 그 watchdog이 멈추거나 실패한 스트림을 다시 시작한다.
 */
public final class RtspPlayerBridge implements CameraPlayerCallback {
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_ERROR = 4;

    /**
     * Volatile because the host, the main thread and the engine worker read it; only the constants
     * above are assigned.
     */
    static volatile int state = STATE_IDLE;
    static volatile String lastError = "";
    /**
     * Zero means no analysis session; publishHardwareFrame and updateLiveDetections compare
     * against this to drop work from an older session.
     */
    static volatile long ocrSessionId = 0L;
    static HardwareFrameView textureView;

    /**
     * One shared listener instance, used by the ExoPlayer listener below and handed to the direct
     * decoder, so both playback paths drive the same state fields.
     */
    private static final RtspPlayerBridge CALLBACK = new RtspPlayerBridge();
    private static final RtspPlayerFacade FACADE = new RtspPlayerFacade();
    /**
     * Counts frames passed to publishHardwareFrame's scaling step; the watchdog turns its growth
     * into analysisFps.
     */
    private static final AtomicLong analysedFrameCount = new AtomicLong(0L);

    private static Activity activity;
    private static Surface codecSurface;
    private static String cameraUrl = "";
    private static boolean useDirectDecoder;
    /**
     * Set by start and cleared first in stop; startPlayback and the watchdog restart only while it
     * is true.
     */
    private static volatile boolean playRequested;
    private static ExoPlayer player;
    private static LowLatencyCameraDecoder decoder;
    private static volatile int videoWidth;
    private static volatile int videoHeight;
    private static volatile double captureFps;
    private static volatile double analysisFps;
    /**
     * Baseline of the previous watchdog tick; zero means no baseline yet, so the next tick only
     * records values. start resets it.
     */
    private static long lastTickAtMs;
    private static long lastTickShownFrames;
    private static long lastTickAnalysedFrames;

    private static final Player.Listener PLAYER_LISTENER = new Player.Listener() {
        @Override
        public void onRenderedFirstFrame() {
            CALLBACK.onFirstFrameRendered();
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            CALLBACK.onVideoSizeChanged(videoSize.width, videoSize.height);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            final Throwable cause = error.getCause();
            // The underlying cause is preferred in the message; the player's error code name is
            // used only when there is none.
            CALLBACK.onError("RTSP 재생 실패: " + (cause != null ? cause : error.getErrorCodeName()));
        }
    };

    private RtspPlayerBridge() {}

    /** Puts the (hidden) video view on the form; start shows it. */
    public static boolean initialize(Activity hostActivity) {
        // Without an activity nothing can be created, and lastError tells the host why.
        if (hostActivity == null) {
            lastError = "Activity가 없습니다";
            return false;
        }
        activity = hostActivity;
        // runOnUiThread runs inline when called on the main thread, otherwise later, so the views
        // may not exist yet when this returns true.
        hostActivity.runOnUiThread(() -> {
            // A second initialize keeps the existing views and only replaces the activity
            // reference.
            if (textureView != null) {
                return;
            }
            final ViewGroup contentView = hostActivity.findViewById(android.R.id.content);
            textureView = new HardwareFrameView(hostActivity, FACADE);
            textureView.setElevation(12.0f);
            textureView.setVisibility(View.INVISIBLE);
            // Both views start at 1×1 and invisible; setBounds gives their real size and start
            // shows them.
            contentView.addView(textureView, new FrameLayout.LayoutParams(1, 1));
            regionEditView = new RegionEditView(hostActivity);
            // Elevation 13 over the video's 12 keeps the overlay drawn above the frames.
            regionEditView.setElevation(13.0f);
            regionEditView.setVisibility(View.INVISIBLE);
            contentView.addView(regionEditView, new FrameLayout.LayoutParams(1, 1));
        });
        return true;
    }

    public static void setBounds(int x, int y, int width, int height) {
        final Activity hostActivity = activity;
        if (hostActivity == null) {
            return;
        }
        hostActivity.runOnUiThread(() -> {
            if (textureView == null) {
                return;
            }
            // Size is clamped to at least 1 and margins to at least 0; for example setBounds(-5,
            // 10, 0, 240) places a 1×240 view at (0, 10).
            final FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
            layoutParams.leftMargin = Math.max(0, x);
            layoutParams.topMargin = Math.max(0, y);
            textureView.setLayoutParams(layoutParams);
            textureView.bringToFront();
            // The overlay gets a copy of the same parameters so it covers exactly the video area,
            // and is raised after the video so it stays on top.
            regionEditView.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
            regionEditView.bringToFront();
        });
    }

    /**
     * Plays the camera's RTSP URL: through LowLatencyCameraDecoder when directDecoder is true, else
     * through ExoPlayer. Playback starts once the view's surface is there.
     */
    public static boolean start(String url, boolean directDecoder) {
        final Activity hostActivity = activity;
        if (hostActivity == null || textureView == null) {
            lastError = "RTSP 플레이어가 초기화되지 않았습니다";
            state = STATE_ERROR;
            return false;
        }
        // A new start while playing tears down the old player and session first.
        if (playRequested) {
            stop();
        }
        cameraUrl = url == null ? "" : url.trim();
        useDirectDecoder = directDecoder;
        lastError = "";
        videoWidth = 0;
        videoHeight = 0;
        lastTickAtMs = 0L;
        state = STATE_CONNECTING;
        playRequested = true;
        // A new analysis session is taken on every start; stop releases it.
        ocrSessionId = OcrSessionGate.createSession(hostActivity);
        hostActivity.startService(new Intent(hostActivity, LprRecognitionService.class));
        hostActivity.runOnUiThread(() -> {
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
                textureView.bringToFront();
                regionEditView.setVisibility(View.VISIBLE);
                regionEditView.bringToFront();
            }
            // This does nothing when the surface has not arrived yet; attachCodecSurface starts
            // playback when it does.
            startPlayback();
        });
        return true;
    }

    public static void stop() {
        // Cleared before tearing down, so neither attachCodecSurface nor a watchdog tick starts
        // playback again meanwhile.
        playRequested = false;
        stopPlayback();
        final long sessionId = ocrSessionId;
        ocrSessionId = 0L;
        // Only a real session id is released; a repeated stop finds 0 and skips this.
        if (sessionId > 0L) {
            OcrSessionGate.releaseSession(sessionId);
        }
        final Activity hostActivity = activity;
        if (hostActivity != null) {
            hostActivity.stopService(new Intent(hostActivity, LprRecognitionService.class));
            hostActivity.runOnUiThread(() -> {
                if (textureView != null) {
                    textureView.setVisibility(View.INVISIBLE);
                    regionEditView.setVisibility(View.INVISIBLE);
                }
            });
        }
        captureFps = 0d;
        analysisFps = 0d;
        // Clearing the last detections keeps the overlay from drawing boxes of a stream that has
        // stopped.
        LivePlayerListener.latestFrame = null;
        state = STATE_IDLE;
    }

    public static void shutdown() {
        stop();
        final Activity hostActivity = activity;
        if (hostActivity != null) {
            hostActivity.runOnUiThread(() -> {
                if (textureView != null && textureView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) textureView.getParent()).removeView(textureView);
                    ((ViewGroup) regionEditView.getParent()).removeView(regionEditView);
                }
                // The fields are cleared on the main thread after removal, so a later initialize
                // builds fresh views.
                textureView = null;
                regionEditView = null;
                codecSurface = null;
            });
        }
        // Cleared at once, while the removal above is already queued on the activity captured
        // before it.
        activity = null;
    }

    public static int getState() {
        return state;
    }

    public static String getLastError() {
        return lastError;
    }

    public static String getVideoSize() {
        return videoWidth + "x" + videoHeight;
    }

    public static double getCaptureFps() {
        return captureFps;
    }

    public static double getAnalysisFps() {
        return analysisFps;
    }

    public static long getLatestOcrInferenceMs() {
        return OcrSessionGate.latestInferenceMs;
    }

    /** A view with its surface and a player feeding it. */
    static boolean hasAnalysisInputInternal() {
        // True only when the view, its surface and one of the two players all exist.
        return textureView != null && codecSurface != null && (player != null || decoder != null);
    }

    /** The view's surface came (or went, as null): playback starts on it, or stops. */
    static void attachCodecSurface(HardwareFrameView view, Surface surface) {
        // Surfaces of any other view are ignored.
        if (view != textureView) {
            return;
        }
        if (surface == null) {
            // The player is stopped before the surface is forgotten, since the player still
            // renders into it.
            stopPlayback();
            codecSurface = null;
            return;
        }
        codecSurface = surface;
        startPlayback();
    }

    /**
     * Scales a sampled frame to the engine's 320×320 BGR input as YuvFrame.toScaledImage does for
     * the phone (fitted keeping the aspect, top-left, the rest black) and submits it; the gate then
     * owns the scaled Mat and the source's frame.
     */
    static void publishHardwareFrame(Mat rgba, int width, int height, int rotation,
            int sampledBatchSize, long baseFrameId, HardwareFrameView source) {
        final long sessionId = ocrSessionId;
        if (rgba == null || rgba.empty() || width <= 0 || height <= 0
                || !OcrSessionGate.isSessionActive(sessionId)) {
            return;
        }
        // The frame id is the batch's base id plus its sample count, the id under which the source
        // holds this frame.
        final long frameId = baseFrameId + sampledBatchSize;
        // Counted before scaling, so a frame that fails below still counts toward analysisFps.
        analysedFrameCount.incrementAndGet();
        // Normalises any rotation into 0..359; for example -90 becomes ((-90 % 360) + 360) % 360 =
        // 270.
        final int rotationDegrees = ((rotation % 360) + 360) % 360;
        final boolean swap = rotationDegrees == 90 || rotationDegrees == 270;
        final int rotatedWidth = swap ? height : width;
        final int rotatedHeight = swap ? width : height;
        // Fit scale for the 320×320 input: a 1920×1080 frame at rotation 0 gives min(0.1667,
        // 0.2963) = 0.1667, so outW = 320 and outH = 180; at rotation 90 the sides swap to
        // 180×320.
        final double scale = Math.min(320.0 / rotatedWidth, 320.0 / rotatedHeight);
        final int outW = Math.max(1, Math.min(320, (int) Math.round(rotatedWidth * scale)));
        final int outH = Math.max(1, Math.min(320, (int) Math.round(rotatedHeight * scale)));
        final Mat bgr = new Mat();
        final Mat fitted = new Mat();
        // Starts all black, so the part outside the fitted image stays zero.
        final Mat scaled = Mat.zeros(320, 320, CvType.CV_8UC3);
        try {
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
            if (rotationDegrees == 90) {
                Core.rotate(bgr, bgr, Core.ROTATE_90_CLOCKWISE);
            } else if (rotationDegrees == 180) {
                Core.rotate(bgr, bgr, Core.ROTATE_180);
            } else if (rotationDegrees == 270) {
                Core.rotate(bgr, bgr, Core.ROTATE_90_COUNTERCLOCKWISE);
            }
            Imgproc.resize(bgr, fitted, new Size(outW, outH), 0, 0, Imgproc.INTER_NEAREST);
            // The fitted image goes to the top-left corner; for the 320×180 case rows 180..319
            // stay black.
            fitted.copyTo(scaled.submat(0, outH, 0, outW));
            // The original frame size after rotation is passed along with the fitted size, so
            // results can be mapped back to frame pixels.
            OcrSessionGate.submitFrame(scaled, rotatedWidth, rotatedHeight, outW, outH, frameId, sessionId, source);
        } catch (RuntimeException e) {
            // When scaling or submission throws, the scaled Mat and the source's frame are
            // released here, since the gate did not take them.
            scaled.release();
            source.release(frameId);
            throw e;
        } finally {
            // The two intermediate Mats are released on every path; only the scaled Mat is handed
            // on.
            bgr.release();
            fitted.release();
        }
    }

    /**
     * Every 2 s from LprRecognitionService: works out the frame rates since the last tick and
     * restarts a stream that failed or showed no frame since then.
     */
    static void serviceWatchdogTick() {
        final long now = SystemClock.elapsedRealtime();
        final HardwareFrameView view = textureView;
        final long shown = view == null ? 0L : view.getShownFrameCount();
        final long analysed = analysedFrameCount.get();
        // Frozen means a baseline exists, the stream is PLAYING and the view showed no new frame
        // since the last tick; a stream still connecting is never counted as frozen.
        final boolean stalled = lastTickAtMs > 0L && state == STATE_PLAYING && shown == lastTickShownFrames;
        if (lastTickAtMs > 0L && now > lastTickAtMs) {
            // Rates over the real elapsed time: 60 new frames over 2000 ms gives 60 × 1000 / 2000
            // = 30 fps.
            captureFps = (shown - lastTickShownFrames) * 1000.0 / (now - lastTickAtMs);
            analysisFps = (analysed - lastTickAnalysedFrames) * 1000.0 / (now - lastTickAtMs);
        }
        lastTickAtMs = now;
        lastTickShownFrames = shown;
        lastTickAnalysedFrames = analysed;
        // Restart only while play is requested; stop then start gives a new player and sets the
        // state back to CONNECTING.
        if (playRequested && (state == STATE_ERROR || stalled)) {
            stopPlayback();
            startPlayback();
        }
    }

    private static void startPlayback() {
        final Activity hostActivity = activity;
        // Guards make repeated calls harmless: it needs a requested play, an activity and a
        // surface, and does nothing while a player or decoder already exists.
        if (!playRequested || hostActivity == null || codecSurface == null || player != null || decoder != null) {
            return;
        }
        state = STATE_CONNECTING;
        if (useDirectDecoder) {
            // The direct decoder reports to CALLBACK itself, so no ExoPlayer listener is needed on
            // this path.
            decoder = new LowLatencyCameraDecoder(cameraUrl, codecSurface, CALLBACK);
            decoder.start();
            return;
        }
        final Context context = hostActivity.getApplicationContext();
        // The renderer factory returns a single video renderer, so this player decodes no audio or
        // text tracks.
        player = new ExoPlayer.Builder(context,
                (handler, videoListener, audioListener, textOutput, metadataOutput) -> new Renderer[] {
                    new LowLatencyVideoRenderer(context, MediaCodecAdapter.Factory.getDefault(context),
                            MediaCodecSelector.DEFAULT, false, handler, videoListener, true, "analysis")})
                // A live camera: playback starts once 100 ms are buffered.
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(500, 2_000, 100, 100).build())
                .build();
        // The listener forwards first frame, size and error to CALLBACK, the same entry points the
        // direct decoder uses.
        player.addListener(PLAYER_LISTENER);
        player.setVideoSurface(codecSurface);
        player.setMediaSource(new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(cameraUrl)));
        player.prepare();
        player.play();
    }

    private static void stopPlayback() {
        final LowLatencyCameraDecoder currentDecoder = decoder;
        // Both fields are cleared before tearing down, so startPlayback can build a new player
        // straight away and hasAnalysisInputInternal turns false.
        decoder = null;
        if (currentDecoder != null) {
            currentDecoder.stop();
        }
        final ExoPlayer currentPlayer = player;
        player = null;
        if (currentPlayer != null) {
            // ExoPlayer is used on the main thread only; the host may stop from its own thread.
            final Runnable release = () -> {
                currentPlayer.removeListener(PLAYER_LISTENER);
                currentPlayer.release();
            };
            final Activity hostActivity = activity;
            if (hostActivity != null) {
                hostActivity.runOnUiThread(release);
            } else {
                // With no activity left, the release runs on the calling thread.
                release.run();
            }
        }
    }

    // ---- ROI editing over the stream's view, and the live detections it draws ----

    static RegionEditView regionEditView;
    /** The engine's vehicle tracks of the RTSP session and their box centres, oldest first. */
    private static final IdentityHashMap<TrackState, ArrayList<Offset>> trails = new IdentityHashMap<>();
    /**
     * At most 30 centres are kept per track; the oldest is dropped first.
     */
    private static final int MAX_TRAIL = 30;

    /** Editing on: the saved points and shapes are copied into the edit lists. */
    public static boolean beginRoiEdit() {
        // Runs on the main thread and returns false when the editor view does not exist or the
        // call does not finish within 2 s.
        return onUiThread(() -> {
            final RegionEditView view = regionEditView;
            if (view == null) {
                return false;
            }
            view.clearAllShapes();
            // Walks every mode from MODE_MOTION to MODE_LOOP, relying on them being consecutive
            // integers.
            for (int mode = RegionEditView.MODE_MOTION; mode <= RegionEditView.MODE_LOOP; mode++) {
                final ArrayList<PointF> saved = savedRoiPoints(view, mode);
                RegionEditView.copyPoints(saved, view.pointsFor(mode));
                // The stored shape is clamped for the mode, and a shape counts as set only when
                // the saved points meet its minimum.
                view.editShapes[mode] = RegionEditView.clampShape(mode, RoiConfig.getInt(RegionEditView.shapeKey(mode)));
                view.shapeSet[mode] = RegionEditView.hasMinPoints(saved, view.editShapes[mode]);
            }
            view.enabled = true;
            view.dirty = false;
            // Editing is enabled but no region is chosen yet; setRoiEditMode picks one.
            view.editMode = RegionEditView.MODE_NONE;
            view.resetDrag();
            view.setClickable(true);
            view.statusText = "영역 편집 대기";
            view.invalidate();
            return true;
        });
    }

    public static void setRoiEditMode(int mode) {
        // The true or false result of these editor calls is dropped; a missing view or a 2 s
        // timeout goes unnoticed here.
        onUiThread(() -> withRoiEditor(view -> view.setEditMode(mode)));
    }

    public static void setRoiEditShape(int shape) {
        onUiThread(() -> withRoiEditor(view -> view.setEditShape(shape)));
    }

    public static void completeRoiShape() {
        onUiThread(() -> withRoiEditor(RegionEditView::completeShape));
    }

    public static void clearRoiRegion() {
        onUiThread(() -> withRoiEditor(RegionEditView::clearRegion));
    }

    public static void cancelRoiEdit() {
        onUiThread(() -> withRoiEditor(RegionEditView::cancelEdit));
    }

    public static String getRoiStatusText() {
        final RegionEditView view = regionEditView;
        return view == null ? "" : view.getStatusText();
    }

    /**
     * Writes every region and shape to Config/Roi.properties, then reads RoiConfig's values and the
     * view's saved points again; editing ends.
     */
    public static boolean saveRoiEdit() {
        return onUiThread(() -> {
            final RegionEditView view = regionEditView;
            if (view == null || !view.enabled) {
                return false;
            }
            // Starts from a copy of all current ROI values, so keys this editor does not touch are
            // written back unchanged.
            final HashMap<String, String> values = new HashMap<>(RoiConfig.values);
            for (int mode = RegionEditView.MODE_MOTION; mode <= RegionEditView.MODE_LOOP; mode++) {
                // roiKeys is indexed from zero while modes start at MODE_MOTION, hence mode - 1,
                // as in the reload below.
                RegionEditView.savePoints(values, RoiConfig.roiKeys[mode - 1], view.pointsFor(mode));
                values.put(RegionEditView.shapeKey(mode), String.valueOf(view.editShapes[mode]));
            }
            if (!RoiConfig.saveProperties(new File(RoiConfig.getConfigDir(), "Roi.properties"), values)) {
                view.statusText = "영역 설정을 저장하지 못했습니다.";
                // On a failed write the editor stays enabled with its edits, and only the status
                // text changes.
                return false;
            }
            // Clearing loaded makes load read the file again instead of keeping its earlier
            // values.
            RoiConfig.loaded = false;
            RoiConfig.load(view.appContext);
            for (int mode = RegionEditView.MODE_MOTION; mode <= RegionEditView.MODE_LOOP; mode++) {
                // The view's saved point lists are refilled from the reloaded keys, so the overlay
                // shows what was actually stored.
                RegionEditView.loadPoints(RoiConfig.roiKeys[mode - 1], savedRoiPoints(view, mode));
            }
            view.enabled = false;
            view.dirty = false;
            view.editMode = RegionEditView.MODE_NONE;
            view.clearAllShapes();
            view.resetDrag();
            view.setClickable(false);
            view.statusText = "영역 설정을 저장했습니다.";
            view.invalidate();
            return true;
        });
    }

    /** Whether a touch at the form's (x, y) lands on the ROI editor while it edits a region. */
    public static boolean isRemoteRoiTouchPoint(SurfaceView source, float x, float y) {
        final RegionEditView view = regionEditView;
        // A touch belongs to the editor only while it edits a chosen region and is on screen.
        if (source == null || view == null || !view.enabled
                || view.getEditMode() == RegionEditView.MODE_NONE || !view.isShown()) {
            return false;
        }
        final PointF point = toRoiView(source, view, x, y);
        // Inside means 0 <= x < width and 0 <= y < height in the editor's coordinates.
        return point.x >= 0f && point.y >= 0f && point.x < view.getWidth() && point.y < view.getHeight();
    }

    /** Sends a touch at the form's (x, y) to the ROI editor, in the editor's coordinates. */
    public static boolean dispatchRemoteRoiMotion(SurfaceView source, int action, float x, float y, long downTime) {
        final RegionEditView view = regionEditView;
        if (source == null || view == null) {
            return false;
        }
        final PointF point = toRoiView(source, view, x, y);
        // The caller's downTime is kept so the down, move and up events of one gesture share it.
        final MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point.x, point.y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            return view.dispatchTouchEvent(event);
        } finally {
            // The event is recycled after dispatch whether or not the editor handled it.
            event.recycle();
        }
    }

    /**
     * The engine's results of one analysed frame (frame pixels); those of the RTSP session become
     * LivePlayerListener.latestFrame. Called by the engine's worker while it holds its tracks.
     */
    public static void updateLiveDetections(long sessionId, List<TrackState> vehicles, List<Detection2> plates,
            List<TextTracker> plateTrackers, int width, int height) {
        // Results from any session other than the current one, or with no frame size, are dropped.
        if (sessionId != ocrSessionId || width <= 0 || height <= 0) {
            return;
        }
        final ArrayList<TextureViewListener> detections = new ArrayList<>();
        // Plates not yet matched to a vehicle; a plate leaves this list when a vehicle takes it.
        final ArrayList<Detection2> freePlates = new ArrayList<>(plates);
        // Trails of tracks the engine no longer reports are dropped.
        trails.keySet().retainAll(vehicles);
        for (TrackState vehicle : vehicles) {
            final TextureViewListener info = liveDetection(vehicle.roi, "vehicle", width, height);
            final ArrayList<Offset> trail = trails.computeIfAbsent(vehicle, key -> new ArrayList<>());
            // Centres are fractions of the frame: a box at x = 100 with width 200 in a 1000-pixel
            // frame gives cx = 0.2.
            final float cx = (vehicle.roi.x + vehicle.roi.width / 2f) / width;
            final float cy = (vehicle.roi.y + vehicle.roi.height / 2f) / height;
            // A point is marked reversed when its cy is smaller than the previous point's, meaning
            // the centre moved up; the first point of a trail never is.
            trail.add(new Offset(cx, cy, !trail.isEmpty() && cy < trail.get(trail.size() - 1).dy));
            if (trail.size() > MAX_TRAIL) {
                trail.remove(0);
            }
            info.trail.addAll(trail);
            // Each vehicle takes the first still-free plate whose centre lies inside its box, so
            // one plate goes to at most one vehicle and earlier vehicles in the list win.
            for (Detection2 plate : plates) {
                if (freePlates.contains(plate) && vehicle.roi.contains(new Point(
                        plate.bounds.x + plate.bounds.width / 2.0, plate.bounds.y + plate.bounds.height / 2.0))) {
                    freePlates.remove(plate);
                    setPlate(info, plate, plateTrackers, width, height);
                    if (!info.plateText.isEmpty()) {
                        // The track keeps its last read text; a plate with no text leaves the
                        // previous label in place.
                        vehicle.label = info.plateText;
                    }
                    break;
                }
            }
            info.label = vehicle.label;
            detections.add(info);
        }
        // Plates whose centre fell in no vehicle are drawn on their own, with their plate text as
        // label.
        for (Detection2 plate : freePlates) {
            final TextureViewListener info = liveDetection(plate.bounds, "plate", width, height);
            setPlate(info, plate, plateTrackers, width, height);
            info.label = info.plateText;
            detections.add(info);
        }
        // A new object replaces the latest frame rather than changing the old one, and the overlay
        // is told to redraw from this worker thread with postInvalidate.
        LivePlayerListener.latestFrame = new DecoderFrameListener(detections, SystemClock.elapsedRealtime());
        final RegionEditView view = regionEditView;
        if (view != null) {
            view.postInvalidate();
        }
    }

    private static TextureViewListener liveDetection(Rect box, String type, int width, int height) {
        final TextureViewListener info = new TextureViewListener();
        info.left = box.x / (float) width;
        info.top = box.y / (float) height;
        info.right = (box.x + box.width) / (float) width;
        info.bottom = (box.y + box.height) / (float) height;
        info.type = type;
        info.kind = "V-DETECT";
        // IN only when the box is strictly inside on every side; a box touching the edge, such as
        // x = 0, is OUT.
        info.status = box.x > 0 && box.y > 0 && box.x + box.width < width && box.y + box.height < height
                ? "IN" : "OUT";
        return info;
    }

    private static void setPlate(TextureViewListener info, Detection2 plate, List<TextTracker> plateTrackers,
            int width, int height) {
        final Rect box = plate.bounds;
        info.kind = "P-DETECT";
        info.plateX = box.x;
        info.plateY = box.y;
        info.plateW = box.width;
        info.plateH = box.height;
        info.plateLeft = box.x / (float) width;
        info.plateTop = box.y / (float) height;
        info.plateRight = (box.x + box.width) / (float) width;
        info.plateBottom = (box.y + box.height) / (float) height;
        // Corners in clockwise order from the top left, as fractions of the frame.
        info.polygon.add(new Offset(info.plateLeft, info.plateTop, false));
        info.polygon.add(new Offset(info.plateRight, info.plateTop, false));
        info.polygon.add(new Offset(info.plateRight, info.plateBottom, false));
        info.polygon.add(new Offset(info.plateLeft, info.plateBottom, false));
        info.plateScore = plate.confidence;
        // Text comes from a tracker whose last box equals this plate's box exactly; when several
        // match, the last in the list wins, and with none the text stays empty.
        for (TextTracker tracker : plateTrackers) {
            if (box.equals(tracker.lastInfo1)) {
                info.plateText = tracker.displayText;
            }
        }
    }

    private static ArrayList<PointF> savedRoiPoints(RegionEditView view, int mode) {
        switch (mode) {
            case RegionEditView.MODE_RECOGNITION:
                return view.recognitionPoints;
            case RegionEditView.MODE_MASK:
                return view.maskPoints;
            case RegionEditView.MODE_NO_READ:
                return view.noReadPoints;
            case RegionEditView.MODE_LOOP:
                return view.loopPoints;
            default:
                // MODE_MOTION and any mode not listed above map to the motion points.
                return view.motionPoints;
        }
    }

    private static PointF toRoiView(View source, View view, float x, float y) {
        final int[] from = new int[2];
        final int[] to = new int[2];
        source.getLocationInWindow(from);
        view.getLocationInWindow(to);
        // Shifts the point by the difference of the two views' window positions: a source at (0,
        // 0) and an editor at (100, 50) turn (130, 70) into (30, 20).
        return new PointF(x + from[0] - to[0], y + from[1] - to[1]);
    }

    private static boolean withRoiEditor(Consumer<RegionEditView> call) {
        final RegionEditView view = regionEditView;
        if (view == null) {
            return false;
        }
        call.accept(view);
        return true;
    }

    /** Runs the call on the main thread (inline when already there) and waits up to 2 s for its answer. */
    private static boolean onUiThread(BooleanSupplier call) {
        final Activity hostActivity = activity;
        if (hostActivity == null) {
            return false;
        }
        // On the main thread the call runs inline, because waiting on a task queued to that same
        // thread would block until the timeout.
        if (hostActivity.getMainLooper().isCurrentThread()) {
            return call.getAsBoolean();
        }
        final FutureTask<Boolean> task = new FutureTask<>(call::getAsBoolean);
        hostActivity.runOnUiThread(task);
        try {
            // After a timeout the task still runs later on the main thread, while the caller has
            // already received false.
            return task.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    @Override
    public void onFirstFrameRendered() {
        // Only a connecting stream moves to playing, so a later first frame does not hide an error
        // that is already set.
        if (state == STATE_CONNECTING) {
            state = STATE_PLAYING;
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Override
    public void onError(String message) {
        lastError = message;
        // The error state is what the watchdog looks for to restart the stream while play is
        // requested.
        state = STATE_ERROR;
    }
}
