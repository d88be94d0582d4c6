package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;
import host.RtspJob;
import host.camera.RtspCameraServer;
import host.codec.HardwareAvcDecoder;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtspJobTest {
    @Test
    public void bothPathsPlayTheCameraTheWatchdogRestartsAStalledStreamAndADeadUrlFails() throws Exception {
        final Activity activity = Host.launch();
        HardwareAvcDecoder.install(1 << 20);
        try (RtspCameraServer camera = new RtspCameraServer(RtspJob.clip(), 10, 0)) {
            assertTrue(RtspPlayerBridge.initialize(activity));
            RtspPlayerBridge.setBounds(0, 0, 320, 240);
            for (final boolean direct : new boolean[] {false, true}) {
                assertTrue(RtspPlayerBridge.start(camera.url(), direct));
                RtspJob.runServices(activity);
                assertTrue(RtspJob.play(() -> RtspPlayerBridge.getState() == 2, 15_000));
                assertEquals("320x240", RtspPlayerBridge.getVideoSize());
                assertTrue(RtspJob.play(() -> RtspPlayerBridge.getCaptureFps() > 0d, 6_000));
                final int sessions = camera.sessionCount();
                camera.stopSending();
                assertTrue(RtspJob.play(() -> camera.sessionCount() > sessions
                        && RtspPlayerBridge.getState() == 2, 15_000));
                RtspPlayerBridge.stop();
                RtspJob.runServices(activity);
                assertEquals(RtspPlayerBridge.STATE_IDLE, RtspPlayerBridge.getState());
            }
            final int port;
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
            RtspPlayerBridge.start("rtsp://127.0.0.1:" + port + "/stream1", true);
            RtspJob.runServices(activity);
            assertTrue(RtspJob.play(() -> RtspPlayerBridge.getState() == 4, 10_000));
            assertEquals("분석용 카메라 프레임 처리 실패: Connection refused", RtspPlayerBridge.getLastError());
            RtspPlayerBridge.shutdown();
            RtspJob.runServices(activity);
        }
    }
}
