package androidx.media3.exoplayer.rtsp;

/** LowLatencyCameraDecoder의 대기 샘플: 크기 a, 시간 b(µs), MediaCodec 플래그 c. */
final class c {
  final int a;
  final long b;
  final int c;

  c(int a, long b, int c) {
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
