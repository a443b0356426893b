/*
 * Requests the account's calendar list with a GetCalendars call and keeps the parsed
 * CalendarRecord list for the caller. The constructor builds the JSON body once; execute posts it
 * with an extra AuthType header, passes the reply to CalendarsHandler and exposes the result
 * through getCalendars, which is null until execute has run.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.CalendarsHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class CalendarsCommand extends BaseCommand
{
    private List<CalendarRecord> calendars;

    /**
     * Used twice: sent to the server as invalCredOnErr and given to CalendarsHandler, so both
     * sides see the same setting.
     */
    private boolean invalidateCredentialsOnError;

    public CalendarsCommand(BaseCommand.CommandListener listener, Account account, boolean invalidateCredentialsOnError, boolean forceRefresh)
    {
        super(AppConfig.getInstance().getCalendarUrl(), 77);

        this.account = account;
        this.json = new JSONObject();
        this.params = new Bundle();
        this.listener = listener;

        // create JSON request
        JSONObject json_body = new JSONObject();

        try
        {
            JSONArray calIds = new JSONArray();
            calIds.put(this.account.getPrefsName());

            json_body.put("action", "GetCalendars");
            json_body.put("scope", AppConfig.getInstance().getScope());
            this.invalidateCredentialsOnError = invalidateCredentialsOnError;
            json_body.put("invalCredOnErr", invalidateCredentialsOnError);
            // forceRefresh is only forwarded in the request; this class does nothing else with it.
            json_body.put("forceRefresh", forceRefresh);
            addTagParam(this.account, json_body);
            Logger2.debug(TAG, "requests[" + json_body.toString() + "]");
             params.putString("requests", "[" + json_body.toString() + "]");
            // this only allows for one command to be sent;
            // we can add others if needed
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("GetCalendars");

        CalendarsHandler handler = new CalendarsHandler(account, invalidateCredentialsOnError);

        Map<String, String> headers = account.getHeaders();

        // AuthType is put into the map returned by account.getHeaders before the transaction is
        // built, so it goes out with the other account headers on this request.
        headers.put("AuthType", AppConfig.getInstance().getSecret());

        PostTransaction transaction = new PostTransaction(account, context, handler,
                buildUrl("GetCalendars"), getParams(), headers);

        String errorMessage =  transaction.post();

        setErrorMessage(errorMessage);

        setActive(true);

        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse(status);
        // calendars is replaced on every execute with whatever the handler holds after parsing.
        calendars = handler.getCalendars();
        reportAnalytics(transaction, status);

    }

    @Override
    public String getName()
    {
        return "Get Calendars";
    }

    public List<CalendarRecord> getCalendars()
    {
        return calendars;
    }
}
