package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * Pairs an Account with a read flag, both set at construction.
 */
public class MessageFlagEvent extends MailEvent
{
    boolean read;
    Account message;

    public MessageFlagEvent(boolean read, Account message)
    {
        this.read = read;
        this.message = message;
    }

    public boolean isRead()
    {
        return read;
    }
}
