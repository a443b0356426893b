/*
 * A card whose type is chosen by the caller and which carries a MessageRecord payload, returned as
 * given.
 */
package com.garrobex.mobile.mail.card.model;

import com.garrobex.mobile.mail.cards.MessageRecord;

public class ItemCard extends CardBase
{
    private MessageRecord payload;    
    
    public ItemCard(int type, MessageRecord payload)
    {
        super(type);
        this.payload = payload;
    }


    public MessageRecord getPayload()
    {
        return payload;
    }
}
