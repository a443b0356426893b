/*
 * A placeholder calendar item with type code 1003 that always counts as valid.
 */
package com.garrobex.mobile.mail.cards2;

public class EmptyCard extends CalendarItem
{
    public EmptyCard()
    {
        super(1003, 0);
    }

    @Override
    protected boolean isValid()
    {
        return true;
    }

}
