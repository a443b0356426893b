package com.garrobex.mobile.mail.event;

/**
 * The display settings of the message view changed. Carries no fields beyond the MailEvent defaults.
 */
public class DisplayChangedEvent extends MailEvent
{
}
