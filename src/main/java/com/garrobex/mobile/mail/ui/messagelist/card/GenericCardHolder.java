/*
 * Row holder for restaurant cards: bind shows the restaurant name as the sender text, fills the
 * details table through RestaurantCards.populate and hides status and map, and overflow actions go
 * to the restaurant handler with both index bounds.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.cards3.RestaurantCards;
import com.garrobex.mobile.mail.utils.CardUtils;

public class GenericCardHolder extends BaseCardHolder {
    public GenericCardHolder(View itemView, final Context ctx, ViewState state, CardUpdateListener listener) {
        super(itemView, ctx, state,listener);
    }

    @Override
    public void bind(MessageRecord mrec) {
        super.bind(mrec);

        // A null card model skips the card binding, but bindActions below still runs.
        RestaurantCard item = (RestaurantCard) mrec.getCardModel();
        if (item != null) {
            this.item = item;

            subject = item.getName();

            setFromText(mrec, subject);

            RestaurantCards.populate(context, item, detailsTable,  mrec, createActionState());
            status.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }

        super.bindActions(mrec);
    }

    /**
     * Casts the item stored during bind, so it depends on bind having stored a RestaurantCard.
     */
    @Override
    public boolean handleOverflowAction(int min, int max) {
        return CardUtils.handleRestaurantOverflowAction((RestaurantCard)item, min , listener, context, max);
    }

}
