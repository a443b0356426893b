/*
 * Lets the user edit a repeat rule held in one RruleBuilder. onCreate fills that rule from saved
 * state, then the arguments, or else gives it a weekly default on the start's weekday.
 * onCreateView builds the whole form in code and sets its spinners from the rule. From then on,
 * the weekday buttons and spinner listeners write straight into the rule, and updateViews shows
 * only the controls the chosen frequency and end need. readViews copies the typed numbers and the
 * monthly pattern back into the rule; both saving state and the Save button call it before build,
 * so typed text is not lost.
 */
package com.garrobex.mobile.mail.calendar.recurrencepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dialog for a custom repeat rule: frequency and interval, the weekdays of a weekly rule, the
 * "same weekday each month" pattern of a monthly rule, and the end (never, after a number of
 * events, or on a date). Save hands the RRULE text to the RecurrenceListener.
 * Arguments: bundle_event_start_time, bundle_event_time_zone, bundle_event_rrule.
 */
public class RecurrencePickerFragment extends DialogFragment {

    /**
     * Receives the built rule text when Save is pressed; build writes it without an "RRULE:"
     * prefix.
     */
    public interface RecurrenceListener {
        void onRecurrenceSelected(String rrule);
    }

    /** Order of R.array.recurrence_freq. */
    private static final String[] FREQS = {RruleBuilder.DAILY, RruleBuilder.WEEKLY, RruleBuilder.MONTHLY, RruleBuilder.YEARLY};
    /**
     * Plural label resources for the interval, in the same order as FREQS, so one index picks both
     * the frequency and its unit.
     */
    private static final int[] INTERVAL_UNITS = {R.plurals.recurrence_interval_daily, R.plurals.recurrence_interval_weekly,
            R.plurals.recurrence_interval_monthly, R.plurals.recurrence_interval_yearly};
    /**
     * Positions of the end spinner's three items, in the order onCreateView adds them.
     */
    private static final int END_NEVER = 0, END_COUNT = 1, END_DATE = 2;

    private RecurrenceListener listener;
    /**
     * The rule being edited; build() on it gives the text for Save and for saved state.
     */
    private RruleBuilder rule = new RruleBuilder();
    /**
     * Event start, moved into the event's zone by onCreate; it supplies the default weekday, the
     * monthly pattern and the default end date.
     */
    private Calendar start = Calendar.getInstance();

    private EditText intervalView;
    private TextView intervalUnitView;
    private LinearLayout weekView;
    private CheckBox monthPatternView;
    private Spinner endView;
    private EditText countView;
    private TextView countUnitView;
    private Button untilView;

    /**
     * With no listener set, Save only closes the dialog.
     */
    public void setRecurrenceListener(RecurrenceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Fields such as DAY_OF_WEEK are then computed in the event's zone; an empty zone
            // keeps the device default, and a missing start time falls back to now.
            String zone = args.getString("bundle_event_time_zone");
            if (!TextUtils.isEmpty(zone))
                start.setTimeZone(TimeZone.getTimeZone(zone));
            start.setTimeInMillis(args.getLong("bundle_event_start_time", System.currentTimeMillis()));
        }
        // Saved state comes before the arguments, so a recreated dialog keeps the user's edits
        // rather than the rule it opened with.
        String rrule = savedInstanceState != null ? savedInstanceState.getString("rrule")
                : args != null ? args.getString("bundle_event_rrule") : null;
        // parse resets every field first, so a null or empty rrule leaves WEEKLY, interval 1 and
        // no end.
        rule.parse(rrule);
        // Only a brand-new rule gets the start's weekday ticked, e.g. a Wednesday start sets
        // days[3] (DAY_OF_WEEK 4 minus 1); a given weekly rule without BYDAY keeps all days off.
        if (TextUtils.isEmpty(rrule))
            rule.days[start.get(Calendar.DAY_OF_WEEK) - 1] = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text fields may hold edits not yet copied into the rule.
        readViews();
        outState.putString("rrule", rule.build());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = getActivity();
        // 16dp in pixels, e.g. 32 at density 2.0.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        // frequency and interval
        LinearLayout freqRow = new LinearLayout(context);
        Spinner freqView = new Spinner(context);
        freqView.setAdapter(spinnerAdapter(context, context.getResources().getStringArray(R.array.recurrence_freq)));
        intervalView = new EditText(context);
        intervalView.setInputType(InputType.TYPE_CLASS_NUMBER);
        intervalView.setEms(3);
        intervalView.setText(String.valueOf(rule.interval));
        intervalUnitView = new TextView(context);
        freqRow.addView(freqView);
        freqRow.addView(intervalView);
        freqRow.addView(intervalUnitView);
        root.addView(freqRow);

