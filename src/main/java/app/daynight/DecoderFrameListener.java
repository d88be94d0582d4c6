package app.daynight;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one analysed RTSP frame, published whole through LivePlayerListener.latestFrame.
 */
public final class DecoderFrameListener {

    public final List<TextureViewListener> detections;
    public final long timestampMs;

    public DecoderFrameListener(List<TextureViewListener> detections, long timestampMs) {
        this.detections = new ArrayList<>(detections);
        this.timestampMs = timestampMs;
    }
}
