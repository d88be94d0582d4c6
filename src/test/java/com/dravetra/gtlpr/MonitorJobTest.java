/*
 * Launches the form, places a 200x120 yellow preview at (40,100), starts the bridge, requests one
 * capture and waits for the status file to name the saved PNG. The status text must carry the
 * capture source, the form width, the PixelCopy result, the RTSP state and a CPU figure. The PNG
 * must show the preview exactly within its margins, with fully transparent pixels around it.
 */
package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.FrameLayout;

import host.Host;
import host.MonitorJob;
import host.PreviewLayer;
import host.RemoteAgent;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonitorJobTest {
    private RemoteAgent agent;

    @After
    public void shutdown() {
        MonitorBridge.shutdown();
        agent.close();
    }

    @Test
    public void captureOnceSavesTheFormWithThePreviewAtItsPlaceAndTheStatusFileCarriesTheFigures()
            throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        Host.advance(5000);
        agent = RemoteAgent.install(activity.getApplication(), 0);
        final PreviewLayer preview = new PreviewLayer(activity, 200, 120);
        preview.paint(0, 0, 200, 120, Color.YELLOW);
        final FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(200, 120);
        place.leftMargin = 40;
        place.topMargin = 100;
        activity.getContentView().addView(preview, place);
        MonitorBridge.initialize(activity);
        Host.advance(10);
        // Starting the bridge gives the agent one heartbeat within 10 simulated ms.
        assertEquals(1, agent.heartbeats);

        final File dir = new File(MonitorBridge.getOutputDirectory());
        final File status = new File(dir, "monitor_status.txt");
        assertTrue(MonitorBridge.captureOnce());
        // The save sets latest_output; each status write after it carries the saved PNG. The file is
        // read once: a later status write may be under way at a second read.
        final String[] read = {""};
        // The lambda keeps each read, so the text checked below is the same one that matched.
        assertTrue(Host.waitFor(() -> (read[0] = MonitorJob.read(status)).contains("latest_output=" + dir + "/monitor_once_"),
                5000));
        final String text = read[0];
        assertTrue(text.contains("capture_source=com.embarcadero.firemonkey.form.FormView\n"));
        assertTrue(text.contains("capture_width=" + activity.getFormView().getWidth() + "\n"));
        assertTrue(text.contains("last_pixelcopy_result=0\n"));
        assertTrue(text.contains("rtsp_state=" + RtspPlayerBridge.getState() + "\n"));
        assertTrue(text.contains("process_cpu_percent="));

        // 14 is the length of "latest_output=". Everything after it, trimmed, is taken as the
        // path, so the test relies on that entry being the last line.
        final BufferedImage saved = ImageIO.read(new File(text.substring(text.indexOf("latest_output=") + 14).trim()));
        assertEquals(activity.getFormView().getHeight(), saved.getHeight());
        // (40,100) and (239,219) are the preview's first and last pixels (40+200-1, 100+120-1).
        // (39,150) just left of it and (150,220) just below it have zero alpha.
        assertEquals(Color.YELLOW, saved.getRGB(40, 100));
        assertEquals(Color.YELLOW, saved.getRGB(239, 219));
        assertEquals(0, saved.getRGB(39, 150) >>> 24);
        assertEquals(0, saved.getRGB(150, 220) >>> 24);
    }
}
