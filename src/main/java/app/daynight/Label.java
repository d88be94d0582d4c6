/*
 * Immutable text and confidence pair. EMPTY is a shared instance with empty text and zero
 * confidence.
 */
package app.daynight;

public final class Label {

        public static final Label EMPTY = new Label("", 0f);

        public final String text;
        public final float confidence;

        public Label(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }
