/*
 * Has no fields beyond MailEvent's; only its type carries meaning.
 */
package com.garrobex.mobile.mail.event;

public
class LogoutEvent extends MailEvent {
}
