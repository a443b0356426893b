/*
 * Builds and posts local notifications for dashboard cards and calendar events, and hands stored
 * messages to the session's mail notification path. triggerNotification2 and
 * showCalendarEventNotification follow the same steps: texts, a type-specific large icon from
 * loadCardIcon, big-text style, sound, vibration and LED from the account's preferences, a
 * MainActivity content intent, then notify with a tag and id. addCardActions turns card actions
 * into buttons by icon id. notifyFromMessageCursor reads one message row, and
 * postNotificationBundle packs its fields into a Bundle for the session.
 */
package com.garrobex.mobile.mail.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.cards2.CardAction;
import com.garrobex.mobile.mail.cards2.CardNotification;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.List;

public class LocalNotificationUtils {

    /**
     * Flags for the card action PendingIntents: on API 19 an existing matching PendingIntent is
     * cancelled and replaced, on other levels it is kept and its extras updated.
     */
    public static final int pendingIntentFlags = Build.VERSION.SDK_INT == 19 ? PendingIntent.FLAG_CANCEL_CURRENT
            : PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Columns queried by notifyFromMessageCursor, which reads fields by name, so the order here
     * does not matter to it.
     */
    public static String[] projection = new String[]{"_id", "lid", "cid", "gid", "convCount", "date", "from_email",
            "subject", "folder_name", "snippet", "from_name"};

