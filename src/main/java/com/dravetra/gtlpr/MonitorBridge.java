/*
 * Captures the host activity's main SurfaceView with PixelCopy, paints TextureView and
 * RegionEditView layers on top, and turns the frames into saved PNGs, a key=value status file and,
 * while the companion agent asks for it, JPEG frames or changed-region patches posted to the agent
 * over loopback HTTP. Permission-protected broadcasts drive one-shot and continuous capture and
 * inject remote touches, swipes, edit keys and text into the activity, queueing what no view
 * accepts for later polling. All state is static, and most calls do nothing until initialize has
 * stored the activity and application context. A capture runs in stages: the main thread requests
 * it, the PixelCopy callback thread or the main thread handles the result, the single IO thread
 * saves or uploads, and the main thread schedules the next one. CAPTURE_PENDING keeps a single
 * capture in flight across these stages.
 */
package com.dravetra.gtlpr;

import app.daynight.RegionEditView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MonitorBridge {
    /**
     * Actions the command receiver is registered for; a sender must hold
     * PERMISSION_MONITOR_COMMAND for the broadcast to be delivered.
     */
    public static final String ACTION_CAPTURE_ONCE =
        "com.dravetra.gtlpr.monitor.CAPTURE_ONCE";
    public static final String ACTION_START_5FPS =
        "com.dravetra.gtlpr.monitor.START_5FPS";
    public static final String ACTION_STOP_5FPS =
        "com.dravetra.gtlpr.monitor.STOP_5FPS";
    public static final String ACTION_WRITE_STATUS =
        "com.dravetra.gtlpr.monitor.WRITE_STATUS";
    public static final String ACTION_REMOTE_TOUCH =
        "com.dravetra.gtlpr.monitor.REMOTE_TOUCH";
    public static final String ACTION_REMOTE_KEY =
        "com.dravetra.gtlpr.monitor.REMOTE_KEY";
    public static final String ACTION_REMOTE_TEXT =
        "com.dravetra.gtlpr.monitor.REMOTE_TEXT";
    public static final String ACTION_SIGNBOARD_STATUS =
        "com.dravetra.gtlpr.monitor.SIGNBOARD_STATUS";

    private static final String TAG = "GTLPR-Monitor";
    /**
     * Package of the companion agent; each outgoing broadcast is addressed to it with setPackage,
     * and isAgentInstalled checks it before sending.
     */
    private static final String AGENT_PACKAGE = "com.dravetra.lprremoteagent";
    /** The signature permission that senders of the monitor actions must hold. */
    private static final String PERMISSION_MONITOR_COMMAND =
        "com.dravetra.gtlpr.permission.MONITOR_COMMAND";
    /**
     * Actions sent to the agent; each of these intents also carries this app's package name under
     * EXTRA_RESPONSE_PACKAGE.
     */
    private static final String ACTION_HIDE_SIGNBOARD =
        "com.dravetra.lprremoteagent.HIDE_SIGNBOARD";
    private static final String ACTION_SET_SIGNBOARD =
        "com.dravetra.lprremoteagent.SET_SIGNBOARD";
    private static final String ACTION_SIGNBOARD_MESSAGE =
        "com.dravetra.lprremoteagent.SIGNBOARD_MESSAGE";
    private static final String ACTION_LPR_HEARTBEAT =
        "com.dravetra.lprremoteagent.LPR_HEARTBEAT";
    private static final String ACTION_QUERY_SIGNBOARD =
        "com.dravetra.lprremoteagent.QUERY_SIGNBOARD";
    private static final String EXTRA_RESPONSE_PACKAGE = "responsePackage";
    private static final String EXTRA_ENABLED = "enabled";
    private static final String EXTRA_LINE1 = "line1";
    private static final String EXTRA_LINE2 = "line2";
    private static final String EXTRA_COLOR1 = "color1";
    private static final String EXTRA_COLOR2 = "color2";
    private static final String EXTRA_TIME_KIND = "timeKind";
    private static final String EXTRA_EVENT_KIND = "eventKind";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_REMOTE_CLIENTS = "remoteClients";
    private static final String EXTRA_HIGH_SPEED_CLIENTS = "highSpeedClients";

    private static final String EXTRA_USER_CHANGE = "userChange";
    private static final String EXTRA_LPR_CAPTURE_REQUESTED =
        "lprCaptureRequested";
    private static final String EXTRA_AGENT_PORT = "agentPort";
    private static final String EXTRA_FRAME_TRANSFER_MODE =
        "frameTransferMode";
    /**
     * Touch, key and text extras are read by handleRemoteTouchIntent, handleRemoteKeyIntent and
     * handleRemoteTextIntent; touch coordinates are normalized to the 0..1 range.
     */
    private static final String EXTRA_TOUCH_TYPE = "touchType";
    private static final String EXTRA_TOUCH_SESSION = "touchSession";
    private static final String EXTRA_TOUCH_X = "touchX";
    private static final String EXTRA_TOUCH_Y = "touchY";
    private static final String EXTRA_TOUCH_X1 = "touchX1";
    private static final String EXTRA_TOUCH_Y1 = "touchY1";
    private static final String EXTRA_TOUCH_X2 = "touchX2";
    private static final String EXTRA_TOUCH_Y2 = "touchY2";
    private static final String EXTRA_TOUCH_DURATION = "touchDuration";
    private static final String EXTRA_KEY_NAME = "keyName";
    private static final String EXTRA_KEY_SHIFT = "keyShift";
    private static final String EXTRA_TEXT_VALUE = "textValue";
    /**
     * Values kept in signboardStatus; PENDING is set each time a command is sent and becomes ERROR
     * if it is still PENDING after SIGNBOARD_RESPONSE_TIMEOUT_MS.
     */
    static final int SIGNBOARD_STATUS_UNKNOWN = 0;
    static final int SIGNBOARD_STATUS_DISABLED = 1;
    private static final int SIGNBOARD_STATUS_ENABLED = 2;
    private static final int SIGNBOARD_STATUS_ERROR = 4;
    private static final int SIGNBOARD_STATUS_PENDING = 5;
    private static final long SIGNBOARD_RESPONSE_TIMEOUT_MS = 3000L;
    static final long LPR_HEARTBEAT_INTERVAL_MS = 3000L;
    /**
     * Starting value of signboardAgentPort, which forms the loopback URL that frames are posted
     * to.
     */
    static final int DEFAULT_AGENT_PORT = 18080;
    /**
     * Size in bytes of the patch packet header written by encodeRemotePatch; a packet must also be
     * longer than this to be treated as a patch.
     */
    private static final int REMOTE_PATCH_HEADER_SIZE = 20;
    /**
     * In auto mode, a changed box covering at least this share of the frame is sent as a full
     * JPEG; for 1280x720 the limit is 921600 * 0.42 = 387072 pixels, so a 640x640 box (409600)
     * goes as a full frame.
     */
    private static final float REMOTE_AUTO_FULL_AREA_RATIO = 0.42f;

    /**
     * Target gap between the starts of two continuous captures; scheduleNextCapture subtracts the
     * time the last capture took, which caps the loop at ten starts per second.
     */
    private static final long FRAME_INTERVAL_MS = 100L;
    /**
     * The status file is rewritten on every 25th successful capture, besides errors and saved
     * frames.
     */
    private static final int STATUS_FRAME_INTERVAL = 25;

    private static final int REMOTE_TARGET_FPS = 10;
    /**
     * JPEG quality used by encodeRemoteJpeg for both full frames and patches.
     */
    private static final int REMOTE_JPEG_QUALITY = 58;
    /**
     * In changed and auto modes, a full frame is still sent once this much time has passed since
     * the last one.
     */
    private static final long REMOTE_FULL_FRAME_INTERVAL_MS = 3000L;
    /**
     * Frames are split into 64-pixel tiles for change detection, and each tile hash samples every
     * fourth pixel in both directions, 16 x 16 = 256 samples for a full tile.
     */
    private static final int REMOTE_TILE_SIZE = 64;
    private static final int REMOTE_TILE_SAMPLE_STEP = 4;
    private static final String FRAME_TRANSFER_MODE_FULL = "full";
    private static final String FRAME_TRANSFER_MODE_CHANGED = "changed";
    private static final String FRAME_TRANSFER_MODE_AUTO = "auto";
    /**
     * Short loopback timeouts bound how long an upload can hold CAPTURE_PENDING, since the next
     * capture is scheduled only once the upload ends.
     */
    private static final int AGENT_CONNECT_TIMEOUT_MS = 500;
    private static final int AGENT_READ_TIMEOUT_MS = 500;

    /**
     * Guards the capture counters, captureBitmap allocation, receiver registration and the status
     * text built from them.
     */
    private static final Object STATE_LOCK = new Object();
    static final Handler MAIN_HANDLER =
        new Handler(Looper.getMainLooper());
    /**
     * Set by requestCaptureOnMain and cleared only after the result is handled and, while
     * streaming, after the upload finishes, so captureBitmap is never written by a new copy while
     * it is being read.
     */
    private static final AtomicBoolean CAPTURE_PENDING = new AtomicBoolean(false);
    /**
     * One IO thread runs status writes, PNG saves and frame uploads in the order they are
     * submitted.
     */
    private static final ExecutorService IO_EXECUTOR =
        Executors.newSingleThreadExecutor(new MonitorIoThreadFactory());
    private static final ThreadFactory IO_THREAD_FACTORY =
        new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "GTLPR-Monitor-IO");
                thread.setPriority(Thread.NORM_PRIORITY + 1);
                thread.setDaemon(true);
                return thread;
            }
        };

    /**
     * Held weakly so the static bridge does not keep a destroyed activity reachable.
     */
    private static WeakReference<Activity> activityReference = new WeakReference<>(null);
    static Context applicationContext;
    /**
     * PixelCopy results arrive on this display-priority handler thread; ensureCallbackThreadLocked
     * recreates it if it has died.
     */
    private static HandlerThread callbackThread;
    private static Handler callbackHandler;
    /**
     * Reused destination of every PixelCopy; ensureCaptureBitmap replaces it only when the surface
     * size changes, and the compositing, save copy and uploads all read this one bitmap.
     */
    private static Bitmap captureBitmap;
    private static BroadcastReceiver commandReceiver;
    private static boolean receiverRegistered;
    /**
     * Read from the main, callback and IO threads; when set, each handled capture schedules the
     * next one.
     */
    private static volatile boolean continuousCapture;
    /**
     * Set by stopFiveFps while a capture is still in flight, so handleCaptureResult saves that
     * last frame and then clears the flag.
     */
    private static volatile boolean saveStoppedFrame;

    private static int captureWidth;
    private static int captureHeight;
    private static int lastPixelCopyResult = -1;
    private static long testStartedMs;
    private static long requestCount;
    private static long successCount;
    private static long errorCount;
    private static long totalCaptureMs;
    private static long maximumCaptureMs;
    private static volatile String captureSourceName = "not selected";
    private static volatile String latestOutputPath = "";
    private static volatile String latestStatus = "not initialized";
    /**
     * Read by updateSignboardRemoteCapture and buildStatusLocked; the shown code clears the client
     * counts and capture request when the signboard is disabled or hidden, and the upload thread
     * reads signboardAgentPort and frameTransferMode.
     */
    static volatile int signboardStatus = SIGNBOARD_STATUS_UNKNOWN;
    static volatile int signboardRemoteClients;
    static volatile int signboardHighSpeedClients;
    static volatile boolean signboardLprCaptureRequested;
    static volatile int signboardAgentPort = DEFAULT_AGENT_PORT;
    static volatile boolean signboardUserDisabled;
    static volatile String frameTransferMode = FRAME_TRANSFER_MODE_AUTO;
    /**
     * Bumped by every sendSignboardCommand, so a timeout task from an earlier command cannot mark
     * a later one as failed.
     */
    private static volatile long signboardCommandVersion;
    /**
     * True only when updateSignboardRemoteCapture itself turned continuous capture on, so ending
     * streaming stops only a loop it started.
     */
    private static volatile boolean signboardOwnsContinuousCapture;
    private static volatile boolean signboardRemoteStreaming;

    /**
     * Pixel copy and per-tile hashes of the last frame examined by buildRemoteFramePacket, sized
     * by ensureRemoteDiffBuffers to the current bitmap.
     */
    private static int[] remoteFramePixels;
    private static long[] remoteTileHashes;
    private static int remoteDiffWidth;
    private static int remoteDiffHeight;
    private static int remoteTileColumns;
    private static int remoteTileRows;
    private static long remoteLastFullFrameAt;
    /**
     * Forces the next packet to be a full JPEG; set when buffers are resized and when streaming
     * starts.
     */
    private static boolean remoteFullFrameRequired = true;
    /**
     * State of the one remote gesture that may be active; remoteTouchSession is the id the sender
     * uses for moves, ends and cancels.
     */
    private static String remoteTouchSession = "";
    static boolean remoteTouchActive;
    static long remoteTouchDownTime;
    static float remoteTouchX;
    static float remoteTouchY;
    /**
     * Decided once at touch-down; while true, dispatchRemoteMotion sends events to
     * RtspPlayerBridge instead of the surface.
     */
    private static boolean remoteTouchTargetsRoi;
    static ValueAnimator remoteSwipeAnimator;
    /**
     * Bumped by every cancel, so a delayed tap release or a running swipe from an earlier gesture
     * stops acting.
     */
    static long remoteTouchGeneration;
    /**
     * Remote copy of the focused EditText's selection, with a snapshot of its text; if the text no
     * longer matches the snapshot, the remote selection is dropped.
     */
    private static WeakReference<EditText> remoteEditReference =
        new WeakReference<>(null);
    private static int remoteSelectionStart = -1;
    private static int remoteSelectionEnd = -1;
    /**
     * Bumped on every selection update or reset; each delayed reapplication carries the value it
     * was posted with and gives up once it differs.
     */
    private static long remoteEditSelectionGeneration;
    private static String remoteEditTextSnapshot = "";
    /**
     * Commands no view consumed, "K|" plus a key name or "T|" plus text, kept to at most 256
     * entries and taken off by pollRemoteMemoCommand.
     */
    private static final ArrayDeque<String> remoteMemoCommands =
        new ArrayDeque<>();

    private MonitorBridge() { }

    /**
     * A null activity only records a failed status. The application context is stored first inside
     * the lock because the receiver registration and the output directory both use it.
     */
    public static void initialize(Activity activity) {
        if (activity == null) {
            latestStatus = "initialize failed: activity is null";
            return;
        }

        synchronized (STATE_LOCK) {
            activityReference = new WeakReference<>(activity);
            // A new activity invalidates any remote selection and queued commands from the
            // previous one.
            resetRemoteEditSelection();
            clearRemoteMemoCommands();
            applicationContext = activity.getApplicationContext();
            ensureCallbackThreadLocked();
            registerCommandReceiverLocked();
            ensureOutputDirectoryLocked();
            latestStatus = "ready: " + getOutputDirectory();
        }

        // Removing before posting keeps a repeated initialize from running two heartbeat chains.
        MAIN_HANDLER.removeCallbacks(LPR_HEARTBEAT_TASK);
        MAIN_HANDLER.post(LPR_HEARTBEAT_TASK);
        writeStatusAsync("initialized");
    }

    /**
     * Sends display text to the agent without touching signboardStatus; null lines become empty
     * strings, and false means the agent is missing or the broadcast threw.
     */
    public static boolean sendSignboardMessage(String line1, String line2, int color1,
            int color2, int timeKind, int eventKind) {
        Context context = applicationContext;
        if (context == null || !isAgentInstalled(context)) {
            return false;
        }
        Intent intent = new Intent(ACTION_SIGNBOARD_MESSAGE);
        intent.setPackage(AGENT_PACKAGE);
        intent.putExtra(EXTRA_RESPONSE_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_LINE1, line1 == null ? "" : line1);
        intent.putExtra(EXTRA_LINE2, line2 == null ? "" : line2);
        intent.putExtra(EXTRA_COLOR1, color1);
        intent.putExtra(EXTRA_COLOR2, color2);
        intent.putExtra(EXTRA_TIME_KIND, timeKind);
        intent.putExtra(EXTRA_EVENT_KIND, eventKind);
        try {
            context.sendBroadcast(intent);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * When disabling, the local client counts and capture request are cleared before the
     * broadcast, so remote streaming stops at once instead of waiting for the agent. Enabling
     * changes nothing locally until the agent answers. Sending marks the status PENDING.
     */
    public static boolean setSignboardEnabled(boolean enabled) {
        Context context = applicationContext;
        if (context == null || !isAgentInstalled(context)) {
            signboardStatus = SIGNBOARD_STATUS_ERROR;
            return false;
        }
        if (!enabled) {
            signboardStatus = SIGNBOARD_STATUS_DISABLED;
            signboardRemoteClients = 0;
            signboardHighSpeedClients = 0;
            signboardLprCaptureRequested = false;
            updateSignboardRemoteCapture();
        }
        Intent intent = new Intent(ACTION_SET_SIGNBOARD);
        intent.setPackage(AGENT_PACKAGE);
        intent.putExtra(EXTRA_ENABLED, enabled);
        intent.putExtra(EXTRA_RESPONSE_PACKAGE, context.getPackageName());
        return sendSignboardCommand(context, intent);
    }

    /**
     * Clears the streaming inputs the same way as disabling and then asks the agent to hide its
     * overlay; nothing is cleared when the agent is not installed.
     */
    public static boolean hideSignboardOverlay() {
        Context context = applicationContext;
        if (context == null || !isAgentInstalled(context)) {
            return false;
        }
        signboardStatus = SIGNBOARD_STATUS_DISABLED;
        signboardRemoteClients = 0;
        signboardHighSpeedClients = 0;
        signboardLprCaptureRequested = false;
        updateSignboardRemoteCapture();
        Intent intent = new Intent(ACTION_HIDE_SIGNBOARD);
        intent.setPackage(AGENT_PACKAGE);
        intent.putExtra(EXTRA_RESPONSE_PACKAGE, context.getPackageName());
        return sendSignboardCommand(context, intent);
    }

    /**
     * Asks the agent for its current state; the status becomes PENDING until something changes it,
     * or ERROR after the timeout.
     */
    public static void requestSignboardStatus() {
        Context context = applicationContext;
        if (context == null || !isAgentInstalled(context)) {
            signboardStatus = SIGNBOARD_STATUS_ERROR;
            return;
        }
        Intent intent = new Intent(ACTION_QUERY_SIGNBOARD);
        intent.setPackage(AGENT_PACKAGE);
        intent.putExtra(EXTRA_RESPONSE_PACKAGE, context.getPackageName());
        sendSignboardCommand(context, intent);
    }

    public static int getSignboardStatus() {
        return signboardStatus;
    }

    /**
     * Returns true once per set flag and clears it, so a caller sees each user-disable signal a
     * single time.
     */
    public static boolean consumeSignboardUserDisabled() {
        if (!signboardUserDisabled) return false;
        signboardUserDisabled = false;
        return true;
    }

    /**
     * Version and PENDING are set before the broadcast, and the timer fires only for its own
     * version. Example: command 5 is sent, then command 6 within 3000 ms; command 5's timer sees
     * version 6 and does nothing, and command 6's timer turns the status into ERROR only if it is
     * still PENDING.
     */
    private static boolean sendSignboardCommand(Context context, Intent intent) {
        final long version = signboardCommandVersion + 1L;
        signboardCommandVersion = version;
        signboardStatus = SIGNBOARD_STATUS_PENDING;
        try {
            context.sendBroadcast(intent);
            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (signboardCommandVersion == version
                            && signboardStatus == SIGNBOARD_STATUS_PENDING) {
                        signboardStatus = SIGNBOARD_STATUS_ERROR;
                    }
                }
            }, SIGNBOARD_RESPONSE_TIMEOUT_MS);
            return true;
        } catch (RuntimeException exception) {
            signboardStatus = SIGNBOARD_STATUS_ERROR;
            return false;
        }
    }

    /**
     * Looks up the agent's application info; a NameNotFoundException means not installed.
     */
    private static boolean isAgentInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo(AGENT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /**
     * The overlay is hidden first, while the receiver and context still exist. The flags are
     * cleared before the pending main-thread work is dropped, so a capture callback already under
     * way stops the loop instead of rescheduling it. applicationContext and the callback thread
     * are kept.
     */
    public static void shutdown() {
        hideSignboardOverlay();
        continuousCapture = false;
        saveStoppedFrame = false;
        signboardRemoteStreaming = false;
        signboardOwnsContinuousCapture = false;
        signboardRemoteClients = 0;
        signboardHighSpeedClients = 0;
        signboardLprCaptureRequested = false;
        // An empty session cancels any active gesture, sending ACTION_CANCEL to the surface if one
        // was down.
        cancelRemoteTouchOnMain("");
        resetRemoteEditSelection();
        clearRemoteMemoCommands();
        // Drops every task queued on the shared main handler, including the capture loop, the
        // heartbeat, signboard timeouts and delayed selection or tap tasks.
        MAIN_HANDLER.removeCallbacksAndMessages(null);

        synchronized (STATE_LOCK) {
            if (receiverRegistered && applicationContext != null
                    && commandReceiver != null) {
                try {
                    applicationContext.unregisterReceiver(commandReceiver);
                } catch (Exception exception) {
                    // The receiver is already unregistered.
                }
            }
            receiverRegistered = false;
            commandReceiver = null;
            activityReference.clear();
            latestStatus = "shutdown";
        }
        writeStatusAsync("shutdown");
    }

    /**
     * Resets the counters so effective_fps is measured from this start. Removing the queued
     * NEXT_CAPTURE_RUNNABLE before posting the first request keeps a second capture loop from
     * starting alongside a running one.
     */
    public static boolean startFiveFps() {
        if (!isCaptureSupported()) {
            writeStatusAsync("5fps unsupported");
            return false;
        }
        synchronized (STATE_LOCK) {
            resetStatisticsLocked();
            continuousCapture = true;
            saveStoppedFrame = false;
            latestStatus = "5fps starting";
        }
        MAIN_HANDLER.removeCallbacks(NEXT_CAPTURE_RUNNABLE);
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                requestCaptureOnMain("fivefps-start", true);
            }
        });
        writeStatusAsync("5fps starting");
        return true;
    }

    /**
     * If a capture is in flight, saveStoppedFrame stays set and that frame is saved when it
     * completes. Otherwise the flag is cleared and a new forced-save capture is posted, so one
     * final frame is saved either way.
     */
    public static void stopFiveFps() {
        continuousCapture = false;
        saveStoppedFrame = true;
        MAIN_HANDLER.removeCallbacks(NEXT_CAPTURE_RUNNABLE);
        if (!CAPTURE_PENDING.get()) {
            saveStoppedFrame = false;
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    requestCaptureOnMain("fivefps-stop", true);
                }
            });
        }
        writeStatusAsync("5fps stop requested");
    }

    /**
     * Posts a capture whose frame is saved; it is skipped like any other request if a capture is
     * still pending.
     */
    public static boolean captureOnce() {
        if (!isCaptureSupported()) {
            writeStatusAsync("capture unsupported");
            return false;
        }
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                requestCaptureOnMain("once", true);
            }
        });
        return true;
    }

    public static String getStatus() {
        return latestStatus;
    }

    public static String getOutputDirectory() {
        synchronized (STATE_LOCK) {
            File directory = getOutputDirectoryLocked();
            return directory == null ? "" : directory.getAbsolutePath();
        }
    }

    public static int getRemoteSelectionStart() {
        return remoteSelectionStart;
    }

    public static int getRemoteSelectionEnd() {
        return remoteSelectionEnd;
    }

    public static long getRemoteSelectionVersion() {
        return remoteEditSelectionGeneration;
    }

    /**
     * Returns an empty string when nothing is queued. Every command not starting with "T|" is
     * passed, without its two-character prefix, to logRemoteMemoApplied along with the current
     * remote selection.
     */
    public static String pollRemoteMemoCommand() {
        synchronized (remoteMemoCommands) {
            String command = remoteMemoCommands.pollFirst();
            if (command != null && !command.startsWith("T|")) {
                logRemoteMemoApplied(command.substring(2),
                    remoteSelectionStart, remoteSelectionEnd);
            }
            return command == null ? "" : command;
        }
    }

    public static void logRemoteMemoApplied(
        String source, int selectionStart, int selectionEnd) {
    }

    /**
     * Returns null before initialize. The app's external pictures directory is used, falling back
     * to the internal files directory when external storage gives null.
     */
    private static File getOutputDirectoryLocked() {
        if (applicationContext == null) return null;
        File parent = applicationContext.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES);
        if (parent == null) {
            parent = applicationContext.getFilesDir();
        }
        return new File(parent, "monitor-test");
    }

    /**
     * The mkdirs result is not checked here; saveBitmapAsync and writeStatusFile check and create
     * the directory again before writing.
     */
    private static void ensureOutputDirectoryLocked() {
        File directory = getOutputDirectoryLocked();
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Reuses a live thread and handler; otherwise starts a new display-priority thread for
     * PixelCopy callbacks.
     */
    private static void ensureCallbackThreadLocked() {
        if (callbackThread != null && callbackThread.isAlive()
                && callbackHandler != null) {
            return;
        }
        callbackThread = new HandlerThread(
            "GTLPR-Monitor-PixelCopy",
            Process.THREAD_PRIORITY_DISPLAY);
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());
    }

    /**
     * Registers once per registration cycle. The receiver requires PERMISSION_MONITOR_COMMAND from
     * senders; from API 33 the overload with an export flag is used, and RECEIVER_EXPORTED lets
     * other apps holding the permission reach it.
     */
    private static void registerCommandReceiverLocked() {
        if (receiverRegistered || applicationContext == null) return;
        commandReceiver = new MonitorCommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CAPTURE_ONCE);
        filter.addAction(ACTION_START_5FPS);
        filter.addAction(ACTION_STOP_5FPS);
        filter.addAction(ACTION_WRITE_STATUS);
        filter.addAction(ACTION_REMOTE_TOUCH);
        filter.addAction(ACTION_REMOTE_KEY);
        filter.addAction(ACTION_REMOTE_TEXT);
        filter.addAction(ACTION_SIGNBOARD_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(commandReceiver, filter,
                PERMISSION_MONITOR_COMMAND, null, Context.RECEIVER_EXPORTED);
        } else {
            applicationContext.registerReceiver(commandReceiver, filter,
                PERMISSION_MONITOR_COMMAND, null);
        }
        receiverRegistered = true;
    }

    /**
     * Writes the reason into latestStatus as a side effect. PixelCopy from a SurfaceView needs API
     * 24, and a missing or finishing activity has nothing to copy.
     */
    private static boolean isCaptureSupported() {
        Activity activity = activityReference.get();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            latestStatus = "PixelCopy(SurfaceView) requires Android 7.0 or newer";
            return false;
        }
        if (activity == null || activity.isFinishing()) {
            latestStatus = "capture unavailable: activity is not active";
            return false;
        }
        return true;
    }

    /**
     * Runs on the main thread and starts one PixelCopy of the capture surface into captureBitmap.
     * The callback hands the result to handleCaptureResult, which either uploads or schedules the
     * next capture; every early-exit path clears CAPTURE_PENDING so the loop cannot stall.
     */
    private static void requestCaptureOnMain(
        final String reason, final boolean forceSave) {
        if (!isCaptureSupported()) {
            writeStatusAsync("capture unavailable");
            return;
        }
        // Only one copy may be in flight. In continuous mode the request is retried after 50 ms
        // rather than letting the loop end.
        if (!CAPTURE_PENDING.compareAndSet(false, true)) {
            latestStatus = "capture skipped: previous request is pending";
            if (continuousCapture) {
                MAIN_HANDLER.removeCallbacks(NEXT_CAPTURE_RUNNABLE);
                MAIN_HANDLER.postDelayed(NEXT_CAPTURE_RUNNABLE, 50L);
            }
            return;
        }

        Activity activity = activityReference.get();
        Window window = activity == null ? null : activity.getWindow();
        // peekDecorView returns null rather than creating a decor view that does not exist yet.
        final View decorView = window == null ? null : window.peekDecorView();
        final SurfaceView surfaceView = findCaptureSurface(decorView);
        if (window == null || decorView == null || surfaceView == null
                || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            CAPTURE_PENDING.set(false);
            recordImmediateError("FMX FormView surface is not ready");
            // scheduleNextCapture(0) waits the full 100 ms, since a zero start time counts as no
            // elapsed time.
            scheduleNextCapture(0L);
            return;
        }

        captureSourceName = surfaceView.getClass().getName();
        // Must run before PixelCopy.request because the destination bitmap has to match the
        // surface size.
        ensureCaptureBitmap(surfaceView.getWidth(), surfaceView.getHeight());
        if (captureBitmap == null) {
            CAPTURE_PENDING.set(false);
            recordImmediateError("bitmap allocation failed");
            scheduleNextCapture(0L);
            return;
        }

        final long startedMs = SystemClock.elapsedRealtime();
        synchronized (STATE_LOCK) {
            requestCount = requestCount + 1L;
        }
        try {
            // Successful copies composite the native layers on the main thread;
            // failures are handled directly on the callback thread.
            PixelCopy.request(
                surfaceView,
                captureBitmap,
                new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int result) {
                        if (result == PixelCopy.SUCCESS) {
                            MAIN_HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    // View positions and drawing are read here, on the main
                                    // thread, after the copy has filled captureBitmap.
                                    compositeNativeLayers(decorView, surfaceView);
                                    handleCaptureResult(reason,
                                        forceSave, result, startedMs);
                                }
                            });
                        } else {
                            handleCaptureResult(reason, forceSave,
                                result, startedMs);
                        }
                    }
                },
                callbackHandler);
        } catch (Exception exception) {
            CAPTURE_PENDING.set(false);
            recordImmediateError("PixelCopy exception: "
                + exception.getClass().getSimpleName()
                + ": " + exception.getMessage());
            // Here the elapsed time since startedMs is subtracted, so the retry delay is under 100
            // ms.
            scheduleNextCapture(startedMs);
        }
    }

    /**
     * Runs on the main thread after a successful copy and on the callback thread after a failure.
     * The counters and status change under STATE_LOCK, and a saved frame is a copy taken under the
     * lock so the next capture cannot overwrite it.
     */
    private static void handleCaptureResult(String reason, boolean forceSave,
            int result, long startedMs) {
        long durationMs = Math.max(0L,
            SystemClock.elapsedRealtime() - startedMs);
        Bitmap bitmapToSave = null;
        // A frame is saved on a forced request, or for the first result after stopFiveFps while
        // saveStoppedFrame is set.
        boolean shouldSave = forceSave
            || (saveStoppedFrame && !continuousCapture);
        synchronized (STATE_LOCK) {
            lastPixelCopyResult = result;
            if (result == PixelCopy.SUCCESS) {
                successCount = successCount + 1L;
                totalCaptureMs += durationMs;
                maximumCaptureMs = Math.max(maximumCaptureMs, durationMs);
                if (shouldSave && captureBitmap != null) {
                    bitmapToSave = captureBitmap.copy(
                        Bitmap.Config.ARGB_8888, false);
                }
                latestStatus = buildStatusLocked("capture success");
            } else {
                errorCount = errorCount + 1L;
                latestStatus = buildStatusLocked("PixelCopy result=" + result);
            }
            if (saveStoppedFrame && !continuousCapture) {
                saveStoppedFrame = false;
            }
        }
        if (bitmapToSave != null) {
            saveBitmapAsync(bitmapToSave, reason);
        }
        // Example: status is written at the 25th, 50th and 75th success, on any failure, and
        // whenever a frame is saved.
        if (successCount % STATUS_FRAME_INTERVAL == 0L
                || result != PixelCopy.SUCCESS || shouldSave) {
            writeStatusAsync("capture callback");
        }
        // While streaming, CAPTURE_PENDING stays set until the upload finishes, and the upload
        // schedules the next capture itself.
        if (result == PixelCopy.SUCCESS && signboardRemoteStreaming
                && captureBitmap != null && !captureBitmap.isRecycled()) {
            sendCurrentFrameToAgentAsync(startedMs);
        } else {
            CAPTURE_PENDING.set(false);
            scheduleNextCapture(startedMs);
        }
    }

    /**
     * Example: a capture started at 1000 ms and handled at 1030 ms is followed after 70 ms; one
     * that took 150 ms is followed at once. When continuous capture is off, it only writes a
     * stopped status.
     */
    private static void scheduleNextCapture(long startedMs) {
        if (!continuousCapture) {
            writeStatusAsync("capture stopped");
            return;
        }
        long now = startedMs <= 0L ? 0L : SystemClock.elapsedRealtime();
        long elapsed = startedMs <= 0L ? 0L : now - startedMs;
        long delay = Math.max(0L, FRAME_INTERVAL_MS - elapsed);
        MAIN_HANDLER.removeCallbacks(NEXT_CAPTURE_RUNNABLE);
        MAIN_HANDLER.postDelayed(NEXT_CAPTURE_RUNNABLE, delay);
    }

    /**
     * A single shared instance, so removeCallbacks can cancel the next scheduled capture; loop
     * captures are not force-saved.
     */
    private static final Runnable NEXT_CAPTURE_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            if (continuousCapture) {
                requestCaptureOnMain("remote-10fps", false);
            }
        }
    };

    /**
     * initialize removes any queued copy of this task before posting it.
     */
    private static final Runnable LPR_HEARTBEAT_TASK = new MonitorHeartbeatTask();

    /**
     * Sends a heartbeat and reposts itself every LPR_HEARTBEAT_INTERVAL_MS while
     * applicationContext is set.
     */
    private static final Runnable LPR_HEARTBEAT_RUNNABLE = new Runnable() {
        @Override
        public void run() {
            if (applicationContext == null) return;
            sendLprHeartbeat();
            MAIN_HANDLER.postDelayed(this, LPR_HEARTBEAT_INTERVAL_MS);
        }
    };

    /**
     * Skipped when the agent is missing; a failing broadcast is ignored so the heartbeat chain
     * goes on.
     */
    static void sendLprHeartbeat() {
        Context context = applicationContext;
        if (context == null || !isAgentInstalled(context)) return;
        try {
            Intent intent = new Intent(ACTION_LPR_HEARTBEAT);
            intent.setPackage(AGENT_PACKAGE);
            intent.putExtra(EXTRA_RESPONSE_PACKAGE, context.getPackageName());
            context.sendBroadcast(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Patch packets begin with the four bytes L P R P, while full frames are plain JPEG data, so
     * this choice sets the Content-Type of the upload.
     */
    private static boolean isRemotePatchPacket(byte[] frame) {
        return frame != null && frame.length > REMOTE_PATCH_HEADER_SIZE
            && frame[0] == 'L' && frame[1] == 'P'
            && frame[2] == 'R' && frame[3] == 'P';
    }

    /**
     * Runs on the IO thread while CAPTURE_PENDING holds off new captures. It builds a packet,
     * posts it to the agent's loopback port and reads the response code to finish the exchange.
     * Every exception is ignored, and the finally block clears the pending flag and reschedules on
     * the main thread, also when no packet was built.
     */
    private static void sendCurrentFrameToAgentAsync(final long startedMs) {
        IO_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    byte[] frame = buildRemoteFramePacket();
                    if (frame == null) return;
                    connection = (HttpURLConnection) new URL(
                        "http://127.0.0.1:" + signboardAgentPort
                            + "/lpr-app-frame")
                        .openConnection();
                    connection.setConnectTimeout(AGENT_CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(AGENT_READ_TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type",
                        isRemotePatchPacket(frame)
                            ? "application/octet-stream" : "image/jpeg");
                    connection.setFixedLengthStreamingMode(frame.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(frame);
                    }
                    connection.getResponseCode();
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                    CAPTURE_PENDING.set(false);
                    MAIN_HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            scheduleNextCapture(startedMs);
                        }
                    });
                }
            }
        });
    }

    /**
     * Full mode always sends a JPEG. Changed and auto modes hash each tile against the previous
     * frame and send either a full JPEG, a patch covering the changed bounding box, or null when
     * nothing changed. If the diff buffers cannot be allocated, a full JPEG is sent.
     */
    private static byte[] buildRemoteFramePacket() {
        if (captureBitmap == null || captureBitmap.isRecycled()) return null;
        String transferMode = normalizeFrameTransferMode(frameTransferMode);
        if (FRAME_TRANSFER_MODE_FULL.equals(transferMode)) {
            return encodeRemoteJpeg(captureBitmap);
        }
        int width = captureBitmap.getWidth();
        int height = captureBitmap.getHeight();
        ensureRemoteDiffBuffers(width, height);
        if (remoteFramePixels == null || remoteTileHashes == null) {
            return encodeRemoteJpeg(captureBitmap);
        }
        captureBitmap.getPixels(remoteFramePixels, 0, width, 0, 0,
            width, height);
        long now = SystemClock.elapsedRealtime();
        // A full frame is due when one was requested, none has been sent yet, or 3000 ms have
        // passed since the last one.
        boolean sendFullFrame = remoteFullFrameRequired
            || remoteLastFullFrameAt <= 0L
            || now - remoteLastFullFrameAt >= REMOTE_FULL_FRAME_INTERVAL_MS;
        // The box starts empty, with minimums at the far edge and maximums at zero, so the first
        // changed tile sets all four bounds.
        int minimumX = width;
        int minimumY = height;
        int maximumX = 0;
        int maximumY = 0;
        boolean changed = false;
        // Hashes are stored for every tile even when a full frame is sent, so the next frame is
        // compared against this one.
        for (int tileRow = 0; tileRow < remoteTileRows; tileRow = tileRow + 1) {
            int top = tileRow * REMOTE_TILE_SIZE;
            int bottom = Math.min(height, top + REMOTE_TILE_SIZE);
            for (int tileColumn = 0; tileColumn < remoteTileColumns;
                    tileColumn = tileColumn + 1) {
                int left = tileColumn * REMOTE_TILE_SIZE;
                int right = Math.min(width, left + REMOTE_TILE_SIZE);
                int tileIndex = tileRow * remoteTileColumns + tileColumn;
                long hash = calculateRemoteTileHash(
                    width, left, top, right, bottom);
                if (!sendFullFrame && remoteTileHashes[tileIndex] != hash) {
                    changed = true;
                    minimumX = Math.min(minimumX, left);
                    minimumY = Math.min(minimumY, top);
                    maximumX = Math.max(maximumX, right);
                    maximumY = Math.max(maximumY, bottom);
                }
                remoteTileHashes[tileIndex] = hash;
            }
        }
        if (sendFullFrame) {
            remoteFullFrameRequired = false;
            remoteLastFullFrameAt = now;
            return encodeRemoteJpeg(captureBitmap);
        }
        // Null means nothing is posted; the upload path still reschedules the next capture.
        if (!changed) return null;
        // Example: changed tiles at x 64..128, y 0..64 and x 192..256, y 128..192 give a 192x192
        // patch at (64, 0), including the unchanged tiles between them.
        int patchWidth = maximumX - minimumX;
        int patchHeight = maximumY - minimumY;
        boolean automatic = FRAME_TRANSFER_MODE_AUTO.equals(transferMode);
        // Only auto mode switches to a full frame for a large box, and it also restarts the
        // periodic full-frame timer; changed mode always sends the patch.
        if (automatic && (long) patchWidth * patchHeight
                >= (long) ((long) width * height * REMOTE_AUTO_FULL_AREA_RATIO)) {
            remoteLastFullFrameAt = now;
            return encodeRemoteJpeg(captureBitmap);
        }
        return encodeRemotePatch(captureBitmap, width, height, minimumX,
            minimumY, patchWidth, patchHeight);
    }

    /**
     * Mixes the tile's sampled pixels with an xor-then-multiply hash, starting at the tile's
     * top-left corner and stepping four pixels in x and y, then mixes in the bottom-right pixel. A
     * change confined to unsampled pixels leaves the hash the same.
     */
    private static long calculateRemoteTileHash(int imageWidth, int left,
            int top, int right, int bottom) {
        long hash = 0xCBF29CE484222325L;
        for (int y = top; y < bottom; y = y + REMOTE_TILE_SAMPLE_STEP) {
            int row = y * imageWidth;
            for (int x = left; x < right; x = x + REMOTE_TILE_SAMPLE_STEP) {
                hash ^= remoteFramePixels[row + x] & 0xFFFFFFFFL;
                hash *= 0x100000001B3L;
            }
        }
        hash ^= remoteFramePixels[(bottom - 1) * imageWidth + right - 1]
            & 0xFFFFFFFFL;
        // The multiplication is applied before the xor, and the tile's width and height, packed
        // into the high and low halves, make edge tiles of different sizes hash differently.
        return ((long) (right - left) << 32 | (bottom - top))
            ^ hash * 0x100000001B3L;
    }

    /**
     * Packet layout: bytes 0..3 are L P R P, byte 4 is 1, byte 5 is 0, then big-endian 16-bit
     * header size, frame width and height, patch x and y, and patch width and height at offsets 6
     * to 18, followed by the patch JPEG.
     */
    private static byte[] encodeRemotePatch(Bitmap source, int frameWidth,
            int frameHeight, int x, int y, int width, int height) {
        Bitmap patch = null;
        try {
            patch = Bitmap.createBitmap(source, x, y, width, height);
            byte[] jpeg = encodeRemoteJpeg(patch);
            if (jpeg == null) return null;
            byte[] packet = new byte[REMOTE_PATCH_HEADER_SIZE + jpeg.length];
            packet[0] = 'L';
            packet[1] = 'P';
            packet[2] = 'R';
            packet[3] = 'P';
            packet[4] = 1;
            packet[5] = 0;
            writeRemoteUnsignedShort(packet, 6, REMOTE_PATCH_HEADER_SIZE);
            writeRemoteUnsignedShort(packet, 8, frameWidth);
            writeRemoteUnsignedShort(packet, 10, frameHeight);
            writeRemoteUnsignedShort(packet, 12, x);
            writeRemoteUnsignedShort(packet, 14, y);
            writeRemoteUnsignedShort(packet, 16, width);
            writeRemoteUnsignedShort(packet, 18, height);
            System.arraycopy(jpeg, 0, packet, REMOTE_PATCH_HEADER_SIZE,
                jpeg.length);
            return packet;
        } finally {
            // createBitmap can return the source bitmap itself, and this check keeps captureBitmap
            // from being recycled.
            if (patch != null && patch != source && !patch.isRecycled()) {
                patch.recycle();
            }
        }
    }

    /**
     * Throws when compression fails; on the upload path the exception is caught and the frame is
     * dropped.
     */
    private static byte[] encodeRemoteJpeg(Bitmap source) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(256 * 1024);
        if (!source.compress(Bitmap.CompressFormat.JPEG,
                REMOTE_JPEG_QUALITY, output)) {
            throw new IllegalStateException("LPR frame JPEG encoding failed");
        }
        return output.toByteArray();
    }

    /**
     * Writes the low 16 bits big-endian; for example 1280 becomes bytes 0x05, 0x00.
     */
    private static void writeRemoteUnsignedShort(byte[] data, int offset,
            int value) {
        data[offset] = (byte) (value >>> 8 & 0xFF);
        data[offset + 1] = (byte) (value & 0xFF);
    }

    /**
     * Tile counts round up: 1280x720 gives 20 columns and 12 rows, the last row 16 pixels tall.
     * New buffers force a full frame because the old hashes no longer apply. On OutOfMemoryError
     * everything is zeroed, and buildRemoteFramePacket falls back to full JPEGs.
     */
    private static void ensureRemoteDiffBuffers(int width, int height) {
        int columns = (width + REMOTE_TILE_SIZE - 1) / REMOTE_TILE_SIZE;
        int rows = (height + REMOTE_TILE_SIZE - 1) / REMOTE_TILE_SIZE;
        if (remoteFramePixels != null && remoteTileHashes != null
                && remoteDiffWidth == width && remoteDiffHeight == height
                && remoteTileColumns == columns && remoteTileRows == rows) {
            return;
        }
        try {
            remoteFramePixels = new int[width * height];
            remoteTileHashes = new long[columns * rows];
            remoteDiffWidth = width;
            remoteDiffHeight = height;
            remoteTileColumns = columns;
            remoteTileRows = rows;
            requireRemoteFullFrame();
        } catch (OutOfMemoryError error) {
            remoteFramePixels = null;
            remoteTileHashes = null;
            remoteDiffWidth = 0;
            remoteDiffHeight = 0;
            remoteTileColumns = 0;
            remoteTileRows = 0;
        }
    }

    /**
     * Zeroing the timestamp also makes the interval check pass, so the next packet is a full JPEG.
     */
    static void requireRemoteFullFrame() {
        remoteFullFrameRequired = true;
        remoteLastFullFrameAt = 0L;
    }

    /**
     * A null or unknown mode is treated as auto.
     */
    static String normalizeFrameTransferMode(String mode) {
        if (FRAME_TRANSFER_MODE_FULL.equals(mode)
                || FRAME_TRANSFER_MODE_CHANGED.equals(mode)
                || FRAME_TRANSFER_MODE_AUTO.equals(mode)) {
            return mode;
        }
        return FRAME_TRANSFER_MODE_AUTO;
    }

    /**
     * Draws overlay layers into captureBitmap with the capture surface's window position as the
     * origin; the scale maps view pixels to bitmap pixels and is 1 when the bitmap was sized from
     * the surface.
     */
    private static void compositeNativeLayers(View root, SurfaceView source) {
        if (captureBitmap == null || captureBitmap.isRecycled()
                || root == null || source == null) return;
        int[] surfaceLocation = new int[2];
        source.getLocationInWindow(surfaceLocation);
        float scaleX = (float) captureBitmap.getWidth()
            / Math.max(source.getWidth(), 1);
        float scaleY = (float) captureBitmap.getHeight()
            / Math.max(source.getHeight(), 1);
        Canvas canvas = new Canvas(captureBitmap);
        canvas.save();
        canvas.scale(scaleX, scaleY);
        drawNativeLayers(root, source, canvas, surfaceLocation);
        canvas.restore();
    }

    /**
     * Walks the view tree depth-first, so later children paint over earlier ones. The capture
     * surface and views that are hidden or empty are skipped; each TextureView contributes its
     * current frame, and each RegionEditView draws itself at its offset. Other ViewGroups are
     * searched further, other leaf views are left out, and children of TextureView or
     * RegionEditView are not visited.
     */
    private static void drawNativeLayers(View view, SurfaceView source,
            Canvas canvas, int[] surfaceLocation) {
        if (view == null || view == source || !view.isShown()
                || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float left = location[0] - surfaceLocation[0];
        float top = location[1] - surfaceLocation[1];
        if (view instanceof TextureView) {
            Bitmap textureFrame = null;
            try {
                // getBitmap returns a new bitmap, which the finally block recycles after drawing.
                textureFrame = ((TextureView) view).getBitmap();
                if (textureFrame != null) canvas.drawBitmap(textureFrame, left, top, null);
            } catch (RuntimeException ignored) {
                // Skip a texture layer whose bitmap cannot be read.
            } finally {
                if (textureFrame != null && !textureFrame.isRecycled()) {
                    textureFrame.recycle();
                }
            }
            return;
        }
        if (view instanceof RegionEditView) {
            canvas.save();
            canvas.translate(left, top);
            view.draw(canvas);
            canvas.restore();
            return;
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index = index + 1) {
            drawNativeLayers(group.getChildAt(index), source, canvas, surfaceLocation);
        }
    }

    /**
     * Keeps the bitmap while the size matches, otherwise recycles it and allocates a new one. On
     * OutOfMemoryError the bitmap is left null and the caller records an error.
     */
    private static void ensureCaptureBitmap(int width, int height) {
        synchronized (STATE_LOCK) {
            if (captureBitmap != null && captureWidth == width
                    && captureHeight == height && !captureBitmap.isRecycled()) {
                return;
            }
            if (captureBitmap != null && !captureBitmap.isRecycled()) {
                captureBitmap.recycle();
            }
            try {
                captureBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
                captureWidth = width;
                captureHeight = height;
            } catch (OutOfMemoryError error) {
                captureBitmap = null;
                captureWidth = 0;
                captureHeight = 0;
                latestStatus = "bitmap allocation failed: "
                    + width + "x" + height;
            }
        }
    }

    /**
     * Prefers the largest visible surface of the FMX form view class and falls back to the largest
     * visible SurfaceView of any class.
     */
    private static SurfaceView findCaptureSurface(View root) {
        SurfaceView fmxSurface = findLargestSurface(root, true);
        if (fmxSurface != null) return fmxSurface;
        return findLargestSurface(root, false);
    }

    /**
     * Compares this view and the best surface of each child subtree by area; strict comparison
     * means the first surface found wins a tie. Zero-size and hidden surfaces are skipped, but the
     * children of any ViewGroup are still searched.
     */
    private static SurfaceView findLargestSurface(View view,
            boolean requireFmxFormView) {
        if (view == null) return null;
        SurfaceView bestSurface = null;
        long bestArea = 0L;
        if (view instanceof SurfaceView && view.isShown()
                && view.getWidth() > 0 && view.getHeight() > 0) {
            String viewClassName = view.getClass().getName();
            boolean fmxFormView = viewClassName.equals(
                "com.embarcadero.firemonkey.form.FormView");
            if (!requireFmxFormView || fmxFormView) {
                bestSurface = (SurfaceView) view;
                bestArea = (long) view.getWidth() * view.getHeight();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int childIndex = 0; childIndex < group.getChildCount();
                    childIndex = childIndex + 1) {
                SurfaceView child = findLargestSurface(
                    group.getChildAt(childIndex), requireFmxFormView);
                if (child == null) continue;
                long childArea = (long) child.getWidth() * child.getHeight();
                if (childArea > bestArea) {
                    bestArea = childArea;
                    bestSurface = child;
                }
            }
        }
        return bestSurface;
    }

    /**
     * Takes ownership of the bitmap copy and recycles it in every case. Characters outside
     * letters, digits, underscore and dash in the reason become underscores, so "remote 10fps"
     * gives "remote_10fps". A partly written file is deleted on failure, and the outcome is
     * written to the status file.
     */
    private static void saveBitmapAsync(final Bitmap bitmap,
            final String reason) {
        IO_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                File outputFile = null;
                String saveReason = "frame saved";
                try {
                    File directory;
                    synchronized (STATE_LOCK) {
                        directory = getOutputDirectoryLocked();
                    }
                    if (directory == null
                            || (!directory.exists() && !directory.mkdirs())) {
                        throw new IllegalStateException(
                            "output directory is unavailable");
                    }
                    String timestamp = new SimpleDateFormat(
                        "yyyyMMdd_HHmmss_SSS", Locale.US)
                        .format(new Date());
                    String safeReason = reason.replaceAll(
                        "[^A-Za-z0-9_-]", "_");
                    outputFile = new File(directory, "monitor_"
                        + safeReason + "_" + timestamp + "_"
                        + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + ".png");
                    try (FileOutputStream output = new FileOutputStream(
                            outputFile)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG,
                                100, output)) {
                            throw new IllegalStateException(
                                "PNG compression failed");
                        }
                        output.flush();
                    }
                    latestOutputPath = outputFile.getAbsolutePath();
                } catch (Exception exception) {
                    saveReason = "save failed: "
                        + exception.getMessage();
                    if (outputFile != null && outputFile.exists()) {
                        outputFile.delete();
                    }
                } finally {
                    bitmap.recycle();
                    writeStatusFile(saveReason);
                }
            }
        });
    }

    /**
     * SelectAll maps to the A key; dispatchRemoteKeyOnMain adds the Ctrl modifier for it.
     */
    private static int remoteKeyCode(String keyName) {
        if ("ArrowLeft".equals(keyName)) return KeyEvent.KEYCODE_DPAD_LEFT;
        if ("ArrowRight".equals(keyName)) return KeyEvent.KEYCODE_DPAD_RIGHT;
        if ("ArrowUp".equals(keyName)) return KeyEvent.KEYCODE_DPAD_UP;
        if ("ArrowDown".equals(keyName)) return KeyEvent.KEYCODE_DPAD_DOWN;
        if ("Backspace".equals(keyName)) return KeyEvent.KEYCODE_DEL;
        if ("Delete".equals(keyName)) return KeyEvent.KEYCODE_FORWARD_DEL;
        if ("Home".equals(keyName)) return KeyEvent.KEYCODE_MOVE_HOME;
        if ("End".equals(keyName)) return KeyEvent.KEYCODE_MOVE_END;
        if ("SelectAll".equals(keyName)) return KeyEvent.KEYCODE_A;
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    /**
     * The same key names remoteKeyCode maps; any other name is dropped before a main-thread task
     * is posted.
     */
    private static boolean isSupportedRemoteEditKey(String keyName) {
        return "Backspace".equals(keyName) || "Delete".equals(keyName)
            || "ArrowLeft".equals(keyName) || "ArrowRight".equals(keyName)
            || "ArrowUp".equals(keyName) || "ArrowDown".equals(keyName)
            || "Home".equals(keyName) || "End".equals(keyName)
            || "SelectAll".equals(keyName);
    }

    /**
     * Applies the remote selection only if no newer update has happened, the same EditText is
     * remembered and focused, and its text still equals the snapshot. Text changed in any other
     * way drops the remote selection. Offsets are clamped to the text length, and the input method
     * is told the new selection.
     */
    private static void applyRemoteEditSelection(
        EditText editText, long generation) {
        if (generation != remoteEditSelectionGeneration
            || editText == null
            || remoteEditReference.get() != editText
            || !editText.hasFocus()) {
            return;
        }
        Editable editable = editText.getText();
        if (editable == null
            || !editable.toString().equals(remoteEditTextSnapshot)) {
            resetRemoteEditSelection();
            return;
        }
        int textLength = editable.length();
        int start = Math.max(0,
            Math.min(remoteSelectionStart, textLength));
        int end = Math.max(0,
            Math.min(remoteSelectionEnd, textLength));
        try {
            editText.setSelection(start, end);
            editText.bringPointIntoView(end);
            editText.invalidate();
            InputMethodManager inputMethodManager =
                (InputMethodManager) editText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.updateSelection(
                    editText, start, end, -1, -1);
            }
        } catch (IndexOutOfBoundsException ignored) {
            resetRemoteEditSelection();
        }
    }

    /**
     * Bumping the generation makes delayed reapplications already posted do nothing.
     */
    private static void resetRemoteEditSelection() {
        remoteEditReference = new WeakReference<>(null);
        remoteSelectionStart = -1;
        remoteSelectionEnd = -1;
        remoteEditTextSnapshot = "";
        remoteEditSelectionGeneration++;
    }

    private static void clearRemoteMemoCommands() {
        synchronized (remoteMemoCommands) {
            remoteMemoCommands.clear();
        }
    }

    /**
     * Reuses the stored selection when it belongs to this view and the text is unchanged, clamping
     * it to the current length. Otherwise it adopts the view's own selection; a view without a
     * selection (negative offsets) resets state and returns false.
     */
    private static boolean ensureRemoteEditSelection(
        EditText editText, Editable editable) {
        if (editText == null || editable == null) return false;
        EditText currentEditText = remoteEditReference.get();
        String currentText = editable.toString();
        if (currentEditText == editText
            && remoteSelectionStart >= 0
            && remoteSelectionEnd >= 0
            && currentText.equals(remoteEditTextSnapshot)) {
            int textLength = editable.length();
            remoteSelectionStart = Math.min(remoteSelectionStart, textLength);
            remoteSelectionEnd = Math.min(remoteSelectionEnd, textLength);
            return true;
        }
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0 || end < 0) {
            resetRemoteEditSelection();
            return false;
        }
        remoteEditReference = new WeakReference<>(editText);
        remoteSelectionStart = Math.min(start, editable.length());
        remoteSelectionEnd = Math.min(end, editable.length());
        remoteEditTextSnapshot = currentText;
        remoteEditSelectionGeneration++;
        return true;
    }

    /**
     * Stores the new selection and text snapshot, applies it at once and again after 16, 64, 160
     * and 320 ms. Each reapplication checks the generation, so a later update or reset cancels the
     * remaining ones.
     */
    private static void updateRemoteEditSelection(EditText editText,
            Editable editable, int start, int end) {
        int textLength = editable == null ? 0 : editable.length();
        remoteEditReference = new WeakReference<>(editText);
        remoteSelectionStart = Math.max(0, Math.min(start, textLength));
        remoteSelectionEnd = Math.max(0, Math.min(end, textLength));
        remoteEditTextSnapshot = editable == null ? "" : editable.toString();
        final long generation = ++remoteEditSelectionGeneration;
        applyRemoteEditSelection(editText, generation);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyRemoteEditSelection(editText, generation);
            }
        }, 16L);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyRemoteEditSelection(editText, generation);
            }
        }, 64L);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyRemoteEditSelection(editText, generation);
            }
        }, 160L);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                applyRemoteEditSelection(editText, generation);
            }
        }, 320L);
    }

    /**
     * Steps back one code point, so a surrogate pair counts as one character; in "a" followed by
     * an emoji, offset 3 gives 1.
     */
    private static int previousCodePointOffset(CharSequence text, int offset) {
        if (text == null || offset <= 0) return 0;
        return Character.offsetByCodePoints(text, offset, -1);
    }

    /**
     * Returns the text length at or past the end, and 0 for null text.
     */
    private static int nextCodePointOffset(CharSequence text, int offset) {
        if (text == null || offset >= text.length()) {
            return text == null ? 0 : text.length();
        }
        return Character.offsetByCodePoints(text, offset, 1);
    }

    /**
     * Either the multi-line input flag or more than one allowed line makes up and down move
     * between lines instead of to the ends.
     */
    private static boolean isMultiLineEdit(EditText editText) {
        return editText != null && ((editText.getInputType()
            & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
            || editText.getMaxLines() > 1);
    }

    /**
     * Collapses the selection to its start (up) or end (down), lets Selection move it a line using
     * the view's layout, and stores the new offset as a caret. Returns false before layout exists.
     */
    private static boolean moveRemoteSelectionVertically(
        EditText editText, Editable editable, boolean moveUp) {
        Layout layout = editText.getLayout();
        if (layout == null) return false;
        int selectionStart = Math.min(
            remoteSelectionStart, remoteSelectionEnd);
        int selectionEnd = Math.max(
            remoteSelectionStart, remoteSelectionEnd);
        Selection.setSelection(editable,
            moveUp ? selectionStart : selectionEnd);
        if (moveUp) {
            Selection.moveUp(editable, layout);
        } else {
            Selection.moveDown(editable, layout);
        }
        int offset = Selection.getSelectionEnd(editable);
        if (offset < 0) return false;
        updateRemoteEditSelection(editText, editable, offset, offset);
        return true;
    }

    /**
     * Edits the text directly using the remote selection rather than key events; shift does not
     * reach this method, so arrows always collapse the selection. Returns false when no selection
     * can be established or the key is unknown, letting the caller fall back to key events.
     */
    private static boolean handleFocusedEditKey(
        EditText editText, String keyName) {
        Editable editable = editText.getText();
        if (editable == null
            || !ensureRemoteEditSelection(editText, editable)) {
            return false;
        }
        int textLength = editable.length();
        int start = Math.min(remoteSelectionStart, remoteSelectionEnd);
        int end = Math.max(remoteSelectionStart, remoteSelectionEnd);
        int offset;
        switch (keyName) {
            // Example: "abc" with the caret at 2 becomes "ac" with the caret at 1; a selection
            // 0..2 is deleted, leaving the caret at 0.
            case "Backspace":
                offset = start == end && start > 0
                    ? previousCodePointOffset(editable, start)
                    : start;
                if (offset != end) {
                    editable.delete(offset, end);
                }
                break;
            case "Delete":
                // Deletes one code point after a caret, or the selection; the caret stays at the
                // start either way.
                int deletionEnd = start == end && end < textLength
                    ? nextCodePointOffset(editable, end) : end;
                if (start != deletionEnd) {
                    editable.delete(start, deletionEnd);
                }
                offset = start;
                break;
            // With a selection, left collapses to its start and right to its end without moving
            // further.
            case "ArrowLeft":
                offset = start == end
                    ? previousCodePointOffset(editable, start) : start;
                break;
            case "ArrowRight":
                offset = start == end
                    ? nextCodePointOffset(editable, end) : end;
                break;
            // In a single-line field, up jumps to the start of the text and down to the end.
            case "ArrowUp":
                if (isMultiLineEdit(editText)) {
                    return moveRemoteSelectionVertically(
                        editText, editable, true);
                }
                offset = 0;
                break;
            case "ArrowDown":
                if (isMultiLineEdit(editText)) {
                    return moveRemoteSelectionVertically(
                        editText, editable, false);
                }
                offset = textLength;
                break;
            case "Home":
                offset = 0;
                break;
            case "End":
                offset = textLength;
                break;
            case "SelectAll":
                updateRemoteEditSelection(editText, editable,
                    0, textLength);
                return true;
            default:
                return false;
        }
        try {
            updateRemoteEditSelection(editText, editable, offset, offset);
            return true;
        } catch (IndexOutOfBoundsException exception) {
            return false;
        }
    }

    /**
     * Tries the focused EditText first; otherwise sends a key down and key up through the activity
     * with the shift and Ctrl modifiers. If neither event is handled, the key name is queued for
     * pollRemoteMemoCommand.
     */
    private static void dispatchRemoteKeyOnMain(
        String keyName, int keyCode, boolean shiftPressed) {
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) return;
        View focusedView = activity.getCurrentFocus();
        if (focusedView instanceof EditText
            && handleFocusedEditKey((EditText) focusedView, keyName)) {
            return;
        }
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) return;
        // SelectAll is Ctrl+A.
        int metaState = (shiftPressed ? KeyEvent.META_SHIFT_ON : 0)
            | ("SelectAll".equals(keyName) ? KeyEvent.META_CTRL_ON : 0);
        long eventTime = SystemClock.uptimeMillis();
        boolean handledDown = activity.dispatchKeyEvent(
            new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode,
                0, metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
        boolean handledUp = activity.dispatchKeyEvent(
            new KeyEvent(eventTime, SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, keyCode, 0,
                metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
        if (!handledDown && !handledUp) {
            enqueueRemoteMemoCommand("K|" + keyName);
        }
    }

    /**
     * When 256 commands are waiting, the oldest are dropped to make room; null becomes an empty
     * command.
     */
    private static void enqueueRemoteMemoCommand(String command) {
        synchronized (remoteMemoCommands) {
            while (remoteMemoCommands.size() >= 256) {
                remoteMemoCommands.pollFirst();
            }
            remoteMemoCommands.addLast(command == null ? "" : command);
        }
    }

    /**
     * Uses the same lookup as capture, so remote touches land on the surface that is being
     * streamed.
     */
    private static SurfaceView getFmxFormView() {
        Activity activity = activityReference.get();
        Window window = activity == null ? null : activity.getWindow();
        View root = window == null ? null : window.peekDecorView();
        return findCaptureSurface(root);
    }

    /**
     * Maps 0..1 to 0..size-1; with a width of 1080, 0.5 gives 539.5 and 1 gives 1079. A size below
     * 2 is treated as 2.
     */
    private static float normalizedToView(double value, int size) {
        return (float) (value * Math.max(1, size - 1));
    }

    private static boolean isNormalizedPoint(double x, double y) {
        return Double.isFinite(x) && Double.isFinite(y)
            && x >= 0d && x <= 1d && y >= 0d && y <= 1d;
    }

    /**
     * An empty session id matches whatever gesture is active; no gesture matches when none is
     * active.
     */
    private static boolean matchesRemoteTouchSession(String session) {
        return remoteTouchActive
            && (session.isEmpty() || session.equals(remoteTouchSession));
    }

    /**
     * Leaves remoteTouchGeneration and the swipe animator alone; cancelRemoteTouchOnMain handles
     * those.
     */
    static void clearRemoteTouchState() {
        remoteTouchSession = "";
        remoteTouchActive = false;
        remoteTouchDownTime = 0L;
        remoteTouchX = 0f;
        remoteTouchY = 0f;
        remoteTouchTargetsRoi = false;
    }

    /**
     * Sends single-pointer events with a fixed down time so the view sees one gesture, and
     * recycles each event after dispatch.
     */
    static boolean dispatchRemoteMotion(SurfaceView source, int action,
            float x, float y, long downTime) {
        if (remoteTouchTargetsRoi) {
            return RtspPlayerBridge.dispatchRemoteRoiMotion(
                source, action, x, y, downTime);
        }
        MotionEvent event = MotionEvent.obtain(downTime,
            SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        try {
            return source.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    /**
     * Drops the remote edit selection, cancels any active gesture and sends ACTION_DOWN. Whether
     * the gesture goes to RtspPlayerBridge is decided here at the down point. For a tap, ACTION_UP
     * follows after 60 ms unless a cancel or a new gesture has bumped the generation first.
     */
    private static void startRemoteTouchOnMain(final String session,
            double normalizedX, double normalizedY,
            boolean releaseAfterTap) {
        resetRemoteEditSelection();
        final SurfaceView source = getFmxFormView();
        if (source == null
            || !isNormalizedPoint(normalizedX, normalizedY)) return;
        cancelRemoteTouchOnMain("");
        remoteTouchSession = session;
        remoteTouchActive = true;
        remoteTouchDownTime = SystemClock.uptimeMillis();
        remoteTouchX = normalizedToView(normalizedX, source.getWidth());
        remoteTouchY = normalizedToView(normalizedY, source.getHeight());
        remoteTouchTargetsRoi = RtspPlayerBridge.isRemoteRoiTouchPoint(
            source, remoteTouchX, remoteTouchY);
        final long generation = remoteTouchGeneration;
        dispatchRemoteMotion(source, MotionEvent.ACTION_DOWN,
            remoteTouchX, remoteTouchY, remoteTouchDownTime);
        if (releaseAfterTap) {
            MAIN_HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (generation == remoteTouchGeneration
                        && remoteTouchActive) {
                        endRemoteTouchOnMain(remoteTouchSession,
                            normalizedX, normalizedY);
                    }
                }
            }, 60L);
        }
    }

    /**
     * Ignored when the session does not match or the point is out of range; if the surface is
     * gone, the gesture is cancelled.
     */
    private static void moveRemoteTouchOnMain(String session,
            double normalizedX, double normalizedY) {
        if (!matchesRemoteTouchSession(session)
            || !isNormalizedPoint(normalizedX, normalizedY)) return;
        SurfaceView source = getFmxFormView();
        if (source == null) {
            cancelRemoteTouchOnMain(session);
            return;
        }
        remoteTouchX = normalizedToView(normalizedX, source.getWidth());
        remoteTouchY = normalizedToView(normalizedY, source.getHeight());
        dispatchRemoteMotion(source, MotionEvent.ACTION_MOVE,
            remoteTouchX, remoteTouchY, remoteTouchDownTime);
    }

    /**
     * An invalid end point keeps the last known position for ACTION_UP; the gesture state is
     * cleared even when the surface is gone.
     */
    private static void endRemoteTouchOnMain(String session,
            double normalizedX, double normalizedY) {
        if (!matchesRemoteTouchSession(session)) return;
        SurfaceView source = getFmxFormView();
        if (source != null && isNormalizedPoint(normalizedX, normalizedY)) {
            remoteTouchX = normalizedToView(normalizedX, source.getWidth());
            remoteTouchY = normalizedToView(normalizedY, source.getHeight());
        }
        if (source != null) {
            dispatchRemoteMotion(source, MotionEvent.ACTION_UP,
                remoteTouchX, remoteTouchY, remoteTouchDownTime);
        }
        clearRemoteTouchState();
    }

    /**
     * A non-matching session is ignored, while an empty one cancels whatever is active. The
     * generation is bumped before anything else so delayed tap releases and swipe listeners stop
     * acting.
     */
    private static void cancelRemoteTouchOnMain(String session) {
        if (!session.isEmpty() && !matchesRemoteTouchSession(session)) {
            return;
        }
        remoteTouchGeneration++;
        ValueAnimator animator = remoteSwipeAnimator;
        remoteSwipeAnimator = null;
        if (animator != null) animator.cancel();
        if (remoteTouchActive) {
            SurfaceView source = getFmxFormView();
            if (source != null) {
                dispatchRemoteMotion(source, MotionEvent.ACTION_CANCEL,
                    remoteTouchX, remoteTouchY, remoteTouchDownTime);
            }
        }
        clearRemoteTouchState();
    }

    /**
     * Sends ACTION_DOWN at the start point, then an animator on the main thread sends ACTION_MOVE
     * along a straight line and ACTION_UP at the end. The duration is clamped to 50..2000 ms, so
     * 10 becomes 50 and 5000 becomes 2000. The gesture uses the session id "swipe".
     */
    private static void startRemoteSwipeOnMain(double startX, double startY,
            double endX, double endY, int durationMs) {
        final SurfaceView source = getFmxFormView();
        if (source == null || !isNormalizedPoint(startX, startY)
            || !isNormalizedPoint(endX, endY)) return;
        cancelRemoteTouchOnMain("");
        remoteTouchSession = "swipe";
        remoteTouchActive = true;
        remoteTouchDownTime = SystemClock.uptimeMillis();
        final float sourceX = normalizedToView(startX, source.getWidth());
        final float sourceY = normalizedToView(startY, source.getHeight());
        final float targetX = normalizedToView(endX, source.getWidth());
        final float targetY = normalizedToView(endY, source.getHeight());
        remoteTouchX = sourceX;
        remoteTouchY = sourceY;
        dispatchRemoteMotion(source, MotionEvent.ACTION_DOWN,
            sourceX, sourceY, remoteTouchDownTime);
        final long generation = remoteTouchGeneration;
        // A one-element array so the anonymous listener can record that the animation was
        // cancelled.
        final boolean[] cancelled = new boolean[] { false };
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(50, Math.min(durationMs, 2000)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (generation != remoteTouchGeneration
                        || !remoteTouchActive) return;
                float progress = (Float) animation.getAnimatedValue();
                remoteTouchX = sourceX
                    + (targetX - sourceX) * progress;
                remoteTouchY = sourceY
                    + (targetY - sourceY) * progress;
                dispatchRemoteMotion(source, MotionEvent.ACTION_MOVE,
                    remoteTouchX, remoteTouchY, remoteTouchDownTime);
            }
        });
        animator.addListener(new RemoteSwipeListener(cancelled, generation, source));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationCancel(Animator animation) {
                cancelled[0] = true;
            }
            // A cancelled or replaced gesture gets no ACTION_UP here; the animator field is
            // cleared only if it still points at this animation.
            @Override public void onAnimationEnd(Animator animation) {
                if (cancelled[0] || generation != remoteTouchGeneration
                        || !remoteTouchActive) return;
                dispatchRemoteMotion(source, MotionEvent.ACTION_UP,
                    remoteTouchX, remoteTouchY, remoteTouchDownTime);
                clearRemoteTouchState();
                if (remoteSwipeAnimator == animation) {
                    remoteSwipeAnimator = null;
                }
            }
        });
        remoteSwipeAnimator = animator;
        animator.start();
    }

    /**
     * Extras are read on the receiving thread and handled on the main thread, at once if already
     * there. Missing coordinates default to -1 and fail isNormalizedPoint, so such starts, moves
     * and swipes are ignored; a missing duration gives 300 ms.
     */
    static void handleRemoteTouchIntent(Intent intent) {
        if (intent == null) return;
        final String touchType = intent.getStringExtra(EXTRA_TOUCH_TYPE);
        final String touchSession =
            intent.getStringExtra(EXTRA_TOUCH_SESSION);
        final double touchX = intent.getDoubleExtra(EXTRA_TOUCH_X, -1d);
        final double touchY = intent.getDoubleExtra(EXTRA_TOUCH_Y, -1d);
        final double swipeStartX =
            intent.getDoubleExtra(EXTRA_TOUCH_X1, -1d);
        final double swipeStartY =
            intent.getDoubleExtra(EXTRA_TOUCH_Y1, -1d);
        final double swipeEndX =
            intent.getDoubleExtra(EXTRA_TOUCH_X2, -1d);
        final double swipeEndY =
            intent.getDoubleExtra(EXTRA_TOUCH_Y2, -1d);
        final int touchDuration =
            intent.getIntExtra(EXTRA_TOUCH_DURATION, 300);
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                String type = touchType == null ? "" : touchType;
                String session = touchSession == null ? "" : touchSession;
                if ("touchStart".equals(type)) {
                    startRemoteTouchOnMain(session, touchX, touchY, false);
                } else if ("touchMove".equals(type)) {
                    moveRemoteTouchOnMain(session, touchX, touchY);
                } else if ("touchEnd".equals(type)) {
                    endRemoteTouchOnMain(session, touchX, touchY);
                } else if ("touchCancel".equals(type)) {
                    cancelRemoteTouchOnMain(session);
                } else if ("tap".equals(type)) {
                    startRemoteTouchOnMain("tap", touchX, touchY, true);
                } else if ("swipe".equals(type)) {
                    startRemoteSwipeOnMain(
                        swipeStartX, swipeStartY, swipeEndX, swipeEndY,
                        touchDuration);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.run();
        } else {
            MAIN_HANDLER.post(handler);
        }
    }

    /**
     * A null or unsupported key name is dropped before anything is posted.
     */
    static void handleRemoteKeyIntent(Intent intent) {
        if (intent == null) return;
        final String keyName = intent.getStringExtra(EXTRA_KEY_NAME);
        final boolean shiftPressed =
            intent.getBooleanExtra(EXTRA_KEY_SHIFT, false);
        final int keyCode = remoteKeyCode(keyName);
        if (!isSupportedRemoteEditKey(keyName)) return;
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                dispatchRemoteKeyOnMain(
                    keyName, keyCode, shiftPressed);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.run();
        } else {
            MAIN_HANDLER.post(handler);
        }
    }

    /**
     * Without a focused EditText, the text is queued as a "T|" command. Otherwise it replaces the
     * remote selection and leaves the caret after it; for example, "hello" with 1..3 selected and
     * "XY" typed becomes "hXYlo" with the caret at 3.
     */
    private static void insertRemoteTextOnMain(String text) {
        Activity activity = activityReference.get();
        if (activity == null || activity.isFinishing()) return;
        View focusedView = activity.getCurrentFocus();
        if (!(focusedView instanceof EditText)) {
            enqueueRemoteMemoCommand("T|" + text);
            return;
        }
        EditText editText = (EditText) focusedView;
        Editable editable = editText.getText();
        if (editable == null
            || !ensureRemoteEditSelection(editText, editable)) {
            return;
        }
        int start = Math.min(
            remoteSelectionStart, remoteSelectionEnd);
        int end = Math.max(
            remoteSelectionStart, remoteSelectionEnd);
        editable.replace(start, end, text);
        int offset = start + text.length();
        updateRemoteEditSelection(editText, editable, offset, offset);
    }

    static void handleRemoteTextIntent(Intent intent) {
        if (intent == null) return;
        final String text = intent.getStringExtra(EXTRA_TEXT_VALUE);
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                insertRemoteTextOnMain(text == null ? "" : text);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handler.run();
        } else {
            MAIN_HANDLER.post(handler);
        }
    }

    /**
     * Streams only while a capture was requested and at least one client is connected; a new
     * stream forces a full frame first. Continuous capture is started only if it is not running,
     * and taken ownership of, so ending the stream stops the loop only when the stream started it.
     * A loop begun by startFiveFps keeps running.
     */
    static void updateSignboardRemoteCapture() {
        boolean shouldStream = signboardLprCaptureRequested
            && signboardRemoteClients > 0;
        boolean startedNow = shouldStream && !signboardRemoteStreaming;
        signboardRemoteStreaming = shouldStream;
        if (shouldStream) {
            if (startedNow) requireRemoteFullFrame();
            if (!continuousCapture) {
                signboardOwnsContinuousCapture = true;
                continuousCapture = true;
                saveStoppedFrame = false;
                MAIN_HANDLER.removeCallbacks(NEXT_CAPTURE_RUNNABLE);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        requestCaptureOnMain("signboard-remote", false);
                    }
                });
            }
            return;
        }
        if (signboardOwnsContinuousCapture) {
            signboardOwnsContinuousCapture = false;
            continuousCapture = false;
            saveStoppedFrame = false;
            MAIN_HANDLER.removeCallbacks(NEXT_CAPTURE_RUNNABLE);
        }
    }

    /**
     * Counts a capture error that happened before PixelCopy could report, and records the reason
     * in the status.
     */
    private static void recordImmediateError(String reason) {
        synchronized (STATE_LOCK) {
            errorCount = errorCount + 1L;
            latestStatus = buildStatusLocked(reason);
        }
        writeStatusAsync("capture error");
    }

    /**
     * Called when continuous capture starts, so rates and averages cover only that run.
     */
    private static void resetStatisticsLocked() {
        testStartedMs = SystemClock.elapsedRealtime();
        requestCount = 0L;
        successCount = 0L;
        errorCount = 0L;
        totalCaptureMs = 0L;
        maximumCaptureMs = 0L;
        lastPixelCopyResult = -1;
        latestOutputPath = "";
    }

    /**
     * Builds key=value lines. Example: 250 successes over 30000 ms give effective_fps 8.33, and a
     * total of 5000 ms over those successes gives average_capture_ms 20.00.
     */
    private static String buildStatusLocked(String reason) {
        long now = SystemClock.elapsedRealtime();
        long elapsedMs = testStartedMs <= 0L ? 0L : now - testStartedMs;
        double effectiveFps = elapsedMs <= 0L
            ? 0d : successCount * 1000d / elapsedMs;
        double averageCaptureMs = successCount <= 0L
            ? 0d : (double) totalCaptureMs / successCount;
        Runtime runtime = Runtime.getRuntime();
        long javaUsedBytes = runtime.totalMemory() - runtime.freeMemory();
        StringBuilder builder = new StringBuilder();
        appendStatusLine(builder, "reason", reason);
        appendStatusLine(builder, "mode",
            continuousCapture ? "10fps" : "stopped");
        appendStatusLine(builder, "lpr_remote_clients",
            Integer.toString(signboardRemoteClients));
        appendStatusLine(builder, "high_speed_clients",
            Integer.toString(signboardHighSpeedClients));
        appendStatusLine(builder, "pending",
            Boolean.toString(CAPTURE_PENDING.get()));
        appendStatusLine(builder, "capture_source", captureSourceName);
        appendStatusLine(builder, "capture_width",
            Integer.toString(captureWidth));
        appendStatusLine(builder, "capture_height",
            Integer.toString(captureHeight));
        appendStatusLine(builder, "window_width",
            Integer.toString(captureWidth));
        appendStatusLine(builder, "window_height",
            Integer.toString(captureHeight));
        appendStatusLine(builder, "request_count",
            Long.toString(requestCount));
        appendStatusLine(builder, "success_count",
            Long.toString(successCount));
        appendStatusLine(builder, "error_count",
            Long.toString(errorCount));
        appendStatusLine(builder, "last_pixelcopy_result",
            Integer.toString(lastPixelCopyResult));
        appendStatusLine(builder, "effective_fps",
            formatDecimal(effectiveFps));
        appendStatusLine(builder, "average_capture_ms",
            formatDecimal(averageCaptureMs));
        appendStatusLine(builder, "maximum_capture_ms",
            Long.toString(maximumCaptureMs));
        appendStatusLine(builder, "java_used_bytes",
            Long.toString(javaUsedBytes));
        appendStatusLine(builder, "native_heap_bytes",
            Long.toString(Debug.getNativeHeapAllocatedSize()));
        appendStatusLine(builder, "process_pss_kb",
            Long.toString(Debug.getPss()));
        appendStatusLine(builder, "process_cpu_percent",
            formatDecimal(DeviceStatusBridge.getProcessCpuPercent()));
        appendStatusLine(builder, "camera_capture_fps",
            formatDecimal(RtspPlayerBridge.getCaptureFps()));
        appendStatusLine(builder, "analysis_fps",
            formatDecimal(RtspPlayerBridge.getAnalysisFps()));
        appendStatusLine(builder, "latest_ocr_inference_ms",
            RtspPlayerBridge.getLatestOcrInferenceMs());
        appendStatusLine(builder, "rtsp_state",
            RtspPlayerBridge.getState());
        appendStatusLine(builder, "latest_output", latestOutputPath);
        return builder.toString();
    }

    /**
     * Each value is written through StringBuilder.append, so a null value appears as the text
     * null.
     */
    private static void appendStatusLine(
        StringBuilder builder, String name, Object value) {
        builder.append(name).append('=')
            .append(value).append('\n');
    }

    /**
     * NaN and infinite values are written as -1; others get two decimals in the US locale so the
     * decimal point is always a dot.
     */
    private static String formatDecimal(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return "-1";
        return String.format(Locale.US, "%.2f", value);
    }

    static void writeStatusAsync(final String reason) {
        IO_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                writeStatusFile(reason);
            }
        });
    }

    /**
     * Runs on the IO thread; saveBitmapAsync calls it directly since it is already there. It asks
     * DeviceStatusBridge for a sample outside the lock, rebuilds latestStatus under the lock and
     * overwrites monitor_status.txt with it.
     */
    private static void writeStatusFile(String reason) {
        File directory;
        String status;
        Activity activity = activityReference.get();
        if (activity != null) DeviceStatusBridge.requestSample(activity);
        synchronized (STATE_LOCK) {
            directory = getOutputDirectoryLocked();
            status = latestStatus = buildStatusLocked(reason);
        }
        if (directory == null
                || (!directory.exists() && !directory.mkdirs())) return;
        File statusFile = new File(directory, "monitor_status.txt");
        try (FileOutputStream output = new FileOutputStream(
                statusFile, false)) {
            output.write(status.getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (Exception exception) {
            // Failing to write the status file is ignored.
        }
    }
}
