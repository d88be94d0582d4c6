// Stand-in for media3-exoplayer-rtsp's RtspMediaPeriod (that module is served at no version): an
// RTSP client on one TCP connection (DESCRIBE with its SDP, SETUP, PLAY, TEARDOWN; RTP interleaved
// on the connection) whose H.264 track is read through media3's SampleQueue.
package androidx.media3.exoplayer.rtsp;

import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.CodecSpecificDataUtil;
import androidx.media3.common.util.Util;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SampleQueue;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.SocketFactory;

public final class RtspMediaPeriod implements MediaPeriod {

  /** Told the session's duration once PLAY has been answered. */
  interface Listener {
    void onSourceInfoRefreshed(long durationUs);
  }

  private final TransferRtpDataChannelFactory rtpDataChannelFactory;
  private final Uri uri;
  private final Listener listener;
  private final String userAgent;
  private final SocketFactory socketFactory;
  private final SampleQueue sampleQueue;

  private Handler handler;
  private Callback callback;
  private Thread loader;
  private Socket socket;
  private OutputStream requests;
  private int cseq;
  private String session;
  private volatile TrackGroupArray trackGroups;
  private volatile IOException prepareError;
  private volatile IOException loadError;
  private volatile boolean released;

  /**
   * debugLoggingEnabled is ignored here; media3's own period passes it on to log the RTSP
   * messages.
   */
  RtspMediaPeriod(Allocator allocator, TransferRtpDataChannelFactory rtpDataChannelFactory, Uri uri,
      Listener listener, String userAgent, SocketFactory socketFactory, boolean debugLoggingEnabled) {
    this.rtpDataChannelFactory = rtpDataChannelFactory;
    this.uri = uri;
    this.listener = listener;
    this.userAgent = userAgent;
    this.socketFactory = socketFactory;
    sampleQueue = SampleQueue.createWithoutDrm(allocator);
  }

  @Override
  public void prepare(Callback callback, long positionUs) {
    this.callback = callback;
    handler = Util.createHandlerForCurrentLooper();
    loader = new Thread(this::load, "RtspMediaPeriod");
    loader.start();
  }

