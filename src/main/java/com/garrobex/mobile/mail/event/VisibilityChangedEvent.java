/*
 * Holds a visible flag, with changed always true after construction; only visible has a getter.
 */
package com.garrobex.mobile.mail.event;

public class VisibilityChangedEvent extends MailEvent
{
    boolean visible, changed;

    public VisibilityChangedEvent(boolean visible)
    {
        changed = true;
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
