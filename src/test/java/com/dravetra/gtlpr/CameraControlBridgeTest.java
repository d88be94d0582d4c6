package com.dravetra.gtlpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;
import host.camera.IpCamera;
import host.keystore.AndroidKeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraControlBridgeTest {
    private IpCamera camera;
    private String address;

    @Before
    public void startCamera() throws Exception {
        // The provider has to be installed before any test saves or loads encrypted credentials.
        AndroidKeyStoreProvider.install();
        camera = new IpCamera("operator", "pw-1");
        address = "127.0.0.1:" + camera.start(0);
        CameraControlBridge.configure(address, 0, "operator", "pw-1");
    }

    @After
    public void stopCamera() throws Exception {
        // Waiting here keeps a job left running by a test from reaching a stopped camera or
        // spilling into the next test.
        Host.waitFor(() -> !CameraControlBridge.isBusy(), 30000);
        camera.stop();
    }

    private static void runAndWait(final Runnable call) {
        call.run();
        // The assertion fails if a job is still busy after 30 s.
        assertTrue(Host.waitFor(() -> !CameraControlBridge.isBusy(), 30000));
    }

    private static Object invoke(final String name, final Class<?>[] types, final Object... args)
            throws Exception {
        // setAccessible allows private methods to be called, and the null receiver works because
        // they are static.
        final Method method = CameraControlBridge.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static String parameter(final String header, final String name) {
        // Captures a header parameter's value, quoted or bare, up to the next quote or comma;
        // returns null when the parameter is absent.
        final Matcher matcher = Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Test
    public void cameraJobRunsThroughTheStandInCamera() {
        final Activity activity = Host.launch();
        // The padded user still authenticates after the round trip, so the surrounding spaces do
        // not survive storage.
        assertTrue(CameraControlBridge.saveCameraCredentials(activity, " operator ", "pw-1"));
        CameraControlBridge.configure(address, 0, CameraControlBridge.loadCameraUser(activity),
                CameraControlBridge.loadCameraPassword(activity));
        // initializeCamera pushes the setup file's ST_Size_1 default, 1920x1440, to the camera's
        // first encoder resolution.
        assertTrue(CameraControlBridge.ensureCameraSetupFile(activity));
        runAndWait(CameraControlBridge::initializeCamera);
        assertEquals(CameraControlBridge.getMessage(), 2, CameraControlBridge.getState());
        assertEquals(7, CameraControlBridge.getProgress());
        assertEquals("1920x1440", camera.value("stream", "video_enc1_res"));
        runAndWait(() -> CameraControlBridge.setZoom(200));
        assertEquals(200, CameraControlBridge.getZoomValue());
        assertEquals(200, camera.zoom());
        runAndWait(() -> CameraControlBridge.panRight(90));
        assertEquals(3, CameraControlBridge.getPanValue());
        assertTrue(CameraControlBridge.isPanPositionChanged());
        // Night mode sets both the day/night mode and the alarm output type on the camera; the
        // query then reports the applied mode and LED state as 1.
        runAndWait(CameraControlBridge::setNightMode);
        assertEquals("NO", camera.value("alarmout", "alarm_out_1_type"));
        assertEquals("night", camera.value("dnn", "dnn_mode"));
        runAndWait(CameraControlBridge::queryDayNightMode);
        assertEquals(1, CameraControlBridge.getAppliedDayNightMode());
        assertEquals(1, CameraControlBridge.getAppliedLedState());
    }

    @Test
    public void credentialsAreStoredEncryptedAndRefusedWithoutPassword() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty password is refused and leaves a readable error.
        assertFalse(CameraControlBridge.saveCameraCredentials(activity, "operator", ""));
        assertEquals("카메라 ID와 암호를 모두 입력하세요", CameraControlBridge.getCredentialStorageError());
        assertTrue(CameraControlBridge.saveCameraCredentials(activity, "operator", "pw 1"));
        final String stored = activity.getSharedPreferences("dravetra_camera_credentials", 0)
                .getString("camera_password", "");
        // The stored preference does not contain the plain password, yet loading decrypts it and
        // clears the error.
        assertFalse(stored.contains("pw 1"));
        assertEquals("pw 1", CameraControlBridge.loadCameraPassword(activity));
        assertEquals("", CameraControlBridge.getCredentialStorageError());
        // An altered value fails the GCM tag check: nothing is returned and the error is set.
        final int at = stored.length() - 3;
        // One character near the end is swapped between 'A' and 'B', so the value is always
        // changed.
        activity.getSharedPreferences("dravetra_camera_credentials", 0).edit()
                .putString("camera_password", stored.substring(0, at)
                        + (stored.charAt(at) == 'A' ? 'B' : 'A') + stored.substring(at + 1))
                .commit();
        assertEquals("", CameraControlBridge.loadCameraPassword(activity));
        assertEquals("카메라 인증 보안 저장소 오류", CameraControlBridge.getCredentialStorageError());
        // Saving two empty strings succeeds and clears the stored user.
        assertTrue(CameraControlBridge.saveCameraCredentials(activity, "", ""));
        assertEquals("", CameraControlBridge.loadCameraUser(activity));
    }

    @Test
    public void failuresCarryTheirOwnMessage() {
        // A wrong password fails with a message pointing at the camera type or credentials.
        CameraControlBridge.configure(address, 0, "operator", "wrong");
        runAndWait(CameraControlBridge::queryZoom);
        assertEquals(3, CameraControlBridge.getState());
        assertEquals("카메라 설정 실패: 카메라 종류 또는 인증 정보를 확인하세요",
                CameraControlBridge.getMessage());
        // Type 1 does not support pan and tilt, so a pan query fails with its own message.
        CameraControlBridge.configure(address, 1, "operator", "pw-1");
        runAndWait(CameraControlBridge::queryPan);
        assertEquals("카메라 설정 실패: 선택한 카메라는 좌우·상하 이동을 지원하지 않습니다",
                CameraControlBridge.getMessage());
        // A blank address fails before any connection is attempted.
        CameraControlBridge.configure(" ", 0);
        runAndWait(CameraControlBridge::queryZoom);
        assertEquals("카메라 설정 실패: 카메라 주소가 설정되지 않았습니다",
                CameraControlBridge.getMessage());
    }

    @Test
    public void aHandshakeTheCameraNeverAnswersClosesTheSocket() throws Exception {
        // A backlog of 1 accepts the connection but never answers the handshake, so the
        // constructor fails with IOException.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            assertThrows(IOException.class,
                    () -> new CameraWebSocket("127.0.0.1", silent.getLocalPort(), ""));
            // The read loop only ends at end of stream, which arrives only if the client closed
            // its socket; otherwise the 2 s timeout throws.
            try (Socket accepted = silent.accept()) {
                accepted.setSoTimeout(2000);
                final InputStream request = accepted.getInputStream();
                // The request, then the end of the stream: a read timeout here means the socket leaked.
                while (request.read() >= 0) {
                }
            }
        }
    }

    @Test
    public void busyCallFailsAndCancelStopsOnlyTheRunningJob() throws Exception {
        // Calling cancel while idle does no harm, and a query afterwards still succeeds.
        CameraControlBridge.cancel();
        runAndWait(CameraControlBridge::queryZoom);
        assertEquals(2, CameraControlBridge.getState());
        final long version = CameraControlBridge.getResultVersion();
        // While setZoom(1000) is running, queryPan is refused at once. The state, message and last
        // command change, and the result version goes up by 1, but the zoom job keeps running.
        CameraControlBridge.setZoom(1000);
        CameraControlBridge.queryPan();
        assertTrue(CameraControlBridge.isBusy());
        assertEquals(3, CameraControlBridge.getState());
        assertEquals("queryPan", CameraControlBridge.getLastCommand());
        assertEquals("다른 카메라 설정을 처리 중입니다", CameraControlBridge.getMessage());
        assertEquals(version + 1, CameraControlBridge.getResultVersion());
        // The sleep lets the zoom job make progress. cancel then ends it with a cancellation
        // message and another version step, and the camera never reaches 1000.
        Thread.sleep(500);
        runAndWait(CameraControlBridge::cancel);
        assertEquals(3, CameraControlBridge.getState());
        assertEquals("카메라 설정 실패: 카메라 설정이 취소되었습니다", CameraControlBridge.getMessage());
        assertEquals(version + 2, CameraControlBridge.getResultVersion());
        assertTrue(camera.zoom() < 1000);
    }

    @Test
    public void digestChallengesAreParsedAndMd5Preferred() throws Exception {
        // Two challenge lines differ in header-name case. The SHA-256 one is passed over for the
        // one with no algorithm, which counts as MD5.
        final DigestChallenge fromRaw = (DigestChallenge) invoke("findDigestChallenge",
                new Class<?>[] {String.class}, "HTTP/1.1 401 Unauthorized\r\n"
                        + "www-authenticate: Digest realm=\"r\", nonce=\"n1\", algorithm=SHA-256\r\n"
                        + "WWW-Authenticate: Digest realm=\"r\", nonce=\"n2\", qop=\"auth\"\r\n");
        assertEquals("n2", fromRaw.nonce);
        assertEquals("MD5", fromRaw.algorithm);
        assertEquals("auth", fromRaw.qop);
        final Map<String, List<String>> headers = new HashMap<>();
        // The null key holds the status line, as in a URLConnection header map.
        headers.put(null, List.of("HTTP/1.1 401"));
        // One header value mixes Basic with four Digest challenges. Only two come back: the MD5
        // one for realm c comes first, and the two md5/MD5 spellings collapse into one entry. The
        // SHA-256 one comes second, and the realm-less n3 challenge is absent.
        headers.put("WWW-Authenticate", List.of("Basic realm=\"x\", Digest realm=\"a b\", "
                + "nonce=n1, algorithm=SHA-256, opaque=\"o\", Digest realm=\"c\", nonce=\"n2\", "
                + "algorithm=md5, Digest realm=\"c\", nonce=\"n2\", algorithm=MD5, Digest nonce=n3"));
        @SuppressWarnings("unchecked")
        final List<DigestChallenge> challenges = (List<DigestChallenge>) invoke(
                "findDigestChallenges", new Class<?>[] {Map.class}, headers);
        assertEquals(2, challenges.size());
        assertEquals("c", challenges.get(0).realm);
        assertEquals("a b", challenges.get(1).realm);
        assertEquals("o", challenges.get(1).opaque);
        assertNull(challenges.get(0).opaque);
        // A response with only Basic authentication yields no challenge.
        assertNull(invoke("findDigestChallenge", new Class<?>[] {String.class},
                "WWW-Authenticate: Basic realm=\"x\""));
    }

    @Test
    public void digestAnswerFollowsAlgorithmQopAndOpaque() throws Exception {
        final Class<?>[] types = {DigestChallenge.class, String.class, String.class, String.class,
                String.class};
        // From "auth,auth-int" the answer picks auth, and it echoes the opaque value.
        final String sha = (String) invoke("buildDigestAuthorization", types,
                new DigestChallenge("r", "n", "SHA-256", "auth,auth-int", "op"), "u", "p", "GET",
                "/a?b=1");
        assertTrue(sha, sha.startsWith("Digest username=\"u\""));
        assertEquals("SHA-256", parameter(sha, "algorithm"));
        assertEquals("auth", parameter(sha, "qop"));
        assertEquals("op", parameter(sha, "opaque"));
        final String ha1 = IpCamera.hex("SHA-256", "u:r:p");
        final String ha2 = IpCamera.hex("SHA-256", "GET:/a?b=1");
        // With qop, the response is H(HA1:nonce:00000001:cnonce:auth:HA2), where HA1 =
        // H(user:realm:password) and HA2 = H(method:uri).
        assertEquals(IpCamera.hex("SHA-256", ha1 + ":n:00000001:" + parameter(sha, "cnonce") + ":auth:" + ha2),
                parameter(sha, "response"));

        // An unsupported algorithm falls back to MD5. With no qop and an empty opaque, both are
        // left out, and the response is just H(HA1:nonce:HA2).
        final String plain = (String) invoke("buildDigestAuthorization", types,
                new DigestChallenge("r", "n", "SHA-512-256", null, ""), "u", "p", "GET", "/x");
        assertEquals("MD5", parameter(plain, "algorithm"));
        assertNull(parameter(plain, "qop"));
        assertNull(parameter(plain, "opaque"));
        assertEquals(IpCamera.hex("MD5", IpCamera.hex("MD5", "u:r:p") + ":n:" + IpCamera.hex("MD5", "GET:/x")),
                parameter(plain, "response"));
    }

    @Test
    public void readHttpHeaderStopsAtTheBlankLineOrTheCap() throws Exception {
        // Reading stops right after the blank line and leaves "frame" unread. A lone CR does not
        // end the header.
        assertEquals("HTTP/1.1 101 OK\r\nA: b\r\n\r\n", CameraControlBridge.readHttpHeader(
                new ByteArrayInputStream("HTTP/1.1 101 OK\r\nA: b\r\n\r\nframe".getBytes())));
        assertEquals("H\r\r\n\r\n", CameraControlBridge.readHttpHeader(
                new ByteArrayInputStream("H\r\r\n\r\nX".getBytes())));
        // At end of stream, whatever was read is returned. A stream with no blank line is cut off
        // at 8192 characters.
        assertEquals("short", CameraControlBridge.readHttpHeader(
                new ByteArrayInputStream("short".getBytes())));
        assertEquals(8192, CameraControlBridge.readHttpHeader(
                new ByteArrayInputStream(new byte[9000])).length());
    }

    @Test
    public void setupFileKeepsDefaultsForUnknownKeysAndUnsafeValues() throws Exception {
        // When the file is absent, readSetupFile returns the built-in defaults; mkdirs succeeding
        // shows the folder did not exist.
        final File file = new File(CameraControlBridge.getCameraSetupFilePath());
        @SuppressWarnings("unchecked")
        final Map<String, String> defaults = (Map<String, String>) invoke("readSetupFile",
                new Class<?>[0]);
        assertEquals("1920x1440", defaults.get("ST_Size_1"));
        assertTrue(file.getParentFile().mkdirs());
        // Only the camera setup section counts, even with stray spaces in its name and a leading
        // BOM. A ';' line is a comment, and spaces around '=' are trimmed. "a&b" is rejected, so
        // the earlier 5.0 stays. "day night" and an empty value fall back to defaults, and the
        // unknown key is dropped.
        Files.write(file.toPath(), ("\uFEFF[OTHER]\nST_Size_1=640x480\n[ camera setup_rtsp ]\n"
                + "; ST_Frame_1=5\nST_Frame_1 = 15\nS_Image_Max_G=5.0\nS_Image_Max_G=a&b\n"
                + "S_Image_Mode=day night\nUnknown_Key=1\nS_Image_Dss=\n")
                .getBytes(StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked")
        final Map<String, String> values = (Map<String, String>) invoke("readSetupFile",
                new Class<?>[0]);
        assertEquals("1920x1440", values.get("ST_Size_1"));
        assertEquals("15", values.get("ST_Frame_1"));
        assertEquals("5.0", values.get("S_Image_Max_G"));
        assertEquals("auto", values.get("S_Image_Mode"));
        assertEquals("1", values.get("S_Image_Dss"));
        assertFalse(values.containsKey("Unknown_Key"));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An existing file is left as it is, so the [OTHER] section is still in it.
        assertTrue(CameraControlBridge.ensureCameraSetupFile(activity));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .contains("[OTHER]"));
        assertTrue(file.delete());
        // Once the file is deleted, ensureCameraSetupFile writes a fresh one that parses to
        // exactly the defaults.
        assertTrue(CameraControlBridge.ensureCameraSetupFile(activity));
        @SuppressWarnings("unchecked")
        final Map<String, String> copied = (Map<String, String>) invoke("readSetupFile",
                new Class<?>[0]);
        assertEquals(defaults, copied);
    }
}
