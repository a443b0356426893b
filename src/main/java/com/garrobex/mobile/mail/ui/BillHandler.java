/*
 * Holds the inputs for one bill-card replay, whose card is an EventCard. Each message's what value
 * indexes timestamps and starts a BillTask. That task posts the next index back through the
 * fragment's handler, so the steps run one after another until the array is exhausted.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class BillHandler extends Handler {
    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final EventCard eventCard;
    final CalendarItem card;
    final MessageRecord messageRecord;

    BillHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, EventCard eventCard, CalendarItem calendarItem, MessageRecord messageRecord ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.eventCard = eventCard;
        this.card = calendarItem;
        this.messageRecord = messageRecord;
    }

    @Override
    public void handleMessage( Message msg ) {

            BillTask billTask = new BillTask( this );
            // execute is given an Integer[] as its varargs array, which BillTask.doInBackground
            // casts back to Integer[].
            billTask.execute( new Integer[]{ msg.what } );
        }

}
