/*
 * Wakes AlarmService for each alarm that AlarmUtils schedules, since all of them broadcast here.
 * It copies the card or event payload out of the intent, tags it with the action under
 * "AlarmAction", and forwards it under CARD_INFO while holding a wake lock.
 */
package com.garrobex.mobile.mail.alarms;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger2.debug("AlarmReceiver", "AlarmReceiver.onReceive");
        if (intent != null) {
            // Starts empty so actions without a payload, such as the daily and reset alarms, still
            // forward a bundle carrying the action. A missing payload is logged and this empty
            // bundle is sent instead.
            Bundle cardInfo = new Bundle();
            Logger2.debug("AlarmReceiver", "action" + intent.getAction());
            String action = intent.getAction();

            if (!TextUtils.isEmpty(action) &&
                    (action.equalsIgnoreCase(AlarmUtils.ACTION_CARD_ALARM)
                    || action.equalsIgnoreCase(AlarmUtils.ACTION_SNOOZE_CARD_ALARM))) {
                Bundle bundle = intent.getBundleExtra(AlarmUtils.CARD_INFO);
                if (bundle != null) {
                    cardInfo = bundle;
                } else {
                   Utils.logException(new Exception("Alarm Receiver: null cardInfoBundle"));
                }
            }

            // Calendar payloads arrive under EVENT_INFO but leave under CARD_INFO, so the service
            // must read AlarmAction to know which keys to expect.
            if (!TextUtils.isEmpty(action) &&
                    action.equalsIgnoreCase(AlarmUtils.ACTION_CALENDAR_ALARM)) {
                Bundle bundle = intent.getBundleExtra(AlarmUtils.EVENT_INFO);
                if (bundle != null) {
                    cardInfo = bundle;
                } else {
                    Utils.logException(new Exception("Alarm Receiver: null EVENT_INFO"));
                }
            }


            cardInfo.putString("AlarmAction", action);
            Intent i = new Intent(context, AlarmService.class);
            i.putExtra(AlarmUtils.CARD_INFO, cardInfo);

            // Without WAKE_LOCK the alarm is logged and dropped. Otherwise startWakefulService
            // holds a wake lock until completeWakefulIntent is called with this intent.
            if (!PermissionHelper.hasPermission(context, Manifest.permission.WAKE_LOCK)) {
                Utils.logException(new Exception("AlarmReceiver, no Manifest.permission.WAKE_LOCK"));
            } else
                startWakefulService(context, i);
        }
    }
}
