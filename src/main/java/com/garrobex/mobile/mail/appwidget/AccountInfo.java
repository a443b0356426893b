/*
 * Holds one account's guid, username and row id for the widget code; the fields are
 * package-private and read directly by the other widget classes.
 */
package com.garrobex.mobile.mail.appwidget;

public class AccountInfo
{
    String guid;
    String username;
    int accountId;

    public AccountInfo(String guid, String username, int accountId)
    {
        this.guid = guid;
        this.username = username;
        this.accountId = accountId;
    }
}
