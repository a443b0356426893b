/*
 * Renders one step of the restaurant-reservation replay. buildCard runs off the main thread and
 * rebuilds the RestaurantCard from the stored card data while DateTimeUtils is overridden to the
 * step's timestamp. bindCard runs on the main thread, adds a date label and the bound card view to
 * the fragment's container, and clears the override. It then sends index + 1 to fragment.handler
 * so a new task takes the next step.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards3.RestaurantCards;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.Date;

class TicketTask extends AsyncTask {
    final TicketHandler ticketHandler;
    long time = 0;
    int index;

    TicketTask( TicketHandler ticketHandler ) {
        this.ticketHandler = ticketHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // The handler passed an Integer[] to execute, so params is that array and the cast holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (RestaurantCard) result );
    }

    @SuppressWarnings( "unchecked" )
    protected RestaurantCard buildCard( Integer... args ) {
            index = args[0];
            time = ticketHandler.timestamps[index];
            // Set before the factory call so the card is built as of this step's time. Both
            // branches of bindCard clear it.
            DateTimeUtils.setOverrideMillis( time );
            // The organizer comes from the card built once in the fragment, which was created with
            // an empty organizer.
            return (RestaurantCard) CardsFactory.createCardFromArray( ticketHandler.cardData.cardInfo, -1, ticketHandler.cardData.cardType, ticketHandler.restaurantCard.getOrganizer(), "", 0 );
        }

    protected void bindCard( RestaurantCard newCard ) {
            // If the activity is gone or the factory returned null, nothing is drawn and no next
            // index is posted, so the replay stops here.
            if ( ticketHandler.fragment.getActivity() != null && ticketHandler.fragment.getActivity().getResources() != null && newCard != null ) {
                View rootView = ticketHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
                DashboardCardHolder cardHolder = new DashboardCardHolder( ticketHandler.fragment.getActivity(), rootView, null, null );
                cardHolder.resetToDefaultState();
                cardHolder.bindSender( ticketHandler.card, null );
                RestaurantCards.populate( ticketHandler.fragment.getActivity(), newCard, cardHolder.getDetailsTable(), ticketHandler.messageRecord, cardHolder.createDataHolder() );

                TextView tv = new TextView( ticketHandler.fragment.getActivity() );
                tv.setGravity( Gravity.LEFT );
                // Shows the simulated moment in the device's default zone, above the card rendered
                // for it.
                tv.setText( " Date : " + new Date( time ) );
                tv.setTextSize( 10 );
                tv.setTextColor( Color.GREEN );
                tv.setPadding( 50, 20, 20, 0 );

                ticketHandler.fragment.container.addView( tv );
                ticketHandler.fragment.container.addView( rootView );
                DateTimeUtils.clearOverrideMillis();

                // With the seven timestamps the fragment supplies, index 6 is the last step and
                // posts nothing.
                if ( index < ticketHandler.timestamps.length - 1 ) {
                    ticketHandler.fragment.handler.sendEmptyMessage( ++index );
                }
            } else {
                DateTimeUtils.clearOverrideMillis();
            }
        }
}
