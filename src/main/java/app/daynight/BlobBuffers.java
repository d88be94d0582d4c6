/*
 * Groups three OpenCV matrices, created empty, with one image-to-blob setting built per instance.
 */
package app.daynight;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Image2BlobParams;

public final class BlobBuffers {

        public final Mat blobA = new Mat();
        public final Mat blobB = new Mat();
        public final Mat blobC = new Mat();
        /**
         * Subtracts 127.5 from each channel, then scales by 1/127.5, mapping bytes 0 and 255 to
         * -1.0 and 1.0 as 32-bit floats, with red and blue swapped.
         */
        public final Image2BlobParams blobParams = new Image2BlobParams(
                new Scalar(1.0 / 127.5, 1.0 / 127.5, 1.0 / 127.5, 1.0 / 127.5),
                new Size(),
                new Scalar(127.5, 127.5, 127.5),
                true,
                CvType.CV_32F);
    }
