/*
 * Replaces an account's stored contacts with the list from a contacts response. applyResponse
 * parses the raw string, has the base class turn it into operations, applies them in one batch and
 * only then records the status. buildOperationsFromArray first queues deletes of the account's
 * contact info, contact and address book rows, then queues inserts for distribution lists and for
 * contacts, dropping repeated emails. Contact detail rows point at their contact row through batch
 * back-references, so the operations must be applied as one list in the order built.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.Contact;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AddressBookColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AltoContactColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AltoContactInfoColumns;

public class ContactsSyncHandler extends BaseResponseHandler{
	protected Account account;
	
	public ContactsSyncHandler(Account account){
		super(MailProviderContract.authority);
		this.account = account;
	}


	/**
	 * Checked exceptions from parsing, applying the batch and updating the status are printed and
	 * not rethrown.
	 */
	@Override
	public void applyResponse(String response, ContentResolver resolver){
		try {
			JSONObject result = new JSONObject(response);
			ArrayList<ContentProviderOperation> operations = handleJsonObject(result, resolver);
			// Status is updated only after the batch is applied, so it is not recorded if
			// applyBatch fails.
			try {
				resolver.applyBatch(MailProviderContract.authority, operations);
				updateStatus(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}  		
	
	
	@Override
	public ArrayList<ContentProviderOperation>  buildOperationsFromArray(JSONArray data, ContentResolver resolver){
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if(data!=null){
			try {
				JSONObject response = data.getJSONObject(0);
				boolean success = response.optBoolean("isSuccess");
				int statusCode = response.optInt("statusCode");
				// Only a response with isSuccess true and statusCode 200 changes anything;
				// otherwise the empty list leaves existing rows in place.
				if(success && statusCode == 200){

					// Detail rows are deleted first, then contact rows, then address book rows,
					// all limited to this account, so the inserts below rebuild the account's data
					// from scratch.
					ContentProviderOperation.Builder cBuilder = ContentProviderOperation.newDelete(AltoContactInfoColumns.contentUri);
					cBuilder.withSelection("aid=?", new String[]{""+account.getAccountId()});
					operations.add(cBuilder.build());
					cBuilder = ContentProviderOperation.newDelete(AltoContactColumns.contentUri);
					cBuilder.withSelection("aid=?", new String[]{""+account.getAccountId()});
					operations.add(cBuilder.build());
					cBuilder = ContentProviderOperation.newDelete(AddressBookColumns.contentUri);
					cBuilder.withSelection("aid=?", new String[]{""+account.getAccountId()});
					operations.add(cBuilder.build());					
					
					ArrayList<String> addedContacts = new ArrayList<String>();
					JSONArray contactList = response.getJSONArray("data");
					for(int i=0; i<contactList.length(); i++){
						Contact contact = new Contact(contactList.getJSONObject(i));
						String name = contact.getDisplayName();
						String email = contact.getEmail();
						// Entries lacking a display name or email are stored only when they are
						// distribution lists; any others are dropped.
						if(TextUtils.isEmpty(name) || TextUtils.isEmpty(email))
						{
							//this is a distro list (hopefully)
							if(contact.isDistributionList())
							{
								addDistroListOperation(operations, contact);
							}
							
						}
						else if(!addedContacts.contains(email.toLowerCase())){
							addContactOperations(resolver, operations, contact);
							addedContacts.add(email.toLowerCase());
						}
					}					
				}
			} catch (Exception e) {
				// Any failure, including a missing data array, becomes a RuntimeException and no
				// operations are returned.
				throw new RuntimeException(e);
			}
		}
		return operations;		
	}
	
	/**
	 * Writes one address book row with the list's server id, name, entry, count and type for this
	 * account.
	 */
	public void addDistroListOperation(ArrayList<ContentProviderOperation> operations, Contact contact)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MailProviderContract.AddressBookColumns.contentUri);
		builder.withValue("serverid", contact.getId());
		builder.withValue("name", contact.getDistrolistName());
		builder.withValue("entry", contact.getDistrolistEntry());
		builder.withValue("count", contact.getDistrolistCount());
		builder.withValue("distrolisttype", contact.getDistrolistType());		
		builder.withValue("aid", account.getAccountId());
		operations.add(builder.build());		
	}
	
	/**
	 * Queues the contact row followed by one info row per email, phone and chat value.
	 */
	public void addContactOperations(ContentResolver resolver, ArrayList<ContentProviderOperation> operations, Contact contact)
	{
		// Index the contact insert is about to take in the list; later rows use it as a
		// back-reference so contactID gets the new contact's row id when the batch runs. Nothing
		// may be added to operations between here and the add below.
		int contactId = operations.size();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(AltoContactColumns.contentUri);
		builder.withValue("id", contact.getId());
		builder.withValue("lastName", contact.getLastName());
		builder.withValue("firstName", contact.getFirstName());
		builder.withValue("displayName", contact.getDisplayName());
		String displayNameNoDomains = contact.getDisplayName();
		if(displayNameNoDomains!=null && displayNameNoDomains.indexOf('@')>0)
		{
			//this is an email with a domain on it.
			displayNameNoDomains=displayNameNoDomains.substring(0,displayNameNoDomains.indexOf('@'));
		}
		builder.withValue("displayName_nd", displayNameNoDomains);

		builder.withValue("screenName", contact.getScreenName());
		builder.withValue("primaryEmail", contact.getEmail());
		builder.withValue("aid", account.getAccountId());
		operations.add(builder.build());			
		
		// Each type list is skipped when null.
		if(contact.getEmailTypes()!=null){
			for(String type : contact.getEmailTypes()){
				for(String email : contact.getEmails(type)){
					builder = ContentProviderOperation.newInsert(AltoContactInfoColumns.contentUri);
					builder.withValueBackReference("contactID", contactId);
					builder.withValue("type", "email");
					builder.withValue("value", email);
					builder.withValue("subType", type);
					// A value is primary when it equals the contact's primary email; phones and
					// chats below use the same test against their own primary value.
					builder.withValue("isPrimary", email.equals(contact.getEmail())?1:0);
					String email_nd = email;
					// Same '@' trimming as displayName_nd.
					if(email_nd!=null && email_nd.indexOf('@')>0)
					{
						email_nd=email_nd.substring(0,email_nd.indexOf('@'));
					}
					builder.withValue("value_nd", email_nd);					
					
					builder.withValue("aid", account.getAccountId());
					operations.add(builder.build());							
				}
			}
		}
		
		if(contact.getPhoneTypes()!=null){
			for(String type : contact.getPhoneTypes()){
				for(String phone : contact.getPhones(type)){
					builder = ContentProviderOperation.newInsert(AltoContactInfoColumns.contentUri);
					builder.withValueBackReference("contactID", contactId);
					builder.withValue("type", "phone");
					builder.withValue("value", phone);
					builder.withValue("subType", type);
					builder.withValue("isPrimary", phone.equals(contact.getPhone())?1:0);
					builder.withValue("aid", account.getAccountId());
					operations.add(builder.build());							
				}		
			}
		}		

		if(contact.getImTypes()!=null){
			for(String type : contact.getImTypes()){
				for(String im : contact.getIms(type)){
					builder = ContentProviderOperation.newInsert(AltoContactInfoColumns.contentUri);
					builder.withValueBackReference("contactID", contactId);
					builder.withValue("type", "chat");
					builder.withValue("value", im);
					builder.withValue("subType", type);
					builder.withValue("isPrimary", im.equals(contact.getIm())?1:0);
					builder.withValue("aid", account.getAccountId());					
					operations.add(builder.build());							
				}		
			}
		}		
	}
	
}
