/*
 * Binds shopping cards: createCard fills the container through ShoppingCardBinder when the record
 * holds a ShoppingCard and returns that model, or null otherwise; handleAction hands it to the
 * CardUtils handler.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.ShoppingCardBinder;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.ShoppingCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class ShortcutCardRenderer extends CardBinder
{
	@Override
	public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout mainContainer, CarRentalViewHolder carVh, ImageView placeholderIcon) 
	{
		CalendarItem calendarItem = null;
		
		// record must not be null; getCardModel is called without a check.
		if(record.getCardModel() instanceof ShoppingCard) 
		{
			ShoppingCard item = (ShoppingCard) record.getCardModel();
			calendarItem = item;

			ShoppingCardBinder.bindShoppingCard(context, item, mainContainer, record, carVh);
		}
    	        
      	return calendarItem;
	}

	@Override
	public boolean handleAction(int actionId,	CalendarItem calendarItem, CardUpdateListener actionListener,	Context context, int cardPriority) 
	{
		// cardPriority is not passed on; calendarItem must be the ShoppingCard from createCard, or
		// null, else the cast throws.
		return CardUtils.handleEventOverflowAction((ShoppingCard) calendarItem, actionId, actionListener, context);        
	}
}
