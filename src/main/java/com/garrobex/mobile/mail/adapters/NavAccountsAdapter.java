/*
 * Supplies the rows of an accounts list in a navigation drawer and lets the user reorder them by
 * dragging. refresh rebuilds the list from the session's account manager through buildAccountList,
 * which sorts the accounts, places the all-accounts collection entry and then reapplies an order
 * saved as JSON in the session preferences. Binding shows each account's description, email,
 * unread count, selection background and status icons, and row taps reach the AccountListener
 * after a short delay. Each move swaps two entries and writes the whole order back through
 * orderedAccountsJson, in the format buildAccountList reads.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.nav.ReorderTouchCallback;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavAccountsAdapter extends RecyclerView.Adapter implements ReorderTouchCallback.MoveListener {

    /**
     * Called without a null check in bindAccountViewHolder and from the attention icon, so it must
     * be set before rows are bound.
     */
    public AccountListener listener;
    private Context context;
    private Account selectedAccount;
    /**
     * When false, no row gets the selected background, not even the selected account's.
     */
    private boolean selectionEnabled;
    /**
     * Built by buildAccountList; its indexes are the adapter positions, and moves reorder it in
     * place.
     */
    private List<Account> accounts;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AccountViewHolder instances.
        bindAccountViewHolder((AccountViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAccountViewHolder(parent, viewType);
    }

    public NavAccountsAdapter(Context pContext, Account pSelectedAccount, AccountListener pAccountListener, boolean pSelectionEnabled) {

        this.context = pContext;

        // setSelectedAccount already calls refresh; the second refresh below runs after the
        // listener is set.
        setSelectedAccount(pSelectedAccount, pSelectionEnabled);

        this.listener = pAccountListener;

        refresh();
    }

    public AccountViewHolder createAccountViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_list_item, parent, false);

        return new AccountViewHolder(view, this);
    }

    @Override
    public int getItemCount() {
        return (accounts != null) ? accounts.size() : 0;
    }

    public void bindAccountViewHolder(AccountViewHolder holder, int position) {

        // Without a selected account nothing is bound, since the selection test needs its id; a
        // null entry is skipped.
        if (accounts == null || selectedAccount == null) {
            return;
        }

        Account account = accounts.get(position);
        if (account != null) {
            // Selection is decided by equal account ids, not by object identity.
            bindAccountItem(account, (account.getAccountId() == selectedAccount.getAccountId()), holder);
        }

        // The listener hears onAccountsUpdated once for every row bound, not once per refresh.
        listener.onAccountsUpdated();
    }

    /**
     * The second argument becomes selectionEnabled; refresh then rebuilds the list and redraws
     * every row.
     */
    public void setSelectedAccount(Account pAccount, boolean pReset) {

        this.selectedAccount = pAccount;
        this.selectionEnabled = pReset;
        refresh();
    }

    public void refresh() {

        accounts = buildAccountList();
        notifyDataSetChanged();
    }

    List<Account> buildAccountList() {

        // With exactly one account, that list is returned unsorted and without the all-accounts
        // entry. A copy is sorted and added to, so the account manager's own list is left as it is.
        List<Account> accountList = new ArrayList<>(AppGlobals.getSession().getAccountManager().getAccounts());

        int accountCount = accountList.size();
        if (accountCount == 1) {
            return accountList;
        }

        // The all-accounts entry is placed apart from the sorted accounts.
        Account allAccounts = AppGlobals.getSession().getAccountManager().getCollectionAccount();
        accountList.remove(allAccounts);
        // Primary accounts come first, and the rest follow by email in String order. That order is
        // case-sensitive, so "B..." sorts before "a..." because uppercase letters precede
        // lowercase.
        Collections.sort(accountList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareAccounts((Account) lhs, (Account) rhs);
            }

            public int compareAccounts(Account account1, Account account2) {
                if (account1.isPrimary()) {
                    return -1;
                }
                if (account2.isPrimary()) {
                    return 1;
                }
                return account1.getEmail().compareTo((account2.getEmail()));
            }
        });

        String str = AppGlobals.getSession().getOrderedAccountsPref();
        boolean ordered = false;
        // A saved order applies only when the preference is non-empty and parses as a non-empty
        // JSON array. A parse failure is swallowed and the sorted order is kept.
        if (!TextUtils.isEmpty(str) && accountList != null && !accountList.isEmpty()) {
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(str);
            } catch (Exception e) {
            }
            if (jsonArray != null && jsonArray.length() > 0) {
                // The map is keyed by email and filled in sorted order, so accounts the saved
                // order does not mention keep their sorted order when appended after it.
                LinkedHashMap<String, Account> accountMap = new LinkedHashMap<>();
                for (Account account : accountList) {
                    accountMap.put(account.getEmail(), account);
                }
                List<Account> orderedAccountList = new ArrayList<>();
                int len = jsonArray.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject jsonAccount = null;
                    try {
                        // A malformed entry, or one missing either key, throws inside the try and
                        // only that entry is skipped.
                        jsonAccount = jsonArray.getJSONObject(i);
                        boolean isAggregated = jsonAccount.getBoolean("com.garrobex.mobile.mail.ORDERED_ACCOUNT_IS_ALL_ACCOUNT");
                        if (isAggregated) {
                            if (allAccounts != null) {
                                orderedAccountList.add(allAccounts);
                            }
                        } else {
                            String email = jsonAccount.getString("com.garrobex.mobile.mail.ORDERED_ACCOUNT_EMAIL");
                            // Removing the account as it is placed means an email listed twice is
                            // added once. An email with no matching account is skipped.
                            Account account = accountMap.remove(email);
                            if (account != null) {
                                orderedAccountList.add(account);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if (!accountMap.isEmpty()) {
                    for (Account a : accountMap.values()) {
                        orderedAccountList.add(a);
                    }
                }
                // Example: sorted accounts A and B with a saved order of [all-accounts, B] give
                // [all-accounts, B, A]. The collection entry appears only where the saved order
                // has an entry flagged as all-accounts.
                if (!orderedAccountList.isEmpty()) {
                    ordered = true;
                    accountList = orderedAccountList;
                }
            }
        }

        // Without a usable saved order the collection entry goes first. If the account manager has
        // none, a null is inserted and that row is skipped when bound.
        if (!ordered) {
            accountList.add(0, allAccounts);
        }

        return accountList;
    }

    private void bindAccountItem(final Account account, boolean selected, final AccountViewHolder viewHolder) {

        viewHolder.account = account;

        if (account.isAggregated()) {
            // The tag marks the row's description view: a fixed string for the all-accounts row,
            // otherwise the account email.
            viewHolder.descriptionText.setTag("all_accounts_view_tag");
            viewHolder.descriptionText.setText(context.getResources().getString(R.string.all_accounts));
            viewHolder.emailText.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.descriptionText.setTag(account.getEmail());
            viewHolder.descriptionText.setText(account.getDescription());
            viewHolder.emailText.setText(account.getEmail());
            viewHolder.emailText.setVisibility(View.VISIBLE);
        }

        int unreadCount;
        // The all-accounts row shows the session total. Other accounts show their primary folder's
        // count, or no badge when there is no primary folder.
        if (account.isAggregated()) {
            unreadCount = AppGlobals.getSession().getTotalUnreadCount();
        } else if (account.getPrimaryFolder() != null) {
            unreadCount = account.getPrimaryFolder().getUnreadCount();
        } else {
            unreadCount = 0;
        }
        if (unreadCount > 0) {
            String unreadString;
            // Counts at or above the folder_max_number_of_unread_displayed integer show the
            // max_unread_count string instead. Smaller counts are formatted for the default
            // locale, e.g. 1234 as "1,234" in an English locale.
            if (unreadCount >= context.getResources().getInteger(R.integer.folder_max_number_of_unread_displayed)) {
                unreadString = context.getString(R.string.max_unread_count);
            } else {
                unreadString = NumberFormat.getIntegerInstance().format(unreadCount);
            }
            viewHolder.unreadCountText.setVisibility(View.VISIBLE);
            viewHolder.unreadCountText.setText(unreadString);
        } else {
            viewHolder.unreadCountText.setVisibility(View.GONE);
        }

        viewHolder.selected = selected;
        viewHolder.updateBackground();

        // The all-accounts row skips the attention and captcha icon handling.
        if (account.isAggregated()) {
            return;
        }

        // Every branch below sets both icons, so a recycled row of a regular account does not keep
        // an icon from the account it showed before.
        if (!account.isUsable()) {
            boolean isPrimaryAccount;
            if (AppGlobals.getSession().getAccountManager().isInCollection()) {
                // in the 'All Accounts' view, only the primary account or an account with status 1 shows the attention icon
                isPrimaryAccount = account.isPrimary() || account.getStatus() == 1;
            } else {
                // Outside the collection view an unusable account always shows the attention icon.
                isPrimaryAccount = true;
            }
            if (isPrimaryAccount) {
                viewHolder.captchaIcon.setVisibility(View.GONE);
                viewHolder.attentionIcon.setVisibility(View.VISIBLE);
                viewHolder.attentionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAccountActionRequested(account, true);
                    }
                });
            } else {
                viewHolder.captchaIcon.setVisibility(View.GONE);
                viewHolder.attentionIcon.setVisibility(View.GONE);
            }
        } else {
            if (account.isCaptcha()) {
                viewHolder.attentionIcon.setVisibility(View.GONE);
                viewHolder.captchaIcon.setVisibility(View.VISIBLE);
                viewHolder.captchaIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppGlobals.getSession().getCaptchaManager().startCaptchaFlow(account.getAccountId());
                    }
                });
            } else {
                viewHolder.captchaIcon.setVisibility(View.GONE);
                viewHolder.attentionIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        Logger2.debug("+++ onItemMove(), fromPosition:" + fromPosition +
                ", toPosition:" + toPosition);
        try {
            // The entries at fromPosition and toPosition are swapped directly. An out-of-range
            // pair is logged with the list size instead of thrown, and the move is still notified
            // and the order saved.
            Collections.swap(accounts, fromPosition, toPosition);
        } catch (IndexOutOfBoundsException e) {
            Utils.logException(new Exception("AccountsNavAdapter:Collections.swap" + accounts.size() + "," + fromPosition + "," + toPosition + "," + e));
        }
        notifyItemMoved(fromPosition, toPosition);
        // The order is written to the preferences on every move, not only when a drag ends.
        saveOrderedAccounts();
    }

    void saveOrderedAccounts() {
        String str = orderedAccountsJson();
        Logger2.info("+++ <<<>>> saveOrderedAccountListToPref(), jsonStr:" + str);
        AppGlobals.getSession().saveOrderedAccountsPref(str);
    }

    String orderedAccountsJson() {
        // Each entry holds its position, email and all-accounts flag under the keys
        // buildAccountList reads. Only the email and flag are read back, so array order alone
        // carries the ordering; e.g. [all-accounts, A] gives two objects with positions 0 and 1.
        JSONArray jsonArray = new JSONArray();
        int position = 0;
        for (Account account : accounts) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("com.garrobex.mobile.mail.ORDERED_ACCOUNT_POSITION_FIELD", position);
                jsonObject.put("com.garrobex.mobile.mail.ORDERED_ACCOUNT_EMAIL", account.getEmail());
                jsonObject.put("com.garrobex.mobile.mail.ORDERED_ACCOUNT_IS_ALL_ACCOUNT", account.isAggregated());
            } catch (Exception e) {
            }
            if (jsonObject != null) {
                ++position;
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Callbacks to the owner of the list: a row tap, a request to act on an unusable account, and
     * each bind.
     */
    public interface AccountListener {
        void onAccountClicked(Account account);

        void onAccountActionRequested(Account account, boolean accountsVisible);

        void onAccountsUpdated();
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View itemView;
        public TextView unreadCountText;
        public TextView descriptionText;
        public TextView emailText;
        public ImageView captchaIcon;
        public ImageView attentionIcon;
        public Account account;
        /**
         * Set on every bind; updateBackground reads it together with the adapter's
         * selectionEnabled.
         */
        public boolean selected;
        private NavAccountsAdapter adapter;

        public AccountViewHolder(View itemView, NavAccountsAdapter adapter) {
            super(itemView);
            this.itemView = itemView;
            descriptionText = (TextView) itemView.findViewById(R.id.account_description);
            emailText = (TextView) itemView.findViewById(R.id.account_email);
            unreadCountText = (TextView) itemView.findViewById(R.id.account_unread_count);
            captchaIcon = (ImageView) itemView.findViewById(R.id.nav_captcha_icon);
            attentionIcon = (ImageView) itemView.findViewById(R.id.nav_attention_icon);
            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // The click is forwarded after 50 ms, and the account passed is whichever one this
            // holder is bound to at that moment.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null && adapter.listener != null) {
                        adapter.listener.onAccountClicked(account);
                    }
                }
            }, 50);
        }

        public void setHoverBackground() {
            itemView.setBackgroundColor(AppGlobals.appContext.getResources().getColor(R.color.white_opaque_30));
        }

        /**
         * Restores full opacity and the background chosen by selection, undoing setHoverBackground
         * or any alpha change.
         */
        public void resetView() {
            itemView.setAlpha(1.0f);
            updateBackground();
        }

        public void updateBackground() {
            // The row background needs both selected and selectionEnabled, while the unread badge
            // drawable follows selected alone. With selection disabled, the selected account keeps
            // its selected badge on a transparent row.
            itemView.setBackgroundResource(!selected || !selectionEnabled ?
                    R.color.transparent : R.color.nav_selected_item_background_color);

            int unreadCountBackground = selected ? R.drawable
                    .unread_count_left_nav_selected_background : R.drawable
                    .unread_count_left_nav_background;
            Drawable d = AppGlobals.appContext.getResources().getDrawable(unreadCountBackground);
            unreadCountText.setBackground(d);
        }
    }
}
