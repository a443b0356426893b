/*
 * Holds two public strings, first and second, assigned by the constructor.
 */
package com.garrobex.mobile.mailcore.account;

class StringPair {
    public String first;
    public String second;

    public StringPair(String s1, String s2) {
        first = s1;
        second = s2;
    }
}
