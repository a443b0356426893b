/*
 * Binds Sonoma event cards into the layout passed in, which is the sonoma layout inflated by
 * DashboardCardHolder. The constructor looks up the image, icon, title and time views once.
 * createCard() hands them, wrapped in a new SonomaCardHolder, to the cards3 SonomaCardBinder along
 * with the details table and data holder. Overflow actions are checked and run through CardUtils.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.SonomaEventCard;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.SonomaCardHolder;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

/*Renders sonoma cards*/

public class SonomaCardBinder extends CardBinder {

	/**
	 * All view fields below stay null when the root view is null.
	 */
	private RelativeLayout rootView;
	private ImageView cardImage;
	private ImageView moreButton;
	private ImageView cardIcon;
	private LinearLayout titleHolder;
	private TextView titleText;
	private TextView timeText;

	public SonomaCardBinder(RelativeLayout rootView)
	{
		this.rootView=rootView;
		if(this.rootView!=null)
		{
			 cardImage=(ImageView)rootView.findViewById(R.id.sonoma_card_image);
			 moreButton=(ImageView)rootView.findViewById(R.id.sonoma_card_more);
			 cardIcon=(ImageView)rootView.findViewById(R.id.sonoma_card_icon);
			 titleHolder=(LinearLayout)rootView.findViewById(R.id.sonoma_card_title_holder);
			 titleText=(TextView)rootView.findViewById(R.id.sonoma_card_title);
			 timeText=(TextView)rootView.findViewById(R.id.sonoma_card_time);
		}
	}


	/**
	 * Returns null and binds nothing when the model is not a SonomaEventCard.
	 */
	@Override
	public CalendarItem createCard(MessageRecord messageRecord, Context context, CardTableLayout cardTable, CarRentalViewHolder dataHolder, ImageView drawing) {

		CalendarItem calendarItem=null;
		if(messageRecord.getCardModel() instanceof SonomaEventCard) {
			calendarItem=(SonomaEventCard)messageRecord.getCardModel();
			// Fully qualified because that class has the same simple name as this one.
			com.garrobex.mobile.mail.cards3.SonomaCardBinder.bindSonomaCard(context,(SonomaEventCard) calendarItem, cardTable, messageRecord, dataHolder, createViewHolder());
		}

		return calendarItem;
	}

	@Override
	public boolean handleAction(int actionId, CalendarItem calendarItem, CardUpdateListener callback, Context context, int relatedId) {
		// Throws ClassCastException for any non-null item that is not a SonomaEventCard.
		SonomaEventCard soCard =(SonomaEventCard)calendarItem;
		return CardUtils.isSupportedOverflowAction(soCard, actionId, callback, context, relatedId);
	}

	/**
	 * Builds a new holder on each call around the views cached in the constructor.
	 */
	public SonomaCardHolder createViewHolder() {

		return new SonomaCardHolder(cardImage, titleHolder, titleText, timeText, moreButton, cardIcon);

	}

}
