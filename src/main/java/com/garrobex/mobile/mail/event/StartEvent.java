/*
 * Carries only MailEvent's fields; its type alone sets it apart.
 */
package com.garrobex.mobile.mail.event;

public
class StartEvent extends MailEvent {
}
