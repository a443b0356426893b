package com.garrobex.mobile.mail.event;

import org.json.JSONObject;

/**
 * A JSON reply from a service request (the account list, the login page configuration), with
 * whether the request succeeded.
 */
public class JsonEvent extends MailEvent
{
    boolean success;
    JSONObject json;

    public JsonEvent(boolean success, JSONObject json)
    {
        this.success = success;
        this.json = json;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public JSONObject getJson()
    {
        return json;
    }
}
