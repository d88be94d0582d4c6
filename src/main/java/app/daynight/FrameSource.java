package app.daynight;

import org.opencv.core.Mat;

/**
 * Frames are addressed by frame id both when fetched and when released.
 */
public interface FrameSource {

    Mat frameAt(long frameId);

    void release(long frameId);
}
