package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

/**
 * Page load, per-account mail operation and foreground callbacks.
 */
public interface ActionHandler {

    void onPageLoaded(int index);

    void onAction(MailAttachment operation, Account account);

    void onForeground();
}
