// Stand-in for the remote agent app (package com.dravetra.lprremoteagent), another program on the device:
// installed in Robolectric's package manager, it answers the signboard broadcasts with a SIGNBOARD_STATUS
// broadcast, counts the heartbeats and takes the frames on an HTTP server on 127.0.0.1 at the port it reports.
// Signed as the app is, it holds the app's monitor command permission, so the commands it sends are taken.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dravetra.gtlpr.MonitorBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RemoteAgent extends BroadcastReceiver {
    public static final String PACKAGE = "com.dravetra.lprremoteagent";
    public static final int DISABLED = 1;
    public static final int ENABLED = 2;

    /** The frames received, as "jpeg SIZE" or "patch SIZE FRAMEWxFRAMEH at X,Y WxH". */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    /** The body of each frame, in the same order. */
    public final List<byte[]> bodies = Collections.synchronizedList(new ArrayList<>());
    public volatile int heartbeats;
    public volatile String message = "";
    /** False: the agent takes the commands but sends no reply. */
    public volatile boolean answering = true;
    private final Context context;
    private final HttpServer server;
    private int status = DISABLED;
    private int remoteClients;
    private int highSpeedClients;
    private boolean captureRequested;
    private String frameTransferMode = "auto";
    private String responsePackage = "com.dravetra.gtlpr";

    private RemoteAgent(final Context context, final HttpServer server) {
        this.context = context;
        this.server = server;
    }

    /** Installs the agent and starts its frame server on 127.0.0.1 at the given port (0: a free one). */
    public static RemoteAgent install(final Application app, final int port)
            throws IOException {
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.requestedPermissions = new String[] {"com.dravetra.gtlpr.permission.MONITOR_COMMAND"};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final RemoteAgent agent = new RemoteAgent(sender(app), server);
        server.createContext("/lpr-app-frame", agent::takeFrame);
        server.start();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"HIDE_SIGNBOARD", "SET_SIGNBOARD",
                "SIGNBOARD_MESSAGE", "LPR_HEARTBEAT", "QUERY_SIGNBOARD"}) {
            filter.addAction(PACKAGE + "." + action);
        }
        agent.context.registerReceiver(agent, filter, Context.RECEIVER_EXPORTED);
        return agent;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The installed agent app's context: what is sent through it comes from the agent. */
    public static Context sender(final Context app) {
        try {
            return app.createPackageContext(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("the agent app is not installed", e);
        }
    }

    public void close() {
        context.unregisterReceiver(this);
        server.stop(0);
    }

    @Override
    public void onReceive(final Context ignored, final Intent intent) {
        final String action = intent.getAction().substring(PACKAGE.length() + 1);
        if (intent.getStringExtra("responsePackage") != null) {
            responsePackage = intent.getStringExtra("responsePackage");
        }
        if (action.equals("LPR_HEARTBEAT")) {
            heartbeats++;
            return;
        }
        if (action.equals("SIGNBOARD_MESSAGE")) {
            message = intent.getStringExtra("line1") + " / " + intent.getStringExtra("line2")
                    + " colors " + Integer.toHexString(intent.getIntExtra("color1", 0))
                    + "," + Integer.toHexString(intent.getIntExtra("color2", 0))
                    + " time " + intent.getIntExtra("timeKind", 0)
                    + " event " + intent.getIntExtra("eventKind", 0);
            return;
        }
        if (action.equals("SET_SIGNBOARD")) {
            status = intent.getBooleanExtra("enabled", false) ? ENABLED : DISABLED;
        } else if (action.equals("HIDE_SIGNBOARD")) {
            status = DISABLED;
        }
        if (answering) {
            report(false);
        }
    }

    /** Remote viewers connect or leave on the agent's side: it reports them. */
    public void viewers(final int remote, final int highSpeed, final boolean capture, final String mode) {
        remoteClients = remote;
        highSpeedClients = highSpeed;
        captureRequested = capture;
        frameTransferMode = mode;
        report(false);
    }

    /** The user switches the signboard off on the agent's own screen. */
    public void userDisables() {
        status = DISABLED;
        report(true);
    }

    private void report(final boolean userChange) {
        final Intent reply = new Intent(MonitorBridge.ACTION_SIGNBOARD_STATUS)
                .setPackage(responsePackage)
                .putExtra("status", status)
                .putExtra("agentPort", port())
                .putExtra("remoteClients", remoteClients)
                .putExtra("highSpeedClients", highSpeedClients)
                .putExtra("lprCaptureRequested", captureRequested)
                .putExtra("frameTransferMode", frameTransferMode)
                .putExtra("userChange", userChange);
        context.sendBroadcast(reply);
    }

    private void takeFrame(final HttpExchange exchange) throws IOException {
        final byte[] body;
        try (InputStream input = exchange.getRequestBody()) {
            body = input.readAllBytes();
        }
        String kind = "other " + body.length;
        if (body.length > 20 && body[0] == 'L' && body[1] == 'P' && body[2] == 'R' && body[3] == 'P') {
            kind = "patch " + body.length + " " + shortAt(body, 8) + "x" + shortAt(body, 10)
                    + " at " + shortAt(body, 12) + "," + shortAt(body, 14)
                    + " " + shortAt(body, 16) + "x" + shortAt(body, 18);
        } else if (body.length > 2 && (body[0] & 0xFF) == 0xFF && (body[1] & 0xFF) == 0xD8) {
            kind = "jpeg " + body.length;
        }
        bodies.add(body);
        frames.add(kind);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static int shortAt(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }
}
