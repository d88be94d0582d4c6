/*
 * Controls a network camera through HTTP GET requests and a WebSocket control channel, running one
 * job at a time on a single daemon worker thread and publishing each outcome through static
 * volatile fields. Each public action passes a lambda to submit, which claims the BUSY flag,
 * resets progress and runs the lambda on the executor. Pollers compare getResultVersion with a
 * saved value and then read state, message, lastCommand and the applied values. configure must run
 * first, because every job fails while the address is empty. Requests first go out without
 * authorization and then retry with digest (MD5 challenges first) or Basic authorization for one
 * or two password candidates, while user-entered credentials are stored in SharedPreferences
 * encrypted with an AES-GCM key from the Android keystore.
 */
package com.dravetra.gtlpr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 카메라 HTTP/WebSocket API로 설정을 적용하고 처리 결과를 보관한다.
 */
public final class CameraControlBridge {
    /**
     * Section name, compared case-insensitively with a bracketed header, whose key=value lines
     * readSetupFile accepts; lines in every other section are skipped.
     */
    private static final String SETUP_SECTION = "CAMERA SETUP_RTSP";
    /**
     * Name used both for the bundled asset that ensureCameraSetupFile copies and for the copied
     * file under the Config directory.
     */
    private static final String SETUP_FILE_NAME = "cam_setup.gng";
    /**
     * Path probed for a digest challenge and hashed as the digest uri each time the WebSocket
     * control channel is opened.
     */
    private static final String CONTROL_PATH = "/cgi-bin/event-websock/streaming.cgi";
    /**
     * Default user, used when configure gets no explicit credentials and for every fallback
     * attempt after explicit credentials are rejected with HTTP 401.
     */
    private static final String CAMERA_USER = "admin";
    /**
     * Built-in passwords: kind 0 tries the first before the second, and kind 1 tries them the
     * other way round; preferredPassword and alternatePassword switch between the two.
     */
    private static final String CAMERA_PASSWORD_KIND_0 = "<camera-password-0>";
    private static final String CAMERA_PASSWORD_KIND_1 = "<camera-password-1>";
    /**
     * SharedPreferences file holding the encrypted user and password under the two keys below;
     * absent keys mean nothing is saved.
     */
    private static final String CREDENTIAL_PREFERENCES = "dravetra_camera_credentials";
    private static final String CREDENTIAL_USER_KEY = "camera_user";
    private static final String CREDENTIAL_PASSWORD_KEY = "camera_password";
    private static final String CREDENTIAL_KEY_STORE = "AndroidKeyStore";
    /**
     * Changing this alias makes values saved earlier undecryptable, because
     * getOrCreateCredentialKey would then generate a new key for the new alias.
     */
    private static final String CREDENTIAL_KEY_ALIAS = "dravetra.camera.credentials.v1";
    /**
     * AES-GCM with a 128-bit authentication tag; the cipher chooses the IV at encryption time, and
     * the IV is stored beside the ciphertext.
     */
    private static final String CREDENTIAL_CIPHER = "AES/GCM/NoPadding";
    private static final int CREDENTIAL_GCM_TAG_BITS = 128;

