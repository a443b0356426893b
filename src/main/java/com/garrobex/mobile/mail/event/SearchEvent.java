package com.garrobex.mobile.mail.event;

/**
 * Pairs a query with whether it was found; base fields keep their defaults.
 */
public class SearchEvent extends MailEvent {

    boolean found;
    String query;

    public SearchEvent(boolean found, String query) {
        super();

        this.found = found;
        this.query = query;
    }

    public boolean isFound() {
        return found;
    }

    public String getQuery() {
        return query;
    }
}
