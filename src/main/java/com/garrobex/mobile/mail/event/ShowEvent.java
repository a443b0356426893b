/*
 * Has no fields of its own; only its type and inherited fields matter.
 */
package com.garrobex.mobile.mail.event;

public
class ShowEvent extends MailEvent {
}
