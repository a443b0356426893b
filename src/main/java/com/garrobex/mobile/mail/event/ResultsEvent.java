package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.HashMap;

public class ResultsEvent extends MailEvent
{
    HashMap<String, MailAttachment> items;

    int accountId, assetId, offset;
    boolean complete = true;

    /**
     * The argument order is offset, accountId, assetId, unlike the field order. The map is kept by
     * reference, not copied, and offset has no getter.
     */
    public ResultsEvent(int offset, int accountId, int assetId, HashMap<String, MailAttachment> list, boolean complete)
    {
        this.offset = offset;
        this.accountId = accountId;
        this.assetId = assetId;

        items = list;

        this.complete = complete;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public int getAssetId()
    {
        return assetId;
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
