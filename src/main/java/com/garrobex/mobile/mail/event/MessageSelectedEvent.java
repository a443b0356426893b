package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * Wraps the selected Account; the base-class fields keep their defaults.
 */
public class MessageSelectedEvent extends MailEvent
{
    Account message;

    public MessageSelectedEvent(Account message)
    {
        this.message = message;
    }

    public Account getSelectedMessage()
    {
        return message;
    }
}
