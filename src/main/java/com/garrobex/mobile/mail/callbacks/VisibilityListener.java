package com.garrobex.mobile.mail.callbacks;

/**
 * Visibility change callback plus an isReady query.
 */
public interface VisibilityListener {

    void onVisibilityChanged(boolean visible);

    boolean isReady();
}
