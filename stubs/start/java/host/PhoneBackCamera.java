// Stand-in for the phone's back camera (a device) and for the renderer that hands a TextureView its
// surface. Registered with Robolectric's CameraManager as camera "0" with the characteristics
// PhoneCameraBridge reads. While a repeating request runs, its session delivers the picture it is
// shown as YUV_420_888 frames (with plane data, which Robolectric's images lack) to the session's
// ImageReader every FRAME_MS of Robolectric's clock, tells the preview TextureView of each frame, and
// reports the AF state of its focus model in every capture result.
package host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowTotalCaptureResult;

public final class PhoneBackCamera {
    public static final String ID = "0";
    public static final int SENSOR_ORIENTATION = 90;
    /** A frame every 33 ms of the clock, about 30 fps. */
    public static final long FRAME_MS = 33L;
    /** Frames a focus scan takes before it settles. */
    static final int SCAN_FRAMES = 4;
    /** Output sizes for both SurfaceTexture and YUV_420_888 (the 4:3 sensor's). */
    static final int[][] SIZES = {{1280, 960}, {960, 720}, {640, 480}};

    /** The upright scene in front of the camera (BGR), and the frames built from it, by size and rotation. */
    private static Mat scene;
    private static final List<Object[]> frames = new ArrayList<>();
    /** The preview view given its surface; frames are announced to it. */
    private static TextureView preview;
    /** What the camera was last asked for (repeating and one-shot), the AF states it reported, its last frame size. */
    public static volatile CaptureRequest lastRepeating;
    public static volatile CaptureRequest lastCapture;
    public static final List<Integer> afStates = new ArrayList<>();
    public static volatile int lastFrameWidth;
    public static volatile int lastFrameHeight;
    /** Frames that have shown the current scene. */
    public static volatile int framesOfScene;

    private PhoneBackCamera() {
    }

    /** Registers the camera with the activity's CameraManager and shows it the scene. */
    public static void install(final Context context, final Mat upright) {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        final ShadowCameraManager shadowManager = Shadow.extract(manager);
        try {
            shadowManager.addCamera(ID, characteristics());
        } catch (IllegalArgumentException registeredBefore) {
            // Registered by an earlier job of this run.
        }
        show(upright);
    }

    /** Puts another scene in front of the camera; the next frames show it. */
    public static synchronized void show(final Mat upright) {
        scene = upright;
        framesOfScene = 0;
        frames.clear();
    }

