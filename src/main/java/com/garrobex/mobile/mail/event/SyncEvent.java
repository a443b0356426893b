package com.garrobex.mobile.mail.event;

/**
 * A message sync finished, successfully or not.
 */
public class SyncEvent extends MailEvent
{
    boolean successful;

    public SyncEvent(boolean successful)
    {
        this.successful = successful;
    }

    public boolean isSuccessful()
    {
        return successful;
    }
}
