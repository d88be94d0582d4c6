package androidx.media3.exoplayer.rtsp;

/** LowLatencyCameraDecoder의 대기 샘플: 크기 size, 시간 timeUs(µs), MediaCodec 플래그 flags. */
final class PendingSample {
  final int size;
  final long timeUs;
  final int flags;

  PendingSample(int size, long timeUs, int flags) {
    this.size = size;
    this.timeUs = timeUs;
    this.flags = flags;
  }
}
