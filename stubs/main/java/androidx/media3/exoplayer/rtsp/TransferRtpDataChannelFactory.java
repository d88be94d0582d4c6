// Stand-in for media3-exoplayer-rtsp's TransferRtpDataChannelFactory (that module is served at no
// version): RTP is carried interleaved on the RTSP connection, read with the given timeout.
package androidx.media3.exoplayer.rtsp;

final class TransferRtpDataChannelFactory {
  /** How long a read of the RTSP connection may wait for data before it fails. */
  final int timeoutMs;

  TransferRtpDataChannelFactory(int timeoutMs) {
    this.timeoutMs = timeoutMs;
  }
}
