package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opencv.core.Rect;

/**
 * Plain JUnit without Robolectric, for Recognizer's text checks and detection helpers.
 */
public class RecognizerTest {
    @Test
    public void koreanPlatesAreDigitsAroundOneSyllableWithAnOptionalRegion() {
        // Valid plates have two or three digits, one syllable and four digits. "서울" is accepted as
        // a region prefix, but "뉴욕" is not.
        assertTrue(Recognizer.isValid("12가3456"));
        assertTrue(Recognizer.isValid("123가4567"));
        assertTrue(Recognizer.isValid("서울12가3456"));
        assertFalse(Recognizer.isValid("1가3456"));
        assertFalse(Recognizer.isValid("1234가567"));
        assertFalse(Recognizer.isValid("12가34567"));
        assertFalse(Recognizer.isValid("12AB3456"));
        assertFalse(Recognizer.isValid("뉴욕12가3456"));
        assertFalse(Recognizer.isValid(null));
    }

    @Test
    public void normalizeDropsSpacesHyphensAndDots() {
        // Spaces, hyphens and dots are removed, and null becomes an empty string.
        assertEquals("서울12가3456", Recognizer.normalize(" 서울 12-가.3456 "));
        assertEquals("", Recognizer.normalize(null));
    }

    @Test
    public void labelGroupsAndConfidence() {
        assertEquals(1, Recognizer.labelGroup(Recognizer.PLATE_CLASS));
        assertEquals(2, Recognizer.labelGroup(Recognizer.VEHICLE_CLASS));
        // A class outside the plate and vehicle classes falls into group 0.
        assertEquals(0, Recognizer.labelGroup(7));
        assertTrue(Recognizer.isConfident(new Detection2(new Rect(), 1, 0.6f, false)));
        // A score of 0.6 counts as confident and 0.59 does not.
        assertFalse(Recognizer.isConfident(new Detection2(new Rect(), 1, 0.59f, false)));
    }
}
