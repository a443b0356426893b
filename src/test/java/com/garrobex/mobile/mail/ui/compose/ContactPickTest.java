/*
 * Checks that both contact buttons in compose put the chosen person into To. Compose is opened
 * through MainActivity's toolbar, and open taps a button, asserts which screen the started intent
 * names, and builds that screen from the intent. After a row is tapped, the picker's result goes
 * back to the same compose instance, and to reads the To chips. One test uses the app's address
 * book. The other registers a fake device contacts provider and picks from the recent list and
 * then the A-Z list.
 */
package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.calendar.SignedInApp;
import com.garrobex.mobile.mail.ui.ContactsActivity;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.addressBook.AddressBookActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Compose's address book and contact picker buttons: a pick from each list lands in To. */
@RunWith(RobolectricTestRunner.class)
public class ContactPickTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    /** The device's contacts: two people with an email each. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each row holds an id, display name, email address and lookup key, in the order query
         * maps them.
         */
        static final String[][] ROWS = { { "1", "Pat Park", "pat@example.org", "pat" }, { "2", "Quinn Quade", "quinn@example.org", "quinn" } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes exactly the requested projection, so every column a caller asks for
            // exists, even those this provider leaves null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI whose path does not start with /data/emails gets an empty cursor with the
            // requested columns.
            if (!uri.getPath().startsWith("/data/emails")) return cursor; // no groups
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                // Only _id, display_name, data1 and lookup are filled from ROWS; any other
                // requested column is null.
                for (int i = 0; i < projection.length; i++)
                    values[i] = projection[i].equals("_id") ? row[0] : projection[i].equals("display_name") ? row[1]
                            : projection[i].equals("data1") ? row[2] : projection[i].equals("lookup") ? row[3] : null;
                cursor.addRow(values);
            }
            return cursor;
        }

        /**
         * Writes do nothing and report no change, since the provider only answers queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static ComposeMessageActivity composeFrom(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.action_compose, 0);
        // The started intent from MainActivity becomes the compose activity under test.
        return Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the compose button and starts the screen it asks for, as Android does. */
    private static <T extends android.app.Activity> T open(ComposeMessageActivity compose, int button, Class<T> screen) {
        compose.findViewById(button).performClick();
        // The button must start its screen for a result, and the intent's component must name the
        // expected class.
        Intent started = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static List<String> to(ComposeMessageActivity compose) {
        List<String> to = new ArrayList<>();
        ViewGroup row = (ViewGroup) compose.findViewById(R.id.to_container);
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i).getTag(R.id.compose_contacts_person) != null)
                to.add(((EmailAddress) row.getChildAt(i).getTag(R.id.compose_contacts_person)).getAddress());
        return to;
    }

    private static void tapRow(ListView list, int position) {
        // The adapter builds the row's view, and the click is delivered with that position and its
        // item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void theAddressBookOpensFromComposeAndItsPickLandsInTo() throws Exception {
        standIn.signIn();
        ComposeMessageActivity compose = composeFrom(Robolectric.buildActivity(MainActivity.class).setup().get());

        AddressBookActivity book = open(compose, R.id.address_book_button, AddressBookActivity.class);
        ListView list = (ListView) book.findViewById(R.id.address_book_list_view);
        // Waits until the list has loaded all four address book entries before tapping one.
        MailStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        tapRow(list, 1); // CAROL CHEN
        AppStandIn.giveBack(book, compose);

        // Only carol's address is expected, so To held nothing before the pick.
        assertEquals(List.of("carol@example.net"), to(compose));
    }

    @Test
    public void aPickFromTheRecentAndTheAZListsLandsInTo() throws Exception {
        standIn.signIn();
        shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers DeviceContacts under the contacts authority, so queries to ContactsContract
        // URIs reach the two rows above.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        standIn.rpc("{\"action\":\"SendMessage\",\"To\":\"Carol Chen <carol@example.net>\",\"Subject\":\"Maps\",\"PlainBody\":\"Here.\"}");
        // Sent, opened from the drawer: carol (sent from alice's other client) joins bob among the recent recipients
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onMessageChanged(standIn.account.findFolder("Sent"), true);
        ListView sent = main.findViewById(android.R.id.list);
        // Waits until the Sent list shows two messages.
        MailStandIn.await(() -> sent.getAdapter() != null && sent.getAdapter().getCount() == 2);
        ComposeMessageActivity compose = composeFrom(main);

        ContactsActivity picker = open(compose, R.id.to_contact_button, ContactsActivity.class);
        ListView recent = (ListView) picker.findViewById(R.id.recent_contacts_item_list);
        MailStandIn.await(() -> recent.getAdapter() != null && recent.getAdapter().getCount() == 2);
        // Scans the visible rows and clicks the first whose text contains "bob" in any case. break
        // stops a second click.
        for (int i = 0; i < recent.getChildCount(); i++) { // bob's row, beside carol's
            View row = recent.getChildAt(i);
            if (SignedInApp.texts(row).toString().toLowerCase().contains("bob")) { row.performClick(); break; }
        }
        AppStandIn.giveBack(picker, compose);

        // The picker is opened a second time from the same compose, so the first pick must stay in
        // To.
        picker = open(compose, R.id.to_contact_button, ContactsActivity.class);
        picker.findViewById(R.id.az_layout).performClick(); // the A-Z list: quinn, the device's second contact
        // Runs pending main-looper work so the A-Z list is filled before its adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView az = (ListView) picker.findViewById(android.R.id.list);
        int quinn = -1;
        for (int i = 0; i < az.getAdapter().getCount(); i++)
            if ("quinn@example.org".equals(((Cursor) az.getAdapter().getItem(i)).getString(2))) quinn = i;
        tapRow(az, quinn);
        AppStandIn.giveBack(picker, compose);

        // The order matters: bob's chip, from the first pick, comes before quinn's.
        assertEquals(List.of("bob@example.com", "quinn@example.org"), to(compose));
    }
}
