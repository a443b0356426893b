/*
 * Calendar reminder settings screen with three rows: the alert choice for timed events, a list
 * choice for all-day events, and the time of day for all-day alerts. The two list rows open
 * SimpleMenuDialogFragment with type codes 20 and 21, and the choice comes back through
 * onSelected. The time row opens TimePickerFragment, and its choice comes back through
 * onTimeChosen. Each callback stores the value in the session preferences and refreshes the
 * matching text. Pickers that the fragment manager restores are found by tag and bound to this
 * fragment again.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.DateTimeUtils;

public class AlertTimesFragment extends BaseFragment implements TimePickerFragment.TimeSetListener, SimpleMenuDialogFragment.MenuSelectionListener {
	private TextView eventsAlertTimeText;
	private TextView allDayDayText;
	private TextView allDayTimeText;

	private View eventsDayContainer;

	/**
	 * The tags passed to show() are the same ones looked up later to rebind restored pickers, so
	 * the two must stay in sync.
	 */
	private OnClickListener reminderClickListener = new OnClickListener() {
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.calendar_events_day_container:
					SimpleMenuDialogFragment.newInstance(AlertTimesFragment.this, 20, false).show(getFragmentManager(), "ReminderEventPicker");
					break;
					
				case R.id.all_day_event_day:
					SimpleMenuDialogFragment.newInstance(AlertTimesFragment.this, 21, false).show(getFragmentManager(), "ReminderAllDayDayPicker");
					break;
					
				case R.id.all_day_event_time:
					// The all-day time is stored as minutes since midnight. It is split into hour
					// and minute here to seed the picker.
					int[] hourMin = DateTimeUtils.splitMinutesOfDay(AppGlobals.getSession().getPreferences(getActivity()).getCalendarAllDayEventsTime());
					
					TimePickerFragment.newInstance(hourMin[0], hourMin[1], AlertTimesFragment.this).show(getFragmentManager(), "ReminderAllDayTimePicker");
					break;
			}
		}
	};

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof SettingsSubActivity)
			((SettingsSubActivity)getActivity()).setToolbarTitle(getString(R.string.settings_title_calendar));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_alert_times_layout, container, false);
		
		eventsAlertTimeText = (TextView)view.findViewById(R.id.events_alert_time);
		allDayDayText = (TextView)view.findViewById(R.id.all_day_event_day);
		allDayTimeText = (TextView)view.findViewById(R.id.all_day_event_time);
		
		eventsDayContainer = view.findViewById(R.id.calendar_events_day_container);
		
		BackgroundDrawables.setBackgroundRes(eventsDayContainer, R.color.mail_purple_color, true);
		
		eventsDayContainer.setOnClickListener(reminderClickListener);
		
		updateEventsAlertText();
		
		allDayDayText.setOnClickListener(reminderClickListener);
		BackgroundDrawables.setBackgroundRes(allDayDayText, R.color.mail_purple_color, true);
		updateAllDayEventText();
		
		allDayTimeText.setOnClickListener(reminderClickListener);
		BackgroundDrawables.setBackgroundRes(allDayTimeText, R.color.mail_purple_color, true);
		updateAllDayTimeText(AppGlobals.getSession().getPreferences(getActivity()).getCalendarAllDayEventsTime());
		
		// A picker restored under the same tag gets this instance as its listener again, along
		// with its type code. A choice made after the view is rebuilt still reaches onSelected.
		SimpleMenuDialogFragment rpf;
		rpf = (SimpleMenuDialogFragment)getFragmentManager().findFragmentByTag("ReminderEventPicker");
		if (rpf != null) {
			rpf.setListenerAndType(this, 20);
		}
		
		rpf = (SimpleMenuDialogFragment)getFragmentManager().findFragmentByTag("ReminderAllDayDayPicker");
		if (rpf != null) {
			rpf.setListenerAndType(this, 21);
		}
		
		return view;
	}

	private void updateEventsAlertText() {
		int index = AppGlobals.getSession().getPreferences(getActivity()).getCalendarEventsReminderIndex();
		
		// The stored index picks an entry of the string array directly, so it must lie within that
		// array's bounds.
		String item = getResources().getStringArray(R.array.calendar_settings_events_times)[index];

		eventsAlertTimeText.setText(item);
	}
	
	private void updateAllDayEventText() {
		int index = AppGlobals.getSession().getPreferences(getActivity()).getCalendarAllDayEventsReminderIndex();
		
		// The same index rule applies here, against the all-day array.
		String item = getResources().getStringArray(R.array.calendar_settings_all_day_event_times)[index];

		allDayDayText.setText(item);
	}
	
	private void updateAllDayTimeText(int minuteOfDay) {
		String item = DateTimeUtils.formatMinutesOfDay(minuteOfDay);
		
		allDayTimeText.setText(item);
	}

	@Override
	public void onSelected(int type, int index) {
		// Type codes other than 20 and 21 are ignored.
		switch (type) {
			case 20:
				AppGlobals.getSession().getPreferences(getActivity()).setCalendarEventsReminderIndex(index);
				updateEventsAlertText();
				break;
				
			case 21:
				AppGlobals.getSession().getPreferences(getActivity()).setCalendarAllDayEventsReminderIndex(index);
				updateAllDayEventText();
				break;
		}
	}

	@Override
	public void onTimeChosen(int hour, int mins) {
		// Converts back to minutes since midnight; for example, 7:30 becomes 7*60+30 = 450, the
		// form the time row reads and splits again.
		int minutes = (hour * 60) + mins;
		
		AppGlobals.getSession().getPreferences(getActivity()).setCalendarAllDayEventsTime(minutes);
		
		updateAllDayTimeText(minutes);
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Rebinds a time picker restored under its tag, so a time chosen in it is delivered to
		// this instance.
		TimePickerFragment tpf = (TimePickerFragment)getFragmentManager().findFragmentByTag("ReminderAllDayTimePicker");
		if (tpf != null) {
			tpf.setListener(this);
		}
	}
}
