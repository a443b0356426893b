/*
 * Turns page views, user actions and timed events into analytics calls for an account. trackPage
 * and each trackAction overload check their input, build a fresh Hashtable of parameters, and
 * queue MetricsRequest objects on the single MetricsDispatcher, whose background thread sends them
 * so callers do not wait on the network. Each trackAction sends an ACTION request followed by an
 * EVENT request with the same name. recordEvent instead calls the shared analytics client directly
 * on the caller's thread. The private builders are synchronized on the class, so parameter tables
 * are built one at a time.
 */
package com.garrobex.mobile.mail.metrics;

import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class Metrics 
{
	
	public Metrics()
	{
		
	}
	
	public static void trackPage(final String pageName, final Account account)
	{
		// An empty page name or a null account is dropped silently and nothing is queued.
		if(TextUtils.isEmpty(pageName) || account == null) return;
		
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("amc.userGuid", Metrics.getSafeHashedSn(account));
        params.put("amc.edition", Utils.getLocaleLanguageTag(AppGlobals.appContext));
        if(account.isAol())
        	params.put("amc.screenName", Metrics.getSafeHashedSn(account));
        
        if(!account.isAggregated())
        {
        	// Hashtable rejects null values, so a missing mail authority becomes "unknown" instead
        	// of making put throw.
        	params.put("amc.conversion1", account.getMailAuthority() != null ? account.getMailAuthority() : "unknown");
        	if(!TextUtils.isEmpty(account.getSecret()))
        	{
        		params.put("amc.conversion2", account.getSecret());
        		Account lastAccount = AppGlobals.getSession().getActiveAccount(false);
        		if(lastAccount != null)
        			params.put("amc.conversion3", Metrics.getSafeHashedSn(lastAccount));
        	}
        }
        else
        {
        	// Aggregated accounts report conversion1 as ALL and never add conversion2 or
        	// conversion3.
        	params.put("amc.conversion1", "ALL");
        }
        
        MetricsDispatcher.getInstance().enqueue(new MetricsRequest(MetricsRequest.TRACK, pageName, params));
	}

    public static void trackAction(final String eventName, final Account account)
    {
        if(TextUtils.isEmpty(eventName) || account == null) return;

        sendAction(eventName, (String)null, account);

        sendSession(eventName, account);
    }

    public static void trackAction(final String eventName, final String traffic1, final String traffic2, final Account account)
    {
        if(TextUtils.isEmpty(eventName) || account == null) return;

        sendAction(eventName, traffic1, traffic2, account);

        sendSession(eventName, account);
    }

   
    public static void trackAction(final String eventName, final String traffic, final Account account)
    {
        if(TextUtils.isEmpty(eventName) || account == null) return;

       sendAction(eventName, traffic, account);

        sendSession(eventName, account);
    }
    
    public static void trackAction(final String eventName, final ArrayList<String> traffic, final Account account)
    {        
        if(TextUtils.isEmpty(eventName) || account == null) return;
        
        // A null list counts as empty. For example, a list of size 3 falls to default and sends no
        // traffic, so only lists of size 1 or 2 pass traffic values on.
        int size = traffic != null ? traffic.size() : 0;

        switch(size)
        {
	        case 2:	    		
		        sendAction(eventName, traffic.get(0), traffic.get(1), account);
	    		break;
	    		
	        case 1:
	    		sendAction(eventName, traffic.get(0), account);
	    		break;
	    		
	        case 0:
	        default:
	    		sendAction(eventName, (String)null, account);	
        }

        sendSession(eventName, account);
    }
       
    private static synchronized void sendAction(final String eventName, final String traffic, final Account account)
    {
        sendAction(eventName, traffic, null, account);
    }

    private static synchronized void sendAction(final String eventName, final String traffic1, final String traffic2, final Account account)
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("amc.userGuid", Metrics.getSafeHashedSn(account));
        params.put("amc.edition", Utils.getLocaleLanguageTag(AppGlobals.appContext));
        if(account.isAol())
            params.put("amc.screenName", Metrics.getSafeHashedSn(account));
        
        // Both traffic values must be non-empty to be sent as traffic1 and traffic2. For example,
        // ("open", "") sends interactionDetail=open, while ("", "x") sends neither, because
        // traffic2 is never used on its own.
        if(!TextUtils.isEmpty(traffic1) && !TextUtils.isEmpty(traffic2))
        {
            params.put("amc.traffic1", traffic1);
            params.put("amc.traffic2", traffic2);
        }
        else if(!TextUtils.isEmpty(traffic1))
        {
            params.put("amc.interactionDetail", traffic1);
        }

        if(!account.isAggregated())
        {
            params.put("amc.conversion1", account.getMailAuthority() != null ? account.getMailAuthority() : "unknown");
            if(!TextUtils.isEmpty(account.getSecret()))
            {
                params.put("amc.conversion2", account.getSecret());
                Account lastAccount = AppGlobals.getSession().getActiveAccount(false);
               
                if(lastAccount != null)
                    params.put("amc.conversion3", Metrics.getSafeHashedSn(lastAccount));
            }
        }
        else
        {
            params.put("amc.conversion1", "ALL");
        }

        MetricsDispatcher.getInstance().enqueue(new MetricsRequest(MetricsRequest.ACTION, eventName, params));
    }

   
    /**
     * Session events carry only the account guid and the fixed app name, not the full parameter
     * set that actions carry.
     */
    private static synchronized void sendSession(final String eventName, final Account account)
    {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("sn", Metrics.getSafeGuid(account));
        params.put("appName", "MailAndroid");
        MetricsDispatcher.getInstance().enqueue(new MetricsRequest(MetricsRequest.EVENT, eventName, params));
    }
    
    /**
     * Returns an empty string instead of null because the value goes straight into a Hashtable,
     * which throws on null values.
     */
    private static synchronized String getSafeGuid(Account account)
    {
       return account != null && !TextUtils.isEmpty(account.getGuid()) ? account.getGuid() :"";
    }
    
    private static synchronized String getSafeHashedSn(Account account)
    {
       return account != null && !TextUtils.isEmpty(account.getHashedSn()) ? account.getHashedSn() :"";
    }

    public static void recordEvent(MetricsEvent metricsEvent)
    {
        try
        {
            // Exceptions from the analytics call are caught and logged as a new exception naming
            // the operation, so they do not reach the caller.
            AnalyticsHolder.getAnalytics().trackEvent(metricsEvent.getOpName(), metricsEvent.getParams());
        }
        catch(Exception e)
        {
            Utils.logException(new Exception("exception in metrics: event name =" + metricsEvent.getOpName()));
        }
    }

    /**
     * Unlike the MetricsEvent overload, this one catches nothing, so exceptions from the client
     * reach the caller.
     */
    public static void recordEvent(String name, Map<String, String> params)
    {
        AnalyticsHolder.getAnalytics().trackEvent(name, params);
    }
}
