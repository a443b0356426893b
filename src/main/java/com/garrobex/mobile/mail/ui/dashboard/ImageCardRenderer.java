/*
 * Binds flight cards: createCard fills the table through FlightCardBinder when the record holds a
 * FlightCard and returns that model, or null for any other model; handleAction passes the model
 * back to the CardUtils flight handler.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.FlightCardBinder;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class ImageCardRenderer extends CardBinder
{
	@Override
	public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout mainContainer, CarRentalViewHolder carVh, ImageView placeholderIcon) 
	{
		CalendarItem calendarItem = null;
		
		// record must not be null, since getCardModel is called on it unchecked.
		if(record.getCardModel() instanceof FlightCard) 
		{
			FlightCard item = (FlightCard) record.getCardModel();
			calendarItem = item;
			
			if(item != null)
			{
				FlightCardBinder.populateTable(context, item, mainContainer, record, carVh);
			}
		}
    	        
      	return calendarItem;
	}

	@Override
	public boolean handleAction(int actionId,	CalendarItem calendarItem, CardUpdateListener actionListener,	Context context, int cardPriority) 
	{
		// calendarItem must be the FlightCard that createCard returned, or null; another type
		// throws ClassCastException.
		return CardUtils.handleFlightOverflowAction((FlightCard) calendarItem, actionId, actionListener, context, cardPriority);        
	}
}
