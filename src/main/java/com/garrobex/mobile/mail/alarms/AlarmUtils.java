/*
 * Schedules and cancels AlarmManager alarms that broadcast to AlarmReceiver: a repeating 2 am
 * daily alarm, a one-off reset five minutes out, card-period alarms, snooze alarms,
 * date-of-interest updates and calendar reminders. Each alarm carries its details in a Bundle
 * extra keyed by the constants below. The PendingIntent request code decides whether a new alarm
 * adds to or replaces an existing one. Card-style alarms draw rolling codes from counters kept in
 * MailPreferences, while snooze and calendar alarms hash their identifiers, so rescheduling the
 * same item replaces its earlier alarm. scanExistingAssetsToSetAlarms copies alarm periods from
 * stored card JSON into the card rows, then requests the reset alarm.
 */
package com.garrobex.mobile.mail.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAlarm;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class AlarmUtils {

    /**
     * AlarmReceiver matches these actions ignoring case. Because the action takes part in intent
     * matching, alarms with different actions never replace one another, even when their request
     * codes coincide.
     */
    public static final String ACTION_CARD_ALARM = "com.garrobex.mobile.altomail.CARD_ALARM";
    public static final String ACTION_SNOOZE_CARD_ALARM = "com.garrobex.mobile.altomail.SNOOZE_ALARM";
    public static final String ACTION_UPDATE_CARD_DOI_ALARM = "com.garrobex.mobile.altomail.UPDATE_CARD_DOI_ALARM";
    public static final String ACTION_CARDS_DAILY_ALARM = "com.garrobex.mobile.altomail.DAILY_ALARM";
    public static final String ACTION_RESET_ALARMS = "com.garrobex.mobile.altomail.RESET_ALARMS";
    public static final String ACTION_CALENDAR_ALARM = "com.garrobex.mobile.altomail.CALENDAR_ALARM";

    /**
     * Keys for card alarm extras; the whole bundle travels under CARD_INFO.
     */
    public static final String CARD_INFO = "CardInfo";
    public static final String CARD_LOCAL_THREAD_ID = "CardLocalThreadId";
    public static final String CARD_THREAD_ID = "CardThreadId";
    public static final String CARD_GID = "CardGID";
    public static final String CARD_AID = "CardAID";
    public static final String CARD_ASSET_ID = "CardAssetId";
    public static final String CARD_TYPE = "CardType";
    public static final String CARD_ALARM_START_TIME = "CardAlarmStartTime";
    public static final String CARD_ALARM_STATE = "CardAlarmState";
    public static final String CARD_ALARM_EXPIRY_TIME = "CardAlarmExpiryTime";

    /**
     * Keys for calendar alarm extras, sent under EVENT_INFO; CARD_ALARM_START_TIME is reused there
     * for the trigger time.
     */
    public static final String EVENT_INFO = "eventInfo";
    public static final String EVENT_AID = "eventAid";
    public static final String EVENT_ID = "eventId";
    public static final String EVENT_R_ID = "eventRId";
    public static final String CAL_ID = "calId";

    static void logMessage(String message) {
        Logger2.debug(message);
    }

    /**
     * Uses request code 1 and flags 0, so a repeat call replaces the earlier schedule instead of
     * adding one. The first trigger is today's 2 am; after 2 am that time is already past, so
     * AlarmManager fires it at once and then repeats daily.
     */
    public static void setCardsDailyAlarm(Context context)
    {

        Logger2.debug("AlarmUtils", "setCardsDailyAlarm");
        if(context == null)
            return;

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_CARDS_DAILY_ALARM);
        long time = getTodayTwoAmMillis();
        PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, 0);
        try {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_DAY, sender);
        }catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Whether the daily cards alarm is pending: the PendingIntent setCardsDailyAlarm sets, looked
     * up without creating it. Alarms are gone after a reboot or a force stop.
     */
    public static boolean isCardsDailyAlarmSet(Context context)
    {
        // Must match setCardsDailyAlarm in component, action and request code, because
        // PendingIntent lookup compares these and ignores extras.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_CARDS_DAILY_ALARM);
        return PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Uses fixed request code 2, so each call replaces the pending reset and pushes it to five
     * minutes after the latest call.
     */
    public static void resetAlarms(Context context)
    {
        Logger2.debug("AlarmUtils", "resetAlarms");
        if (context == null)
            return;
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_RESET_ALARMS);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, 5);
        int resetAlarmRequestCode = 2;
        PendingIntent sender = PendingIntent.getBroadcast(context, resetAlarmRequestCode, intent, 0);
        setAlarmSafely(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
    }

    /**
     * Schedules only inside the alarm period with a nonzero state: both times positive and start
     * <= now < expiry. Example: a start one hour ago and an expiry in one hour give an alarm at
     * start, which is already past, so it fires as soon as it is set. A start in the future is
     * skipped here.
     */
    public static void setCardAlarmIfValid(Context context, int cardGID, int cardAid,String cardAssetId, String localThreadId, int cardType, CardAlarmInfo cardAlarmInfo){

        if(cardAlarmInfo == null)
            return;
        long startTime = cardAlarmInfo.getStartTime();
        long expiryTime = cardAlarmInfo.getExpiryTime();
        int state = cardAlarmInfo.getState();
        Logger2.debug("AlarmUtils", "setCardAlarmIfValid gid - "+cardGID+", assetId - "+cardAssetId+", type - "+cardType+", start - "+startTime+", expiry time - "+expiryTime+", state - "+state);
        final long currentTime = System.currentTimeMillis();
        // only set an alarm while inside the alarm period
        if(state == 0
                || startTime <= 0 || expiryTime <= 0 || startTime > currentTime || currentTime >= expiryTime){
            return;
        }

        setCardAlarmForLocalNotification(context,cardGID,cardAid, cardAssetId,localThreadId,cardType,startTime,expiryTime,state);

    }


    public static void setCardAlarmForLocalNotification(Context context, int cardGID,int cardAid, String cardAssetId, String localThreadId, int cardType, long start, long expiry, int state) {
        Logger2.debug("AlarmUtils","setCardAlarmForLocalNotification gid - " + cardGID + ", " +
                                                                "assetId - " + cardAssetId + ", " +
                                                                "type - " + cardType + ", " +
                                                                "start - " + start + ", " +
                                                                "expiry - " + expiry + ", " +
                                                                "state - " + state);


        // Returns -1 when preferences are unavailable, and then nothing is scheduled. Otherwise it
        // returns a code in 3..1000, so concurrent card alarms get distinct PendingIntents.
        int requestCode = nextCardRequestCode(context);


        if(requestCode > 0){
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ACTION_CARD_ALARM);

            Bundle cardInfo = new Bundle();
            cardInfo.putString(CARD_THREAD_ID, localThreadId);
            cardInfo.putInt(CARD_GID, cardGID);
            cardInfo.putInt(CARD_AID, cardAid);
            cardInfo.putString(CARD_ASSET_ID, cardAssetId);
            cardInfo.putInt(CARD_TYPE, cardType);
            cardInfo.putLong(CARD_ALARM_START_TIME, start);
            cardInfo.putLong(CARD_ALARM_EXPIRY_TIME, expiry);
            cardInfo.putInt(CARD_ALARM_STATE, state);
            intent.putExtra(CARD_INFO, cardInfo);

            // Fires at the period start; the bundle records the whole period and state for the
            // receiving side.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

            setAlarmSafely(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);

        }



    }

    /**
     * With isSnoozedOnToday, a snooze more than 24 hours ahead is not scheduled; the cutoff is now
     * plus one day, not a calendar boundary. Example: called Monday 10:00, Tuesday 09:00 is set
     * and Tuesday 11:00 is skipped.
     */
    public static void setSnoozeAlarm(Context context, int aid, int lid, String cid, String folder_name, long timeInMillis, boolean isSnoozedOnToday) {
        if (isSnoozedOnToday) {
            Calendar tomorrowCal = Calendar.getInstance();
            tomorrowCal.setTime(new Date(System.currentTimeMillis()));
            tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
            if(timeInMillis > tomorrowCal.getTimeInMillis())
                return;
        }

        // Here the counter value only confirms that preferences are available. The PendingIntent
        // is keyed by makeCardRequestCode, so snoozing the same aid, lid and cid again with
        // FLAG_UPDATE_CURRENT replaces the pending snooze and its extras.
        int requestCode = nextCardRequestCode(context);
        if(requestCode> 0){
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ACTION_SNOOZE_CARD_ALARM);

            Bundle cardInfo = new Bundle();

            cardInfo.putInt(CARD_AID, aid);
            cardInfo.putInt("lid", lid);
            cardInfo.putString("cid", cid);
            cardInfo.putLong(CARD_ALARM_START_TIME, timeInMillis);
            cardInfo.putString("folder_name", folder_name);

            intent.putExtra(CARD_INFO, cardInfo);

            PendingIntent sender = PendingIntent.getBroadcast(context, makeCardRequestCode(aid, lid, cid), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            setAlarmSafely(alarmManager, AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        }
    }

    /**
     * Joins the three values with dashes and offsets the string's hashCode by 1000, so equal
     * inputs always give the same code. The result can be any int, because hashCode spans the
     * whole range and the addition wraps on overflow. It may therefore coincide with a counter
     * code or with another item's code.
     */
    private static int makeCardRequestCode(int gid, int aid, String assetId){
        String request = gid + "-" + aid + "-" + assetId;
        int code = request.hashCode();
        return 1000 + code;
    }
    /**
     * Uses the same scheme keyed only by calendar id and event uid, so every occurrence and alarm
     * of one event shares a code.
     */
    private static int makeEventRequestCode(String calId, String event){
        String request = calId + "-" + event;
        int code = request.hashCode();
        return 1000 + code;
    }

    /**
     * Advances a counter kept in preferences; the stored default is 2, so the first code is 3, and
     * it wraps from 1000 back to 3. This keeps codes 1 and 2 free for the daily and reset alarms.
     * Example: a stored 1000 gives 1001, which is over the limit, so 3 is returned and stored.
     * Class-level synchronization stops concurrent callers in this process from reading the same
     * value.
     */
    private static synchronized int nextCardRequestCode(Context context){
        int requestCode = -1;
        MailPreferences prefs = AppGlobals.getSession().getPreferences(context);
        if(prefs != null){
            requestCode = prefs.getInt("pref_card_alarm_request_code", 2) + 1;
            if(requestCode > 1000)
            {
                requestCode = 3;
            }

            prefs.putInt("pref_card_alarm_request_code", requestCode);
        }
        return requestCode;
    }

    /**
     * Runs a separate deal-card counter over 1003..1300, defaulting to 1002 and wrapping to 1003.
     * It never overlaps the 3..1000 card range or codes 1 and 2.
     */
    private static synchronized int nextDealCardRequestCode(Context context){
        int dealRequestCode = -1;
        MailPreferences prefs = AppGlobals.getSession().getPreferences(context);
        if(prefs != null){
            dealRequestCode = prefs.getInt("pref_deal_card_alarm_request_code", 1002) + 1;
            if(dealRequestCode > 1300)
            {
                dealRequestCode = 1003;
            }

            prefs.putInt("pref_deal_card_alarm_request_code", dealRequestCode);
        }

        return dealRequestCode;
    }




    /**
     * Rows whose JSON is empty, fails to parse, yields no card or yields state 0 are left
     * unchanged. Updates run as one batch. Any exception, including one from the batch, is logged
     * and ends the scan, and the cursor is closed either way.
     */
    public static void scanExistingAssetsToSetAlarms(Context context){
        Logger2.debug("AlarmUtils", "scanExistingAssetsToSetAlarmsInfo");
        logMessage("scanExistingAssetsToSetAlarmsInfo");
        if(context == null) {
            logMessage("end scanExistingAssetsToSetAlarmsInfo");
            return;
        }

        String cardCommandString = "SELECT card_info, card_type, _id FROM cards where valid=1";

        Cursor cardsCursor = context.getContentResolver().query(MailProviderContract.CardColumns.rawQueryUri, null, cardCommandString, null, null);
        try{
            // The count check makes moveToFirst safe; an empty or missing cursor skips straight to
            // the final log.
            if(cardsCursor != null && !cardsCursor.isClosed() && cardsCursor.getCount() > 0){
                cardsCursor.moveToFirst();

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                do{

                    // Defaults to state 0, so a row with no usable JSON is treated as having no
                    // alarm.
                    CardAlarmInfo cardAlarmInfo = new CardAlarmInfo(0,0,0);
                    String info = cardsCursor.getString(cardsCursor.getColumnIndex("card_info"));
                    int cardType = cardsCursor.getInt(cardsCursor.getColumnIndex("card_type"));

                    if(!TextUtils.isEmpty(info)){
                        try {
                            JSONArray infoArray = new JSONArray(info);
                            CalendarItem card = CardsFactory.createCardFromArray(infoArray, -1, cardType, "", "", 0);
                            if(card != null){
                                cardAlarmInfo = card.defaultAlarm();
                            }

                        }catch (JSONException e){
                            Logger2.error("AlarmUtils"," Exception parsing json array "+info);
                            Utils.logException(new Exception("scanExistingAssetsToSetAlarmsInfo: Exception parsing json array" + cardType));
                        }
                    }

                    //no alarm for asset. move on
                    if(cardAlarmInfo.getState() == 0){
                        // In a do-while, continue jumps to the moveToNext condition, so the loop
                        // still advances past this row.
                        continue;
                    }
                    else{
                        Logger2.debug("AlarmUtils", "Updating existing cards....");
                        int id = cardsCursor.getInt(cardsCursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("alarm_period_start_time", cardAlarmInfo.getStartTime());
                        values.put("alarm_period_end_time", cardAlarmInfo.getExpiryTime());
                        values.put("alarm_state", cardAlarmInfo.getState());
                        ContentProviderOperation.Builder uBuilder = ContentProviderOperation.newUpdate(MailProviderContract.CardColumns.contentUri);
                        uBuilder.withValues(values);
                        uBuilder.withSelection("_id=?", new String[] { id+"" });
                        ops.add(uBuilder.build());

                    }


                }while(cardsCursor.moveToNext());

                // The reset alarm is only requested when at least one card received alarm values.
                if(ops != null && ops.size() > 0){

                    //update cards with the alarmInfo
                    context.getContentResolver().applyBatch(MailProviderContract.authority, ops);

                    //schedule an alarm reset in five minutes
                    resetAlarms(context);
                }


            }
        }catch (Exception ex){
            Utils.logException(ex);
        }finally {
            if(cardsCursor != null)
                cardsCursor.close();
        }
        logMessage("end scanExistingAssetsToSetAlarmsInfo");
    }

    public static void setCardAlarmToUpdateDOI(Context context, int cardGID,int cardAid, String cardAssetId, String localThreadId, int cardType, long startTime){
        Logger2.debug("AlarmUtils","setCardAlarmToUpdateDOI gid - " + cardGID + ", assetId - " + cardAssetId + ", type - " + cardType + ", startTime - " + startTime);

        // Card type 1001 draws from the deal counter and any other type from the general counter.
        // With FLAG_UPDATE_CURRENT, a code reused after wraparound replaces the pending alarm's
        // extras with these.
        int requestCode = 0;
        if(1001 == cardType){
            // deal cards use their own request code range
            requestCode = nextDealCardRequestCode(context);
        }
        else
            requestCode = nextCardRequestCode(context);

        if(requestCode > 0) {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ACTION_UPDATE_CARD_DOI_ALARM);

            Bundle cardInfo = new Bundle();
            cardInfo.putInt(CARD_GID, cardGID);
            cardInfo.putInt(CARD_AID, cardAid);
            cardInfo.putString(CARD_ASSET_ID, cardAssetId);
            // The thread id goes under CARD_LOCAL_THREAD_ID here, whereas
            // setCardAlarmForLocalNotification uses CARD_THREAD_ID, so readers must pick the key
            // by action.
            cardInfo.putString(CARD_LOCAL_THREAD_ID, localThreadId);
            cardInfo.putInt(CARD_TYPE, cardType);

            intent.putExtra(CARD_INFO, cardInfo);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            setAlarmSafely(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Schedules only when now <= expiry < tomorrow 2 am. Example: called Monday 15:00, an expiry
     * at Monday 23:00 is scheduled, one at Tuesday 03:00 is not, and one already past is dropped.
     */
    public static void setCardAlarmToUpdateDOIIfValid(Context context,int cardGID, int cardAid, String cardAssetId, String localThreadId, int cardType, long dateOfInterestExpiryTime){
        Logger2.debug("AlarmUtils","setCardAlarmToUpdateDOIIfValid gid - " + cardGID + ", assetId - " + cardAssetId + ", type - " + cardType + ", dateOfInterestExpiryTime - " + dateOfInterestExpiryTime);
        final long currentTime = System.currentTimeMillis();

        long ms_2am = getTomorrowTwoAmMillis();

        if(dateOfInterestExpiryTime > 0 && dateOfInterestExpiryTime >= currentTime && dateOfInterestExpiryTime < ms_2am)
        {
            setCardAlarmToUpdateDOI(context, cardGID, cardAid, cardAssetId, localThreadId, cardType, dateOfInterestExpiryTime);
        }

    }

    /**
     * Seconds and milliseconds keep the current clock's values, so calling at 14:30:15.250 gives
     * tomorrow 02:00:15.250.
     */
    public static long getTomorrowTwoAmMillis(){
        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.setTime(new Date(System.currentTimeMillis()));
        tomorrowCal.add(Calendar.DAY_OF_YEAR, 1); // get start time of tomorrow 2am
        tomorrowCal.set(Calendar.HOUR_OF_DAY, 2);
        tomorrowCal.set(Calendar.MINUTE,0);

        return tomorrowCal.getTimeInMillis();

    }

    /**
     * Keeps the current seconds and milliseconds; after 2 am the result lies in the past.
     */
    public static long getTodayTwoAmMillis(){
        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(System.currentTimeMillis());
        todayCal.set(Calendar.HOUR_OF_DAY, 2);
        todayCal.set(Calendar.MINUTE, 0);

        return todayCal.getTimeInMillis();

    }

    /**
     * A failure to schedule is logged to Crashlytics rather than thrown; the caller is not told
     * and nothing retries. Since API 19, set() treats the time as inexact.
     */
    private static void setAlarmSafely(AlarmManager manager, int type, long milliseconds, PendingIntent operation)
    {
        try
        {
            manager.set(type, milliseconds, operation);
        }
        catch (Exception e)
        {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Loads the event's alarms through the content resolver, then schedules each one in list
     * order; a null list schedules nothing.
     */
    public static void setCalendarAlarms(Context context, CalendarEvent event) {
        if (context == null || event == null)
            return;

        event.loadAlarms(context.getContentResolver());

        if (event.getAlarms() != null)
        {
            for (CalendarEventAlarm alarm : event.getAlarms())
            {
                setCalendarEventAlarm(context, event, alarm);
            }
        }
    }

    /**
     * Rebuilds the PendingIntent with the same component, action and event request code as
     * setCalendarEventAlarm. Matching ignores extras, so the bundle contents do not affect which
     * alarm is cancelled. Without FLAG_NO_CREATE, getBroadcast returns a PendingIntent even when
     * none exists, so cancel always has one to pass.
     */
    public static void cancelCalendarAlarm(Context context, CalendarEvent event) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService
                (Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_CALENDAR_ALARM);

        Bundle eventInfo = new Bundle();

        eventInfo.putInt(EVENT_AID, event.getAccountId());
        eventInfo.putString(CAL_ID, event.getCalendarId()+"");
        eventInfo.putString(EVENT_ID, event.getUid());
        if (!TextUtils.isEmpty(event.getRecurrenceId()))
            eventInfo.putString(EVENT_R_ID, event.getRecurrenceId());

        intent.putExtra(EVENT_INFO, eventInfo);

        PendingIntent sender = PendingIntent.getBroadcast(context,
                makeEventRequestCode(event.getCalendarIdString(),event.getUid()),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

       alarmManager.cancel(sender);
    }


    /**
     * Only alarms triggering between now and 24 hours from now are scheduled. Example: at Monday
     * 10:00, a 09:00 alarm is skipped, Monday 18:00 is set, and Tuesday 11:00 is skipped.
     */
    private static void setCalendarEventAlarm(Context context, CalendarEvent event, CalendarEventAlarm alarm) {
        long triggerTime = alarm.getTriggerTime();
        if (triggerTime < System.currentTimeMillis())
            return;

        Calendar tomorrowCal = Calendar.getInstance();
        tomorrowCal.setTime(new Date(System.currentTimeMillis()));
        tomorrowCal.add(Calendar.DAY_OF_YEAR, 1);
        if (triggerTime > tomorrowCal.getTimeInMillis())
            return;

        // The counter value only gates scheduling on preferences being available; the
        // PendingIntent is keyed by makeEventRequestCode below.
        int requestCode = nextCardRequestCode(context);
        if (requestCode > 0)
        {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction(ACTION_CALENDAR_ALARM);

            Bundle eventInfo = new Bundle();

            eventInfo.putInt(EVENT_AID, event.getAccountId());
            eventInfo.putString(CAL_ID, event.getCalendarId()+"");
            eventInfo.putString(EVENT_ID, event.getUid());
            // Unlike cancelCalendarAlarm, this stores the recurrence id even when it is empty or
            // null.
            eventInfo.putString(EVENT_R_ID, event.getRecurrenceId());
            eventInfo.putLong(CARD_ALARM_START_TIME, triggerTime);

            intent.putExtra(EVENT_INFO, eventInfo);

            // All alarms of one event share this code, and set() replaces the alarm for an equal
            // PendingIntent. So the last alarm in the loop is the one left scheduled: the earliest,
            // as loadAlarms lists them latest first. AlarmService sets the next one when it goes off.
            PendingIntent sender = PendingIntent.getBroadcast(context,
                    makeEventRequestCode(event.getCalendarIdString(),event.getUid()),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            setAlarmSafely(alarmManager, AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }

    }


}
