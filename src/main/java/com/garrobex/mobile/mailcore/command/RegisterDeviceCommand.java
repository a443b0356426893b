/*
 * Registers the device for push notifications by posting a one-element requests array to the
 * register URL. The constructor stores the device details and builds the payload from them, adding
 * the push service, notification preferences, account secret, tag and channel id only when they
 * are present. execute adds the a and r body fields, posts with a PushRegisterHandler and passes
 * its status to handleResponse. The getters return the values as they were given to the
 * constructor.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.PushRegisterHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

public class RegisterDeviceCommand extends BaseCommand {

    /**
     * When cleared, execute uses trans.execute(2) instead of trans.send(false).
     */
    boolean standardRetry = true;

    String deviceId;
    String langLocale;
    String appId;
    String version;
    String networkType;
    JSONObject notificationPrefs;
    String pushService;
    String channelId;

    public RegisterDeviceCommand(CommandListener listener, Account account, String deviceId, String langLocale, String appId,
                                 String version, String networkType, JSONObject notificationPrefs, String pushSvc, String channelId) {
        super(AppConfig.getInstance().getRegisterUrl(), 30);
        this.listener = listener;
        this.account = account;
        params = new Bundle();
        this.deviceId = deviceId;
        this.langLocale = langLocale;
        this.appId = appId;
        this.version = version;
        this.networkType = networkType;
        this.notificationPrefs = notificationPrefs;
        this.pushService = pushSvc;
        this.channelId = channelId;

        // This local object shadows the inherited json, so the payload reaches the server only
        // through params, and getJsonString does not show it.
        JSONObject json = new JSONObject();
        try {
            json.put("id", deviceId);
            json.put("langLocale", langLocale);
            json.put("appId", appId);
            json.put("net", networkType);
            json.put("type", "Android");
            if(pushSvc != null) {
                json.put("pushSvc", pushSvc);
            }
            // A version shorter than two characters gets a leading zero, so 7 becomes 07, while 12
            // is sent unchanged.
            json.put("nv", version.length() < 2 ? "0" + version : version);

            if (notificationPrefs != null) {
                json.put("notificationPref", notificationPrefs);
            }

            String cid = account.getSecret();
            if (!TextUtils.isEmpty(cid)) {
                json.put("cid", cid);
            }

            BaseCommand.addTagParam(this.account, json);

            // The channel id is sent only for the UA push service and only with a non-empty
            // channel.
            if(!TextUtils.isEmpty(pushSvc) && pushSvc.equals("UA") && !TextUtils.isEmpty(channelId)){
                json.put("channelId", channelId);
            }

            params.putString("requests", "[" + json.toString() + "]");
            Logger2.info(TAG, "[" + json.toString() + "]");

        } catch (java.lang.Exception oome) {
            oome.printStackTrace();
        }
    }

    @Override
    public void execute(Context context) throws IOException, JSONException {
        startAnalytics("RegisterDevice");
        PushRegisterHandler handler = new PushRegisterHandler(account);
        // Here a and r go into the POST body, and buildUrl(null) returns the register URL
        // untouched without setting the token.
        params.putString("a", "RegisterDevice");
        params.putString("r", System.currentTimeMillis() + "");
        PostTransaction trans = new PostTransaction(account, context, handler, buildUrl(null), getParams(), account.getHeaders());

        if (standardRetry) {
            setSuccess(trans.send(false) != null);

        } else {
            setSuccess(trans.execute(2) != null);

        }

        stopAnalytics();
        ResponseStatus status = handler.getStatus();
        handleResponse(status);

        reportAnalytics(trans, status);

        // Logged whatever the outcome.
        Logger2.debug(TAG, "Device Registered");

    }

    @Override
    public String getName() {
        return "Register Device";
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getLangLocale() {
        return langLocale;
    }

    public String getAppId() {
        return appId;
    }

    public String getVersion() {
        return version;
    }

    public String getNetworkType() {
        return networkType;
    }

    public JSONObject getNotificationPrefs() {
        return notificationPrefs;
    }

    public String getPushService() {
        return pushService;
    }

    public String getChannelId() {
        return channelId;
    }
}
