/*
 * No fields of its own; it is told apart from other events by type.
 */
package com.garrobex.mobile.mail.event;

public
class ResetEvent extends MailEvent {
}
