/*
 * Resets the app's alarms only when the device time zone really changes. It ignores null intents
 * and any action other than the time-zone change. It then compares the current default zone with
 * the zone id kept under "pref_prev_timezone". On a difference it stores the new id and calls
 * AlarmUtils.resetAlarms, so the next broadcast compares against the new zone.
 */
package com.garrobex.mobile.mail.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.TimeZone;

public class TimeZoneChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("TimeZoneChangedReceiver", "onReceive");
        if (intent == null)
            return;

        String action = intent.getAction();
        // The action is matched without regard to case.
        if (TextUtils.isEmpty(action) || !action.equalsIgnoreCase(Intent.ACTION_TIMEZONE_CHANGED))
            return;

        MailPreferences mailPreferences = AppGlobals.getSession().getPreferences(context.getApplicationContext());

        if (mailPreferences == null)
            return;

        String prevTimeZoneId = mailPreferences.getString("pref_prev_timezone", "");
        String newTimeZoneId = TimeZone.getDefault().getID();

        // no stored zone counts as a change
        boolean timeZoneChanged = true;

        if (!TextUtils.isEmpty(prevTimeZoneId)) {
            TimeZone prevTimeZone = TimeZone.getTimeZone(prevTimeZoneId);
            // hasSameRules compares offset and daylight-saving rules, so a switch between two zone
            // ids with identical rules is not treated as a change and the alarms stay as they are.
            timeZoneChanged = !prevTimeZone.hasSameRules(TimeZone.getDefault());
        }

        if (timeZoneChanged) {
            Logger2.debug("TimeZoneChangedReceiver", "timeZoneChanged");
            mailPreferences.putString("pref_prev_timezone", newTimeZoneId);
            AlarmUtils.resetAlarms(context);
        }

    }
}
