package com.garrobex.mobile.mail.ui.cards;

/**
 * The id becomes the popup menu item id and the label its title. Ids not handled directly fall
 * through to the card's handleOverflowAction.
 */
public class CardMenuItem {
	
	private int id;
	private String label;
	
	public CardMenuItem(int id, String label) {
		this.id = id;
		this.label = label;
	}
	
	public int getId() {
		return id;
	}
	
	public String getLabel() {
		return label;
	}
}
