package com.garrobex.mobile.mail.event;

/**
 * accountId and threadId are stored, but only active has a getter.
 */
public class ActiveStatusEvent extends MailEvent
{
    String threadId;
    int accountId;
    boolean active;

    public ActiveStatusEvent(boolean enabled, int accountId, String threadId)
    {
        this.accountId = accountId;
        this.threadId = threadId;
        this.active = enabled;
    }

    public boolean isActive()
    {
        return active;
    }
}
