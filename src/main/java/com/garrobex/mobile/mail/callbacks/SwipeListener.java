/*
 * canSwipe is the only query; the other callbacks report a selected StackFilter, a finished
 * download with a login flag, page selection, dismissal and folder changes.
 */
package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

public interface SwipeListener {

    boolean canSwipe();

    void onEventSelected(StackFilter filter);

    void onDownloadFinished(Account account, boolean login);

    void onPageSelected(int position);

    void onDismiss();

    void onMessageChanged(MailFolder folder, boolean isAdRequest);
}
