/*
 * Pulls video access units from an RTSP media period and feeds them straight into a MediaCodec
 * decoder that renders onto the caller's Surface, without a full player. start spawns a
 * display-priority HandlerThread and posts initialize, which builds the RtspMediaPeriod and begins
 * preparing it. onPrepared picks the first video track, selects it to get a SampleStream and
 * configures the decoder. After that, pump reposts itself on the same handler, alternately
 * draining decoder output and moving one sample at a time through a single pending slot into a
 * codec input buffer. stop tears down the decoder, the period and the allocator on the worker
 * thread, while the volatile flags and latency figures can be read from any thread.
 */
package androidx.media3.exoplayer.rtsp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.FixedTrackSelection;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import com.dravetra.gtlpr.CameraPlayerCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/** RTSP 스트림의 access unit을 직접 디코딩해 출력 Surface에 렌더한다. */
public final class LowLatencyCameraDecoder implements MediaPeriod.Callback {

  private static final String TAG = "GT_LPR_CAMERA";
  /** 2560×1920 카메라의 SPS. 일치하면 저지연 SPS로 교체한다. */
  private static final String CAMERA_2560_SPS = "AAAAAWdkADKsFRSgKADxkA==";
  /**
   * Replacement parameter set handed to the decoder as csd-0 when the incoming first init entry at
   * 2560×1920 encodes to CAMERA_2560_SPS; see configureDecoder.
   */
  private static final String CAMERA_2560_LOW_DELAY_SPS = "AAAAAWdkADKsFRSgKADxoBtBEI1A";
  /**
   * Measured from startedAtMs; if onPrepared has not set prepared within this time, pump throws an
   * IOException that fail reports.
   */
  private static final int PREPARE_TIMEOUT_MS = 6_000;
  private static final int RTP_TIMEOUT_MS = 3_000;
  private static final int PUMP_IDLE_DELAY_MS = 5;
  /**
   * Caps queued samples per pump call so other handler messages, such as stop's release task, can
   * run between batches.
   */
  private static final int MAX_SAMPLES_PER_PUMP = 12;
  private static final int MAX_OUTPUTS_PER_DRAIN = 16;
  private static final long STATISTICS_INTERVAL_MS = 2_000L;
  /**
   * Used when the format has no frame rate. A 20 fps camera gets KEY_FRAME_RATE 20 but
   * KEY_OPERATING_RATE 30, because the operating rate is raised to the minimum below.
   */
  private static final float DEFAULT_CAMERA_FRAME_RATE = 20f;
  private static final float MINIMUM_CODEC_OPERATING_RATE = 30f;

  private final String cameraUrl;
  private final Surface outputSurface;
  private final CameraPlayerCallback listener;
  private final FormatHolder formatHolder = new FormatHolder();
  /**
   * Reused for every read. Its data still holds the pending sample's bytes until
   * queuePendingSample copies them, so no new read may happen while pendingSample is set; pump's
   * loop condition checks pendingSample before calling readNextSample.
   */
  private final DecoderInputBuffer sampleBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
  private final MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
  /**
   * One System.nanoTime per queued input, polled once per rendered or released output in FIFO
   * order to estimate decoder latency; cleared whenever a new codec is configured.
   */
  private final ArrayDeque<Long> queuedSampleTimesNs = new ArrayDeque<>();
  /**
   * A single instance, so removeCallbacks can cancel an already posted pump.
   */
  private final Runnable pumpRunnable = this::pump;

  private HandlerThread workerThread;
  private Handler workerHandler;
  private DefaultAllocator allocator;
  private RtspMediaPeriod mediaPeriod;
  private SampleStream sampleStream;
  private MediaCodec decoder;
  private Format decoderFormat;
  /**
   * Sample read from the stream but not yet accepted by the codec because no input buffer was
   * free; it is retried on the next loop pass or pump.
   */
  private PendingSample pendingSample;

  private volatile boolean running;
  private volatile boolean prepared;
  private volatile boolean firstFrameRendered;
  private volatile boolean errorReported;
  private long startedAtMs;
  private long lastStatisticsAtMs;
  private long receivedFrameCount;
  private long decodedFrameCount;
  /**
   * Presentation time of the last sample read, compared against the buffered position in
   * updateStatistics.
   */
  private long lastSampleTimeUs = C.TIME_UNSET;
  private volatile long sampleQueueDurationMs;
  private volatile long decoderQueueDurationMs;

