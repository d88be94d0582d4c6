// Stand-in for the phone's hardware H.264 decoder (a device): a video/avc decoder registered with
// Robolectric's MediaCodec and MediaCodecList. It decodes the access units queued to it with JCodec
// (the parameter sets from the format's csd-0 and csd-1 too) and renders each picture into the
// Surface it was configured with, as the hardware decoder renders into the view's surface.
package host.codec;

import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import host.TextureLayer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class HardwareAvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String NAME = "c2.standin.avc.decoder";

    /** The format of the last configure call. */
    public static volatile MediaFormat configuredFormat;
    /** Pictures rendered into a surface. */
    public static final AtomicLong pictures = new AtomicLong();

    private volatile Surface surface;
    private H264Decoder decoder;
    private byte[][] planes;

    /** Registers the decoder, with input buffers of inputBufferSize bytes, and zeroes the figures above. */
    public static void install(final int inputBufferSize) {
        configuredFormat = null;
        pictures.set(0L);
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        // By type for MediaCodec.createDecoderByType, by name for media3's createByCodecName.
        final ShadowMediaCodec.CodecConfig config =
                new ShadowMediaCodec.CodecConfig(inputBufferSize, inputBufferSize, new HardwareAvcDecoder());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, config);
        ShadowMediaCodec.addDecoder(NAME, config);
        final MediaFormat limits = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 2304);
        final CodecProfileLevel[] profileLevels = new CodecProfileLevel[3];
        final int[] profiles = {CodecProfileLevel.AVCProfileBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        for (int i = 0; i < profiles.length; i++) {
            profileLevels[i] = new CodecProfileLevel();
            profileLevels[i].profile = profiles[i];
            profileLevels[i].level = CodecProfileLevel.AVCLevel52;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setIsEncoder(false)
                .setIsHardwareAccelerated(true)
                .setIsVendor(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(limits)
                        .setIsEncoder(false)
                        .setProfileLevels(profileLevels)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
    }

    @Override
    public void onConfigured(final MediaFormat format, final Surface surface, final MediaCrypto crypto,
            final int flags) {
        configuredFormat = format;
        this.surface = surface;
        decoder = new H264Decoder();
        for (final String csd : new String[] {"csd-0", "csd-1"}) {
            if (format.containsKey(csd)) {
                for (final ByteBuffer nal : H264Utils.splitFrame(format.getByteBuffer(csd).duplicate())) {
                    final int type = nal.get() & 0x1F;
                    if (type == 7) {
                        decoder.addSps(List.of(nal));
                    } else if (type == 8) {
                        decoder.addPps(List.of(nal));
                    }
                }
            }
        }
        planes = Picture.create((format.getInteger(MediaFormat.KEY_WIDTH) + 15) & ~15,
                (format.getInteger(MediaFormat.KEY_HEIGHT) + 15) & ~15, ColorSpace.YUV420J).getData();
    }

    @Override
    public void process(final ByteBuffer in, final ByteBuffer out) {
        Picture decoded;
        try {
            decoded = decoder.decodeFrame(in, planes);
        } catch (RuntimeException e) {
            // A unit it can't decode shows nothing.
            decoded = null;
        }
        final Surface target = surface;
        if (decoded != null && target != null && target.isValid()) {
            TextureLayer.render(target, bitmap(decoded));
            pictures.incrementAndGet();
        }
    }

    /** The decoded picture (samples stored as value - 128) as the ARGB pixels the surface shows. */
    private static Bitmap bitmap(final Picture decoded) {
        final Picture rgb = Picture.create(decoded.getWidth(), decoded.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(ColorSpace.YUV420J, ColorSpace.RGB).transform(decoded, rgb);
        final byte[] data = rgb.getPlaneData(0);
        final int width = decoded.getCroppedWidth();
        final int height = decoded.getCroppedHeight();
        final int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int i = 3 * (y * decoded.getWidth() + x);
                colors[y * width + x] =
                        0xFF000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
