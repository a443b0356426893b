/*
 * Process-wide singleton that forwards exceptions, timed events, messages, counters and event maps
 * to the callbacks of a MailProvider set through setCore. Every method checks core and its
 * callbacks for null on each call, so reports made before setup, or while callbacks are null, are
 * dropped.
 */
package com.garrobex.mobile.mailcore.account;

import com.garrobex.mobile.mailcore.MailProvider;

import java.util.HashMap;

public class ErrorReporter {
    private static ErrorReporter instance = null;

    MailProvider core;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized ErrorReporter getInstance() {
        if (instance == null)
            instance = new ErrorReporter();
        return instance;
    }

    private ErrorReporter() {

    }

    /**
     * Until this is called, core is null and every log method does nothing.
     */
    public void setCore(MailProvider core) {
        this.core = core;
    }

    public void logException(Exception e) {
        if (core != null && core.getCallbacks() != null) {
            core.getCallbacks().onException(e);
        }

    }

    public void logEvent(String tag, String event) {
        if (core != null && core.getCallbacks() != null) {
            core.getCallbacks().onTimed(tag, event, 0);
        }
    }

    public void logEvent(String tag, String event, long time) {
        if (core != null && core.getCallbacks() != null) {
            core.getCallbacks().onTimed(tag, event, time);
        }
    }

    public void logMessage(String message) {
        if (core != null && core.getCallbacks() != null) {
            core.getCallbacks().onMessage(message);
        }
    }

    public void logExceptionWithCode(Exception e, int errorCode) {
        if (core != null && core.getCallbacks() != null) {
            // Routes through onExceptionIfEnabled with the code, rather than onException.
            core.getCallbacks().onExceptionIfEnabled(e, errorCode);
        }

    }

    public void logCounter(String tag, int count) {
        if (core != null && core.getCallbacks() != null) {
            core.getCallbacks().onLogIfEnabled(tag, count);
        }
    }

    public void logEventMap(String tag, HashMap<String, String> evenMap) {
        if (core != null && core.getCallbacks() != null) {
            core.getCallbacks().onCustomEvent(tag, evenMap);
        }

    }
}
