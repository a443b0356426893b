/*
 * Keeps the calendar list for the mail accounts and drives the fetching of their events. An
 * in-memory list of CalendarRecord is loaded from the content provider. The code asks the mail
 * provider for calendar lists, event ranges and alarms per account, and writes cleanup, visibility
 * and status changes straight into provider tables. Each refresh sends one provider request per
 * visible remote calendar. Listener objects count the completions and, with Timer fallbacks,
 * dispatch TimeRangeEvent or CalendarRangeEvent on the session event bus. LOCK guards the calendar
 * list and the onboarding counter, DelayedSync debounces refreshes through one shared static
 * CountDownTimer, and initialize must run first because it creates dataStore, which
 * requestMoreEvents reads without a null check.
 */
package com.garrobex.mobile.mail.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.callbacks.Reloadable;
import com.garrobex.mobile.mail.event.CalendarRangeEvent;
import com.garrobex.mobile.mail.event.ImageEvent;
import com.garrobex.mobile.mail.event.ReadyEvent;
import com.garrobex.mobile.mail.event.TimeRangeEvent;
import com.garrobex.mobile.mail.utils.CalendarUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.DurationParser;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAttendee;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;
import com.garrobex.mobile.mailcore.command.OccurrenceScope;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Reloadable with an empty onRefreshRequested, so when this manager is passed to
 * CalendarRefreshTask, the task's final notification does nothing.
 */
public class AltoCalendarManager implements Reloadable {

	Context appContext;
	 /**
	  * These limits are read from the session once, when the class is initialized, so
	  * AppGlobals.getSession() must already work by then, and later changes to the session values
	  * don't reach these constants.
	  */
	 public static final int EVENT_SPAN_DAYS = AppGlobals.getSession().getEventSpanDays(60);
	 public static final int EVENT_LIMIT = AppGlobals.getSession().getEventLimit(200);
	 public static final int ALERT_DAYS = AppGlobals.getSession().getAlertDays(90);
	 /**
	  * DAYS_BACK and DAYS_FORWARD bound the default fetch window: the code moves a Calendar back
	  * DAYS_BACK days, then forward DAYS_BACK + DAYS_FORWARD days. With 7 and 14 that is -7 then
	  * +21, so the window ends 14 days after now.
	  */
	 public static final int DAYS_BACK = AppGlobals.getSession().getDaysBack(7);
	 public static final int DAYS_FORWARD = AppGlobals.getSession().getDaysForward(14);
	 /**
	  * Minutes during which a low watermark counts as fresh in isCacheStale; older watermarks
	  * always lead to a new request.
	  */
	 public static final int CACHE_MINUTES  = AppGlobals.getSession().getCacheMinutes(5);

	static final int ALTO_CALENDAR_COLOR = Color.parseColor("#697eff");
	/**
	 * Guards changes to and scans of calendars, and every change to pendingAccountCount. Java
	 * monitors are reentrant, so methods that already hold it can call findCalendarById or
	 * addCalendar.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Default debounce delay for DelayedSync, used by loadAccountCalendars and syncIfNoPending.
	 */
	public static long SYNC_DELAY_MS = 2000;
	public static long LONG_DELAY_MS = 5000;

	/**
	 * Static, so it is shared by every DelayedSync. start cancels whatever timer is waiting here,
	 * which makes rapid scheduleSync calls collapse into one refresh, run delayMs after the last
	 * call.
	 */
	private static CountDownTimer pendingTimeout = null;
	/**
	 * CalendarSession is given this manager at construction; nothing else in this class reads the
	 * field.
	 */
	private CalendarSession localSource;
	/**
	 * Handles device calendar refreshes, local event loads and device-event edits; many public
	 * methods here only forward to it.
	 */
	private DeviceCalendarManager eventSyncer;
	/**
	 * Card and reminder helper, returned by getReminderScheduler and used by getReminderTimes and
	 * scheduleReminder.
	 */
	private CalendarCardWriter reminderScheduler;

	/**
	 * Both formats use the same pattern and differ only in time zone. SimpleDateFormat is not
	 * synchronized, so threads sharing an instance from getDateFormat must not use it at the same
	 * time.
	 */
	private SimpleDateFormat localDateFormat;
	private SimpleDateFormat utcDateFormat;

	/**
	 * Accounts whose calendar request reported error code 376, keyed by the hashCode of their
	 * email. Two emails with equal hash codes share one slot, and the later append replaces the
	 * earlier.
	 */
	private SparseArray<Account> accountsByHash = new SparseArray<Account>();
	/**
	 * A CopyOnWriteArrayList, so getCalendars callers can iterate without LOCK and never get a
	 * ConcurrentModificationException. reloadCalendars clears this list and then assigns whatever
	 * list loadCalendars returns.
	 */
	private CopyOnWriteArrayList<CalendarRecord> calendars = new CopyOnWriteArrayList<CalendarRecord>();

	/**
	 * Onboarding account syncs still outstanding. When syncAccountWithCallback brings it to zero,
	 * one ReadyEvent is dispatched.
	 */
	private int pendingAccountCount;

	private boolean busy = false;
	/**
	 * Last result of checkHasVisibleCalendars; it is reset to false at the start of every check.
	 */
	public boolean hasVisibleCalendars = false;
	
	/**
	 * When false, scheduleSync runs refreshCalendars at once on the calling thread, without
	 * debouncing.
	 */
	boolean useDelayedSync = true;
	
