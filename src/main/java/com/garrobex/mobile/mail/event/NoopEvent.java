/*
 * No fields of its own; only its type distinguishes it.
 */
package com.garrobex.mobile.mail.event;

public
class NoopEvent extends MailEvent {
}
