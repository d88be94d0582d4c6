// Stand-in for the IP camera (a device): its HTTP setup API and its PTZ WebSocket, served on
// 127.0.0.1 behind Digest authentication. It keeps the state that the requests and the WebSocket
// commands set (image settings, zoom, pan, tilt, focus, presets, day/night, alarm output), so
// queries answer it. Only the paths and replies CameraControlBridge uses.
package host.camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IpCamera {
    private static final String REALM = "IP Camera";
    private static final String CONTROL_PATH = "/cgi-bin/event-websock/streaming.cgi";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Set<String> IMAGE_GROUPS =
            Set.of("ae", "af", "basic", "blc", "dnn", "nr", "wdr");
    private static final Pattern PARAMETER = Pattern.compile(
            "([A-Za-z0-9_-]+)=(?:\"([^\"]*)\"|([^,\\s]+))");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** One nudge of the zoom (range 0..1000) and focus; pan and tilt move pspd / 10 degrees. */
    private static final int ZOOM_STEP = 50;
    private static final int FOCUS_STEP = 10;
    /** The stand-in's scene is in focus at this position. */
    private static final int FOCUS_SHARP = 500;

    private final String user;
    private final String password;
    private final String opaque = randomHex(8);
    private final Set<String> nonces = new LinkedHashSet<>();
    private final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
    private final Map<Integer, Map<String, String>> presets = new TreeMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private int zoom;
    private double pan;
    private double tilt;
    private int focus = FOCUS_SHARP;
    private int restarts;
    private ServerSocket server;
    private Thread acceptor;

    public IpCamera(final String user, final String password) {
        this.user = user;
        this.password = password;
        group("stream").put("video_enc1_res", "1920x1440");
        group("ae").put("exposure_max_shutter", "1000");
        group("ae").put("exposure_max_gain", "4.0");
        group("wdr").put("dwdr_mode", "on");
        group("dnn").put("dnn_mode", "day");
        group("alarmout").put("alarm_out_1_type", "NC");
    }

    /** Listens on 127.0.0.1 at the port (0 picks a free one) and returns the port. */
    public synchronized int start(final int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final ServerSocket listening = server;
        acceptor = new Thread(() -> accept(listening), "ip-camera-http");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() throws InterruptedException {
        final Thread thread;
        synchronized (this) {
            closeQuietly(server);
            thread = acceptor;
        }
        for (final Socket socket : connections) {
            closeQuietly(socket);
        }
        if (thread != null) {
            thread.join(3000);
        }
    }

    public synchronized int zoom() {
        return zoom;
    }

    public synchronized int focus() {
        return focus;
    }

    public synchronized int restarts() {
        return restarts;
    }

    /** A value as a get of its group answers it, for example ("dnn", "dnn_mode"). */
    public synchronized String value(final String group, final String key) {
        return group(group).get(key);
    }

    private void accept(final ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                connections.add(socket);
                final Thread handler = new Thread(() -> serve(socket), "ip-camera-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(final Socket socket) {
        try (socket) {
            socket.setSoTimeout(10000);
            final InputStream input = new BufferedInputStream(socket.getInputStream());
            final OutputStream output = socket.getOutputStream();
            final String[] lines = readHead(input).split("\r\n");
            final String[] request = lines[0].split(" ");
            if (request.length != 3) {
                return;
            }
            final Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                final int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            lines[i].substring(colon + 1).trim());
                }
            }
            final String target = request[1];
            if (!authorized(headers.get("authorization"), request[0], target)) {
                reply(output, "401 Unauthorized", "res=401", true);
                return;
            }
            final int question = target.indexOf('?');
            final String path = question < 0 ? target : target.substring(0, question);
            final Map<String, String> query = parseQuery(question < 0 ? "" : target.substring(question + 1));
            if (CONTROL_PATH.equals(path) && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                webSocket(input, output, headers.get("sec-websocket-key"));
                return;
            }
            final String body = answer(path, query);
            if (body == null) {
                reply(output, "404 Not Found", "res=404", false);
            } else {
                reply(output, "200 OK", body, false);
            }
        } catch (IOException | RuntimeException ignored) {
            // The client went away or sent no request; the connection just ends.
        } finally {
            connections.remove(socket);
        }
    }

    private synchronized String answer(final String path, final Map<String, String> query) {
        switch (path) {
            case "/setup/video/stream.php":
                return groupRequest("stream", query);
            case "/setup/video/image.php": {
                final String group = query.remove("group");
                return IMAGE_GROUPS.contains(group) ? groupRequest(group, query) : "res=400";
            }
            case "/setup/event/action/alarmout.php":
                return groupRequest("alarmout", query);
            case "/setup/ptz/preset.php":
                return preset(query);
            case "/cgi-bin/ptz/control.php":
                return "get".equals(query.get("position"))
                        ? "res=200&pan_pos=" + pan + "&tilt_pos=" + tilt : "res=400";
            case "/js/ptz_check.php":
                return "get".equals(query.get("app"))
                        ? "res=200&zoom_pos=" + zoom + "&focus_pos=" + focus : "res=400";
            case "/setup/system/restart.php":
                if (!"set".equals(query.get("app"))) {
                    return "res=400";
                }
                restarts++;
                return "res=200";
            default:
                return null;
        }
    }

    /** app=set stores the other parameters in the group; set and get answer the group's values. */
    private String groupRequest(final String name, final Map<String, String> query) {
        final String app = query.remove("app");
        if ("set".equals(app)) {
            group(name).putAll(query);
        } else if (!"get".equals(app)) {
            return "res=400";
        }
        final StringBuilder body = new StringBuilder("res=200");
        for (final Map.Entry<String, String> entry : group(name).entrySet()) {
            body.append('&').append(entry.getKey()).append('=').append(entry.getValue());
        }
        return body.toString();
    }

    private String preset(final Map<String, String> query) {
        final String app = query.remove("app");
        if ("get".equals(app)) {
            final StringBuilder body = new StringBuilder("res=200");
            for (final Map.Entry<Integer, Map<String, String>> entry : presets.entrySet()) {
                body.append("&preset_").append(entry.getKey()).append("_name=")
                        .append(entry.getValue().getOrDefault("preset_name", ""));
            }
            return body.toString();
        }
        final Integer id = parseId(query.remove("preset_id"));
        if (!"set".equals(app) || id == null) {
            return "res=400";
        }
        final String method = query.remove("method");
        if ("edit".equals(method)) {
            final Map<String, String> preset = presets.computeIfAbsent(id, key -> new LinkedHashMap<>());
            preset.putAll(query);
            if ("1".equals(query.get("preset_position"))) {
                preset.put("pan", Double.toString(pan));
                preset.put("tilt", Double.toString(tilt));
                preset.put("zoom", Integer.toString(zoom));
            }
            return "res=200";
        }
        final Map<String, String> preset = presets.get(id);
        if (!"run".equals(method) || preset == null) {
            return "res=400";
        }
        if (preset.containsKey("pan")) {
            pan = Double.parseDouble(preset.get("pan"));
            tilt = Double.parseDouble(preset.get("tilt"));
            zoom = Integer.parseInt(preset.get("zoom"));
        }
        return "res=200";
    }

    /** The PTZ commands of the WebSocket, one text frame each, for example type=ptz&zoom=tele. */
    private synchronized void command(final String text) {
        final Map<String, String> command = parseQuery(text);
        if (!"ptz".equals(command.get("type"))) {
            return;
        }
        final String zoomCommand = command.getOrDefault("zoom", "");
        if ("set".equals(command.get("position")) && command.containsKey("zoom_pos")) {
            zoom = clamp(Integer.parseInt(command.get("zoom_pos")), 0, 1000);
        } else if (zoomCommand.equals("tele")) {
            zoom = clamp(zoom + ZOOM_STEP, 0, 1000);
        } else if (zoomCommand.equals("wide")) {
            zoom = clamp(zoom - ZOOM_STEP, 0, 1000);
        }
        switch (command.getOrDefault("focus", "")) {
            case "far_step": focus = clamp(focus + FOCUS_STEP, 0, 1000); break;
            case "near_step": focus = clamp(focus - FOCUS_STEP, 0, 1000); break;
            case "pushaf": focus = FOCUS_SHARP; break;
            default: break;
        }
        final Integer speed = parseId(command.getOrDefault("pspd", "30"));
        final double step = (speed == null ? 30 : speed) / 10.0;
        switch (command.getOrDefault("move", "")) {
            case "left": pan = Math.max(-180.0, pan - step); break;
            case "right": pan = Math.min(180.0, pan + step); break;
            case "up": tilt = Math.min(90.0, tilt + step); break;
            case "down": tilt = Math.max(-90.0, tilt - step); break;
            default: break;
        }
    }

    /** Accepts the upgrade, then reads masked text frames until the client closes. */
    private void webSocket(final InputStream input, final OutputStream output, final String key)
            throws IOException {
        if (key == null) {
            reply(output, "400 Bad Request", "res=400", false);
            return;
        }
        final String accept = Base64.getEncoder().encodeToString(
                hash("SHA-1", key + WEBSOCKET_GUID));
        output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
        final DataInputStream frames = new DataInputStream(input);
        while (true) {
            final int first = frames.read();
            if (first < 0) {
                return;
            }
            final int second = frames.readUnsignedByte();
            final int length = second & 0x7f;
            // A client frame must be masked; the code sends only lengths of the 7-bit field.
            if ((second & 0x80) == 0 || length > 125) {
                return;
            }
            final byte[] mask = new byte[4];
            frames.readFully(mask);
            final byte[] payload = new byte[length];
            frames.readFully(payload);
            for (int i = 0; i < length; i++) {
                payload[i] ^= mask[i % 4];
            }
            final int opcode = first & 0x0f;
            // A Close frame ends the connection here without a Close frame sent back, whereas the
            // WebSocket protocol has an endpoint answer a Close with a Close of its own.
            if (opcode == 8) {
                return;
            }
            // Only unfragmented text frames take effect: a Ping gets no Pong, which the WebSocket
            // protocol requires, and the continuation frames of a fragmented message are dropped,
            // so a command split across frames is lost.
            if (opcode == 1) {
                command(new String(payload, StandardCharsets.UTF_8));
            }
        }
    }

    /** A Digest answer to one of this camera's nonces, for this request's method and target. */
    private boolean authorized(final String header, final String method, final String target) {
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        final Map<String, String> answer = new LinkedHashMap<>();
        final Matcher matcher = PARAMETER.matcher(header.substring(7));
        while (matcher.find()) {
            answer.put(matcher.group(1).toLowerCase(Locale.ROOT),
                    matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        final String algorithm = answer.getOrDefault("algorithm", "MD5").toUpperCase(Locale.ROOT);
        final String nonce = answer.get("nonce");
        synchronized (this) {
            if (!nonces.contains(nonce)) {
                return false;
            }
        }
        if (!(algorithm.equals("MD5") || algorithm.equals("SHA-256"))
                || !user.equals(answer.get("username")) || !REALM.equals(answer.get("realm"))
                || !target.equals(answer.get("uri")) || !opaque.equals(answer.get("opaque"))
                || !"auth".equals(answer.get("qop"))) {
            return false;
        }
        final String ha1 = hex(algorithm, user + ":" + REALM + ":" + password);
        final String ha2 = hex(algorithm, method + ":" + target);
        final String expected = hex(algorithm, ha1 + ":" + nonce + ":" + answer.get("nc") + ":"
                + answer.get("cnonce") + ":auth:" + ha2);
        return expected.equals(answer.get("response"));
    }

    /** Two challenges, SHA-256 first; each with a new nonce that stays valid (the last 256). */
    private synchronized String challenges() {
        final StringBuilder headers = new StringBuilder();
        for (final String algorithm : new String[] {"SHA-256", "MD5"}) {
            final String nonce = randomHex(16);
            nonces.add(nonce);
            headers.append("WWW-Authenticate: Digest realm=\"").append(REALM)
                    .append("\", qop=\"auth\", nonce=\"").append(nonce)
                    .append("\", opaque=\"").append(opaque)
                    .append("\", algorithm=").append(algorithm).append("\r\n");
        }
        final Iterator<String> oldest = nonces.iterator();
        while (nonces.size() > 256) {
            oldest.next();
            oldest.remove();
        }
        return headers.toString();
    }

    private void reply(final OutputStream output, final String status, final String body,
                       final boolean challenge) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        output.write(("HTTP/1.1 " + status + "\r\n" + (challenge ? challenges() : "")
                + "Content-Type: text/plain\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        output.write(bytes);
        output.flush();
    }

    private static String readHead(final InputStream input) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        int tail = 0;
        while (head.size() < 16384) {
            final int read = input.read();
            if (read < 0) {
                break;
            }
            head.write(read);
            tail = (tail << 8) | read;
            if (tail == 0x0d0a0d0a) {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> parseQuery(final String query) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (final String pair : query.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private Map<String, String> group(final String name) {
        return groups.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private static Integer parseId(final String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException | NullPointerException invalid) {
            return null;
        }
    }

    private static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static String hex(final String algorithm, final String value) {
        final StringBuilder hex = new StringBuilder();
        for (final byte item : hash(algorithm, value)) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hash(final String algorithm, final String value) {
        try {
            return MessageDigest.getInstance(algorithm).digest(
                    value.getBytes(StandardCharsets.ISO_8859_1));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private static String randomHex(final int bytes) {
        final byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        final StringBuilder hex = new StringBuilder();
        for (final byte item : random) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    private static void closeQuietly(final java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