	/**
	 * Creates a new instance of AltoCalendarManager class
	 * @param appContext Application context
	 */
	public AltoCalendarManager(Context appContext) {
		// Each helper receives this manager as a back-reference before the date formats are set
		// up.
		this.appContext = appContext;
		eventSyncer = new DeviceCalendarManager(this.appContext, this);
		localSource = new CalendarSession(this.appContext, this);
		reminderScheduler = new CalendarCardWriter(this.appContext, this);

		// The pattern has no zone designator, so a formatted string does not say which zone it is
		// in. For example, epoch 0 formats as 1970-01-01T00:00:00 with utcDateFormat but as a
		// different wall-clock time in a non-UTC default zone.
		localDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		localDateFormat.setTimeZone(TimeZone.getDefault());

		utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Loads all calendars from content provider
	 */
	public void reloadCalendars() {
		// Holding LOCK keeps findCalendarById, getLocalCalendars and the other locking readers
		// from scanning while the list is cleared and replaced. Readers that don't lock can see an
		// empty list in between.
		synchronized (LOCK) {
			calendars.clear();
			calendars = CalendarEventStore.loadCalendars(appContext, calendars, null);
		}
	}

	
	/**
	 * Returns list of all calendars
	 * 
	 * @return List of CalendarRecord
	 */
	public List<CalendarRecord> getCalendars() {
		// Returns the live list, not a copy, so later reloads and additions can change what the
		// caller sees. scheduleAlarmsFrom copies it for that reason.
		return calendars;
	}

	/**
	 * Adds calendar record to list
	 * 
	 * @param calendarRecord Calendar record
	 */
	public void addCalendar(CalendarRecord calendarRecord) {
		synchronized (LOCK) {
			calendars.add(calendarRecord);
		}
	}

	/**
	 * Find calendar by its database Id
	 * 
	 * @param id Calendar Id
	 * @return  Actual record or null 
	 */
	public CalendarRecord findCalendarById(int id) {
		// Scans in list order, skips null entries and returns the first record whose database id
		// matches, or null when none does.
		CalendarRecord calendarRecord = null;
		synchronized (LOCK) {
			for (CalendarRecord calRec : calendars) {
				if (calRec != null)
					if (calRec.getDatabaseId() == id) {
						calendarRecord = calRec;
						break;
					}
			}
			return calendarRecord;
		}
	}

	/**
	 * Returns list of all local Alto calendars
	 * 
	 * @return List of CalendarRecord
	 */
	public List<CalendarRecord> getLocalCalendars() {
		// Builds a fresh list, so callers can change it freely. Null entries are skipped, and only
		// records of type LOCAL are kept.
		ArrayList<CalendarRecord> recs = new ArrayList<CalendarRecord>();
		synchronized (LOCK) {
			for (CalendarRecord cal : this.getCalendars()) {

				if (cal != null) {
					if (cal.getType() == CalendarType.LOCAL)
						recs.add(cal);
				}
			}
			return recs;
		}
	}

	/**
	 * Returns list of all remote calendar records
	 * 
	 * @return List of CalendarRecord
	 */
	public List<CalendarRecord> getRemoteCalendars() {
		ArrayList<CalendarRecord> recs = new ArrayList<CalendarRecord>();
		synchronized (LOCK) {
			for (CalendarRecord cal : this.getCalendars()) {

				if (cal != null) {
					if (cal.getType() == CalendarType.REMOTE)
						recs.add(cal);
				}
			}
			return recs;
		}
	}
	
	/**
	 * Finds calendar by its unique Id, falling back to the internal
	 * calendar for folder "0"
	 * 
	 * @param folder  String with calendar id
	 * @return CalendarRecord with matching Id
	 */
	public CalendarRecord findCalendarByFolder(String folder) {
		// Matches on getCalendarId, not on the database id. folder must be non-null, because the
		// fallback calls folder.equalsIgnoreCase.
		CalendarRecord calRecord = null;
		synchronized (LOCK) {
			List<CalendarRecord> cals = this.getCalendars();
			for (CalendarRecord rec : cals) {
				if (rec != null)
					if (rec.getCalendarId() != null)
						if (rec.getCalendarId().equals(folder)) {
							// Returning inside the synchronized block releases LOCK as the method
							// exits.
							return rec;
						}
			}
		}

		// Runs only when no record matched. Each such call builds another internal calendar record
		// through createInternalCalendar, and it exists only in memory.
		if (folder.equalsIgnoreCase("0")) {
			calRecord = this.createInternalCalendar();
		}
		return calRecord;
	}

	/**
	 * Checks if there is a large calendar on user's account
	 * 
	 * @return true if one exists, false otherwise
	 */
	public boolean hasLargeCalendar() {
		// True as soon as any non-null record has getAccess() above 200; an empty list gives
		// false.
		synchronized (LOCK) {
			for (CalendarRecord cr : calendars) {
				if (cr != null)
					if (cr.getAccess() > 200)
						return true;
			}
			return false;
		}
	}

	/**
	 * Called before the agenda opens from the dashboard. The manager holds no selected day or
	 * event (each new AgendaFragment starts at today), so there is nothing to reset here.
	 */
	public void clearSelection() {
	}

	/**
	 * Creates a new local Alto calendar
	 * 
	 * @return CalendarRecord with new calendar
	 */
	public CalendarRecord createInternalCalendar() {
		// Requires a primary account: its id and email become the record's account id and owner.
		Account defaultAccount = getAccountStore().getPrimaryAccount();

		CalendarRecord calRec = new CalendarRecord(
				defaultAccount.getAccountId(), 0,
				"Alto Internal", defaultAccount.getEmail(), ALTO_CALENDAR_COLOR, 300, null);
		// The record is added only to the in-memory list. Nothing here writes it to the provider,
		// so the next reloadCalendars, which clears the list first, drops it unless the provider
		// already holds it.
		this.addCalendar(calRec);
		return calRec;
	}

	/**
	 * Returns the reminder scheduler
	 * 
	 * @return Reminder scheduler
	 */
	public CalendarCardWriter getReminderScheduler() {
		return reminderScheduler;
	}

	/**
	 * Creates the event store and, when calendars are enabled, cleans up
	 * old data and loads account calendars
	 */
	public void initialize() {
		// dataStore stays null until this runs, and requestMoreEvents dereferences it without a
		// check. reloadAccount checks it and skips the delete when it is null.
		dataStore = new CalendarEventStore();
		
		Logger2.debug("AltoCalendarManager", "calendars last requested "+AppGlobals.getSession().getPreferences(appContext).getLong("pref_last_calendar_refresh", 0L));
		
		// With calendars disabled, no cleanup or account calendar load happens, but dataStore is
		// still created.
		if (AppGlobals.getSession().isCalendarEnabled()) {
			 cleanupOldEvents();
			 loadAccountCalendars();
		}
	}

	CalendarEventStore dataStore;

	/**
	 * First asks the device calendars to refresh, then assigns colors to uncolored calendars, then
	 * requests events for all accounts. When currentOnly is true, that last step also requires
	 * isRefreshAllowed.
	 */
	public void refreshCalendars(boolean onboarding, boolean currentOnly) {
		
		eventSyncer.refreshCalendars(onboarding, null, true);
		updateCalendarColors();

		if (currentOnly) {
			if (AppGlobals.getSession().isRefreshAllowed()) {
				refreshAllAccounts();
			}
		} else
			refreshAllAccounts();
	}

	/**
	 * refreshInline picks where the refresh runs once the delay ends: on the timer's thread, or on
	 * an AsyncTask background thread.
	 */
	public void scheduleSync(boolean onboarding, boolean refreshInline, boolean currentOnly, long delay) {
		if(useDelayedSync)
			new DelayedSync(onboarding, refreshInline, currentOnly, this, delay).start();
		else
			refreshCalendars(onboarding, currentOnly);
	}

	/**
	 * Accounts whose calendar-list request is outstanding, keyed by account id. The SparseArray
	 * also serves as the monitor for this load.
	 */
	private SparseArray<Account> pendingRequests = new SparseArray<Account>();

	/**
	 * Shared by the refresh timer and onEventRequestDone: true once the batch refresh has been
	 * posted, so it is posted only once per batch.
	 */
	private boolean timerFired = false;
	public void loadAccountCalendars() {
		// Held during the whole loop, so callbacks that arrive on other threads wait until every
		// request is sent before removing entries.
		synchronized (pendingRequests) {
			boolean sent = false;
			pendingRequests.clear();
			List<Account> accounts = this.getAccountStore()
					.getVisibleAccounts();

			if (accounts != null && accounts.size() > 0) {
				for (Account rec : accounts) {
					// Hidden accounts get no calendar request, but they are still marked available
					// below.
					if (!AppGlobals.getSession().getAccountManager().isHiddenAccount(rec.getEmail()))
						pendingRequests.put(rec.getAccountId(), rec);
					
					AppGlobals.getSession().setAccountAvailable(rec.getAccountId(), true);
					
				}
				// Walks from the last index down. A callback that runs on this thread can enter
				// the reentrant monitor and remove its own entry, and removing index i leaves
				// indexes below i unchanged.
				for (int i = pendingRequests.size() - 1; i >= 0; i--) {
					Account account = pendingRequests.valueAt(i);
					requestAccountCalendar(account, i);
					sent = true;
				}
			}

			// When no request was sent, because there were no visible accounts or all were hidden,
			// a sync is scheduled directly so that onboarding still gets a refresh.
			if (!sent) {
				scheduleSync(true, false, false, SYNC_DELAY_MS);
			}
		}
	}

	/**
	 * pendingIndex is not read by this method. When requestCalendars reports that it did not take
	 * the request, the account is removed here, so the pending count still reaches zero.
	 */
	public void requestAccountCalendar(final Account account,
			final int pendingIndex) {
		boolean handled = false;
		if (account != null) {
			handled = this
					.getEventService()
					.requestCalendars(account, false,
							new MailCallbacks.AccountCallback() {
								@Override
								public void onAccount(boolean onboarding,
										int errorCode, Account retryAccount) {
									// removed from the list regardless of outcome
									
									if(onboarding ) {
										// The first flag of this callback stamps the last calendar
										// refresh time, which initialize later logs.
										AppGlobals.getSession().setLastCalendarRefreshTime(System.currentTimeMillis());
									}
									
									synchronized (pendingRequests) {
										try {
											// For error code 376, retryAccount is kept in
											// accountsByHash for getPendingAccounts callers.
											if (errorCode == 376) {
												accountsByHash.append(retryAccount.getEmail().hashCode(), retryAccount);
											}
										} finally {

											// Runs in the finally block, so the entry is removed
											// and completion is checked even if storing the
											// account throws.
											pendingRequests
													.remove(account.getAccountId());
											syncIfNoPending();

										}
									}
								}
							}, false);
		}
		if (account != null && !handled) {
			synchronized (pendingRequests) {
				pendingRequests.remove(account.getAccountId());
				syncIfNoPending();
			}
		}
	}

	/**
	 * Callers hold the pendingRequests monitor. A sync is scheduled only when the array is empty.
	 * For example, with two accounts pending, the first callback leaves size 1 and nothing
	 * happens; the second leaves size 0 and starts a DelayedSync of SYNC_DELAY_MS.
	 */
	void syncIfNoPending() {
		boolean allFinished = pendingRequests.size() > 0;

		if (!allFinished) {
			pendingRequests.clear();
			scheduleSync(true, false, false, SYNC_DELAY_MS);
		}
	}

	/**
	 * true returns the UTC format, false the default-zone format; both are shared instances.
	 */
	public SimpleDateFormat getDateFormat(boolean universal) {
		return universal ? utcDateFormat : localDateFormat;
	}

	/**
	 * Runs the sync on a new thread, so the caller doesn't block on the provider. The counter is
	 * raised under LOCK before the sync starts.
	 */
	public void initAccount(final Account account) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (LOCK) {
					pendingAccountCount++;
				}
				Logger2.debug("AltoCalendarManager", " Init account " + account.getEmail());

				syncAccountFlags(account, true, false);
				
				eventSyncer.refreshCalendars(true, null, true);
				
			}
		}).start();
	}

	/**
	 * Deletes the account's stored calendar data, then refreshes device calendars, all on a new
	 * thread. The delete is skipped when initialize has not run yet.
	 */
	public void reloadAccount(final Account account) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (dataStore != null && appContext != null && account != null){
					dataStore.deleteAccountData(appContext, account,
							true);
				}
				
				if(eventSyncer != null)
					eventSyncer.refreshCalendars(true, null, true);
			}
		}).start();
	}

	/**
	 * The refresh timer must be armed first, because scheduleRefreshTimer zeroes
	 * pendingEventRequests. If requestEvents ran before it, its counts would be wiped, and the
	 * early completion path in onEventRequestDone could not match the real number of requests.
	 */
	public void refreshAllAccounts() {
		scheduleRefreshTimer();
		for (Account account : this.getAccountStore().getVisibleAccounts()) {
			if (account.isUsable()) {
				requestEvents(account.getAccountId(), true);
			}
		}
		
		eventSyncer.refreshEvents();
		
	}

	/**
	 * Resets the batch state and starts a fallback timer that posts the refresh if not every
	 * silent request has called back in time.
	 */
	private void scheduleRefreshTimer() {

		timerFired = false;
		pendingEventRequests = 0;
		// computeTimeout gives 2 per visible remote calendar of a usable account, so the wait is
		// 1.6 s per calendar. For example, 3 calendars give 6 * 800 = 4800 ms. With no such
		// calendars the wait is 0, and the timer posts the refresh at once.
		long timeout = computeTimeout() * 800;
		
		// Creates a new Timer, and so a new thread, on every call, and stores it in refreshTimer,
		// which onEventRequestDone cancels when the last request returns first.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Locks this, the same monitor as the synchronized onEventRequestDone, so the
				// timer and the last completion agree on timerFired and only one of them posts.
				synchronized (AltoCalendarManager.this) {
				if(!timerFired){
					timerFired = true;
					postRefreshEvent(true);
				}
				}
			}
		}, timeout);
	}

	/**
	 * A calendar counts once for its own account, so the total is 2 per visible remote calendar
	 * whose account is visible and usable.
	 */
	private int computeTimeout() {
		int timeout = 0;
		for (Account account : this.getAccountStore().getVisibleAccounts()) {
			if (account.isUsable()) {
			
				for (CalendarRecord calRec : this.getRemoteCalendars()) {
					if (calRec != null && calRec.isVisible() && calRec.getAccountId() == account.getAccountId()) {
						timeout += 2;
					}
				}
			}
		}

		return timeout;
	}

	
	/**
	 * Refreshes all accounts when an event refresh is due,
	 * otherwise reloads the events
	 */
	public void checkRefresh() {
		// When a refresh is due, the accounts are queried again; otherwise only the device-side
		// events are reloaded.
		if(AppGlobals.getSession().isEventRefreshDue()) {
			refreshAllAccounts();
		}
		else {
			eventSyncer.loadEvents(true);
		}
	}

	/**
	 * Marks the calendars as due for a refresh, as after the accounts of a collection changed:
	 * the next check (isCalendarRefreshNeeded) asks for them again.
	 */
	public void setRefreshNeeded(boolean refreshNeeded) {
		if (refreshNeeded) {
			AppGlobals.getSession().setLastCalendarRefreshTime(0);
		}
	}

	/**
	 * The code 770 check runs after the onboarding check, so a callback with both a true flag and
	 * code 770 leaves the account unavailable.
	 */
	public void onAccountSynced(int aid, boolean onboarding, int errorCode) {
		if (onboarding) {
			AppGlobals.getSession().setAccountAvailable(aid, true);
		}

		if (errorCode == 770) {
			AppGlobals.getSession().setAccountAvailable(aid, false);
		}
	}

public void syncAccount(final Account account, boolean silent, AccountSyncListener listener) {
		
		syncAccountWithCallback(account, silent, false, listener);
	}

public void syncAccountFlags(final Account account, boolean silent, final boolean onboarding) {
	
	syncAccountWithCallback(account, silent, onboarding, null);
}

/**
 * Aggregated and blocked accounts return at once, so their callback and listener never run.
 */
