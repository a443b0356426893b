/*
 * Carries an Account, a subject, note text and a ready flag taken from validated. state starts at
 * STATE_PENDING, and the other two constants are the alternatives. getState, getAccount and
 * getNote read these back; subject and ready have no getters.
 */
package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.account.Account;

public class MessageStatusEvent extends MailEvent
{
    boolean ready;

    String subject, note;
    public static int STATE_PENDING = 0, STATE_OK = 1, STATE_FAILED = 2;

    int state;

    Account account;

    public MessageStatusEvent(boolean validated, Account account, String subject, String text)
    {
        this.ready = validated;

        this.account = account;
        this.subject = subject;

        state = STATE_PENDING;
        note = text;
    }

    public int getState()
    {
        return state;
    }

    public Account getAccount()
    {
        return account;
    }

    public String getNote()
    {
        return note;
    }
}