        // weekdays of a weekly rule
        weekView = new LinearLayout(context);
        // The returned array is indexed by Calendar constants, where SUNDAY is 1 and index 0 is
        // unused, hence i + Calendar.SUNDAY below.
        String[] dayNames = new DateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // A final copy for the listener, 0 for Sunday to 6 for Saturday, matching
            // RruleBuilder.DAYS.
            final int day = i;
            WeekButton button = new WeekButton(context);
            button.setTextOn(dayNames[i + Calendar.SUNDAY]);
            button.setTextOff(dayNames[i + Calendar.SUNDAY]);
            button.setChecked(rule.days[i]);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The weekday toggles write straight into the rule, so readViews has no need
                    // to read them.
                    rule.days[day] = isChecked;
                }
            });
            // Zero width with weight 1 gives the seven buttons equal width.
            weekView.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(weekView);

        // monthly on the same weekday
        monthPatternView = new CheckBox(context);
        monthPatternView.setText(R.string.recurrence_month_pattern_by_day);
        // Ticked when the rule had an n-th weekday BYDAY such as 2TU.
        monthPatternView.setChecked(rule.weekOfMonth != 0);
        root.addView(monthPatternView);

        // end of the rule
        LinearLayout endRow = new LinearLayout(context);
        endView = new Spinner(context);
        endView.setAdapter(spinnerAdapter(context, new String[]{getString(R.string.recurrence_end_continously),
                getString(R.string.recurrence_end_count_label), getString(R.string.recurrence_end_date_label)}));
        countView = new EditText(context);
        countView.setInputType(InputType.TYPE_CLASS_NUMBER);
        countView.setEms(3);
        // A rule without COUNT shows 5 as a suggestion; it counts only if the user picks the count
        // end.
        countView.setText(String.valueOf(rule.count > 0 ? rule.count : 5));
        countUnitView = new TextView(context);
        untilView = new Button(context);
        untilView.setContentDescription(getString(R.string.acessibility_recurrence_choose_end_date_description));
        untilView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseUntil();
            }
        });
        endRow.addView(endView);
        endRow.addView(countView);
        endRow.addView(countUnitView);
        endRow.addView(untilView);
        root.addView(endRow);

        Button save = new Button(context);
        save.setText(R.string.save_label);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readViews();
                if (listener != null)
                    listener.onRecurrenceSelected(rule.build());
                dismiss();
            }
        });
        root.addView(save);

        // A FREQ not in FREQS, e.g. HOURLY, is shown as WEEKLY at index 1.
        int freqIndex = 1;
        for (int i = 0; i < FREQS.length; i++) {
            if (FREQS[i].equals(rule.freq))
                freqIndex = i;
        }
        freqView.setSelection(freqIndex);
        freqView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only freq changes, so the weekday ticks and count survive a switch; build writes
                // BYDAY only for the frequency it fits.
                rule.freq = FREQS[position];
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // COUNT is checked before UNTIL, the same order build uses, so a rule with both shows the
        // count end.
        endView.setSelection(rule.count > 0 ? END_COUNT : !TextUtils.isEmpty(rule.until) ? END_DATE : END_NEVER);
        endView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the date end with no date yet fills in the start's day; setUntil also
                // clears count.
                if (position == END_DATE && TextUtils.isEmpty(rule.until))
                    rule.setUntil(start.getTimeInMillis());
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        updateViews();
        return root;
    }

    private static ArrayAdapter<String> spinnerAdapter(Context context, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Empty, non-numeric, zero, negative or out-of-int-range text gives the fallback, e.g. "0" or
     * "" with fallback 1 give 1.
     */
    private static int readNumber(EditText view, int fallback) {
        try {
            int n = Integer.parseInt(view.getText().toString().trim());
            return n > 0 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Copies the interval, monthly pattern and end from the views into the rule. */
    private void readViews() {
        // Null until onCreateView has built the views; the rule then keeps what onCreate parsed.
        if (intervalView == null)
            return;
        rule.interval = readNumber(intervalView, 1);
        // The pattern is recomputed from the start each time. A start on Tuesday the 15th gives
        // (15-1)/7+1 = 3, so BYDAY=3TU, replacing any parsed pattern; unticking or leaving MONTHLY
        // clears it.
        if (RruleBuilder.MONTHLY.equals(rule.freq) && monthPatternView.isChecked())
            rule.setWeekOfMonthFrom(start);
        else
            rule.weekOfMonth = 0;
        // A count end clears UNTIL, and never clears both count and UNTIL. A date end clears only
        // count and keeps the UNTIL that setUntil stored.
        int end = endView.getSelectedItemPosition();
        if (end == END_COUNT) {
            rule.count = readNumber(countView, 1);
            rule.until = null;
        } else {
            rule.count = 0;
            if (end == END_NEVER)
                rule.until = null;
        }
    }

    private void updateViews() {
        // Same lookup as in onCreateView; an unknown freq uses index 1's plural.
        int freqIndex = 1;
        for (int i = 0; i < FREQS.length; i++) {
            if (FREQS[i].equals(rule.freq))
                freqIndex = i;
        }
        int interval = readNumber(intervalView, 1);
        // The plural is picked by the typed interval, e.g. 1 gives the singular form and 3 the
        // plural.
        intervalUnitView.setText(getResources().getQuantityString(INTERVAL_UNITS[freqIndex], interval));
        weekView.setVisibility(RruleBuilder.WEEKLY.equals(rule.freq) ? View.VISIBLE : View.GONE);
        monthPatternView.setVisibility(RruleBuilder.MONTHLY.equals(rule.freq) ? View.VISIBLE : View.GONE);

        int end = endView.getSelectedItemPosition();
        countView.setVisibility(end == END_COUNT ? View.VISIBLE : View.GONE);
        countUnitView.setVisibility(end == END_COUNT ? View.VISIBLE : View.GONE);
        countUnitView.setText(getResources().getQuantityString(R.plurals.recurrence_end_count, readNumber(countView, 1)));
        untilView.setVisibility(end == END_DATE ? View.VISIBLE : View.GONE);
        // Zero means no UNTIL or one that can't be read, so the placeholder label shows instead of
        // a date.
        long until = rule.getUntilMillis();
        untilView.setText(until > 0 ? DateFormat.getDateFormat(getActivity()).format(until) : getString(R.string.recurrence_end_date));
    }

    private void chooseUntil() {
        Calendar c = Calendar.getInstance();
        long until = rule.getUntilMillis();
        // The picker opens on the current end date, or on the event start when none is set.
        c.setTimeInMillis(until > 0 ? until : start.getTimeInMillis());
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar chosen = Calendar.getInstance();
                // Only the date is set here and the time of day stays as now; setUntil then moves
                // it to 23:59:59.
                chosen.set(year, month, dayOfMonth);
                rule.setUntil(chosen.getTimeInMillis());
                updateViews();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
