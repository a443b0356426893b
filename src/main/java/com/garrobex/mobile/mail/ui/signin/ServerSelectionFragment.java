/*
 * Developer settings screen for picking the server environment and a few session switches. The
 * environment is an integer code kept in the session preferences. onCreateView maps the stored
 * code to a radio button, and onCheckedChanged maps a newly checked button back to a code passed
 * to resetEnvironment. The save and reset buttons write the custom credentials host, and the
 * vagrant URL when its field shows, to the same preferences, then call resetEnvironment with the
 * stored code. The vagrant URL field is visible only while the vagrant build button is checked.
 */
package com.garrobex.mobile.mail.ui.signin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.BaseFragment;

public class ServerSelectionFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

  private View rootView;

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Kept in a field because the click listeners and the visibility helpers look up child views
    // from it later.
    rootView = inflater.inflate(R.layout.dev_settings_options_layout, null);

    ((Button) rootView.findViewById(R.id.custom_creds_url_save)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText credsUrlEdit = (EditText) rootView.findViewById(R.id.custom_creds_url);
        AppGlobals.getSession().getPreferences(getActivity()).setCredsCustomHost(credsUrlEdit.getText().toString());
        EditText vagrantUrlEdit = (EditText) rootView.findViewById(R.id.vagrant_build_url);
        // The vagrant URL is saved only while its field is visible, which is only while the
        // vagrant build button is checked, so a hidden stale value is not written.
        if (vagrantUrlEdit.getVisibility() == View.VISIBLE)
          AppGlobals.getSession().getPreferences(getActivity()).setJasVagrantHost(vagrantUrlEdit.getText().toString());
        // Re-applies the current environment code unchanged, so the hosts just saved take effect
        // without a new radio choice.
        AppGlobals.getSession().resetEnvironment(AppGlobals.getSession().getPreferences(getActivity()).getJasHost());
      }
    });

    ((Button) rootView.findViewById(R.id.custom_creds_url_reset)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EditText credsUrlEdit = (EditText) rootView.findViewById(R.id.custom_creds_url);
        // Stores an empty host and re-applies the environment, then empties the field so the
        // screen and the preferences agree.
        AppGlobals.getSession().getPreferences(getActivity()).setCredsCustomHost("");
        AppGlobals.getSession().resetEnvironment(AppGlobals.getSession().getPreferences(getActivity()).getJasHost());
        credsUrlEdit.setText("");
      }
    });

    // Read once here, only to choose the button that starts out checked.
    int env = AppGlobals.getSession().getPreferences(getActivity()).getJasHost();

    CompoundButton collectionSwitch = (CompoundButton) rootView.findViewById(R.id.enable_collection_switch);
    collectionSwitch.setChecked(AppGlobals.getSession().isAccountCollectionEnabled());
    collectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppGlobals.getSession().setAccountCollection(isChecked);
      }
    });

    CompoundButton autoSignInSwitch = (CompoundButton) rootView.findViewById(R.id.enable_auto_sign_in_switch);
    autoSignInSwitch.setChecked(AppGlobals.getSession().isAutoSignInEnabled());
    autoSignInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppGlobals.getSession().setAutoSignInEnabled(isChecked);
        // The new auto sign-in value is only stored now, so the toast tells the user a restart is
        // needed.
        Toast.makeText(getActivity(), "Restart the app to apply the changes", Toast.LENGTH_SHORT).show();
      }
    });

    RadioGroup group = (RadioGroup) rootView.findViewById(R.id.server_option);
    int radioBtnSelectedId = R.id.prod_server;

    // Maps codes 6 through 11 and 14 to their buttons. Any other code, say 12, checks the
    // production button without changing the stored code, because the listener is attached only
    // afterwards.
    switch (env) {
      case 6:
        radioBtnSelectedId = R.id.prod_server;
        break;
      case 7:
        radioBtnSelectedId = R.id.dev_server;
        break;
      case 8:
        radioBtnSelectedId = R.id.qa_server;
        break;
      case 9:
        radioBtnSelectedId = R.id.alpo_server;
        break;
      case 10:
        radioBtnSelectedId = R.id.alpo_one_server;
        break;
      case 11:
        radioBtnSelectedId = R.id.alpo_internal_server;
        break;
      case 14:
        // For code 14 the field is shown and prefilled from DataModel.getRpcUrl(14) when that
        // returns a non-empty URL; otherwise it is left as inflated.
        EditText vagrantUrlEdit = (EditText) rootView.findViewById(R.id.vagrant_build_url);
        vagrantUrlEdit.setVisibility(View.VISIBLE);
        String vagrantBuildUrl = DataModel.getRpcUrl(14);
        if (!TextUtils.isEmpty(vagrantBuildUrl)) {
          vagrantUrlEdit.setText(vagrantBuildUrl);
        }
        radioBtnSelectedId = R.id.vagrant_build;
        break;
      default:
        radioBtnSelectedId = R.id.prod_server;
        break;
    }
    group.check(radioBtnSelectedId);
    // Attached after check, so the initial selection made in code does not call resetEnvironment
    // or reload accounts.
    group.setOnCheckedChangeListener(this);
    updateVagrantUrlVisibility(radioBtnSelectedId);
    return rootView;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Shows or hides the vagrant URL field for the new choice before the environment is switched.
    refreshVagrantUrlVisibility();

    // An id with no case leaves the environment unchanged, but accounts are still reloaded below
    // when the account chooser hosts this screen.
    switch (checkedId) {
      case R.id.qa_server:
        AppGlobals.getSession().resetEnvironment(8);
        break;
      case R.id.dev_server:
        AppGlobals.getSession().resetEnvironment(7);
        break;
      case R.id.prod_server:
        AppGlobals.getSession().resetEnvironment(6);
        break;
      case R.id.alpo_server:
        AppGlobals.getSession().resetEnvironment(9);
        break;
      case R.id.alpo_one_server:
        AppGlobals.getSession().resetEnvironment(10);
        break;
      case R.id.alpo_internal_server:
        AppGlobals.getSession().resetEnvironment(11);
        break;
      case R.id.vagrant_build:
        AppGlobals.getSession().resetEnvironment(14);
        break;
      default:
        break;
    }
    // Hosted by the account chooser, the providers are reloaded from the chosen server; the
    // developer drawer has no list to reload.
    if (getActivity() instanceof AccountChooserActivity)
      ((AccountChooserActivity) getActivity()).loadAccounts();
  }

  private void refreshVagrantUrlVisibility() {
    RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.server_option);
    int radioBtnSelectedId = radioGroup.getCheckedRadioButtonId();
    updateVagrantUrlVisibility(radioBtnSelectedId);
  }

  /**
   * Only the vagrant build id makes the field visible. Every other id, including -1 for no
   * selection, sets it GONE so it takes no space.
   */
  private void updateVagrantUrlVisibility(int radioBtnSelectedId) {
    EditText vagrantUrlEdit = (EditText) rootView.findViewById(R.id.vagrant_build_url);
    switch (radioBtnSelectedId) {
      case R.id.vagrant_build:
        vagrantUrlEdit.setVisibility(View.VISIBLE);
        break;
      default:
        vagrantUrlEdit.setVisibility(View.GONE);
    }

  }
}
