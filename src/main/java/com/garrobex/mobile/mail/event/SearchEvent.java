package com.garrobex.mobile.mail.event;

/**
 * Pairs an error message with whether it was found; base fields keep their defaults.
 */
public class SearchEvent extends MailEvent {

    boolean found;
    String errorMessage;

    public SearchEvent(boolean found, String errorMessage) {
        super();

        this.found = found;
        this.errorMessage = errorMessage;
    }

    public boolean isFound() {
        return found;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
