/*
 * Shows the app-lock security settings screen. It applies a light or dark theme, sets up a toolbar
 * with a custom title and a back arrow, and hosts one AppLockPreferenceFragment in the container.
 * The fragment field is set either when onCreate creates or finds the fragment, or in
 * onAttachFragment, which also catches a fragment the system restores.
 */
package com.garrobex.mobile.mail.applock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;

public class AltoAppLockPreferenceActivity extends BaseActivity {

  private AppLockPreferenceFragment preferenceFragment;
  private Toolbar toolbar;
  private TextView  toolbarTitle;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // The theme must be applied before super.onCreate so that views inflated afterwards pick it
    // up.
    ThemeManager.setActivityTheme(this, (ThemeManager.isDarkTheme())
                         ? R.style.SecurityPrefsDarkTheme
                         : R.style.SecurityPrefsTheme);

    super.onCreate(savedInstanceState);

    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    ToolbarColors.applyStatusBarColor(this, ThemeManager.getStatusBarColor(getResources().getColor(R.color.statusbar_bg_color_filter_none)));

    setContentView(R.layout.applock_prefs_activity_frame_main);

    // The toolbar id is read from the Google Play services R class, not the app's own R.
    toolbar      = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
    toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
    toolbarTitle.setText(R.string.preferences_header_security);
    toolbar.setNavigationIcon(R.drawable.arrow_back_white);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    FragmentManager fm    = getSupportFragmentManager();
    Fragment        frag  = fm.findFragmentById(R.id.edit_fragmentContainer);
    // After recreation the container already holds the restored fragment, so a new one is only
    // added when it is empty; this keeps duplicates from stacking.
    if (frag == null) {
      preferenceFragment = (AppLockPreferenceFragment) fm.findFragmentByTag(AppLockPreferenceFragment.fragmentName);
      if (preferenceFragment == null) {
        preferenceFragment = new AppLockPreferenceFragment();
      }
      if (preferenceFragment != null) {
        fm.beginTransaction().replace(R.id.edit_fragmentContainer, preferenceFragment,
                                      AppLockPreferenceFragment.fragmentName).commit();
      }
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
    // The toolbar's up arrow acts like the back button.
    case android.R.id.home:
      onBackPressed();
      handled = true;
      break;
    default:
      handled = super.onOptionsItemSelected(item);
      break;
    }
    return handled;
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);

    // When the container is not empty, onCreate never assigns the field, so this callback keeps it
    // pointing at the attached instance.
    if (fragment != null && fragment instanceof AppLockPreferenceFragment) {
      preferenceFragment = (AppLockPreferenceFragment) fragment;
    }
  }
}
