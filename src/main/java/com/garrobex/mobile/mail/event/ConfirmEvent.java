/*
 * Event type with no fields beyond those MailEvent supplies.
 */
package com.garrobex.mobile.mail.event;

public class ConfirmEvent extends MailEvent
{
    public ConfirmEvent(boolean confirmed)
    {
    }

    public boolean isConfirmed()
    {
        return true;
    }
}
