/*
 * Builds the recipient picker for composing mail: a list that merges device contacts, device
 * contact groups and two app-database sources (recent recipients and stored contacts), filtered by
 * the action-bar search text. reloadContacts is the single rebuild path. It clears the two shared
 * maps, fills contactsByAddress from each loader in turn, sorts the entries by name and swaps a
 * new MatrixCursor into the adapter. It runs on resume, on every non-empty query change, on search
 * collapse or clear, and after a permission result. A tap sends one address, all addresses of a
 * device contact, or a group id to the hosting activity through DataChangeListener.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.ContactsAdapter;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.callbacks.TextListener;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import com.garrobex.mobile.mail.ui.BaseListFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.ContactsSideBar;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * List of the contacts to which you want to send an email
 */
public class ContactsListFragment extends BaseListFragment implements TextListener, ContactColumns {


    private SearchView searchView;
    private MenuItem searchMenuItem;

    private ContactsAdapter contactsAdapter;
    private ContactsSideBar sideBar;
    private TextView fastScrollLabel;
    private TextView permissionText;
    private Toolbar toolbar;

    /**
     * The hosting activity, cast in onAttach, which receives codes 106 and 109 from
     * onListItemClick. It stays null if the activity does not implement DataChangeListener.
     */
    private DataChangeListener callbacks;

    /**
     * The current filter is null before any search and "" after a reset. Code checks it with
     * TextUtils.isEmpty, so both mean no filter.
     */
    private String searchText = null;

