/*
 * Holds the dashboard's "view older cards" button; tapping it asks the adapter callbacks to
 * reload, and binding a card changes nothing.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.view.View;
import android.widget.Button;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.card.model.CardBase;

public class OlderCardsHolder extends DashboardViewHolder {

	private DashboardAdapter.CardCallbacks listener;

	/*Provides a button for viewing older cards*/
	public OlderCardsHolder(View convertView, DashboardAdapter.CardCallbacks callbacks) {
		super(convertView);
		listener=callbacks;

		Button button=(Button)convertView.findViewById(R.id.dashboard_view_older_cards);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// A null callbacks object turns the click into a no-op.
				if(listener!=null)
					listener.onReload();
				
			}
		});
	}

	/**
	 * Left empty because the view has no per-card content.
	 */
	@Override
	public void bind(CardBase cardBase) {

	}


}
