/*
 * Sets the dashboard's empty-state headline from an AlertCard; any other card leaves the text
 * unchanged.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.card.model.AlertCard;
import com.garrobex.mobile.mail.card.model.CardBase;

public class EmptyStateViewHolder extends DashboardViewHolder 
{
	TextView headlineView;
	
	public EmptyStateViewHolder(View v)
	{
        super(v);
        
        headlineView = (TextView) v.findViewById(R.id.dashboard_empty_state_headline);
    }

	@Override
	public void bind(CardBase card)
	{
		if(card instanceof AlertCard)
		{
			AlertCard alertCard = (AlertCard) card;
			
			if(alertCard != null)
			{
				// Alerted shows the no-recent-cards headline, otherwise the plain empty-state
				// headline.
				int headlineTextId = alertCard.isAlerted() ? 
						R.string.dashboard_no_recent_cards_state_headline : 
						R.string.dashboard_empty_state_headline;
				headlineView.setText(AppGlobals.getString2(headlineTextId));
			}
		}
    }
	
	@Override
	public View getItemView()
	{
		// Adds nothing to the base behaviour; returns the view given at construction.
		return super.getItemView();
	}
}
