/*
 * Tests the region editor's shape and point helpers, the saving and loading of normalized points
 * through RoiConfig values, and closing a loop polygon by touch. The touch test runs the whole
 * path: it shows the RTSP view and starts ROI editing through the player bridge before taking the
 * editor view. It shuts the bridge down at the end.
 */
package app.daynight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dravetra.gtlpr.RtspPlayerBridge;

import host.Host;
import host.HostDevice;
import host.RoiEditJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionEditViewTest {
    @Test
    public void clampShapeKeepsTheLineForNoReadOnlyAndHasMinPointsCountsPerShape() {
        // Mask mode turns 2 into 0 and loop turns -3 into 0. No-read mode turns 5 into 2, and
        // recognition keeps 1.
        assertEquals(0, RegionEditView.clampShape(RegionEditView.MODE_MASK, 2));
        assertEquals(2, RegionEditView.clampShape(RegionEditView.MODE_NO_READ, 5));
        assertEquals(1, RegionEditView.clampShape(RegionEditView.MODE_RECOGNITION, 1));
        assertEquals(0, RegionEditView.clampShape(RegionEditView.MODE_LOOP, -3));
        final ArrayList<PointF> three = points(0f, 0f, 1f, 0f, 1f, 1f);
        // Three points are enough for shape 0 but not shape 1. Two points are enough for shape 2
        // but not shape 0.
        assertTrue(RegionEditView.hasMinPoints(three, 0));
        assertFalse(RegionEditView.hasMinPoints(three, 1));
        assertTrue(RegionEditView.hasMinPoints(points(0f, 0f, 1f, 1f), 2));
        assertFalse(RegionEditView.hasMinPoints(points(0f, 0f, 1f, 1f), 0));
    }

    @Test
    public void savedPointsLoadBackAndABadNumberEmptiesTheList() {
        final HashMap<String, String> values = new HashMap<>();
        RegionEditView.savePoints(values, "motion_points", points(0.1f, 0.2f, 0.5f, 0.625f));
        // The entry "0.3" is a malformed pair, and the two good pairs still load.
        values.put("mask_points", "0.1,0.2;0.3;0.5,0.6");
        // "x" is not a number, so loading this key empties the list.
        values.put("loop_points", "0.1,0.2;x,0.4");
        RoiConfig.values = values;
        // Starts with a point that is not in the saved data, which shows that loading replaces the
        // list rather than appending.
        final ArrayList<PointF> loaded = points(9f, 9f);
        RegionEditView.loadPoints("motion_points", loaded);
        assertEquals("0.1,0.2;0.5,0.625", values.get("motion_points"));
        assertEquals(Arrays.asList(new PointF(0.1f, 0.2f), new PointF(0.5f, 0.625f)), loaded);
        RegionEditView.loadPoints("mask_points", loaded);
        assertEquals(2, loaded.size());
        RegionEditView.loadPoints("loop_points", loaded);
        assertTrue(loaded.isEmpty());
        // A key that was never saved also leaves the list empty.
        RegionEditView.loadPoints("no_read_points", loaded);
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void aSecondTapClosesThePolygonOnlyWithinTheDoubleTapSlop() throws Exception {
        Host.launch();
        HostDevice.allFilesAccess(true);
        RoiEditJob.showRtspView(Host.activity(), "rtsp://127.0.0.1:9/none");
        RtspPlayerBridge.beginRoiEdit();
        final RegionEditView view = RoiEditJob.editor(Host.activity());
        view.setEditMode(RegionEditView.MODE_LOOP);
        RoiEditJob.tap(0.125f, 0.25f);
        // Two single taps far apart add the first two vertices.
        RoiEditJob.tap(0.5f, 0.25f);
        // The second tap comes within the double-tap time but 240 px away: a vertex, not the end.
        quickTaps(0.125f, 0.75f, 0.875f, 0.75f);
        assertEquals(4, view.loopEditPoints.size());
        assertFalse(view.shapeSet[RegionEditView.MODE_LOOP]);
        // The same point tapped again within the double-tap time closes the loop without adding a
        // vertex.
        quickTaps(0.875f, 0.75f);
        assertEquals(4, view.loopEditPoints.size());
        assertTrue(view.shapeSet[RegionEditView.MODE_LOOP]);
        RtspPlayerBridge.shutdown();
    }

    /** Taps 100 ms apart, within the double-tap time. */
    private static void quickTaps(final float... xy) {
        for (int i = 0; i + 1 < xy.length; i += 2) {
            final long down = SystemClock.uptimeMillis();
            // DOWN and UP share one down time, so each pair is an instant tap.
            RoiEditJob.touch(MotionEvent.ACTION_DOWN, down, xy[i], xy[i + 1]);
            RoiEditJob.touch(MotionEvent.ACTION_UP, down, xy[i], xy[i + 1]);
            // Advances the clock 100 ms so the next tap falls inside the double-tap time.
            Host.advance(100);
        }
    }

    private static ArrayList<PointF> points(final float... xy) {
        final ArrayList<PointF> list = new ArrayList<>();
        for (int i = 0; i + 1 < xy.length; i += 2) {
            list.add(new PointF(xy[i], xy[i + 1]));
        }
        return list;
    }
}
