/*
 * Holds a status code, severity and message read from a server JSON object. Instances come only
 * from fromJson, because the constructor is private.
 */
package com.garrobex.mobile.mailcore.io;

import android.text.TextUtils;

import org.json.JSONObject;

public class ServerStatus {

    private int code;
    private int severity;
    private String message;

    private ServerStatus(int code, int severity, String message) {
        this.code = code;
        this.severity = severity;
        this.message = message;
    }

    /**
     * Returns null for null input. The message prefers "msg" and falls back to "message", and
     * missing fields become 0 or "". For example, {"code":401,"message":"x"} gives code 401,
     * severity 0 and message "x".
     */
    public static ServerStatus fromJson(JSONObject json) {
        ServerStatus result = null;
        if (json != null) {
            String message = json.optString("msg");
            if (TextUtils.isEmpty(message)) {
                message = json.optString("message");
            }
            result = new ServerStatus(json.optInt("code"), json.optInt("severity"), message);
        }
        return result;
    }
}
