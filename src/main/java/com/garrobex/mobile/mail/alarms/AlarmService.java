/*
 * Handles alarm intents that carry a "CardInfo" bundle, dispatching on its "AlarmAction" string to
 * daily maintenance, a single card alarm, an alarm reset, a date-of-interest update, a
 * snoozed-message alarm, a widget sync or a calendar reminder. The daily and reset paths share
 * runDailyTasks, which takes a time window and, in a fixed order, schedules card notification
 * alarms, advances expired alarm states and dates of interest, sets a geofence, reschedules snooze
 * alarms, updates assets of hidden upcoming cards and schedules calendar alarms. Card handlers
 * read rows of the cards table through the raw-query URI, rebuild a CalendarItem from the
 * card_info JSON with CardsFactory, and ask it for the next alarm state or schedule. They write
 * that back to the row and arm the following alarm through AlarmUtils, so each alarm that fires
 * sets the next one. Each non-null intent is handed to AlarmReceiver.completeWakefulIntent once
 * its handler returns.
 */
package com.garrobex.mobile.mail.alarms;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.CardNotification;
import com.garrobex.mobile.mail.cards2.FlightCard;
import com.garrobex.mobile.mail.cards2.TimeRange;
import com.garrobex.mobile.mail.geofences.GeoFenceRegion;
import com.garrobex.mobile.mail.geofences.LocationService;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.notifications.LocalNotificationUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmService extends IntentService {

    /**
     * Forwards to Logger2.debug without a tag; the daily passes use it to mark where they start
     * and end.
     */
    static void logMessage(String str) {
        Logger2.debug(str);
    }

    /**
     * IntentService requires a name for its worker thread, and the constructor passes it to super.
     */
    public AlarmService() {
        super("AlarmService");
    }

    /**
     * IntentService runs this on its single worker thread, one intent at a time, so the handlers
     * below never run concurrently with one another.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    protected void onHandleIntent(Intent intent) {

        Logger2.debug("AlarmService", "AlarmService.onHandleIntent");

        if (intent != null) {
            // All parameters come in the "CardInfo" bundle; an intent without it, or with an empty
            // action, does no work but is still completed below.
            Bundle bundle = intent.getBundleExtra("CardInfo");

            if (bundle != null) {
                String action = bundle.getString("AlarmAction");

                if (!TextUtils.isEmpty(action)) {

                    Logger2.debug("AlarmService", "action" + action);

                    // The action strings must match the ones put into the bundle when the alarm
                    // was scheduled; any other value matches no case and is ignored.
                    switch (action) {
                        case "com.garrobex.mobile.altomail.DAILY_ALARM":

                            handleDailyAlarm();

                            break;

                        case "com.garrobex.mobile.altomail.CARD_ALARM":

                            handleCardAlarm(bundle);

                            break;

                        case "com.garrobex.mobile.altomail.RESET_ALARMS":

                            resetAlarms();

                            break;

                        case "com.garrobex.mobile.altomail.UPDATE_CARD_DOI_ALARM":

                            handleCardDoiUpdate(bundle);

                            break;

                        case "com.garrobex.mobile.altomail.SNOOZE_ALARM":

                            handleSnoozeAlarm(bundle);

                            break;

                        case "com.garrobex.mobile.altomail.MessageListWidgetProvider.WIDGET_PERIODIC_SYNC_ACTION":

                            handlePeriodicSync();

                            break;

                        case "com.garrobex.mobile.altomail.CALENDAR_ALARM":

                            // Handle calendar event alarms

                            DataModel model = AppGlobals.getSession();

                            // When the calendar is disabled the reminder is dropped entirely, so
                            // handleCalendarAlarm does not run and no next calendar alarm is set
                            // from here.
                            if (model.isCalendarEnabled()) {

                                handleCalendarAlarm(bundle);
                            }

                            break;
                    }
                }
            }

            // Runs after whichever handler ran, including for intents with no bundle or an unknown
            // action.
            AlarmReceiver.completeWakefulIntent(intent);

        } else {

            // A null intent is only logged; there is no intent to hand to completeWakefulIntent.
            Utils.logException(new Exception("Alarm Service: null intent"));
        }
    }

    /**
     * Handles a snoozed message or conversation, identified by the aid, lid and cid in the bundle;
     * folder_name only feeds the notification query.
     */
    void handleSnoozeAlarm(Bundle bundle) {
        Context context = getApplicationContext();
        if (context != null) {
            int aid = bundle.getInt("CardAID");
            int lid = bundle.getInt("lid");
            String cid = bundle.getString("cid");
            String folderName = bundle.getString("folder_name");
            // Both flags are read before popSnoozed runs, so they describe the state before the
            // snooze is popped. A snooze counts as due only if hasSnoozeDue holds and no message
            // of that aid/lid/cid is visible.
            boolean isSnoozeDue = AppGlobals.getSession().hasSnoozeDue(aid, lid, cid)
                    && !AppGlobals.getSession().hasVisibleMessages(aid, lid, cid);
            // popSnoozed is the first operand of the condition below, so it is evaluated on every
            // call. A notification follows only when it returns true, the snooze was due, and the
            // account has auto-sync on.
            boolean syncEnabled = AppGlobals.getSession().isAccountAutoSync(aid);

            // notify
            if (AppGlobals.getSession().popSnoozed(context, aid, lid, cid) && isSnoozeDue && syncEnabled)
                LocalNotificationUtils.notifyFromMessageCursor(aid, lid, folderName, context);
        }
    }


    /**
     * Responds to generic daily alarm in order to manage overall local notifications,geofence alarms and doi alarms
     */
    private void handleDailyAlarm() {

        // Builds a window from 02:00 today to 02:00 tomorrow and runs the daily tasks over it.
        Logger2.debug("AlarmService", "handleDailyAlarm");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));

        // daily window starts at 2:00 am
        cal.set(Calendar.HOUR_OF_DAY, 2);
        // Seconds and milliseconds are not cleared, so they carry over from now. A run at
        // 14:37:12.500 on day D gives a start of D 02:00:12.500 and an end of D+1 02:00:12.500. A
        // run at 01:30 gives a start later that same day.
        cal.set(Calendar.MINUTE, 0);

        long startTime = cal.getTimeInMillis();

        // end time is one day later
        cal.add(Calendar.DAY_OF_YEAR, 1);
        // Calendar.add on DAY_OF_YEAR keeps local wall-clock time and rolls over year ends, so
        // across a daylight-saving change the window spans 23 or 25 hours instead of 24.
        long endTime = cal.getTimeInMillis();

        runDailyTasks(startTime, endTime);
    }

    /**
     * Shared by the daily alarm and resetAlarms. Every step gets the same window, and the steps
     * run in order; a failure in one step does not stop the later steps unless it throws.
     */
    private void runDailyTasks(long startTime, long endTime) {

        // set alarms that fall within the time window,
        // and update expired alarms to their next valid state

        handleDailyLocalNotifications(startTime, endTime);

        // Runs before handleDailyGeofences, so date_of_interest values advanced by
        // updateExpiredDoiStates are already written when the geofence query selects by
        // date_of_interest.
        handleDailyDoiUpdates(startTime, endTime);

        // Without fine-location permission the geofence step is skipped silently; every other step
        // still runs.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            handleDailyGeofences(startTime, endTime);
        }

        // Re-arms alarms for snoozed messages whose popDate falls after now and at or before the
        // window end.
        rescheduleSnoozedMessages(getApplicationContext(), endTime, AppGlobals.getSession().isConversationMode());

        // Touches the assets of cards due in the coming seven days that have hide_until set.
        hideUpcomingCards(getApplicationContext());

        // Handle alarms for calendar events
        handleDailyEventAlarms(startTime);

    }

    /**
     * Selects cards whose date_of_interest lies in a seven-day span and whose hide_until is 1. It
     * wraps each asset_id in a MailAttachment with asset type 3 and passes them all to the asset
     * manager in one updateAssets call.
     */
    private void hideUpcomingCards(Context applicationContext) {

        if (applicationContext != null) {
            Calendar endCal = Calendar.getInstance();

            Calendar startCal = Calendar.getInstance();
            startCal.setTime(new Date(System.currentTimeMillis()));

            // Both calendars come from the current time and go through Utils.resetToStartOfDay
            // before endCal moves seven days ahead. Start and end therefore share the same base,
            // and the span is seven calendar days, start inclusive and end exclusive.
            Utils.resetToStartOfDay(startCal);
            Utils.resetToStartOfDay(endCal);
            endCal.add(Calendar.DAY_OF_YEAR, 7);

            String cardInfoQuery = "SELECT date_of_interest, hide_until, asset_id" +
                    " FROM cards" +
                    " where date_of_interest< " + endCal.getTimeInMillis() +
                    " and date_of_interest>=" + startCal.getTimeInMillis() +
                    " and hide_until=1 ";

            Cursor cursor = applicationContext.getContentResolver().query(CardColumns.rawQueryUri,
                    null, cardInfoQuery, null, null);

            // Collects one attachment per matching row; duplicate asset ids produce duplicate
            // entries.
            ArrayList<MailAttachment> attachemnts = new ArrayList<>();

            if (cursor != null) {
                // Checking both the count and moveToFirst skips empty results without entering the
                // do-while loop, which would otherwise read a row that does not exist.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    do {
                        String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
                        MailAttachment attachment = new MailAttachment();
                        attachment.setAssetId(assetId);
                        attachment.setAssetType(3);
                        attachemnts.add(attachment);

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // No updateAssets call is made when no card matched.
            if (attachemnts.size() > 0) {
                AppGlobals.getSession().getAssetManager().updateAssets(attachemnts, false);
            }

        }
    }


    /**
     * Re-arms notification alarms for cards whose stored alarm window overlaps the daily window,
     * then advances the cards whose window ended before it.
     */
    private void handleDailyLocalNotifications(long startTime, long endTime) {

        Logger2.debug("AlarmService", "handleDailyAlarmForLocalNotifications");

        logMessage("handleDailyAlarmForLocalNotifications");

        // With a null resolver nothing is scheduled, and the expired-state pass is skipped as
        // well.
        ContentResolver cr = getContentResolver();

        if (cr != null) {

            // With a window from D 02:00 to D+1 02:00, a card alarm from D-1 23:00 to D 03:00 is
            // selected because it is still open at the start. One from D 01:00 to D 01:30 is left
            // to updateExpiredCardStates. A window ending exactly at startTime matches neither
            // query, and a zero end time never matches here.
            String cardInfoQuery = "SELECT card_type"
                    + ", alarm_period_start_time, alarm_period_end_time"
                    + ", alarm_state, gid"
                    + ", aid, asset_id, thread_id"

                    + " FROM cards where alarm_period_end_time > ?"
                    + " and alarm_period_start_time < " + endTime;

            // Windows that start before endTime and end after startTime: those starting in the
            // window and those already open at its start.
            Cursor cursor = cr.query(CardColumns.rawQueryUri, null, cardInfoQuery, new String[]{"" + startTime}, null);

            if (cursor != null) {

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    Utils.logIfEnabled("handleDailyAlarmForLocalNotifications, cursor count:" + cursor.getCount(), Log.VERBOSE);

                    do {
                        int cardType = cursor.getInt(cursor.getColumnIndex("card_type"));
                        long startTimeAlarm = cursor.getLong(cursor.getColumnIndex("alarm_period_start_time"));
                        long endTimeAlarm = cursor.getLong(cursor.getColumnIndex("alarm_period_end_time"));
                        int alarmState = cursor.getInt(cursor.getColumnIndex("alarm_state"));
                        int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                        int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                        String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
                        String cardThreadId = cursor.getString(cursor.getColumnIndex("thread_id"));

                        // Each row's stored window and state are passed as they are; this pass
                        // computes no new state.
                        AlarmUtils.setCardAlarmForLocalNotification(this, gid, aid, assetId, cardThreadId, cardType, startTimeAlarm, endTimeAlarm, alarmState);

                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // Check for expired cards
            updateExpiredCardStates(startTime);
        }

        logMessage("end handleDailyAlarmForLocalNotifications");

    }

    /**
     * Fires for one card, identified by gid, aid, thread id and card type from the bundle. It
     * shows the notification if every matching row is currently active and none is in an excluded
     * folder. It also stores the card's next alarm state and arms that alarm.
     */
    private void handleCardAlarm(Bundle bundle) {

        Logger2.debug("AlarmService", "handleCardAlarmForLocalNotification");

        // Names are matched exactly and case-sensitively against messages.folder_name.
        String[] folders = {"Drafts", "Deleted", "Sent", "Spam"};

        Context applicationContext = getApplicationContext();

        if (applicationContext != null) {

            // Read once, so every row is judged against the same instant.
            long nowMillis = System.currentTimeMillis();

            int gid = bundle.getInt("CardGID");
            int aid = bundle.getInt("CardAID");
            int cardType = bundle.getInt("CardType");
            String assetId = bundle.getString("CardAssetId");
            String cardThreadId = bundle.getString("CardThreadId");

            // Joins cards to messages on aid and gid, so one card can yield several rows, one per
            // matching message. The thread id goes through sqlEscapeString, and String.valueOf
            // turns a null id into the text "null".
            String cardInfoQuery = "SELECT cards.card_info, cards.alarm_period_start_time, cards.alarm_period_end_time" +
                    ", cards.alarm_state, messages.folder_name, messages.date, cards.asset_id, cards._id" +
                    " FROM cards, messages" +
                    " WHERE cards.aid = messages.aid AND cards.gid = messages.gid" +
                    " AND cards.aid=" + aid + " and cards.gid=" + gid
                    + " and cards.thread_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(cardThreadId))
                    + " and cards.card_type=" + cardType;

            Cursor cursor = applicationContext.getContentResolver().query(CardColumns.rawQueryUri,
                    null, cardInfoQuery, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    // shouldShow starts true. An inactive row or a message in an excluded folder
                    // sets it false, and for a flight card the card's own shouldShowCard result is
                    // assigned to it.
                    boolean shouldShow = true;
                    boolean rowUpdated = false;
                    // Keeps the geo trigger from the last active row that parsed, or null if none
                    // did.
                    CardNotification geoTriggerToSet = null;

                    // Stays (0, 0, 0) when no row is active or every parse fails, and that zero
                    // info is what setCardAlarmIfValid receives below.
                    CardAlarmInfo cardAlarmInfo = new CardAlarmInfo(0, 0, 0);

                    do {
                        String jsonStringCard = cursor.getString(cursor.getColumnIndex("card_info"));
                        if (!TextUtils.isEmpty(jsonStringCard)) {
                            long startTime = cursor.getLong(cursor.getColumnIndex("alarm_period_start_time"));
                            long endTime = cursor.getLong(cursor.getColumnIndex("alarm_period_end_time"));
                            int alarmState = cursor.getInt(cursor.getColumnIndex("alarm_state"));
                            String name = cursor.getString(cursor.getColumnIndex("folder_name"));
                            long date = cursor.getLong(cursor.getColumnIndex("date"));

                            // A row is active only with positive start and end times, a non-zero
                            // state and now inside [start, end]. With start 08:00, end 10:00 and
                            // state 2, a run at 09:00 is active, while a run at 10:01 is not and
                            // suppresses the notification.
                            if (startTime > 0 && endTime > 0 && alarmState != 0 && (startTime <= nowMillis) && (nowMillis <= endTime)) // valid start and end time and alarm state
                            {
                                try {
                                    JSONArray array = new JSONArray(jsonStringCard);

                                    // The message date is passed so the rebuilt card can use when
                                    // the mail arrived; -1 and the empty strings are fixed
                                    // arguments on every call in this file.
                                    CalendarItem cardObj = CardsFactory.createCardFromArray(array, -1, cardType, "", "", date);

                                    if (cardObj != null) {

                                        // Gives the window and state that follow alarmState; this
                                        // is what gets stored and scheduled, not the row's current
                                        // values.
                                        cardAlarmInfo = cardObj.createAlarm(alarmState);

                                        geoTriggerToSet = cardObj.getGeoTrigger(alarmState, applicationContext);

                                        if (cardType == 1 && cardObj instanceof FlightCard)
                                            shouldShow = ((FlightCard) cardObj).shouldShowCard();
                                    }

                                } catch (JSONException e) {
                                    Logger2.debug("AlarmService", " Exception parsing json array " + jsonStringCard);
                                    Utils.logException(new Exception("handleCardAlarmForLocalNotification: Exception parsing json array" + cardType + ", folderName:" + name));
                                }

                                // Runs even when parsing failed, so an excluded folder suppresses
                                // the notification either way.
                                for (String folder : folders) {
                                    if (name.equals(folder)) {
                                        shouldShow = false; // drafts, deleted etc should not show
                                    }
                                }

                                // The first active row writes its _id. Later active rows still
                                // recompute cardAlarmInfo, and the last computed value is the one
                                // scheduled by setCardAlarmIfValid.
                                if (!rowUpdated) {
                                    // update alarm info only once
                                    int id = cursor.getInt(cursor.getColumnIndex("_id"));

                                    ContentValues v = new ContentValues();

                                    v.put("alarm_period_start_time", cardAlarmInfo.getStartTime());
                                    v.put("alarm_period_end_time", cardAlarmInfo.getExpiryTime());
                                    v.put("alarm_state", cardAlarmInfo.getState());

                                    applicationContext.getContentResolver().update(CardColumns.contentUri, v, "_id=?", new String[]{"" + id});

                                    rowUpdated = true;
                                }

                            } else { // alarm is not active
                                shouldShow = false;
                            }
                        }
                    } while (cursor.moveToNext());

                    // The notification uses the bundle's identifiers, not the row's, together with
                    // the last geo trigger found.
                    if (shouldShow) {
                        Logger2.debug("AlarmService", "displaying notification after all checks");
                        // After this, the next alarm is armed whether or not a notification was
                        // shown.
                        LocalNotificationUtils.triggerNotification2(geoTriggerToSet, aid, gid, assetId, cardThreadId, cardType, applicationContext);
                    }

                    // Set next alarm
                    AlarmUtils.setCardAlarmIfValid(applicationContext, gid, aid, assetId, cardThreadId, cardType, cardAlarmInfo);

                }

                cursor.close();
            }

        }
    }

    /**
     * Runs the daily tasks from the current moment to the value given by
     * AlarmUtils.getTomorrowTwoAmMillis. Because the window starts now, card windows that ended
     * earlier today count as expired and are advanced.
     */
    private void resetAlarms() {

        Logger2.debug("AlarmService", "resetAlarms");

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));

        long startTime = cal.getTimeInMillis();

        long endTime = AlarmUtils.getTomorrowTwoAmMillis();

        // runDailyTasks already reschedules snoozes for this same endTime before the call below.
        runDailyTasks(startTime, endTime);

        rescheduleSnoozedMessages(getApplicationContext(), endTime, AppGlobals.getSession().isConversationMode());
    }


    /**
     * Selects every card whose non-zero alarm window ended before the given boundary and walks it
     * forward to its first state that is not wholly in the past. It queues a row update for each
     * card, arms the resulting alarm, then applies all updates in one batch.
     */
    private void updateExpiredCardStates(long alarmPeriodStartTime) {

        Logger2.debug("AlarmService", "updateExpiredCardStates alarmPeriodStartTime " + alarmPeriodStartTime);


        Context context = getApplicationContext();
        if (context != null) {

            String cardInfoQuery = "SELECT card_info"
                    + ", alarm_state, card_type"
                    + ", gid, aid"
                    + ", asset_id, thread_id"
                    + ", alarm_period_start_time"
                    + ", alarm_period_end_time"
                    + ", _id"

                    + " FROM cards where alarm_period_end_time < " + alarmPeriodStartTime
                    + " and alarm_period_end_time <> 0";

            // The `<> 0` filter keeps rows whose end time has been zeroed out of every later pass.
            Cursor cursor = context.getContentResolver().query(CardColumns.rawQueryUri, null, cardInfoQuery, null, null);

            if (cursor != null) {

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    // Updates are collected across the whole cursor and applied together after the
                    // loop; the alarms inside the loop are armed before the batch is written.
                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    do {
                        String jsonStringCard = cursor.getString(cursor.getColumnIndex("card_info"));
                        if (!TextUtils.isEmpty(jsonStringCard)) {

                            int alarmState = cursor.getInt(cursor.getColumnIndex("alarm_state"));
                            int cardType = cursor.getInt(cursor.getColumnIndex("card_type"));
                            int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                            int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                            String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
                            String cardThreadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                            long startTime = cursor.getLong(cursor.getColumnIndex("alarm_period_start_time"));
                            long endTime = cursor.getLong(cursor.getColumnIndex("alarm_period_end_time"));

                            CalendarItem cardObj = null;

                            try {
                                JSONArray array = new JSONArray(jsonStringCard);

                                cardObj = CardsFactory.createCardFromArray(array, -1, cardType, "", "", 0);

                            } catch (JSONException e) {
                                Logger2.debug("AlarmService", " Exception parsing json array " + jsonStringCard);
                                Utils.logException(new Exception("updateExpiredCardStates: Exception parsing json array" + cardType + ", assetId:" + assetId));
                            }

                            // If the JSON fails to parse, this zero info is what gets written.
                            // That clears the row from the expired query above, while the alarm
                            // call below still gets the row's original values.
                            CardAlarmInfo cardAlarmInfo = new CardAlarmInfo(0, 0, 0);

                            if (cardObj != null) {
                                // advance through states until one is not yet expired
                                do {
                                    // Keeps asking for the next state until the window reaches the
                                    // boundary, the state becomes 0, or a time is not positive.
                                    // For a boundary of D 02:00 and a state ending on D-2, a next
                                    // state ending on D-1 loops again, and one ending on D+1
                                    // stops. The loop relies on createAlarm eventually returning
                                    // such a state.
                                    cardAlarmInfo = cardObj.createAlarm(alarmState);

                                    startTime = cardAlarmInfo.getStartTime();
                                    endTime = cardAlarmInfo.getExpiryTime();
                                    alarmState = cardAlarmInfo.getState();

                                } while (startTime > 0 && endTime > 0 && endTime < alarmPeriodStartTime && alarmState != 0);
                            }

                            Logger2.debug("AlarmService", "updating table with next state info");
                            Logger2.debug("AlarmService", " " + startTime + ", " + endTime + ", " + alarmState);

                            // The row is updated by _id, so only this card row changes even if
                            // others share its gid or thread.
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));

                            ContentValues v = new ContentValues();

                            v.put("alarm_period_start_time", cardAlarmInfo.getStartTime());
                            v.put("alarm_period_end_time", cardAlarmInfo.getExpiryTime());
                            v.put("alarm_state", cardAlarmInfo.getState());

                            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CardColumns.contentUri);

                            b.withValues(v);
                            b.withSelection("_id=?", new String[]{"" + id});

                            operations.add(b.build());

                            // start next alarm
                            AlarmUtils.setCardAlarmIfValid(context, gid, aid, assetId, cardThreadId, cardType, new CardAlarmInfo(startTime, endTime, alarmState));
                        }
                    } while (cursor.moveToNext());

                    try {
                        if (operations != null && operations.size() > 0) {
                            // A failed batch is only logged, and alarms already armed in the loop
                            // stay armed.
                            context.getContentResolver().applyBatch(MailProviderContract.authority, operations);
                        }
                    } catch (Exception e) {
                        Utils.logException(e);
                    }

                }
                cursor.close();
            }
        }
    }

    /**
     * Arms one snooze alarm per aid and conversation (cid) in conversation mode, or per aid and
     * gid otherwise, for snoozed messages whose popDate is after now and at or before endTime.
     * Conversation mode also leaves out the listed system folders.
     */
    public static void rescheduleSnoozedMessages(Context ctx, long endTime, boolean isConversationMode) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));

        long startTime = cal.getTimeInMillis();

        if (ctx != null) {
            String query = "SELECT aid, lid, cid, gid, gid, folder_name, popDate FROM messages WHERE snoozed=1" +
                    (isConversationMode ? " AND folder_name NOT IN  ('Deleted', 'Spam', 'Sent', 'Draft', 'AllMail',  '/[Gmail]/Important' ) " : "")
                    + " AND popDate > " + startTime
                    + " AND popDate <=" + endTime
                    + " GROUP BY aid, " + (isConversationMode ? "cid" : "gid");

            // The whole SELECT is passed as the selection argument to the messages content URI.
            Cursor c = ctx.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);

            if (c != null) {
                if (c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        long popDate = c.getLong(c.getColumnIndex("popDate"));
                        int lid = c.getInt(c.getColumnIndex("lid"));
                        String cid = c.getString(c.getColumnIndex("cid"));
                        int aid = c.getInt(c.getColumnIndex("aid"));
                        String folderName = c.getString(c.getColumnIndex("folder_name"));

                        // Repeats the popDate lower bound from the query. With now at 15:00 and
                        // endTime at 02:00 next day, a popDate of 18:00 is armed and one of 14:00
                        // is never selected.
                        if (popDate > startTime) {
                            AlarmUtils.setSnoozeAlarm(ctx, aid, lid, cid, folderName, popDate, false);

                        }
                    }
                    while (c.moveToNext());
                }

                c.close();
            }
        }
    }

    /**
     * Arms a date-of-interest update alarm for each card whose non-zero expiry falls in
     * [startTime, endTime), skipping card types 11 and 12. It then advances the cards whose expiry
     * already passed.
     */
    private void handleDailyDoiUpdates(long startTime, long endTime) {


        Logger2.debug("AlarmService", "handleDailyAlarmToUpdateDOI");

        logMessage("handleDailyAlarmToUpdateDOI");

        Context context = getApplicationContext();

        if (context != null) {

            String cardInfoQuery = "SELECT card_type"
                    + ", date_of_interest_expiry_time, gid"
                    + ", aid, local_card_thread_id, asset_id"

                    + " FROM cards"
                    + " where date_of_interest_expiry_time <> 0 "
                    + " and date_of_interest_expiry_time < " + endTime
                    + " and date_of_interest_expiry_time >= " + startTime;

            Cursor cursor = context.getContentResolver().query(CardColumns.rawQueryUri, null, cardInfoQuery, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    Utils.logIfEnabled("handleDailyAlarmToUpdateDOI, cursor count:" + cursor.getCount(), Log.VERBOSE);

                    do {
                        int cardType = cursor.getInt(cursor.getColumnIndex("card_type"));

                        if (cardType != 11 && cardType != 12) {

                            long dateOfInterestTiming = cursor.getLong(cursor.getColumnIndex("date_of_interest_expiry_time"));
                            int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                            int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                            // This pass passes local_card_thread_id as the thread id, where the
                            // notification passes use thread_id.
                            String cardThreadId = cursor.getString(cursor.getColumnIndex("local_card_thread_id"));
                            String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));

                            AlarmUtils.setCardAlarmToUpdateDOI(context, gid, aid, assetId, cardThreadId, cardType, dateOfInterestTiming);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            // Check for expired cards and update and set with next state alarm info
            updateExpiredDoiStates(startTime);
        }

        logMessage("end handleDailyAlarmToUpdateDOI");

    }

    /**
     * Recomputes the date-of-interest range of every card whose non-zero expiry fell before the
     * boundary. It queues an update, or for type 1001 with no future start a delete, then arms the
     * next update alarm. Deleted cards' messages are reset afterwards by clearOrphanedCards.
     */
    private void updateExpiredDoiStates(long alarmPeriodStartTime) {

        Logger2.debug("AlarmService", "updateExpiredCardDOIStates alarmPeriodStartTime " + alarmPeriodStartTime);

        // Keyed by gid, so two deleted cards with the same gid but different aids keep only the
        // last aid.
        HashMap<Integer, Integer> cardsToClear = new HashMap<>();

        Context applicationContext = getApplicationContext();
        if (applicationContext != null) {

            String cardInfoQuery = "SELECT card_info"
                    + ", card_type, gid, aid, asset_id, local_card_thread_id"
                    + ", date_of_interest, date_of_interest_expiry_time"
                    + ", _id"

                    + " FROM cards"
                    + " where date_of_interest_expiry_time < " + alarmPeriodStartTime
                    + " and date_of_interest_expiry_time <> 0";

            Cursor cursor = applicationContext.getContentResolver().query(CardColumns.rawQueryUri, null, cardInfoQuery, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                    do {
                        // Each row has its own try, so one bad row is logged and the rest are
                        // still processed.
                        try {
                            String jsonStringCard = cursor.getString(cursor.getColumnIndex("card_info"));
                            if (!TextUtils.isEmpty(jsonStringCard)) {

                                int cardType = cursor.getInt(cursor.getColumnIndex("card_type"));

                                if (cardType != 11 && cardType != 12) {
                                    int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                                    int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                                    String cardAssetId = cursor.getString(cursor.getColumnIndex("asset_id"));
                                    String cardThreadId = cursor.getString(cursor.getColumnIndex("local_card_thread_id"));
                                    long previousDateOfInterest = cursor.getLong(cursor.getColumnIndex("date_of_interest"));

                                    Logger2.debug("AlarmService", "prev date of interest " + previousDateOfInterest + ", " + previousDateOfInterest +
                                            ", " + cursor.getLong(cursor.getColumnIndex("date_of_interest_expiry_time")));

                                    CalendarItem startCard = null;

                                    long cardReceivedTime = 0;

                                    try {
                                        JSONArray array = new JSONArray(jsonStringCard);

                                        // Type 1001 cards are scheduled from the date of their
                                        // message, looked up by gid and aid, instead of from the
                                        // stored date_of_interest.
                                        if (cardType == 1001) {
                                            cardReceivedTime = QueryHelper.getMessageDate(applicationContext, gid, aid);
                                        }
                                        startCard = CardsFactory.createCardFromArray(array, -1, cardType, "", "", cardReceivedTime);

                                    } catch (JSONException e) {
                                        Logger2.debug("AlarmService", " Exception parsing json array " + jsonStringCard);
                                        Utils.logException(new Exception("updateExpiredCardDOIStates: Exception parsing json array" + cardType + ", assetId:" + cardAssetId));
                                    }

                                    if (startCard != null) {

                                        // A type 1001 card whose mail arrived at T is rescheduled
                                        // from T, while any other card with a previous date of
                                        // interest P is rescheduled from P.
                                        long startTime = (cardType == 1001) ? cardReceivedTime : previousDateOfInterest;

                                        TimeRange range = startCard.createSchedule(startTime);

                                        Logger2.debug("AlarmService", "updating table with next date of interest info - " + range.getStart() + ", " + range.getEnd());

                                        int id = cursor.getInt(cursor.getColumnIndex("_id"));

                                        // Only type 1001 cards are ever deleted, and only when the
                                        // computed start is zero or negative.
                                        boolean toDeleteCard = (cardType == 1001 && range.getStart() <= 0);

                                        if (!toDeleteCard) {
                                            ContentValues v = new ContentValues();
                                            v.put("date_of_interest", range.getStart());
                                            v.put("date_of_interest_expiry_time", range.getEnd());

                                            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(CardColumns.contentUri);

                                            b.withValues(v);
                                            b.withSelection("_id=?", new String[]{"" + id});

                                            operations.add(b.build());
                                        } else {
                                            ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(CardColumns.contentUri);

                                            b.withSelection("_id=?", new String[]{"" + id});

                                            operations.add(b.build());

                                            // Recorded so that the messages of this gid/aid can
                                            // lose their card_type once no card rows remain for
                                            // them.
                                            cardsToClear.put(gid, aid);
                                        }

                                        // start next alarm
                                        AlarmUtils.setCardAlarmToUpdateDOIIfValid(applicationContext, gid, aid, cardAssetId, cardThreadId, cardType, range.getEnd());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    } while (cursor.moveToNext());

                    try {
                        if (operations != null && operations.size() > 0) {
                            // Applied before clearOrphanedCards runs, so the deleted rows are
                            // already gone when it counts the remaining cards.
                            applicationContext.getContentResolver().applyBatch(MailProviderContract.authority, operations);
                        }
                    } catch (Exception e) {
                        Utils.logException(e);
                    }
                }

                cursor.close();
            }
        }

        clearOrphanedCards(cardsToClear);
    }

    /**
     * Recomputes the date-of-interest range of one card named by the bundle, writes it, and arms
     * the next update alarm. Only the first matching row is used, and no row is deleted here
     * whatever the computed start.
     */
    private void handleCardDoiUpdate(Bundle bundle) {

        Logger2.debug("AlarmService", "handleCardAlarmToUpdateDOI");

        Context applicationContext = getApplicationContext();

        if (applicationContext != null) {

            int gid = bundle.getInt("CardGID");
            int aid = bundle.getInt("CardAID");
            String cardAssetId = bundle.getString("CardAssetId");
            // Defaults to empty, and an empty id leaves the local thread filter off the query.
            String cardLocalThreadId = bundle.getString("CardLocalThreadId", "");
            int cardType = bundle.getInt("CardType");

            // The asset id is escaped, and String.valueOf turns a missing id into the text "null".
            String cardInfoQuery = "SELECT card_info, date_of_interest, date_of_interest_expiry_time, _id FROM cards " +
                    "where aid=" + aid + " and gid=" + gid
                    + " and asset_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(cardAssetId))
                    + " and card_type=" + cardType;

            if (!TextUtils.isEmpty(cardLocalThreadId)) {
                cardInfoQuery += " and local_card_thread_id=" + DatabaseUtils.sqlEscapeString(cardLocalThreadId);
            }

            Cursor cursor = applicationContext.getContentResolver().query(CardColumns.rawQueryUri, null, cardInfoQuery, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    String jsonStringCard = cursor.getString(cursor.getColumnIndex("card_info"));
                    if (!TextUtils.isEmpty(jsonStringCard)) {

                        long dateOfInterestTiming = cursor.getLong(cursor.getColumnIndex("date_of_interest"));
                        long dateOfInterestExpiryTiming = cursor.getLong(cursor.getColumnIndex("date_of_interest_expiry_time"));

                        Logger2.debug("AlarmService", "Prev date of interest info " + dateOfInterestTiming + ", " + dateOfInterestExpiryTiming);

                        // A zero expiry leaves the row untouched, matching the `<> 0` filter of
                        // the daily queries.
                        if (dateOfInterestExpiryTiming != 0) {

                            CalendarItem startCard = null;

                            long cardReceivedTime = 0;

                            try {
                                JSONArray array = new JSONArray(jsonStringCard);

                                if (cardType == 1001) {
                                    cardReceivedTime = QueryHelper.getMessageDate(applicationContext, gid, aid);
                                }
                                startCard = CardsFactory.createCardFromArray(array, -1, cardType, "", "", cardReceivedTime);

                            } catch (JSONException e) {
                                Logger2.debug("AlarmService", " Exception parsing json array " + jsonStringCard);
                                Utils.logException(new Exception("handleCardAlarmToUpdateDOI: Exception parsing json array" + cardType + ", assetId:" + cardAssetId));
                            }

                            if (startCard != null) {

                                // The same start rule as the daily pass: message date for type
                                // 1001, otherwise the stored date_of_interest.
                                long startTime = (cardType == 1001) ? cardReceivedTime : dateOfInterestTiming;

                                TimeRange range = startCard.createSchedule(startTime);

                                Logger2.debug("AlarmService", "updating table with next date of interest info - " + range.getStart() + ", " + range.getEnd());

                                int id = cursor.getInt(cursor.getColumnIndex("_id"));

                                ContentValues v = new ContentValues();
                                v.put("date_of_interest", range.getStart());
                                v.put("date_of_interest_expiry_time", range.getEnd());

                                applicationContext.getContentResolver().update(CardColumns.contentUri, v, "_id=?", new String[]{"" + id});

                                // start next alarm
                                AlarmUtils.setCardAlarmToUpdateDOIIfValid(applicationContext, gid, aid, cardAssetId, cardLocalThreadId, cardType, range.getEnd());
                            }
                        }
                    }
                }

                cursor.close();
            }
        }
    }

    /**
     * Looks at flight cards (card_type 1) whose date of interest falls in the window, one row per
     * thread_id. It starts LocationService for the first one whose card version changed and whose
     * geofence expires inside the window.
     */
    private void handleDailyGeofences(long startTime, long endTime) {

        Logger2.debug("AlarmService", "handleDailyAlarmToSetGeoFences");

        logMessage("handleDailyAlarmToSetGeoFences");

        Context context = getApplicationContext();

        if (context != null) {

            // Query to select flight card info, one per thread
            String cardInfoQuery = "SELECT card_info"
                    + ", card_type, gid"
                    + ", aid, asset_id"
                    + ", thread_id, prev_geo_fence_state"
                    + ", _id"

                    + " FROM cards"
                    + " where date_of_interest >= " + startTime
                    + " and date_of_interest < " + endTime
                    + " and card_type=1"
                    + " GROUP BY thread_id";

            Cursor cursor = context.getContentResolver().query(CardColumns.rawQueryUri, null, cardInfoQuery, null, null);

            if (cursor != null) {

                // The list created here is discarded straight away.
                new ArrayList<>();

                if (cursor.getCount() > 0 && cursor.moveToFirst()) {

                    do {
                        int cardType = cursor.getInt(cursor.getColumnIndex("card_type"));

                        if (cardType != 11 && cardType != 12) {
                            int gid = cursor.getInt(cursor.getColumnIndex("gid"));
                            int aid = cursor.getInt(cursor.getColumnIndex("aid"));
                            String cardThreadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                            String jsonStringCard = cursor.getString(cursor.getColumnIndex("card_info"));
                            int prevGeoFenceState = cursor.getInt(cursor.getColumnIndex("prev_geo_fence_state"));

                            CalendarItem startCard = null;

                            try {
                                JSONArray array = new JSONArray(jsonStringCard);

                                startCard = CardsFactory.createCardFromArray(array, -1, cardType, "", "", 0);

                            } catch (JSONException e) {
                                Logger2.debug("AlarmService", " Exception parsing json array " + jsonStringCard);
                                Utils.logException(new Exception("handleDailyAlarmToSetGeoFences: Exception parsing json array" + cardType + ", cardThreadId:" + cardThreadId));
                            }

                            // Nothing in this class writes prev_geo_fence_state, so a card whose
                            // version differs from it is considered on every daily pass.
                            if (startCard != null && startCard.getVersion() != prevGeoFenceState) {
                                // non updated cards shouldn't set geofence

                                GeoFenceRegion region = startCard.getGeofence(aid, gid, cardThreadId);

                                boolean shouldSet = false;
                                if (region != null) {
                                    // With a window from D 02:00 to D+1 02:00, a region expiring
                                    // at D 20:00 is set, while one expiring at D+1 03:00 waits for
                                    // a later pass.
                                    if (region.getExpiration() >= startTime && region.getExpiration() < endTime) {
                                        shouldSet = true;
                                    }
                                }

                                if (shouldSet) {
                                    Logger2.debug("AlarmService", "starting geofence service");

                                    Context applicationContext = context.getApplicationContext();
                                    Intent geoService = new Intent(applicationContext, LocationService.class);
                                    geoService.setAction("com.garrobex.mobile.altomail.SET_GEO_FENCE_LIST");

                                    // The region goes to the service as a bundle under
                                    // "geoFence_cardInfo", with the action telling it to set the
                                    // list.
                                    geoService.putExtra("geoFence_cardInfo", region.toBundle());

                                    applicationContext.startService(geoService);

                                    // Leaves the loop, so at most one geofence is sent per pass
                                    // even if more threads qualify.
                                    break;
                                }
                            }

                        }
                    } while (cursor.moveToNext());

                }

                cursor.close();
            }

        }

        logMessage("end handleDailyAlarmToSetGeoFences");

    }


    /**
     * Loads the event for this reminder, by recurrence id when one is present or by event id
     * otherwise. It shows a notification unless the status is 6 or 2, then sets the event's alarms
     * again.
     */
    private void handleCalendarAlarm(Bundle bundle) {
        Context context = getApplicationContext();
        if (context != null) {
            int aid = bundle.getInt("eventAid");
            String calId = bundle.getString("calId");
            String eventId = bundle.getString("eventId");
            String rid = null;
            if (bundle.containsKey("eventRId")) {
                rid = bundle.getString("eventRId");
            }

            CalendarEvent event = null;
            if (!TextUtils.isEmpty(rid)) {
                // calId is parsed as an Integer here, so a missing or non-numeric value throws
                // NumberFormatException out of the handler.
                event = CalendarEventStore.getEventByRid(new Integer(calId), eventId, rid, getContentResolver());
            } else {
                event = CalendarEventStore.getEventByEventId(new Integer(calId), eventId, getContentResolver());
            }

            // If the event is no longer found, nothing is shown and no further alarm is set for
            // it.
            if (event != null) {
                if (event.getStatus() != 6 && event.getStatus() != 2) {
                    LocalNotificationUtils.showCalendarNotification(context, aid, calId, eventId);
                }
                // The event's reminders share one alarm: its next one is set now, whatever the
                // status, as a sync sets them.
                AlarmUtils.setCalendarAlarms(context, event);
            }
        }
    }

    /**
     * Starts a full sync through the session when one exists.
     */
    private void handlePeriodicSync() {
        Logger2.debug("AlarmService", "handlePeriodicSyncTriggeredByWidget");

        DataModel dataModel = AppGlobals.getSession();
        if (dataModel != null) {
            dataModel.performSync();
        }
    }

    /**
     * Formats startTime for the log only; the calendar manager schedules from the window start,
     * which resetAlarms sets to now.
     */
    private void handleDailyEventAlarms(long startTime) {
        String dateString = DateTimeUtils.getAgendaFormat().format(startTime);
        String dateTimeAndSting = DateTimeUtils.formatDateAndTime(startTime);
        Logger2.debug("AlarmService", "Handle daily alarms for events " + dateString + " on " + dateTimeAndSting);

        AppGlobals.getSession().getCalendarManager().scheduleAlarmsFrom(startTime);
    }


    /**
     * For each gid/aid pair whose card was deleted, it resets card_type to 0 on the matching
     * messages, but only if the cards table has no row left for that pair. All resets go in one
     * batch.
     */
    private void clearOrphanedCards(HashMap<Integer, Integer> cardsToClear) {

        Context context = getApplicationContext();

        // Reset card_type of messages for the passed gid and aid
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        if (cardsToClear != null && cardsToClear.size() > 0 && context != null) {

            for (Map.Entry<Integer, Integer> gidAidEntry : cardsToClear.entrySet()) {

                int gid = gidAidEntry.getKey();
                int aid = gidAidEntry.getValue();

                String cardInfoQuery = "SELECT _id FROM cards where gid = " + gid + " AND aid = " + aid;

                // Runs one query per pair, after the deletes from updateExpiredDoiStates have been
                // applied.
                Cursor cursor = context.getContentResolver().query(CardColumns.rawQueryUri, null, cardInfoQuery, null, null);

                // only when no card data is left for the aid, gid pair
                if (cursor == null || cursor.getCount() <= 0) {
                    // A null cursor counts the same as no remaining cards, so the messages are
                    // reset in that case too.
                    ContentValues values = new ContentValues();
                    values.put("card_type", 0);

                    ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(MessageColumns.contentUri);

                    b.withValues(values);
                    b.withSelection("aid=? AND gid=? ", new String[]{"" + aid, "" + gid});

                    operations.add(b.build());

                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            try {
                if (operations != null && operations.size() > 0) {
                    // A failed batch is only logged, and the card_type values stay as they were.
                    context.getContentResolver().applyBatch(MailProviderContract.authority, operations);
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
    }

}
