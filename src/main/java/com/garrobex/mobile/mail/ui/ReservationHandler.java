/*
 * Holds the inputs for one hotel-reservation replay and turns each message into a ReservationTask
 * run. A message's what value indexes timestamps. The task draws that step and then sends index +
 * 1 to the fragment's handler, so the steps run in order and one at a time until every check-in
 * and check-out moment is shown.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class ReservationHandler extends Handler {
    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final HotelCard hotelCard;
    final CalendarItem card;
    final MessageRecord messageRecord;

    ReservationHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, HotelCard hotelCard, CalendarItem calendarItem, MessageRecord messageRecord ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.hotelCard = hotelCard;
        this.card = calendarItem;
        this.messageRecord = messageRecord;
    }

    @Override
    public void handleMessage( Message msg ) {

            ReservationTask reservationTask = new ReservationTask( this );
            // execute takes this Integer[] as its varargs array, which
            // ReservationTask.doInBackground casts back to Integer[].
            reservationTask.execute( new Integer[]{ msg.what } );
        }
}
