package com.dravetra.gtlpr;

import app.daynight.HardwareFrameView;
import app.daynight.OcrSessionGate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Surface;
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

import java.util.concurrent.atomic.AtomicLong;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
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

    static volatile int state = STATE_IDLE;
    static volatile String lastError = "";
    static volatile long ocrSessionId = 0L;
    static HardwareFrameView textureView;

    private static final RtspPlayerBridge CALLBACK = new RtspPlayerBridge();
    private static final RtspPlayerFacade FACADE = new RtspPlayerFacade();
    private static final AtomicLong analysedFrameCount = new AtomicLong(0L);

    private static Activity activity;
    private static Surface codecSurface;
    private static String cameraUrl = "";
    private static boolean useDirectDecoder;
    private static volatile boolean playRequested;
    private static ExoPlayer player;
    private static LowLatencyCameraDecoder decoder;
    private static volatile int videoWidth;
    private static volatile int videoHeight;
    private static volatile double captureFps;
    private static volatile double analysisFps;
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
            CALLBACK.onError("RTSP 재생 실패: " + (cause != null ? cause : error.getErrorCodeName()));
        }
    };

    private RtspPlayerBridge() {}

    /** Puts the (hidden) video view on the form; start shows it. */
    public static boolean initialize(Activity hostActivity) {
        if (hostActivity == null) {
            lastError = "Activity가 없습니다";
            return false;
        }
        activity = hostActivity;
        hostActivity.runOnUiThread(() -> {
            if (textureView != null) {
                return;
            }
            final ViewGroup contentView = hostActivity.findViewById(android.R.id.content);
            textureView = new HardwareFrameView(hostActivity, FACADE);
            textureView.setElevation(12.0f);
            textureView.setVisibility(View.INVISIBLE);
            contentView.addView(textureView, new FrameLayout.LayoutParams(1, 1));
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
            final FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
            layoutParams.leftMargin = Math.max(0, x);
            layoutParams.topMargin = Math.max(0, y);
            textureView.setLayoutParams(layoutParams);
            textureView.bringToFront();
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
        ocrSessionId = OcrSessionGate.createSession(hostActivity);
        hostActivity.startService(new Intent(hostActivity, LprRecognitionService.class));
        hostActivity.runOnUiThread(() -> {
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
                textureView.bringToFront();
            }
            startPlayback();
        });
        return true;
    }

    public static void stop() {
        playRequested = false;
        stopPlayback();
        final long sessionId = ocrSessionId;
        ocrSessionId = 0L;
        if (sessionId > 0L) {
            OcrSessionGate.releaseSession(sessionId);
        }
        final Activity hostActivity = activity;
        if (hostActivity != null) {
            hostActivity.stopService(new Intent(hostActivity, LprRecognitionService.class));
            hostActivity.runOnUiThread(() -> {
                if (textureView != null) {
                    textureView.setVisibility(View.INVISIBLE);
                }
            });
        }
        captureFps = 0d;
        analysisFps = 0d;
        state = STATE_IDLE;
    }

    public static void shutdown() {
        stop();
        final Activity hostActivity = activity;
        if (hostActivity != null) {
            hostActivity.runOnUiThread(() -> {
                if (textureView != null && textureView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) textureView.getParent()).removeView(textureView);
                }
                textureView = null;
                codecSurface = null;
            });
        }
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
        return textureView != null && codecSurface != null && (player != null || decoder != null);
    }

    /** The view's surface came (or went, as null): playback starts on it, or stops. */
    static void attachCodecSurface(HardwareFrameView view, Surface surface) {
        if (view != textureView) {
            return;
        }
        if (surface == null) {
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
        final long frameId = baseFrameId + sampledBatchSize;
        analysedFrameCount.incrementAndGet();
        final int r = ((rotation % 360) + 360) % 360;
        final boolean swap = r == 90 || r == 270;
        final int rotatedWidth = swap ? height : width;
        final int rotatedHeight = swap ? width : height;
        final double scale = Math.min(320.0 / rotatedWidth, 320.0 / rotatedHeight);
        final int outW = Math.max(1, Math.min(320, (int) Math.round(rotatedWidth * scale)));
        final int outH = Math.max(1, Math.min(320, (int) Math.round(rotatedHeight * scale)));
        final Mat bgr = new Mat();
        final Mat fitted = new Mat();
        final Mat scaled = Mat.zeros(320, 320, CvType.CV_8UC3);
        try {
            Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
            if (r == 90) {
                Core.rotate(bgr, bgr, Core.ROTATE_90_CLOCKWISE);
            } else if (r == 180) {
                Core.rotate(bgr, bgr, Core.ROTATE_180);
            } else if (r == 270) {
                Core.rotate(bgr, bgr, Core.ROTATE_90_COUNTERCLOCKWISE);
            }
            Imgproc.resize(bgr, fitted, new Size(outW, outH), 0, 0, Imgproc.INTER_NEAREST);
            fitted.copyTo(scaled.submat(0, outH, 0, outW));
            OcrSessionGate.submitFrame(scaled, rotatedWidth, rotatedHeight, outW, outH, frameId, sessionId, source);
        } catch (RuntimeException e) {
            scaled.release();
            source.release(frameId);
            throw e;
        } finally {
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
        final boolean stalled = lastTickAtMs > 0L && state == STATE_PLAYING && shown == lastTickShownFrames;
        if (lastTickAtMs > 0L && now > lastTickAtMs) {
            captureFps = (shown - lastTickShownFrames) * 1000.0 / (now - lastTickAtMs);
            analysisFps = (analysed - lastTickAnalysedFrames) * 1000.0 / (now - lastTickAtMs);
        }
        lastTickAtMs = now;
        lastTickShownFrames = shown;
        lastTickAnalysedFrames = analysed;
        if (playRequested && (state == STATE_ERROR || stalled)) {
            stopPlayback();
            startPlayback();
        }
    }

    private static void startPlayback() {
        final Activity hostActivity = activity;
        if (!playRequested || hostActivity == null || codecSurface == null || player != null || decoder != null) {
            return;
        }
        state = STATE_CONNECTING;
        if (useDirectDecoder) {
            decoder = new LowLatencyCameraDecoder(cameraUrl, codecSurface, CALLBACK);
            decoder.start();
            return;
        }
        final Context context = hostActivity.getApplicationContext();
        player = new ExoPlayer.Builder(context,
                (handler, videoListener, audioListener, textOutput, metadataOutput) -> new Renderer[] {
                    new LowLatencyVideoRenderer(context, MediaCodecAdapter.Factory.getDefault(context),
                            MediaCodecSelector.DEFAULT, false, handler, videoListener, true, "analysis")})
                // A live camera: playback starts once 100 ms are buffered.
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(500, 2_000, 100, 100).build())
                .build();
        player.addListener(PLAYER_LISTENER);
        player.setVideoSurface(codecSurface);
        player.setMediaSource(new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(cameraUrl)));
        player.prepare();
        player.play();
    }

    private static void stopPlayback() {
        final LowLatencyCameraDecoder currentDecoder = decoder;
        decoder = null;
        if (currentDecoder != null) {
            currentDecoder.stop();
        }
        final ExoPlayer currentPlayer = player;
        player = null;
        if (currentPlayer != null) {
            currentPlayer.removeListener(PLAYER_LISTENER);
            currentPlayer.release();
        }
    }

    @Override
    public void onFirstFrameRendered() {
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
        state = STATE_ERROR;
    }
}
