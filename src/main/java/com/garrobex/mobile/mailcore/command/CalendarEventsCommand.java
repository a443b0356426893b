/*
 * Builds and sends a GetComponents request that fetches events from one calendar, then stores the
 * sync context the server returns. The constructor assembles the whole JSON body into params under
 * "requests"; execute posts it, lets CalendarEventsHandler parse the reply, and reports status and
 * analytics. A caller can pass getSyncContext's value into the next command, which then sends that
 * context instead of a date range.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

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

public class CalendarEventsCommand extends BaseCommand
{
    private long startTime = 0;
    private long endTime = 0;
    private int requestedCount = 0;
    private String calendarId;
    private boolean withAlarms;
    private boolean fullRange;
    private boolean search;
    private String syncContext = null;
    private boolean keepContext = true;

    public CalendarEventsCommand(CommandListener listener, Account account, String calendarId,
            long startTime, long endTime, int count, String syncContext, boolean search,
            boolean withAlarms, boolean keepContext)
    {
        super(AppConfig.getInstance().getCalendarUrl(), 78);

        this.account = account;
        this.json = new JSONObject();
        this.params = new Bundle();
        this.listener = listener;
        this.calendarId = calendarId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestedCount = count;
        this.syncContext = syncContext;
        this.search = search;
        this.withAlarms = withAlarms;
        this.keepContext = keepContext;

        // Event times are formatted as compact timestamps in the zone named by
        // CalendarType.TIMEZONE_ID, the same zone that is sent as tzid.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf1.setTimeZone(TimeZone.getTimeZone(CalendarType.TIMEZONE_ID));

        // A full-range fetch is assumed only when neither alarms nor a sync context is requested;
        // the handler receives this flag.
        if (withAlarms || !TextUtils.isEmpty(syncContext))
            fullRange = false;
        else
            fullRange = true;

        // create JSON request
        JSONObject json_body = new JSONObject();

        try
        {
            JSONArray calIds = new JSONArray();;
            calIds.put(this.account.getPrefsName());

            json_body.put("action", "GetComponents");
            json_body.put("scope", AppConfig.getInstance().getScope());
            json_body.put("calid", calendarId);
            // Zero or negative counts omit the field.
            if (count > 0)
                json_body.put("count", count);

            // A sync context replaces the date window entirely: dtstart, dtend, unrollRecur and
            // tzid are sent only without one, and a time of 0 or less omits its bound.
            if (!TextUtils.isEmpty(syncContext))
                json_body.put("context", syncContext);
            else
            {
                if (startTime > 0)
                    json_body.put("dtstart", sdf1.format(startTime));
                if (endTime > 0)
                    json_body.put("dtend", sdf1.format(endTime));
                json_body.put("unrollRecur", true);
                json_body.put("tzid", CalendarType.TIMEZONE_ID);
            }

            if (withAlarms)
                json_body.put("alarms", true);

            json_body.put("localIfNoTzid", true);

            addTagParam(this.account, json_body);

            Logger2.debug(TAG, "requests[" + json_body.toString() + "]");
            // The body is wrapped in a JSON array because the field holds a list of requests; if
            // building it throws, the exception is only printed and no requests entry is stored.
            params.putString("requests", "[" + json_body.toString() + "]");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("GetCalEvents");

        CalendarEventsHandler handler = new CalendarEventsHandler(account, calendarId, startTime, endTime, search, withAlarms, fullRange, keepContext);

        PostTransaction transaction = new PostTransaction(account, context, handler,
                buildUrl("GetComponents"), getParams(), account.getHeaders());

        String errorMessage =  transaction.post();

        setErrorMessage(errorMessage);

        setActive(true);

        stopAnalytics();
        ResponseStatus status = handler.getStatus();

        handleResponse(status);
        // The context is read after handleResponse, so getSyncContext returns the server's new
        // context only once execute has finished; before that it returns the one passed in.
        syncContext = handler.getContext();

        reportAnalytics(transaction, status);
    }

    @Override
    public String getName()
    {
        return "Get Calendar Events";
    }

    public String getSyncContext()
    {
        return syncContext;
    }
}
