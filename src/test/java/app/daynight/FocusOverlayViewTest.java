/*
 * Tests how the focus overlay tracks and animates detection boxes. matchBoxes takes boxes as flat
 * int arrays of four values each, plus a state value per box. It keeps a box on its existing
 * RectAnimator track while the box moves, and opens a new track for a box that has none. The view
 * test checks that the overlay clears its snapshot after 400 ms without updates, and that a zero
 * frame width drops its boxes. The animator test traces easing with numbers.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.RectF;

import host.Host;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FocusOverlayViewTest {
    @Test
    public void boxesKeepTheirTrackWhileTheyMoveAndNewOnesStartTracks() {
        final ArrayList<RectAnimator> tracks = new ArrayList<>();
        // One box at t = 1000 ms starts the first track.
        FocusOverlayView.matchBoxes(tracks, new int[] {100, 100, 200, 100}, new int[] {80}, 1280, 960, 1000L);
        final RectAnimator track = tracks.get(0);
        FocusOverlayView.matchBoxes(tracks, new int[] {110, 100, 200, 100, 1000, 800, 20, 20},
                new int[] {150, -4}, 1280, 960, 1040L);
        assertEquals(2, tracks.size());
        assertSame(track, tracks.get(0));
        assertEquals(110f, track.anchorLeft, 0f);
        assertEquals(100, track.state);
        assertEquals(-1, tracks.get(1).state);
        // 140 ms duration after updates 40 ms apart; the next update 40 ms later gives 55 ms.
        assertEquals(140L, track.duration);
        // Drift per millisecond is 10 px / 40 ms = 0.25, scaled by 0.65.
        assertEquals(10f / 40f * 0.65f, track.dxLeft, 1e-6f);
        FocusOverlayView.matchBoxes(tracks, new int[] {110, 100, 500, 200}, null, 1280, 960, 1080L);
        assertEquals(55L, track.duration);
        // No boxes arrive 400 ms after the last update, and every track is dropped.
        FocusOverlayView.matchBoxes(tracks, null, null, 1280, 960, 1480L);
        assertTrue(tracks.isEmpty());
    }

    @Test
    public void theOverlayClearsItsSnapshot400MsAfterTheLastUpdate() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FocusOverlayView overlay = new FocusOverlayView(activity, null, null);
        activity.setContentView(overlay);
        overlay.updateResults(new int[] {10, 10, 50, 50}, new int[] {90}, new int[0], 640, 480);
        Host.advance(200);
        overlay.updateResults(new int[] {12, 10, 50, 50}, new int[] {90}, new int[0], 640, 480);
        // 399 ms after the second update the snapshot is still there. Two more milliseconds (401
        // ms) clear it.
        Host.advance(399);
        assertTrue(overlay.lastSnapshot.timestamp > 0);
        Host.advance(2);
        assertEquals(0L, overlay.lastSnapshot.timestamp);

        overlay.updateResults(new int[] {10, 10, 50, 50}, null, null, 320, 240);
        assertEquals(1, overlay.trackedBoxes.size());
        overlay.updateResults(new int[] {10, 10, 50, 50}, null, null, 0, 240);
        // A sum of 0 shows that a zero frame width emptied the tracks and left frameWidth at 0.
        assertEquals(0, overlay.trackedBoxes.size() + overlay.frameWidth);
    }

    @Test
    public void rectAnimatorEasesTowardTheAnchorPlusCappedDrift() {
        // Rect from left 0 to right 100, state 5, started at 1,000 ms.
        final RectAnimator animator = new RectAnimator(new RectF(0, 0, 100, 50), 5, 1000L);
        animator.anchorLeft = 10;
        animator.anchorRight = 110;
        animator.dxLeft = 0.5f;
        // 100 ms in, with drift 0.5, curLeft is 42.
        animator.update(1100L);
        assertEquals(42f, animator.curLeft, 1e-4f);
        animator.duration = 200L;
        animator.dxLeft = 0f;
        animator.update(1100L);
        // Halfway through a 200 ms run without drift, the ease factor is 0.875: 0 + 10 × 0.875 =
        // 8.75.
        assertEquals(10f * 0.875f, animator.curLeft, 1e-4f);
        // The right edge eases from 100 toward 110 by the same factor.
        assertEquals(100f + 10f * 0.875f, animator.curRight, 1e-4f);
    }
}
