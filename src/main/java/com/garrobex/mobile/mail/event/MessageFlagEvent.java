/*
 * Holds a read flag and an Account kept by reference; only read has a getter.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

public class MessageFlagEvent extends MailEvent
{
    boolean read;
    Account account;

    public MessageFlagEvent(boolean read, Account account)
    {
        this.read = read;
        this.account = account;
    }

    public boolean isRead()
    {
        return read;
    }
}
