/*
 * Carries only inherited MailEvent fields; its type alone sets it apart.
 */
package com.garrobex.mobile.mail.event;

public
class ReloadEvent extends MailEvent {
}
