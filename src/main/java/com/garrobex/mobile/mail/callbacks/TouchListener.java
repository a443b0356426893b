package com.garrobex.mobile.mail.callbacks;

import android.view.MotionEvent;

/**
 * Raw touch events and tab selection by position.
 */
public interface TouchListener {

    void onTouch2(MotionEvent ev);

    void onTabSelected(int position);
}
