/*
 * Robolectric tests of region editing on the RTSP player view and of how tracker results become
 * live detections. The editing tests show the view for an address that is never played, drive the
 * RegionEditView through RtspPlayerBridge and RoiEditJob's tap and drag helpers, then check
 * Roi.properties and a view built again. The detection tests either stream a drawn plate from a
 * local RtspCameraServer through the decoder and models, or feed updateLiveDetections directly and
 * read LivePlayerListener.latestFrame.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.daynight.DecoderFrameListener;
import app.daynight.Detection2;
import app.daynight.LivePlayerListener;
import app.daynight.OcrSessionGate;
import app.daynight.Offset;
import app.daynight.RegionEditView;
import app.daynight.RoiConfig;
import app.daynight.TextTracker;
import app.daynight.TextureViewListener;
import app.daynight.TrackState;

import com.embarcadero.firemonkey.form.FormView;

import host.DeviceOnnxRuntime;
import host.DrawnPicture;
import host.Host;
import host.HostDevice;
import host.RoiEditJob;
import host.RtspJob;
import host.TextureLayer;
import host.camera.RtspCameraServer;
import host.codec.HardwareAvcDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureLayer.class, TextureLayer.DeviceBitmap.class})
public class RoiEditJobTest {
    // Address handed to showRtspView in the editing tests, which check only the regions and never
    // wait for video.
    private static final String NOWHERE = "rtsp://127.0.0.1:9/none";

    @Before
    public void freshStorage() {
        // Each test has a storage folder of its own; RoiConfig reads it once per process.
        RoiConfig.loaded = false;
    }

    @After
    public void shutdown() {
        RtspPlayerBridge.shutdown();
    }

    @Test
    public void savedRegionsAreWrittenAndLoadedByTheViewMadeAgainWhileACancelKeepsThem() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        // Storage access is granted so saveRoiEdit can write Roi.properties to the config folder.
        HostDevice.allFilesAccess(true);
        RoiEditJob.showRtspView(activity, NOWHERE);
        assertTrue(RtspPlayerBridge.beginRoiEdit());
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_MOTION);
        RoiEditJob.tap(0.25f, 0.25f);
        RoiEditJob.tap(0.75f, 0.25f);
        // The double tap also adds its point: the saved motion_points list has three points, the
        // last at (0.5, 0.75).
        RoiEditJob.doubleTap(0.5f, 0.75f);
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_RECOGNITION);
        RtspPlayerBridge.setRoiEditShape(1);
        // With shape 1, a drag from (0.75, 0.25) to (0.25, 0.625) is saved as four corners
        // starting at the top-left, 0.25,0.25;0.75,0.25;0.75,0.625;0.25,0.625, not from where the
        // drag began.
        RoiEditJob.drag(0.75f, 0.25f, 0.25f, 0.625f);
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_NO_READ);
        RtspPlayerBridge.setRoiEditShape(2);
        RoiEditJob.tap(0.125f, 0.5f);
        RoiEditJob.tap(0.875f, 0.5f);
        assertTrue(RtspPlayerBridge.saveRoiEdit());

        final Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(RoiConfig.getConfigDir(), "Roi.properties"))) {
            saved.load(in);
        }
        // Points are stored as fractions of the view's width and height, each as x,y, joined by
        // semicolons.
        assertEquals("0.25,0.25;0.75,0.25;0.5,0.75", saved.getProperty("motion_points"));
        assertEquals("0.25,0.25;0.75,0.25;0.75,0.625;0.25,0.625", saved.getProperty("recognition_points"));
        assertEquals("1", saved.getProperty("recognition_shape"));
        assertEquals("0.125,0.5;0.875,0.5", saved.getProperty("no_read_points"));
        assertEquals("2", saved.getProperty("no_read_shape"));

        RtspPlayerBridge.shutdown();
        // The bridge is shut down and the clock moved on before the view is shown again, so the
        // counts below come from what was saved.
        Host.advance(50);
        RoiEditJob.showRtspView(activity, NOWHERE);
        final RegionEditView view = RoiEditJob.editor(activity);
        assertEquals(4, view.recognitionPoints.size());
        assertEquals(2, view.noReadPoints.size());
        RtspPlayerBridge.beginRoiEdit();
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_NO_READ);
        // Clearing the no-read region in edit mode empties only the edit copy; after cancelRoiEdit
        // there is no edit to save, so saveRoiEdit answers false and the saved two points remain.
        RtspPlayerBridge.clearRoiRegion();
        assertTrue(view.noReadEditPoints.isEmpty());
        RtspPlayerBridge.cancelRoiEdit();
        assertFalse(RtspPlayerBridge.saveRoiEdit());
        assertEquals(2, view.noReadPoints.size());
    }

    @Test
    public void remoteTouchGoesToTheEditorOnlyWhereItLiesAndWhileItEditsARegion() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        HostDevice.allFilesAccess(true);
        RoiEditJob.showRtspView(activity, NOWHERE);
        final FormView form = activity.getFormView();
        // Screen coordinates a quarter across and three quarters down the editor's rectangle at X,
        // Y, WIDTH by HEIGHT.
        final float x = RoiEditJob.X + 0.25f * RoiEditJob.WIDTH;
        final float y = RoiEditJob.Y + 0.75f * RoiEditJob.HEIGHT;
        RtspPlayerBridge.beginRoiEdit();
        // Right after beginRoiEdit the point is not claimed; it is once the loop mode is set, and
        // only inside the rectangle, whose bottom edge at Y + HEIGHT already counts as outside.
        assertFalse(RtspPlayerBridge.isRemoteRoiTouchPoint(form, x, y));
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_LOOP);
        assertTrue(RtspPlayerBridge.isRemoteRoiTouchPoint(form, x, y));
        assertFalse(RtspPlayerBridge.isRemoteRoiTouchPoint(form, RoiEditJob.X - 1f, y));
        assertFalse(RtspPlayerBridge.isRemoteRoiTouchPoint(form, x, RoiEditJob.Y + RoiEditJob.HEIGHT));
        final long down = SystemClock.uptimeMillis();
        // A down and an up at the same point with the same down time form a tap, which adds a loop
        // point as the fraction (0.25, 0.75).
        assertTrue(RtspPlayerBridge.dispatchRemoteRoiMotion(form, MotionEvent.ACTION_DOWN, x, y, down));
        assertTrue(RtspPlayerBridge.dispatchRemoteRoiMotion(form, MotionEvent.ACTION_UP, x, y, down));
        final RegionEditView view = RoiEditJob.editor(activity);
        assertEquals(0.25f, view.loopEditPoints.get(0).x, 1e-6f);
        assertEquals(0.75f, view.loopEditPoints.get(0).y, 1e-6f);
    }

    @Test
    public void theLiveDetectionsComeFromTheCamerasStreamWithThePlateReadAndTheCarsWayUp() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        HostDevice.allFilesAccess(true);
        DeviceOnnxRuntime.giveModels(activity);
        OcrSessionGate.resetPlateCandidates();
        HardwareAvcDecoder.install(1 << 20);
        try (RtspCameraServer camera = new RtspCameraServer(DrawnPicture.draw("12가3456"), 10, 0)) {
            RoiEditJob.showRtspView(activity, camera.url());
            // Plays until the first live detection carries the plate text; firstDetection is
            // checked for null because no frame may have arrived yet.
            assertTrue(RtspJob.play(() -> firstDetection() != null && "12가3456".equals(firstDetection().label),
                    15_000));
            // Switches the server to a picture of the car moved up and waits until the newest
            // trail entry is marked reversed.
            camera.setPicture(RoiEditJob.carMovedUp("12가3456", 16));
            assertTrue(RtspJob.play(() -> {
                final List<Offset> trail = firstDetection().trail;
                return trail.get(trail.size() - 1).reversed;
            }, 10_000));
            assertEquals("P-DETECT", firstDetection().kind);
            assertEquals("12가3456", firstDetection().plateText);
        }
    }

    private static TextureViewListener firstDetection() {
        final DecoderFrameListener frame = LivePlayerListener.latestFrame;
        return frame == null || frame.detections.isEmpty() ? null : frame.detections.get(0);
    }

    @Test
    public void onlyTheRtspSessionsResultsBecomeLiveDetectionsWithTheirTrailsAndPlates() {
        // Only results for session 7 count: the update for session 3 below leaves latestFrame
        // null.
        RtspPlayerBridge.ocrSessionId = 7L;
        LivePlayerListener.latestFrame = null;
        final TrackState car = new TrackState();
        car.roi = new Rect(100, 100, 200, 100);
        // This plate lies inside the car's box (x 150-210 within 100-300, y 160-180 within
        // 100-200) and matches the reader's lastInfo1; the loose one at y 380 lies in no car.
        final Detection2 plate = new Detection2(new Rect(150, 160, 60, 20), 1, 0.9f, false);
        final Detection2 loose = new Detection2(new Rect(0, 380, 60, 20), 1, 0.8f, false);
        final TextTracker reader = new TextTracker(1);
        reader.lastInfo1 = new Rect(150, 160, 60, 20);
        reader.displayText = "12가3456";
        RtspPlayerBridge.updateLiveDetections(3L, List.of(car), List.of(plate), List.of(), 640, 400);
        assertEquals(null, LivePlayerListener.latestFrame);

        RtspPlayerBridge.updateLiveDetections(7L, List.of(car), List.of(plate, loose), List.of(reader), 640, 400);
        // The car moves from y 100 to 60; the frame after shows it once, labelled with the plate
        // read earlier, with a two-entry trail whose second entry is reversed for the upward move.
        car.roi = new Rect(100, 60, 200, 100);
        RtspPlayerBridge.updateLiveDetections(7L, List.of(car), List.of(), List.of(), 640, 400);
        DecoderFrameListener frame = LivePlayerListener.latestFrame;
        assertEquals(1, frame.detections.size());
        final TextureViewListener vehicle = frame.detections.get(0);
        assertEquals("V-DETECT", vehicle.kind);
        assertEquals("IN", vehicle.status);
        assertEquals("12가3456", vehicle.label);
        assertEquals(2, vehicle.trail.size());
        assertTrue(vehicle.trail.get(1).reversed);

        final TrackState corner = new TrackState();
        corner.roi = new Rect(0, 0, 10, 10);
        // A car in the 10-pixel corner gets status OUT, where the car at (100, 100) was IN; the
        // loose plate comes third as a free P-DETECT warning, also OUT.
        RtspPlayerBridge.updateLiveDetections(7L, List.of(corner), List.of(plate, loose), List.of(reader), 640, 400);
        frame = LivePlayerListener.latestFrame;
        assertEquals("OUT", frame.detections.get(0).status);
        final TextureViewListener free = frame.detections.get(2);
        assertEquals("P-DETECT", free.kind);
        assertTrue(LivePlayerListener.isWarning(free.type));
        assertEquals("OUT", free.status);
        assertEquals(4, frame.detections.get(1).polygon.size());
        assertEquals("12가3456", frame.detections.get(1).plateText);
        // The car's track ended in the frame before: seen again, its trail starts anew.
        RtspPlayerBridge.updateLiveDetections(7L, List.of(car), List.of(), List.of(), 640, 400);
        assertEquals(1, LivePlayerListener.latestFrame.detections.get(0).trail.size());
    }
}
