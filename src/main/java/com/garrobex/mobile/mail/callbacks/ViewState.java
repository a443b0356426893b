package com.garrobex.mobile.mail.callbacks;

import android.util.Pair;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.widget.MessageListSwipeListener;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

import java.util.HashMap;

/**
 * Mostly queries; selectItem and reset are the only void members. Attachment entries are keyed by
 * an Integer pair, so a lookup needs an equal Pair.
 */
public interface ViewState {

    String getName();

    int getTotal();

    HashMap<Pair<Integer, Integer>, SelectedMessage> getAttachmentMap();

    int getMinIndex();

    int getMaxIndex();

    boolean isSynced();

    int getCurrentIndex();

    ResultListener getListener();

    void selectItem(MessageRecord record);

    boolean containsAttachment(SelectedMessage sm);

    boolean isRead();

    boolean isStarred();

    boolean isSelectedAt(int index);

    MessageListSwipeListener getStatusView();

    boolean isOpen();

    boolean isEnabled();

    int getCount();

    boolean isChecked();

    boolean isVisible();

    String getAccountName();

    String getAddress();

    boolean isExpanded();

    String getFolderName();

    boolean isCollapsed();

    boolean isLoading();

    void reset();
}
