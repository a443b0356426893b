/*
 * Holds a label, icon id and URL for one action, which CarRentalCard adds to notifications through
 * CardUtils.
 */
package com.garrobex.mobile.mail.cards2;

public class CardAction {
	String label;
	int iconId;
	String url;
	
	public CardAction(String label, int iconId, String url) {
		this.label = label;
		this.iconId = iconId;
		this.url = url;
	}

	public String getLabel() {
		return label;
	}

	public int getIconId() {
		return iconId;
	}

	public String getUrl() {
		return url;
	}
}
