/*
 * Tests OnnxModel's input checks and its refusal to run after close, using the detection model
 * loaded through the device ONNX runtime. @Before loads the OpenCV native library before any Mat
 * is created.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import host.DeviceOnnxRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnnxModelTest {
    @Before
    public void loadOpenCv() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    private static OnnxModel detection() throws Exception {
        // A fresh activity on each call. The name "detection" begins every error message checked
        // below.
        return DeviceOnnxRuntime.model(Robolectric.buildActivity(Activity.class).get(), "detection",
                OcrSessionGate.DETECTION_ASSET);
    }

    @Test
    public void inputMustMatchTheModelShape() throws Exception {
        try (OnnxModel model = detection()) {
            final Exception shape = assertThrows(IllegalArgumentException.class,
                    () -> model.infer(new Mat(new int[] {1, 3, 48, 320}, CvType.CV_32F)));
            assertEquals("detection input shape changed", shape.getMessage());
            final Exception dimensions = assertThrows(IllegalArgumentException.class,
                    () -> model.infer(new Mat(320, 320, CvType.CV_32FC3)));
            assertEquals("detection input dimensions changed", dimensions.getMessage());
            // The expected input {1, 3, 320, 320} runs, and output dimension 2 has 6 entries.
            final Mat output = model.infer(new Mat(new int[] {1, 3, 320, 320}, CvType.CV_32F));
            assertEquals(6, output.size(2));
        }
    }

    @Test
    public void closedModelRefusesToRun() throws Exception {
        final OnnxModel model = detection();
        model.close();
        final Exception error = assertThrows(IllegalStateException.class,
                () -> model.inferDecoded(new Mat(new int[] {1, 3, 320, 320}, CvType.CV_32F), (data, shape) -> null));
        assertEquals("detection processor is disabled", error.getMessage());
    }
}
