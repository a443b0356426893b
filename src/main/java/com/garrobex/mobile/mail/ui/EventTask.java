/*
 * Renders one step of the car-rental replay. buildCard runs off the main thread and rebuilds the
 * CarRentalCard from the stored card data while DateTimeUtils is overridden to the step's
 * timestamp. bindCard runs on the main thread, adds a date label and the bound card view to the
 * fragment's container, and clears the override. It then posts index + 1 to fragment.handler,
 * which creates a new task for the next step.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards3.CarRentalCardRenderer;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.Date;

class EventTask extends AsyncTask {
    final EventHandler eventHandler;
    long time = 0;
    int index;

    EventTask( EventHandler eventHandler ) {
        this.eventHandler = eventHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // params is the Integer[] the handler passed to execute, so the cast holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (CarRentalCard) result );
    }

    @SuppressWarnings( "unchecked" )
    protected CarRentalCard buildCard( Integer... args ) {
        index = args[0];
        time = eventHandler.timestamps[index];
        // Set before the factory call so the card is built as of this step's time. Both branches
        // of bindCard clear it.
        DateTimeUtils.setOverrideMillis( time );

        // The organizer comes from the card built once in the fragment, since that one was created
        // with an empty organizer.
        return (CarRentalCard) CardsFactory.createCardFromArray( eventHandler.cardData.cardInfo, -1, eventHandler.cardData.cardType, eventHandler.carRentalCard.getOrganizer(), "", 0 );
    }

    protected void bindCard( CarRentalCard carRentalCard ) {
        // If the activity is gone or the factory returned null, nothing is drawn and no next
        // message is sent, so the replay ends here.
        if ( eventHandler.fragment.getActivity() != null && eventHandler.fragment.getActivity().getResources() != null && carRentalCard != null ) {
            View rootView = eventHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
            DashboardCardHolder cardHolder = new DashboardCardHolder( eventHandler.fragment.getActivity(), rootView, null, null );

            cardHolder.resetToDefaultState();
            cardHolder.bindSender( eventHandler.card, null );
            CarRentalCardRenderer.bind( eventHandler.fragment.getActivity(), carRentalCard, cardHolder.getDetailsTable(), eventHandler.messageRecord, cardHolder.createDataHolder() );

            TextView tv = new TextView( eventHandler.fragment.getActivity() );
            tv.setGravity( Gravity.LEFT );
            // The label shows the simulated moment in the device's default zone, above the card
            // drawn for it.
            tv.setText( " Date : " + new Date( time ) );
            tv.setTextSize( 10 );
            tv.setTextColor( Color.GREEN );
            tv.setPadding( 50, 20, 20, 0 );

            eventHandler.fragment.container.addView( tv );
            eventHandler.fragment.container.addView( rootView );

            DateTimeUtils.clearOverrideMillis();

            // Only indexes before the last one post a follow-up. With nine timestamps, index 8
            // ends the chain.
            if ( index < eventHandler.timestamps.length - 1 ) {
                eventHandler.fragment.handler.sendEmptyMessage( ++index );
            }
        } else {
            DateTimeUtils.clearOverrideMillis();
        }
    }
}
