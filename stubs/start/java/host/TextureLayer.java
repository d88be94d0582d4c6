// Stand-in for the hardware renderer's TextureView layer, which Robolectric lacks (a TextureView
// never gets its SurfaceTexture there): gives the view a SurfaceTexture, tells its listener it is
// available, keeps the last picture rendered into the texture, passes each frame to the listener as
// the view's frame update, and gives the picture, scaled to the bitmap asked for, to getBitmap.
// DeviceBitmap copies ARGB_8888 pixels out in the device's byte order (R, G, B, A).
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class TextureLayer extends ShadowTextureView {
    private static final Map<SurfaceTexture, Bitmap> PICTURES = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private TextureView textureView;

    /** Called while the view is visible: a view made visible again gets its frame updates back. */
    public static void show(final TextureView view) {
        final TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        SurfaceTexture texture = view.getSurfaceTexture();
        final boolean created = texture == null;
        if (created) {
            texture = new SurfaceTexture(false);
            view.setSurfaceTexture(texture);
        }
        texture.setOnFrameAvailableListener(listener::onSurfaceTextureUpdated, new Handler(Looper.getMainLooper()));
        if (created) {
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    /** As a producer renders a picture into the surface: its texture keeps the picture and has a new frame. */
    public static void render(final Surface surface, final Bitmap picture) {
        final SurfaceTexture texture = Shadow.<ShadowSurface>extract(surface).getSurfaceTexture();
        if (texture != null) {
            PICTURES.put(texture, picture);
        }
        final Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implementation
    protected Bitmap getBitmap(final Bitmap bitmap) {
        final SurfaceTexture texture = textureView.getSurfaceTexture();
        final Bitmap picture = texture == null ? null : PICTURES.get(texture);
        if (bitmap != null && picture != null) {
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] pixels = new int[width * height];
            Bitmap.createScaledBitmap(picture, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return bitmap;
    }

    /** A device's ARGB_8888 bitmap holds each pixel as the bytes R, G, B, A (Robolectric's copies A, R, G, B). */
    @Implements(Bitmap.class)
    public static class DeviceBitmap extends ShadowLegacyBitmap {
        @RealObject
        private Bitmap bitmap;

        @Override
        @Implementation
        protected void copyPixelsToBuffer(final Buffer dst) {
            if (!(dst instanceof ByteBuffer) || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                super.copyPixelsToBuffer(dst);
                return;
            }
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            final ByteBuffer bytes = (ByteBuffer) dst;
            for (final int pixel : pixels) {
                bytes.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
            }
        }
    }
}
