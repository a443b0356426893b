/*
 * Pairs an Account with a moved flag taken from state; only the account has a getter.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

public class MessageMoveEvent extends MailEvent
{
    boolean moved;
    Account account;

    public MessageMoveEvent(Account account, boolean state)
    {
        this.account = account;
        this.moved = state;
    }

    public Account getAccount()
    {
        return account;
    }
}
