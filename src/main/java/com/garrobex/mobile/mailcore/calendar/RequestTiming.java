/*
 * Records one network request: its name, path, host, status, request and response sizes, duration,
 * and success or error details. The duration comes either from markStart and markEnd through
 * setTimings, or from a transaction through recordResult.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.text.TextUtils;

import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.transaction.Transaction;

import java.net.URI;
import java.util.Date;

public class RequestTiming {

    String host;
    String path;
    private String name;
    private long startTime;
    private long endTime;
    long responseSize = 0;
    long requestSize = 0;
    long duration = 0;
    boolean succeeded;
    String statusCode;
    String errorCode;
    String errorDetail;

    public RequestTiming(String name, String path, String url, String statusCode) {
        super();
        this.statusCode = statusCode;
        this.name = name;
        this.path = path;
        // URI.create throws IllegalArgumentException on a malformed url, so such a url makes the
        // constructor fail. An empty url, or one with no host, gives an empty host.
        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(URI.create(url).getHost())) {
            this.host = URI.create(url).getHost();
        } else {
            this.host = "";
        }
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public String getName() {
        return name;
    }

    public long getRequestSize() {
        return requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Both times are 0 until markStart and markEnd run, so this gives 0 if neither ran, and a
     * negative value if only markStart ran.
     */
    public long calculateDuration() {
        return endTime - startTime;
    }

    public void markStart() {
        startTime = new Date().getTime();
    }

    public void markEnd() {
        endTime = new Date().getTime();
    }

    public String getHost() {
        return host;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getPath() {
        return path;
    }

    public String getErrorDetail() {return errorDetail; }

    public String getErrorCode() {return errorCode; }

    /**
     * Stored as text, for example 404 becomes "404".
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = ""+statusCode;
    }

    public void setTimings(long responseSize, long requestSize, boolean succeeded) {
        this.responseSize = responseSize;
        this.requestSize = requestSize;
        // markEnd has to be called before this, or the duration uses an old or zero end time.
        this.duration = calculateDuration();
        this.succeeded = succeeded;
    }

    /**
     * A null result leaves succeeded and both error fields unchanged; duration always comes from the
     * transaction's elapsed time.
     */
    public void recordResult(Transaction transaction, BaseResponseHandler.ResponseStatus result) {
        this.responseSize = transaction.getResponseSize();
        this.requestSize = transaction.getRequestSize();
        this.duration = transaction.getElapsed();
        if(result != null) {
            this.succeeded = result.isSuccess();
            if (!this.succeeded) {
                this.errorCode = result.getErrorCode();
                this.errorDetail = result.getMessage();
            }
        }
    }
}
