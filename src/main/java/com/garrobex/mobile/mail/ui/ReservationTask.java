/*
 * Renders one step of the hotel-reservation replay. buildCard runs off the main thread and
 * rebuilds the HotelCard from the stored card data while DateTimeUtils is overridden to the step's
 * timestamp. bindCard runs on the main thread, adds a date label and the bound card view to the
 * fragment's container, and clears the override. It then posts the next index to fragment.handler,
 * which starts a new task for that step.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards3.HotelCards;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.Date;

class ReservationTask extends AsyncTask {
    final ReservationHandler reservationHandler;
    long time = 0;
    int index;

    ReservationTask( ReservationHandler reservationHandler ) {
        this.reservationHandler = reservationHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // params is the Integer[] the handler passed to execute, so the cast holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (HotelCard) result );
    }

    @SuppressWarnings( "unchecked" )
    protected HotelCard buildCard( Integer... args ) {
            index = args[0];
            time = reservationHandler.timestamps[index];
            // Set before the factory call so the card reflects this step's moment. It stays set
            // until one of the branches in bindCard clears it.
            DateTimeUtils.setOverrideMillis( time );
            // The organizer is copied from the card built once in the fragment, which was created
            // with an empty organizer.
            return (HotelCard) CardsFactory.createCardFromArray( reservationHandler.cardData.cardInfo, -1, reservationHandler.cardData.cardType, reservationHandler.hotelCard.getOrganizer(), "", 0 );
        }

    protected void bindCard( HotelCard newCard ) {
            // When the activity is gone or the factory returned null, no views are added and no
            // next message is sent, so the replay ends at this step.
            if ( reservationHandler.fragment.getActivity() != null && ( reservationHandler.fragment.getActivity().getResources() != null && newCard != null ) ) {
                View rootView = reservationHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
                DashboardCardHolder cardHolder = new DashboardCardHolder( reservationHandler.fragment.getActivity(), rootView, null, null );
                cardHolder.resetToDefaultState();
                cardHolder.bindSender( reservationHandler.card, null );
                HotelCards.populate( reservationHandler.fragment.getActivity(), newCard, cardHolder.getDetailsTable(), reservationHandler.messageRecord, cardHolder.createDataHolder() );

                TextView tv = new TextView( reservationHandler.fragment.getActivity() );
                tv.setGravity( Gravity.LEFT );
                // The label shows the simulated moment in the device's default zone, above the
                // card drawn for it.
                tv.setText( " Date : " + new Date( time ) );
                tv.setTextSize( 10 );
                tv.setTextColor( Color.GREEN );
                tv.setPadding( 50, 20, 20, 0 );

                reservationHandler.fragment.container.addView( tv );
                reservationHandler.fragment.container.addView( rootView );
                // Cleared before the next step is posted, so the next build starts without this
                // step's override.
                DateTimeUtils.clearOverrideMillis();

                // Only indexes before the last one post a follow-up. With 11 timestamps, index 10
                // is the final step.
                if ( index < reservationHandler.timestamps.length - 1 ) {
                    reservationHandler.fragment.handler.sendEmptyMessage( ++index );
                }
            } else {
                DateTimeUtils.clearOverrideMillis();
            }
        }
}
