/*
 * Collects draft attachment assets from a server response into a map keyed by account, message and
 * source part, producing no provider operations. buildOperationsFromArray validates the first
 * response object, then builds a MailAttachment from each "assetList" entry using the session's
 * account id and the type given at construction. The map persists across calls and getAssets
 * returns that same instance. Failures other than ServerException are logged and rethrown as
 * RuntimeException.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.account.Account;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DraftAssetItemHandler extends BaseResponseHandler {

    private Account session;
    /**
     * Passed unchanged to every MailAttachment built from the response.
     */
    private int type;
    HashMap<String, MailAttachment> assets;

    public DraftAssetItemHandler(Account session, int type) {
        super(MailProviderContract.authority);
        this.type = type;
        this.session = session;
        assets = new HashMap<String, MailAttachment>();
    }

    /**
     * @return the assets
     */
    public HashMap<String, MailAttachment> getAssets() {
        // Returns the live map, so the caller sees later additions and its own changes affect this
        // handler.
        return assets;
    }

    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray response,
                                                                        ContentResolver cr) {
        // Never filled, so callers always receive an empty list.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        try {
            if (response != null) {
                JSONObject obj = response.getJSONObject(0);
                if (validateResponse(obj)) {
                    String key;
                    JSONArray assetList = obj.optJSONArray("assetList");
                    if (assetList != null) {
                        JSONObject assetObj;
                        ArrayList<String> contentIds = new ArrayList<String>();
                        for (int i = 0; i < assetList.length(); i++) {
                            assetObj = assetList.getJSONObject(i);
                            MailAttachment attachment = new MailAttachment(session.getAccountId(),
                                    type, assetObj);
                            // The key joins account id, message id and source part with a "|"
                            // separator. Account 12, message "345" and part "6" give "12|345|6". An
                            // asset with an equal key replaces the earlier one, and entries
                            // accumulate across calls.
                            key = "" + session.getAccountId() + "|" + attachment.getMessageId() + "|" + attachment.getSourcePart();
                            assets.put(key, attachment);
                        }
                    }
                }
            }
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            Logger2.error("AolMail - DraftAssetItemHandler", "Error pasring JSONObject, e: "
                    + e.toString());
            e.printStackTrace();
            // Assets stored before the failure stay in the map.
            throw new RuntimeException(e);
        }
        return operations;
    }
}
