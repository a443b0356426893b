/*
 * Renders one step of the train-itinerary replay. buildCard runs off the main thread and rebuilds
 * the TrainCard from the stored card data as of the step's timestamp. bindCard runs on the main
 * thread and adds a date label and the bound card view to the fragment's container. It then clears
 * the time override and posts the next index to fragment.handler, so a new task takes the
 * following step.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards3.TrainCardBinder;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.Date;

class ItineraryTask extends AsyncTask {
    final ItineraryHandler itineraryHandler;

    long time = 0;
    int index;

    ItineraryTask( ItineraryHandler itineraryHandler ) {
        this.itineraryHandler = itineraryHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // params is the Integer[] the handler gave to execute, so the cast holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (TrainCard) result );
    }

    @SuppressWarnings( "unchecked" )
    protected TrainCard buildCard( Integer... args ) {
            index = args[0];
            // The index comes from the message's what value, so it must be within timestamps; the
            // fragment starts at 0 and each step adds one.
            time = itineraryHandler.timestamps[index];
            // Set before the factory call so the card is built under this step's time. It remains
            // set until bindCard below clears it.
            DateTimeUtils.setOverrideMillis( time );
            // The organizer is copied from the card built once in the fragment, which was created
            // with an empty one.
            return (TrainCard) CardsFactory.createCardFromArray( itineraryHandler.cardData.cardInfo, -1, itineraryHandler.cardData.cardType, itineraryHandler.trainCard.getOrganizer(), "", 0 );
        }

    protected void bindCard( TrainCard newCard ) {
            // When the activity is gone or the factory returned null, no views are added and no
            // next index is posted, so the replay stops at this step.
            if ( itineraryHandler.fragment.getActivity() != null && ( itineraryHandler.fragment.getActivity().getResources() != null && newCard != null ) ) {
                View rootView = itineraryHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
                DashboardCardHolder cardHolder = new DashboardCardHolder( itineraryHandler.fragment.getActivity(), rootView, null, null );
                cardHolder.resetToDefaultState();
                cardHolder.bindSender( itineraryHandler.card, null );
                TrainCardBinder.bindTrainCard( itineraryHandler.fragment.getActivity(), newCard, cardHolder.getDetailsTable(), itineraryHandler.messageRecord, cardHolder.createDataHolder() );

                TextView tv = new TextView( itineraryHandler.fragment.getActivity() );
                tv.setGravity( Gravity.LEFT );
                // Shows the simulated moment in the device's default zone, above the card rendered
                // for it.
                tv.setText( " Date : " + new Date( time ) );
                tv.setTextSize( 10 );
                tv.setTextColor( Color.GREEN );
                tv.setPadding( 50, 20, 20, 0 );

                itineraryHandler.fragment.container.addView( tv );
                itineraryHandler.fragment.container.addView( rootView );
                // Cleared before the next message is posted, so the override never carries into
                // the following step's build.
                DateTimeUtils.clearOverrideMillis();

                // With eight timestamps, index 7 is the last one and posts nothing.
                if ( index < itineraryHandler.timestamps.length - 1 ) {
                    itineraryHandler.fragment.handler.sendEmptyMessage( ++index );
                }
            } else {
                DateTimeUtils.clearOverrideMillis();
            }
        }
}
