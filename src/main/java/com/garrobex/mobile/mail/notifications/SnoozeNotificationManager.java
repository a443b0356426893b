/*
 * Keeps one system notification per guid, whose id is the hash of combineStackKey(guid,
 * "_pop_snooze_"). It overrides cancelling on top of the inherited per-guid item and tag maps.
 */
package com.garrobex.mobile.mail.notifications;

import android.support.v4.app.NotificationManagerCompat;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;
import java.util.List;

public class SnoozeNotificationManager extends MessageNotificationProcessor {

    @Override
    protected int notificationIdOf(String guid) {
        return NotificationHelper.combineStackKey(guid, "_pop_snooze_").hashCode();
    }
    
    /**
     * Gives the same id as notificationIdOf, so every message index under a guid shares one
     * notification.
     */
    private int snoozeNotificationId(String guid) {
        return NotificationHelper.combineStackKey(guid, "_pop_snooze_").hashCode();
    }
    
    /**
     * Cancels the notification for an individual message.
     */
    @Override
    public void cancelByGuidAndIndex(String guid, int searchIndex) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(AppGlobals.appContext);
        // On Android N the superclass handles this. Otherwise items whose index string equals
        // searchIndex are dropped, and any match cancels the guid's single notification.
        if (isAndroidN) {
            super.cancelByGuidAndIndex(guid, searchIndex);
        } else {
            List<NotificationItem> items = notificationsByGuid.get(guid);
            if (items != null) {

                List<NotificationItem> newItems = new ArrayList<NotificationItem>();
                boolean isNotificationItemRemoved = false;
                for (NotificationItem notif : items) {
                    if (notif.getIndex().equals("" + searchIndex)) {
                        nm.cancel(snoozeNotificationId(guid));
                        isNotificationItemRemoved = true;
                    } else {
                        newItems.add(notif);
                    }
                }
                // Remaining items are stored back. When none remain, the guid leaves both maps,
                // and the notification is cancelled here if no match already did it.
                if (newItems.size() > 0) {
                    notificationsByGuid.put(guid, newItems);
                } else {
                    items.clear();
                    notificationsByGuid.remove(guid);
                    tagsByGuid.remove(guid);
                    if (!isNotificationItemRemoved) {
                        nm.cancel(snoozeNotificationId(guid));
                    }
                }
            } else {
                // With no tracked items, the guid's notification is still cancelled.
                nm.cancel(snoozeNotificationId(guid));
            }
        }
    }
    
    /**
     * Cancels the notifications
     */
    @Override
    public void cancelForMessage(Account account) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(AppGlobals.appContext);
        // The account's prefs name serves as the guid key.
        nm.cancel(snoozeNotificationId(account.getPrefsName()));
        notificationsByGuid.remove(account.getPrefsName());
    }

}
