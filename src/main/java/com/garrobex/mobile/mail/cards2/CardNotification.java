/*
 * Holds a notification title, message and action list; CarRentalCard.getGeoTrigger builds one only
 * when title and message are both non-empty. The constructor goes through the setters, and the
 * list is stored by reference, so later changes to it show here.
 */
package com.garrobex.mobile.mail.cards2;

import java.util.List;

public class CardNotification {
	String title;
	
	String message;
	
	List<CardAction> actions;
	
	public CardNotification(String title, String message, List<CardAction> actions){
		setTitle(title);
		setMessage(message);
		setActions(actions);;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<CardAction> getActions() {
		return actions;
	}

	public void setActions(List<CardAction> actions) {
		this.actions = actions;
	}


}
