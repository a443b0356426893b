/*
 * Binds a car rental card row. bind casts the record's card model to CarRentalCard, uses the
 * company as the subject and the from text, lets CarRentalCardRenderer fill the base detailsTable,
 * and hides the status and map views. bindActions runs even when the model is null. Overflow
 * actions go to the car rental handler with the stored card.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CarRentalCard;
import com.garrobex.mobile.mail.cards3.CarRentalCardRenderer;
import com.garrobex.mobile.mail.utils.CardUtils;

public class PlainCardHolder extends BaseCardHolder {		 
	
    public PlainCardHolder(View view, Context context, ViewState stateProvider, CardUpdateListener listener) {    	
    	super(view, context, stateProvider, listener);
    }

	@Override
	public void bind(MessageRecord record) {
		super.bind(record);

    	CarRentalCard car = (CarRentalCard) record.getCardModel();
    	
    	// A null model skips the rendering but still reaches bindActions.
    	if (car != null) {
    		this.item = car;
    		this.subject = car.getCompany();
    		setFromText(record, subject);
    		CarRentalCardRenderer.bind(context, car, detailsTable, record, createActionState());
    		status.setVisibility(View.GONE);
    		mapView.setVisibility(View.GONE);
    	}

		super.bindActions(record);    	
	}
	
	@Override
	public boolean handleOverflowAction(int action, int itemIndex) {
		return CardUtils.handleCarRentalOverflowAction((CarRentalCard)item, action, listener, context, itemIndex);			
	}
}
