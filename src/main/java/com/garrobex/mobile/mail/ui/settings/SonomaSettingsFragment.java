/*
 * Settings screen with a notification toggle, a cards option and reminder offsets for all-day and
 * timed events. Each option row opens a SimpleMenuDialogFragment list under a type code from 11 to
 * 14. onSelected turns the chosen index into the stored value and updates its label. Offsets are
 * stored in milliseconds: all-day as whole days, timed as whole days plus 15-minute quarters of
 * 900000 ms. The show methods turn those milliseconds back into label indexes. Changing the toggle
 * shows or hides the reminder header at once.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.SonomaEvents;

public class SonomaSettingsFragment extends BaseFragment
        implements SimpleMenuDialogFragment.MenuSelectionListener
{
    private TextView noCardsView;

    private TextView allDayDaysView;

    private TextView timedDaysView;

    private TextView timedMinutesView;

    private View reminderHeader;

    /**
     * Each label array is read from resources on first use and then reused.
     */
    private String[] dayLabels = null;

    private String[] minuteLabels = null;

    private String[] cardLabels = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_sonoma_settings, container, false);
        hideEnableCards(rootView);
        bindNotificationToggle(rootView);

        reminderHeader = rootView.findViewById(R.id.reminder_settings_header);
        setReminderVisible(AppGlobals.getSession().isSonomaNotificationEnabled());

        noCardsView = (TextView) rootView.findViewById(R.id.show_no_cards);
        timedDaysView = (TextView) rootView.findViewById(R.id.option_timed_days);
        timedMinutesView = (TextView) rootView.findViewById(R.id.option_timed_minutes);
        allDayDaysView = (TextView) rootView.findViewById(R.id.option_allday_days);

        noCardsView.setOnClickListener(clickListener);
        timedDaysView.setOnClickListener(clickListener);
        timedMinutesView.setOnClickListener(clickListener);
        allDayDaysView.setOnClickListener(clickListener);

        BackgroundDrawables.setBackgroundRes(noCardsView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(timedDaysView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(timedMinutesView, R.color.mail_purple_color, true);
        BackgroundDrawables.setBackgroundRes(allDayDaysView, R.color.mail_purple_color, true);

        // Both timed labels come from one stored value, its day part and its remainder in quarter
        // hours.
        showCards(AppGlobals.getSession().getSonomaCardsOption());
        showAllDayDays(AppGlobals.getSession().getPreferences(getActivity()).getSonomaSettingAllDay());
        long timeInMs = AppGlobals.getSession().getPreferences(getActivity()).getSonomaSettingTimed();
        showTimedDays(timeInMs);
        showTimedMinutes(timeInMs);
        return rootView;
    }

    private String[] getDayLabels()
    {
        if (dayLabels == null)
            dayLabels = getResources().getStringArray(R.array.sonoma_settings_days);

        return dayLabels;
    }

    private String[] getMinuteLabels()
    {
        if (minuteLabels == null)
            minuteLabels = getResources().getStringArray(R.array.sonoma_settings_minutes);

        return minuteLabels;
    }

    private String[] getCardLabels()
    {
        if (cardLabels == null)
            cardLabels = getResources().getStringArray(R.array.sonoma_show_cards);

        return cardLabels;
    }

    private void showCards(int cardsNumber)
    {
        // The stored cards option is used directly as the label index.
        String text = getCardLabels()[cardsNumber];
        noCardsView.setText(text);
    }

    private void setReminderVisible(boolean visible)
    {
        if (reminderHeader != null)
            reminderHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showAllDayDays(long timeInMs)
    {
        // Whole days pick the label: 172800000 ms is 2 days, so index 2.
        int days = (int) (timeInMs / DateUtils.DAY_IN_MILLIS);
        String text = getDayLabels()[days];
        allDayDaysView.setText(text);
    }

    private void showTimedDays(long timeInMs)
    {
        int days = (int) (timeInMs / DateUtils.DAY_IN_MILLIS);
        String text = getDayLabels()[days];
        timedDaysView.setText(text);
    }

    private void showTimedMinutes(long timeInMs)
    {
        // The remainder after whole days is counted in 15-minute units. 88200000 ms is 1 day plus
        // 1800000 ms, which gives index 2.
        long quarters = timeInMs % DateUtils.DAY_IN_MILLIS;
        int minutes = (int) (quarters / (900000L));
        String text = getMinuteLabels()[minutes];
        timedMinutesView.setText(text);
    }

    private void hideEnableCards(View rootView)
    {
        RelativeLayout enableSonomaCards = (RelativeLayout) rootView.findViewById(R.id.enable_sonoma_cards);
        enableSonomaCards.setVisibility(View.GONE);
    }

    private void bindNotificationToggle(View rootView)
    {
        RelativeLayout notificationSonomaCards = (RelativeLayout) rootView.findViewById(R.id.notification_sonoma_cards);
        TextView labelText = (TextView) notificationSonomaCards.findViewById(android.support.design.R.id.title);
        CompoundButton toggle = (CompoundButton) notificationSonomaCards.findViewById(R.id.btn_toggle);

        String title = AppGlobals.getString2(R.string.notification_sonoma_cards);
        labelText.setText(title);
        // Set before the listener is attached, so loading the stored state does not write it back
        // or change visibility.
        toggle.setChecked(AppGlobals.getSession().isSonomaNotificationEnabled());
        toggle.setContentDescription(title);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppGlobals.getSession().setSonomaNotificationEnabled(isChecked);
                setReminderVisible(isChecked);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.option_timed_days:
                    showPopupPicker(11, false);
                    break;

                case R.id.option_timed_minutes:
                    // True when the timed offset is under one day. The popup then gets
                    // disableEarliest, which matches the shift in onSelected case 12.
                    boolean lessOneDay = AppGlobals.getSession().getPreferences(getActivity()).getSonomaSettingTimed() / DateUtils.DAY_IN_MILLIS == 0;
                    showPopupPicker(12, lessOneDay);
                    break;

                case R.id.option_allday_days:
                    // The all-day popup always gets disableEarliest, and onSelected case 13 stores
                    // selection + 1 days.
                    showPopupPicker(13, true);
                    break;

                case R.id.show_no_cards:
                    showPopupPicker(14, false);
                    break;
            }
        }
    };

    private void showPopupPicker(int type, boolean disableEarliest)
    {
        SimpleMenuDialogFragment dialog = SimpleMenuDialogFragment.newInstance(this, type, disableEarliest);
        dialog.show(getFragmentManager(), "PopupPicker");
    }

    @Override
    public void onSelected(int type, int selection)
    {
        switch (type) {
            case 14:
                AppGlobals.getSession().setSonomaCardsOption(selection);
                SonomaEvents.updateCards(getActivity(), selection);
                showCards(selection);
                break;

            case 13:
                // Selection 0 becomes one day, 86400000 ms, which shows as day label index 1.
                long time = (selection + 1) * DateUtils.DAY_IN_MILLIS;
                AppGlobals.getSession().getPreferences(getActivity()).setSonomaSettingAllDay(time);
                showAllDayDays(time);
                break;

            case 11:
                long days = selection * DateUtils.DAY_IN_MILLIS;
                // Keeps the current quarter-hour part and replaces only the days.
                long quarters = AppGlobals.getSession().getPreferences(getActivity()).getSonomaSettingTimed() % DateUtils.DAY_IN_MILLIS;
                // Choosing 0 days while the quarter part is 0 would store 0. One quarter, 15
                // minutes, is used instead, and only then is the minute label refreshed.
                boolean zeroQuarter = days == 0 && quarters == 0;
                if (zeroQuarter)
                    quarters = 900000L;

                days += quarters;
                AppGlobals.getSession().getPreferences(getActivity()).setSonomaSettingTimed(days);
                showTimedDays(days);
                if (zeroQuarter)
                    showTimedMinutes(quarters);
                break;

            case 12:
                long currDay = AppGlobals.getSession().getPreferences(getActivity()).getSonomaSettingTimed() / DateUtils.DAY_IN_MILLIS;
                // With less than a day stored, selection 0 becomes one quarter. For example, 0
                // days and selection 0 store 900000 ms, while 1 day and selection 2 store 86400000
                // + 1800000 = 88200000 ms.
                long quarter = currDay == 0 ? selection + 1 : selection;
                long time1 = currDay * DateUtils.DAY_IN_MILLIS + quarter * 900000L;
                AppGlobals.getSession().getPreferences(getActivity()).setSonomaSettingTimed(time1);
                showTimedMinutes(time1);
                break;
        }
    }
}
