/*
 * Tests the Settings screens for the account sound and for fingerprint unlock, using the
 * MailStandIn rule and helpers shared from SettingsJobsTest (openSettings, click, follow, shown,
 * typePin). The first test follows an account row to the sound fragment. The second test fakes
 * fingerprint hardware, sets a PIN through the lock preferences and turns on the fingerprint
 * switch. It then stays away past the lock timeout, so reopening Settings leads to
 * PasscodeUnlockActivity with the fingerprint icon. The third test creates a PIN directly through
 * intent extras and checks that removing it asks only for the PIN while the switch is off.
 * AppLockManager's singleton holds the lock state that these screens share.
 */
package com.garrobex.mobile.mail.ui.settings;

import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.click;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.follow;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.openSettings;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.shown;
import static com.garrobex.mobile.mail.ui.settings.SettingsJobsTest.typePin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.applock.AltoAppLockPreferenceActivity;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.applock.AppLockPreferenceFragment;
import com.garrobex.mobile.mail.applock.PasscodeManagePasswordActivity;
import com.garrobex.mobile.mail.applock.PasscodeUnlockActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class SoundFingerprintTest {
    /**
     * The MailStandIn rule gives signIn, which returns the Account, and the application under test
     * as mail.app.
     */
    @Rule
    public final MailStandIn mail = new MailStandIn();

    @Test
    public void theAccountSoundRowOpensTheSoundScreen() throws Exception {
        Account alice = mail.signIn();
        SettingsActivity settings = openSettings();
        // Passing the account id to onOptionSelected does what tapping that account's row would,
        // so Settings starts SettingsAccountActivity for that account.
        settings.onOptionSelected(alice.getAccountId());
        SettingsAccountActivity account = follow(settings, SettingsAccountActivity.class);
        click(account, R.id.sound_option);
        SettingsSubActivity sub = follow(account, SettingsSubActivity.class);
        // shown returns the fragment the sub-activity hosts, and only the sound fragment passes
        // this check.
        assertTrue(shown(sub) instanceof EmailSoundFragment);
    }

    @Test
    public void fingerprintSwitchedOnInLockSettingsIsOfferedOnTheLockScreen() throws Exception {
        mail.signIn();
        // The system feature and both shadow flags are set, so the device reports fingerprint
        // hardware that is present and has fingerprints enrolled.
        shadowOf(mail.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(mail.app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);

        SettingsActivity settings = openSettings();
        click(settings, R.id.passcode_options);
        AltoAppLockPreferenceActivity prefs = follow(settings, AltoAppLockPreferenceActivity.class);
        // The lock preferences live in a fragment found by its tag,
        // AppLockPreferenceFragment.fragmentName, not by id.
        AppLockPreferenceFragment fragment = (AppLockPreferenceFragment) prefs.getSupportFragmentManager()
                .findFragmentByTag(AppLockPreferenceFragment.fragmentName);
        // a PIN first, as the lock settings ask: the security question, then the PIN twice
        ListPreference type = (ListPreference) fragment.findPreference(prefs.getString(R.string.applock_pref_input_type_key));
        // callChangeListener runs the preference's listener with the PIN entry value, the way a
        // user's choice would; that listener opens the security-question dialog read on the next
        // line.
        type.callChangeListener(type.getEntryValues()[AppLockManager.getPinIndex()].toString());
        android.app.Dialog question = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) question.findViewById(R.id.question_edit)).setText("First pet?");
        ((EditText) question.findViewById(R.id.answer_edit)).setText("Rex");
        // The question dialog's OK leads to the PIN-creation screen, which follow then picks up
        // from prefs.
        question.findViewById(R.id.ok_bt).performClick();
        PasscodeManagePasswordActivity create = follow(prefs, PasscodeManagePasswordActivity.class);
        // The PIN is typed twice, once to enter it and once to confirm it; only then is it stored.
        typePin(create, "1234");
        typePin(create, "1234");

        // the fingerprint switch, turned on
        prefs = Robolectric.buildActivity(AltoAppLockPreferenceActivity.class).setup().get();
        // A freshly built preference activity is used so the fragment reflects the PIN now set;
        // the fingerprint switch is checked for being enabled before it is turned on.
        fragment = (AppLockPreferenceFragment) prefs.getSupportFragmentManager()
                .findFragmentByTag(AppLockPreferenceFragment.fragmentName);
        SwitchPreferenceCompat fingerprint = (SwitchPreferenceCompat) fragment.findPreference(prefs.getString(R.string.applock_pref_toggle_fingerprint_key));
        assertNotNull("no fingerprint switch", fingerprint);
        assertTrue(fingerprint.isEnabled());
        // Turning the switch on goes through its change listener, as in the PIN step above.
        fingerprint.callChangeListener(true);

        // away longer than the lock timeout: the lock screen offers the fingerprint
        Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        // The timeout is measured in real time, so the thread sleeps past it after a Settings
        // instance was paused; the extra 100 ms makes sure the time away exceeds the timeout
        // rather than equalling it.
        Thread.sleep(AppLockManager.getInstance().getTimeoutSetting() + 100);
        // Clearing earlier recorded intents keeps an older started activity from being taken for
        // the unlock screen.
        shadowOf(settings).clearNextStartedActivities();
        SettingsActivity back = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Resuming a new Settings after the timeout must start PasscodeUnlockActivity, whose
        // fingerprint image is then expected to be visible.
        PasscodeUnlockActivity unlock = follow(back, PasscodeUnlockActivity.class);
        assertEquals(View.VISIBLE, unlock.findViewById(R.id.image_fingerprint).getVisibility());
    }

    @Test
    public void fingerprintLeftOffInLockSettingsIsNotOfferedToRemoveThePasscode() throws Exception {
        mail.signIn();
        shadowOf(mail.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(mail.app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        AppLockManager lock = AppLockManager.getInstance();
        // In this test, action type 0 with the PIN index as data creates a passcode, and action
        // type 1 below removes it.
        Intent create = new Intent(mail.app, PasscodeManagePasswordActivity.class);
        create.putExtra("applocSettingActionType", 0);
        create.putExtra("applocSettingActionData", AppLockManager.getPinIndex());
        PasscodeManagePasswordActivity first = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, create).setup().get();
        typePin(first, "1234");
        typePin(first, "1234");
        assertTrue(lock.isPasscodeSet());
        // The fingerprint switch was never turned on, so unlock by fingerprint stays off even
        // though the hardware is available.
        assertFalse(lock.isFingerprintEnabled());

        // the remove-passcode screen asks for the PIN only: no fingerprint while the switch is off
        Intent remove = new Intent(mail.app, PasscodeManagePasswordActivity.class);
        remove.putExtra("applocSettingActionType", 1);
        remove.putExtra("applocSettingActionData", AppLockManager.getPinIndex());
        PasscodeManagePasswordActivity removing = Robolectric.buildActivity(PasscodeManagePasswordActivity.class, remove).setup().get();
        // The check is not-equal to VISIBLE, so both GONE and INVISIBLE pass.
        assertNotEquals(View.VISIBLE, removing.findViewById(R.id.image_fingerprint).getVisibility());
        typePin(removing, "1234");
        // A single correct PIN entry removes the passcode; no confirmation entry is needed.
        assertFalse(lock.isPasscodeSet());
    }
}
