/*
 * Carries a validity flag, the old and new primary email, and a status code, detail code and text,
 * all as public fields set once by the constructor. The constructor's argument order differs from
 * the order the fields are declared in.
 */
package com.garrobex.mobile.mail.event;

public
class EmailDetailsEvent extends MailEvent {

    public String primaryEmail, statusText, statusCode, statusDetailCode, newPrimaryEmail;
    public boolean valid;

    public
    EmailDetailsEvent(boolean isValid, String newPrimaryEmail, String primaryEmail, String statusCode, String statusDetailCode, String statusText) {

        this.valid = isValid;
        this.newPrimaryEmail = newPrimaryEmail;
        this.primaryEmail = primaryEmail;
        this.statusCode = statusCode;
        this.statusDetailCode = statusDetailCode;
        this.statusText = statusText;
    }
}
