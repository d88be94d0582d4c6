/*
 * Pairs a Label with image bytes. A null label becomes Label.EMPTY, so label is never null, while
 * imageBytes may be null, as in EMPTY.
 */
package app.daynight;

public final class Recognition {

        public static final Recognition EMPTY = new Recognition(Label.EMPTY, null);

        public final Label label;
        public final byte[] imageBytes;

        public Recognition(Label label, byte[] imageBytes) {
            this.label = label == null ? Label.EMPTY : label;
            this.imageBytes = imageBytes;
        }
    }
