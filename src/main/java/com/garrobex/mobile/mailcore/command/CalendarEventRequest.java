/*
 * Fetches one calendar event, or its occurrences, with a single GetComponent request, optionally
 * bounded by a start and end time. The constructor turns the arguments into one JSON object and
 * stores it as a one-element array in the "requests" bundle parameter. execute posts that
 * parameter to the GetComponents URL action and hands the reply to a CalendarEventsHandler. It
 * then replaces the stored start and end with the range the handler reports, which the two getters
 * return.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.CalendarEventsHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class CalendarEventRequest extends BaseCommand {
    private String calendarId;
    private String eventId;
    /**
     * Milliseconds since the epoch; zero means no bound. After execute, start and end hold the
     * range the handler returned, not the caller's values.
     */
    private long startTime = 0;
    private long endTime = 0;
    private boolean unrollRecurrence = true;

    public CalendarEventRequest(CommandListener listener, Account account, String calendarId, 
        String uid, long start, long end, boolean unrollRecurrence) {
        super(AppConfig.getInstance().getCalendarUrl(), 89);
        this.account = account;
        json = new JSONObject();
        params = new Bundle();
        this.listener = listener;
        this.calendarId = calendarId;
        this.eventId = uid;
        
        startTime = start;
        endTime = end;
        
        // The pattern ends in a literal Z, but the clock fields are formatted in
        // CalendarType.TIMEZONE_ID, the same zone id that is sent as tzid below.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone(CalendarType.TIMEZONE_ID));
        JSONObject request = new JSONObject();
        
        try {
            JSONArray calids = new JSONArray();
            calids.put(this.account.getPrefsName());
            request.put("action", "GetComponent");
            request.put("scope", AppConfig.getInstance().getScope());
            request.put("calid", calendarId);
            request.put("id", uid);
            request.put("unrollRecur", unrollRecurrence);
            
            // DateFormat.format accepts the long as epoch milliseconds. A value of zero or less
            // leaves dtstart, or dtend below, out of the request.
            if (start > 0)
                request.put("dtstart", format.format(start));
            if (end > 0)
                request.put("dtend", format.format(end));
            
            request.put("tzid", CalendarType.TIMEZONE_ID);
            request.put("localIfNoTzid", true);
            
            addTagParam(this.account, request);
            Logger2.debug(TAG,"requests[" + request.toString() + "]");
            // Exactly one request object is wrapped in array brackets. If any earlier put fails,
            // this line is skipped and params has no requests entry.
            params.putString("requests", "[" + request.toString() + "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {
        startAnalytics("GetCalEvent");

        CalendarEventsHandler handler = new CalendarEventsHandler(account, calendarId, eventId);
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl("GetComponents"), getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);
        setActive(true);
        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        // Overwrites the caller's bounds, so getStartTime and getEndTime reflect the reply only
        // after execute has run.
        startTime = handler.getRangeStart();
        endTime = handler.getRangeEnd();

        handleResponse(status);
        reportAnalytics(post, status);
    }

    @Override
    public String getName() {
        return "Get Calendar Event";
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
