package com.garrobex.mobile.mail.cards;

/**
 * Ties a card model to the message row it came from: the message's local id and its card asset
 * id (the content type read from the cards row).
 */
public class Recurrence {
    private final String localId;
    private final String assetId;

    public Recurrence(String localId, String assetId) {
        this.localId = localId;
        this.assetId = assetId;
    }
}
