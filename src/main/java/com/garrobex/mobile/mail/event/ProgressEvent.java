/*
 * Event type with no fields of its own beyond MailEvent's.
 */
package com.garrobex.mobile.mail.event;

public
class ProgressEvent extends MailEvent {

    public
    ProgressEvent(boolean active) {
    }
}