    /**
     * Maps a device contact's lookup key to its other addresses that did not get their own row.
     * loadContacts fills it, and onListItemClick reads it so that picking the contact's row sends
     * every address.
     */
    private final HashMap<String, HashSet<String>> extraEmailsByLookup = new HashMap<>();
    /**
     * Holds the list rows keyed by lowercased address, or by lowercased label for group rows. The
     * database loaders check this map before adding, so an address already present keeps its
     * entry, and the map's values, once sorted, become the adapter cursor.
     */
    private final HashMap<String, ContactEntry> contactsByAddress = new HashMap<>();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws ClassCastException when the activity lacks DataChangeListener; the
            // exception is only logged, leaving callbacks null.
            callbacks = (DataChangeListener) activity;
        } catch (ClassCastException e) {
            Logger2.error("AolMail - ContactsListFragment", activity.toString()
                    + " must implement listeners!", e.toString());
            Utils.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_list_device, container, false);

        // The adapter starts with no cursor; reloadContacts supplies one through swapCursor.
        contactsAdapter = new ContactsAdapter(getActivity(), null, 0);

        sideBar = (ContactsSideBar) view.findViewById(R.id.sideBar);
        fastScrollLabel = (TextView) view.findViewById(R.id.fastScrollSelecter);

        // Uses the same key that onSaveInstanceState writes, so a recreated view gets the search
        // text back, and onCreateOptionsMenu later reapplies it to the search view.
        if (savedInstanceState != null)
            searchText = savedInstanceState.getString("ContactsListFragment.SearchText");

        toolbar = (Toolbar) view.findViewById(com.google.android.gms.R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.toolbar_title))
                .setText(getString(R.string.a_z_all_contacts_text));

        permissionText = (TextView) view.findViewById(R.id.grant_device_contacts_permission_text);

        // Without this, onCreateOptionsMenu would not run and the search item would never be
        // installed.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Shows a tappable prompt while READ_CONTACTS is missing and hides it once granted. It is
     * called on resume and after a permission result.
     */
    private void updatePermissionView() {
        if (!PermissionHelper.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            permissionText.setVisibility(View.VISIBLE);
            permissionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestContactsPermission();
                }
            });
        } else {
            permissionText.setVisibility(View.GONE);
        }
    }

    private void requestContactsPermission() {
        // Checks again before asking, because the prompt keeps its click listener until
        // updatePermissionView next runs.
        if (!PermissionHelper.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            PermissionHelper.requestPermission(getActivity(),
                    android.Manifest.permission.READ_CONTACTS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String query = searchText;
        inflater.inflate(R.menu.contacts, menu);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // The listener is attached before setQuery below, so restoring a saved query goes through
        // onQueryChanged, which stores the text and reloads the filtered list.
        searchView.setOnQueryTextListener(queryTextListener);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, expandListener);
        // A restored query expands the search item and refills it; clearFocus stops the field from
        // taking focus. With no query, only the hint is set.
        if (!TextUtils.isEmpty(query)) {
            searchMenuItem.expandActionView();
            searchView.setQuery(query, true);
            searchView.clearFocus();
        } else {
            searchView.setQueryHint(getString(R.string.search_hint_text));
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // Tries the cast a second time in case onAttach left callbacks null.
        if (callbacks == null) {
            try {
                callbacks = (DataChangeListener) getActivity();
            } catch (ClassCastException e) {
                Logger2.error("AolMail - ContactsListFragment", getActivity().toString() + " must implement listeners!",
                        e.toString());
                Utils.logException(e);
            }
        }
        ListView lv = getListView();
        lv.setDividerHeight(0);
        lv.setCacheColorHint(0);
        // The adapter built in onCreateView is attached here, once the list view exists.
        setListAdapter(contactsAdapter);
        // The side bar receives the list and this fragment as its TextListener, which drives
        // onTextChanged and onClear.
        sideBar.attachList(lv, this);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("ContactsListFragment:onSaveInstanceState()", 2);
        // Written under the key that onCreateView reads back.
        outState.putString("ContactsListFragment.SearchText", searchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Free up resources as the Fragment enters the back stack and its UI has been destroyed.
        // Will be recreated again in onCreateView on return.
        setListAdapter(null);
        // Detaching the menu listeners stops the destroyed search view from calling back into
        // reloadContacts.
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
        }
        searchView = null;
        if (searchMenuItem != null) {
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, null);
        }
        searchMenuItem = null;
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListAdapter adapter = getListAdapter();
        if (adapter != null) {

            // Rows come from the MatrixCursor built in reloadContacts, so their columns are the
            // LOOKUP_PROJECTION names.
            Cursor cursor = (Cursor) adapter.getItem(position);

            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY));

            String emailPrimary = getEmail(cursor);
            String displayName = getDisplayName(cursor);

            // For a device contact with extra addresses, the row's own address joins the set, and
            // one attachment per address is sent with code 109. Example: lookup key K showing a@x
            // with b@x as an extra sends two attachments, both carrying the row's name and photo.
            if (extraEmailsByLookup.containsKey(lookupKey)) {
                HashSet<String> emails = extraEmailsByLookup.get(lookupKey);
                emails.add(emailPrimary);
                ArrayList<ParcelableAttachment> attachments = new ArrayList<ParcelableAttachment>(emails.size());
                for (String email : emails) {
                    attachments.add(new ParcelableAttachment(displayName, email, getPhotoUri(cursor)));
                }
                callbacks.onDataChanged(109, attachments);
            } else {
                // Group rows have no lookup key and carry the " (" added to their label in
                // loadGroups. For them the group id is sent instead of an address.
                if (lookupKey == null && displayName.contains("(")) {
                    // Column 0 is the contactId slot of the row, which loadGroups fills with the
                    // group's _ID.
                    String contactID = cursor.getString(0);
                    callbacks.onDataChanged(106, contactID);
                } else {
                    // Covers an ordinary single address, including app-database rows, whose lookup
                    // key is "-1" and so never null.
                    ParcelableAttachment contact = new ParcelableAttachment(displayName, emailPrimary, getPhotoUri(cursor));
                    callbacks.onDataChanged(106, contact);
                }
            }
        }
    }

    /**
     * A missing or empty thumbnail gives null. App-database rows store "" and group rows store
     * null, so both end up here without a photo.
     */
    private Uri getPhotoUri(Cursor cursor) {
        String uriStr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));

        return !TextUtils.isEmpty(uriStr) ? Uri.parse(uriStr) : null;
    }

    public String getDisplayName(Cursor cursor) {
        /**
         * Get display name and use first part of email address if display name not available.
         */
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        if (name == null || name.equalsIgnoreCase("unname"))
        name = "";

        if (name.length() == 0) {
            //No display name from query, use first part of email address
            String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            if (!TextUtils.isEmpty(email) && email.contains("@")) {
                int ind = email.indexOf("@");
                name = email.substring(0, ind);
            }

        } else if (name.contains("@")) {
            //Display name is an email address, use first part
            int ind = name.indexOf("@");
            name = name.substring(0, ind);
        }
        return name;
    }

    public String getEmail(Cursor cursor) {
        // Returns the raw DATA1 address without lowercasing it. Map keys elsewhere are lowercased
        // separately.
        return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
    }

    /**
     * Rebuilds the whole list, and the order of steps matters. Device contacts and groups are put
     * into the map unconditionally, while recent and stored addresses only fill gaps, because
     * those two loaders skip any address already in contactsByAddress.
     */
    private void reloadContacts() {
        // reset all
        extraEmailsByLookup.clear();
        contactsByAddress.clear();

        // load contacts based on permission, and search query
        if (PermissionHelper.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS)) {
            // Load the user's contacts
            loadContacts();
            // Load the user's groups
            loadGroups();
        }

        // Both database loaders compare upper-cased text against this value. With no search it is
        // "", and every string starts with "", so every row with a non-empty address passes their
        // prefix test.
        String query = (TextUtils.isEmpty(searchText) ? "" : searchText).toUpperCase(AppGlobals.getLocale());

        // load db recent contacts based on recent query
        loadRecentEmails(query);
        loadMatchingContacts(query);

        // now, construct cursor from what is left in our hashmap
        MatrixCursor cursor = new MatrixCursor(LOOKUP_PROJECTION);

        List<ContactEntry> sortedContacts = new ArrayList<>(contactsByAddress.values());
        // Sorts by display name ignoring case, as ContactEntry.compareTo does; the map's own order
        // is arbitrary.
        Collections.sort(sortedContacts);
        for (ContactEntry sortedContact : sortedContacts) {
            if (sortedContact != null) {
                cursor.addRow(new String[]{
                        sortedContact.contactId,
                        sortedContact.displayName,
                        sortedContact.address,
                        sortedContact.photoUri,
                        sortedContact.lookupKey
                });
            }
        }

        contactsAdapter.swapCursor(cursor);
    }

    /**
     * Reads at most 500 email rows from the contacts provider and keeps one row per contact lookup
     * key. The first address seen for a contact gets a row, and later addresses become extras
     * unless that address already has a row.
     */
    private void loadContacts() {
        List<String> processedLookupKeys = new ArrayList<>();

        // restrict the contacts
        final int limit = 500;
        final String timeSortKey = ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP;
        // The LIMIT is carried on the sort clause because this query call has no separate limit
        // argument. From API 18 rows come newest-updated first; earlier versions lack
        // CONTACT_LAST_UPDATED_TIMESTAMP, so rows are ordered by address, descending.
        String sortOrder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                timeSortKey + " DESC LIMIT " + limit :
                ContactsContract.CommonDataKinds.Email.DATA1 + " DESC LIMIT " + limit;

        // if necessary, use filter query
        Uri contentUri = TextUtils.isEmpty(searchText) ?
                ContactsContract.CommonDataKinds.Email.CONTENT_URI :
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                        Uri.encode(searchText));

        Cursor cursor = getActivity().getContentResolver().query(contentUri,
                LOOKUP_PROJECTION,
                null,
                null,
                sortOrder);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                int contactIDPosition = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email._ID);
                int displayNamePosition = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int photoPosition = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI);
                int lookupKeyPosition = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY);

                do {
                    String lookupKey = cursor.getString(lookupKeyPosition);
                    String address = getEmail(cursor);

                    // In a do-while, continue jumps to the moveToNext() condition, so a blank
                    // address skips only this row.
                    if (TextUtils.isEmpty(address)) {
                        continue;
                    }

                    ContactEntry contactEntry = new ContactEntry(cursor.getString(contactIDPosition),
                            cursor.getString(displayNamePosition),
                            address,
                            cursor.getString(photoPosition),
                            lookupKey);

                    // keep track by lookup key.
                    // if contact is in hashmap and hasn't been processed, add it
                    // if contact has been processed, make sure the email address hasn't been shown in the list
                    // if the address hasn't shown up in the list, add it to the list of "extra" addresses

                    boolean alreadyAdded = processedLookupKeys.contains(lookupKey);

                    // processedLookupKeys is a List, so each check scans every key seen so far,
                    // which is at most 500 with the row cap.
                    if (!alreadyAdded) {
                        processedLookupKeys.add(lookupKey);
                        // if it didn't already exist, put it into the hashmap so it shows in the list
                        // otherwise create a list of extra email addresses
                        contactsByAddress.put(address.toLowerCase(AppGlobals.getLocale()), contactEntry);
                    } else {
                        // make sure this address isn't been put into our contactsByAddresses.
                        // if it has, then no-op. we don't need to do anything.
                        boolean inList = !TextUtils.isEmpty(address) &&
                                contactsByAddress.get(address.toLowerCase(AppGlobals.getLocale())) != null;
                        // if it hasn't been added to the list directly, add it to this lookup key's
                        // list of seconary email addresses
                        if (!inList) {
                            // The set is created for the first extra address of a lookup key and
                            // then stored back under that key.
                            HashSet<String> emails;
                            if (extraEmailsByLookup.containsKey(lookupKey)) {
                                emails = extraEmailsByLookup.get(lookupKey);
                            } else {
                                emails = new HashSet<>();
                            }
                            emails.add(address);
                            extraEmailsByLookup.put(lookupKey, emails);
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * Adds one row per group that is not deleted and has at least one member. Example: title
     * "Friends" from account "me" gives the label "Friends (G  me)", where G is the group string.
     * The row is keyed by the lowercased label, uses the title as its address and has no lookup
     * key, which is how onListItemClick recognises it.
     */
    private void loadGroups() {
        if (!Utils.isFragmentAlive(this)) {
            return;
        }

        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.Groups.CONTENT_SUMMARY_URI,
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME,
                        ContactsContract.Groups.SUMMARY_COUNT},
                ContactsContract.Groups.DELETED + " = 0 AND " + ContactsContract.Groups.SUMMARY_COUNT + ">0",
                null, null);

        if (cursor != null) {
            String groupText = getString(R.string.group);
            while (cursor.moveToNext()) {
                String contactID = cursor.getString(0);
                String groupName = cursor.getString(1);
                groupName += " (" + groupText + "  " + cursor.getString(2) + ")";
                // This reads the same title column as groupName before the suffix was added; a
                // group with an empty title is skipped.
                String contactName = cursor.getString(1);

                if (!TextUtils.isEmpty(contactName)) {
                    ContactEntry contactEntry = new ContactEntry(contactID, groupName, contactName, null, null);
                    contactsByAddress.put(groupName.toLowerCase(AppGlobals.getLocale()), contactEntry);
                }
            }
            cursor.close();
        }
    }

    /**
     * Adds app-database recent recipients that match the query by address prefix, name prefix or a
     * word of the name. addressesAdded counts only new matches, and the loop runs while it is at
     * most 10, so up to 11 rows are added from at most 100 fetched.
     */
    private void loadRecentEmails(String query) {
        if (getActivity() == null) {
            return;
        }

        final int limit = 100;
        Cursor suggestionsCursor = DbQueryHelper.queryContactSuggestions(getActivity(), query, limit);
        if (suggestionsCursor != null &&
                suggestionsCursor.getCount() > 0) {

            int addressesAdded = 0;
            int addressesAddedLimit = 10;

            if (suggestionsCursor.moveToFirst()) {
                while (addressesAdded <= addressesAddedLimit) {
                    // The row's "date" column fills the contactId slot of the entry.
                    String id = suggestionsCursor.getString(suggestionsCursor.getColumnIndex("date"));
                    String emailAddress = suggestionsCursor.getString(suggestionsCursor.getColumnIndex("to_email"));
                    boolean startsWithQuery = false;
                    boolean startsWithName = false;
                    if ((!TextUtils.isEmpty(emailAddress) && emailAddress.toUpperCase(AppGlobals.getLocale()).startsWith(query))) {
                        startsWithQuery = true;
                    }
                    String contactName = suggestionsCursor.getString(suggestionsCursor.getColumnIndex("to_name"));
                    if (!TextUtils.isEmpty(contactName) && contactName.toUpperCase(AppGlobals.getLocale()).startsWith(query)) {
                        startsWithName = true;
                    }

                    if (!startsWithQuery && !startsWithName && !TextUtils.isEmpty(contactName)) {
                        startsWithName = matchesQuery(contactName.toUpperCase(AppGlobals.getLocale()), query);
                    }

                    // Skips addresses already present from earlier sources or earlier rows. New
                    // entries get photo "" and lookup key "-1", so a tap on them sends a single
                    // address.
                    boolean containsNewEntries = !TextUtils.isEmpty(emailAddress) && contactsByAddress.get(emailAddress.toLowerCase(AppGlobals.getLocale())) == null;
                    if (containsNewEntries && (startsWithQuery || startsWithName)) {
                        contactsByAddress.put(emailAddress.toLowerCase(AppGlobals.getLocale()), new ContactEntry(id, contactName, emailAddress, "", "-1"));
                        addressesAdded++;
                    }

                    // Ends the loop at the end of the cursor, even when fewer than 11 rows were
                    // added.
                    if (!suggestionsCursor.moveToNext()) {
                        break;
                    }

                }
            }
            suggestionsCursor.close();
        }
    }

    /**
     * Uses the same matching as loadRecentEmails, plus word matches on the lastName and firstName
     * columns. It reads up to 500 stored contacts and puts no cap on how many it adds.
     */
    private void loadMatchingContacts(String query) {
        // load the contacts that we've stored in our database that match this query
        final int limit = 500;
        Cursor matchingContactsCursor = DbQueryHelper.queryContactsSearch(getActivity(), query, limit);
        if (matchingContactsCursor != null && matchingContactsCursor.getCount() > 0) {
            if (matchingContactsCursor.moveToFirst()) {
                do {
                    String id = matchingContactsCursor.getString(matchingContactsCursor.getColumnIndex("_id"));
                    String emailAddress = matchingContactsCursor.getString(matchingContactsCursor.getColumnIndex("value"));
                    boolean startsWithQuery = false;
                    boolean startsWithName = false;
                    if ((!TextUtils.isEmpty(emailAddress) && emailAddress.toUpperCase(AppGlobals.getLocale()).startsWith(query))) {
                        startsWithQuery = true;
                    }
                    String contactName = matchingContactsCursor.getString(matchingContactsCursor.getColumnIndex("displayName"));
                    if (!TextUtils.isEmpty(contactName) && contactName.toUpperCase(AppGlobals.getLocale()).startsWith(query)) {
                        startsWithName = true;
                    }
                    if (!startsWithQuery && !startsWithName && !TextUtils.isEmpty(contactName)) {
                        startsWithName = matchesQuery(contactName.toUpperCase(AppGlobals.getLocale()), query);
                    }

                    // Last and first names are read only after both the address and the display
                    // name have failed to match.
                    if (!startsWithQuery && !startsWithName) {
                        String lastName = matchingContactsCursor.getString(matchingContactsCursor.getColumnIndex("lastName"));
                        if (!TextUtils.isEmpty(lastName) && matchesQuery(lastName.toUpperCase(AppGlobals.getLocale()), query)) {
                            startsWithName = true;
                        }
                    }

                    if (!startsWithQuery && !startsWithName) {
                        String firstName = matchingContactsCursor.getString(matchingContactsCursor.getColumnIndex("firstName"));
                        if (!TextUtils.isEmpty(firstName) && matchesQuery(firstName.toUpperCase(AppGlobals.getLocale()), query)) {
                            startsWithName = true;
                        }
                    }

                    boolean containsNewEntries = !TextUtils.isEmpty(emailAddress) && contactsByAddress.get(emailAddress.toLowerCase(AppGlobals.getLocale())) == null;
                    if (containsNewEntries && (startsWithQuery || startsWithName)) {
                        contactsByAddress.put(emailAddress.toLowerCase(AppGlobals.getLocale()), new ContactEntry(id, contactName, emailAddress, "", "-1"));
                    }

                } while (matchingContactsCursor.moveToNext());
            }
            matchingContactsCursor.close();
        }
    }

    /**
     * Returns true when a space-separated or comma-separated word of name starts with query; a
     * single-word name always returns false, so callers test the whole-name prefix first. Both
     * arguments must already be upper-cased. Example: "DOE, JANE" with "JA" splits on spaces into
     * "DOE," and "JANE", and "JANE" matches; "SMITH,ANN" with "AN" matches through the comma
     * split.
     */
    private boolean matchesQuery(String name, String query) {
        if (name.contains(" ")) {
            String[] parts = name.split(" ");
            if (parts.length > 1) {
                for (String part : parts) {
                    if (part.startsWith(query)) {
                        return true;
                    }
                }
            }
        }

        if (name.contains(",")) {
            String[] parts = name.split(",");
            if (parts.length > 1) {
                for (String part : parts) {
                    if (part.startsWith(query)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void onTextChanged(String text) {
        // Shows the side bar's current text in the overlay label.
        fastScrollLabel.setText(text);

        fastScrollLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClear() {
        // new Handler() binds to the calling thread's looper, so the label is hidden there 50 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fastScrollLabel.setVisibility(View.GONE);
            }
        }, 50);
    }

    private void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    private void clearSearchText() {
        this.searchText = "";
    }

    /**
     * Both methods return false, leaving SearchView its default handling. Every text change
     * rebuilds the whole list.
     */
    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            onQueryChanged(newText);
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    /**
     * Both methods return true so the item can expand and collapse; collapsing clears the filter
     * and reloads the list.
     */
    private final MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            resetSearch();
            return true;
        }
    };

    /**
     * Clearing the text acts like collapsing: the filter is reset and the unfiltered list is
     * reloaded.
     */
    private void onQueryChanged(String newText) {
        if (!TextUtils.isEmpty(newText)) {
            setSearchText(newText);
            reloadContacts();
        } else {
            resetSearch();
        }
    }

    private void resetSearch() {
        clearSearchText();
        reloadContacts();
    }

    /**
     * The request code and results are not read; the current permission state is checked again
     * instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        updatePermissionView();
        reloadContacts();
    }

    /**
     * Represents one list row, whose fields are written in this order by addRow in reloadContacts.
     * Entries order by display name ignoring case, with a null name sorting as "".
     */
    static class ContactEntry implements Comparable {
        final String contactId;
        final String displayName;
        final String address;
        final String photoUri;
        final String lookupKey;

        public ContactEntry(String contactId, String displayName, String address, String photoUri, String lookupKey) {
            this.contactId = contactId;
            this.displayName = displayName;
            this.address = address;
            this.photoUri = photoUri;
            this.lookupKey = lookupKey;
        }

        public int compareByName(@NonNull ContactEntry contactEntry) {
            String name = displayName == null ? "" : displayName;
            String other = contactEntry.displayName == null ? "" : contactEntry.displayName;
            return name.compareToIgnoreCase(other);
        }

        @Override
        public int compareTo(@NonNull Object another) {
            // Throws ClassCastException if given anything other than a ContactEntry.
            return compareByName((ContactEntry) another);
        }
    }

    /**
     * Each resume refreshes the permission prompt and rebuilds the list, which picks up contact
     * changes made while the fragment was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePermissionView();
        reloadContacts();
    }
}
