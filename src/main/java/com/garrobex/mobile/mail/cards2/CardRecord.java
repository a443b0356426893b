/*
 * Mutable record of card text fields, covering title, subtitle, footer, detail, action label and
 * URLs, plus start, end and reminder times in milliseconds. Every field starts as null or 0 and is
 * filled only through setters, and nothing here requires start to precede end.
 */
package com.garrobex.mobile.mail.cards2;

public class CardRecord {
	private String title, subtitle, footer, actionLabel;
	/**
	 * Plain millisecond values that stay 0 until set.
	 */
	private long startMillis, endMillis, reminderMillis;
	private String detail;
	private String actionUrl;
	private String linkUrl;
	
	public void setTitle(String title){
		this.title = title;
	}

	public void setSubtitle(String subtitle){
		this.subtitle = subtitle;
	}

	public void setFooter(String footer){
		this.footer = footer;
	}
	

	public long getStartMillis() {
		return startMillis;
	}

	public void setStartMillis(long startMillis) {
		this.startMillis = startMillis;
	}

	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}

	public long getEndMillis() {
		return endMillis;
	}

	public void setEndMillis(long endMillis) {
		this.endMillis = endMillis;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public long getReminderMillis() {
		return reminderMillis;
	}

	public void setReminderMillis(long reminderMillis) {
		this.reminderMillis = reminderMillis;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

}
