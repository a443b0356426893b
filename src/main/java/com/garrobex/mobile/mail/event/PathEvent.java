/*
 * Wraps a single path string, returned as given by getPath.
 */
package com.garrobex.mobile.mail.event;

public
class PathEvent extends MailEvent {

    String path;

    public
    PathEvent(String path) {

        this.path = path;
    }

    public
    String getPath() {

        return path;
    }
}
