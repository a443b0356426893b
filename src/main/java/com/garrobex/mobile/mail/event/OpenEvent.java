/*
 * Carries only the inherited MailEvent fields; its type is its meaning.
 */
package com.garrobex.mobile.mail.event;

public
class OpenEvent extends MailEvent {
}
