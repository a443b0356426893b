/*
 * A ViewPager that only forwards the code and XML-inflation constructors and adds no behaviour of
 * its own.
 */
package com.garrobex.mobile.mail.ui.fte;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the first-run intro pages (sync_in_progress_layout).
 */
public class FteViewPager extends ViewPager {

    public FteViewPager(Context context) {
        super(context);
    }

    public FteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
