/*
 * No fields beyond MailEvent's; it is recognised by type alone.
 */
package com.garrobex.mobile.mail.event;

public
class PauseEvent extends MailEvent {
}
