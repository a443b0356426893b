/*
 * Renders one step of the order-card replay. buildCard rebuilds the shopping card from the stored
 * card data, then changes it by step: indexes 0 to 3 set its minutes from the handler's value
 * array, and 4 and 5 replace its items with fixed sample lists. bindCard runs on the main thread
 * and appends a numbered label and the bound card view to the fragment's container, then posts the
 * next index. Unlike the dated replays, it neither sets nor clears a DateTimeUtils override.
 */
package com.garrobex.mobile.mail.ui;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards3.ShoppingCardBinder;
import com.garrobex.mobile.mail.ui.dashboard.DashboardCardHolder;

import java.util.ArrayList;

class OrderTask extends AsyncTask {
    final OrderHandler orderHandler;

    long time = 0;
    int index;

    OrderTask( OrderHandler orderHandler ) {
        this.orderHandler = orderHandler;
    }

    @Override
    protected Object doInBackground( Object[] params ) {
        // The handler passed an Integer[] to execute, so params is that array and the cast holds.
        return buildCard( (Integer[]) params );
    }

    @Override
    protected void onPostExecute( Object result ) {
        bindCard( (ShoppingCard) result );
    }

    protected ShoppingCard buildCard( Integer... args ) {
        index = args[0];
        // For this replay the fragment supplies 0, 2, 1, 3, 50 and 60, so this is a small value
        // rather than an epoch time.
        time = orderHandler.timestamps[index];

        // The organizer comes from the card built once in the fragment, which was created with an
        // empty organizer.
        ShoppingCard shoppingCard = (ShoppingCard) CardsFactory.createCardFromArray( orderHandler.cardData.cardInfo, -1, orderHandler.cardData.cardType, orderHandler.shoppingCard.getOrganizer(), "", 0 );
        // Steps 0-3 apply the value from the timestamps array, steps 4 and 5 fill in sample items
        switch ( index ) {
            case 0:
            case 1:
            case 2:
            case 3:
                // The narrowing cast is exact for the small values used here; for example, index 1
                // sets 2 minutes.
                shoppingCard.setMinutes( (int) time );
                break;

            // Index 4 shows a one-item order and index 5 a five-item order. Their values, 50 and
            // 60, are not applied to the card.
            case 4: {
                ArrayList<String> items = new ArrayList<>();

                items.add( "Fitbit Charge HR Heart Rate + Activity Wristband" );

                shoppingCard.setItems( items );
            }
            break;

            case 5: {
                ArrayList<String> items = new ArrayList<>();

                items.add( "Crest Cavity Protection Toothpaste, 6.4 oz, (Pack of 3)" );
                items.add( "Edsal 48\"W x 18\"D x 72\"H Ultra Rack" );
                items.add( "Zootopia DVD" );
                items.add( "Mainstays 6\" Coil Mattress, Multiple Sizes" );
                items.add( "Ozark Trail 10x10 Slant Leg Instant Canopy/Gazebo Shelter (100 sq. ft Coverage)" );

                shoppingCard.setItems( items );
            }
            break;

            default:
                break;
        }

        return shoppingCard;
    }

    protected void bindCard( ShoppingCard shoppingCard ) {
        // A detached fragment or a null card ends the replay: nothing is added and no next index
        // is posted.
        if ( orderHandler.fragment.getActivity() != null && orderHandler.fragment.getActivity().getResources() != null && shoppingCard != null ) {
            View rootView = orderHandler.fragment.inflater.inflate( R.layout.smart_card_layout, null, false );
            DashboardCardHolder cardHolder = new DashboardCardHolder( orderHandler.fragment.getActivity(), rootView, null, null );
            cardHolder.resetToDefaultState();
            cardHolder.bindSender( orderHandler.card, null );
            ShoppingCardBinder.bindShoppingCard( orderHandler.fragment.getActivity(), shoppingCard, cardHolder.getDetailsTable(), orderHandler.messageRecord, cardHolder.createDataHolder() );

            TextView tv = new TextView( orderHandler.fragment.getActivity() );
            tv.setGravity( Gravity.LEFT );
            // The caption is 1-based: index 2 shows "3 : " followed by labels[2]. labels must
            // therefore be at least as long as timestamps.
            tv.setText( ( index + 1 ) + " : " + orderHandler.labels[index] );
            tv.setTextSize( 10 );
            tv.setTextColor( Color.GREEN );
            tv.setPadding( 50, 20, 20, 0 );

            orderHandler.fragment.container.addView( tv );
            orderHandler.fragment.container.addView( rootView );

            // With six values, index 5 is the last step and posts nothing.
            if ( index < orderHandler.timestamps.length - 1 ) {
                orderHandler.fragment.handler.sendEmptyMessage( ++index );
            }
        }
    }
}
