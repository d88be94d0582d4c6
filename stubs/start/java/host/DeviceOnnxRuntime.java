// Stand-in for the device's ONNX Runtime (the Android build, which has XNNPACK): the JVM build here
// has no XNNPACK, so OnnxModel.create throws. Before the first session this hands OcrSessionGate the
// models made with OnnxModel's public constructor over a plain session of the same asset bytes.
package host;

import android.app.Activity;

import ai.onnxruntime.OrtEnvironment;

import app.daynight.OcrSessionGate;
import app.daynight.OnnxModel;

import java.io.InputStream;

public final class DeviceOnnxRuntime {
    private DeviceOnnxRuntime() {
    }

    public static void giveModels(final Activity activity) throws Exception {
        if (OcrSessionGate.detectionModel == null) {
            OcrSessionGate.detectionModel = model(activity, "detection", OcrSessionGate.DETECTION_ASSET);
        }
        if (OcrSessionGate.recognitionModel == null) {
            OcrSessionGate.recognitionModel = model(activity, "recognition", OcrSessionGate.RECOGNITION_ASSET);
        }
    }

    public static OnnxModel model(final Activity activity, final String name, final String asset) throws Exception {
        final byte[] bytes;
        try (InputStream input = activity.getAssets().open(asset)) {
            bytes = input.readAllBytes();
        }
        final OrtEnvironment environment = OrtEnvironment.getEnvironment();
        return new OnnxModel(name, environment, environment.createSession(bytes));
    }
}
