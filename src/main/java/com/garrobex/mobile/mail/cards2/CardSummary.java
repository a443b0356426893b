/*
 * Holds a type code, text and item list; the constructor overwrites the defaults of 0 and empty
 * text and keeps the list reference as passed.
 */
package com.garrobex.mobile.mail.cards2;

import java.util.ArrayList;

public class CardSummary {
	int type = 0;
	String text = "";
	ArrayList<String> items;
	
	public CardSummary(int type, String text, ArrayList<String> items){
		this.type = type;
		this.text = text;
		this.items = items;
	}
	
	public int getType() {
		return type;
	}
	public String getText() {
		return text;
	}
	public ArrayList<String> getItems() {
		return items;
	}
	
	
	
}
