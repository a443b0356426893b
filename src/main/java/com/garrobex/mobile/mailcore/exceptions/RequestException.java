/*
 * Checked exception that stores the request endpoint and extra details beside its message.
 */
package com.garrobex.mobile.mailcore.exceptions;

public class RequestException extends Exception {
    private final String details;
    private final String endpoint;

    public RequestException(String msg, String endpoint, String details) {
        super(msg);
        this.endpoint = endpoint;
        this.details = details;
    }
}
