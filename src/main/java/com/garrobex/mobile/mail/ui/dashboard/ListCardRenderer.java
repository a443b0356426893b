/*
 * Binds event cards: createCard fills the container through EventCardBinder when the record holds
 * an EventCard and returns that model, or null otherwise; handleAction hands it to the CardUtils
 * event overflow handler with the priority.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.EventCardBinder;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class ListCardRenderer extends CardBinder 
{
	@Override
	public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout mainContainer, CarRentalViewHolder carVh, ImageView placeholderIcon) 
	{
		CalendarItem calendarItem = null;
		
		// record must not be null; getCardModel is called without a check.
		if(record.getCardModel() instanceof EventCard) 
		{
			EventCard item = (EventCard) record.getCardModel();
			calendarItem = item;

			EventCardBinder.populateEventCard(context, item, mainContainer, record, carVh);
		}
    	        
      	return calendarItem;
	}

	@Override
	public boolean handleAction(int actionId,	CalendarItem calendarItem, CardUpdateListener actionListener,	Context context, int cardPriority) 
	{
		// calendarItem must be the EventCard from createCard, or null; any other type throws
		// ClassCastException.
		return CardUtils.handleEventCardOverflowAction((EventCard) calendarItem, actionId, actionListener, context, cardPriority);        
	}
}
