/*
 * Holds the inputs for one flight-card replay and turns each message into a BatchTask run. A
 * message's what value is an index into timestamps. The task shows that step and then sends index
 * + 1 to the fragment's handler field, so the steps run one at a time, in order, until the array
 * ends.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class BatchHandler extends Handler {
    BatchHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, FlightCard flightCard, CalendarItem calendarItem, MessageRecord messageRecord ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.flightCard = flightCard;
        this.card = calendarItem;
        this.messageRecord = messageRecord;
    }

    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final FlightCard flightCard;
    final CalendarItem card;
    final MessageRecord messageRecord;

    @Override
    public void handleMessage( Message msg ) {

            BatchTask BatchTask = new BatchTask( this );
            // execute receives this Integer[] as its varargs array, so BatchTask.doInBackground
            // can cast its params straight back to Integer[].
            BatchTask.execute( new Integer[]{ msg.what } );
        }

}
