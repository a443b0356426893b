/*
 * Binds a hotel card row. bind casts the record's card model to HotelCard, uses the hotel name as
 * the subject and the from text, lets HotelCards fill the base detailsTable, and hides the status
 * and map views. bindActions runs whether or not the record has a card model. Overflow actions go
 * to the hotel handler with the stored card.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.HotelCard;
import com.garrobex.mobile.mail.cards3.HotelCards;
import com.garrobex.mobile.mail.utils.CardUtils;

public class HotelCardHolder extends BaseCardHolder {

	public HotelCardHolder(View view, Context context, ViewState stateProvider, CardUpdateListener listener) {    	    		
    	super(view, context, stateProvider, listener);
    }

	@Override
	public void bind(MessageRecord record) {
		super.bind(record);

		HotelCard card = (HotelCard) record.getCardModel();
		
		// A null model skips the population but still reaches bindActions.
		if(card != null) {
			this.item = card;
			this.subject = card.getHotelName();			
	    	setFromText(record, subject);	    	
	    	HotelCards.populate(context, card, detailsTable, record, createActionState());    	
	    	status.setVisibility(View.GONE);
	    	mapView.setVisibility(View.GONE);	    		    	
	    }		

		super.bindActions(record);
	}
	
	@Override
	public boolean handleOverflowAction(int action, int itemIndex) {
		return CardUtils.handleHotelOverflowAction((HotelCard)item, action, listener, context, itemIndex);					
	}		
}
