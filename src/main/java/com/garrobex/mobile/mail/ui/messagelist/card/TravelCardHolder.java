/*
 * Row holder for train cards: bind shows the provider name as the sender text, fills the details
 * table through TrainCardBinder and hides status and map, while overflow actions go to the train
 * handler.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards3.TrainCardBinder;
import com.garrobex.mobile.mail.utils.CardUtils;

public class TravelCardHolder extends BaseCardHolder {
    public TravelCardHolder(View itemView, final Context ctx, ViewState state,CardUpdateListener listener) {
        super(itemView, ctx, state,listener);
    }

    @Override
    public void bind(MessageRecord mrec) {
        super.bind(mrec);

        TrainCard item = (TrainCard) mrec.getCardModel();
        if (item != null) {
            this.item = item;

            // As the from text, the provider name also becomes the logo lookup key in setFromText.
            subject = item.getProviderName();

            setFromText(mrec, subject);

            TrainCardBinder.bindTrainCard(context, item, detailsTable, mrec,createActionState());
            status.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);

        }

        super.bindActions(mrec);
    }
    /**
     * Only min is forwarded; max is not used here.
     */
    @Override
    public boolean handleOverflowAction(int min, int max) {
        return CardUtils.handleTrainOverflowAction((TrainCard) item, min, listener, context);
    }
}
