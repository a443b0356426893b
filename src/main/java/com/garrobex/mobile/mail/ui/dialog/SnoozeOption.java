package com.garrobex.mobile.mail.ui.dialog;

/**
 * Only the four-argument constructor sets time. The other forms leave it at 0, and the empty one
 * leaves the code at 0 too.
 */
public class SnoozeOption {
	
	// Text for this option
	String text; 

	// Any additional details about this option (eg, date)
	String details;
	
	// When picked, get this code back
	int code;
	
	// For the option, get what time in millis the user set
	long time;
	
	public SnoozeOption() {}
	
	public SnoozeOption(String t, int c) {
		text = t;
		code = c;
	}
	
	public SnoozeOption(String t, String d, int c, long time) {
		text = t;
		details = d;
		code = c;
		this.time = time;
	}
	
	public String getText() {
		return text;
	}
	
	public String getDetails() {
		return details;
	}

	public int getCode() {
		return code;
	}

}
