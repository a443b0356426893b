/*
 * Wraps a single Account, returned unchanged by getAccount.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

public class MessageSelectedEvent extends MailEvent
{
    Account account;

    public MessageSelectedEvent(Account account)
    {
        this.account = account;
    }

    public Account getAccount()
    {
        return account;
    }
}
