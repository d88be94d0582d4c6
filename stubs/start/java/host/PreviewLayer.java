// Stand-in for the hardware texture layer of a camera preview (a TextureView), which Robolectric lacks:
// the view shows a picture the host paints, and getBitmap gives a copy of it, as the real layer gives
// the frame it shows.
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

public final class PreviewLayer extends TextureView {
    private final Bitmap frame;

    public PreviewLayer(final Context context, final int width, final int height) {
        super(context);
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Paints a rectangle of the picture (view coordinates, right and bottom excluded). */
    public void paint(final int left, final int top, final int right, final int bottom, final int color) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                frame.setPixel(x, y, color);
            }
        }
    }

    @Override
    public Bitmap getBitmap() {
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }
}
