/*
 * Receives changed text strings and a separate no-argument clear signal.
 */
package com.garrobex.mobile.mail.callbacks;

public interface TextListener {

    void onTextChanged(String text);

    void onClear();
}
