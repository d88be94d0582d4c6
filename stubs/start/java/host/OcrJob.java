// Stand-in for the Delphi program: the ocr job. It submits a drawn picture (DrawnPicture) to the OCR
// engine as the phone camera's YuvFrame, then prints the event and the result fields.
package host;

import app.daynight.OcrSessionGate;
import app.daynight.ScaledImage;
import app.daynight.YuvFrame;

import java.util.Arrays;

public final class OcrJob {
    private OcrJob() {
    }

    static void run() throws Exception {
        final String plate = System.getProperty("ocr.plate", "12가3456");
        final int frames = Integer.getInteger("ocr.frames", 3);
        OcrSessionGate.startWorkers();
        final long unready = OcrSessionGate.createSession(Host.activity());
        Host.print("OcrSessionGate.createSession (OnnxModel.create on this JVM)", unready + ", ready "
                + OcrSessionGate.ready + ", lastError " + OcrSessionGate.lastError);
        DeviceOnnxRuntime.giveModels(Host.activity());
        final long session = OcrSessionGate.createSession(Host.activity());
        Host.print("OcrSessionGate.createSession (models given)", session + ", ready " + OcrSessionGate.ready
                + ", lastError " + OcrSessionGate.lastError);
        for (int i = 1; i <= frames; i++) {
            final YuvFrame frame = submit(plate.isEmpty() ? null : plate, i, session);
            Host.print("submitFrame " + i + " (" + frame.width + "x" + frame.height + ", plate " + plate + ") released",
                    Host.waitFor(() -> frame.data == null, 20000));
        }
        Host.print("OcrSessionGate.pollEvent", OcrSessionGate.pollEvent());
        Host.print("OcrSessionGate.pollEvent again", "\"" + OcrSessionGate.pollEvent() + "\"");
        Host.print("latestText, latestConfidence, latestInferenceMs", OcrSessionGate.latestText + ", "
                + OcrSessionGate.latestConfidence + ", " + OcrSessionGate.latestInferenceMs);
        synchronized (OcrSessionGate.resultLock) {
            Host.print("resultText", OcrSessionGate.resultText);
            Host.print("resultPlateRect, resultVehicleRect", OcrSessionGate.resultPlateRect + ", "
                    + OcrSessionGate.resultVehicleRect);
            Host.print("resultFrame, resultCrop", OcrSessionGate.resultFrame == null ? "none"
                    : OcrSessionGate.resultFrame.size() + ", " + OcrSessionGate.resultCrop.size());
            final byte[] jpeg = OcrSessionGate.encodeJpeg(OcrSessionGate.resultPlateJpeg);
            Host.print("encodeJpeg(resultPlateJpeg)", jpeg == null ? null
                    : jpeg.length + " bytes, starts " + Arrays.toString(Arrays.copyOf(jpeg, 3)));
        }
        Host.print("resultCount, resultPreviewVersion", OcrSessionGate.resultCount + ", "
                + OcrSessionGate.resultPreviewVersion);
        final YuvFrame bare = submit(null, frames + 1, session);
        Host.print("submitFrame (car without plate) released", Host.waitFor(() -> bare.data == null, 20000));
        Host.print("OcrSessionGate.pollEvent", "\"" + OcrSessionGate.pollEvent() + "\"");
        OcrSessionGate.releaseSession(session);
        Host.print("OcrSessionGate.isSessionActive after releaseSession", OcrSessionGate.isSessionActive(session));
    }

    public static YuvFrame submit(final String plate, final long frameId, final long session) {
        final YuvFrame frame = DrawnPicture.frame(DrawnPicture.draw(plate), frameId);
        final ScaledImage scaled = frame.toScaledImage();
        OcrSessionGate.submitFrame(scaled.mat, frame.rotatedWidth, frame.rotatedHeight, scaled.width, scaled.height,
                frameId, session, frame);
        return frame;
    }
}
