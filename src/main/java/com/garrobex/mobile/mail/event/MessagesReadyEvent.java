package com.garrobex.mobile.mail.event;

/**
 * The messages of the conversation being opened are loaded. Carries no fields beyond the MailEvent defaults.
 */
public class MessagesReadyEvent extends MailEvent
{
}