  public LowLatencyCameraDecoder(String cameraUrl, Surface outputSurface, CameraPlayerCallback listener) {
    // A null URL becomes empty, which start rejects.
    this.cameraUrl = cameraUrl == null ? "" : cameraUrl.trim();
    this.outputSurface = outputSurface;
    this.listener = listener;
  }

  public synchronized void start() {
    if (running) {
      return;
    }
    if (cameraUrl.isEmpty() || outputSurface == null || !outputSurface.isValid()) {
      notifyError("분석용 카메라 입력을 시작할 수 없습니다.");
      return;
    }
    running = true;
    prepared = false;
    firstFrameRendered = false;
    errorReported = false;
    // Decoding and rendering run on this dedicated looper; every scheduled step below is posted to
    // its handler.
    workerThread = new HandlerThread("GT-LPR-DirectCamera", Process.THREAD_PRIORITY_DISPLAY);
    workerThread.start();
    workerHandler = new Handler(workerThread.getLooper());
    workerHandler.post(this::initialize);
  }

  public synchronized void stop() {
    // Already stopped: nothing was started since the last stop, or start failed validation.
    if (!running && workerThread == null) {
      return;
    }
    running = false;
    Handler handler = workerHandler;
    HandlerThread thread = workerThread;
    workerHandler = null;
    workerThread = null;
    if (handler == null || thread == null) {
      releaseInternal();
      return;
    }
    // On the worker thread itself, posting and waiting would block the only thread that could
    // count the latch down, so release runs inline.
    if (Looper.myLooper() == thread.getLooper()) {
      releaseInternal();
    } else {
      CountDownLatch latch = new CountDownLatch(1);
      handler.post(() -> {
        try {
          releaseInternal();
        } finally {
          latch.countDown();
        }
      });
      try {
        // Waits at most 1.5 s; after a timeout it goes on to quit the thread, and quitSafely still
        // lets messages already due, including the release task, run before the looper exits.
        latch.await(1_500L, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    thread.quitSafely();
  }

  public boolean hasRenderedFirstFrame() {
    return firstFrameRendered;
  }

  /** 마지막으로 출력된 프레임이 디코더에 입력된 뒤 출력되기까지 걸린 시간(ms). */
  public long getDecoderQueueDurationMs() {
    return decoderQueueDurationMs;
  }

  /** 버퍼된 위치와 마지막으로 읽은 샘플 시간의 차이(ms). */
  public long getSampleQueueDurationMs() {
    return sampleQueueDurationMs;
  }

  @Override
  public void onPrepared(MediaPeriod mediaPeriod) {
    // Ignores callbacks after stop or from a period that has since been replaced.
    if (!running || mediaPeriod != this.mediaPeriod) {
      return;
    }
    try {
      TrackGroupArray trackGroups = this.mediaPeriod.getTrackGroups();
      Format selectedFormat = null;
      TrackGroup selectedGroup = null;
      int selectedTrack = C.INDEX_UNSET;
      // The outer loop ends as soon as a group holds a video format, so the first video track of
      // the first such group wins.
      for (int i = 0; i < trackGroups.length && selectedGroup == null; i++) {
        TrackGroup group = trackGroups.get(i);
        for (int j = 0; j < group.length; j++) {
          Format format = group.getFormat(j);
          if (format.sampleMimeType != null && MimeTypes.isVideo(format.sampleMimeType)) {
            selectedGroup = group;
            selectedFormat = format;
            selectedTrack = j;
            break;
          }
        }
      }
      if (selectedGroup == null || selectedFormat == null) {
        throw new IllegalStateException("카메라 영상 트랙이 없습니다.");
      }
      ExoTrackSelection selection = new FixedTrackSelection(selectedGroup, selectedTrack);
      ExoTrackSelection[] selections = new ExoTrackSelection[]{selection};
      SampleStream[] streams = new SampleStream[1];
      // No stream flags are kept, reset flags go into a throwaway array, and the position is 0;
      // streams[0] receives the stream for the single selection.
      this.mediaPeriod.selectTracks(
          selections,
          new boolean[]{false},
          streams,
          new boolean[1],
          0L);
      SampleStream stream = streams[0];
      if (stream == null) {
        throw new IllegalStateException("카메라 영상 스트림 선택 실패");
      }
      sampleStream = stream;
      configureDecoder(selectedFormat);
      prepared = true;
      // Starts reading right away rather than waiting for the idle pump delay.
      schedulePump(0L);
    } catch (RuntimeException | IOException e) {
      fail("분석용 카메라 영상 준비 실패", e);
    }
  }

  @Override
  public void onContinueLoadingRequested(MediaPeriod mediaPeriod) {
    // The period wants loading to continue, so pump runs at once and consumes samples.
    if (running && mediaPeriod == this.mediaPeriod) {
      schedulePump(0L);
    }
  }

  private void initialize() {
    if (!running) {
      return;
    }
    try {
      startedAtMs = SystemClock.elapsedRealtime();
      lastStatisticsAtMs = startedAtMs;
      // Trim-on-reset allocator of default-size segments with four allocated up front;
      // releaseInternal resets it and discardConsumedSamples trims it.
      allocator = new DefaultAllocator(/* trimOnReset= */ true, C.DEFAULT_BUFFER_SEGMENT_SIZE, 4);
      mediaPeriod = new RtspMediaPeriod(
          allocator,
          new TransferRtpDataChannelFactory(RTP_TIMEOUT_MS),
          Uri.parse(cameraUrl),
          new SessionTimingListener(),
          "GT-LPR-Android",
          SocketFactory.getDefault(),
          false);
      // Preparation completes asynchronously through onPrepared; the delayed pump meanwhile polls
      // for prepare errors and the timeout.
      mediaPeriod.prepare(this, 0L);
      schedulePump(PUMP_IDLE_DELAY_MS);
    } catch (RuntimeException e) {
      fail("분석용 카메라 입력 초기화 실패", e);
    }
  }

  private void pump() {
    if (!running) {
      return;
    }
    try {
      RtspMediaPeriod currentMediaPeriod = mediaPeriod;
      if (currentMediaPeriod == null) {
        throw new IllegalStateException("카메라 입력기가 준비되지 않았습니다.");
      }
      // Until prepared, pump only surfaces prepare errors and enforces PREPARE_TIMEOUT_MS, polling
      // every 5 ms.
      if (!prepared) {
        currentMediaPeriod.maybeThrowPrepareError();
        if (SystemClock.elapsedRealtime() - startedAtMs >= PREPARE_TIMEOUT_MS) {
          throw new IOException("카메라 영상 준비 시간 초과");
        }
        schedulePump(PUMP_IDLE_DELAY_MS);
        return;
      }

      // 입력 큐를 채우기 전에 디코더 출력을 먼저 수거한다.
      drainDecoderOutput();

      boolean receivedWork = false;
      int processedSamples = 0;
      // Retries a pending sample before reading a new one. The loop stops after 12 samples, on
      // stop, when nothing is readable, or when the codec has no free input buffer. A format read
      // returns true with no pending sample and counts as processed work.
      while (processedSamples < MAX_SAMPLES_PER_PUMP && running && (pendingSample != null || readNextSample())) {
        if (pendingSample == null || queuePendingSample()) {
          processedSamples++;
          receivedWork = true;
          drainDecoderOutput();
        } else {
          break;
        }
      }

      updateStatistics();
      // After useful work the next pump runs immediately; otherwise it idles 5 ms.
      schedulePump(receivedWork ? 0L : PUMP_IDLE_DELAY_MS);
    } catch (RuntimeException | IOException e) {
      fail("분석용 카메라 프레임 처리 실패", e);
    }
  }

  private boolean readNextSample() throws IOException {
    if (sampleStream == null) {
      return false;
    }
    // Turns loading errors in the stream into an IOException for pump's catch.
    sampleStream.maybeThrowError();
    sampleBuffer.clear();
    formatHolder.clear();
    int result = sampleStream.readData(formatHolder, sampleBuffer, /* readFlags= */ 0);
    // Format changes reconfigure the decoder but leave pendingSample empty.
    if (result == C.RESULT_NOTHING_READ) {
      return false;
    }
    if (result == C.RESULT_FORMAT_READ) {
      if (formatHolder.format != null) {
        configureDecoder(formatHolder.format);
      }
      return true;
    }
    if (result != C.RESULT_BUFFER_READ) {
      return false;
    }
    // After flip, position is 0 and limit is the number of bytes written, so remaining gives the
    // sample size.
    sampleBuffer.flip();
    int size = sampleBuffer.data != null ? sampleBuffer.data.remaining() : 0;
    int flags = 0;
    if (sampleBuffer.isKeyFrame()) {
      flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }
    if (sampleBuffer.isEndOfStream()) {
      flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
    }
    // Only size, time and flags are recorded; the bytes stay in sampleBuffer.data.
    pendingSample = new PendingSample(size, sampleBuffer.timeUs, flags);
    lastSampleTimeUs = sampleBuffer.timeUs;
    receivedFrameCount++;
    return true;
  }

  private boolean queuePendingSample() {
    MediaCodec codec = decoder;
    PendingSample pending = pendingSample;
    if (codec == null || pending == null) {
      return false;
    }
    // Non-blocking; a negative index means no free buffer, so the sample stays pending and false
    // ends pump's loop.
    int inputIndex = codec.dequeueInputBuffer(0L);
    if (inputIndex < 0) {
      return false;
    }
    ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
    if (inputBuffer == null || inputBuffer.capacity() < pending.size) {
      throw new IllegalStateException("카메라 프레임이 디코더 입력 크기를 초과했습니다.");
    }
    inputBuffer.clear();
    ByteBuffer sourceBuffer = sampleBuffer.data;
    if (pending.size > 0) {
      if (sourceBuffer == null || sourceBuffer.limit() < pending.size) {
        throw new IllegalStateException("카메라 프레임 버퍼가 올바르지 않습니다.");
      }
      // Copies exactly pending.size bytes from the start of the reused buffer, whatever its
      // position was left at.
      sourceBuffer.position(0);
      sourceBuffer.limit(pending.size);
      inputBuffer.put(sourceBuffer);
    }
    codec.queueInputBuffer(inputIndex, 0, pending.size, pending.timeUs, pending.flags);
    queuedSampleTimesNs.addLast(System.nanoTime());
    pendingSample = null;
    // Lets the period drop sample data up to the queued time. Allocator trimming happens on every
    // 20th received frame (counts 20, 40, ...), checked here at queue time.
    discardConsumedSamples(pending.timeUs);
    return true;
  }

  private void discardConsumedSamples(long timeUs) {
    RtspMediaPeriod currentMediaPeriod = mediaPeriod;
    if (currentMediaPeriod != null && timeUs != C.TIME_UNSET) {
      currentMediaPeriod.discardBuffer(timeUs, false);
    }
    DefaultAllocator currentAllocator = allocator;
    if (currentAllocator != null && receivedFrameCount % 20 == 0) {
      currentAllocator.trim();
    }
  }

  private void drainDecoderOutput() {
    MediaCodec codec = decoder;
    if (codec == null) {
      return;
    }
    // At most 16 buffers per call, including format-change notices; any other negative code, such
    // as try-again-later, ends the drain early.
    for (int drained = 0; drained < MAX_OUTPUTS_PER_DRAIN; drained++) {
      int outputIndex = codec.dequeueOutputBuffer(outputBufferInfo, 0L);
      if (outputIndex >= 0) {
        // Pairs each output with the oldest queued input: an input queued 40 ms before its output
        // yields 40.
        Long queuedAtNs = queuedSampleTimesNs.pollFirst();
        if (queuedAtNs != null) {
          decoderQueueDurationMs = Math.max(0L, (System.nanoTime() - queuedAtNs) / 1_000_000L);
        }
        boolean endOfStream = (outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        boolean configOnly = (outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        // Passing true renders the buffer to the Surface; end-of-stream and codec-config buffers
        // are released without rendering.
        codec.releaseOutputBuffer(outputIndex, !endOfStream && !configOnly);
        if (!endOfStream && !configOnly) {
          decodedFrameCount++;
          if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (listener != null) {
              listener.onFirstFrameRendered();
            }
          }
        }
        if (endOfStream) {
          // End of stream becomes an exception so pump's catch reports it through fail.
          throw new IllegalStateException("카메라 영상이 종료되었습니다.");
        }
      } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        notifyVideoSize(codec.getOutputFormat());
      } else {
        return;
      }
    }
  }

  private void configureDecoder(Format format) throws IOException {
    if (format == null || format.sampleMimeType == null || !MimeTypes.isVideo(format.sampleMimeType)) {
      return;
    }
    // Without a size in the format, the decoder is configured at 1920×1440.
    int width = format.width > 0 ? format.width : 1_920;
    int height = format.height > 0 ? format.height : 1_440;
    // Keeps the running decoder when the mime type and the stored format's dimensions match;
    // otherwise it is released and a new one is built.
    if (decoder != null && decoderFormat != null
        && format.sampleMimeType.equals(decoderFormat.sampleMimeType)
        && width == decoderFormat.width
        && height == decoderFormat.height) {
      return;
    }
    releaseDecoder();
    MediaFormat mediaFormat = MediaFormat.createVideoFormat(format.sampleMimeType, width, height);
    // Init entries become csd-0, csd-1 and so on; only entry 0 at 2560×1920 can be swapped for
    // CAMERA_2560_LOW_DELAY_SPS.
    for (int i = 0; i < format.initializationData.size(); i++) {
      byte[] data = format.initializationData.get(i);
      if (width == 2_560 && height == 1_920 && i == 0
          && CAMERA_2560_SPS.equals(Base64.encodeToString(data, Base64.NO_WRAP))) {
        data = Base64.decode(CAMERA_2560_LOW_DELAY_SPS, Base64.DEFAULT);
      }
      mediaFormat.setByteBuffer("csd-" + i, ByteBuffer.wrap(data));
    }
    // Falls back to one byte per pixel, floored at 1 MiB: 1920×1440 gives 2,764,800, while 640×480
    // gives 307,200 and is raised to 1,048,576.
    int maxInputSize = format.maxInputSize > 0 ? format.maxInputSize : width * height;
    mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(maxInputSize, 1_048_576));
    float operatingRate = format.frameRate > 0f ? format.frameRate : DEFAULT_CAMERA_FRAME_RATE;
    operatingRate = Math.max(operatingRate, MINIMUM_CODEC_OPERATING_RATE);
    mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, format.frameRate > 0f ? format.frameRate : DEFAULT_CAMERA_FRAME_RATE);
    mediaFormat.setFloat(MediaFormat.KEY_OPERATING_RATE, operatingRate);
    // Priority 0 requests realtime handling from the codec.
    mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
    // KEY_LOW_LATENCY exists only from API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
    }
    MediaCodec codec = MediaCodec.createDecoderByType(format.sampleMimeType);
    try {
      // 기능 조회 결과는 사용하지 않는다.
      MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo()
          .getCapabilitiesForType(format.sampleMimeType);
      capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
      MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
      if (videoCapabilities != null) {
        videoCapabilities.isSizeSupported(width, height);
      }
    } catch (RuntimeException e) {
      // 조회 실패는 무시한다.
    }
    try {
      // Output goes straight to outputSurface. If configure or start throws, the codec is released
      // and the exception reaches the caller's catch, with decoder still null.
      codec.configure(mediaFormat, outputSurface, null, 0);
      codec.start();
      applyRuntimeLowLatency(codec);
    } catch (RuntimeException e) {
      codec.release();
      throw e;
    }
    decoder = codec;
    decoderFormat = format;
    // The new codec holds none of the earlier inputs, so their timestamps would mismatch outputs.
    queuedSampleTimesNs.clear();
    // Reports the configured size; the codec's actual output size arrives later through
    // INFO_OUTPUT_FORMAT_CHANGED.
    notifyVideoSize(width, height);
    codec.getName();
  }

