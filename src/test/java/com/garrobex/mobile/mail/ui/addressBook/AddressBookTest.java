/*
 * Signs in, opens AddressBookActivity and waits until its list adapter holds the account's four
 * synced entries. Each row is then built from the adapter, and its name and email texts are joined
 * into one string. A single assertion on that string checks both the entries and their order.
 */
package com.garrobex.mobile.mail.ui.addressBook;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The address book: the account's sync brings its AddressBookListing, and AddressBookActivity lists it. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void theSyncedAddressBookIsListedByFirstName() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");

        AddressBookActivity activity = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.address_book_list_view);
        // The adapter may be set or filled after setup, so both its presence and its count are
        // polled.
        AppStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        ListAdapter adapter = list.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter builds each row without a recycled view, so entries off the screen are
            // read too.
            View row = adapter.getView(i, null, list);
            names.append(((TextView) row.findViewById(R.id.name)).getText()).append(" <")
                    .append(((TextView) row.findViewById(R.id.email)).getText()).append(">;");
        }
        // The expected names are upper case and sorted by first name, each followed by its address
        // in angle brackets and a semicolon.
        assertEquals("BOB BAKER <bob@example.com>;CAROL CHEN <carol@example.net>;DAN DIAZ <dan@example.org>;LUNCH CREW <lunch-crew@example.com>;",
                names.toString());
    }
}
