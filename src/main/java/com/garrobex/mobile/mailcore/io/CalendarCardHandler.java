/*
 * Turns an ICS calendar body into a calendar card row. IcsJson parses a single-event body into
 * CardData, which holds the card JSON, start and end millis and a hash. applyResponse reuses the
 * thread_id of any card with the same hash, inserts or updates the card for the account and group,
 * and then sets card_type 12 on that account's messages in the list. It overrides applyResponse
 * without checked exceptions and prints failures instead of throwing them.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.account.calendar.IcsParser;

import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarCardHandler extends BaseResponseHandler {

	/**
	 * These three fields are matched against the aid, gid and lid columns.
	 */
	int accountId;
	int groupId;
	int listId;

	public CalendarCardHandler(int accountId, int groupId, int listId)
	{
		super(MailProviderContract.authority);
		this.accountId = accountId;
		this.groupId = groupId;
		this.listId = listId;

	}

	/**
	 * Exceptions are printed and swallowed, so a caller cannot tell a failed write from a skipped
	 * body.
	 */
	public void applyResponse(String body, ContentResolver resolver)
	{
		// check if calender is valid
		if(TextUtils.isEmpty(body) || body.indexOf("BEGIN:VC") < 0)
			return;

		boolean insert = false;
		boolean update = false;

		final String args[] = { accountId + "", groupId + "" };

		Cursor cursor = null;

		try
		{
			// Null unless the body parses to exactly one event; nothing is written then.
			IcsJson.CardData cardData = IcsJson.parseCalendarCard(body);

			if(cardData == null)
			{
				return;
			}

			// Get the thread id
			String threadId = findThreadId(resolver, cardData);

			cursor = resolver.query(MailProviderContract.CardColumns.contentUri, new String[] { "_id", "card_type" }, "aid=? AND gid=?", args, null);

			// An existing card for aid/gid is rewritten only when its card_type is 0; any other
			// type leaves both flags false, so neither the card nor the messages change.
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				int cardType = cursor.getInt(cursor.getColumnIndex("card_type"));

				if(cardType == 0)
				{
					update = true;
				}

			}
			else
			{
				insert = true;
			}

			if(cardData != null)
			{

				ContentValues row = null;

				if(insert || update)
				{
					row = new ContentValues();

					row.put("aid", accountId);
					row.put("gid", groupId);

					// A fresh random asset id is made on every call, so an update also replaces
					// asset_id.
					String assetId = "ICS_PREFIX" + UUID.randomUUID().toString();
					String assetId_negValue = "-" + assetId;

					row.put("asset_id", assetId);

					// Reusing the thread_id of a card with the same hash groups identical events;
					// otherwise the negative-prefixed asset id gives a thread of its own.
					if(!TextUtils.isEmpty(threadId))
					{
						row.put("thread_id", threadId);
					}
					else
					{
						// Generate a unique thread id when no card with the same hash exists
						row.put("thread_id", assetId_negValue);
					}

					row.put("card_type", 12);
					row.put("valid", 1);

					row.put("card_info", cardData.cardInfo);

					row.put("date_of_interest", cardData.dateOfInterest);
					row.put("date_of_interest_expiry_time", cardData.dateOfInterestExpiry);
					row.put("hash", cardData.hash);

					if(insert)
					{
						resolver.insert(MailProviderContract.CardColumns.contentUri, row);
					}
					else if(update)
					{
						// Updates every card row for the account and group, not only the first one
						// the cursor returned.
						resolver.update(MailProviderContract.CardColumns.contentUri, row, "aid=? AND gid=?", args);
					}

					row = new ContentValues();
					row.put("card_type", 12);
					final String msgArgs[] = { accountId + "", listId + "" };
					// Runs after either the insert or the update, tagging all messages of the
					// account and list with the same card type value.
					resolver.update(MailProviderContract.MessageColumns.contentUri, row, "aid=? AND lid=?", msgArgs);

				}

			}

			return;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, including the early returns, so the cursor is always closed.
			if(cursor != null)
				cursor.close();
		}

	}

	private String findThreadId(ContentResolver resolver, IcsJson.CardData cardData)
	{
		// Returns the thread_id of the first card with the same hash, or null when none matches or
		// the query returns null.
		Cursor threadIdCursor = resolver.query(MailProviderContract.CardColumns.contentUri, new String[] { "thread_id" }, "hash=?", new String[] { cardData.hash }, null);
		String threadId = null;
		if(threadIdCursor != null)
		{
			if(threadIdCursor.moveToFirst())
			{
				threadId = threadIdCursor.getString(threadIdCursor.getColumnIndex("thread_id"));
			}
			threadIdCursor.close();
		}
		return threadId;
	}

	static class IcsJson {

		/**
		 * Created lazily and shared; no time zone is set, so dates are formatted in the device's
		 * default zone, which is why TZID is left null.
		 */
		private static SimpleDateFormat dateFormat = null;

		private static SimpleDateFormat getDateFormat()
		{
			if(dateFormat == null)
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			return dateFormat;
		}

		/**
		 * Output is a one-element array: {entityName, entityDetails:{type,
		 * VCALENDAR:{VEVENT:[event]}}}. ics is the Base64 text. A missing start or end date gives
		 * 0 for dateofInterest or no DATETIME value.
		 */
		public static String buildCalendarJson(String ics, CalendarEvent ce) throws JSONException
		{
			JSONArray rootJArray = new JSONArray();
			JSONObject rootJObj = new JSONObject();
			JSONObject jsonEntityDetails = new JSONObject();
			JSONObject vCalendar = new JSONObject();

			JSONArray veventJSONArray = new JSONArray();
			JSONObject vEventJSONObject_0 = new JSONObject();
			vEventJSONObject_0.put("ICS_DATA", ics);
			vEventJSONObject_0.put("ALL_DAY", ce.isAllDay());
			vEventJSONObject_0.put("dateofInterest", ce.getStartDate() != null ? ce.getStartDate().getTime() : 0);
			vEventJSONObject_0.put("isRecurring", ce.isRecurring());

			JSONObject locationJSONObject_0 = new JSONObject();
			locationJSONObject_0.put("x-address", ce.getLocation());
			vEventJSONObject_0.put("location", locationJSONObject_0);

			vEventJSONObject_0.put("UID", ce.getUid());
			vEventJSONObject_0.put("DTSTAMP", ce.getDtStamp());
			vEventJSONObject_0.put("CREATED", ce.getCreated());
			vEventJSONObject_0.put("LAST-MODIFIED", ce.getLastModified());

			JSONObject rruleJSONObject_0 = new JSONObject();
			JSONObject recurAttJSONObject_0 = new JSONObject();
			recurAttJSONObject_0.put("FREQ", ce.getFrequency());
			recurAttJSONObject_0.put("COUNT", ce.getCount());
			rruleJSONObject_0.put("RECUR", recurAttJSONObject_0);

			vEventJSONObject_0.put("RRULE", rruleJSONObject_0);

			JSONObject dtstart = new JSONObject();
			dtstart.put("DATETIME", ce.getStartDate() != null ? getDateFormat().format(ce.getStartDate()) : null);
			// org.json removes a key when put with null, so TZID, and DATETIME when its date is
			// missing, are left out of the output.
			dtstart.put("TZID", null);
			vEventJSONObject_0.put("DTSTART", dtstart);
			JSONObject dtend = new JSONObject();
			dtend.put("DATETIME", ce.getEndDate() != null ? getDateFormat().format(ce.getEndDate()) : null);
			dtend.put("TZID", null);
			vEventJSONObject_0.put("DTEND", dtend);

			vEventJSONObject_0.put("SUMMARY", ce.getSummary());
			vEventJSONObject_0.put("DESCRIPTION", ce.getDescription());
			vEventJSONObject_0.put("ORGANIZER", ce.getOrganizer());
			veventJSONArray.put(vEventJSONObject_0);

			// The array holds this same object, so keys added after it was put into
			// veventJSONArray still appear in the output.
			vEventJSONObject_0.put("attendeeList", ce.getAttendees());

			vEventJSONObject_0.put("STATUS", ce.getStatus());

			vCalendar.put("VEVENT", veventJSONArray);
			jsonEntityDetails.put("VCALENDAR", vCalendar);
			jsonEntityDetails.put("type", "calendar");
			rootJObj.put("entityName", "calendar");
			rootJObj.put("entityDetails", jsonEntityDetails);
			rootJArray.put(rootJObj);

			return rootJArray.toString();

		}

		public static CardData parseCalendarCard(String icsBody) throws JSONException
		{
			IcsParser parser = new IcsParser();

			CalendarEvent cEvent = parser.parse(icsBody);

			CardData cardData = null;

			if((cEvent != null) && (cEvent.getEventCount() == 1))
			{
				if(cEvent != null)
				{
					// The raw body is encoded with NO_WRAP, giving one line of Base64 stored as
					// ICS_DATA.
					String icsData = Base64.encodeToString(icsBody.getBytes(), Base64.NO_WRAP);
					String jsonUpNextStringTemp = buildCalendarJson(icsData, cEvent);

					// The hash that findThreadId matches against comes from CardsHelper for this
					// event.
					String hash = CardsHelper.getInstance().getStoredJson(cEvent);

					cardData = new CardData(jsonUpNextStringTemp, cEvent.getStartDate() != null ? cEvent.getStartDate().getTime() : 0, cEvent.getEndDate() != null ? cEvent.getEndDate().getTime() : 0, hash);

				}

			}

			return cardData;

		}

		/**
		 * Carries the card JSON, start and end times in epoch millis (0 when missing), and the
		 * hash.
		 */
		static class CardData {
			String cardInfo;
			long dateOfInterest;
			long dateOfInterestExpiry;
			String hash;

			public CardData(String cardInfo, long dateOfInterest, long dateOfInterestExpiry, String hash) {
				super();
				this.cardInfo = cardInfo;
				this.dateOfInterest = dateOfInterest;
				this.dateOfInterestExpiry = dateOfInterestExpiry;
				this.hash = hash;
			}

		}

	}
}
