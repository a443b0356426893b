/*
 * Constant tables for the category tabs. tabIds, tabNames, tabTitleResIds and tabViewNames are
 * parallel arrays: index i describes the same tab in each, so any entry added, removed or moved
 * must change in all four together. marketUri is a store details URI.
 */
package com.garrobex.mobile.mail;

import android.net.Uri;

import com.garrobex.mobile.altomail.R;

public interface NavigationTabs {
    public static final int[] tabIds = {
        5,
        8,
        9,
        11,
        10
    };

    public static final String[] tabNames = {
        "Shopping", "Travel", "Finance", "Social", "Personal"
    };

    public static final int[] tabTitleResIds = {
        R.string.stack_nav_shoping_text,
        R.string.stack_nav_travel_text,
        R.string.stack_nav_finance_text,
        R.string.stack_nav_social_text,
        R.string.stack_nav_conversation_text
    };

    public static final String[] tabViewNames = {
        "shopping_view",
        "travel_view",
        "finance_view",
        "social_view",
        "conversation_view"
    };

    public static Uri marketUri = Uri.parse("market://details?id=com.garrobex.mobile.altomail");

}
