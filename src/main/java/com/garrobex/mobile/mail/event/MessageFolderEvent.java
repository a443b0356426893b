package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.account.Account;

/**
 * result is stored as success and the MailError as error; only the account has a getter.
 */
public
class MessageFolderEvent extends MailEvent {

    Account account;
    boolean success;
    MailError error;

    public MessageFolderEvent(boolean result, Account account, MailError error) {

        this.account = account;
        success = result;
        this.error = error;
    }

    public Account getAccount() {

        return account;
    }
}
