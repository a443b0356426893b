/*
 * Shows the visible accounts, minus any whose email is in the session's filtered-email list, as a
 * full-screen list of radio rows, and reports the one picked through a weakly held ResultCallback.
 * onCreateDialog wires the buttons, restores a saved selection and calls loadAccounts.
 * loadAccounts sizes the layout, rebuilds the shared accounts list and inflates one row per item.
 * Row clicks change that list, onSaveInstanceState reads it to keep the chosen account id, and
 * dismissWithResult reads it to report either 0 with the selected account id or 1 with -1.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class JoinAccountCollectionDialog extends BaseDialogFragment {
    /**
     * Receives the outcome: result 0 comes with the chosen account id, while result 1 (cancel,
     * dismissal, or OK with nothing selected) always comes with -1.
     */
    public interface ResultCallback {
        void onDialogResult(int result, int accountId);
    }

    private static final String TAG = JoinAccountCollectionDialog.class.getSimpleName();

    View topSpace;
    LinearLayout dialogLayout;
    Button okButton;
    Button cancelButton;
    LinearLayout accountContainer;
    /**
     * Held weakly, so the caller must keep its own strong reference or the callback can be
     * collected and no result is delivered; it is set to null once dismissWithResult has run.
     */
    WeakReference<ResultCallback> resultListener;

    /**
     * OK maps to result 0 and cancel to 1; dismissWithResult still turns 0 into 1 when no row is
     * selected.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.join_collection_dlg_cancel:
                    dismissWithResult(1);
                    break;
                case R.id.join_collection_dlg_ok:
                    dismissWithResult(0);
                    break;
            }
        }

    };

    /**
     * The listener is not part of the saved state, so after the fragment is recreated no callback
     * fires unless setResultListener is called again.
     */
    public static JoinAccountCollectionDialog newInstance(ResultCallback l) {
        JoinAccountCollectionDialog dialog = new JoinAccountCollectionDialog();
        dialog.setResultListener(l);
        return dialog;
    }

    public void setResultListener(ResultCallback l) {
        resultListener = new WeakReference<JoinAccountCollectionDialog.ResultCallback>(l);
    }

    /**
     * Parcelable snapshot of one row: the account id, the email shown as its name, and whether its
     * radio is checked.
     */
    public static class AccountItem implements Parcelable {
        int accountId;
        String name;
        boolean selected = false;

        public String getName() {
            return name;
        }

        public int getAccountId() {
            return accountId;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them; the flag comes back as a
         * string, so only a case-insensitive "true" restores a selection, and null or any other
         * text gives false.
         */
        private AccountItem(Parcel p) {
            accountId = p.readInt();
            name = p.readString();
            String flag = p.readString();
            selected = !TextUtils.isEmpty(flag) && flag.equalsIgnoreCase("true") ? true : false;
        }

        public AccountItem(String name, int accountId, boolean selected) {
            super();
            this.name = name;
            this.accountId = accountId;
            this.selected = selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeInt(accountId);
            p.writeString(name);
            // Selection is written as the text "true" or "false", which the parcel constructor
            // parses back.
            p.writeString(selected ? "true" : "false");
        }

        /**
         * Raw-typed creator that delegates to the private parcel constructor and to a plain array
         * allocation.
         */
        public static final Parcelable.Creator<AccountItem> CREATOR = new Parcelable.Creator() {

            @Override
            public AccountItem createFromParcel(Parcel s) {
                return parseAccount(s);
            }

            @Override
            public AccountItem[] newArray(int size) {
                return newAccountArray(size);
            }

            public AccountItem parseAccount(Parcel s) {
                return new AccountItem(s);
            }

            public AccountItem[] newAccountArray(int size) {
                return new AccountItem[size];
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.join_account_collection_dlg, null);

        topSpace = layout.findViewById(R.id.top_space);

        dialogLayout = (LinearLayout)layout.findViewById(R.id.join_collection_dlg);
        okButton = (Button)layout.findViewById(R.id.join_collection_dlg_ok);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton = (Button)layout.findViewById(R.id.join_collection_dlg_cancel);
        cancelButton.setOnClickListener(buttonClickListener);
        accountContainer = (LinearLayout)layout.findViewById(R.id.join_collection_dlg_account_container);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // A transparent color replaces the default dialog frame, so only the inflated layout,
        // stretched over the screen by the next line, is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // a dismissal of the dialog reports a cancel result
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissWithResult(1);
            }
        });

        // -1 means no saved choice; loadAccounts then preselects primary accounts instead of
        // matching an id.
        int selectedId = -1;
        if (savedInstanceState != null) {
            selectedId = savedInstanceState.getInt("JoinAccountCollectionDialog.selectedItem", -1);
        }
        loadAccounts(selectedId);
        return dialog;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // update the layout for the new orientation
        fillAccountList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("JoinAccountCollectionDialog:onSaveInstanceState()", 2);
        // The key is only written when some row is selected; if none is, restore falls back to -1
        // and primary accounts get preselected again.
        int selectedId = -1;
        for (int i = 0; i < accounts.size(); i++) {
            AccountItem item = accounts.get(i);
            if (item.isSelected()) {
                selectedId = item.getAccountId();
                outState.putInt("JoinAccountCollectionDialog.selectedItem", selectedId);
                break;
            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Result 0 reaches the listener only when some row is selected; otherwise it becomes 1 with id
     * -1. Example: OK with rows A (unselected) and B (selected) reports 0 and B's id; with neither
     * selected the loop stops on B, whose flag is false, so 1 and -1 are sent. With no rows,
     * itemSelected stays null and 1 is sent too.
     */
    void dismissWithResult(int result) {
        Logger2.debug("+++ dismissWithResult(), result:" + result);
        if (resultListener != null) {
            ResultCallback listener = resultListener.get();

            if (listener != null) {
                AccountItem itemSelected = null;
                for (int i = 0; i < accounts.size(); i++) {
                    itemSelected = accounts.get(i);
                    if (itemSelected.isSelected()) {
                        break;
                    }
                }

                if (result != 0 || itemSelected == null || itemSelected.isSelected() == false) {
                    result = 1;
                    listener.onDialogResult(result, -1);
                } else {
                    listener.onDialogResult(0, itemSelected.getAccountId());
                }

            }
        }

        // Clearing the reference makes any later call, such as one from the dismiss listener, skip
        // the callback, so at most one result is delivered.
        resultListener = null;
        dismiss();
    }

    /**
     * Creates no rows; it only adjusts the layout. It counts the accounts that will be listed,
     * shows the top spacer in portrait only, and sets equal top and bottom margins. Portrait
     * always uses the portrait dimension. Landscape uses the landscape dimension for three or
     * fewer accounts and 0 otherwise; for example, five accounts in landscape give no margin.
     */
    void fillAccountList() {
        ArrayList<String> stringsToLookFor = AppGlobals.getSession().getFilteredAccountEmails();
        boolean smsSpecificOnly = (stringsToLookFor != null && !stringsToLookFor.isEmpty());
        List<Account> accList = AppGlobals.getSession().getAccountManager().getVisibleAccounts();
        int accToShow = 0;

        if (null != accList) {
            for (Account acc : accList) {
                // accounts named in the filter list are skipped
                if (smsSpecificOnly) {
                    if (smsSpecificOnly == false || stringsToLookFor.contains(acc.getEmail())) {
                        continue;
                    }
                }

                accToShow++;
            }
        }

        boolean isPortriat = Utils.isPortrait(AppGlobals.appContext);
        Logger2.debug("+++ fillAccountList, isPortriat:" + isPortriat);

        topSpace.setVisibility(isPortriat ? View.VISIBLE : View.GONE);
        int topMargin = 0;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dialogLayout.getLayoutParams();

        if (isPortriat) {
            topMargin = (int)getActivity().getResources().getDimension(R.dimen.join_collection_dlg_top_portriat);
        } else {
            if (accToShow <= 3) {
                topMargin = (int)getActivity().getResources().getDimension(R.dimen.change_primary_dlg_top_landscape);
            }
        }

        params.setMargins(0, topMargin, 0, topMargin);
        dialogLayout.setLayoutParams(params);
    }

    /**
     * Rebuilds accounts from the visible accounts using the same filter as fillAccountList, then
     * redraws the rows. With selectedAccountId -1 every primary account starts selected; otherwise
     * only the account with that id is, and if it no longer exists none is, so OK would report 1.
     */
    void loadAccounts(int selectedAccountId) {
        fillAccountList();
        ArrayList<String> stringsToLookFor = AppGlobals.getSession().getFilteredAccountEmails();
        boolean smsSpecificOnly = (stringsToLookFor != null && !stringsToLookFor.isEmpty());
        // Cleared first because the same list is reused on every call.
        accounts.clear();

        List<Account> accList = AppGlobals.getSession().getAccountManager().getVisibleAccounts();
        if (null != accList) {

            for (Account acc : accList) {
                if (smsSpecificOnly) {
                    if (smsSpecificOnly == false || stringsToLookFor.contains(acc.getEmail())) {
                        continue;
                    }
                }

                boolean selected = false;

                if (selectedAccountId == -1) {
                    selected = acc.isPrimary();
                } else {
                    selected = acc.getAccountId() == selectedAccountId;
                }

                accounts.add(new AccountItem(acc.getEmail(), acc.getAccountId(), selected));
            }
        }

        populateAccountViews();
    }

    /**
     * Shared model for the rows, the saved state and the result; items keep the order returned by
     * getVisibleAccounts.
     */
    ArrayList<AccountItem> accounts = new ArrayList<AccountItem>();

    /**
     * Removing existing rows first keeps a repeat call from duplicating them. Each row carries a
     * type tag and its AccountItem so rowClickListener can recognise account rows and reach their
     * model.
     */
    private void populateAccountViews() {
        accountContainer.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (AccountItem a : accounts) {
            View v = inflater.inflate(R.layout.join_account_collection_row, null);
            v.setTag(R.id.view_item_type, "JoinAccountCollectionDialog.account_view_item");
            v.setTag(R.id.view_item_data, a);

            TextView itemName = (TextView)v.findViewById(R.id.item_name);
            RadioButton rb = (RadioButton)v.findViewById(R.id.radio_selector);
            rb.setChecked(a.isSelected());

            itemName.setText(a.getName());
            v.setOnClickListener(rowClickListener);

            accountContainer.addView(v);
        }

    }

    /**
     * Updates the model by account id, then updates the radios by view identity, so the clicked
     * row shows checked and every other row unchecked.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String type = (String)view.getTag(R.id.view_item_type);
            AccountItem aItem = (AccountItem)view.getTag(R.id.view_item_data);

            if (!TextUtils.isEmpty(type)) {
                if (type.equals("JoinAccountCollectionDialog.account_view_item")) {
                    if (aItem != null) {
                        for (int i = 0; i < accounts.size(); i++) {
                            AccountItem account = accounts.get(i);
                            // The row whose account id equals the clicked one ends up selected,
                            // and all others are cleared.
                            account.setSelected(account.getAccountId() == aItem.getAccountId());
                        }
                    }
                }
            }

            for (int i = 0; i < accountContainer.getChildCount(); i++) {
                View v = accountContainer.getChildAt(i);

                if (v != null) {
                    TextView itemName = (TextView)v.findViewById(R.id.item_name);
                    RadioButton rb = (RadioButton)v.findViewById(R.id.radio_selector);
                    rb.setChecked(v == view);
                }
            }
        }
    };

}
