/*
 * Carries nothing beyond MailEvent's fields; its type alone sets it apart.
 */
package com.garrobex.mobile.mail.event;

public
class DismissEvent extends MailEvent {
}
