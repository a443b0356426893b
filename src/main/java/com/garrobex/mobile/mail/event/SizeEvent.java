/*
 * Wraps a size that getSize reads back; valid starts true and has no getter.
 */
package com.garrobex.mobile.mail.event;

public
class SizeEvent extends MailEvent {

    int size;
    boolean valid = true;

    public
    SizeEvent(int size) {

        this.size = size;
    }

    public
    int getSize() {

        return size;
    }
}
