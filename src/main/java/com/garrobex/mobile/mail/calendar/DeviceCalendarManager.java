/*
 * Mirrors the device calendar provider into the app's own mail provider tables, and writes user
 * edits back to the device provider. syncCalendars copies the visible device calendars and prunes
 * ones that disappeared. loadEvents and syncCalendarEvents read provider instances in a time
 * window and turn each row into an EventHolder. splitEventByDay, addRecurringInstances or
 * addEventOperations then expand each holder into one ContentProviderOperation batch of event,
 * alarm and participant inserts. Every calendar lookup goes through the CalendarRecord list held
 * by the shared AltoCalendarManager, so calendars should be loaded before events for cal_id
 * mapping to succeed. writeEvent, deleteDeviceEvent and removeDeviceEvent change the device
 * provider first and then the app store.
 */
package com.garrobex.mobile.mail.calendar;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.Reloadable;
import com.garrobex.mobile.mail.event.ImageEvent;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAlarm;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAttendee;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.io.CalendarEventsHandler;
import com.garrobex.mobile.mailcore.io.CalendarsHandler;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Reloadable so that a generic refresh request reloads device events through
 * refreshEvents.
 */
public class DeviceCalendarManager implements Reloadable {

    /**
     * Supplies the content resolver, permission checks and string resources, and is captured by
     * the AsyncTasks started below.
     */
    private Context context;

    /**
     * Shared calendar list used for id lookup, visibility and access checks, plus date formats,
     * end-time computation, status mapping and alarm dispatch.
     */
    private AltoCalendarManager calendarStore;

    public DeviceCalendarManager(Context ctx, AltoCalendarManager manager) {
        context = ctx;
        calendarStore = manager;
    }