  private void releaseDecoder() {
    MediaCodec codec = decoder;
    // Clearing the fields first makes drain and queue calls no-ops even if stop or release throws.
    decoder = null;
    decoderFormat = null;
    if (codec == null) {
      return;
    }
    try {
      codec.stop();
    } catch (RuntimeException ignored) {
      // 스트림 중단 경로에서는 release로 정리한다.
    }
    codec.release();
  }

  private void releaseInternal() {
    // When reached from stop the field is already null, so nothing is removed here; any queued
    // pump then returns early because running is false.
    Handler handler = workerHandler;
    if (handler != null) {
      handler.removeCallbacks(pumpRunnable);
    }
    pendingSample = null;
    sampleStream = null;
    prepared = false;
    // The decoder is released before the period and allocator that feed it.
    releaseDecoder();
    RtspMediaPeriod periodToRelease = mediaPeriod;
    mediaPeriod = null;
    if (periodToRelease != null) {
      periodToRelease.release();
    }
    DefaultAllocator allocatorToRelease = allocator;
    allocator = null;
    if (allocatorToRelease != null) {
      allocatorToRelease.reset();
    }
    queuedSampleTimesNs.clear();
  }

  private void schedulePump(long delayMs) {
    Handler handler = workerHandler;
    if (handler == null || !running) {
      return;
    }
    // Removing first keeps at most one pump queued, so a delayed idle pump cannot duplicate an
    // immediate one.
    handler.removeCallbacks(pumpRunnable);
    if (delayMs <= 0L) {
      handler.post(pumpRunnable);
    } else {
      handler.postDelayed(pumpRunnable, delayMs);
    }
  }

