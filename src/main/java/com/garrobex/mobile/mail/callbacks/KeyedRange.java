package com.garrobex.mobile.mail.callbacks;

/**
 * A range test over min and max paired with a string key.
 */
public interface KeyedRange {

    boolean isInRange(int min, int max);

    String getKey();
}
