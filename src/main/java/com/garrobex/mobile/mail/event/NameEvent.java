/*
 * Pairs a name with an enabled flag; both are private, set once and read through getters.
 */
package com.garrobex.mobile.mail.event;

public class NameEvent extends MailEvent
{
    private boolean enabled;
    private String name;

    public NameEvent(boolean enabled, String name)
    {
        this.enabled = enabled;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
