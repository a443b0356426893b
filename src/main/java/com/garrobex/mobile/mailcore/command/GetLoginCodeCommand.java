/*
 * Requests a login code from the QR code URL without an account or headers and reads the code's
 * data and id out of the reply body. execute sends a GET, then parses the body that
 * setErrorMessage stored, and marks the command active only when the handler reports success.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLoginCodeCommand extends BaseCommand
{
    public GetLoginCodeCommand(CommandListener listener)
    {
        super(AppConfig.getInstance().getQrCodeUrl(), 65);
        this.listener = listener;
    }

    @Override
    public void execute(Context context) throws BaseResponseHandler.ServiceException, JSONException
    {
        startAnalytics("GetLoginCode");
        NoOpHandler handler = new NoOpHandler();
        // The transaction result is kept through setErrorMessage and read back below as the text
        // to parse.
        setErrorMessage(new PostTransaction(null, context, handler, baseUrl, getParams(), null).get());
        stopAnalytics();
        parseLoginCode(getErrorMessage());
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        setActive(status.isSuccess());
        handleResponse(status);
    }

    @Override
    public String getName()
    {
        return "GetLoginCode";
    }

    /**
     * Only the first object of a top-level JSON array is read; optString yields "" for a missing
     * key, and a body that is not an array leaves both fields null.
     */
    private void parseLoginCode(String s)
    {
        try
        {
            JSONArray array = new JSONArray(s);
            if (array.length() > 0)
            {
                JSONObject jsonObject = array.getJSONObject(0);
                loginData = jsonObject.optString("data");
                loginId = jsonObject.optString("id");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getLoginData()
    {
        return loginData;
    }

    public String getLoginId()
    {
        return loginId;
    }

    private String loginData;
    private String loginId;
}
