/*
 * Holds an item count and a visibility flag, both set by the constructor, with no getters.
 */
package com.garrobex.mobile.mail.event;

public class CountEvent extends MailEvent
{
    boolean enabled = true;

    int count;

    public CountEvent(int itemCount, boolean visible)
    {
        count = itemCount;
        enabled = visible;
    }
}
