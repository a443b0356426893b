/*
 * Hosts the address book screen: it inflates the layout, shows a loading indicator and, on first
 * creation only, adds the contact list fragment to its container. On each resume, a loading state
 * still set in the base class is cleared and the base empty hook runs.
 */
package com.garrobex.mobile.mail.ui.addressBook;

import android.os.Bundle;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseActivity;

public class AddressBookActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);

		// The indicator is shown before the fragment exists, and onResume is where it gets hidden.
		showLoading("logic/AddressBookActivity/onCreate");

		// Adds a new list fragment to its container on first creation; on recreation it is restored.
		if (savedInstanceState == null) {
			addAddressBookListFragment();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if(isLoading){
			hideLoading();
			onEmptyHook();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void addAddressBookListFragment() {
		AddressBookListFragment addressBookFragment = AddressBookListFragment.newInstance();

		getSupportFragmentManager()
		.beginTransaction()
		.add(R.id.address_book_list_fragment, addressBookFragment)
		.commit();
	
	}
}
