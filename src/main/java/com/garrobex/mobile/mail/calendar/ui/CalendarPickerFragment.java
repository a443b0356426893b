/*
 * Shows a dialog listing the calendars the user can write to, split into a host section and a
 * device section, and reports the tapped calendar to a listener before closing. onCreateDialog
 * builds the themed view and then calls refreshCalendars. That method clears both sections and
 * adds one row per qualifying calendar through addCalendarView. Only the dark-theme flag is kept
 * in saved state; the listener is not saved.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.Manifest;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;

import java.util.ArrayList;
import java.util.Hashtable;

public class CalendarPickerFragment extends BaseDialogFragment {

    private View emptyView;

    private View hostTitleView;
    private LinearLayout hostCalendarsLayout;

    private View deviceTitleView;
    private LinearLayout deviceCalendarsLayout;

    private CalendarSelectedListener listener;
    /**
     * Selects the dark styles for the dialog and its rows. It is set through setListenerWithTheme
     * before the dialog is created and restored from saved state.
     */
    private boolean darkTheme;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the flag that onSaveInstanceState wrote under the same key.
        if (savedInstanceState != null) {
            darkTheme = savedInstanceState.getBoolean("TimePickerFragment.SAVED_INSTANCE_CONTEXT_DARK_THEME");
        }

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), darkTheme ? R.style.AppTheme_Dark : ThemeManager.getTheme());

        View dialogView = View.inflate(context, R.layout.dialog_layout_calendar_picker, null);

        emptyView = dialogView.findViewById(R.id.empty_calendars);

        hostTitleView = dialogView.findViewById(R.id.calendar_host_title);
        hostCalendarsLayout = (LinearLayout) dialogView.findViewById(R.id.host_calendars);

        deviceTitleView = dialogView.findViewById(R.id.calendar_device_title);
        deviceCalendarsLayout = (LinearLayout) dialogView.findViewById(R.id.device_calendars);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), darkTheme ? R.style.DarkAltoAlertDialogStyle : Utils.getDialogStyle());
        builder.setView(dialogView);

        AlertDialog alertDialog = builder.create();

        // Called after the section views are looked up, because refreshCalendars returns early
        // while they are null.
        refreshCalendars();

        // Tablets get a wrap-content dialog; other layouts fill the screen.
        if (AppGlobals.isTabletLayout()) {
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        } else {
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return alertDialog;
    }

    public void setCalendarSelectedListener(CalendarSelectedListener listener) {
        // Always resets darkTheme to false.
        setListenerWithTheme(listener, false);
    }

    public void setListenerWithTheme(CalendarSelectedListener listener, boolean darkTheme) {
        this.listener = listener;
        this.darkTheme = darkTheme;
    }

    private void refreshCalendars() {
        // Local device calendars are listed only with WRITE_CALENDAR permission; remote calendars
        // are listed either way and come first.
        boolean hasCalendarPermission = PermissionHelper.hasPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);

        if (hostCalendarsLayout == null || deviceCalendarsLayout == null) {
            return;
        }
        // Clearing first lets the method run again without duplicating rows.
        hostCalendarsLayout.removeAllViews();
        deviceCalendarsLayout.removeAllViews();

        ArrayList<CalendarRecord> calendars = new ArrayList<>(AppGlobals.getSession().getCalendarManager().getRemoteCalendars());

        if (hasCalendarPermission) {
            calendars.addAll(AppGlobals.getSession().getCalendarManager().getLocalCalendars());
        }

        Hashtable<String, Integer> calendarAccounts = new Hashtable<>();

        int index = 0;
        for (CalendarRecord calendar : calendars) {

            // Only calendars with access above CAL_ACCESS_READ get a row, so read-only calendars
            // are not offered.
            if (calendar.getAccess() > CalendarContract.Calendars.CAL_ACCESS_READ) {

                boolean showHeader = false;

                // The key joins type and owner, so an owner that appears under both types is
                // tracked once per type.
                String owner = calendar.getType() + ":" + calendar.getOwner();
                // The first calendar of each owner in each section, in list order, shows the owner
                // header. Later calendars of the same owner in that section show a divider instead.
                if (!calendarAccounts.containsKey(owner)) {
                    calendarAccounts.put(owner, index);
                    showHeader = true;
                }

                index++;

                addCalendarView(showHeader, calendar, calendar.getType());
            }
        }

        // A section and its title are shown only when at least one row was added to it.
        boolean showHostTitle = hostCalendarsLayout.getChildCount() > 0;
        boolean showDeviceTitle = deviceCalendarsLayout.getChildCount() > 0;

        hostTitleView.setVisibility(showHostTitle ? View.VISIBLE : View.GONE);
        hostCalendarsLayout.setVisibility(showHostTitle ? View.VISIBLE : View.GONE);

        deviceTitleView.setVisibility(showDeviceTitle ? View.VISIBLE : View.GONE);
        deviceCalendarsLayout.setVisibility(showDeviceTitle ? View.VISIBLE : View.GONE);

        // The owner map holds an entry for each owner of a calendar that passed the access filter,
        // so the empty view shows only when none did.
        emptyView.setVisibility(calendarAccounts.size() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Each row is inflated with the same theme as the dialog. If calendar is null, the row is
     * added with no header text, name or color, and tapping it does nothing.
     */
    private void addCalendarView(boolean addHeader, final CalendarRecord calendar, int type) {

        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), darkTheme ? R.style.AppTheme_Dark : ThemeManager.getTheme());

        View dialogView = View.inflate(context, R.layout.layout_calendar_picker_item, null);
        View headerLayout = dialogView.findViewById(R.id.calendar_header_holder);
        View calendarLayout = dialogView.findViewById(R.id.calendar_holder);
        View divider = dialogView.findViewById(R.id.calendar_divider);
        AolCustomTextView headerText = (AolCustomTextView) dialogView.findViewById(R.id.calendar_header);
        AolCustomTextView calendarText = (AolCustomTextView) dialogView.findViewById(R.id.calendar_name);
        View colorView = dialogView.findViewById(R.id.calendar_color);

        if (calendar != null) {
            if (type == CalendarType.HOST) {
                // For host calendars, the header uses the non-empty description of the account
                // whose address matches the owner. Otherwise, and for device calendars, the header
                // shows the owner text.
                Account account = AppGlobals.getSession().getAccountManager().getAccountByAddress(calendar.getOwner());

                if (account != null && !TextUtils.isEmpty(account.getDescription())) {
                    headerText.setText(account.getDescription());
                } else {
                    headerText.setText(calendar.getOwner());
                }
            } else {
                headerText.setText(calendar.getOwner());
            }

            if (addHeader) {
                headerLayout.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
            } else {
                headerLayout.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }

            Drawable background = colorView.getBackground();

            if (background != null) {
                // mutate gives this row's drawable its own state, so tinting it with the calendar
                // color does not tint other rows inflated from the same layout.
                background.mutate();
                background.setColorFilter(calendar.getColor(), PorterDuff.Mode.SRC_ATOP);
            }

            calendarText.setText(calendar.getName());
        }

        // A type other than HOST or DEVICE is added to neither section.
        if (type == CalendarType.HOST) {
            hostCalendarsLayout.addView(dialogView);
        } else if (type == CalendarType.DEVICE) {
            deviceCalendarsLayout.addView(dialogView);
        }

        // The tag carries the calendar to the click handler. The handler reports it and dismisses
        // the dialog only when a listener is set.
        calendarLayout.setTag(calendar);
        calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CalendarRecord calendar = (CalendarRecord) view.getTag();
                if (listener != null && calendar != null) {
                    listener.onCalendarSelected(calendar);
                    dismiss();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("CalendarPickerFragment:onSaveInstanceState()", Log.VERBOSE);
        // Uses the same key that onCreateDialog reads back.
        outState.putBoolean("TimePickerFragment.SAVED_INSTANCE_CONTEXT_DARK_THEME", darkTheme);
        super.onSaveInstanceState(outState);
    }

    public interface CalendarSelectedListener {
        void onCalendarSelected(CalendarRecord calendarRecord);
    }
}
