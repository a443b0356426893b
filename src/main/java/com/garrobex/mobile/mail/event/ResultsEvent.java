package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.HashMap;

public class ResultsEvent extends MailEvent
{
    HashMap<String, MailAttachment> items;

    int total, limit, offset;
    boolean complete = true;

    /**
     * The argument order is offset, total, limit, unlike the field order. The map is kept by
     * reference, not copied, and offset has no getter.
     */
    public ResultsEvent(int offset, int total, int limit, HashMap<String, MailAttachment> list, boolean complete)
    {
        this.offset = offset;
        this.total = total;
        this.limit = limit;

        items = list;

        this.complete = complete;
    }

    public int getTotal()
    {
        return total;
    }

    public int getLimit()
    {
        return limit;
    }

    public HashMap<String, MailAttachment> getItems()
    {
        return items;
    }

    public boolean isComplete()
    {
        return complete;
    }

}
