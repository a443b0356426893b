/*
 * Holds a private index with no getter, so only this class can read it.
 */
package com.garrobex.mobile.mail.event;

public
class IndexEvent extends MailEvent {

    private int index;

    public
    IndexEvent(int index) {
        this.index = index;
    }
}
