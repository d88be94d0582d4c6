/*
 * Tests the RTSP camera decoder against local servers and a fake hardware AVC decoder, and records
 * what the decoder reports through the callback. Each test first installs the fake decoder with an
 * input-buffer size. It then starts the decoder on a URL and waits until the errors or sizes list
 * fills. The @After hook stops any decoder a test started, so its work does not run into the next
 * test. Both lists are copy-on-write, so the test thread can read them while the callback adds to
 * them.
 */
package androidx.media3.exoplayer.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.Surface;

import com.dravetra.gtlpr.CameraPlayerCallback;

import host.DrawnPicture;
import host.Host;
import host.RtspJob;
import host.camera.RtspCameraServer;
import host.codec.HardwareAvcDecoder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowLatencyCameraDecoderTest {
    /**
     * Each onError message in arrival order. Tests compare the whole list, so one extra report
     * makes them fail.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Filled by onVideoSizeChanged as "width" + "x" + "height", for example "2560x1920".
     */
    private final List<String> sizes = new CopyOnWriteArrayList<>();
    private final CameraPlayerCallback listener = new CameraPlayerCallback() {
        @Override
        public void onFirstFrameRendered() {
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            sizes.add(width + "x" + height);
        }

        @Override
        public void onError(String message) {
            errors.add(message);
        }
    };
    /**
     * Stays null in a test that never calls start, and stop checks for that.
     */
    private LowLatencyCameraDecoder decoder;

    private void start(String url) {
        // A Surface over a detached SurfaceTexture gives the decoder an output target without any
        // view.
        decoder = new LowLatencyCameraDecoder(url, new Surface(new SurfaceTexture(false)), listener);
        decoder.start();
    }

    @After
    public void stop() {
        if (decoder != null) {
            decoder.stop();
        }
    }

    @Test
    public void preparingFailsAfterSixSecondsWithoutAnAnswer() throws Exception {
        // 1 << 20 = 1,048,576 bytes of decoder input, so input size plays no part in this test.
        HardwareAvcDecoder.install(1 << 20);
        // Port 0 picks a free loopback port. The socket accepts the connection but never writes,
        // so the decoder waits for an answer that does not come.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 5 s if the decoder never connects, instead of hanging the
            // test.
            silent.setSoTimeout(5_000);
            start("rtsp://127.0.0.1:" + silent.getLocalPort() + "/stream1");
            try (Socket connection = silent.accept()) {
                // Robolectric's clock moves only when told: 5,990 ms after initialize nothing fails yet.
                Host.advance(5_990);
                // A real sleep gives the decoder's threads time to act on the advanced clock
                // before the test checks that nothing was reported.
                Thread.sleep(200);
                assertEquals(List.of(), errors);
                // 5,990 + 10 = 6,000 ms after initialize, the point at which preparing must fail.
                Host.advance(10);
                RtspJob.play(() -> !errors.isEmpty(), 1_500);
                // Exactly one entry, the prepare-timeout message.
                assertEquals(List.of("분석용 카메라 프레임 처리 실패: 카메라 영상 준비 시간 초과"), errors);
            }
        }
    }

    @Test
    public void aSampleLargerThanTheInputBufferIsTheOnlyErrorReported() throws Exception {
        // A 1,024-byte input buffer, smaller than a sample of the drawn picture.
        HardwareAvcDecoder.install(1_024);
        try (RtspCameraServer camera = new RtspCameraServer(DrawnPicture.draw(null), 10, 0)) {
            start(camera.url());
            assertTrue(RtspJob.play(() -> !errors.isEmpty(), 5_000));
            // Plays on for 1,500 ms with a condition that is never true, so any later error would
            // also show up in the list checked below.
            RtspJob.play(() -> false, 1_500);
            assertEquals(List.of("분석용 카메라 프레임 처리 실패: 카메라 프레임이 디코더 입력 크기를 초과했습니다."), errors);
            // No picture came out, so the oversized sample was not decoded.
            assertEquals(0L, HardwareAvcDecoder.pictures.get());
        }
    }

    @Test
    public void theCamerasSpsAt2560x1920IsSwappedForTheLowDelayOne() throws Exception {
        HardwareAvcDecoder.install(1 << 20);
        byte[] sps = Base64.decode("AAAAAWdkADKsFRSgKADxkA==", Base64.DEFAULT);
        byte[] rest = {0, 0, 0, 1, 0x68, (byte) 0xEE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x80, 0x40};
        // The camera's parameter bytes and the following bytes are joined into one clip for the
        // server to stream.
        byte[] clip = ByteBuffer.allocate(sps.length + rest.length).put(sps).put(rest).array();
        try (RtspCameraServer camera = new RtspCameraServer(clip, 10, 0)) {
            start(camera.url());
            // The size callback arrives only after the decoder was configured, so configuredFormat
            // can be read afterwards.
            assertTrue(RtspJob.play(() -> !sizes.isEmpty(), 5_000));
            MediaFormat format = HardwareAvcDecoder.configuredFormat;
            ByteBuffer csd0 = format.getByteBuffer("csd-0");
            byte[] configured = new byte[csd0.remaining()];
            csd0.get(configured);
            // csd-0 holds the replacement parameter set, not the bytes the camera sent.
            assertArrayEquals(Base64.decode("AAAAAWdkADKsFRSgKADxoBtBEI1A", Base64.DEFAULT), configured);
            // The maximum input size is width × height: 2,560 × 1,920 = 4,915,200 bytes.
            assertEquals(2_560 * 1_920, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            assertEquals("2560x1920", sizes.get(0));
            assertTrue(errors.isEmpty());
        }
    }
}
