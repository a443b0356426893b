package com.garrobex.mobile.mail.callbacks;

import android.view.MotionEvent;

/**
 * Single taps and tab selection by position.
 */
public interface TouchListener {

    void onSingleTap(MotionEvent ev);

    void onTabSelected(int position);
}
