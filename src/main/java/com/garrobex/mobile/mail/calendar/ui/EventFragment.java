/*
 * A form screen that creates or edits one calendar event. onCreateView sets default times,
 * restores any saved bundle, then loads the event and its calendar from the arguments or picks a
 * target calendar for a new event, and initViews fills the form from those fields. Date, time,
 * time zone, repeat, alert and calendar pickers report back through listener callbacks that write
 * the shared fields startMillis, endMillis, timeZone, rrule, reminderMinutes, alertType and
 * allDay; pickerType records which date or time picker is open. Attendees live in attendeeMap and
 * are shown as bubbles in a row layout whose last child is always the one text input. Saving
 * copies the fields into a new CalendarEvent, adds attendee and alarm change JSON, hands it to the
 * event store for a server calendar or builds a device payload for a local one, and then closes
 * the screen.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AutocompleteAdapter;
import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.calendar.AltoCalendarManager;
import com.garrobex.mobile.mail.calendar.recurrencepicker.RecurrencePickerFragment;
import com.garrobex.mobile.mail.calendar.recurrencepicker.RruleBuilder;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ContactsActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.ui.dialog.DatePickerFragment;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment;
import com.garrobex.mobile.mail.ui.settings.SimpleMenuDialogFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CalendarUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomEditText;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mail.widget.SpaceTokenizer;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.CalendarEventStore;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.cache.RecurrenceFormatter;
import com.garrobex.mobile.mailcore.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAlarm;
import com.garrobex.mobile.mailcore.calendar.CalendarEventAttendee;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.DeleteCalendarEventRequest;
import com.garrobex.mobile.mailcore.command.OccurrenceScope;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment collects all of the information
 * necessary for adding or editing an event to the calendar.
 */
