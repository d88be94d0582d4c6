package app.daynight;

import org.opencv.core.Mat;

/**
 * Frames are addressed by millisecond timestamp both when fetched and when released.
 */
public interface FrameSource {

    Mat frameAt(long timestampMs);

    void release(long timestampMs);
}