    static CameraCharacteristics characteristics() {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        final List<StreamConfiguration> configurations = new ArrayList<>();
        final List<StreamConfigurationDuration> durations = new ArrayList<>();
        for (final int format : new int[] {ImageFormat.PRIVATE, ImageFormat.YUV_420_888}) {
            for (final int[] size : SIZES) {
                configurations.add(new StreamConfiguration(format, size[0], size[1], false));
                durations.add(new StreamConfigurationDuration(format, size[0], size[1], FRAME_MS * 1_000_000L));
            }
        }
        final StreamConfigurationMap map = new StreamConfigurationMap(
                configurations.toArray(new StreamConfiguration[0]),
                durations.toArray(new StreamConfigurationDuration[0]),
                new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
            CaptureRequest.CONTROL_AF_MODE_OFF, CaptureRequest.CONTROL_AF_MODE_AUTO,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        @SuppressWarnings("unchecked")
        final Range<Integer>[] fps = new Range[] {new Range<>(15, 30), new Range<>(7, 30), new Range<>(24, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fps);
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[] {
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON});
        return characteristics;
    }

    /** As the renderer does when it first draws a TextureView: creates its surface and tells its listener. */
    public static void attachPreview(final TextureView view) {
        final SurfaceTexture surface = new SurfaceTexture(false);
        view.setSurfaceTexture(surface);
        preview = view;
        if (view.getSurfaceTextureListener() != null) {
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    /**
     * The Y, U and V planes of a width x height sensor frame, as a phone's camera gives them: Y with
     * pixel stride 1, U and V interleaved in one buffer (pixel stride 2). The scene is fitted upright
     * (black bars) for the way the display is turned, then turned to the sensor's orientation.
     */
    static synchronized Image.Plane[] planes(final int width, final int height, final int displayDegrees) {
        final int rotation = (SENSOR_ORIENTATION - displayDegrees + 360) % 360;
        byte[] nv12 = null;
        for (final Object[] frame : frames) {
            if ((int) frame[0] == width && (int) frame[1] == height && (int) frame[2] == rotation) {
                nv12 = (byte[]) frame[3];
            }
        }
        if (nv12 == null) {
            nv12 = sensorFrame(width, height, rotation);
            frames.add(new Object[] {width, height, rotation, nv12});
        }
        final int ySize = width * height;
        final ByteBuffer y = ByteBuffer.wrap(nv12, 0, ySize).slice();
        final ByteBuffer u = ByteBuffer.wrap(nv12, ySize, ySize / 2 - 1).slice();
        final ByteBuffer v = ByteBuffer.wrap(nv12, ySize + 1, ySize / 2 - 1).slice();
        return new Image.Plane[] {new Plane(y, width, 1), new Plane(u, width, 2), new Plane(v, width, 2)};
    }

    private static byte[] sensorFrame(final int width, final int height, final int rotation) {
        final boolean turned = rotation == 90 || rotation == 270;
        final int uprightWidth = turned ? height : width;
        final int uprightHeight = turned ? width : height;
        final double scale = Math.min(uprightWidth / (double) scene.cols(), uprightHeight / (double) scene.rows());
        final int fittedWidth = Math.min(uprightWidth, (int) Math.round(scene.cols() * scale));
        final int fittedHeight = Math.min(uprightHeight, (int) Math.round(scene.rows() * scale));
        final Mat upright = new Mat(uprightHeight, uprightWidth, CvType.CV_8UC3, new Scalar(0, 0, 0));
        final Mat fitted = upright.submat((uprightHeight - fittedHeight) / 2, (uprightHeight - fittedHeight) / 2
                + fittedHeight, (uprightWidth - fittedWidth) / 2, (uprightWidth - fittedWidth) / 2 + fittedWidth);
        Imgproc.resize(scene, fitted, new Size(fittedWidth, fittedHeight), 0, 0, Imgproc.INTER_AREA);
        // The bridge turns sensor frames clockwise by the rotation; the sensor sees the scene turned back.
        final Mat sensor = new Mat();
        if (rotation == 90) {
            Core.rotate(upright, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        } else if (rotation == 180) {
            Core.rotate(upright, sensor, Core.ROTATE_180);
        } else if (rotation == 270) {
            Core.rotate(upright, sensor, Core.ROTATE_90_CLOCKWISE);
        } else {
            upright.copyTo(sensor);
        }
        final Mat i420 = new Mat();
        Imgproc.cvtColor(sensor, i420, Imgproc.COLOR_BGR2YUV_I420);
        final byte[] planar = new byte[width * height * 3 / 2];
        i420.get(0, 0, planar);
        fitted.release();
        upright.release();
        sensor.release();
        i420.release();
        // I420 (Y, all U, all V) to NV12 (Y, then U and V interleaved).
        final int ySize = width * height;
        final int quarter = ySize / 4;
        final byte[] nv12 = new byte[ySize * 3 / 2];
        System.arraycopy(planar, 0, nv12, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            nv12[ySize + 2 * i] = planar[ySize + i];
            nv12[ySize + 2 * i + 1] = planar[ySize + quarter + i];
        }
        return nv12;
    }

    public static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        public Plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /** The planes of the frames the ImageReader acquires. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                return new Image.Plane[0];
            }
            final Activity activity = Host.form == null ? null : Host.activity();
            lastFrameWidth = image.getWidth();
            lastFrameHeight = image.getHeight();
            framesOfScene++;
            final int displayDegrees = activity == null ? 0
                    : activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            return planes(image.getWidth(), image.getHeight(), displayDegrees);
        }
    }

    /** The camera's capture session: the repeating request's frames, one-shot captures and the focus model. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;
        private CaptureRequest repeating;
        private CameraCaptureSession.CaptureCallback repeatingCallback;
        private Handler repeatingHandler;
        private long generation;
        private int afMode = -1;
        private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        private int scanFramesLeft;

        @Implementation
        @Override
        protected synchronized int setRepeatingRequest(final CaptureRequest request,
                final CameraCaptureSession.CaptureCallback callback, final Handler handler) {
            final boolean running = repeating != null;
            repeating = request;
            repeatingCallback = callback;
            repeatingHandler = handler;
            lastRepeating = request;
            focus(request);
            if (!running) {
                final long current = ++generation;
                handler.postDelayed(() -> frame(current), FRAME_MS);
            }
            return 1;
        }

        @Implementation
        @Override
        protected synchronized int capture(final CaptureRequest request,
                final CameraCaptureSession.CaptureCallback callback, final Handler handler) {
            lastCapture = request;
            focus(request);
            final TotalCaptureResult result = result(afState);
            if (callback != null && handler != null) {
                handler.post(() -> callback.onCaptureCompleted(session, request, result));
            }
            return 1;
        }

        @Implementation
        protected synchronized void stopRepeating() {
            repeating = null;
            generation++;
        }

        @Implementation
        protected void abortCaptures() {
        }

        @Implementation
        @Override
        protected void close() {
            stopRepeating();
            super.close();
        }

        /** The focus model: a trigger or a mode change starts a scan that settles after SCAN_FRAMES frames. */
        private void focus(final CaptureRequest request) {
            final Integer mode = request.get(CaptureRequest.CONTROL_AF_MODE);
            final Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
            final int newMode = mode == null ? CaptureRequest.CONTROL_AF_MODE_OFF : mode;
            final boolean continuous = newMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    || newMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            if (newMode != afMode) {
                afMode = newMode;
                afState = continuous ? CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                        : CaptureResult.CONTROL_AF_STATE_INACTIVE;
                scanFramesLeft = SCAN_FRAMES;
            }
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                    && newMode != CaptureRequest.CONTROL_AF_MODE_OFF) {
                afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
                scanFramesLeft = SCAN_FRAMES;
            } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afState = continuous ? CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                        : CaptureResult.CONTROL_AF_STATE_INACTIVE;
                scanFramesLeft = SCAN_FRAMES;
            }
        }

        private void frame(final long current) {
            final CaptureRequest request;
            final CameraCaptureSession.CaptureCallback callback;
            final TotalCaptureResult result;
            synchronized (this) {
                if (current != generation || repeating == null) {
                    return;
                }
                request = repeating;
                callback = repeatingCallback;
                if (scanFramesLeft > 0 && --scanFramesLeft == 0) {
                    if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN) {
                        afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) {
                        afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                    }
                }
                result = result(afState);
                repeatingHandler.postDelayed(() -> frame(current), FRAME_MS);
            }
            for (final Surface target : request.getTargets()) {
                final ShadowSurface shadow = Shadow.extract(target);
                final TextureView view = preview;
                if (shadow.getSurfaceTexture() != null) {
                    if (view != null && view.getSurfaceTexture() == shadow.getSurfaceTexture()) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (view.getSurfaceTextureListener() != null) {
                                view.getSurfaceTextureListener().onSurfaceTextureUpdated(shadow.getSurfaceTexture());
                            }
                        });
                    }
                } else if (target.isValid()) {
                    // An ImageReader's surface: a posted buffer makes an image available to the reader.
                    final Canvas canvas = target.lockCanvas(null);
                    target.unlockCanvasAndPost(canvas);
                }
            }
            if (callback != null) {
                callback.onCaptureCompleted(session, request, result);
            }
        }

        private static TotalCaptureResult result(final int afState) {
            synchronized (afStates) {
                if (afStates.isEmpty() || afStates.get(afStates.size() - 1) != afState) {
                    afStates.add(afState);
                }
            }
            final TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            final ShadowCaptureResult shadow = Shadow.extract(result);
            shadow.set(CaptureResult.CONTROL_AF_STATE, afState);
            return result;
        }
    }
}
