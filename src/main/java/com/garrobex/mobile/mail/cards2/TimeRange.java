/*
 * Holds start and end times in milliseconds exactly as given; start need not precede end, and
 * CarRentalCard can pass an end of 0.
 */
package com.garrobex.mobile.mail.cards2;

public class TimeRange {
	private long start, end;
	
	public TimeRange(long s, long e){
		setStart(s);
		setEnd(e);
	}
	
	public void setStart(long start) {
		this.start = start;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public long getStart(){
		return start;
	}

	public long getEnd(){
		return end;
	}	

}
