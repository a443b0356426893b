package com.garrobex.mobile.mail.event;

/**
 * An account's settings changed. flags tells what: 1 the display name, 2 the description or
 * another account setting.
 */
public class AccountUpdateEvent extends MailEvent
{
    int accountId, flags;

    public AccountUpdateEvent(int accountId, int flags)
    {
        this.accountId = accountId;
        this.flags = flags;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public int getFlags()
    {
        return flags;
    }
}
