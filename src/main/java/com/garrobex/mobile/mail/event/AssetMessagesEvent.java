package com.garrobex.mobile.mail.event;

/**
 * The messages that hold an asset were loaded. type tells which stack asked: 1 documents,
 * 2 photos.
 */
public class AssetMessagesEvent extends MailEvent
{
    int type;
    boolean success;
    String assetId;

    public AssetMessagesEvent(int type, boolean success, String assetId)
    {
        this.type = type;
        this.success = success;
        this.assetId = assetId;
    }

    public int getType()
    {
        return type;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public String getAssetId()
    {
        return assetId;
    }
}
