/*
 * Asks what to do when a main account already belongs to a collection: merge other accounts into
 * it, replace, or cancel, and reports the choice through a weakly held MergeResultListener.
 * setupContent builds accountItems from the visible accounts and the collection entries and sets
 * the text, with the dialog in mode 0. Pressing merge with more than nine items switches to mode
 * 1, which shows checkbox rows so the user picks at most nine. Both merge and replace funnel into
 * dismissWithResult, which turns accountItems and collectionData into the map passed to onMerge,
 * or hands collectionData to onReplace. Cancel and back dismiss without any callback.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.ui.settings.JoinAccountCollectionDialog.AccountItem;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeOrReplaceAccountCollectionDialog extends BaseDialogFragment {
    /**
     * onReplace gets the collection entries as held by the dialog; onMerge gets a map from item
     * name or email to an access token, where entries without a resolved account carry an empty
     * token.
     */
    public interface MergeResultListener {
        void onReplace(Account mainAccount, String redirAccount, HashMap<String, AccountInfo> collectionData);

        void onMerge(Account mainAccount, String redirAccount, HashMap<String, String> collectionData);
    }

    private final static String TAG = MergeOrReplaceAccountCollectionDialog.class.getSimpleName();

    View topSpace;
    LinearLayout dialogLayout;
    Button mergeButton;
    Button replaceButton;
    Button cancelButton;
    LinearLayout accountContainer;
    TextView titleText;
    TextView messageText;
    /**
     * Collection entries keyed by whatever findAliasKey matches; newInstance stores the caller's
     * map as given, buildAccountItems reads only a copy, but dismissWithResult(0) removes entries
     * from this map itself.
     */
    HashMap<String, AccountInfo> collectionData;
    Account mainAccount;
    String collectionId;
    WeakReference<MergeResultListener> listener;
    /**
     * 0 is the initial merge-or-replace choice, and 1 is the limit mode with selectable rows. Mode
     * is not saved, so a recreated dialog starts over in mode 0.
     */
    int mode = 0;

    /**
     * The dialog is non-cancelable, so back is consumed here and simply dismisses, with no
     * listener callback.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                result = true;
            }

            return result;
        }
    };

    /**
     * Merge and replace both end in dismissWithResult; cancel only dismisses.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.merge_collection_dlg_cancel:
                    dismiss();
                    break;
                case R.id.merge_collection_dlg_replace:
                    // In mode 1, a replace button whose tag is 3 acts as cancel; in every other
                    // case the press replaces.
                    if (mode == 1) {
                        boolean cancelPressed = (Integer)v.getTag() == 3;
                        if (cancelPressed) {
                            dismiss();
                            break;
                        }
                    }

                    onReplaceClicked();
                    break;
                case R.id.merge_collection_dlg_merge:
                    onMergeClicked();
                    break;
            }
        }

    };

    /**
     * Built non-cancelable around the caller's own account and map. The listener is held weakly
     * and is not restored after recreation, while the account id, collection id and map are saved.
     */
    public static MergeOrReplaceAccountCollectionDialog newInstance(Account account,
            String collectionId, HashMap<String, AccountInfo> collectionData,
            MergeResultListener l) {
        MergeOrReplaceAccountCollectionDialog dialog = new MergeOrReplaceAccountCollectionDialog();
        dialog.setCancelable(false);
        dialog.setListener(l);
        dialog.collectionData = collectionData;
        dialog.mainAccount = account;
        dialog.collectionId = collectionId;
        return dialog;
    }

    public void setListener(MergeResultListener l) {
        listener = new WeakReference<MergeOrReplaceAccountCollectionDialog.MergeResultListener>(l);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.merge_account_collection_dlg, null);

        topSpace = layout.findViewById(R.id.top_space);

        dialogLayout = (LinearLayout)layout.findViewById(R.id.merge_collection_dlg);
        mergeButton = (Button)layout.findViewById(R.id.merge_collection_dlg_merge);
        mergeButton.setOnClickListener(buttonClickListener);
        replaceButton = (Button)layout.findViewById(R.id.merge_collection_dlg_replace);
        replaceButton.setOnClickListener(buttonClickListener);
        cancelButton = (Button)layout.findViewById(R.id.merge_collection_dlg_cancel);
        cancelButton.setOnClickListener(buttonClickListener);
        titleText = (TextView)layout.findViewById(R.id.merge_collection_dlg_title);
        messageText = (TextView)layout.findViewById(R.id.merge_collection_dlg_msg);
        accountContainer = (LinearLayout)layout.findViewById(R.id.join_collection_dlg_account_container);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setOnKeyListener(keyListener);

        // Restores from saved state; the main account is looked up again by its saved id.
        if (savedInstanceState != null) {
            int aid = savedInstanceState.getInt("MergeOrReplaceAccountCollectionDialog.accountId");
            mainAccount = AppGlobals.getSession().getAccountManager().findAccountById(aid);
            collectionId = savedInstanceState.getString("MergeOrReplaceAccountCollectionDialog.collectionId");
            collectionData = (HashMap<String, AccountInfo>)savedInstanceState
                    .getSerializable("MergeOrReplaceAccountCollectionDialog.dataHashMap");
        }
        // setupContent runs on every creation, which resets mode to 0 and discards any limit-mode
        // selection.
        setupContent();
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("MergeOrReplaceAccountCollectionDialog:onSaveInstanceState()", Log.VERBOSE);
        // mainAccount must be non-null here, since its id is read unconditionally.
        outState.putInt("MergeOrReplaceAccountCollectionDialog.accountId", mainAccount.getAccountId());
        outState.putString("MergeOrReplaceAccountCollectionDialog.collectionId", collectionId);
        outState.putSerializable("MergeOrReplaceAccountCollectionDialog.dataHashMap", collectionData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout();
    }

    /**
     * Three outcomes: 1 merges every item in accountItems, 0 merges only the rows selected in
     * limit mode, and any other value replaces with collectionData. Nothing is reported if the
     * listener is gone, but the dialog is still dismissed.
     */
    void dismissWithResult(int result) {
        Logger2.debug("+++ dismissWithResult(), result:" + result);
        if (listener != null) {
            MergeResultListener listener = this.listener.get();
            if (listener != null) {
                AccountManager accountManager = AppGlobals.getSession().getAccountManager();

                if (result == 1) {
                    HashMap<String, String> mergeList = new HashMap<String, String>();
                    List<Account> dataList = AppGlobals.getSession().getAccountManager().getVisibleAccounts();
                    // Each item name is resolved to an account by key, then by case-insensitive
                    // email or alias among the visible accounts; names that resolve to nothing are
                    // left out of the map. Example: items x@a (an account) and y@b (an entry with
                    // no matching account) yield one entry, x@a mapped to its access token.
                    for (int i = accountItems.size() - 1; i >= 0; i--) {
                        String ai = accountItems.get(i).getName();
                        Account acc = accountManager.getAccountByKey(ai);
                        if (acc == null) {
                            for (Account visibleAcc : dataList) {
                                if (visibleAcc.getEmail().equalsIgnoreCase(ai) || visibleAcc.hasAlias(ai)) {
                                    acc = visibleAcc;
                                    break;
                                }
                            }
                        }
                        if (acc != null) {
                            // add the alias to the mergeList hashMap
                            mergeList.put(ai, acc.getAccessToken());
                        }
                    }
                    listener.onMerge(mainAccount, collectionId, mergeList);
                } else if (result == 0) {
                    HashMap<String, String> mergeList = new HashMap<String, String>();
                    // Walks backwards because items are removed by index. Unselected items are
                    // dropped. A selected item that resolves, by key or by case-insensitive email
                    // only, is added with its token and removed together with its collection
                    // entry. Selected items that resolve to nothing stay in the list.
                    for (int i = accountItems.size() - 1; i >= 0; i--) {
                        AccountItem item = accountItems.get(i);
                        if (!item.isSelected()) {
                            accountItems.remove(i);
                        } else {
                            String ai = item.getName();
                            Account acc = accountManager.getAccountByKey(ai);
                            if (acc == null) {
                                List<Account> dataList = accountManager.getVisibleAccounts();
                                for (Account visibleAcc : dataList) {
                                    if (visibleAcc.getEmail().equalsIgnoreCase(ai)) {
                                        acc = visibleAcc;
                                        break;
                                    }
                                }
                            }
                            if (acc != null) {
                                mergeList.put(ai, acc.getAccessToken());
                                accountItems.remove(i);
                                String ck = accountManager.findAliasKey(ai, this.collectionData);
                                if (!TextUtils.isEmpty(ck)) {
                                    collectionData.remove(ck);
                                }
                            }
                        }
                    }
                    // Only selected, unresolved items remain at this point; their collection
                    // entries are removed as well.
                    for (int i = accountItems.size() - 1; i >= 0; i--) {
                        String ai = accountItems.get(i).getName();
                        String ck = accountManager.findAliasKey(ai, collectionData);
                        if (!TextUtils.isEmpty(ck)) {
                            collectionData.remove(ck);
                        }
                    }
                    // Whatever is left in collectionData, the entries that no selected item
                    // matched, is added under its email with an empty token.
                    if (!collectionData.isEmpty()) {
                        Collection<AccountInfo> values = collectionData.values();
                        for (AccountInfo ai : values) {
                            mergeList.put(ai.email, "");
                        }
                    }

                    listener.onMerge(mainAccount, collectionId, mergeList);
                } else {
                    listener.onReplace(mainAccount, collectionId, collectionData);
                }
            }
        }

        dismiss();
    }

    /**
     * Works like the join dialog's layout sizing except in landscape: three or fewer accounts get
     * no margin and more get the landscape dimension, so five accounts in landscape use the
     * dimension.
     */
    void updateLayout() {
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
            topMargin = (int)getActivity().getResources().getDimension(R.dimen.change_primary_dlg_top_portriat);
        } else {
            if (accToShow <= 3) {
                topMargin = 0;
            } else {
                topMargin = (int)getActivity().getResources().getDimension(R.dimen.change_primary_dlg_top_landscape);
            }
        }

        params.setMargins(0, topMargin, 0, topMargin);
        dialogLayout.setLayoutParams(params);
    }

    /**
     * Rows for both modes; filled by buildAccountItems and trimmed by dismissWithResult(0).
     */
    ArrayList<AccountItem> accountItems = new ArrayList<AccountItem>();

    /**
     * Lists every visible account except the main one (case-insensitive email) with its id. It
     * then lists every collection entry that no visible account's email matched, named by its key
     * with id -1; all items start unselected. Working on the aliasList copy lets matched entries
     * be removed without touching collectionData. If getVisibleAccounts returns null, no items at
     * all are added.
     */
    void buildAccountItems() {
        accountItems.clear();
        HashMap<String, AccountInfo> aliasList = new HashMap<String, AccountInfo>();
        if (collectionData != null) {
            aliasList.putAll(collectionData);
        }

        List<Account> accList = AppGlobals.getSession().getAccountManager().getVisibleAccounts();
        if (null != accList) {
            for (Account acc : accList) {
                // remove already connected account from the alias list
                if (aliasList != null && !aliasList.isEmpty()) {
                    // When nothing matches, removing the returned key has no effect on the copy.
                    String already = AppGlobals.getSession().getAccountManager().findAliasKey(acc.getEmail(), aliasList);
                    aliasList.remove(already);
                }
                if (!mainAccount.getEmail().equalsIgnoreCase(acc.getEmail())) {
                    accountItems.add(new AccountItem(acc.getEmail(), acc.getAccountId(), false));
                }
            }

            // add the rest as not connected aliases
            if (aliasList != null && !aliasList.isEmpty()) {
                for (Map.Entry<String, AccountInfo> e : aliasList.entrySet()) {
                    AccountInfo ai = e.getValue();
                    accountItems.add(new AccountItem(e.getKey(), -1, false));
                }
            }
        }
    }

    /**
     * In mode 0, more than nine items switches to limit mode instead of merging: ten items show
     * the selectable list, while nine merge directly with result 1. In mode 1 the press merges the
     * selection with result 0.
     */
    void onMergeClicked() {
        if (mode == 0) {
            int count = accountItems.size();
            if (count > 9) {
                showLimitReached();
            } else {
                dismissWithResult(1);
            }
        } else if (mode == 1) {
            dismissWithResult(0);
        }
    }

    void onReplaceClicked() {
        dismissWithResult(2);
    }

    /**
     * Repeats the count check, so it acts only above nine items. It retitles the dialog, hides
     * replace and builds the checkbox rows, which are built nowhere else.
     */
    void showLimitReached() {
        int count = accountItems.size();
        if (count > 9) {
            mode = 1;
            String t = getResources().getString(R.string.account_limit_reached);
            titleText.setText(t);
            String m = getResources().getString(R.string.select_account_from_list);
            messageText.setText(m);
            replaceButton.setVisibility(View.GONE);
            populateRows();
        }
    }

    int countSelected() {
        int count = 0;
        for (int i = 0; i < accountItems.size(); i++) {
            AccountItem item = accountItems.get(i);
            if (item.isSelected()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Refuses when nine or more are already selected; for example, with nine checked, a tenth tap
     * returns false and shows the over-limit alert. The alert is shown only while the fragment is
     * alive, but the refusal holds either way.
     */
    boolean canSelectMore() {
        int count = countSelected();
        boolean result = true;
        if (count >= 9) {
            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
            builder.setMessage(getResources().getString(R.string.over_limit_need_unselect));
            builder.setPositiveButton(R.string.ok_button, l);
            if (Utils.isFragmentAlive(this)) {
                builder.show();
            }
            result = false;
        }

        return result;
    }

    /**
     * populateRows is not called here, so account rows appear only after showLimitReached.
     */
    void setupContent() {
        mode = 0;
        buildAccountItems();
        updateLayout();
        String t = getResources().getString(R.string.existing_alto_experience);
        titleText.setText(t);
        String m = getResources().getString(R.string.alredy_an_alto_main_account, mainAccount.getEmail());
        messageText.setText(m);
    }

    /**
     * Each row has two click targets, the checkbox and the name text, both tagged with the same
     * AccountItem.
     */
    private void populateRows() {
        accountContainer.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (AccountItem a : accountItems) {
            View v = inflater.inflate(R.layout.merge_account_collection_row, null);
            CheckBox cb;
            TextView itemName = (TextView)v.findViewById(R.id.item_name);
            cb = (CheckBox)v.findViewById(R.id.radio_selector);
            cb.setChecked(a.isSelected());
            cb.setTag(R.id.view_item_data, a);
            // Deselecting is always allowed, and selecting needs canSelectMore. A CheckBox flips
            // its own state before this listener runs, so the box is then set to the model value,
            // which undoes the tap when selection is refused.
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountItem annex = (AccountItem) view.getTag(R.id.view_item_data);
                    if (annex != null) {
                        boolean newValue = annex.isSelected();
                        if (annex.isSelected() ||
                                !annex.isSelected() && canSelectMore()) {
                            annex.setSelected(!annex.isSelected());
                            newValue = annex.isSelected();
                        }
                        if (view instanceof CheckBox) {
                            ((CheckBox) view).setChecked(newValue);
                        }
                    }
                }
            });

            itemName.setText(a.getName());
            itemName.setTag(R.id.view_item_type, "MergeOrReplaceAccountCollectionDialog.account_view_item");
            itemName.setTag(R.id.view_item_data, a);
            itemName.setOnClickListener(rowClickListener);
            accountContainer.addView(v);
        }
    }

    /**
     * Handles taps on the name text. It finds the first item whose name matches case-insensitively
     * and toggles it under the same nine-item rule. It then flips the checkbox in the row whose
     * name view was tapped.
     */
    View.OnClickListener rowClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            String type = (String)view.getTag(R.id.view_item_type);
            AccountItem aItem = (AccountItem)view.getTag(R.id.view_item_data);

            if (!TextUtils.isEmpty(type)) {
                if (type.equals("MergeOrReplaceAccountCollectionDialog.account_view_item") &&
                    aItem != null) {
                    AccountItem theItem = null;
                    int index = 0;
                    while (index < accountItems.size()) {
                        AccountItem item = accountItems.get(index);
                        if (item.getName().equalsIgnoreCase(aItem.getName())) {
                            theItem = item;
                            break;
                        } else {
                            index++;
                        }
                    }

                    if (theItem != null) {
                        if (theItem.isSelected() ||
                            !theItem.isSelected() && canSelectMore()) {
                            theItem.setSelected(!theItem.isSelected());

                            for (int i = 0; i < accountContainer.getChildCount(); i++) {
                                View v = accountContainer.getChildAt(i);

                                if (v != null) {
                                    TextView itemName = (TextView)v.findViewById(R.id.item_name);
                                    CheckBox rb = (CheckBox)v.findViewById(R.id.radio_selector);
                                    if (itemName == view) {
                                        rb.setChecked(!rb.isChecked());
                                        break;
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    };
}
