/*
 * Lists contacts from the mail content provider and hands the tapped one back to the calling
 * activity as its result. onActivityCreated attaches an empty adapter, sets the click handler and
 * starts a cursor loader. onCreateLoader queries every contact sorted by first name, and
 * onLoadFinished passes the cursor to bindCursor. bindCursor either swaps in a new adapter or
 * turns the loading layout into a no-contacts message, using the two views found in onCreateView.
 */
package com.garrobex.mobile.mail.ui.addressBook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.AddressBookCursorAdapter;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class AddressBookListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Overlay reused both as the loading state and as the no-contacts message.
     */
    View loadingLayout;
    ListView listView;

    /**
     * The callbacks are raw-typed, so the delivered data arrives as Object and is cast to Cursor
     * here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        bindCursor(loader, (Cursor) data);
    }

    public static AddressBookListFragment newInstance() {
        return new AddressBookListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_book_list_fragment, container, false);

        loadingLayout = view.findViewById(R.id.loading_layout);
        listView = (ListView) view.findViewById(R.id.address_book_list_view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger2.debug("AolMail - AddressBookListFragment", "Entering onActivityCreated");
        // Keeps this instance across configuration changes, but the views are still recreated, so
        // onCreateView runs again and refreshes both view fields.
        setRetainInstance(true);

        /** Start without a cursor until the loader delivers one **/
        AddressBookCursorAdapter adapter = new AddressBookCursorAdapter(getActivity(), null, 0);

        listView.setAdapter(adapter);
        // A tapped contact goes back to compose as its pick (name column 3, email column 5).
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item is its cursor, already moved to the tapped row, so the column
                // reads below come from that row.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("selected_person",
                        new EmailAddress(cursor.getString(3), cursor.getString(5))));
                getActivity().finish();
            }
        });

        // Registered with the activity's loader manager and with this fragment as callbacks, so an
        // existing loader under this id is reused rather than recreated.
        getActivity().getSupportLoaderManager().initLoader(7, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapter, and with it the cursor it holds, when the view goes away.
        listView.setAdapter(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mUri = MailProviderContract.AltoContactColumns.contentUri;
        String[] projection = MailProviderContract.AltoContactColumns.fullProjection;
        // With no selection, every contact row is returned, ordered by the firstName column.
        return new CursorLoader(getActivity(), mUri, projection, null, null, "firstName ASC");
    }

    /**
     * A non-empty cursor replaces the adapter and hides the loading layout. A null or empty cursor
     * shows the layout, hides the spinner and shows the no-contacts text. In that case the
     * previous adapter is detached.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        // Stays 0 for a null cursor, so null and empty both take the no-contacts branch. A cursor
        // with 12 rows gets a new adapter, and the overlay is hidden.
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            if (count > 0) {
                AddressBookCursorAdapter adapter = new AddressBookCursorAdapter(getActivity(), cursor, 0);
                listView.setAdapter(adapter);
            }
        }

        // No contacts.
        if (count <= 0) {
            listView.setAdapter(null);
            loadingLayout.setVisibility(View.VISIBLE);
            TextView text = (TextView) loadingLayout.findViewById(R.id.progress_text);
            text.setText(getActivity().getString(R.string.no_contatcs));
            // Only the spinner is hidden, and the overlay itself stays visible to carry the
            // message.
            loadingLayout.findViewById(R.id.progress_spinner).setVisibility(View.GONE);
        } else loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removes all of the references to the adapter previously in use
        listView.setAdapter(null);

    }

}
