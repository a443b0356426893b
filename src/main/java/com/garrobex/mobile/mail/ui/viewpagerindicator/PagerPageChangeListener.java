package com.garrobex.mobile.mail.ui.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Listener for page changes of a ViewPager.
 */
public interface PagerPageChangeListener extends ViewPager.OnPageChangeListener {
}
