// Stand-in for the frames the phone's hardware decoder shows on HardwareFrameView: decoded pixels
// can't be read back on this host, so a picture is handed to the RTSP session's engine as
// HardwareFrameView's sampling does, the picture's own frame standing in as the full-frame source.
package com.dravetra.gtlpr;

import app.daynight.OcrSessionGate;
import app.daynight.ScaledImage;
import app.daynight.YuvFrame;

import host.DrawnPicture;

import org.opencv.core.Mat;

public final class RtspShownFrames {
    private RtspShownFrames() {
    }

    /** Submits the BGR picture as a frame of the RTSP session; the frame's data is null once released. */
    public static YuvFrame show(final Mat bgr, final long frameId) {
        final YuvFrame frame = DrawnPicture.frame(bgr, frameId);
        final ScaledImage scaled = frame.toScaledImage();
        OcrSessionGate.submitFrame(scaled.mat, frame.rotatedWidth, frame.rotatedHeight, scaled.width, scaled.height,
                frameId, RtspPlayerBridge.ocrSessionId, frame);
        return frame;
    }
}
