/*
 * Keeps per-account records of posted mail notifications and cancels them through
 * NotificationManagerCompat. Records live in notificationsByGuid, with tag sets in tagsByGuid,
 * both keyed by the account's prefs name, and the account-wide notification id is that key's
 * hashCode. attachDeleteIntent registers cleanerReceiver once and gives a builder a delete
 * broadcast carrying the guid and tag, so a swiped notification's record is trimmed there. The
 * cancel methods remove records and notifications together when they are called directly.
 */
package com.garrobex.mobile.mail.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class BaseNotificationManager {

    static HashMap<String, SparseIntArray> sparseArrayCache = new HashMap<>();
    /**
     * Read once at class load; when true, each message notification can be cancelled by its own
     * tag, otherwise one notification per guid stands for all of them.
     */
    public static boolean isAndroidN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    public static int notificationCount = 0;
    protected Notification groupNotification;
    protected Notification notification;
    protected Account account;
    protected long createdTime = System.currentTimeMillis();
    protected boolean enabled = true;
    /**
     * Handles the delete broadcast set up in attachDeleteIntent. It reads the "guid" and "tag"
     * extras put there and drops the record of the notification swiped away. Before Android N one
     * message notification stands for all of the guid's messages, so then, as when no record is
     * left, that guid's records and notification go. Every manager's receiver gets the broadcast,
     * so a tag that is none of this manager's records is left alone.
     */
    protected BroadcastReceiver cleanerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String guid = intent.getExtras().getString("guid");
            String tag = intent.getExtras().getString("tag");
            List<NotificationItem> itemList = notificationsByGuid.get(guid);
            List<NotificationItem> remainList = new ArrayList<>();
            if (itemList != null)
                for (NotificationItem item : itemList)
                    if (!TextUtils.equals(item.getTag(), tag))
                        remainList.add(item);
            if (itemList == null || remainList.size() == itemList.size())
                return;
            boolean messages = BaseNotificationManager.this instanceof MessageNotificationProcessor;
            // Example on N: records tagged "1" and "2", tag "1" swiped, so ["2"] is stored; before
            // N, in a message manager, the same swipe cancels the whole guid.
            if (remainList.size() > 0 && (isAndroidN || !messages)) {
                notificationsByGuid.put(guid, remainList);
            } else if (messages) {
                cancelByGuid(guid);
            } else {
                notificationsByGuid.remove(guid);
                tagsByGuid.remove(guid);
            }
        }
    };

    /**
     * Records per guid; a trimmed list is replaced by a new list rather than edited, and a missing
     * key means nothing is tracked for that account.
     */
    protected HashMap<String, List<NotificationItem>> notificationsByGuid = new HashMap<>();
    protected HashMap<String, HashSet<String>> tagsByGuid = new HashMap<>();
    /**
     * Keeps cleanerReceiver from being registered twice by this manager; nothing here sets it back
     * to false.
     */
    private boolean cleanerReceiverRegistered = false;

    /**
     * Cancels the account-wide notification, id guid.hashCode(), and drops its records, but only
     * when records exist; with none, nothing is cancelled, and tagsByGuid is left untouched.
     */
    public void cancelByGuid(String guid) {

        NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);
        List<NotificationItem> itemList = notificationsByGuid.get(guid);
        if (itemList != null) {

            // Clearing first also empties the list for any other holder of the same reference.
            itemList.clear();
            notificationsByGuid.remove(guid);
            manager.cancel(guid.hashCode());

        }
    }

    // delete the notifications and records of one account, or all of them for the aggregated account
    public void cancelForMessage(com.garrobex.mobile.mailcore.account.Account account) {
        if (account.isAggregated()) {
            cancelAllNotifications();
        } else {
            NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);
            List<NotificationItem> notificationSet = notificationsByGuid.remove(account.getPrefsName());
            // Unlike cancelByGuid, the notification is cancelled even when no records were kept
            // for the account.
            manager.cancel(account.getPrefsName().hashCode());
            if (notificationSet != null) {
                notificationSet.clear();
            }
        }
    }

    // delete all notifications and all records
    public void cancelAllNotifications() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);
        // cancelAll can throw SecurityException; the fallback then cancels the notification of
        // each non-aggregated account that has records.
        try {
            manager.cancelAll();
        } catch (SecurityException e) {
            // fall back to cancelling each account's notification one by one
            List<com.garrobex.mobile.mailcore.account.Account> accounts =
                    AppGlobals.getSession().getAccountManager().getAccounts();

            int notificationNumber = 0;
            int accountNum = 0;
            if (accounts != null) {
                for (; accountNum < accounts.size(); accountNum++) {

                    com.garrobex.mobile.mailcore.account.Account account = accounts.get(accountNum);
                    if (!account.isAggregated()) {
                        List<NotificationItem> notificationSet = notificationsByGuid.remove(account.getPrefsName());
                        if(notificationSet!=null){
                            notificationNumber++;
                            try {

                                manager.cancel(account.getPrefsName().hashCode());

                            } catch (Exception ee) {

                                // The counters locate the failure: failing on the 2nd tracked
                                // account at list index 3 logs "No.2, have processed:3", and the
                                // loop goes on with the next account.
                                String expMsg = ee.getMessage() + ", pid:" + Process.myPid() + ", uid:" + Process.myUid()
                                        + ", failed at notification No." + notificationNumber + ", have processed:" + accountNum;
                                Utils.logException(new Exception(expMsg, ee));

                            }

                            notificationSet.clear();
                        }
                    }
                }
            }
        }
        // Runs on both paths, so records whose keys match no current account are dropped too.
        notificationsByGuid.clear();
        notification = null;
    }

    /**
     * Registers the receiver on the first call. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
     * with this request code, so the "guid" and "tag" extras are always current. The request code is
     * the guid hash times 8: a hash of 3 gives 24, and large hashes wrap in int arithmetic.
     */
    protected void attachDeleteIntent(NotificationCompat.Builder builder, String combinableTag,
                                      com.garrobex.mobile.mailcore.account.Account account) {
        if (!cleanerReceiverRegistered) {
            AppGlobals.appContext.registerReceiver(cleanerReceiver, new IntentFilter
                    ("AltoCloudResultReceiver.NOTIFICATION_CLEANER_INTENT"));
            cleanerReceiverRegistered = true;
        }
        // The action must equal the filter registered above for the broadcast to reach
        // cleanerReceiver.
        Intent cleanerIntent = new Intent("AltoCloudResultReceiver.NOTIFICATION_CLEANER_INTENT");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        cleanerIntent.putExtra("guid", account.getPrefsName());
        cleanerIntent.putExtra("tag", combinableTag);
        PendingIntent deleteIntentPending = PendingIntent.getBroadcast(AppGlobals.appContext,
                account.getPrefsName().hashCode() * 8, cleanerIntent, PendingIntent
                        .FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(deleteIntentPending);
    }

    /**
     * Removes the record whose tag is the decimal text of index. On N the matching tagged
     * notification is cancelled, plus the account-wide one when it was the only record; before N
     * the account-wide one is cancelled.
     */
    public void cancelByGuidAndIndex(String guid, int index) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);
        List<NotificationItem> itemList = notificationsByGuid.get(guid);
        boolean removed = false;
        final String tag = String.valueOf(index);
        if (itemList != null) {
            List<NotificationItem> remainList = new ArrayList<>();
            for (NotificationItem item : itemList) {
                // Example on N with tags "0" and "1" and index 1: ("1", its id) is cancelled, the
                // list had 2 items so the account-wide notification stays, and ["0"] is stored.
                if (item.getTag().equals(index + "")) {
                    removed = true;
                    if (isAndroidN) {
                        manager.cancel(tag, item.getNotificationId());
                        if (itemList.size() == 1)
                            manager.cancel(guid.hashCode());
                    } else {
                        manager.cancel(guid.hashCode());
                    }
                } else {
                    remainList.add(item);
                }
            }

            if (remainList.size() > 0) {
                notificationsByGuid.put(guid, remainList);
            } else {
                itemList.clear();
                notificationsByGuid.remove(guid);
                tagsByGuid.remove(guid);
                // Nothing matched and nothing remains only when the list was empty; the
                // account-wide notification is then cancelled directly.
                if (!removed)
                    manager.cancel(guid.hashCode());
            }
        } else {
            // With no records at all, the account-wide notification is still cancelled.
            manager.cancel(guid.hashCode());
        }
    }

}
