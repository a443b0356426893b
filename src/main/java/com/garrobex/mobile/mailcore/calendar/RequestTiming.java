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
    long dnsTime = 0;
    long connectTime = 0;
    long duration = 0;
    boolean failed;
    String statusCode;
    String errorMessage;
    String errorDetail;

    /**
     * The host comes from url and is "" when url is empty or has no host. A malformed url makes
     * URI.create throw IllegalArgumentException.
     */
    public RequestTiming(String name, String path, String url, String statusCode) {
        super();
        this.statusCode = statusCode;
        this.name = name;
        this.path = path;
        if(!TextUtils.isEmpty(url) && !TextUtils.isEmpty(URI.create(url).getHost())) {
            this.host = URI.create(url).getHost();
        } else {
            this.host = "";
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public String getName() {
        return name;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getDnsTime() {
        return dnsTime;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Milliseconds between markStart and markEnd. It is 0 when neither was called, and negative
     * when only markStart ran.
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

    public String getHost2() {
        return host;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getPath() {
        return path;
    }

    public String getErrorDetail() {return errorDetail; }

    public String getErrorMessage() {return errorMessage; }

    /**
     * Stored as a decimal string, so 404 becomes "404".
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = ""+statusCode;
    }

    /**
     * Call after markStart and markEnd, because duration is computed here from those two times.
     */
    public void setTimings(long dnsTime, long connectTime, boolean failed) {
        this.dnsTime = dnsTime;
        this.connectTime = connectTime;
        this.duration = calculateDuration();
        this.failed = failed;
    }

    /**
     * A null result leaves failed and both error fields unchanged; duration always comes from the
     * transaction's elapsed time.
     */
    public void recordResult(Transaction transaction, BaseResponseHandler.ResponseStatus result) {
        this.dnsTime = transaction.getResponseSize();
        this.connectTime = transaction.getRequestSize();
        this.duration = transaction.getElapsed();
        if(result != null) {
            this.failed = result.isSuccess();
            if (!this.failed) {
                this.errorMessage = result.getErrorCode();
                this.errorDetail = result.getMessage();
            }
        }
    }
}
