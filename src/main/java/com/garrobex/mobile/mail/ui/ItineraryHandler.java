/*
 * Holds the inputs for one train-itinerary replay and turns each message into an ItineraryTask
 * run. A message's what value is an index into timestamps. The task draws that step and sends
 * index + 1 back to the fragment's handler, so the steps run in order, one at a time, until the
 * array is used up.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class ItineraryHandler extends Handler {

    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final TrainCard trainCard;
    final CalendarItem card;
    final MessageRecord messageRecord;

    ItineraryHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, TrainCard trainCard, CalendarItem calendarItem, MessageRecord messageRecord ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.trainCard = trainCard;
        this.card = calendarItem;
        this.messageRecord = messageRecord;
    }

    @Override
    public void handleMessage( Message msg ) {

            ItineraryTask itineraryTask = new ItineraryTask( this );
            // execute takes this Integer[] as its varargs array, which
            // ItineraryTask.doInBackground casts back to Integer[].
            itineraryTask.execute( new Integer[]{ msg.what } );
        }
}