  private void updateStatistics() {
    long now = SystemClock.elapsedRealtime();
    // Recomputed at most every 2 s.
    if (now - lastStatisticsAtMs < STATISTICS_INTERVAL_MS) {
      return;
    }
    RtspMediaPeriod currentMediaPeriod = mediaPeriod;
    long bufferedPosition = currentMediaPeriod == null ? C.TIME_UNSET : currentMediaPeriod.getBufferedPositionUs();
    // Zero when either time is unknown, the source has ended, or the buffer lags the last read;
    // otherwise, for example, buffered 5,200,000 µs minus last sample 5,000,000 µs gives 200 ms.
    if (lastSampleTimeUs == C.TIME_UNSET || bufferedPosition == C.TIME_UNSET
        || bufferedPosition == C.TIME_END_OF_SOURCE || bufferedPosition < lastSampleTimeUs) {
      sampleQueueDurationMs = 0L;
    } else {
      sampleQueueDurationMs = Math.max(0L, (bufferedPosition - lastSampleTimeUs) / 1_000L);
    }
    lastStatisticsAtMs = now;
  }

  private void notifyVideoSize(MediaFormat outputFormat) {
    if (outputFormat == null) {
      return;
    }
    // Missing keys become 0, which the int overload ignores.
    int width = outputFormat.containsKey(MediaFormat.KEY_WIDTH) ? outputFormat.getInteger(MediaFormat.KEY_WIDTH) : 0;
    int height = outputFormat.containsKey(MediaFormat.KEY_HEIGHT) ? outputFormat.getInteger(MediaFormat.KEY_HEIGHT) : 0;
    notifyVideoSize(width, height);
  }

