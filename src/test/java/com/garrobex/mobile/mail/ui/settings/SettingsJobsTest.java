/*
 * Robolectric tests that open each settings job along the same path the user would take:
 * SettingsActivity, then its rows, sub-activities, fragments and dialogs. Each test checks the
 * stored preference or the app behaviour that results. The static helpers click, follow,
 * openSettings, openMailSetting, shown and choose are also used by MailSettingsJobsTest. They
 * advance the main looper after each action because the screens post their work. setUp signs alice
 * in before every test, and the session field reads preferences, the lead time, the taxi choice
 * and the dark theme through the same DataModel the screens write to. Passcode tests wait on real
 * time because the lock uses the wall clock.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.applock.AltoAppLockPreferenceActivity;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.applock.AppLockPreferenceFragment;
import com.garrobex.mobile.mail.applock.PasscodeManagePasswordActivity;
import com.garrobex.mobile.mail.applock.PasscodeUnlockActivity;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.notifications.NotificationHelper;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.dialog.SnoozeOption;
import com.garrobex.mobile.mail.ui.dialog.SnoozeOptionFactory;
import com.garrobex.mobile.mail.ui.dialog.TimePickerFragment;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** The settings jobs, opened the way SettingsActivity and its fragments open them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();
    /**
     * Field initialisers run in declaration order, so this only works because standIn is declared
     * and built above it.
     */
    private final DataModel session = standIn.session;
    private Account alice;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with alice signed in and her Account object
        // available.
        alice = standIn.signIn("alice@example.com", "alice-pass");
        assertEquals("alice@example.com", alice.getEmail());
    }

    /** Clicks a view; the settings rows act 100 ms later. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The settings rows act 100 ms after a click, so 200 ms of idle covers that delay plus
        // whatever the action posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Starts the activity the last one asked for, with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Intents with no component, such as permission requests, are skipped until a started
        // activity with a target class is found.
        while (intent != null && intent.getComponent() == null) // permission requests on the way
            intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The target is built with the exact intent that was started, so its extras reach it. A
        // different class or no intent at all fails the assertions first.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Settings → Mail settings (SettingsFragment2) → the row → the sub-screen. */
    static SettingsSubActivity openMailSetting(int row) {
        SettingsActivity settings = openSettings();
        click(settings, R.id.mail_section_item_layout);
        click(settings, row);
        return follow(settings, SettingsSubActivity.class);
    }

    static android.support.v4.app.Fragment shown(SettingsSubActivity sub) {
        // The sub-activity hosts the setting's fragment in edit_fragmentContainer, which is how
        // tests check which screen was opened.
        return sub.getSupportFragmentManager().findFragmentById(R.id.edit_fragmentContainer);
    }

    /** The shown dialog's single-choice list: picks the row. */
    static void choose(int row) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only works for a support AlertDialog. The card settings dialog is a framework one, which
        // is why that test clicks its list by hand.
        android.widget.ListView list = ((android.support.v7.app.AlertDialog) dialog).getListView();
        shadowOf(list).performItemClick(row);
        // Runs every pending main-looper task so the chosen row's effects, such as stored
        // preferences and updated labels, are visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSwipeActionChosenForOneSlotTakesTheOtherSlotsOldAction() {
        SettingsSubActivity sub = openMailSetting(R.id.swipe_settings);
        assertTrue(shown(sub) instanceof SwipeSettingsFragment);
        MailPreferences prefs = session.getPreferences();
        // Starting state: the single swipe slot holds 2 and the multi slots hold "0,3".
        assertEquals(2, prefs.getSingleActionOnSwipe(2));
        assertEquals("0,3", prefs.getMultiActionsOnSwipe("0,3"));

        // right swipe: Delete, which the left primary slot held; that slot gets Read
        click(sub, R.id.right_swipe_actions_clickable);
        choose(0);

        // what the message list item reads for its swipe buttons
        assertEquals(0, prefs.getSingleActionOnSwipe(2));
        // After row 0 is chosen for the right swipe, the right slot holds 0 and the left primary
        // slot takes the old 2. So "0,3" becomes "2,3": the two actions swap, and neither ends up
        // in both slots.
        assertEquals("2,3", prefs.getMultiActionsOnSwipe("0,3"));
        assertEquals(sub.getString(R.string.actionbar_option_delete), ((TextView) sub.findViewById(R.id.right_swipe_action)).getText().toString());
    }

    @Test
    public void theSnoozeTomorrowTimeIsWhatTheSnoozeDialogOffers() {
        SettingsSubActivity sub = openMailSetting(R.id.snooze_options);
        assertTrue(shown(sub) instanceof SnoozeSettingsFragment);

        click(sub, R.id.option_tomorrow_time);
        // The tomorrow-time row shows a TimePickerFragment tagged "TomorrowPicker". The test calls
        // its onTimeSet directly, as if 9:30 had been picked.
        TimePickerFragment picker = (TimePickerFragment) sub.getSupportFragmentManager().findFragmentByTag("TomorrowPicker");
        picker.onTimeSet(new TimePicker(sub), 9, 30);

        // the snooze dialog's Tomorrow row
        SnoozeOption option = new SnoozeOptionFactory().createOption(sub, 4);
        // Builds the expected instant: the current date moved one day ahead at 09:30, formatted
        // with the same card time format the option's details use.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        assertEquals(DateTimeUtils.getCardTimeFormat().format(at.getTime()), option.getDetails());
    }

    /** MainActivity's settings button → Experimental features → Card settings. */
    static SonomaSettingsFragment openCardSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        click(settings, R.id.experimental_feature_container);
        SettingsSubActivity experimental = follow(settings, SettingsSubActivity.class);
        // The card settings row must be visible on the experimental features screen before it can
        // be clicked.
        assertEquals(View.VISIBLE, experimental.findViewById(R.id.sonoma_cards_settings).getVisibility());
        click(experimental, R.id.sonoma_cards_settings);
        SettingsSecondaryActivity cards = follow(experimental, SettingsSecondaryActivity.class);
        return (SonomaSettingsFragment) cards.getSupportFragmentManager().findFragmentById(R.id.edit_fragmentContainer);
    }

    @Test
    public void cardSettingsOpenFromExperimentalFeaturesAndKeepTheirChanges() {
        View cards = openCardSettings().getView();
        cards.findViewById(R.id.notification_sonoma_cards).findViewById(R.id.btn_toggle).performClick(); // off
        cards.findViewById(R.id.option_timed_days).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This dialog is a framework AlertDialog, so choose, which expects the support type,
        // cannot be used. Row 2 gives "2 days before".
        shadowOf(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();

        // Rebuilding the whole path shows that the toggle and the day choice were stored and not
        // just kept in the open fragment.
        cards = openCardSettings().getView(); // opened again
        assertFalse(((CompoundButton) cards.findViewById(R.id.notification_sonoma_cards).findViewById(R.id.btn_toggle)).isChecked());
        assertEquals(View.GONE, cards.findViewById(R.id.reminder_settings_header).getVisibility());
        assertEquals("2 days before", ((TextView) cards.findViewById(R.id.option_timed_days)).getText().toString());
        // Two days of 86,400,000 ms each plus 900,000 ms gives 173,700,000 ms, the lead time
        // stored for card reminders.
        assertEquals(2 * 86400000L + 900000L, session.getLeadMillis()); // what a card's reminder is set by
    }

    @Test
    public void theDarkThemeSwitchGivesTheNextScreenTheDarkTheme() {
        // Refreshes ThemeManager from the stored setting so the light starting state is checked
        // against the current preferences.
        ThemeManager.updateTheme();
        assertFalse(ThemeManager.isDarkTheme());
        SettingsActivity settings = openSettings();
        click(settings, R.id.dark_theme_options);
        SettingsSubActivity sub = follow(settings, SettingsSubActivity.class);
        assertTrue(shown(sub) instanceof DarkThemeFragment);

        ((CompoundButton) sub.findViewById(R.id.enable_dark_theme_switch)).setChecked(true);

        // Checking the switch stores the preference and changes ThemeManager's state at once, with
        // no screen restart in between.
        assertTrue(session.isDarkThemeEnabled());
        assertTrue(ThemeManager.isDarkTheme());
        assertEquals(R.style.AppTheme_Dark, ThemeManager.resolveTheme(false));
        ((CompoundButton) sub.findViewById(R.id.enable_dark_theme_switch)).setChecked(false);
        // Unchecking takes effect just as immediately.
        assertFalse(ThemeManager.isDarkTheme());
    }

    @Test
    public void colourCodingTurnedOnShowsTheAccountsColourRow() {
        SettingsSubActivity sub = openMailSetting(R.id.acct_colors_clickable);
        assertTrue(shown(sub) instanceof AccountColorsFragment);
        ((CompoundButton) sub.findViewById(R.id.enable_colors_toggle)).setChecked(true);

        SettingsActivity settings = openSettings();
        settings.onOptionSelected(alice.getAccountId()); // the account row
        SettingsAccountActivity account = follow(settings, SettingsAccountActivity.class);
        // The colour code row on the account screen appears only after colour coding was turned on
        // in the Mail settings sub-screen.
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_color_code_option).getVisibility());
    }

    @Test
    public void anAliasAddedInSettingsIsOnTheServerAndTheAccount() throws Exception {
        SettingsActivity settings = openSettings();
        settings.onOptionSelected(alice.getAccountId());
        SettingsAccountActivity account = follow(settings, SettingsAccountActivity.class);
        click(account, R.id.alias_option);
        SettingsSubActivity sub = follow(account, SettingsSubActivity.class);
        AliasSettingsFragment aliases = (AliasSettingsFragment) shown(sub);

        ((EditText) sub.findViewById(R.id.default_edit)).setText("ali@example.com");
        aliases.addAlias();
        // addAlias works asynchronously, so the test polls alice's aliases before asking the
        // server.
        AppStandIn.await(() -> alice.getAliases().stream().anyMatch(a -> "ali@example.com".equals(a.getValue())));

        // another sign-in's account list (its RightsAction) carries it as a from-address
        assertTrue(standIn.rpcAs("alice@example.com", "alice-pass", "{\"action\":\"RightsAction\",\"rightsAction\":\"list\",\"type\":1}")
                .contains("ali@example.com"));
    }

    /** Types a PIN on the passcode keyboard; the entry is checked 500 ms after the fourth digit. */
    static void typePin(Activity activity, String pin) {
        int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                R.id.button7, R.id.button8, R.id.button9 };
        // Each digit character picks its key by its distance from '0'. For example, '7' - '0'
        // gives 7, which is button7. A non-digit character would fall outside the array.
        for (char c : pin.toCharArray()) activity.findViewById(keys[c - '0']).performClick();
        // 600 ms covers the 500 ms check that follows the fourth digit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aPinSetInSettingsLocksTheAppWhenItComesBack() throws Exception {
        AppLockManager lock = AppLockManager.getInstance();
        // Precondition: no passcode is set before the preferences are used.
        assertFalse(lock.isPasscodeSet());
        SettingsActivity settings = openSettings();
        click(settings, R.id.passcode_options);
        AltoAppLockPreferenceActivity prefs = follow(settings, AltoAppLockPreferenceActivity.class);

        // lock type: PIN; first the security question, then the PIN twice
        AppLockPreferenceFragment fragment = (AppLockPreferenceFragment) prefs.getSupportFragmentManager()
                .findFragmentByTag(AppLockPreferenceFragment.fragmentName);
        ListPreference type = (ListPreference) fragment.findPreference(prefs.getString(R.string.applock_pref_input_type_key));
        // Calling the change listener with the PIN entry value acts as if PIN had been picked from
        // the list, without opening its dialog.
        type.callChangeListener(type.getEntryValues()[AppLockManager.getPinIndex()].toString());
        // Choosing PIN first shows the security question dialog, and its OK button leads on to the
        // PIN creation screen.
        android.app.Dialog question = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) question.findViewById(R.id.question_edit)).setText("First pet?");
        ((EditText) question.findViewById(R.id.answer_edit)).setText("Rex");
        question.findViewById(R.id.ok_bt).performClick();
        PasscodeManagePasswordActivity create = follow(prefs, PasscodeManagePasswordActivity.class);
        typePin(create, "1234");
        // The PIN is typed twice, the second time as a confirmation. Only a matching pair sets the
        // passcode and closes the screen.
        typePin(create, "1234");
        assertTrue(create.isFinishing());
        assertTrue(lock.isPasscodeSet());
        assertTrue(lock.checkSecurityAnswer("Rex"));

        // away longer than the lock timeout: resuming a screen asks for the PIN
        Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        // The lock compares wall-clock times, so the test really sleeps for the timeout plus 100
        // ms; looper idling would not advance that clock.
        Thread.sleep(AppLockManager.getInstance().getTimeoutSetting() + 100); // the lock times by the wall clock
        shadowOf(settings).clearNextStartedActivities();
        SettingsActivity back = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Resuming a new screen after the timeout must start the unlock screen instead of showing
        // settings.
        PasscodeUnlockActivity unlock = follow(back, PasscodeUnlockActivity.class);
        typePin(unlock, "4321");
        // A wrong PIN leaves the unlock screen open, and only the right PIN lets it finish.
        assertFalse(unlock.isFinishing());
        typePin(unlock, "1234");
        assertTrue(unlock.isFinishing());
    }

    /** Settings → Invite friends; types the addresses, each ended by a space, and sends. */
    static InviteDialog invite(String... addresses) {
        SettingsActivity settings = openSettings();
        click(settings, R.id.invite_option);
        InviteDialog invite = (InviteDialog) settings.getSupportFragmentManager()
                .findFragmentByTag(settings.getString(R.string.invite_dialog));
        ViewGroup to = (ViewGroup) invite.getDialog().findViewById(R.id.to_container);
        // The last field in to_container is looked up again for each address, so if a trailing
        // space adds a new field, the next address goes there.
        for (String address : addresses)
            ((EditText) to.getChildAt(to.getChildCount() - 1)).setText(address + " ");
        invite.getDialog().findViewById(R.id.send_invite_button).performClick();
        // Sending is asynchronous, and the toast is its only completion signal, so the helper
        // waits for it.
        AppStandIn.await(() -> ShadowToast.getLatestToast() != null);
        return invite;
    }

    static String toastText() {
        // The toast uses a custom view with toast_text, so the text is read from that view and not
        // through ShadowToast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    @Test
    public void anInviteSentFromSettingsReachesTheServerAndClosesTheDialog() {
        InviteDialog invite = invite("dave@example.org");
        assertEquals(standIn.app.getString(R.string.invite_success), toastText());
        // On success the dialog removes itself, so the fragment is no longer added.
        assertFalse(invite.isAdded());
    }

    @Test
    public void anInviteTheServerRefusesForOneAddressNamesItAndStaysOpen() {
        InviteDialog invite = invite("dave@example.org", "ghost@nowhere");
        // When the server refuses one address, the failure message has that address appended, and
        // the dialog stays open for a correction.
        assertEquals(standIn.app.getString(R.string.invite_failure) + "ghost@nowhere", toastText());
        assertTrue(invite.isAdded());
    }

    @Test
    public void aboutOpensTheTermsForTheLocaleAndTheCredits() {
        SettingsActivity settings = openSettings();
        click(settings, R.id.about_option);
        SettingsSubActivity about = follow(settings, SettingsSubActivity.class);
        assertTrue(shown(about) instanceof AboutFragment);

        about.findViewById(R.id.terms_clickable).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms link is the tos_url string resource opened with ACTION_VIEW, so its value
        // follows the resources chosen for the locale.
        assertEquals(about.getString(R.string.tos_url), terms.getDataString());

        about.findViewById(R.id.credits_clickable).performClick();
        SettingsSecondaryActivity credits = follow(about, SettingsSecondaryActivity.class);
        assertTrue(credits.getSupportFragmentManager().findFragmentById(R.id.edit_fragmentContainer) instanceof CreditsFragment);
    }

    @Test
    public void theRideProviderChosenIsTheOneCardsOffer() {
        SettingsActivity settings = openSettings();
        // The taxi row opens its choice dialog on the click itself, so no idle is needed before
        // choose, which idles afterwards.
        settings.findViewById(R.id.taxi_option).performClick();
        choose(1);

        assertEquals(1, session.getTaxiService()); // RideActions and CardUtils pick Uber by it
        assertEquals(settings.getString(R.string.uber), ((TextView) settings.findViewById(R.id.default_text_service_name)).getText().toString());
    }

    /** The sound a new-mail notification of alice's gets. */
    private Uri notificationSound() {
        Uri[] sound = new Uri[1];
        // An anonymous Builder subclass records the Uri passed to setSound(Uri, int). The
        // one-element array lets the inner class write to a local variable.
        NotificationHelper.applyAccountSound(alice, new NotificationCompat.Builder(standIn.app, "mail") {
            @Override
            public NotificationCompat.Builder setSound(Uri uri, int streamType) {
                sound[0] = uri;
                return this;
            }
        });
        // Returns null if applyAccountSound never called that overload or passed null to it.
        return sound[0];
    }

    @Test
    public void anAccountSetToNoSoundGetsSilentNotifications() {
        // Write storage permission is granted before the default notification sound is compared.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notificationSound());

        SettingsActivity settings = openSettings();
        settings.onOptionSelected(alice.getAccountId());
        SettingsAccountActivity account = follow(settings, SettingsAccountActivity.class);
        account.findViewById(R.id.sound_option).performClick();
        SettingsSubActivity soundScreen = follow(account, SettingsSubActivity.class);
        soundScreen.findViewById(R.id.email_sound_setting_clickable).performClick();
        SettingsSecondaryActivity sounds = follow(soundScreen, SettingsSecondaryActivity.class);
        RingtoneListFragment list = (RingtoneListFragment) sounds.getSupportFragmentManager().findFragmentById(R.id.edit_fragmentContainer);
        // The ringtone list loads asynchronously, so the test waits for its adapter before
        // clicking row 0.
        AppStandIn.await(() -> list.getListAdapter() != null);
        shadowOf(list.getListView()).performItemClick(0); // None

        // After None is chosen, the account's notification gets no sound at all, rather than the
        // default sound.
        assertNull(notificationSound());
    }

    @Test
    public void aDarkScheduleOverMidnightIsDarkOnBothSidesOfIt() {
        // 22:00 to 07:00
        assertTrue(ThemeManager.computeSchedule(23 * 60, 22 * 60, 7 * 60).dark);
        assertTrue(ThemeManager.computeSchedule(6 * 60, 22 * 60, 7 * 60).dark);
        // The start minute counts as dark and the end minute does not, both for the wrapping
        // window and for the 540 to 1020 window below.
        assertTrue(ThemeManager.computeSchedule(22 * 60, 22 * 60, 7 * 60).dark);
        assertFalse(ThemeManager.computeSchedule(7 * 60, 22 * 60, 7 * 60).dark);
        assertFalse(ThemeManager.computeSchedule(12 * 60, 22 * 60, 7 * 60).dark);
        // 09:00 to 17:00, within the day
        assertTrue(ThemeManager.computeSchedule(12 * 60, 9 * 60, 17 * 60).dark);
        assertFalse(ThemeManager.computeSchedule(17 * 60, 9 * 60, 17 * 60).dark);
        assertFalse(ThemeManager.computeSchedule(8 * 60, 9 * 60, 17 * 60).dark);
    }

    @Test
    public void aliasesThatAreTheAccountItselfOrNoAddressAreNotSent() {
        SettingsActivity settings = openSettings();
        settings.onOptionSelected(alice.getAccountId());
        SettingsAccountActivity account = follow(settings, SettingsAccountActivity.class);
        click(account, R.id.alias_option);
        SettingsSubActivity sub = follow(account, SettingsSubActivity.class);
        AliasSettingsFragment aliases = (AliasSettingsFragment) shown(sub);
        EditText input = (EditText) sub.findViewById(R.id.default_edit);
        int before = alice.getAliases().size();

        // Alice's own address, padded and in a different case, is dropped: no progress bar and no
        // toast, so nothing is sent.
        input.setText(" ALICE@example.com ");
        aliases.addAlias();
        assertEquals(View.GONE, sub.findViewById(R.id.cmd_progressbar).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        input.setText("alice at example");
        aliases.addAlias();
        // Text that is not an address gives the invalid-address toast, and the alias count stays
        // the same as before.
        assertEquals(sub.getString(R.string.not_valid_email_address), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, sub.findViewById(R.id.cmd_progressbar).getVisibility());
        assertEquals(before, alice.getAliases().size());
    }

    @Test
    public void aPinThatDiffersTheSecondTimeIsNotSetAndAWrongOldPinKeepsSettingsLocked() {
        AppLockManager lock = AppLockManager.getInstance();
        // The extras are those the lock preferences send: action type 0 with the PIN index as its
        // data.
        Intent create = new Intent(standIn.app, PasscodeManagePasswordActivity.class); // as the lock preferences send it
        create.putExtra("applocSettingActionType", 0);
        create.putExtra("applocSettingActionData", AppLockManager.getPinIndex());
        PasscodeManagePasswordActivity first = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, create).setup().get();
        typePin(first, "1234");
        typePin(first, "1243");
        // A confirmation that differs from the first entry leaves the screen open and no passcode
        // set. The next pair, typed on the same screen, succeeds.
        assertFalse(first.isFinishing());
        assertFalse(lock.isPasscodeSet());
        typePin(first, "5555");
        typePin(first, "5555");
        assertTrue(lock.isPasscodeSet());

        // with a PIN set, the settings row asks for it before the lock preferences open
        SettingsActivity settings = openSettings();
        click(settings, R.id.passcode_options);
        // With a PIN already set, the passcode row first starts the PIN check screen instead of
        // the lock preferences.
        PasscodeManagePasswordActivity check = follow(settings, PasscodeManagePasswordActivity.class);
        typePin(check, "1234");
        assertFalse(check.isFinishing());
        typePin(check, "5555");
        assertTrue(check.isFinishing());
        // Only the correct PIN finishes the check, with RESULT_OK for the settings screen that
        // started it.
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
    }

    @Test
    public void aProblemReportThatCannotBePostedLeavesTheReportOpen() {
        SettingsActivity settings = openSettings();
        click(settings, R.id.help_option);
        SettingsSubActivity help = follow(settings, SettingsSubActivity.class);
        help.findViewById(R.id.report_clickable).performClick();
        SettingsSecondaryActivity report = follow(help, SettingsSecondaryActivity.class);
        ((EditText) report.findViewById(R.id.text_content)).setText("The inbox does not refresh");

        // the report's address is fixed to the vendor's feedback host, which is not reachable here
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.widget.Toolbar) report.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send_feedback, 0);
        // The send fails asynchronously, so the test waits for a toast that has its custom view,
        // which toastText reads.
        AppStandIn.await(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        assertEquals(report.getString(R.string.report_not_sent), toastText());
        assertFalse(report.isFinishing());
    }
}
