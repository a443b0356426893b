/*
 * A ViewPager whose touch methods catch exceptions thrown by the superclass and return false
 * instead.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AolMailViewPager extends ViewPager {


    public AolMailViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AolMailViewPager(Context context)
    {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Only IllegalArgumentException and ArrayIndexOutOfBoundsException are caught here. Other
        // exceptions still propagate to the caller.
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(event);
        } catch(IllegalArgumentException | ArrayIndexOutOfBoundsException ignored){
            // report the event as not intercepted
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any Exception is caught here, which is broader than on the intercept path. A false
        // result means the pager did not consume the event.
        boolean ret = false;
        try {
            ret = super.onTouchEvent(event);
        } catch(Exception ignored) {
            // report the event as not handled
        }
        return ret;
    }

}
