package com.garrobex.mobile.mail.callbacks;

import android.util.Pair;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.widget.MessageListSwipeListener;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

import java.util.HashMap;

/**
 * Mostly queries; selectItem and reset are the only void members. Selected-message entries are keyed by
 * an Integer pair, so a lookup needs an equal Pair.
 */
public interface ViewState {

    String getConvCountLabel();

    int getMaxTitleHeight();

    HashMap<Pair<Integer, Integer>, SelectedMessage> getSelectedMessages();

    int getPreviewLineHeight();

    int getMaxPreviewHeight();

    boolean isSynced();

    int getTitleLineHeight();

    ResultListener getListener();

    void selectItem(MessageRecord record);

    boolean containsAttachment(SelectedMessage sm);

    boolean isLoading();

    boolean isPreviewEnabled();

    boolean isSelectedAt(int index);

    MessageListSwipeListener getFooterView();

    boolean isSpam();

    boolean isSent();

    int getCount();

    boolean canArchive();

    boolean isSelectionEnabled();

    String getFolder();

    String getLoadingText();

    boolean areSwipeActionsEnabled();

    String getSearchQuery();

    boolean isCardMode();

    boolean isTwoLine();

    void reset();
}
