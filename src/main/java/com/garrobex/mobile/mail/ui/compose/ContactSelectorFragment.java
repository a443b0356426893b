/*
 * Lists recent recipients from QueryHelper and reports choices to the hosting activity through
 * DataChangeListener: tapping the azLayout row sends code 105 with no data, and tapping a contact
 * sends 106 with that EmailAddress. The listener is captured in onAttach, which runs before
 * onCreateView, so it is set before any click can arrive. The toolbar is made the support action
 * bar in onActivityCreated, so the host must be an AppCompatActivity.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectorFragment extends BaseFragment {

	ListView contactList;
	LinearLayout azLayout;
	DataChangeListener listener;
	private Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(
				R.layout.compose_contact_selector_layout, container, false);
		azLayout = (LinearLayout) fragmentView.findViewById(R.id.az_layout);
		contactList = (ListView) fragmentView
				.findViewById(R.id.recent_contacts_item_list);

		final View emptyView = fragmentView.findViewById(R.id.list_empty_view);
		// The ListView shows this view by itself whenever the adapter has no items.
		contactList.setEmptyView(emptyView);
		loadRecentContacts();

		azLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDataChanged(105, null);
			}

		});

		toolbar = (Toolbar) fragmentView
				.findViewById(com.google.android.gms.R.id.toolbar);
		((TextView) toolbar.findViewById(R.id.toolbar_title))
				.setText(getString(R.string.select_contact_recent_header));

		return fragmentView;

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	  super.onActivityCreated(savedInstanceState);
	  ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
	}

	private void loadRecentContacts() {

		// The cast requires the returned list to be an ArrayList, or it throws ClassCastException.
		ArrayList<EmailAddress> recentContactsList = (ArrayList<EmailAddress>) QueryHelper
				.getRecentRecipients(getActivity(), 10, true);
		// The -1 layout id is never inflated because getView below builds every row from its own
		// layout.
		RecentContactsAdapter contactsAdapter = new RecentContactsAdapter(
				getActivity(), -1, recentContactsList);
		contactList.setAdapter(contactsAdapter);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A failed cast is logged and reported instead of thrown, which leaves listener null.
		try {
			listener = (DataChangeListener) activity;
		} catch (ClassCastException e) {
			Logger2.error("AolMail - ContactsFragment", activity.toString()
					+ " must implement listeners!", e.toString());
			Utils.logException(e);
		}
	}

	private class RecentContactsAdapter extends ArrayAdapter<EmailAddress> {
		public RecentContactsAdapter(Context context, int id,
				List<EmailAddress> recentsList) {
			super(context, id, recentsList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// A recycled row is reused as is, so every field and visibility below is set on each
			// call.
			if (convertView == null) {
				// inflate if null, otherwise recycle
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.recent_contact_card_layout,
						null);
			} else
				view = convertView;

			final EmailAddress contact = getItem(position);

			TextView nameLabel = (TextView) view
					.findViewById(R.id.contact_name);
			TextView emailLabel = (TextView) view
					.findViewById(R.id.contact_email);

			// Reset on each bind because a recycled row may still carry the previous contact's
			// state.
			nameLabel.setVisibility(View.VISIBLE);
			// With a name, the row shows the name over the address; without one, the address takes
			// the name slot and the second label is hidden.
			if (!TextUtils.isEmpty(contact.getName())) {
				nameLabel.setText(contact.getName());
				emailLabel.setText(contact.getAddress());
				emailLabel.setVisibility(View.VISIBLE);
			} else {
				nameLabel.setText(contact.getAddress());
				emailLabel.setVisibility(View.GONE);
			}

			// A new listener per bind captures this position's contact, so a recycled row reports
			// its current item rather than an old one.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onDataChanged(106,
							contact);
				}

			});

			BackgroundDrawables.setBackgroundRes(view,
					R.color.mail_purple_color, true);

			return view;
		}
	}

}
