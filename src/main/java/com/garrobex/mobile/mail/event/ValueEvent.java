/*
 * Wraps one string value, returned unchanged by getValue.
 */
package com.garrobex.mobile.mail.event;

public class ValueEvent extends MailEvent
{
    private String value;

    public ValueEvent(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
