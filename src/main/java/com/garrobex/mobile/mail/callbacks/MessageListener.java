/*
 * Callbacks for messages that are added per Account, updated with a pending-operations flag, or
 * removed, plus attachment, range, selection and position notices; isActive is the only query,
 * returning a boolean.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

public interface MessageListener {

    void onMessageAdded(Account account);

    void onMessageUpdated(MailMessage mail,boolean containsPendingOps);

    void onMessageRemoved(MailMessage mail);

    void onAttachmentAdded(SelectedMessage mail);

    void onRangeSelected(int sizeLimitRemaining, int accountId);

    void onSelectionChanged(int index);

    void onPositionChanged(int position);

    void onUpdate();

    boolean isActive();
}
