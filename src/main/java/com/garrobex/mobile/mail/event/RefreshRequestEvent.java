package com.garrobex.mobile.mail.event;

/**
 * A refresh of the shown messages was requested. Carries no fields beyond the MailEvent defaults.
 */
public class RefreshRequestEvent extends MailEvent
{
}
