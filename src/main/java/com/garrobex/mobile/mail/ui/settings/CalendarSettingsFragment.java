/*
 * Shows and edits calendar settings: the default calendar, the first day of the week, three on/off
 * switches, and links to visible-calendar and alert-time screens. Switch changes are written to
 * the session or to preferences right away. The default calendar comes from CalendarPickerFragment
 * through onCalendarSelected. The week start comes from SimpleMenuDialogFragment through
 * onSelected with type 1. Both are stored and the matching label is redrawn.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.calendar.ui.CalendarPickerFragment;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;

import java.util.ArrayList;
import java.util.List;

public class CalendarSettingsFragment extends BaseFragment implements CalendarPickerFragment.CalendarSelectedListener, SimpleMenuDialogFragment.MenuSelectionListener {

    private TextView defaultCalendarName, startWeekText;
    private View defaultCalendarHolder, visibleCalendarsHolder, startWeekHolder, alertTimesHolder;
    private CompoundButton calendarEventsSwitch, calendarSwitch, cardsCalendarSwitch;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the toolbar title only when hosted by SettingsSubActivity; other hosts keep their
        // own title.
        if (getActivity() instanceof SettingsSubActivity) {
            SettingsSubActivity activity = (SettingsSubActivity) getActivity();
            activity.setToolbarTitle(getString(R.string.settings_title_calendar));
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewParent, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.settings_calendar_layout, viewParent, false);


        defaultCalendarHolder = rootView.findViewById(R.id.default_calendar_holder);
        defaultCalendarName = (TextView) rootView.findViewById(R.id.default_calendar_name);
        BackgroundDrawables.setBackgroundRes(defaultCalendarHolder, R.color.mail_purple_color, true);
        // The default-calendar row gets a click listener only when a calendar name was found, so a
        // row showing "none" opens no picker.
        if (updateDefaultCalendarLabel())
            defaultCalendarHolder.setOnClickListener(clickListener);

        startWeekHolder = rootView.findViewById(R.id.start_week_on_holder);
        startWeekText = (TextView) rootView.findViewById(R.id.start_week_on);
        BackgroundDrawables.setBackgroundRes(startWeekHolder, R.color.mail_purple_color, true);
        startWeekHolder.setOnClickListener(clickListener);
        updateWeekStart();

        calendarEventsSwitch = (CompoundButton) rootView.findViewById(R.id.enable_calendar_events_switch);
        boolean val = AppGlobals.getSession().getPreferences(getActivity()).isCalendarEventsReminder();
        // Each switch gets its stored state before its listener is attached, so setting up the
        // view writes nothing back.
        calendarEventsSwitch.setChecked(val);
        calendarEventsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppGlobals.getSession().getPreferences(getActivity()).setCalendarEventsReminder(isChecked);
            }
        });

        calendarSwitch = (CompoundButton) rootView.findViewById(R.id.enable_calendar_switch);
        boolean val2 = AppGlobals.getSession().isCalendarEnabled();
        calendarSwitch.setChecked(val2);
        calendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppGlobals.getSession().setCalendarEnabled(isChecked);
            }
        });

        cardsCalendarSwitch = (CompoundButton) rootView.findViewById(R.id.enable_cards_calendar_switch);
        boolean val3 = AppGlobals.getSession().isCardsCalendarEnabled();
        cardsCalendarSwitch.setChecked(val3);
        cardsCalendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppGlobals.getSession().setCardsCalendarEnabled(isChecked);
            }
        });

        visibleCalendarsHolder = rootView.findViewById(R.id.settings_visible_calendars);
        BackgroundDrawables.setBackgroundRes(visibleCalendarsHolder, R.color.mail_purple_color, true);
        visibleCalendarsHolder.setOnClickListener(clickListener);

        alertTimesHolder = rootView.findViewById(R.id.settings_alert_times);
        BackgroundDrawables.setBackgroundRes(alertTimesHolder, R.color.mail_purple_color, true);
        alertTimesHolder.setOnClickListener(clickListener);


        // After recreation the fragment manager may restore the week-start dialog; it is given
        // this fragment and type 1 again so its result still reaches onSelected.
        SimpleMenuDialogFragment fragment = (SimpleMenuDialogFragment) getFragmentManager().findFragmentByTag("WeekStartPicker");
        if (fragment != null) {
            fragment.setListenerAndType(this, 1);
        }


        return rootView;
    }

    /**
     * Returns true when a calendar name was shown. A stored id that is empty or matches no
     * calendar triggers the fallback, which also saves the chosen calendar as the new default. The
     * label reads like "Work (Team )" for account name Work and calendar name Team. With no match
     * it shows the none string and returns false.
     */
    private boolean updateDefaultCalendarLabel() {
        String name = "";
        String defaultCalendarId = AppGlobals.getSession().getPreferences(getActivity()).getCalendarPrimaryAccount("");
        if (TextUtils.isEmpty(defaultCalendarId) || AppGlobals.getSession().getCalendarManager().findCalendarByFolder(defaultCalendarId) == null) {
            // No valid default yet: use the first calendar with an access level above 200
            List<CalendarRecord> calendars = new ArrayList<CalendarRecord>(AppGlobals.getSession().getCalendarManager().getCalendars());
            if (calendars != null && !calendars.isEmpty()) {
                for (CalendarRecord calendar : calendars) {
                    if (calendar.getAccess() > 200) {
                        AppGlobals.getSession().getPreferences(getActivity()).setCalendarPrimaryAccount(calendar.getCalendarId());
                        name = formatCalendarName(calendar) + " (" + calendar.getName() + " )";
                        break;
                    }
                }

            }
        } else {
            CalendarRecord calendar = AppGlobals.getSession().getCalendarManager().findCalendarByFolder(defaultCalendarId);
            name = formatCalendarName(calendar) + " (" + calendar.getName() + " )";
        }

        boolean selected;
        if (TextUtils.isEmpty(name)) {
            selected = false;
            name = getResources().getString(R.string.none);
        } else {
            selected = true;
        }
        defaultCalendarName.setText(name);

        return selected;
    }

    /**
     * The account is looked up only for a positive account id. The calendar owner is used when
     * there is no account or its display name is empty.
     */
    String formatCalendarName(CalendarRecord calendar) {
        String accountName = "";
        Account account = calendar.getAccountId() > 0 ? AppGlobals.getSession().getAccountManager().findAccountById(calendar.getAccountId()) : null;
        if (account != null) {
            accountName = account != null ? account.getDisplayName() : "";
        }

        return (TextUtils.isEmpty(accountName)) ? calendar.getOwner() : accountName;
    }

    private void updateWeekStart() {
        // The stored index picks an entry from the snooze_settings_weekend string array.
        int index = AppGlobals.getSession().getPreferences(getActivity()).getCalendarWeekStartIndex();
        String[] weekOptions = getResources().getStringArray(R.array.snooze_settings_weekend);
        String text = weekOptions[index];
        startWeekText.setText(text);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.default_calendar_holder:
                    CalendarPickerFragment picker = new CalendarPickerFragment();
                    picker.setCalendarSelectedListener(CalendarSettingsFragment.this);
                    // Picker results arrive in onCalendarSelected through the listener set just
                    // above.
                    picker.show(getFragmentManager(), "AccountPicker");
                    break;
                case R.id.settings_visible_calendars:
                    openSettingsActivity(20);
                    break;
                case R.id.start_week_on_holder:
                    SimpleMenuDialogFragment fragment = SimpleMenuDialogFragment.newInstance(CalendarSettingsFragment.this, 1, false);
                    // This tag must match the lookup in onCreateView so a restored dialog can be
                    // reconnected.
                    fragment.show(getFragmentManager(), "WeekStartPicker");
                    break;
                case R.id.settings_alert_times:
                    openSettingsActivity(21);
                    break;
            }
        }
    };

    /**
     * ACTIVITY_TYPE tells SettingsSecondaryActivity which screen to open; this class sends 20 for
     * visible calendars and 21 for alert times. The slide-in transition replaces the default one.
     */
    protected void openSettingsActivity(int extra) {
        Intent activity = new Intent(getActivity(), SettingsSecondaryActivity.class);
        activity.putExtra("ACTIVITY_TYPE", extra);
        startActivity(activity);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }

    @Override
    public void onCalendarSelected(CalendarRecord calendar) {
        // Stores the choice first so updateDefaultCalendarLabel finds it and shows its name
        // instead of the fallback.
        AppGlobals.getSession().getPreferences(getActivity()).setCalendarPrimaryAccount(calendar.getCalendarId());
        updateDefaultCalendarLabel();
    }

    @Override
    public void onSelected(int type, int selected) {
        // Only type 1, the week-start dialog, is handled; other types are ignored.
        switch (type) {
            case 1:
                AppGlobals.getSession().getPreferences(getActivity()).setCalendarWeekStartIndex(selected);
                updateWeekStart();
                break;
        }
    }
}
