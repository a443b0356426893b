/*
 * One callback receiving two Strings per call: number, then operator.
 */
package com.garrobex.mobile.mail.callbacks;

public interface ValueListener {

    void onValueReceived(String number, String operator);
}
