/*
 * One callback pairing an int index with an untyped Object.
 */
package com.garrobex.mobile.mail.callbacks;

public interface DataChangeListener {

    void onDataChanged(int index, Object item);
}
