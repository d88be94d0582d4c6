package androidx.media3.exoplayer.rtsp;

/** LowLatencyCameraDecoder's RtspMediaPeriod.Listener: the decoder keeps no timeline, so it ignores the session's timing. */
final class SessionTimingListener implements RtspMediaPeriod.Listener {
  @Override
  public void onSourceInfoRefreshed(long durationUs) {
  }
}