public void syncAccountWithCallback(final Account account, boolean silent, final boolean onboarding, final AccountSyncListener callback) {
	if (account != null) {

		if(account.isAggregated()) return;

		if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())) return;

		// The callback's first flag, ok, controls the follow-up work, and it is also passed as the
		// onboarding flag to onAccountSynced.
		this.getEventService().requestCalendars(account, false, new MailCallbacks.AccountCallback() {
			@Override
			public void onAccount(boolean ok, int errorCode, Account retryAccount) {
					onAccountSynced(retryAccount.getAccountId(), ok, errorCode);

					// After a successful list refresh: reload the records, recheck visibility,
					// reconcile local and remote calendars in the background, fetch this account's
					// events without counting them, and fill in missing colors.
					if (ok) {
						reloadCalendars();
						checkHasVisibleCalendars();
						startRefreshTask();
						requestEvents(retryAccount.getAccountId(), false);
						updateCalendarColors();
					}

					if (errorCode == 376) {
						accountsByHash.append(retryAccount.getEmail().hashCode(), retryAccount);
					}

					// The count is lowered only for onboarding syncs, and only under LOCK. The
					// ReadyEvent is dispatched after LOCK is released, so event handlers don't run
					// while it is held.
					boolean ready = false;
					synchronized (LOCK) {
					if (onboarding && pendingAccountCount > 0) {
						--pendingAccountCount;

						if (pendingAccountCount <= 0) {
							pendingAccountCount = 0;
							ready = true;
						}
					}
					}
					if (ready) {
						ReadyEvent readyEvent = new ReadyEvent();
						AppGlobals.getSession().getEventBus().dispatchEvent(readyEvent);
					}
					
					// The listener hears only of success; failures and skipped accounts give no
					// call.
					if(callback!=null && ok) {
						callback.onComplete();
					}
			}

		}, silent);

	}
}

	
	/**
	 * One debounced refresh request. Its fields are copied at construction and read when the timer
	 * finishes.
	 */
	public static class DelayedSync {
		boolean onboarding;
		boolean refreshInline;
		boolean currentOnly;
		AltoCalendarManager manager;
		long delayMs = SYNC_DELAY_MS;
		
		/**
		 * The 500 ms tick interval has no effect, because onTick is empty; only onFinish acts.
		 */
		private CountDownTimer createTimer() {
			return new CountDownTimer(delayMs, 500) {

			     public void onTick(long millisUntilFinished) {
			         
			     }

			     // Clears the shared pendingTimeout first, so a scheduleSync made during the
			     // refresh starts a new timer instead of cancelling a finished one.
			     public void onFinish() {
			    	cancelTimer();
			 		
			 		// Inline refreshes run on the thread whose Looper the timer's Handler uses,
			 		// which is the thread that called start.
			 		if(refreshInline)
			 			manager.refreshCalendars(onboarding, currentOnly);
			 		else{
			 			
			 			new AsyncTask<Void, Void, Void>() {
			 				protected Void doInBackground(Void... params) {
			 					manager.refreshCalendars(onboarding, currentOnly);
			 					return null;
			 				}
			 			}.execute();
			 		}
			     }
			  };
			
		}
		
		/**
		 * Cancels and forgets the shared timer, even if it belongs to another DelayedSync
		 * instance.
		 */
		private void cancelTimer(){
			if(pendingTimeout!=null)
				pendingTimeout.cancel();
			
			pendingTimeout = null;
		}
		
		public DelayedSync(boolean onboarding, boolean refreshInline,
				boolean currentOnly, AltoCalendarManager manager, long delayMs) {
			this.onboarding = onboarding;
			this.refreshInline = refreshInline;
			this.currentOnly = currentOnly;
			this.manager = manager;
			this.delayMs = delayMs;
		}

		/**
		 * createTimer runs here, so start must be called on a thread with a Looper. For example,
		 * calls at 0 s and 1 s with 2000 ms give a single refresh at about 3 s.
		 */
		public void start() {

			if (pendingTimeout != null) {
				pendingTimeout.cancel();
			}
			pendingTimeout = createTimer();
			pendingTimeout.start();
		}
		
		
	}

	/**
	 * Reloads first, so the local and remote lists below reflect the provider.
	 */
	public void syncCalendarList() {
		this.reloadCalendars();
		boolean match = false;
		// The preference holds "all" or a comma-separated list of calendar ids. It must be
		// non-null, because anything other than "all" is split below.
		String selCals = AppGlobals.getSession().getPreferences(appContext).getCalendarOptedAccounts();
		
		boolean selAll = false;
		if(!TextUtils.isEmpty(selCals) && selCals.equals("all"))
			selAll = true;
		
		List<String> selected = new ArrayList<String>();
		// An empty value is split into a list holding one empty string, so no local calendar
		// matches and all of them are hidden.
		if(!selAll)
			selected = new ArrayList<String>(Arrays.asList(selCals.split(",")));
		
		// The preference is reset to "all" before the loop, so the saved selection is applied only
		// once.
		AppGlobals.getSession().getPreferences(appContext).setCalendarOptedAccounts("all");
		List<CalendarRecord> remove = new ArrayList<CalendarRecord>();
		
		List<CalendarRecord> remoteCals = this.getRemoteCalendars();
			for (CalendarRecord local : getLocalCalendars()) {
				if (local != null) {
					match = false;
					if(selAll || selected.contains(local.getCalendarId())) {
						match = true;
					}
					
					// setCalendarVisible also reloads the list and deletes cards of hidden
					// calendars. getLocalCalendars returned a copy, so this loop keeps its own
					// snapshot.
					if(!match){
						this.setCalendarVisible(""+local.getDatabaseId(), false);
					}
					
					// A local calendar is queued once for each remote calendar with the same name
					// and owner, ignoring case, so several matches mean several deletes of the
					// same row. Remote records with a null name or owner would fail this check.
					for (CalendarRecord remote : remoteCals) {
						if (remote != null) {
							if (remote.getName().equalsIgnoreCase(local.getName())
									&& remote.getOwner().equalsIgnoreCase(local.getOwner())) {

								remove.add(local);
							}
						}
					}
				}
			}

			// Deletes without reloading, then reloads once at the end, so the list is rebuilt only
			// once for any number of removals.
			if (!remove.isEmpty()) {
				for (CalendarRecord cr : remove) {
					deleteCalendar(cr, false);
				}
				this.reloadCalendars();
			}
		
	}

	public void refreshEvents(boolean forceRefresh) {
		eventSyncer.refreshCalendars(true, null, forceRefresh);
	}

	public void refreshCalendarsSimple(boolean currentOnly) {
		this.refreshAccountCalendars(currentOnly, false);
	}
	
	/**
	 * currentOnly is passed as the silent flag of each sync. With onboarding, the counter is reset
	 * and then raised once per non-hidden account just before its sync is sent.
	 */
	public void refreshAccountCalendars(boolean currentOnly, boolean onboarding) {
		List<Account> accounts = this.getAccountStore()
				.getVisibleAccounts();

		if (accounts != null && accounts.size() > 0) {
			if(onboarding) synchronized (LOCK) { pendingAccountCount = 0; }
			for (Account rec : accounts) {
				if (!AppGlobals.getSession().getAccountManager().isHiddenAccount(rec.getEmail())) {
				
					if(onboarding) synchronized (LOCK) { pendingAccountCount++; }
					syncAccountFlags(rec, currentOnly, onboarding);
					
				}
			}
		}
	}

	/**
	 * Fallback timer for a requestMoreEvents batch; onScrollRequestDone cancels it when the last
	 * reply arrives.
	 */
	private Timer scrollTimer = null;

	/**
	 * Silent event requests of the current refresh batch that have not answered yet.
	 */
	private int pendingEventRequests;

	private Timer refreshTimer = null;

	/**
	 * Scroll requests still outstanding for the current requestMoreEvents batch; it never goes
	 * below zero.
	 */
	private long scrollRequestsLeft = 0;

	/**
	 * Time of the last requestMoreEvents call; nothing in this class reads it.
	 */
	long lastRequestTime = 0;

	/**
	 * Folders that already got a follow-up range request through sendEventRequest since the last
	 * clear. refreshCalendar removes one folder so that folder can get one again.
	 */
	private List<String> requestedFolders = new ArrayList<String>();


	/**
	 * accId 0 means every account, and a positive id limits the request to that account. silent
	 * picks the counted eventListener path over the uncounted refreshListener path.
	 */
	public void requestEvents(int accId, boolean silent) {
		Logger2.debug("AltoCalendarManager", "Get calendar events -----");
		
		Calendar futureCal = Calendar.getInstance(AppGlobals.getLocale());

		long today = futureCal.getTimeInMillis();

		// The same Calendar is moved back, then forward. For example, with DAYS_BACK 7 and
		// DAYS_FORWARD 14, at 15:00 on day D past is day D-7 and future is day D+14; both are then
		// cut to the start of their day.
		futureCal.add(Calendar.DAY_OF_YEAR, -DAYS_BACK);
		long past = futureCal.getTimeInMillis();

		futureCal.add(Calendar.DAY_OF_YEAR, DAYS_BACK + DAYS_FORWARD);
		long future = futureCal.getTimeInMillis();
	
		// A second Calendar gives today and tomorrow, which bound the alarm request in
		// requestCalendarEvents.
		Calendar cal = Calendar.getInstance(AppGlobals.getLocale());
		long timeNow = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		long tomorrow = cal.getTimeInMillis();

		past = DateTimeUtils.startOfDay(past);
		future = DateTimeUtils.startOfDay(future);
		timeNow = DateTimeUtils.startOfDay(timeNow);
		long tomMillis = DateTimeUtils.startOfDay(tomorrow);
		// Clearing allows every folder one new follow-up range request in this batch.
		requestedFolders.clear();

		AppGlobals.getSession().setLastEventRequestTime(System.currentTimeMillis());
		for (CalendarRecord calRec : this.getRemoteCalendars()) {
			Account account = this.getAccountStore().findAccountById(
					calRec.getAccountId());

			if (account != null && calRec.isVisible()) {

				// Account exists and folder is visible ->send GetEvent request
				if ((accId > 0 && accId == account.getAccountId()) || accId==0) {
					// Blocked accounts are skipped before the counter rises, so they never hold
					// the batch open.
					if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())) continue;
					
					// Only silent requests are counted. They complete through eventListener, whose
					// onEventRequestDone may post the batch refresh.
					if(silent) {
						pendingEventRequests++;
						this.getEventService().requestEvents(account, calRec.getCalendarId(), past, future, EVENT_SPAN_DAYS*2, null, false, eventListener, false);
					}
					else{
						this.getEventService().requestEvents(account, calRec.getCalendarId(), past, future, EVENT_SPAN_DAYS*2, null, false, refreshListener, false);
					}
					 	
						// Alarm requests are sent only when isAlarmRefreshDue allows it.
						requestCalendarEvents(account, calRec, timeNow, tomMillis);
					}
				}
			}
		}
	
	
	/**
	 * Like requestEvents for all accounts with silent set, but it arms the refresh timer itself,
	 * passes true as the provider request's final flag, and reloads device events at the end.
	 */
	public void scheduleEventRefresh() {
		Calendar futureCal = Calendar.getInstance(AppGlobals.getLocale());

		futureCal.add(Calendar.DAY_OF_YEAR, -DAYS_BACK);
		long past = futureCal.getTimeInMillis();

		futureCal.add(Calendar.DAY_OF_YEAR, DAYS_BACK + DAYS_FORWARD);
		long future = futureCal.getTimeInMillis();

		Calendar cal = Calendar.getInstance(AppGlobals.getLocale());
		long timeNow = cal.getTimeInMillis();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		long tomorrow = cal.getTimeInMillis();

		past = DateTimeUtils.startOfDay(past);
		future = DateTimeUtils.startOfDay(future);
		timeNow = DateTimeUtils.startOfDay(timeNow);
		long tomMillis = DateTimeUtils.startOfDay(tomorrow);

		// The timer is armed before any request so that its reset of pendingEventRequests happens
		// first.
		this.scheduleRefreshTimer();
		requestedFolders.clear();
		AppGlobals.getSession().setLastEventRequestTime(System.currentTimeMillis());
		for (CalendarRecord calRec : this.getRemoteCalendars()) {
			Account account = this.getAccountStore().findAccountById(
					calRec.getAccountId());

			if (account != null && calRec.isVisible()) {
				// Account exists and folder is visible ->send GetEvent request
				if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())) continue;
				
								
				pendingEventRequests++;
				
							
				this.getEventService().requestEvents(account, calRec.getCalendarId(), past,
						future, EVENT_SPAN_DAYS*2, null, false, eventListener, true);
				requestCalendarEvents(account, calRec, timeNow, tomMillis);

			}
		}
		// Device events are loaded while the provider requests are still in flight, and not after
		// they finish.
		eventSyncer.loadEvents(true);

	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one. The work runs 100 ms later.
	 */
	public void scheduleEventRequest(final CalendarEvent event,
			final boolean reload) {
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
            public void run() {
        		// The lookup by uid runs whenever the account is usable and not blocked, even when
        		// the uid is empty.
        		Account account = AppGlobals.getSession().getAccountManager().findAccountById(event.getAccountId());
        		
        		if (account != null && account.isUsable()) {
        			if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())){
        				
        			}
        			else
        				getEventService().requestEventByUid(account,
        							event.getCalendarIdString(), event.getUid(),
        							0L, 0L, true, reminderListener);
        		}
        		
        		// Without a uid the event can only be found again by time. The range starts one
        		// minute before the start and ends 14 days after the end when reload is set, or
        		// one hour after otherwise. For example, an event from 10:00 to 11:00 without
        		// reload gives 09:59 to 12:00.
        		if (TextUtils.isEmpty(event.getUid())) {

        			Calendar futureCal = Calendar.getInstance(AppGlobals.getLocale());

        			futureCal.setTimeInMillis(event.getStartDate());
        			futureCal.add(Calendar.MINUTE, -1);
        			long past = futureCal.getTimeInMillis();

        			futureCal.setTimeInMillis(event.getEndDate());
        			if (reload) {
        				futureCal.add(Calendar.DAY_OF_YEAR, 14);
        			} else
        				futureCal.add(Calendar.HOUR, 1);

        			long future = futureCal.getTimeInMillis();

        			if (account != null && account.isUsable()) {
        				if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())){
        					
        				}
        				else {
        					getEventService()
        							.requestEvents(account, event.getCalendarIdString(),
        									past, future, EVENT_SPAN_DAYS, null, false,
        									rangeListener, false);
        				}
        			}
        		}
            }
        }, 100);

		

	}

	/**
	 * isAlarmRefreshDue decides whether alarms are fetched at all. The request time is stamped
	 * before the request is sent, so the next call already sees the new time.
	 */
	private void requestCalendarEvents(Account account, CalendarRecord calRec, long startTime, long tomMillis) {
		if(AppGlobals.getSession().isAlarmRefreshDue()) {
		AppGlobals.getSession().setLastAlarmRequestTime(System.currentTimeMillis());
		this.getEventService().requestAlarms(account, calRec.getCalendarId(),
				startTime, tomMillis, EVENT_SPAN_DAYS, null, false,
				calendarListener);
		}
	}
	
	/**
	 * Sends at most one follow-up request per folder between clears of requestedFolders, and only
	 * when shouldRefreshEvents says the near future is sparse.
	 */
	private void sendEventRequest(Account account, String folder,
			long startTime, long endTime, MailCallbacks.SyncCallback callback, boolean silent) {
		if (!requestedFolders.contains(folder)) {

			// The folder is recorded only when a request will be sent, so a folder that was
			// refused now can still get one later in the batch.
			if (!shouldRefreshEvents(startTime, endTime, silent)) {
				return;
			} else {
				requestedFolders.add(folder);
			}

			Calendar cal = Calendar.getInstance(AppGlobals.getLocale());

			// Silent mode moves endTime back ALERT_DAYS days; otherwise startTime is set
			// ALERT_DAYS days after endTime. The listeners in this class always pass false.
			if (silent) {
				cal.setTimeInMillis(endTime);
				cal.add(Calendar.DAY_OF_YEAR, -ALERT_DAYS);

				endTime = cal.getTimeInMillis();
			} else {
				cal.setTimeInMillis(endTime);

				cal.add(Calendar.DAY_OF_YEAR, ALERT_DAYS);
				startTime = cal.getTimeInMillis();
			}

			// With silent false and ALERT_DAYS 90, a reply ending at E leads to a request from E
			// to E plus 90 days, because the arguments go in as endTime, startTime.
			if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())){
				
			}
			else {
			// the request range starts at the (moved) end time
			this.getEventService().requestEvents(account, folder, endTime, startTime,
					EVENT_LIMIT, null, silent, callback, false);
			}
		}
	}

	/**
	 * Never goes below zero, so replies that arrive after resetScrollState or a new batch can't
	 * drive the count negative.
	 */
	private void decrementPending() {
		if (pendingEventRequests > 0)
			pendingEventRequests--;
	}

	private void decrementScrollRequests() {
		if (scrollRequestsLeft > 0)
			scrollRequestsLeft--;
	}

	/**
	 * False while a requestMoreEvents batch is waiting for replies; true when there is none or
	 * after the batch was closed by its last reply, the timer or resetScrollState.
	 */
	private boolean requestsIdle = true;

	/**
	 * Synchronized on this, like onEventRequestDone and the refresh task starter. The first branch
	 * closes the batch with one range refresh for this reply's range. Replies that arrive when no
	 * batch is open each post a CalendarRangeEvent for their folder, and earlier replies of an
	 * open batch do nothing.
	 */
	private synchronized void onScrollRequestDone(String folder, long start, long end) {
		decrementScrollRequests();

		Logger2.debug("AltoCalendarManager", "scroll requests left " + scrollRequestsLeft + " event sent "
				+ requestsIdle);

		if (scrollRequestsLeft == 0 && !requestsIdle) {
			if (scrollTimer != null) {
				scrollTimer.cancel();
				scrollTimer = null;
			}
			scrollRequestsLeft = 0;
			requestsIdle = true;
			this.postRangeRefresh(start, end);

			Logger2.debug("AltoCalendarManager", "all clear to update ");
		} else if (requestsIdle) {
			postEventRequest(folder, start, end);
		}
	}

	/**
	 * The last counted reply before the timer fires cancels the timer and posts the batch refresh.
	 * Replies after the batch closed each post a CalendarRangeEvent for the default window, and
	 * earlier replies only lower the count.
	 */
	private synchronized void onEventRequestDone(String folder) {
		decrementPending();

		if (pendingEventRequests == 0 && !timerFired) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
			timerFired = true;

			this.postRefreshEvent(true);
		} else if (timerFired) {
			Calendar futureCal = Calendar.getInstance(AppGlobals.getLocale());

			futureCal.add(Calendar.DAY_OF_YEAR, -DAYS_BACK);
			long past = futureCal.getTimeInMillis();

			futureCal.add(Calendar.DAY_OF_YEAR, DAYS_BACK + DAYS_FORWARD);
			long future = futureCal.getTimeInMillis();
			this.postEventRequest(folder, past, future);
		}
	}

	/**
	 * Marks the batch as open and arms a fallback with the same 800 ms-per-unit timeout as the
	 * refresh timer. It only posts if no reply has closed the batch first.
	 */
	private synchronized void scheduleScrollTimeout(final long start, final long end) {
		requestsIdle = false;

		long timeout = computeTimeout() * 800;
		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!requestsIdle) {
					requestsIdle = true;
					postRangeRefresh(start, end);
				}
			}
		}, timeout);

	}

	/**
	 * Fetches a range the user scrolled to, for every visible calendar. Remote calendars are
	 * counted and closed through scrollListener, and local ones are synced by eventSyncer without
	 * counting.
	 */
	public void requestMoreEvents(long start, long end, boolean silent) {
		scrollRequestsLeft = 0;
		lastRequestTime = System.currentTimeMillis();
		Logger2.debug("AltoCalendarManager", " request more for " + DateTimeUtils.formatDateAndTime(start) + " "
				+ DateTimeUtils.formatDateAndTime(end));

		// LOCK is held while requests are sent; callbacks that need LOCK wait until the loop ends.
		synchronized (LOCK) {
			for (CalendarRecord cal : this.getCalendars()) {
				if (cal != null) {
					if (cal.isVisible()) {

							Account account = null;

							// Calendars with an account id of 0 or less skip the account lookup
							// and the cache check. Calendars with a positive id are skipped unless
							// their account exists and isUsable is true.
							if (cal.getAccountId() > 0) {
								account = this.getAccountStore()
										.findAccountById(cal.getAccountId());

								if (account == null) {
									continue;
								}

								if (!account.isUsable()) {
									continue;
								}
							}

							// The watermark pair is read for every calendar, but only calendars
							// with a positive account id use it to skip a request.
							Pair<Long, Long> pair = dataStore.getLowWatermark(appContext,
									cal.getAccountId(), cal.getCalendarId(), silent);

							boolean reduce = false;

							if (cal.getAccountId() > 0) {
								reduce = isCacheStale(pair, start, end, silent);
							}

							// reduce true means the cached range already covers the request, so
							// neither kind of calendar is fetched.
							if (!reduce) {
								
								// Each request sent raises scrollRequestsLeft, and replies through
								// scrollListener lower it.
								if(cal.getType() == CalendarType.REMOTE &&  !AppGlobals.getSession().isAccountBlocked(cal.getAccountId())) {
									scrollRequestsLeft++;
									this.getEventService().requestEvents(account, cal.getCalendarId(), start, end, EVENT_SPAN_DAYS, null, silent, scrollListener, true);
								}

								if (cal.getType() == CalendarType.LOCAL) {
									eventSyncer.syncCalendarEvents(cal, start,
											end, silent);
								}
							}
					}
				}
			}
		}

		// With nothing sent, the range refresh is posted right away and no timer is armed.
		if (scrollRequestsLeft == 0) {
			Logger2.debug("AltoCalendarManager", "no requests, out");

			postRangeRefresh(start, end);

		} else
			scheduleScrollTimeout(start, end);

	}

	/**
	 * Both accessors go through the session on each call, so they always use the session's current
	 * account manager and provider.
	 */
	private AccountManager getAccountStore() {
		return AppGlobals.getSession().getAccountManager();
	}

	private MailProvider getEventService() {
		return AppGlobals.getSession().getMailProvider();
	}

	private void deleteHiddenEvents() {
		// The selection is a subquery: card rows whose hash equals the cal_id of any calendar
		// stored as invisible.
		String where = "hash in (select cal_id from calendars where visible=0)";
			this.appContext.getContentResolver().delete(MailProviderContract.CardColumns.contentUri, where, null);
	}
	
	/**
	 * Changes the visibility of a calendar and reloads or removes its events.
	 * 
	 * @param _Id
	 *            Calendar database Id
	 * @param visible
	 *            New visibility
	 */
	public void setCalendarVisible(String _Id, boolean visible) {
		// The provider row changes first, and reloadCalendars then makes findCalendarById see the
		// new flag. _Id must parse as an integer and name a loaded calendar when making one
		// visible; otherwise Integer.valueOf throws or calendar is null.
		ContentValues map = new ContentValues();
		map.put("visible", visible);
		appContext.getContentResolver().update(MailProviderContract.CalendarColumns.contentUri, map,
				"_ID=?", new String[] { _Id } );
		
		reloadCalendars();
		
		if(!visible){
			deleteHiddenEvents();
		}
		else {
	
			CalendarRecord calendar = findCalendarById(Integer.valueOf(_Id));
		
			// A remote calendar that becomes visible is fetched again from the server, and a local
			// one gets a device event refresh.
			if(calendar.getType() == CalendarType.REMOTE){
				refreshCalendar(calendar);
			}
			
			if(calendar.getType() == CalendarType.LOCAL) {
				eventSyncer.refreshEvents();
			}
		}
		
	}

	/**
	 * Unlike requestEvents, the window here is not cut to the start of the day, and the same past
	 * and future bound the alarm request.
	 */
	public void refreshCalendar(CalendarRecord rec) {
		
		if(rec.isVisible()){
			Calendar futureCal = Calendar.getInstance(AppGlobals.getLocale());
	
			futureCal.add(Calendar.DAY_OF_YEAR, -DAYS_BACK);
			long past = futureCal.getTimeInMillis();
	
			futureCal.add(Calendar.DAY_OF_YEAR, DAYS_BACK + DAYS_FORWARD);
			long future = futureCal.getTimeInMillis();
	
			Account account = this.getAccountStore().findAccountById(rec.getAccountId());

			if (account != null) {
				// Removing the folder lets the reply to this request trigger one more follow-up
				// range request for it.
				requestedFolders.remove(rec.getCalendarId());
				
				if(AppGlobals.getSession().isAccountBlocked(account.getAccountId())){
					
				}
				else {
					this
							.getEventService()
							.requestEvents(account, rec.getCalendarId(), past, future, EVENT_SPAN_DAYS*2, null, false,
									refreshListener, false);
							requestCalendarEvents(account, rec, past, future);
				}
			}
		}
	}
	
	
	/**
	 * Deletes the low watermarks by the calendar's string id, then its events by database id, then
	 * the calendar row. reload false lets callers such as syncCalendarList batch several deletes
	 * before one reload.
	 */
	public void deleteCalendar(CalendarRecord rec, boolean reload) {

		// delete low watermarks
		appContext.getContentResolver().delete(
				MailProviderContract.LowWatermarkColumns.contentUri,
				"acccount_id=? AND folder_internal_name=? ",
				new String[] { "" + rec.getAccountId(),
						rec.getCalendarId() });

		appContext.getContentResolver().delete(
				MailProviderContract.EventColumns.contentUri,
				"aid=? AND cal_id =?",
				new String[] { "" + rec.getAccountId(),
						"" + rec.getDatabaseId() } );

		appContext
				.getContentResolver()
				.delete(MailProviderContract.CalendarColumns.contentUri,
						"_ID=?",
						new String[] { "" + rec.getDatabaseId() } );

		if (reload)
			this.reloadCalendars();
	}

	/**
	 * Removes the cards of the given account whose thread_id equals the event's uid.
	 */
	public void deleteThreadEvents(ContentResolver contentResolver,
			int accountId, CalendarEvent calendarEvent) {

		String where = "aid =? AND thread_id=?";
		String[] whereValues = new String[] { String.valueOf(accountId),
				calendarEvent.getUid() };

		contentResolver.delete(MailProviderContract.CardColumns.contentUri, where, whereValues);
	}

	/**
	 * A non-zero stop always wins. With stop 0 and a duration, the result is start plus the parsed
	 * length; for example, a parsed 3,600,000 ms gives start + 3,600,000. A parse failure is
	 * swallowed and 0 is returned.
	 */
	public long computeEndTime(long start, long stop, String duration) {
		long endTime = stop;
		if (endTime == 0 && !TextUtils.isEmpty(duration)) {
			try {
				DurationParser parser = new DurationParser();
				parser.parse(duration);

				endTime = start + parser.getDurationMillis();

			} catch (Exception ex2) {

			}
		}
		return endTime;
	}

	/**
	 * Any value other than 1, 2 or 3, including 0 and negatives, maps to "INVITED".
	 */
	public String statusToString(int rsvp) {
		String result = null;
		switch (rsvp) {

		case 1:
			result = "ACCEPTED";
			break;
		case 2:
			result = "DECLINED";
			break;
		case 3:
			result = "TENTATIVE";
			break;
		default:
			result = "INVITED";
		}

		return result;

	}

	/**
	 * Keeps 1 to 3 and turns everything else into 0, so statusToString(normalizeStatus(x)) equals
	 * statusToString(x).
	 */
	public int normalizeStatus(int rsvp) {
		switch (rsvp) {
		case 1:
		case 2:
		case 3:
			break;
		default:
			rsvp = 0;
		}

		return rsvp;

	}

	/**
	 * Returns null for a null or empty email. Otherwise both keys hold the same address, so the
	 * address also serves as the display name.
	 */
	public JSONObject createAttendeeJson(String email) {

		JSONObject jSONObject = null;
		if (!TextUtils.isEmpty(email)) {
			jSONObject = new JSONObject();
			try {
				jSONObject.put("x-email", email);
				jSONObject.put("CN", email);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jSONObject;
	}

	/**
	 * Deletes expired calendar cards, week-old events and orphaned participant records
	 */
	private void cleanupOldEvents() {
		// The card delete is limited to cards whose hash matches a stored calendar and whose
		// expiry time has passed.
		String where = "hash in (select cal_id from calendars) AND date_of_interest_expiry_time < "
				+ System.currentTimeMillis();
		
		this.appContext.getContentResolver().delete(MailProviderContract.CardColumns.contentUri, where, null);
		
		// Events of type 2 are kept; all others that ended more than one week ago are deleted.
		String where2 = "type IS NOT 2 AND end_date<" + (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
		this.appContext.getContentResolver().delete(MailProviderContract.EventColumns.contentUri, where2, null);
		
		// Runs after the event delete, so participants of the events just removed are deleted too.
		String where3 = "event_id NOT in (select _id from events )";
		this.appContext.getContentResolver().delete(MailProviderContract.ParticipantColumns.contentUri, where3, null);
	
	}

	/**
	 * Dispatches the same event as postRefreshEvent(true).
	 */
	public void postCalendarSyncEvent() {
		TimeRangeEvent event = new TimeRangeEvent(true, true);

		AppGlobals.getSession().getEventBus().dispatchEvent(event);
	}

	private void postRefreshEvent(boolean refresh) {
		TimeRangeEvent event = new TimeRangeEvent(true, refresh);

		AppGlobals.getSession().getEventBus().dispatchEvent(event);
	}

	public void postCalendarEvent(String hash, String recurrence, int type,
			int status) {
		
		ImageEvent event = new ImageEvent(hash,recurrence, type, status);
		AppGlobals.getSession().getEventBus().dispatchEvent(event);		
	}

	/**
	 * The key depends only on summary, start and end, so two events with equal values share a key.
	 */
	public static String computeEventKey(com.garrobex.mobile.mailcore.account.calendar.CalendarEvent av) {
		return hashKey(av.getSummary(), av.getStartDate().getTime(), av.getEndDate().getTime());

	}

	/**
	 * The parts are joined without separators before hashing. For example, ("a", 12, 3) and ("a",
	 * 1, 23) both give "a123", and a null name turns into the text "null". The result is the
	 * decimal String.hashCode of the joined text.
	 */
	public static String hashKey(String name, long date, long endDate) {
		String key = name;
		key += String.valueOf(date);
		key += String.valueOf(endDate);
		return String.valueOf(key.hashCode());
	}

	/**
	 * Forwards to eventSyncer with a final flag of false, and does nothing if eventSyncer is null.
	 */
	public void refreshWithListener(boolean silent, CompletionListener listener) {
		if(eventSyncer!=null)
			eventSyncer.refreshCalendars(silent, listener, false);
	}

	public boolean saveEventLocally(CalendarEvent event, boolean suppressToast) {
		return eventSyncer.deleteDeviceEvent(event, suppressToast);
		
	}

	public String buildEventPayload(CalendarEvent original,
			List<CalendarEventAttendee> addedAttendees,
			List<CalendarEventAttendee> removedAttendees, boolean b) {
		return eventSyncer.saveEvent(original, addedAttendees, removedAttendees, b);
		
	}

	/**
	 * The result is the device event id that eventSyncer finds for the given id and time range.
	 */
	public long computeEventOffset(String _Id, long startDate, long endDate) {
		long result = 0;
		result = eventSyncer.findDeviceEventId(_Id, startDate, endDate);
		
		return result;
	}

	public void refreshEventRange(String _Id, long start, long end) {
		eventSyncer.removeDeviceEvent(_Id, start,end);
		
	}

	/**
	 * The non-silent form of refreshWithListener.
	 */
	public void refreshCalendarsWith(CompletionListener listener) {
		 refreshWithListener(false, listener); 
		
	}

	public void scheduleReminder(CalendarEvent event) {
		reminderScheduler.deleteEventById(event);
	}

	/**
	 * Only non-remote records with a name and an owner can count as duplicates. A match needs a
	 * visible remote calendar with the same name and owner, ignoring case.
	 */
	public boolean isDuplicateCalendar(CalendarRecord rec) {
		boolean result = false;
		if (rec != null && !rec.isRemote()) {
			if (!TextUtils.isEmpty(rec.getName())
					&& !TextUtils.isEmpty(rec.getOwner())) {
				List<CalendarRecord> remote = getRemoteCalendars();
				for (CalendarRecord calRec : remote) {
					if (calRec != null) {
						
					
						if (!TextUtils.isEmpty(calRec.getName())
								&& !TextUtils.isEmpty(calRec.getOwner())) {
							if (calRec.isVisible()
									&& calRec.getName().equalsIgnoreCase(
											rec.getName())
									&& calRec.getOwner().equalsIgnoreCase(
											rec.getOwner())) {
								result = true;
								break;
							}
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * The range excludes start and includes end, and counts only events of visible calendars. The
	 * whole SQL goes through rawQueryUri as the selection, and a null or empty cursor gives 0.
	 */
	public int countEventsBetween(long start, long end ) {
		int count = 0;
		
		String query = "select count(*) from events where (cal_id in (select _id from calendars where visible=1)) AND events.start_date > "
				+ start + " AND events.start_date <=" + end;

		Cursor cursor = this.appContext
				.getContentResolver().query(
						MailProviderContract.EventColumns.rawQueryUri,
						null,
						query,
						null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int eventCount = cursor.getInt(0);
				count = eventCount;
			}
			cursor.close();
			cursor = null;
		}

		return count;
	}

	/**
	 * A true result makes requestMoreEvents skip the calendar. low.second is read as the time the
	 * watermark was written, and low.first as the earliest cached date; low must be non-null.
	 */
	public boolean isCacheStale(Pair<Long, Long> low, long start, long end, boolean silent) {
		boolean reduce = false;
		long startDate = low.first;
		long endDate = low.second;
		
		
		// Older than CACHE_MINUTES means refetch. For example, with 5 minutes, a watermark written
		// 6 minutes ago always gives false.
		if (System.currentTimeMillis() - endDate > (60 * 1000 * CACHE_MINUTES)) {
			reduce = false;

		} else {
			
			// A fresh watermark with first date F skips a non-silent request whose start is at or
			// before F, and a silent request whose end is at or after F.
			if (start <= startDate && !silent) {
				reduce = true;
			}

			if (end >= startDate && silent) {
				reduce = true;
			}
		}
		return reduce;
	}

	/**
	 * True only while a scroll batch is open and still has replies outstanding.
	 */
	public boolean hasPendingScroll() {
		return (!requestsIdle && scrollRequestsLeft!=0);
	}

	/**
	 * Closes both batches. timerFired true sends later refresh replies down the CalendarRangeEvent
	 * path, and requestsIdle true does the same for scroll replies.
	 */
	public void resetScrollState() {
		scrollRequestsLeft = 0;
		requestsIdle = true;
		pendingEventRequests = 0;
		timerFired = true;
	}

	/**
	 * Sends alarms and calendar notifications for each calendar event in given folder and in next one day
	 * 
	 * @param account Email account
	 * @param folder Email folder
	 */
	public void sendAlarmsForCalendar(Account account, String folder) {
		
		// The window runs from now until the same time tomorrow, not from the start of the day.
		Calendar cal = Calendar.getInstance(AppGlobals.getLocale());
		long now = System.currentTimeMillis();
		cal.add(Calendar.DAY_OF_YEAR, 1);

		long tomorrow = cal.getTimeInMillis();

		ContentResolver resolver = appContext.getContentResolver();

		 // queryAlarmEvents matches events by the alarm start times stored for them, not by the
		 // event's own dates.
		 List<CalendarEvent> events = queryAlarmEvents(resolver, account.getAccountId(), folder,now,tomorrow );
		
		 for(CalendarEvent event: events) {
			AlarmUtils.setCalendarAlarms(appContext, event);
		}
	}
	
	
	/**
	 * Runs sendAlarmsForCalendar on a background thread
	 * 
	 * @param account Email account
	 * @param folder Email folder
	 */
	public void sendAlarmsAsync(final Account account, final String folder) {
		// Starts a new thread for each call; scrollListener and calendarListener call it once per
		// reply.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendAlarmsForCalendar(account, folder);
			}
			
		}).start();
	}

	/**
	 * Sets alarms for the events of visible calendars between the given date and 28 days later
	 * 
	 * @param startDate Starting date
	 */
	public void scheduleAlarmsFrom(long startDate) {
		// Covers 28 days from startDate and copies the calendar list first, so a reload during the
		// loop doesn't change what is walked.
		Calendar cal = Calendar.getInstance(AppGlobals.getLocale());
		cal.setTimeInMillis(startDate);
		cal.add(Calendar.DAY_OF_YEAR, 28);

		long end = cal.getTimeInMillis();
				
		List<CalendarRecord> list = new ArrayList<CalendarRecord>(getCalendars());

		for (CalendarRecord rec : list) {
			if (rec != null && rec.isVisible()) {
				// Local calendars that duplicate a visible remote one are skipped, so the same
				// meeting doesn't get two sets of alarms.
				if(!rec.isLocal() || !isDuplicateCalendar(rec)){
					List<CalendarEvent> events = CalendarEventStore
							.getEventsInRange(appContext.getContentResolver(), rec.getAccountId(), rec.getDatabaseId(), startDate, end);

					for(CalendarEvent e: events) {
						AlarmUtils.setCalendarAlarms(appContext, e);
					}
				}
			}
		}
	}


	private void postRangeRefresh(long start, long end) {
		TimeRangeEvent event = new TimeRangeEvent(true, start, end);

		AppGlobals.getSession().getEventBus().dispatchEvent(event);
	}

	private void postEventRequest(String folder, long start, long end) {
		CalendarRangeEvent event = new CalendarRangeEvent(folder, start, end);

		AppGlobals.getSession().getEventBus().dispatchEvent(event);
	}

	/**
	 * Returns an empty list when the calendar id for the folder is negative. The whole SQL is
	 * passed as the selection of MessageColumns.contentUri.
	 */
	public static List<CalendarEvent> queryAlarmEvents(ContentResolver resolver, int accountId, String folder, long start, long end) {

		// The default zone's current offset is added to both bounds. For example, at UTC+2 each
		// bound moves by 7,200,000 ms before it is compared with ALARMS.start_time.
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

		List<CalendarEvent> list = new ArrayList<CalendarEvent>();

		int calId = CalendarEventStore.getCalendarId(resolver, accountId,
				folder);
		if (calId >= 0) {
			String[] args = { String.valueOf(accountId), "" + calId,
					"" + (offset + start),
					"" + (offset + end) };
			
			Cursor cursor = resolver.query(
					MailProviderContract.MessageColumns.contentUri,
					null,
					"SELECT * FROM events WHERE aid =? AND cal_id=? AND _id IN (SELECT event_id FROM ALARMS WHERE start_time>= ? AND start_time< ? )",
					args, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						CalendarEvent calRec = new CalendarEvent(cursor, folder);
						list.add(calRec);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
				cursor = null;
			}
		}
		return list;
	}


	
	public int[] getReminderTimes(String event) {
		return reminderScheduler.parseCardId(event);
	}

	/**
	 * Returns the live SparseArray, not a copy; changes by either side are shared.
	 */
	public SparseArray<Account> getPendingAccounts() {
		return accountsByHash;
	}

	/**
	 * Removes by the email's hashCode, the same key that the code 376 path uses to store.
	 */
	public void removePendingAccount(Account account) {
		if(accountsByHash.size()>0) {
			if(account!=null) {
				accountsByHash.remove(account.getEmail().hashCode());
			}
		}
	}

	public interface CompletionListener {
		void onFinished();
	}

	/**
	 * An account can answer invitations when one of its server calendars supports scheduling.
	 */
	public boolean canRespondToInvitations(int accountId) {
		// An account without remote calendars gets false.
		for (CalendarRecord rec : getRemoteCalendars()) {
			if (rec.getAccountId() == accountId && rec.isScheduling())
				return true;
		}
		return false;
	}

	/**
	 * Called by the device calendar sync once device calendars are stored.
	 */
	public void onDeviceCalendarsLoaded() {
		checkHasVisibleCalendars();
	}

	/**
	 * recurring false also matches rid, so only that occurrence row goes. recurring true deletes
	 * every row with the uid in that calendar. Failures are logged and not rethrown.
	 */
	public void deleteEventFromProvider(CalendarEvent calendarEvent, boolean recurring) {
		try {
			String where=null;
			String[] whereArgs;
			if (!recurring) {
				where = "aid=? AND cal_id=? AND event_id = ?  AND rid=?";
				whereArgs = new String[] { "" + calendarEvent.getAccountId(),
						"" + calendarEvent.getCalendarId(), calendarEvent.getUid(),
						String.valueOf(calendarEvent.getRecurrenceId()) };
			}
			else {
				where = "aid=? AND cal_id=? AND event_id = ? ";
				whereArgs = new String[] { "" + calendarEvent.getAccountId(),
						"" + calendarEvent.getCalendarId(), calendarEvent.getUid() };
			}

			this.appContext.getContentResolver().delete(MailProviderContract.EventColumns.contentUri, where,
					whereArgs);
			
		} catch (Exception e) {
			Logger2.error(
					"AltoCalendarManager",
					" Error saving event "
							+ calendarEvent.toString() + " "
							+ e.toString());
		}
	}

	/**
	 * With an empty rid, every row with the uid in the account is deleted, in any calendar.
	 */
	public void deleteEventById(int accountId, String uid, String rid) {
		
		try {
			String where=null;
			String[] whereArgs;
			if(!TextUtils.isEmpty(rid)) {
				where = "aid=? AND event_id = ?  AND rid=?";
				whereArgs = new String[] { "" + accountId, uid, rid };
			}
				else {
					where = "aid=? AND event_id = ? ";
					whereArgs = new String[] { "" + accountId, uid };
				}

			this.appContext.getContentResolver().delete(MailProviderContract.EventColumns.contentUri, where,
					whereArgs);
			
		} catch (Exception e) {
			Logger2.error(
					"AltoCalendarManager",
					" Error deleting event "
							+ uid + " "
							+ e.toString());
		}
		
	}
	
	/**
	 * Counts the events starting after now and up to endTime. The range in whole days, rounded
	 * down, is measured to startTime when silent and to endTime otherwise. For example, 3 events
	 * and a range of 30 days with ALERT_DAYS 90 give true; 7 or more events give false.
	 */
	public  boolean shouldRefreshEvents(long startTime, long endTime, boolean silent) {
		boolean shouldUpdate = false;
		int current = this.countEventsBetween(System.currentTimeMillis(), endTime);
		long currentRange = silent ? (startTime - System.currentTimeMillis())/DateUtils.DAY_IN_MILLIS : (endTime - System.currentTimeMillis())/DateUtils.DAY_IN_MILLIS;
		
		if(current<7 && currentRange<ALERT_DAYS) shouldUpdate = true;
		
		return shouldUpdate;
	}

	/**
	 * Missing colors are computed from the calendar id and set on the records under LOCK. The
	 * provider batch runs after LOCK is released and uses AppGlobals.appContext; a failed batch is
	 * logged, and the in-memory colors stay changed.
	 */
	private void updateCalendarColors() {
		
		HashMap<String, Integer> map = new HashMap<String, Integer>();

			synchronized (LOCK) {
				
				for (CalendarRecord c :this.calendars) {
					if(c!=null) {
						if(c.getColor()==0) {
							String id = c.getCalendarId();
							if(!TextUtils.isEmpty(id)) {
								int color = CalendarUtils.colorFor(id);
								c.setColor(color);
								map.put(id, color);
							}
						}
					}
				}
			}	
		
		ContentValues values = null;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		for(String id : map.keySet()) {

				values = new ContentValues();
				values.put("color", map.get(id));

				ContentProviderOperation.Builder b = ContentProviderOperation
						.newUpdate(MailProviderContract.CalendarColumns.contentUri);

				b.withValues(values);
				b.withSelection("cal_id=?",
						new String[] { id } );

				ops.add(b.build());
		}

			try {
				if (ops.size() > 0 && AppGlobals.appContext!=null) {
					AppGlobals.appContext.getContentResolver().applyBatch(
							MailProviderContract.authority, ops);
				}
			} catch (Exception ex1) {
				Utils.logException(ex1);
			}
		
	}

	/**
	 * Runs on an AsyncTask. It copies the newest status of each event onto the cards that mention
	 * that event id.
	 */
	public void updateAttendeeStatusFromEvents( ){
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void[] param) {
					
				ContentResolver resolver = appContext.getContentResolver();
		        	       
				// The rows are newest first, so the first row seen for each event_id holds its
				// latest status.
				String query = "select event_id,status,aid from events where type=1 and status>0  order by modify_date desc";
		       
				Cursor cursor = resolver
	    				.query(MailProviderContract.EventColumns.rawQueryUri, null, query, null, null);
	    		
	    		Map<String, Pair<Integer,Integer>> leaders = new HashMap<String, Pair<Integer,Integer>>();
	    		
	    		
	    		if(cursor!=null && cursor.getCount()>0) {
	    			int count = cursor.getCount();
	
	    			int processed = 0;
	    			try {
	    				if (cursor.moveToFirst()) {

	    					do {
	    						processed++;
	    						
	    						String thread = cursor.getString(0);
	    						int rowStatus = cursor.getInt(1);
	    						int aid = cursor.getInt(2);
	    						
	    						// Event ids of five characters or fewer are skipped, so short ids
	    						// don't match many cards through the LIKE pattern.
	    						if(thread.length()>5) {
		    						if(!leaders.containsKey(thread)) {		    							
		    							leaders.put(thread, new Pair<Integer,Integer>(rowStatus,aid));
		    						}
	    						}
	    					
	    					}  while (cursor.moveToNext());
	    					
	    				}
	    			} catch (Throwable e) {
	    				// Any Throwable during the scan is logged with how many of how many rows
	    				// were read. The rows collected so far are still applied.
	    				Utils.logException(new Exception("updateAttendeeStatusUsingHostEvents(), cursor count:"+count+", processed:"+processed));
	    				
	    			} finally {
	    				cursor.close();
	    				cursor = null;
	    			}
	    		} else if (cursor != null) {
	    			cursor.close();
	    			cursor = null;
	    		}
	        	
	    		if(leaders.size()>0)    			
	    		
	    			for(String leader : leaders.keySet()) {
	    				int status = leaders.get(leader).first;
	    				// status and aid are concatenated into the SQL as integers, and the event
	    				// id goes in as a bound LIKE argument with % on both sides.
	    				query = "select _id from cards where valid=1 and aid="+leaders.get(leader).second+" and ((card_type=11 or card_type=12) and card_info like ?) and attendee_status!="+status;
	    				
	    				cursor = resolver
	    						.query(MailProviderContract.EventColumns.rawQueryUri, null, query, new String[] { "%" + leader + "%" }, null);
	    		
	    				List<Integer> cardIds = new ArrayList<Integer>();
	    				
	    				if(cursor!=null) {
	    					if (cursor.moveToFirst()) {
		    					do {
		    						int id = cursor.getInt(0);
		    						cardIds.add(id);
		    	
		    					}  while (cursor.moveToNext());
	    					}
	    					cursor.close();
	    				}
	    				
	    				if(cardIds.size()>0) {
							String ids = com.garrobex.mobile.mailcore.cache.Utils.joinList(cardIds, ",");

							String where = "_id IN ("+ids+")";
	    			
							ContentValues cv = new ContentValues();
							cv.put("attendee_status", status);
							resolver.update(
									MailProviderContract.CardColumns.contentUri,
									cv, where, null);
	    				}
	    			}
				
				return null;
			}
			
		}.execute();
		
	}
	
	/**
	 * Updates, on a background task, the cards of one account that mention uid and hold a
	 * different status. It also collects their positive group ids.
	 */
	public void updateAttendeeStatusForCards(final int accountId, final String uid, final int status) {
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void[] params) {
				String query = "select _id, gid from cards where valid=1 and aid="+accountId+" and ((card_type=11 or card_type=12) and card_info like ?) and attendee_status!="+status;
				
				Cursor cursor = appContext.getContentResolver()
	    				.query(MailProviderContract.EventColumns.rawQueryUri, null, query, new String[] { "%" + uid + "%" }, null);
	    		
	    		List<Integer> cardIds = new ArrayList<Integer>();
	    		List<Integer> groupIds = new ArrayList<Integer>();
	    		
	    		if(cursor!=null) {
	    			if (cursor.moveToFirst()) {
	    				do {
	    					int id = cursor.getInt(0);
	    					cardIds.add(id);
	    					
	    					int gid = cursor.getInt(1);
	    					// A gid of 0 or less means the card has no group, so it is not
	    					// collected.
	    					if(gid>0)
	    						groupIds.add(gid);
	    				}  while (cursor.moveToNext());
	    			}
	    			cursor.close();
	    		}
	    			
	    		if(cardIds.size()>0) {
	    			String ids = com.garrobex.mobile.mailcore.cache.Utils.joinList(cardIds, ",");
	    			
	    			String where = "_id IN ("+ids+")";
	    			
	    			ContentValues cv = new ContentValues();
	    			cv.put("attendee_status", status);
	    			appContext.getContentResolver().update(
	    					MailProviderContract.CardColumns.contentUri,
	    					cv, where, null);
	    		}
	    		
	    		for(Integer groupId: groupIds) {
	    			
		    		// Writes each group id back onto the message rows that already hold it, so the
		    		// stored values stay the same while the provider still runs an update for
		    		// those rows.
		    		String w2 = "AID="+accountId+
		    				" AND gid="+groupId;
					
		    		ContentValues values = new ContentValues();
		    		values.put("gid", groupId);
		    		appContext.getContentResolver().update(
							MailProviderContract.MessageColumns.contentUri,
							values, w2, null);
	    		}
	    		
				return null;
			}
		}.execute();
		
	}

	public boolean checkHasVisibleCalendars() {
		// Reset first, so a null cursor leaves the result false.
		hasVisibleCalendars = false;
		Cursor cursor=null;
		try {
			cursor = appContext
					.getContentResolver()
					.query(MailProviderContract.EventColumns.rawQueryUri,
							null,
							"select _id from calendars where visible=1",
							null, null);
			if (cursor != null) {
				
				hasVisibleCalendars = cursor.getCount()>0;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return hasVisibleCalendars;
	}

	/**
	 * Returning inside try still closes the cursor in finally; a null cursor gives false.
	 */
	public boolean hasLocalCalendars() {
		Cursor cursor=null;
		try {
			cursor = appContext
					.getContentResolver()
					.query(MailProviderContract.EventColumns.rawQueryUri,
							null,
							"select _id from calendars where type=1",
							null, null);
			if (cursor != null) {
				return cursor.getCount()>0;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return false;
	}

	/**
	 * The event must be non-null. Both dates are converted from the event's zone, and the zone is
	 * then set to the device default.
	 */
	public void toLocalTime(CalendarEvent record) {
		record.setStartDate(DateTimeUtils.localToZoneMillis(record.getStartDate(), record.getTimeZone()));
		record.setEndDate(DateTimeUtils.localToZoneMillis(record.getEndDate(), record.getTimeZone()));
		record.setTimeZone(TimeZone.getDefault().getID());
	}
	
	/**
	 * Does nothing for a null event or an empty zone, and leaves the stored zone unchanged.
	 */
	public void toUtcTime(CalendarEvent event) {
		if(event!=null && !TextUtils.isEmpty(event.getTimeZone())) {
			event.setStartDate(DateTimeUtils.zoneToLocalMillis(event.getStartDate(), event.getTimeZone()));
			event.setEndDate(DateTimeUtils.zoneToLocalMillis(event.getEndDate(), event.getTimeZone()));
		}
		
	}
	/**
	 * Number of visible accounts when pendingAccountIds was last built.
	 */
	int lastCalendarCount = 0;
	
	/**
	 * Returns 1 when only events from the start of today are left,
	 * 0 when there are no events and -1 otherwise
	 */
	public int getUpcomingEventState() {
		// The first count covers events from now to the end of today; the second covers the same
		// span from the start of today. For example, at 14:00 with one meeting from 9:00 to 10:00,
		// the counts are 0 and 1, so the result is 1.
		int count;
		long currentTime = System.currentTimeMillis();

		int todayCount = 0;
		int tomorrowCount = 0;
		
		long endOfDay = DateTimeUtils.endOfDay(currentTime);
		String query = "select name from events where all_day=0 and ((start_date>="+
	    		currentTime+" and start_date <="+endOfDay+
	    		") or (end_date>"+
	    		currentTime+" and end_date<="+endOfDay+
	    		" ))"+
	    		" and (cal_id in (select _id from calendars where visible=1) %s)";		
		
		// When shouldShowAllEventTypes is true, type 2 events are counted even if their calendar
		// is not visible.
		String assist = "";
			if (AppGlobals.getSession().shouldShowAllEventTypes())
				assist = " OR events.type=2";

			query = String.format(query, assist);
			    
		Cursor cursor=null;
			
		try {
			cursor = appContext.getContentResolver().query(
					MailProviderContract.EventColumns.rawQueryUri, null, query, null, null);
			if (cursor != null) {
				count = cursor.getCount();
				todayCount = count;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		
		
		long timeNow = DateTimeUtils.startOfDay(System.currentTimeMillis());
		
		query = String.format("select name from events where all_day=0 and ((start_date>="+
	    		timeNow+" and start_date <="+endOfDay+
	    		") or (end_date>"+
	    		timeNow+" and end_date<="+endOfDay+
	    		" ))"+
	    		" and (cal_id in (select _id from calendars where visible=1) %s)", assist);		
		
		try {
			cursor = appContext.getContentResolver().query(
					MailProviderContract.EventColumns.rawQueryUri, null, query, null, null);
			if (cursor != null) {
				count = cursor.getCount();

				tomorrowCount = count;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
				
				int state = -1;
				if (todayCount == 0 && tomorrowCount > 0) {
					state = 1;
				} else if (todayCount == 0 && tomorrowCount == 0) {
					state = 0;
				}
				
				return state;
		
	}
	
	 /**
	  * The callbacks to pass to the provider when deleting or saving an event.
	  */
	 public MailCallbacks.FolderDataCallback getDeleteListener(){
	    	return deleteEventListener;
	    }
	 
	 public MailCallbacks.FolderCallback getSaveListener(){
	    	return saveEventListener;
	    }
	 
	 /**
	  * Built lazily and rebuilt only when the number of visible accounts changes, so calendar
	  * changes alone don't refresh it.
	  */
	 ArrayList<Integer> pendingAccountIds = null;
    public boolean isAccountSyncNeeded(int accountId) {
    	
    	if(pendingAccountIds == null || lastCalendarCount!=AppGlobals.getSession().getAccountManager().getVisibleAccounts().size()) {
	    	pendingAccountIds = new ArrayList<Integer>();
	    	// When no remote calendars are loaded, the list is reloaded before the scan.
	    	if(getRemoteCalendars().size()==0)
				reloadCalendars();
			for(Account rec: AppGlobals.getSession().getAccountManager().getVisibleAccounts()) {
				for(CalendarRecord calRec: getRemoteCalendars()) {
					if(calRec!=null) {
						if(calRec.getAccountId()==rec.getAccountId() && !calRec.isScheduling()) {
							if(!pendingAccountIds.contains(rec.getAccountId())) {
								pendingAccountIds.add(rec.getAccountId());
							}
						}
					}
				}
			}
			lastCalendarCount = AppGlobals.getSession().getAccountManager().getVisibleAccounts().size();
    	}
		
		// False for accounts that own a remote calendar whose isScheduling is false. True for all
		// other ids, including unknown ones.
		return pendingAccountIds.contains(accountId) ? false : true;
	}

	public void requestEventsDelayed(final Account account,
			final String folder, final String recurrence, final long pastMillis,
			final long futureMillis, final MailCallbacks.MessageListCallback listener) {
		// The Handler binds to the calling thread's Looper, so a Looper is required there. The
		// request runs one second later.
		new Handler().postDelayed(new Runnable() {
               public void run() {
            		
            				AppGlobals
            						.getSession()
            						.getMailProvider()
            						.requestEventByUid(account, folder,
            								recurrence, pastMillis, futureMillis, true, listener);
            				
            			
               }
           }, 1000);
    
	}
	
	public void updateEventStatus(int accountId, int calendarId, String eventId, String recurrence, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		
		String selection = "aid=? AND cal_id=? AND event_id=?";
		String[] params = new String[] {String.valueOf(accountId),String.valueOf(calendarId), eventId };

		// With a recurrence, the rid condition and its argument are added in matching order.
		if(!TextUtils.isEmpty(recurrence)) {
			selection = selection + " AND rid=?";
			params = new String[] {String.valueOf(accountId),String.valueOf(calendarId), eventId, recurrence };
		}

		appContext.getContentResolver().update(MailProviderContract.EventColumns.contentUri, values, selection, params);
	}
	
	
	/**
	 * Reply handler for counted silent requests. A reply that names a recurrence asks again with
	 * that recurrence, so the batch count drops only when the final reply arrives.
	 */
	MailCallbacks.SyncCallback eventListener = new MailCallbacks.SyncCallback() {

		@Override
		public void onSync(boolean success,
		           int code, Account account, String folder, String recurrence, boolean push, final long startDate,
		           final long endDate) {

			
			onAccountSynced(account.getAccountId(), success, code);
			
			boolean hidden = AppGlobals.getSession().isAccountBlocked(account.getAccountId());
			
			// Blocked accounts take the else branch even when a recurrence is named, so their
			// request is still counted as done.
			if (!TextUtils.isEmpty(recurrence) && hidden==false) {

				getEventService().requestEvents(account,
						folder, 0L,
						0L, EVENT_SPAN_DAYS, recurrence, push, this, true);
			}
			else {
				sendEventRequest(account, folder, startDate, endDate, this, false);
				// Starts a background status pass for each reply, so a batch of N calendars runs
				// it N times.
				updateAttendeeStatusFromEvents();
				onEventRequestDone(folder);
			}
			
			if(!success) {
				Logger2.error("AltoCalendarManager", "Request event for calendar "+folder+" failed with code "+code);
			}
		}
	};
	
	/**
	 * Same as eventListener but without counting, so its replies never post the batch refresh.
	 */
	MailCallbacks.SyncCallback refreshListener = new MailCallbacks.SyncCallback() {

		@Override
		public void onSync(boolean success,
		           int code, Account account, String folder, String recurrence, boolean push, final long startDate,
		           final long endDate) {

			
			onAccountSynced(account.getAccountId(), success, code);
			boolean hidden = AppGlobals.getSession().isAccountBlocked(account.getAccountId());
			
			if (!TextUtils.isEmpty(recurrence) && hidden==false) {

				getEventService().requestEvents(account,
						folder, 0L,
						0L, EVENT_SPAN_DAYS, recurrence, push, this, true);
			}
			else {
			sendEventRequest(account, folder, startDate, endDate, this, false);
			updateAttendeeStatusFromEvents();
			}
			
			
			if(!success) {
				Logger2.error("AltoCalendarManager", "Request event for calendar "+folder+" failed with code "+code);
			}
	}

		};
		
		/**
		 * Reply handler for scheduleEventRequest range fetches: it posts one refresh once no
		 * recurrence follow-up is needed.
		 */
		MailCallbacks.SyncCallback rangeListener = new MailCallbacks.SyncCallback() {

			@Override
			public void onSync(boolean success,
			           int code, Account account, String folder, String recurrence, boolean push, final long startDate,
			           final long endDate) {

				
				onAccountSynced(account.getAccountId(), success, code);
				
				boolean hidden = AppGlobals.getSession().isAccountBlocked(account.getAccountId());
				
				if (!TextUtils.isEmpty(recurrence) && hidden==false) {

					getEventService().requestEvents(account,
							folder, 0L,
							0L, EVENT_SPAN_DAYS, recurrence, push, this, true);
				}
				else {
					updateAttendeeStatusFromEvents();
					 postRefreshEvent(true);
				}
				
				
		}

			};
			
	
	/**
	 * After an alarm fetch, the next day's alarms for that folder are set from the provider on a
	 * new thread, even if the fetch failed.
	 */
	MailCallbacks.AccountActionCallback calendarListener = new MailCallbacks.AccountActionCallback() {
		
		@Override
		public void onAccountAction(boolean success, int errorCode, final Account account, final String folder) {
			
			
			onAccountSynced(account.getAccountId(), success, errorCode);
			sendAlarmsAsync(account, folder);
		
		}
	};
	
	/**
	 * The first flag is passed to onAccountSynced as its onboarding flag, as in the other
	 * listeners.
	 */
	MailCallbacks.SyncCallback scrollListener = new MailCallbacks.SyncCallback() {

		@Override
		public void onSync(boolean onboarding,
		           int code, Account account, String folder, String recurrence, boolean push, final long startDate,
		           final long endDate) {

			
			onAccountSynced(account.getAccountId(), onboarding, code);
			boolean hidden = AppGlobals.getSession().isAccountBlocked(account.getAccountId());
			
			if (!TextUtils.isEmpty(recurrence) && !hidden) {

				getEventService().requestEvents(account,
						folder, 0L,
						0L, EVENT_SPAN_DAYS, recurrence, push, this, true);
			}
			else {
			// Alarms are set before the scroll reply is counted; both happen only when no
			// recurrence follow-up was sent.
			sendAlarmsAsync(account, folder);
			onScrollRequestDone(folder, startDate, endDate);
			
			}
			
		}
	};
	
	
	MailCallbacks.MessageListCallback reminderListener = new MailCallbacks.MessageListCallback() {
	    @Override
	    public void onMessageList(boolean ok, int errCode, final Account account, final String folder, String uid, long startMillis, long endMillis) {
	    
	    	onAccountSynced(account.getAccountId(), ok, errCode);
	    	
	    	// The folder lookup can create an in-memory internal calendar when the folder is "0".
	    	CalendarRecord calendar = findCalendarByFolder(folder);
	    	
	    	if(calendar!=null){
	    		CalendarEvent event = CalendarEventStore.getEventByEventId(calendar.getDatabaseId(), uid, appContext.getContentResolver());
	    		
	    		if(event!=null) {
	    			// Status 2 goes with the uid and the calendar's database id. The refresh below
	    			// is posted whenever the calendar was found, even if the event was not.
	    			ImageEvent imageEvent = new ImageEvent(uid,
	    					null, calendar.getDatabaseId(), 2);

	    			AppGlobals.getSession().getEventBus().dispatchEvent(imageEvent);
	    			AlarmUtils.setCalendarAlarms(appContext, event);
	    		}
	    		
	    		postRefreshEvent(true);
	    	}
			}
	};
	
	MailCallbacks.FolderDataCallback deleteEventListener = new MailCallbacks.FolderDataCallback() {
		@Override
		public void onFolderData(boolean ok, int errorCode, Account account,
				CalendarEvent data, OccurrenceScope scope) {


			onAccountSynced(account.getAccountId(), ok, errorCode);
			
			// Error code -1 is handled like success. When it comes with ok false, the provider
			// rows are deleted here as well.
			if (ok || errorCode == -1) {
				Utils.showToast(appContext,
						appContext.getString(R.string.calendar_event_deleted));

				
				if (errorCode == -1 && !ok) {
					// ThisOccurrence deletes only the occurrence row; every other scope deletes
					// all rows with the uid.
					deleteEventFromProvider(data, scope != OccurrenceScope.ThisOccurrence);
				}
				deleteThreadEvents(AppGlobals.appContext.getContentResolver(),
							account.getAccountId(), data);
				
				// The recurrence id is sent only for a single-occurrence delete, and the status is
				// 0.
				postCalendarEvent(data.getUid(), (scope == OccurrenceScope.ThisOccurrence ? data.getRecurrenceId() : null), data.getCalendarId(), 0);

			} else {
				Utils.showToast(appContext, appContext.getString(R.string.calendar_event_not_deleted));

			}

		}
	};

	
	MailCallbacks.FolderCallback saveEventListener = new MailCallbacks.FolderCallback() {
		@Override
		public void onFolder(boolean ok, int errorCode,
				final CalendarEvent event) {

			if(event!=null)
				onAccountSynced(event.getAccountId(), ok, errorCode);

			// Error code -1 stores the event through saveSplitEvents and shows the offline
			// message; the event must be non-null on this path.
			if (ok || errorCode == -1) {

				if (errorCode == -1) {
					try {
						CalendarEventStore.saveSplitEvents(appContext.getContentResolver(),
								event);

					} catch (Exception e) {
						Logger2.error("AltoCalendarManager", "Problems saving event off-line " + e.toString());
					}
					Utils.showToast(appContext, appContext.getString(R.string.event_saved_offline));
				} else {
					
					// The event's calendar must be loaded, or rec is null here.
					CalendarRecord rec = findCalendarById(event.getCalendarId());
					
					if(!rec.isVisible()) {
						Utils.showToast(appContext, appContext.getString(R.string.invisible_calendar_warning));
					}
					else
					Utils.showToast(appContext, appContext.getString(R.string.calendar_event_saved));

					// Events with a recurrence rule are fetched back over a 14-day window, and
					// others over one hour.
					if (TextUtils.isEmpty(event.getRrule()))
						scheduleEventRequest(event, false);
					else
						scheduleEventRequest(event, true);
				}
			} else {

				Utils.showToast(appContext, appContext.getString(R.string.calendar_event_not_saved));
			}
		}
	};

	/**
	 * Runs syncCalendarList off the main thread, then calls onRefreshRequested on the listener
	 * from onPostExecute.
	 */
	class CalendarRefreshTask extends AsyncTask<Void, Void, Void> {
		Context context;
		Reloadable listener;

		public CalendarRefreshTask(Context context, Reloadable listener) {
			this.context = context;
			this.listener = listener;
		}

		protected Void doInBackground(Void... params) {
			refreshCalendarList();
			return null;
		}

		protected void onPostExecute(Void result) {
			notifyDone();
		}

		protected void refreshCalendarList() {
			AltoCalendarManager.this.syncCalendarList();
		}

		protected void notifyDone() {
			if (listener != null) {
				listener.onRefreshRequested();
			}
		}
		

	}

	/**
	 * Synchronized on this, the monitor shared with the scroll and refresh completion handlers.
	 * Each call starts another task.
	 */
	public synchronized void startRefreshTask() {
		new CalendarRefreshTask(appContext, this).execute();
	}

	/**
	 * Intentionally empty: finished CalendarRefreshTask runs end here.
	 */
	@Override
	public void onRefreshRequested() {
	}

	public interface AccountSyncListener {
		void onComplete();
	}
}
