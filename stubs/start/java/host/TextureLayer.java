// Stand-in for the hardware renderer's TextureView layer, which Robolectric lacks (a TextureView
// never gets its SurfaceTexture there): gives the view a SurfaceTexture, tells its listener it is
// available, and passes each frame drawn on it to the listener as the view's frame update.
package host;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

public final class TextureLayer {
    private TextureLayer() {
    }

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
}
