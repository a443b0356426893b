/*
 * A base card holding a fixed integer type that each subclass passes in at construction.
 */
package com.garrobex.mobile.mail.card.model;

public class CardBase
{
    
    private int type;

    public CardBase(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }  
    
}
