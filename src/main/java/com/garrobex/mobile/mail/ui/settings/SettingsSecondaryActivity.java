/*
 * Hosts one settings screen chosen by an integer activity type: it puts the matching fragment into
 * the frame layout's container and sets the toolbar title to match. The type and account id come
 * from the launching intent (defaults 3 and -1) or, after recreation, from the saved state.
 * createFragment builds a fragment only when the container is empty, because otherwise the
 * fragment manager has restored the existing one. A loading indicator started in onCreate is
 * hidden in onResume. DataChangeListener events of type 16 that carry a SenderKey are passed on to
 * the feedback fragment held in reportFragment.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

public class SettingsSecondaryActivity extends BaseActivity implements DataChangeListener {

    /**
     * Picks the screen: 3, 5, 8, 12, 13, 20 and 21 have fragments, and any other value makes
     * createFragment return null.
     */
    private int activityType;
    /**
     * Passed under ACCOUT_ID only to the type 5 fragment; -1 when the intent carries none.
     */
    private int accountId;  // for edit sound settings
    /**
     * Set by createFragment on first creation and by onCreate on restore, so onDataChanged reaches
     * the fragment in both cases; null for other types.
     */
    private FeedbackFragment reportFragment;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Must run after onCreate binds toolbarTitle, because each case sets the title before building
     * its fragment.
     */
    protected Fragment createFragment() {
        Fragment fragment = null;
        switch (activityType) {
            case 3:
                setToolbarTitle(getResources().getString(R.string.about_header));
                fragment = new AboutFragment();
                break;

            case 5:
                setToolbarTitle(getString(R.string.settings_email_sounds));
                fragment = new RingtoneListFragment();
                // The ringtone list gets the account id under the ACCOUT_ID key.
                Bundle args = new Bundle();
                args.putInt("ACCOUT_ID", accountId);
                fragment.setArguments(args);
                break;

            case 8:
                setToolbarTitle(getString(R.string.report_problem_header));
                // This is set here when the fragment is created. When the fragment manager
                // restores it after recreation, onCreate takes it from the container instead.
                reportFragment = new FeedbackFragment();
                fragment = reportFragment;
                break;

            case 13:
                setToolbarTitle(getResources().getString(R.string.setting_sonoma_cards));
                fragment = new SonomaSettingsFragment();
                break;

            case 12: {
                setToolbarTitle(getString(R.string.credits_header));
                fragment = new CreditsFragment();
                break;
            }

            case 20: {
                setToolbarTitle(getResources().getString(R.string.calendar_settings_visible));
                fragment = new CalendarSettingsFragment2();
                break;
            }
            case 21: {
                setToolbarTitle(getResources().getString(R.string.calendar_settings_default_alert_times));
                fragment = new AlertTimesFragment();
                break;
            }
        }
        return fragment;
    }

    public void setToolbarTitle(String title) {
        // Needs toolbarTitle, which onCreate binds after setContentView.
        toolbarTitle.setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the report-problem screen, type 8, inflates the feedback menu.
        if (activityType == 8) {
            getMenuInflater().inflate(R.menu.feedback_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it sets on the activity is in
        // place before views are inflated.
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent, so a recreated activity keeps the type it
        // saved, including a type already reset to 3 by the fallback below.
        if (savedInstanceState != null) {
            this.activityType = savedInstanceState.getInt("SettingsSecondaryActivity.CONTEXT_ACTIVITY_TYPE");
            this.accountId = savedInstanceState.getInt("SettingsSecondaryActivity.CONTEXT_ACCOUNT_ID");
        } else {
            this.activityType = getIntent().getIntExtra("ACTIVITY_TYPE", 3);
            this.accountId = getIntent().getIntExtra("ACCOUT_ID", -1);
        }
        switch (activityType) {
            case 12:
                showLoading("logic/SettingsCreditsActivity/onCreate");
                break;
            case 8:
                showLoading("logic/SettingsHelpReportActivity/onCreate");
                break;
            case 5:
                showLoading("logic/SettingsSoundSelectionActivity/onCreate");
                break;
            case 9:
                showLoading("logic/SettingsHelpAppActivity/onCreate");
                break;
            case 13:
                showLoading("logic/SettingsSonomaActivity/onCreate");
                break;
            case 20:
                showLoading("logic/SettingsVisibleCalendarsActivity/onCreate");
                break;
            case 21:
                showLoading("logic/SettingsCalendarAlertTimeActivity/onCreate");
                break;
        }
        setContentView(R.layout.activity_frame_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager has already restored the previous fragment here, so
        // none is created.
        Fragment fragment = fm.findFragmentById(R.id.edit_fragmentContainer);
        if (fragment instanceof FeedbackFragment) {
            reportFragment = (FeedbackFragment) fragment;
        }
        // Trace: type 9 or any unlisted value yields null; that is logged, activityType becomes 3,
        // and the About screen is built instead, so onResume then shows the About title.
        if (fragment == null) {
            fragment = createFragment();
            if (fragment == null) {
                //Invalid activity type, Start from scratch
                Utils.logException(new Exception("createFragment() return null, mActivityType:" + activityType));
                activityType = 3;
                fragment = createFragment();
            }
            if (fragment != null) {
                fm.beginTransaction().add(R.id.edit_fragmentContainer, fragment).commit();
            } else {
                Utils.logException(new Exception("mActivityType:" + activityType));
            }
        }

        // Enable Up navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the screen with the same slide-down animation as back; super is still
                // called afterwards.
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("SettingsSecondaryActivity:onSaveInstanceState()", Log.VERBOSE);

        // Saves the type after any fallback, so a restored activity skips createFragment's null
        // path.
        outState.putInt("SettingsSecondaryActivity.CONTEXT_ACTIVITY_TYPE", this.activityType);
        outState.putInt("SettingsSecondaryActivity.CONTEXT_ACCOUNT_ID", this.accountId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only while loading is still flagged, so the indicator from onCreate is hidden and
        // onEmptyHook is called only then.
        if (isLoading) {
            hideLoading();
            onEmptyHook();
        }
        // Titles are re-applied on every resume, since createFragment is not called when the
        // fragment is restored.
        switch (activityType) {
            case 3:
                setToolbarTitle(getResources().getString(R.string.about_header));
                break;
            case 8:
                setToolbarTitle(getString(R.string.report_problem_header));
                break;
            case 9:
                setToolbarTitle(getString(R.string.help_header));
                break;
            case 12:
                setToolbarTitle(getString(R.string.credits_header));
                break;
            case 5:
                setToolbarTitle(getString(R.string.settings_email_sounds));
                break;
            case 13:
                setToolbarTitle(getResources().getString(R.string.setting_sonoma_cards));
                break;
            case 20:
                setToolbarTitle(getResources().getString(R.string.calendar_settings_visible));
                break;
            case 21:
                setToolbarTitle(getResources().getString(R.string.calendar_settings_default_alert_times));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onDataChanged(int actionType, Object data) {
        // Only action type 16 is handled; the data must be a SenderKey and the feedback fragment
        // must exist, otherwise the event is dropped.
        switch (actionType) {
            case 16:
                if (data instanceof SenderKey) {
                    if (reportFragment != null) {
                        reportFragment.applyAccount((SenderKey) data);
                    }
                }
                break;
        }
    }

    /**
     * Opens the given URL in ViewerActivity under the urlToView key, sliding it in from the
     * bottom.
     */
    public void openViewer(String urlToView) {
        Intent viewerIntent = new Intent(this, ViewerActivity.class);
        viewerIntent.putExtra("urlToView", urlToView);
        startActivity(viewerIntent);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }
}
