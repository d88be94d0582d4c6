/*
 * Tests for how TextTracker turns repeated OCR readings into displayText. addReading feeds text
 * with a confidence, and updateDetection records that the plate box was seen. Depending on the
 * static Recognizer.plateMode flag, the tests show text being shown after three agreeing reads,
 * two strong reads once two detections exist, or a position-by-position vote. plateMode is static,
 * so the @After hook restores it to true.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTrackerTest {
    private final TextTracker tracker = new TextTracker(1);

    @After
    public void plateMode() {
        Recognizer.plateMode = true;
    }

    private void seen(final int times) {
        for (int i = 0; i < times; i++) {
            // Each call records a plate-class detection with a fixed 100x24 box, passing the loop
            // index as the second argument.
            tracker.updateDetection(new Detection2(new Rect(0, 0, 100, 24), Recognizer.PLATE_CLASS, 0.9f, false), i);
        }
    }

    private void read(final String text, final float confidence) {
        tracker.addReading(text, confidence, 0L, 0L, 0L, 0L);
    }

    @Test
    public void threeAgreeingReadingsDisplay() {
        // With plate mode off, spaces and hyphens do not break agreement, and the third matching
        // reading is what makes the text appear.
        Recognizer.plateMode = false;
        read("12가3456", 0.3f);
        read("12 가3456", 0.3f);
        assertEquals("", tracker.displayText);
        read("12가-3456", 0.3f);
        assertEquals("12가3456", tracker.displayText);
    }

    @Test
    public void twoStrongReadingsDisplayInPlateModeAfterTwoDetections() {
        // After one detection, two 0.9 readings leave the display empty; a second detection plus
        // another strong reading then shows it.
        seen(1);
        read("12가3456", 0.9f);
        read("12가3456", 0.9f);
        assertEquals("", tracker.displayText);
        seen(1);
        read("12가3456", 0.9f);
        assertEquals("12가3456", tracker.displayText);
    }

    @Test
    public void nearVariantHoldsBackTheStrongRule() {
        seen(2);
        // The one-character-longer variant blocks the two-strong-reading rule, so display waits
        // for a third matching reading.
        read("112가3456", 0.9f);
        read("12가3456", 0.9f);
        read("12가3456", 0.9f);
        assertEquals("", tracker.displayText);
        read("12가3456", 0.9f);
        assertEquals("12가3456", tracker.displayText);
    }

    @Test
    public void perPositionVoteBuildsThePlate() {
        // No reading repeats exactly, but each position has a majority: '2' beats '3' in the
        // second place and '6' beats '7' in the last, which yields 12가3456.
        read("12가3456", 0.5f);
        read("12가3457", 0.5f);
        assertEquals("", tracker.displayText);
        read("13가3456", 0.5f);
        assertEquals("12가3456", tracker.displayText);
    }

    @Test
    public void invalidReadingsAreNotStoredInPlateMode() {
        // Text that is not plate-shaped, including a plate one digit short, is rejected before
        // anything is stored.
        read("hello", 0.9f);
        read("12가345", 0.9f);
        assertEquals(0, tracker.entryCount);
    }
}
