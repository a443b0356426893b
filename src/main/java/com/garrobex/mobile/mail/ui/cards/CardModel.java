/*
 * Stores a label, a timestamp, a duration, a description and an optional detail. Both constructors
 * route through init, and the setters are private. Outside the package the public getters are the
 * only way to read the values, though the fields themselves are package-visible.
 */
package com.garrobex.mobile.mail.ui.cards;

public class CardModel 
{
	String label;
	long timestamp;
	long duration;
	String description;
	String detail;
	
	public CardModel(String label, long timestamp, long duration, String description)
	{
		// The four-argument form leaves detail null, so callers of getDetail must handle null.
		init(label, timestamp, duration, description, null);
	}

	public CardModel(String label, long timestamp, long duration, String description, String detail)
	{
		init(label, timestamp, duration, description, detail);
	}

	private void init(String label, long timestamp, long duration, String description, String detail)
	{
		setLabel(label);
		setTimestamp(timestamp);
		setDuration(duration);
		setDescription(description);
		setDetail(detail);
	}

	private void setLabel(String label) 
	{
		this.label = label;
	}

	public String getLabel()
	{
		return label;
	}

	private void setTimestamp(long timestamp) 
	{
		this.timestamp = timestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	private void setDuration(long duration) 
	{
		this.duration = duration;
	}

	public long getDuration()
	{
		return duration;
	}

	private void setDescription(String description) 
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	private void setDetail(String detail) 
	{
		this.detail = detail;
	}

	public String getDetail()
	{
		return detail;
	}
}