  /** Sends TEARDOWN, closes the connection and frees the queued samples. */
  void release() {
    released = true;
    Socket connection;
    synchronized (this) {
      connection = socket;
      if (connection != null && session != null) {
        try {
          send("TEARDOWN", uri.toString(), "Session: " + session + "\r\n");
        } catch (IOException ignored) {
          // The connection is closed below either way.
        }
      }
    }
    if (connection != null) {
      try {
        connection.close();
      } catch (IOException ignored) {
        // Nothing more to release.
      }
    }
    if (loader != null) {
      try {
        loader.join(1_000L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    sampleQueue.release();
  }

  private void load() {
    String host = uri.getHost();
    int port = uri.getPort() > 0 ? uri.getPort() : 554;
    try (Socket connection = socketFactory.createSocket()) {
      connection.connect(new InetSocketAddress(host, port), rtpDataChannelFactory.timeoutMs);
      connection.setSoTimeout(rtpDataChannelFactory.timeoutMs);
      DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
      synchronized (this) {
        if (released) {
          return;
        }
        socket = connection;
        requests = connection.getOutputStream();
      }
      // DESCRIBE is the first request here and any answer but 200 fails; media3's client sends
      // OPTIONS first and answers a 401 with the credentials from the URL.
      send("DESCRIBE", uri.toString(), "Accept: application/sdp\r\n");
      Map<String, String> describe = readResponse(in, "");
      String base = describe.getOrDefault("content-base", uri.toString());
      Map<String, String> media = parseVideoMedia(describe.get("body"));
      Format format = buildFormat(media.get("sprop-parameter-sets"));
      // Interleaved TCP is always asked for; media3 tries UDP first and falls back to TCP unless
      // told to force it.
      send("SETUP", resolve(base, media.get("control")),
          "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
      String sessionHeader = readResponse(in, "").get("session");
      if (sessionHeader == null) {
        throw new IOException("RTSP SETUP answered no session");
      }
      synchronized (this) {
        session = sessionHeader.split(";")[0].trim();
      }
      send("PLAY", resolve(base, "*"), "Session: " + session + "\r\nRange: npt=0.000-\r\n");
      readResponse(in, "");
      sampleQueue.format(format);
      trackGroups = new TrackGroupArray(new TrackGroup(format));
      handler.post(() -> {
        if (!released) {
          listener.onSourceInfoRefreshed(C.TIME_UNSET);
          callback.onPrepared(this);
        }
      });
      RtpH264Reader reader = new RtpH264Reader(sampleQueue, Integer.parseInt(media.get("clock-rate")));
      byte[] packet = new byte[65_535];
      // No keep-alive is sent while playing; media3's client sends periodic requests so the server
      // does not time the session out.
      while (!released) {
        int first = in.readUnsignedByte();
        if (first != '$') {
          // A reply to a request sent while playing (TEARDOWN), whose first byte was read.
          readResponse(in, String.valueOf((char) first));
          continue;
        }
        int channel = in.readUnsignedByte();
        int length = in.readUnsignedShort();
        in.readFully(packet, 0, length);
        if (channel == 0) {
          reader.consume(packet, length);
          handler.post(() -> {
            if (!released) {
              callback.onContinueLoadingRequested(this);
            }
          });
        }
      }
    } catch (IOException | RuntimeException e) {
      if (!released) {
        IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
        if (trackGroups == null) {
          prepareError = error;
        } else {
          loadError = error;
        }
      }
    }
  }

  private synchronized void send(String method, String url, String headers) throws IOException {
    String request = method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\nUser-Agent: "
        + userAgent + "\r\n" + headers + "\r\n";
    requests.write(request.getBytes(StandardCharsets.UTF_8));
    requests.flush();
  }

  /** Reads one RTSP response: its headers by lower-case name, and its body under "body". */
  private static Map<String, String> readResponse(DataInputStream in, String start) throws IOException {
    Map<String, String> headers = new HashMap<>();
    String status = start + readLine(in);
    String[] parts = status.split(" ");
    for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
      }
    }
    byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
    in.readFully(body);
    headers.put("body", new String(body, StandardCharsets.UTF_8));
    if (parts.length < 2 || !parts[1].equals("200")) {
      throw new IOException("RTSP " + status);
    }
    return headers;
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new EOFException("RTSP connection closed");
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  /** The first H.264 video media of the SDP: its control, clock rate and format parameters. */
  private static Map<String, String> parseVideoMedia(String sdp) throws IOException {
    Map<String, String> media = null;
    String payloadType = "";
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        if (media != null && media.containsKey("clock-rate")) {
          break;
        }
        String[] fields = line.substring(2).split(" ");
        // Only the first H.264 video track is read and other media are skipped, where media3 also
        // reads audio and other video codecs such as H.265.
        media = fields[0].equals("video") && fields.length > 3 ? new HashMap<>() : null;
        payloadType = media != null ? fields[3] : "";
      } else if (media != null && line.startsWith("a=control:")) {
        media.put("control", line.substring("a=control:".length()).trim());
      } else if (media != null && line.startsWith("a=rtpmap:" + payloadType + " ")) {
        String[] encoding = line.substring(line.indexOf(' ') + 1).trim().split("/");
        if (encoding[0].equalsIgnoreCase("H264") && encoding.length > 1) {
          media.put("clock-rate", encoding[1]);
        }
      } else if (media != null && line.startsWith("a=fmtp:" + payloadType + " ")) {
        for (String parameter : line.substring(line.indexOf(' ') + 1).split(";")) {
          int equals = parameter.indexOf('=');
          if (equals > 0) {
            media.put(parameter.substring(0, equals).trim(), parameter.substring(equals + 1).trim());
          }
        }
      }
    }
    if (media == null || !media.containsKey("clock-rate") || !media.containsKey("sprop-parameter-sets")) {
      throw new IOException("RTSP SDP has no H.264 video with sprop-parameter-sets");
    }
    return media;
  }

  /** video/avc with the size read from the SPS, and SPS and PPS (with start codes) as initialization data. */
  private static Format buildFormat(String spropParameterSets) throws IOException {
    List<byte[]> initializationData = new ArrayList<>();
    for (String set : spropParameterSets.split(",")) {
      byte[] nalUnit = Base64.decode(set, Base64.DEFAULT);
      byte[] data = new byte[NalUnitUtil.NAL_START_CODE.length + nalUnit.length];
      System.arraycopy(NalUnitUtil.NAL_START_CODE, 0, data, 0, NalUnitUtil.NAL_START_CODE.length);
      System.arraycopy(nalUnit, 0, data, NalUnitUtil.NAL_START_CODE.length, nalUnit.length);
      initializationData.add(data);
    }
    byte[] sps = initializationData.get(0);
    if (initializationData.size() < 2 || (sps[NalUnitUtil.NAL_START_CODE.length] & 0x1F) != 7) {
      throw new IOException("RTSP SDP has no SPS and PPS");
    }
    NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(sps, NalUnitUtil.NAL_START_CODE.length, sps.length);
    return new Format.Builder()
        .setSampleMimeType(MimeTypes.VIDEO_H264)
        .setCodecs(CodecSpecificDataUtil.buildAvcCodecString(
            spsData.profileIdc, spsData.constraintsFlagsAndReservedZero2Bits, spsData.levelIdc))
        .setWidth(spsData.width)
        .setHeight(spsData.height)
        .setPixelWidthHeightRatio(spsData.pixelWidthHeightRatio)
        .setInitializationData(initializationData)
        .build();
  }

  private static String resolve(String base, String control) {
    if (control == null || control.equals("*")) {
      return base;
    }
    if (control.startsWith("rtsp://")) {
      return control;
    }
    return base.endsWith("/") ? base + control : base + "/" + control;
  }

  @Override
  public void maybeThrowPrepareError() throws IOException {
    if (prepareError != null) {
      throw prepareError;
    }
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @Override
  public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags,
      SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
        streams[i] = null;
      }
      if (streams[i] == null && selections[i] != null) {
        streams[i] = new VideoSampleStream();
        streamResetFlags[i] = true;
      }
    }
    return positionUs;
  }

  @Override
  public void discardBuffer(long positionUs, boolean toKeyframe) {
    sampleQueue.discardTo(positionUs, toKeyframe, true);
  }

  @Override
  public long readDiscontinuity() {
    return C.TIME_UNSET;
  }

  /**
   * The position is returned without sending anything, where media3's own period can seek an
   * on-demand stream.
   */
  @Override
  public long seekToUs(long positionUs) {
    // A live camera can't seek.
    return positionUs;
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    return positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    long largest = sampleQueue.getLargestQueuedTimestampUs();
    return largest == Long.MIN_VALUE ? 0L : largest;
  }

  @Override
  public long getNextLoadPositionUs() {
    return getBufferedPositionUs();
  }

  @Override
  public boolean continueLoading(LoadingInfo loadingInfo) {
    return false;
  }

  @Override
  public boolean isLoading() {
    return !released && loadError == null;
  }

  @Override
  public void reevaluateBuffer(long positionUs) {
  }

  private final class VideoSampleStream implements SampleStream {
    @Override
    public boolean isReady() {
      return sampleQueue.isReady(false);
    }

    @Override
    public void maybeThrowError() throws IOException {
      if (loadError != null) {
        throw loadError;
      }
    }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
      return sampleQueue.read(formatHolder, buffer, readFlags, false);
    }

    @Override
    public int skipData(long positionUs) {
      int count = sampleQueue.getSkipCount(positionUs, false);
      sampleQueue.skip(count);
      return count;
    }
  }
}
