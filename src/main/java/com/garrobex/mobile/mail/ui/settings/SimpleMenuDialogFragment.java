/*
 * Shows a cancellable list dialog whose rows come from one of several string-array resources,
 * chosen by an integer menu type, and reports the tapped row to a MenuSelectionListener. A caller
 * creates it with newInstance or setListenerAndType and then calls show. onCreateDialog picks the
 * array, caches it, optionally drops its first entry and builds the AlertDialog. The menu type,
 * first-item flag and theme flag survive recreation through onSaveInstanceState. The listener is
 * not saved, so after a restore it must be set again before taps reach anyone.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;

public class SimpleMenuDialogFragment extends BaseDialogFragment {
	/**
	 * When true, the first entry of the chosen array is left out of the list.
	 */
	boolean isFirstItem;
	boolean isDarkTheme;
	/**
	 * Selects the array in onCreateDialog and is passed back unchanged to the listener. A value
	 * with no case gives an empty list with only the cancel button.
	 */
	int menuType;
	private MenuSelectionListener listener;
	/**
	 * Each array below is loaded from resources on first use and kept for the life of this
	 * instance.
	 */
	private String[] snoozeWeekend = null;
	private String[] snoozeHours = null;
	private String[] snoozeMinutes = null;
	private String[] sonomaDays = null;
	private String[] sonomaMinutes = null;
	private String[] sonomaShowCards = null;
	private String[] eventRruleItems = null;
	private String[] calendarEventsTimes = null;
	private String[] allDayEventTimes = null;
	private String[] alertTypes = null;

	/**
	 * Passes isDarkTheme as false, so the style comes from Utils.getDialogStyle().
	 */
	public static SimpleMenuDialogFragment newInstance(
			MenuSelectionListener listener, int menuType, boolean isFirstItem) {
		return newInstance(listener, menuType, isFirstItem, false);
	}

	/**
	 * Fields are set directly rather than through arguments, so only the values written in
	 * onSaveInstanceState come back after recreation.
	 */
	public static SimpleMenuDialogFragment newInstance(
			MenuSelectionListener listener, int menuType, boolean isFirstItem,
			boolean isDarkTheme) {
		SimpleMenuDialogFragment smdf = new SimpleMenuDialogFragment();
		smdf.menuType = menuType;
		smdf.isFirstItem = isFirstItem;
		smdf.listener = listener;
		smdf.isDarkTheme = isDarkTheme;
		return smdf;
	}

	private String[] getSnoozeHours() {
		if (snoozeHours == null) {
			snoozeHours = getResources().getStringArray(
					R.array.snooze_settings_hours);
		}
		return snoozeHours;
	}

	private String[] getSnoozeMinutes() {
		if (snoozeMinutes == null) {
			snoozeMinutes = getResources().getStringArray(
					R.array.snooze_settings_minutes);
		}
		return snoozeMinutes;
	}

	private String[] getSnoozeWeekend() {
		if (snoozeWeekend == null) {
			snoozeWeekend = getResources().getStringArray(
					R.array.snooze_settings_weekend);
		}
		return snoozeWeekend;
	}

	private String[] getSonomaDays() {
		if (sonomaDays == null) {
			sonomaDays = getResources().getStringArray(
					R.array.sonoma_settings_days);
		}
		return sonomaDays;
	}

	private String[] getSonomaMinutes() {
		if (sonomaMinutes == null) {
			sonomaMinutes = getResources().getStringArray(
					R.array.sonoma_settings_minutes);
		}
		return sonomaMinutes;
	}

	private String[] getSonomaShowCards() {
		if (sonomaShowCards == null) {
			sonomaShowCards = getResources().getStringArray(
					R.array.sonoma_show_cards);
		}
		return sonomaShowCards;
	}

	private String[] getEventRruleItems() {
		if (eventRruleItems == null) {
			eventRruleItems = getResources().getStringArray(
					R.array.event_rrule_items);
		}
		return eventRruleItems;
	}

	private String[] getCalendarEventsTimes() {
		if (calendarEventsTimes == null) {
			calendarEventsTimes = getResources().getStringArray(
					R.array.calendar_settings_events_times);
		}
		return calendarEventsTimes;
	}

	private String[] getAllDayEventTimes() {
		if (allDayEventTimes == null) {
			allDayEventTimes = getResources().getStringArray(
					R.array.calendar_settings_all_day_event_times);
		}
		return allDayEventTimes;
	}

	/**
	 * Shares the allDayEventTimes cache with getAllDayEventTimes, so whichever of the two runs
	 * first on this instance decides which array both return.
	 */
	private String[] getAllDayEventTimesFormat() {
		if (allDayEventTimes == null) {
			allDayEventTimes = getResources().getStringArray(
					R.array.calendar_settings_all_day_event_times_format);
		}
		return allDayEventTimes;
	}

	private String[] getAlertTypes() {
		if (alertTypes == null) {
			alertTypes = getResources()
					.getStringArray(R.array.add_alert_types);
		}
		return alertTypes;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ArrayList<CardMeta> items = new ArrayList<CardMeta>();
		String[] options = null;

		// maybe we are recreating this...get the latest data if possible...
		if (savedInstanceState != null) {
			// Saved values replace the field defaults, because the framework rebuilds the fragment
			// through its no-argument constructor and skips newInstance.
			menuType = savedInstanceState.getInt("extras_mSlideMenuType");
			isFirstItem = savedInstanceState.getBoolean("extras_mIsFirstItem");
			isDarkTheme = savedInstanceState.getBoolean("extras_isDarkTheme");
		}

		switch (menuType) {
		case 0:
			options = getSnoozeHours();
			break;

		case 1:
			options = getSnoozeWeekend();
			break;

		case 2:
			options = getSnoozeMinutes();
			break;

		// Menu types 11 and 13 show the same day list.
		case 11:
		case 13:
			options = getSonomaDays();
			break;

		case 12:
			options = getSonomaMinutes();
			break;

		case 14:
			options = getSonomaShowCards();
			break;

		case 5:
			options = getEventRruleItems();
			break;

		case 20:
			options = getCalendarEventsTimes();
			break;

		case 21:
			options = getAllDayEventTimes();
			break;

		case 22:
			options = getAllDayEventTimesFormat();
			// currentSetting is a time in minutes of the day, which DateTimeUtils turns into
			// display text for the format strings. Because options is the cached array, its
			// entries are overwritten in place.
			int currentSetting = AppGlobals.getSession()
					.getPreferences(getActivity()).getCalendarAllDayEventsTime();
			// fill the current setting into every entry except the first
			for (int i = 1; i < options.length; i++) {
				options[i] = String.format(options[i],
						DateTimeUtils.formatMinutesOfDay(currentSetting));
			}

			break;
		case 23:
			options = getAlertTypes();
			break;

		}

		// Example: with four options and isFirstItem true, CardMeta ids 1, 2 and 3 are added and
		// the dialog shows three rows.
		if (options != null && options.length > 0) {
			int startIndex;
			if (isFirstItem) {
				startIndex = 1;
			} else {
				startIndex = 0;
			}
			for (int i = startIndex; i < options.length; ++i) {
				String item = options[i];
				items.add(new CardMeta(i, item, 0));
			}
		}

		CharSequence[] menuItems = new CharSequence[items.size()];

		for (int i = 0; i < items.size(); i++) {
			menuItems[i] = items.get(i).getName();
		}

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(),
				isDarkTheme ? R.style.DarkAltoAlertDialogStyle
						: Utils.getDialogStyle());

		// index is the row position in the shown list, not the CardMeta id. In the example above,
		// tapping the first row reports 0 even though its text came from options[1].
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int index) {

				// The click handler reads the listener and menuType fields at tap time, not at
				// build time. When the listener is null, as after recreation, a tap only closes
				// the dialog.
				if (listener != null && items != null && index >= 0
						&& index < items.size()) {
					listener.onSelected(menuType, index);
				}
			}
		});
		// Passing a null listener to the negative button means it just dismisses the dialog.
		// setCancelable lets the back key close it too.
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setCancelable(true);
		builder.setOnKeyListener(keyListener);
		AlertDialog dialog = builder.create();

		// clear the list's background and padding
		if (dialog != null && dialog.getListView() != null) {
			dialog.getListView().setBackgroundColor(0);
			dialog.getListView().setPadding(0, 0, 0, 0);
		}

		return dialog;
	}

	@Override
	public void show(FragmentManager fragmentManager, String tag) {

		if (fragmentManager != null) {
			// only add a new instance if none with this tag exists yet
			Fragment previousInstance = fragmentManager
					.findFragmentByTag(tag);
			if (previousInstance == null) {
				try {
					// Any exception from committing the transaction is logged twice and swallowed,
					// so the caller never sees it and no dialog appears.
					super.show(fragmentManager, tag);
				} catch (Exception e) {
					Logger2.error("AltoMail - SimpleMenuDialogFragment","Failed to commit this transaction"
							+ e.toString());
					Utils.logException(new Exception(
							"in SimpleMenuDialogFragment::show(FragmentManager manager, String tag), "
									+ e.toString()));
				}
			}else{
				if (previousInstance.isHidden()){
					fragmentManager.beginTransaction().show(previousInstance).commit();
				}
			}
		}
	}

	/**
	 * Returns false for every key so the dialog's default key handling, including back-to-cancel,
	 * still runs.
	 */
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
	};

	/**
	 * Receives the menu type the dialog was built for and the tapped row position.
	 */
	public static interface MenuSelectionListener {
		public void onSelected(int menuType, int selectedIndex);
	}

	/**
	 * Lets a caller reattach a listener after a restore. Because the click handler reads both
	 * fields when a row is tapped, values set after the dialog is built still apply to later taps.
	 */
	public void setListenerAndType(MenuSelectionListener listener,  int menuType) {
		this.listener = listener;
		this.menuType = menuType;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		Utils.logIfEnabled(
				"SimpleMenuDialogFragment:onSaveInstanceState()",
				2);

		// These keys must match the ones read back in onCreateDialog.
		outState.putInt("extras_mSlideMenuType", menuType);
		outState.putBoolean("extras_mIsFirstItem", isFirstItem);
		outState.putBoolean("extras_isDarkTheme", isDarkTheme);

		super.onSaveInstanceState(outState);
	}
}
