/*
 * Callback taking an x, y position as floats plus integer crop width and height.
 */
package app.daynight;

public interface OnPositionChangedListener {
        void onPositionChanged(float x, float y, int cropW, int cropH);
    }