    /**
     * Values of state. IDLE holds only until the first submit, RUNNING is set when a job is
     * accepted, and SUCCESS or FAILED is set when it ends; a rejected submit also sets FAILED.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAILED = 3;

    /**
     * A single worker thread, so accepted jobs never overlap; as a daemon thread it does not keep
     * the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Acme-Camera-Control");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by submit when a job is accepted and cleared in that job's finally block; a submit made
     * while it is set is rejected, not queued.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * Set by cancel and cleared when the next job is accepted; checkCancelled, and therefore every
     * setProgress, throws once it is set, so a cancel takes effect only at those checks.
     */
    private static final AtomicBoolean CANCEL_REQUESTED = new AtomicBoolean(false);
    /**
     * Supplies the random bytes for digest cnonce values.
     */
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Captures a signed integer after z_pos=, zoom_pos= or zoom=; find returns the leftmost match,
     * e.g. 'res=200&zoom_pos=350' yields 350.
     */
    private static final Pattern ZOOM_PATTERN = Pattern.compile(
            "(?:z_pos|zoom_pos|zoom)=(-?\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Captures pan_pos with an optional fraction, e.g. 'pan_pos=-12.75'; queryPanInternal
     * truncates that toward zero to -12.
     */
    private static final Pattern PAN_PATTERN = Pattern.compile(
            "pan_pos=(-?\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches one name=value pair of a digest header: group 2 holds a quoted value, which may be
     * empty, and group 3 holds an unquoted token that ends at a comma or whitespace. For example,
     * realm="cam" gives group 2 'cam', and algorithm=MD5 gives group 3 'MD5'.
     */
    private static final Pattern DIGEST_PARAMETER_PATTERN = Pattern.compile(
            "([A-Za-z0-9_-]+)=(?:\\\"([^\\\"]*)\\\"|([^,\\s]+))");

    private static volatile String cameraAddress = "";
    /**
     * Always 0 or 1, because configure maps any other input to 0. Kind 0 allows pan/tilt and the
     * stepped zoom loop, while kind 1 uses the absolute zoom command and tries the second built-in
     * password first.
     */
    private static volatile int cameraKind = 0;
    /**
     * explicitCredentials is true only when configure got both a non-blank user and a non-empty
     * password; otherwise cameraUser is the default user and configuredPassword is empty.
     */
    private static volatile String cameraUser = CAMERA_USER;
    private static volatile String configuredPassword = "";
    private static volatile boolean explicitCredentials = false;
    /**
     * Password that last authenticated, tried first by credentialPasswords while it is one of the
     * built-in values; it is kept in memory only.
     */
    private static volatile String activePassword = CAMERA_PASSWORD_KIND_0;
    /**
     * Set to empty at the start of saveCameraCredentials and by clearCredentialStorageError;
     * loadCredential only sets it on failure and never clears it.
     */
    private static volatile String credentialStorageError = "";
    private static volatile int state = STATE_IDLE;
    /**
     * setProgress keeps progress within 0..progressMax, and submit makes progressMax at least 1,
     * so a UI can divide by it.
     */
    private static volatile int progress = 0;
    private static volatile int progressMax = 0;
    private static volatile String message = "";
    /**
     * Name of the running or last finished job; a rejected submit also writes its own name here.
     */
    private static volatile String lastCommand = "";
    /**
     * Incremented once per finished job and once per rejected submit, so a poller notices a new
     * result even when state and message are repeated.
     */
    private static final AtomicLong RESULT_VERSION = new AtomicLong();
    /**
     * Last zoom position read from the camera, already clamped to 0..1000 by parseZoomValue.
     */
    private static volatile int zoomValue = 0;
    private static volatile int panValue = 0;
    /**
     * Reset by each pan job before it moves and by the home run and home save, and set after a
     * move is sent, so it tells whether the camera moved since the home preset was last run or
     * saved.
     */
    private static volatile boolean panPositionChanged = false;
    /**
     * Indexes of the last applied settings, using the mappings in the setters. The starting values
     * equal the indexes of the default setup values: 1920x1440, 1000 and 1 give index 1, and 4.0
     * gives gain index 2.
     */
    private static volatile int appliedStreamIndex = 1;
    private static volatile int appliedShutterIndex = 1;
    private static volatile int appliedSpeedIndex = 1;
    private static volatile int appliedGainIndex = 2;
    /**
     * -1 means unknown; configure resets both to -1 whenever the address or kind changes, so a
     * value read from one camera is not reported for another.
     */
    private static volatile int appliedDayNightMode = -1;
    private static volatile int appliedLedState = -1;

    private CameraControlBridge() {
    }

    /**
     * Configures without explicit credentials, so the default user and the built-in passwords are
     * used.
     */
    public static void configure(String address, int kind) {
        configure(address, kind, "", "");
    }

    public static void configure(String address, int kind, String user, String password) {
        // Any kind other than 1 becomes 0.
        String cleanAddress = normalizeAddress(address);
        int cleanKind = kind == 1 ? 1 : 0;
        // The address comparison ignores case, so changing 'CAM.local' to 'cam.local' keeps the
        // cached day/night and LED state.
        if (!cleanAddress.equalsIgnoreCase(cameraAddress) || cleanKind != cameraKind) {
            appliedDayNightMode = -1;
            appliedLedState = -1;
        }
        cameraAddress = cleanAddress;
        cameraKind = cleanKind;
        String cleanUser = user == null ? "" : user.trim();
        String cleanPassword = password == null ? "" : password;
        // Both parts must be present; a user with an empty password, or a password without a user,
        // falls back to the defaults without an error.
        explicitCredentials = !cleanUser.isEmpty() && !cleanPassword.isEmpty();
        cameraUser = explicitCredentials ? cleanUser : CAMERA_USER;
        configuredPassword = explicitCredentials ? cleanPassword : "";
        // Resets the remembered password, so a camera configured with defaults starts from its
        // kind's preferred password instead of one that worked earlier.
        activePassword = explicitCredentials
                ? configuredPassword
                : preferredPassword();
    }

    /**
     * Returns the decrypted saved user, or an empty string when nothing is stored or decryption
     * fails; failures show up only through getCredentialStorageError.
     */
    public static synchronized String loadCameraUser(Activity activity) {
        return loadCredential(activity, CREDENTIAL_USER_KEY);
    }

    public static synchronized String loadCameraPassword(Activity activity) {
        return loadCredential(activity, CREDENTIAL_PASSWORD_KEY);
    }

    /**
     * Stores both values encrypted, or removes both when both are empty. Returns false and sets
     * credentialStorageError for a null activity, exactly one empty value, a failed commit, or any
     * encryption error. The running configuration is unchanged, so configure must be called
     * separately.
     */
    public static synchronized boolean saveCameraCredentials(
            Activity activity, String user, String password) {
        credentialStorageError = "";
        if (activity == null) {
            credentialStorageError = "Android 보안 저장소를 열 수 없습니다";
            return false;
        }
        String cleanUser = user == null ? "" : user.trim();
        String cleanPassword = password == null ? "" : password;
        // Rejects exactly one empty value, e.g. a user with no password.
        if (cleanUser.isEmpty() != cleanPassword.isEmpty()) {
            credentialStorageError = "카메라 ID와 암호를 모두 입력하세요";
            return false;
        }
        try {
            SharedPreferences preferences = activity.getSharedPreferences(
                    CREDENTIAL_PREFERENCES, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Two empty values clear the saved credentials.
            if (cleanUser.isEmpty()) {
                editor.remove(CREDENTIAL_USER_KEY);
                editor.remove(CREDENTIAL_PASSWORD_KEY);
            } else {
                editor.putString(CREDENTIAL_USER_KEY, encryptCredential(cleanUser));
                editor.putString(
                        CREDENTIAL_PASSWORD_KEY, encryptCredential(cleanPassword));
            }
            // commit writes synchronously and reports whether the write reached storage, so the
            // caller gets a real success or failure.
            if (!editor.commit()) {
                credentialStorageError = "카메라 인증 정보 저장에 실패했습니다";
                return false;
            }
            return true;
        } catch (Exception failure) {
            credentialStorageError = credentialErrorMessage(failure);
            return false;
        }
    }

    public static String getCredentialStorageError() {
        return credentialStorageError;
    }

    public static void clearCredentialStorageError() {
        credentialStorageError = "";
    }

    /**
     * Only requests cancellation. The running job stops at its next checkCancelled, while an HTTP
     * request or sleep already in progress runs to its end first. A request made while idle is
     * discarded when the next job is accepted.
     */
    public static void cancel() {
        CANCEL_REQUESTED.set(true);
    }

    public static boolean isBusy() {
        return BUSY.get();
    }

    public static int getState() {
        return state;
    }

    public static int getProgress() {
        return progress;
    }

    public static int getProgressMax() {
        return progressMax;
    }

    public static String getMessage() {
        return message;
    }

    public static String getLastCommand() {
        return lastCommand;
    }

    /**
     * Callers save this value and compare it later to detect that a job finished or a submit was
     * rejected.
     */
    public static long getResultVersion() {
        return RESULT_VERSION.get();
    }

    public static int getZoomValue() {
        return zoomValue;
    }

    public static int getPanValue() {
        return panValue;
    }

    public static boolean isPanPositionChanged() {
        return panPositionChanged;
    }

    public static int getAppliedStreamIndex() {
        return appliedStreamIndex;
    }

    public static int getAppliedShutterIndex() {
        return appliedShutterIndex;
    }

    public static int getAppliedSpeedIndex() {
        return appliedSpeedIndex;
    }

    public static int getAppliedGainIndex() {
        return appliedGainIndex;
    }

    public static int getAppliedDayNightMode() {
        return appliedDayNightMode;
    }

    public static int getAppliedLedState() {
        return appliedLedState;
    }

    /**
     * Builds the path under the external storage root; readSetupFile reads this file on every
     * initialization and preset save, so edits take effect on the next job.
     */
    public static String getCameraSetupFilePath() {
        File root = new File(Environment.getExternalStorageDirectory(), "GT-LPR for Android");
        File config = new File(root, "Config");
        return new File(config, SETUP_FILE_NAME).getAbsolutePath();
    }

    /**
     * An existing file is never overwritten; the asset is copied only when no file is present. The
     * copy counts as successful only if the result is non-empty; a failed or empty copy is removed.
     */
    public static boolean ensureCameraSetupFile(Activity activity) {
        if (activity == null) {
            return false;
        }
        File target = new File(getCameraSetupFilePath());
        if (target.isFile()) {
            return true;
        }
        File parent = target.getParentFile();
        // The directory is created when missing; if that fails, nothing is copied and false is
        // returned.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            return false;
        }
        try (InputStream input = activity.getAssets().open(SETUP_FILE_NAME);
             OutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; a zero-length read is skipped and the loop
            // continues.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            output.flush();
            if (target.isFile() && target.length() > 0L) {
                return true;
            }
        } catch (Exception ignored) {
        }
        // Reached after any exception, such as a missing asset, or after an empty copy; removing
        // the file lets the next call try the copy again.
        target.delete();
        return false;
    }

    /**
     * Sends six setting groups from the setup file in a fixed order, and each reply must contain
     * res=200. The first failure ends the job, so groups already sent stay applied on the camera.
     * After all groups succeed, the applied indexes are derived from the same values.
     */
    public static void initializeCamera() {
        submit("initialize", 7, () -> {
            // A missing file or key falls back to defaultSetupValues; readSetupFile only accepts
            // plain tokens, and queryValue still URL-encodes them.
            Map<String, String> values = readSetupFile();
            // setProgress is also a cancellation point, so a cancel between groups stops the job
            // before the next request.
            setProgress(1);
            expectCameraSuccess(httpGetForCameraControl("/setup/video/stream.php?app=set"
                    + "&video_enc1_codec=H264HP"
                    + "&video_enc1_res=" + queryValue(values.get("ST_Size_1"))
                    + "&video_enc1_fps=" + queryValue(values.get("ST_Frame_1"))
                    + "&video_enc1_gov=" + queryValue(values.get("ST_Gop_1"))
                    + "&video_enc1_bitrate=" + queryValue(values.get("ST_Bit_1"))
                    + "&video_enc2_codec=MJPEG"
                    + "&video_enc2_res=" + queryValue(values.get("ST_Size_2"))
                    + "&video_enc2_fps=" + queryValue(values.get("ST_Frame_2"))
                    + "&video_enc2_quality=" + queryValue(values.get("ST_Qt_2"))
                    + "&video_enc3_codec=MJPEG"
                    + "&video_enc3_res=" + queryValue(values.get("ST_Size_3"))
                    + "&video_enc3_fps=" + queryValue(values.get("ST_Frame_3"))
                    + "&video_enc3_quality=" + queryValue(values.get("ST_Qt_3"))));
            setProgress(2);
            expectCameraSuccess(httpGetForCameraControl("/setup/video/image.php?group=blc&app=set"
                    + "&hlc_mode=" + queryValue(values.get("S_Image_Hlc_Mode"))
                    + "&hlc_level=" + queryValue(values.get("S_Image_Hlc_Level"))
                    + "&blc_mode=" + queryValue(values.get("S_Image_Blc_Mode"))
                    + "&blc_level=" + queryValue(values.get("S_Image_Blc_Level"))));
            setProgress(3);
            expectCameraSuccess(httpGetForCameraControl("/setup/video/image.php?group=nr&app=set"
                    + "&nr2d_mode=" + queryValue(values.get("S_Image_Nr2d_Mode"))
                    + "&nr2d_level=" + queryValue(values.get("S_Image_Nr2d_Level"))
                    + "&nr3d_mode=" + queryValue(values.get("S_Image_Nr3d_Mode"))
                    + "&nr3d_level=" + queryValue(values.get("S_Image_Nr3d_Level"))));
            setProgress(4);
            expectCameraSuccess(httpGetForCameraControl("/setup/video/image.php?group=ae&app=set"
                    + "&exposure_mode=" + queryValue(values.get("S_Image_Mode"))
                    + "&exposure_max_shutter=" + queryValue(values.get("S_Image_Max_S"))
                    + "&exposure_max_gain=" + queryValue(values.get("S_Image_Max_G"))
                    + "&exposure_dss=" + queryValue(values.get("S_Image_Dss"))
                    + "&exposure_compensation=" + queryValue(values.get("S_Image_Ct"))));
            setProgress(5);
            expectCameraSuccess(httpGetForCameraControl("/setup/video/image.php?group=basic&app=set"
                    + "&sharpness=" + queryValue(values.get("S_Image_Sharp"))));
            setProgress(6);
            expectCameraSuccess(httpGetForCameraControl("/setup/video/image.php?group=wdr&app=set"
                    + "&defog_mode=" + queryValue(values.get("S_Image_Defog"))
                    + "&defog_level=" + queryValue(values.get("S_Image_Def_Level"))
                    + "&dwdr_mode=" + queryValue(values.get("S_Image_Dwdr"))
                    + "&dwdr_level=" + queryValue(values.get("S_Image_Dwdr_Level"))));
            setProgress(7);
            // These indexes come from the file values, not from camera replies, e.g. S_Image_Max_G
            // '5' gives gain index 3 and an unlisted size gives stream index 1.
            appliedStreamIndex = streamIndex(values.get("ST_Size_1"));
            appliedShutterIndex = shutterIndex(values.get("S_Image_Max_S"));
            // Speed index is the numeric S_Image_Dss clamped to 0..4, and a non-number gives 1,
            // e.g. '7' gives 4.
            appliedSpeedIndex = clamp(parseInt(values.get("S_Image_Dss"), 1), 0, 4);
            appliedGainIndex = gainIndex(values.get("S_Image_Max_G"));
            return "cam_setup.gng 카메라 초기화 완료";
        });
    }

    /**
     * The index is clamped before submit, e.g. 5 becomes 2, and appliedStreamIndex changes only
     * after the camera replies with res=200.
     */
    public static void setStream(int index) {
        int safeIndex = clamp(index, 0, 2);
        submit("stream", 1, () -> {
            String resolution;
            // Indexes 0, 1 and 2 map to the same resolutions that streamIndex maps back, so the
            // applied index and the file value agree.
            if (safeIndex == 0) {
                resolution = "1600x1200";
            } else if (safeIndex == 2) {
                resolution = "2560x1920";
            } else {
                resolution = "1920x1440";
            }
            expectCameraSuccess(httpGetForCameraControl("/setup/video/stream.php?app=set"
                    + "&video_enc1_res=" + queryValue(resolution)));
            appliedStreamIndex = safeIndex;
            setProgress(1);
            return "카메라 해상도 설정 완료";
        });
    }

    /**
     * Shutter goes through the digest AE path, which probes the AE get page first; the values
     * match shutterIndex, so index 0 sends 1500 and 1500 reads back as 0.
     */
    public static void setShutter(int index) {
        int safeIndex = clamp(index, 0, 2);
        submit("shutter", 1, () -> {
            String shutter;
            if (safeIndex == 0) {
                shutter = "1500";
            } else if (safeIndex == 2) {
                shutter = "720";
            } else {
                shutter = "1000";
            }
            expectCameraSuccess(httpGetForAeSetting("/setup/video/image.php?group=ae&app=set"
                    + "&exposure_max_shutter=" + shutter));
            appliedShutterIndex = safeIndex;
            setProgress(1);
            return "카메라 셔터 설정 완료";
        });
    }

    /**
     * The clamped index itself, 0..4, is sent as exposure_dss.
     */
    public static void setSpeed(int index) {
        int safeIndex = clamp(index, 0, 4);
        submit("speed", 1, () -> {
            expectCameraSuccess(httpGetForAeSetting("/setup/video/image.php?group=ae&app=set"
                    + "&exposure_dss=" + safeIndex));
            appliedSpeedIndex = safeIndex;
            setProgress(1);
            return "카메라 촬영속도 설정 완료";
        });
    }

    public static void setGain(int index) {
        int safeIndex = clamp(index, 0, 3);
        submit("gain", 1, () -> {
            String gain;
            // Index 1 uses the default branch; gainIndex maps 2.0, 3.0, 4.0 and 5.0 back to 0, 1,
            // 2 and 3.
            switch (safeIndex) {
                case 0: gain = "2.0"; break;
                case 2: gain = "4.0"; break;
                case 3: gain = "5.0"; break;
                default: gain = "3.0"; break;
            }
            expectCameraSuccess(httpGetForAeSetting("/setup/video/image.php?group=ae&app=set"
                    + "&exposure_max_gain=" + queryValue(gain)));
            appliedGainIndex = safeIndex;
            setProgress(1);
            return "카메라 밝기 설정 완료";
        });
    }

    /**
     * Sends tele and then stop over one socket, which gives a short zoom step, and reads the
     * position after 50 ms; a failed read keeps the old zoomValue and the job still succeeds.
     */
    public static void zoomTele() {
        submit("zoomTele", 1, () -> {
            sendPtzCommands("type=ptz&zoom=tele", "type=ptz&zoom=stop");
            Thread.sleep(50L);
            refreshZoomValueIfAvailable();
            setProgress(1);
            return "카메라 줌 확대 완료";
        });
    }

    public static void zoomWide() {
        submit("zoomWide", 1, () -> {
            sendPtzCommands("type=ptz&zoom=wide", "type=ptz&zoom=stop");
            Thread.sleep(50L);
            refreshZoomValueIfAvailable();
            setProgress(1);
            return "카메라 줌 축소 완료";
        });
    }

    /**
     * Clamps the target to 0..1000, the range parseZoomValue reports. The kind is captured before
     * submit, so a configure during the job does not change the algorithm; kind 0 allows 100 step
     * pulses and kind 1 allows 20 polls.
     */
    public static void setZoom(int requestedPosition) {
        int target = clamp(requestedPosition, 0, 1000);
        int cameraModel = cameraKind;
        int maximumSteps = cameraModel == 0 ? 100 : 20;
        submit("setZoom", maximumSteps, () -> {
            // Kind 1 accepts an absolute position: it sends the set command, sends stop 100 ms
            // later, and then polls the status page up to 20 times, 250 ms apart (about 5 s),
            // until the reported position equals the target.
            if (cameraModel == 1) {
                try (CameraWebSocket webSocket = openWebSocketForCameraControl()) {
                    webSocket.sendText("type=ptz&position=set&zoom_pos=" + target);
                    Thread.sleep(100L);
                    webSocket.sendText("type=ptz&zoom=stop");
                }

                // This starting value is never reported: the error path below uses position only
                // after at least one read succeeded.
                int position = zoomValue;
                Exception lastFailure = null;
                boolean readPositionBefore = false;
                for (int step = 1; step <= 20; step++) {
                    checkCancelled();
                    Thread.sleep(250L);
                    try {
                        position = queryZoomKind1Internal();
                        readPositionBefore = true;
                        // A later successful read clears an earlier failure, so the error chosen
                        // below depends on whether any read worked.
                        lastFailure = null;
                        setProgress(step);
                        if (position == target) {
                            zoomValue = position;
                            return "카메라 줌 위치 설정 완료";
                        }
                    } catch (Exception failure) {
                        lastFailure = failure;
                        setProgress(step);
                    }
                }
                // A successful read takes priority: zoomValue is set to the last position read
                // even though the target was missed, e.g. target 500 with last read 480 stores 480
                // and reports it in the message.
                if (readPositionBefore) {
                    zoomValue = position;
                    throw new IOException("요청한 줌 위치에 도달하지 못했습니다 (현재 위치 "
                            + position + ")");
                }
                if (lastFailure != null) {
                    throw new IOException("줌 명령 전송 후 현재 위치를 확인할 수 없습니다", lastFailure);
                }
                throw new IOException("줌 명령 전송 후 현재 위치를 확인할 수 없습니다");
            }

            // Kind 0 has no absolute command. It reads the position, chooses tele when below the
            // target and wide when above, and sends one step with a 200 ms pause until the read
            // position reaches or passes the target.
            int position = queryZoomInternal();
            if (position == target) {
                zoomValue = position;
                setProgress(maximumSteps);
                return "카메라 줌 위치 설정 완료";
            }
            String direction;
            if (position < target) {
                direction = "tele";
            } else {
                direction = "wide";
            }
            boolean reachedTarget = false;
            try (CameraWebSocket webSocket = openWebSocketForCameraControl()) {
                for (int step = 1; step <= maximumSteps; step++) {
                    checkCancelled();
                    webSocket.sendText("type=ptz&zoom=" + direction);
                    webSocket.sendText("type=ptz&zoom=stop");
                    Thread.sleep(200L);
                    position = queryZoomInternal();
                    setProgress(step);
                    // Passing the target counts as success, e.g. going from 480 toward 500 and
                    // reading 520 stops the loop, so the result may overshoot by one step.
                    if ((direction.equals("tele") && position >= target)
                            || (direction.equals("wide") && position <= target)) {
                        reachedTarget = true;
                        break;
                    }
                }
            }
            // zoomValue takes the last read position even when the target was not reached.
            zoomValue = position;
            if (!reachedTarget) {
                throw new IOException("요청한 줌 위치에 도달하지 못했습니다");
            }
            return "카메라 줌 위치 설정 완료";
        });
    }

    public static void queryZoom() {
        submit("queryZoom", 1, () -> {
            zoomValue = queryZoomInternal();
            setProgress(1);
            return "카메라 줌 값 확인 완료";
        });
    }

    /**
     * Reads the pan position first. When it is at or below limit, no move is sent and the job
     * succeeds with a limit message, e.g. limit -90 with current -90.
     */
    public static void panLeft(int limit) {
        submit("panLeft", 1, () -> {
            requirePanTiltCamera();
            // Cleared before the position read, so a failed read leaves it false.
            panPositionChanged = false;
            int current = queryPanInternal();
            panValue = current;
            if (current <= limit) {
                setProgress(1);
                return "카메라 좌측 이동 제한 위치입니다";
            }
            sendPanTiltMove("left");
            // Pauses before the pan position is read again; a failed read keeps the previous
            // panValue.
            Thread.sleep(150L);
            panPositionChanged = true;
            refreshPanValueIfAvailable();
            setProgress(1);
            return "카메라 왼쪽 이동 완료";
        });
    }

    /**
     * Mirror of panLeft: no move is sent when the current position is at or above limit.
     */
    public static void panRight(int limit) {
        submit("panRight", 1, () -> {
            requirePanTiltCamera();
            panPositionChanged = false;
            int current = queryPanInternal();
            panValue = current;
            if (current >= limit) {
                setProgress(1);
                return "카메라 우측 이동 제한 위치입니다";
            }
            sendPanTiltMove("right");
            Thread.sleep(150L);
            panPositionChanged = true;
            refreshPanValueIfAvailable();
            setProgress(1);
            return "카메라 오른쪽 이동 완료";
        });
    }

    /**
     * Up and down have no limit check, and only the pan value is refreshed afterward.
     */
    public static void panUp() {
        submit("panUp", 1, () -> {
            requirePanTiltCamera();
            panPositionChanged = false;
            sendPanTiltMove("up");
            Thread.sleep(150L);
            panPositionChanged = true;
            refreshPanValueIfAvailable();
            setProgress(1);
            return "카메라 위쪽 이동 완료";
        });
    }

    public static void panDown() {
        submit("panDown", 1, () -> {
            requirePanTiltCamera();
            panPositionChanged = false;
            sendPanTiltMove("down");
            Thread.sleep(150L);
            panPositionChanged = true;
            refreshPanValueIfAvailable();
            setProgress(1);
            return "카메라 아래쪽 이동 완료";
        });
    }

    /**
     * Runs preset 0 through the digest preset path and waits 300 ms before reading the position;
     * panPositionChanged is cleared because the camera has been sent to the saved home.
     */
    public static void goPanTiltHome() {
        submit("panHome", 1, () -> {
            requirePanTiltCamera();
            String response = httpGetForPresetSetting(
                    "/setup/ptz/preset.php?app=set&method=run&preset_id=0");
            expectCameraSuccess(response);
            // Without this pause, the position read would come before the preset move.
            Thread.sleep(300L);
            panPositionChanged = false;
            refreshPanValueIfAvailable();
            setProgress(1);
            return "카메라 초기 위치 이동 완료";
        });
    }

    /**
     * Overwrites preset 0 with the current position and the camera's current image settings; see
     * savePanTiltHomeInternal.
     */
    public static void savePanTiltHome() {
        submit("panSave", 1, () -> {
            requirePanTiltCamera();
            savePanTiltHomeInternal();
            panPositionChanged = false;
            setProgress(1);
            return "카메라 위치 저장 완료";
        });
    }

    public static void queryPan() {
        submit("queryPan", 1, () -> {
            requirePanTiltCamera();
            panValue = queryPanInternal();
            setProgress(1);
            return "카메라 좌우 위치 확인 완료";
        });
    }

    /**
     * Unlike most setters, success here only means the request was accepted after at most three
     * attempts; the reply is not checked for res=200.
     */
    public static void calibrateFocus() {
        submit("calibrate", 1, () -> {
            requestFocusCalibration();
            setProgress(1);
            return "카메라 초점 교정 요청 완료";
        });
    }

    /**
     * A single push command with no stop command after it.
     */
    public static void autoFocus() {
        submit("autoFocus", 1, () -> {
            sendPtzCommands("type=ptz&focus=pushaf");
            setProgress(1);
            return "카메라 자동초점 요청 완료";
        });
    }

    /**
     * Sends one far step and then stop over the same socket.
     */
    public static void focusFar() {
        submit("focusFar", 1, () -> {
            sendPtzCommands("type=ptz&focus=far_step", "type=ptz&focus=stop");
            setProgress(1);
            return "카메라 초점 원거리 조정 완료";
        });
    }

    public static void focusNear() {
        submit("focusNear", 1, () -> {
            sendPtzCommands("type=ptz&focus=near_step", "type=ptz&focus=stop");
            setProgress(1);
            return "카메라 초점 근거리 조정 완료";
        });
    }

    /**
     * Success only means the restart request was accepted; the job does not wait for the camera to
     * come back, and the reply body is not checked.
     */
    public static void rebootCamera() {
        submit("reboot", 1, () -> {
            requestCameraReboot();
            setProgress(1);
            return "카메라 재시작 요청 완료";
        });
    }

    /**
     * Runs day mode first, then for kind 0 saves the home preset, then turns the LED off unless
     * saveHome is true. totalSteps counts these steps: kind 0 with saveHome false gives 3, and
     * kind 1 with saveHome true gives 1.
     */
    public static void setDayMode(boolean saveHome) {
        int totalSteps = cameraKind == 0
                ? (saveHome ? 2 : 3)
                : (saveHome ? 1 : 2);
        submit("dayMode", totalSteps, () -> {
            setDayNightModeInternal("day");
            // Set as soon as the mode call returns, so a failure in a later step still leaves it
            // at 0.
            appliedDayNightMode = 0;
            setProgress(1);
            int completedSteps = 1;

            if (cameraKind == 0) {
                savePanTiltHomeInternal();
                completedSteps++;
                setProgress(completedSteps);
            }

            if (!saveHome) {
                setLedStateInternal(false);
                appliedLedState = 0;
                completedSteps++;
                setProgress(completedSteps);
            }
            return "카메라 DAY 모드 설정 완료";
        });
    }

    /**
     * Turns the LED on before switching to night mode, and for kind 0 saves the home preset
     * afterward, so the dnn_mode that the save queries is read after the switch.
     */
    public static void setNightMode() {
        int totalSteps = cameraKind == 0 ? 3 : 2;
        submit("nightMode", totalSteps, () -> {
            setLedStateInternal(true);
            appliedLedState = 1;
            setProgress(1);
            setDayNightModeInternal("night");
            appliedDayNightMode = 1;
            setProgress(2);

            if (cameraKind == 0) {
                savePanTiltHomeInternal();
                setProgress(3);
            }
            return "카메라 NIGHT 모드 설정 완료";
        });
    }

    /**
     * The LED state is written without reading it first, unlike day/night mode.
     */
    public static void setLedOn() {
        submit("ledOn", 1, () -> {
            setLedStateInternal(true);
            appliedLedState = 1;
            setProgress(1);
            return "카메라 조명 ON 완료";
        });
    }

    /**
     * Writes the off state and records 0 once the camera replies with res=200.
     */
    public static void setLedOff() {
        submit("ledOff", 1, () -> {
            setLedStateInternal(false);
            appliedLedState = 0;
            setProgress(1);
            return "카메라 조명 OFF 완료";
        });
    }

    /**
     * Only one job runs at a time. A call made while busy is not queued: it records a failure for
     * its own command, bumps RESULT_VERSION and returns.
     */
    private static void submit(String command, int totalSteps, ThrowingStringSupplier operation) {
        // compareAndSet checks and claims the flag in one atomic step, so two callers cannot both
        // start a job.
        if (!BUSY.compareAndSet(false, true)) {
            // A rejection overwrites state, message and lastCommand while the accepted job keeps
            // running; that job's try and finally blocks write its own result when it ends.
            state = STATE_FAILED;
            lastCommand = command;
            message = "다른 카메라 설정을 처리 중입니다";
            RESULT_VERSION.incrementAndGet();
            return;
        }
        // Clearing here discards a cancel issued while idle or after the previous job ended.
        CANCEL_REQUESTED.set(false);
        lastCommand = command;
        progress = 0;
        // At least 1, so a zero or negative step count still gives a usable maximum.
        progressMax = Math.max(1, totalSteps);
        message = "카메라 설정 처리 중";
        state = STATE_RUNNING;
        // The lambda and all its camera calls run on the worker thread; submit returns at once.
        EXECUTOR.execute(() -> {
            try {
                // The address is checked on the worker, so an empty address is reported as an
                // ordinary job failure.
                requireConfigured();
                String result = operation.run();
                // A cancel that arrives after the last setProgress still turns the result into a
                // failure.
                checkCancelled();
                message = result;
                state = STATE_SUCCESS;
            } catch (Exception failure) {
                // The trimmed exception message becomes the user-visible text, e.g. a cancel shows
                // as a failure carrying the cancel message.
                String detail = failure.getMessage();
                if (detail == null || detail.trim().isEmpty()) {
                    message = "카메라 설정 실패";
                } else {
                    message = "카메라 설정 실패: " + detail.trim();
                }
                state = STATE_FAILED;
            } finally {
                // The busy flag is released and RESULT_VERSION is bumped on every outcome, so
                // pollers see each finished job exactly once, under its own command.
                lastCommand = command;
                BUSY.set(false);
                RESULT_VERSION.incrementAndGet();
            }
        });
    }

    private static void requireConfigured() throws IOException {
        if (cameraAddress == null || cameraAddress.trim().isEmpty()) {
            throw new IOException("카메라 주소가 설정되지 않았습니다");
        }
    }

    private static void checkCancelled() throws IOException {
        if (CANCEL_REQUESTED.get()) {
            throw new IOException("카메라 설정이 취소되었습니다");
        }
    }

    /**
     * Every progress update is also a cancellation point. The value is clamped, e.g.
     * setProgress(7) with progressMax 1 stores 1.
     */
    private static void setProgress(int value) throws IOException {
        checkCancelled();
        progress = clamp(value, 0, Math.max(1, progressMax));
    }

    /**
     * A missing key or empty value returns an empty string without an error. A stored value that
     * cannot be parsed or decrypted, e.g. after the keystore key was regenerated, also returns an
     * empty string but sets the error text.
     */
    private static String loadCredential(Activity activity, String key) {
        if (activity == null) {
            credentialStorageError = "Android 보안 저장소를 열 수 없습니다";
            return "";
        }
        try {
            SharedPreferences preferences = activity.getSharedPreferences(
                    CREDENTIAL_PREFERENCES, Activity.MODE_PRIVATE);
            String encrypted = preferences.getString(key, "");
            if (encrypted == null || encrypted.isEmpty()) {
                return "";
            }
            return decryptCredential(encrypted);
        } catch (Exception failure) {
            credentialStorageError = credentialErrorMessage(failure);
            return "";
        }
    }

    /**
     * Returns the same message for every failure type.
     */
    private static String credentialErrorMessage(Exception failure) {
        return "카메라 인증 보안 저장소 오류";
    }

    private static String encryptCredential(String plainText)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // IV와 암호문을 ':'로 이어 저장한다.
        Cipher cipher = Cipher.getInstance(CREDENTIAL_CIPHER);
        // No IV is passed, so the provider generates a fresh random IV for each encryption, as
        // randomized encryption on the key requires; getIV reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateCredentialKey());
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // Standard Base64 never contains ':', so decryptCredential can split on the first colon;
        // GCM appends the authentication tag inside the ciphertext part.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private static String decryptCredential(String stored)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        int separator = stored.indexOf(':');
        // Rejects a value with no colon, an empty IV part (colon first) or an empty ciphertext
        // part (colon last), e.g. 'abc:' fails.
        if (separator <= 0 || separator >= stored.length() - 1) {
            throw new IOException("Invalid encrypted credential");
        }
        byte[] iv = Base64.decode(stored.substring(0, separator), Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(
                stored.substring(separator + 1), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CREDENTIAL_CIPHER);
        // The tag length must equal the 128 bits used for encryption; a wrong key or altered text
        // makes doFinal throw instead of returning wrong text.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateCredentialKey(),
                new GCMParameterSpec(CREDENTIAL_GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    private static javax.crypto.SecretKey getOrCreateCredentialKey()
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance(CREDENTIAL_KEY_STORE);
        // The Android keystore must be loaded with a null parameter before any lookup.
        keyStore.load(null);
        // The existing key is reused; a new key is generated only when the alias is missing or
        // holds no key, and values encrypted with the old key can then no longer be read.
        if (keyStore.containsAlias(CREDENTIAL_KEY_ALIAS)) {
            javax.crypto.SecretKey existing = (javax.crypto.SecretKey) keyStore.getKey(
                    CREDENTIAL_KEY_ALIAS, null);
            if (existing != null) {
                return existing;
            }
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, CREDENTIAL_KEY_STORE);
        // The key is limited to GCM without padding, matching CREDENTIAL_CIPHER, and its
        // randomized-encryption rule forbids a caller-supplied IV when encrypting.
        generator.init(new KeyGenParameterSpec.Builder(
                CREDENTIAL_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private static String normalizeAddress(String address) {
        String clean = address == null ? "" : address.trim();
        int scheme = clean.indexOf("://");
        if (scheme >= 0) {
            clean = clean.substring(scheme + 3);
        }
        // The path is cut before '@' is searched, so an '@' inside the path does not count as user
        // info.
        int path = clean.indexOf('/');
        if (path >= 0) {
            clean = clean.substring(0, path);
        }
        int userInfo = clean.lastIndexOf('@');
        if (userInfo >= 0) {
            clean = clean.substring(userInfo + 1);
        }
        return clean.trim();
    }

    /**
     * Pan and tilt are limited to kind 0; any other kind fails the job with this message.
     */
    private static void requirePanTiltCamera() throws IOException {
        if (cameraKind != 0) {
            throw new IOException("선택한 카메라는 좌우·상하 이동을 지원하지 않습니다");
        }
    }

    /**
     * The move command carries speed 30 plus the URL-encoded user and host, and the stop command
     * sent right after it ends the motion.
     */
    private static void sendPanTiltMove(String direction)
            throws IOException, URISyntaxException {
        URI uri = cameraUri();
        String user = queryValue(cameraUser);
        String host = queryValue(uri.getHost());
        String move = "type=ptz&move=" + direction
                + "&pspd=30&user=" + user + "&host=" + host;
        String stop = "type=ptz&move=stop&user=" + user + "&host=" + host;
        sendPtzCommands(move, stop);
    }

    /**
     * Opens one socket per call and sends the commands in order. Cancellation is checked before
     * each send, including before a trailing stop command.
     */
    private static void sendPtzCommands(String... commands) throws IOException {
        try (CameraWebSocket webSocket = openWebSocketForCameraControl()) {
            for (String command : commands) {
                checkCancelled();
                webSocket.sendText(command);
            }
        }
    }

    /**
     * Any IOException, not only an authorization failure, triggers the default-credential retry
     * when explicit credentials are set; otherwise the first failure is rethrown.
     */
    private static CameraWebSocket openWebSocketForCameraControl() throws IOException {
        try {
            return openWebSocket();
        } catch (IOException failure) {
            if (explicitCredentials) {
                return openWebSocketWithLegacyCredentials();
            }
            throw failure;
        }
    }

    /**
     * Probes CONTROL_PATH once without authorization. If the probe yields a digest challenge, each
     * password is tried with digest, otherwise with Basic. When the socket constructor throws
     * CameraAuthException, a challenge parsed from its responseHeader gets one more digest attempt
     * with the same password before the next password is tried.
     */
    private static CameraWebSocket openWebSocket() throws IOException {
        try {
            URI uri = cameraUri();
            String host = uri.getHost();
            // Port 80 is used when the address has none, since getPort then returns -1.
            int port = uri.getPort() > 0 ? uri.getPort() : 80;
            Exception lastFailure = null;
            String[] passwordCandidates = credentialPasswords();
            DigestChallenge probed = probeDigestChallenge(CONTROL_PATH);
            for (String password : passwordCandidates) {
                try {
                    String authorization = probed != null
                            ? buildDigestAuthorization(probed, password, "GET", CONTROL_PATH)
                            : basicAuthorization(password);
                    CameraWebSocket webSocket = new CameraWebSocket(
                            host, port, authorization);
                    // Remembers the password that worked, so later HTTP calls try it first.
                    activePassword = password;
                    return webSocket;
                } catch (CameraAuthException authFailure) {
                    DigestChallenge challenge = findDigestChallenge(authFailure.responseHeader);
                    if (challenge != null) {
                        try {
                            CameraWebSocket webSocket = new CameraWebSocket(
                                    host, port, buildDigestAuthorization(
                                    challenge, password, "GET", CONTROL_PATH));
                            activePassword = password;
                            return webSocket;
                        } catch (Exception digestFailure) {
                            lastFailure = digestFailure;
                            // A failed digest retry moves on to the next password without
                            // recording the auth failure itself.
                            continue;
                        }
                    }
                    lastFailure = authFailure;
                }
            }
            // Only an auth failure produces the credential hint; other errors are rethrown as they
            // are.
            if (lastFailure instanceof CameraAuthException) {
                throw new IOException(explicitCredentials
                        ? "카메라 인증 정보를 확인하세요"
                        : "카메라 종류 또는 인증 정보를 확인하세요");
            }
            if (lastFailure != null) {
                throw lastFailure;
            }
            throw new IOException("카메라 제어 연결 실패");
        } catch (Throwable failure) {
            // sneakyThrow rethrows the original exception unchanged, including checked types not
            // declared here such as URISyntaxException.
            throw sneakyThrow(failure);
        }
    }

    /**
     * Same flow as openWebSocket, but it always uses the default user and the kind's two built-in
     * passwords, and it leaves activePassword unchanged.
     */
    private static CameraWebSocket openWebSocketWithLegacyCredentials() {
        try {
            URI uri = cameraUri();
            String host = uri.getHost();
            int port = uri.getPort() > 0 ? uri.getPort() : 80;
            String preferred = preferredPassword();
            String[] passwordCandidates = { preferred, alternatePassword(preferred) };
            Exception lastFailure = null;
            DigestChallenge probed = probeDigestChallenge(CONTROL_PATH);
            for (String password : passwordCandidates) {
                try {
                    String authorization = probed != null
                            ? buildDigestAuthorization(
                                    probed, CAMERA_USER, password, "GET", CONTROL_PATH)
                            : basicAuthorization(CAMERA_USER, password);
                    return new CameraWebSocket(host, port, authorization);
                } catch (CameraAuthException authFailure) {
                    DigestChallenge challenge = findDigestChallenge(authFailure.responseHeader);
                    if (challenge != null) {
                        try {
                            return new CameraWebSocket(
                                    host, port, buildDigestAuthorization(
                                    challenge, CAMERA_USER, password, "GET", CONTROL_PATH));
                        } catch (Exception digestFailure) {
                            lastFailure = digestFailure;
                        }
                    } else {
                        lastFailure = authFailure;
                    }
                }
            }
            if (lastFailure instanceof CameraAuthException) {
                throw new IOException("카메라 종류 또는 인증 정보를 확인하세요");
            }
            if (lastFailure != null) {
                throw lastFailure;
            }
            throw new IOException("카메라 제어 연결 실패");
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Returns the first challenge, MD5 first, from a GET without authorization. An I/O error or a
     * reply without digest challenges returns null, which makes the callers use Basic
     * authorization.
     */
    private static DigestChallenge probeDigestChallenge(String pathAndQuery) {
        try {
            HttpResponse response = executeHttp(pathAndQuery, null);
            List<DigestChallenge> challenges = findDigestChallenges(response.headers);
            return challenges.isEmpty() ? null : challenges.get(0);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static URI cameraUri() throws IOException, URISyntaxException {
        URI uri = new URI("http://" + cameraAddress);
        if (uri.getHost() == null || uri.getHost().trim().isEmpty()) {
            throw new IOException("카메라 주소 형식이 올바르지 않습니다");
        }
        return uri;
    }

    /**
     * Explicit credentials give exactly one candidate. Otherwise the remembered built-in password
     * comes first and the other built-in one second, and any other value in activePassword is
     * replaced by the kind's preferred password.
     */
    private static String[] credentialPasswords() {
        if (explicitCredentials) {
            return new String[] { configuredPassword };
        }
        String preferred = activePassword;
        if (!CAMERA_PASSWORD_KIND_0.equals(preferred)
                && !CAMERA_PASSWORD_KIND_1.equals(preferred)) {
            preferred = preferredPassword();
        }
        return new String[] { preferred, alternatePassword(preferred) };
    }

    /**
     * Kind 1 prefers the second built-in password, and kind 0 prefers the first.
     */
    private static String preferredPassword() {
        return cameraKind == 1
                ? CAMERA_PASSWORD_KIND_1 : CAMERA_PASSWORD_KIND_0;
    }

    /**
     * Any input other than the first built-in password returns the first one.
     */
    private static String alternatePassword(String password) {
        return CAMERA_PASSWORD_KIND_0.equals(password)
                ? CAMERA_PASSWORD_KIND_1 : CAMERA_PASSWORD_KIND_0;
    }

    /**
     * Retries the whole request with the default user only after HTTP 401 with explicit
     * credentials; other status failures and all other errors propagate.
     */
    private static String httpGetForCameraControl(String pathAndQuery)
            throws IOException, NoSuchAlgorithmException {
        try {
            return httpGet(pathAndQuery);
        } catch (HttpStatusException failure) {
            if (explicitCredentials && failure.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return httpGetWithLegacyCredentials(pathAndQuery);
            }
            throw failure;
        }
    }

    /**
     * Mirrors httpGet with the default user and the kind's two built-in passwords, and leaves
     * activePassword unchanged.
     */
    private static String httpGetWithLegacyCredentials(String pathAndQuery)
            throws IOException, NoSuchAlgorithmException {
        checkCancelled();
        String[] passwordCandidates = {
                preferredPassword(), alternatePassword(preferredPassword())
        };
        // The first request has no authorization: a 2xx reply means the page needs no login.
        // Otherwise its WWW-Authenticate headers decide between digest and Basic for every
        // candidate.
        HttpResponse response = executeHttp(pathAndQuery, null);
        if (isHttpSuccess(response.statusCode)) {
            return response.body;
        }
        List<DigestChallenge> challenges = findDigestChallenges(response.headers);
        for (String password : passwordCandidates) {
            checkCancelled();
            if (!challenges.isEmpty()) {
                for (DigestChallenge challenge : challenges) {
                    response = executeHttp(pathAndQuery,
                            buildDigestAuthorization(challenge, CAMERA_USER, password,
                                    "GET", pathAndQuery));
                    if (isHttpSuccess(response.statusCode)) {
                        return response.body;
                    }
                }
            } else {
                response = executeHttp(pathAndQuery,
                        basicAuthorization(CAMERA_USER, password));
                if (isHttpSuccess(response.statusCode)) {
                    return response.body;
                }
            }
        }
        if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new HttpStatusException(response.statusCode,
                    "카메라 종류 또는 인증 정보를 확인하세요");
        }
        throw new HttpStatusException(response.statusCode, httpFailureMessage(response));
    }

    /**
     * Tries a GET without authorization first. Then, for each password, it tries every digest
     * challenge in MD5-first order, or Basic when no challenge was found. When all candidates
     * fail, the last reply decides the error: 401 gets a credential hint, and other codes include
     * a short excerpt of the body.
     */
    private static String httpGet(String pathAndQuery)
            throws IOException, NoSuchAlgorithmException {
        checkCancelled();
        String[] passwordCandidates = credentialPasswords();
        HttpResponse response = executeHttp(pathAndQuery, null);
        if (isHttpSuccess(response.statusCode)) {
            return response.body;
        }
        List<DigestChallenge> challenges = findDigestChallenges(response.headers);
        for (String password : passwordCandidates) {
            checkCancelled();
            if (!challenges.isEmpty()) {
                for (DigestChallenge challenge : challenges) {
                    response = executeHttp(pathAndQuery,
                            buildDigestAuthorization(challenge, password, "GET",
                                    pathAndQuery));
                    if (isHttpSuccess(response.statusCode)) {
                        // Remembers the password that worked, so the next request tries it first.
                        activePassword = password;
                        return response.body;
                    }
                }
            } else {
                response = executeHttp(pathAndQuery,
                        basicAuthorization(password));
                if (isHttpSuccess(response.statusCode)) {
                    activePassword = password;
                    return response.body;
                }
            }
        }
        // Only the status of the very last attempt is examined, e.g. a 403 after earlier 401s
        // reports 'HTTP 403'.
        if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new HttpStatusException(response.statusCode, explicitCredentials
                    ? "카메라 인증 정보를 확인하세요"
                    : "카메라 종류 또는 인증 정보를 확인하세요");
        }
        throw new HttpStatusException(response.statusCode, httpFailureMessage(response));
    }

    /**
     * AE settings use the digest-only path with the AE get page as probe; on 401 with explicit
     * credentials, the request is repeated with the default user and the built-in passwords.
     */
    private static String httpGetForAeSetting(String pathAndQuery)
            throws HttpStatusException {
        try {
            return httpGetForAeSetting(
                    pathAndQuery, cameraUser, credentialPasswords());
        } catch (HttpStatusException failure) {
            if (!explicitCredentials || failure.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw failure;
            }
            String preferred = preferredPassword();
            return httpGetForAeSetting(pathAndQuery, CAMERA_USER,
                    new String[] { preferred, alternatePassword(preferred) });
        }
    }

    /**
     * Same fallback as httpGetForAeSetting with a probe path chosen by the caller; used to read
     * and set day/night mode and to read the values for the preset.
     */
    private static String httpGetForDigestCameraSetting(
            String pathAndQuery, String probePath) throws HttpStatusException {
        try {
            return httpGetForDigestSetting(
                    pathAndQuery, probePath, cameraUser, credentialPasswords());
        } catch (HttpStatusException failure) {
            if (!explicitCredentials || failure.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw failure;
            }
            String preferred = preferredPassword();
            return httpGetForDigestSetting(pathAndQuery, probePath, CAMERA_USER,
                    new String[] { preferred, alternatePassword(preferred) });
        }
    }

    /**
     * Null becomes an empty parameter; form encoding in UTF-8 turns a space into '+', e.g. 'a b'
     * becomes 'a+b'.
     */
    private static String queryValue(String value) {
        return URLEncoder.encode(
                value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Fixes the probe to the AE get page.
     */
    private static String httpGetForAeSetting(
            String pathAndQuery, String user, String[] passwordCandidates)
            throws HttpStatusException {
        return httpGetForDigestSetting(pathAndQuery,
                "/setup/video/image.php?group=ae&app=get", user, passwordCandidates);
    }

    /**
     * The probe reply chooses the route. A 2xx reply or one without a digest challenge hands the
     * real request to httpGetForCameraControl, which can also use Basic. Otherwise each password
     * is tried against each challenge, using digest only, on the real path.
     */
    private static String httpGetForDigestSetting(
            String pathAndQuery, String probePath, String user,
            String[] passwordCandidates) throws HttpStatusException {
        try {
            checkCancelled();
            // 인증 없이 먼저 조회해 다이제스트 챌린지를 얻는다.
            HttpResponse response = executeAeHttp(probePath, null);
            if (isHttpSuccess(response.statusCode)) {
                // A successful probe does not complete the request: the target path is still sent,
                // now through the general request path.
                return httpGetForCameraControl(pathAndQuery);
            }
            List<DigestChallenge> challenges = findDigestChallenges(response.headers);
            if (challenges.isEmpty()) {
                return httpGetForCameraControl(pathAndQuery);
            }

            for (String password : passwordCandidates) {
                checkCancelled();
                for (DigestChallenge challenge : challenges) {
                    response = executeAeHttp(pathAndQuery,
                            buildDigestAuthorization(challenge, user, password,
                                    "GET", pathAndQuery));
                    if (isHttpSuccess(response.statusCode)) {
                        activePassword = password;
                        return response.body;
                    }
                }
            }
            // The status of the last attempt decides the error text.
            if (response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpStatusException(response.statusCode, explicitCredentials
                        ? "카메라 인증 정보를 확인하세요"
                        : "카메라 종류 또는 인증 정보를 확인하세요");
            }
            throw new HttpStatusException(response.statusCode, httpFailureMessage(response));
        } catch (Throwable failure) {
            // Checked exceptions from the general path, such as NoSuchAlgorithmException, leave
            // here unchanged even though the throws clause names only HttpStatusException.
            throw sneakyThrow(failure);
        }
    }

    private static HttpResponse executeAeHttp(String pathAndQuery, String authorization)
            throws IOException {
        URL url = new URL("http://" + cameraAddress + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(4000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Connection", "close");
        if (authorization != null && !authorization.isEmpty()) {
            connection.setRequestProperty("Authorization", authorization);
        }
        try {
            int responseCode = connection.getResponseCode();
            // Status 400 and above carry the body in the error stream, which can be null; readText
            // turns null into an empty string.
            InputStream raw = responseCode >= 200 && responseCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(responseCode, readText(raw), connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only 2xx counts as success.
     */
    private static boolean isHttpSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Sends a single GET with a 3 s connect timeout and a 4 s read timeout; the Authorization
     * header is left out when null or empty, which the unauthenticated first requests rely on.
     */
    private static HttpResponse executeHttp(String pathAndQuery, String authorization)
            throws IOException {
        URL url = new URL("http://" + cameraAddress + pathAndQuery);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(4000);
        connection.setUseCaches(false);
        if (authorization != null && !authorization.isEmpty()) {
            connection.setRequestProperty("Authorization", authorization);
        }
        connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded;charset=UTF-8");
        try {
            int responseCode = connection.getResponseCode();
            InputStream raw = responseCode >= 200 && responseCode < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(responseCode, readText(raw), connection.getHeaderFields());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Camera success is judged from the body, which must contain 'res=200' in any letter case; an
     * HTTP 2xx status alone is not enough.
     */
    private static void expectCameraSuccess(String response) throws IOException {
        if (response == null || !response.toLowerCase(Locale.ROOT).contains("res=200")) {
            throw new IOException("카메라 응답이 정상 완료가 아닙니다");
        }
    }

    /**
     * Up to three attempts, 100 ms apart. Any exception counts as a failed attempt, but the
     * checkCancelled at the top of the loop ends the retries once a cancel is seen, and the last
     * failure is then rethrown.
     */
    private static void requestFocusCalibration() {
        try {
            Exception lastFailure = null;
            for (int attempt = 0; attempt < 3; attempt++) {
                checkCancelled();
                try {
                    httpGetForCameraControl("/setup/video/image.php?group=af&app=set&focus_origin=1");
                    return;
                } catch (Exception failure) {
                    lastFailure = failure;
                    if (attempt < 2) {
                        Thread.sleep(100L);
                    }
                }
            }
            if (lastFailure != null) {
                throw lastFailure;
            }
            throw new IOException("카메라 초점 교정 요청 실패");
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * Same retry pattern as focus calibration, with the restart page.
     */
    private static void requestCameraReboot() {
        try {
            Exception lastFailure = null;
            for (int attempt = 0; attempt < 3; attempt++) {
                checkCancelled();
                try {
                    httpGetForCameraControl("/setup/system/restart.php?app=set");
                    return;
                } catch (Exception failure) {
                    lastFailure = failure;
                    if (attempt < 2) {
                        Thread.sleep(100L);
                    }
                }
            }
            if (lastFailure != null) {
                throw lastFailure;
            }
            throw new IOException("카메라 재시작 요청 실패");
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    /**
     * When the read fails, zoomValue keeps its previous value, which can then be older than the
     * camera's real position.
     */
    private static void refreshZoomValueIfAvailable() {
        try {
            zoomValue = queryZoomInternal();
        } catch (Exception ignored) {
            // 위치 확인 실패는 무시한다.
        }
    }

    private static void refreshPanValueIfAvailable() {
        try {
            panValue = queryPanInternal();
        } catch (Exception ignored) {
            // 위치 확인 실패는 무시한다.
        }
    }

    /**
     * Both kind branches read the same status page.
     */
    private static int queryZoomInternal() throws IOException, NoSuchAlgorithmException {
        return cameraKind == 0 ? queryZoomKind0Internal() : queryZoomKind1Internal();
    }

    private static int queryZoomKind0Internal()
            throws IOException, NoSuchAlgorithmException {
        return queryZoomFromStatusPage();
    }

    private static int queryZoomKind1Internal()
            throws IOException, NoSuchAlgorithmException {
        return queryZoomFromStatusPage();
    }

    private static int queryZoomFromStatusPage()
            throws IOException, NoSuchAlgorithmException {
        // Uses the general request path, so explicit credentials fall back to the defaults on 401,
        // and the reply must contain res=200.
        String response = httpGetForCameraControl("/js/ptz_check.php?app=get");
        expectCameraSuccess(response);
        return parseZoomValue(response);
    }

    /**
     * Reads pan_pos from the PTZ control page; the int cast truncates toward zero, e.g. 44.9 gives
     * 44 and -44.9 gives -44.
     */
    private static int queryPanInternal() throws IOException, NoSuchAlgorithmException {
        String response = httpGetForCameraControl("/cgi-bin/ptz/control.php?position=get");
        expectCameraSuccess(response);
        Matcher matcher = PAN_PATTERN.matcher(response);
        if (!matcher.find()) {
            throw new IOException("카메라 좌우 위치를 읽을 수 없습니다");
        }
        try {
            double panPosition = Double.parseDouble(matcher.group(1));
            return (int) panPosition;
        } catch (NumberFormatException ignored) {
            throw new IOException("카메라 좌우 위치 형식이 올바르지 않습니다");
        }
    }

    /**
     * Rewrites preset 0, named HOME, at the current position together with the camera's current
     * shutter, gain, day/night and DWDR values. Each of the four reads is a separate request, and
     * a failed read or a value that is not a plain token falls back to the value from the setup
     * file.
     */
    private static void savePanTiltHomeInternal() throws IOException {
        Map<String, String> values = readSetupFile();
        String shutter = queryCameraValueOrDefault(
                "/setup/video/image.php?group=ae&app=get",
                "exposure_max_shutter", values.get("S_Image_Max_S"));
        String gain = queryCameraValueOrDefault(
                "/setup/video/image.php?group=ae&app=get",
                "exposure_max_gain", values.get("S_Image_Max_G"));
        String dwdr = queryCameraValueOrDefault(
                "/setup/video/image.php?group=wdr&app=get",
                "dwdr_mode", values.get("S_Image_Dwdr"));
        String dayNight = queryCameraValueOrDefault(
                "/setup/video/image.php?group=dnn&app=get",
                "dnn_mode", values.get("S_Image_Mode"));
        String response = httpGetForPresetSetting(
                "/setup/ptz/preset.php?app=set&method=edit&preset_id=0"
                        + "&preset_name=HOME&preset_position=1&preset_ae_mode=auto"
                        + "&preset_shutter=" + queryValue(shutter)
                        + "&preset_gain=" + queryValue(gain)
                        + "&preset_dnn_mode=" + queryValue(dayNight)
                        + "&preset_dwdr_mode=" + queryValue(dwdr));
        expectCameraSuccess(response);
    }

    /**
     * The probe and the request use the same page. The reply must contain res=200 and the key must
     * hold a plain token; otherwise the default, or an empty string for a null default, is
     * returned.
     */
    private static String queryCameraValueOrDefault(
            String pathAndQuery, String key, String defaultValue) throws IOException {
        try {
            String response = httpGetForDigestCameraSetting(pathAndQuery, pathAndQuery);
            expectCameraSuccess(response);
            String value = queryResponseValue(response, key);
            if (value != null && isSafeSetupValue(value)) {
                return value;
            }
        } catch (Exception ignored) {
            // Swallowing every error would also swallow a cancel, so this call rethrows it.
            checkCancelled();
        }
        return defaultValue == null ? "" : defaultValue;
    }

    /**
     * Uses the first match only and clamps it to 0..1000, e.g. 'zoom=1200' gives 1000 and
     * 'zoom=-5' gives 0; a digit run too long for int also gives 0.
     */
    private static int parseZoomValue(String response) throws IOException {
        Matcher matcher = ZOOM_PATTERN.matcher(response);
        if (!matcher.find()) {
            throw new IOException("카메라 줌 값을 읽을 수 없습니다");
        }
        return clamp(parseInt(matcher.group(1), 0), 0, 1000);
    }

    /**
     * Stores 0 for day and 1 for night; any other reported mode fails the job before the
     * assignment, so appliedDayNightMode keeps its old value.
     */
    public static void queryDayNightMode() {
        submit("queryDayNightMode", 1, () -> {
            appliedDayNightMode = queryDayNightModeInternal();
            setProgress(1);
            return appliedDayNightMode == 0
                    ? "카메라 DAY 모드 확인 완료"
                    : "카메라 NIGHT 모드 확인 완료";
        });
    }

    /**
     * The probe and the request use the same page; 'day' and 'night' are matched in any letter
     * case.
     */
    private static int queryDayNightModeInternal() throws IOException {
        String response = httpGetForDigestCameraSetting(
                "/setup/video/image.php?group=dnn&app=get",
                "/setup/video/image.php?group=dnn&app=get");
        expectCameraSuccess(response);
        String mode = queryResponseValue(response, "dnn_mode");
        if ("day".equalsIgnoreCase(mode)) {
            return 0;
        }
        if ("night".equalsIgnoreCase(mode)) {
            return 1;
        }
        throw new IOException("카메라 DAY/NIGHT 상태를 읽을 수 없습니다");
    }

    /**
     * Reads the current mode first and returns without writing when it already matches. After the
     * set request, a dnn_mode in the reply must match the requested mode, but a reply without
     * dnn_mode is accepted.
     */
    private static void setDayNightModeInternal(String mode) throws IOException {
        String response = httpGetForDigestCameraSetting(
                "/setup/video/image.php?group=dnn&app=get",
                "/setup/video/image.php?group=dnn&app=get");
        expectCameraSuccess(response);
        // queryResponseValue never returns null, so a missing key simply fails the comparison and
        // the mode is written.
        if (mode.equalsIgnoreCase(queryResponseValue(response, "dnn_mode"))) {
            return;
        }

        response = httpGetForDigestCameraSetting(
                "/setup/video/image.php?group=dnn&app=set&dnn_mode="
                        + queryValue(mode),
                "/setup/video/image.php?group=dnn&app=get");
        expectCameraSuccess(response);
        String setMode = queryResponseValue(response, "dnn_mode");
        if (!setMode.isEmpty() && !mode.equalsIgnoreCase(setMode)) {
            throw new IOException("카메라 DAY/NIGHT 모드 확인에 실패했습니다");
        }
    }

    /**
     * Uses the general request path and requires res=200 in the reply.
     */
    private static void setLedStateInternal(boolean enabled)
            throws IOException, NoSuchAlgorithmException {
        // 조명 ON은 NO, OFF는 NC로 설정한다.
        String alarmOutType = enabled ? "NO" : "NC";
        expectCameraSuccess(httpGetForCameraControl(
                "/setup/event/action/alarmout.php?app=set&alarm_out_1_type=" + alarmOutType));
    }

    /**
     * Null, blank, decimal text such as '1.5', or digits that overflow int all give defaultValue.
     */
    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Expects min <= max, e.g. clamp(5, 0, 2) is 2 and clamp(-1, 0, 2) is 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reverse of the setStream mapping, ignoring letter case; any other resolution reports index
     * 1.
     */
    private static int streamIndex(String resolution) {
        if ("1600x1200".equalsIgnoreCase(resolution)) {
            return 0;
        }
        if ("2560x1920".equalsIgnoreCase(resolution)) {
            return 2;
        }
        return 1;
    }

    /**
     * Exact string match, so '720.0' maps to 1.
     */
    private static int shutterIndex(String shutter) {
        if ("1500".equals(shutter)) {
            return 0;
        }
        if ("720".equals(shutter)) {
            return 2;
        }
        return 1;
    }

    /**
     * Accepts both integer and one-decimal spellings; '3', '3.0' and any other value give 1.
     */
    private static int gainIndex(String gain) {
        if ("2.0".equals(gain) || "2".equals(gain)) {
            return 0;
        }
        if ("4.0".equals(gain) || "4".equals(gain)) {
            return 2;
        }
        if ("5.0".equals(gain) || "5".equals(gain)) {
            return 3;
        }
        return 1;
    }

    /**
     * Parses INI-style text; a missing file returns the defaults. Only lines in the setup section
     * are read, and a value replaces a default only when its key is already present and the value
     * passes isSafeSetupValue. Example: 'ST_Frame_1 = 25' sets 25, while 'ST_Frame_1=25 fps' is
     * ignored because of the space.
     */
    private static Map<String, String> readSetupFile() throws IOException {
        Map<String, String> values = defaultSetupValues();
        File file = new File(getCameraSetupFilePath());
        if (!file.isFile()) {
            return values;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String raw;
            boolean inSection = false;
            while ((raw = reader.readLine()) != null) {
                // Removes a byte-order mark so the first header still matches.
                String line = raw.replace("\uFEFF", "").trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // Any other header ends the section; if the section appears twice, both parts
                    // are read and later values win.
                    inSection = SETUP_SECTION.equalsIgnoreCase(line.substring(1, line.length() - 1).trim());
                    continue;
                }
                if (!inSection) {
                    continue;
                }
                int separator = line.indexOf('=');
                // A line without '=', or one that starts with '=', is skipped.
                if (separator <= 0) {
                    continue;
                }
                String key = line.substring(0, separator).trim();
                String value = line.substring(separator + 1).trim();
                // Unknown keys are ignored, so the map never holds keys beyond the defaults.
                if (values.containsKey(key) && isSafeSetupValue(value)) {
                    values.put(key, value);
                }
            }
        }
        return values;
    }

    /**
     * LinkedHashMap keeps insertion order; the keys listed here are the only ones readSetupFile
     * accepts.
     */
    private static Map<String, String> defaultSetupValues() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("ST_Size_1", "1920x1440");
        values.put("ST_Frame_1", "20");
        values.put("ST_Gop_1", "20");
        values.put("ST_Bit_1", "8000");
        values.put("ST_Size_2", "480x360");
        values.put("ST_Frame_2", "20");
        values.put("ST_Qt_2", "70");
        values.put("ST_Size_3", "480x360");
        values.put("ST_Frame_3", "20");
        values.put("ST_Qt_3", "70");
        values.put("S_Image_Sharp", "7");
        values.put("S_Image_Mode", "auto");
        values.put("S_Image_Dss", "1");
        values.put("S_Image_Ct", "1");
        values.put("S_Image_Max_S", "1000");
        values.put("S_Image_Max_G", "4.0");
        values.put("S_Image_Defog", "on");
        values.put("S_Image_Def_Level", "2");
        values.put("S_Image_Dwdr", "on");
        values.put("S_Image_Dwdr_Level", "1");
        values.put("S_Image_Blc_Mode", "off");
        values.put("S_Image_Blc_Level", "1");
        values.put("S_Image_Hlc_Mode", "on");
        values.put("S_Image_Hlc_Level", "2");
        values.put("S_Image_Nr2d_Mode", "off");
        values.put("S_Image_Nr2d_Level", "3");
        values.put("S_Image_Nr3d_Mode", "on");
        values.put("S_Image_Nr3d_Level", "3");
        return values;
    }

    /**
     * Allows only ASCII letters, digits, dot, underscore and hyphen, e.g. '1920x1440' and '4.0'
     * pass while 'auto mode' fails.
     */
    private static boolean isSafeSetupValue(String value) {
        return value != null && !value.isEmpty() && value.matches("[A-Za-z0-9._-]+");
    }

    /**
     * Finds key= at the start of the trimmed reply or after '&', CR or LF, ignoring case, and
     * returns the trimmed text up to the next of those characters. For example,
     * 'res=200&dnn_mode=night' with key dnn_mode gives 'night'. The prefix rule keeps 'xdnn_mode'
     * from matching, and a missing key gives an empty string, never null.
     */
    private static String queryResponseValue(String response, String key) {
        if (response == null || key == null || key.isEmpty()) {
            return "";
        }
        Pattern pattern = Pattern.compile(
                "(?:^|[&\\r\\n])" + Pattern.quote(key) + "=([^&\\r\\n]*)",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(response.trim());
        if (!matcher.find()) {
            return "";
        }
        return matcher.group(1).trim();
    }

    /**
     * Uses the configured user, which is the default user when no explicit credentials are set.
     */
    private static String basicAuthorization(String password) {
        return basicAuthorization(cameraUser, password);
    }

    /**
     * Encodes user:password as UTF-8 and then as Base64 without line breaks.
     */
    private static String basicAuthorization(String user, String password) {
        String raw = user + ":" + password;
        return "Basic " + Base64.encodeToString(
                raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Header names are compared ignoring case, and the null key that HttpURLConnection uses for
     * the status line is skipped.
     */
    private static List<DigestChallenge> findDigestChallenges(
            Map<String, List<String>> headers) {
        List<DigestChallenge> challenges = new ArrayList<>();
        if (headers == null) {
            return challenges;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !"WWW-Authenticate".equalsIgnoreCase(entry.getKey())
                    || entry.getValue() == null) {
                continue;
            }
            for (String header : entry.getValue()) {
                addDigestChallenges(challenges, header);
            }
        }
        // The result lists MD5 challenges first and keeps the original order within each group.
        return preferMd5Challenges(challenges);
    }

    /**
     * Parses raw header text, such as a CameraAuthException's responseHeader, one header per CRLF
     * or LF line, and returns the first challenge after MD5-first ordering, or null.
     */
    private static DigestChallenge findDigestChallenge(String responseHeader) {
        if (responseHeader == null || responseHeader.isEmpty()) {
            return null;
        }
        List<DigestChallenge> challenges = new ArrayList<>();
        String[] lines = responseHeader.split("\\r?\\n");
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            if (!"WWW-Authenticate".equalsIgnoreCase(key)) {
                continue;
            }
            addDigestChallenges(challenges, line.substring(colon + 1).trim());
        }
        challenges = preferMd5Challenges(challenges);
        return challenges.isEmpty() ? null : challenges.get(0);
    }

    /**
     * One header may hold several challenges, e.g. 'Digest realm="a", nonce="1", Digest realm="a",
     * nonce="2", algorithm=SHA-256'. The text is cut at each 'Digest ' start, trailing commas are
     * removed, and each part is parsed separately. A challenge with the same realm, nonce and
     * algorithm as an earlier one is dropped.
     */
    private static void addDigestChallenges(
            List<DigestChallenge> challenges, String headerValue) {
        if (headerValue == null || headerValue.trim().isEmpty()) {
            return;
        }
        Matcher matcher = Pattern.compile("(?i)Digest\\s+").matcher(headerValue);
        List<Integer> starts = new ArrayList<>();
        while (matcher.find()) {
            starts.add(matcher.start());
        }
        for (int index = 0; index < starts.size(); index++) {
            int end = index + 1 < starts.size()
                    ? starts.get(index + 1) : headerValue.length();
            String value = headerValue.substring(starts.get(index), end).trim();
            while (value.endsWith(",")) {
                value = value.substring(0, value.length() - 1).trim();
            }
            DigestChallenge challenge = parseDigestChallenge(value);
            if (challenge != null && !containsDigestChallenge(challenges, challenge)) {
                challenges.add(challenge);
            }
        }
    }

    /**
     * The algorithm is compared ignoring case; realm and nonce must match exactly.
     */
    private static boolean containsDigestChallenge(
            List<DigestChallenge> challenges, DigestChallenge candidate) {
        for (DigestChallenge existing : challenges) {
            if (existing.realm.equals(candidate.realm)
                    && existing.nonce.equals(candidate.nonce)
                    && existing.algorithm.equalsIgnoreCase(candidate.algorithm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stable split into MD5 and non-MD5 challenges, not a sort.
     */
    private static List<DigestChallenge> preferMd5Challenges(
            List<DigestChallenge> challenges) {
        List<DigestChallenge> preferred = new ArrayList<>();
        for (DigestChallenge challenge : challenges) {
            if ("MD5".equalsIgnoreCase(challenge.algorithm)) {
                preferred.add(challenge);
            }
        }
        for (DigestChallenge challenge : challenges) {
            if (!"MD5".equalsIgnoreCase(challenge.algorithm)) {
                preferred.add(challenge);
            }
        }
        return preferred;
    }

    /**
     * Needs the 'digest ' prefix and both realm and nonce, otherwise null is returned. Parameter
     * names are lower-cased, a later duplicate parameter overwrites an earlier one, and a missing
     * algorithm defaults to MD5.
     */
    private static DigestChallenge parseDigestChallenge(String value) {
        if (value == null || !value.trim().toLowerCase(Locale.ROOT).startsWith("digest ")) {
            return null;
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        // Skips the seven characters of 'Digest '.
        Matcher matcher = DIGEST_PARAMETER_PATTERN.matcher(value.trim().substring(7));
        while (matcher.find()) {
            String quoted = matcher.group(2);
            String unquoted = matcher.group(3);
            String parameterValue = quoted != null ? quoted : unquoted;
            parameters.put(matcher.group(1).toLowerCase(Locale.ROOT),
                    parameterValue == null ? "" : parameterValue);
        }
        String realm = parameters.get("realm");
        String nonce = parameters.get("nonce");
        if (realm == null || nonce == null) {
            return null;
        }
        String algorithm = parameters.get("algorithm");
        if (algorithm == null || algorithm.isEmpty()) {
            algorithm = "MD5";
        }
        return new DigestChallenge(realm, nonce, algorithm,
                parameters.get("qop"), parameters.get("opaque"));
    }

    private static String buildDigestAuthorization(DigestChallenge challenge,
                                                   String password, String method, String uri)
            throws NoSuchAlgorithmException {
        return buildDigestAuthorization(
                challenge, cameraUser, password, method, uri);
    }

    /**
     * Computes HA1 = H(user:realm:password) and HA2 = H(method:uri). The response is
     * H(HA1:nonce:HA2), or H(HA1:nonce:00000001:cnonce:auth:HA2) when qop is present. Only MD5 and
     * SHA-256 are used; any other algorithm is hashed and announced as MD5.
     */
    private static String buildDigestAuthorization(DigestChallenge challenge,
                                                   String user, String password, String method,
                                                   String uri) throws NoSuchAlgorithmException {
        String algorithm = challenge.algorithm;
        if (!"MD5".equalsIgnoreCase(algorithm) && !"SHA-256".equalsIgnoreCase(algorithm)) {
            algorithm = "MD5";
        }
        // A fresh cnonce is made for each header. Any non-empty qop, e.g. 'auth,auth-int', is
        // hashed and sent as auth with nc fixed at 00000001.
        String cnonce = randomHex(16);
        String qop = challenge.qop == null ? "" : challenge.qop;
        if (qop.contains(",")) {
            qop = "auth";
        }
        String ha1 = hashHex(algorithm, user + ":"
                + challenge.realm + ":" + password);
        String ha2 = hashHex(algorithm, method + ":" + uri);
        String response;
        if (qop.isEmpty()) {
            response = hashHex(algorithm, ha1 + ":" + challenge.nonce + ":" + ha2);
        } else {
            response = hashHex(algorithm, ha1 + ":" + challenge.nonce + ":00000001:"
                    + cnonce + ":auth:" + ha2);
        }

        StringBuilder authorization = new StringBuilder();
        authorization.append("Digest username=\"").append(user).append("\"");
        authorization.append(", realm=\"").append(challenge.realm).append("\"");
        authorization.append(", nonce=\"").append(challenge.nonce).append("\"");
        authorization.append(", uri=\"").append(uri).append("\"");
        authorization.append(", response=\"").append(response).append("\"");
        // algorithm is sent unquoted, while realm, nonce, uri, response, cnonce and opaque are
        // quoted.
        authorization.append(", algorithm=").append(algorithm);
        if (!qop.isEmpty()) {
            authorization.append(", qop=auth, nc=00000001, cnonce=\"")
                    .append(cnonce).append("\"");
        }
        if (challenge.opaque != null && !challenge.opaque.isEmpty()) {
            authorization.append(", opaque=\"").append(challenge.opaque).append("\"");
        }
        return authorization.toString();
    }

    /**
     * The input is encoded as ISO-8859-1, so a character outside Latin-1 in the user or password
     * becomes '?' before hashing. The output is lowercase hex, e.g. 32 characters for MD5 and 64
     * for SHA-256.
     */
    private static String hashHex(String algorithm, String value)
            throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] result = digest.digest(value.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder(result.length * 2);
        for (byte item : result) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    /**
     * count random bytes give 2*count hex characters, so randomHex(16) yields 32.
     */
    private static String randomHex(int count) {
        byte[] random = new byte[count];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder(count * 2);
        for (byte item : random) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    /**
     * Each byte becomes one char, as in ISO-8859-1. matched counts how much of the CR LF CR LF
     * sequence has been seen; on a mismatch it restarts at 1 if the byte was CR, so '\r\r\n\r\n'
     * still ends the header correctly.
     */
    static String readHttpHeader(InputStream input) throws IOException {
        // 빈 줄(CRLFCRLF)이 나오거나 8192자에 이를 때까지 헤더를 읽는다.
        BufferedInputStream buffered = new BufferedInputStream(input);
        StringBuilder header = new StringBuilder();
        int matched = 0;
        while (header.length() < 8192) {
            int read = buffered.read();
            if (read < 0) {
                break;
            }
            header.append((char) read);
            // Even counts expect CR and odd counts expect LF.
            int expected = matched % 2 == 0 ? '\r' : '\n';
            if (read == expected) {
                matched++;
                if (matched == 4) {
                    break;
                }
            } else {
                matched = read == '\r' ? 1 : 0;
            }
        }
        return header.toString();
    }

    /**
     * A null stream (no error body) gives an empty string; otherwise the text is decoded as UTF-8
     * and the stream is closed.
     */
    private static String readText(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            char[] buffer = new char[2048];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                if (read > 0) {
                    text.append(buffer, 0, read);
                }
            }
        }
        return text.toString();
    }

    /**
     * Collapses whitespace to single spaces. An HTML body is dropped and any other body is cut to
     * 160 characters, e.g. a 300-character text reply gives 'HTTP 500: ' plus its first 160
     * characters, and an empty body gives just 'HTTP 500'.
     */
    private static String httpFailureMessage(HttpResponse response) {
        String body = response.body == null
                ? "" : response.body.replaceAll("\\s+", " ").trim();
        if (body.startsWith("<") || body.length() > 160) {
            body = body.startsWith("<") ? "" : body.substring(0, 160);
        }
        if (body.isEmpty()) {
            return "HTTP " + response.statusCode;
        }
        return "HTTP " + response.statusCode + ": " + body;
    }

    /**
     * Probes the preset get page. Like the other digest setters, it repeats the request with the
     * default user on 401 when explicit credentials are set.
     */
    private static String httpGetForPresetSetting(String pathAndQuery)
            throws HttpStatusException {
        try {
            return httpGetForDigestSetting(pathAndQuery,
                    "/setup/ptz/preset.php?app=get", cameraUser, credentialPasswords());
        } catch (HttpStatusException failure) {
            if (!explicitCredentials || failure.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw failure;
            }
            String preferred = preferredPassword();
            return httpGetForDigestSetting(pathAndQuery,
                    "/setup/ptz/preset.php?app=get", CAMERA_USER,
                    new String[] { preferred, alternatePassword(preferred) });
        }
    }

    // 검사 예외를 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call sites T is inferred as an unchecked type, so the original exception, checked
        // or not, propagates unchanged. The declared RuntimeException is never returned; it only
        // lets callers write 'throw sneakyThrow(...)'.
        throw (T) thrown;
    }

}
