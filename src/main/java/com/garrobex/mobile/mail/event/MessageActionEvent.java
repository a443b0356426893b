package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * on is stored as flagged, and getAccount returns the Account passed in.
 */
public class MessageActionEvent extends MailEvent
{
    boolean flagged;
    Account account;

    public MessageActionEvent(Account account, boolean on)
    {
        this.account = account;
        this.flagged = on;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public Account getAccount()
    {
        return account;
    }
}
