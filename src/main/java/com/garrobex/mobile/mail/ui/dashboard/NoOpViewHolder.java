/*
 * Placeholder dashboard row: bind ignores the card, so the view stays as inflated.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.view.View;

import com.garrobex.mobile.mail.card.model.CardBase;

public class NoOpViewHolder extends DashboardViewHolder 
{
	public NoOpViewHolder(View v)
	{
        super(v);
    }

	@Override
	public void bind(CardBase card)
	{
    }
}
