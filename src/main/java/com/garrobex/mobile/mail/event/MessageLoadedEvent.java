package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * Reports a loaded Account with success and notify flags; the base-class fields keep their
 * defaults.
 */
public class MessageLoadedEvent extends MailEvent
{
    boolean success, notify;

    Account message;

    public MessageLoadedEvent(Account message, boolean success, boolean notify)
    {
        this.message = message;
        this.success = success;
        this.notify = notify;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public Account getLoadedMessage()
    {
        return message;
    }

    public boolean isNotify()
    {
        return notify;
    }

}
