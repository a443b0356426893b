/*
 * Plain mutable record of one draft: account id, local id, pending state, body, address and
 * subject, all public fields set by the constructor.
 */
package com.garrobex.mobile.mailcore.account;

public class DraftInfo {
    public int accountId;
    public int localId;
    public int state;
    public String body;
    public String address;
    public String subject;

    public DraftInfo(int accountId, int localId, int state, String body, String address,
                     String subject) {
        this.accountId = accountId;
        this.localId = localId;
        this.state = state;
        this.body = body;
        this.address = address;
        this.subject = subject;
    }
}
