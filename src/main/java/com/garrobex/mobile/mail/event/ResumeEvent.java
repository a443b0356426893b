/*
 * Has nothing beyond MailEvent's fields; only its type carries meaning.
 */
package com.garrobex.mobile.mail.event;

public
class ResumeEvent extends MailEvent {
}
