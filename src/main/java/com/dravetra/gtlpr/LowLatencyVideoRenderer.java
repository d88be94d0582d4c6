/*
 * Media3 video renderer tuned for low latency. It asks the decoder for realtime priority and, on
 * Android 11 and later, for low-latency mode. It can also replace the base class's rules for
 * dropping late frames and forcing renders with fixed thresholds. When customDropEnabled is false,
 * every drop decision goes to MediaCodecVideoRenderer. A dropMode of "analysis" selects tighter
 * thresholds; any other value, including null, uses the default set.
 */
package com.dravetra.gtlpr;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class LowLatencyVideoRenderer extends MediaCodecVideoRenderer {
  public final boolean customDropEnabled;
  /**
   * Thresholds are compared with earlyUs, which is negative when a buffer is late, so -15,000
   * means 15 ms late.
   */
  public final long outputDropThresholdUs;
  public final long keyframeDropThresholdUs;
  public final long forceRenderThresholdUs;

  public LowLatencyVideoRenderer(
      final Context context,
      final MediaCodecAdapter.Factory codecAdapterFactory,
      final MediaCodecSelector mediaCodecSelector,
      final boolean enableDecoderFallback,
      final Handler eventHandler,
      final VideoRendererEventListener eventListener,
      final boolean customDropEnabled,
      final String dropMode) {
    // Passes zero joining time and the default dropped-frame notification count to the base
    // renderer.
    super(
        context,
        codecAdapterFactory,
        mediaCodecSelector,
        0L,
        enableDecoderFallback,
        eventHandler,
        eventListener,
        DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
    this.customDropEnabled = customDropEnabled;
    final boolean analysisMode = "analysis".equals(dropMode);
    // Analysis mode drops output more than 1 ms late and forces a render after 33 ms without one;
    // default mode allows 15 ms and 50 ms. The keyframe skip threshold is 180 ms late in both
    // modes.
    outputDropThresholdUs = analysisMode ? -1_000L : -15_000L;
    keyframeDropThresholdUs = -180_000L;
    forceRenderThresholdUs = analysisMode ? 33_000L : 50_000L;
  }

  @Override
  public final MediaCodecAdapter.Configuration getMediaCodecConfiguration(
      final MediaCodecInfo codecInfo,
      final Format format,
      final MediaCrypto crypto,
      final float operatingRate) {
    final MediaCodecAdapter.Configuration configuration =
        super.getMediaCodecConfiguration(codecInfo, format, crypto, operatingRate);
    // A priority of 0 requests realtime decoding; KEY_LOW_LATENCY exists only from Android 11, so
    // it is set only behind the version check.
    configuration.mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      configuration.mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
    }
    return configuration;
  }

  @Override
  public final boolean shouldDropOutputBuffer(
      final long earlyUs,
      final long elapsedRealtimeUs,
      final boolean isLastBuffer) {
    // In default mode, a buffer 20 ms late (earlyUs -20,000) is dropped, one 10 ms late is
    // rendered, and the last buffer is never dropped here.
    if (!customDropEnabled) {
      return super.shouldDropOutputBuffer(earlyUs, elapsedRealtimeUs, isLastBuffer);
    }
    // Drop only buffers that are later than the configured threshold.
    return earlyUs < outputDropThresholdUs && !isLastBuffer;
  }

  @Override
  public final boolean shouldDropBuffersToKeyframe(
      final long earlyUs,
      final long elapsedRealtimeUs,
      final boolean isLastBuffer) {
    if (!customDropEnabled) {
      return super.shouldDropBuffersToKeyframe(earlyUs, elapsedRealtimeUs, isLastBuffer);
    }
    // Skipping ahead to the next keyframe happens only beyond 180 ms late, for example at earlyUs
    // -200,000, and never for the last buffer.
    return earlyUs < keyframeDropThresholdUs && !isLastBuffer;
  }

  @Override
  public final boolean shouldForceRenderOutputBuffer(final long earlyUs, final long elapsedSinceLastRenderUs) {
    // In default mode, a buffer 20 ms late is forced out once more than 50 ms have passed since
    // the last render; a buffer only 10 ms late is never forced here.
    if (!customDropEnabled) {
      return super.shouldForceRenderOutputBuffer(earlyUs, elapsedSinceLastRenderUs);
    }
    // Force a render when the buffer is late and nothing was rendered for a while.
    return earlyUs < outputDropThresholdUs && elapsedSinceLastRenderUs > forceRenderThresholdUs;
  }
}
