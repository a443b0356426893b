/*
 * No fields of its own; it is distinguished by type only.
 */
package com.garrobex.mobile.mail.event;

public
class StopEvent extends MailEvent {
}
