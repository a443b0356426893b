/*
 * Carries no data of its own; its type is what distinguishes it.
 */
package com.garrobex.mobile.mail.event;

public
class RetryEvent extends MailEvent {
}
