/*
 * Hosts the settings screen. It adds a SettingsFragment on first launch and acts as that
 * fragment's callback target for account actions. Callbacks open the account chooser, account
 * details or more-apps screens, or a re-sign-in dialog for an account whose status is not OK.
 * onItemAdded and onIndexChanged act only while that dialog is attached: they dismiss it, then
 * prompt to remove or hide the account or start a new login. onActivityResult routes results by
 * request code (1 for the chooser, 2 for login, 100 for account settings) and often closes with
 * its own result code for the caller. An event-bus listener added in onCreate and removed in
 * onDestroy refreshes account names in the fragment.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.callbacks.ItemListener;
import com.garrobex.mobile.mail.event.AccountUpdateEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.signin.AccountChooserActivity;
import com.garrobex.mobile.mail.ui.signin.LoginActivity;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.moreapps.MoreAppsActivity;

public class SettingsActivity extends BaseActivity implements ItemListener, DataChangeListener, SettingsCallbacks {
  private SettingsFragment settingsFragment;
  private ResignDialog resignDialog;
  boolean resultSent = false;
  /**
   * Set when MoreAppsActivity opens and saved across recreation. On return, onResume plays the
   * slide-out transition once and then clears the flag.
   */
  private boolean moreAppsShown = false;

  /**
   * The fragment update is posted with runOnUiThread so it runs on the main thread, whichever
   * thread delivers the event.
   */
  EventListener<AccountUpdateEvent> accountListener = new EventListener<AccountUpdateEvent>(AccountUpdateEvent.class){
    @Override
    public boolean onEvent(AccountUpdateEvent event) {
      final int accountId = event.getAccountId();

      if(settingsFragment != null){
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            settingsFragment.refreshAccountName(accountId);
          }
        });
      }
      return false;
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    // Hides the loading state started in onCreate on the first resume, then runs onEmptyHook.
    if (isLoading) {
      hideLoading();
      onEmptyHook();
    }
    if (moreAppsShown) {
      overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }
    moreAppsShown = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Applied before super.onCreate and setContentView so that inflated views pick up the current
    // theme.
    ThemeManager.applyCurrentTheme(this);
    super.onCreate(savedInstanceState);
    showLoading("logic/SettingsActivity/onCreate");
    setContentView(R.layout.activity_settings);

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    // if not screen rotation
    if (savedInstanceState == null) {
      // After recreation, the framework restores the existing fragment and onAttachFragment sets
      // settingsFragment instead.
      settingsFragment = new SettingsFragment();
      transaction.replace(R.id.settings_layout_holder, settingsFragment);
      transaction.commit();
    }

    Metrics.trackPage("Settings (PV)", AppGlobals.getSession().getAccountManager().getPrimaryAccount());

    // The launch-mode extra is compared case-insensitively. When it matches, the account chooser
    // opens at once on top of settings.
    if(getIntent() != null && "launch_mode_add_account".equalsIgnoreCase(getIntent().getStringExtra("launch_mode_extra"))){
      openAccountChooser(true);
    }

    AppGlobals.getSession().getEventBus().addListener(accountListener);
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    // Catches both fragment types as they attach, including ones restored after recreation, so the
    // fields point at the live instances.
    if (fragment != null && fragment instanceof SettingsFragment) {
      settingsFragment = (SettingsFragment) fragment;
    } else if (fragment != null && fragment instanceof ResignDialog) {
      resignDialog = (ResignDialog) fragment;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Utils.logIfEnabled("SettingsActivity:onSaveInstanceState()", 2);
    super.onSaveInstanceState(outState);
    outState.putBoolean("MORE_APPS_SHOWN", moreAppsShown);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    moreAppsShown = savedInstanceState.getBoolean("MORE_APPS_SHOWN");
  }

  @Override
  public void onBackPressed() {
    FragmentManager fm = this.getSupportFragmentManager();
    // With an empty back stack the activity closes. Otherwise super pops the top entry, such as
    // the SettingsFragment2 added by onDone. The slide-out override after the branch runs in both
    // cases.
    if (fm.getBackStackEntryCount() == 0) {
      closeWithAnimation();
    } else {
      super.onBackPressed();
    }
    overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);

  }

  private void closeWithAnimation() {
    this.finish();
    overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
  }

  @Override
  public void onDataChanged(int actionType, Object data) {
    int accountId = -1;
    switch (actionType) {
    // Code 81 opens the chooser. Code 82 expects data to be an Integer account id. Any other code
    // is ignored.
    case 81:
      openAccountChooser(true);     
      break;
    case 82:
      accountId = (Integer) data;
      showAccountStatus(accountId);
      break;
    }
  }

  /**
   * Dismisses the re-sign-in dialog and asks the user to confirm removing or hiding the account.
   */
  @Override
  public void onItemAdded(final Account account) {
    // If the dialog is missing or not attached, nothing happens, not even the removal prompt.
    if (resignDialog != null) {

      if (resignDialog.isAdded()) {
        try {
          resignDialog.dismiss();
        } catch (java.lang.Exception e) {
          // ok if already disposed
        }
        resignDialog = null;

        // In collection mode the primary account cannot be removed while other accounts remain.
        // For example, the primary account with 3 accounts in total gets an info dialog only. A
        // sole primary account, or any non-primary account, goes to the remove-or-hide prompt.
        if (AppGlobals.getSession().getAccountManager().isInCollection()) {
          if(AppGlobals.getSession().getAccountManager().isPrimaryAccount(account) && AppGlobals.getSession().getAccountManager().getAccountCount() > 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, Utils.getDialogStyle());
            builder.setTitle(getResources().getString(R.string.setting_remove_account));
            builder.setMessage(getResources().getString(R.string.cannot_remove_primary_account, account.getEmail()));
            builder.setPositiveButton(R.string.ok_button, new android.content.DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            // No dialog is shown once the activity is finishing.
            if(!isFinishing()) {
              builder.show();
            }
          }
          else{
            Utils.removeOrHideAccount(this, account.getEmail(), false, new Utils.DialogResultListener(){
              @Override
              public void onDialogResult(final int result) {
                // Handles the choice 100 ms later through a new Handler. Result 1 removes with
                // keep=true, but only if ensureOnline passes. Result 2 removes with keep=false.
                // Other results do nothing.
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    switch (result) {
                      case 1:
                        if (Utils.ensureOnline(SettingsActivity.this, R.string.setting_remove_account, R.string.offline_cannt_remove_account_confirm)) {
                          removeAccount(account, true);
                        }
                        break;
                      case 2:
                        removeAccount(account, false);
                        break;
                    }
                  }
                }, 100);

              }
            });
          }
        } else {
          // Outside collection mode, a plain confirmation is used. Positive removes with
          // keep=false; negative just cancels the dialog.
          android.content.DialogInterface.OnClickListener dialogClickListener = new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
              switch (which) {
              case android.content.DialogInterface.BUTTON_POSITIVE:
                removeAccount(account, false);
                break;

              case android.content.DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
              }
            }
          };

          AlertDialog.Builder builder = new AlertDialog.Builder(this, Utils.getDialogStyle());
          builder.setTitle(R.string.setting_remove_account);
          builder.setMessage(getString(R.string.setting_remove_account_verification, account.getEmail()));
          builder.setPositiveButton(R.string.setting_remove_button, dialogClickListener);
          builder.setNegativeButton(R.string.cancel_button, dialogClickListener); // Button 2
          builder.setCancelable(true);

          if(!isFinishing()) {
            builder.show();
          }
        }
      }
    }
  }

  /**
   * registerDevice runs before any data is cleared, and keep is passed on to clearAccountData and
   * the toast. Removing the last account sets result code 2 and closes settings. Otherwise the
   * fragment's account list is refreshed and a toast is shown.
   */
  void removeAccount(Account account, boolean keep) {
    DataModel model = AppGlobals.getSession();
    model.registerDevice(account);

    if (model.getAccountManager().getAccountCount() <= 1) {
      model.clearAccountData(account, keep);
      setResult(2, new Intent());
      closeWithAnimation();
    } else {
      model.clearAccountData(account, keep);

      if(settingsFragment != null){
        settingsFragment.refreshAccounts(true, false);
      }

      Utils.showAccountRemovedToast(this, account.getEmail(), keep);
    }
  }

  /**
   * Dismisses the re-sign-in dialog and opens the login screen for the given account.
   */
  @Override
  public void onIndexChanged(int accountId) {
    // If no account matches the id, email and provider stay null and go into the login extras as
    // null.
    String email = null;
    String provider = null;
    Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
    if (account != null) {
      email = account.getEmail();
      provider = account.getMailAuthority();
    }

    if (resignDialog != null) {
      if (resignDialog.isAdded()) {
        try {
          resignDialog.dismiss();
        } catch (java.lang.Exception e) {
          // ok if already disposed
        }
        resignDialog = null;

        // Re-authenticate account
        Intent intent = new Intent(this, LoginActivity.class);

        intent.putExtra("requestEmailAddress", email);
        intent.putExtra("requestEmailProvider", provider);

        // Request code 2 is sent both as an extra and as the activity request code.
        intent.putExtra("requestCode", 2);
        intent.putExtra("LoginActivity.LOGIN_MODE", "relogin");

        startActivityForResult(intent, 2);

        finish();
      }
    }

  }

  /**
   * Check if we need to show Signin dialog or Re-authenticate dialog
   * 
   * @param accountId
   */
  private void showAccountStatus(int accountId) {

    AccountManager accountManager = null;
    Account account = null;

    accountManager = AppGlobals.getSession().getAccountManager();
    if (accountManager != null) {
      account = accountManager.findAccountById(accountId);
    }
    // A missing account is only logged; no screen or dialog opens.
    if (account == null) {
      Utils.logException(new Exception("null account"));
    } else { // account != null
      boolean statusOk = account == null ? true : account.isStatusOk();
      // An OK status opens account details with request code 100; their results come back in
      // onActivityResult.
      if (statusOk) {
        Intent intent = new Intent(this, SettingsAccountActivity.class);
        intent.putExtra("com.garrobex.mobile.mail.ui.settings.account_id", account.getAccountId());
        startActivityForResult(intent, 100);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
      } else {
        // Status 5 shows a message through the session and closes settings. Any other non-OK
        // status opens the re-sign-in dialog.
        if(account.getStatus() == 5){
          String title = getResources().getString(R.string.action_required);
          String message = getResources().getString(R.string.account_primary_changed_need_relogin);

          AppGlobals.getSession().showUpgradeResult(title, message, false);
          finish();
          overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
        }
        else{
          // Lauch re-signin
          FragmentManager fm = getSupportFragmentManager();

          boolean inCollection = AppGlobals.getSession().getAccountManager().isInCollection();

          Account accountToReSign = account;
          // In collection mode, status 4 re-signs the primary account instead of this one. The
          // last argument is true outside collection mode, or when the session is online.
          if(inCollection && account.getStatus() == 4){
            accountToReSign = AppGlobals.getSession().getAccountManager().getPrimaryAccount();
          }

          resignDialog = Utils.newResignDialog(fm, accountToReSign, !inCollection || AppGlobals.getSession().isOnline());
          resignDialog.show(fm, "resignin");
        }
      }
    }
  }

  /**
   * The field is cleared only if dismiss returns normally. An exception skips the assignment and
   * is logged.
   */
  void clearResignDialog() {

    try {
      if (resignDialog != null) {
        resignDialog.dismiss();
      }
      resignDialog = null;
    } catch (java.lang.Exception e) {
      // must have already disposed
      Logger2.debug("+++leak exception in SettingsActivity::clearResignDialog(), reSigninDialog:" + resignDialog);
    }
  }

  @Override
  public void onDestroy() {
    clearResignDialog();
    super.onDestroy();
    // Pairs with the addListener call in onCreate.
    AppGlobals.getSession().getEventBus().removeListener(accountListener);
  }

  
  private void openMoreApps() {
    moreAppsShown = true;
    Intent intent = new Intent(this, MoreAppsActivity.class);
    intent.putExtra("MORE_APPS_STYLE", R.style.Theme_Small_Alto);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
  }

  private void finishWithRemoval(boolean isInCollection) {
    Intent intent = new Intent();
    intent.putExtra("com.garrobex.mobile.mail.ui.settings.remove_from_collection", isInCollection);
    // Result 101 carries the collection flag under the same key that onActivityResult reads from
    // the account-settings result.
    setResult(101, intent);
    closeWithAnimation();
  }

  private void openAccountChooser(boolean animate) {
    Intent intent = new Intent(this, AccountChooserActivity.class);
    intent.putExtra("show_account_picker", true);
    intent.putExtra("requestCode", 1);
    startActivityForResult(intent, 1);
    if (animate) {
      overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
    }
  }

  private void finishWithResult(Intent data) {
    // Forwards the received data intent unchanged under result code 102.
    setResult(102, data);
    closeWithAnimation();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Result from Account Settings
    if (requestCode == 100) {
      // 101 forwards the removal flag, and 102 forwards the whole data intent; both close
      // settings. 103 refreshes the account list and stays. RESULT_OK closes without setting a
      // result. Other codes are ignored.
      if (resultCode == 101) {
        Bundle extras = data.getExtras();
        boolean isInCollection = extras.getBoolean("com.garrobex.mobile.mail.ui.settings.remove_from_collection");
        finishWithRemoval(isInCollection);
      }
      else if (resultCode == 102) {
          finishWithResult(data);
      }
      else if (resultCode == 103) {
        if(settingsFragment != null){
          settingsFragment.refreshAccounts(true, false);
        }
      }
      else if (resultCode == RESULT_OK) {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
      }
    } else if (requestCode == 1) {
      // From Account Chooser
      if (data != null) {
        Bundle extras = data.getExtras();
        if (extras != null) {
          // Login opens only when the flag is present and true, using request code 2 and passing
          // the service URL and the external-login flag along.
          if (extras.containsKey("showLoginActivity")) {
            if (extras.getBoolean("showLoginActivity")) {
              Intent intent = new Intent(this, LoginActivity.class);
              intent.putExtra("requestCode", 2);
              intent.putExtra("loginServiceUrl", extras.getString("loginServiceUrl"));
              intent.putExtra("externalLogin", extras.getBoolean("externalLogin"));
              startActivityForResult(intent, 2);
              overridePendingTransition(R.anim.slide_in_from_right, R.anim.hold);
            }
          }
        }
      }
    } else if (requestCode == 2) {
        // Only RESULT_OK is handled. A "loginCancelled" key with any value counts as cancelled and
        // reopens the chooser without animation. Without the key, settings closes with RESULT_OK.
        if (resultCode == RESULT_OK) {
          boolean loginCanceled = false;
          if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
              if (extras.containsKey("loginCancelled")) {
                loginCanceled = true;
              }
            }
          }

          if (loginCanceled == false) {
            setResult(RESULT_OK, new Intent());
            finish();
            overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
          } else {
            openAccountChooser(false);
          }
        }
      }
  }

  @Override
  public void onMoreAppsSelected() {
    openMoreApps();
  }

  @Override
  public void onCleared() {
	// Closes with result code 101 and the collection flag set to false.
	finishWithRemoval(false);
  }

  @Override
  public void onAddAccount() {
    openAccountChooser(true);
  }

  @Override
  public void onOptionSelected(int accountId) {
    showAccountStatus(accountId);
  }

  @Override
  public void onAccountChanged(String accountWithNameDisabled, AccountInfo accountInfoWithNameDisabled) {
    // An empty or null email does nothing. Otherwise account settings opens in hidden-state mode
    // with request code 100.
    if (!TextUtils.isEmpty(accountWithNameDisabled)) {
      Intent intent = new Intent(this, SettingsAccountActivity.class);
      intent.putExtra("com.garrobex.mobile.mail.ui.settings.account_in_hidden_state_email", accountWithNameDisabled);
      intent.putExtra("com.garrobex.mobile.mail.ui.settings.account_in_hidden_state_rightsaction_data", accountInfoWithNameDisabled);
      startActivityForResult(intent, 100);
      overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
    }
  }

  @Override
  public void onDone() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

   // The fragment is added on top of the existing one rather than replacing it, and goes on the
   // back stack so Back pops it. The four animations cover enter, exit, pop-enter and pop-exit.
   SettingsFragment2 f = new SettingsFragment2();

   transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.hold, R.anim.hold, R.anim.slide_out_to_bottom)
            .add(R.id.settings_layout_holder, f)
            .addToBackStack("ContactsListFragment").commit();
  }
}
