/*
 * Holds the inputs for one restaurant-reservation replay and turns each message into a TicketTask
 * run. A message's what value indexes timestamps. The task binds that step and then sends the next
 * index to the fragment's handler, so the seven steps around the reservation time are drawn in
 * order, one at a time.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Handler;
import android.os.Message;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.utils.DbQueryHelper.CardData;

class TicketHandler extends Handler {
    final CardsLifecycleFragment fragment;
    final long[] timestamps;
    final CardData cardData;
    final RestaurantCard restaurantCard;
    final CalendarItem card;
    final MessageRecord messageRecord;

    TicketHandler( CardsLifecycleFragment fragment, long[] timestamps, CardData cardData, RestaurantCard restaurantCard, CalendarItem calendarItem, MessageRecord messageRecord ) {
        this.fragment = fragment;
        this.timestamps = timestamps;
        this.cardData = cardData;
        this.restaurantCard = restaurantCard;
        this.card = calendarItem;
        this.messageRecord = messageRecord;
    }

    @Override
    public void handleMessage( Message msg ) {

            TicketTask ticketTask = new TicketTask( this );
            // execute takes this Integer[] as its varargs array, which TicketTask.doInBackground
            // casts back to Integer[].
            ticketTask.execute( new Integer[]{ msg.what } );
        }

}
