/*
 * Holds one forced flag, set by the constructor, with no getter.
 */
package com.garrobex.mobile.mail.event;

public
class ForceEvent extends MailEvent {

    boolean forced = false;

    public
    ForceEvent(boolean forced) {
        this.forced = forced;
    }
}
