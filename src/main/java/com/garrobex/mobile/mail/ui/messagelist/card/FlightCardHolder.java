/*
 * Binds a flight card row. bind casts the record's card model to FlightCard, uses the seller name
 * as the subject and the from text, lets FlightCardBinder fill the base detailsTable, and hides
 * the status and map views. bindActions runs whether or not the record has a card model. Overflow
 * actions go to the flight handler with the stored card.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards3.FlightCardBinder;
import com.garrobex.mobile.mail.utils.CardUtils;

public class FlightCardHolder extends BaseCardHolder {    
    public FlightCardHolder(View view, Context context, ViewState stateProvider, CardUpdateListener listener) {    	    	
    	super(view, context, stateProvider, listener);
    }
    
	@Override
	public void bind(MessageRecord record) {
		super.bind(record);

		FlightCard c = (FlightCard) record.getCardModel();

		// A null model skips the table fill but still reaches bindActions.
		if (c != null) {
			this.item = c;
			subject = c.getSellerName();
			setFromText(record, subject);
			FlightCardBinder.populateTable(context, c, detailsTable, record, createActionState());
			status.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);
		}
		
		super.bindActions(record);		
	}

	@Override
	public boolean handleOverflowAction(int action, int itemIndex) {
		return CardUtils.handleFlightOverflowAction((FlightCard)item, action, listener, context, itemIndex);					
	}
}
