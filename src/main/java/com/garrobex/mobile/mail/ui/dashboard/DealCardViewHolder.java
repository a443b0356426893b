/*
 * Finds the deal text views and five star images once in the constructor, then createCard saves
 * the record's ids, picks an image height and hands binding to DealsCardRules for a DealCard2 or a
 * ReservationGroupCard, returning that model. handleAction relies on createCard having run first,
 * since it reads only the saved ids. getViews bundles the looked-up views for the binders on each
 * call.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards3.CarRentalRowViews;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.DealsCardRules;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.DealCard2;
import com.garrobex.mobile.mail.cards2.ReservationGroupCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

/**
 * Binds single and multi deal cards. It keeps the deal message's account id, local id and folder
 * so that a later action can open it.
 */
public class DealCardViewHolder extends CardBinder
{	
	TextView dealName;
	TextView dealSeller;
	TextView dealReviews;
	TextView dealOldPrice;
	TextView dealNewPrice;
	TextView dealDiscount;
	/**
	 * Index 0 to 4 holds deal_star_0 to deal_star_4 in order.
	 */
	ImageView starViews[];
	View ratingsHolder;
	View starRatingHolder;
	View itemView;
	int dealAid;
	int dealLid;
	String dealFolder;

	public DealCardViewHolder(View itemView)
	{
		super();
		
		// A null view leaves every view field null, and getViews then passes those nulls on.
		if(itemView != null)
		{
			this.itemView = itemView;
			dealName = (TextView) itemView.findViewById(R.id.deal_name);
			dealSeller = (TextView) itemView.findViewById(R.id.deal_seller);
			dealReviews = (TextView) itemView.findViewById(R.id.deal_reviews);
			dealOldPrice = (TextView) itemView.findViewById(R.id.deal_old_price);
			dealNewPrice = (TextView) itemView.findViewById(R.id.deal_new_price);
			dealDiscount = (TextView) itemView.findViewById(R.id.deal_discount);
			
			starViews = new ImageView[5];
			starViews[0] = (ImageView) itemView.findViewById(R.id.deal_star_0);
			starViews[1] = (ImageView) itemView.findViewById(R.id.deal_star_1);
			starViews[2] = (ImageView) itemView.findViewById(R.id.deal_star_2);
			starViews[3] = (ImageView) itemView.findViewById(R.id.deal_star_3);
			starViews[4] = (ImageView) itemView.findViewById(R.id.deal_star_4);
			ratingsHolder = itemView.findViewById(R.id.deal_ratings_holder);
			starRatingHolder = itemView.findViewById(R.id.star_rating_holder);		
		}
	}

	@Override
	public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout mainContainer, CarRentalViewHolder carVh, ImageView placeholderIcon) 
	{		
		// A null record returns before the saved ids change, so handleAction keeps the previous
		// card's ids.
		if(record != null)
		{
			dealAid = record.getAid();
			dealLid = record.getLid();
			dealFolder = record.getFolderName();
		}
		else
		{
			return null;
		}

		CalendarItem calendarItem = null;
		// Portrait on a phone selects card_bing_image_height_port1; landscape, or any tablet,
		// selects card_bing_image_height_land.
		int layoutId = Utils.isPortrait(AppGlobals.appContext) && !AppGlobals.isTabletDevice() ?
				R.dimen.card_bing_image_height_port1:
					R.dimen.card_bing_image_height_land;

		if(record.getCardModel() instanceof DealCard2)
		{			
			DealCard2 item = (DealCard2) record.getCardModel();

			calendarItem = item;
			DealsCardRules.bindSingleDealCard(context, item, mainContainer, record, carVh, getViews(), false);
			// Only the single-deal path hides carVh's status text; the multi-deal path leaves it
			// as the binder set it.
			carVh.statusText.setVisibility(View.GONE);
			
			// Full width, and the chosen dimension converted to pixels as the height of
			// carVh.mapView.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					context.getResources().getDimensionPixelSize(layoutId));			
			carVh.mapView.setLayoutParams(params);
		}
		else if(record.getCardModel() instanceof ReservationGroupCard)
		{
			ReservationGroupCard item = (ReservationGroupCard) record.getCardModel();

			calendarItem = item;
			DealsCardRules.bindMultiDealCard(context, item, mainContainer, record, carVh, getViews(), false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					context.getResources().getDimensionPixelSize(layoutId));			
			carVh.mapView.setLayoutParams(params);
		}

		// Null for any other model type; nothing is bound then, though the ids are already saved.
		return calendarItem;
	}

	@Override
	public boolean handleAction(int actionId,	CalendarItem calendarItem, CardUpdateListener actionListener,	Context context, int cardPriority) 
	{
		// Uses the account id, local id and folder saved by the last createCard. calendarItem and
		// cardPriority are not used.
		return CardUtils.handleOpenMessageAction(dealAid, dealLid, dealFolder, actionId, actionListener, context);        
	}

	public CarRentalRowViews getViews()
	{		
		// A new CarRentalRowViews is built per call, passing the new price before the old one, so
		// this order must match that constructor's parameters.
		return new CarRentalRowViews(this.itemView, this.starViews, this.dealName, this.dealSeller, this.dealReviews, this.dealNewPrice, this.dealOldPrice, this.dealDiscount, this.ratingsHolder, this.starRatingHolder); 
	}
}
