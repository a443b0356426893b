/*
 * Holds the inputs for one car-rental replay and turns each message into an EventTask run. A
 * message's what value indexes timestamps. The task binds that step and then sends the next index
 * to the fragment's handler, so steps run in order and one at a time until the nine pickup and
 * drop-off moments are shown.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class EventHandler extends Handler {

    EventHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, CarRentalCard carRentalCard, CalendarItem calendarItem, MessageRecord msgRecord ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.carRentalCard = carRentalCard;
        this.card = calendarItem;
        this.messageRecord = msgRecord;
    }

    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final CarRentalCard carRentalCard;
    final CalendarItem card;
    final MessageRecord messageRecord;

    @Override
    public void handleMessage( Message msg ) {

        EventTask eventTask = new EventTask( this );
        // execute takes this Integer[] as its varargs array, which EventTask.doInBackground casts
        // back to Integer[].
        eventTask.execute( new Integer[]{ msg.what } );
    }
}