    /**
     * Posts a card notification for account aid, doing nothing when context or notification is
     * null, dashboard notifications are off for aid, or no account has that id.
     */
    public static void triggerNotification2(CardNotification notification, int aid, int gid, String assetId,
                                            String threadId, int cardType, Context context) {
        Logger2.debug("LocalNotificationUtils", "triggerNotification");

        if (context == null || notification == null || !AppGlobals.getSession().isDashboardNotificationEnabled(aid))
            return;

        Account account = AppGlobals.getSession().getAccountManager().findAccountById(aid);
        if (account == null)
            return;

        String accountName = account.getDisplayName();
        // The guid, not the display name, keys the intents, the action categories and the notify
        // tag.
        String accountKey = account.getGuid();
        String title = notification.getTitle();
        String text = notification.getMessage();

        Logger2.debug("LocalNotificationUtils", "triggerNotification " + title + ":  " + text);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        //hide user info
        if (AppLockManager.getInstance().isPasscodeSet() && AppLockManager.getInstance().isSimpleNotificationEnabled()) {
            title = AppGlobals.getString2(R.string.notify_new_message_singular);
            text = AppGlobals.getString2(R.string.reply_forward_header_subject);
            accountName = AppGlobals.getString2(R.string.settings_acct_email_text);
        }
        // Set after the passcode check, so the title, text, subtext, big-text style and ticker all
        // carry the fixed strings when simple notifications are on.
        builder.setContentTitle(title);
        builder.setSubText(accountName);
        builder.setContentText(text);

        int iconId = R.drawable.icon_notification_large;
        builder.setSmallIcon(iconId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.actionbar_background_color));
        }
        Bitmap bigIcon = loadCardIcon(context, cardType);
        builder.setLargeIcon(bigIcon);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(text);
        style.setBigContentTitle(title);
        builder.setStyle(style);
        builder.setTicker(title);

        //to apply notification sound settings
        MailPreferences prefs = AppGlobals.getSession().getPreferences(context, account);
        // Without preferences no sound or vibration setting is applied, but LED lights are still
        // set below; vibration is on when the key is absent.
        if (prefs != null) {
            String soundPath = prefs.getString("pref_enale_email_sound", null);
            NotificationHelper.applySound(soundPath, builder);
            if (prefs.getBoolean("pref_vibrate_enabled", true)) {
                NotificationHelper.applyVibration(builder);
            } else {
                NotificationHelper.disableVibration(builder);
            }
        }
        NotificationHelper.applyLedLights(builder);

        // Buttons come from the card's actions; tap and content actions also set a content intent,
        // which the one set below then replaces.
        addCardActions(notification.getActions(), builder, context, gid, accountKey, assetId, threadId, cardType);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("CardGID", gid);
        intent.putExtra("CardThreadId", threadId);
        intent.putExtra("CardAccountGUID", accountKey);
        intent.putExtra("CardNotificationActionType", 3);
        // Intents differing only in extras match for PendingIntent purposes and request code 0 is
        // shared, so this category keeps each card's intent distinct; e.g. guid g, asset a, type 5
        // gives "g_a_5-launch".
        intent.addCategory(accountKey + "_" + assetId + "_" + cardType + "-launch");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the body therefore always opens MainActivity with action type 3, and auto-cancel
        // removes the notification on that tap.
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        Notification notificationBody = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Utils.logBreadcrumb("+++ +++ +++ LocalNotificationUtils::triggerNotification(), call manager.notify()");

        // Tag and id together identify the notification, so a new card for the same account,
        // thread and card type replaces the earlier one.
        String key = NotificationHelper.combineKey(accountKey, threadId);
        manager.notify(key, cardType, notificationBody);
    }

    /**
     * Maps a card type to a drawable and color and renders it with NotificationHelper. Types 1 to
     * 4 keep the travel color, 5, 7 and 8 set their own, 11 returns a date icon early, and any
     * other type, such as 6, gets the generic icon in purple.
     */
    private static Bitmap loadCardIcon(Context context, int type) {
        int iconId;
        int color = R.color.card_travel_color;
        switch (type) {
            case 1:
                iconId = R.drawable.ic_card_flight;
                break;
            case 2:
                iconId = R.drawable.ic_card_train;
                break;
            case 3:
                iconId = R.drawable.ic_card_carrental;
                break;
            case 4:
                iconId = R.drawable.ic_card_hotel;
                break;
            case 5:
                iconId = R.drawable.ic_card_shopping;
                color = R.color.card_shopping_color;
                break;
            case 7:
                iconId = R.drawable.ic_card_event;
                color = R.color.card_event_color;
                break;
            case 8:
                iconId = R.drawable.ic_card_reservation;
                color = R.color.card_event_color;
                break;
            case 11:
                iconId = R.drawable.ic_calendar_notification;
                color = R.color.mail_purple_color;
                return NotificationHelper.createDateIcon(context, iconId, color);
            default:
                color = R.color.mail_purple_color;
                iconId = R.drawable.icon_notification_large;
        }
        return NotificationHelper.createStackIcon(context, iconId, color);
    }

    /**
     * Notify from a known message
     */
    public static void notifyFromMessageCursor(int aid, int lid, String folderName, Context context) {
        // Does nothing when context is null, inbox notifications are off for aid, or no account
        // has that id.
        if (context == null || !AppGlobals.getSession().isInboxNotificationEnabled(aid))
            return;

        Account ac = AppGlobals.getSession().getAccountManager().findAccountById(aid);
        if (ac == null)
            return;

        // Selects the one message with this account and local id; if no row comes back, nothing is
        // posted.
        String[] WHERE_LID_ARGS = new String[]{String.valueOf(aid), String.valueOf(lid)};
        String WHERE_LID_SQL = "aid=? and lid=?";

        Cursor cursor = context.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, projection,
                WHERE_LID_SQL, WHERE_LID_ARGS, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                String cid = cursor.getString(cursor.getColumnIndex("cid"));
                String senderName = cursor.getString(cursor.getColumnIndex("from_name"));
                String senderEmail = cursor.getString(cursor.getColumnIndex("from_email"));
                String subject = cursor.getString(cursor.getColumnIndex("subject"));
                String snippet = cursor.getString(cursor.getColumnIndex("snippet"));
                int gid = cursor.getInt(cursor.getColumnIndex("gid"));

                postNotificationBundle(lid, gid, ac, cid, senderName, senderEmail, subject, snippet,
                        folderName, true, true);
            }
        } catch (Exception e) {
            Utils.logException(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Packs the message fields into a Bundle of strings, with ids as decimal text (lid 42 becomes
     * "42") and the account guid under "sn", and hands it to the session to post.
     */
    public static void postNotificationBundle(int lid, int gid, Account account, String cid, String senderName,
                                              String senderEmail, String subject, String snippet, String folderName,
                                              boolean clearOnForeground, boolean genSound) {

        Bundle bundle = new Bundle();
        bundle.putString("mid", "" + lid);
        bundle.putString("senderName", senderName);
        bundle.putString("subject", subject);
        bundle.putString("senderEmail", senderEmail);
        bundle.putString("body", snippet);
        bundle.putString("folder", folderName);
        bundle.putString("count", "0");
        bundle.putString("gid", "" + gid);
        bundle.putString("topic", null);
        bundle.putString("sn", account.getGuid());
        bundle.putString("local", "local");
        bundle.putString("cid", cid);
        bundle.putBoolean("clear_on_foreground", clearOnForeground);
        // Second put under "topic", so the null set above is overwritten and "snz" is what the
        // session receives.
        bundle.putString("topic", "snz");

        //post the notification
        AppGlobals.getSession().postNotification(bundle, account, true, genSound);
    }

    /**
     * Dispatches on each action's icon id: 3 adds a tap action, 0 a content action, and any other
     * id a CTA action keyed by account and thread. Null or empty actions or a null builder add
     * nothing.
     */
    public static void addCardActions(List<CardAction> actions, NotificationCompat.Builder notificationBuilder,
                                      Context context, int gid, String accountName, String assetId, String threadId, int cardType) {
        if (actions == null || actions.size() <= 0 || notificationBuilder == null)
            return;

        for (CardAction action : actions) {
            switch (action.getIconId()) {
                case 3:
                    addCardTapAction(action, accountName, gid, assetId, threadId, cardType, notificationBuilder, context);
                    break;
                case 0:
                    addCardContentAction(action, accountName, gid, assetId, threadId, cardType, notificationBuilder, context);
                    break;
                default:
                    String key = NotificationHelper.combineKey(accountName, threadId);
                    addCardCtaAction(action, key, cardType, notificationBuilder, context);
                    break;
            }
        }
    }

    /**
     * Builds a button that opens CardNotificationActivity with the action's URL, icon id, key and
     * card type. All card buttons use request code 1, so the category, e.g. key k, type 5, icon 2
     * giving "k_5-2", keeps their PendingIntents apart.
     */
    public static void addCardCtaAction(CardAction action, String key, int cardType,
                                        NotificationCompat.Builder notificationBuilder, Context context) {
        Intent intent = new Intent(context, CardNotificationActivity.class);
        intent.setAction("com.garrobex.mobile.altomail.CARD_NOTIFICATION_CTA");
        intent.putExtra("CardNotification_CTA_extraInfo", action.getUrl());
        intent.putExtra("CardNotification_CTA_type", action.getIconId());
        intent.putExtra("CardNotification_key", key);
        intent.putExtra("CardNotification_card_type", cardType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(key + "_" + cardType + "-" + action.getIconId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
                pendingIntentFlags);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(android.R.color
                .transparent, action.getLabel(), pendingIntent);
        notificationBuilder.addAction(actionBuilder.build());
    }

    /**
     * Makes one PendingIntent serve both as the content intent and as a button, opening
     * MainActivity with action type 0 plus the asset id and card type. triggerNotification2 passes
     * the account guid as accountName.
     */
    public static void addCardContentAction(CardAction action, String accountName, int gid,
                                            String assetId, String threadId, int cardType,
                                            NotificationCompat.Builder notificationBuilder, Context context) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("CardThreadId", threadId);
        intent.putExtra("CardGID", gid);
        intent.putExtra("CardAccountGUID", accountName);
        intent.putExtra("CardAssetId", assetId);
        intent.putExtra("CardType", cardType);
        intent.putExtra("CardNotificationActionType", 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With icon id 0 the category ends in "-0", e.g. "g_t_5-0", distinct from a tap action's
        // "g_t_5-3" for the same card.
        intent.addCategory(accountName + "_" + threadId + "_" + cardType + "-" + action.getIconId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, pendingIntentFlags);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(android.R.color
                .transparent, action.getLabel(), pendingIntent);
        notificationBuilder.addAction(actionBuilder.build());
    }

    /**
     * Like the content action but with action type 3, no asset id, no card type extra and no
     * FLAG_ACTIVITY_NEW_TASK; it likewise sets the content intent and adds a button.
     */
    public static void addCardTapAction(CardAction action, String accountName, int gid,
                                        String assetId, String threadId, int cardType,
                                        NotificationCompat.Builder notificationBuilder, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("CardThreadId", threadId);
        intent.putExtra("CardGID", gid);
        intent.putExtra("CardAccountGUID", accountName);
        intent.putExtra("CardNotificationActionType", 3);
        intent.addCategory(accountName + "_" + threadId + "_" + cardType + "-" + action.getIconId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, pendingIntentFlags);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(android.R.color
                .transparent, action.getLabel(), pendingIntent);
        notificationBuilder.addAction(actionBuilder.build());
    }

    /**
     * Loads the event and builds title and body text before posting. Title falls back from name to
     * description to a generic string; body is the description as plain text, else the name, else
     * the generic string, followed by the start label and formatted start date. Example: name
     * "Standup" and no description give title "Standup" and body "Standup", the start label and
     * the date.
     */
    public static void showCalendarNotification(Context context, int aid, String calId, String evtId) {
        if (context == null)
            return;

        CalendarEvent event = CalendarEventStore.getEvent(context.getContentResolver(), aid, calId, evtId);
        if (event == null)
            return;

        String title = (!TextUtils.isEmpty(event.getName())) ? event.getName() : (!TextUtils.isEmpty(event.getDescription()))
                ? event.getDescription() : context.getString(R.string.calendar_event);
        String body = Utils.htmlToText(event.getDescription());
        if (TextUtils.isEmpty(body))
            body = (!TextUtils.isEmpty(event.getName())) ? event.getName() : context.getString(R.string.calendar_event);
        body += " " + context.getResources().getString(R.string.calendar_event_start) + " " + DateTimeUtils
                .getAgendaFormat().format(event.getStartDate());

        // A missing account passes null on, and showCalendarEventNotification then returns without
        // posting.
        Account account = AppGlobals.getSession().getAccountManager().findAccountById(aid);
        showCalendarEventNotification(context, title, body, account, calId, evtId);
    }

    /**
     * Posts an event notification with the same styling and preference steps as card
     * notifications, the date icon of type 11 and no action buttons. Does nothing when account is
     * null.
     */
    public static void showCalendarEventNotification(Context context, String title, String body, Account account,
                                                     String calId, String evtId) {
        if (account == null)
            return;

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        if (TextUtils.isEmpty(title))
            title = context.getString(R.string.calendar_event);
        builder.setContentTitle(title);
        builder.setContentText(body);

        builder.setSmallIcon(R.drawable.icon_notification_large);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.actionbar_background_color));
        }
        Bitmap bigIcon = loadCardIcon(context, 11);
        builder.setLargeIcon(bigIcon);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(body);
        style.setBigContentTitle(title);
        builder.setStyle(style);
        builder.setTicker(title);

        //to apply notification sound settings
        MailPreferences prefs = AppGlobals.getSession().getPreferences(context, account);
        if (prefs != null) {
            String soundPath = prefs.getString("pref_enale_email_sound", null);
            NotificationHelper.applySound(soundPath, builder);
            if (prefs.getBoolean("pref_vibrate_enabled", true)) {
                NotificationHelper.applyVibration(builder);
            } else {
                NotificationHelper.disableVibration(builder);
            }
        }
        NotificationHelper.applyLedLights(builder);

        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("CardAccountGUID", account.getGuid());
        intent.putExtra("eventId", evtId);
        intent.putExtra("calId", calId);
        // The category, e.g. "g_c_e-launch", keeps each event's PendingIntent distinct, since
        // request code 0 and the MainActivity target are shared with card notifications.
        intent.addCategory(account.getGuid() + "_" + calId + "_" + evtId + "-launch");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        Notification notificationBody = builder.build();

        String key = NotificationHelper.combineAccountKey(account.getGuid(), evtId);
        // Id 7 with a tag from the guid and event id means a repeat notice for the same event
        // replaces the earlier one.
        manager.notify(key, 7, notificationBody);
    }
}
