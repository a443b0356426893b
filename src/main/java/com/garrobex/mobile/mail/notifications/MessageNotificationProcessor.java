/*
 * Turns one incoming mail push or local alarm, given as a Bundle, into a posted Android
 * notification for one account. handleNotification2 reads and validates the fields, may drop
 * snoozed messages, records the item through addNotification, then builds one of two layouts.
 * Below Android N it builds one rolled-up inbox notification per account; on N and above it builds
 * one notification per message plus a group summary. addActions, postNotification and
 * notificationIdOf serve that flow. The per-account item lists, the tag sets, the account field
 * and createdTime are shared state, and the cancel overrides clear the tag sets alongside them.
 */
package com.garrobex.mobile.mail.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MessageNotificationProcessor extends BaseNotificationManager
{
    /**
     * Posts or drops the notification for one message. The account field is assigned before
     * addNotification runs, because addNotification reads it instead of taking a parameter.
     * isSnooze picks the snooze wording and icon; isFilter2Snooze additionally turns on the snooze
     * filtering, which only runs when both flags are true.
     */
    public void handleNotification2(Bundle bundle, Account account, boolean isSnooze, boolean isFilter2Snooze)
    {
        // Simple notifications apply only when a passcode is set and the option is on. In that
        // mode the sender, subject and body are swapped for generic strings, so no message content
        // shows on the lock screen.
        boolean simpleNotifications = AppLockManager.getInstance().isPasscodeSet()
                && AppLockManager.getInstance().isSimpleNotificationEnabled();

        this.account = account;
        String mid = bundle.getString("mid");
        String messageSubject = bundle.getString("subject");
        String messageSender = bundle.getString("senderName");
        final String messageSenderEmail = bundle.getString("senderEmail");
        final String channelId = bundle.getString("cid");
        final String alarmType = bundle.getString("local");
        // Defaults to true when the key is absent, so pre-N notifications are cleared shortly
        // after posting if the app is in the foreground.
        boolean allowFastReturn = bundle.getBoolean("clear_on_foreground", true);
        // Any non-empty "local" value marks a local alarm rather than a push. It decides whether
        // the session is told about a received push and sets an extra on the open intent.
        final boolean localNotification = !TextUtils.isEmpty(alarmType);
        final String message = bundle.getString("body");
        final String folder = bundle.getString("folder");

        final String guid = bundle.getString("sn");
        final String canonicalId = bundle.getString("com.urbanairship.push.CANONICAL_PUSH_ID");

        Logger2.info("UAReceiver", "Notification LID: " + mid);
        Logger2.info("UAReceiver", "Notification folder: " + folder);

        Logger2.debug("UAReceiver", "Notification Subject: " + messageSubject);
        if (!TextUtils.isEmpty(message))
        {
            // Logs at most the first 15 characters of the body. A 40-character body logs
            // characters 0 to 14; a 9-character body is logged whole.
            Logger2.debug("UAReceiver", "Notification Snippet: " + message.substring(0, message.length() > 15 ? 15 : message.length()));
        }
        else
        {
            Logger2.debug("UAReceiver", "Notification Snippet:");
        }

        Logger2.debug("UAReceiver", "Notification Sender: " + messageSender);
        Logger2.debug("UAReceiver", "guid: " + guid);

        // Apply some sorts of validation to important returned data.
        if (TextUtils.isEmpty(mid))
        {
            // A message id is required: without one the message cannot be opened, tagged or acted
            // on, so nothing is posted.
            Utils.logException(new Exception("Notification: Empty mid ,   push_id: " + canonicalId));
            return;
        }

        // An empty sender, or one that is only a backslash, is replaced by the local part of the
        // sender email when an email is present.
        if ((TextUtils.isEmpty(messageSender) || messageSender.equals("\\")) && !TextUtils.isEmpty(messageSenderEmail))
        {
            messageSender = Utils.getEmailLocalPart(messageSenderEmail);
        }

        // A missing sender email is only logged; processing goes on, and the sender falls back to
        // the generic "no sender" string below.
        if (TextUtils.isEmpty(messageSenderEmail))
        {
            Utils.logException(new Exception("!!! handleNotification() messageSenderEmail = " +
                    "bundle.getString(UAReceiver.kPushParam_SenderEmail) == empty, messageSubject:"
                    + messageSubject
                    + ", messageLid:"
                    + mid
                    + ", messageSender:"
                    + messageSender
                    + ", pushId:"
                    + canonicalId));
        }

        if (TextUtils.isEmpty(messageSender))
        {
            messageSender = AppGlobals.appContext.getString(R.string.push_no_sender);
        }

        if (TextUtils.isEmpty(messageSubject))
        {
            messageSubject = AppGlobals.appContext.getString(R.string.push_no_subject);
        }

        // On N and above each item gets an id from IdGenerator, which later becomes the
        // per-message notification id. Below N the id stays 0, because one notification per
        // account is used there.
        final NotificationItem notificationItem = new NotificationItem(mid, messageSubject, message,
                messageSender, account.getPrefsName(), isAndroidN ? IdGenerator.nextId() : 0);

        // Filter notifications for excluded folders & disabled notifications for snooze.
        if (isFilter2Snooze && isSnooze)
        {
            // mid must parse as an int on this path; Integer.valueOf throws NumberFormatException
            // otherwise.
            int lidInt = Integer.valueOf(mid);

            // The session decides whether this snoozed message may notify; if not, it returns
            // without recording the item or posting anything.
            if (!AppGlobals.getSession().canNotifySnoozed(account.getAccountId(),
                    Integer.valueOf(mid),
                    channelId))
            {
                return;
            }

            // The message is marked as notified before the folder and setting checks. So a snoozed
            // message dropped by either check below is still recorded as notified.
            AppGlobals.getSession().onSnoozedMessageNotified(AppGlobals.appContext, account.getAccountId(), lidInt, channelId);

            boolean folderExcluded = AppGlobals.getSession().isSnoozedInExcludedFolder(account.getAccountId(), lidInt, channelId);
            boolean notificationEnabled = AppGlobals.getSession().isSnoozeNotificationEnabled(account.getAccountId());

            if (folderExcluded)
            {
                Utils.logException(new Exception("Notification: Snoozed message in excluded folder"
                        + " ,  mid :" + mid + " push_id: " + canonicalId));
                return;
            }
            else if (!notificationEnabled)
            {
                Utils.logException(new Exception("Notification: Snooze notifications disabled"
                        + " ,  mid :" + mid + " push_id: " + canonicalId));
                return;
            }
        }

        // Record this item for the account; the list is used when grouping notifications.
        addNotification(notificationItem);

        // addNotification has just stored a list under this key, so the null fallback is only a
        // guard.
        List<NotificationItem> notifications = notificationsByGuid.get(account.getPrefsName());
        if(notifications == null)
            notifications = new ArrayList<>();

        // This is read after addNotification appended the current item, so the count includes
        // this message. The first message for an account gives 1, not 0.
        int notificationCount = notifications.size();

        // The diagnostic log is wrapped in a catch of every Throwable, so a failure while building
        // it can never stop the notification.
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("+++ +++ MessageBaseNotificationProcessor:handleNotification(), account:")
                    .append(account != null?account.getAccountId():"null").append(", pushId:").append(canonicalId)
                    .append(", LID:").append(mid).append(", cid:").append(channelId).append(", folder:").append(folder)
                    .append(", isBundleSupported:").append(isAndroidN).append(", localAlarm:").append(localNotification)
                    .append(", notification count:").append(notifications.size());
            if(AppGlobals.getSession() != null && AppGlobals.getSession().getActiveAccount(true) != null)
            {
                sb.append(", account state:").append(AppGlobals.getSession().getActiveAccount(true).getStatus());
            }
            Utils.logIfEnabled(sb.toString(), Log.VERBOSE);
            Logger2.error("MessageBaseNotificationProcessor", "(NON-ERROR log for received notification): " + sb.toString());
        }
        catch(Throwable tr)
        {}

        // Only real pushes are reported to the session; local alarms skip this call.
        if (!localNotification)
        {
            AppGlobals.getSession().onPushMessageReceived(mid, messageSender, messageSubject, message, guid);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppGlobals.appContext);

        // Determine status of previous notifications
        boolean isFirst = !notificationsByGuid.containsKey(account.getPrefsName());
        final NotificationManagerCompat manager = NotificationManagerCompat.from(AppGlobals.appContext);
        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        String title;
        String senderName;
        String header;
        String subject;

        NotificationCompat.Builder groupBuilder = null;

        // Below N, one notification sums up all pending messages of the account. Its title counts
        // them, for example "3 " plus the plural new-messages string, and "1 " plus the singular
        // string when there is one.
        if (!isAndroidN)
        {
            if ( isSnooze)
            {
                title = notificationCount + " "
                        + (notificationCount > 1 ? AppGlobals.getString2(R.string.notify_pop_messages_plural) : AppGlobals.getString2(R.string.notify_pop_message_singular));
            }
            else
            {
                title = notificationCount + " " + (notificationCount > 1 ? AppGlobals.getString2(R.string.notify_new_messages_plural) : AppGlobals.getString2(R.string.notify_new_message_singular));
            }
            senderName = messageSender;
            subject = messageSubject;

            header = account.getEmail();

            // Simple mode overrides the count title with the singular string, whatever the count.
            if (simpleNotifications)
            {
                title = AppGlobals.getString2(R.string.notify_new_message_singular);
                subject = AppGlobals.getString2(R.string.reply_forward_header_subject);
                senderName = AppGlobals.getString2(R.string.simple_notification_sender);
                header = AppGlobals.getString2(R.string.settings_acct_email_text);
            }
            builder.setContentTitle(title);

            // Walks the account's list from newest to oldest and adds at most six lines. With 8
            // items, c runs from 7 down to 2 while d runs from 0 to 5. A line is only added when
            // the item's display text matches the account's prefs name, ignoring case.
            for (int c = notificationCount - 1, d = 0; c >= 0 && d < 6; c--, d++)
            {
                NotificationItem item = notifications.get(c);
                if (item.getDisplayText().equalsIgnoreCase(account.getPrefsName()))
                {
                    style.addLine(NotificationHelper.buildStyledTitle(simpleNotifications ? senderName : item.getSenderName(), simpleNotifications ? subject : item.getSubject(), true));
                }
            }

            // A single message gets a sender and subject line and, when allowed, an expanded body.
            // More messages get the inbox lines and the count as content info.
            if (notificationCount == 1)
            {
                builder.setContentText(NotificationHelper.buildStyledTitle(senderName, subject, true));
                // The expanded body is only shown when there is a body and the notification snippet setting
                // is on. Otherwise the collapsed sender/subject line stays.
                if (!TextUtils.isEmpty(message)
                        && AppGlobals.getSession()
                        .getPreferences(
                                AppGlobals.appContext).isEnableNotifSnippet())
                {
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText(message);
                    bigText.setBigContentTitle(title + "\n" + subject);
                    builder.setStyle(bigText);
                    bigText.setSummaryText(header);
                }
            }
            else
            {
                builder.setContentText(simpleNotifications ? senderName : notificationItem.getDisplayText());
                builder.setContentInfo(notificationCount + "");

                // The summary counts the messages left out of the six shown lines. With 8 messages
                // the format string receives 2; with 6 or fewer the account email, or the generic
                // header, is shown.
                if (notificationCount > 6)
                {
                    style.setSummaryText(AppGlobals.appContext.getString(R.string.push_big_view_summary_format, notificationCount - 6));
                }
                else
                {
                    style.setSummaryText(header);
                }
                builder.setStyle(style);
            }

            NotificationHelper.applyLargeIcon(builder, notificationCount, messageSenderEmail, isSnooze);
            builder.setSmallIcon(R.drawable.icon_notification_large);
            // setColor is only applied from API 21 here.
            if (Build.VERSION.SDK_INT >= 21)
            {
                builder.setColor(AppGlobals.appContext.getResources().getColor(R.color.actionbar_background_color));
            }
        }
        else
        {
            NotificationCompat.Builder groupBuilderWrapper;
            // The message and its summary share one timestamp, so both show the same "when".
            final long offset = System.currentTimeMillis();
            senderName = messageSender;
            subject = messageSubject;

            header = account.getEmail();
            // In simple mode the title is the generic singular string; otherwise the title is the
            // sender, and the subject is the content text.
            if (simpleNotifications)
            {
                title = AppGlobals.getString2(R.string.notify_new_message_singular);
                subject = AppGlobals.getString2(R.string.reply_forward_header_subject);
                header = AppGlobals.getString2(R.string.settings_acct_email_text);
            }
            else
            {
                title = senderName;
            }
            builder.setContentTitle(title);
            builder.setContentText(subject);
            builder.setSubText(header);
            builder.setShowWhen(true);
            builder.setSmallIcon(R.drawable.icon_notification_large);
            builder.setWhen(offset);
            // Every message of the account shares the account email as group key, so the system
            // bundles them under the summary built below.
            builder.setGroup(account.getEmail());
            builder.setColor(AppGlobals.appContext.getResources().getColor(R.color.actionbar_background_color));

            // On N and above the body is also hidden in simple mode, not just when there is no
            // body or the snippet setting is off. Without a body the subject is repeated as
            // content info.
            if (!TextUtils.isEmpty(message) && !simpleNotifications
                    && AppGlobals.getSession()
                    .getPreferences(
                            AppGlobals.appContext).isEnableNotifSnippet())
            {
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText(message);
                bigText.setBigContentTitle(title + "\n" + subject);
                builder.setStyle(bigText);
                bigText.setSummaryText(header);
            }
            else
            {
                builder.setContentInfo(subject);
            }

            // The group summary carries no title or text of its own: only the header, icon, time
            // and color, and it is flagged as the group summary of the same group key.
            groupBuilderWrapper = new NotificationCompat.Builder(AppGlobals.appContext)
                    .setSubText(header)
                    .setWhen(offset)
                    .setSmallIcon(R.drawable.icon_notification_large)
                    .setShowWhen(true)
                    .setGroup(account.getEmail())
                    .setGroupSummary(true)
                    .setColor(AppGlobals.appContext.getResources().getColor(R.color.actionbar_background_color));

            groupBuilder = groupBuilderWrapper;
        }

        // Mark-as-read and delete or archive actions are attached to every message notification on
        // N and above, and below N to the rolled-up one when the count is 1 or the isFirst flag
        // holds.
        if (isAndroidN || (notificationCount == 1 || isFirst))
        {
            addActions(builder, mid, account, folder);
        }

        builder.setTicker(title);

        long time = System.currentTimeMillis();

        // Sound and vibration at most once every 30 seconds.
        boolean makeNoise = time - createdTime > 30000L;
        if (makeNoise)
        {
            createdTime = time;

            NotificationHelper.applyAccountSound(account, builder);
            NotificationHelper.applyAccountVibration(account, builder);
        }

        // The LED blinks in the purple color, 500 ms on and 1000 ms off.
        builder.setLights(ContextCompat.getColor(AppGlobals.appContext, R.color.mail_purple_color), 500, 1000);

        Intent intent = new Intent(AppGlobals.appContext, MainActivity.class);

        if (isAndroidN)
        {
            // A timestamp action makes this intent differ from earlier ones under
            // Intent.filterEquals. Without it, notifications sharing a request code would share
            // one PendingIntent and its latest extras.
            intent.setAction(String.valueOf(System.currentTimeMillis()));
        }

        if (!TextUtils.isEmpty(mid))
        {
            intent.putExtra("mid", mid);
        }

        if (!TextUtils.isEmpty(senderName))
        {
            intent.putExtra("senderName", senderName);
        }

        if (!TextUtils.isEmpty(subject))
        {
            intent.putExtra("subject", subject);
        }

        if (!TextUtils.isEmpty(message))
        {
            intent.putExtra("body", message);
        }

        if (!TextUtils.isEmpty(folder))
        {
            intent.putExtra("folder", folder);
        }

        if (!TextUtils.isEmpty(guid))
        {
            intent.putExtra("sn", guid);
        }

        // The receiving activity only gets the literal "local" here, not the alarm type read from
        // the bundle.
        if (localNotification)
        {
            intent.putExtra("local", "local");
        }

        if (isSnooze)
        {
            intent.putExtra("topic", "snz");
        }

        if (!TextUtils.isEmpty(channelId))
        {
            intent.putExtra("cid", channelId);
        }

        // The pending count goes along so the opened screen knows how many messages this
        // notification stood for.
        intent.putExtra("count", notificationCount);

        // The request code is notificationIdOf(guid), which is 0 when there is no guid. The
        // per-build action on the intent keeps FLAG_UPDATE_CURRENT from overwriting the extras of
        // another notification's PendingIntent.
        PendingIntent normal = PendingIntent.getActivity(AppGlobals.appContext, notificationIdOf(guid), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(normal);

        if (groupBuilder != null)
        {
            // The summary's intent carries only the id, folder and account guid. Its action is one
            // millisecond later than the message intent's, so the two stay distinct PendingIntents
            // despite sharing a request code.
            Intent intent2 = new Intent(AppGlobals.appContext, MainActivity.class);
            if(isAndroidN)
            {
                intent2.setAction(String.valueOf(System.currentTimeMillis() + 1));
            }
            intent2.putExtra("mid", mid);
            if (!TextUtils.isEmpty(folder))
            {
                intent2.putExtra("folder", folder);
            }
            if (!TextUtils.isEmpty(guid))
            {
                intent2.putExtra("sn", guid);
            }
            PendingIntent group = PendingIntent.getActivity(AppGlobals.appContext, notificationIdOf(guid), intent2, PendingIntent.FLAG_UPDATE_CURRENT);
            groupBuilder.setAutoCancel(true);
            groupBuilder.setContentIntent(group);

            // The summary is built here, before the message notification, and stored in the shared
            // field that postNotification uses.
            groupNotification = groupBuilder.build();
        }

        attachDeleteIntent(builder, mid, account);
        builder.setAutoCancel(true);

        // If the full builder fails, a plainer notification is built from the same title, counts,
        // intents and style. If that also fails, notification is left null and nothing is posted.
        try
        {
            notification = builder.build();
        }
        catch (Exception e)
        {
            Utils.logException(new Exception("1:Unable to build notification", e));
            NotificationCompat.Builder groupBuilderWrapper = new NotificationCompat.Builder(AppGlobals.appContext);

            header = account.getEmail();
            if (simpleNotifications)
            {
                title = AppGlobals.getString2(R.string.notify_new_message_singular);
                subject = AppGlobals.getString2(R.string.reply_forward_header_subject);
                senderName = AppGlobals.getString2(R.string.simple_notification_sender);
                header = AppGlobals.getString2(R.string.settings_acct_email_text);
            }
            groupBuilderWrapper.setContentTitle(title);
            groupBuilderWrapper.setSubText(header);

            if (notificationCount == 1)
            {
                groupBuilderWrapper.setContentText(NotificationHelper.buildStyledTitle(senderName, subject, true));
            }
            groupBuilderWrapper.setContentInfo(notificationCount + "");
            NotificationHelper.applyLargeIcon(groupBuilderWrapper, notificationCount, messageSenderEmail, isSnooze);
            if (isAndroidN)
            {
                // On N and above the fallback uses an empty inbox style, since the lines above
                // were only filled below N.
                groupBuilderWrapper.setStyle(new NotificationCompat.InboxStyle());
            }
            else
            {
                groupBuilderWrapper.setStyle(style);
            }
            groupBuilderWrapper.setTicker(title);
            groupBuilderWrapper.setContentIntent(normal);
            attachDeleteIntent(groupBuilderWrapper, mid, account);
            groupBuilderWrapper.setAutoCancel(true);

            // The fallback repeats the noise check with the same timestamp, because the first
            // builder's sound and vibration are never posted.
            if (makeNoise)
            {
                createdTime = time;

                NotificationHelper.applyAccountSound(account, groupBuilderWrapper);
                NotificationHelper.applyAccountVibration(account, groupBuilderWrapper);
            }
            groupBuilderWrapper.setLights(ContextCompat.getColor(AppGlobals.appContext, R.color.mail_purple_color), 500, 1000);
            try
            {
                notification = groupBuilderWrapper.build();
            }
            catch (Exception e2)
            {
                notification = null;
                Logger2.errorWithCause("MessageBaseNotificationProcessor", "Unable to build notification for message " + mid + " account " + account.getEmail(), e2);
                Utils.logException(new Exception("2:Unable to build notification", e2));
            }
        }

        // Posting is skipped when both builds failed; the summary, if built, is not posted either,
        // since it only goes out through postNotification.
        if (notification != null)
        {
            if (Build.VERSION.SDK_INT >= 24)
            {
                Utils.logBreadcrumb("+++ +++ +++ MessageBaseNotificationProcessor::handleNotification(), call manager.notify(), isBundleSupported:"
                        + isAndroidN);
            }
            postNotification(manager, account, notification, groupNotification, mid, notificationItem.getNotificationId());
        }

        Logger2.debug("UAReceiver", "isAppInForeground " + !AppGlobals.isInBackground());
        // Below N, when the app is in the foreground and the bundle allows it, every notification
        // is cancelled one second after posting. new Handler() binds to the calling thread's
        // Looper, so this method must run on a thread that has one.
        if (!isAndroidN && allowFastReturn && !AppGlobals.isInBackground())
        {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {

                @Override
                public void run()
                {
                    cancelAllNotifications();
                }
            }, 1000);
        }
    }

    /**
     * On N and above the message is posted under the tag (the mid) and its own id, and the summary
     * under the hash of the account's prefs name. Below N the single rolled-up notification is
     * posted under that account hash, replacing the account's previous one each time.
     */
    protected void postNotification(NotificationManagerCompat manager, Account account,
                                    Notification notification, Notification groupNotification,
                                    String tag, int id)
    {
        Utils.logIfEnabled("postNotification(), isBundleSupported:" + isAndroidN + ", notificationId:" + id, Log.VERBOSE);
        if (isAndroidN)
        {
            manager.notify(tag, id, notification);
            if (groupNotification != null)
            {
                manager.notify(account.getPrefsName().hashCode(), groupNotification);
            }
        }
        else
        {
            manager.notify(account.getPrefsName().hashCode(), notification);
        }
    }

    /**
     * Maps an account guid to a PendingIntent request code: its String hashCode, or 0 for null.
     */
    protected int notificationIdOf(String guid)
    {
        return guid != null ? guid.hashCode() : 0;
    }

    /**
     * Adds mark-as-read and delete or archive actions and, when wearables are enabled, a wearable
     * extender with a voice reply. Nothing is added in simple mode, not even the high priority.
     */
    protected void addActions(NotificationCompat.Builder builder, String mid, Account account, String folderId)
    {
        final boolean simpleNotifications = AppLockManager.getInstance().isPasscodeSet()
                && AppLockManager.getInstance().isSimpleNotificationEnabled();
        int archiveMode = 0;
        if(!simpleNotifications)
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                // High priority applies only from API 16 and only when actions are added.
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            Intent intent = new Intent(AppGlobals.appContext, PendingIntentService.class);
            if(isAndroidN)
            {
                intent.setAction(String.valueOf(System.currentTimeMillis() + 1));
            }
            if (!TextUtils.isEmpty(mid))
            {
                intent.putExtra("mid", mid);
            }
            // 1007 tells the service to mark as read. Both guid and sn carry the account's prefs
            // name, not a message guid.
            intent.putExtra("action", 1007);

            intent.putExtra("accountId", account.getAccountId());
            intent.putExtra("guid", account.getPrefsName());
            intent.putExtra("sn", account.getPrefsName());
            if (folderId != null)
            {
                intent.putExtra("folder", folderId);
            }

            // Each action gets its own request code from the account hash times a fixed factor:
            // 1007 for read, 4 for delete or archive, 3 for reply. int multiplication may wrap,
            // which still gives a fixed code for each account and action.
            PendingIntent markAsRead = PendingIntent.getService(AppGlobals.appContext,
                    account.getPrefsName().hashCode() * 1007, intent,
                    LocalNotificationUtils.pendingIntentFlags);

            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                    R.drawable.icon_action_unread,
                    AppGlobals.appContext.getString(R.string.message_actions_option_markasread_notification),
                    markAsRead);
            NotificationCompat.Action action1 = actionBuilder.build();

            // 0 = delete, 1 = archive
            if (AppGlobals.getSession().getPreferences(AppGlobals.appContext).isUseArchiveOnSwipe(false))
            {
                archiveMode = 1;
            }

            Intent intent2 = new Intent(AppGlobals.appContext, PendingIntentService.class);
            if(isAndroidN)
            {
                intent2.setAction(String.valueOf(System.currentTimeMillis() + 2));
            }
            if (!TextUtils.isEmpty(mid))
            {
                intent2.putExtra("mid", mid);
            }

            if (archiveMode == 0)
            {
                // 1002 asks the service to delete, 1003 to archive; the same PendingIntent backs
                // the delete and archive action labels.
                intent2.putExtra("action", 1002);
            }
            else
            {
                intent2.putExtra("action", 1003);
            }

            intent2.putExtra("accountId", account.getAccountId());
            intent2.putExtra("guid", account.getPrefsName());
            intent2.putExtra("sn", account.getPrefsName());
            if (folderId != null)
            {
                intent2.putExtra("folder", folderId);
            }

            final PendingIntent delete = PendingIntent.getService(AppGlobals.appContext, account.getPrefsName().hashCode() * 4, intent2,
                    LocalNotificationUtils.pendingIntentFlags);
            NotificationCompat.Action.Builder action2Builder;

            switch (archiveMode)
            {
                case 0:
                {
                    action2Builder = new NotificationCompat.Action.Builder(R.drawable.icon_action_trash,
                            AppGlobals.appContext.getString(R.string.actionbar_option_delete), delete);
                    break;
                }
                case 1:
                {
                    action2Builder = new NotificationCompat.Action.Builder(R.drawable.icon_action_archive,
                            AppGlobals.appContext.getString(R.string.actionbar_option_archive), delete);
                    break;
                }
                default:
                {
                    action2Builder = new NotificationCompat.Action.Builder(R.drawable.icon_action_read,
                            AppGlobals.appContext.getString(R.string.message_actions_option_read), delete);
                    break;
                }
            }

            NotificationCompat.Action action2 = action2Builder.build();

            builder.addAction(action1);
            builder.addAction(action2);

            if(AppGlobals.getSession().getPreferences(AppGlobals.appContext).isEnableWearableNotifications())
            {
                NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
                extender.addAction(action1);

                // The wearable copy of the second action is built again from the same builder with
                // the inline and launches-activity hints. The phone keeps the earlier action2,
                // built without them.
                NotificationCompat.Action.WearableExtender extender2 = new NotificationCompat.Action.WearableExtender()
                        .setHintLaunchesActivity(true).setHintDisplayActionInline(true);
                NotificationCompat.Action action = action2Builder.extend(extender2).build();
                extender.addAction(action);

                // The spoken reply goes to StartActivity, which passes it on to MainActivity
                // (copyVoiceReply) with the message's mid, folder and account guid ("sn").
                Intent intent3 = new Intent(AppGlobals.appContext, StartActivity.class);
                if(isAndroidN)
                {
                    intent3.setAction(String.valueOf(System.currentTimeMillis() + 3));
                }
                intent3.putExtra("mid", mid);
                intent3.putExtra("sn", account.getGuid());
                if (folderId != null)
                {
                    intent3.putExtra("folder", folderId);
                }
                // Mutable, so the reply's RemoteInput results can be filled in when it is sent.
                PendingIntent reply = PendingIntent.getActivity(AppGlobals.appContext, account.getPrefsName().hashCode() * 3, intent3,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The RemoteInput key "extra_voice_reply" is the result key the receiving activity
                // must read the spoken text from.
                RemoteInput voiceInput = new RemoteInput.Builder("extra_voice_reply")
                        .setLabel(AppGlobals.appContext.getString(R.string.message_reply_option)).build();
                extender.addAction(new NotificationCompat.Action.Builder(R.drawable.fab_icon_reply,
                        AppGlobals.appContext.getString(R.string.message_reply_option), reply).addRemoteInput(voiceInput).build());

                builder.extend(extender);
            }
        }
    }

    /**
     * Appends the item to the current account's list and its guid to the account's tag set,
     * creating either when missing. The set drops repeated guids while the list keeps duplicates.
     * It is synchronized on this processor and relies on the account field already being set.
     */
    public synchronized void addNotification(NotificationItem item)
    {
        List<NotificationItem> items = notificationsByGuid.get(account.getPrefsName());
        HashSet<String> tags = tagsByGuid.get(account.getPrefsName());
        if(items == null)
            items = new ArrayList<>();
        if(tags == null)
            tags = new HashSet<>();

        items.add(item);
        tags.add(item.getGuid());
        notificationsByGuid.put(account.getPrefsName(), items);
        tagsByGuid.put(account.getPrefsName(), tags);
    }

    /**
     * Drops the account's tag set after the base class has cancelled the account's notifications.
     */
    @Override
    public void cancelForMessage(Account account)
    {
        super.cancelForMessage(account);
        tagsByGuid.remove(account.getPrefsName());
    }

    /**
     * Same as cancelForMessage(Account), keyed directly by guid.
     */
    @Override
    public void cancelByGuid(String guid)
    {
        super.cancelByGuid(guid);
        tagsByGuid.remove(guid);
    }

    /**
     * Clears every account's tag set after the base class cancels everything, so no stale tags
     * remain for the next message.
     */
    @Override
    public void cancelAllNotifications()
    {
        super.cancelAllNotifications();
        tagsByGuid.clear();
    }

    public static class IdGenerator
    {
        /**
         * Returns whole seconds since the epoch modulo Integer.MAX_VALUE, which always fits in an
         * int. Two calls within the same second return the same value.
         */
        public static int nextId()
        {
            long now = System.currentTimeMillis();
            now /= 1000;
            return (int) (now % Integer.MAX_VALUE);
        }
    }
}
