package com.garrobex.mobile.mail.event;

import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.account.Account;

/**
 * result is stored as moved and the MailError target as folder; only the message has a getter.
 */
public
class MessageFolderEvent extends MailEvent {

    Account message;
    boolean moved;
    MailError folder;

    public MessageFolderEvent(boolean result, Account message, MailError target) {

        this.message = message;
        moved = result;
        this.folder = target;
    }

    public Account getMessageItem() {

        return message;
    }
}
