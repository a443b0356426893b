package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * on is stored as read, and getTargetMessage returns the Account passed in.
 */
public class MessageReadEvent extends MailEvent
{
    boolean read;
    Account message;

    public MessageReadEvent(Account message, boolean on)
    {
        this.message = message;
        this.read = on;
    }

    public boolean isRead()
    {
        return read;
    }

    public Account getTargetMessage()
    {
        return message;
    }
}
