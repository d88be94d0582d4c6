/*
 * Runs a camera2 back-camera pipeline for the host activity. A TextureView preview and a
 * FocusOverlayView are added to the activity's content FrameLayout, and one repeating preview
 * request feeds both the preview surface and a YUV ImageReader; each analysis frame is cropped,
 * converted to NV21, screened for blank content and handed to DayNightDetector and OcrSessionGate.
 * All state is static: cameraLock guards the device, session, request builder and autofocus
 * fields, and a single HandlerThread runs opening, session setup, frame callbacks, focus changes
 * and recovery. Callers go initialize, setBounds, startCamera, then stopCamera or shutdown, and
 * every deferred reopen checks startRequested so a stop cancels it. Taps and detection boxes
 * become sensor-space autofocus regions ranked by priority and hold time, while a timed health
 * check and a resolution fallback list close and reopen the camera when analysis stalls or stream
 * creation fails.
 */
package com.dravetra.gtlpr;

import app.daynight.DayNightDetector;
import app.daynight.FocusOverlayView;
import app.daynight.FrameResult;
import app.daynight.OcrSessionGate;
import app.daynight.ScaledImage;
import app.daynight.YuvFrame;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.opencv.core.Mat;

/**
 * 카메라/OCR 브리지 역할을 한다.
 * 카메라 분석 프레임을 OcrSessionGate에 제출하고 결과를 UI에 전달한다.
 */
public final class PhoneCameraBridge {
    private static final String TAG = "PhoneCameraBridge";

    /**
     * Bounds for the analysis-size candidates, tried largest first: chooseAnalysisSizes picks one
     * size under each pair, and activateLowerAnalysisResolution steps from the 1920x1080 choice
     * toward the 960x540 one when a capture stream cannot be created.
     */
    private static final int LOW_ANALYSIS_WIDTH = 960;
    private static final int LOW_ANALYSIS_HEIGHT = 540;
    private static final int SAFE_ANALYSIS_WIDTH = 1280;
    private static final int SAFE_ANALYSIS_HEIGHT = 720;
    private static final int MAX_ANALYSIS_WIDTH = 1920;
    private static final int MAX_ANALYSIS_HEIGHT = 1080;
    /**
     * Longest time a caller blocks for posted work, both in runOnUiThreadAndWait and in
     * closeCameraInternal; once it elapses the caller continues even though the posted work may
     * still run afterwards.
     */
    private static final long UI_WAIT_MS = 2500L;
    /**
     * SharedPreferences file and keys holding the shutter level and vehicle score, so both survive
     * restarts; initialize reads them and the two setters write them back with apply().
     */
    private static final String CAMERA_PREFERENCES = "gtlpr_camera";
    private static final String SHUTTER_LEVEL_KEY = "shutter_level";
    /**
     * Shutter levels run from 0 to 3; updatePreferredExposureCompensation turns each level into
     * minus one third EV, so level 3 asks for about -1 EV when the device range allows it.
     */
    private static final int MIN_SHUTTER_LEVEL = 0;
    private static final int MAX_SHUTTER_LEVEL = 3;
    private static final int DEFAULT_SHUTTER_LEVEL = 1;
    /**
     * Only 65, 75 and 85 survive normalizeVehicleDetectionScore; any other stored or requested
     * value falls back to this default unless it is 60, 70 or 80.
     */
    private static final int DEFAULT_VEHICLE_DETECTION_SCORE = 75;
    private static final String VEHICLE_DETECTION_SCORE_KEY = "vehicle_detection_score";
    static final float PREVIEW_CORNER_RADIUS_DP = 8.0f;
    /**
     * Minimum spacing between full autofocus restarts in restartAutomaticFocusLocked; a restart
     * asked for sooner only resubmits the repeating request.
     */
    static final long AF_RETRY_INTERVAL_MS = 900L;
    static final long AF_UNFOCUSED_RETRY_DELAY_MS = 450L;
    static final long AF_SCANNING_RETRY_DELAY_MS = 1200L;
    /**
     * Time a tap or restart-driven single AUTO focus keeps control before finishSingleAutofocus
     * cancels it and returns to the selected mode.
     */
    private static final long AF_SINGLE_FOCUS_HOLD_MS = 1100L;
    /**
     * Throttle between queued focus-region updates of equal or lower priority, and also the hold
     * time given to a vehicle target.
     */
    private static final long AF_TARGET_UPDATE_INTERVAL_MS = 280L;
    /**
     * Hold time for a plate target at priority 2; while it lasts, vehicle targets at priority 1
     * are dropped.
     */
    private static final long AF_PLATE_TARGET_HOLD_MS = 900L;
    /**
     * Hold time for a tap at priority 3; while manualFocusTargetUntil lies in the future,
     * automatic targets and the default-region restore are both ignored.
     */
    private static final long AF_TOUCH_TARGET_HOLD_MS = 3500L;
    /**
     * restoreDefaultFocusTarget waits until no automatic target has been reported for this long
     * before moving focus back to the default region.
     */
    static final long AF_TARGET_STALE_MS = 1500L;

    public static final int NO_FLAGS = 0;
    /** 분석/미리보기 파이프라인이 결과를 내지 못할 때 사용하는 자동 복구 검사 주기 */
    private static final long ANALYSIS_HEALTH_CHECK_MS = 8_000L;
    /**
     * Number of back-to-back automatic pipeline restarts allowed without a new OCR result;
     * checkAnalysisHealth resets the count at the first check that sees a new result, and
     * startCamera resets it too.
     */
    private static final int MAX_ANALYSIS_AUTO_RECOVERY_COUNT = 2;

    /**
     * Guards the camera device, capture session, request builder, open flag and the autofocus
     * fields; methods whose names end in Locked expect the caller to hold it already.
     */
    static final Object cameraLock = new Object();
    /**
     * Set while onImageAvailable converts a frame, so a frame that arrives during that work is
     * dropped instead of queued.
     */
    private static final AtomicBoolean analysisBusy = new AtomicBoolean(false);
    /**
     * Source of frame ids for YuvFrame and OcrSessionGate; it is never reset, so ids keep rising
     * across restarts.
     */
    private static final AtomicLong frameCounter = new AtomicLong(0L);
    /**
     * Frames handed to OcrSessionGate since the last start or restart; checkAnalysisHealth
     * compares it with a baseline to tell frames not being submitted from submitted frames giving
     * no result.
     */
    private static final AtomicLong submittedAnalysisFrameCounter = new AtomicLong(0L);
    /**
     * Reset by startCamera and read by the health check to see whether the preview itself is still
     * producing frames.
     */
    static final AtomicLong previewFrameCounter = new AtomicLong(0L);

    /**
     * True from startCamera until stopCamera; queued reopens and the health check test it, so a
     * stop made while a reopen is queued leaves the camera closed.
     */
    static volatile boolean startRequested = false;
    /**
     * Set while a close-and-reopen is queued on the camera thread so restartAnalysisPipeline and
     * activateLowerAnalysisResolution refuse to stack a second one; cleared in a finally block
     * even when closing throws.
     */
    private static boolean compatibilityRestartPending = false;
    /**
     * Index into analysisSizeCandidates; startCamera sets it back to 0,
     * activateLowerAnalysisResolution only raises it, and selectBackCamera keeps it within the new
     * list on reopen.
     */
    private static int analysisSizeFallbackIndex = 0;
    /**
     * Bumped by start, stop and each new monitor; a pending health check whose generation no
     * longer matches simply returns, which cancels it.
     */
    private static volatile long analysisHealthGeneration = 0L;
    private static volatile int analysisAutoRecoveryCount = 0;

    /** OCR 세션 ID */
    private static long ocrSessionId = 0L;

    /**
     * Host activity set by initialize and cleared last in shutdown; many methods return early
     * while it is null.
     */
    static Activity activity;
    private static FrameLayout contentRoot;
    /**
     * Preview view and overlay are created once, reused by later initialize calls, and removed and
     * nulled only in shutdown; posted UI lambdas recheck these fields so work meant for a removed
     * view is skipped.
     */
    static TextureView textureView;
    static FocusOverlayView detectionOverlayView;

    /**
     * cameraHandler runs on cameraThread; both are created together by startCameraThread and
     * cleared together under cameraLock by stopCameraThread, so a null handler means no camera
     * work can be posted.
     */
    private static HandlerThread cameraThread;
    static Handler cameraHandler;
    /**
     * Device, session, reader and request builder belong to one open camera; closeCameraResources
     * swaps them to null under the lock and closes them afterwards.
     */
    static CameraDevice cameraDevice;
    static CameraCaptureSession captureSession;
    private static ImageReader imageReader;
    private static CaptureRequest.Builder previewRequestBuilder;

    /**
     * Chosen by selectBackCamera for the current camera: previewSize sizes the SurfaceTexture
     * buffer and the preview transform, analysisSize sizes the ImageReader, and the candidates
     * list is the fallback order.
     */
    private static Size previewSize;
    private static List<Size> analysisSizeCandidates = new ArrayList<>();
    private static Size analysisSize;
    private static String cameraId = "";
    /**
     * The default of 90 is used when the camera reports no orientation; the value feeds the
     * analysis rotation, the preview transform and tap mapping.
     */
    private static int sensorOrientation = 90;
    /**
     * flashAvailable comes from the selected camera; torchEnabled mirrors the last accepted
     * setTorch call and is cleared whenever the camera closes.
     */
    private static boolean flashAvailable = false;
    private static boolean torchEnabled = false;

    /**
     * Set while an open is in flight so repeated openCameraInternal calls do not open the device
     * twice; cleared on failure and by closeCameraResources.
     */
    static boolean openingCamera = false;

    /** 자동초점에 필요한 센서, 영역, 모드 설정값 */
    private static Rect sensorActiveArray;
    /**
     * Zero disables focus regions entirely: createFocusRegionFromSensorNormalized then returns
     * null and applyAutofocusCaptureSettings skips CONTROL_AF_REGIONS.
     */
    private static int maximumAfRegions = 0;
    /**
     * Continuous or AUTO mode picked from the camera's list; CONTROL_AF_MODE_OFF makes tap and
     * automatic targets return immediately.
     */
    static int selectedAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
    /**
     * Current sensor-space focus region, replaced by focus targets and by the default region; null
     * when the camera supports no regions.
     */
    private static MeteringRectangle autofocusRegion;
    /**
     * Priority of the region in force: 0 default, 1 vehicle, 2 plate, 3 tap; together with
     * focusTargetPriorityUntil it lets a higher-priority target block lower ones until its hold
     * expires.
     */
    static int focusTargetPriority = 0;
    static long focusTargetPriorityUntil = 0L;
    /**
     * lastAutomaticFocusTargetAt records every automatic target report, even dropped ones, while
     * lastFocusRegionUpdateAt records each accepted queueing and drives the update throttle.
     */
    static long lastAutomaticFocusTargetAt = 0L;
    private static long lastFocusRegionUpdateAt = 0L;
    /**
     * Time of the last full AF restart; zero means none yet, which lets the first restart through
     * the retry spacing.
     */
    static long lastAfRestartAt = 0L;
    static long afUnfocusedSince = 0L;
    static long afScanningSince = 0L;
    static int lastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    static boolean afRestartPending = false;
    /**
     * singleAutofocusAvailable tells whether AUTO mode exists; singleAutofocusActive marks a
     * running single focus, and the generation counter lets a newer focus, a close or a camera
     * change cancel the pending finishSingleAutofocus.
     */
    private static boolean singleAutofocusAvailable = false;
    static boolean singleAutofocusActive = false;
    private static long singleAutofocusGeneration = 0L;
    static boolean defaultFocusRestorePending = false;
    /**
     * Until this time a tap owns focus; requestTouchFocus sets it to now plus
     * AF_TOUCH_TARGET_HOLD_MS.
     */
    static long manualFocusTargetUntil = 0L;

