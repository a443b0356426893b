/*
 * Holds a success flag and an account id string, set once by the constructor; neither field has a
 * getter.
 */
package com.garrobex.mobile.mail.event;

public class AccountEvent extends MailEvent {

    boolean success;
    String accountId;

    public AccountEvent(boolean success, String accountId) {
        super();
        this.success = success;
        this.accountId = accountId;
    }
}
