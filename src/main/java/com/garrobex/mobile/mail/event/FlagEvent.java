/*
 * Pairs an enabled flag with a count; only the flag has a getter.
 */
package com.garrobex.mobile.mail.event;

public class FlagEvent extends MailEvent
{
    boolean enabled;
    int count;

    public FlagEvent(boolean enabled, int count)
    {
        this.enabled = enabled;
        this.count = count;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
