/*
 * Has no fields of its own; only its type and MailEvent's fields matter.
 */
package com.garrobex.mobile.mail.event;

public
class ReadyEvent extends MailEvent {
}
