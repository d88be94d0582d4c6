/*
 * Checks that YuvFrame normalises a camera rotation to a quarter turn and applies it to both the
 * full frame from frameAt and the downscaled image from toScaledImage. The input is an 8x4 NV21
 * buffer whose left half is bright, so the tests can tell where the sensor's left edge ends up
 * after rotation.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YuvFrameTest {
    @Test
    public void aQuarterTurnPutsTheSensorsLeftEdgeAtTheTopInBothOutputs() {
        // OpenCV's native library has to be loaded before any Mat is built or read.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        // 8x4 NV21: bright left half, dark right half, neutral chroma.
        final byte[] nv21 = new byte[8 * 4 * 3 / 2];
        // Filling every byte with 128 gives neutral chroma; the loop below then overwrites only
        // the 32 luma bytes.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 8; x++) {
                nv21[y * 8 + x] = (byte) (x < 4 ? 235 : 16);
            }
        }
        // -270 normalises to 90, so width and height swap: 8x4 becomes 4 wide by 8 high.
        final YuvFrame frame = new YuvFrame(nv21, 8, 4, -270, 7L);
        assertEquals(90, frame.rotation);
        assertEquals(4, frame.rotatedWidth);
        assertEquals(8, frame.rotatedHeight);

        final Mat full = frame.frameAt(7L);
        assertEquals(8, full.rows());
        // The bright sensor column lands in the top row, and the dark one lands at the bottom. The
        // asserts expect luma 235 and 16 to come out near 255 and 0.
        assertEquals(255.0, full.get(0, 3)[0], 2.0);
        assertEquals(0.0, full.get(7, 0)[0], 2.0);

        final ScaledImage scaled = frame.toScaledImage();
        // The scaled image keeps the rotated 1:2 shape at 160x320, with the same bright top and
        // dark bottom corners.
        assertEquals(160, scaled.width);
        assertEquals(320, scaled.height);
        assertEquals(255.0, scaled.mat.get(0, 159)[0], 2.0);
        assertEquals(0.0, scaled.mat.get(319, 0)[0], 2.0);

        frame.release(7L);
        // After release with the frame's own stamp, frameAt returns null. A 45-degree request is
        // not a quarter turn and gives rotation 0.
        assertNull(frame.frameAt(7L));
        assertEquals(0, new YuvFrame(nv21, 8, 4, 45, 1L).rotation);
    }
}
