/*
 * A card of type 3 that carries an alerted flag, which stays false until set.
 */
package com.garrobex.mobile.mail.card.model;

public class AlertCard extends CardBase
{

    private boolean alerted = false;

    public AlertCard()
    {
        super(3);
    }

    public void setAlerted(boolean alerted)
    {
        this.alerted = alerted;
    }

    public boolean isAlerted()
    {
        return alerted;
    }
}
