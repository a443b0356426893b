/*
 * Describes one list row: its card type, row type, title, an optional cursor, the expanded flag, a
 * count, a state and a selected flag. The shorter constructors chain to the full one; the
 * three-argument form gives a null cursor, not expanded, count 0 and state 0.
 */
package com.garrobex.mobile.mail.cards;

import android.database.Cursor;

public class RowItem {

	CardType card;
	int type;
	String title;
	int state = 0;
    boolean selected;
	boolean expanded;
	
	/**
	 * Held by reference; nothing here closes it.
	 */
	Cursor cursor;
	int count;
	
	/**
	 * Row type values 0 to 3, passed as the type argument and returned by getType.
	 */
	public static int TYPE_PRIMARY = 0;
	public static int TYPE_SECONDARY = 1;
	public static int TYPE_TERTIARY = 2;
    public static int TYPE_QUATERNARY = 3;
	
	
	
	public RowItem(CardType card, int type, String title, Cursor cursor, boolean expanded, int count){
		this(card, type, title, cursor, expanded, count, 0);
	}
	
	public RowItem(CardType card, int type, String title, Cursor cursor, boolean expanded, int count, int state) {
		this.type = type;
		this.title = title;
		this.card = card;
		this.state = state;
		this.expanded = expanded;				
		this.cursor = cursor;
		this.count = count;
	}
	
	public RowItem(CardType card, int type, String title){
		this(card, type, title, null, false, 0);		
	}

	public CardType getCard() {
		return card;
	}

	public int getType() {
		return type;
	}
	
	public String getTitle(){
		return title;
	}

	public int getState() {
		return state;
	}
	
	public void setState(int state){
		this.state = state;
	}

	public Cursor getCursor(){
		return cursor;
	}
	
	public boolean isExpanded(){
		return expanded;
	}
	
	public int getCount(){
		return count;
	}

    /**
     * Selection is set only through this method; every constructor leaves it false.
     */
    public void setSelected(boolean sel){
        selected = sel;
    }

    public boolean isSelected(){
        return selected;
    }
}
