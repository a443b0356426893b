/*
 * Binds a single-deal card row. The constructor caches the deal name, seller, reviews, price,
 * discount and rating views, including five star image views. bind wraps these views in a
 * CarRentalRowViews and hands them to DealsCardRules, together with the base detailsTable, a fresh
 * action state and listConfig's loading flag. The subject and the from text both come from the
 * name of the card's offer. Overflow actions open the underlying message instead of acting on the
 * card.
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
import com.garrobex.mobile.mail.cards2.DealCard2;
import com.garrobex.mobile.mail.cards3.CarRentalRowViews;
import com.garrobex.mobile.mail.cards3.DealsCardRules;
import com.garrobex.mobile.mail.utils.CardUtils;

public class DealCardHolder extends BaseCardHolder {

    public DealCardHolder(View view, Context context,  ViewState stateProvider, CardUpdateListener listener) {    	
    	super(view, context, stateProvider, listener);    	    	
    	cardContent2   = view.findViewById(R.id.card_content_container);
    	dealName       = (TextView) view.findViewById(R.id.deal_name);
    	dealSeller     = (TextView) view.findViewById(R.id.deal_seller);
    	dealReviews    = (TextView) view.findViewById(R.id.deal_reviews);
    	oldPrice       = (TextView) view.findViewById(R.id.deal_old_price);
    	newPrice       = (TextView) view.findViewById(R.id.deal_new_price);
    	discount       = (TextView) view.findViewById(R.id.deal_discount);
    	// Exactly five star views, at indexes 0 to 4, matching the ids deal_star_0 to deal_star_4.
    	// The whole array is handed to the row views.
    	stars          = new ImageView[5];
    	stars[0]       = (ImageView)view.findViewById(R.id.deal_star_0);
    	stars[1]       = (ImageView)view.findViewById(R.id.deal_star_1);
    	stars[2]       = (ImageView)view.findViewById(R.id.deal_star_2);
    	stars[3]       = (ImageView)view.findViewById(R.id.deal_star_3);
    	stars[4]       = (ImageView)view.findViewById(R.id.deal_star_4);
    	ratingsHolder  = view.findViewById(R.id.deal_ratings_holder);
    	starRatingHolder = view.findViewById(R.id.star_rating_holder);
    	
    }
    
    /**
     * These package-private view references are assigned only in the constructor and read by
     * createDealHelper.
     */
    View cardContent2;
    TextView dealName;
    TextView dealSeller;
    TextView dealReviews;
    ImageView stars[];    	
	TextView newPrice ;
	TextView oldPrice ;
	TextView discount;
    View ratingsHolder;
	View starRatingHolder;
	
	@Override
	public void bind(MessageRecord record) {    	
		super.bind(record);

		// The card model is cast to DealCard2. When it is null, only the base bind and bindActions
		// run.
		DealCard2 card = (DealCard2) record.getCardModel();

		if (card != null) {
			this.item = card;
			// getOffer() is called without a null check, so any non-null card must carry an offer.
			// Its name is used as both the subject and the from text.
			this.subject = card.getOffer().getName();			
        	setFromText(record, card.getOffer().getName());
			// The loading flag from listConfig is passed through to the deal rules.
			DealsCardRules.bindSingleDealCard(context, card, detailsTable, record, createActionState(), createDealHelper(), listConfig.isLoading());
			// Deal rows hide the base status view and the map view.
			status.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
		}
		
		super.bindActions(record);
	}
	
	@Override
	public boolean handleOverflowAction(int action, int itemIndex) {
		// The overflow action opens the message from the bound record's account id, local id and
		// folder. itemIndex is not used.
		return CardUtils.handleOpenMessageAction(message.getAid(), 
											     message.getLid(), 
											     message.getFolderName(), 
											     action, listener, context);
	}
	
    /**
     * Wraps the cached deal views in a new CarRentalRowViews on every bind.
     */
    public CarRentalRowViews createDealHelper() {    	
    	return new CarRentalRowViews(cardContent2, stars, dealName, 
				                             dealSeller, dealReviews, newPrice, oldPrice, discount, ratingsHolder, starRatingHolder);
    }
}
