/*
 * No fields beyond the inherited ones; it is recognised by type only.
 */
package com.garrobex.mobile.mail.event;

public
class SaveEvent extends MailEvent {
}
