/*
 * Single-method callback that receives an int index from whoever reports a change.
 */
package app.daynight;

public interface OnIndexChangedListener {
        void onIndexChanged(int index);
    }
