// Stand-in for a camera view of a car at the gate: draws the picture the README describes (a
// saturated-colour vehicle on a gray ground carrying a white plate with dot glyphs) and hands it
// on as the NV21 YuvFrame the phone camera gives.
package host;

import app.daynight.YuvFrame;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class DrawnPicture {
    static {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    private DrawnPicture() {
    }

    /** A 640×480 BGR picture: a blue car and, unless plate is null, its plate with dots of 4 pixels. */
    public static Mat draw(final String plate) {
        final Mat bgr = new Mat(480, 640, CvType.CV_8UC3, new Scalar(120, 120, 120));
        final Scalar body = new Scalar(200, 80, 30);
        Imgproc.rectangle(bgr, new Point(160, 140), new Point(479, 199), body, -1);
        Imgproc.rectangle(bgr, new Point(120, 200), new Point(519, 379), body, -1);
        Imgproc.circle(bgr, new Point(200, 390), 28, new Scalar(20, 20, 20), -1);
        Imgproc.circle(bgr, new Point(440, 390), 28, new Scalar(20, 20, 20), -1);
        if (plate != null) {
            final int dot = 4;
            final int left = (320 - StandInModels.plateColumns(plate) * dot / 2) & ~1;
            final int top = 300;
            Imgproc.rectangle(bgr, new Point(left, top),
                    new Point(left + StandInModels.plateColumns(plate) * dot - 1,
                            top + StandInModels.PLATE_ROWS * dot - 1), new Scalar(255, 255, 255), -1);
            int x = left + StandInModels.MARGIN * dot;
            for (int i = 0; i < plate.length(); i++) {
                final String[] glyph = StandInModels.glyph(plate.charAt(i));
                for (int row = 0; row < glyph.length; row++) {
                    for (int col = 0; col < glyph[row].length(); col++) {
                        if (glyph[row].charAt(col) == '#') {
                            final int y = top + (StandInModels.MARGIN + row) * dot;
                            Imgproc.rectangle(bgr, new Point(x + col * dot, y),
                                    new Point(x + col * dot + dot - 1, y + dot - 1), new Scalar(0, 0, 0), -1);
                        }
                    }
                }
                x += (glyph[0].length() + 1) * dot;
            }
        }
        return bgr;
    }

    /** The picture as an NV21 frame (BT.601, as the camera gives it) of the given id. */
    public static YuvFrame frame(final Mat bgr, final long frameId) {
        final int width = bgr.cols();
        final int height = bgr.rows();
        final Mat i420 = new Mat();
        Imgproc.cvtColor(bgr, i420, Imgproc.COLOR_BGR2YUV_I420);
        final byte[] planar = new byte[width * height * 3 / 2];
        i420.get(0, 0, planar);
        i420.release();
        final byte[] nv21 = new byte[planar.length];
        final int luma = width * height;
        final int quarter = luma / 4;
        System.arraycopy(planar, 0, nv21, 0, luma);
        for (int i = 0; i < quarter; i++) {
            nv21[luma + 2 * i] = planar[luma + quarter + i];
            nv21[luma + 2 * i + 1] = planar[luma + i];
        }
        return new YuvFrame(nv21, width, height, 0, frameId);
    }
}
