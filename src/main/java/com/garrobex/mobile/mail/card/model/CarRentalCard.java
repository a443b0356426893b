/*
 * A card of type 4 with no data beyond its type.
 */
package com.garrobex.mobile.mail.card.model;

public class CarRentalCard extends CardBase{

    public CarRentalCard() {
        super(4);
    }

}