    private static DisplayManager displayManager;
    private static boolean lifecycleCallbacksRegistered = false;

    /**
     * Preview 모션 우선 설정값
     */
    private static Range<Integer> preferredFpsRange = null;
    /**
     * Motion settings derived from the camera's characteristics in configureMotionPriorityOptions
     * and written into each preview request by applyMotionPriorityCaptureSettings.
     */
    private static int preferredVideoStabilizationMode = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
    private static Range<Integer> exposureCompensationRange = null;
    private static Rational exposureCompensationStep = null;
    /**
     * Compensation in device steps, recomputed from the shutter level; it is only written into
     * requests when the device reports a compensation range.
     */
    private static int preferredExposureCompensation = 0;
    private static volatile int shutterSpeedLevel = DEFAULT_SHUTTER_LEVEL;
    private static volatile int vehicleDetectionScorePercent = DEFAULT_VEHICLE_DETECTION_SCORE;
    private static volatile boolean showVehicleObjectValue = false;
    /**
     * Rotation, display and view size seen by the last configureTransform; -1 makes the first call
     * clear old detection results, and later calls clear them only when one of these changes.
     */
    private static int lastPreviewDisplayRotation = -1;
    private static int lastPreviewDisplayId = -1;
    private static int lastPreviewViewWidth = -1;
    private static int lastPreviewViewHeight = -1;

    /**
     * Human-readable state written from several threads; getStatus adds an OCR readiness suffix to
     * it.
     */
    volatile static String cameraStatus = "초기화 대기";

    /**
     * Single shared instances, so registering and unregistering always refer to the same object.
     */
    private static final DisplayManager.DisplayListener displayRotationListener = new PreviewDisplayListener();
    private static final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks =
            new PhoneCameraLifecycleCallbacks();
    /**
     * Passed to every trigger capture and to the repeating request, so it sees results from both.
     */
    private static final CameraCaptureSession.CaptureCallback cameraCaptureCallback = new AutoFocusCaptureCallback();

    /**
     * No instances: all state is static and shared by every caller in the process.
     */
    private PhoneCameraBridge() {}

