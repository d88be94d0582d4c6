/*
 * Builds renderers with custom dropping on or off and probes three Media3 hooks with lateness
 * values in microseconds, where a negative early time means the buffer is late. With custom drop,
 * "analysis" drops a buffer more than 1 ms late and skips to a keyframe past 180 ms, while
 * "display" drops past 15 ms. Each mode has its own force-render limit, and the last buffer is
 * never dropped. Without custom drop, Media3's default 30 ms rule decides.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LowLatencyVideoRendererTest {
    /**
     * Only the custom-drop switch and the drop mode vary; every other constructor argument is
     * fixed.
     */
    private static LowLatencyVideoRenderer renderer(boolean customDrop, String dropMode) {
        return new LowLatencyVideoRenderer(RuntimeEnvironment.getApplication(),
                MediaCodecAdapter.Factory.getDefault(RuntimeEnvironment.getApplication()),
                MediaCodecSelector.DEFAULT, false, null, null, customDrop, dropMode);
    }

    @Test
    public void customDropUsesTheModesThresholdsAndNeverDropsTheLastBuffer() {
        LowLatencyVideoRenderer analysis = renderer(true, "analysis");
        // -1_001 is one microsecond past the 1 ms analysis threshold and is dropped, while -1_000
        // sits exactly on it and is kept.
        assertTrue(analysis.shouldDropOutputBuffer(-1_001L, 0L, false));
        assertFalse(analysis.shouldDropOutputBuffer(-1_000L, 0L, false));
        assertFalse(analysis.shouldDropOutputBuffer(-50_000L, 0L, true));
        assertTrue(analysis.shouldDropBuffersToKeyframe(-180_001L, 0L, false));
        assertFalse(analysis.shouldDropBuffersToKeyframe(-179_999L, 0L, false));
        assertFalse(analysis.shouldDropBuffersToKeyframe(-500_000L, 0L, true));
        // A late buffer is forced out only once the second argument passes 33 ms in analysis mode:
        // 33_001 forces, 33_000 does not, and an on-time buffer is not forced even after a second.
        assertTrue(analysis.shouldForceRenderOutputBuffer(-1_001L, 33_001L));
        assertFalse(analysis.shouldForceRenderOutputBuffer(-1_001L, 33_000L));
        assertFalse(analysis.shouldForceRenderOutputBuffer(0L, 1_000_000L));

        LowLatencyVideoRenderer display = renderer(true, "display");
        assertTrue(display.shouldDropOutputBuffer(-15_001L, 0L, false));
        assertFalse(display.shouldDropOutputBuffer(-14_999L, 0L, false));
        // Display mode's force-render limit is 50 ms instead of 33 ms.
        assertTrue(display.shouldForceRenderOutputBuffer(-15_001L, 50_001L));
        assertFalse(display.shouldForceRenderOutputBuffer(-15_001L, 50_000L));
    }

    @Test
    public void withoutCustomDropMedia3sRulesApply() {
        LowLatencyVideoRenderer plain = renderer(false, "analysis");
        // Media3's own rule: 20 ms late is kept and 30.001 ms late is dropped, and no keyframe
        // skip happens even at 200 ms.
        assertFalse(plain.shouldDropOutputBuffer(-20_000L, 0L, false));
        assertTrue(plain.shouldDropOutputBuffer(-30_001L, 0L, false));
        assertFalse(plain.shouldDropBuffersToKeyframe(-200_000L, 0L, false));
        assertFalse(plain.shouldForceRenderOutputBuffer(-30_001L, 50_000L));
    }
}
