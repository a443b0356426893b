/*
 * Carries an error's source, integer code and optional message, detail and action strings. The
 * shorter constructors chain to the five-argument one and fill the missing strings with null. Only
 * message and detail can change afterwards.
 */
package com.garrobex.mobile.mailcore;

import android.text.TextUtils;

public class MailError {
    private int source;
    private int errorCode;
    private String message;
    private String detail;
    private String action;

    public MailError(int source, int errorCode, String message, String detail, String action){
        this.source = source;
        this.errorCode = errorCode;
        this.message = message;
        this.detail = detail;
        this.action = action;
    }

    /**
     * Only code -1 counts as failed, so a MailError built from just a source gets code 0 and
     * returns false.
     */
    public boolean isFailed(){
        return errorCode==-1;
    }

    public MailError(int source){
        this(source, 0, null, null, null);
    }

    public MailError(int source, int errorCode){
        this(source, errorCode, null, null, null);
    }

    public MailError(int source, int errorCode, String message, String detail){
        this(source, errorCode, message, detail, null);
    }

    public int getSource(){
        return source;
    }

    public int getErrorCode(){
        return errorCode;
    }

    public String getMessage(){
        return message;
    }

    public String getDetail(){
        return detail;
    }

    public void setDetail(String value){
        detail = value;
    }

    public String getAction(){
        return action;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Appends the detail, then the action, then the code, skipping null or empty strings, and
     * never includes the message. For example, detail "timeout" with no action and code 5 gives
     * "timeout  errorCode: 5" with two spaces, because the detail's trailing space meets the
     * code's leading one.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(getDetail())) {
            sb.append(getDetail()).append(" ");
        }
        if (!TextUtils.isEmpty(action)) {
            sb.append("Action: " + action);
        }
        sb.append(" errorCode: " + getErrorCode());
        return sb.toString();
    }
}
