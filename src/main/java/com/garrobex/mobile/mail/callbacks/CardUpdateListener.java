package com.garrobex.mobile.mail.callbacks;

import java.util.ArrayList;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.ui.cards.CardModel;

/**
 * Most card callbacks pass the card's account id and local id; onCardsChanged passes the card
 * list with the record's id, thread id and account id.
 */
public interface CardUpdateListener {

    void onCardsChanged(ArrayList<CardModel> cards, int dbId, int threadId, int accountId);

    void onItemChanged(MessageRecord record, boolean isEvent);

    void onToggled(int accountId, int localId, boolean isEvent);

    void onPositionChanged(int accountId, int localId);

    void onTitleChanged(String title);

    void onItemUpdated(int accountId, int localId, int cardType, boolean bulkAction);

    void onTextUpdated(int accountId, int localId, String folderName);

    void onRangeUpdated(int accountId, int localId);
}
