/*
 * Holds a visible flag, set by the constructor, with no getter.
 */
package com.garrobex.mobile.mail.event;

public
class VisibilityEvent extends MailEvent {

    boolean visible;

    public
    VisibilityEvent(boolean visible) {
        super();

        this.visible = visible;
    }
}
