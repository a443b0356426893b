/*
 * Callback contract with one update, two failure overloads distinguished by their parameter lists,
 * a QueryRunner response and a Folder success.
 */
package com.garrobex.mobile.mailcore;

public interface ResponseHandler {
    void onUpdate(int type, boolean selfRequested);

    void onFailure(int statusCode, int errorType, String message, MailError error);

    void onFailure(int statusCode, String endpoint, int operation, boolean selfMade, MailError error);

    void onResponse(QueryRunner queryRunner, MailError error);

    void onSuccess(Folder mail, int operation, boolean changed, String endpoint);
}
