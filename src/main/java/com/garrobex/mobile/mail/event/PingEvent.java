/*
 * Carries nothing of its own; its type is all that sets it apart.
 */
package com.garrobex.mobile.mail.event;

public
class PingEvent extends MailEvent {
}
