// Stand-in for the Delphi program: the image HTTP server job, with an HTTP client on 127.0.0.1.
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.daynight.ImageHttpServer;
import app.daynight.RoiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class ImageServerJob {
    private ImageServerJob() {
    }

    /** One answer of the server: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        Reply(final int status, final String type, final byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static Reply request(final int port, final String method, final String path) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        try {
            final int status = connection.getResponseCode();
            final InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            final byte[] body = in == null ? new byte[0] : in.readAllBytes();
            return new Reply(status, connection.getContentType(), body);
        } finally {
            connection.disconnect();
        }
    }

    /** A free port on 127.0.0.1 (or the one given). */
    public static int port(final String given) throws IOException {
        if (given != null && !given.isEmpty() && !given.equals("0")) {
            return Integer.parseInt(given);
        }
        return Host.freePort();
    }

    /** The input JPEG, or one made with Android's Bitmap when none is given. */
    public static byte[] jpeg(final String path) throws IOException {
        if (path != null && !path.isEmpty()) {
            return Files.readAllBytes(new File(path).toPath());
        }
        final Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 160));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static void run() throws Exception {
        final Activity activity = Host.activity();
        HostDevice.allFilesAccess(true);
        final int port = port(System.getProperty("imageserver.port"));
        final String input = System.getProperty("imageserver.jpeg", "");
        final byte[] bytes = jpeg(input);
        final String name = input.isEmpty() ? "made.jpg" : new File(input).getName();
        final File folder = new File(RoiConfig.getSubDir("GTImage"), "07");
        final File image = new File(folder, name);
        folder.mkdirs();
        Files.write(image.toPath(), bytes);
        Host.print("JPEG put under GTImage/07", name + " (" + bytes.length + " bytes)");

        Host.print("start(context, " + port + ")", ImageHttpServer.start(activity, port));
        final Reply got = request(port, "GET", "/GTImage/07/" + name);
        Host.print("GET /GTImage/07/" + name, got.status + " " + got.type + ", same bytes "
                + Arrays.equals(bytes, got.body));
        final Reply head = request(port, "HEAD", "/GTImage/07/" + name);
        Host.print("HEAD /GTImage/07/" + name, head.status + " " + head.type + ", body " + head.body.length);
        Host.print("GET /GTImage/07/missing.jpg", request(port, "GET", "/GTImage/07/missing.jpg").status);
        Host.print("GET /../Config/Roi.properties", request(port, "GET", "/../Config/Roi.properties").status);
        Host.print("POST /GTImage/07/" + name, request(port, "POST", "/GTImage/07/" + name).status);

        ImageHttpServer.expectFile(image);
        final long begin = System.nanoTime();
        final CompletableFuture<Reply> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return request(port, "GET", "/GTImage/07/" + name);
            } catch (IOException e) {
                return new Reply(-1, e.toString(), new byte[0]);
            }
        });
        Thread.sleep(500);
        Host.print("expectFile, then GET: answered before release", waiting.isDone());
        ImageHttpServer.release(image);
        final Reply released = waiting.get(5, TimeUnit.SECONDS);
        Host.print("release: the GET answers", released.status + ", after waiting 500 ms or more "
                + (System.nanoTime() - begin >= 500_000_000L));

        Host.print("start(context, " + port + ") again", ImageHttpServer.start(activity, port));
        ImageHttpServer.stop();
        String after;
        try {
            after = String.valueOf(request(port, "GET", "/GTImage/07/" + name).status);
        } catch (IOException e) {
            after = e.getClass().getSimpleName();
        }
        Host.print("stop, then GET", after);
    }
}
