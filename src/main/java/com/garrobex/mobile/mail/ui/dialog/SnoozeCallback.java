/*
 * Callback carrying a message's ids, index, text and snooze time.
 */
package com.garrobex.mobile.mail.ui.dialog;

public interface SnoozeCallback {
    public void onSnooze(int aid, int lid, int index, String cid, String text, long snoozeTime);
}
