/*
 * Represents one event participant: email, display name, participation status, role and calendar
 * user type. It is built from a sync JSON object, from a participant database row, or from a bare
 * email with the default status. toJson writes the email, name, status and role back out as JSON,
 * turning status and role into names through CalendarType.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.constants.CalendarType;

public class CalendarEventAttendee  implements Serializable {

	public static String EMAIL_KEY = "email";
	public static String STATUS_KEY = "status";
	public static String CN_KEY = "CN";
	public static String CUTYPE_KEY = "CUTYPE";
	public static String ROLE_KEY = "ROLE";
	public static String PARTSTAT_KEY = "PARTSTAT";
	public static String X_EMAIL_KEY = "x-email";

	private int accountId;
	private int eventId;
	private String email;
	private String commonName;
	private int partStat;
	/**
	 * cuType defaults to 1 and keeps that value unless a CUTYPE value or a cursor row sets it.
	 */
	private int cuType = 1;
	private int role;
	
	/**
	 * modern reads x-email and PARTSTAT instead of email and status, skips CUTYPE, and sets cuType
	 * to 1. In both modes CN is read, and a missing or empty ROLE gives role 2.
	 */
	public CalendarEventAttendee(int accountId, JSONObject att, boolean modern) {

		this.setEmail(att.optString(EMAIL_KEY));
		this.setCommonName(att.optString(CN_KEY));
		this.accountId = accountId;
		
		if (modern) {
			setEmail(att.optString(X_EMAIL_KEY));
			String statusStr = att.optString(PARTSTAT_KEY);
			if (statusStr != null)
				partStat = CalendarType.parseStatus(statusStr);
			cuType = 1;
		}
		else {
			setEmail(att.optString(EMAIL_KEY));
			String statusStr = att.optString(STATUS_KEY);
			if (!TextUtils.isEmpty(statusStr)) {
				partStat = CalendarType.parseStatus(statusStr);
				
			}

			String cuTypeStr = att.optString(CUTYPE_KEY);
			if (!TextUtils.isEmpty(cuTypeStr)) {
				cuType = CalendarType.parseCuType(cuTypeStr);
			}
		}

		String roleString = att.optString(ROLE_KEY);
		if (!TextUtils.isEmpty(roleString)) {
			this.setRole(CalendarType.parseRole(roleString));
		}
		else
			this.setRole(2);

	}

	/**
	 * The row's type column fills cuType. All seven columns must exist, since a missing column
	 * gives index -1.
	 */
	public CalendarEventAttendee(Cursor cursor) {
		setAccountId(cursor.getInt(cursor.getColumnIndex("aid")));
		setEmail(cursor.getString(cursor.getColumnIndex("email")));
		setEventId(cursor.getInt(cursor.getColumnIndex("event_id")));
		setCommonName(cursor.getString(cursor.getColumnIndex("name")));
		setRole(cursor.getInt(cursor.getColumnIndex("role")));
		setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		setCuType(cursor.getInt(cursor.getColumnIndex("type")));
	}

	/**
	 * The whole string becomes the email, the name stays null and the role stays 0, so toJson
	 * omits both CN and ROLE for such an attendee.
	 */
	public CalendarEventAttendee(String attendeeList) {
		this.email = attendeeList;
		this.partStat = CalendarType.parseStatus(CalendarType.DEFAULT_STATUS);
	}
	
	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String address) {
		this.email = address;
	}

	public int getStatus() {
		return partStat;
	}

	public void setStatus(int status) {
		this.partStat = status;
	}

	public int getCuType() {
		return cuType;
	}

	public void setCuType(int cuType) {
		this.cuType = cuType;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}
	
	public String getStatusName() {
		return CalendarType.statusName(getStatus());
	}

	public String getRoleName() {
		return CalendarType.roleName(getRole());
	}
	
	/**
	 * Status and role are written only when they are above 0, and a null email or name is left
	 * out. A JSONException is swallowed, and the object is returned with whatever had already been
	 * put.
	 */
	public JSONObject toJson() {
		JSONObject att = new JSONObject();

		try {
			if (getEmail() != null)
				att.put(EMAIL_KEY, getEmail());
			if (getCommonName() != null)
				att.put(CN_KEY, getCommonName());
			if (getStatus() > 0)
				att.put(STATUS_KEY, getStatusName());
			if (getRole() > 0)
				att.put(ROLE_KEY, getRoleName());
		}
		catch (JSONException e) {
			
		}
		return att;

	}

}
