package com.garrobex.mobile.mail.event;

import android.text.TextUtils;

import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import org.json.JSONArray;

/**
 * Built from a raw server reply. success ends true only when the reply is non-empty and parses as
 * a JSON array, whatever the succeeded argument was.
 */
public class ServerResponseEvent extends MailEvent
{
    boolean success;
    String host;
    int port, errorCode, flags, requestId;
    Capabilities account = null;
    String email = "";
    MailError session = null;
    JSONArray json;

    public ServerResponseEvent(int requestId, String address, int port, int errorCode, final String response, boolean succeeded, Capabilities account,
                               String email, int flags)
    {
        super();

        this.requestId = requestId;
        this.host = address;
        this.port = port;
        this.errorCode = errorCode;
        this.email = email;
        this.success = succeeded;
        this.flags = flags;

        try
        {
            // A null or empty reply sets the connection-error message and leaves json and account
            // null.
            if (TextUtils.isEmpty(response))
            {
                message = "Login failed. Connection Error";
                success = false;
            }
            else
            {
                json = new JSONArray(response);

                // account is kept only once parsing succeeds, so getAccount returns null after any
                // failure.
                this.account = account;

                setSuccess(true);
            }
        }
        catch (Exception e)
        {
            // A parse failure is logged unless email is non-empty and MailFolder.isDraftsName
            // accepts it.
            if (TextUtils.isEmpty(this.email) || !MailFolder.isDraftsName(this.email)) Utils.logException(e);
            success = false;
        }
    }

    /**
     * host is always null here. flags take the session's error code, or 0 without a session.
     * session is assigned after the main constructor, so it is still null while the reply is
     * parsed.
     */
    public ServerResponseEvent(int requestId, int port, int errorCode, final String response, boolean success, Capabilities account, String email,
                               MailError session)
    {
        this(requestId, null, port, errorCode, response, success, account, email, session != null ? session.getErrorCode() : 0);

        this.session = session;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public JSONArray getJson()
    {
        return json;
    }

    public Capabilities getAccount()
    {
        return account;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public int getPort()
    {
        return port;
    }

    public String getHost()
    {
        return host;
    }

    public String getEmail()
    {
        return email;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getFlags()
    {
        return flags;
    }

    public MailError getSession()
    {
        return session;
    }
}
