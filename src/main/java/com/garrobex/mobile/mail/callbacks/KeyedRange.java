package com.garrobex.mobile.mail.callbacks;

/**
 * An overflow menu action handler paired with a string key.
 */
public interface KeyedRange {

    boolean handleOverflowAction(int actionId, int relatedId);

    String getKey();
}
