package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

/**
 * state is stored as moved, which has no getter.
 */
public class MessageMoveEvent extends MailEvent
{
    boolean moved;
    Account message;

    public MessageMoveEvent(Account message, boolean state)
    {
        this.message = message;
        this.moved = state;
    }

    public Account getMovedMessage()
    {
        return message;
    }
}
