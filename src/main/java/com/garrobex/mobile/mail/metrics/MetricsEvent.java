/*
 * Builds the name and string parameter map of one analytics event, either from explicit fields or
 * from a RequestTiming, for use by Metrics.recordEvent.
 */
package com.garrobex.mobile.mail.metrics;

import com.garrobex.mobile.mailcore.calendar.RequestTiming;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MetricsEvent
{
    long timestamp = new Date().getTime();
    Map<String, String> params;
    String opName;

    public MetricsEvent(String opName, String sn, String msgCount, String host)
    {

       this.opName = opName;
       params = new HashMap<>();
 
       params.put("sn", sn);
       params.put("msgCount", msgCount);
       params.put("opName", opName);
       params.put("hn", host);

    }

    public MetricsEvent(RequestTiming timing)
    {
        // The timing's path fills the sn entry and its status code fills the msgCount entry.
        this(timing.getName(), timing.getPath(), timing.getStatusCode(), timing.getHost());

        // Sizes and duration are added only when positive, so a zero or negative value leaves the
        // key out entirely.
        if(timing.getResponseSize() > 0)
        {
            params.put("msgSize", "" + timing.getResponseSize());
        }

        if(timing.getRequestSize() > 0)
        {
            params.put("sentDataSize", ""+timing.getRequestSize());
        }

        if(timing.getDuration() > 0)
        {
            params.put("networkRequestTime", ""+timing.getDuration());
        }

        if(timing.isSucceeded())
        {
            params.put("opResult", "success");
        }
        else
        {
            // Failed requests also carry the error code and detail, and HashMap accepts null
            // values for them.
            params.put("opResult", "fail");
            params.put("errCode", timing.getErrorCode());
            params.put("errType", timing.getErrorDetail());
        }

        params.put("opTime", "" + timing.calculateDuration());
    }


    public String getOpName()
    {
        return opName;
    }


    public Map<String, String> getParams()
    {
        return params;
    }
}
