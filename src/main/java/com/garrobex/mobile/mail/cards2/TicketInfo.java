package com.garrobex.mobile.mail.cards2;

/**
 * One entry of a flight reservation's reservedTicket array: holder, ticket number and seat.
 */
public class TicketInfo {
	private String holderName = "";
	private String ticketNumber = "";
	private String seat = "";

	public void setHolderName(String holderName) {
		this.holderName = holderName;
	}

	public String getName() {
		return holderName;
	}

	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public void setSeat(String seat) {
		this.seat = seat;
	}
}
