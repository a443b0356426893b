/*
 * On each broadcast it receives, it schedules the daily cards alarm and then resets the app's
 * alarms, both through AlarmUtils with the receiving context.
 */
package com.garrobex.mobile.mail.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("BootCompletedReceiver", "onReceive");

        AlarmUtils.setCardsDailyAlarm(context);
        AlarmUtils.resetAlarms(context);
    }
}