    /**
     * Syncs only when the store holds no calendars or force is set; otherwise it returns without
     * ever calling the listener. runNow runs the provider queries on the caller's thread, while
     * the other branch runs them on an AsyncTask.
     */
    public void refreshCalendars(boolean force, final AltoCalendarManager.CompletionListener listener, boolean runNow) {
        if (calendarStore.getCalendars().size() <= 0 || force) {
            if (runNow) {
                syncCalendars(listener);
            } else {
                new AsyncTask<Void, Void, Void>() {

                    protected Void doInBackground(Void... params) {
                        syncCalendars(listener);

                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Synchronized on this instance so overlapping refreshes cannot interleave their upserts and
     * deletes. Without WRITE_CALENDAR nothing is read or written and the listener is never called.
     */
    synchronized void syncCalendars(final AltoCalendarManager.CompletionListener listener) {

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            AppGlobals.getSession().getPreferences(context).setCalendarPermission(true);
            // using data from local device
            String calendarSelect = "visible = 1";

            // Comma-joined device _ids of every visible calendar, for example "3,5,9", later
            // placed in a NOT IN clause to prune stale rows.
            String calendarIds = "";

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            Cursor calCursor = null;
            try {
                // The handler gets an account with id 0, matching the 0 passed first to each
                // CalendarRecord built in the loop.
                Account account = new Account();
                account.setAccountId(0);
                CalendarsHandler handler = new CalendarsHandler(account);

                // Only calendars with visible = 1 are read, in ascending _ID order, so the id list
                // grows in that order.
                calCursor = context.getContentResolver().query(Calendars.CONTENT_URI, CALENDAR_PROJECTION, calendarSelect, null, Calendars._ID + " ASC");

                if (calCursor != null && calCursor.getCount() > 0 && calCursor.moveToFirst()) {
                    int index = 0;
                    do {
                        int calId = calCursor.getInt(calCursor.getColumnIndex(Calendars._ID));
                        // A comma goes before every id except the first, so three calendars 3, 5,
                        // 9 give "3,5,9".
                        if (index > 0) {
                            calendarIds += ",";
                        }
                        calendarIds += calId;
                        ++index;
                        String name = calCursor.getString(calCursor.getColumnIndex(Calendars.NAME));
                        String displayName = calCursor.getString(calCursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));

                        // prefer the calendar name over the display name when it is set
                        if (!TextUtils.isEmpty(name)) displayName = name;

                        String accountName = calCursor.getString(calCursor.getColumnIndex(Calendars.ACCOUNT_NAME));
                        int accessLevel = calCursor.getInt(calCursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL));
                        int color = calCursor.getInt(calCursor.getColumnIndex(Calendars.CALENDAR_COLOR));
                        String reminders = calCursor.getString(calCursor.getColumnIndex(Calendars.ALLOWED_REMINDERS));
                        CalendarRecord calRef = new CalendarRecord(0, calId, displayName, accountName, color, accessLevel, reminders);
                        // Access levels above CAL_ACCESS_READ, such as contributor, editor or
                        // owner, let events be scheduled on this calendar.
                        if (accessLevel > Calendars.CAL_ACCESS_READ) {
                            calRef.setScheduling(true);
                        }
                        // The upsert is only queued into the batch; nothing is written until
                        // applyBatch runs after the cursor is closed.
                        handler.upsertCalendar(context.getContentResolver(), batch, calRef);
                    } while (calCursor.moveToNext());
                } else {
                    calendarIds = "";
                }

                String calendarKey = "";

                // delete calendars that don't exist
                if (calendarIds.length() > 0) {
                    calendarKey = "cal_id NOT IN (" + calendarIds + ")";
                    calendarKey += " AND type = " + CalendarType.DEVICE;

                    // Delete all calendars that don't exist on the device
                    context.getContentResolver().delete(MailProviderContract.CalendarColumns.contentUri, calendarKey, null);

                    // clean events that don't have a calendar
                    String eventKey = "cal_id NOT IN (select _id FROM calendars)";
                    // Detached events are kept even after their calendar row is gone.
                    eventKey += " AND type !=" + CalendarType.DETACHED;

                    context.getContentResolver().delete(MailProviderContract.EventColumns.contentUri, eventKey, null);
                }
            } catch (SecurityException ex) {
                // Query failures are only logged; any upserts queued before the failure are still
                // applied below.
                Utils.logException(new Exception("CalendarUtils::Calendars::SecurityException" + ex));
            } catch (SQLException ex) {
                Utils.logException(new Exception("CalendarUtils::Calendars::SQLException" + ex));
            } finally {
                if (calCursor != null) {
                    calCursor.close();
                }
            }

            // A batch failure is rethrown as an unchecked exception, so the reload, the listener
            // and the manager notification below do not run.
            if (batch.size() > 0) {
                try {
                    context.getContentResolver().applyBatch(MailProviderContract.authority, batch);
                } catch (RemoteException ex) {
                    throw new RuntimeException("Problem applying batch operation", ex);
                } catch (OperationApplicationException ex) {
                    throw new RuntimeException("Problem applying batch operation", ex);
                }
            }

            // Reloads first so the listener and the notification see the calendars just upserted.
            calendarStore.reloadCalendars();

            if (listener != null) {
                listener.onFinished();
            }

            // The session's calendar manager is told about device calendars only when at least one
            // calendar is loaded.
            if (calendarStore.getCalendars().size() > 0) {
                AppGlobals.getSession().getCalendarManager().onDeviceCalendarsLoaded();
            }
        }
    }

    /**
     * Refresh requests reload events without posting a sync afterwards.
     */
    @Override
    public void onRefreshRequested() {
        refreshEvents();
    }

    public void refreshEvents() {
        loadEvents(false);
    }

    /**
     * Rebuilds every device-type event row from the provider for a window from the start of today
     * to two weeks ahead. runSyncWhenFinished asks the store to post a sync event once rows have
     * been written.
     */
    public void loadEvents(final boolean runSyncWhenFinished) {
        // With no active account nothing happens, not even the delete.
        final Account account = AppGlobals.getSession().getActiveAccount(true);

        if (account != null) {
            // delete device events only
            String deleteKey = "type = " + CalendarType.DEVICE;
            // This delete runs on the calling thread before the background reload starts, so
            // device events are briefly absent from the app tables. It covers every calendar,
            // including ones not reloaded below.
            context.getContentResolver().delete(MailProviderContract.EventColumns.contentUri, deleteKey, null);

            String calendarKey = "";

            // Only visible records contribute; their calendar ids are joined unquoted, for example
            // "1,4", for the IN clause.
            for (CalendarRecord record : calendarStore.getCalendars()) {
                if (record.isVisible()) {
                    if (calendarKey.length() > 0) {
                        calendarKey += ",";
                    }
                    calendarKey += record.getCalendarId();
                }
            }

            // When no calendar is visible, the events stay deleted and no alarms are sent.
            if (!TextUtils.isEmpty(calendarKey)) {
                final String key = calendarKey;

                new AsyncTask<Void, Void, Void>() {

                    protected Void doInBackground(Void... params) {

                        Cursor calCursor = null;
                        try {
                            String calendarSelect = "visible=1 AND calendar_id IN(" + key + ")";
                            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
                            // The Instances URI takes begin and end milliseconds as path segments
                            // and returns one row per occurrence that overlaps that range.
                            ContentUris.appendId(builder, getWindowStart());
                            ContentUris.appendId(builder, getWindowEnd());

                            calCursor = context.getContentResolver().query(builder.build(), EVENT_PROJECTION, calendarSelect, null, CalendarContract.Instances.BEGIN + " ASC");

                            ArrayList<ContentProviderOperation> batch = new ArrayList<>();

                            // Used as a set of event ids. Because the instances query returns a
                            // row per occurrence, the first row of a recurring event expands all
                            // its occurrences, and later rows of the same event are skipped.
                            HashMap<String, Object> recuringEventIds = new HashMap<String, Object>();

                            if (calCursor != null && calCursor.moveToFirst()) {
                                do {

                                    EventHolder holder = null;
                                    try {
                                        // Each row is built inside its own try, so one failing row
                                        // is logged and the loop continues with the next.
                                        holder = new EventHolder(calCursor, context);
                                        boolean done = false;
                                        final String instanceSort = CalendarContract.Instances.BEGIN + " ASC";
                                        // The multi-day check comes before the recurring check, so
                                        // recurring events spanning more than one day are split
                                        // per cursor row and never deduplicated.
                                        if (holder.multiDay) {
                                            done = splitEventByDay(context, holder, batch);
                                        } else if (holder.recurring) {
                                            String eventIdStr = String.valueOf(holder.eventId);

                                            if (!recuringEventIds.containsKey(eventIdStr)) {
                                                recuringEventIds.put(eventIdStr, null);
                                                done = addRecurringInstances(context, builder, instanceSort, holder, batch);
                                            }
                                        } else {
                                            addEventOperations(batch, holder);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Logger2.warn("AltoCalendarManager-Device", "Exception when creating EventHolder " + ex.toString());
                                        Utils.logException(new Exception("DeviceCalendarManager::EventHolder::Exception" + ex));
                                    }
                                } while (calCursor.moveToNext());
                            }

                            //update database
                            if (batch.isEmpty() == false) {
                                try {
                                    context.getContentResolver().applyBatch(MailProviderContract.authority, batch);
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                    Utils.logException(new Exception("CalendarUtils::Events::RemoteException" + ex));
                                } catch (OperationApplicationException ex) {
                                    ex.printStackTrace();
                                    Utils.logException(new Exception("CalendarUtils::Events::OperationApplicationException" + ex));
                                }

                                //send sync
                                if (runSyncWhenFinished) {
                                    calendarStore.postCalendarSyncEvent();
                                }
                            }
                        } catch (SecurityException ex) {
                            Utils.logException(new Exception("CalendarUtils::Events::SecurityException" + ex));
                        } catch (SQLException ex) {
                            Utils.logException(new Exception("CalendarUtils::Events::SQLException" + ex));
                        } finally {
                            if (calCursor != null) {
                                calCursor.close();
                            }
                        }

                        // Alarms are sent for every stored calendar, visible or not, after the
                        // event reload, whether or not it succeeded.
                        if (account != null) {
                            for (CalendarRecord record : calendarStore.getCalendars()) {
                                calendarStore.sendAlarmsForCalendar(account, record.getCalendarId());
                            }
                        }

                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Splits a holder into one row per local day. For example, Mon 22:00 to Wed 03:00 gives Mon
     * 22:00–Tue 00:00 (not all day), Tue 00:00–Wed 00:00 (all day because it lasts exactly
     * DAY_IN_MILLIS), and Wed 00:00–03:00. Each slice keeps the full span in globalStart and
     * globalEnd.
     */
    private boolean splitEventByDay(Context context, EventHolder holder, ArrayList<ContentProviderOperation> operationList) {
        long globalStart = holder.startMillis;
        long globalEnd = holder.endMillis;
        SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.date_format_collapsed_message_this_month), AppGlobals.getLocale());

        // timeRange shows the whole span in the resource date format, for every slice.
        holder.timeRange = formatter.format(holder.startMillis) + " - " + formatter.format(holder.endMillis);

        boolean done = false;

        long currentEventStartMillis = holder.startMillis;
        long currentEventEndMillis = holder.endMillis;
        // The original all-day flag is saved because holder.allDay is overwritten on every slice.
        boolean originalAllDay = holder.allDay;

        do {
            // Each slice ends at the next day start in the default time zone, or at the overall
            // end when that comes first.
            long theNextDay = DateTimeUtils.startOfNextDayInZone(currentEventStartMillis, TimeZone.getDefault().getID());

            if (theNextDay >= globalEnd) {
                currentEventEndMillis = globalEnd;
                done = true;
            } else {
                currentEventEndMillis = theNextDay;
            }

            long duration = currentEventEndMillis - currentEventStartMillis;

            // The same holder is mutated for each slice. addEventOperations builds fresh
            // ContentValues every call, so rows already queued keep their own slice values.
            holder.multiDay = true;
            holder.startMillis = currentEventStartMillis;
            holder.endMillis = currentEventEndMillis;
            holder.globalStart = globalStart;
            holder.globalEnd = globalEnd;

            // a whole-day slice counts as all day
            boolean isAllDay = (duration == DateUtils.DAY_IN_MILLIS || originalAllDay) ? true : false;
            if (isAllDay) {
                holder.allDay = true;
            } else {
                holder.allDay = false;
            }

            addEventOperations(operationList, holder);

            if (!done) {
                currentEventStartMillis = theNextDay;
            }
        } while (!done);
        return true;
    }

    /**
     * Expands one recurring event into a row per occurrence in the same window, reusing the
     * caller's Instances builder filtered by event id. Returns true only when at least one
     * operation was added; nothing is added when no occurrence falls in the window or there is no
     * active account.
     */
    private boolean addRecurringInstances(Context context, Uri.Builder builder, String sortBy, EventHolder holder, ArrayList<ContentProviderOperation> operationList) {
        // Baseline batch size, so the return value reflects only the rows this call added.
        int counter = operationList.size();

        //using data from local device
        Cursor recCursor = null;
        try {
            String recurringSelection = CalendarContract.Instances.EVENT_ID + "=" + holder.eventId;
            recCursor = context.getContentResolver().query(builder.build(), INSTANCE_PROJECTION, recurringSelection, null, sortBy);

            if (recCursor != null && recCursor.moveToFirst()) {
                int index = 0;
                do {
                    long start = recCursor.getLong(recCursor.getColumnIndex(CalendarContract.Instances.BEGIN));
                    long end = recCursor.getLong(recCursor.getColumnIndex(CalendarContract.Instances.END));
                    // Reminders are fetched per occurrence using that occurrence's start, so past
                    // occurrences get none.
                    holder.startText = calendarStore.getDateFormat(holder.allDay).format(start);
                    holder.startMillis = start;
                    holder.reminders = getReminders(context, holder.eventId, start);

                    // The end is passed through the store's computeEndTime together with the
                    // holder's recurrence before being formatted and stored.
                    end = calendarStore.computeEndTime(start, end, holder.recurrence);

                    holder.endText = calendarStore.getDateFormat(holder.allDay).format(end);
                    holder.endMillis = end;
                    // Occurrences are numbered 0, 1, 2… in ascending begin order, and that index
                    // becomes the row's recurrence id.
                    holder.recurrenceId = "" + index++;

                    addEventOperations(operationList, holder);
                } while (recCursor.moveToNext());
            }
        } finally {
            if (recCursor != null) {
                recCursor.close();
            }
        }

        return (operationList.size() > counter);
    }

    /**
     * Per-row snapshot of one provider instance. It is an inner class because it uses the outer
     * calendar list, attendee and reminder queries. Its fields are overwritten again when
     * splitting or expanding occurrences.
     */
    class EventHolder {
        public String calendarId;
        public String title;
        public String description;
        public boolean allDay;
        public String location;
        public long startMillis;
        public long endMillis;
        public int status;
        public String timeZone;
        public String startText;
        public String endText;
        public long eventId;
        public String rrule;
        public String recurrence;
        public String recurrenceId;
        public int color;
        public boolean recurring;
        public boolean multiDay;
        public String timeRange;
        /**
         * Days between the (all-day normalized) start and end; values above 1 mark the event as
         * multi-day.
         */
        public long durationDays;
        /**
         * Stays false unless the organizer's email matches the owner of a writable calendar.
         */
        public boolean editable = false;
        /**
         * True when the provider marks the event as busy.
         */
        public boolean available;
        public boolean isOwner;
        /**
         * Full span of a split or recurring event, stored as start_date_global and
         * end_date_global; left at 0 otherwise.
         */
        public long globalStart;
        public long globalEnd;

        public List<CalendarEventAlarm> reminders = null;
        public JSONArray attendees;
        public JSONObject organizer;
        public int accountId = 0;

        /**
         * Each construction also queries attendees and reminders, so the work done grows with the
         * number of instance rows.
         */
        public EventHolder(Cursor calCursor, Context context) {
            calendarId = calCursor.getString(calCursor.getColumnIndex(Instances.CALENDAR_ID));
            String tempTitle = calCursor.getString(calCursor.getColumnIndex(Instances.TITLE));
            // Double quotes in the title get a backslash, so He said "hi" becomes He said \"hi\".
            if (tempTitle != null && tempTitle.contains("\"")) {
                tempTitle = tempTitle.replace("\"", "\\\"");
            }
            title = tempTitle;
            description = calCursor.getString(calCursor.getColumnIndex(Instances.DESCRIPTION));
            status = calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Events.STATUS));
            timeZone = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));
            // DTSTART and DTEND are the event's own values, not the occurrence's BEGIN and END, so
            // every occurrence row of a series starts with the same times.
            long start = calCursor.getLong(calCursor.getColumnIndex(CalendarContract.Events.DTSTART));
            long end = calCursor.getLong(calCursor.getColumnIndex(CalendarContract.Events.DTEND));

            String tempLocation = calCursor.getString(calCursor.getColumnIndex(Instances.EVENT_LOCATION));
            if (TextUtils.isEmpty(tempLocation) == false) {
                if (tempLocation.contains("\"")) {
                    tempLocation = tempLocation.replace("\"", "\\\"");
                }
                if (tempLocation.contains("\\")) {
                    tempLocation = tempLocation.replace("\\", "");
                }
            }
            location = tempLocation;
            allDay = calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1;
            eventId = calCursor.getLong(calCursor.getColumnIndex(Instances.EVENT_ID));
            rrule = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Events.RRULE));
            recurring = (!TextUtils.isEmpty(rrule)) ? true : false;

            // For recurring events the globals hold the series DTSTART and DTEND; when DTEND is
            // not positive, both stay 0.
            if (recurring) {
                globalStart = start;
                if (end > 0) {
                    globalEnd = end;
                } else {
                    globalStart = 0;
                }
            }

            color = calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR));
            int hasAttendeeData = calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Events.HAS_ATTENDEE_DATA));

            String organizerEmail = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Events.ORGANIZER));
            // The organizer email becomes attendee JSON and decides whether the event is editable.
            organizer = calendarStore.createAttendeeJson(organizerEmail);
            if (organizer != null) {
                editable = isOrganizer(new CalendarEventAttendee(accountId, organizer, true), calendarId);
            }
            boolean hasAttendees = (hasAttendeeData > 0) ? true : false;

            durationDays = 0;

            // All-day times are moved to UTC day starts and the time zone is cleared, so the
            // stored tz is null for such events.
            if (allDay) {
                start = DateTimeUtils.startOfDayUtc(start);
                end = DateTimeUtils.startOfDayUtc(end);
                timeZone = null;
            }

            // An event whose daysBetween result is exactly 1 is still treated as a single day.
            durationDays = DateTimeUtils.daysBetween(start, end);
            multiDay = (durationDays > 1) ? true : false;

            // When attendee rows exist, the status read from the event is replaced by the
            // organizer row's normalized self status; a null pair keeps the event status.
            if (hasAttendees) {
                //using data from local device
                Pair<JSONArray, Integer> pair = getAttendees(context, eventId);
                if (pair != null) {
                    this.attendees = pair.first;
                    this.status = pair.second;
                }
            }

            int cursor_availabilitty = calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Events.AVAILABILITY));
            available = (cursor_availabilitty == CalendarContract.Events.AVAILABILITY_BUSY) ? true : false;
            int cursor_accessLevel = calCursor.getInt(calCursor.getColumnIndex(CalendarContract.Events.ACCESS_LEVEL));
            CalendarRecord ownerCalendar = findCalendarByName(calendarId);
            // Owner means the event's calendar is in the store with at least CAL_ACCESS_OWNER
            // access.
            isOwner = (ownerCalendar != null && ownerCalendar.getAccess() >= Calendars.CAL_ACCESS_OWNER) ? true : false;

            //using data from local device
            reminders = getReminders(context, eventId, start);

            startText = calendarStore.getDateFormat(allDay).format(start);
            startMillis = start;

            // endMillis goes through computeEndTime with the holder's recurrence, while endText
            // formats the unadjusted end.
            endMillis = calendarStore.computeEndTime(start, end, recurrence);
            endText = calendarStore.getDateFormat(allDay).format(end);
        }
    }

    /**
     * The window begins at startOfDay of the current time, so events earlier today are still
     * loaded.
     */
    private long getWindowStart() {
        return DateTimeUtils.startOfDay(System.currentTimeMillis());
    }

    private long getWindowEnd() {
        // The product is computed in int arithmetic as 1,209,600,000 ms, within int range, then
        // widened when added to the long time. The end is relative to now, not to a day boundary.
        return System.currentTimeMillis() + (14 * 24 * 60 * 60 * 1000); // 2 weeks
    }

    /**
     * Queues one event insert followed by its alarm and participant inserts. Nothing is queued
     * when there is no active account.
     */
    private void addEventOperations(ArrayList<ContentProviderOperation> operationList, EventHolder eventHolder) {
        Account account = AppGlobals.getSession().getActiveAccount(true);
        if (account != null) {
            int backrefIndex;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MailProviderContract.EventColumns.contentUri);
            ContentValues values = new ContentValues();

            values.put("aid", eventHolder.accountId);

            // The device calendar id is mapped to the app's database id, giving -1 when the
            // calendar is not in the store.
            int calRealId = findCalendarId(eventHolder.calendarId);
            values.put("cal_id", calRealId);
            values.put("type", CalendarType.DEVICE);
            values.put("event_id", eventHolder.eventId);
            values.put("name", eventHolder.title);
            values.put("description", eventHolder.description);
            values.put("color", eventHolder.color);
            values.put("start_date", eventHolder.startMillis);
            values.put("end_date", eventHolder.endMillis);
            values.put("all_day", eventHolder.allDay);
            values.put("multi_day", eventHolder.multiDay ? 1 : 0);
            values.put("rrule", eventHolder.rrule);
            values.put("status", eventHolder.status);
            values.put("edit", eventHolder.editable);
            values.put("tz", eventHolder.timeZone);
            values.put("avail", (eventHolder.available) ? 1 : 0);
            values.put("modify_date", (eventHolder.isOwner) ? 1 : 0); // store isOwner here
            values.put("location_name", eventHolder.location);
            values.put("rid", eventHolder.recurrenceId);

            String participants = (eventHolder.attendees != null) ? eventHolder.attendees.toString() : null;
            values.put("participants", participants);

            // The global span columns are set on the builder directly; withValues adds the other
            // columns, and no key is repeated.
            builder.withValue("start_date_global", eventHolder.globalStart);
            builder.withValue("end_date_global", eventHolder.globalEnd);

            builder.withValues(values);
            operationList.add(builder.build());
            // Position of the event insert in the batch, used as the back-reference target for its
            // children.
            backrefIndex = operationList.size() - 1;

            if (eventHolder.reminders != null) {
                for (CalendarEventAlarm alarm : eventHolder.reminders) {
                    builder = ContentProviderOperation.newInsert(MailProviderContract.AlarmColumns.contentUri);
                    // At apply time the provider fills event_id with the id taken from the event
                    // insert's result URI. That is why these rows must follow the event insert in
                    // the same batch.
                    builder.withValueBackReference("event_id", backrefIndex);
                    builder.withValue("aid", eventHolder.accountId);
                    builder.withValue("alarm_id", alarm.getIdentifier());
                    builder.withValue("action", alarm.getAction());
                    builder.withValue("trigger_value", alarm.getTriggerValue());
                    builder.withValue("trigger_type", alarm.getTriggerRelated());
                    builder.withValue("description", alarm.getDescription());
                    builder.withValue("start_time", alarm.getTriggerTime());
                    operationList.add(builder.build());
                }
            }

            if (eventHolder.attendees != null) {
                try {
                    // A JSONException stops the remaining attendees of this event only; the event
                    // row and its alarms are kept.
                    for (int i = 0; i < eventHolder.attendees.length(); i++) {
                        JSONObject item = eventHolder.attendees.getJSONObject(i);
                        if (item != null) {
                            CalendarEventAttendee attendee = new CalendarEventAttendee(eventHolder.accountId, item, true);
                            builder = ContentProviderOperation.newInsert(MailProviderContract.ParticipantColumns.contentUri);
                            builder.withValueBackReference("event_id", backrefIndex);
                            builder.withValue("aid", attendee.getAccountId());
                            builder.withValue("email", attendee.getEmail());
                            builder.withValue("name", attendee.getCommonName());
                            builder.withValue("status", attendee.getStatus());
                            builder.withValue("role", attendee.getRole());
                            builder.withValue("type", attendee.getCuType());
                            operationList.add(builder.build());
                        }
                    }
                } catch (JSONException ex) {
                    Logger2.error("AltoCalendarManager-Device", "Exception parsing participangs " + eventHolder.attendees);
                }
            }
        }
    }

    /**
     * Deletes rows of one calendar database id that start at or after startTime and end before
     * endTime. With a window of 0–100, an event from 90 to 110 is kept.
     */
    private void deleteCalendarEvents(int calRefId, long startTime, long endTime) {
        String[] args = new String[]{"" + calRefId, "" + startTime, "" + endTime};
        context.getContentResolver().delete(MailProviderContract.EventColumns.contentUri, "cal_id=? AND start_date >= ? AND end_date< ?", args);
    }

    /**
     * Reloads one calendar for an explicit window and records the window state in the same batch.
     * The old rows are deleted immediately, before any new row is read. Unlike loadEvents there is
     * no per-row catch, so anything other than SecurityException or SQLException thrown by a row
     * leaves the method with nothing applied.
     */
    public void syncCalendarEvents(CalendarRecord calRecord, long startTime, long endTime, boolean contentChanged) {
        deleteCalendarEvents(calRecord.getDatabaseId(), startTime, endTime);

        Account account = new Account();
        account.setAccountId(0);

        CalendarEventsHandler handler = new CalendarEventsHandler(account, calRecord.getCalendarId(), startTime, endTime, contentChanged, false, true, false);

        Cursor calCursor = null;
        try {
            // Here the single calendar id is quoted inside the IN clause.
            String calendarSelect = "visible=1 AND calendar_id IN('" + calRecord.getCalendarId() + "')";
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, startTime);
            ContentUris.appendId(builder, endTime);

            calCursor = context.getContentResolver().query(builder.build(), EVENT_PROJECTION, calendarSelect, null, CalendarContract.Instances.BEGIN + " ASC");

            ArrayList<ContentProviderOperation> batch = new ArrayList<>();

            HashMap<String, Object> recuringEventIds = new HashMap<String, Object>();

            if (calCursor != null && calCursor.moveToFirst()) {
                do {
                    EventHolder holder = new EventHolder(calCursor, context);
                    boolean done = false;
                    final String instanceSort = CalendarContract.Instances.BEGIN + " ASC";
                    if (holder.multiDay) {
                        done = splitEventByDay(context, holder, batch);
                    } else if (holder.recurring) {
                        String eventIdStr = String.valueOf(holder.eventId);

                        if (!recuringEventIds.containsKey(eventIdStr)) {
                            recuringEventIds.put(eventIdStr, null);
                            done = addRecurringInstances(context, builder, instanceSort, holder, batch);
                        }
                    } else {
                        addEventOperations(batch, holder);
                    }
                } while (calCursor.moveToNext());
            }

            // Folder state for this calendar, window start and content-changed flag is appended to
            // the batch, so it is written together with the events.
            CalendarEventsHandler.saveFolderState(context.getContentResolver(), batch, calRecord.getCalendarId(), account.getAccountId(), startTime, null, contentChanged);

            //update database
            if (!batch.isEmpty()) {
                try {
                    context.getContentResolver().applyBatch(MailProviderContract.authority, batch);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                    Utils.logException(new Exception("CalendarUtils::Events::RemoteException" + ex));
                } catch (OperationApplicationException ex) {
                    ex.printStackTrace();
                    Utils.logException(new Exception("CalendarUtils::Events::OperationApplicationException" + ex));
                }
            }

        } catch (SecurityException ex) {
            Utils.logException(new Exception("CalendarUtils::Events::SecurityException" + ex));
        } catch (SQLException ex) {
            Utils.logException(new Exception("CalendarUtils::Events::SQLException" + ex));
        } finally {
            if (calCursor != null) {
                calCursor.close();
            }
        }
    }

    /**
     * Linear scan of the store by calendar id string, returning the database id or -1 when no
     * record matches.
     */
    public int findCalendarId(String calendarId) {
        for (CalendarRecord record : calendarStore.getCalendars()) {
            if (record.getCalendarId().equals(calendarId)) {
                return record.getDatabaseId();
            }
        }
        return -1;
    }

    /**
     * Same scan as findCalendarId, but returns the whole record, or null when absent.
     */
    public CalendarRecord findCalendarByName(String calendarId) {
        for (CalendarRecord record : calendarStore.getCalendars()) {
            if (record.getCalendarId().equals(calendarId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Used by addRecurringInstances, which reads only BEGIN and END from it.
     */
    public static final String[] INSTANCE_PROJECTION = new String[]{Instances.EVENT_ID, Instances.BEGIN, Instances.END, Instances.CALENDAR_ID, Instances.TITLE, Instances.DESCRIPTION,
            Instances.DTSTART, Instances.DTEND, Instances.EVENT_LOCATION, Instances.ALL_DAY, Instances.RRULE, Instances.DURATION, Instances.STATUS};

    /**
     * Columns are read by name through getColumnIndex, so their order is free, but every column
     * EventHolder reads must be listed here; a missing one makes getColumnIndex return -1.
     */
    private static final String[] EVENT_PROJECTION = new String[]{Instances.CALENDAR_ID, Instances.TITLE,
            Instances.DESCRIPTION, Instances.DTSTART, Instances.DTEND,
            Instances.EVENT_LOCATION, Instances.ALL_DAY, Instances.EVENT_ID,
            Instances.RRULE, Instances.CALENDAR_COLOR, Instances.DURATION,
            Instances.HAS_ATTENDEE_DATA, Instances.STATUS, Instances.ORGANIZER, Instances.EVENT_TIMEZONE, Instances.AVAILABILITY, Instances.ACCESS_LEVEL,};

    public static final String[] ATTENDEE_PROJECTION = new String[]{Attendees.EVENT_ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_RELATIONSHIP,
            Attendees.SELF_ATTENDEE_STATUS,};

    public static final String[] CALENDAR_PROJECTION = new String[]{Calendars._ID, Calendars.NAME, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_TYPE,
            Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CALENDAR_COLOR, Calendars.ALLOWED_REMINDERS,};

    /**
     * Builds attendee JSON for one event. The status in the pair is the organizer row's self
     * status, or 0 when no organizer row exists. Returns null without WRITE_CALENDAR or when the
     * event has no attendee rows.
     */
    public Pair<JSONArray, Integer> getAttendees(Context context, long eventId) {
        Cursor attendeeCursor = null;
        String attendeeSelection = Attendees.EVENT_ID + "=" + eventId;
        JSONArray attendees = null;
        int status = 0;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            try {
                attendeeCursor = context.getContentResolver().query(Attendees.CONTENT_URI, ATTENDEE_PROJECTION, attendeeSelection, null, null);
                if (attendeeCursor != null && attendeeCursor.moveToFirst()) {
                    attendees = new JSONArray();

                    do {
                        String name = attendeeCursor.getString(attendeeCursor.getColumnIndex(Attendees.ATTENDEE_NAME));
                        String email = attendeeCursor.getString(attendeeCursor.getColumnIndex(Attendees.ATTENDEE_EMAIL));
                        int attendeeStatus = attendeeCursor.getInt(attendeeCursor.getColumnIndex(Attendees.ATTENDEE_STATUS));
                        int relationship = attendeeCursor.getInt(attendeeCursor.getColumnIndex(Attendees.ATTENDEE_RELATIONSHIP));

                        JSONObject attendee = new JSONObject();
                        try {
                            // Keys follow the attendee JSON used by createAttendeeJson and
                            // CalendarEventAttendee: x-email, CN, PARTSTAT and, for the organizer,
                            // ROLE.
                            attendee.put("x-email", email);
                            attendee.put("CN", name);
                            attendee.put("PARTSTAT", calendarStore.statusToString(attendeeStatus));
                            if (relationship == Attendees.RELATIONSHIP_ORGANIZER) {
                                attendee.put("ROLE", CalendarType.ROLE_ORGANIZER);
                                // If several rows claim the organizer relationship, the last one
                                // sets the status.
                                status = attendeeCursor.getInt(attendeeCursor.getColumnIndex(Attendees.SELF_ATTENDEE_STATUS));
                                status = calendarStore.normalizeStatus(status);
                            }
                            attendees.put(attendee);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } while (attendeeCursor.moveToNext());

                    return new Pair<>(attendees, status);
                }
            } finally {

                if (attendeeCursor != null) {
                    attendeeCursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Returns the event's reminders as alarms timed from startTime, or null when the start has
     * passed, the permission is missing or no supported reminder exists.
     */
    public List<CalendarEventAlarm> getReminders(Context context, long eventId, long startTime) {
        List<CalendarEventAlarm> list = null;
        if (startTime >= System.currentTimeMillis()) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                String remSelection = Reminders.EVENT_ID + "=" + eventId;
                // A null projection fetches every reminder column, and METHOD and MINUTES are then
                // read by name.
                Cursor reminderCursor = context.getContentResolver().query(Reminders.CONTENT_URI, null, remSelection, null, null);
                try {
                    if (reminderCursor != null && reminderCursor.moveToFirst()) {
                        int index = 0;
                        do {
                            int method = reminderCursor.getInt(reminderCursor.getColumnIndex(Reminders.METHOD));
                            int minutes = reminderCursor.getInt(reminderCursor.getColumnIndex(Reminders.MINUTES));
                            CalendarEventAlarm alarm = new CalendarEventAlarm();
                            // Minutes before the start become the trigger time: start 10:00 with
                            // 15 minutes gives 09:45.
                            alarm.setTriggerTime(startTime - minutes * 60 * 1000);
                            alarm.setTriggerValue(alarm.formatDuration((long) minutes));
                            // The identifier counts every reminder row, including skipped ones, so
                            // identifiers can have gaps.
                            alarm.setIdentifier("" + index++);
                            switch (method) {
                                case Reminders.METHOD_ALERT:
                                case Reminders.METHOD_ALARM:
                                    alarm.setAction(0);
                                    break;
                                case Reminders.METHOD_EMAIL:
                                    alarm.setAction(1);
                                    break;
                                default:
                                    // In a do-while, continue jumps to the moveToNext condition,
                                    // so unsupported methods such as SMS are skipped without
                                    // ending the loop.
                                    continue;

                            }
                            if (list == null) {
                                list = new ArrayList<CalendarEventAlarm>();
                            }
                            list.add(alarm);
                        } while (reminderCursor.moveToNext());
                    }
                } finally {
                    if (reminderCursor != null) {
                        reminderCursor.close();
                    }
                }

            }
        }
        return list;
    }

    /**
     * True only for a calendar above read access whose owner email equals the attendee's email,
     * ignoring case.
     */
    public boolean isOrganizer(CalendarEventAttendee attendee, String calendarId) {
        CalendarRecord calRef = findCalendarByName(calendarId);
        if (calRef != null && calRef.getAccess() > Calendars.CAL_ACCESS_READ && calRef.getOwner() != null && attendee.getEmail() != null) {
            if (calRef.getOwner().equalsIgnoreCase(attendee.getEmail())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels one occurrence by inserting a canceled exception row under the parent event. The
     * parent's device id comes from the app-stored event's uid, and this lookup sits outside the
     * try, so a missing or non-numeric uid throws to the caller.
     */
    public boolean addExceptionDate(CalendarEvent event) {
        boolean success = false;
        int id = Integer.valueOf(CalendarEventStore.getEventByEventId(event.getCalendarId(), event.getUid(), context.getContentResolver()).getUid());

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Instances.ORIGINAL_INSTANCE_TIME, event.getStartDate());
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
        values.put(CalendarContract.Events.EXDATE, event.getStartDate());

        Uri.Builder builder = CalendarContract.Events.CONTENT_EXCEPTION_URI.buildUpon();
        ContentUris.appendId(builder, id);

        try {
            Uri uri = context.getContentResolver().insert(builder.build(), values);
            // Parsing the returned id confirms the insert; a null URI or a non-numeric segment
            // lands in the catch and yields false.
            Integer.parseInt(uri.getLastPathSegment());
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Returns true when the device side removed something. With isRecurring false it cancels only
     * this occurrence and removes that recurrence from the app store; with true it deletes the
     * whole device event and every stored occurrence.
     */
    public boolean deleteDeviceEvent(CalendarEvent event, boolean isRecurring) {
        Integer count = 0;
        try {
            if (isRecurring == false) {
                if (addExceptionDate(event)) {
                    count = 1;
                    CalendarEventStore.deleteEvent(context.getContentResolver(), event.getAccountId(), event.getUid(), event.getRecurrenceId());
                }
            } else {
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(String.valueOf(event.getUid())));
                count = context.getContentResolver().delete(uri, null, null);
                CalendarEventStore.deleteEvent(context.getContentResolver(), event.getAccountId(), event.getUid(), null);
            }

            //delete card from threads
            String[] args = new String[]{String.valueOf(event.getAccountId()), event.getUid()};
            String selection = "aid=? AND thread_id=?";
            context.getContentResolver().delete(MailProviderContract.CardColumns.contentUri, selection, args);
        } catch (SecurityException ex) {
            Utils.logErrorMessage("AltoCalendarManager-DevicedeleteDeviceEvent() security ex: " + ex.getMessage());
        } catch (Exception ex) {
            Utils.logErrorMessage("AltoCalendarManager-DevicedeleteDeviceEvent() " + ex.getMessage());
        }

        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds a device event by exact title and series start and end, returning 0 when nothing
     * matches.
     */
    public long findDeviceEventId(String title, final long startTime, final long endTime) {
        Cursor calCursor = null;
        try {
            String calendarSelect = "visible=1";
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

            // The window is widened by 1 ms on each side so instances that touch the exact bounds
            // are still returned.
            ContentUris.appendId(builder, startTime - 1);
            ContentUris.appendId(builder, endTime + 1);

            calCursor = context.getContentResolver().query(builder.build(), EVENT_PROJECTION, calendarSelect, null, CalendarContract.Instances.BEGIN + " ASC");

            if (calCursor != null && calCursor.moveToFirst()) {
                do {
                    try {
                        String tempTitle = calCursor.getString(calCursor.getColumnIndex(CalendarContract.Events.TITLE));
                        long start = calCursor.getLong(calCursor.getColumnIndex(CalendarContract.Events.DTSTART));
                        long end = calCursor.getLong(calCursor.getColumnIndex(CalendarContract.Events.DTEND));
                        long eventId = calCursor.getLong(calCursor.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                        // A row with a null title throws here; it is logged and the scan
                        // continues.
                        if (tempTitle.equals(title) && startTime == start && endTime == end) {
                            return eventId;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.logException(new Exception("DeviceCalendarManager::DeletedeviceEvent::Exception" + ex));
                    }
                } while (calCursor.moveToNext());
            }
        } catch (SecurityException ex) {
            Utils.logException(new Exception("CalendarUtils::Events::SecurityException" + ex));
        } catch (SQLException ex) {
            Utils.logException(new Exception("CalendarUtils::Events::SQLException" + ex));
        } finally {
            if (calCursor != null) {
                calCursor.close();
            }
        }

        return 0;
    }

    /**
     * Lookup and delete run on an AsyncTask; when no match is found (id 0) nothing is deleted.
     */
    public void removeDeviceEvent(final String title, final long startTimeTime, final long endTime) {
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {
                long eventId = findDeviceEventId(title, startTimeTime, endTime);
                if (eventId > 0) {
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    context.getContentResolver().delete(uri, null, null);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Writes synchronously, then schedules a reload with sync and an ImageEvent carrying the new
     * id and the calendar id.
     */
    public String saveEvent(CalendarEvent event, List<CalendarEventAttendee> newAttendees, List<CalendarEventAttendee> removedAttendees, boolean isRecurring) {
        final int calRefId = event.getCalendarId();
        final String result = writeEvent(event, newAttendees, removedAttendees, isRecurring);

        if (!TextUtils.isEmpty(result)) {

            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one. The 2000 ms delay comes before the reload.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadEvents(true);
                    ImageEvent imageEvent = new ImageEvent(result, calRefId, 2, true);
                    AppGlobals.getSession().getEventBus().dispatchEvent(imageEvent);
                }
            }, 2000);
        }

        return result;
    }

    /**
     * Writes an event to the device provider and mirrors it into the app store. The boolean
     * decides between editing the whole series and editing a single occurrence. Returns the
     * resulting device id as text.
     */
    public String writeEvent(CalendarEvent event, List<CalendarEventAttendee> newAttendees, List<CalendarEventAttendee> removedAttendees, boolean deleteAll) {
        // Converts the event to local time in place, before any date is read.
        calendarStore.toLocalTime(event);

        int result = 0;

        // A non-null uid must be numeric, or Long.valueOf throws.
        long eventId = (event.getUid() != null) ? Long.valueOf(event.getUid()) : 0;
        boolean hasAttendees = (newAttendees != null && newAttendees.size() > 0 || removedAttendees != null && removedAttendees.size() > 0) ? true : false;

        Uri uri = null;
        ContentValues values = new ContentValues();

        // For single-occurrence edits, the stored occurrence is found by recurrence id and its
        // start is kept as ORIGINAL_INSTANCE_TIME.
        if (!deleteAll) {
            long time = CalendarEventStore.getEventByRid(event.getCalendarId(), event.getUid(), event.getRecurrenceId(), context.getContentResolver()).getStartDate();
            values.put(CalendarContract.Instances.ORIGINAL_INSTANCE_TIME, time);
        }

        // An existing recurring event is never updated in place: the whole series or just this
        // occurrence is removed, and eventId resets to 0 so a new event is inserted.
        if (eventId != 0 && !TextUtils.isEmpty(event.getRrule())) {
            if (deleteAll) {
                deleteDeviceEvent(event, true);
                eventId = 0;
            } else {
                deleteDeviceEvent(event, false);
                eventId = 0;
            }
        }

        values.put(CalendarContract.Events.TITLE, event.getName());
        values.put(CalendarContract.Events.CALENDAR_ID, event.getCalendarIdString());
        if (!TextUtils.isEmpty(event.getDescription())) {
            values.put(CalendarContract.Events.DESCRIPTION, event.getDescription());
        }
        if (!TextUtils.isEmpty(event.getLocationName())) {
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getLocationName());
        }
        values.put(CalendarContract.Events.STATUS, event.getStatus());
        // RRULE is written only for whole-series edits, so a single-occurrence edit becomes a
        // standalone event.
        if (!TextUtils.isEmpty(event.getRrule()) && deleteAll) {
            values.put(CalendarContract.Events.RRULE, event.getRrule());
        }
        values.put(CalendarContract.Events.ALL_DAY, event.isAllDay() ? 1 : 0);
        values.put(CalendarContract.Events.DTSTART, event.getStartDate());
        values.put(CalendarContract.Events.DTEND, event.getEndDate());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, event.getTimeZone());

        // Non-null participants force attendee handling even when both attendee lists are empty.
        if (event.getParticipants() != null) {
            values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
            hasAttendees = true;
        }

        // Without WRITE_CALENDAR nothing is written, and the returned id is the existing uid or
        // "0" after a recurring reset.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // Only an existing non-recurring event with the flag set is updated. Every other case
            // inserts a row and stores the new id in the event's uid, which the attendee and
            // reminder rows below rely on.
            if (eventId != 0 && deleteAll) {
                uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(event.getUid()));
                result = context.getContentResolver().update(uri, values, null, null);
            } else {
                uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
                eventId = Long.parseLong(uri.getLastPathSegment());
                result = (eventId > 0) ? 1 : 0;
                event.setUid("" + eventId);
            }

            if (result > 0 && hasAttendees) {
                if (removedAttendees != null) {
                    for (CalendarEventAttendee rAttendee : removedAttendees) {
                        // A removed attendee is matched on event id, calendar id and email.
                        String selection = "event_id = ? AND calendar_id=? AND attendeeEmail=?";
                        String[] selectionArgs = new String[]{event.getUid(), event.getCalendarIdString(), rAttendee.getEmail()};
                        context.getContentResolver().delete(CalendarContract.Attendees.CONTENT_URI, selection, selectionArgs);
                    }
                }

                if (newAttendees != null) {
                    for (CalendarEventAttendee attendee : newAttendees) {
                        // new attendee

                        values = new ContentValues();
                        values.put(Attendees.EVENT_ID, event.getUid());
                        values.put(Attendees.ATTENDEE_NAME, attendee.getCommonName());
                        values.put(Attendees.ATTENDEE_EMAIL, attendee.getEmail());
                        values.put(Attendees.ATTENDEE_STATUS, attendee.getStatusName());
                        context.getContentResolver().insert(Attendees.CONTENT_URI, values);
                    }
                }
            }

            // Reminders are replaced rather than merged: every reminder of the event is deleted
            // before the alarms are re-added.
            if (result > 0) {
                String selection = CalendarContract.Reminders.EVENT_ID + " = ?";
                String[] selectionArgs = new String[]{event.getUid()};
                context.getContentResolver().delete(CalendarContract.Reminders.CONTENT_URI, selection, selectionArgs);
            }

            if (result > 0 && event.getAlarms() != null && event.getAlarms().size() > 0) {
                for (CalendarEventAlarm alarm : event.getAlarms()) {
                    int minutes = alarm.getMinutesBefore();
                    // Alarms of zero or fewer minutes are dropped. 30 minutes gives MINUTES 30,
                    // sent by email when the action is 1 and as an alert otherwise.
                    if (minutes > 0) {
                        values = new ContentValues();
                        values.put(Reminders.EVENT_ID, event.getUid());
                        values.put(Reminders.METHOD, (alarm.getAction() == 1) ? Reminders.METHOD_EMAIL : Reminders.METHOD_ALERT);
                        values.put(Reminders.MINUTES, minutes);
                        context.getContentResolver().insert(Reminders.CONTENT_URI, values);
                    }
                }
            }

            // The app-store copy is saved only when a device row was written and an account is
            // active; failures there are only logged.
            if (result > 0 && AppGlobals.getSession().getActiveAccount(true) != null) {
                try {
                    CalendarEventStore.saveEvent(context.getContentResolver(), event);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logException(new Exception("CalendarUtils::Events::Exception" + ex));
                }
            }
        }

        return "" + eventId;
    }
}
