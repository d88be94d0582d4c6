/*
 * Tests the OCR session gate end to end. OcrJob.submit hands the gate a frame for a plate text, or
 * null for none, tagged with a frame id and session. A frame whose data has become null has been
 * released. @Before loads the models through the device ONNX runtime, clears plate candidates and
 * pending work, and opens a fresh session. Results are read from static fields, and the result*
 * fields are read only while holding resultLock. The last two tests call decodeCtc directly on raw
 * output arrays.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.DeviceOnnxRuntime;
import host.Host;
import host.OcrJob;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrSessionGateTest {
    private Activity activity;
    private long session;

    @Before
    public void startSession() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceOnnxRuntime.giveModels(activity);
        OcrSessionGate.resetPlateCandidates();
        OcrSessionGate.clearPendingWork(true, true);
        session = OcrSessionGate.createSession(activity);
    }

    private void process(final String plate, final long frameId) {
        final YuvFrame frame = OcrJob.submit(plate, frameId, session);
        // Waits up to 20 s for the gate to release the frame.
        assertTrue(Host.waitFor(() -> frame.data == null, 20000));
    }

    @Test
    public void drawnPlateGivesOneEventAndTheResultFields() {
        final long count = OcrSessionGate.resultCount;
        process("123호4567", 1);
        // An empty string means no event. One frame alone does not produce a plate event.
        assertEquals("", OcrSessionGate.pollEvent());
        process("123호4567", 2);
        process("123호4567", 3);
        // After the third frame the event begins with the plate text followed by ",0.9".
        assertTrue(OcrSessionGate.pollEvent().startsWith("123호4567,0.9"));
        // Polling again gives "", so the event is delivered only once.
        assertEquals("", OcrSessionGate.pollEvent());
        assertEquals("123호4567", OcrSessionGate.latestText);
        // resultCount grows by exactly one for the three frames.
        assertEquals(count + 1, OcrSessionGate.resultCount);
        synchronized (OcrSessionGate.resultLock) {
            assertEquals("123호4567", OcrSessionGate.resultText);
            assertEquals(48, OcrSessionGate.resultPlateRect.height);
            // The vehicle rectangle contains the plate's top-left corner.
            assertTrue(OcrSessionGate.resultVehicleRect.contains(OcrSessionGate.resultPlateRect.tl()));
            assertNotNull(OcrSessionGate.encodeJpeg(OcrSessionGate.resultPlateJpeg));
        }
    }

    @Test
    public void carWithoutPlateGivesNoEvent() {
        for (int i = 1; i <= 3; i++) {
            process(null, i);
        }
        assertEquals("", OcrSessionGate.pollEvent());
    }

    @Test
    public void framesAreReleasedWhenDroppedOrOfAnEndedSession() throws Exception {
        // The latch keeps the worker busy, so submitted frames queue instead of running.
        final CountDownLatch hold = new CountDownLatch(1);
        OcrSessionGate.workerExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            final YuvFrame older = OcrJob.submit("12가3456", 1, session);
            final YuvFrame newer = OcrJob.submit("12가3456", 2, session);
            // Submitting the newer frame released the older, queued one at once.
            assertNull(older.data);
            assertNotNull(newer.data);
            OcrSessionGate.releaseSession(session);
            // Ending the session also releases the frame still queued for it.
            assertNull(newer.data);
            assertFalse(OcrSessionGate.isSessionActive(session));
            // A frame for an ended session is released on submit.
            assertNull(OcrJob.submit("12가3456", 3, session).data);
        } finally {
            hold.countDown();
        }
    }

    @Test
    public void failedModelLoadIsReportedAndFramesAreDropped() throws Exception {
        final OnnxModel detection = OcrSessionGate.detectionModel;
        // With no detection model, creating a session fails.
        OcrSessionGate.detectionModel = null;
        try {
            final long failed = OcrSessionGate.createSession(activity);
            // Even a failed session gets a new, larger id.
            assertTrue(failed > session);
            assertFalse(OcrSessionGate.ready);
            assertTrue(OcrSessionGate.lastError.contains("실패"));
            assertNull(OcrJob.submit("12가3456", 1, failed).data);
        } finally {
            // Restored in finally, so a failed assertion cannot leave later tests without the
            // model.
            OcrSessionGate.detectionModel = detection;
        }
        OcrSessionGate.createSession(activity);
        // A new session with the model present makes the gate ready again.
        assertTrue(OcrSessionGate.ready);
    }

    @Test(expected = IllegalStateException.class)
    public void recognitionOutputMustMatchTheDictionary() {
        // A shape of {1, 1, 4} gives a class count that does not equal dictionary size plus one,
        // so decoding throws.
        OcrSessionGate.decodeCtc(new float[4], new int[] {1, 1, 4});
    }

    @Test
    public void greedyCtcMergesRepeatsAndDropsBlanks() {
        final int classes = OcrSessionGate.dictionary.length + 1;
        // Classes per time step; 0 is the blank. The repeated 2s merge into one, the blank lets
        // the next 2 count again, and 11 adds the syllable, giving "11가".
        final int[] steps = {2, 2, 0, 2, 11};
        final float[] data = new float[steps.length * classes];
        for (int t = 0; t < steps.length; t++) {
            data[t * classes + steps[t]] = 0.5f;
        }
        final Label label = OcrSessionGate.decodeCtc(data, new int[] {1, steps.length, classes});
        assertEquals("11가", label.text);
        // Every picked step scored 0.5, so the confidence is 0.5.
        assertEquals(0.5f, label.confidence, 1e-6f);
    }
}
