/*
 * Robolectric tests of the phone camera path, with PhoneBackCamera's session and frame image
 * shadowed so frames and capture requests can be produced and inspected without a device. Each
 * test launches the host, starts the camera through PhoneCameraJob, then polls with
 * PhoneCameraJob.frames(condition, limit) until the condition holds. The teardown shuts the bridge
 * down and sets landscape back to false, so no test inherits another's camera or orientation. The
 * tests cover a full recognition with the focus overlay and pause/resume, the permission refusal,
 * the exposure, torch and score controls with the fallback to a smaller analysis size, and the
 * day/night check.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.hardware.camera2.CaptureRequest;

import app.daynight.DayNightDetector;
import app.daynight.FocusOverlayView;
import app.daynight.OcrSessionGate;
import app.daynight.RoiConfig;

import host.Host;
import host.PhoneBackCamera;
import host.PhoneCameraJob;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneBackCamera.Session.class, PhoneBackCamera.FrameImage.class})
public class PhoneCameraJobTest {
    @After
    public void shutDown() {
        PhoneCameraBridge.shutdown();
        PhoneCameraJob.landscape(false);
    }

    @Test
    public void cameraFramesAreReadAndTheOverlayShowsTheBoxesUntilThePauseClosesTheCamera() throws Exception {
        Host.launch();
        // Plates and events the engine kept from earlier tests: Robolectric's clock starts again at each test,
        // so their tracks would not have timed out and an announced plate would not be announced again.
        OcrSessionGate.resetPlateCandidates();
        OcrSessionGate.clearPendingWork(true, true);
        PhoneCameraJob.start();
        final String[] event = {""};
        // A lambda can't assign a local, so the one-element array carries the last polled event
        // out; frames keeps polling until an event is not empty, and the next assertion shows that
        // text as its message if it is not the plate.
        PhoneCameraJob.frames(() -> !(event[0] = PhoneCameraBridge.pollRecognitionEvent()).isEmpty(), 60000);
        assertTrue(event[0], event[0].startsWith("12가3456,"));
        assertEquals("12가3456", PhoneCameraBridge.getLatestResultText());
        assertNotNull(PhoneCameraBridge.getLatestResultPlateJpeg());
        final FocusOverlayView overlay = PhoneCameraJob.overlay();
        PhoneCameraJob.frames(() -> overlay.frameWidth > 0, 5000);
        assertEquals(1280, overlay.frameWidth);
        assertFalse(overlay.trackedBoxes.isEmpty() || overlay.secondaryBoxes.isEmpty());

        // Pausing the form must stop the camera at once, as the very next line checks, while
        // resume reopens it asynchronously, hence the polling with a limit.
        Host.form.pause();
        assertFalse(PhoneCameraBridge.isCameraRunning());
        Host.form.resume();
        assertTrue(PhoneCameraJob.frames(PhoneCameraBridge::isCameraRunning, 20000));
    }

    @Test
    public void withoutTheCameraPermissionStartCameraSaysItIsNeeded() {
        Host.launch();
        Shadows.shadowOf(Host.activity().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(PhoneCameraBridge.initialize(Host.activity()));
        assertFalse(PhoneCameraBridge.startCamera());
        assertTrue(PhoneCameraBridge.getStatus().startsWith("카메라 권한이 필요합니다"));
    }

    @Test
    public void controlsReachTheCameraAndAStreamFailureTakesTheNextAnalysisSize() throws Exception {
        Host.launch();
        PhoneCameraJob.start();
        PhoneCameraBridge.setShutterSpeedLevel(2);
        assertEquals(-4, (int) PhoneBackCamera.lastRepeating.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertTrue(PhoneCameraBridge.setTorch(true));
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) PhoneBackCamera.lastRepeating.get(CaptureRequest.FLASH_MODE));
        // The percentage is not kept as passed: 80 reads back as 85 and 50 as 75, so these lines
        // pin that mapping.
        PhoneCameraBridge.setVehicleDetectionScorePercent(80);
        assertEquals(85, PhoneCameraBridge.getVehicleDetectionScorePercent());
        PhoneCameraBridge.setVehicleDetectionScorePercent(50);
        assertEquals(75, PhoneCameraBridge.getVehicleDetectionScorePercent());

        assertEquals(1280, PhoneBackCamera.lastFrameWidth);
        // Calls onConfigureFailed on the current session as the framework would when the stream
        // can't be set up; the camera must then come back delivering frames 960 wide instead of
        // 1280.
        new CaptureSessionStateCallback(PhoneCameraJob.textureView()).onConfigureFailed(PhoneCameraBridge.captureSession);
        assertTrue(PhoneCameraJob.frames(() -> PhoneBackCamera.lastFrameWidth == 960, 20000));
        assertTrue(PhoneCameraJob.frames(PhoneCameraBridge::isCameraRunning, 20000));
    }

    @Test
    public void dayNightKeepsTheBaseAndConfirmsNightAfterThreeDarkFrames() throws Exception {
        Host.launch();
        PhoneCameraJob.start();
        DayNightDetector.initOnce();
        check(1);
        assertTrue(new File(RoiConfig.getConfigDir(), "dnbase.gng").isFile());
        PhoneBackCamera.show(PhoneCameraJob.picture("", null));
        PhoneCameraJob.frames(() -> PhoneBackCamera.framesOfScene >= 2, 20000);
        check(2);
        check(2);
        // Two dark checks leave confirmedKind at 0; only the third moves it to -1.
        assertEquals(0, DayNightDetector.confirmedKind);
        check(2);
        assertEquals(-1, DayNightDetector.confirmedKind);

        DayNightDetector.initialized = false;
        DayNightDetector.baseFrame = null;
        DayNightDetector.initOnce();
        assertNotNull(DayNightDetector.baseFrame);
    }

    // Snapshots the version, starts a check that must be accepted, waits until the detector
    // changes the version, then expects state 2, with the detector's message as the failure text.
    private static void check(final int kind) {
        final long version = DayNightDetector.version;
        assertTrue(DayNightDetector.beginCheck(kind, 40, -15));
        assertTrue(PhoneCameraJob.frames(() -> DayNightDetector.version != version, 20000));
        assertEquals(DayNightDetector.message, 2, DayNightDetector.state);
    }
}
