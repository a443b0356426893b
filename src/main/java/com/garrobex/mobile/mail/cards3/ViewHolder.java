package com.garrobex.mobile.mail.cards3;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holder for a card row's child views plus display values; all fields are public and assigned
 * directly.
 */
public class ViewHolder
{
	public View rootView;
	public LinearLayout container;
	
	public TextView titleView;			
	public TextView snippetView;
	public View avatarView;
	public TextView iconView;
	public TextView badgeView;
	public View checkbox;
	public View divider;
	
	public TextView dateView;
	public TextView timeView;
	
	public View actionView;
	
	public TextView sizeView;

	public String label;
	public int unreadCount;
	public String subject;
	public int messageCount;
	
	

	/**
	 * label, subject, unreadCount and messageCount are not set here. They stay null or 0 until
	 * assigned.
	 */
	public ViewHolder(View rootView, LinearLayout container,  View avatar, TextView title, TextView time, TextView snippet, TextView icon, TextView badge, View divider, View checkbox, View actionArea, TextView date, TextView size)
	{
		this.rootView = rootView;
		this.container = container;
		
		this.avatarView = avatar;
		this.titleView = title;
		this.dateView = time;
		this.snippetView = snippet;
		this.iconView = icon;
		this.badgeView = badge;
		this.divider = divider;
		this.checkbox = checkbox;
		this.actionView = actionArea;
		this.timeView = date;
		this.sizeView = size;
	}

}
