/*
 * Immutable holder keeping the given Mat reference itself, uncopied, beside the dimensions passed
 * in.
 */
package app.daynight;

import org.opencv.core.Mat;

/** 320×320 BGR Mat 及其中有效图像的宽高。 */
public final class ScaledImage {
    public final Mat mat;
    public final int width;
    public final int height;

    public ScaledImage(Mat mat, int width, int height) { this.mat = mat; this.width = width; this.height = height; }
}
