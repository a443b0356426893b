/*
 * Shows contacts in a list with fast-scroll sections and letter separator rows. An AlphabetIndexer
 * over the display name column serves the SectionIndexer methods. A per-position int array caches
 * whether each row starts a new letter group. Both are rebuilt whenever a new cursor is set
 * through the constructor or swapCursor, so cached flags never outlive their cursor.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;

public class ContactsAdapter extends CursorAdapter implements SectionIndexer, ContactColumns {
	private final CharArrayBuffer charBuffer=new CharArrayBuffer(128);

	AlphabetIndexer sectionIndexer;
	private int[] separatorFlags;

	public ContactsAdapter(Context context, Cursor cursor, int flags) {
		super(context, cursor, flags);

		if (cursor!=null) {
			// The alphabet begins with a space, so section 0 holds names that sort before "A".
			sectionIndexer=new AlphabetIndexer(cursor, cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			sectionIndexer.setCursor(cursor);
		}

		// One slot per row: 0 not yet computed, 1 separator, 2 none.
		separatorFlags=cursor==null? null:new int[cursor.getCount()];
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		final ContactViewHolder holder=(ContactViewHolder)v.getTag();

		if (holder==null||cursor==null) return;

		final int position=cursor.getPosition();
		final String name=getDisplayName(cursor);

		holder.sectionLabel=name;
		String separatorIndex=null;

		// Rows whose name starts with a digit never get a separator, except at position 0. Empty
		// names never get one.
		if (needsSeparator(position, cursor, holder)&&!TextUtils.isEmpty(name)&&(!TextUtils.isDigitsOnly(name.substring(0, 1))||position==0)) {

			// The first row is labelled "#" unless its name starts with a letter.
			if (position==0&&holder.sectionLabel!=null&&!Character.isLetter(holder.sectionLabel.charAt(0))) {
				separatorIndex="#";
			} else {
				separatorIndex=name.substring(0, 1).toUpperCase(AppGlobals.getLocale());
			}
			
			holder.separatorView.setText(separatorIndex);
			holder.separatorView.setVisibility(View.VISIBLE);
			holder.separatorLayout.setVisibility(View.VISIBLE);
		} else {
			holder.separatorView.setVisibility(View.GONE);
			holder.separatorLayout.setVisibility(View.GONE);
		}

		holder.nameView.setText(name);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater=LayoutInflater.from(context);
		final View view=inflater.inflate(R.layout.contacts_list_item, null);
		view.setTag(new ContactViewHolder(view));
		BackgroundDrawables.setBackgroundRes(view.findViewById(R.id.textview_layout), R.color.mail_purple_color, true);

		return view;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return sectionIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return sectionIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return sectionIndexer!=null? sectionIndexer.getSections():null;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor!=null) {
			sectionIndexer=new AlphabetIndexer(newCursor, newCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		separatorFlags=newCursor==null? null:new int[newCursor.getCount()];

		return super.swapCursor(newCursor);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------

	static class ContactViewHolder {
		public TextView nameView;

		public TextView separatorView;
		public LinearLayout separatorLayout;

		public String sectionLabel;

		public ContactViewHolder(View v) {
			nameView=(TextView)v.findViewById(R.id.contact_name);
			separatorView=(TextView)v.findViewById(R.id.separator);
			separatorLayout=(LinearLayout)v.findViewById(R.id.seperator_layout);
		}
	}

	public String getDisplayName(Cursor cursor) {
		String displayName=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

		// A null, empty or "unname" name falls back to the email's part before "@". If "@" is
		// absent or comes first, the whole email is used.
		if (TextUtils.isEmpty(displayName)||displayName.equalsIgnoreCase("unname")) displayName="";

		if (displayName.length()==0) {
			String email=getEmail(cursor);

			if (!TextUtils.isEmpty(email)) {
				if (email.indexOf("@")>0) displayName=email.substring(0, email.indexOf("@"));
				else displayName=email;
			}
		}

		return displayName;
	}

	public String getEmail(Cursor cursor) {
		// Gives "" when the cursor has no email data column.
		return cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)<0? "":cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	}

	/*
	 * A separator is needed when the previous item's first letter differs; the result is cached per position
	 */
	private boolean needsSeparator(int position, Cursor cursor, ContactViewHolder holder) {
		boolean needsSeparator=false;

		// Computes once per position, then answers from the cache on later binds of the same row.
		switch (separatorFlags[position]) {
		case 0://lazy eval
			if (position==0) {
				needsSeparator=true;
			} else {
				// Reads the previous row's name by moving the shared cursor back one row.
				cursor.moveToPosition(position-1);

				String aSectionLabel=getDisplayName(cursor);

				if (!TextUtils.isEmpty(aSectionLabel)&&!TextUtils.isEmpty(holder.sectionLabel)) {
					aSectionLabel=aSectionLabel.substring(0, 1).toUpperCase(AppGlobals.getLocale());

					String hSectionLabel=holder.sectionLabel.toUpperCase(AppGlobals.getLocale()).substring(0, 1);

					// Both first characters must lie between '0' and 'Z' after uppercasing and
					// must differ. "Anna" then "Bob" gives 'A' against 'B', so a separator
					// appears; "anna" then "Alex" gives none.
					if (hSectionLabel.charAt(0)>='0'&&hSectionLabel.charAt(0)<='Z') {
						if (aSectionLabel.charAt(0)!=hSectionLabel.charAt(0)&&(aSectionLabel.charAt(0)>='0'&&aSectionLabel.charAt(0)<='Z')) {
							needsSeparator=true;

							Logger2.debug("AolMail - ContactsListAdapter", "seperator - needSeparator "+needsSeparator);
						}
					}
				}

				// Moves the cursor back to the row being bound, so the caller finds it where it
				// was.
				cursor.moveToPosition(position);
			}

			// Stores 1 or 2 so the next call for this position skips the lookup.
			separatorFlags[position]=!needsSeparator? 2:1;

			break;
		case 1:
			needsSeparator=true;

			break;
		case 2:
			needsSeparator=false;

			break;
		}

		return needsSeparator;
	}
}
