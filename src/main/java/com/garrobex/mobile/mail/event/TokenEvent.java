/*
 * Pairs a token string with a validity flag; neither one has a getter.
 */
package com.garrobex.mobile.mail.event;

public
class TokenEvent extends MailEvent {

    boolean valid;
    String token;

    public
    TokenEvent(boolean valid, String token) {
        super();

        this.valid = valid;
        this.token = token;
    }
}
