/*
 * Deletes a calendar event, or a single occurrence of a recurring event, through a DeleteComponent
 * request. One constructor builds the request from a CalendarEvent and an occurrence scope. The
 * other restores a stored request string with its timestamp: it re-tags the string when it parses
 * and otherwise sends it verbatim. execute posts the one-element request array and gives the
 * calendar, event and recurrence ids to an EventDeleteHandler that reads the reply.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.EventDeleteHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class DeleteCalendarEventRequest extends BaseCommand {
    private String calendarId;
    private String eventId;
    /**
     * Null unless a single occurrence was chosen. When it is null, no recurrence id is sent.
     */
    private String recurrenceId;

    public DeleteCalendarEventRequest(CommandListener listener, Account account, CalendarEvent event, OccurrenceScope scope) {
        super(AppConfig.getInstance().getCalendarUrl(), 88);
        this.account = account;
        json = new JSONObject();
        params = new Bundle();
        this.listener = listener;
        calendarId = event.getCalendarIdString();
        eventId = event.getUid();
        try {
            JSONArray calids = new JSONArray();
            calids.put(this.account.getPrefsName());
             json.put("action", "DeleteComponent");
             json.put("calid", calendarId);
             json.put("id", eventId);
             
             // The recurrence id is sent only when the event has one and the scope is
             // ThisOccurrence. Any other scope, or an event without an id, leaves it out.
             if (!TextUtils.isEmpty(event.getRecurrenceId()) && scope == OccurrenceScope.ThisOccurrence) {
                 json.put(CalendarEvent.RID_KEY, event.getRecurrenceId());
                 recurrenceId = event.getRecurrenceId();
             }
            
            addTagParam(this.account, json);
            params.putString("requests", "[" + json.toString() + "]");
            Logger2.debug(TAG,"[" + json.toString() + "]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores a stored request. eventId and recurrenceId stay null on this path, so the handler
     * gets nulls for them.
     */
    public DeleteCalendarEventRequest(CommandListener listener, long timestamp, Account account, String request, String calendarId) {
        super(AppConfig.getInstance().getCalendarUrl(), 88);
        this.account = account;
        setTimestamp(timestamp);
        // account must be set before this call, because loadRequest passes it to addTagParam.
        boolean success = loadRequest(request);

        this.listener = listener;
        params = new Bundle();
        this.calendarId = calendarId;

        // When parsing or tagging fails, the raw string is wrapped as-is, e.g. {"id":"x"} becomes
        // [{"id":"x"}].
        if (success) {
            Logger2.debug(TAG,"constructor [" + json.toString() + "]");
            params.putString("requests", "[" + json.toString() + "]");
        } else {
            Logger2.debug(TAG,"constructor [" + request + "]");
            params.putString("requests", "[" + request + "]");
        }
    }

    /**
     * Returns true only when the string parses as a JSON object and addTagParam reports success. A
     * parse failure is swallowed and leaves json as it was.
     */
    boolean loadRequest(String request) {
        boolean success = false;
        try {
            Logger2.debug(TAG,request);
            json = new JSONObject(request);
            success = addTagParam(account, json);
        } catch (Exception ex) {
        }
        return success;

    }

    @Override
    public void execute(final Context context) throws IOException, JSONException {
        startAnalytics("DeleteCalendarEvent");

        EventDeleteHandler handler = new EventDeleteHandler(getTimestamp(), account, calendarId, eventId, recurrenceId);
        PostTransaction post = new PostTransaction(account, context, handler, buildUrl("DeleteComponent"), getParams(), account.getHeaders());
        boolean success = post.post() != null;
        setSuccess(success);
        setActive(true);
        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        reportAnalytics(post, status);
    }

    @Override
    public String getName() {
        return "Delete CalendarRecord Event";
    }

    public String getCalendarId() {
      return calendarId;
    }

    
}
