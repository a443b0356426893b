/*
 * Has no fields of its own; its type and inherited MailEvent fields are all it carries.
 */
package com.garrobex.mobile.mail.event;

public
class CloseEvent extends MailEvent {
}
