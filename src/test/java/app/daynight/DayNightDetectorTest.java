/*
 * Tests the day/night detector's static state, which applyResult moves using a check value and a
 * final value per result. confirmedKind changes only after a run of agreeing results, with 1 for
 * day and -1 for night. The bucket test looks at brightnessJpegs, which stores pictures by
 * brightness range. The last test checks that beginCheck and startComparison refuse to start.
 * @Before resets every static field the tests read, so counts from one test do not carry into the
 * next.
 */
package app.daynight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DayNightDetectorTest {
    @Before
    public void reset() {
        DayNightDetector.count = 0;
        DayNightDetector.streak = 0;
        DayNightDetector.confirmedKind = 0;
        // With day 40 and night -15: day needs check ≥ 40 and final ≥ 40 on two results, and night
        // needs final ≤ -15 on three.
        DayNightDetector.dayThreshold = 40;
        DayNightDetector.nightThreshold = -15;
        Arrays.fill(DayNightDetector.brightnessJpegs, null);
    }

    @Test
    public void dayNeedsBothValuesTwiceAndNightTheFinalValueThreeTimes() {
        apply(45, 40);
        assertEquals(0, DayNightDetector.confirmedKind);
        apply(45, 40);
        assertEquals(1, DayNightDetector.confirmedKind);
        // A final value of 39 is below the day threshold. The count drops to 0, but the confirmed
        // day stays.
        apply(45, 39);
        assertEquals(0, DayNightDetector.count);
        assertEquals(1, DayNightDetector.confirmedKind);
        apply(0, -15);
        apply(0, -20);
        assertEquals(1, DayNightDetector.confirmedKind);
        // The third value is -16, after -15 and -20, so night is confirmed and the count is 3.
        apply(0, -16);
        assertEquals(-1, DayNightDetector.confirmedKind);
        assertEquals(3, DayNightDetector.count);
        // This result (type 1, flag false) updates lastFinal to 50 but leaves the night streak at
        // -1.
        DayNightDetector.applyResult(new ScaleInfo(1, 50, 50), false);
        assertEquals(50.0, DayNightDetector.lastFinal, 0.0);
        assertEquals(-1, DayNightDetector.streak);
    }

    @Test
    public void eachBrightnessBucketKeepsTheFirstPictureOfItsRange() {
        DayNightDetector.currentJpeg = new byte[] {1};
        apply(-23.4, 0);
        DayNightDetector.currentJpeg = new byte[] {2};
        apply(24.9, 0);
        apply(44.9, 0);
        apply(45, 0);
        apply(4.9, 0);
        // -23.4 lands in bucket 3 and keeps picture {1}. Picture {2}, set before the next values,
        // ends up in bucket 7.
        assertArrayEquals(new byte[] {1}, DayNightDetector.brightnessJpegs[3]);
        assertArrayEquals(new byte[] {2}, DayNightDetector.brightnessJpegs[7]);
        assertNull(DayNightDetector.brightnessJpegs[0]);
    }

    @Test
    public void checksWaitForInitOnceAndForTheRunningJob() {
        DayNightDetector.initialized = false;
        assertFalse(DayNightDetector.beginCheck(1, 40, -15));
        DayNightDetector.initialized = true;
        DayNightDetector.running.set(true);
        // While a job is running, the check is refused and its thresholds 10 and -5 are not taken,
        // so dayThreshold stays 40.
        assertFalse(DayNightDetector.beginCheck(1, 10, -5));
        assertFalse(DayNightDetector.startComparison());
        assertEquals(40, DayNightDetector.dayThreshold);
        // running is shared static state, so it is cleared for the other tests.
        DayNightDetector.running.set(false);
    }

    /**
     * Type 0 with flag true; check is the first value and final the second.
     */
    private static void apply(double check, double finalValue) {
        DayNightDetector.applyResult(new ScaleInfo(0, check, finalValue), true);
    }
}
