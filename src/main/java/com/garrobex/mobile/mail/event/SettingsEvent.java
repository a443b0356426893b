package com.garrobex.mobile.mail.event;

public class SettingsEvent extends MailEvent
{
    String label;

    boolean active;
    int type, offset, assetType;
    boolean dirty;
    String hint;

    /**
     * item is stored as label and changed as dirty. Offset and label have no getters; hint is
     * the request's action.
     */
    public SettingsEvent(boolean enabled, int type, String hint, int offset, int assetType, String item, boolean changed)
    {
        this.active = enabled;
        this.label = item;
        this.type = type;
        this.offset = offset;
        this.assetType = assetType;
        dirty = changed;
        this.hint = hint;
    }

    public boolean isActive()
    {
        return active;
    }

    public int getType()
    {
        return type;
    }

    public String getAction()
    {
        return hint;
    }

    public int getAssetType()
    {
        return assetType;
    }

    /**
     * Only types 1 and -1 count as primary; 0 or 2, for example, do not.
     */
    public boolean isPrimaryType()
    {
        return type == 1 || type == -1;
    }
}
