/*
 * One Robolectric test that streams a drawn plate from a local RtspCameraServer through the player
 * bridge, with the hardware decoder installed and the models given. The same sequence runs once
 * for each value of start's direct flag: play until state 2 with a 640x480 video and a positive
 * capture rate, read the plate event, see no event for a car without a plate, then stop the server
 * sending and wait for a new server session and state 2 before stopping to STATE_IDLE.
 * RtspJob.runServices is called after each start, stop and shutdown. Finally a URL on a free port
 * must end in state 4 with a connection-refused error.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.daynight.OcrSessionGate;

import host.DeviceOnnxRuntime;
import host.DrawnPicture;
import host.Host;
import host.RtspJob;
import host.TextureLayer;
import host.camera.RtspCameraServer;
import host.codec.HardwareAvcDecoder;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TextureLayer.class, TextureLayer.DeviceBitmap.class})
public class RtspJobTest {
    @Test
    public void bothPathsReadThePlateTheCameraSeesTheWatchdogRestartsAStalledStreamAndADeadUrlFails()
            throws Exception {
        final Activity activity = Host.launch();
        DeviceOnnxRuntime.giveModels(activity);
        OcrSessionGate.resetPlateCandidates();
        OcrSessionGate.clearPendingWork(true, true);
        HardwareAvcDecoder.install(1 << 20);
        try (RtspCameraServer camera = new RtspCameraServer(DrawnPicture.draw("12가3456"), 10, 0)) {
            assertTrue(RtspPlayerBridge.initialize(activity));
            RtspPlayerBridge.setBounds(0, 0, 320, 240);
            for (final boolean direct : new boolean[] {false, true}) {
                assertTrue(RtspPlayerBridge.start(camera.url(), direct));
                RtspJob.runServices(activity);
                assertTrue(RtspJob.play(() -> RtspPlayerBridge.getState() == 2, 15_000));
                assertEquals("640x480", RtspPlayerBridge.getVideoSize());
                assertTrue(RtspJob.play(() -> RtspPlayerBridge.getCaptureFps() > 0d, 6_000));
                final String[] event = {""};
                assertTrue(RtspJob.play(() -> !(event[0] = OcrSessionGate.pollEvent()).isEmpty(), 10_000));
                assertTrue(event[0], event[0].startsWith("12가3456,"));
                RtspJob.showCarWithoutPlate(camera);
                assertEquals("", OcrSessionGate.pollEvent());
                camera.setPicture(DrawnPicture.draw("12가3456"));
                // The session count is taken before sending stops, so a larger count later shows
                // the stalled stream was reopened, not merely resumed.
                final int sessions = camera.sessionCount();
                camera.stopSending();
                assertTrue(RtspJob.play(() -> camera.sessionCount() > sessions
                        && RtspPlayerBridge.getState() == 2, 15_000));
                RtspPlayerBridge.stop();
                RtspJob.runServices(activity);
                assertEquals(RtspPlayerBridge.STATE_IDLE, RtspPlayerBridge.getState());
            }
            RtspPlayerBridge.start("rtsp://127.0.0.1:" + Host.freePort() + "/stream1", true);
            RtspJob.runServices(activity);
            assertTrue(RtspJob.play(() -> RtspPlayerBridge.getState() == 4, 10_000));
            assertEquals("분석용 카메라 프레임 처리 실패: Connection refused", RtspPlayerBridge.getLastError());
            RtspPlayerBridge.shutdown();
            RtspJob.runServices(activity);
        }
    }
}
