package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.FrameLayout;

import app.daynight.RegionEditView;

import host.Host;
import host.MonitorJob;
import host.RemoteAgent;
import host.RoiEditJob;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Category(NativeGraphics.class)
public class MonitorJobTest {
    private RemoteAgent agent;

    @After
    public void shutdown() {
        MonitorBridge.shutdown();
        agent.close();
    }

    @Test
    public void captureOnceSavesTheFormWithTheEditorOverItAndTheStatusFileCarriesTheFigures() throws Exception {
        final GTLprSplashActivity activity = Host.launch();
        Host.advance(5000);
        agent = RemoteAgent.install(activity.getApplication(), 0);
        MonitorJob.paintForm(activity.getFormView());
        // The ROI editor stands over part of the form, as RtspPlayerBridge places it.
        RoiEditJob.grantStorage(activity);
        final RegionEditView editor = new RegionEditView(activity);
        editor.setBackgroundColor(Color.MAGENTA);
        final FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(100, 50);
        place.leftMargin = 200;
        place.topMargin = 300;
        activity.getContentView().addView(editor, place);
        MonitorBridge.initialize(activity);
        Host.advance(10);
        assertEquals(1, agent.heartbeats);

        final File dir = new File(MonitorBridge.getOutputDirectory());
        final File status = new File(dir, "monitor_status.txt");
        assertTrue(MonitorBridge.captureOnce());
        // The save sets latest_output; each status write after it carries the saved PNG.
        assertTrue(Host.waitFor(() -> read(status).contains("latest_output=" + dir + "/monitor_once_"), 5000));
        final String text = read(status);
        assertTrue(text.contains("capture_source=com.embarcadero.firemonkey.form.FormView\n"));
        assertTrue(text.contains("last_pixelcopy_result=0\n"));
        assertTrue(text.contains("rtsp_state=" + RtspPlayerBridge.getState() + "\n"));
        assertTrue(text.contains("process_cpu_percent="));

        final String path = text.substring(text.indexOf("latest_output=") + 14).trim();
        final byte[] png = Files.readAllBytes(new File(path).toPath());
        final Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(activity.getFormView().getWidth(), saved.getWidth());
        assertEquals(Color.YELLOW, saved.getPixel(100, 100));
        assertEquals(Color.DKGRAY, saved.getPixel(10, 10));
        assertEquals(Color.MAGENTA, saved.getPixel(201, 301));
        assertEquals(Color.MAGENTA, saved.getPixel(298, 348));
        assertEquals(Color.DKGRAY, saved.getPixel(198, 301));
        assertEquals(Color.DKGRAY, saved.getPixel(298, 351));
    }

    private static String read(final File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
