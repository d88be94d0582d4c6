package com.dravetra.gtlpr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.embarcadero.firemonkey.form.FormView;

import host.Host;
import host.MonitorJob;
import host.RemoteAgent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class MonitorFrameTest {
    private RemoteAgent agent;
    private ColorDrawable background;
    private ColorDrawable spot;

    @Before
    public void streamToTheAgent() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        Host.advance(5000);
        agent = RemoteAgent.install(activity.getApplication(), 0);
        final FormView form = activity.getFormView();
        // A spot across two tile columns, in the last tile row (470 = 7 * 64 + 22).
        background = new ColorDrawable(Color.DKGRAY);
        spot = new ColorDrawable(Color.YELLOW);
        final LayerDrawable layers = new LayerDrawable(new Drawable[] {background, spot});
        layers.setLayerInset(1, 100, 440, form.getWidth() - 140, 0);
        form.setBackground(layers);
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
    public void aChangedRegionGoesAsAPatchPacketOfItsTilesAndAStillFormSendsNothing() throws Exception {
        agent.viewers(1, 0, true, "changed");
        assertTrue(new String(nextFrame(), 0, 2, "ISO-8859-1").startsWith("\u00ff\u00d8"));
        assertEquals(0, framesWithin(500));

        spot.setColor(Color.CYAN);
        final byte[] packet = nextFrame();
        assertArrayEquals(new byte[] {'L', 'P', 'R', 'P', 1, 0, 0, 20, 1, 64, 1, (byte) 214,
            0, 64, 1, (byte) 128, 0, (byte) 128, 0, 86}, Arrays.copyOf(packet, 20));
        final Bitmap patch = BitmapFactory.decodeByteArray(packet, 20, packet.length - 20);
        assertEquals(128, patch.getWidth());
        assertEquals(86, patch.getHeight());
        final int inSpot = patch.getPixel(60, 70);
        assertTrue(Color.red(inSpot) < 40 && Color.green(inSpot) > 215 && Color.blue(inSpot) > 215);
        assertEquals(0, framesWithin(500));
    }

    @Test
    public void autoSendsALargeChangeAsAWholeFrameAndASmallOneAsAPatch() throws Exception {
        agent.viewers(1, 0, true, "auto");
        nextFrame();
        background.setColor(Color.BLUE);
        nextFrame();
        assertTrue(agent.frames.get(agent.frames.size() - 1).startsWith("jpeg "));
        spot.setColor(Color.CYAN);
        nextFrame();
        assertTrue(agent.frames.get(agent.frames.size() - 1).startsWith("patch "));
    }

    /** Lets the capture loop run until the agent has one more frame, and returns its body. */
    private byte[] nextFrame() throws InterruptedException {
        final int from = agent.frames.size();
        for (int i = 0; i < 100 && agent.frames.size() == from; i++) {
            MonitorJob.pump(20);
        }
        MonitorJob.settle();
        assertEquals(from + 1, agent.frames.size());
        return agent.bodies.get(from);
    }

    private int framesWithin(final long millis) throws InterruptedException {
        final int from = agent.frames.size();
        MonitorJob.pump(millis);
        MonitorJob.settle();
        return agent.frames.size() - from;
    }
}
