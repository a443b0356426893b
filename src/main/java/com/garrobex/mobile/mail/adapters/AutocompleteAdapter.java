/*
 * Builds the suggestion list for an email recipient field and draws each suggestion as a name line
 * over an email line. runQueryOnBackgroundThread merges four sources into one MatrixCursor in a
 * fixed order: recent addresses, the app's own contacts table, device contact emails, then
 * non-empty device contact groups. A lowercase email list shared across the four passes keeps each
 * address to its first, highest-priority source, and row caps shrink as earlier passes fill. The
 * context is held weakly, and clearContext drops it, after which queries return null.
 */
package com.garrobex.mobile.mail.adapters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class AutocompleteAdapter extends CursorAdapter implements ContactColumns {
	private boolean queryPending=false;

	protected WeakReference<Context> contextRef;															//Weak ref to activity in case we reference in a thread so that we don't leak

	public AutocompleteAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);

		contextRef=new WeakReference<Context>(context);
	}

	/**
	 * Returns null once the context has been cleared or collected, which makes
	 * runQueryOnBackgroundThread return a null cursor.
	 */
	ContentResolver contentResolver() {
		Context context=liveContext();

		return context!=null? context.getContentResolver():null;
	}

	Context liveContext() {
		return contextRef!=null? contextRef.get():null;
	}

	public void clearContext() {
		contextRef=null;
	}

	public String getDisplayName(Cursor cursor) {
		String displayName=cursor.getString(1);

		if (displayName==null||displayName.equalsIgnoreCase("unname")) displayName="";

		if (displayName.length()==0) {
			displayName=getEmail(cursor);

			if (!TextUtils.isEmpty(displayName)&&displayName.indexOf("@")!=-1) displayName=displayName.substring(0, displayName.indexOf("@"));
		} else if (displayName.indexOf("@")!=-1) displayName=displayName.substring(0, displayName.indexOf("@"));

		return displayName;
	}

	public String getEmail(Cursor cursor) {
		return cursor.getString(2);
	}

	/**
	 * The full address, not the display name, is what the text field receives when a suggestion is
	 * picked.
	 */
	@Override
	public final CharSequence convertToString(Cursor cursor) {
		return getEmail(cursor);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		populateView(v, cursor);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor result=null;

		ContentResolver cr=contentResolver();

		if (constraint!=null&&cr!=null) {
			final String search=constraint==null? "":constraint.toString();									//converted CharSequence parameter

			/*--Address entries--------------------------------------------------------------*/

			final Cursor addressResults=cr.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(search)), CONTACT_PROJECTION, null, null, null);//pull addresses that match filter/constraint

			/*--Contacts entries-------------------------------------------------------------*/

			ArrayList<String> emailAddrExists=new ArrayList<String>();
			String filter=search.toUpperCase();
			int nRows=0;
			MatrixCursor combinedCursor=null;

			// Column order must stay as is: getDisplayName and getEmail read by index 1 and 2.
			String[] columns=new String[] {"_id",
					"displayName", 
					"value"
					,"contact_thumbnail"};

			combinedCursor=new MatrixCursor(columns);

			String MAX_RESULTS=""+4;

			// The prefix pattern is used on the email column and the substring pattern on the name
			// column, at most 4 rows, newest first.
			String filter0 = search.toUpperCase() + "%";
			String filter1 = "%" + search.toUpperCase() + "%";
			String whereUpdated = "SELECT addresses.date, to_name, to_email FROM addresses WHERE UPPER(email_nd) LIKE ? OR UPPER(to_name) LIKE ? ORDER BY date DESC LIMIT ?" ;
			String[] whereFields = new String[]{ filter0, filter1, MAX_RESULTS } ;
			
			Cursor addedRecords = cr.query(MailProviderContract.AddressColumns.rawQueryUri, 
					MailProviderContract.AddressColumns.projection, 
					whereUpdated, whereFields, "to_email ASC");
			// Rows from SQL are checked again in Java: the email must start with the filter, or
			// the name must start with it or pass matchesWordStart.
			if (addedRecords!=null&&addedRecords.getCount()>0) {
				if (addedRecords.moveToFirst()) {
					do {
						String recipient;
						boolean emailMatch;
						boolean nameMatch;
						String toName;

						String formattedDate=addedRecords.getString(addedRecords.getColumnIndex("date"));
						recipient=addedRecords.getString(addedRecords.getColumnIndex("to_email"));
						emailMatch=(!TextUtils.isEmpty(recipient))&&(recipient.toUpperCase().startsWith(filter));
						
						toName = addedRecords.getString(addedRecords.getColumnIndex("to_name"));
						nameMatch= (!TextUtils.isEmpty(toName)&&(toName.toUpperCase().startsWith(filter)));
						
						if(!emailMatch && !nameMatch){
							nameMatch = matchesWordStart(toName.toUpperCase(), filter);
						}
						
						if (!TextUtils.isEmpty(recipient)&&!emailAddrExists.contains(recipient.toLowerCase())) {
							if (emailMatch||nameMatch) {
								// For this source the _id column holds the date string, not a row
								// id.
								combinedCursor.addRow(new String[] { formattedDate, toName, recipient, "" });
								emailAddrExists.add(recipient.toLowerCase());
								nRows++;
							}
						}
					} while (addedRecords.moveToNext());
				}
			}
			if (addedRecords!=null) addedRecords.close();

			int maxAolDirectoryResults=10;
			// Unused recent-address slots are passed on: with 1 recent row the next limit is 10 +
			// 4 - 1 = 13.
			maxAolDirectoryResults+=4-nRows;
			filter0 = search.toUpperCase() + "%";
			filter1 = "%" + search.toUpperCase() + "%"; 
			whereUpdated = "SELECT altocontactinfo._id, displayName, value, altocontacts.lastName, altocontacts.firstName FROM altocontacts INNER JOIN altocontactinfo ON altocontacts._id=contactID WHERE UPPER(displayName_nd) LIKE ? OR UPPER(value_nd) LIKE ? OR UPPER(screenName) LIKE ? OR UPPER(lastName) LIKE ? OR UPPER(firstName) LIKE ? LIMIT ?" ;
			// Only the email column uses the prefix pattern; display name, screen name, last and
			// first names match anywhere.
			whereFields = new String[]{ filter1, filter0, filter1, filter1, filter1 , ""+maxAolDirectoryResults} ;
			
			Cursor aolContactsResults = cr.query(MailProviderContract.AltoContactColumns.rawQueryUri, 
					MailProviderContract.AltoContactColumns.projection, 
					whereUpdated, whereFields, null);
			
			if (aolContactsResults!=null&&aolContactsResults.getCount()>0) {
				if (aolContactsResults.moveToFirst()) {
					do {
						String altoPeopleId=null;
						String recipient;
						boolean emailMatch;
						boolean nameMatch;
						String toName;
						
						altoPeopleId = aolContactsResults.getString(aolContactsResults.getColumnIndex("_id"));
						recipient = aolContactsResults.getString(aolContactsResults.getColumnIndex("value"));
						emailMatch=(!TextUtils.isEmpty(recipient))&&(recipient.toUpperCase().startsWith(filter));
						toName = aolContactsResults.getString(aolContactsResults.getColumnIndex("displayName"));
						nameMatch= (!TextUtils.isEmpty(toName)&&(toName.toUpperCase().startsWith(filter)));
						
						if(!emailMatch && !nameMatch){
							// If the email and display name do not match, the last name and then
							// the first name are tried. Each step runs only while nothing has
							// matched yet.
							nameMatch = !TextUtils.isEmpty(toName) && matchesWordStart(toName.toUpperCase(), filter);
						}
						
						if (!emailMatch && !nameMatch) {
							String lastNameWord1 = aolContactsResults.getString(aolContactsResults.getColumnIndex("lastName"));
							nameMatch= (!TextUtils.isEmpty(lastNameWord1) && matchesWordStart(lastNameWord1.toUpperCase(), filter));
						}
						
						if (!emailMatch && !nameMatch) {
							String  firstWord2 = aolContactsResults.getString(aolContactsResults.getColumnIndex("firstName"));
							nameMatch= (!TextUtils.isEmpty(firstWord2) && matchesWordStart(firstWord2.toUpperCase(), filter));
						}
						
						if (!TextUtils.isEmpty(recipient)&&!emailAddrExists.contains(recipient.toLowerCase())) {
							if (emailMatch||nameMatch) {
								combinedCursor.addRow(new String[] { altoPeopleId, toName, recipient, "" });
								emailAddrExists.add(recipient.toLowerCase());
								nRows++;
							}
						}
					} while (aolContactsResults.moveToNext());
				}
			}
			if (aolContactsResults!=null) aolContactsResults.close();
			int maxContactsResults = 20; 
			// Device emails and groups share what is left of 20 rows: after 13 earlier rows, at
			// most 7 more are added.
			maxContactsResults -=  nRows;
			if (addressResults!=null&&addressResults.getCount()>0) {
				if (addressResults.moveToFirst()) {
					
					final int indice_id=addressResults.getColumnIndex("contact_id");
					final int indice_name=addressResults.getColumnIndex("display_name");
					final int indice_email=addressResults.getColumnIndex("data1");

					do {
						String contactId=addressResults.getString(indice_id);
						String displayName=addressResults.getString(indice_name);
						String email=addressResults.getString(indice_email);
						String photoUri="";

						int indice_photoUri=addressResults.getColumnIndex("photo_thumb_uri");

						// If the thumbnail column is absent, the failed read leaves photoUri as
						// "".
						try {
							photoUri=addressResults.getString(indice_photoUri);
						} catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						}

						// Each accepted device email uses up one of the shared slots, so later
						// groups may get none.
						if (!TextUtils.isEmpty(email)&&!emailAddrExists.contains(email.toLowerCase())&&maxContactsResults>0) {
							combinedCursor.addRow(new String[] { contactId, displayName, email, photoUri });

							emailAddrExists.add(email.toLowerCase());

							maxContactsResults--;
							nRows++;
						}
					} while (addressResults.moveToNext());
				}
			}
			if (addressResults!=null) addressResults.close();
			

			/*--Group entries----------------------------------------------------------------*/

			String[] groupProjection=new String[] {
					ContactsContract.Groups._ID,
					ContactsContract.Groups.TITLE,
					ContactsContract.Groups.ACCOUNT_NAME,
					ContactsContract.Groups.SUMMARY_COUNT
			};

			// Keeps only groups that are not deleted and have at least one member.
			String groupWhere=ContactsContract.Groups.DELETED+" = 0"+" AND "+ContactsContract.Groups.SUMMARY_COUNT+">0";

			final Cursor groupResults=cr.query(ContactsContract.Groups.CONTENT_SUMMARY_URI, groupProjection, groupWhere, null, null);//get non-empty contact groups

			Context c=liveContext();
			String groupName=c!=null? c.getString(R.string.group):"";

			if (groupResults!=null) {
				while (groupResults.moveToNext()) {
					final String contactId=groupResults.getString(0);
					final String displayName=groupResults.getString(1);
					// A group row stores a synthetic "value": title, localized group word and
					// account name in parentheses. This is also the key used for duplicates.
					String email=displayName+" ("+groupName+"  "+groupResults.getString(2)+")";

					if (!TextUtils.isEmpty(displayName)&&matchesWordStart(displayName.toUpperCase(), filter)&&!emailAddrExists.contains(email.toLowerCase())&&maxContactsResults>0) {
						combinedCursor.addRow(new String[] { contactId, displayName, email, null });

						emailAddrExists.add(email.toLowerCase());

						maxContactsResults--;
						nRows++;
					}
				}

				groupResults.close();
			}

			// The context must be a FragmentActivity here, or the cast throws.
			if (c!=null) ((FragmentActivity)c).startManagingCursor(combinedCursor);

			result=combinedCursor;

			queryPending=false;
		}

		return result;
	}

	/*
	 * Matches when any space- or comma-separated word starts with the filter, or the text contains it
	 */
	private boolean matchesWordStart(String word, String filter) {
		// Splits on spaces, then on commas, and returns true if any piece starts with the filter.
		// Otherwise it falls back to a substring test. For "SMITH, JOHN" with "JO" the space split
		// hits "JOHN"; with "MI" no piece starts with it, but "MI" appears in the text, so it
		// still matches.
		boolean isMatch=true;
		
		if (word.contains(" ")) {
			String[] words=word.split(" ");

			if (words.length>1) {
				for (String w:words) 
					if (w.startsWith(filter)) return isMatch;
			}
		}

		if (word.contains(",")) {
			String[] words=word.split(",");

			if (words.length>1) {
				for (String w:words) 
					if (w.startsWith(filter)) return isMatch;
			}
		}

		isMatch=word.contains(filter);

		return isMatch;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater=LayoutInflater.from(context);
		final View view=inflater.inflate(R.layout.autocomplete_dropdown_item, parent, false);

		populateView(view, cursor);

		return view;
	}

	/**
	 * Reuses the holder stored in the view's tag, or creates and stores one, so each view looks up
	 * its TextViews once.
	 */
	private void populateView(View view, Cursor cursor) {
		AutocompleteViewHolder holder;//holder pattern

		if (view.getTag()!=null) holder=(AutocompleteViewHolder)view.getTag();
		else {
			holder=new AutocompleteViewHolder(view);
			view.setTag(holder);
		}

		String email=getEmail(cursor);

		String toName=getDisplayName(cursor);

		holder.nameView.setVisibility(View.VISIBLE);
		// With no name to show, the email takes the name line and the email line is hidden, so the
		// address is not shown twice.
		if (!TextUtils.isEmpty(toName)) {
			holder.emailView.setText(email);
			holder.nameView.setText(toName);
			holder.emailView.setVisibility(View.VISIBLE);
		} else {
			holder.nameView.setText(email);
			holder.emailView.setVisibility(View.GONE);
		}
	}

	private class AutocompleteViewHolder {
		public TextView nameView;

		public TextView emailView;

		public AutocompleteViewHolder(View v) {
			nameView=(TextView)v.findViewById(R.id.contact_name);
			emailView=(TextView)v.findViewById(R.id.contact_email);
		}
	}
}
