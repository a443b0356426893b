/*
 * Wraps one on/off flag, read back through isOn.
 */
package com.garrobex.mobile.mail.event;

public
class SwitchEvent extends MailEvent {

    private boolean on;

    public
    SwitchEvent(boolean isOn) {

        this.on = isOn;
    }

    public
    boolean isOn() {

        return on;
    }
}
