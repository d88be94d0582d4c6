/*
 * Wraps one NV21 camera buffer with its rotation and timestamp, where the timestamp serves as the
 * frame id. frameAt converts the whole frame to an upright BGR Mat through OpenCV, while
 * toScaledImage does its own per-pixel colour conversion and nearest-neighbour downscale onto a
 * fixed canvas. The buffer reference is read and cleared under the instance lock; after release
 * with a matching id, both methods return null. Callers own every Mat these methods return.
 */
package app.daynight;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/** 带旋转角度的 NV21 帧；可按帧号取出旋转后的 BGR Mat，或缩放到 320×320 画布。 */
public final class YuvFrame implements FrameSource {
    public final int width;
    public final int height;
    public final int rotation;
    public final long timestamp;
    /**
     * Not final so release can drop it; expected layout is width×height Y bytes, then
     * width×height/2 interleaved V/U bytes.
     */
    public byte[] data;
    public final int rotatedWidth;
    public final int rotatedHeight;

    public YuvFrame(byte[] data, int w, int h, int rotation, long timestamp) {
        this.data = data;
        width = w;
        height = h;
        // Brings any angle into 0–359, e.g. -90 → 270 and 450 → 90; anything not a right angle
        // becomes 0.
        int r = ((rotation % 360) + 360) % 360;
        if (r != 90 && r != 180 && r != 270) r = 0;
        this.rotation = r;
        this.timestamp = timestamp;
        // Quarter turns swap the axes: 640×480 at 90 gives 480×640.
        rotatedWidth = (r == 90 || r == 270) ? h : w;
        rotatedHeight = (r == 90 || r == 270) ? w : h;
    }

    @Override
    public final Mat frameAt(long frameId) {
        byte[] data;
        synchronized (this) {
            data = this.data;
            // A stale id or a released buffer yields null.
            if (frameId != timestamp || data == null) return null;
        }
        // NV21 as one single-channel Mat with 1.5× rows, Y plane above the chroma plane; 640×480
        // needs 720 rows.
        Mat yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
        Mat bgr = new Mat();
        Mat rotated = new Mat();
        try {
            // Copies from the local reference outside the lock; a concurrent release only clears
            // the field, not this array.
            yuv.put(0, 0, data);
            Imgproc.cvtColor(yuv, bgr, Imgproc.COLOR_YUV2BGR_NV21, 3);
            if (rotation == 90) Core.rotate(bgr, rotated, Core.ROTATE_90_CLOCKWISE);
            else if (rotation == 180) Core.rotate(bgr, rotated, Core.ROTATE_180);
            else if (rotation == 270) Core.rotate(bgr, rotated, Core.ROTATE_90_COUNTERCLOCKWISE);
            else bgr.copyTo(rotated);
            // The caller must release the returned Mat; on failure it is freed here before
            // rethrowing.
            return rotated;
        } catch (RuntimeException e) {
            rotated.release();
            throw e;
        } finally {
            bgr.release();
            yuv.release();
        }
    }

    @Override
    public final synchronized void release(long frameId) {
        // Ids other than this frame's timestamp have no effect.
        if (timestamp == frameId) data = null;
    }

    public final ScaledImage toScaledImage() {
        byte[] data;
        synchronized (this) {
            data = this.data;
        }
        if (data == null || width <= 0 || height <= 0) return null;
        // Fits inside 320 keeping the aspect ratio: 480×640 gives scale 0.5, so 240×320.
        double scale = Math.min(320.0 / rotatedWidth, 320.0 / rotatedHeight);
        int outW = Math.max(1, Math.min(320, (int) Math.round(rotatedWidth * scale)));
        int outH = Math.max(1, Math.min(320, (int) Math.round(rotatedHeight * scale)));
        // The zero-filled canvas stays black outside the outW×outH area written at its top-left.
        byte[] pixels = new byte[320 * 320 * 3];
        int ySize = width * height;
        for (int y = 0; y < outH; y++) {
            // Nearest neighbour: output row y takes row rotatedHeight*y/outH, e.g. 640 rows into
            // 320 gives 2y.
            int rotatedY = Math.min(rotatedHeight - 1, rotatedHeight * y / Math.max(1, outH));
            for (int x = 0; x < outW; x++) {
                int rotatedX = Math.min(rotatedWidth - 1, rotatedWidth * x / Math.max(1, outW));
                // 旋转后坐标映射回源图坐标
                int sx = rotatedX;
                int sy = rotatedY;
                // For 90° clockwise, rotated (x, y) came from source (y, height-1-x); 180 and 270
                // invert likewise.
                if (rotation == 90) {
                    sx = rotatedY;
                    sy = height - 1 - rotatedX;
                } else if (rotation == 180) {
                    sx = width - 1 - rotatedX;
                    sy = height - 1 - rotatedY;
                } else if (rotation == 270) {
                    sx = width - 1 - rotatedY;
                    sy = rotatedX;
                }
                sx = Math.max(0, Math.min(width - 1, sx));
                sy = Math.max(0, Math.min(height - 1, sy));

                // NV21：Y 平面后为交错的 V/U 平面
                int yy = data[sy * width + sx] & 0xff;
                // One V/U pair serves each 2×2 block: chroma row sy/2 is width bytes long, pair at
                // offset (sx/2)*2.
                int uvIndex = ySize + (sy / 2) * width + (sx / 2) * 2;
                int v = data[uvIndex] & 0xff;
                int u = data[uvIndex + 1] & 0xff;
                // BT.601 integer conversion scaled by 256, with +128 rounding before the shift;
                // Y=235, U=V=128 gives (298*219+128)>>8 = 255, white.
                int c = Math.max(0, yy - 16);
                int d = u - 128;
                int e = v - 128;
                int r = Math.max(0, Math.min(255, (298 * c + 409 * e + 128) >> 8));
                int g = Math.max(0, Math.min(255, (298 * c - 100 * d - 208 * e + 128) >> 8));
                int b = Math.max(0, Math.min(255, (298 * c + 516 * d + 128) >> 8));
                // Stored as B, G, R to match OpenCV's channel order.
                int out = (y * 320 + x) * 3;
                pixels[out] = (byte) b;
                pixels[out + 1] = (byte) g;
                pixels[out + 2] = (byte) r;
            }
        }
        Mat mat = new Mat(320, 320, CvType.CV_8UC3);
        mat.put(0, 0, pixels);
        // Width and height give the filled region, not the 320×320 Mat size.
        return new ScaledImage(mat, outW, outH);
    }
}
