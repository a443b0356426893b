/*
 * Single no-argument callback for refresh requests, returning nothing.
 */
package com.garrobex.mobile.mail.callbacks;

public interface Reloadable {

    void onRefreshRequested();
}
