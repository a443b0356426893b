/*
 * Turns touch gestures into TouchListener callbacks: single taps are passed through, and a fast
 * enough fling in one of four directions selects a tab index from 0 to 3.
 */
package com.garrobex.mobile.mail.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garrobex.mobile.mail.callbacks.TouchListener;
import com.garrobex.mobile.mail.utils.Utils;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    private TouchListener listener;

    public SwipeGestureListener(TouchListener l) {
        listener = l;
    }


    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        listener.onSingleTap(event);
        return true;
    }

    /**
     * Marks the down event as handled, so a view returning the detector's result keeps receiving
     * the rest of the gesture.
     */
    @Override
    public boolean onDown(MotionEvent arg0) {
        return true;
    }

    /**
     * A fling counts only if it moves over 120 pixels along an axis at over 200 pixels per second
     * on that axis; checks run right, left, up, down and the first match wins, so a diagonal fling
     * meeting both tests is taken as horizontal. Moving from x 100 to 260 at 300 px/s gives 160 >
     * 120 and selects tab 0.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        try {

            if (listener != null && e1 != null && e2 != null) {
                // detect SWIPE_RIGHT
                if (e2.getX() - e1.getX() > 120.0F &&
                        Math.abs(velocityX) > 200.0F) {
                    listener.onTabSelected(0);
                    return true;
                }

                // detect SWIPE_LEFT
                if (e1.getX() - e2.getX() > 120.0F &&
                        Math.abs(velocityX) > 200.0F) {
                    listener.onTabSelected(1);
                    return true;
                }

                // detect SWIPE_UP
                if (e1.getY() - e2.getY() > 120.0F &&
                        Math.abs(velocityY) > 200.0F) {
                    listener.onTabSelected(2);
                    return true;
                }

                // detect SWIPE_DOWN
                if (e2.getY() - e1.getY() > 120.0F &&
                        Math.abs(velocityY) > 200.0F) {
                    listener.onTabSelected(3);
                    return true;
                }
            }
        } catch (Exception e) {
            // An exception from the listener is logged and the fling is reported as not handled.
            Utils.logException(e);
        }

        return false;

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }
}
