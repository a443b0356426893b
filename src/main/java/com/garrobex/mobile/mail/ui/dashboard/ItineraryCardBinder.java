/*
 * Binds train itinerary cards: when the record's model is a TrainCard, it fills the details table
 * and data holder through TrainCardBinder and returns that card; overflow actions go to the train
 * action handler in CardUtils.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.TrainCard;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards3.TrainCardBinder;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.widget.CardTableLayout;

public class ItineraryCardBinder extends CardBinder {

	@Override
	public boolean handleAction(int actionId, CalendarItem calendarItem,
			CardUpdateListener callback, Context context, int relatedId) {
			// The item is cast to TrainCard, so any other non-null item throws ClassCastException.
			return CardUtils.handleTrainOverflowAction((TrainCard)calendarItem, actionId,callback,context);
	}

	@Override
	public CalendarItem createCard(MessageRecord messageRecord,
			Context context, CardTableLayout cardTable,
			CarRentalViewHolder dataHolder, ImageView drawing) {

		// Returns null when the model is not a TrainCard, and nothing is bound.
		CalendarItem calendarItem=null;
		if(messageRecord.getCardModel() instanceof TrainCard) {
			calendarItem = (TrainCard) messageRecord.getCardModel();
			TrainCardBinder.bindTrainCard(context, (TrainCard) calendarItem, cardTable,
					messageRecord, dataHolder);
		}
		return calendarItem;
	}

}
