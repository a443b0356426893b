/*
 * Process-wide singleton that forwards RequestTiming records to a MailProvider. init must run
 * first, because getInstance returns null until it does.
 */
package com.garrobex.mobile.mailcore;

import com.garrobex.mobile.mailcore.calendar.RequestTiming;

public class SessionManager {
    private static SessionManager instance;
    MailProvider handler;

    private SessionManager(){

    }

    /**
     * Repeated calls keep the same instance but replace its provider.
     */
    public static synchronized SessionManager init(MailProvider provider){
        if (instance==null)
            instance = new SessionManager();
        instance.handler = provider;
        return instance;
    }

    public static SessionManager getInstance(){
        return instance;
    }

    /**
     * Timings are dropped while no provider is set.
     */
    public void dispatch(RequestTiming timing) {
        if (handler!=null)
            handler.recordTiming(timing);
    }
}
