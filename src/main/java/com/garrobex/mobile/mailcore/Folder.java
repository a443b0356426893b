package com.garrobex.mobile.mailcore;

/**
 * Extends Mailbox with a size query and a dirty flag.
 */
public interface Folder extends Mailbox {
    int getSize();

    boolean isDirty();
}
