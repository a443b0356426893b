/*
 * Holds the inputs for the order-card replay: six step values, the shopping card and a parallel
 * array of step labels. Each message's what value selects a step and starts an OrderTask. That
 * task posts the next index back to the fragment's handler, so the six steps run one after
 * another.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class OrderHandler extends Handler {

    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final ShoppingCard shoppingCard;
    final CalendarItem card;
    final MessageRecord messageRecord;
    /**
     * One label per entry in timestamps; OrderTask reads labels[index] for each step's caption.
     */
    final String[] labels;

    OrderHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, ShoppingCard shoppingCard, CalendarItem childCard, MessageRecord messageRecord, String[] labels ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.shoppingCard = shoppingCard;
        this.card = childCard;
        this.messageRecord = messageRecord;
        this.labels = labels;
    }

    @Override
    public void handleMessage( Message msg ) {

        OrderTask orderTask = new OrderTask( this );
        // execute takes this Integer[] as its varargs array, which OrderTask.doInBackground casts
        // back to Integer[].
        orderTask.execute( new Integer[]{ msg.what } );
    }
}
