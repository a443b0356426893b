/*
 * Describes one page of results. The constructor sets the page number and enabled flag, and limit,
 * total, cursor, items and headers are filled in afterwards through setters. Until those setters
 * run, the ints stay 0 and the JSON arrays stay null.
 */
package com.garrobex.mobile.mail.event;

import org.json.JSONArray;

public
class PagingEvent extends MailEvent {

    boolean enabled = true;

    /**
     * Only limit and total have getters; page and cursor can be set but not read from outside.
     */
    int page, total, limit, cursor;

    JSONArray items, headers;

    public
    PagingEvent(int itemPage, boolean itemVisible) {

        this.page = itemPage;
        this.enabled = itemVisible;
    }

    public
    void setLimit(int value) {

        this.limit = value;
    }

    public
    int getLimit() {

        return limit;
    }

    public
    int getTotal() {

        return total;
    }

    public
    void setTotal(int value) {

        this.total = value;
    }

    public
    void setCursor(int value) {

        this.cursor = value;
    }

    public
    boolean isEnabled() {

        return enabled;
    }

    public
    void setItems(JSONArray value) {

        this.items = value;
    }

    public
    void setHeaders(JSONArray value) {

        this.headers = value;
    }
}
