/*
 * Long-press handler for a RegionEditView. onDown returns true so every down event counts as
 * consumed, and a long press clears the owner's region.
 */
package app.daynight;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class LongPressGestureListener extends GestureDetector.SimpleOnGestureListener {
        public final RegionEditView owner;

        public LongPressGestureListener(RegionEditView owner) {
            this.owner = owner;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            owner.clearRegion();
        }
    }
