/*
 * Starts a sync for an account through the session and interprets the JSON reply of a rights
 * command. authenticate only delegates to the session's requestSync. LoginResultHandler is built
 * with an account name, a mode, optional client config, a refresh flag and an account id.
 * handleResponseAsync runs handleResponse on a new thread. That method checks the reply's
 * isSuccess flag and, for a RightsActionCommand, either signals a switch on another device or
 * stores the collection id, saves the rights for the mode and schedules pending accounts; in mode
 * 3 it also creates the account from the client config.
 */
package com.garrobex.mobile.mail.ui.signin;

import android.text.TextUtils;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.ActionCallback;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SignInHelper {
  public static boolean authenticate(Account account, String userName, ActionCallback callback, boolean autodiscover) {
    return AppGlobals.getSession().requestSync(account, userName, callback, autodiscover);
  }

  public static class LoginResultHandler {
    String accountName = "";
    int mode = 1;
    AccountManager accountManager;
    ClientConfig accountDetails;
    boolean forceRefresh = false;
    int accountId;

    public LoginResultHandler(String accountName, int mode, ClientConfig accountDetails, boolean forceRefresh,
        int accountId) {
      this.accountName = accountName;
      this.mode = mode;
      // Captured once at construction, so later calls use the manager the session returned when
      // the handler was built.
      this.accountManager = AppGlobals.getSession().getAccountManager();
      this.accountDetails = accountDetails;
      this.forceRefresh = forceRefresh;
      this.accountId = accountId;
    }

    public void handleResponseAsync(final BaseCommand c, final boolean success, final int protocolStatus,
        final String userMessage, final String serverMessage) {

      // The thread discards the boolean from handleResponse, so callers of this path get no result
      // back.
      new Thread(new Runnable() {
        @Override
        public void run() {
          handleResponse(c, success, protocolStatus, userMessage, serverMessage);
        }
      }).start();
    }

    boolean handleResponse(BaseCommand c, boolean success, final int protocolStatus, final String userMessage,
        final String serverMessage) {
      boolean successJson = false;
      try {
        if (success) {
          // Parse the JSON response from the command
          String jsonStr = c.getErrorMessage();
          JSONArray json = new JSONArray(jsonStr);
          if (json != null) {
            successJson = json.optJSONObject(0).getBoolean("isSuccess");
            if (successJson && c instanceof RightsActionCommand) {
              Account account = AppGlobals.getSession().getAccountManager().getAccountById(accountId);

              if (account == null) {
                return false;
              }

              // True only for mode 3 on the primary account. This case skips the collection
              // mismatch check, the success recalculation and the client config save.
              boolean primaryPendingDisabled =
                  mode == 3 && account.isPrimary();

              String activeCollectionId = AppGlobals.getSession().getAccountManager().getCollectionId();
              String accountCollectionId = ((RightsActionCommand) c).getAccountCollectionId();

              // Example: with active collection A and command collection B outside that case,
              // onSwitchedOnOtherDevice(false) runs and nothing is saved. An empty active id never
              // counts as a mismatch.
              if (accountManager.needsCollectionRefresh((RightsActionCommand) c)
                  || (!primaryPendingDisabled && !TextUtils.isEmpty(activeCollectionId) && !activeCollectionId
                      .equals(accountCollectionId))) {

                AppGlobals.getSession().onSwitchedOnOtherDevice(false);
              } else {
                AppGlobals.getSession().getAccountManager().setCollectionId(accountCollectionId);

                HashMap<String, AccountInfo> rightsMap = ((RightsActionCommand) c).getRightsMap();
                // Copy the map
                HashMap<String, AccountInfo> rightsMapCopy = new HashMap<String, AccountInfo>();
                if (rightsMap != null) {
                  rightsMapCopy.putAll(rightsMap);
                }

                if (primaryPendingDisabled) {
                  // Here successJson keeps the parsed isSuccess value, so the primary account in
                  // mode 3 reports success after its settings are applied.
                  AppGlobals.getSession().applyAccountSettings(rightsMap, false, null, false);
                } else {
                  // Success now needs a non-empty rights map or, in modes 1 and 2 only, a
                  // non-empty collection id. Mode 3 with an empty map therefore fails.
                  successJson =
                      ((rightsMap != null && !rightsMap.isEmpty()) || (!TextUtils.isEmpty(accountCollectionId) && (mode == 1 || mode == 2)));
                  if (successJson) {
                    // Save accountInfo
                    switch (mode) {
                      case 1:
                      case 2:
                        // clear all accounts
                        AppGlobals.getSession().clearAccounts();
                        // Modes 1 and 2 clear the session's accounts first and rebuild from the
                        // map. If that fails, it is handled like a switch on another device.
                        successJson = accountManager.enterCollectionMode(accountName, rightsMap);
                        if (!successJson) {
                          AppGlobals.getSession().onSwitchedOnOtherDevice(false);
                        }
                        break;
                      case 3:
                        successJson = accountManager.updateAccountFromMap(accountId, rightsMap);
                        break;
                    }
                    if (successJson) {
                      // Collect the accounts whose rights are pending
                      ArrayList<String> accPending = new ArrayList<String>();
                      for (Map.Entry<String, AccountInfo> entry : rightsMapCopy.entrySet()) {
                        AccountInfo accInfo = entry.getValue();
                        String name = entry.getKey();
                        // Status 2 marks a pending entry. The names go into one
                        // scheduleBatchAction call, which is skipped when none are pending.
                        if (accInfo.status == 2) {
                          accPending.add(name);
                        }
                      }
                      if (accPending.size() > 0) {
                        Utils.scheduleBatchAction(accPending);
                      }
                    }

                  }
                }

                // Save the account details to the client config
                if (successJson && mode == 3
                    && accountDetails != null && !primaryPendingDisabled) {
                  // Copies the stored account's token, email, display name and preference name
                  // into the client config, then creates the account with the refresh flag.
                  Account acct = accountManager.getAccountById(accountId);
                  accountDetails.setToken(acct.getAccessToken());
                  accountDetails.setEmail(acct.getEmail());
                  accountDetails.setDisplayName(acct.getDisplayName());
                  accountDetails.setUser(acct.getPrefsName());
                  AppGlobals.getSession().createAccount(accountDetails, forceRefresh);
                }
              }
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return successJson;
    }
  }
}
