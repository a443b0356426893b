/*
 * Binds an itinerary row that shows several cards in a MultiCardContainer. Unlike the other card
 * holders shown, it extends MessageCardHolder, keeps its own listener in callbacks, and never
 * calls bindActions. bind casts the card model to ItineraryCard, uses its title as the from text,
 * and lets CardUtils fill the container (with 1 as the last argument) and the trip status text.
 * Overflow actions cast the stored card to EventCard.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cards2.ItineraryCard;
import com.garrobex.mobile.mail.ui.cards.MultiCardContainer;
import com.garrobex.mobile.mail.utils.CardUtils;

public class MultiCardHolder extends MessageCardHolder implements KeyedRange {
	
	private String title;
    private CardUpdateListener callbacks;
	/**
	 * Declared as CalendarItem. bind stores an ItineraryCard here, and handleOverflowAction casts
	 * it to EventCard.
	 */
	private CalendarItem cardObject;
	private TextView fromStatusText;
	private MultiCardContainer cardContainer;
	View flagsContainer3;
	
	public MultiCardHolder(View view, Context context, ViewState stateProvider, CardUpdateListener listener) {
		super(view, context, stateProvider);		
		callbacks = listener;
		cardContainer = (MultiCardContainer) view.findViewById(R.id.card_content_container);
		View from = view.findViewById(R.id.card_from_container);
		// The status text is looked up inside the from container, not across the whole row.
		fromStatusText = (TextView)from.findViewById(R.id.card_status);
		flagsContainer3 = view.findViewById(R.id.message_flags_container);
		// The flags container is made visible once here, and bind does not change it.
		flagsContainer3.setVisibility(View.VISIBLE);
	}

	@Override
	public void bind(MessageRecord msg) {
		super.bind(msg);

		ItineraryCard checkInCard = (ItineraryCard) msg.getCardModel();		
		
		// With a null model, cardObject and title keep their values from an earlier bind.
		if (checkInCard != null) {
			cardObject = checkInCard;
			title = checkInCard.getTitle();
			setFromText(msg, title);			
			CardUtils.bindMultiCardContainer(checkInCard, cardContainer, listConfig, callbacks, msg, 1);
			CardUtils.bindTripStatus(context, checkInCard, fromStatusText);
		}	
	}
	
	@Override
	public boolean handleOverflowAction(int action, int itemIndex) {
		return CardUtils.handleEventCardOverflowAction((EventCard) cardObject, action, callbacks, context, itemIndex);
	}
}
