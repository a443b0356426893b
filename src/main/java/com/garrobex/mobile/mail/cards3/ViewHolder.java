/*
 * Holds direct references to the child views of one card row so they are looked up once and
 * reused, along with four data fields about the item the row shows. The constructor fills every
 * view field, and the data fields are assigned afterwards.
 */
package com.garrobex.mobile.mail.cards3;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder
{
	public View replyRow;
	public LinearLayout container;
	
	public TextView moreItemsView;			
	public TextView noButton;
	public View moreItemsDivider;
	public TextView yesButton;
	public TextView statusView;
	public View replyDivider;
	public View changeRow;
	
	public TextView maybeButton;
	public TextView addButton;
	
	public View addToCalendarRow;
	
	public TextView removeButton;

	public String label;
	public int aid;
	public String subject;
	public int messageCount;
	
	

	/**
	 * label, subject, aid and messageCount are not set here. They stay null or 0 until
	 * assigned.
	 */
	public ViewHolder(View replyRow, LinearLayout container,  View moreItemsDivider, TextView moreItemsView, TextView maybeButton, TextView noButton, TextView yesButton, TextView statusView, View changeRow, View replyDivider, View addToCalendarRow, TextView addButton, TextView removeButton)
	{
		// Arguments are stored by name, so callers must follow the parameter order, in which
		// moreItemsDivider comes before moreItemsView and maybeButton comes before noButton and
		// yesButton.
		this.replyRow = replyRow;
		this.container = container;
		
		this.moreItemsDivider = moreItemsDivider;
		this.moreItemsView = moreItemsView;
		this.maybeButton = maybeButton;
		this.noButton = noButton;
		this.yesButton = yesButton;
		this.statusView = statusView;
		this.changeRow = changeRow;
		this.replyDivider = replyDivider;
		this.addToCalendarRow = addToCalendarRow;
		this.addButton = addButton;
		this.removeButton = removeButton;
	}

}
