/*
 * Opens a TCP socket to a camera and performs a WebSocket upgrade on its event streaming path,
 * adding an Authorization header when one is given. The constructor either finishes the handshake
 * or throws. A 401 reply is mapped to CameraAuthException. After construction this class only
 * writes, through sendText, which sends single unfragmented masked text frames.
 */
package com.dravetra.gtlpr;

import android.util.Base64;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class CameraWebSocket implements Closeable {
    public final Socket socket = new Socket();
    public final OutputStream outputStream;

    public CameraWebSocket(String ip, int port, String authorization) throws IOException {
        // A connect, write or read that fails closes the socket before the throw.
        try {
            // Connecting gives up after 3000 ms. The read timeout set next makes readHttpHeader
            // throw instead of blocking forever if the camera goes silent.
            socket.connect(new InetSocketAddress(ip, port), 3000);
            socket.setSoTimeout(3000);
            outputStream = socket.getOutputStream();
            // The 16 random bytes become a 24-character Base64 key for Sec-WebSocket-Key.
            byte[] keyBytes = new byte[16];
            CameraControlBridge.RANDOM.nextBytes(keyBytes);
            String key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            // ISO-8859-1 writes each header character as one byte.
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, StandardCharsets.ISO_8859_1));
            writer.write("GET /cgi-bin/event-websock/streaming.cgi HTTP/1.1\r\n");
            writer.write("Host: " + ip + ":" + port + "\r\n");
            writer.write("Upgrade: websocket\r\n");
            writer.write("Connection: Upgrade\r\n");
            if (authorization != null && !authorization.isEmpty()) {
                writer.write("Authorization: " + authorization + "\r\n");
            }
            writer.write("Origin: http://" + ip + "\r\n");
            writer.write("User-Agent: Mozilla/5.0\r\n");
            writer.write("Cache-Control: no-cache\r\n");
            writer.write("Pragma: no-cache\r\n");
            writer.write("Sec-WebSocket-Key: " + key + "\r\n");
            writer.write("Sec-WebSocket-Version: 13\r\n\r\n");
            // BufferedWriter holds the request until flushed, so without this the camera would
            // never see it and the header read would time out.
            writer.flush();

            InputStream input = socket.getInputStream();
            String header = CameraControlBridge.readHttpHeader(input);
            // Only a 101 reply accepts the upgrade.
            if (!header.startsWith("HTTP/1.1 101") && !header.startsWith("HTTP/1.0 101")) {
                // The 401 header travels in the exception so callers can handle it apart from
                // other failures.
                if (header.startsWith("HTTP/1.1 401") || header.startsWith("HTTP/1.0 401")) {
                    throw new CameraAuthException(header);
                }
                throw new IOException("카메라 제어 연결 실패");
            }
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    public final void sendText(String value) throws IOException {
        // Payloads of 125 bytes or less fit in the 7-bit length of the second byte, so no extended
        // length field is needed. For "ping" (4 bytes) the frame is 0x81, 0x84, the 4 mask bytes,
        // then 4 masked bytes.
        byte[] payload = value.getBytes(StandardCharsets.UTF_8);
        if (payload.length >= 126) throw new IOException("카메라 제어 명령이 너무 깁니다");
        byte[] mask = new byte[4];
        CameraControlBridge.RANDOM.nextBytes(mask);
        // 0x81 is the FIN bit plus the text opcode.
        outputStream.write(0x81);
        // The 0x80 bit marks the frame as masked, which client frames must be.
        outputStream.write(0x80 | payload.length);
        outputStream.write(mask);
        for (int i = 0; i < payload.length; i++) {
            // i & 3 cycles through mask bytes 0 to 3. write(int) keeps only the low 8 bits, so the
            // sign extension from XOR does no harm.
            outputStream.write(payload[i] ^ mask[i & 3]);
        }
        outputStream.flush();
    }

    @Override
    public final void close() {
        // Exceptions are swallowed, so the constructor's catch can call this and repeated calls
        // are harmless.
        try { socket.close(); } catch (Exception ignored) {}
    }
}
