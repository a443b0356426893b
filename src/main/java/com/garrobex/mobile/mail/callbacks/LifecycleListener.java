/*
 * Start and stop hooks; neither takes arguments or returns values.
 */
package com.garrobex.mobile.mail.callbacks;

public interface LifecycleListener {

    void onStart2();

    void onStop();
}