    /**
     * Binds the bridge to an activity: reads the stored shutter level and score, pushes the score
     * into OcrSessionGate, starts its workers and opens a new OCR session, then builds or reuses
     * the preview and overlay views on the UI thread and waits for that work. Returns false
     * without an activity or when the UI work does not finish within UI_WAIT_MS; a missing content
     * FrameLayout only changes cameraStatus.
     */
    public static boolean initialize(Activity hostActivity) {
        if (hostActivity == null) {
            cameraStatus = "Activity가 없습니다";
            return false;
        }

        activity = hostActivity;
        registerDisplayRotationListener(hostActivity);
        SharedPreferences preferences = hostActivity.getSharedPreferences(CAMERA_PREFERENCES, Activity.MODE_PRIVATE);
        shutterSpeedLevel = clampShutterSpeedLevel(preferences.getInt(SHUTTER_LEVEL_KEY, DEFAULT_SHUTTER_LEVEL));
        vehicleDetectionScorePercent = normalizeVehicleDetectionScore(preferences.getInt(VEHICLE_DETECTION_SCORE_KEY,
                DEFAULT_VEHICLE_DETECTION_SCORE));
        final int scorePercent = vehicleDetectionScorePercent;
        // Uses the same class lock as setVehicleDetectionScorePercent. A changed score resets the
        // gate's result count, vehicle tracks, plate candidates and pending work, so results
        // counted under the old score are discarded; an unchanged score keeps all of that.
        synchronized (OcrSessionGate.class) {
            int score = Math.max(1, Math.min(100, scorePercent));
            if (OcrSessionGate.vehicleDetectionScore != score) {
                OcrSessionGate.vehicleDetectionScore = score;
                OcrSessionGate.resultCount = 0L;
                OcrSessionGate.resetVehicleTracks();
                OcrSessionGate.resetPlateCandidates();
                OcrSessionGate.clearPendingWork(true, true);
            }
        }
        OcrSessionGate.configured = true;
        OcrSessionGate.startWorkers();
        // Clears the gate's timing marks so waits measured before this initialize do not carry
        // over.
        OcrSessionGate.pendingSinceMs = 0L;
        OcrSessionGate.retrySinceMs = 0L;
        OcrSessionGate.lastEventMs = 0L;
        // Lifecycle callbacks are registered once and removed in shutdown; the flag prevents
        // duplicates when initialize is called again.
        if (!lifecycleCallbacksRegistered) {
            hostActivity.getApplication().registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
            lifecycleCallbacksRegistered = true;
        }
        // A new OCR session per initialize; onImageAvailable drops frames unless this id is
        // positive and still active.
        ocrSessionId = OcrSessionGate.createSession(hostActivity);

        return runOnUiThreadAndWait(() -> {
            ViewGroup contentView = hostActivity.findViewById(android.R.id.content);
            if (!(contentView instanceof FrameLayout)) {
                cameraStatus = "Android content view를 찾을 수 없습니다";
                return;
            }
            contentRoot = (FrameLayout) contentView;

            // Created only on the first call; later calls reuse the existing view and its
            // listeners.
            if (textureView == null) {
                textureView = new TextureView(hostActivity);
                textureView.setOpaque(true);
                textureView.setAlpha(1.0f);
                textureView.setElevation(12.0f);
                applyRoundedPreviewClip(textureView);
                textureView.setSurfaceTextureListener(surfaceTextureListener);
                // Consumes every touch; only ACTION_UP triggers a focus request, with coordinates
                // relative to the view.
                textureView.setOnTouchListener((view, event) -> {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        requestTouchFocus(event.getX(), event.getY(), view.getWidth(), view.getHeight());
                    }
                    return true;
                });

                // Starts at 1x1 at the origin; setBounds gives the real size and position.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1, 1);
                layoutParams.leftMargin = 0;
                layoutParams.topMargin = 0;
                contentRoot.addView(textureView, layoutParams);
            }

            if (detectionOverlayView == null) {
                // The overlay forwards its own taps to requestTouchFocus and its shutter control
                // to setShutterSpeedLevel.
                detectionOverlayView = new FocusOverlayView(
                        hostActivity,
                        PhoneCameraBridge::requestTouchFocus,
                        PhoneCameraBridge::setShutterSpeedLevel);
                // Copies the current shutter level and value-display flag into the new overlay so
                // it matches state set before it existed.
                int level = Math.max(MIN_SHUTTER_LEVEL, Math.min(MAX_SHUTTER_LEVEL, shutterSpeedLevel));
                if (detectionOverlayView.speedLevel != level) {
                    detectionOverlayView.speedLevel = level;
                    detectionOverlayView.invalidate();
                }
                boolean showValue = showVehicleObjectValue;
                if (detectionOverlayView.showPercent != showValue) {
                    detectionOverlayView.showPercent = showValue;
                    detectionOverlayView.invalidate();
                }
                // Elevation 13 against the preview's 12 keeps the overlay drawn above the preview.
                detectionOverlayView.setElevation(13.0f);
                applyRoundedPreviewClip(detectionOverlayView);
                detectionOverlayView.setVisibility(View.INVISIBLE);

                FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(1, 1);
                overlayParams.leftMargin = 0;
                overlayParams.topMargin = 0;
                contentRoot.addView(detectionOverlayView, overlayParams);
            }

            // Bringing the preview forward first and then the overlay keeps the overlay on top;
            // both stay hidden until startCamera.
            textureView.bringToFront();
            detectionOverlayView.bringToFront();
            textureView.setVisibility(View.INVISIBLE);
            detectionOverlayView.setVisibility(View.INVISIBLE);
            cameraStatus = "카메라 준비";
        });
    }

    /**
     * Positions preview and overlay at the same rectangle on the UI thread without waiting. Width
     * and height below 1 become 1 and negative offsets become 0, so a call with (-10, 20, 0, 300)
     * yields a 1x300 view at (0, 20). Ends with configureTransform so the preview matrix matches
     * the new size.
     */
    public static void setBounds(int x, int y, int width, int height) {
        final Activity hostActivity = activity;
        if (hostActivity == null) {
            return;
        }
        final int safeWidth = Math.max(1, width);
        final int safeHeight = Math.max(1, height);
        hostActivity.runOnUiThread(() -> {
            if (textureView == null) {
                return;
            }
            FrameLayout.LayoutParams layoutParams;
            // Reuses the existing FrameLayout params when present; otherwise new ones are made.
            if (textureView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            } else {
                layoutParams = new FrameLayout.LayoutParams(safeWidth, safeHeight);
            }
            layoutParams.width = safeWidth;
            layoutParams.height = safeHeight;
            layoutParams.leftMargin = Math.max(0, x);
            layoutParams.topMargin = Math.max(0, y);
            textureView.setLayoutParams(layoutParams);
            // Elevation and bringToFront are reapplied on every call so views the host added since
            // initialize do not cover the preview.
            textureView.setElevation(12.0f);
            textureView.invalidateOutline();
            textureView.bringToFront();
            textureView.requestLayout();
            textureView.invalidate();

            if (detectionOverlayView != null) {
                FrameLayout.LayoutParams overlayParams;
                if (detectionOverlayView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    overlayParams = (FrameLayout.LayoutParams) detectionOverlayView.getLayoutParams();
                } else {
                    overlayParams = new FrameLayout.LayoutParams(safeWidth, safeHeight);
                }
                overlayParams.width = safeWidth;
                overlayParams.height = safeHeight;
                overlayParams.leftMargin = Math.max(0, x);
                overlayParams.topMargin = Math.max(0, y);
                detectionOverlayView.setLayoutParams(overlayParams);
                detectionOverlayView.setElevation(13.0f);
                detectionOverlayView.invalidateOutline();
                detectionOverlayView.bringToFront();
                detectionOverlayView.requestLayout();
                detectionOverlayView.invalidate();
            }
            configureTransform(safeWidth, safeHeight);
        });
    }

    /**
     * Asks the camera to start: checks initialization and CAMERA permission, resets recovery
     * counters, starts the camera thread, then shows the views on the UI thread and opens the
     * camera there if the preview surface already exists. A true result means the request was
     * accepted, not that the camera opened; opening continues asynchronously through the device
     * state callback.
     */
    public static boolean startCamera() {
        final Activity hostActivity = activity;
        if (hostActivity == null || textureView == null) {
            cameraStatus = "카메라가 초기화되지 않았습니다";
            return false;
        }
        if (hostActivity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            cameraStatus = "카메라 권한이 필요합니다";
            return false;
        }

        // startRequested must be true before any open is posted, since openCameraInternal returns
        // early otherwise.
        startRequested = true;
        compatibilityRestartPending = false;
        analysisSizeFallbackIndex = 0;
        submittedAnalysisFrameCounter.set(0L);
        analysisAutoRecoveryCount = 0;
        // Invalidates health checks left over from the previous run.
        analysisHealthGeneration++;
        previewFrameCounter.set(0L);
        startCameraThread();

        hostActivity.runOnUiThread(() -> {
            if (textureView == null) {
                return;
            }
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(1.0f);
            textureView.setElevation(12.0f);
            textureView.bringToFront();
            textureView.requestLayout();
            textureView.invalidate();
            if (detectionOverlayView != null) {
                detectionOverlayView.setVisibility(View.VISIBLE);
                detectionOverlayView.bringToFront();
                detectionOverlayView.requestLayout();
                detectionOverlayView.invalidate();
            }
            // With no surface yet, opening waits for a later openCameraInternal call.
            if (textureView.isAvailable()) {
                openCameraInternal();
            }
        });
        cameraStatus = "카메라 연결 중";
        return true;
    }

    /**
     * Closes the camera, swaps the OCR session for a fresh one and reopens, all in one task posted
     * to the camera thread. Returns early if the camera was stopped, a restart is already pending,
     * or there is no handler or activity.
     */
    private static void restartAnalysisPipeline(String reason) {
        final Handler handler = cameraHandler;
        final Activity hostActivity = activity;
        synchronized (cameraLock) {
            if (!startRequested || compatibilityRestartPending || handler == null || hostActivity == null) {
                return;
            }
            compatibilityRestartPending = true;
        }
        cameraStatus = "카메라 분석 자동 복구 중";
        handler.post(() -> {
            // The old id is captured first so the released session is the one in use before the
            // swap.
            final long previousSessionId = ocrSessionId;
            try {
                closeCameraResources();
                OcrSessionGate.releaseSession(previousSessionId);
                ocrSessionId = OcrSessionGate.createSession(hostActivity);
                submittedAnalysisFrameCounter.set(0L);
            } finally {
                synchronized (cameraLock) {
                    compatibilityRestartPending = false;
                }
            }
            // Rechecked after closing: a stopCamera during the close leaves the camera shut.
            if (startRequested) {
                openCameraInternal();
            }
        });
    }

    /**
     * Idempotent: an existing thread is kept, so repeated startCamera calls share one thread and
     * handler.
     */
    static void startCameraThread() {
        synchronized (cameraLock) {
            if (cameraThread != null) {
                return;
            }
            cameraThread = new HandlerThread("GTLprPhoneCamera");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
        }
    }

    /**
     * 실행 중인 Camera HandlerThread를 종료합니다.
     */
    private static void stopCameraThread() {
        // Fields are cleared under the lock first so new posts see no handler; quitSafely then
        // lets messages already due run before the looper ends, and the join waits up to 1.5 s for
        // the thread.
        final HandlerThread threadToStop;
        synchronized (cameraLock) {
            threadToStop = cameraThread;
            cameraThread = null;
            cameraHandler = null;
        }
        if (threadToStop != null) {
            threadToStop.quitSafely();
            try {
                threadToStop.join(1500L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Stops in a fixed order: startRequested is cleared so queued reopens do nothing, the camera
     * is closed on its own thread, the overlay is wiped and hidden on the UI thread, and only then
     * is the thread stopped, because closeCameraInternal needs the handler to post its close.
     */
    public static void stopCamera() {
        startRequested = false;
        analysisHealthGeneration++;
        closeCameraInternal();
        Activity hostActivity = activity;
        if (hostActivity != null) {
            hostActivity.runOnUiThread(() -> {
                if (textureView != null) {
                    textureView.setVisibility(View.INVISIBLE);
                }
                final FocusOverlayView overlay = detectionOverlayView;
                if (overlay != null) {
                    overlay.removeCallbacks(overlay.expireRunnable);
                    // An empty FrameResult and zero frame size leave nothing to draw; the same
                    // reset appears in shutdown, clearDetectionOverlay and configureTransform.
                    overlay.lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
                    overlay.trackedBoxes.clear();
                    overlay.secondaryBoxes.clear();
                    overlay.frameWidth = 0;
                    overlay.frameHeight = 0;
                    overlay.invalidate();
                    detectionOverlayView.setVisibility(View.INVISIBLE);
                }
            });
        }
        stopCameraThread();
        cameraStatus = "카메라 정지";
    }

    /**
     * 카메라를 멈추고 OCR 세션과 화면 요소를 정리합니다.
     */
    public static void shutdown() {
        // After stopping, releases the OCR session and display listener, unregisters lifecycle
        // callbacks, and removes both views on the UI thread, waiting up to UI_WAIT_MS. activity
        // is cleared last because runOnUiThreadAndWait reads it.
        stopCamera();
        final long sessionId = ocrSessionId;
        // Zero means no session, so a second shutdown skips the release.
        if (sessionId > 0L) {
            OcrSessionGate.releaseSession(sessionId);
            ocrSessionId = 0L;
        }
        unregisterDisplayRotationListener();
        Activity hostActivity = activity;
        if (hostActivity != null) {
            if (lifecycleCallbacksRegistered) {
                hostActivity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
                lifecycleCallbacksRegistered = false;
            }
            runOnUiThreadAndWait(() -> {
                final FocusOverlayView overlay = detectionOverlayView;
                if (overlay != null) {
                    overlay.removeCallbacks(overlay.expireRunnable);
                    overlay.lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
                    overlay.trackedBoxes.clear();
                    overlay.secondaryBoxes.clear();
                    overlay.frameWidth = 0;
                    overlay.frameHeight = 0;
                    overlay.invalidate();
                    ViewGroup overlayParent = (ViewGroup) detectionOverlayView.getParent();
                    if (overlayParent != null) {
                        overlayParent.removeView(detectionOverlayView);
                    }
                    detectionOverlayView = null;
                }
                if (textureView != null) {
                    ViewGroup textureParent = (ViewGroup) textureView.getParent();
                    if (textureParent != null) {
                        textureParent.removeView(textureView);
                    }
                    textureView = null;
                }
                contentRoot = null;
            });
        }
        activity = null;
        cameraStatus = "종료";
    }

    /**
     * 카메라 피드 위의 detection box를 갱신한다.
     */
    public static void updateDetectionOverlay(
            int[] cars,
            int[] plates,
            int[] carPlates,
            int frameWidth,
            int frameHeight
    ) {
        // Posts new boxes to the overlay. Calls with no activity, no overlay or a non-positive
        // frame size do nothing; on the UI thread the boxes are drawn only if the same overlay is
        // still installed and the camera is still requested, so results finishing after a stop are
        // discarded.
        final Activity hostActivity = activity;
        final FocusOverlayView overlay = detectionOverlayView;
        if (hostActivity == null || overlay == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        hostActivity.runOnUiThread(() -> {
            if (overlay == detectionOverlayView && startRequested) {
                overlay.updateResults(cars, plates, carPlates, frameWidth, frameHeight);
            }
        });
    }

    /**
     * 카메라 오버레이 박스를 지운다.
     */
    public static void clearDetectionOverlay() {
        // Wipes the overlay's boxes on the UI thread; the identity check skips an overlay that
        // shutdown has already removed.
        final Activity hostActivity = activity;
        final FocusOverlayView overlay = detectionOverlayView;
        if (hostActivity == null || overlay == null) {
            return;
        }
        hostActivity.runOnUiThread(() -> {
            if (overlay == detectionOverlayView) {
                overlay.removeCallbacks(overlay.expireRunnable);
                overlay.lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
                overlay.trackedBoxes.clear();
                overlay.secondaryBoxes.clear();
                overlay.frameWidth = 0;
                overlay.frameHeight = 0;
                overlay.invalidate();
            }
        });
    }

    /**
     * Turns the torch on or off through the repeating request. Without flash, builder, session or
     * handler it returns false and records the torch as off. AE mode is set to ON alongside
     * FLASH_MODE, since camera2 honours FLASH_MODE only when AE mode is ON or OFF. An access error
     * resets the flag and reports the message.
     */
    public static boolean setTorch(boolean enabled) {
        synchronized (cameraLock) {
            if (!flashAvailable || previewRequestBuilder == null || captureSession == null || cameraHandler == null) {
                torchEnabled = false;
                return false;
            }
            try {
                torchEnabled = enabled;
                previewRequestBuilder.set(
                        CaptureRequest.FLASH_MODE,
                        enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF
                );
                previewRequestBuilder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON
                );
                submitRepeatingRequestLocked();
                return true;
            } catch (CameraAccessException error) {
                cameraStatus = "플래시 설정 오류: " + safeMessage(error);
                torchEnabled = false;
                return false;
            }
        }
    }

    /** 셔터 단계가 높을수록 노출 보정을 낮춘다. */
    public static boolean setShutterSpeedLevel(int level) {
        // Clamps to 0..3, stores, persists and shows the level, then recomputes exposure
        // compensation before rebuilding the request, since applyMotionPriorityCaptureSettings
        // copies preferredExposureCompensation. With no session it still returns true and
        // createCaptureSession applies the stored value later. Example: level 5 becomes 3.
        final int clampedLevel = clampShutterSpeedLevel(level);
        shutterSpeedLevel = clampedLevel;
        final Activity hostActivity = activity;
        if (hostActivity != null) {
            SharedPreferences preferences = hostActivity.getSharedPreferences(
                    CAMERA_PREFERENCES,
                    Activity.MODE_PRIVATE
            );
            preferences.edit().putInt(SHUTTER_LEVEL_KEY, clampedLevel).apply();
            final FocusOverlayView overlay = detectionOverlayView;
            if (overlay != null) {
                hostActivity.runOnUiThread(() -> {
                    if (overlay == detectionOverlayView) {
                        int overlayLevel = Math.max(MIN_SHUTTER_LEVEL, Math.min(MAX_SHUTTER_LEVEL, clampedLevel));
                        if (overlay.speedLevel != overlayLevel) {
                            overlay.speedLevel = overlayLevel;
                            overlay.invalidate();
                        }
                    }
                });
            }
        }
        updatePreferredExposureCompensation();
        synchronized (cameraLock) {
            if (previewRequestBuilder == null || captureSession == null || cameraHandler == null) {
                return true;
            }
            try {
                // AF settings are reapplied too so the resubmitted request keeps the current focus
                // mode and region.
                applyMotionPriorityCaptureSettings(previewRequestBuilder);
                applyAutofocusCaptureSettings(previewRequestBuilder);
                submitRepeatingRequestLocked();
                return true;
            } catch (CameraAccessException error) {
                cameraStatus = "셔터 설정 오류: " + safeMessage(error);
                return false;
            }
        }
    }

    public static int getShutterSpeedLevel() {
        return shutterSpeedLevel;
    }

    /**
     * Stores the flag and mirrors it on the overlay on the UI thread; always returns true.
     */
    public static boolean setShowVehicleObjectValue(boolean enabled) {
        showVehicleObjectValue = enabled;
        final Activity hostActivity = activity;
        final FocusOverlayView overlay = detectionOverlayView;
        if (hostActivity != null && overlay != null) {
            hostActivity.runOnUiThread(() -> {
                if (overlay == detectionOverlayView && overlay.showPercent != enabled) {
                    overlay.showPercent = enabled;
                    overlay.invalidate();
                }
            });
        }
        return true;
    }

    public static boolean getShowVehicleObjectValue() {
        return showVehicleObjectValue;
    }

    /**
     * Normalizes, persists and pushes the score into OcrSessionGate under its class lock, clearing
     * the gate's tracking state only when the value changes. Example: 70 becomes 75 and 50 falls
     * back to 75. Always returns true.
     */
    public static boolean setVehicleDetectionScorePercent(int percent) {
        final int normalizedPercent = normalizeVehicleDetectionScore(percent);
        vehicleDetectionScorePercent = normalizedPercent;
        final Activity hostActivity = activity;
        if (hostActivity != null) {
            SharedPreferences preferences = hostActivity.getSharedPreferences(
                    CAMERA_PREFERENCES,
                    Activity.MODE_PRIVATE
            );
            preferences.edit().putInt(VEHICLE_DETECTION_SCORE_KEY, normalizedPercent).apply();
        }
        synchronized (OcrSessionGate.class) {
            int score = Math.max(1, Math.min(100, normalizedPercent));
            if (OcrSessionGate.vehicleDetectionScore != score) {
                OcrSessionGate.vehicleDetectionScore = score;
                OcrSessionGate.resultCount = 0L;
                OcrSessionGate.resetVehicleTracks();
                OcrSessionGate.resetPlateCandidates();
                OcrSessionGate.clearPendingWork(true, true);
            }
        }
        return true;
    }

    public static int getVehicleDetectionScorePercent() {
        return vehicleDetectionScorePercent;
    }

    public static boolean isTorchEnabled() {
        return torchEnabled;
    }


    /**
     * Pass-throughs to OcrSessionGate state; they do no camera work.
     */
    public static String pollRecognitionEvent() {
        return OcrSessionGate.pollEvent();
    }

    public static long getResultPreviewVersion() {
        return OcrSessionGate.resultPreviewVersion;
    }

    /**
     * Encodes under resultLock so the stored plate image cannot be replaced while it is being
     * encoded.
     */
    public static byte[] getLatestResultPlateJpeg() {
        synchronized (OcrSessionGate.resultLock) {
            return OcrSessionGate.encodeJpeg(OcrSessionGate.resultPlateJpeg);
        }
    }

    /**
     * Read under the same lock that guards result updates.
     */
    public static String getLatestResultText() {
        synchronized (OcrSessionGate.resultLock) {
            return OcrSessionGate.resultText;
        }
    }

    public static String getCameraId() {
        return cameraId;
    }

    public static boolean isOcrReady() {
        return OcrSessionGate.ready;
    }

    public static String getLatestText() {
        return OcrSessionGate.latestText;
    }

    public static float getLatestConfidence() {
        return OcrSessionGate.latestConfidence;
    }

    public static long getLatestInferenceMs() {
        return OcrSessionGate.latestInferenceMs;
    }

    /**
     * Running means both device and session exist.
     */
    public static boolean isCameraRunning() {
        synchronized (cameraLock) {
            return cameraDevice != null && captureSession != null;
        }
    }

    /**
     * Appends the recognizer state to cameraStatus: ready, failed when lastError contains either
     * of the two error words, otherwise still preparing.
     */
    public static String getStatus() {
        if (OcrSessionGate.ready) {
            return cameraStatus + " · 인식 준비 완료";
        }
        String error = OcrSessionGate.lastError;
        if (error != null && (error.contains("오류") || error.contains("실패"))) {
            return cameraStatus + " · 인식 기능 준비 실패";
        }
        return cameraStatus + " · 인식 기능 준비 중";
    }

    /**
     * Shared listener installed on the preview in initialize.
     */
    private static final TextureView.SurfaceTextureListener surfaceTextureListener =
            new PreviewSurfaceListener();

    /**
     * Starts an asynchronous open whose callbacks run on the camera thread's handler. Needs a
     * start request, activity, handler and a ready preview surface, and returns while another open
     * is in flight or a device exists. selectBackCamera chooses the camera and sizes first; no
     * usable camera is turned into an exception so it lands in the same error path that clears
     * openingCamera.
     */
    static void openCameraInternal() {
        final Activity hostActivity = activity;
        final Handler handler = cameraHandler;
        final TextureView preview = textureView;
        if (!startRequested || hostActivity == null || handler == null || preview == null || !preview.isAvailable()) {
            return;
        }

        synchronized (cameraLock) {
            if (cameraDevice != null || openingCamera) {
                return;
            }
            openingCamera = true;
        }

        try {
            final CameraManager manager =
                    (CameraManager) hostActivity.getSystemService(Context.CAMERA_SERVICE);
            selectBackCamera(manager);
            if (cameraId.isEmpty() || previewSize == null || analysisSize == null) {
                throw new CameraAccessException(
                        CameraAccessException.CAMERA_ERROR,
                        "사용 가능한 후면 카메라가 없습니다"
                );
            }
            // Permission is checked again because it can be revoked after startCamera, and
            // openCamera requires it.
            if (hostActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                manager.openCamera(cameraId, cameraStateCallback, handler);
            } else {
                cameraStatus = "카메라 권한이 필요합니다";
                synchronized (cameraLock) {
                    openingCamera = false;
                }
            }
        } catch (Exception error) {
            synchronized (cameraLock) {
                openingCamera = false;
            }
            cameraStatus = "카메라 열기 오류: " + safeMessage(error);
        }
    }

    /**
     * Builds the two-output session for an opened device: the preview surface at previewSize and a
     * YUV ImageReader at analysisSize, both targets of one TEMPLATE_PREVIEW request. Session setup
     * continues asynchronously in the state callback passed to createCaptureSession. If anything
     * throws here, the next smaller analysis size is tried; only when none remains does
     * cameraStatus report the error.
     */
    static void createCaptureSession() {
        final CameraDevice device = cameraDevice;
        final Handler handler = cameraHandler;
        final TextureView preview = textureView;
        if (device == null
                || handler == null
                || preview == null
                || previewSize == null
                || analysisSize == null) {
            return;
        }

        try {
            final SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
            if (surfaceTexture == null) {
                throw new IllegalStateException("카메라 프리뷰 Surface가 없습니다");
            }
            // The buffer size must match previewSize, which configureTransform and
            // requestTouchFocus both use.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            final Surface previewSurface = new Surface(surfaceTexture);

            // Two buffers: with acquireLatestImage the newest frame is kept and older ones are
            // dropped, and each acquired image must be closed before its slot frees.
            imageReader = ImageReader.newInstance(
                    analysisSize.getWidth(),
                    analysisSize.getHeight(),
                    ImageFormat.YUV_420_888,
                    2
            );
            // Frames are delivered on the camera thread, so conversion is serialized with opening,
            // closing and focus work.
            imageReader.setOnImageAvailableListener(PhoneCameraBridge::onImageAvailable, handler);
            final Surface analysisSurface = imageReader.getSurface();

            previewRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);
            previewRequestBuilder.addTarget(analysisSurface);
            // Applied before the session exists so its first repeating request already carries
            // focus and motion settings.
            applyAutofocusCaptureSettings(previewRequestBuilder);
            applyMotionPriorityCaptureSettings(previewRequestBuilder);

            device.createCaptureSession(
                    Arrays.asList(previewSurface, analysisSurface),
                    new CaptureSessionStateCallback(preview),
                    handler
            );
        } catch (Exception error) {
            if (!activateLowerAnalysisResolution(safeMessage(error))) {
                cameraStatus = "카메라 스트림 생성 오류: " + safeMessage(error);
            }
        }
    }

    /**
     * Closes on the camera thread when called from another thread, waiting up to UI_WAIT_MS so
     * closing runs between frame callbacks rather than during one. On the camera thread itself,
     * with no handler, or when the post is rejected, it closes directly.
     */
    static void closeCameraInternal() {
        final Handler handler = cameraHandler;
        if (handler != null && !handler.getLooper().isCurrentThread()) {
            final CountDownLatch completed = new CountDownLatch(1);
            final boolean posted = handler.post(() -> {
                try {
                    closeCameraResources();
                } finally {
                    completed.countDown();
                }
            });
            if (posted) {
                try {
                    completed.await(UI_WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
        }
        closeCameraResources();
    }

    /**
     * Takes the device, session and reader out under cameraLock and resets the autofocus state,
     * then closes them outside the lock in the order session, reader, device. Bumping
     * singleAutofocusGeneration cancels any pending finishSingleAutofocus, and clearing
     * analysisBusy and the overlay lets the next session start clean.
     */
    private static void closeCameraResources() {
        final CameraCaptureSession sessionToClose;
        final ImageReader readerToClose;
        final CameraDevice deviceToClose;
        synchronized (cameraLock) {
            openingCamera = false;
            torchEnabled = false;
            sessionToClose = captureSession;
            captureSession = null;
            readerToClose = imageReader;
            imageReader = null;
            deviceToClose = cameraDevice;
            cameraDevice = null;
            previewRequestBuilder = null;
            focusTargetPriority = 0;
            focusTargetPriorityUntil = 0L;
            lastAutomaticFocusTargetAt = 0L;
            lastFocusRegionUpdateAt = 0L;
            manualFocusTargetUntil = 0L;
            afUnfocusedSince = 0L;
            lastAfRestartAt = 0L;
            lastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            afRestartPending = false;
            defaultFocusRestorePending = false;
            singleAutofocusActive = false;
            singleAutofocusGeneration++;
        }
        analysisBusy.set(false);
        clearDetectionOverlay();

        if (sessionToClose != null) {
            try {
                // stopRepeating and abortCaptures may throw on a session that has already failed;
                // the session is closed either way.
                sessionToClose.stopRepeating();
                sessionToClose.abortCaptures();
            } catch (Exception ignored) {
                // 종료 중 예외는 무시한다.
            }
            sessionToClose.close();
        }
        if (readerToClose != null) {
            readerToClose.close();
        }
        if (deviceToClose != null) {
            deviceToClose.close();
        }
    }

    /**
     * Shared state callback passed to every openCamera call.
     */
    private static final CameraDevice.StateCallback cameraStateCallback = new CameraDeviceStateCallback();

    /**
     * Starts a fresh watch for one session: takes a new generation, records preview, submitted and
     * result counts as baselines, and schedules the first check ANALYSIS_HEALTH_CHECK_MS later.
     */
    static void startAnalysisHealthMonitor(CameraCaptureSession session) {
        final Handler handler = cameraHandler;
        if (handler == null || session == null) {
            return;
        }
        final long generation = ++analysisHealthGeneration;
        final long previewBaseline = previewFrameCounter.get();
        final long submittedBaseline =
                submittedAnalysisFrameCounter.get();
        final long resultBaseline = OcrSessionGate.resultCount;
        handler.postDelayed(
                () -> checkAnalysisHealth(
                        session,
                        generation,
                        previewBaseline,
                        submittedBaseline,
                        resultBaseline
                ),
                ANALYSIS_HEALTH_CHECK_MS
        );
    }

    /**
     * Each check compares counters with the previous baselines. New OCR results reset the recovery
     * count; a moving preview with no new results while OCR is ready triggers a restart, up to
     * twice, then stops with a status message; anything else schedules the next check with the
     * current counts as baselines. Example: preview 120 then 360, results unchanged, count 0: the
     * count becomes 1 and the pipeline restarts.
     */
    private static void checkAnalysisHealth(
            CameraCaptureSession session,
            long generation,
            long previewBaseline,
            long submittedBaseline,
            long resultBaseline
    ) {
        final Handler handler = cameraHandler;
        // A different generation, a stop, or a replaced session makes this check obsolete, which
        // ends this chain of checks.
        if (handler == null
                || generation != analysisHealthGeneration
                || !startRequested
                || captureSession != session) {
            return;
        }
        final long currentPreview = previewFrameCounter.get();
        final long currentSubmitted =
                submittedAnalysisFrameCounter.get();
        final long currentResults = OcrSessionGate.resultCount;
        final boolean previewAdvanced =
                currentPreview > previewBaseline;
        final boolean submittedAdvanced =
                currentSubmitted > submittedBaseline;
        if (currentResults > resultBaseline) {
            analysisAutoRecoveryCount = 0;
        } else if (previewAdvanced
                && OcrSessionGate.ready) {
            if (analysisAutoRecoveryCount
                    < MAX_ANALYSIS_AUTO_RECOVERY_COUNT) {
                analysisAutoRecoveryCount++;
                restartAnalysisPipeline(
                        submittedAdvanced
                                ? "카메라 분석 처리가 완료되지 않습니다"
                                : "카메라 영상과 분석 프레임의 진행 상태가 다릅니다"
                );
                // This chain ends here; monitoring resumes only if startAnalysisHealthMonitor runs
                // again for the new session.
                return;
            }
            cameraStatus = "카메라 분석을 다시 시작해 주세요";
            return;
        }
        handler.postDelayed(
                () -> checkAnalysisHealth(
                        session,
                        generation,
                        currentPreview,
                        currentSubmitted,
                        currentResults
                ),
                ANALYSIS_HEALTH_CHECK_MS
        );
    }

    /**
     * Converts the newest frame and hands it to DayNightDetector and OcrSessionGate. Frames are
     * dropped when there is no active OCR session, while another conversion runs, or when the
     * scaled frame is empty or blank; any exception only sets cameraStatus. The finally block
     * releases whatever was not handed over, closes the image so the reader slot frees, and clears
     * analysisBusy.
     */
    private static void onImageAvailable(ImageReader reader) {
        Image image = null;
        YuvFrame prepared = null;
        ScaledImage scaled = null;
        long frameId = 0L;
        try {
            image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            // Checked per frame because restartAnalysisPipeline and shutdown replace or release
            // the session while frames still arrive.
            final long activeSessionId = ocrSessionId;
            if (activeSessionId <= 0L
                    || !OcrSessionGate.isSessionActive(activeSessionId)
            ) {
                return;
            }
            if (!analysisBusy.compareAndSet(false, true)) {
                return;
            }

            final Rect crop = alignedYuvCrop(image);
            // Even sizes keep the 2x2 chroma grid aligned; for example a 1279x719 crop becomes
            // 1278x718.
            final int cropWidth = crop.width() & ~1;
            final int cropHeight = crop.height() & ~1;
            if (cropWidth <= 0 || cropHeight <= 0) {
                throw new IllegalStateException("카메라 분석 영역의 크기가 올바르지 않습니다");
            }

            final byte[] nv21 = toNv21(image, crop, cropWidth, cropHeight);
            frameId = frameCounter.incrementAndGet();
            // The rotation combines sensor and current display orientation, so the frame's rotated
            // size can swap width and height.
            prepared = new YuvFrame(
                    nv21,
                    cropWidth,
                    cropHeight,
                    analysisRotationDegrees(),
                    frameId
            );
            scaled = prepared.toScaledImage();
            if (scaled == null || scaled.mat.empty()) {
                return;
            }
            if (!isUsableAnalysisFrame(scaled.mat, scaled.width, scaled.height)) {
                return;
            }

            // submittedAnalysisFrameCounter rises only for frames that passed every check, which
            // is what the health check measures.
            DayNightDetector.submitFrame(scaled.mat, scaled.width, scaled.height);
            submittedAnalysisFrameCounter.incrementAndGet();
            OcrSessionGate.submitFrame(
                    scaled.mat,
                    prepared.rotatedWidth,
                    prepared.rotatedHeight,
                    scaled.width,
                    scaled.height,
                    frameId,
                    ocrSessionId,
                    prepared
            );
            // 제출에 성공하면 프레임 자원은 OcrSessionGate가 맡는다.
            scaled = null;
            prepared = null;
        } catch (Exception error) {
            cameraStatus = "프레임 변환 오류: " + safeMessage(error);
        } finally {
            if (scaled != null) {
                scaled.mat.release();
            }
            if (prepared != null) {
                prepared.release(frameId);
            }
            if (image != null) {
                image.close();
            }
            analysisBusy.set(false);
        }
    }

    /**
     * Shrinks the image crop to even edges inside the image: left and top round up, right and
     * bottom round down. Example: crop (3, 5, 1281, 725) on a 1280x720 image becomes (4, 6, 1280,
     * 720).
     */
    private static Rect alignedYuvCrop(Image image) {
        Rect source = image.getCropRect();
        int left = Math.max(0, Math.min(image.getWidth(), (source.left + 1) & ~1));
        int top = Math.max(0, Math.min(image.getHeight(), (source.top + 1) & ~1));
        int right = Math.max(left, Math.min(image.getWidth(), source.right & ~1));
        int bottom = Math.max(top, Math.min(image.getHeight(), source.bottom & ~1));
        return new Rect(left, top, right, bottom);
    }

    /**
     * 검정/단색 프레임이 분석으로 전달되는 것을 막는다.
     * 샘플링 기반 검사로 전체 프레임 검사를 피한다.
     */
    private static boolean isUsableAnalysisFrame(Mat bgr, int width, int height) {
        // Rejects frames smaller than 8x8 and samples about a 12 by 12 grid; at 1280x720 the steps
        // are 106 and 60, giving 12 columns from x 53 and 12 rows from y 30, 144 samples. A frame
        // fails with fewer than 16 samples, a luma range under 3, at least 90% neutral mid-gray
        // samples (130 of 144), a mean at either extreme, or variance below 1.
        if (bgr == null || bgr.empty() || bgr.rows() < 8 || bgr.cols() < 8) {
            return false;
        }
        final int activeWidth = Math.max(1, Math.min(bgr.cols(), width));
        final int activeHeight = Math.max(1, Math.min(bgr.rows(), height));
        final int yStep = Math.max(1, activeHeight / 12);
        final int xStep = Math.max(1, activeWidth / 12);
        double minLuma = 255.0;
        double maxLuma = 0.0;
        double sumLuma = 0.0;
        double sumSquares = 0.0;
        int samples = 0;
        int exactGrayPixels = 0;
        for (int y = yStep / 2; y < activeHeight; y += yStep) {
            for (int x = xStep / 2; x < activeWidth; x += xStep) {
                double[] px = bgr.get(y, x);
                if (px == null || px.length < 3) {
                    continue;
                }
                // Mat pixels are in BGR order, so blue takes 0.114 and red 0.299 of the luma.
                double luma = 0.114 * px[0] + 0.587 * px[1]
                        + 0.299 * px[2];
                minLuma = Math.min(minLuma, luma);
                maxLuma = Math.max(maxLuma, luma);
                sumLuma += luma;
                sumSquares += luma * luma;
                double channelSpread = Math.max(
                        px[0],
                        Math.max(px[1], px[2])
                ) - Math.min(px[0], Math.min(px[1], px[2]));
                // Counts samples whose channels differ by at most 4 and whose luma lies between
                // 118 and 138.
                if (channelSpread <= 4.0
                        && luma >= 118.0
                        && luma <= 138.0
                ) {
                    exactGrayPixels++;
                }
                samples++;
            }
        }
        if (samples < 16 || maxLuma - minLuma < 3.0) {
            return false;
        }
        if (exactGrayPixels >= Math.ceil(samples * 0.90)) {
            return false;
        }
        double mean = sumLuma / samples;
        // Variance as mean of squares minus square of mean, floored at zero so rounding cannot
        // push it negative.
        double variance = Math.max(
                0.0,
                sumSquares / samples - mean * mean
        );
        return mean > 1.5 && mean < 253.5 && variance >= 1.0;
    }

    /**
     * YUV_420_888 평면을 crop 영역 기준의 NV21 배열로 복사한다.
     */
    private static byte[] toNv21(Image image, Rect crop, int width, int height) {
        // Output is 1.5 bytes per pixel: at 1278x718 the luma part is 917604 bytes and the chroma
        // part 2 * 639 * 359 = 458802 bytes. Fewer than three planes is an error.
        final Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length < 3) {
            throw new IllegalStateException("카메라 분석 프레임의 색상 평면이 부족합니다");
        }

        final int ySize = width * height;
        final int uvSize = (width / 2) * (height / 2);
        final byte[] output = new byte[ySize + uvSize * 2];

        copyPlane(
                planes[0].getBuffer(),
                planes[0].getRowStride(),
                planes[0].getPixelStride(),
                crop.left,
                crop.top,
                width,
                height,
                output,
                0,
                1
        );

        // Duplicates keep reads from moving the image's own buffers; the original position is
        // added to each index.
        final ByteBuffer uBuffer = planes[1].getBuffer().duplicate();
        final ByteBuffer vBuffer = planes[2].getBuffer().duplicate();
        final int uRowStride = planes[1].getRowStride();
        final int vRowStride = planes[2].getRowStride();
        final int uPixelStride = planes[1].getPixelStride();
        final int vPixelStride = planes[2].getPixelStride();
        final int uPosition = uBuffer.position();
        final int vPosition = vBuffer.position();
        // Chroma is half resolution, so the even crop origin halves exactly.
        final int chromaLeft = crop.left / 2;
        final int chromaTop = crop.top / 2;
        int output_offset = ySize;
        for (int y = 0; y < height / 2; y++) {
            final int sourceY = chromaTop + y;
            final int uRow = sourceY * uRowStride + uPosition;
            final int vRow = sourceY * vRowStride + vPosition;
            for (int x = 0; x < width / 2; x++) {
                final int sourceX = chromaLeft + x;
                final int uIndex = uRow + sourceX * uPixelStride;
                final int vIndex = vRow + sourceX * vPixelStride;
                // Each sample is bounds-checked; an index past the limit throws and
                // onImageAvailable drops the frame.
                if (uIndex < 0 || uIndex >= uBuffer.limit()
                        || vIndex < 0 || vIndex >= vBuffer.limit()) {
                    throw new IllegalStateException("카메라 색상 평면 범위를 벗어났습니다");
                }
                // NV21 stores V before U in each pair.
                output[output_offset] = vBuffer.get(vIndex);
                output[output_offset + 1] = uBuffer.get(uIndex);
                output_offset += 2;
            }
        }
        return output;
    }

    /**
     * Copies a width by height window of one plane into output from output_offset, stepping
     * outputStep bytes per sample. When samples are packed and contiguous it copies whole rows
     * with a bulk get; otherwise it reads byte by byte using pixelStride. The bulk path checks
     * index + width against the limit, so a last row shorter than rowStride is still accepted.
     */
    private static void copyPlane(
            ByteBuffer source,
            int rowStride,
            int pixelStride,
            int crop_left,
            int crop_top,
            int width,
            int height,
            byte[] output,
            int output_offset,
            int outputStep
    ) {
        final ByteBuffer buffer = source.duplicate();
        final int origin = buffer.position();
        if (pixelStride == 1 && outputStep == 1) {
            for (int y = 0; y < height; y++) {
                // Row start is the plane origin plus row times rowStride plus the crop's left
                // offset.
                final int index = origin + (crop_top + y) * rowStride + crop_left;
                if (index < 0 || index + width > buffer.limit()) {
                    throw new IllegalStateException("카메라 밝기 평면 범위를 벗어났습니다");
                }
                buffer.position(index);
                buffer.get(output, output_offset, width);
                output_offset += width;
            }
            return;
        }
        for (int y = 0; y < height; y++) {
            final int rowStart = origin + (crop_top + y) * rowStride;
            for (int x = 0; x < width; x++) {
                final int sourceIndex = rowStart + (crop_left + x) * pixelStride;
                if (sourceIndex < 0 || sourceIndex >= buffer.limit()) {
                    throw new IllegalStateException("카메라 밝기 평면 범위를 벗어났습니다");
                }
                output[output_offset] = buffer.get(sourceIndex);
                output_offset += outputStep;
            }
        }
    }

    /**
     * Runs action on the main thread and waits for it. On the main thread it runs inline, which
     * avoids waiting on itself; otherwise it posts and waits up to UI_WAIT_MS. Returns false with
     * no activity, on timeout or on interrupt, though a timed-out action may still run later.
     */
    private static boolean runOnUiThreadAndWait(Runnable action) {
        Activity hostActivity = activity;
        if (hostActivity == null) {
            return false;
        }
        if (hostActivity.getMainLooper().isCurrentThread()) {
            action.run();
            return true;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        hostActivity.runOnUiThread(() -> {
            try {
                action.run();
            } finally {
                latch.countDown();
            }
        });
        try {
            return latch.await(UI_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Returns the trimmed message, or the exception's simple class name when the message is null
     * or blank.
     */
    static String safeMessage(Throwable error) {
        final String message = error == null ? null : error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return message.trim();
    }

    /**
     * Moves to the next smaller analysis size and schedules a close and reopen on the camera
     * thread. Returns false when stopped, when a restart is pending, with no handler, or at the
     * last candidate, so the caller reports the failure. Example: with candidates 1920x1080,
     * 1280x720 and 960x540, index 0 moves to 1280x720; from index 2 it returns false.
     */
    static boolean activateLowerAnalysisResolution(String reason) {
        final Handler handler = cameraHandler;
        synchronized (cameraLock) {
            if (!startRequested || compatibilityRestartPending || handler == null
                    || analysisSizeFallbackIndex + 1 >= analysisSizeCandidates.size()) {
                return false;
            }
            analysisSizeFallbackIndex++;
            // selectBackCamera on reopen reads the same index, so the smaller size survives the
            // reopen.
            analysisSize = analysisSizeCandidates.get(analysisSizeFallbackIndex);
            compatibilityRestartPending = true;
        }
        cameraStatus = "카메라 해상도 조정 중";
        handler.post(() -> {
            try {
                closeCameraResources();
            } finally {
                synchronized (cameraLock) {
                    compatibilityRestartPending = false;
                }
            }
            if (startRequested) {
                openCameraInternal();
            }
        });
        return true;
    }

    /**
     * Drops null and duplicate sizes, since two bounds can pick the same size; the list holds at
     * most three entries.
     */
    private static void addAnalysisSizeCandidate(List<Size> candidates, Size size) {
        if (size != null && !candidates.contains(size)) {
            candidates.add(size);
        }
    }

    /**
     * Degrees to turn a sensor frame upright for the current display: (sensor - display + 360) %
     * 360. Sensor 90 gives 90 in natural orientation and 0 at ROTATION_90; sensor 270 at
     * ROTATION_90 gives 180. Without an activity it returns the sensor orientation.
     */
    private static int analysisRotationDegrees() {
        final Activity hostActivity = activity;
        if (hostActivity == null) {
            return sensorOrientation;
        }
        int rotation = hostActivity.getWindowManager().getDefaultDisplay().getRotation();
        int displayDegrees;
        if (rotation == Surface.ROTATION_90) {
            displayDegrees = 90;
        } else if (rotation == Surface.ROTATION_180) {
            displayDegrees = 180;
        } else if (rotation == Surface.ROTATION_270) {
            displayDegrees = 270;
        } else {
            displayDegrees = 0;
        }
        return (sensorOrientation - displayDegrees + 360) % 360;
    }

    /**
     * Uses AUTO during a single focus when supported, else the selected mode; the trigger is reset
     * to IDLE so the repeating request does not keep sending START or CANCEL. A device that
     * rejects the region with IllegalArgumentException loses region support until the camera is
     * selected again.
     */
    private static void applyAutofocusCaptureSettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AF_MODE,
                singleAutofocusActive && singleAutofocusAvailable
                        ? CaptureRequest.CONTROL_AF_MODE_AUTO
                        : selectedAfMode);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        if (maximumAfRegions > 0 && autofocusRegion != null) {
            try {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{autofocusRegion});
            } catch (IllegalArgumentException error) {
                // 초점 영역을 지원하지 않는 기기에서는 영역 지정을 끈다.
                maximumAfRegions = 0;
                autofocusRegion = null;
            }
        }
    }

    /**
     * Runs on the camera thread. Repeats the priority check because a higher target may have
     * arrived since queueing, stores the region even without a session so the next request uses
     * it, and restarts focus only for a single focus or when the region moved beyond
     * sameFocusRegion's tolerance. Focus errors are ignored.
     */
    private static void applyFocusTarget(MeteringRectangle region, int priority, long priorityUntil,
            boolean singleFocus) {
        synchronized (cameraLock) {
            long now = SystemClock.elapsedRealtime();
            if (!singleFocus && priority < focusTargetPriority && focusTargetPriorityUntil > now) {
                return;
            }
            boolean sameRegion = sameFocusRegion(autofocusRegion, region);
            autofocusRegion = region;
            focusTargetPriority = priority;
            focusTargetPriorityUntil = priorityUntil;
            final CaptureRequest.Builder builder = previewRequestBuilder;
            if (builder == null || captureSession == null || cameraHandler == null) {
                return;
            }
            try {
                applyAutofocusCaptureSettings(builder);
                if (!sameRegion || singleFocus) {
                    if (singleFocus) {
                        startSingleAutofocusLocked(now);
                    } else {
                        restartAutomaticFocusLocked(now);
                    }
                }
            } catch (CameraAccessException | RuntimeException error) {
                // 초점 요청 실패는 무시한다.
            }
        }
    }

    /**
     * Auto exposure with video-record intent, stabilization, target FPS range and exposure
     * compensation; the FPS range and compensation are set only when the device reported them.
     */
    private static void applyMotionPriorityCaptureSettings(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_VIDEO_RECORD);
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, preferredVideoStabilizationMode);
        if (preferredFpsRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, preferredFpsRange);
        }
        if (exposureCompensationRange != null) {
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, preferredExposureCompensation);
        }
    }

    /**
     * Clips to a rounded outline; shadow colours are made transparent on API 28 and later, where
     * those setters exist.
     */
    private static void applyRoundedPreviewClip(View view) {
        if (view == null) {
            return;
        }
        view.setOutlineProvider(new RoundedPreviewOutlineProvider());
        view.setClipToOutline(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOutlineAmbientShadowColor(Color.TRANSPARENT);
            view.setOutlineSpotShadowColor(Color.TRANSPARENT);
        }
    }

    /**
     * Long product, so large sizes cannot overflow int.
     */
    private static long area(Size size) {
        return (long) size.getWidth() * size.getHeight();
    }

    /**
     * Long side over short side, so 1920x1080 and 1080x1920 both give about 1.778; the divisor is
     * at least 1.
     */
    private static double aspect(Size size) {
        return (double) Math.max(size.getWidth(), size.getHeight())
                / Math.max(1, Math.min(size.getWidth(), size.getHeight()));
    }

    /**
     * 최대 크기 안에서 미리보기와 비율이 가장 비슷하고 면적이 큰 분석 크기를 고른다.
     */
    private static Size chooseAnalysisSize(Size[] sizes, Size reference, int maxWidth, int maxHeight) {
        // Among sizes within the bound, the smallest aspect difference wins and ties go to the
        // larger area. Example: reference 1920x1080, bound 1280x720, sizes 1280x960, 1280x720 and
        // 640x480: 1280x720 matches exactly. If nothing fits, the size whose area is closest to
        // the bound's area is used; null only for an empty array.
        final double referenceAspect = aspect(reference);
        return Arrays.stream(sizes)
                .filter(size -> size.getWidth() <= maxWidth && size.getHeight() <= maxHeight)
                .min(Comparator.comparingDouble((Size size) -> Math.abs(aspect(size) - referenceAspect))
                        .thenComparing((first, second) -> Long.compare(area(second), area(first))))
                .orElseGet(() -> Arrays.stream(sizes)
                        .min(Comparator.comparingLong(
                                size -> Math.abs(area(size) - (long) maxWidth * maxHeight)))
                        .orElse(null));
    }

    /**
     * Candidate order max, safe, low is the fallback order used by
     * activateLowerAnalysisResolution.
     */
    private static List<Size> chooseAnalysisSizes(Size[] sizes, Size reference) {
        List<Size> candidates = new ArrayList<>();
        addAnalysisSizeCandidate(candidates,
                chooseAnalysisSize(sizes, reference, MAX_ANALYSIS_WIDTH, MAX_ANALYSIS_HEIGHT));
        addAnalysisSizeCandidate(candidates,
                chooseAnalysisSize(sizes, reference, SAFE_ANALYSIS_WIDTH, SAFE_ANALYSIS_HEIGHT));
        addAnalysisSizeCandidate(candidates,
                chooseAnalysisSize(sizes, reference, LOW_ANALYSIS_WIDTH, LOW_ANALYSIS_HEIGHT));
        return candidates;
    }

    /**
     * Largest area within 1920x1080, otherwise the largest overall; callers pass a non-empty
     * array.
     */
    private static Size choosePreviewSize(Size[] sizes) {
        return Arrays.stream(sizes)
                .filter(size -> size.getWidth() <= 1920 && size.getHeight() <= 1080)
                .max(Comparator.comparingLong(PhoneCameraBridge::area))
                .orElseGet(() -> Arrays.stream(sizes)
                        .max(Comparator.comparingLong(PhoneCameraBridge::area))
                        .orElse(sizes[0]));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Forces any level into 0..3; for example -2 becomes 0.
     */
    private static int clampShutterSpeedLevel(int level) {
        return Math.max(MIN_SHUTTER_LEVEL, Math.min(MAX_SHUTTER_LEVEL, level));
    }

    /**
     * Reads sensor area, region count and AF modes for the chosen camera; mode preference is
     * continuous picture, continuous video, AUTO, then OFF. The region count and active array are
     * set before createDefaultFocusRegion, which needs both, and the locked reset clears the holds
     * and timers from the previous camera and cancels a pending single focus.
     */
    private static void configureAutofocusOptions(CameraCharacteristics characteristics) {
        sensorActiveArray = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Integer maxRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        maximumAfRegions = maxRegions == null ? 0 : Math.max(0, maxRegions);
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        singleAutofocusAvailable = containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO);
        if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
            selectedAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        } else if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
            selectedAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
        } else if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
            selectedAfMode = CaptureRequest.CONTROL_AF_MODE_AUTO;
        } else {
            selectedAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        }
        synchronized (cameraLock) {
            autofocusRegion = createDefaultFocusRegion();
            focusTargetPriority = 0;
            focusTargetPriorityUntil = 0L;
            lastAutomaticFocusTargetAt = 0L;
            lastFocusRegionUpdateAt = 0L;
            manualFocusTargetUntil = 0L;
            afUnfocusedSince = 0L;
            afScanningSince = 0L;
            lastAfRestartAt = 0L;
            lastAfState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            afRestartPending = false;
            defaultFocusRestorePending = false;
            singleAutofocusActive = false;
            singleAutofocusGeneration++;
        }
    }

    /**
     * An exact 30-30 FPS range wins at once; otherwise, among ranges topping out at 30 or more,
     * the one with the highest lower bound is kept. Example: 15-30, 24-30, 30-60 in that order
     * ends at 30-60. Stabilization is turned on when offered, and compensation is recomputed last
     * because it needs the range and step read here.
     */
    private static void configureMotionPriorityOptions(CameraCharacteristics characteristics) {
        preferredFpsRange = null;
        preferredVideoStabilizationMode = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
        exposureCompensationRange = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        exposureCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        preferredExposureCompensation = 0;
        Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (fpsRanges != null) {
            for (Range<Integer> range : fpsRanges) {
                if (range == null) {
                    continue;
                }
                if (range.getLower() == 30 && range.getUpper() == 30) {
                    preferredFpsRange = range;
                    break;
                }
                if (range.getUpper() >= 30 && (preferredFpsRange == null
                        || range.getLower() > preferredFpsRange.getLower())) {
                    preferredFpsRange = range;
                }
            }
        }
        if (containsMode(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES),
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)) {
            preferredVideoStabilizationMode = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
        }
        updatePreferredExposureCompensation();
    }

    /**
     * Sets the preview matrix on the UI thread so the camera buffer fills the view. At display
     * rotation 90 or 270 it maps the view onto the swapped buffer, scales by the larger fit ratio
     * so no border shows, and turns by 90 degrees in a direction chosen from sensor orientation
     * and rotation; at 180 it turns half a turn; at 0 it leaves the identity. Example: 1000x600
     * view, 1920x1080 preview: scale max(600/1080, 1000/1920) ≈ 0.556.
     */
    static void configureTransform(int width, int height) {
        final Activity hostActivity = activity;
        final TextureView preview = textureView;
        final Size size = previewSize;
        if (hostActivity == null || preview == null || size == null || width <= 0 || height <= 0) {
            return;
        }
        hostActivity.runOnUiThread(() -> {
            Matrix matrix = new Matrix();
            int rotation = hostActivity.getWindowManager().getDefaultDisplay().getRotation();
            int displayId = hostActivity.getWindowManager().getDefaultDisplay().getDisplayId();
            float viewWidth = width;
            float centerX = viewWidth / 2.0f;
            float viewHeight = height;
            float centerY = viewHeight / 2.0f;
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                RectF viewRect = new RectF(0.0f, 0.0f, viewWidth, viewHeight);
                RectF bufferRect = new RectF(0.0f, 0.0f, size.getHeight(), size.getWidth());
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                float scale = Math.max(viewHeight / Math.max(1, size.getHeight()),
                        viewWidth / Math.max(1, size.getWidth()));
                matrix.postScale(scale, scale, centerX, centerY);
                boolean counterClockwise = sensorOrientation == 270
                        ? rotation != Surface.ROTATION_90
                        : rotation == Surface.ROTATION_90;
                matrix.postRotate(counterClockwise ? -90.0f : 90.0f, centerX, centerY);
            } else if (rotation == Surface.ROTATION_180) {
                matrix.postRotate(180.0f, centerX, centerY);
            }
            preview.setTransform(matrix);
            // The matrix is always reapplied, but the reset below runs only when rotation, display
            // or view size changed.
            if (lastPreviewDisplayRotation == rotation && lastPreviewDisplayId == displayId
                    && lastPreviewViewWidth == width && lastPreviewViewHeight == height) {
                return;
            }
            lastPreviewDisplayRotation = rotation;
            lastPreviewDisplayId = displayId;
            lastPreviewViewWidth = width;
            lastPreviewViewHeight = height;
            // 화면 배치가 바뀌면 이전 좌표 기준의 탐지 표시와 결과를 지운다.
            final FocusOverlayView overlay = detectionOverlayView;
            if (overlay != null) {
                overlay.removeCallbacks(overlay.expireRunnable);
                overlay.lastSnapshot = new FrameResult(new int[0], new int[0], 0, 0, 0L);
                overlay.trackedBoxes.clear();
                overlay.secondaryBoxes.clear();
                overlay.frameWidth = 0;
                overlay.frameHeight = 0;
                overlay.invalidate();
            }
            // Bumping resultPreviewVersion tells readers of getResultPreviewVersion that the
            // result was cleared.
            OcrSessionGate.resetFrameGeometry();
            OcrSessionGate.clearQueuedFrames();
            synchronized (OcrSessionGate.resultLock) {
                OcrSessionGate.resultFrame = null;
                OcrSessionGate.resultCrop = null;
                OcrSessionGate.resultText = "";
                OcrSessionGate.resultPlateJpeg = null;
                OcrSessionGate.resultPlateRect = null;
                OcrSessionGate.resultVehicleRect = null;
                OcrSessionGate.resultPreviewVersion++;
            }
        });
    }

    /**
     * A null mode list counts as unsupported.
     */
    private static boolean containsMode(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int candidate : modes) {
            if (candidate == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default region in sensor-normalized terms: centred horizontally, slightly below the middle,
     * 62% wide and 56% tall.
     */
    private static MeteringRectangle createDefaultFocusRegion() {
        return createFocusRegionFromSensorNormalized(0.5f, 0.57f, 0.62f, 0.56f);
    }

    /**
     * Turns a normalized centre and size into a sensor-pixel MeteringRectangle at maximum weight,
     * or null with no active array or no AF regions. Size clamps to 8%..90% with at least 32 px,
     * and the rectangle is pushed inside the array. Example: 4000x3000 array at the origin with
     * the default region gives 2480x1680 centred at (2000, 1710), so (760, 870, 3240, 2550).
     */
    private static MeteringRectangle createFocusRegionFromSensorNormalized(float centerX, float centerY,
            float width, float height) {
        final Rect activeArray = sensorActiveArray;
        if (activeArray == null || activeArray.width() <= 0 || activeArray.height() <= 0
                || maximumAfRegions <= 0) {
            return null;
        }
        float clampedX = clamp(centerX, 0.0f, 1.0f);
        float clampedY = clamp(centerY, 0.0f, 1.0f);
        float clampedWidth = clamp(width, 0.08f, 0.9f);
        float clampedHeight = clamp(height, 0.08f, 0.9f);
        int regionWidth = Math.max(32,
                Math.min(activeArray.width(), Math.round(activeArray.width() * clampedWidth)));
        int regionHeight = Math.max(32,
                Math.min(activeArray.height(), Math.round(activeArray.height() * clampedHeight)));
        int sensorX = Math.round(activeArray.width() * clampedX) + activeArray.left;
        int sensorY = Math.round(activeArray.height() * clampedY) + activeArray.top;
        int left = Math.max(activeArray.left, Math.min(activeArray.right - regionWidth, sensorX - regionWidth / 2));
        int top = Math.max(activeArray.top, Math.min(activeArray.bottom - regionHeight, sensorY - regionHeight / 2));
        Rect rect = new Rect(left, top, left + regionWidth, top + regionHeight);
        return new MeteringRectangle(rect, MeteringRectangle.METERING_WEIGHT_MAX);
    }

    /**
     * Ends a single focus if it is still the current generation: sends one CANCEL capture in AUTO
     * mode, then restores the selected mode with an IDLE trigger and resubmits the repeating
     * request. The active flag is cleared first so applyAutofocusCaptureSettings picks the
     * selected mode.
     */
    private static void finishSingleAutofocus(long generation) {
        synchronized (cameraLock) {
            if (!singleAutofocusActive || generation != singleAutofocusGeneration) {
                return;
            }
            singleAutofocusActive = false;
            if (captureSession == null) {
                return;
            }
            final CaptureRequest.Builder builder = previewRequestBuilder;
            if (builder == null || cameraHandler == null) {
                return;
            }
            try {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                captureSession.capture(previewRequestBuilder.build(), cameraCaptureCallback, cameraHandler);
                applyAutofocusCaptureSettings(previewRequestBuilder);
                submitRepeatingRequestLocked();
            } catch (CameraAccessException | RuntimeException error) {
                // 초점 요청 실패는 무시한다.
            }
        }
    }

    private static void queueUprightFocusTarget(float centerX, float centerY, float width, float height,
            int priority, long priorityUntil, boolean singleFocus) {
        // 화면 기준 좌표를 센서 기준 좌표로 돌린다.
        int rotation = analysisRotationDegrees();
        // Example at rotation 90: a screen point (0.25, 0.8) becomes sensor (0.8, 0.75), and width
        // and height swap.
        if (rotation == 90) {
            float sensorX = centerY;
            centerY = 1.0f - centerX;
            centerX = sensorX;
            float swap = height;
            height = width;
            width = swap;
        } else if (rotation == 180) {
            centerX = 1.0f - centerX;
            centerY = 1.0f - centerY;
        } else if (rotation == 270) {
            float sensorX = 1.0f - centerY;
            centerY = centerX;
            centerX = sensorX;
            float swap = height;
            height = width;
            width = swap;
        }
        // Null when the camera has no AF regions, so no focus change is queued.
        final MeteringRectangle region = createFocusRegionFromSensorNormalized(centerX, centerY, width, height);
        if (region == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        final Handler handler;
        synchronized (cameraLock) {
            // A lower priority is dropped while a higher target's hold lasts, and an equal or
            // lower one within 280 ms of the last accepted update; a single focus skips both
            // rules.
            if (!singleFocus && priority < focusTargetPriority && focusTargetPriorityUntil > now) {
                return;
            }
            if (!singleFocus && priority <= focusTargetPriority
                    && now - lastFocusRegionUpdateAt < AF_TARGET_UPDATE_INTERVAL_MS) {
                return;
            }
            // Stamped at queue time so a burst of targets is throttled before any reaches the
            // camera thread.
            lastFocusRegionUpdateAt = now;
            handler = cameraHandler;
        }
        if (handler != null) {
            handler.post(() -> applyFocusTarget(region, priority, priorityUntil, singleFocus));
        }
    }

    /**
     * Registers only when the service instance differs from the one already held, unregistering
     * the old one first; callbacks run on the main looper.
     */
    private static void registerDisplayRotationListener(Activity hostActivity) {
        final DisplayManager manager = (DisplayManager) hostActivity.getSystemService(Context.DISPLAY_SERVICE);
        if (manager != null && manager != displayManager) {
            unregisterDisplayRotationListener();
            displayManager = manager;
            manager.registerDisplayListener(displayRotationListener, new Handler(hostActivity.getMainLooper()));
        }
    }

    /**
     * Maps a tap in view pixels to upright normalized preview coordinates and queues a single
     * focus at priority 3 with a 20% by 18% region. Ignored without a preview size or with AF off.
     * A portrait preview in a portrait view maps directly; otherwise the fill crop is undone.
     */
    private static void requestTouchFocus(float x, float y, int viewWidth, int viewHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || previewSize == null
                || selectedAfMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            return;
        }
        int rotation = analysisRotationDegrees();
        boolean rotated = rotation == 90 || rotation == 270;
        int uprightWidth = rotated ? previewSize.getHeight() : previewSize.getWidth();
        int uprightHeight = rotated ? previewSize.getWidth() : previewSize.getHeight();
        float normalizedX;
        float normalizedY;
        if (uprightHeight > uprightWidth && viewHeight > viewWidth) {
            normalizedX = clamp(x / Math.max(1.0f, viewWidth), 0.0f, 1.0f);
            normalizedY = clamp(y / Math.max(1.0f, viewHeight), 0.0f, 1.0f);
        } else {
            // 미리보기가 화면을 채우도록 잘린 만큼 보정한다.
            float viewW = viewWidth;
            // Example: upright 1920x1080 in a 1000x500 view gives scale max(0.521, 0.463) = 0.521
            // and a scaled 1000x562.5 image with offsetY 31.25, so a tap at y 250 maps to 281.25 /
            // 562.5 = 0.5.
            float viewH = viewHeight;
            float scale = Math.max(viewW / Math.max(1, uprightWidth), viewH / Math.max(1, uprightHeight));
            float scaledWidth = uprightWidth * scale;
            float scaledHeight = uprightHeight * scale;
            float offsetX = Math.max(0.0f, (scaledWidth - viewW) * 0.5f);
            float offsetY = Math.max(0.0f, (scaledHeight - viewH) * 0.5f);
            normalizedX = clamp((x + offsetX) / Math.max(1.0f, scaledWidth), 0.0f, 1.0f);
            normalizedY = clamp((y + offsetY) / Math.max(1.0f, scaledHeight), 0.0f, 1.0f);
        }
        long now = SystemClock.elapsedRealtime();
        long holdUntil;
        synchronized (cameraLock) {
            // The hold is set before queueing so automatic targets arriving meanwhile already see
            // it.
            manualFocusTargetUntil = now + AF_TOUCH_TARGET_HOLD_MS;
            holdUntil = manualFocusTargetUntil;
        }
        queueUprightFocusTarget(normalizedX, normalizedY, 0.2f, 0.18f, 3, holdUntil, true);
    }

    /**
     * Restarts continuous focus with the lock taken; clears the pending flag first and does
     * nothing during a single focus. Errors are swallowed.
     */
    static void restartAutomaticFocus() {
        synchronized (cameraLock) {
            afRestartPending = false;
            if (singleAutofocusActive) {
                return;
            }
            try {
                applyAutofocusCaptureSettings(previewRequestBuilder);
                restartAutomaticFocusLocked(SystemClock.elapsedRealtime());
            } catch (CameraAccessException | RuntimeException error) {
                // 초점 요청 실패는 무시한다.
            }
        }
    }

    /**
     * Caller holds cameraLock. Within AF_RETRY_INTERVAL_MS of the last restart, or during a single
     * focus, it only resubmits the repeating request; otherwise it sends a CANCEL capture, a START
     * capture when the mode is AUTO, and an IDLE repeating request, then records the time and
     * clears the unfocused and scanning timers. Example: restart at 10000 ms, a call at 10500 only
     * resubmits, a call at 10950 restarts.
     */
    static void restartAutomaticFocusLocked(long now) throws CameraAccessException {
        if (captureSession == null) {
            return;
        }
        final CaptureRequest.Builder builder = previewRequestBuilder;
        if (builder == null || cameraHandler == null || selectedAfMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            return;
        }
        if (singleAutofocusActive) {
            submitRepeatingRequestLocked();
            return;
        }
        long previousRestartAt = lastAfRestartAt;
        if (now - previousRestartAt < AF_RETRY_INTERVAL_MS && previousRestartAt > 0L) {
            submitRepeatingRequestLocked();
            return;
        }
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        captureSession.capture(previewRequestBuilder.build(), cameraCaptureCallback, cameraHandler);
        if (selectedAfMode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), cameraCaptureCallback, cameraHandler);
        }
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        submitRepeatingRequestLocked();
        lastAfRestartAt = now;
        afUnfocusedSince = 0L;
        afScanningSince = 0L;
    }

    /**
     * Like updateAutomaticFocusTarget but queued as a single focus, which bypasses the priority
     * holds and the throttle.
     */
    public static void restartAutomaticFocusTarget(int left, int top, int width, int height, int frameWidth,
            int frameHeight, boolean plateTarget) {
        updateAutomaticFocusTargetInternal(left, top, width, height, frameWidth, frameHeight, plateTarget, true);
    }

    /**
     * Returns focus to the default region at priority 0 unless a tap hold is active or an
     * automatic target was seen within AF_TARGET_STALE_MS; focus restarts only if the region
     * actually moved. defaultFocusRestorePending is cleared in every case.
     */
    static void restoreDefaultFocusTarget() {
        synchronized (cameraLock) {
            defaultFocusRestorePending = false;
            long now = SystemClock.elapsedRealtime();
            if (manualFocusTargetUntil > now) {
                return;
            }
            long lastAutomaticAt = lastAutomaticFocusTargetAt;
            if (lastAutomaticAt > 0L && now - lastAutomaticAt <= AF_TARGET_STALE_MS) {
                return;
            }
            MeteringRectangle region = createDefaultFocusRegion();
            boolean sameRegion = sameFocusRegion(autofocusRegion, region);
            autofocusRegion = region;
            focusTargetPriority = 0;
            focusTargetPriorityUntil = 0L;
            final CaptureRequest.Builder builder = previewRequestBuilder;
            if (builder == null || captureSession == null || cameraHandler == null) {
                return;
            }
            try {
                applyAutofocusCaptureSettings(builder);
                if (!sameRegion) {
                    restartAutomaticFocusLocked(now);
                }
            } catch (CameraAccessException | RuntimeException error) {
                // 초점 요청 실패는 무시한다.
            }
        }
    }

    /**
     * Regions match when centres and sizes differ by at most max(24, dimension / 30) sensor pixels
     * per axis, which is 133 px on a 4000-wide array; two nulls match, one null does not.
     */
    private static boolean sameFocusRegion(MeteringRectangle first, MeteringRectangle second) {
        if (first == null || second == null) {
            return first == second;
        }
        Rect firstRect = first.getRect();
        Rect secondRect = second.getRect();
        final Rect activeArray = sensorActiveArray;
        int toleranceX = activeArray == null ? 24 : Math.max(24, activeArray.width() / 30);
        int toleranceY = activeArray == null ? 24 : Math.max(24, activeArray.height() / 30);
        return Math.abs(firstRect.centerX() - secondRect.centerX()) <= toleranceX
                && Math.abs(firstRect.centerY() - secondRect.centerY()) <= toleranceY
                && Math.abs(firstRect.width() - secondRect.width()) <= toleranceX
                && Math.abs(firstRect.height() - secondRect.height()) <= toleranceY;
    }

    /**
     * Collects back-facing cameras, tries id "0" first and the rest in string order, and takes the
     * first with a stream map and both preview and YUV sizes. That camera's orientation, flash,
     * motion and focus options and sizes become current. With none, cameraId is emptied, which
     * makes openCameraInternal report that no back camera is available.
     */
    private static void selectBackCamera(CameraManager manager) throws CameraAccessException {
        List<String> backCameraIds = new ArrayList<>();
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                backCameraIds.add(id);
            }
        }
        // 기본 후면 카메라 "0"을 가장 먼저 시도한다.
        backCameraIds.sort((first, second) -> {
            if ("0".equals(first)) {
                return -1;
            }
            if ("0".equals(second)) {
                return 1;
            }
            return first.compareTo(second);
        });
        for (String id : backCameraIds) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                continue;
            }
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            Size[] analysisSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            if (previewSizes == null || previewSizes.length == 0
                    || analysisSizes == null || analysisSizes.length == 0) {
                continue;
            }
            Size chosenPreviewSize = choosePreviewSize(previewSizes);
            List<Size> candidates = chooseAnalysisSizes(analysisSizes, chosenPreviewSize);
            if (candidates.isEmpty()) {
                continue;
            }
            cameraId = id;
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 90 : orientation;
            Boolean flash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = flash != null && flash;
            configureMotionPriorityOptions(characteristics);
            configureAutofocusOptions(characteristics);
            previewSize = chosenPreviewSize;
            analysisSizeCandidates = candidates;
            // Keeps a downgraded resolution across reopen while staying inside a possibly shorter
            // list.
            analysisSizeFallbackIndex = Math.min(analysisSizeFallbackIndex, candidates.size() - 1);
            analysisSize = analysisSizeCandidates.get(analysisSizeFallbackIndex);
            return;
        }
        cameraId = "";
        analysisSizeCandidates = new ArrayList<>();
    }

    /**
     * Caller holds cameraLock. Falls back to a continuous restart when AUTO is unavailable.
     * Otherwise takes a new generation, switches to AUTO, sends CANCEL then START captures,
     * resubmits an IDLE repeating request and schedules finishSingleAutofocus after
     * AF_SINGLE_FOCUS_HOLD_MS. If any call throws before that, the finally block clears the active
     * flag so later requests do not stay in AUTO.
     */
    private static void startSingleAutofocusLocked(long now) throws CameraAccessException {
        if (captureSession == null) {
            return;
        }
        final CaptureRequest.Builder builder = previewRequestBuilder;
        if (builder == null || cameraHandler == null || selectedAfMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            return;
        }
        if (!singleAutofocusAvailable) {
            restartAutomaticFocusLocked(now);
            return;
        }
        final long generation = ++singleAutofocusGeneration;
        singleAutofocusActive = true;
        boolean triggered = false;
        try {
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(previewRequestBuilder.build(), cameraCaptureCallback, cameraHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(previewRequestBuilder.build(), cameraCaptureCallback, cameraHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            submitRepeatingRequestLocked();
            lastAfRestartAt = now;
            afUnfocusedSince = 0L;
            afScanningSince = 0L;
            afRestartPending = false;
            triggered = true;
            cameraHandler.postDelayed(() -> finishSingleAutofocus(generation), AF_SINGLE_FOCUS_HOLD_MS);
        } finally {
            if (!triggered) {
                singleAutofocusActive = false;
            }
        }
    }

    /**
     * Caller holds cameraLock. Rebuilds the repeating request from the current builder, so every
     * set() made before it takes effect; without a session, builder or handler it does nothing.
     */
    static void submitRepeatingRequestLocked() throws CameraAccessException {
        final CameraCaptureSession session = captureSession;
        if (session == null) {
            return;
        }
        final CaptureRequest.Builder builder = previewRequestBuilder;
        if (builder != null && cameraHandler != null) {
            session.setRepeatingRequest(builder.build(), cameraCaptureCallback, cameraHandler);
        }
    }

    /**
     * Clears the field before unregistering so a later register starts fresh; an unregister
     * failure is ignored.
     */
    private static void unregisterDisplayRotationListener() {
        final DisplayManager manager = displayManager;
        displayManager = null;
        if (manager != null) {
            try {
                manager.unregisterDisplayListener(displayRotationListener);
            } catch (RuntimeException error) {
                // 이미 해제된 리스너는 무시한다.
            }
        }
    }

    /**
     * Takes a detection box in frame pixels and queues it as a vehicle or plate focus target,
     * subject to the holds and the throttle.
     */
    public static void updateAutomaticFocusTarget(int left, int top, int width, int height, int frameWidth,
            int frameHeight, boolean plateTarget) {
        updateAutomaticFocusTargetInternal(left, top, width, height, frameWidth, frameHeight, plateTarget, false);
    }

    /**
     * Converts the box to a normalized region and queues it. Plate boxes use their centre and a
     * region 3 times as wide and 5 times as tall; vehicle boxes aim 72% down the box with 68% of
     * its width and 38% of its height; sizes have floors and caps of 48% by 38%. Example: plate
     * box at (900, 600), 120x40, in 1920x1080 gives centre (0.5, 0.574), region 0.1875 by 0.185,
     * priority 2 held 900 ms.
     */
    private static void updateAutomaticFocusTargetInternal(int left, int top, int width, int height,
            int frameWidth, int frameHeight, boolean plateTarget, boolean restart) {
        if (width <= 0 || height <= 0 || frameWidth <= 0 || frameHeight <= 0
                || selectedAfMode == CaptureRequest.CONTROL_AF_MODE_OFF) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        synchronized (cameraLock) {
            // Stamped before the hold checks so even dropped targets keep
            // restoreDefaultFocusTarget from taking over.
            lastAutomaticFocusTargetAt = now;
            if (manualFocusTargetUntil > now) {
                return;
            }
            // A vehicle target cannot displace a live plate or tap target unless a restart is
            // asked for.
            if (!restart && !plateTarget && focusTargetPriority >= 2 && focusTargetPriorityUntil > now) {
                return;
            }
        }
        float centerX;
        float centerY;
        float regionWidth;
        float regionHeight;
        if (plateTarget) {
            centerX = (width * 0.5f + left) / frameWidth;
            centerY = (0.5f * height + top) / frameHeight;
            regionWidth = Math.max(0.18f, width * 3.0f / frameWidth);
            regionHeight = Math.max(0.12f, height * 5.0f / frameHeight);
        } else {
            centerX = (0.5f * width + left) / frameWidth;
            centerY = (0.72f * height + top) / frameHeight;
            regionWidth = Math.max(0.18f, width * 0.68f / frameWidth);
            regionHeight = Math.max(0.14f, height * 0.38f / frameHeight);
        }
        queueUprightFocusTarget(centerX, centerY, Math.min(0.48f, regionWidth), Math.min(0.38f, regionHeight),
                plateTarget ? 2 : 1,
                now + (plateTarget ? AF_PLATE_TARGET_HOLD_MS : AF_TARGET_UPDATE_INTERVAL_MS), restart);
    }

    /**
     * Converts the shutter level into compensation steps: -(level / 3) EV divided by the step
     * size, rounded and clamped to the device range. Example: level 2 with a 1/6 EV step gives
     * round(-0.667 / 0.167) = -4. With no range, or a missing or non-positive step, it stays 0.
     */
    private static void updatePreferredExposureCompensation() {
        preferredExposureCompensation = 0;
        if (exposureCompensationRange == null) {
            return;
        }
        final Rational step = exposureCompensationStep;
        if (step != null && !(step.doubleValue() <= 0.0)) {
            int compensation = (int) Math.round(-clampShutterSpeedLevel(shutterSpeedLevel) / 3.0
                    / exposureCompensationStep.doubleValue());
            preferredExposureCompensation = Math.max(exposureCompensationRange.getLower(),
                    Math.min(exposureCompensationRange.getUpper(), compensation));
        }
    }

    /**
     * Snaps 60, 70 and 80 up to 65, 75 and 85, keeps those three, and turns every other value into
     * 75.
     */
    private static int normalizeVehicleDetectionScore(int percent) {
        if (percent == 65 || percent == 75 || percent == 85) {
            return percent;
        }
        if (percent == 60) {
            return 65;
        }
        if (percent == 70) {
            return 75;
        }
        if (percent == 80) {
            return 85;
        }
        return DEFAULT_VEHICLE_DETECTION_SCORE;
    }
}
