package com.garrobex.mobile.mail.event;

/**
 * text is stored but has no getter; enabled's true default is always replaced by visible.
 */
public class TextCountEvent extends MailEvent
{
    boolean enabled = true;

    int count;
    String text;

    public TextCountEvent(int itemCount, String title, boolean visible)
    {
        this.count = itemCount;
        this.text = title;
        this.enabled = visible;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getCount()
    {
        return count;
    }
}
