package com.garrobex.mobile.mail.event;

/**
 * email is stored but has no getter; success's true default is always replaced by the constructor's.
 */
public class TextCountEvent extends MailEvent
{
    boolean success = true;

    int accountId;
    String email;

    public TextCountEvent(int accountId, String email, boolean success)
    {
        this.accountId = accountId;
        this.email = email;
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public int getAccountId()
    {
        return accountId;
    }
}
