/*
 * Renders one step of the flight-card replay in two phases. buildCard runs off the main thread and
 * rebuilds the card from the stored card data while DateTimeUtils is overridden to the step's
 * timestamp. bindCard runs on the main thread and appends a date label and the bound card view to
 * the fragment's container. After binding it clears the override and sends the next index to
 * fragment.handler, which starts a new task for that step.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards3.FlightCardBinder;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.Date;

class BatchTask extends AsyncTask {
    final BatchHandler batchHandler;
    long time = 0;
    int index;

    BatchTask( BatchHandler batchHandler ) {
        this.batchHandler = batchHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // The handler passed an Integer[] to execute, so params is that same array and the cast
        // holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (FlightCard) result );
    }

    @SuppressWarnings( "unchecked" )
    protected FlightCard buildCard( Integer... args ) {
            index = args[0];
            time = batchHandler.timestamps[index];
            // The override must be in place before the factory call so the rebuilt card reflects
            // this step's moment. It stays set until bindCard clears it on either branch.
            DateTimeUtils.setOverrideMillis( time );
            // The organizer comes from the card built once in the fragment, because that card was
            // created with an empty organizer.
            return (FlightCard) CardsFactory.createCardFromArray( batchHandler.cardData.cardInfo, -1, batchHandler.cardData.cardType, batchHandler.flightCard.getOrganizer(), "", 0 );
        }

    protected void bindCard( FlightCard newCard ) {
            // If the activity is gone or the factory returned null, nothing is added and no
            // further message is sent, so the replay ends at this step.
            if ( batchHandler.fragment.getActivity() != null && batchHandler.fragment.getActivity().getResources() != null && newCard != null ) {
                View rootView = batchHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
                DashboardCardHolder cardHolder = new DashboardCardHolder( batchHandler.fragment.getActivity(), rootView, null, null );
                cardHolder.resetToDefaultState();
                cardHolder.bindSender( batchHandler.card, null );
                FlightCardBinder.populateTable( batchHandler.fragment.getActivity(), newCard, cardHolder.getDetailsTable(), batchHandler.messageRecord, cardHolder.createDataHolder() );

                TextView tv = new TextView( batchHandler.fragment.getActivity() );
                tv.setGravity( Gravity.LEFT );
                // The label shows the simulated moment in the device's default zone, so it can be
                // matched to the card drawn below it.
                tv.setText( " Date : " + new Date( time ) );
                tv.setTextSize( 10 );
                tv.setTextColor( Color.GREEN );
                tv.setPadding( 50, 20, 20, 0 );

                batchHandler.fragment.container.addView( tv );
                batchHandler.fragment.container.addView( rootView );
                DateTimeUtils.clearOverrideMillis();

                // Only indexes before the last one post a follow-up. With 8 timestamps, index 7 is
                // the final step.
                if ( index < batchHandler.timestamps.length - 1 ) {
                    batchHandler.fragment.handler.sendEmptyMessage( ++index );
                }
            } else {
                DateTimeUtils.clearOverrideMillis();
            }
        }
}
