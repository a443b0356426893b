/*
 * Common base for dashboard rows: each subclass fills its row from a CardBase in bind, and
 * getItemView returns the view passed to the constructor.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garrobex.mobile.mail.card.model.CardBase;

public abstract class DashboardViewHolder extends RecyclerView.ViewHolder
{
	View itemView;
	
	public DashboardViewHolder(View v)
	{                    
        super(v);
        itemView = v;
    }
	
	public abstract void bind(CardBase card);
	
	public View getItemView()
	{
		return itemView;
	}
}
