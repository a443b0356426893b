/*
 * Row holder for deal cards. bind takes the record's ReservationGroupCard, shows the selected
 * offer's name as the sender text, and hands the details table, a fresh action state and a fresh
 * set of deal views to DealsCardRules.bindMultiDealCard along with whether the list is loading.
 * The overflow action opens the underlying message instead of acting on the deal.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.ReservationGroupCard;
import com.garrobex.mobile.mail.cards3.CarRentalRowViews;
import com.garrobex.mobile.mail.cards3.DealsCardRules;
import com.garrobex.mobile.mail.utils.CardUtils;

public class DealCardHolder2 extends BaseCardHolder {

    View cardContent3;
    TextView dealName;
    TextView dealSeller;
    TextView dealReviews;
    TextView dealOldPrice;
    TextView dealNewPrice;
    TextView dealDiscount;
    ImageView[] dealStars;
    View dealRatingsHolder;
    View starRatingHolder;

    public DealCardHolder2(View itemView, final Context ctx, ViewState state, CardUpdateListener listener) {
        super(itemView, ctx, state,listener);

        // Found again from itemView under the same id the base class uses for cardContent, and
        // passed on through createDealInfo.
        cardContent3 = itemView.findViewById(R.id.card_content_container);

        dealName = (TextView) itemView.findViewById(R.id.deal_name);
        dealSeller = (TextView) itemView.findViewById(R.id.deal_seller);
        dealReviews = (TextView) itemView.findViewById(R.id.deal_reviews);

        dealOldPrice = (TextView) itemView.findViewById(R.id.deal_old_price);
        dealNewPrice = (TextView) itemView.findViewById(R.id.deal_new_price);
        dealDiscount = (TextView) itemView.findViewById(R.id.deal_discount);

        // Five fixed slots, one per star view in the layout; createDealInfo passes the array as it
        // is.
        dealStars = new ImageView[5];
        dealStars[0] = (ImageView) itemView.findViewById(R.id.deal_star_0);
        dealStars[1] = (ImageView) itemView.findViewById(R.id.deal_star_1);
        dealStars[2] = (ImageView) itemView.findViewById(R.id.deal_star_2);
        dealStars[3] = (ImageView) itemView.findViewById(R.id.deal_star_3);
        dealStars[4] = (ImageView) itemView.findViewById(R.id.deal_star_4);

        dealRatingsHolder = itemView.findViewById(R.id.deal_ratings_holder);
        starRatingHolder = itemView.findViewById(R.id.star_rating_holder);
    }

    @Override
    public void bind(MessageRecord mrec) {
        super.bind(mrec);

        ReservationGroupCard card = (ReservationGroupCard) mrec.getCardModel();
        if (card != null) {
            item = card;

            // Assumes a selected offer exists whenever the card model is present.
            subject = card.getSelected().getOffer().getName();

            setFromText(mrec, subject);

            DealsCardRules.bindMultiDealCard(context, card, detailsTable, mrec, createActionState(), createDealInfo(), listConfig.isLoading());
            status.setVisibility(View.GONE);
            mapView.setVisibility(View.GONE);
        }

        super.bindActions(mrec);
    }

    /**
     * Only min is forwarded; max is accepted but unused. The message's ids and folder name
     * identify what to open.
     */
    @Override
    public boolean handleOverflowAction(int min, int max) {
        return CardUtils.handleOpenMessageAction(message.getAid(), message.getLid(), message.getFolderName(), min, listener, context);
    }

    /**
     * Built anew on every bind, wrapping the same views found in the constructor.
     */
    public CarRentalRowViews createDealInfo() {
        return new CarRentalRowViews(cardContent3, dealStars, dealName, dealSeller, dealReviews, dealNewPrice, dealOldPrice, dealDiscount, dealRatingsHolder, starRatingHolder);
    }
}
