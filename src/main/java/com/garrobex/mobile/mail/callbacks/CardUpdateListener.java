package com.garrobex.mobile.mail.callbacks;

import java.util.ArrayList;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.ui.cards.CardModel;

/**
 * Most range callbacks pass min and max; onCardsChanged also passes offset, index and len with the
 * card list.
 */
public interface CardUpdateListener {

    void onCardsChanged(ArrayList<CardModel> cards, int offset, int index, int len);

    void onItemChanged(MessageRecord record, boolean isEvent);

    void onToggled(int position, int previous, boolean isEvent);

    void onPositionChanged(int index, int position);

    void onTitleChanged(String title);

    void onItemUpdated(int min, int max, int position, boolean isEvent);

    void onTextUpdated(int min, int max, String text);

    void onRangeUpdated(int min, int max);
}
