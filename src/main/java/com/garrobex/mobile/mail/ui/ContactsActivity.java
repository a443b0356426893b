/*
 * Hosts a contact picker that opens with a selector fragment, can swap in a full contacts list,
 * and returns the chosen address or group name to the caller as an activity result. Events arrive
 * through onDataChanged as integer codes with an argument. They are routed to showing the list,
 * showing a small picker dialog of addresses, or finishing with a result. Choices made in the
 * dialog come back as code 29 carrying a CardMeta, which handleMenuAction unpacks. The permission
 * to read contacts is requested on creation if it is missing.
 */
package com.garrobex.mobile.mail.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.adapters.MiniMenuAdapter;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.compose.ContactSelectorFragment;
import com.garrobex.mobile.mail.ui.compose.ContactsListFragment;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import java.util.ArrayList;

public class ContactsActivity extends BaseActivity implements DataChangeListener {
    /**
     * The current list fragment. It is set when showContactsList creates one, and also when the
     * system attaches a restored one.
     */
    ContactsListFragment composeFragment;

    /**
     * Hides the keyboard once the back stack is empty, that is, when the user backs out of the
     * contacts list to the selector.
     */
    FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged()  {
            FragmentManager manager = getSupportFragmentManager();
            if (manager != null) {
                int backStackCount = manager.getBackStackEntryCount();
                if (backStackCount == 0){
                    hideKeyboard();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_activity_layout);
        Metrics.trackPage("Contacts", AppGlobals.getSession().getActiveAccount(true));

        // After recreation the fragment manager restores the existing fragments, so the selector
        // is added only on a fresh start; otherwise it would be added twice.
        if (savedInstanceState == null)
            addContactSelectorFragment();

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        requestContactsPermission();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Links composeFragment to a list fragment the system restores after recreation, not only
        // to one created by showContactsList.
        if (fragment != null && fragment instanceof ContactsListFragment) {
            composeFragment = (ContactsListFragment) fragment;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the default back handling, then applies the same slide-down exit animation used
        // when finishing with a result.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    private void addContactSelectorFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment fragment = new ContactSelectorFragment();
        transaction.add(R.id.fragment_holder, fragment);
        transaction.commit();
    }

    public void onContactSelected(EmailAddress emailAddress) {
        Intent intent = new Intent();
        // The caller reads the chosen address from the selected_person extra.
        intent.putExtra("selected_person", emailAddress);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    public void onGroupSelected(String groupName) {
        Intent intent = new Intent();
        // A group is returned under its own group extra, so the caller can tell the two kinds of
        // result apart by which extra is present.
        intent.putExtra("group", groupName);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }
    private void showContactsList() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        composeFragment = new ContactsListFragment();
        // The four animations cover enter, exit and their reverses when the back stack is popped,
        // so Back slides the list down and brings the selector back in from the top.
        transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top, R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
        // Because the replace is added to the back stack, Back restores the selector instead of
        // leaving the activity.
        transaction.replace(R.id.fragment_holder, composeFragment)
                .addToBackStack("ContactsListFragment")
                .commit();
    }

    @Override
    public void onDataChanged(int what, Object arg1) {
        switch (what) {
            // Code 109 with a list of addresses shows them in a picker dialog. Any other argument
            // type is ignored.
            case 109:
                if (arg1 instanceof ArrayList)
                    showMiniMenu(toMenuItems((ArrayList<EmailAddress>) arg1));
                break;
            case 105:
                showContactsList();
                break;
            // Code 106 finishes the activity with a result: an EmailAddress argument returns a
            // contact, and a String argument returns a group name.
            case 106:
                if (arg1 instanceof EmailAddress)
                    onContactSelected((EmailAddress) arg1);
                else if (arg1 instanceof String)
                    onGroupSelected((String) arg1);
                break;
            // Code 29 forwards a CardMeta to handleMenuAction, using the item's own type as the
            // command.
            case 29:
                if (arg1 instanceof CardMeta)
                    handleMenuAction(((CardMeta) arg1).getType(), arg1);
                break;
        }
    }

    private ArrayList<CardMeta> toMenuItems(ArrayList<EmailAddress> mailAddresses) {
        ArrayList<CardMeta> menuItems = new ArrayList<>(mailAddresses.size());
        for (EmailAddress emailAddress : mailAddresses) {
            // Each address becomes a CardMeta of type 110, labelled with the address text and
            // carrying the EmailAddress as payload, which is exactly what case 110 in
            // handleMenuAction unpacks. An empty list gives an empty menu.
            menuItems.add(new CardMeta(110, emailAddress.getAddress(), -1, emailAddress));
        }

        return menuItems;
    }

    private void showMiniMenu(ArrayList<CardMeta> chipMenus) {

        MiniMenuAdapter adapter = new MiniMenuAdapter(this, R.layout.message_mini_menu_item_layout, R.id.message_mini_menu_item_name, chipMenus);
        ItemPickerDialogFragment dialogFragment = new ItemPickerDialogFragment();
        dialogFragment.setAdapter(adapter);

        dialogFragment.show(getSupportFragmentManager(), "AolMailDialogFragment");
    }

    @Override
    protected void handleMenuAction(int command, Object arg) {
        switch (command) {
            case 110:
                // Both the wrapper type and the payload type are checked before casting, so an
                // item with any other payload is ignored.
                if (arg instanceof CardMeta && ((CardMeta) arg).getPayload() instanceof EmailAddress)
                    onContactSelected(((EmailAddress) (((CardMeta) arg).getPayload())));
                break;
        }
    }

    private void requestContactsPermission() {
        // Asks only when the permission is missing.
        if(!PermissionHelper.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_CONTACTS);
        }
    }
}
