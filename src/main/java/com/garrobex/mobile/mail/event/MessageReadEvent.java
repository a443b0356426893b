package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * on is stored as read, and getAccount returns the Account passed in.
 */
public class MessageReadEvent extends MailEvent
{
    boolean read;
    Account account;

    public MessageReadEvent(Account account, boolean on)
    {
        this.account = account;
        this.read = on;
    }

    public boolean isRead()
    {
        return read;
    }

    public Account getAccount()
    {
        return account;
    }
}
