/*
 * Saves a calendar component through the SetComponent path of the calendar URL, with three ways to
 * build the request. It can start from a prepared JSON string, from a CalendarEvent edited in the
 * app, or from an invitation reply with a status, optional ids and an ICS payload. On success each
 * constructor stores the JSON command as a one-element array under the requests bundle key.
 * execute posts it with a CalendarReplyHandler given the timestamp, the event, the applyToAll flag
 * and calendarId. It then passes the handler's status on for handling and analytics.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.CalendarReplyHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCalendarEventRequest extends BaseCommand {
    private CalendarEvent event;
    /**
     * Stays true unless the event constructor sends a recurrence id for a single occurrence.
     */
    private boolean applyToAll= true;
    private String calendarId;

    public SetCalendarEventRequest(CommandListener listener, long timestamp, Account account, String requests, String calendarId) {
        super(AppConfig.getInstance().getCalendarUrl(), 79);

        this.account = account;
        setTimestamp(timestamp);
        // parseRequest must run before json is read below because it fills the inherited json
        // field. When it returns false, the raw string is sent as given, so an unparsable string
        // still goes out unchanged.
        boolean hasAuthToken = parseRequest(requests);

        this.listener = listener;
        params = new Bundle();
        this.calendarId = calendarId;
        if (hasAuthToken) {
            Logger2.verbose(TAG, "constructor [" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } else {
            Logger2.verbose(TAG, "constructor [" + requests + "]");
            params.putString("requests", "[" + requests + "]");
        }

    }

    @Override
    public String getName() {
        return "Set CalendarRecord Event";
    }


    /**
     * Builds the command from an event. calendarId comes from the event's extra info, while the
     * request's calid key comes from getCalendarIdString.
     */
    public SetCalendarEventRequest(CommandListener listener, Account account, CalendarEvent event, OccurrenceScope scope) {
        super(AppConfig.getInstance().getCalendarUrl(), 79);
        this.account = account;
        this.json = new JSONObject();
        this.params = new Bundle();
        this.listener = listener;
        this.event = event;
        calendarId = event.getExtraInfo();
        this.json = new JSONObject();

        try {
            JSONArray calids = new JSONArray();
            calids.put(this.account.getPrefsName());
            json.put("action", "SetComponent");
            if (!(TextUtils.isEmpty(event.getUid()))) {
                json.put(CalendarEvent.ID_KEY, event.getUid());
            }
            // Both conditions must hold. With a recurrence id but any other scope, no rid is sent
            // and applyToAll stays true.
            if (!(TextUtils.isEmpty(event.getRecurrenceId())) && scope==OccurrenceScope.ThisOccurrence) {
                json.put(CalendarEvent.RID_KEY, event.getRecurrenceId());
                applyToAll = false;
            }

            json.put(CalendarEvent.CALID_KEY, event.getCalendarIdString());
            // formatDate returns null for a zero or negative time, and JSONObject.put with a null
            // value removes the key, so such a start or end is left out of the request.
            json.put(CalendarEvent.START_KEY, formatDate(event.getStartDate()));
            json.put(CalendarEvent.END_KEY, formatDate(event.getEndDate()));
            json.put(CalendarEvent.TZID_KEY, event.getTimeZone());
            json.put(CalendarEvent.SUMMARY_KEY, event.getName());
            json.put(CalendarEvent.DESCRIPTION_KEY, event.getDescription());
            json.put(CalendarEvent.LOCATION_KEY, event.getLocationName());
            json.put(CalendarEvent.ALL_DAY_KEY, event.isAllDay());
            // Two booleans are sent as words: busy maps to Busy and otherwise Free, and visible
            // maps to Public and otherwise Private.
            json.put(CalendarEvent.SHOW_AS_KEY, event.isBusy() ? "Busy" : "Free");
            json.put(CalendarEvent.SENSITIVITY_KEY, event.isVisible() ? "Public" : "Private");
            json.put(CalendarEvent.RRULE_KEY, event.getRrule());
            if(event.getJsonData()!=null) {
                json.put(CalendarEvent.ATTENDEES_KEY, event.getJsonData());
            }
            if(event.getRawJson()!=null) {
                json.put(CalendarEvent.ALARMS_KEY, event.getRawJson());
            }

            addTagParam(this.account, json);
            Logger2.verbose(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Formats a millisecond time as year, month, day, a literal T, then 24-hour hours, minutes and
     * seconds. It uses the device's default time zone and writes no offset. A time at or before
     * zero gives null.
     */
    public String formatDate(long timstamp) {
        if (timstamp > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            Date d = new Date(timstamp);
            return sdf.format(d);
        }
        return null;
    }

    /**
     * Parses the string into the shared json field and tags it. Any failure, including invalid
     * JSON, is swallowed and yields false. Invalid JSON leaves json as it was, while a tagging
     * failure leaves the parsed object in place.
     */
    boolean parseRequest(String requestString) {
        boolean hasAuthToken = false;
        try {
            Logger2.verbose(TAG, requestString);
            json = new JSONObject(requestString);
            hasAuthToken = addTagParam(account, json);
        } catch (Exception ex) {
        }
        return hasAuthToken;
    }

    /**
     * Builds a reply to an invitation, and the calendarId parameter goes only into the calid key
     * here.
     */
    public SetCalendarEventRequest(CommandListener listener,
                                   Account account,
                                   String calendarId,
                                   String summary,
                                   String start,
                                   int status,
                                   String ics,
                                   String id,
                                   String rid) {
        super(AppConfig.getInstance().getCalendarUrl(), 79);
        this.account = account;
        json = new JSONObject();
        params = new Bundle();
        this.listener = listener;
        json = new JSONObject();
        try {
            JSONArray calids = new JSONArray();
            calids.put(this.account.getPrefsName());
            json.put("action", "SetComponent");
            json.put("calid", calendarId);
            json.put("summary", summary);
            json.put("start", start);
            json.put("reply", toReplyStatus(status));
            if (!TextUtils.isEmpty(id)) {
                json.put("id", id);
            }
            if (!TextUtils.isEmpty(rid)) {
                json.put("rid", rid);
            }
            if (!TextUtils.isEmpty(ics)) {
                // A payload containing both partId and assetId is parsed as a JSON reference and
                // sent under icsSrc; anything else is sent as raw text under ics. If such a
                // payload is not valid JSON, the parse throws, the catch prints it, and requests
                // is never stored.
                if (ics.contains("partId") && ics.contains("assetId")) {
                    JSONObject jsonObject = new JSONObject(ics);
                    json.put("icsSrc",jsonObject);
                } else {
                    json.put("ics", ics);
                }
            }

            addTagParam(this.account, json);
            Logger2.verbose(TAG, "requests[" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("SetCalEvents");
        // event is set only by the event constructor, so the other two pass null here.
        CalendarReplyHandler response = new CalendarReplyHandler(getTimestamp(), event, applyToAll, calendarId);
        PostTransaction transaction = new PostTransaction(account, context, response,
                buildUrl("SetComponent"),
                getParams(),
                account.getHeaders());
        this.setErrorMessage(transaction.post());
        setActive(true);
        stopAnalytics();
        ResponseStatus status = response.getStatus();

        handleResponse(status);
        reportAnalytics(transaction, status);

    }

    /**
     * Maps 1 to accept and 3 to tentative. Every other value, such as 0 or 2, becomes decline.
     */
    private String toReplyStatus(int status) {
        return status==1? "accept":(status==3?"tentative":"decline");
    }

    public String getCalendarId() {
        return calendarId;
    }
}
