/*
 * Each snooze option is written to the session preferences the moment it is chosen, and its label
 * is updated. A click records which list popup is open in menuType, or which time row is open in
 * pickerTargetId. The matching callback, onSelected or onTimeChosen, then uses that value to pick
 * the preference to write. menuType survives recreation through the saved state, while
 * pickerTargetId is rebuilt in onResume from the tag of whichever time picker is open. Today's
 * hour and minute are checked together so the stored pair never lands on index 0 for both.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Settings screen for snooze times. Today's hour and minute and the weekend day are picked from
 * SimpleMenuDialogFragment lists, and the stored value is the label index. Tonight, tomorrow and
 * weekend times use TimePickerFragment and are stored as minutes since midnight.
 */
public class SnoozeSettingsFragment extends BaseFragment
        implements TimePickerFragment.TimeSetListener, SimpleMenuDialogFragment.MenuSelectionListener
{
    /**
     * Type of the open list popup: 0 is today's hour, 1 the weekend day, 2 today's minute. It is
     * saved in onSaveInstanceState so onResume can rebind a restored popup with the same type.
     */
    private int menuType;

    /**
     * View id of the time row whose picker is open. onTimeChosen writes only the matching
     * preference and ignores any other value, including the initial 0.
     */
    private int pickerTargetId;

    /**
     * Each label array stays null until first use, then is read from resources once and reused.
     */
    private String[] hourLabels = null;

    private String[] minuteLabels = null;

    private String[] weekendLabels = null;

    private TextView todayTimeView;

    private TextView todayMinuteView;

    private TextView tonightTimeView;

    private TextView tomorrowTimeView;

    private TextView weekendDayView;

    private TextView weekendTimeView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.snooze_settings_layout, container, false);
        if (savedInstanceState != null)
            menuType = savedInstanceState.getInt("slideMenuType");
        initViews(rootView);

        return rootView;
    }

    private void initViews(View rootView)
    {
        todayTimeView = (TextView) rootView.findViewById(R.id.option_today_time);
        todayMinuteView = (TextView) rootView.findViewById(R.id.option_today_minute);
        tonightTimeView = (TextView) rootView.findViewById(R.id.option_tonight_time);
        tomorrowTimeView = (TextView) rootView.findViewById(R.id.option_tomorrow_time);
        weekendDayView = (TextView) rootView.findViewById(R.id.option_weekend_day_value);
        weekendTimeView = (TextView) rootView.findViewById(R.id.option_weekend_time_value);

        todayTimeView.setOnClickListener(clickListener);
        todayMinuteView.setOnClickListener(clickListener);
        tonightTimeView.setOnClickListener(clickListener);
        tomorrowTimeView.setOnClickListener(clickListener);
        weekendDayView.setOnClickListener(clickListener);
        weekendTimeView.setOnClickListener(clickListener);

        BackgroundDrawables.setBackgroundRes(todayTimeView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(todayMinuteView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(tonightTimeView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(tomorrowTimeView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(weekendDayView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(weekendTimeView, R.color.mail_purple_color, true);

        // Hour, minute and weekend day values are used directly as label indexes, so each must lie
        // within its array or the lookup throws.
        showTodayHour(AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingHour());
        showTodayMinute(AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingMinutes());
        showTonightTime(AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingTonight());
        showTomorrowTime(AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingTomorrow());
        showWeekendDay(AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingWeekendIndex());
        showWeekendTime(AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingWeekend());
    }

    private void showTodayHour(int hour)
    {
        // The stored hour is a position in the hour labels, not an hour of the day.
        String text = getHourLabels()[hour];
        todayTimeView.setText(text);
    }

    private void showTodayMinute(int minute)
    {
        String text = getMinuteLabels()[minute];
        todayMinuteView.setText(text);
    }

    private void showTonightTime(int time)
    {
        String text = formatTime(time);
        tonightTimeView.setText(text);
    }

    private void showTomorrowTime(int time)
    {
        String text = formatTime(time);
        tomorrowTimeView.setText(text);
    }

    private void showWeekendDay(int day)
    {
        String text = getWeekendLabels()[day];
        weekendDayView.setText(text);
    }

    private void showWeekendTime(int time)
    {
        String text = formatTime(time);
        weekendTimeView.setText(text);
    }

    /**
     * Sets today's calendar to the given clock time, with seconds and milliseconds cleared, and
     * formats it with the card time format, so only the clock part reaches the text.
     */
    private String formatTime(int timeInMins)
    {
        Calendar cal = Calendar.getInstance();
        int hours[] = DateTimeUtils.splitMinutesOfDay(timeInMins);
        // Element 0 of the split is used as the hour and element 1 as the minute.
        cal.set(Calendar.HOUR_OF_DAY, hours[0]);
        cal.set(Calendar.MINUTE, hours[1]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date date = new Date(cal.getTimeInMillis());
        return DateTimeUtils.getCardTimeFormat().format(date);
    }

    @Override
    public void onTimeChosen(int hour, int minute)
    {
        // Converts the picked time to minutes since midnight, the form the preferences keep. For
        // example, 21:30 gives 21 * 60 + 30 = 1290.
        int time = hour * 60 + minute;
        switch (pickerTargetId) {
            case R.id.option_tonight_time:
                AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingTonight(time);
                showTonightTime(time);
                break;

            case R.id.option_tomorrow_time:
                AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingTomorrow(time);
                showTomorrowTime(time);
                break;

            case R.id.option_weekend_time_value:
                AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingWeekend(time);
                showWeekendTime(time);
                break;

            default:
                break;
        }
    }

    @Override public void onResume() {

        super.onResume();

        // Dialogs the fragment manager restores after recreation get this fragment as listener
        // again. pickerTargetId is not saved, so it is rebuilt from whichever picker tag is
        // present.
        TimePickerFragment fragment = (TimePickerFragment)getFragmentManager().findFragmentByTag("TonightPicker");
        if (fragment != null) {
            pickerTargetId = R.id.option_tonight_time;
            fragment.setListener(this);
        }
        fragment = (TimePickerFragment)getFragmentManager().findFragmentByTag("TomorrowPicker");
        if (fragment != null) {
            pickerTargetId = R.id.option_tomorrow_time;
            fragment.setListener(this);
        }
        fragment = (TimePickerFragment)getFragmentManager().findFragmentByTag("WeekendPicker");
        if (fragment != null) {
            pickerTargetId = R.id.option_weekend_time_value;
            fragment.setListener(this);
        }

        // All list popups share one tag, so the saved menuType tells the restored popup which list
        // it serves.
        SimpleMenuDialogFragment popupFragment = (SimpleMenuDialogFragment)getFragmentManager().findFragmentByTag("PopupPicker");
        if (popupFragment != null)
            popupFragment.setListenerAndType(this, menuType);
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.option_today_time:
                    int currHour = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingHour();
                    showPopup(0, currHour);
                    break;

                case R.id.option_today_minute:
                    int currMinute = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingMinutes();
                    int currHourSelection = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingHour();
                    // When the hour index is 0, the minute popup is opened with disableEarliest
                    // set. onSelected case 2 then adds one to the selection to match.
                    showPopupPicker(2, currMinute, currHourSelection == 0);
                    break;

                case R.id.option_tonight_time:
                    // Set before showing so onTimeChosen knows which preference the result belongs
                    // to.
                    pickerTargetId = v.getId();
                    int time = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingTonight();
                    int hours[] = DateTimeUtils.splitMinutesOfDay(time);
                    // The picker starts at the stored time, and its tag lets onResume find it
                    // after recreation.
                    TimePickerFragment.newInstance(hours[0], hours[1], SnoozeSettingsFragment.this).show(
                            getFragmentManager(), "TonightPicker");
                    break;

                case R.id.option_tomorrow_time:
                    pickerTargetId = v.getId();
                    time = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingTomorrow();
                    hours = DateTimeUtils.splitMinutesOfDay(time);
                    TimePickerFragment.newInstance(hours[0], hours[1], SnoozeSettingsFragment.this).show(
                            getFragmentManager(), "TomorrowPicker");
                    break;

                case R.id.option_weekend_day_value:
                    int day = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingWeekendIndex();
                    showPopup(1, day);
                    break;

                case R.id.option_weekend_time_value:
                    pickerTargetId = v.getId();
                    time = AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingWeekend();
                    hours = DateTimeUtils.splitMinutesOfDay(time);
                    TimePickerFragment.newInstance(hours[0], hours[1], SnoozeSettingsFragment.this).show(
                            getFragmentManager(), "WeekendPicker");
                    break;

            }
        }
    };

    private void showPopup(int menu, int item)
    {
        showPopupPicker(menu, item, false);
    }

    private void showPopupPicker(int menu, int item, boolean disableEarliest)
    {
        // Recorded before showing so onSaveInstanceState keeps the type of the popup that is open
        // now.
        menuType = menu;
        SimpleMenuDialogFragment popupDialog = SimpleMenuDialogFragment.newInstance(this, menu, disableEarliest);
        popupDialog.show(getFragmentManager(), "PopupPicker");
    }

    private String[] getHourLabels()
    {
        if (hourLabels == null)
            hourLabels = getResources().getStringArray(R.array.snooze_settings_hours);

        return hourLabels;
    }

    private String[] getMinuteLabels()
    {
        if (minuteLabels == null)
            minuteLabels = getResources().getStringArray(R.array.snooze_settings_minutes);

        return minuteLabels;
    }

    private String[] getWeekendLabels()
    {
        if (weekendLabels == null)
            weekendLabels = getResources().getStringArray(R.array.snooze_settings_weekend);

        return weekendLabels;
    }

    @Override
    public void onSelected(int type, int selection)
    {
        switch (type) {
            case 0:
                AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingHour(selection);
                showTodayHour(selection);
                // Hour index 0 together with minute index 0 is not allowed, so the minute moves to
                // index 1 and its label is refreshed.
                if (selection == 0 && AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingMinutes() == 0) {
                    AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingMinutes(1);
                    showTodayMinute(1);
                }
                break;

            case 1:
                AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingWeekendIndex(selection);
                showWeekendDay(selection);
                break;

            // The stored minute index is the list selection, or the selection plus one while the
            // hour index is 0. Choosing list entry 0 in that case stores minute index 1.
            case 2:
                // Hours selection
                if (AppGlobals.getSession().getPreferences(getActivity()).getSnoozeSettingHour() == 0)
                    selection = selection + 1; // to ignore 00:00

                AppGlobals.getSession().getPreferences(getActivity()).setSnoozeSettingMinutes(selection);
                showTodayMinute(selection);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Utils.logIfEnabled("SettingsSnoozeOptionsFragment:onSaveInstanceState()", 2);
        // Read back in onCreateView so onResume can rebind the restored popup with the right type.
        outState.putInt("slideMenuType", menuType);

        super.onSaveInstanceState(outState);
    }
}