public class EventFragment extends BaseFragment implements RecurrencePickerFragment.RecurrenceListener,
        CalendarPickerFragment.CalendarSelectedListener,
        TimeZoneDialogFragment.OnTimeZoneSelectedListener, DatePickerFragment.DateSetListener, TimePickerFragment.TimeSetListener,
        SimpleMenuDialogFragment.MenuSelectionListener, ContactColumns {

    /**
     * Identifies the calendar a save targets: calendarId is the key saveEvent and the save menu
     * look up, isLocal is true for a device calendar, and accountName holds the calendar's id
     * string. fillCalendarValues fills it, and onCreateView does the same for an existing event.
     */
    class EventValues {
        String accountName;
        String accountEmail;
        int calendarId;
        boolean isLocal;
    }

    /**
     * Horizontal pixel amount setupDropDown shifts the suggestion dropdown left by and adds to its
     * width; static, so every instance of this fragment shares it.
     */
    private static int dropdownPadding = 15;
    /**
     * Taken from the session once, when the fragment object is built, and used by
     * buildCalendarValues and deleteEvent.
     */
    private AltoCalendarManager calendarManager = AppGlobals.getSession().getCalendarManager();
    private LayoutInflater inflater;

    // Collected action properties
    private AolCustomEditText titleEdit;
    private AolCustomEditText locationEdit;
    private AolCustomTextView startDateView;
    private AolCustomTextView startTimeView;
    private AolCustomTextView endDateView;
    private AolCustomTextView endTimeView;
    private AolCustomTextView timeZoneView;
    private AolCustomTextView repeatView;
    private AolCustomTextView alertView;
    private AolCustomTextView alertTypesView;
    private AolCustomEditText notesEdit;
    private AolCustomTextView accountPicker;

    /**
     * Event start and end as epoch milliseconds; onDateChosen and onTimeChosen replace only the
     * date or only the time of day, keeping the other part, and checkDatesValid compares the two
     * after each change.
     */
    private long startMillis;
    private long endMillis;
    private TimeZone timeZone;
    /**
     * Recurrence rule text, or null for no repeat; setRepeatRule writes the fixed choices and
     * onRecurrenceSelected writes a custom one.
     */
    private String rrule;
    /**
     * Reminder offset in minutes; 0 means no reminder and hides the alert type row.
     * setReminderOffset can make it negative for an all-day event, and buildAlarmChanges writes a
     * value of 1 as a zero trigger when it creates a new alarm.
     */
    private long reminderMinutes;
    /**
     * Kept at 0 or 1 by setAlertType; buildAlarmChanges writes 0 as the action DISPLAY and
     * anything else as EMAIL, and saveEvent stores alertType + 1 as the sequence number.
     */
    private int alertType;
    private boolean allDay;
    /**
     * Read from the arguments or the saved bundle; when true the account picker is hidden, the
     * toolbar title changes, and updateTimeFields stops resetting the reminder.
     */
    private boolean isEditEvent;
    /**
     * True for a new event and, for a stored event, copied from its organizer flag; it disables
     * the title, location and all-day controls and gates most picker rows in pickerClickListener.
     */
    private boolean canEdit;

    private String eventId;
    private String eventName;
    private String eventNotes;
    private String eventLocation;
    /**
     * Color from the arguments or from the chosen calendar, drawn as a color filter over the
     * account color swatch.
     */
    private int eventColor;

    /**
     * Which date or time picker is open: -1 none, 1 start date, 2 end date, 3 start time, 4 end
     * time. It is set when a picker is shown or re-attached in onResume, and the picker callbacks
     * branch on it.
     */
    private int pickerType = -1;

    private View timezoneSection;
    private View timezoneDivider;
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu exists; the title watcher checks
     * for null before enabling it.
     */
    private MenuItem saveItem;
    private View rootView;

    /**
     * The two pairs are separate buttons, not a RadioGroup, so pickerClickListener checks one and
     * clears the other by hand.
     */
    RadioButton busyRadio;
    RadioButton freeRadio;
    RadioButton publicRadio;
    RadioButton privateRadio;


    // Present when in edit mode
    private CalendarEvent event;
    /**
     * Built in onCreateView for both new and stored events; saveEvent and the save menu use its
     * calendarId to find the target record.
     */
    private EventValues eventValues;
    /**
     * The calendar the event belongs to or will be saved in. buildCalendarValues resets it to null
     * before choosing, onCalendarSelected replaces it, and a null value leaves the account label
     * empty and the attendee row as it was.
     */
    private CalendarRecord calendar;

    private View fromLayout;
    private View accountColorView;
    private View bottomDivider;
    /**
     * The one attendee bubble currently selected, or null; selectBubble and deselectBubble keep it
     * in step with the bubble's selected state.
     */
    private LinearLayout selectedBubble;
    /**
     * Row layout whose children are attendee bubbles followed by exactly one input field as the
     * last child; getInputField and selectLastBubble depend on that order.
     */
    private MultilineStretchableRowLayout attendeesLayout;
    /**
     * Lets the first contacts tap without permission only ask for it; later taps fall through and
     * open the contacts screen.
     */
    private boolean permissionAsked;
    /**
     * Attendees shown as bubbles, keyed by lower-cased address, so the same address in any case
     * makes one entry; buildAttendeeChanges rebuilds attendeeEmails from its keys.
     */
    private HashMap<String, EmailAddress> attendeeMap;
    /**
     * Attendee addresses that survive re-creation through the saved bundle and rebuild the bubbles
     * in initViews; at save time it is cleared and refilled from attendeeMap.
     */
    private ArrayList<String> attendeeEmails;
    private boolean viewDestroyed = false;
    private AutocompleteAdapter contactAdapter;
    /**
     * Width of the attendee row, measured once after layout by setupDropDown; 0 until then, which
     * makes later input fields measure again.
     */
    private int dropDownWidth = 0;
    // Over all validation flags
    private boolean datesValid = true;
    private RruleBuilder rruleBuilder = new RruleBuilder();
    /**
     * Set once the end time is picked, after which a start time change no longer moves the end for
     * a new event.
     */
    private boolean endTouched = false;
    /**
     * One listener serves every picker row and both radio pairs, dispatching on the clicked view's
     * id.
     */
    private View.OnClickListener pickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboardFromFocus();
            // Without edit rights only the alert row and the four radio buttons respond; date,
            // time, repeat, time zone, account and alert type rows do nothing.
            if (canEdit || view.getId() == R.id.add_alert ||
                    view.getId() == R.id.busy_radio_buttom || view.getId() == R.id.free_radio_buttom
                    || view.getId() == R.id.public_radio_buttom || view.getId() == R.id.private_radio_buttom) {
                // Shadows the calendar field; it only carries the current start or end millis so
                // the picker opens on that date or time.
                GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
                switch (view.getId()) {
                    case R.id.start_date_picker: {
                        // pickerType must be set before the dialog opens because onDateChosen and
                        // onTimeChosen decide by it which field to write.
                        pickerType = 1;
                        calendar.setTimeInMillis(startMillis);

                        DatePickerFragment picker = DatePickerFragment.newInstanceWithDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH), getString(R.string.ok_button), true);
                        picker.setListener(EventFragment.this);
                        picker.show(getFragmentManager(), "StartDatePicker");
                        break;
                    }

                    case R.id.start_time_picker: {
                        pickerType = 3;
                        calendar.setTimeInMillis(startMillis);

                        TimePickerFragment pickerFragment = TimePickerFragment.newInstanceWithTheme(calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE), EventFragment.this, true);
                        pickerFragment.show(getFragmentManager(), "StartTimePicker");
                        break;
                    }

                    case R.id.end_date_picker: {
                        pickerType = 2;
                        calendar.setTimeInMillis(endMillis);

                        DatePickerFragment picker = DatePickerFragment.newInstanceWithDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH), getString(R.string.ok_button), true);
                        picker.setListener(EventFragment.this);
                        picker.show(getFragmentManager(), "EndDatePicker");
                        break;
                    }

                    case R.id.end_time_picker: {
                        pickerType = 4;
                        calendar.setTimeInMillis(endMillis);

                        TimePickerFragment pickerFragment = TimePickerFragment.newInstanceWithTheme(calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE), EventFragment.this, true);
                        pickerFragment.show(getFragmentManager(), "EndTimePicker");
                        break;
                    }

                    case R.id.repeat_rule:
                        // Request type 5 comes back through onSelected to setRepeatRule with the
                        // chosen row index.
                        SimpleMenuDialogFragment.newInstance(EventFragment.this, 5, false, true).show(getFragmentManager(), "RRULEPicker");

                        break;

                    case R.id.time_zone_picker: {
                        TimeZoneDialogFragment timeZoneFragment = new TimeZoneDialogFragment();
                        timeZoneFragment.setOnTimeZoneSelectedListener(EventFragment.this);
                        timeZoneFragment.show(getFragmentManager(), "TimeZonePicker");

                        break;
                    }
                    // Each click sets both buttons of the pair explicitly, which keeps exactly one
                    // of them checked.
                    case R.id.busy_radio_buttom:
                        freeRadio.setChecked(false);
                        busyRadio.setChecked(true);
                        break;
                    case R.id.free_radio_buttom:
                        freeRadio.setChecked(true);
                        busyRadio.setChecked(false);
                        break;
                    case R.id.public_radio_buttom:
                        privateRadio.setChecked(false);
                        publicRadio.setChecked(true);
                        break;
                    case R.id.private_radio_buttom:
                        privateRadio.setChecked(true);
                        publicRadio.setChecked(false);
                        break;
                    case R.id.account_picker:
                        CalendarPickerFragment accountFragment = new CalendarPickerFragment();
                        accountFragment.setListenerWithTheme(EventFragment.this, true);
                        accountFragment.show(getFragmentManager(), "AccountPicker");

                        break;

                    case R.id.add_alert:

                        // The all-day and timed alert lists are different string arrays; both
                        // request types 22 and 20 return to setReminderOffset, which picks the
                        // array by allDay.
                        int requestType = allDay ? 22 : 20;
                        SimpleMenuDialogFragment.newInstance(EventFragment.this, requestType, false, true).show(getFragmentManager(), "AlertPicker");

                        break;

                    case R.id.add_alert_types:
                        // Request type 23 returns through onSelected to setAlertType.
                        SimpleMenuDialogFragment.newInstance(EventFragment.this, 23, false, true).show(getFragmentManager(), "AlertTypesPicker");
                        break;
                }
            }
        }
    };

    private View.OnClickListener contactsClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            KeyboardUtils.hideKeyboard(getActivity(), fromLayout);
            // Without the contacts permission the first tap only requests it and returns; a later
            // tap requests again and then opens the contacts screen anyway.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestContactsPermission();
                if (!permissionAsked) {
                    permissionAsked = true;
                    return;
                }
            }

            Intent i = new Intent(getActivity(), ContactsActivity.class);
            // Request code 0 is what onActivityResult matches to add the picked person or group.
            startActivityForResult(i, 0);
            getActivity().overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
        }
    };

    /**
     * Set by buildAttendeeChanges to an object with "add" and "remove" arrays, or to null when
     * nothing changed; saveEvent stores it as the event's JSON data.
     */
    private JSONObject attendeeChanges = null;
    /**
     * Attendee objects added and removed by buildAttendeeChanges, created on first use and passed
     * to buildEventPayload for a device save.
     */
    private List<CalendarEventAttendee> addedParticipants = null;
    private List<CalendarEventAttendee> removedParticipants = null;

    /**
     * Alarm change object from buildAlarmChanges with optional "add", "update" and "remove"
     * arrays; saveEvent stores it as the event's raw JSON.
     */
    private JSONObject alarmChanges = null;

    /**
     * Returning false lets the field's own touch handling run after focus and cursor are moved.
     */
    private View.OnTouchListener fieldTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            view.requestFocus();
            if (view instanceof MultiAutoCompleteTextView) {
                ((MultiAutoCompleteTextView) view).setCursorVisible(true);
                moveCursorToEnd((MultiAutoCompleteTextView) view);
            }
            return false;
        }
    };

    private View.OnClickListener fieldClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // The 100 ms delay lets focus settle first; the scroll runs only if the fragment is
            // still attached and the field still has focus.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && v.hasFocus())
                        scrollToInput();
                }
            }, 100);

            if (v instanceof MultiAutoCompleteTextView) {
                final MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) v;
                field.setCursorVisible(true);
                moveCursorToEnd(field);
                // Tapping into the input cancels any bubble selection so the next delete key edits
                // text instead of removing the bubble.
                if (selectedBubble != null) {
                    deselectBubble(selectedBubble);
                }
                showKeyboard(field);
            }
        }
    };

    private View.OnClickListener bubbleClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v instanceof LinearLayout) {
                toggleBubbleSelection((LinearLayout) v);
                showKeyboard(v);
            }
        }
    };

    /**
     * Keeps the save item enabled only while the title has at least one character.
     */
    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (saveItem != null)
                saveItem.setEnabled(s != null && s.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Defaults come first so the saved bundle and a stored event can then overwrite them.
        initDefaultTimes();

        restoreState(savedInstanceState);

        inflater = layoutInflater;

        View rootView = inflater.inflate(R.layout.fragment_event, null);
        this.rootView = rootView;
        bottomDivider = rootView.findViewById(R.id.bottom_divider);
        // Installed before the rest of the form exists; its callback checks that bottomDivider and
        // notesEdit are set before using them.
        watchKeyboard(rootView);

        Bundle args = getArguments();

        // Arguments without the event-name key open a stored event by id; arguments carrying that
        // key, or no arguments, start a new event, the key supplying its title.
        if (args != null && !args.containsKey("com.garrobex.mobile.mail.EXTRA_EVENT_NAME")) {
            isEditEvent = args.getBoolean("extra_edit_event");
            eventId = args.getString("extra_event_id");
            int calendarId = args.getInt("extra_calendar_id");
            String rid = args.getString("extra_rec_id");

            if (!TextUtils.isEmpty(eventId)) {
                eventColor = args.getInt("extra_event_color");
                // A non-empty recurrence id loads that single occurrence; otherwise the event is
                // looked up by id alone.
                if (!TextUtils.isEmpty(rid))
                    event = CalendarEventStore.getEventByRid(calendarId, eventId, rid, getActivity().getContentResolver());
                else event = CalendarEventStore.getEventByEventId(calendarId, eventId, getActivity().getContentResolver());
                // Called while event is already set, so buildCalendarValues looks for the event's
                // own calendar first.
                eventValues = buildCalendarValues();
                AppGlobals.getSession().getCalendarManager().toUtcTime(event);
                // If the lookup returned no event, the event-specific fields keep their defaults.
                if (event != null) {
                    calendar = CalendarEventStore.getCalendar(getActivity().getContentResolver(), event.getAccountId(), event.getCalendarIdString());
                    eventValues.accountName = calendar.getCalendarId();
                    eventValues.calendarId = event.getCalendarId();
                    eventValues.isLocal = calendar.getType() == CalendarType.LOCAL;
                    eventValues.accountEmail = calendar.getOwner();

                    // After re-creation the values from restoreState win; only event and calendar
                    // are reloaded here.
                    if (savedInstanceState == null) {
                        canEdit = event.isOrganizer();
                        startMillis = event.getStartDate();
                        endMillis = event.getEndDate();

                        // For an edited occurrence the global start and end replace the occurrence
                        // dates read just above.
                        if(event.isEdited())
                        {
                            startMillis = event.getGlobalStartDate();
                            endMillis = event.getGlobalEndDate();
                        }

                        allDay = event.isAllDay();
                        // An empty zone keeps the device zone from initDefaultTimes, and the
                        // DEFAULT_TIME_ZONE marker also maps to the device zone.
                        if (!TextUtils.isEmpty(event.getTimeZone())) {
                            if (!event.getTimeZone().equalsIgnoreCase(CalendarType.DEFAULT_TIME_ZONE))
                                timeZone = TimeZone.getTimeZone(event.getTimeZone());
                            else
                                timeZone = TimeZone.getDefault();
                        }
                        eventName = event.getName();
                        eventLocation = event.getLocationName();
                        eventNotes = event.getDescription();
                        rrule = event.getRrule();

                        // Store the attendee email addresses
                        if (event.getAttendees() != null) {
                            // The list may already exist, so the event's attendee addresses are
                            // appended to it.
                            attendeeEmails = attendeeEmails != null ? attendeeEmails : new ArrayList<String>();
                            for (CalendarEventAttendee att : event.getAttendees())
                                attendeeEmails.add(att.getEmail());
                        }
                    }
                }
            }

        } else {
            // With event null, buildCalendarValues falls back to the preferred calendar or the
            // first writable one.
            eventValues = buildCalendarValues();
            if (args != null && args.containsKey("com.garrobex.mobile.mail.EXTRA_EVENT_NAME"))
                eventName = args.getString("com.garrobex.mobile.mail.EXTRA_EVENT_NAME");
            // A new event is fully editable.
            canEdit = true;
        }

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.event_toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.stack_nav_close);
        ((BaseActivity)getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });

        if (isEditEvent)
            ((TextView) rootView.findViewById(R.id.toolbar_title)).setText(R.string.edit_event_title);

        // Tracked only on first creation, so a rotation does not count another page view.
        if (savedInstanceState == null)
            Metrics.trackPage(
                    isEditEvent ? "Calendar - Edit Event" : "Calendar - Create Event",
                    AppGlobals.getSession().getActiveAccount(true));

        initViews(rootView, savedInstanceState);

        hideKeyboardFromFocus();

        return rootView;
    }

    private void watchKeyboard(final View itemView) {
        if (itemView != null) {
            // Runs on every layout pass and compares the visible window bottom with the root
            // height. Example: root 2000 px and visible bottom 1200 px give a keypad height of 800
            // px, above the 300 px threshold, so the keyboard counts as open.
            itemView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (bottomDivider != null && notesEdit != null) {
                                Rect r = new Rect();
                                itemView.getWindowVisibleDisplayFrame(r);
                                int screenHeight = itemView.getRootView().getHeight();

                                // r.bottom is the position above soft keypad or device button.
                                // if keypad is shown, the r.bottom is smaller than that before.
                                int keypadHeight = screenHeight - r.bottom;
                                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                                    // Keyboard is opened
                                    bottomDivider.setVisibility(View.VISIBLE);
                                    if (notesEdit.hasFocus()) {
                                        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.event_scroll_view);
                                        // With the notes field focused the scroll view jumps to
                                        // 1120 dp, a fixed offset, so the notes stay above the
                                        // keyboard.
                                        scrollView.scrollTo(0, Utils.dpToPx(getContext(), 1120));
                                    }
                                } else {
                                    // Keyboard is closed
                                    bottomDivider.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
        }
    }

    private void applyAccountColor() {
        if (accountColorView != null) {
            Drawable background = accountColorView.getBackground();
            if (background != null) {
                // mutate() gives this view its own drawable state, so the color filter does not
                // spread to other views sharing the same background.
                background.mutate();
                background.setColorFilter(eventColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void initDefaultTimes() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Seconds and milliseconds are zeroed first, so the rounded start falls exactly on the
        // half hour.
        int minutes = calendar.get(Calendar.MINUTE);

        // Round up to the next half hour
        int offset = minutes >= 30 ? 60 - minutes : 30 - minutes;
        // Example: at 10:17 the offset is 13, so start is 10:30 and end 11:30; at 10:45 it is 15,
        // giving 11:00; at exactly 10:30 or 10:00 a full 30 minutes is added.
        calendar.add(Calendar.MINUTE, offset);
        startMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        endMillis = calendar.getTimeInMillis();
        timeZone = TimeZone.getDefault();
    }

    private String formatDate(long millis) {
        SimpleDateFormat dateFormat;
        // A new SimpleDateFormat is built per call; it formats in the device's default zone, not
        // the event's timeZone field.
        dateFormat = new SimpleDateFormat(getString(R.string.date_format_expaded_message_current_year));
        return dateFormat.format(millis);
    }

    private String formatTime(long millis) {
        // The pattern follows the device's 12 or 24 hour setting.
        String timeStringFormat = AppGlobals.getString2(DateTimeUtils.is24HourFormat() ? R.string.time_format_card_24hr :
                R.string.time_format_card);
        SimpleDateFormat timeFormat = new SimpleDateFormat(timeStringFormat);
        return timeFormat.format(millis);
    }

    private void setRepeatRule(int item) {
        // The label is read before the switch, so row must be a valid index in the repeat items
        // array.
        String value = getResources().getStringArray(R.array.event_rrule_items)[item];
        switch (item) {
            case 0:
                rrule = null;
                break;
            case 1:
                rrule = "FREQ=DAILY;INTERVAL=1";
                break;
            case 2:
                rrule = "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR";
                break;
            case 3:
                rrule = "FREQ=WEEKLY;INTERVAL=1;BYDAY=SA,SU";
                break;
            case 4:
                rrule = "FREQ=WEEKLY;INTERVAL=1";
                break;
            case 5:
                rrule = "FREQ=MONTHLY;INTERVAL=1";
                break;
            case 6:
                rrule = "FREQ=YEARLY;INTERVAL=1";
                break;

            default: {
                showRecurrencePicker();
                break;
            }
        }
        // Row 7 opens the recurrence picker without changing the label; onRecurrenceSelected sets
        // it once a rule comes back.
        if (item != 7)
            repeatView.setText(value);
    }


    private void setReminderOffset(int item) {
        // All-day and timed events use different label arrays, and item indexes mean different
        // offsets in each.
        String value = getResources().getStringArray(allDay ?
                R.array.calendar_settings_all_day_event_times_format :
                R.array.calendar_settings_events_times)[item];

        int allDayTimeOffSet = 0;
        if (allDay) {
            int defaultTime = AppGlobals.getSession().getPreferences(getActivity()).getCalendarAllDayEventsTime();
            // The stored all-day reminder time is normalised to minutes after midnight; for
            // all-day rows 1 to 4 the offset is whole days minus that time of day.
            allDayTimeOffSet = toMinutesOfDay(defaultTime);
            // The all-day labels are format strings that get the reminder time of day inserted.
            value = String.format(value, DateTimeUtils.formatMinutesOfDay(defaultTime));
        }

        // Example for all-day with a stored time of 9: toMinutesOfDay gives 540, so row 1 is -540,
        // row 2 is 1440 - 540 = 900 and row 4 is 10080 - 540 = 9540. Timed rows map straight to 1,
        // 5, 10, 15, 30, 60, 120, 1440, 2880 and 10080 minutes.
        switch (item) {
            case 0:
                reminderMinutes = 0;
                break;
            case 1:
                if (allDay) {
                    reminderMinutes = -allDayTimeOffSet;
                } else
                    reminderMinutes = 1;
                break;
            case 2:
                if (allDay) {
                    reminderMinutes = (1440) - allDayTimeOffSet;
                } else
                    reminderMinutes = 5;
                break;
            case 3:
                if (allDay)
                    reminderMinutes = (1440 * 2) - allDayTimeOffSet;
                else
                    reminderMinutes = 10;
                break;
            case 4:
                if (allDay)
                    reminderMinutes = (1440 * 7) - allDayTimeOffSet;
                else
                    reminderMinutes = 15;
                break;
            case 5:
                reminderMinutes = 30;
                break;
            case 6:
                reminderMinutes = 60;
                break;
            case 7:
                reminderMinutes = 120;
                break;
            case 8:
                reminderMinutes = 1440;
                break;
            case 9:
                reminderMinutes = 1440 * 2;
                break;
            case 10:
                reminderMinutes = 1440 * 7;
                break;
        }

        alertView.setText(value);
        // With no reminder the alert type choice has no meaning, so its row is hidden.
        if (reminderMinutes == 0) {
            alertTypesView.setVisibility(View.GONE);
        } else {
            alertTypesView.setVisibility(View.VISIBLE);
        }
    }

    private int toMinutesOfDay(int minutesPastMidnight) {
        // A value up to 24 is read as an hour and turned into minutes, for example 9 gives 540; a
        // larger value is taken as minutes already, for example 540 stays 540.
        if (minutesPastMidnight > 24)
            return (minutesPastMidnight / 60) * 60 + (minutesPastMidnight % 60);
        else
            return minutesPastMidnight * 60;
    }

    private void setAlertType(int type) {
        // Any value outside 0 to 1 becomes 0; for example 2 or -1 both give 0, so the array index
        // stays in range.
        alertType = type < 0 ? 0 : type > 1 ? 0 : type;
        String[] alertTypes = getResources().getStringArray(R.array.add_alert_types);
        alertTypesView.setText(alertTypes[alertType]);
    }

    private void updateAccountLabel() {
        String labelText = null;
        Account acct = null;
        String owner = null;
        String accountName = null;
        String calendarName = null;
        if (calendar != null) {
            owner = calendar.getOwner();
            calendarName = calendar.getName();
            acct = AppGlobals.getSession().getAccountManager().findAccountByKeyIgnoreCase(owner);
            // The account description is preferred over the raw owner, giving labels like "Work
            // (Jane's account)"; with no calendar the label is cleared.
            accountName = (acct != null && !TextUtils.isEmpty(acct.getDescription())) ? acct.getDescription() : owner;
            labelText = calendarName + " (" + accountName + ")";
        }
        accountPicker.setText(labelText);
        applyAccountColor();
    }

    private void updateTimeZoneLabel() {
        if (timeZone != null) timeZoneView.setText(timeZone.getDisplayName());
    }

    private void initViews(View rootView, @Nullable Bundle savedInstanceState) {
        // Get the Event Title
        titleEdit = (AolCustomEditText) rootView.findViewById(R.id.event_title);
        // The watcher is attached before the title is filled, so a stored title enables the save
        // item once the menu exists.
        titleEdit.addTextChangedListener(titleWatcher);
        // The title is disabled only when a name is present; an empty title stays editable
        // whatever canEdit is.
        if (!TextUtils.isEmpty(eventName)) {
            // If set assign value
            titleEdit.setText(eventName);
            titleEdit.setEnabled(canEdit);
        }

        // Get the Event Location
        locationEdit = (AolCustomEditText) rootView.findViewById(R.id.event_location);
        locationEdit.setEnabled(canEdit);
        if (!TextUtils.isEmpty(eventLocation)) {
            // If set assign value
            locationEdit.setText(eventLocation);
        }

        // Get the Event Notes
        notesEdit = (AolCustomEditText) rootView.findViewById(R.id.event_notes);
        notesEdit.setOnClickListener(bubbleClickListener);
        if (!TextUtils.isEmpty(eventNotes)) {
            // If set assign value
            notesEdit.setText(eventNotes);
        }

        accountColorView = rootView.findViewById(R.id.account_color);
        // Get the Event Account
        accountPicker = (AolCustomTextView) rootView.findViewById(R.id.account_picker);

        // A stored event keeps its calendar, so the account row and its divider are hidden when
        // editing.
        if (isEditEvent) {
            accountPicker.setVisibility(View.GONE);
            accountColorView.setVisibility(View.GONE);
            rootView.findViewById(R.id.account_divider).setVisibility(View.GONE);
        } else {
            accountPicker.setVisibility(View.VISIBLE);
            updateAccountLabel();
            BackgroundDrawables.setBackgroundRes(accountPicker, R.color.mail_purple_color, true);
            accountPicker.setOnClickListener(pickerClickListener);
        }

        // Get the Event Time Zone
        timeZoneView = (AolCustomTextView) rootView.findViewById(R.id.time_zone_picker);
        updateTimeZoneLabel();
        BackgroundDrawables.setBackgroundRes(timeZoneView, R.color.mail_purple_color, true);
        timeZoneView.setOnClickListener(pickerClickListener);

        // Get the Event Alarm Type
        alertTypesView = (AolCustomTextView) rootView.findViewById(R.id.add_alert_types);

        // Get the Start Date Button
        startDateView = (AolCustomTextView) rootView.findViewById(R.id.start_date_picker);
        startDateView.setText(formatDate(startMillis));

        BackgroundDrawables.setBackgroundRes(startDateView, R.color.mail_purple_color, true);
        startDateView.setOnClickListener(pickerClickListener);

        // Get the End Date Button
        endDateView = (AolCustomTextView) rootView.findViewById(R.id.end_date_picker);
        endDateView.setText(formatDate(endMillis));

        BackgroundDrawables.setBackgroundRes(endDateView, R.color.mail_purple_color, true);
        endDateView.setOnClickListener(pickerClickListener);

        // Get the Start Time Button
        startTimeView = (AolCustomTextView) rootView.findViewById(R.id.start_time_picker);
        startTimeView.setText(formatTime(startMillis));

        BackgroundDrawables.setBackgroundRes(startTimeView, R.color.mail_purple_color, true);
        startTimeView.setOnClickListener(pickerClickListener);

        // Get the End Time Button
        endTimeView = (AolCustomTextView) rootView.findViewById(R.id.end_time_picker);
        endTimeView.setText(formatTime(endMillis));

        BackgroundDrawables.setBackgroundRes(endTimeView, R.color.mail_purple_color, true);
        endTimeView.setOnClickListener(pickerClickListener);

        // Get the repeat picker
        repeatView = (AolCustomTextView) rootView.findViewById(R.id.repeat_rule);
        // After re-creation a saved custom rule is re-labelled through onRecurrenceSelected;
        // otherwise setRepeatRule(0) sets rrule to null, and saveEvent later copies a stored
        // event's own rule back when rrule is empty.
        if (savedInstanceState != null && !TextUtils.isEmpty(rrule)) {
            onRecurrenceSelected(rrule);
        } else
            setRepeatRule(0);

        BackgroundDrawables.setBackgroundRes(repeatView, R.color.mail_purple_color, true);
        repeatView.setOnClickListener(pickerClickListener);

        timezoneSection = rootView.findViewById(R.id.timezone_section);
        timezoneDivider = rootView.findViewById(R.id.timezone_divider);

        // Get the all day switch
        CompoundButton allDaySwitch = (CompoundButton) rootView.findViewById(R.id.all_day_switch);
        allDaySwitch.setChecked(allDay);
        allDaySwitch.setEnabled(canEdit);
        // All-day events have no time zone row.
        if (allDay) {
            timezoneDivider.setVisibility(View.GONE);
            timezoneSection.setVisibility(View.GONE);

            // For an edited all-day occurrence the end moves to the end of the previous day, so an
            // end stored as the next midnight shows as the last day itself.
            if(event != null && event.isEdited())
            {
                endMillis = DateTimeUtils.endOfDay(DateTimeUtils.addDays(endMillis, -1));
                endDateView.setText(formatDate(endMillis));
            }
        }

        // Turning all-day off shows the zone row again and resets the zone to the device default;
        // updateTimeFields also resets the reminder for a new event.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allDay = isChecked;
                updateTimeFields(!allDay);
                if (allDay) {
                    timezoneSection.setVisibility(View.GONE);
                    timezoneDivider.setVisibility(View.GONE);
                } else {
                    timezoneSection.setVisibility(View.VISIBLE);
                    timezoneDivider.setVisibility(View.VISIBLE);
                    timeZone = TimeZone.getDefault();
                    updateTimeZoneLabel();
                }
            }
        });

        // Get the alert time picker
        alertView = (AolCustomTextView) rootView.findViewById(R.id.add_alert);


        // The default reminder row comes from the all-day or timed preference.
        setReminderOffset(allDay ? AppGlobals.getSession().getPreferences(getActivity()).getCalendarAllDayEventsReminderIndex() :
                AppGlobals.getSession().getPreferences(getActivity()).getCalendarEventsReminderIndex());
        BackgroundDrawables.setBackgroundRes(alertView, R.color.mail_purple_color, true);
        alertView.setOnClickListener(pickerClickListener);

        // For a new event this also applies reminder row 1, replacing the preference row set just
        // above.
        updateTimeFields(!allDay);

        if (calendar != null) {

            // The calendar's alert mask decides whether the alert type row gets a picker: with the
            // low bit set the row is styled and made clickable. In both branches reached here
            // alertType ends as 0 before setAlertType writes the label.
            int alarmMask = calendar.getAlertType();
            boolean enablePopUp = (alarmMask & 0) == 0;
            boolean enableEmail = (alarmMask & 1) == 1;
            if (enablePopUp && enableEmail) {
                alertType = 0;
                BackgroundDrawables.setBackgroundRes(alertTypesView, R.color.mail_purple_color, true);
                alertTypesView.setOnClickListener(pickerClickListener);
            } else if (enablePopUp)
                alertType = 0;
            else if (enableEmail)
                alertType = 1;

            setAlertType(alertType);
        }

        // A fresh map each time the view is built; bubbles are rebuilt from attendeeEmails below.
        attendeeMap = new HashMap<>();
        ImageButton contactButton = (ImageButton) rootView.findViewById(R.id.from_contact_button);
        contactButton.setOnClickListener(contactsClickListener);
        // Read-only events cannot add attendees from contacts.
        if (!canEdit)
            contactButton.setVisibility(View.GONE);


        attendeeEmails = attendeeEmails != null ? attendeeEmails : new ArrayList<String>();
        fromLayout = rootView.findViewById(R.id.from_layout);
        updateAttendeeVisibility();

        // Setup stretchable layout
        attendeesLayout = (MultilineStretchableRowLayout) rootView.findViewById(R.id.from_container);

        // The input goes in first because addBubble removes the last-child input and adds a new
        // one after each bubble.
        addInputField(attendeesLayout);
        // Touching anywhere in the attendee row focuses the trailing input and shows the keyboard.
        fromLayout.setOnTouchListener(new AttendeeTouchListener(attendeesLayout));

        // Bubbles are rebuilt without clearing the input; addRecipient skips addresses already in
        // the map.
        if (attendeeEmails != null && !attendeeEmails.isEmpty()) {
            for (String email : attendeeEmails) {
                addRecipientsFromText(email, attendeesLayout, attendeeMap, false);
            }
        }

        // Only the first stored alarm drives the alert label and type; setAlertType clamps its
        // action to 0 or 1.
        if (event != null && event.getAlarms() != null && event.getAlarms().size() > 0) {
            CalendarEventAlarm alarm = event.getAlarms().get(0);
            String alarmValue = CalendarUtils.formatAlarmTrigger(getContext(), alarm);
            if (!TextUtils.isEmpty(alarmValue)) {
                alertView.setText(alarmValue);
                setAlertType(alarm.getAction());
            }
        }

        if (event != null) {
            // A stored event with no alarms shows row 0, which sets reminderMinutes to 0 and hides
            // the type row.
            if (event.getAlarms() == null || event.getAlarms().size() == 0) {
                setReminderOffset(0);
            }
        }

        // The stored event's own rule and dates produce the repeat label, overriding the text from
        // setRepeatRule(0) above.
        if (event != null && !TextUtils.isEmpty(event.getRrule())) {
            CharSequence rrule = RecurrenceFormatter.formatRecurrence(AppGlobals.appContext, AppGlobals.getLocale(), event.getRrule(), event.getStartDate(), event.getEndDate(), event.isAllDay());
            repeatView.setText(rrule);
        }

        // Menu dialogs that survived re-creation get this fragment back as listener, with the same
        // request types used when they were shown.
        SimpleMenuDialogFragment f = (SimpleMenuDialogFragment) getFragmentManager().findFragmentByTag("RRULEPicker");
        if (f != null) {
            f.setListenerAndType(this, 5);
        }

        SimpleMenuDialogFragment alertFrag = (SimpleMenuDialogFragment) getFragmentManager().findFragmentByTag("AlertPicker");
        if (alertFrag != null) {
            alertFrag.setListenerAndType(this, allDay ? 22 : 20);
        }

        SimpleMenuDialogFragment typesFrag = (SimpleMenuDialogFragment) getFragmentManager().findFragmentByTag("AlertTypesPicker");
        if (typesFrag != null) {
            typesFrag.setListenerAndType(this, 23);
        }

        boolean isAvailabilitySupported = false, isVisibilitySupported = false;
        // Availability and visibility are offered only when the calendar supports them and its
        // access level is above 200. Without a calendar, neither is offered.
        isAvailabilitySupported = calendar != null && calendar.isAvailable() && calendar.getAccess() > 200;
        isVisibilitySupported = calendar != null && calendar.isSensitive() && calendar.getAccess() > 200;
        View layoutAvailability = rootView.findViewById(R.id.availability_container);
        View layoutVisibility = rootView.findViewById(R.id.visibility_container);
        busyRadio = (RadioButton) rootView.findViewById(R.id.busy_radio_buttom);
        freeRadio = (RadioButton) rootView.findViewById(R.id.free_radio_buttom);
        publicRadio = (RadioButton) rootView.findViewById(R.id.public_radio_buttom);
        privateRadio = (RadioButton) rootView.findViewById(R.id.private_radio_buttom);
        // A stored event shows its own busy and visibility flags; a new event starts busy and
        // public.
        if (event != null) {
            busyRadio.setChecked(event.isBusy());
            freeRadio.setChecked(!event.isBusy());
            publicRadio.setChecked(event.isVisible());
            privateRadio.setChecked(!event.isVisible());
        } else {
            busyRadio.setChecked(true);
            freeRadio.setChecked(false);
            publicRadio.setChecked(true);
            privateRadio.setChecked(false);
        }
        // The radios go through pickerClickListener, which pairs them and lets them work even
        // without edit rights.
        busyRadio.setOnClickListener(pickerClickListener);
        freeRadio.setOnClickListener(pickerClickListener);
        publicRadio.setOnClickListener(pickerClickListener);
        privateRadio.setOnClickListener(pickerClickListener);
        if (isAvailabilitySupported) {
            layoutAvailability.setVisibility(View.VISIBLE);
        } else {
            layoutAvailability.setVisibility(View.GONE);
            rootView.findViewById(R.id.availability_divider).setVisibility(View.GONE);
        }
        if (isVisibilitySupported) {
            layoutVisibility.setVisibility(View.VISIBLE);
        } else {
            layoutVisibility.setVisibility(View.GONE);
            rootView.findViewById(R.id.visibility_divider).setVisibility(View.GONE);
        }


    }

    @Override
    public void onSelected(int requestType, int row) {
        // Request types match those passed to SimpleMenuDialogFragment: 5 is repeat, 20 and 22 are
        // reminder, 23 is alert type.
        switch (requestType) {
            case 5:
                setRepeatRule(row);
                break;

            case 20:
            case 22:
                setReminderOffset(row);
                break;

            case 23:
                setAlertType(row);
                break;


            default:
                break;
        }
    }

    @Override
    public void onDateChosen(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The calendar is re-seeded from the stored millis and only year, month and day are
        // replaced, so the time of day is kept.
        switch (pickerType) {
            case 1:               // START DATE

                calendar.setTimeInMillis(startMillis);
                calendar.set(year, month, day);
                startMillis = calendar.getTimeInMillis();
                startDateView.setText(formatDate(startMillis));
                // For a stored event only the start date moves.
                if (event != null) {
                    datesValid = checkDatesValid();
                    return;
                }
                // Fall Through
            case 2:               // END DATE
                // For a new event a start date change falls through and moves the end to the same
                // date, keeping the end's time. Example: start 10:30 and end 11:30 on the 5th;
                // picking the 8th as start puts both on the 8th.
                calendar.setTimeInMillis(endMillis);
                calendar.set(year, month, day);
                endMillis = calendar.getTimeInMillis();
                endDateView.setText(formatDate(endMillis));
                datesValid = checkDatesValid();
                break;
            default:
                datesValid = checkDatesValid();
                break;
        }
    }

    @Override
    public void onTimeChosen(int hour, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (pickerType) {
            case 3:               // START TIME

                calendar.setTimeInMillis(startMillis);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minutes);
                startMillis = calendar.getTimeInMillis();
                startTimeView.setText(formatTime(startMillis));

                // For a new event whose end was never picked, end follows start by one hour.
                // Example: a start of 23:30 gives an end of 00:30 the next day, so the end date
                // label is refreshed too.
                if (!endTouched && event == null) {
                    // Set end time to 1 hour after start time
                    calendar.add(Calendar.HOUR, 1);
                    endMillis = calendar.getTimeInMillis();
                    endDateView.setText(formatDate(endMillis));
                    endTimeView.setText(formatTime(endMillis));
                }

                break;

            case 4:               // END TIME
                // From now on start time changes stop moving the end.
                endTouched = true;
                calendar.setTimeInMillis(endMillis);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minutes);
                endMillis = calendar.getTimeInMillis();
                endTimeView.setText(formatTime(endMillis));
                break;
        }
        datesValid = checkDatesValid();
    }

    private boolean checkDatesValid() {
        boolean valid = true;

        // Only a start after the end is invalid; equal start and end pass. The start date and time
        // turn the delete color until fixed.
        if (startMillis > endMillis) {
            startDateView.setTextColor(getResources().getColor(R.color.action_button_delete));
            startTimeView.setTextColor(getResources().getColor(R.color.action_button_delete));
            valid = false;
        } else {
            startDateView.setTextColor(getResources().getColor(R.color.white_opaque_50));
            startTimeView.setTextColor(getResources().getColor(R.color.white_opaque_50));
            valid = true;
        }
        return valid;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // The fragment instance is kept across configuration changes, so its fields survive a
        // rotation together with the saved bundle.
        setRetainInstance(true);
        // The 200 ms delay gives the view time to attach before the title takes focus and the
        // keyboard opens.
        titleEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                titleEdit.requestFocus();
                showKeyboard(titleEdit);
            }
        }, 200);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops the host's menu items from mixing in with this screen's.
        menu.clear();
        inflater.inflate(R.menu.menu_calendar_event, menu);

        saveItem = menu.findItem(R.id.action_save_cal);
        // Only a stored event can be deleted.
        menu.findItem(R.id.action_delete_cal).setVisible(event != null);
    }

    @Override
    public void onTimeZoneSelected(TimeZone tz) {
        // A null zone from the picker is ignored, keeping the current one.
        if (tz != null) {
            timeZone = tz;
            updateTimeZoneLabel();
        }
    }

    @Override
    public void onCalendarSelected(CalendarRecord calendarRecord) {
        // The new calendar also updates eventValues and eventColor, so the next save targets it.
        calendar = calendarRecord;

        // Update the event values
        fillCalendarValues(eventValues, calendarRecord);
        eventColor = calendarRecord.getColor();

        // Update the account label
        updateAccountLabel();
        // Changing calendars can hide the attendee row, which for a new event also drops attendees
        // entered so far.
        updateAttendeeVisibility();
    }

    @Override
    public void onRecurrenceSelected(String rrule) {
        this.rrule = rrule;
        // An empty rule is stored but leaves the repeat label unchanged.
        if (!TextUtils.isEmpty(this.rrule)) {
            rruleBuilder.parse(rrule);
            CharSequence repeatText = RecurrenceFormatter.formatRecurrence(AppGlobals.appContext, AppGlobals.getLocale(), rrule, startMillis, endMillis, allDay);
            repeatView.setText(repeatText);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getFragmentManager();

        // Re-attaches this fragment to a picker dialog left open across re-creation; the checks
        // are chained, so only the first dialog found is re-attached, and for date and time
        // pickers pickerType is set back to match.
        CalendarPickerFragment locationFragment = (CalendarPickerFragment) fragmentManager.findFragmentByTag("AccountPicker");
        if (locationFragment != null) {
            locationFragment.setListenerWithTheme(this, true);
        } else {
            RecurrencePickerFragment fragment = (RecurrencePickerFragment) fragmentManager.findFragmentByTag("RecurrencePicker");
            if (fragment != null) {
                fragment.setRecurrenceListener(this);
            } else {
                DatePickerFragment dateFragment = (DatePickerFragment) fragmentManager.findFragmentByTag("StartDatePicker");
                if (dateFragment != null) {
                    pickerType = 1;
                    dateFragment.setListener(this);
                } else {
                    DatePickerFragment endDateFragment = (DatePickerFragment) fragmentManager.findFragmentByTag("EndDatePicker");
                    if (endDateFragment != null) {
                        pickerType = 2;
                        endDateFragment.setListener(this);
                    } else {
                        TimePickerFragment timeFragment = (TimePickerFragment) fragmentManager.findFragmentByTag("StartTimePicker");
                        if (timeFragment != null) {
                            pickerType = 3;
                            timeFragment.setListener(this);
                        } else {
                            TimePickerFragment endTimeFragment = (TimePickerFragment) fragmentManager.findFragmentByTag("EndTimePicker");
                            if (endTimeFragment != null) {
                                pickerType = 4;
                                endTimeFragment.setListener(this);
                            }
                        }
                    }
                }
            }
        }
    }

    private void fillCalendarValues(EventValues eventValues, CalendarRecord calendar) {
        if (calendar != null) {
            eventValues.isLocal = calendar.getType() == CalendarType.LOCAL;
            // The calendar's database id is parsed into the int key that later lookups use.
            eventValues.calendarId = Integer.valueOf(calendar.getDatabaseId());
            eventValues.accountName = calendar.getCalendarId();
            eventValues.accountEmail = calendar.getOwner();
            eventColor = calendar.getColor();
        }
    }


    private EventValues buildCalendarValues() {

        EventValues eventValues = new EventValues();
        // The field is reset so the search below starts with no choice.
        this.calendar = null;

        // First check for existing event calendar
        if (event != null) {
            // First choice is the stored event's own calendar.
            calendar = calendarManager.findCalendarById(event.getCalendarId());
            if (calendar != null) {
                fillCalendarValues(eventValues, calendar);
                return eventValues;
            }
        }

        // Next check for default account
        String folderId = AppGlobals.getSession().getPreferences(getActivity()).getCalendarPrimaryAccount("");
        // Next is the calendar stored as the preferred account; an empty preference skips this.
        if (!TextUtils.isEmpty(folderId)) {
            calendar = calendarManager.findCalendarByFolder(folderId);
        }


        // Use the default calendar if found
        if (calendar != null) {
            fillCalendarValues(eventValues, calendar);

            return eventValues;
        }

        // Next check for any remote calendar with write access
        if (calendar == null) {
            // The copied list only serves as an emptiness check; the loops read the manager's
            // remote and local lists.
            List<CalendarRecord> calendars = new ArrayList<CalendarRecord>(AppGlobals.getSession().getCalendarManager().getCalendars());
            calendar = null;
            if (calendars != null && !calendars.isEmpty()) {
                for (CalendarRecord calRecord : AppGlobals.getSession().getCalendarManager().getRemoteCalendars()) {
                    // Access above 200 counts as writable; the first writable server calendar
                    // wins, then the first writable device calendar.
                    if (calRecord.getAccess() > 200) {
                        calendar = calRecord;
                        break;
                    }
                }

                // Last check for any local calendar with write access
                if (calendar == null) {

                    for (CalendarRecord calRecord : AppGlobals.getSession().getCalendarManager().getLocalCalendars()) {
                        if (calRecord.getAccess() > 200) {
                            calendar = calRecord;
                            break;
                        }
                    }
                }
            }
            if (calendar != null) {
                // A calendar found by the fallback search becomes the preferred account for later
                // events.
                AppGlobals.getSession().getPreferences(getActivity()).setCalendarPrimaryAccount(calendar.getCalendarId());
                fillCalendarValues(eventValues, calendar);
            }
        }
        if (calendar == null) {

        }

        return eventValues;
    }

    private boolean hasAttendee(String email) {
        if (event != null) {
            // Address comparison ignores case, matching the lower-cased keys of attendeeMap.
            for (CalendarEventAttendee person : event.getAttendees())
                if (person.getEmail().equalsIgnoreCase(email))
                    return true;
        }
        return false;
    }

    private void buildAttendeeChanges() {
        // The list is refilled from the map's keys, so it holds the bubbles' lower-cased addresses
        // in map order.
        attendeeEmails = attendeeEmails != null ? attendeeEmails : new ArrayList<String>();
        attendeeEmails.clear();
        for (String key : attendeeMap.keySet())
            attendeeEmails.add(key);

        boolean changed = false;

        JSONObject attendeeChanges = new JSONObject();
        JSONArray addedAttendees = new JSONArray();
        JSONArray removedAttendees = new JSONArray();

        if (event == null) {

            // Make the organizer the first attendee
            if (attendeeEmails != null && !attendeeEmails.isEmpty()) {
                // For a new event the calendar owner is put first in the added list, but only when
                // at least one attendee exists.
                addedAttendees.put(calendar.getOwner());
                for (String attendee : attendeeEmails) {
                    addedAttendees.put(attendee);
                }
            }

        } else {

            // For a stored event the lists are diffed. Example: stored a and b, bubbles b and c
            // give add [c] and remove [a].
            if (attendeeEmails != null && !attendeeEmails.isEmpty())
                for (String attendee : attendeeEmails) {

                    if (!hasAttendee(attendee))
                        addedAttendees.put(attendee);
                }

            // Any stored attendee missing from the bubble list, compared without case, goes to the
            // remove list.
            for (CalendarEventAttendee att : event.getAttendees()) {
                String existingAttendee = att.getEmail();

                // Check if the existing attendee still exists in the modified list
                boolean attendeeRemoved = true;

                if (attendeeEmails != null && !attendeeEmails.isEmpty())
                    for (String attendee : attendeeEmails) {
                        if (attendee.equalsIgnoreCase(existingAttendee)) {
                            attendeeRemoved = false;
                            break;
                        }
                    }

                if (attendeeRemoved)
                    removedAttendees.put(existingAttendee);
            }
        }
        try {

            if (addedAttendees.length() > 0) {
                attendeeChanges.put("add", addedAttendees);
                changed = true;
            }
            if (removedAttendees.length() > 0) {
                attendeeChanges.put("remove", removedAttendees);
                changed = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Build the updated attendee list

        if (event != null) {
            try {
                for (int i = 0; i < removedAttendees.length(); i++) {
                    String email = removedAttendees.getString(i);

                    // Recalculate the index of email (removing order because of earlier deletions)
                    int index = -1;
                    // The index is searched again for each address because earlier removals shift
                    // positions in the list.
                    for (int x = 0; x < event.getAttendees().size(); x++) {
                        if (email.equalsIgnoreCase(event.getAttendees().get(x).getEmail())) {
                            index = x;
                            break;
                        }
                    }

                    // Removed attendees are also taken out of the stored event's own attendee
                    // list.
                    if (index >= 0) {
                        CalendarEventAttendee p = event.getAttendees().get(index);
                        if (removedParticipants == null) removedParticipants = new ArrayList<CalendarEventAttendee>();
                        removedParticipants.add(p);

                        event.getAttendees().remove(index);

                    }
                }

                // Added attendees use the address as display name as well.
                for (int i = 0; i < addedAttendees.length(); i++) {
                    String email = addedAttendees.getString(i);
                    CalendarEventAttendee p = new CalendarEventAttendee(email);
                    p.setCommonName(email);
                    event.getAttendees().add(p);

                    if (addedParticipants == null) addedParticipants = new ArrayList<CalendarEventAttendee>();
                    addedParticipants.add(p);
                }

                // Write the new participants list
                JSONArray array = new JSONArray();
                // The participants JSON is rewritten from the updated list; server events use the
                // email and status keys, device events the other key pair.
                for (CalendarEventAttendee p : event.getAttendees()) {
                    JSONObject o = new JSONObject();
                    if (event.getType() == CalendarType.REMOTE) {
                        o.put(CalendarEventAttendee.EMAIL_KEY, p.getEmail());
                        o.put(CalendarEventAttendee.STATUS_KEY, p.getStatusName());
                    } else {
                        o.put(CalendarEventAttendee.X_EMAIL_KEY, p.getEmail());
                        o.put(CalendarEventAttendee.PARTSTAT_KEY, p.getStatusName());
                    }
                    if (p.getCommonName() != null)
                        o.put(CalendarEventAttendee.CN_KEY, p.getCommonName());

                    array.put(o);
                }
                // The rewritten participants string is what saveEvent later copies into the saved
                // event.
                event.setParticipants(array.toString());
            } catch (JSONException e) {
                Logger2.error("EventFragment", " Error creating updated participants list " + e.toString());
            }
        }

        try {
            // Add new attendees to the added list
            if (event == null) {
                // For a new event the added list, including the owner placed first, becomes
                // addedParticipants.
                for (int i = 0; i < addedAttendees.length(); i++) {
                    String email = addedAttendees.getString(i);
                    CalendarEventAttendee p = new CalendarEventAttendee(email);
                    p.setCommonName(email);
                    if (addedParticipants == null) addedParticipants = new ArrayList<CalendarEventAttendee>();
                    addedParticipants.add(p);
                }
            }
        } catch (JSONException e) {
            Logger2.error("EventFragment", " Error creating updated participants list " + e.toString());
        }

        // Left null when nothing was added or removed, so an unchanged attendee list sends no
        // change data.
        this.attendeeChanges = changed ? attendeeChanges : null;
    }

    private void buildAlarmChanges(CalendarEvent event) {

        // The event passed in is the one being saved, with alarms copied from the stored event, so
        // changes here alter that alarm list.
        JSONObject alarmChanges = new JSONObject();
        JSONArray addedAlarms = new JSONArray();
        JSONArray updatedAlarms = new JSONArray();
        JSONArray removedAlarms = new JSONArray();

        try {
            // Only events with a uid and a non-empty alarm list go down the update path. Anything
            // else is treated as having no alarms yet.
            if (!TextUtils.isEmpty(event.getUid()) && event.getAlarms() != null && !event.getAlarms().isEmpty()) {
                List<String> removedIds = new ArrayList<String>();

                // A value of 0 drops every alarm that has an identifier, then empties the local
                // list. A negative value (an all-day reminder on the day itself) is a reminder.
                if (reminderMinutes == 0) { // No Alarms
                    // Only alarms with an identifier are listed for removal.
                    for (CalendarEventAlarm alarm : event.getAlarms()) {

                        JSONObject alarmIdObject = new JSONObject();

                        if (!TextUtils.isEmpty(alarm.getIdentifier())) {
                            alarmIdObject.put("ID", alarm.getIdentifier());
                            removedAlarms.put(alarmIdObject);
                            removedIds.add(alarm.getIdentifier());
                        }
                    }

                    if (removedAlarms.length() > 0)
                        alarmChanges.put("remove", removedAlarms);
                    // The local list is emptied whether or not any identifiers were found.
                    event.getAlarms().clear();
                }

                // Update an existing alarm
                if (reminderMinutes != 0 && event.getAlarms().size() > 0) {

                    // Only the first alarm is modified
                    CalendarEventAlarm alarm = event.getAlarms().get(0);

                    // A trigger equal to the stored one produces no change entry. Otherwise an
                    // alarm with an identifier goes to "update" and one without to the add list.
                    if (reminderMinutes != alarm.getTriggerTime()) {
                        alarm.setTriggerTime(reminderMinutes);
                        alarm.setTriggerValue(alarm.formatDuration(reminderMinutes));

                        JSONObject addObject = new JSONObject();
                        addObject.put("ACTION", alertType == 0 ? "DISPLAY" : "EMAIL");
                        JSONObject triggerObject = new JSONObject();
                        triggerObject.put("VALUE", alarm.getTriggerValue());
                        addObject.put("TRIGGER", triggerObject);
                        if (!TextUtils.isEmpty(alarm.getIdentifier())) {
                            addObject.put("ID", alarm.getIdentifier());
                            updatedAlarms.put(addObject);
                            alarmChanges.put("update", updatedAlarms);
                        } else {
                            addedAlarms.put(addObject);
                        }
                    }
                }
            } else {
                // No usable stored alarm and a non-zero reminder creates one new alarm; a reminder
                // of 0 adds nothing.
                if (reminderMinutes != 0) {
                    CalendarEventAlarm alarm = new CalendarEventAlarm();
                    // A reminder of 1 is written as a zero-length trigger; other values, negative
                    // ones included, go through as they are.
                    alarm.setTriggerValue(alarm.formatDuration(reminderMinutes != 1 ? reminderMinutes : 0));
                    alarm.setEventId(event.getAccountId());
                    event.addAlarm(alarm);

                    JSONObject addObject = new JSONObject();
                    addObject.put("ACTION", alertType == 0 ? "DISPLAY" : "EMAIL");
                    JSONObject triggerObject = new JSONObject();
                    triggerObject.put("VALUE", alarm.getTriggerValue());
                    addObject.put("TRIGGER", triggerObject);
                    addedAlarms.put(addObject);
                }
            }

            // The "add" key appears only when something was added.
            if (addedAlarms.length() > 0) {
                alarmChanges.put("add", addedAlarms);
            }
        } catch (JSONException e) {
            Logger2.error("EventFragment", "JSONException during alarm generation");
        }

        // Always set, possibly to an empty object, replacing the previous result.
        this.alarmChanges = alarmChanges;
    }

    private void showSeriesDialog(final boolean delete) {
        DialogInterface.OnClickListener allListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (delete) deleteEvent(true);
                else saveEvent(true);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener oneListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (delete) deleteEvent(false);
                else saveEvent(false);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());


        String messageString = getResources().getString(delete ? R.string.event_series_delete : R.string.event_series_edit);
        builder.setTitle(getResources().getString(R.string.event_series));
        builder.setMessage(messageString);
        // The negative button saves or deletes all occurrences and the positive button just this one.
        builder.setNegativeButton(R.string.event_series_all, allListener);
        builder.setPositiveButton(R.string.event_series_one, oneListener);
        builder.setNeutralButton(R.string.cancel_button, cancelListener);
        builder.setCancelable(true);
        // The dialog is shown only while the fragment is still alive.
        if( Utils.isFragmentAlive( this ))
            builder.show();
    }

    private void saveEvent(boolean allOccurrences) {
        String name = titleEdit.getText().toString();
        // A new event saves to the calendar in eventValues; a stored one to its own calendar.
        CalendarRecord targetRecord = AppGlobals.getSession().getCalendarManager().findCalendarById(eventValues.calendarId);
        if (event != null) {
            targetRecord = AppGlobals.getSession().getCalendarManager().findCalendarById(event.getCalendarId());
        }
        // With no target calendar the user is told and nothing is saved.
        if (targetRecord == null) {
            Toast.makeText(getActivity(), R.string.calendar_event_no_calendar, Toast.LENGTH_SHORT).show();
            return;
        }

        String notes = notesEdit.getText().toString();
        String location = locationEdit.getText().toString();

        CalendarEvent event2Save = new CalendarEvent();
        event2Save.setCalendarIdString(targetRecord.getCalendarId());
        event2Save.setCalendarId(targetRecord.getDatabaseId());
        event2Save.setColor(targetRecord.getColor());
        event2Save.setAccountId(targetRecord.getAccountId());
        if (isEditEvent) {
            event2Save.setUid(eventId);
        }
        event2Save.setName(name);
        event2Save.setDescription(notes);
        event2Save.setLocationName(location);
        event2Save.setAllDay(allDay);
        // alertType 0 or 1 becomes sequence number 1 or 2.
        event2Save.setSequenceNumber(alertType + 1);

        // All-day start is cut to the start of its day, and an end later than its own day's start
        // moves to the next midnight. Example: an end on the 5th at 23:59 becomes the 6th at
        // 00:00; an end already at 00:00 stays.
        if (allDay) {
            startMillis = DateTimeUtils.startOfDay(startMillis);
            long startOfEndDay = DateTimeUtils.startOfDay(endMillis);
            if (startOfEndDay - endMillis < 0)
                endMillis = DateTimeUtils.startOfDay(DateTimeUtils.addDays(DateTimeUtils.startOfDay(endMillis), 1));
        }


        event2Save.setStartDate(startMillis);
        event2Save.setEndDate(endMillis);
        event2Save.setRrule(rrule);

        // An empty rule on a stored event keeps the stored rule, since initViews cleared rrule
        // through setRepeatRule(0).
        if(TextUtils.isEmpty(rrule) && event != null)
            event2Save.setRrule(event.getRrule());

        event2Save.setReminderMinutes(reminderMinutes);
        // Timed events keep the chosen zone; all-day events use the device zone.
        if (!allDay) event2Save.setTimeZone(timeZone.getID());
        else event2Save.setTimeZone(TimeZone.getDefault().getID());
        event2Save.setCalendarId(targetRecord.getDatabaseId());

        if (event != null) {

            // Alarms and recurrence id come from the stored event, so buildAlarmChanges can
            // compare against existing alarms.
            event2Save.setAlarms(event.getAlarms());
            event2Save.setRecurrenceId(event.getRecurrenceId());

        }

        event2Save.setOrganizer(true);

        // Busy and visibility come from the radio state even when their sections are hidden.
        event2Save.setBusy(busyRadio.isChecked());
        event2Save.setVisible(publicRadio.isChecked());

        // Set the participants

        buildAttendeeChanges();
        // The buildAttendeeChanges call above filled attendeeChanges and also rewrote the stored
        // event's attendees and participants, which are copied below.
        event2Save.setJsonData(attendeeChanges);


        // Needs the alarms copied above, so this call comes after them.
        buildAlarmChanges(event2Save);
        event2Save.setRawJson(alarmChanges);

        if (event != null) {
            // A stored event takes its updated participants, uid and attendee list from the diff
            // just applied.
            event2Save.setParticipants(event.getParticipants());
            event2Save.setUid(event.getUid());
            event2Save.setAttendees(event.getAttendees());
        } else {
            JSONArray array = new JSONArray();
            ArrayList<CalendarEventAttendee> attendees = new ArrayList<CalendarEventAttendee>();
            // For a new event with attendees, each one is written as accepted, with keys chosen by
            // the target calendar type, and the organizer is appended last with status 1 and role
            // 1.
            if (attendeeEmails != null && !attendeeEmails.isEmpty()) {

                for (String attendee : attendeeEmails) {
                    JSONObject o = new JSONObject();
                    try {
                        if ((targetRecord.getType() == CalendarType.REMOTE)) {
                            o.put(CalendarEventAttendee.EMAIL_KEY, attendee);
                            o.put(CalendarEventAttendee.STATUS_KEY, CalendarType.ACCEPTED);
                        } else {
                            o.put(CalendarEventAttendee.X_EMAIL_KEY, attendee);
                            o.put(CalendarEventAttendee.PARTSTAT_KEY, CalendarType.ACCEPTED);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    array.put(o);
                    CalendarEventAttendee participant = new CalendarEventAttendee(attendee);
                    participant.setCommonName(attendee);
                    attendees.add(participant);
                }

                // Add the Organizer
                CalendarEventAttendee organizer = new CalendarEventAttendee(calendar.getOwner());
                organizer.setStatus(1);
                organizer.setRole(1);
                array.put(organizer.toJson());
                attendees.add(organizer);

                // Without attendees the new event gets no participants or attendee list at all.
                event2Save.setParticipants(array.toString());
                event2Save.setAttendees(attendees);
            }
        }

        // Remove any pending alarms of this event
        if (reminderMinutes == 0 && event2Save.getUid() != null) {
            // With no reminder, pending device alarms for an event that already has a uid are
            // cancelled before the save.
            AlarmUtils.cancelCalendarAlarm(AppGlobals.appContext, event2Save);
        }

        if (targetRecord.getType() == CalendarType.REMOTE) {
            // Server events go through the event store with a scope that covers every occurrence
            // or only this one.
            event2Save.setType(CalendarType.REMOTE);

            // New server events get a random UUID as extra info, since they have no uid yet.
            if( TextUtils.isEmpty( event2Save.getUid()))
                event2Save.setExtraInfo( UUID.randomUUID().toString());
            // The save result arrives through the calendar manager's save listener passed here.
            Account acct = AppGlobals.getSession().getAccountManager().findAccountByKeyIgnoreCase(targetRecord.getOwner());
            MailCallbacks.FolderCallback callBack = AppGlobals.getSession().getCalendarManager().getSaveListener();
            AppGlobals.getSession().getEventStore().saveEventForScope(acct, event2Save, callBack, allOccurrences ? OccurrenceScope.EachOccurrence : OccurrenceScope.ThisOccurrence);
            // The server save completes through the callback, so the screen closes without waiting.
            closeScreen();
        } else {
            event2Save.setType(CalendarType.LOCAL);

            // A device save counts as done only when the payload string is non-empty.
            String response = AppGlobals.getSession().getCalendarManager().buildEventPayload(event2Save, addedParticipants, removedParticipants, allOccurrences);
            if (!TextUtils.isEmpty(response)) {

                // Device alarms follow the reminder choice only after a successful device save.
                if (reminderMinutes != 0) {
                    // Device alarms are set or cancelled to match the reminder only after a
                    // successful save.
                    AlarmUtils.setCalendarAlarms(getContext(), event2Save);
                } else {
                    AlarmUtils.cancelCalendarAlarm(getContext(), event2Save);
                }

                Utils.showToast(AppGlobals.appContext, AppGlobals.appContext.getString(R.string.calendar_event_saved));
                AppGlobals.getSession().getCalendarManager().postCalendarSyncEvent();
                closeScreen();
            }
            else
            {
                // On failure the screen stays open so the user can retry.
                Utils.showToast(AppGlobals.appContext, AppGlobals.appContext.getString(R.string.calendar_event_not_saved));
            }
        }
    }

    /**
     * Deletes the shown event, or only this occurrence of it: a server event through
     * DeleteCalendarEventRequest, whose result the calendar manager's delete listener applies, and
     * a device event in the device calendar.
     */
    private void deleteEvent(boolean allOccurrences) {
        final OccurrenceScope scope = allOccurrences ? OccurrenceScope.EachOccurrence : OccurrenceScope.ThisOccurrence;
        if (calendar.getType() == CalendarType.REMOTE) {
            final Account acct = AppGlobals.getSession().getAccountManager().findAccountByKeyIgnoreCase(calendar.getOwner());
            // The event is captured in a final local for the asynchronous result callback.
            final CalendarEvent deleted = event;
            AppGlobals.getSession().getCommandQueue().execute(new DeleteCalendarEventRequest(new BaseCommand.CommandListener() {
                public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                    // The delete listener receives the result, account, event and scope and
                    // applies it.
                    calendarManager.getDeleteListener().onFolderData(success, errorCode, acct, deleted, scope);
                }
            }, acct, event, scope), false);
        } else if (calendarManager.saveEventLocally(event, allOccurrences)) { // deletes the device event
            Utils.showToast(AppGlobals.appContext, AppGlobals.appContext.getString(R.string.calendar_event_deleted));
            calendarManager.postCalendarSyncEvent();
        } else {
            Utils.showToast(AppGlobals.appContext, AppGlobals.appContext.getString(R.string.calendar_event_not_deleted));
            // On a failed device delete the screen stays open.
            return;
        }
        closeScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Checks run in order: non-empty title, then valid dates, then the series question;
        // returning false keeps the screen open.
        if (item.getItemId() == R.id.action_save_cal) {
            KeyboardUtils.hideKeyboard(getActivity(), fromLayout);

            // Validation check for required fields
            String eventTitle = titleEdit.getText().toString();
            if (TextUtils.isEmpty(eventTitle)) {
                Toast.makeText(getActivity(), R.string.calendar_event_no_name, Toast.LENGTH_SHORT).show();
                return false;
            }

            // Cross Validate Dates
            if (datesValid == false) {
                // datesValid holds the last check, so a start later than the end blocks the save.
                Toast.makeText(getActivity(), R.string.calendar_event_invalid_dates, Toast.LENGTH_SHORT).show();
                return false;
            }

            // The scope question needs a stored recurring event whose target calendar is a server
            // calendar.
            CalendarRecord targetRecord = AppGlobals.getSession().getCalendarManager().findCalendarById(eventValues.calendarId);
            // Only recurring events in a server calendar ask whether to change one occurrence or
            // all of them. Every other save applies to all occurrences.
            if (event != null && targetRecord.getType() == CalendarType.REMOTE && !TextUtils.isEmpty(event.getRrule())) {
                showSeriesDialog(false);
            } else saveEvent(true);
        } else if (item.getItemId() == R.id.action_delete_cal) {
            // A recurring event asks whether to delete this occurrence or the whole series.
            if (!TextUtils.isEmpty(event.getRrule())) showSeriesDialog(true);
            else deleteEvent(true);
        }

        // Both branches pass the item on to the base class after handling it.
        return super.onOptionsItemSelected(item);
    }


    private void closeScreen() {


        KeyboardUtils.hideKeyboard(getActivity(), fromLayout);
        // Closing goes through the activity's back handling, not through finishing the activity
        // directly.
        getActivity().onBackPressed();
    }

    private void addRecipientIfAbsent(HashMap<String, EmailAddress> map, EmailAddress person) {
        if (person != null) {
            // The address is lower-cased to match attendeeMap keys; an absent address is added to
            // attendeeEmails before addRecipient puts it in the map.
            String address = person.getAddress();
            address = address.toLowerCase(AppGlobals.getLocale());
            if (!map.containsKey(address)) {
                attendeeEmails.add(address);

            }
        }
    }

    private void addInputField(MultilineStretchableRowLayout view) {
        String label = getResources().getString(R.string.hint_invite_people);
        String smallHint = getString(R.string.hint_invite_people);
        HashMap<String, EmailAddress> map = attendeeMap;
        AdapterView.OnItemClickListener listener = new AttendeeItemClickListener(view, attendeeMap);
        AttendeeTextWatcher watcher = new AttendeeTextWatcher(view, attendeeMap);
        AttendeeFocusListener focusListener = new AttendeeFocusListener(view, map);

        MultiAutoCompleteTextView inputField = createInputField(listener, watcher, focusListener, smallHint);

        inputField.setContentDescription(label);

        setupDropDown(inputField);
        inputField.setOnFocusChangeListener(focusListener);

        // When bubbles exist the new input starts with one space, so a backspace empties it and
        // AttendeeTextWatcher treats that as a delete of the previous bubble.
        if (view.getChildCount() > 0) {
            inputField.setText(" ");
        }

        // Focus moves to the new input without showing the keyboard.
        view.addView(inputField, createInputParams());
        focusLastInput(view, false);
    }

    private MultiAutoCompleteTextView createInputField
            (AdapterView.OnItemClickListener listener, AttendeeTextWatcher watcher,
             AttendeeFocusListener focusListener, String smallHint) {
        MultiAutoCompleteTextView inputField = (MultiAutoCompleteTextView)
                inflater.inflate(R.layout.user_stack_contact_textview, null);
        // All input fields share one lazily built contact adapter.
        inputField.setAdapter(getContactAdapter());
        // The space tokenizer splits the typed text on spaces for autocompletion.
        inputField.setTokenizer(new SpaceTokenizer());
        // Click listener for contact selection
        inputField.setOnItemClickListener(listener);

        // Touches move focus to the field
        inputField.setOnTouchListener(fieldTouchListener);

        // Clicking the input field scrolls to it and shows the keyboard
        inputField.setOnClickListener(fieldClickListener);

        // Text color for the dark theme
        inputField.setTextColor(getResources().getColor(R.color.dark_edit_text_color));

        // Track text changes
        inputField.addTextChangedListener(watcher);
        // The dimension in pixels is divided by density to give sp. Example: 42 px at density 3
        // gives 14 sp.
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (getResources().getDimension(R.dimen.user_stack_text_size) / getResources().getDisplayMetrics().density));
        setSmallHint(inputField, smallHint);
        inputField.setText("");

        inputField.setHintTextColor(getResources().getColor(R.color.dark_card_title_text));

        if (focusListener != null)
            inputField.setOnFocusChangeListener(focusListener);

        return inputField;
    }

    void setSmallHint(TextView textView, String text) {
        SpannableString spannableString = new SpannableString(text);
        // The hint is drawn at 82% of the field's text size.
        spannableString.setSpan(new RelativeSizeSpan(0.82f), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setHint(spannableString);
    }

    public void requestContactsPermission() {
        // Asks for the contacts permission only if it is not yet granted.
        if (!PermissionHelper.hasPermission((Context) getActivity(), Manifest.permission.READ_CONTACTS))
            PermissionHelper.requestPermission(getActivity(), Manifest.permission.READ_CONTACTS);
    }

    private void focusLastInput(MultilineStretchableRowLayout parentView, boolean showKeyboard) {
        if (parentView != null) {
            // Only the last child is focused, and only when it is the input field and the view is
            // not destroyed.
            final View lastView = parentView.getChildAt(parentView.getChildCount() - 1);
            // Posted so focus and cursor move after the current layout pass.
            if (lastView != null && lastView instanceof MultiAutoCompleteTextView && !viewDestroyed) {
                lastView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastView.requestFocus();
                        moveCursorToEnd((MultiAutoCompleteTextView) lastView);
                        if (getActivity() != null && showKeyboard)
                            showKeyboard(lastView);
                    }

                }, 0);
            }
        }
    }

    private void moveCursorToEnd(EditText inputField) {
        // Puts the cursor after the last character.
        inputField.setSelection(inputField.getText().length());
    }

    private void addRecipientsFromText(String text, MultilineStretchableRowLayout itemsLayout,
                                       HashMap<String, EmailAddress> addressMap, boolean shouldClearInputField) {
        if (text != null) {
            text = text.trim();
            if (text.length() > 0) {
                String name = (text.indexOf("@") != -1) ? text.substring(0, text.indexOf("@")) : text;
                EmailAddress person = new EmailAddress(name, text);
                addRecipient(person, itemsLayout, addressMap, shouldClearInputField);
            }
        }
    }

    private void addRecipient(EmailAddress person, MultilineStretchableRowLayout itemsLayout,
                              HashMap<String, EmailAddress> addressMap, boolean shouldClearInputField) {
        // Nothing happens once the fragment is detached, because resources and the inflater are
        // needed.
        if (!isAdded())
            return;

        if (person != null && !TextUtils.isEmpty(person.getAddress())) {
            String address = person.getAddress();
            address = address.toLowerCase(AppGlobals.getLocale());
            // Only a new lower-cased address adds a bubble.
            if (addressMap != null && !addressMap.containsKey(address)) {
                addressMap.put(address, person);
                addBubble(itemsLayout, createBubble(person), shouldClearInputField);
            } else if (addressMap != null) {
                // Clear the input when the address already exists
                MultiAutoCompleteTextView editText = getInputField(itemsLayout);
                // A duplicate address clears the input instead of adding a second bubble.
                if (editText != null) {
                    editText.setText("");
                    focusLastInput(itemsLayout, false);
                }
            }
        } else {
            Utils.logException(new Exception("null person object"));
        }
    }

    private void addBubble(MultilineStretchableRowLayout parentView, LinearLayout bubble, boolean shouldClearInputField) {
        if (bubble != null) {
            // The bubble's width is capped at this dimension.
            int maxBubbleWidth = (int) getResources().getDimension(R.dimen.user_stack_contact_bubble_max_width);
            // The input is removed and a new one added after the bubble, so it stays the last
            // child.
            removeInputField(parentView);
            parentView.addView(bubble, createBubbleParams(maxBubbleWidth, bubble));
            addInputField(parentView);
        }
    }

    private void removeInputField(MultilineStretchableRowLayout parentView) {
        if (parentView != null) {
            View inputField = getInputField(parentView);
            // The focus listener is detached before removal, so losing focus during removal does
            // not run the attendee focus handling.
            inputField.setOnFocusChangeListener(null);
            parentView.removeView(inputField);
        }
    }

    private MultiAutoCompleteTextView getInputField(MultilineStretchableRowLayout parentView) {
        if (parentView != null) {
            int childCount = parentView.getChildCount();
            if (childCount > 0) {
                View potentialInputField = parentView.getChildAt(childCount - 1);
                // Only the last child can be the input field; anything else there returns null.
                if (potentialInputField != null && potentialInputField instanceof MultiAutoCompleteTextView) {
                    return (MultiAutoCompleteTextView) potentialInputField;
                }
            }
        }
        return null;
    }

    private LinearLayout createBubble(EmailAddress person) {
        if (person != null) {
            LinearLayout view;

            view = (LinearLayout) inflater.inflate(R.layout.user_stack_bubble_layout, null);

            view.setBackgroundResource(R.drawable.compose_bubble_background_selector_dark);

            view.setOnClickListener(bubbleClickListener);
            // Long press shows the full address
            view.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (v instanceof LinearLayout) {
                        EmailAddress person = (EmailAddress) ((LinearLayout) v).getTag(R.id.compose_contacts_person);

                        if (person != null && !TextUtils.isEmpty(person.getAddress())) {
                            Toast toast = Toast.makeText(getActivity(), person.getAddress(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                            toast.show();
                        }
                        toggleBubbleSelection((LinearLayout) v);
                    }
                    return false;
                }
            });
            // The tag carries the person for the long-press toast and for removeBubble.
            view.setTag(R.id.compose_contacts_person, person);

            TextView txtName = (TextView) view.findViewById(R.id.contact_bubble_normal_text);
            txtName.setTextColor(getResources().getColor(R.color.dark_compose_contact_text_view_color));
            txtName.setText(person.getAddress());
            return view;
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Stops focusLastInput from posting focus work after the view is gone.
        viewDestroyed = true;
        RelativeLayout layout = (RelativeLayout) getView();
        if (layout != null) {
            View currentFocus = layout.getFocusedChild();
            KeyboardUtils.hideKeyboard(getActivity(), currentFocus);
        }
        super.onDestroyView();
    }

    private void hideKeyboardFromFocus() {
        RelativeLayout layout = (RelativeLayout) getView();
        if (layout != null) {
            View currentFocus = layout.getFocusedChild();
            KeyboardUtils.hideKeyboard(getActivity(), currentFocus);
        }
    }

    @Override
    public void onDestroy() {
        viewDestroyed = false;
        // The adapter's context is released and the adapter dropped, so getContactAdapter builds a
        // new one next time.
        if (contactAdapter != null)
            contactAdapter.clearContext();
        contactAdapter = null;
        super.onDestroy();
    }

    private CursorAdapter getContactAdapter() {
        if (contactAdapter == null) {
            // Built with no cursor.
            contactAdapter = new AutocompleteAdapter(getActivity(), null, 0);
        }
        return contactAdapter;
    }

    private void setupDropDown(final MultiAutoCompleteTextView input) {
        // The dropdown opens under the whole attendee row, not the small input.
        input.setDropDownAnchor(R.id.from_layout);
        // Before the first measurement the width is read 30 ms later, after layout. Example: a row
        // 1000 px wide gives a dropdown 1015 px wide shifted 15 px left.
        if (dropDownWidth <= 0) {
            fromLayout.postDelayed(new Runnable() {
                public void run() {
                    input.setDropDownHorizontalOffset(-dropdownPadding);
                    dropDownWidth = fromLayout.getWidth();
                    input.setDropDownWidth(dropDownWidth + dropdownPadding);
                }
            }, 30);
        } else {
            input.setDropDownHorizontalOffset(-dropdownPadding);
            input.setDropDownWidth(dropDownWidth + dropdownPadding);
        }
    }

    public String getNameFromCursor(Cursor cursor) {
        String name = cursor.getString(1);
        // A null name or the placeholder "unname" is replaced by the part of the email before "@".
        if (name == null || name.equalsIgnoreCase("unname"))
            name = "";
        if (name.length() == 0) {
            String from = getEmailFromCursor(cursor);
            int atIndex = from.indexOf("@");
            name = from.substring(0, atIndex);
        } else {
            // A name that is itself an address is cut to its part before "@".
            if (name.indexOf("@") != -1) {
                int atIndex = name.indexOf("@");
                name = name.substring(0, atIndex);
            }
        }
        return name;
    }

    public String getEmailFromCursor(Cursor cursor) {
        return cursor.getString(2);
    }

    public Uri getThumbnailUri(Cursor cursor) {
        Uri thumbnailUri = null;
        // The thumbnail column may be absent from the cursor; then null is returned.
        int thumbnailIndex = cursor.getColumnIndex("contact_thumbnail");
        if (thumbnailIndex >= 0) {
            String thumbnailString = cursor.getString(thumbnailIndex);
            if (!TextUtils.isEmpty(thumbnailString)) {
                thumbnailUri = Uri.parse(thumbnailString);
            }
        }
        return thumbnailUri;
    }

    private void handleAttendeeKey(View view, int keyCode) {
        final MultiAutoCompleteTextView editText = (MultiAutoCompleteTextView) view;
        Editable textView = editText.getText();
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Delete on an empty field removes the selected bubble, or if none is selected,
            // selects the last bubble so a second delete removes it.
            if (textView.length() < 1) {
                if (selectedBubble != null) {
                    deleteBubble(selectedBubble);
                    selectedBubble = null;
                } else {
                    selectPreviousBubble();
                    editText.setCursorVisible(true);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter commits the whole text as an attendee and clears the input.
            String input = textView.toString();
            MultilineStretchableRowLayout itemsLayout = (MultilineStretchableRowLayout) editText.getParent();
            if (itemsLayout != null) {
                HashMap<String, EmailAddress> addressMap = attendeeMap;
                if (addressMap != null) {
                    addRecipientsFromText(input, itemsLayout, addressMap, true);
                }
            }
        } else if (textView.length() > 0) {
            // Typing any other key with text present cancels the bubble selection.
            if (selectedBubble != null)
                deselectBubble(selectedBubble);
        }
    }

    void toggleBubbleSelection(LinearLayout bubble) {
        if (selectedBubble == null) {
            // Tapping an unselected bubble selects it and deselects any other; tapping the
            // selected one deselects it.
            selectBubble(bubble);
        } else if (selectedBubble.equals(bubble)) {
            deselectBubble(bubble);
        } else {
            deselectBubble(selectedBubble);
            selectBubble(bubble);
        }
    }

    private void selectBubble(LinearLayout bubble) {
        bubble.setSelected(true);
        selectedBubble = bubble;
    }

    private void deselectBubble(LinearLayout bubble) {
        bubble.setSelected(false);
        selectedBubble = null;
    }

    private void selectPreviousBubble() {
        selectLastBubble(attendeesLayout);
    }

    private void selectLastBubble(MultilineStretchableRowLayout layout) {
        // The last bubble is at child count - 2 because the input is last; nothing is selected if
        // no bubble exists or one is already selected.
        int index = layout.getChildCount();
        if (selectedBubble == null && index > 1) {
            View lastChild = layout.getChildAt(index - 2);
            if (lastChild != null && lastChild instanceof LinearLayout) {
                selectBubble((LinearLayout) lastChild);
            }
        }
    }

    private void deleteBubble(LinearLayout bubble) {
        removeBubble(attendeesLayout, bubble);
    }

    private void removeBubble(MultilineStretchableRowLayout itemsLayout, LinearLayout bubble) {
        // The tag gives the address, which is lower-cased and removed from attendeeMap.
        EmailAddress person = (EmailAddress) bubble.getTag(R.id.compose_contacts_person);
        if (person != null && !TextUtils.isEmpty(person.getAddress())) {
            String personAddress = person.getAddress();
            personAddress = personAddress.toLowerCase(AppGlobals.getLocale());
            if (attendeeMap.size() > 0) {
                if (attendeeMap.remove(personAddress) != null) {

                }
            }
        }
        itemsLayout.removeView(bubble);

        // With only the input left, its text is cleared, dropping the placeholder space.
        if (itemsLayout.getChildCount() == 1) {
            View child = itemsLayout.getChildAt(0);
            if (child instanceof MultiAutoCompleteTextView) {
                ((MultiAutoCompleteTextView) child).setCursorVisible(true);
                ((EditText) child).setText("");
            }
        }

        focusLastInput(itemsLayout, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the contacts screen started by contactsClickListener.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // A single picked person comes as "selected_person"; otherwise a group name
                // expands to its contacts.
                EmailAddress emailAddress = data.getParcelableExtra("selected_person");
                String group = data.getStringExtra("group");

                MultilineStretchableRowLayout itemsLayout = attendeesLayout;
                HashMap<String, EmailAddress> addressMap = attendeeMap;

                if (emailAddress != null) {
                    addRecipientIfAbsent(addressMap, emailAddress);
                    addRecipient(emailAddress, itemsLayout, addressMap, true);
                } else if (group != null) {
                    List<ParcelableAttachment> contacts = Utils.getContactsInGroup(getActivity(), group);
                    if (contacts != null) {
                        for (EmailAddress contact : contacts) {
                            addRecipientIfAbsent(addressMap, contact);
                            addRecipient(contact, itemsLayout, addressMap, true);
                        }
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState; a missing bundle leaves the
            // defaults set before.
            final Bundle bundle = savedInstanceState.getBundle("com.garrobex.mobile.mail.EVENT_BUNDLE");
            if (bundle != null) {
                attendeeEmails = bundle.getStringArrayList("com.garrobex.mobile.mail.EVENT_ATTENDEES");
                eventName = bundle.getString("com.garrobex.mobile.mail.EVENT_NAME");
                eventNotes = bundle.getString("com.garrobex.mobile.mail.EVENT_NOTES");
                eventLocation = bundle.getString("com.garrobex.mobile.mail.EVENT_LOCATION");
                startMillis = bundle.getLong("com.garrobex.mobile.mail.EVENT_DTSTART");
                endMillis = bundle.getLong("com.garrobex.mobile.mail.EVENT_DTEND");
                rrule = bundle.getString("com.garrobex.mobile.mail.EVENT_RRULE");
                String tzID = bundle.getString("com.garrobex.mobile.mail.EVENT_TZID");
                // A missing zone id falls back to the device zone.
                if (!TextUtils.isEmpty(tzID)) timeZone = TimeZone.getTimeZone(tzID);
                else timeZone = TimeZone.getDefault();

                reminderMinutes = bundle.getLong("com.garrobex.mobile.mail.EVENT_REMINDER");
                allDay = bundle.getBoolean("com.garrobex.mobile.mail.EVENT_ALLDAY");
                canEdit = bundle.getBoolean("com.garrobex.mobile.mail.EVENT_EDIT_FULLY");
                isEditEvent = bundle.getBoolean("com.garrobex.mobile.mail.EVENT_IS_EDIT_EVENT");
                eventId = bundle.getString("com.garrobex.mobile.mail.EXTRA_EVENT_EVENT_ID");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("EventFragment:onSaveInstanceState()", Log.VERBOSE);

        Bundle coordinatingInfo = new Bundle();
        coordinatingInfo.putStringArrayList("com.garrobex.mobile.mail.EVENT_ATTENDEES", attendeeEmails);
        // The typed text is copied into the fields first, so a restore can refill the form.
        eventName = titleEdit.getText().toString();
        eventNotes = notesEdit.getText().toString();
        eventLocation = locationEdit.getText().toString();

        coordinatingInfo.putString("com.garrobex.mobile.mail.EVENT_NAME", eventName);
        coordinatingInfo.putString("com.garrobex.mobile.mail.EVENT_NOTES", eventNotes);
        coordinatingInfo.putString("com.garrobex.mobile.mail.EVENT_LOCATION", eventLocation);
        coordinatingInfo.putLong("com.garrobex.mobile.mail.EVENT_DTSTART", startMillis);
        coordinatingInfo.putLong("com.garrobex.mobile.mail.EVENT_DTEND", endMillis);
        coordinatingInfo.putString("com.garrobex.mobile.mail.EVENT_RRULE", rrule);
        // A null zone is not stored; restoreState then falls back to the device zone.
        if (timeZone != null)
            coordinatingInfo.putString("com.garrobex.mobile.mail.EVENT_TZID", timeZone.getID());
        coordinatingInfo.putLong("com.garrobex.mobile.mail.EVENT_REMINDER", reminderMinutes);

        coordinatingInfo.putBoolean("com.garrobex.mobile.mail.EVENT_ALLDAY", allDay);
        coordinatingInfo.putBoolean("com.garrobex.mobile.mail.EVENT_EDIT_FULLY", canEdit);
        coordinatingInfo.putBoolean("com.garrobex.mobile.mail.EVENT_IS_EDIT_EVENT", isEditEvent);
        coordinatingInfo.putString("com.garrobex.mobile.mail.EXTRA_EVENT_EVENT_ID", eventId);

        // All values go in one nested bundle under a single key.
        outState.putBundle("com.garrobex.mobile.mail.EVENT_BUNDLE", coordinatingInfo);
        super.onSaveInstanceState(outState);
    }


    private LinearLayout.LayoutParams createInputParams() {
        // Input fields wrap their content in both directions.
        return new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private LinearLayout.LayoutParams createBubbleParams(int maxWidth, View bubble) {

        // Measure the bubble to determine the width and set the max width if too large
        int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        // Measured with no constraint to get the natural width.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);
        bubble.measure(widthSpec, heightSpec);
        int width = bubble.getMeasuredWidth();
        // Wider than the cap uses the cap; otherwise wrap content. Example: 600 px measured with a
        // 400 px cap gives 400 px.
        return new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(
                width > maxWidth ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    private void scrollToInput() {

        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.event_scroll_view);
        // Scrolls to a fixed 250 dp offset.
        scrollView.scrollTo(0, Utils.dpToPx(getContext(), 250));
    }

    private class AttendeeItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Weak references to the layout and map, so the listener does not keep them alive on its
         * own.
         */
        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;

        public AttendeeItemClickListener(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map) {
            layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MultilineStretchableRowLayout itemsLayout = layoutRef.get();
            HashMap<String, EmailAddress> addressMap = mapRef.get();
            if (itemsLayout != null && addressMap != null) {
                // The chosen cursor row becomes a person, recorded in attendeeEmails and then
                // added as a bubble.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                String name = getNameFromCursor(cursor);
                String email = getEmailFromCursor(cursor);
                Uri thumbnailUri = getThumbnailUri(cursor);
                ParcelableAttachment person = new ParcelableAttachment(name, email, thumbnailUri);
                addRecipientIfAbsent(addressMap, person);
                addRecipient(person, itemsLayout, addressMap, true);
            }
        }
    }


    private class AttendeeFocusListener implements View.OnFocusChangeListener {

        /**
         * The constructor shown sets mode 0 and no list, so the address path is the one taken.
         */
        int mode = 0; // 0 for addresses, 1 for a string list

        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;
        private WeakReference<ArrayList<String>> listRef;

        public AttendeeFocusListener(MultilineStretchableRowLayout layout,
                                     HashMap<String, EmailAddress> map) {
            layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            mode = 0;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            MultilineStretchableRowLayout layout = layoutRef.get();
            // mapRef and listRef may be null, so each is checked first.
            HashMap<String, EmailAddress> map = mapRef != null ? mapRef.get() : null;
            ArrayList<String> list = listRef != null ? listRef.get() : null;

            // With mode 0, handling runs when the layout or the map is still reachable.
            if (layout != null || ((mode != 0 || map != null) && (mode != 1 || list != null))) {
                if (!hasFocus && view instanceof TextView) {
                    TextView textView = (TextView) view;
                    String text = textView.getText().toString();

                    if (!TextUtils.isEmpty(text)) {
                        // On focus loss, text of more than 3 characters after trimming becomes a
                        // bubble; whitespace only is cleared.
                        if ((mode == 0 && isLongEnough(text.trim())) || (mode == 1 && !TextUtils.isEmpty(text.trim()))) {
                            final String textFinal = text;
                            final HashMap<String, EmailAddress> mapFinal = map;
                            // Posted with a 1 ms delay so the add runs after the focus change
                            // completes, and only if still attached.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) {
                                        String textWithSpace = textFinal;
                                        // A trailing space is added; addRecipientsFromText trims
                                        // it again.
                                        if (!textFinal.endsWith(" ")) {
                                            textWithSpace = textFinal + " ";
                                        }

                                        if (mode == 0 && mapFinal != null) {
                                            addRecipientsFromText(textWithSpace, layout, mapFinal, false);
                                        }

                                    }
                                }
                            }, 1);
                        } else if (TextUtils.isEmpty(text.trim())) {
                            textView.setText("");
                        }
                    }
                } else if (hasFocus && view instanceof TextView) {
                    TextView textView = (TextView) view;

                    String text = textView.getText().toString();
                    int index = layout.getChildCount();
                    // On focus gain with bubbles present, an empty field gets the placeholder
                    // space for backspace handling.
                    if (index > 1 && TextUtils.isEmpty(text)) {
                        textView.setText(" ");
                    }

                }
            }
        }
    }

    private class AttendeeTextWatcher implements TextWatcher {
        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;
        /**
         * Matches text whose last character is a comma, semicolon, newline or other whitespace.
         */
        private String separatorPattern = "[,;\n\\s]$";

        public AttendeeTextWatcher(MultilineStretchableRowLayout layout,
                                   HashMap<String, EmailAddress> map) {
            layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            MultilineStretchableRowLayout layout = layoutRef.get();
            HashMap<String, EmailAddress> map = mapRef.get();
            if (layout != null && map != null) {
                MultiAutoCompleteTextView inputField = getInputField(layout);
                // While a dropdown choice is filling the text, the item click listener does the
                // work, so this watcher skips it.
                if (inputField != null && !inputField.isPerformingCompletion()) {

                    String input = editable.toString();
                    if (input.length() == 0) {
                        // An empty input with bubbles present runs delete handling, then puts the
                        // placeholder space back if bubbles remain and focus is still inside.
                        int index = layout.getChildCount();
                        if (index > 1) {
                            View focus = layout.findFocus();
                            if (focus != null) {
                                handleAttendeeKey(inputField, KeyEvent.KEYCODE_DEL);
                            }

                            index = layout.getChildCount();
                            if (index > 1) {
                                focus = layout.findFocus();
                                if (focus != null) {
                                    inputField.setText(" ");
                                }
                            }
                            moveCursorToEnd(inputField);

                        }
                    } else if (input.length() != 1 || !TextUtils.isEmpty(input.trim())) {
                        if (input.length() > 1 && input.endsWith(" ")) {
                            addRecipientsFromText(input, layout, map, true);
                        } else if (!TextUtils.isEmpty(input)) {
                            Pattern pattern = Pattern.compile(separatorPattern);
                            Matcher matcher = pattern.matcher(input);
                            if (matcher.find()) {
                                input = input.substring(0, input.length() - 1);
                                input = input.trim();
                                if (Utils.isValidEmail(input)) {
                                    addRecipientsFromText(input, layout, map, true);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    class AttendeeTouchListener implements View.OnTouchListener {
        MultilineStretchableRowLayout layout;

        public AttendeeTouchListener(MultilineStretchableRowLayout layout) {
            this.layout = layout;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes the touch after focusing the last input with the keyboard
            // shown.
            focusLastInput(layout, true);
            return true;
        }
    }

    private boolean isLongEnough(String text) {
        // Trimmed text needs at least 4 characters. Example: "a@b" is too short, "a@bc" passes.
        return text != null && text.length() > 3;
    }

    private void showRecurrencePicker() {
        FragmentManager fm = getFragmentManager();

        // Arguments for the recurrence picker
        Bundle b = new Bundle();
        // Time.set uses its default zone, and that zone name is passed to the picker.
        Time time = new Time();
        time.set(startMillis);
        b.putLong("bundle_event_start_time", time.toMillis(false));
        b.putString("bundle_event_time_zone", time.timezone);
        b.putBoolean("bundle_hide_switch_button", true);
        b.putString("bundle_event_rrule", rrule);

        RecurrencePickerFragment rpf = (RecurrencePickerFragment) fm.findFragmentByTag("RecurrencePicker");
        if (rpf != null) {
            // An open picker is dismissed first, so only one is shown.
            rpf.dismiss();
        }
        rpf = new RecurrencePickerFragment();
        rpf.setArguments(b);
        // set listener to get the rule back into this Fragment.
        rpf.setRecurrenceListener(this);
        rpf.show(fm, "RecurrencePicker");
    }

    private void showKeyboard(View view) {
        KeyboardUtils.showKeyboard(getActivity(), view);
    }

    private void updateAttendeeVisibility() {
        if (calendar != null) {
            // Attendees are shown only for a calendar that supports scheduling, whose source
            // passes isNotAolAccount, and when the event is editable; with no calendar the row
            // keeps its current state.
            boolean showAttendees = isNotAolAccount(calendar.getSource()) && calendar.isScheduling() && canEdit;

            fromLayout.setVisibility(showAttendees ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.account_divider).setVisibility(showAttendees ? View.VISIBLE : View.GONE);

            // For a new event, hiding the row also drops the attendees entered so far.
            if (!showAttendees && event == null) {
                // Hiding the row on a new event also drops the attendees entered so far.
                attendeeMap.clear();
                attendeeEmails.clear();
            }
        }
    }

    private boolean isNotAolAccount(String calendar) {
        // True when the source is empty or differs, ignoring case, from the single fixed source
        // name it compares against.
        return TextUtils.isEmpty(calendar) || !calendar.equalsIgnoreCase("aol");
    }

    private void updateTimeFields(boolean visible) {
        if (startTimeView != null) {
            // Only called with the time views present; the null checks guard against earlier
            // calls.
            startTimeView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (endTimeView != null)
            endTimeView.setVisibility(visible ? View.VISIBLE : View.GONE);

        // For a new event every call resets the reminder to row 1, so toggling all-day resets a
        // chosen reminder.
        if (!isEditEvent)
            setReminderOffset(1);
    }
}
