/*
 * Tests the static image HTTP server against one JPEG written under the GTImage directory. setUp
 * empties RoiConfig, grants all-files access and gets a port and JPEG bytes from the helper job.
 * It then writes the picture at 07/a.jpg. tearDown stops the server so the next test can bind the
 * same port. Each test starts the server on that port and checks status codes, headers or timing.
 */
package app.daynight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import host.HostDevice;
import host.ImageServerJob;
import host.ImageServerJob.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageHttpServerTest {
    private Context context;
    private int port;
    private byte[] jpeg;
    private File image;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Unloaded, empty settings, so values from other tests cannot change where GTImage
        // resolves.
        RoiConfig.loaded = false;
        RoiConfig.values = Collections.emptyMap();
        HostDevice.allFilesAccess(true);
        port = ImageServerJob.port(null);
        jpeg = ImageServerJob.jpeg(null);
        image = new File(RoiConfig.getSubDir("GTImage"), "07/a.jpg");
        // mkdirs returns false if the directory already exists, so a folder left by an earlier run
        // fails here.
        assertTrue(image.getParentFile().mkdirs());
        Files.write(image.toPath(), jpeg);
    }

    @After
    public void tearDown() {
        ImageHttpServer.stop();
    }

    private Reply get(String path) throws IOException {
        return ImageServerJob.request(port, "GET", path);
    }

    @Test
    public void servesJpegsUnderGTImageOnTheSamePortUntilStopped() throws Exception {
        assertTrue(ImageHttpServer.start(context, port));
        final Reply got = get("/GTImage/07/a.jpg");
        assertEquals(200, got.status);
        assertEquals("image/jpeg", got.type);
        assertArrayEquals(jpeg, got.body);
        final Reply head = ImageServerJob.request(port, "HEAD", "/GTImage/07/a.jpg");
        assertEquals(200, head.status);
        // HEAD gets the same status with an empty body.
        assertEquals(0, head.body.length);
        // A second start while the server is running still reports success.
        assertTrue(ImageHttpServer.start(context, port));
        ImageHttpServer.stop();
        try {
            get("/GTImage/07/a.jpg");
            fail("port still open");
        } catch (IOException expected) {
            // closed
        }
    }

    @Test
    public void pathsStayInsideGTImageAndOnlyGetAndHeadAreAnswered() throws Exception {
        assertTrue(ImageHttpServer.start(context, port));
        Files.write(new File(image.getParentFile(), "empty.jpg").toPath(), new byte[0]);
        // A path that climbs out of the root is forbidden.
        assertEquals(403, get("/../Config/Roi.properties").status);
        // Percent-encoded dot segments are refused too, not resolved to the config file.
        assertEquals(403, get("/GTImage/07/%2e%2e/%2e%2e/Config/Roi.properties").status);
        // A directory path is forbidden instead of listed.
        assertEquals(403, get("/GTImage/").status);
        // Without the GTImage prefix the path still maps to the same file, and the query string is
        // ignored.
        assertEquals(200, get("/07/a.jpg?t=1").status);
        assertEquals(404, get("/GTImage/07/missing.jpg").status);
        // A zero-length file counts as missing.
        assertEquals(404, get("/GTImage/07/empty.jpg").status);
        // Methods other than GET and HEAD get 405.
        assertEquals(405, ImageServerJob.request(port, "POST", "/GTImage/07/a.jpg").status);
    }

    @Test
    public void anExpectedFileIsHeldUntilReleasedOrForTwoSeconds() throws Exception {
        assertTrue(ImageHttpServer.start(context, port));
        // Marks the file as expected, so a request for it waits.
        ImageHttpServer.expectFile(image);
        final CompletableFuture<Reply> held = CompletableFuture.supplyAsync(() -> {
            try {
                return get("/GTImage/07/a.jpg");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(400);
        // 400 ms later the request is still waiting.
        assertFalse(held.isDone());
        // release lets the waiting request finish with 200.
        ImageHttpServer.release(image);
        assertEquals(200, held.get(3, TimeUnit.SECONDS).status);

        ImageHttpServer.expectFile(image);
        final long begin = System.nanoTime();
        assertEquals(200, get("/GTImage/07/a.jpg").status);
        // Without release the request still gets 200, but only after about 2 s. The 1.9 s lower
        // bound allows for timer slack.
        assertTrue(System.nanoTime() - begin >= 1_900_000_000L);
    }

    @Test
    public void startFailsWithoutContextPortOrStorageAccess() throws Exception {
        // A null context, port 0 or missing storage access each make start return false.
        assertFalse(ImageHttpServer.start(null, port));
        assertFalse(ImageHttpServer.start(context, 0));
        HostDevice.allFilesAccess(false);
        assertFalse(ImageHttpServer.start(context, port));
    }
}
