/*
 * Touch listener that calls onSwipeRight or onSwipeLeft once the finger moves more than 10 px
 * horizontally from where it went down; subclasses override these no-op hooks. status remembers
 * the last direction fired, so each direction fires once until the movement reverses.
 */
package com.zallalin.meteoallergie.widget;

import android.view.MotionEvent;
import android.view.View;

public class OnHorizontalSwipeListener implements View.OnTouchListener {
    private static final int SWIPE_THRESHOLD = 10;

    /**
     * 0 means nothing fired, 1 means right fired and -1 means left fired; it is reset on every
     * ACTION_DOWN.
     */
    private int status = 0;
    private float downX;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            status = 0;
            downX = event.getX();
            // Consuming the down event makes the view deliver the following move events to this
            // listener.
            return true;
        } else {
            float offset = event.getX() - downX;

            // The offset is measured from the down point, not from the previous event: a down at
            // 100 followed by a move to 115 fires right once.
            if (Math.abs(offset) > SWIPE_THRESHOLD) {
                if (offset > 0) {
                    if (status <= 0) {
                        status = 1;
                        onSwipeRight(v);
                        return true;
                    }
                } else if (offset < 0) {
                    if (status >= 0) {
                        status = -1;
                        onSwipeLeft(v);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void onSwipeRight(View v) {}
    public void onSwipeLeft(View v) {}
}
