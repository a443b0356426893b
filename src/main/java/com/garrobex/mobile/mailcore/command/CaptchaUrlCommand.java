/*
 * Asks the RPC endpoint for a captcha URL with a GetCaptchaURL request and keeps the URL from a
 * successful reply. The constructor puts the action, token and destination URL into json and wraps
 * it in params. execute posts it, then parses the string that post returns, which is stored as the
 * error message, to find the URL.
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
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.NoOpHandler;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class CaptchaUrlCommand extends BaseCommand {

    /**
     * Stays null until a parse finds a non-empty URL; it is not reset between executions.
     */
    private String captchaUrl = null;

    public CaptchaUrlCommand(final CommandListener listener, final Account account, final String destUrl) {
        super(AppConfig.getInstance().getRpcUrl(), 43);
        this.account = account;
        this.params = new Bundle();
        try {
            this.json.put("action", "GetCaptchaURL");
            // add token
            String token = account.getAuthToken();
            if (TextUtils.isEmpty(token)) {
                token = account.getAccessToken();
            }
            this.json.put("token", token);
            this.json.put("destUrl", destUrl);

            addTagParam(this.account, this.json);
            Logger2.debug(TAG, "requests[" + this.json.toString() + "]");
            this.params.putString("requests", "[" + this.json.toString() + "]");

            this.listener = listener;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {

        startAnalytics("GetCaptchaURL");

        NoOpHandler handler = new NoOpHandler();

        PostTransaction transaction = new PostTransaction(account, context, handler,
                buildUrl("GetCaptchaURL"), getParams(), account.getHeaders());

        String errorMessage =  transaction.post();

        setErrorMessage(errorMessage);

        stopAnalytics();

        final boolean success = parseCaptchaResponse(getErrorMessage());

        ResponseStatus status = handler.getStatus();
        handleResponse(status);

        // handleResponse sees the handler's own status, possibly null; only for analytics is a
        // null status replaced by one built from the parse result.
        status = (null == status) ? handler.createStatus(success) : status;

        setActive(true);

        reportAnalytics(transaction, status);

        Logger2.debug(TAG, "Folder Action performed ");
    }

    /**
     * Expects a JSON array whose first object has isSuccess true and a non-empty url array, e.g.
     * [{"isSuccess":true,"url":["x"]}] sets captchaUrl to "x" and returns true. An empty first URL
     * still returns true but leaves captchaUrl unchanged; any parse error or missing field is
     * logged and returns false.
     */
    boolean parseCaptchaResponse(String responseString) {
        boolean success = false;
        try {
            Logger2.debug(TAG, responseString);
            JSONArray responseArray = new JSONArray(responseString);
            if (responseArray != null && responseArray.length() > 0) {
                JSONObject responseObject = responseArray.getJSONObject(0);
                if (responseObject != null) {
                    if (responseObject.optBoolean("isSuccess", false)) {
                        JSONArray urlValues = responseObject.getJSONArray("url");
                        if (null != urlValues && urlValues.length() >= 1) {
                            final String urlString = urlValues.getString(0);
                            if (null != urlString && !urlString.isEmpty()) {
                                captchaUrl = urlString;
                            }
                            success = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Error parsing getCaptchaUrl response : " + e.toString());
        }
        return success;
    }

    /**
     * If success get the retrieved captcha URL.
     * @return If success retrieved captcha URL, Null otherwise.
     */
    public String getCaptchaUrl() {
        return captchaUrl;
    }

    @Override
    public String getName() {
        return "Get Captcha URL";
    }
}
