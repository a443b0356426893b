/*
 * Reads or saves account settings with one JSON-RPC request, chosen by the mode string.
 * "getFromHost" builds a GetSettings request. "saveToHost" builds a HiddenSettings request from
 * keyValueMap, and only when that map is non-empty. Any other mode stores no request, yet execute
 * still posts under the HiddenSettings action. execute gives the mode to AccountSettingsHandler
 * and keeps the handler's hidden-events list as settings, in every mode.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.AccountSettingsHandler;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

/**
 * Represents API of AOL Mail Preferences
 */
public class PreferencesCommand extends BaseCommand
{
  /**
   * The default is always overwritten by the constructor's operation argument.
   */
  String mode = "getFromHost";
  private List<String> settings=null;
  public PreferencesCommand(CommandListener listener, Account myAccount, String operation, HashMap<String, String> keyValueMap)
  {
        super(AppConfig.getInstance().getRpcUrl(), 23);
        Logger2.debug(TAG, "Requesting preferences");
        mode = operation;
        params = new Bundle();
        this.listener = listener;
        this.account = myAccount;
        json = new JSONObject();
        // This local object shadows the Bundle field of the same name, so this.params below means
        // the Bundle; the json field is set up above but gets no request content.
        JSONObject params = new JSONObject();
        try
        {
          if ("getFromHost".equals(mode))
          {
            params.put("action", "GetSettings");
            params.put("scope",AppConfig.getInstance().getScope());
            // collectionId is sent only when both the auth token and the secret are non-empty.
            if (!TextUtils.isEmpty(account.getAuthToken())
                && !TextUtils.isEmpty(account.getSecret())) {
              params.put("collectionId", account.getSecret());
            }
            addTagParam(this.account, params);
            this.params.putString("requests", "[" + params.toString() + "]");
            Logger2.debug("+++" + TAG, "requests:[" + params.toString() + "]");

          }
          else if ("saveToHost".equals(mode))
          {
            // A null or empty map stores no "requests" entry, so the later post carries no
            // request.
            if(keyValueMap!=null&&keyValueMap.size()>0){
              // A null value leaves SignaturePhone out, but an empty string is still sent.
              String clientProps=keyValueMap.get("SignaturePhone");

              params.put("action", "HiddenSettings");
              params.put("SignatureEnabled", "1");
              if (!TextUtils.isEmpty(account.getAuthToken())
                  && !TextUtils.isEmpty(account.getSecret())) {
                params.put("collectionId", account.getSecret());
              }
              params.put("scope",AppConfig.getInstance().getScope());
              // The display name is always sent; AccountDescription and AccountColor are added
              // only when the auth token is non-empty.
              params.put("FromDisplayName", this.account.getDisplayName());
              if (!TextUtils.isEmpty(account.getAuthToken())) {
                params.put("AccountDescription", this.account.getDescription());
              }
              if (!TextUtils.isEmpty(account.getAuthToken())) {
                params.put("AccountColor", this.account.getColor());
              }
              if(null!=clientProps)
              {
                params.put("SignaturePhone", clientProps);
              }
              params.put("CurrentPromptPhone", "1");

              // The local key KEY_SIGNATURE_LINES maps to the server field ListSpacingTypePhone
              // and is skipped when null or empty.
              String listSpacing = keyValueMap.get("KEY_SIGNATURE_LINES");
              if(!TextUtils.isEmpty(listSpacing))
                params.put("ListSpacingTypePhone", listSpacing);

              String autoOpenFirstMessage = keyValueMap.get("AutoOpenFirstMessageTablet");
              // Only "true" or "false", in any case, is accepted and sent as a boolean: "TRUE"
              // becomes true, and "yes" is dropped.
              if(!TextUtils.isEmpty(autoOpenFirstMessage) && (autoOpenFirstMessage.equalsIgnoreCase("true") || autoOpenFirstMessage.equalsIgnoreCase("false")))
                  params.put("AutoOpenFirstMessageTablet", Boolean.valueOf(autoOpenFirstMessage));
              
              String gotoNextOnDelete = keyValueMap.get("GotoNextOnDelete");
              // Same rule as above: any other text leaves GotoNextOnDelete out of the request.
              if(!TextUtils.isEmpty(gotoNextOnDelete) && (gotoNextOnDelete.equalsIgnoreCase("true") || gotoNextOnDelete.equalsIgnoreCase("false")))
                  params.put("GotoNextOnDelete", Boolean.valueOf(gotoNextOnDelete));

              
              String HiddenEvents=keyValueMap.get("HiddenEvents");
              // Sent whenever it is present, even as an empty string.
              if(null!=HiddenEvents)
                  params.put("HiddenEvents", HiddenEvents);

              // The tag is added last, after all settings fields, so it is part of the serialised
              // request.
              addTagParam(this.account, params);

              this.params.putString("requests", "[" + params.toString() + "]");
              Logger2.debug("+++" + TAG, "requests:[" + params.toString() + "]");
            }
          }
        }
        catch (Exception e)
        {
          // Any exception while building leaves the request out, and the command is still
          // returned.
          e.printStackTrace();
        }
  }

  @Override
  public void execute(Context context) throws IOException, JSONException
  {
	  // The URL action and the analytics label follow the same rule: anything other than
	  // "getFromHost" counts as HiddenSettings.
	  String action = "GetSettings";
	  if ("getFromHost".equals(mode))
	  {
		  action = "GetSettings";
	  }
	  else
	  {
		  action = "HiddenSettings";
	  }
	  startAnalytics("getFromHost".equals(mode) ? "GetSettings" : "HiddenSettings");
	
	  // The handler gets the mode as well, so it can tell a read response from a save response.
	  AccountSettingsHandler handler = new AccountSettingsHandler(account, mode);
	  PostTransaction transaction = new PostTransaction(account, context, handler, buildUrl(action), getParams(), account.getHeaders());
	  String id = transaction.post();
	  setErrorMessage(id);
	  stopAnalytics();
	  setActive(true);
	  // Read after post in both modes; in save mode it holds whatever the handler returns for that
	  // response.
	  settings = handler.getHiddenEvents();
	  Logger2.debug(TAG, ("getFromHost".equals(mode) ? "PREFERENCES received for account:" : "PREFERENCES saved for account:") + account.getEmail());
	 
	  ResponseStatus s = handler.getStatus();
      handleResponse(s);
      reportAnalytics(transaction, s);
  }

  @Override
  public String getName()
  {
    return "Prefrences";
  }

  public List<String> getSettings()
  {
    return settings;
  }
}
