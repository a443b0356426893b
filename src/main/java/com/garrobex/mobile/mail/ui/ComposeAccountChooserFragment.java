/*
 * Builds the list of sender addresses that the compose screen can send from, and reports the
 * picked one to the listener before closing. setArguments may limit the list to one account id,
 * and it must run before getCurrentFolder for that limit to apply. getCurrentFolder copies the
 * account manager's accounts and makes one entry for each alias of each account whose status is
 * OK. It tags entries whose alias differs from the account email, fills the adapter with them, and
 * wires the click handler that returns the selection.
 */
package com.garrobex.mobile.mail.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.ComposeAccountChooserAdapter;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a List Fragment that displays the account chooser
 * dialog for the compose message sliding dialog
 */
public class ComposeAccountChooserFragment extends MiniMenuListFragment {

    /**
     * Nothing happens here; the choice is passed on from the item click handler instead.
     */
    @Override
    public void onDone() {
    }

    /********************************************************************************************
     * use this to set an account for which aliases are to be used in the list
     * You cannot change account using the list.
     ********************************************************************************************/
    private int accountFilter = -1;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Without this key the filter stays at minus one and every account is eligible.
        if (args != null && args.containsKey("use_account_for_list")) {
            accountFilter = args.getInt("use_account_for_list");
        }
    }

    @Override
    /**
     * Setup the contents of the adapter
     */
    public void getCurrentFolder() {
        // A copy is taken so that dropping the first entry below leaves the account manager's own
        // list untouched.
        ArrayList<Account> accounts = new ArrayList<>(AppGlobals.getSession().getAccountManager().getAccounts());
        int accountsSize = accounts.size();
        // The list is built only when there is a choice to make: two or more accounts, or one
        // account with at least two aliases. A single account with one alias gets no adapter,
        // though the click handler is still attached.
        if (accountsSize > 1 || (accountsSize == 1 && accounts.get(0).getAliases().size() > 1)) {

            // With more than one account, the first account in the manager's order is dropped and
            // never offered.
            if (accountsSize > 1)
                accounts.remove(0);

            List<SenderKey> senderKeyList = new ArrayList<>();
            List<String> senderKeyList2 = new ArrayList<>();

            for (Account acc : accounts) {

                if (!acc.isStatusOk() || (accountFilter != -1 && accountFilter != acc.getAccountId()))
                    continue;
                List<Attribute> mailAliases = acc.getAliases();
                if (mailAliases != null && mailAliases.size() > 0) {
                    for (Attribute alias : acc.getAliases()) {
                        SenderKey senderKey = new SenderKey(acc, alias.getValue());

                        senderKeyList.add(senderKey);
                        String aliasVal = alias.getValue().toUpperCase();
                        if (senderKeyList2.contains(aliasVal)) {
                            // additional account, set tag
                            if (!alias.getValue().equalsIgnoreCase(acc.getEmail())) {
                                // set tag as alias(account email)
                                senderKey.setTag(alias.getValue() + "(" + acc.getEmail() + ")");
                            }
                            break;
                        } else {
                            senderKeyList2.add(aliasVal);
                        }

                    }
                } else {
                    SenderKey senderKey = new SenderKey(acc, acc.getEmail());
                    senderKeyList.add(senderKey);
                    String emailVal = acc.getEmail().toUpperCase();
                    if (senderKeyList2.contains(emailVal)) {
                        // set tag as email(account email)
                        senderKey.setTag(acc.getEmail() + "(" + acc.getEmail() + ")");
                        break;
                    } else {
                        senderKeyList2.add(emailVal);
                    }
                }
            }
            // now add the aliases
            senderKeyList.clear();
            // This pass produces the entries that are shown, using the same status and filter
            // checks as the loop above.
            for (Account acc : accounts) {

                if (!acc.isStatusOk() || (accountFilter != -1 && accountFilter != acc.getAccountId()))
                    continue;

                for (Attribute alias : acc.getAliases()) {
                    SenderKey senderKey = new SenderKey(acc, alias.getValue());
                    // additional account, set tag
                    if (!alias.getValue().equalsIgnoreCase(acc.getEmail())) {
                        // set tag as alias(account email)
                        senderKey.setTag(alias.getValue() + "(" + acc.getEmail() + ")");
                    }

                    senderKeyList.add(senderKey);
                }
            }

            ComposeAccountChooserAdapter senderAdapter = new ComposeAccountChooserAdapter(getActivity(), R.layout.compose_account_chooser_item, R.id.account_email, senderKeyList);
            setAdapter(senderAdapter);

        }

        // listView and listener come from the superclass; the handler is set even when no adapter
        // was set above.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are SenderKey objects because the adapter was built from senderKeyList.
                SenderKey senderKey = (SenderKey) listView.getItemAtPosition(position);
                listener.onDataChanged(16, senderKey);
                // The chooser closes only after the listener has received the selection.
                dismiss();
            }
        });
    }

}
