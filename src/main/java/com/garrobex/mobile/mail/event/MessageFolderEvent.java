package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.account.Account;

/**
 * result is stored as moved and the MailError target as folder; only the account has a getter.
 */
public
class MessageFolderEvent extends MailEvent {

    Account account;
    boolean moved;
    MailError folder;

    public MessageFolderEvent(boolean result, Account account, MailError target) {

        this.account = account;
        moved = result;
        this.folder = target;
    }

    public Account getMessageItem() {

        return account;
    }
}
