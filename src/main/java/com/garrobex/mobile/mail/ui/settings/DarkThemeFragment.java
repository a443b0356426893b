/*
 * Edits the dark theme settings: a master on/off switch, a switch that puts the theme on a
 * schedule, and start and end times. Each value lives in the session and is stored as minutes
 * since midnight. Every accepted change is written to the session and followed by
 * `sendDarkThemeAlarm` on the host `SettingsSubActivity`. A `TimePickerFragment` tagged
 * "TimePicker" returns the chosen time through `onTimeChosen`. `isStartTimeClicked` records which
 * of the two times that pending dialog is editing.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment.TimeSetListener;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.Calendar;

public class DarkThemeFragment extends BaseFragment implements TimeSetListener {
	/**
	 * Set when a time label is tapped and read in `onTimeChosen` and `isValidTimeRange`; it is
	 * saved to the bundle so a picker that outlives recreation still edits the right field.
	 */
	boolean isStartTimeClicked;
	TextView startTimeView;
	TextView endTimeView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout container and set it into the Fragment
		View view = inflater.inflate(R.layout.settings_dark_theme_layout,
				container, false);

		// The key must match the one written in `onSaveInstanceState`, or the flag falls back to
		// false (end time).
		if (savedInstanceState != null) {
			isStartTimeClicked = savedInstanceState.getBoolean(
					"NumberPickerDialogFragment.isStartTimeClicked", false);
		}
		final View mainTheme = view.findViewById(R.id.enable_dark_theme);
		startTimeView = (TextView) view.findViewById(R.id.themeStartTime);
		endTimeView = (TextView) view.findViewById(R.id.themeEndTime);
		final CompoundButton darkThemeSwitch = (CompoundButton) view
				.findViewById(R.id.enable_dark_theme_switch);
		final CompoundButton hoursSwitch = (CompoundButton) view
				.findViewById(R.id.hours);

		// The state is set before the listener is attached, so loading it does not write back or
		// call sendDarkThemeAlarm.
		darkThemeSwitch.setChecked(AppGlobals.getSession().isDarkThemeEnabled());
		darkThemeSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppGlobals.getSession().setDarkThemeEnabled(isChecked);
						((SettingsSubActivity) getActivity()).sendDarkThemeAlarm();
						// The three controls are enabled from the session value just written, so
						// they track the switch.
						hoursSwitch.setEnabled(AppGlobals.getSession().isDarkThemeEnabled());
						startTimeView.setEnabled(AppGlobals.getSession().isDarkThemeEnabled());
						endTimeView.setEnabled(AppGlobals.getSession().isDarkThemeEnabled());
					}

				});

		// Initial enabled state. This matches the listener's logic but must be applied separately,
		// because the listener fires only on later changes.
		hoursSwitch.setEnabled(AppGlobals.getSession().isDarkThemeEnabled());
		startTimeView.setEnabled(AppGlobals.getSession().isDarkThemeEnabled());
		endTimeView.setEnabled(AppGlobals.getSession().isDarkThemeEnabled());

		// A scheduled theme uses the header text colour for both time labels; an unscheduled one
		// uses the item text colour. The hours listener repeats this choice on each change.
		int descriptionColorRes = AppGlobals.getSession().isDarkThemeScheduled() ? R.color.dark_settings_header_text_color
				: R.color.dark_settings_item_text_color;
		final int descriptionColor = getResources().getColor(
				descriptionColorRes);

		startTimeView.setTextColor(descriptionColor);
		endTimeView.setTextColor(descriptionColor);

		// As with the master switch, the state is loaded before the listener is attached, so
		// loading does not reschedule the alarm.
		hoursSwitch.setChecked(AppGlobals.getSession().isDarkThemeScheduled());

		hoursSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppGlobals.getSession().setDarkThemeScheduled(isChecked);

						((SettingsSubActivity) getActivity()).sendDarkThemeAlarm();

						int descriptionColorRes = AppGlobals.getSession()
								.isDarkThemeScheduled() ? R.color.dark_settings_header_text_color
								: R.color.dark_settings_item_text_color;
						int descriptionColor = getResources().getColor(
								descriptionColorRes);

						startTimeView.setTextColor(descriptionColor);
						endTimeView.setTextColor(descriptionColor);
					}

				});
		updateTimeLabels();

		View.OnClickListener timeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on a time label is ignored unless scheduling is on.
				if (AppGlobals.getSession().isDarkThemeScheduled()) {

					isStartTimeClicked = view.getId() == R.id.themeStartTime;

					long time = view.getId() == R.id.themeStartTime ? AppGlobals
							.getSession().getDarkThemeStartTime() : AppGlobals.getSession()
							.getDarkThemeEndTime();
					// For example, a stored value of 1290 gives hour 21 and minute 30 to seed the
					// picker.
					int startMinutesSinceStartOfDay = (int) time;
					int hour = startMinutesSinceStartOfDay / 60;
					int minute = startMinutesSinceStartOfDay % 60;
					TimePickerFragment
							.newInstance(hour, minute, DarkThemeFragment.this)
							.show(getFragmentManager(), "TimePicker");
				}
			}
		};

		startTimeView.setOnClickListener(timeClickListener);
		endTimeView.setOnClickListener(timeClickListener);
		
		mainTheme.setVisibility(View.VISIBLE);
		return view;
	}

	@Override
	public void onTimeChosen(int hour, int minutes) {
		// For example, 7:45 becomes 7 * 60 + 45 = 465.
		long selectedTimeSinceStartOfDay = hour * 60 + minutes;
		// If the range is rejected, the session, labels and alarm are left unchanged;
		// `isValidTimeRange` has already shown the toast.
		if (isValidTimeRange(selectedTimeSinceStartOfDay)) {
			if (isStartTimeClicked) {
				AppGlobals.getSession().setDarkThemeStartTime(selectedTimeSinceStartOfDay);
			} else {
				AppGlobals.getSession().setDarkThemeEndTime(selectedTimeSinceStartOfDay);
			}
			updateTimeLabels();
			((SettingsSubActivity) getActivity()).sendDarkThemeAlarm();
		}
	}

	private boolean isValidTimeRange(long selectedTimeSinceStartOfDay) {

		boolean ret = true;
		// The new value takes the place of the side being edited, and the other side comes from
		// the session.
		long startTimeSinceStartOfDay = isStartTimeClicked ? selectedTimeSinceStartOfDay
				: AppGlobals.getSession().getDarkThemeStartTime();
		long endTimeSinceStartOfDay = isStartTimeClicked ? AppGlobals
				.getSession().getDarkThemeEndTime() : selectedTimeSinceStartOfDay;
		if (startTimeSinceStartOfDay == endTimeSinceStartOfDay) {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.settings_enable_dark_err1),
					Toast.LENGTH_SHORT).show();
			ret = false;
		} else {
			// This is a plain absolute difference with no wrap past midnight. For example, start
			// 1410 (23:30) and end 30 (00:30) give 1380 and pass the check.
			long diff = startTimeSinceStartOfDay > endTimeSinceStartOfDay ? startTimeSinceStartOfDay
					- endTimeSinceStartOfDay
					: endTimeSinceStartOfDay - startTimeSinceStartOfDay;

			// For example, 1320 and 1350 differ by 30 minutes, so the range is rejected with the
			// second message.
			if (diff < 60) {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.settings_enable_dark_err2),
						Toast.LENGTH_SHORT).show();
				ret = false;
			}
		}
		return ret;
	}

	private String formatTime(long timeSinceStartOfDay) {
		Calendar calendar = Calendar.getInstance();
		// Element 0 of the split is used as the hour and element 1 as the minute.
		int[] splittedTimeSinceStartOfDay = DateTimeUtils
				.splitMinutesOfDay((int) timeSinceStartOfDay);
		calendar.set(Calendar.HOUR_OF_DAY, splittedTimeSinceStartOfDay[0]);
		calendar.set(Calendar.MINUTE, splittedTimeSinceStartOfDay[1]);
		// Seconds and milliseconds are zeroed so only hour and minute reach the formatter; the
		// date part stays today's.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return DateTimeUtils.getCardTimeFormat().format(calendar.getTime());
	}

	private void updateTimeLabels() {
		long startTime = AppGlobals.getSession().getDarkThemeStartTime();
		long endTime = AppGlobals.getSession().getDarkThemeEndTime();
		startTimeView.setText(formatTime(startTime));
		endTimeView.setText(formatTime(endTime));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Utils.logIfEnabled("SettingsDarkThemeFragment:onSaveInstanceState()", Log.VERBOSE);
		// Same key that `onCreateView` reads back.
		outState.putBoolean("NumberPickerDialogFragment.isStartTimeClicked",
				isStartTimeClicked);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// After recreation the dialog is found again by its tag and its callback is pointed at
		// this new fragment instance.
		TimePickerFragment timePickerFrag = (TimePickerFragment) getFragmentManager()
				.findFragmentByTag("TimePicker");
		if (timePickerFrag != null) {
			timePickerFrag.setListener(this);
		}
	}
}
