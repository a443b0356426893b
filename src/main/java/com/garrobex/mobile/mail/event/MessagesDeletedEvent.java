package com.garrobex.mobile.mail.event;

/**
 * Messages were deleted; ids holds their local ids, comma-separated.
 */
public class MessagesDeletedEvent extends MailEvent
{
    boolean valid;
    String ids;

    public MessagesDeletedEvent(boolean valid, String ids)
    {
        this.valid = valid;
        this.ids = ids;
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getIds()
    {
        return ids;
    }
}
