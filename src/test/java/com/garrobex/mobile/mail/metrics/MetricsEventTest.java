package com.garrobex.mobile.mail.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.garrobex.mobile.mailcore.calendar.RequestTiming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Request timings reach analytics as MetricsEvents (SessionCallbacks records one per request). A
 * request the uploader records as done (setTimings(..., true)) must report success with its
 * sizes; a timing never marked done reports a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class MetricsEventTest {

    @Test
    public void completedRequestReportsSuccessAndSizes() {
        RequestTiming timing = new RequestTiming("UploadAsset", "/upload", "https://mail.example.com/upload?x=1", "200");
        timing.markStart();
        timing.markEnd();
        timing.setTimings(120, 45, true);

        MetricsEvent event = new MetricsEvent(timing);

        assertEquals("UploadAsset", event.getOpName());
        assertEquals("success", event.getParams().get("opResult"));
        assertEquals("120", event.getParams().get("msgSize"));
        assertEquals("45", event.getParams().get("sentDataSize"));
        assertEquals("mail.example.com", event.getParams().get("hn"));
    }

    @Test
    public void unfinishedRequestReportsFailure() {
        RequestTiming timing = new RequestTiming("GetMessage", "/msg", "", "500");

        MetricsEvent event = new MetricsEvent(timing);

        assertEquals("fail", event.getParams().get("opResult"));
        assertFalse(event.getParams().containsKey("msgSize"));
    }
}
