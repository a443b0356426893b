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
    String conversationId;
    int uniqueId, accountId, flags, requestId;
    Capabilities capabilities = null;
    String folder = "";
    MailError error = null;
    JSONArray json;

    public ServerResponseEvent(int requestId, String conversationId, int uniqueId, int accountId, final String response, boolean succeeded, Capabilities capabilities,
                               String folder, int flags)
    {
        super();

        this.requestId = requestId;
        this.conversationId = conversationId;
        this.uniqueId = uniqueId;
        this.accountId = accountId;
        this.folder = folder;
        this.success = succeeded;
        this.flags = flags;

        try
        {
            // A null or empty reply sets the connection-error message and leaves json and capabilities
            // null.
            if (TextUtils.isEmpty(response))
            {
                message = "Login failed. Connection Error";
                success = false;
            }
            else
            {
                json = new JSONArray(response);

                // capabilities is kept only once parsing succeeds, so getCapabilities returns null after any
                // failure.
                this.capabilities = capabilities;

                setSuccess(true);
            }
        }
        catch (Exception e)
        {
            // A parse failure is logged unless folder is non-empty and MailFolder.isDraftsName
            // accepts it.
            if (TextUtils.isEmpty(this.folder) || !MailFolder.isDraftsName(this.folder)) Utils.logException(e);
            success = false;
        }
    }

    /**
     * conversationId is always null here. flags take the error's error code, or 0 without an error.
     * error is assigned after the main constructor, so it is still null while the reply is
     * parsed.
     */
    public ServerResponseEvent(int requestId, int uniqueId, int accountId, final String response, boolean success, Capabilities capabilities, String folder,
                               MailError error)
    {
        this(requestId, null, uniqueId, accountId, response, success, capabilities, folder, error != null ? error.getErrorCode() : 0);

        this.error = error;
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

    public Capabilities getCapabilities()
    {
        return capabilities;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public int getUniqueId()
    {
        return uniqueId;
    }

    public String getConversationId()
    {
        return conversationId;
    }

    public String getFolder()
    {
        return folder;
    }

    public int getAccountId()
    {
        return accountId;
    }

    public int getFlags()
    {
        return flags;
    }

    public MailError getError()
    {
        return error;
    }
}
