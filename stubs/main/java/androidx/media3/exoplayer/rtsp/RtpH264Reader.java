// Stand-in for media3-exoplayer-rtsp's H.264 RTP payload reader (that module is served at no
// version): RTP packets (RFC 3550) with H.264 payloads (RFC 6184: single NAL unit, STAP-A, FU-A)
// become Annex B access units, written to a media3 TrackOutput (the period's SampleQueue).
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.C;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.Util;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayOutputStream;

final class RtpH264Reader {
  private static final int NAL_IDR = 5;
  private static final int STAP_A = 24;
  private static final int FU_A = 28;

  private final TrackOutput output;
  private final int clockRate;
  private final ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();

  private boolean keyFrame;
  private boolean keyFrameSeen;
  private boolean fragmentOpen;
  private int lastSequence = -1;
  private long lastTimestamp = C.TIME_UNSET;
  private long unwrappedTimestamp;

  RtpH264Reader(TrackOutput output, int clockRate) {
    this.output = output;
    this.clockRate = clockRate;
  }

  /** Reads one RTP packet of {@code length} bytes. */
  void consume(byte[] packet, int length) {
    if (length < 12 || (packet[0] & 0xC0) != 0x80) {
      return;
    }
    int offset = 12 + 4 * (packet[0] & 0x0F);
    if ((packet[0] & 0x10) != 0 && offset + 4 <= length) {
      offset += 4 + 4 * (((packet[offset + 2] & 0xFF) << 8) | (packet[offset + 3] & 0xFF));
    }
    int end = (packet[0] & 0x20) != 0 ? length - (packet[length - 1] & 0xFF) : length;
    if (offset >= end) {
      return;
    }
    boolean marker = (packet[1] & 0x80) != 0;
    int sequence = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    long timestamp = ((packet[4] & 0xFFL) << 24) | ((packet[5] & 0xFFL) << 16)
        | ((packet[6] & 0xFFL) << 8) | (packet[7] & 0xFFL);
    boolean lost = lastSequence >= 0 && sequence != ((lastSequence + 1) & 0xFFFF);
    lastSequence = sequence;
    if (lastTimestamp != C.TIME_UNSET && timestamp != lastTimestamp) {
      // A new timestamp starts a new access unit even when the last one had no marker.
      flush();
      unwrappedTimestamp += (int) (timestamp - lastTimestamp);
    }
    lastTimestamp = timestamp;

    int type = packet[offset] & 0x1F;
    if (type == STAP_A) {
      for (int i = offset + 1; i + 2 <= end; ) {
        int size = ((packet[i] & 0xFF) << 8) | (packet[i + 1] & 0xFF);
        i += 2;
        if (size == 0 || i + size > end) {
          break;
        }
        writeNalUnit(packet, i, size);
        i += size;
      }
    } else if (type == FU_A) {
      if (offset + 2 > end) {
        return;
      }
      int header = packet[offset + 1] & 0xFF;
      if ((header & 0x80) != 0) {
        accessUnit.write(NalUnitUtil.NAL_START_CODE, 0, NalUnitUtil.NAL_START_CODE.length);
        accessUnit.write((packet[offset] & 0xE0) | (header & 0x1F));
        keyFrame |= (header & 0x1F) == NAL_IDR;
        fragmentOpen = true;
      } else if (lost) {
        // A lost fragment spoils the NAL unit: the rest of it is dropped.
        fragmentOpen = false;
      }
      if (fragmentOpen) {
        accessUnit.write(packet, offset + 2, end - offset - 2);
      }
      if ((header & 0x40) != 0) {
        fragmentOpen = false;
      }
    } else if (type >= 1 && type <= 23) {
      writeNalUnit(packet, offset, end - offset);
    }
    if (marker) {
      flush();
    }
  }

  private void writeNalUnit(byte[] data, int offset, int size) {
    accessUnit.write(NalUnitUtil.NAL_START_CODE, 0, NalUnitUtil.NAL_START_CODE.length);
    accessUnit.write(data, offset, size);
    keyFrame |= (data[offset] & 0x1F) == NAL_IDR;
  }

  /** Writes the access unit read so far as one sample; nothing before the first key frame. */
  private void flush() {
    byte[] sample = accessUnit.toByteArray();
    accessUnit.reset();
    fragmentOpen = false;
    boolean key = keyFrame;
    keyFrame = false;
    keyFrameSeen |= key;
    if (sample.length == 0 || !keyFrameSeen) {
      return;
    }
    long timeUs = Util.scaleLargeTimestamp(
        unwrappedTimestamp, C.MICROS_PER_SECOND, clockRate);
    output.sampleData(new ParsableByteArray(sample), sample.length);
    output.sampleMetadata(timeUs, key ? C.BUFFER_FLAG_KEY_FRAME : 0, sample.length, 0, null);
  }
}
