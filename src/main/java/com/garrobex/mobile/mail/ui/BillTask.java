/*
 * Renders one step of the bill-card replay. buildCard runs off the main thread and rebuilds the
 * EventCard from the stored card data while DateTimeUtils is overridden to the step's timestamp.
 * bindCard runs on the main thread, adds a date label and the bound card view to the fragment's
 * container, clears the override, and sends index + 1 to fragment.handler so a new task takes the
 * next step.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards3.EventCardBinder;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

import java.util.Date;

class BillTask extends AsyncTask {
    final BillHandler billHandler;
    long time = 0;
    int index;

    BillTask( BillHandler billHandler ) {
        this.billHandler = billHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // The handler passed an Integer[] to execute, so params is that array and the cast holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (EventCard) result );
    }

    @SuppressWarnings( "unchecked" )
    protected EventCard buildCard( Integer... args ) {
            index = args[0];
            time = billHandler.timestamps[index];
            // Set before the factory call so the card is built as of this step's time. Both
            // branches of bindCard clear it.
            DateTimeUtils.setOverrideMillis( time );
            // The organizer is taken from the card built once in the fragment, which was created
            // with an empty one.
            return (EventCard) CardsFactory.createCardFromArray( billHandler.cardData.cardInfo, -1, billHandler.cardData.cardType, billHandler.eventCard.getOrganizer(), "", 0 );
        }

    protected void bindCard( EventCard newCard ) {
            // A detached fragment or a null card stops the replay here: no views are added and no
            // further index is posted.
            if ( billHandler.fragment.getActivity() != null && billHandler.fragment.getActivity().getResources() != null && newCard != null ) {
                View rootView = billHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
                DashboardCardHolder cardHolder = new DashboardCardHolder( billHandler.fragment.getActivity(), rootView, null, null );
                cardHolder.resetToDefaultState();
                cardHolder.bindSender( billHandler.card, null );
                EventCardBinder.populateEventCard( billHandler.fragment.getActivity(), newCard, cardHolder.getDetailsTable(), billHandler.messageRecord, cardHolder.createDataHolder() );

                TextView tv = new TextView( billHandler.fragment.getActivity() );
                tv.setGravity( Gravity.LEFT );
                // The label shows the simulated time in the device's default zone, above the card
                // it applies to.
                tv.setText( " Date : " + new Date( time ) );
                tv.setTextSize( 10 );
                tv.setTextColor( Color.GREEN );
                tv.setPadding( 50, 20, 20, 0 );

                billHandler.fragment.container.addView( tv );
                billHandler.fragment.container.addView( rootView );
                DateTimeUtils.clearOverrideMillis();

                // Posts only while there is a later timestamp. With 12 entries, index 11 ends the
                // chain.
                if ( index < billHandler.timestamps.length - 1 ) {
                    billHandler.fragment.handler.sendEmptyMessage( ++index );
                }
            } else {
                DateTimeUtils.clearOverrideMillis();
            }
        }
}
