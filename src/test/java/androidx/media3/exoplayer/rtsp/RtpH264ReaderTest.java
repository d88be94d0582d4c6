package androidx.media3.exoplayer.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.TrackOutput;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpH264ReaderTest {
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    /** The samples written: bytes, time and flags. */
    private static final class Samples implements TrackOutput {
        final List<byte[]> data = new ArrayList<>();
        final List<Long> timesUs = new ArrayList<>();
        final List<Integer> flags = new ArrayList<>();
        private byte[] pending = new byte[0];

        @Override
        public void format(Format format) {
        }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int sampleDataPart) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int sampleDataPart) {
            pending = new byte[length];
            data.readBytes(pending, 0, length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            data.add(pending);
            timesUs.add(timeUs);
            this.flags.add(flags);
        }
    }

    private static byte[] packet(int sequence, long timestamp, boolean marker, int... payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | 96);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
        }
        for (int i = 0; i < payload.length; i++) {
            packet[12 + i] = (byte) payload[i];
        }
        return packet;
    }

    private static void feed(RtpH264Reader reader, byte[] packet) {
        reader.consume(packet, packet.length);
    }

    private static int[] stapA(byte[]... nalUnits) {
        List<Integer> bytes = new ArrayList<>();
        bytes.add(24 | 0x60);
        for (byte[] nal : nalUnits) {
            bytes.add(nal.length >> 8);
            bytes.add(nal.length & 0xFF);
            for (byte b : nal) {
                bytes.add(b & 0xFF);
            }
        }
        return bytes.stream().mapToInt(Integer::intValue).toArray();
    }

    @Test
    public void stapAAndFuAMakeOneKeyFrameAndSingleNalUnitsTheNextFrames() {
        Samples samples = new Samples();
        RtpH264Reader reader = new RtpH264Reader(samples, 90_000);
        feed(reader, packet(1, 1_000, false, stapA(SPS, PPS)));
        feed(reader, packet(2, 1_000, false, 0x7C, 0x85, 0xAA, 0xBB));
        feed(reader, packet(3, 1_000, false, 0x7C, 0x05, 0xCC));
        feed(reader, packet(4, 1_000, true, 0x7C, 0x45, 0xDD));
        feed(reader, packet(5, 10_000, true, 0x41, 0x9A, 0x01));

        assertEquals(2, samples.data.size());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C,
            (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD}, samples.data.get(0));
        assertEquals(C.BUFFER_FLAG_KEY_FRAME, (int) samples.flags.get(0));
        assertEquals(0L, (long) samples.timesUs.get(0));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x01}, samples.data.get(1));
        assertEquals(0, (int) samples.flags.get(1));
        assertEquals(100_000L, (long) samples.timesUs.get(1));
    }

    @Test
    public void framesBeforeTheFirstKeyFrameAreSkippedAndANewTimestampEndsAFrameWithoutMarker() {
        Samples samples = new Samples();
        RtpH264Reader reader = new RtpH264Reader(samples, 90_000);
        feed(reader, packet(7, 0xFFFF_FF00L, true, 0x41, 0x01));
        feed(reader, packet(8, 0xFFFF_FFFFL, false, 0x65, 0x02));
        // The 32-bit timestamp wraps: 0xFFFFFFFF to 0x2C is 45 ticks later.
        feed(reader, packet(9, 0x2CL, false, 0x41, 0x03));
        feed(reader, packet(10, 0x2CL + 900, true, 0x41, 0x04));

        assertEquals(3, samples.data.size());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 0x02}, samples.data.get(0));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x41, 0x03}, samples.data.get(1));
        assertEquals((0xFF * 1_000_000L) / 90_000, (long) samples.timesUs.get(0));
        assertEquals(((0xFF + 45) * 1_000_000L) / 90_000, (long) samples.timesUs.get(1));
        assertEquals(((0xFF + 45 + 900) * 1_000_000L) / 90_000, (long) samples.timesUs.get(2));
    }

    @Test
    public void aLostFragmentDropsTheRestOfItsNalUnit() {
        Samples samples = new Samples();
        RtpH264Reader reader = new RtpH264Reader(samples, 90_000);
        feed(reader, packet(1, 0, false, 0x65, 0x01));
        feed(reader, packet(2, 0, false, 0x7C, 0x85, 0xAA));
        feed(reader, packet(4, 0, true, 0x7C, 0x45, 0xCC));

        assertEquals(1, samples.data.size());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 0x01, 0, 0, 0, 1, 0x65, (byte) 0xAA}, samples.data.get(0));
    }
}
