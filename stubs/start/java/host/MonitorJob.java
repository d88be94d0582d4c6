// Stand-in for the Delphi program: the monitor job. Capture, the signboard agent (the remote agent
// stand-in), remote touch, keys and text by broadcast, and shutdown, as the Delphi program calls them,
// over the camera screen (the preview layer stand-in; RtspPlayerBridge's ROI editor).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.daynight.RegionEditView;

import com.dravetra.gtlpr.GTLprSplashActivity;
import com.dravetra.gtlpr.MonitorBridge;
import com.dravetra.gtlpr.RtspPlayerBridge;
import com.embarcadero.firemonkey.form.FormView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MonitorJob {

    /** The touches the form received, as ACTION(x,y). */
    public static final List<String> TOUCHES = new ArrayList<>();

    private static final int CAR_X = 40;
    private static PreviewLayer preview;

    private MonitorJob() {
    }

    static void run() throws Exception {
        final GTLprSplashActivity activity = Host.activity();
        final RemoteAgent agent = RemoteAgent.install(activity.getApplication(),
                Integer.getInteger("monitor.agentPort", 0));
        Host.print("remote agent installed, frame port", agent.port());
        listenForm(activity.getFormView());
        // The camera preview's picture: a gray ground and a car, at 0,100 (320x240).
        preview = new PreviewLayer(activity, 320, 240);
        preview.paint(0, 0, 320, 240, Color.GRAY);
        preview.paint(CAR_X, 120, CAR_X + 60, 160, Color.BLUE);
        final FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(320, 240);
        place.topMargin = 100;
        activity.getContentView().addView(preview, place);
        play(activity, agent);
    }

    private static void play(final GTLprSplashActivity activity, final RemoteAgent agent) throws Exception {
        MonitorBridge.initialize(activity);
        final File dir = new File(MonitorBridge.getOutputDirectory());
        final File statusFile = new File(dir, "monitor_status.txt");
        Host.waitFor(statusFile::exists, 5000);
        Host.print("MonitorBridge.initialize, getStatus", MonitorBridge.getStatus().split("\n")[0]);
        Host.print("MonitorBridge.getOutputDirectory", dir);
        Host.advance(6000);
        Host.print("agent heartbeats after 6 s", agent.heartbeats);

        int pngs = pngs(dir).size();
        Host.print("MonitorBridge.captureOnce", MonitorBridge.captureOnce());
        waitForPngs(dir, pngs + 1);
        final File png = newest(dir);
        // The save sets latest_output; each status write after it carries the saved PNG.
        Host.waitFor(() -> read(statusFile).contains("latest_output=" + png), 5000);
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        final byte[] pngBytes = Files.readAllBytes(png.toPath());
        BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length, bounds);
        Host.print("PNG", png + " (" + png.length() + " bytes, " + bounds.outWidth + "x" + bounds.outHeight + ")");
        Host.print("PNG pixels drawn from the preview layer (0,100 320x240)", drawnPixels(png));
        for (final String line : read(statusFile).split("\n")) {
            Host.print("monitor_status.txt", line);
        }

        pngs = pngs(dir).size();
        Host.print("MonitorBridge.startFiveFps", MonitorBridge.startFiveFps());
        pump(1000);
        Host.print("MonitorBridge.getStatus (mode line)", line(MonitorBridge.getStatus(), "mode"));
        MonitorBridge.stopFiveFps();
        Host.print("MonitorBridge.stopFiveFps", "");
        waitForPngs(dir, pngs + 2);
        pump(300);
        Host.print("PNGs saved by start and stop", pngs(dir).size() - pngs);

        pngs = pngs(dir).size();
        broadcast(activity, new Intent(MonitorBridge.ACTION_CAPTURE_ONCE));
        Host.print("broadcast CAPTURE_ONCE, PNGs added", waitForPngs(dir, pngs + 1) - pngs);
        broadcast(activity, new Intent(MonitorBridge.ACTION_START_5FPS));
        pump(500);
        Host.print("broadcast START_5FPS, status mode", line(MonitorBridge.getStatus(), "mode"));
        broadcast(activity, new Intent(MonitorBridge.ACTION_STOP_5FPS));
        pump(500);
        Host.print("broadcast STOP_5FPS, status mode", line(MonitorBridge.getStatus(), "mode"));
        broadcast(activity, new Intent(MonitorBridge.ACTION_WRITE_STATUS));
        Host.waitFor(() -> read(statusFile).startsWith("reason=status requested"), 5000);
        Host.print("broadcast WRITE_STATUS, status file", line(read(statusFile), "reason"));

        signboard(agent);
        frames(agent);
        remoteTouch(activity);
        roiTouch(activity);
        remoteKeys(activity);

        MonitorBridge.shutdown();
        Host.print("MonitorBridge.shutdown", "");
        Host.advance(10);
        final int beats = agent.heartbeats;
        Host.waitFor(() -> read(statusFile).startsWith("reason=shutdown"), 5000);
        Host.print("MonitorBridge.getStatus", MonitorBridge.getStatus().split("\n")[0]);
        Host.print("MonitorBridge.getSignboardStatus", MonitorBridge.getSignboardStatus());
        Host.advance(6000);
        Host.print("agent heartbeats in 6 s after shutdown", agent.heartbeats - beats);
        pngs = pngs(dir).size();
        broadcast(activity, new Intent(MonitorBridge.ACTION_CAPTURE_ONCE));
        pump(300);
        Host.print("broadcast CAPTURE_ONCE after shutdown, PNGs added", pngs(dir).size() - pngs);
        agent.close();
    }

    private static void signboard(final RemoteAgent agent) {
        Host.print("MonitorBridge.sendSignboardMessage",
                MonitorBridge.sendSignboardMessage("12가3456", "Welcome", 0xFFFFFF00, 0xFF00FF00, 1, 2));
        Host.advance(10);
        Host.print("agent shows", agent.message);
        MonitorBridge.requestSignboardStatus();
        Host.print("MonitorBridge.requestSignboardStatus, getSignboardStatus", MonitorBridge.getSignboardStatus());
        Host.advance(10);
        Host.print("getSignboardStatus after the agent's reply", MonitorBridge.getSignboardStatus());
        Host.print("MonitorBridge.setSignboardEnabled(true)", MonitorBridge.setSignboardEnabled(true));
        Host.print("getSignboardStatus", MonitorBridge.getSignboardStatus());
        Host.advance(10);
        Host.print("getSignboardStatus after the agent's reply", MonitorBridge.getSignboardStatus());
        agent.answering = false;
        MonitorBridge.requestSignboardStatus();
        Host.advance(2900);
        Host.print("agent silent: getSignboardStatus after 2.9 s", MonitorBridge.getSignboardStatus());
        Host.advance(100);
        Host.print("agent silent: getSignboardStatus after 3 s", MonitorBridge.getSignboardStatus());
        agent.answering = true;
        Host.print("MonitorBridge.setSignboardEnabled(false)", MonitorBridge.setSignboardEnabled(false));
        Host.advance(10);
        Host.print("getSignboardStatus after the agent's reply", MonitorBridge.getSignboardStatus());
        Host.print("MonitorBridge.hideSignboardOverlay", MonitorBridge.hideSignboardOverlay());
        Host.advance(10);
        Host.print("getSignboardStatus after the agent's reply", MonitorBridge.getSignboardStatus());
        MonitorBridge.setSignboardEnabled(true);
        Host.advance(10);
        agent.userDisables();
        Host.advance(10);
        Host.print("agent: the user switches the signboard off, getSignboardStatus",
                MonitorBridge.getSignboardStatus());
        Host.print("MonitorBridge.consumeSignboardUserDisabled", MonitorBridge.consumeSignboardUserDisabled());
        Host.print("MonitorBridge.consumeSignboardUserDisabled again", MonitorBridge.consumeSignboardUserDisabled());
    }

    /** A remote viewer asks for frames, in each transfer mode; the preview is still, its car moves, it all changes. */
    private static void frames(final RemoteAgent agent) {
        int carX = CAR_X;
        int ground = Color.GRAY;
        for (final String mode : new String[] {"full", "changed", "auto"}) {
            for (final String step : new String[] {"still", "the car moves", "the picture changes"}) {
                settle();
                final int from = agent.frames.size();
                if (step.equals("still")) {
                    agent.viewers(1, 1, true, mode);
                } else if (step.equals("the car moves")) {
                    preview.paint(carX, 120, carX + 60, 160, ground);
                    carX += 20;
                    preview.paint(carX, 120, carX + 60, 160, Color.BLUE);
                } else {
                    ground = ground == Color.GRAY ? Color.DKGRAY : Color.GRAY;
                    preview.paint(0, 0, 320, 240, ground);
                    preview.paint(carX, 120, carX + 60, 160, Color.BLUE);
                }
                pump(500);
                settle();
                Host.print("agent frames in 0.5 s, mode " + mode + ", " + step, summary(agent.frames, from));
            }
        }
        agent.viewers(0, 0, false, "auto");
        Host.advance(10);
        settle();
        final int from = agent.frames.size();
        pump(500);
        Host.print("agent: no viewers, frames", agent.frames.size() - from);
    }

    private static void remoteTouch(final GTLprSplashActivity activity) {
        touch(activity, "tap", "", 0.5, 0.5);
        Host.advance(100);
        Host.print("REMOTE_TOUCH tap (0.5, 0.5), form got", touches());
        touch(activity, "touchStart", "s1", 0.1, 0.1);
        touch(activity, "touchMove", "s1", 0.2, 0.2);
        touch(activity, "touchMove", "other", 0.9, 0.9);
        touch(activity, "touchEnd", "s1", 0.3, 0.3);
        Host.print("REMOTE_TOUCH touchStart, touchMove, touchMove (other session), touchEnd, form got", touches());
        touch(activity, "touchStart", "s2", 0.5, 0.5);
        touch(activity, "touchCancel", "s2", 0.5, 0.5);
        Host.print("REMOTE_TOUCH touchStart, touchCancel, form got", touches());
        swipe(activity, 300);
        Host.advance(500);
        Host.print("REMOTE_TOUCH swipe (0.1, 0.5) to (0.9, 0.5) in 300 ms, form got", touches());
        // Robolectric's Choreographer runs an animation whole in one pass of the looper: the tap is
        // sent with the swipe, so it lands before the swipe's first frame.
        RemoteAgent.sender(activity).sendBroadcast(swipeIntent(1000));
        touch(activity, "tap", "", 0.5, 0.5);
        Host.advance(100);
        Host.print("REMOTE_TOUCH swipe, then a tap before its end, form got", touches());
    }

    /** The ROI editor over the RTSP view: a remote drag lands on it, not on the form. */
    private static void roiTouch(final GTLprSplashActivity activity) throws Exception {
        HostDevice.allFilesAccess(true);
        RtspPlayerBridge.initialize(activity);
        RtspPlayerBridge.setBounds(0, 100, 320, 240);
        // A camera URL where nothing answers: the view and its editor show, the stream fails.
        RtspPlayerBridge.start("rtsp://127.0.0.1:" + Host.freePort() + "/none", false);
        Host.advance(100);
        RtspPlayerBridge.beginRoiEdit();
        RtspPlayerBridge.setRoiEditMode(RegionEditView.MODE_MOTION);
        RtspPlayerBridge.setRoiEditShape(1);
        Host.print("ROI editor over the preview, motion rectangle", RtspPlayerBridge.getRoiStatusText());
        touch(activity, "touchStart", "r", 0.25, 0.3);
        touch(activity, "touchMove", "r", 0.5, 0.5);
        touch(activity, "touchEnd", "r", 0.75, 0.6);
        Host.advance(100);
        Host.print("REMOTE_TOUCH drag (0.25,0.3) to (0.75,0.6) on the editor, form got", touches());
        Host.print("ROI editor status", RtspPlayerBridge.getRoiStatusText()
                + " " + RoiEditJob.points(RoiEditJob.editor(activity).motionEditPoints));
        RtspPlayerBridge.cancelRoiEdit();
        RtspPlayerBridge.stop();
        RtspPlayerBridge.shutdown();
        Host.advance(50);
    }

    private static void remoteKeys(final GTLprSplashActivity activity) {
        final EditText edit = activity.getEditText();
        edit.setText("12가3456");
        edit.requestFocus();
        edit.setSelection(edit.length());
        shadowOf(activity).setCurrentFocus(edit);
        Host.advance(10);
        Host.print("EditText", edited(edit));
        for (final String key : new String[] {"Backspace", "ArrowLeft", "ArrowLeft", "Delete", "Home"}) {
            broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_KEY).putExtra("keyName", key));
            Host.print("REMOTE_KEY " + key, edited(edit));
        }
        broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_TEXT).putExtra("textValue", "서울"));
        Host.print("REMOTE_TEXT 서울", edited(edit));
        for (final String key : new String[] {"End", "ArrowRight", "SelectAll"}) {
            broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_KEY).putExtra("keyName", key));
            Host.print("REMOTE_KEY " + key, edited(edit));
        }
        broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_TEXT).putExtra("textValue", "34나5678"));
        Host.print("REMOTE_TEXT 34나5678", edited(edit));

        edit.setVisibility(View.GONE);
        shadowOf(activity).setCurrentFocus(null);
        broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_KEY).putExtra("keyName", "Backspace"));
        broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_KEY).putExtra("keyName", "F5"));
        broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_TEXT).putExtra("textValue", "memo line"));
        Host.print("no EditText focused: REMOTE_KEY Backspace, REMOTE_KEY F5, REMOTE_TEXT", "memo line");
        for (int i = 0; i < 3; i++) {
            Host.print("MonitorBridge.pollRemoteMemoCommand", "\"" + MonitorBridge.pollRemoteMemoCommand() + "\"");
        }
    }

    /** The Delphi form takes the touches on its view; they are noted here. */
    public static void listenForm(final FormView form) {
        form.setOnTouchListener((view, event) -> {
            TOUCHES.add(MotionEvent.actionToString(event.getActionMasked()).replace("ACTION_", "")
                    + "(" + Math.round(event.getX()) + "," + Math.round(event.getY()) + ")");
            return true;
        });
    }

    /** The pixels of the PNG that aren't transparent (the form's surface itself stays so here). */
    private static int drawnPixels(final File png) throws Exception {
        final BufferedImage image = ImageIO.read(png);
        int drawn = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                drawn += image.getRGB(x, y) >>> 24 != 0 ? 1 : 0;
            }
        }
        return drawn;
    }

    private static String edited(final EditText edit) {
        return "\"" + edit.getText() + "\" selection " + edit.getSelectionStart() + "-" + edit.getSelectionEnd()
                + ", remote selection " + MonitorBridge.getRemoteSelectionStart()
                + "-" + MonitorBridge.getRemoteSelectionEnd()
                + " (version " + MonitorBridge.getRemoteSelectionVersion() + ")";
    }

    private static void touch(final GTLprSplashActivity activity, final String type, final String session,
            final double x, final double y) {
        broadcast(activity, new Intent(MonitorBridge.ACTION_REMOTE_TOUCH).putExtra("touchType", type)
                .putExtra("touchSession", session).putExtra("touchX", x).putExtra("touchY", y));
    }

    private static void swipe(final GTLprSplashActivity activity, final int durationMs) {
        broadcast(activity, swipeIntent(durationMs));
    }

    private static Intent swipeIntent(final int durationMs) {
        return new Intent(MonitorBridge.ACTION_REMOTE_TOUCH).putExtra("touchType", "swipe")
                .putExtra("touchX1", 0.1).putExtra("touchY1", 0.5).putExtra("touchX2", 0.9)
                .putExtra("touchY2", 0.5).putExtra("touchDuration", durationMs);
    }

    /** The touches since the last call, moves counted. */
    private static String touches() {
        final StringBuilder out = new StringBuilder();
        int moves = 0;
        for (final String touch : TOUCHES) {
            if (touch.startsWith("MOVE") && moves++ > 0) {
                continue;
            }
            out.append(out.length() == 0 ? "" : " ").append(touch);
        }
        TOUCHES.clear();
        return out + (moves > 1 ? " (" + moves + " moves)" : "");
    }

    /** A command from the agent app. */
    private static void broadcast(final GTLprSplashActivity activity, final Intent intent) {
        RemoteAgent.sender(activity).sendBroadcast(intent);
        Host.advance(1);
    }

    /** Runs the main looper 200 ms in real time without moving the clock: frames on their way arrive. */
    public static void settle() {
        Host.waitFor(() -> false, 200);
    }

    /** Lets the capture loop run for the given time, Robolectric's clock following the real one. */
    public static void pump(final long millis) {
        RtspJob.play(() -> false, millis);
    }

    /** The frames from index from, by kind: "3 jpeg; 2 patch (largest 64x64 at 128,192)". */
    public static String summary(final List<String> frames, final int from) {
        final Map<String, Integer> kinds = new LinkedHashMap<>();
        String largest = "";
        int largestArea = 0;
        synchronized (frames) {
            for (final String frame : frames.subList(from, frames.size())) {
                final String[] parts = frame.split(" ");
                kinds.merge(parts[0], 1, Integer::sum);
                if (parts[0].equals("patch")) {
                    final String[] size = parts[5].split("x");
                    final int area = Integer.parseInt(size[0]) * Integer.parseInt(size[1]);
                    if (area > largestArea) {
                        largestArea = area;
                        largest = " (largest " + parts[5] + " at " + parts[4] + ")";
                    }
                }
            }
        }
        final StringBuilder out = new StringBuilder();
        for (final Map.Entry<String, Integer> kind : kinds.entrySet()) {
            out.append(out.length() == 0 ? "" : "; ").append(kind.getValue()).append(' ').append(kind.getKey())
                    .append(kind.getKey().equals("patch") ? largest : "");
        }
        return out.length() == 0 ? "none" : out.toString();
    }

    private static List<File> pngs(final File dir) {
        final List<File> found = new ArrayList<>();
        final File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
        if (files != null) {
            found.addAll(List.of(files));
        }
        return found;
    }

    private static File newest(final File dir) {
        File newest = null;
        for (final File file : pngs(dir)) {
            if (newest == null || file.lastModified() > newest.lastModified()) {
                newest = file;
            }
        }
        return newest;
    }

    private static int waitForPngs(final File dir, final int count) {
        for (int i = 0; i < 200 && pngs(dir).size() < count; i++) {
            pump(20);
        }
        return pngs(dir).size();
    }

    private static String line(final String status, final String name) {
        for (final String line : status.split("\n")) {
            if (line.startsWith(name + "=")) {
                return line;
            }
        }
        return "";
    }

    public static String read(final File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
