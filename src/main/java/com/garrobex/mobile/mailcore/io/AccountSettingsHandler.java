/*
 * Applies an account-settings reply from the host to the local account row and to the in-memory
 * Account, and keeps any hidden-event list for callers to read once parsing is done.
 * buildOperationsFromArray reads only the first element of the reply and validates it. When action
 * is "getFromHost", it takes the "settings" object, writes hashed_sn, displayname and
 * is_newold_account straight to the account row through the ContentResolver, and copies the same
 * values onto the Account. No operation is ever added, so every normal return is an empty list.
 * ServerException passes through unchanged, and any other exception is wrapped in a
 * RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class AccountSettingsHandler extends BaseResponseHandler {
    private Account account;
    /**
     * Stays null until a "getFromHost" parse finds a HiddenEvents entry; each such parse replaces
     * it with a new list.
     */
    private List<String> hiddenEvents;
    /**
     * Overwritten by the constructor. Only the value "getFromHost" leads to any settings being
     * applied.
     */
    private String action = "getFromHost";

    public AccountSettingsHandler(Account account, String action) {
        super(MailProviderContract.authority);
        this.account = account;
        this.action = action;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray resp, ContentResolver cr) throws ServerException {
        ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();

        try {
            if (resp != null) {
                // optJSONObject yields null when element 0 is missing or is not an object, and
                // that value goes to validateResponse as it is.
                JSONObject jresp = resp.optJSONObject(0);
                boolean status = validateResponse(jresp);
                if (!status) {
                    Logger2.error("PreferenceHandler", "parse(), Failed to fetch settings from the host for account " + account.getEmail());
                    // A rejected reply changes nothing locally and returns the empty list.
                    return list;
                }
                if ("getFromHost".equals(action)) {
                    JSONObject settings = jresp.getJSONObject("settings");

                    if (null == settings)
                        return list;

                    if (settings.optBoolean("WSSConnectError")) {
                        throw new ServiceException("WSSConnectError");
                    }

                    // With a null fallback, a missing key gives null, and null is then put into
                    // the ContentValues, so the update clears hashed_sn or displayname.
                    String fromDisplayName = settings.optString("FromDisplayName", null);
                    String description = settings.optString("AccountDescription", null);
                    String color = settings.optString("AccountColor", null);
                    String guidHash = settings.optString("GuidHash", null);
                    String viewNewOld = settings.optString("ViewNewOld", "false");
                    // The comparison ignores case, so "TRUE" gives 1, while "yes" or a missing key
                    // (fallback "false") give 0.
                    int isNewOldEnabled = viewNewOld.equalsIgnoreCase("true") ? 1 : 0;

                    if (account != null) {
                        ContentValues cv = new ContentValues();
                        cv.put("hashed_sn", guidHash);
                        cv.put("displayname", fromDisplayName);
                        // Description and color go only to the in-memory Account, never into the
                        // row update. They are applied only when the account has a non-empty auth
                        // token and the value itself is non-empty.
                        if (!TextUtils.isEmpty(account.getAuthToken())) {
                            if (!TextUtils.isEmpty(description))
                                account.setDescription(description);
                            if (!TextUtils.isEmpty(color))
                                account.setColor(color);
                        }
                        cv.put("is_newold_account", Integer.valueOf(isNewOldEnabled));
                        // The update runs here, directly, rather than being returned as an
                        // operation. It selects the row by the account id as text.
                        cr.update(MailProviderContract.AccountColumns.contentUri, cv,
                                "_id=?",
                                new String[]{account.getAccountId() + ""});

                        // The in-memory Account is brought in line with the values just written to
                        // the row.
                        account.saveDisplayName(fromDisplayName, cr);
                        account.setHashedSn(guidHash);
                        account.setNewOldAccount(isNewOldEnabled == 1);
                    }

                    String hiddenEventsList = settings.optString("HiddenEvents", null);
                    if (hiddenEventsList != null) {
                        hiddenEvents = new ArrayList<>();
                        // HiddenEvents holds JSON array text that is parsed a second time, so
                        // "[\"a\",\"b\"]" gives the list [a, b]. Malformed text throws a
                        // JSONException, which ends up wrapped in a RuntimeException.
                        JSONArray jsonHiddenList = new JSONArray(hiddenEventsList);

                        for (int i = 0; i < jsonHiddenList.length(); i++) {
                            String tg = jsonHiddenList.getString(i);
                            hiddenEvents.add(tg);
                        }
                    }
                } else if (!status) {
                    Logger2.error("PreferenceHandler", "parse(), Failed to fetch settings from the host for account " + account.getEmail());
                }
            }
        }
        catch (ServerException e) {
            throw e;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return list;
    }

    /**
     * Returns the field itself, which is null if no parse has set it.
     */
    public List<String> getHiddenEvents() {
        return hiddenEvents;
    }
}
