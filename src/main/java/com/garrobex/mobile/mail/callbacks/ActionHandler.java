/*
 * Implementers receive an int page index, a MailAttachment together with its Account, and a
 * no-argument signal when multi-select begins.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

/**
 * Page load, tapped asset and multi-select callbacks.
 */
public interface ActionHandler {

    void onPageLoaded(int index);

    void onAssetTapped(MailAttachment asset, Account account);

    void onMultiSelectStarted();
}
