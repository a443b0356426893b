package com.garrobex.mobile.mail.event;

/**
 * A reload of the shown messages was requested. Carries no fields beyond the MailEvent defaults.
 */
public class ReloadRequestEvent extends MailEvent
{
}
