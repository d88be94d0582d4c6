package app.daynight;

import java.util.regex.Pattern;

/**
 * The plate rules TextTracker votes by. Korean plates are two or three digits, one Hangul syllable
 * and four digits (12가3456, 123가4567), optionally after a region name (서울12가3456).
 */
public final class Recognizer {

    /** Detector class of a vehicle box. */
    public static final int VEHICLE_CLASS = 0;
    /** Detector class of a plate box. */
    public static final int PLATE_CLASS = 1;
    /** Detection score from which a detection counts as confident. */
    public static final float CONFIDENT_SCORE = 0.6f;

    /** Plate mode: only valid plate readings are stored, and two strong readings may decide. */
    public static volatile boolean plateMode = true;
    /** Keeps 3 readings per tracker instead of 5. */
    public static volatile boolean shortHistory = false;

    private static final Pattern PLATE = Pattern.compile(
            "(?:서울|부산|대구|인천|광주|대전|울산|세종|경기|강원|충북|충남|전북|전남|경북|경남|제주)?"
                    + "[0-9]{2,3}[가-힣][0-9]{4}");

    private Recognizer() {
    }

    /** Drops spaces, hyphens and dots; null becomes "". */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        final StringBuilder builder = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            final char c = text.charAt(index);
            if (!Character.isWhitespace(c) && c != '-' && c != '.') {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static boolean isValid(String text) {
        return text != null && PLATE.matcher(text).matches();
    }

    /** 1 for plates, 2 for vehicles, 0 for any other label. */
    public static int labelGroup(int label) {
        if (label == PLATE_CLASS) {
            return 1;
        }
        return label == VEHICLE_CLASS ? 2 : 0;
    }

    public static boolean isConfident(Detection2 detection) {
        return detection != null && detection.confidence >= CONFIDENT_SCORE;
    }
}
