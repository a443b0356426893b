/*
 * Binds restaurant cards: createCard fills the container through RestaurantCards.populate when the
 * record holds a RestaurantCard and returns that model, or null otherwise; handleAction hands it
 * to the CardUtils restaurant handler with the priority.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.RestaurantCards;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.RestaurantCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class ReminderCardRenderer extends CardBinder
{
	@Override
	public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout mainContainer, CarRentalViewHolder carVh, ImageView placeholderIcon) 
	{
		CalendarItem calendarItem = null;
		
		// record must not be null; getCardModel is called without a check.
		if(record.getCardModel() instanceof RestaurantCard) 
		{
			RestaurantCard item = (RestaurantCard) record.getCardModel();
			calendarItem = item;
			
			RestaurantCards.populate(context, item, mainContainer, record, carVh);
		}
    	        
      	return calendarItem;
	}

	@Override
	public boolean handleAction(int actionId,	CalendarItem calendarItem, CardUpdateListener actionListener,	Context context, int cardPriority) 
	{
		// calendarItem must be the RestaurantCard from createCard, or null; any other type throws
		// ClassCastException.
		return CardUtils.handleRestaurantOverflowAction((RestaurantCard) calendarItem, actionId, actionListener, context, cardPriority);        
	}
}
