/*
 * Holds one sender's count row. fromCursor builds it from the cursor's current row by looking up
 * the from_name, from_email, aid and sender_count columns by name. The attachment list is not read
 * from the cursor and is set only through setEntries.
 */
package com.garrobex.mobile.mail.cards;

import android.database.Cursor;

import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.List;

public class SenderStats {

	private String fromName;
	private int senderCount;
	private String fromEmail;
	private int accountId;

	private List<MailAttachment> entries;

	public String getFromName() {
		return fromName;
	}

	public int getSenderCount() {
		return senderCount;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	public void setSenderCount(int senderCount) {
		this.senderCount = senderCount;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public List<MailAttachment> getEntries() {
		return entries;
	}

	public void setEntries(List<MailAttachment> entries) {
		this.entries = entries;
	}
	
	/**
	 * Reads only the row the cursor is positioned on, so the caller must move the cursor before
	 * calling.
	 */
	public static SenderStats fromCursor(Cursor cursor) {
		SenderStats stats = new SenderStats();
		
		stats.setFromName(cursor.getString(cursor
				.getColumnIndex("from_name")));
		stats.setFromEmail(cursor.getString(cursor
				.getColumnIndex("from_email")));
		stats.setAccountId(cursor.getInt(cursor
				.getColumnIndex("aid")));
		stats.setSenderCount(cursor.getInt(cursor
				.getColumnIndex("sender_count")));

		return stats;
	}

}
