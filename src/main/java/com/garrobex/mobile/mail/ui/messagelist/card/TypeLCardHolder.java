/*
 * Row holder for shopping cards: bind shows the seller name as the sender text, fills the details
 * table through ShoppingCardBinder and hides status and map, while overflow actions go through
 * CardUtils.handleEventOverflowAction with only min.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.cards3.ShoppingCardBinder;
import com.garrobex.mobile.mail.utils.CardUtils;

public class TypeLCardHolder extends BaseCardHolder {
    public TypeLCardHolder(View itemView, final Context ctx, ViewState state,CardUpdateListener listener) {
        super(itemView, ctx, state,listener);
    }


    @Override
    public void bind(MessageRecord mrec) {
        super.bind(mrec);

        ShoppingCard item = (ShoppingCard) mrec.getCardModel();
        if (item != null) {
            this.item = item;

            // Passed as the from text, so it also drives the logo request in setFromText.
            subject = item.getSellerName();

            setFromText(mrec, subject);

            ShoppingCardBinder.bindShoppingCard(context, item, detailsTable, mrec, createActionState());
            status.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }

        super.bindActions(mrec);
    }

    /**
     * Relies on item being the ShoppingCard stored by bind.
     */
    @Override
    public boolean handleOverflowAction(int min, int max) {
        return CardUtils.handleEventOverflowAction((ShoppingCard) item, min, listener, context);
    }
}