  private void notifyVideoSize(int width, int height) {
    if (width <= 0 || height <= 0 || listener == null) {
      return;
    }
    listener.onVideoSizeChanged(width, height);
  }

  private void applyRuntimeLowLatency(MediaCodec codec) {
    // The runtime low-latency parameter needs API 30 and repeats the flag set in the format.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || codec == null) {
      return;
    }
    try {
      Bundle parameters = new Bundle();
      parameters.putInt(MediaCodec.PARAMETER_KEY_LOW_LATENCY, 1);
      codec.setParameters(parameters);
    } catch (RuntimeException e) {
      // A failure to apply the parameter is swallowed and configuration continues.
      safeMessage(e);
    }
  }

  private void fail(String prefix, Throwable error) {
    // Reports at most one error per start, since start resets errorReported; errors after stop are
    // dropped. pump does not repost itself from its catch.
    if (!running || errorReported) {
      return;
    }
    errorReported = true;
    String message = safeMessage(error);
    notifyError(message.isEmpty() ? prefix : prefix + ": " + message);
  }

  private void notifyError(String message) {
    if (listener != null) {
      // A null message is passed on as an empty string.
      listener.onError(message == null ? "" : message);
    }
  }

  private static String safeMessage(Throwable throwable) {
    // A null throwable or message yields an empty string, which fail then replaces with the bare
    // prefix.
    if (throwable == null || throwable.getMessage() == null) {
      return "";
    }
    return throwable.getMessage().trim();
  }

}
