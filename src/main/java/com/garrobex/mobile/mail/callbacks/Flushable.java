/*
 * Single callback that takes no arguments and returns nothing.
 */
package com.garrobex.mobile.mail.callbacks;

public interface Flushable {

    void onFlush();
}
