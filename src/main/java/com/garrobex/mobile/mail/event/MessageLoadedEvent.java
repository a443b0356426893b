/*
 * Reports an Account with success and notify flags, each set once by the constructor and read back
 * through getters; the arguments come in the order account, success, notify.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

public class MessageLoadedEvent extends MailEvent
{
    boolean success, notify;

    Account account;

    public MessageLoadedEvent(Account account, boolean success, boolean notify)
    {
        this.account = account;
        this.success = success;
        this.notify = notify;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public Account getAccount()
    {
        return account;
    }

    public boolean isNotify()
    {
        return notify;
    }

}
