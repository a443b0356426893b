/*
 * Shows the calendar settings screen: calendars grouped under an owner header, each with a color
 * box and a visibility switch, plus "connect" rows for accounts still waiting for calendar access
 * and a banner asking for calendar write permission. refreshCalendars rebuilds everything from the
 * session's calendar manager on the UI thread. It runs when the view is created, in onResume when
 * the permission state has changed, and after an account sync started by a MessageMoveEvent from
 * the session event bus. m_calendarPermissionGranted is shared by these paths to detect permission
 * changes. Rows go to the host or device container by record type, and pending-account rows always
 * go to the host container.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.calendar.AltoCalendarManager;
import com.garrobex.mobile.mail.event.MessageMoveEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CalendarSettingsFragment2 extends BaseFragment {

	private View hostCalendarTitle, deviceCalendarTitle, calendarEmptyView;
	private LinearLayout hostCalendarContainer, deviceCalendarContainer;
	/**
	 * Last WRITE_CALENDAR state seen by a rebuild; onResume compares it with the live state so a
	 * reload only happens when the user changed the permission elsewhere.
	 */
	private boolean m_calendarPermissionGranted;
	private CompoundButton calendarPermissionSwitch;
	private View calendarPermissionView;
	
	/**
	 * Primary calendar account address from preferences, or the empty string when none is set.
	 */
	String accountAddress = "";

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is only set when the host activity is a SettingsSubActivity; other hosts keep
		// their own title.
		if(getActivity() instanceof SettingsSubActivity) ((SettingsSubActivity)getActivity()).setTitle(getString(R.string.settings_title_calendar));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.settings_visible_calendars_layout, container, false);
		// Initial permission snapshot, taken before the first rebuild.
		m_calendarPermissionGranted = PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
		
		calendarPermissionView = rootView.findViewById(R.id.enable_calendar_permission);
		BackgroundDrawables.setBackgroundRes(calendarPermissionView, R.color.mail_purple_color, true);
		calendarPermissionSwitch = (CompoundButton)rootView.findViewById(R.id.enable_calendar_permission_switch);
		hostCalendarTitle = rootView.findViewById(R.id.calendar_host_title);
		hostCalendarContainer = (LinearLayout) rootView.findViewById(R.id.host_calendars);
		deviceCalendarTitle = rootView.findViewById(R.id.calendar_device_title);
		deviceCalendarContainer = (LinearLayout) rootView.findViewById(R.id.device_calendars);
		calendarEmptyView = rootView.findViewById(R.id.calendar_empty);

		accountAddress = AppGlobals.getSession().getPreferences(getActivity()).getCalendarPrimaryAccount("");

		// The listener is unregistered in onDestroyView.
		AppGlobals.getSession().getEventBus().addListener(calendarChangeListener);
		refreshCalendars();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: the snapshot was false at creation and the user then granted the permission in
		// system settings, so the live value is true, the two differ, and the calendars are
		// reloaded.
		boolean calendarPermissionChange = m_calendarPermissionGranted != PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
		if(calendarPermissionChange) {
			// The manager reloads its calendar lists before the rebuild, so local calendars that
			// have just become readable are included.
			AppGlobals.getSession().getCalendarManager().refreshCalendarsWith(new AltoCalendarManager.CompletionListener() {
				@Override
				public void onFinished() {
					refreshCalendars();
				}
			}); 
		}
	}

	/**
	 * On a MessageMoveEvent, the event's account is taken off the pending list and synced; once
	 * the sync completes, the list is rebuilt.
	 */
	EventListener<MessageMoveEvent> calendarChangeListener = new EventListener<MessageMoveEvent>(MessageMoveEvent.class) {
		@Override
		public boolean onEvent(final MessageMoveEvent moveEvent) {

			if(moveEvent!=null) {
				if(moveEvent.getAccount()!=null) AppGlobals.getSession().getCalendarManager().removePendingAccount(moveEvent.getAccount());
				AppGlobals.getSession().getCalendarManager().syncAccount(moveEvent.getAccount(), true, new AltoCalendarManager.AccountSyncListener(){

					@Override
					public void onComplete() {
						// Posting through a view puts the rebuild on the main thread's queue,
						// because the sync callback's thread is not known here.
						calendarEmptyView.post(new Runnable(){

							@Override
							public void run() {
								refreshCalendars();
							}});
					}});
			}

			return false;
		}
	};

	public void refreshCalendars() {		
		// Nothing is rebuilt when the activity is gone or the fragment is not attached, because
		// getActivity() would be unusable.
		if(Utils.isActivityAlive(getActivity()) && isAdded() && !isDetached()){
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
		
					// The permission is read again on every rebuild, so the snapshot always
					// matches what is currently shown.
					m_calendarPermissionGranted = PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
		
					// The containers only exist after onCreateView; a call before that returns
					// without doing anything.
					if ((hostCalendarContainer == null) || (deviceCalendarContainer == null)) return;
		
					// Clearing first makes each rebuild start from scratch; without it, every
					// refresh would append duplicate rows.
					hostCalendarContainer.removeAllViews();
					deviceCalendarContainer.removeAllViews();
		
					List<CalendarRecord> calendarRecords = new ArrayList<CalendarRecord>();
					
					// Remote calendars come first and local ones are only added with permission,
					// so remote owners' headers appear above local ones.
					calendarRecords.addAll(AppGlobals.getSession().getCalendarManager().getRemoteCalendars());
					
					if(m_calendarPermissionGranted) {
						calendarRecords.addAll(AppGlobals.getSession().getCalendarManager().getLocalCalendars());
					}
					
					// Maps each owner to the index of its first record; only containsKey is
					// consulted. Example: owners A, A, B give headers on records 0 and 2, and
					// record 1 gets a divider. Records of one owner must be adjacent, or a later
					// run of A gets no header.
					Hashtable<String, Integer> calendarAdded = new Hashtable<String, Integer>();
					
		
					if(calendarRecords != null && !calendarRecords.isEmpty()) {
		
						int count = 0;
						for(CalendarRecord calendarRecord: calendarRecords) {
							String calendarRecordOwner = calendarRecord.getOwner();
							boolean showHeader = false;
							if (!calendarAdded.containsKey(calendarRecordOwner)) {
								calendarAdded.put(calendarRecordOwner, count);
								showHeader = true;
							}
							count++;
							addCalendarRow(showHeader, calendarRecord, calendarRecord.getType());
						}
					}
					
					// Pending accounts are appended after all calendar rows; the SparseArray is
					// walked by position, using keyAt to fetch each entry.
					SparseArray<Account> accountsPending = AppGlobals.getSession().getCalendarManager().getPendingAccounts();
					
					if(accountsPending!=null) {
						int c = accountsPending.size();
						if(c>0) {
							for (int i = 0; i < c; i++) {
								int key = accountsPending.keyAt(i);
								Account pendingAccount = accountsPending.get(key);
								if(pendingAccount!=null) addAccountRequestRow(pendingAccount.getEmail(), pendingAccount);
							}
						}
					}
					
		
					// These counts include pending-account rows, so the host section stays visible
					// with no host calendars if an account is still pending.
					int hostCalendarCount = hostCalendarContainer.getChildCount();
					int deviceCalendarCount = deviceCalendarContainer.getChildCount();
					boolean hasHostCalendars = hostCalendarCount > 0;
					boolean hasDeviceCalendars = deviceCalendarCount > 0;		
		
					hostCalendarTitle.setVisibility(hasHostCalendars ? View.VISIBLE : View.GONE);
					hostCalendarContainer.setVisibility(hasHostCalendars ? View.VISIBLE : View.GONE);
					deviceCalendarTitle.setVisibility(hasDeviceCalendars ? View.VISIBLE : View.GONE);
					deviceCalendarContainer.setVisibility(hasDeviceCalendars ? View.VISIBLE : View.GONE);
		
					// The empty view appears only when both sections are empty.
					if (!hasHostCalendars && !hasDeviceCalendars) {
						calendarEmptyView.setVisibility(View.VISIBLE);
					} else {
						calendarEmptyView.setVisibility(View.GONE);
					}
					
					calendarPermissionView.setVisibility(m_calendarPermissionGranted ? View.GONE : View.VISIBLE);
					
					// While permission is missing, the switch is reset to off and its listeners
					// are attached again on each rebuild, so after a denied request it can be
					// toggled again.
					if(!m_calendarPermissionGranted) {
						calendarPermissionSwitch.setChecked(false);
						calendarPermissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
		
							@Override
							public void onCheckedChanged(CompoundButton button, boolean isChecked) {
								if(isChecked) {
									// Only turning the switch on requests the permission; the
									// outcome is picked up by the comparison in onResume.
									PermissionHelper.requestPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
								}
							}});
						calendarPermissionView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View button) {
								PermissionHelper.requestPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);
							}
						});
					}
				}
			});
		}
		
	}

	/**
	 * Builds one calendar row and adds it to the container that matches type. When showHeader is
	 * set, the header shows the owner: for HOST records this is the matching account's description
	 * if it is non-empty, otherwise the owner address. The switch's tag carries the calendar's
	 * database id, which its listener passes to setCalendarVisible. With a null record, the row is
	 * still added with its layout defaults.
	 */
	private void addCalendarRow(boolean showHeader, final CalendarRecord record, int type) {

		View row = getLayoutInflater(null).inflate(R.layout.layout_account_item_settings, null);
		View headerContainer = row.findViewById(R.id.calendar_header_holder);
		View divider = row.findViewById(R.id.calendar_divider);
		AolCustomTextView headerTextView = (AolCustomTextView) row.findViewById(R.id.calendar_header);
		AolCustomTextView nameTextView = (AolCustomTextView) row.findViewById(R.id.calendar_name);
		CompoundButton visibleCalendarSwitch = (CompoundButton) row.findViewById(R.id.visible_calendar_switch);
		View colorBox = row.findViewById(R.id.calendar_color);

		

		if (record != null) {		
			if (showHeader) {
				headerContainer.setVisibility(View.VISIBLE);
				if (type == CalendarType.HOST) {
					Account account = AppGlobals.getSession().getAccountManager().getAccountByAddress(record.getOwner());
					if(account!=null && !TextUtils.isEmpty(account.getDescription())) headerTextView.setText(account.getDescription());
					else headerTextView.setText(record.getOwner());
				} else headerTextView.setText(record.getOwner());
				divider.setVisibility(View.GONE);
			} else {
				headerContainer.setVisibility(View.GONE);
				divider.setVisibility(View.VISIBLE);

			}
			
			Drawable colorBoxDrawable = colorBox.getBackground();
			if(colorBoxDrawable!=null) {
				// mutate() gives this row its own drawable state, so the color filter does not
				// tint other rows that share the same background.
				colorBoxDrawable.mutate();
				colorBoxDrawable.setColorFilter(record.getColor(), PorterDuff.Mode.SRC_ATOP);
			}
			
			nameTextView.setText(record.getName());
			// The id is stored as a String tag because the listener casts the tag back to String.
			visibleCalendarSwitch.setTag(""+record.getDatabaseId());
			visibleCalendarSwitch.setChecked(record.isVisible());
			visibleCalendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String calendarId = (String) buttonView.getTag();
					AppGlobals.getSession().getCalendarManager().setCalendarVisible(calendarId, isChecked);
				}
			});
		}
		
		// Types other than HOST and DEVICE are inflated but never added.
		if (type == CalendarType.HOST) {
			hostCalendarContainer.addView(row);
		} else if (type == CalendarType.DEVICE) {
			deviceCalendarContainer.addView(row);
		}

	}
	

	/**
	 * Builds a row for an account that lacks calendar scope and adds it to the host container. The
	 * Account travels as the button's tag. Clicking requests scope for non-aggregated accounts. A
	 * denial with request code 2 opens a dialog whose OK button starts LoginActivity in relogin
	 * mode for that account's email and mail authority.
	 */
	private void addAccountRequestRow(String accountName, Account account) {
		View row = getLayoutInflater(null).inflate(R.layout.layout_account_item_fte, null);
		AolCustomTextView nameTextView = (AolCustomTextView) row.findViewById(R.id.calendar_account);
		nameTextView.setText(accountName);
		AolCustomTextView accountSummaryTextView = (AolCustomTextView) row.findViewById(R.id.calendar_account_summary);
		
		accountSummaryTextView.setText(getString(R.string.no_calendar_scope, account.getDefaultDisplayName()));
		AolCustomTextView accountConnectButton = (AolCustomTextView) row.findViewById(R.id.calendar_account_request);
		
		accountConnectButton.setTag(account);
		accountConnectButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Account account = (Account)v.getTag();
				
				if(account!=null && !account.isAggregated()) AppGlobals.getSession().getAccountManager().
				requestAccountScope(account, true, new MailCallbacks.AccountCallback(){
					public void onAccount(boolean allowed, final int requestCode, final Account acct) {
						// The scope callback can arrive after the fragment has left the screen, so
						// the dialog is only built while it is still attached.
						if(Utils.isActivityAlive(getActivity()) && isAdded() && !isDetached()){
							// Request code 2 means calendar access was denied
							if(!allowed && requestCode==2) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
								builder.setTitle(R.string.access_reuired);
								builder.setMessage(R.string.calendar_access_reuired);
								builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String accountEmail = null;
										String accountDomain = null;
										if (acct != null) {
											accountEmail = acct.getEmail();
											accountDomain = acct.getMailAuthority();
										}

										// Relogin is skipped when the callback account is null or
										// has no email.
										if (!TextUtils.isEmpty(accountEmail)) {
											Intent i = new Intent(AppGlobals.appContext, LoginActivity.class);
											i.putExtra("requestEmailAddress", accountEmail);
											i.putExtra("requestEmailProvider", accountDomain);
											i.putExtra("requestCode", 2);
											i.putExtra("LoginActivity.LOGIN_MODE", "relogin");
											// The activity is started from the application
											// context, which requires FLAG_ACTIVITY_NEW_TASK.
											i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											AppGlobals.appContext.startActivity(i);
										}
									}
								});

								// Showing is skipped for a finishing activity, and any failure to
								// show is logged instead of thrown.
								try {
									if (!getActivity().isFinishing()) {
										builder.show();
									}
								} catch (Exception e) {
									Utils.logException(new Exception("Can't show calendar permission dialog"));
								}
							}
						}
					}
				});
				
			}	
		});
		
		hostCalendarContainer.addView(row);
	}

	@Override
	public void onDestroyView() {
		// Balances the addListener call made in onCreateView.
		AppGlobals.getSession().getEventBus().removeListener(calendarChangeListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroyOptionsMenu() {
		// The listener is also removed when the options menu is destroyed.
		AppGlobals.getSession().getEventBus().removeListener(calendarChangeListener);
		super.onDestroyOptionsMenu();
	}
}
