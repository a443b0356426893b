/*
 * Holds optional text or an enabled flag. Each one-argument constructor sets only its own field,
 * so the other stays null or false; the no-argument form leaves both unset.
 */
package com.garrobex.mobile.mail.event;

public
class OptionEvent extends MailEvent {

    String text;
    boolean enabled;

    public
    OptionEvent() {
    }

    public
    OptionEvent(boolean visible) {
        this.enabled = visible;
    }

    public
    OptionEvent(String text) {
        this.text = text;
    }

    public
    String getText() {
        return text;
    }

    public
    boolean isEnabled() {
        return enabled;
    }
}
