/*
 * Calls PhoneCameraBridge's private static helpers by reflection with hand-built inputs, mostly a
 * fake YUV_420_888 image whose strides, crop and chroma length are chosen per case. The tests
 * check NV21 packing through row and pixel strides, chroma-aligned cropping, the refusal of flat
 * frames, the ladder of analysis sizes and the mapping of a touch to an autofocus region. The
 * touch test sets the bridge's static camera geometry, starts its camera thread and polls the
 * region it publishes, so the camera thread must be stopped and the AF mode reset afterwards.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.util.Size;

import host.PhoneBackCamera;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** PhoneCameraBridge's frame preparation, analysis size choice and touch focus mapping. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraFrameTest {
    @Test
    public void toNv21CopiesTheCropThroughRowAndPixelStrides() {
        // 6x4 frame, Y rows padded to 8; U and V interleaved (pixel stride 2) with rows of 8.
        final byte[] y = new byte[8 * 4];
        for (int i = 0; i < y.length; i++) {
            // Each Y byte equals its index, so byte 26 is row 3, column 2 with a stride of 8.
            y[i] = (byte) i;
        }
        final byte[] uv = new byte[8 * 2];
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                // U at row r, column c is 100+10r+c and V is 200+10r+c, so each expected chroma
                // byte shows where it came from.
                uv[row * 8 + col * 2] = (byte) (100 + row * 10 + col);
                uv[row * 8 + col * 2 + 1] = (byte) (200 + row * 10 + col);
            }
        }
        // The crop (2,2)-(6,4) covers Y rows 2–3 and columns 2–5, giving 18..21 and 26..29. Its
        // chroma is row 1, columns 1–2, emitted V then U: 211,111,212,112. A length of 15 keeps
        // the V plane, which starts one byte on, inside the 16-byte array.
        final TestImage image = new TestImage(6, 4, new Rect(2, 2, 6, 4), y, 8, uv, 8, uv.length - 1);
        final byte[] nv21 = toNv21(image, new Rect(2, 2, 6, 4), 4, 2);
        assertArrayEquals(new byte[] {18, 19, 20, 21, 26, 27, 28, 29,
            (byte) 211, 111, (byte) 212, 112}, nv21);

        // With chroma planes of only 10 bytes, the sample at row 1, column 2 (offset 8 + 2*2 = 12)
        // is out of reach and an IllegalStateException is expected.
        final TestImage shortChroma = new TestImage(6, 4, new Rect(2, 2, 6, 4), y, 8, uv, 8, 10);
        assertThrows(IllegalStateException.class, () -> toNv21(shortChroma, new Rect(2, 2, 6, 4), 4, 2));
    }

    @Test
    public void alignedYuvCropKeepsEdgesOnChromaBlocksInsideTheImage() {
        // The edges move inwards to even values: (3,5) becomes (4,6) and 1281x721 becomes
        // 1280x720. An out-of-range crop is clamped to the 1920x1080 image, and an inverted one
        // gives zero width.
        assertEquals(new Rect(4, 6, 1280, 720), crop(new Rect(3, 5, 1281, 721)));
        assertEquals(new Rect(0, 0, 1920, 1080), crop(new Rect(-3, -1, 2001, 1101)));
        assertEquals(0, crop(new Rect(500, 400, 100, 50)).width());
    }

    @Test
    public void isUsableAnalysisFrameRefusesFlatAndGreyFrames() {
        // OpenCV's native library must be loaded before any Mat is made.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        assertFalse(usable(new Mat(240, 320, CvType.CV_8UC3, new Scalar(0, 0, 0))));
        final Mat grey = new Mat(240, 320, CvType.CV_8UC3, new Scalar(126, 126, 126));
        // Two flat greys only 5 levels apart must still count as unusable, while a coloured block
        // on grey is accepted.
        grey.submat(0, 120, 0, 320).setTo(new Scalar(131, 131, 131));
        assertFalse(usable(grey));
        final Mat scene = new Mat(240, 320, CvType.CV_8UC3, new Scalar(120, 120, 120));
        scene.submat(60, 180, 80, 240).setTo(new Scalar(200, 80, 30));
        assertTrue(usable(scene));
    }

    @Test
    public void analysisSizesStepDownByBoxAndAspect() {
        final Size[] sizes = {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720),
            new Size(960, 720), new Size(640, 480)};
        // A 16:9 reference gives 1920x1080, 1280x720, 640x480, and a 4:3 reference gives
        // 1440x1080, 960x720, 640x480. A single size on offer gives just that size.
        assertEquals(Arrays.asList(new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)),
                sizes(sizes, new Size(1920, 1080)));
        assertEquals(Arrays.asList(new Size(1440, 1080), new Size(960, 720), new Size(640, 480)),
                sizes(sizes, new Size(1440, 1080)));
        assertEquals(Arrays.asList(new Size(4000, 3000)), sizes(new Size[] {new Size(4000, 3000)}, new Size(4000, 3000)));
    }

    @Test
    public void touchFocusMapsTheViewThroughTheCropAndTheSensorTurn() throws Exception {
        PhoneCameraBridge.activity = null;
        ReflectionHelpers.setStaticField(PhoneCameraBridge.class, "previewSize", new Size(1280, 960));
        ReflectionHelpers.setStaticField(PhoneCameraBridge.class, "sensorActiveArray", new Rect(0, 0, 4000, 3000));
        ReflectionHelpers.setStaticField(PhoneCameraBridge.class, "maximumAfRegions", 1);
        ReflectionHelpers.setStaticField(PhoneCameraBridge.class, "sensorOrientation", 90);
        // The touch request depends on these static fields: a 1280x960 preview, a 4000x3000 active
        // array, one AF region allowed, a sensor turned 90 degrees and an AF mode other than off.
        PhoneCameraBridge.selectedAfMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        PhoneCameraBridge.startCameraThread();
        try {
            // A landscape view over the upright portrait buffer is centre-cropped.
            assertEquals(new Rect(515, 2400, 1235, 3000), touch(0f, 0f, 320, 240));
            // A portrait view over it is mapped directly.
            assertEquals(new Rect(0, 0, 720, 600), touch(240f, 0f, 240, 320));
        } finally {
            // Stopping the camera thread and resetting the AF mode keeps this static state from
            // reaching other tests.
            PhoneCameraBridge.stopCamera();
            PhoneCameraBridge.selectedAfMode = CaptureRequest.CONTROL_AF_MODE_OFF;
        }
    }

    private static Rect touch(float x, float y, int width, int height) throws InterruptedException {
        // The region is cleared first so that only a region published by this request ends the
        // wait.
        ReflectionHelpers.setStaticField(PhoneCameraBridge.class, "autofocusRegion", null);
        ReflectionHelpers.callStaticMethod(PhoneCameraBridge.class, "requestTouchFocus", from(float.class, x),
                from(float.class, y), from(int.class, width), from(int.class, height));
        // The request is handled on the camera thread, so this polls every 10 ms up to 200 times
        // (about two seconds) and returns null if no region appears.
        for (int i = 0; i < 200; i++) {
            final MeteringRectangle region =
                    ReflectionHelpers.getStaticField(PhoneCameraBridge.class, "autofocusRegion");
            if (region != null) {
                return region.getRect();
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static byte[] toNv21(Image image, Rect crop, int width, int height) {
        return ReflectionHelpers.callStaticMethod(PhoneCameraBridge.class, "toNv21", from(Image.class, image),
                from(Rect.class, crop), from(int.class, width), from(int.class, height));
    }

    private static Rect crop(Rect source) {
        // Only the crop rectangle matters here; the 1920x1080 image has empty planes.
        return ReflectionHelpers.callStaticMethod(PhoneCameraBridge.class, "alignedYuvCrop",
                from(Image.class, new TestImage(1920, 1080, source, new byte[0], 0, new byte[0], 0, 0)));
    }

    private static boolean usable(Mat bgr) {
        return ReflectionHelpers.callStaticMethod(PhoneCameraBridge.class, "isUsableAnalysisFrame",
                from(Mat.class, bgr), from(int.class, bgr.cols()), from(int.class, bgr.rows()));
    }

    private static List<Size> sizes(Size[] sizes, Size reference) {
        return ReflectionHelpers.callStaticMethod(PhoneCameraBridge.class, "chooseAnalysisSizes",
                from(Size[].class, sizes), from(Size.class, reference));
    }

    /** A YUV_420_888 image: Y with pixel stride 1, U and V interleaved in one buffer (V one byte on). */
    private static final class TestImage extends Image {
        private final int width;
        private final int height;
        private final Rect crop;
        private final Plane[] planes;

        /**
         * Y has pixel stride 1. U starts at the first uv byte and V one byte later, both with
         * pixel stride 2, each limited to chromaLength and sliced so their positions start at 0.
         * Math.min keeps the V offset valid for the empty arrays the crop helper passes.
         */
        TestImage(int width, int height, Rect crop, byte[] y, int yStride, byte[] uv, int uvStride, int chromaLength) {
            this.width = width;
            this.height = height;
            this.crop = crop;
            planes = new Plane[] {new PhoneBackCamera.Plane(ByteBuffer.wrap(y), yStride, 1),
                new PhoneBackCamera.Plane(ByteBuffer.wrap(uv, 0, chromaLength).slice(), uvStride, 2),
                new PhoneBackCamera.Plane(ByteBuffer.wrap(uv, Math.min(1, uv.length), chromaLength).slice(),
                    uvStride, 2)};
        }

        /**
         * Returns a copy, so a caller changing the crop does not alter this image's.
         */
        @Override public Rect getCropRect() { return new Rect(crop); }
        @Override public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0L; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { }
    }
}
