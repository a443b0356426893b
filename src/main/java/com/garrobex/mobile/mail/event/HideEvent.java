/*
 * Has no fields of its own; it is told apart from other events by type only.
 */
package com.garrobex.mobile.mail.event;

public
class HideEvent extends MailEvent {
}
