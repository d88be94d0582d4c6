/*
 * Streams a 320x470 preview layer to a remote agent and checks what the capture loop sends. The
 * first frame is a whole JPEG, a painted region goes as a patch packet of only its changed tiles,
 * and a still picture sends nothing. In "auto" mode a large change goes as a whole frame and a
 * small one as a patch. Setup launches the form, installs the agent and adds the preview before
 * starting the bridge. Teardown empties the viewers and lets the in-flight frame land before
 * stopping.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.FrameLayout;

import host.Host;
import host.MonitorJob;
import host.PreviewLayer;
import host.RemoteAgent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorFrameTest {
    private RemoteAgent agent;
    private PreviewLayer preview;

    @Before
    public void streamThePreviewToTheAgent() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        Host.advance(5000);
        agent = RemoteAgent.install(activity.getApplication(), 0);
        // A preview over the whole form (320x470: the last tile row is 470 - 7 * 64 = 22 high).
        preview = new PreviewLayer(activity, 320, 470);
        preview.paint(0, 0, 320, 470, Color.DKGRAY);
        activity.getContentView().addView(preview, new FrameLayout.LayoutParams(320, 470));
        MonitorBridge.initialize(activity);
    }

    @After
    public void shutdown() {
        // The viewers leave and the frame on its way arrives before the shutdown.
        agent.viewers(0, 0, false, "auto");
        Host.advance(10);
        MonitorJob.settle();
        MonitorBridge.shutdown();
        agent.close();
    }

    @Test
    public void aChangedRegionGoesAsAPatchPacketOfItsTilesAndAStillPictureSendsNothing() throws Exception {
        agent.viewers(1, 0, true, "changed");
        final byte[] first = nextFrame();
        // The whole frame begins with the JPEG start-of-image marker FFD8.
        assertEquals(0xFFD8, (first[0] & 0xFF) << 8 | first[1] & 0xFF);
        // With the preview unchanged, 500 ms of capture sends nothing.
        assertEquals(0, framesWithin(500));

        // Across two tile columns and the last two tile rows.
        preview.paint(100, 440, 140, 470, Color.CYAN);
        final byte[] packet = nextFrame();
        // After the magic, the big-endian 16-bit fields include the header length 20 (the JPEG
        // starts at offset 20), the form size 320x470 and the patch rectangle x=64, y=384, 128
        // wide and 86 high. Columns 100–140 fall in tiles 1 and 2 (64..192), and rows 440–470 fall
        // in tile rows 6 and 7 (384..470, the last one 22 high).
        assertArrayEquals(new byte[] {'L', 'P', 'R', 'P', 1, 0, 0, 20, 1, 64, 1, (byte) 214,
            0, 64, 1, (byte) 128, 0, (byte) 128, 0, 86}, Arrays.copyOf(packet, 20));
        final BufferedImage patch = ImageIO.read(new ByteArrayInputStream(packet, 20, packet.length - 20));
        assertEquals(128, patch.getWidth());
        assertEquals(86, patch.getHeight());
        // Patch pixel (60,70) is form pixel (124,454), inside the cyan spot; the loose bounds
        // allow for JPEG loss.
        final int inSpot = patch.getRGB(60, 70);
        assertTrue((inSpot >> 16 & 0xFF) < 40 && (inSpot >> 8 & 0xFF) > 215 && (inSpot & 0xFF) > 215);
        assertEquals(0, framesWithin(500));
    }

    @Test
    public void autoSendsALargeChangeAsAWholeFrameAndASmallOneAsAPatch() throws Exception {
        agent.viewers(1, 0, true, "auto");
        nextFrame();
        // Repainting 320x200 of the form counts as a large change and goes whole, while the 10x10
        // spot goes as a patch; each frame entry begins with its kind.
        preview.paint(0, 0, 320, 200, Color.BLUE);
        nextFrame();
        assertTrue(agent.frames.get(agent.frames.size() - 1).startsWith("jpeg "));
        preview.paint(10, 10, 20, 20, Color.CYAN);
        nextFrame();
        assertTrue(agent.frames.get(agent.frames.size() - 1).startsWith("patch "));
    }

    /** Lets the capture loop run until the agent has one more frame, and returns its body. */
    private byte[] nextFrame() {
        final int from = agent.frames.size();
        // Up to 100 pumps of 20 ms (two simulated seconds) wait for a frame, and exactly one more
        // must then have arrived.
        for (int i = 0; i < 100 && agent.frames.size() == from; i++) {
            MonitorJob.pump(20);
        }
        MonitorJob.settle();
        assertEquals(from + 1, agent.frames.size());
        return agent.bodies.get(from);
    }

    private int framesWithin(final long millis) {
        final int from = agent.frames.size();
        MonitorJob.pump(millis);
        MonitorJob.settle();
        return agent.frames.size() - from;
    }
}
