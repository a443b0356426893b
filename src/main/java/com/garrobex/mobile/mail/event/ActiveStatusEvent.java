package com.garrobex.mobile.mail.event;

/**
 * level and label are stored, but only active has a getter.
 */
public class ActiveStatusEvent extends MailEvent
{
    String label;
    int level;
    boolean active;

    public ActiveStatusEvent(boolean enabled, int itemLevel, String sectionLabel)
    {
        this.level = itemLevel;
        this.label = sectionLabel;
        this.active = enabled;
    }

    public boolean isActive()
    {
        return active;
    }
}
