package app.daynight;

/**
 * The live detections of the RTSP stream that RegionEditView draws, and what it shows of them.
 */
public final class LivePlayerListener {

    public static volatile DecoderFrameListener latestFrame;
    public static volatile boolean showTracks;
    public static volatile boolean showPlates;

    private LivePlayerListener() {
    }

    /**
     * A vehicle is known once a plate text was read on it.
     */
    public static boolean isKnown(String label) {
        return label != null && !label.isEmpty();
    }

    /**
     * For example "V-DETECT IN" for a vehicle alone, "P-DETECT IN 12가3456" once its plate was read.
     */
    public static String labelFor(TextureViewListener info) {
        String text = info.kind + " " + info.status;
        return isKnown(info.label) ? text + " " + info.label : text;
    }

    /**
     * A plate found without a vehicle around it is drawn as a warning.
     */
    public static boolean isWarning(String type) {
        return "plate".equals(type);
    }
}
