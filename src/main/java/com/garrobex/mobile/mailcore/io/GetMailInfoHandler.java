/*
 * Reads a mail-info server response and applies it to one account, both in the account table and
 * on the Account object. It first picks an address and display name from the parsed send aliases,
 * preferring a primary alias with a non-empty value and otherwise the first alias. A first
 * identities entry with at least four elements then overrides both and also supplies the mail
 * authority. The results are written straight through the ContentResolver and stay readable
 * through getEmail and getDisplayName. The returned operation list is always empty.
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
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

/**
 * Command handler for getting MailInfo.
 * Updates the account row in the DB and the account object.
 */
public class GetMailInfoHandler extends BaseResponseHandler
{
    /**
     * The account whose row and in-memory fields are updated; its id selects the row to update.
     */
    Account account;

    /**
     * Start as empty strings, so the primary-alias check below can tell whether any alias has been
     * picked yet.
     */
    String email = "";
    String displayName = "";

    public GetMailInfoHandler(Account account)
    {
        super(MailProviderContract.authority);
        this.account = account;
    }

    /**
     * Reads only the first element of the array. If validateResponse rejects it, nothing is
     * written and an empty list is returned.
     */
    @Override
    public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray ar, ContentResolver contentResolver) throws ServerException
    {
        try{
            ArrayList<ContentProviderOperation> contentProviderUpdateOperation = new ArrayList<ContentProviderOperation>();

            
            JSONObject response = ar.getJSONObject(0);

            if (validateResponse(response)) {
                Logger2.debug("+++JSONHandler", "GetMailInfo Command response : " + response.toString(2));

                String sendAddresses = response.optString ("sendAddresses", "");
                
                //parse aliases
                List<Attribute> aliases = Account.parseAliases (sendAddresses);
                
                // Example: aliases [A non-primary, B primary] gives B; [A, B] with neither primary
                // gives A.
                if (aliases != null && aliases.size() > 0){
                    // trying to find a primary one, if it's absent we take the first
                    for (int i=0; i<aliases.size(); i++){
                        if (!TextUtils.isEmpty (aliases.get (i).getValue()) && aliases.get (i).isPrimary ()){
                            email = aliases.get (i).getValue();
                            displayName = aliases.get (i).getName();
                            break;
                        }
                    }
                    
                    if (TextUtils.isEmpty (email)){
                        email = aliases.get (0).getValue();
                        displayName = aliases.get (0).getName();
                    }
                }
                
                String mailAuthority = "";
                
                // getJSONArray throws when the key is absent, and that exception ends up wrapped
                // in a RuntimeException below.
                JSONArray identitiesArray = response.getJSONArray("identities");

                if (identitiesArray != null)
                {
                    if (identitiesArray.length() > 0)
                    {
                        JSONArray entry = identitiesArray.getJSONArray(0);

                        // Needs at least four elements because indexes 1, 2 and 3 hold email,
                        // display name and mail authority, which replace the alias choice.
                        if (entry != null && entry.length() > 3)
                        {
                            email = entry.getString(1);
                            displayName = entry.getString(2);
                            mailAuthority = entry.getString(3);
                        }
                    }
                }
                
                ContentValues values = new ContentValues();
                
                values.put("aliases", sendAddresses);
                values.put("email", email);
                values.put("displayname", displayName);
                values.put("mailAuthority", mailAuthority);
                // The update is applied directly, which is why the operation list returned below
                // stays empty.
                contentResolver.update(MailProviderContract.AccountColumns.contentUri, values, "_id=?", new String[] { "" + account.getAccountId() });

                account.setAliases(aliases);
                account.setEmail(email);
                account.saveDisplayName(displayName, contentResolver);
                account.setMailAuthority(mailAuthority);
                return contentProviderUpdateOperation; 
            }
        }
        catch (ServerException e){
            throw e;
        }
        catch (Exception e){
            throw new RuntimeException (e);
        }
        return new ArrayList<ContentProviderOperation>();
    }

    @Override
    public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject jsonObject, ContentResolver cr)
    {
        return new ArrayList<ContentProviderOperation>();
    }

    public String getEmail()
    {
        return email;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
