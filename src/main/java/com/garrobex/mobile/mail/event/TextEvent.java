/*
 * Wraps a text string, returned as given by getText.
 */
package com.garrobex.mobile.mail.event;

public
class TextEvent extends MailEvent {

    String text;

    public
    TextEvent(String text) {

        this.text = text;
    }

    public
    String getText() {

        return text;
    }
}
