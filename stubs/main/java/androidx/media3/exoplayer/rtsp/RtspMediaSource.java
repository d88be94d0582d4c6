// Stand-in for media3-exoplayer-rtsp's RtspMediaSource (that module is served at no version): an
// unseekable source of one RtspMediaPeriod, for ExoPlayer.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaLibraryInfo;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.upstream.Allocator;

import javax.net.SocketFactory;

public final class RtspMediaSource extends BaseMediaSource {
  private static final int DEFAULT_TIMEOUT_MS = 8_000;

  public static final class Factory {
    public RtspMediaSource createMediaSource(MediaItem mediaItem) {
      return new RtspMediaSource(mediaItem);
    }
  }

  private final MediaItem mediaItem;

  private RtspMediaSource(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(TransferListener mediaTransferListener) {
    refreshTimeline(C.TIME_UNSET);
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() {
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    // Always sends RTP over the RTSP connection; the real source uses UDP unless its factory's
    // setForceUseRtpTcp is set.
    return new RtspMediaPeriod(
        allocator,
        new TransferRtpDataChannelFactory(DEFAULT_TIMEOUT_MS),
        mediaItem.localConfiguration.uri,
        this::refreshTimeline,
        MediaLibraryInfo.VERSION_SLASHY,
        SocketFactory.getDefault(),
        false);
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    ((RtspMediaPeriod) mediaPeriod).release();
  }

  @Override
  protected void releaseSourceInternal() {
  }

  private void refreshTimeline(long durationUs) {
    // Never seekable; the real source becomes seekable once the session timing shows it is not
    // live.
    refreshSourceInfo(new SinglePeriodTimeline(
        durationUs, /* isSeekable= */ false, /* isDynamic= */ false, /* useLiveConfiguration= */ false,
        /* manifest= */ null, mediaItem));
  }
}
