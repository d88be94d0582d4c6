/*
 * Carries a timestamp, a settable frame and a one-count latch that opens after a single countDown
 * call.
 */
package app.daynight;

import java.util.concurrent.CountDownLatch;

import org.opencv.core.Mat;

public final class PendingFrame {

    public final long timestamp;

    public final CountDownLatch ready = new CountDownLatch(1);

    public Mat frame;

    public PendingFrame(long timestamp) {

        this.timestamp = timestamp;

    }

}
