package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;

import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.widget.CardTableLayout;

/*this class will be the key differentiator between the
 * rendering layout of different types of cards*/

public abstract class CardBinder {


	/**
	 * Returns true when the action was handled for the card model returned by createCard.
	 */
	public abstract boolean handleAction(int actionId, CalendarItem calendarItem, CardUpdateListener callback, Context context, int relatedId);

	/**
	 * Binds the record into the shared views and returns the model it bound, or null when the
	 * record's model is not of the expected type.
	 */
	public abstract CalendarItem createCard(MessageRecord messageRecord,
			Context context, CardTableLayout cardTable,
			CarRentalViewHolder dataHolder, ImageView drawing);

}
