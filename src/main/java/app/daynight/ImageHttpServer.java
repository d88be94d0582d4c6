package app.daynight;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class ImageHttpServer {
    public static final Object lock = new Object();
    public static final ConcurrentHashMap<String, CountDownLatch> pendingLatches =
            new ConcurrentHashMap<>();
    public static volatile boolean running;
    public static int port;
    public static ServerSocket serverSocket;
    public static Thread serverThread;
    public static ExecutorService clientExecutor;

    // 启动HTTP服务
    public static boolean start(Context context, int requestedPort) {
        synchronized (lock) {
            if (running && port == requestedPort && serverSocket != null
                    && !serverSocket.isClosed()) {
                return true;
            }
            stopLocked();
            if (context == null || requestedPort < 1 || requestedPort > 65_535
                    || !RoiConfig.load(context)) {
                return false;
            }
            try {
                final ServerSocket socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(requestedPort));
                serverSocket = socket;
                port = requestedPort;
                running = true;
                clientExecutor = Executors.newFixedThreadPool(2, runnable -> {
                    final Thread thread = new Thread(runnable, "GT-LPR-ImageClient");
                    thread.setDaemon(true);
                    return thread;
                });
                serverThread = new Thread(ImageHttpServer::acceptLoop, "GT-LPR-ImageServer");
                serverThread.setDaemon(true);
                serverThread.start();
                return true;
            } catch (IOException | RuntimeException exception) {
                stopLocked();
                return false;
            }
        }
    }

    // 停止HTTP服务
    public static void stop() {
        synchronized (lock) {
            stopLocked();
        }
    }

    // 停止服务并清理线程池与等待队列
    public static void stopLocked() {
        running = false;
        port = 0;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        if (clientExecutor != null) {
            clientExecutor.shutdownNow();
            clientExecutor = null;
        }
        for (CountDownLatch latch : pendingLatches.values()) {
            latch.countDown();
        }
        pendingLatches.clear();
        serverThread = null;
    }

    // 为文件登记等待锁
    public static void expectFile(File file) {
        String key;
        try {
            key = file.getCanonicalPath();
        } catch (IOException | RuntimeException ignored) {
            key = file.getAbsolutePath();
        }
        if (key.isEmpty()) {
            return;
        }
        pendingLatches.putIfAbsent(key, new CountDownLatch(1));
    }

    // 接受客户端连接并分发处理
    public static void acceptLoop() {
        while (running) {
            final ServerSocket socket = serverSocket;
            if (socket == null || socket.isClosed()) {
                return;
            }
            try {
                final Socket client = socket.accept();
                final ExecutorService executor = clientExecutor;
                if (executor == null || executor.isShutdown()) {
                    client.close();
                } else {
                    executor.execute(() -> handleClient(client));
                }
            } catch (IOException ignored) {
            }
        }
    }

    // 解析HTTP请求并返回对应文件
    public static void handleClient(Socket connection) {
        try (Socket client = connection) {
            client.setSoTimeout(5_000);
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new BufferedInputStream(client.getInputStream()),
                            StandardCharsets.US_ASCII));
            final String requestLine = reader.readLine();
            if (requestLine == null || requestLine.length() > 8_192) {
                return;
            }
            for (int headerCount = 0; headerCount < 100; headerCount++) {
                final String header = reader.readLine();
                if (header == null || header.isEmpty()) {
                    break;
                }
            }
            final String[] requestParts = requestLine.split(" ", 3);
            if (requestParts.length < 2) {
                sendStatus(client, 400, "Bad Request");
                return;
            }
            final boolean headOnly = "HEAD".equalsIgnoreCase(requestParts[0]);
            if (!headOnly && !"GET".equalsIgnoreCase(requestParts[0])) {
                sendStatus(client, 405, "Method Not Allowed");
                return;
            }
            final File requested = resolveFile(requestParts[1]);
            if (requested == null) {
                sendStatus(client, 403, "Forbidden");
                return;
            }
            String key;
            try {
                key = requested.getCanonicalPath();
            } catch (IOException | RuntimeException ignored) {
                key = requested.getAbsolutePath();
            }
            final CountDownLatch latch = key.isEmpty() ? null : pendingLatches.get(key);
            if (latch != null) {
                try {
                    latch.await(2, TimeUnit.SECONDS);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    sendStatus(client, 404, "Not Found");
                    return;
                }
            }
            if (!requested.isFile() || requested.length() <= 0L) {
                sendStatus(client, 404, "Not Found");
                return;
            }
            sendFile(client, requested, headOnly);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    // 过滤请求路径并限定在GTImage目录内
    public static File resolveFile(String requestPath) {
        try {
            String path = requestPath == null ? "" : requestPath;
            final int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            path = Uri.decode(path).replace('\\', '/');
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.regionMatches(true, 0, "GTImage/", 0, 8)) {
                path = path.substring(8);
            }
            if (path.isEmpty() || path.indexOf('\u0000') >= 0) {
                return null;
            }
            final File root = RoiConfig.getSubDir("GTImage").getCanonicalFile();
            final File candidate = new File(root, path).getCanonicalFile();
            final String rootPath = root.getPath() + File.separator;
            return candidate.getPath().startsWith(rootPath) ? candidate : null;
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    // 释放该文件的等待者
    public static void release(File file) {
        String key = "";
        if (file != null) {
            try {
                key = file.getCanonicalPath();
            } catch (IOException | RuntimeException ignored) {
                key = file.getAbsolutePath();
            }
        }
        if (key.isEmpty()) {
            return;
        }
        final CountDownLatch latch = pendingLatches.remove(key);
        if (latch != null) {
            latch.countDown();
        }
    }

    // 发送文件内容或仅返回头部
    public static void sendFile(Socket client, File file, boolean headOnly) throws IOException {
        final BufferedOutputStream stream = new BufferedOutputStream(client.getOutputStream());
        final String headers = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: image/jpeg\r\n"
                + "Content-Length: " + file.length() + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        stream.write(headers.getBytes(StandardCharsets.US_ASCII));
        if (!headOnly) {
            try (FileInputStream input = new FileInputStream(file)) {
                final byte[] buffer = new byte[32_768];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read > 0) {
                        stream.write(buffer, 0, read);
                    }
                }
            }
        }
        stream.flush();
    }

    // 返回简要状态码响应
    public static void sendStatus(Socket client, int status, String reason) throws IOException {
        final byte[] body = (status + " " + reason).getBytes(StandardCharsets.US_ASCII);
        final BufferedOutputStream stream = new BufferedOutputStream(client.getOutputStream());
        final String headers = "HTTP/1.1 " + status + ' ' + reason + "\r\n"
                + "Content-Type: text/plain; charset=us-ascii\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        stream.write(headers.getBytes(StandardCharsets.US_ASCII));
        stream.write(body);
        stream.flush();
    }
}
