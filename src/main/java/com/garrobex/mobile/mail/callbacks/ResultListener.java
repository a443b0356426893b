/*
 * Delivers a selected MessageRecord, an untyped result with its request code, and a completion
 * signal.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mail.cards.MessageRecord;

public interface ResultListener {

    void onItemSelected(MessageRecord message);

    void onResult(int request_code, Object data);

    void onDone();
}
