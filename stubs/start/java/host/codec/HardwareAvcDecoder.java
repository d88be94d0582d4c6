// Stand-in for the phone's hardware H.264 decoder (a device): a video/avc decoder registered with
// Robolectric's MediaCodec and MediaCodecList. It takes the access units queued to it and, for each
// one holding a picture (a slice NAL unit), draws a frame on the Surface it was configured with, as
// the hardware decoder renders into the view's surface; it decodes no pixels.
package host.codec;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class HardwareAvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String NAME = "c2.standin.avc.decoder";

    /** The format and surface of the last configure call. */
    public static volatile MediaFormat configuredFormat;
    /** Pictures drawn on a surface. */
    public static final AtomicLong pictures = new AtomicLong();

    private volatile Surface surface;

    /** Registers the decoder, with input buffers of inputBufferSize bytes. */
    public static void install(final int inputBufferSize) {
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
    }

    @Override
    public void process(final ByteBuffer in, final ByteBuffer out) {
        boolean picture = false;
        int zeros = 0;
        while (in.hasRemaining()) {
            final int value = in.get() & 0xFF;
            if (zeros >= 2 && value == 1 && in.hasRemaining()) {
                final int type = in.get(in.position()) & 0x1F;
                picture |= type == 1 || type == 5;
            }
            zeros = value == 0 ? zeros + 1 : 0;
        }
        final Surface target = surface;
        if (picture && target != null && target.isValid()) {
            final Canvas canvas = target.lockCanvas(null);
            canvas.drawColor(Color.GRAY);
            target.unlockCanvasAndPost(canvas);
            pictures.incrementAndGet();
        }
    }
}
