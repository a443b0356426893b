/*
 * Carries no fields of its own; only its type and the inherited MailEvent fields set it apart.
 */
package com.garrobex.mobile.mail.event;

public
class CancelEvent extends MailEvent {
}
