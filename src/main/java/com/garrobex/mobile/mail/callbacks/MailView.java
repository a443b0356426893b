/*
 * Contract for the view side of the message screen. The show methods push content into it: a full
 * message, a summary event, a label binding, card details, an address list or a message map.
 * Queries such as isBusy, isEditable, canOpen and getCursor let callers read its state. saveState
 * and restoreState carry state through an Android Bundle, so whatever one implementation writes in
 * saveState should be what its restoreState reads back.
 */
package com.garrobex.mobile.mail.callbacks;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;

import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.MessageListEvent;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

import java.util.ArrayList;

public interface MailView {

    void showMessageState(FullMailMessage message, boolean isActionBarVisible, String title);

    void showSummary(MessageListEvent event);

    void showBinding(MenuLabelCache labelCache, String address);

    boolean isBusy();

    Cursor getCursor();


    void updateItems(SparseArray<FullMailMessage> mItemMap);

    /**
     * Carries the same request and result codes as notifyResult, with an extra details string
     * alongside the data.
     */
    void notifyResultDetail(int request_code, int result_code, String data, String details);

    void restoreState(Bundle savedInstanceState);

    void showMessage(FullMailMessage message);

    void showError(String message);

    void notifyResult(int request_code, int result_code, String data);

    void showStatus(boolean available, String status);

    void showMessageAction(boolean enabled, FullMailMessage message, String action);

    void showDetails(CardMeta card);

    void saveState(Bundle outState);

    boolean canOpen(FullMailMessage message);

    void bindItem(RowItem item);

    boolean isEditable();

    void showList(ArrayList<EmailAddress> addresses);

    void showItems(SparseArray<FullMailMessage> itemMap);

    void refresh();
}
