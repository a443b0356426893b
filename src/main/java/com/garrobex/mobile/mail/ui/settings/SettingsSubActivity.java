/*
 * Hosts another group of settings screens keyed by an integer activity type from the launching
 * intent. It adds the matching fragment when the container has none restored and sets the toolbar
 * title on each resume. Unlike SettingsSecondaryActivity it does not save the type, so recreation
 * rereads the intent. It also handles the alias screen's edit mode: the EditModeListener callbacks
 * swap the navigation icon and title, and that fragment can veto Up navigation. The calendar
 * permission result refreshes the hosted calendar fragment, and dark theme changes are sent out as
 * a broadcast.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.calendar.AltoCalendarManager;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.ThemeManager;

public class SettingsSubActivity extends BaseActivity implements DataChangeListener, AliasSettingsFragment.EditModeListener {

    /**
     * Types with fragments are 2, 3, 7, 11, 14, 15, 16, 17, 18 and 19; any other value makes
     * createFragment return null.
     */
    private int activityType;
    /**
     * Defaults to -1; given to the sound fragment as ACCOUT_ID and to the alias fragment through
     * newInstance.
     */
    private int accountId;  // for sound and alias settings
    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Unlike in SettingsSecondaryActivity, no case sets a title here; titles come only from
     * onResume.
     */
    protected Fragment createFragment() {
        Fragment fragment = null;
        switch (activityType) {
            case 17: {
                fragment = new CalendarSettingsFragment();
                break;
            }
            case 2: {
                fragment = new EmailSoundFragment();
                Bundle args = new Bundle();
                args.putInt("ACCOUT_ID", accountId);
                fragment.setArguments(args);
                break;
            }

            case 3: {
                fragment = new AboutFragment();
                break;
            }

            case 7: {
                fragment = new HelpFragment();
                break;
            }

            case 11: {
                fragment = new DebugFragment();
                break;
            }
            case 15: {
                fragment = new SwipeSettingsFragment();
                break;
            }
            case 14: {
                fragment = new SnoozeSettingsFragment();
                break;
            }
            case 16: {
                fragment = new DarkThemeFragment();
                break;
            }
            case 19: {
                fragment = new AccountColorsFragment();
                break;
            }
            case 18: {
                // The activity passes itself, as an EditModeListener, so the alias fragment can
                // drive the toolbar.
                fragment = AliasSettingsFragment.newInstance(accountId, this);
                break;
            }
        }
        return fragment;
    }

    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (activityType == 8) {
            getMenuInflater().inflate(R.menu.feedback_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        // Read from the intent on every creation, because this activity stores nothing in
        // onSaveInstanceState.
        this.activityType = getIntent().getIntExtra("ACTIVITY_TYPE", 3);
        this.accountId = getIntent().getIntExtra("ACCOUT_ID", -1);
        switch (activityType) {
            case 2:
                showLoading("logic/SettingsSoundActivity/onCreate");
                break;
            case 3:
                showLoading("logic/SettingsAboutActivity/onCreate");
                break;
            case 7:
                showLoading("logic/SettingsHelpActivity/onCreate");
                break;
            case 11:
                showLoading("logic/SettingsDebugActivity/onCreate");
                break;
            case 15:
                showLoading("logic/SettingsSwipeActivity/onCreate");
                break;
            case 14:
                showLoading("logic/SettingsSnoozeOptionsActivity/onCreate");
                break;
            case 16:
                showLoading("logic/SettingsDarkThemeActivity/onCreate");
                break;
            case 18:
                showLoading("logic/SettingsCalendarActivity/onCreate");
                break;
            case 17:
                showLoading("logic/SettingsCalendarActivity/onCreate");
                break;
        }
        setContentView(R.layout.activity_frame_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        setSupportActionBar(toolbar);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.edit_fragmentContainer);
        // Only an empty container gets a new fragment; after recreation the restored one is kept.
        if (fragment == null) {
            fragment = createFragment();
            fragmentManager.beginTransaction().add(R.id.edit_fragmentContainer, fragment).commit();
        }

        // Enable Up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the alias fragment reports that it handled the press, the activity stays
                // open; otherwise it finishes with the slide-down animation.
                if (!hasPendingChanges()) {
                    finish();
                    overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isLoading) {
            hideLoading();
            onEmptyHook();
        }
        // Type 19 has no case, so its title view is not set here.
        switch (activityType) {
            case 3:
                setToolbarTitle(getResources().getString(R.string.about_header));
                break;
            case 7:
                setToolbarTitle(getResources().getString(R.string.help_header));
                break;
            case 11:
                setToolbarTitle(getResources().getString(R.string.experimental_feature));
                break;
            case 15:
                setToolbarTitle(getResources().getString(R.string.swipe_settings));
                break;
            case 14:
                setToolbarTitle(getResources().getString(R.string.snooze_settings));
                break;
            case 16:
                setToolbarTitle(getResources().getString(R.string.settings_title_dark_theme));
                break;
            case 2:
                setToolbarTitle(getResources().getString(R.string.sounds_header));
                break;
            case 17:
                setToolbarTitle(getResources().getString(R.string.settings_title_calendar));
                break;
            case 18:
                setToolbarTitle(getResources().getString(R.string.alias_header));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    public void sendDarkThemeAlarm() {
        // Updates the theme state first, then broadcasts ACTION_DARK_THEME_ALARM_LOCAL to any
        // receiver registered for it.
        ThemeManager.updateTheme();
        sendBroadcast(new Intent("ACTION_DARK_THEME_ALARM_LOCAL"));
    }

    @Override
    public void onDataChanged(int actionType, Object data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is treated as the calendar permission request; other codes are ignored.
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, is handled as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    refreshCalendarFragment(true);
                    AppGlobals.getSession().getCalendarManager().startRefreshTask();
                } else {
                    refreshCalendarFragment(false);
                    // No toast is shown when WRITE_CALENDAR is held even though the first result
                    // was not granted.
                    if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
                        Toast.makeText(this, R.string.calendar_permission_denied_compose, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;
        }
    }

    /**
     * Needs the hosted fragment to be a CalendarSettingsFragment2. With refreshCalendars true, the
     * fragment refreshes after the calendar manager finishes reloading; otherwise it refreshes at
     * once.
     */
    private void refreshCalendarFragment(boolean refreshCalendars) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.edit_fragmentContainer);
        if (fragment != null) {
            if (refreshCalendars) {
                AppGlobals.getSession().getCalendarManager().refreshCalendarsWith(new AltoCalendarManager.CompletionListener() {
                    // Runs when the calendar manager reports completion, using the fragment
                    // captured as final above.
                    @Override
                    public void onFinished() {
                        ((CalendarSettingsFragment2) fragment).refreshCalendars();
                    }
                });
            } else {
                ((CalendarSettingsFragment2) fragment).refreshCalendars();
            }
        }
    }

    /**
     * Only the alias fragment can block leaving; a true result from its handleBackPress keeps the
     * activity open.
     */
    private boolean hasPendingChanges() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.edit_fragmentContainer);
        if (fragment != null) {
            if (fragment instanceof AliasSettingsFragment) {
                return ((AliasSettingsFragment) fragment).handleBackPress();
            }
        }
        return false;
    }

    @Override
    public void onEditModeStarted() {
        // Skipped if the toolbar is not yet bound; edit mode swaps in a close icon and blanks the
        // title.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.stack_nav_close);
            setToolbarTitle("");
        }
    }

    @Override
    public void onEditModeEnded() {
        if (toolbar != null) {
            // Restores the alias title and back arrow that onEditModeStarted replaced.
            setToolbarTitle(getResources().getString(R.string.alias_header));
            toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        }
    }

    @Override
    public void setTitle(String title) {
        setToolbarTitle(title);
    }
}
