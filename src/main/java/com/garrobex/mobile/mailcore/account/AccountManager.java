/*
 * Keeps the app's mail accounts in memory, loaded in _id order from the account content provider
 * into a list and into a map keyed by each account's prefs name. When a second real account is
 * loaded or added, an aggregate account with id 0 is built and placed at index 0. The constructor
 * registers this manager with the MailProvider host and loads the accounts, and the static helpers
 * then reach the last constructed instance. Adding, updating and removing accounts write the
 * provider and keep the list, the map and the aggregate in step. A collection mode is tracked by a
 * token, a collection id and a set of hidden accounts, all cached in fields and saved in one
 * private shared-preferences file; collection changes go through host commands and finish in their
 * callbacks.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.ActionCallback;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.R;
import com.garrobex.mobile.mailcore.credentials.AuthUtils;
import com.garrobex.mobile.mailcore.credentials.CredentialProvider;
import com.garrobex.mobile.mailcore.cache.DetailCallback;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.ChangePrimaryCommand;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountManager {
    /**
     * Keys in the common settings file read and written through loadSetting and saveSetting; the
     * matching fields below cache their values.
     */
    private static String prefJasCookies = "pref_jas_cookies";
    private static String prefCollectionSgToken = "pref_collection_account_sg_token";
    private static String prefCollectionId = "pref_account_collection_id";

    /**
     * Set only at the end of the constructor, after loading, so the static helpers return null
     * until one manager exists; the last manager constructed replaces any earlier one.
     */
    public static AccountManager instance;

    /**
     * Null until reset runs. Several lookups check only that this map is non-empty and then scan
     * the accounts list, so the list and map must change together.
     */
    private HashMap<String, Account> accountsByKey = null;
    /**
     * Rows come in ascending _id order; when an aggregate account exists it sits at index 0, ahead
     * of the real accounts.
     */
    private List<Account> accounts = null;
    String collectionId;
    /**
     * -1 means no account is selected. loadAccounts reads the stored "selected_account_id" setting
     * into it, and removeAccount sets it back to -1 when it finishes.
     */
    int selectedAccountId = -1;
    /**
     * Cached values of the saved settings; their getters reload from preferences whenever the
     * cached value is empty.
     */
    String jasCookies;
    String sgToken;
    /**
     * Maps each hidden email to itself; the keys are saved as one comma-joined string under
     * HIDDEN_ACCOUNT_IN_COLLECTION.
     */
    HashMap<String, String> hiddenAccounts = new HashMap<String, String>(); // accounts
                                                                            // hidden
                                                                            // within
                                                                            // Collection

    MailProvider mailHost;

    /**
     * The host receives this manager before the accounts are loaded, while instance is set only
     * after loading, so getInstance still returns null during the first load.
     */
    public AccountManager(MailProvider host) {
        mailHost = host;
        mailHost.setAccountManager(this);
        loadAccounts(host.getContext());
        instance = this;
    }

    public static AccountManager getInstance() {
        return instance;
    }

    public static Account getAccountById(int accountId) {
        return instance != null ? instance.findAccountById(accountId) : null;
    }

    /**
     * False when no manager exists, when the host does not require authentication, or when no
     * collection token is stored.
     */
    public static boolean isCollectionActive() {
        return instance != null && instance.mailHost.isAuthRequired() && instance.isInCollection();
    }

    public int getAccountCount() {
        return accounts != null ? accounts.size() : 0;
    }

    /**
     * Drops the cached cookies and replaces the list and map with empty ones; the collection
     * token, collection id and hidden accounts are kept.
     */
    public void reset(Context context) {
        jasCookies = null;
        accounts = new ArrayList<Account>();
        accountsByKey = new HashMap<String, Account>();
    }

    void loadCollectionPrefs() {
        // Both getters are called only to fill their cached fields from preferences when those
        // fields are empty, so that isInCollection and setCollectionId see the stored values.
        getSgToken();
        getCollectionId();
    }

    public boolean loadAccounts(Context context) {
        boolean result = false;
        reset(context);
        loadCollectionPrefs();
        // the account selected before, as DataModel.setSelectedAccountId saved it
        selectedAccountId = Integer.parseInt(loadSetting(context, "selected_account_id", "-1"));
        try {
            // Accounts with duplicate prefs names keep only the first row, which is the one with
            // the lowest _id because of the sort order.
            Cursor cur = context.getContentResolver().query(AccountColumns.contentUri, AccountColumns.projection, null, null, "_id ASC");
            if (cur != null && cur.getCount() > 0) {
                result = true;
                cur.moveToFirst();
                do {
                    Account account = Account.fromCursor(mailHost, cur);
                    if (!accountsByKey.containsKey(account.getPrefsName())) {
                        accountsByKey.put(account.getPrefsName(), account);
                        accounts.add(account);
                    }
                } while (cur.moveToNext());

                // The aggregate is built only after every real account is in the list, because
                // createAllInboxesAccount checks the visible accounts for an archive. For example,
                // three rows give [aggregate, a1, a2, a3]. The test counts cursor rows, so
                // duplicate rows count here too.
                if (cur != null && cur.getCount() > 1) {
                    Account aggregatedAcct = createAllInboxesAccount(context);
                    accountsByKey.put(aggregatedAcct.getPrefsName(), aggregatedAcct);
                    accounts.add(0, aggregatedAcct);
                }

                if (cur != null)
                    cur.close();
            } else {
                result = false;
                if (cur != null)
                    cur.close();
            }
        } catch (Exception e) {
            Logger2.debug("AolMail - AccountManager", "account load failed");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The cookies are always cached in memory but written only when the stored value is empty or
     * differs. A null value is never written, because saveSetting ignores null values.
     */
    public void setJasCookies(int accountId, String cookies) {
        jasCookies = cookies;
        String lastCookies = loadSetting(mailHost.getContext(), prefJasCookies, "");
        if (TextUtils.isEmpty(lastCookies) || !cookies.equals(lastCookies)) {
            saveSetting(mailHost.getContext(), prefJasCookies, cookies);
        }
    }

    /**
     * Reloads from preferences whenever the cache is empty, so clearing the cache through reset
     * only forces a reread.
     */
    public String getJasCookies() {
        if (TextUtils.isEmpty(jasCookies))
            jasCookies = loadSetting(mailHost.getContext(), prefJasCookies, "");
        return jasCookies;
    }

    /**
     * Looks for a stored row whose email or username matches the config. When one exists, the
     * tokens are written through AuthUtils.encrypt, the status is reset to 0, and the matching
     * cached account is updated in the same way. The refresh token and its expiry change only when
     * a new refresh token is given, so older values survive otherwise. When no row exists, it
     * returns null, and addAccount uses that null to decide to insert a new row.
     */
    public Account updateAccount(Context context, ClientConfig config) {
        Account result = null;
        ContentValues cv = new ContentValues();
        // Make sure that account doesn't already exists
        Cursor cur = context.getContentResolver().query(AccountColumns.contentUri, AccountColumns.projection, "email=? OR username=?", new String[] { config.getEmail(), config.getUser() }, null);
        // account already in the DB, let's update it then
        if (cur != null && cur.getCount() > 0) {
            cv.put("access_token", AuthUtils.encrypt(config.getToken()));
            if (!TextUtils.isEmpty(config.getRefreshToken())) {
                cv.put("refresh_token", AuthUtils.encrypt(config.getRefreshToken()));
                cv.put("token_expires", config.getTokenExpires());
            }
            cv.put("token_update_time", System.currentTimeMillis());
            cv.put("status", 0);
            cv.put("signature", config.getSignature());
            // The map is keyed by prefs name, so a cached account is found only when its prefs
            // name equals the config's username. The database update below runs either way.
            result = accountsByKey.get(config.getUser());
            if (result != null) {
                result.setAccessToken(config.getToken());
                if (!TextUtils.isEmpty(config.getRefreshToken())) {
                    result.setRefreshToken(config.getRefreshToken());
                    result.setTokenExpires(config.getTokenExpires());
                }
                result.setTokenUpdateTime(System.currentTimeMillis());
                result.setStatus(0);
                result.setSignature(config.getSignature());
            }
            context.getContentResolver().update(AccountColumns.contentUri, cv, "email=? OR username=?", new String[] { config.getEmail(), config.getUser() });
        }
        if (cur != null) {
            cur.close();
        }
        return result;
    }

    /**
     * Tries updateAccount first and inserts a new row only when that returns null. It then reads
     * the row back so the returned account carries the id the provider assigned.
     */
    public Account addAccount(Context context, ClientConfig config) {
        ContentValues cv = new ContentValues();
        Account account = null;
        // Try to update account if it exists
        account = updateAccount(context, config);
        if (account == null) {
            try {
                cv.put("type", "");
                // The new row is primary only when no account is loaded yet. A null map gives 0,
                // and so does an empty map with any account present; for example, a first account
                // gets 1 and a second gets 0.
                cv.put("is_primary", accountsByKey != null ? accountsByKey.isEmpty() ? 1 : 0 : 0);
                cv.put("createTime", 0);
                cv.put("email", config.getEmail());
                cv.put("username", config.getUser());
                cv.put("displayname", config.getDisplayName());
                cv.put("signature", config.getSignature());
                cv.put("last_selected", 1);
                cv.put("unread_msg_count", 0);
                cv.put("total_msg_count", 0);
                cv.put("sync_status", 3);
                cv.put("access_token", AuthUtils.encrypt(config.getToken()));
                if (!TextUtils.isEmpty(config.getRefreshToken())) {
                    cv.put("refresh_token", AuthUtils.encrypt(config.getRefreshToken()));
                    cv.put("token_expires", config.getTokenExpires());
                }
                cv.put("token_update_time", System.currentTimeMillis());
                cv.put("is_newold_account", 0);
                context.getContentResolver().insert(AccountColumns.contentUri, cv);
                // Construct an account based on the one stored to the DB
                Cursor cur = context.getContentResolver().query(AccountColumns.contentUri, AccountColumns.projection, "email=? OR username=?", new String[] { config.getEmail(), config.getUser() }, null);
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();

                    account = Account.fromCursor(mailHost, cur);
                    if (!accountsByKey.containsKey(account.getPrefsName())) {
                        accountsByKey.put(account.getPrefsName(), account);
                        accounts.add(account);
                        // A size of exactly 2 means this is the second real account and no
                        // aggregate exists yet. For example, [a1] plus a2 becomes [a1, a2] and
                        // then [aggregate, a1, a2]. Later additions reach sizes of 4 and above, so
                        // the aggregate is not built again here.
                        if (accounts.size() == 2) {
                            Account aggregatedAcct = createAllInboxesAccount(context);
                            accountsByKey.put(aggregatedAcct.getPrefsName(), aggregatedAcct);
                            accounts.add(0, aggregatedAcct);
                        }
                    }
                }

                if (cur != null) {
                    cur.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return account;
    }

    /**
     * Builds the aggregate account with id 0 and one folder per name in
     * MailFolder.STANDARD_FOLDER_NAMES. The folder ids count down as -1, -2 and so on, in array
     * order. The last name is left out unless some visible account has an archive; with six names
     * and no archive, the folders would be -1 through -5.
     */
    private Account createAllInboxesAccount(Context context) {
        String allInboxesName = context.getString(R.string.all_inboxes);
        boolean archiveFound = false;
        for (Account account : getVisibleAccounts()) {
            // A non-null result from getOrCreateArchive(false) on any visible account counts as
            // having an archive, and the scan stops at the first one found.
            if (account.getOrCreateArchive(false) != null) {
                archiveFound = true;
                break;
            }
        }

        Account account = new Account(mailHost, 0, allInboxesName);
        account.setDescription(account.getDefaultDisplayName());
        int numSystemFolders = MailFolder.STANDARD_FOLDER_NAMES.length;
        String[] folderNames = MailFolder.STANDARD_FOLDER_NAMES;
        if (!archiveFound)
            numSystemFolders--; // no archive unless some account has one

        for (int i = 0; i < numSystemFolders; i++) {
            String typeName = folderNames[i];
            MailFolder folder = new MailFolder(context, -(i + 1), account.getAccountId(), 0, typeName, true, false);
            account.addFolder(folder);
        }

        return account;
    }

    /**
     * Adds the ARCHIVE folder to the aggregate later on, once some visible account has an archive.
     * This covers an aggregate that was built before any archive existed. It does nothing when
     * there is no aggregate or when the folder is already present. The folder added here gets id
     * 0, not a negative id.
     */
    public void ensureArchiveAccount(Context context) {
        Account aggregatedAcct = findAccountById(0);
        if (aggregatedAcct == null)
            return;
        String archiveFolder = MailFolder.getFolderName("ARCHIVE", null);
        MailFolder folder = aggregatedAcct.findFolder(archiveFolder);
        if (folder == null) {
            // Make sure at least one account has an Archive first
            boolean archiveFound = false;
            for (Account account : getVisibleAccounts()) {
                if (account.getOrCreateArchive(false) != null) {
                    archiveFound = true;
                    break;
                }
            }

            if (archiveFound) {
                folder = new MailFolder(context, 0, aggregatedAcct.getAccountId(), 0, "ARCHIVE", true, false);
                aggregatedAcct.addFolder(folder);
            }
        } // else: the aggregate account already contains the Archive folder
    }

    /**
     * Returns the internal list itself, aggregate included, so any change a caller makes also
     * changes this manager's state.
     */
    public List<Account> getAccounts() {
        return accounts;
    }

    /**
     * Lists every entry, aggregate included, as "(id, status:n)" joined by commas, for example
     * "(0, status:0),(12, status:1)"; it returns an empty string when there are no accounts.
     */
    public String getAccountsSummary() {
        StringBuilder builder = new StringBuilder();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (i > 0)
                    builder.append(",");
                Account account = accounts.get(i);
                builder.append("(" + account.getAccountId() + ", status:" + account.getStatus() + ")");
            }
        }

        return builder.toString();
    }

    /**
     * Returns a new list each time, holding the real accounts in list order without the aggregate.
     */
    public List<Account> getVisibleAccounts() {
        List<Account> accountList = new ArrayList<Account>();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (!account.isAggregated()) {
                    accountList.add(account);
                }
            }
        }

        return accountList;
    }

    public Account getCollectionAccount() {
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (account.isAggregated()) {
                    return account;
                }
            }
        }

        return null;
    }

    public List<Account> getSyncableAccounts() {
        List<Account> accountList = new ArrayList<Account>();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (!account.isAggregated() && account.isSyncEnabled()) {
                    accountList.add(account);
                }
            }
        }
        return accountList;
    }

    /**
     * Only real accounts whose isStatusOk is true are included, so accounts in an error state drop
     * out of the ids handed to callers.
     */
    public List<Integer> getAccountIds() {
        List<Integer> accountIds = new ArrayList<Integer>();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (!account.isAggregated() && account.isStatusOk()) {
                    accountIds.add(account.getAccountId());
                }
            }
        }

        return accountIds;
    }

    public int getAccountListSize() {
        return accounts == null ? 0 : accounts.size();
    }

    /**
     * Returns null for a null or empty key, and also before the map exists.
     */
    public Account getAccountByKey(String accountKey) {
        return accountsByKey != null && !TextUtils.isEmpty(accountKey) ? accountsByKey.get(accountKey) : null;
    }

    /**
     * Matches getGuid without regard to case. The id > 0 test skips the aggregate, which has id 0.
     */
    public Account getAccountByAddress(String emailAddress) {
        if (accountsByKey == null || accountsByKey.size() <= 0 || TextUtils.isEmpty(emailAddress))
            return null;

        for (Account account : accounts) {
            if (account.getAccountId() > 0 && !TextUtils.isEmpty(account.getGuid()) && account.getGuid().equalsIgnoreCase(emailAddress))
                return account;
        }

        return null;
    }

    public Account getAccountOrDefault(int accountId) {
        // An id of 0 or below gives the primary account, not the aggregate that findAccountById(0)
        // would return.
        return accountId <= 0 ? getPrimaryAccount() : findAccountById(accountId);
    }

    public Account findAccountById(int accountId) {
        // The map serves only as an emptiness guard; the search is a linear scan of the list by
        // id.
        if (accountsByKey == null || accountsByKey.size() <= 0)
            return null;

        for (Account account : accounts) {
            if (account.getAccountId() == accountId)
                return account;
        }

        return null;
    }

    public Account getDefaultAccount() {
        // Id 0 is the aggregate, so this returns null whenever fewer than two real accounts are
        // loaded.
        return findAccountById(0);
    }

    public int getInboxFolderId() {
        // Returns what QueryHelper.getUnreadCountByType gives for the type "Inbox".
        return QueryHelper.getUnreadCountByType(mailHost.getContext(), "Inbox");
    }

    public void setSelectedAccountId(int accountId) {
        selectedAccountId = accountId;
    }

    public int getSelectedAccountId() {
        return selectedAccountId;
    }

    /**
     * The selected id points at the account being removed while removal runs and goes back to -1
     * at the end. The account is dropped from the list and map first. Then the aggregate is
     * adjusted: with [aggregate, a, b, c], removing c leaves three entries and the aggregate is
     * rebuilt; removing b after that leaves [aggregate, a], so the aggregate is dropped as well.
     * After that the primary is reassigned, collection state is cleared if nothing remains, and
     * the account's prefs are cleared.
     */
    public synchronized void removeAccount(Context context, Account account, boolean removeInPrefs) {
        if (account != null) {
            setSelectedAccountId(account.getAccountId());
        }

        if (account != null && removeInPrefs) {
            mailHost.deleteAccountPrefs(account.getPrefsName());
        }

        // Matching is by account id, so any list entry sharing that id is removed.
        if (accounts != null && accounts.size() > 0) {
            for (int i = 0; i < accounts.size(); i++)
                if (accounts.get(i).getAccountId() == account.getAccountId()) {
                    accounts.remove(i);
                }
        }

        if (accountsByKey != null && accountsByKey.containsKey(account.getPrefsName())) {
            accountsByKey.remove(account.getPrefsName());
        }

        // Two entries with id 0 first means one real account is left, so the aggregate is no
        // longer needed.
        if (accounts != null && accounts.size() == 2 && accounts.get(0).getAccountId() == 0) {
            accountsByKey.remove(context.getString(R.string.all_inboxes));
            accounts.remove(0); // no more need for All Inboxes acct
        } else if (accounts != null && accounts.size() > 2) {
            // With more than two entries, index 0 still holds the aggregate. It is replaced with a
            // fresh one so that its archive folder matches the remaining accounts.
            Account aggregatedAcct = createAllInboxesAccount(context);
            accounts.remove(0);
            accounts.add(0, aggregatedAcct);
            accountsByKey.put(aggregatedAcct.getPrefsName(), aggregatedAcct);
        }

        if (accounts != null && accounts.size() >= 1) {
            syncPrimaryFlag(account);
        }

        // Once the last account is gone while in a collection, the token, the collection id and
        // the hidden list are all cleared. Clearing the collection id also notifies the host,
        // through setCollectionId.
        if (accountsByKey != null && accountsByKey.isEmpty() && isInCollection()) {
            setSgToken("");
            setCollectionId("");
            clearHiddenAccounts();
        }

        account.clearPrefs(context);
        account.setDeleted(true);
        setSelectedAccountId(-1);
    }

    /**
     * Acts only outside a collection and only when the removed account was primary. The database
     * picks a new primary first, and then the flag is copied onto the cached account with the same
     * id.
     */
    private void syncPrimaryFlag(Account account) {
        if (!isInCollection() && account != null && account.isPrimary() && accounts != null && accounts.size() >= 1) {
            QueryHelper.reassignPrimaryAccount(mailHost.getContext());
            Account primaryAccount = QueryHelper.getPrimaryAccount(mailHost.getContext(), mailHost);
            if (primaryAccount != null && accountsByKey != null && accountsByKey.size() > 0) {
                for (Account acct : accounts) {
                    if (acct.getAccountId() == primaryAccount.getAccountId()) {
                        acct.setPrimary(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the first real account flagged primary in list order, or null when none is flagged.
     */
    public Account getPrimaryAccount() {
        Account primaryAccount = null;

        if (accounts != null && accounts.size() > 0) {
            for (Account acct : accounts) {
                if (!acct.isAggregated() && acct.isPrimary()) {
                    primaryAccount = acct;
                    break;
                }
            }
        }

        return primaryAccount;
    }

    public boolean isPrimaryAccount(Account account) {
        Account primaryAccount = getPrimaryAccount();
        return primaryAccount != null && account != null && primaryAccount.getAccountId() == account.getAccountId();
    }

    public boolean containsAccount(Account account) {
        // Matches by email without regard to case, not by the prefs-name map key.
        return account != null && findAccountByKeyIgnoreCase(account.getEmail()) != null;
    }

    public Account findAccountByKeyIgnoreCase(String accountKey) {
        Account keyAccount = null;
        if (accountsByKey != null && accountsByKey.size() > 0) {
            for (Account account : accounts) {
                // Every list entry is compared by getEmail, the aggregate included.
                if (account.getEmail().equalsIgnoreCase(accountKey)) {
                    keyAccount = account;
                    break;
                }
            }
        }

        return keyAccount;
    }

    public void saveSetting(Context context, String key, String value) {
        // Settings go to one private preferences file. A call with an empty key or a null value
        // writes nothing, while an empty string value is written, which is how callers clear a
        // setting. commit writes synchronously before returning.
        SharedPreferences sp = context.getSharedPreferences("com.garrobex.mobile.mail.core.model.commonsettings", Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(key) && value != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    public String loadSetting(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("com.garrobex.mobile.mail.core.model.commonsettings", Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public void setChangedPrimaryEmail(String email) {
        saveSetting(mailHost.getContext(), "collection_pref_new_changed_primary_account_email", email);
    }

    public String getChangedPrimaryEmail() {
        return loadSetting(mailHost.getContext(), "collection_pref_new_changed_primary_account_email", "");
    }

    /**
     * Caches the token, then calls updateToken("", -1) on the current primary before saving. That
     * means the account flagged primary at call time is the one whose token is reset. The write is
     * skipped when the stored value equals the token. With a non-empty stored value the token must
     * not be null, since equals is called on it.
     */
    public synchronized void setSgToken(String token) {
        sgToken = token;
        Account primary = getPrimaryAccount();
        if (primary != null) {
            primary.updateToken(mailHost.getContext(), "", -1);
        }
        String lastToken = loadSetting(mailHost.getContext(), prefCollectionSgToken, "");
        // For example, stored "abc" with a new "abc" writes nothing, while a new "xyz" replaces
        // it. An empty stored value is always written over, even with another empty value.
        if (TextUtils.isEmpty(lastToken) || !token.equals(lastToken)) {
            saveSetting(mailHost.getContext(), prefCollectionSgToken, token);
        }
    }

    public String getSgToken() {
        if (TextUtils.isEmpty(sgToken))
            sgToken = loadSetting(mailHost.getContext(), prefCollectionSgToken, "");

        return sgToken;
    }

    /**
     * The id counts as unchanged only when both the old and new ids are non-empty and equal. So
     * "c1" to "c1" sends no notice, while "" to "" still notifies the host. The comparison uses
     * the cached field, which loadAccounts has already filled through loadCollectionPrefs.
     */
    public synchronized void setCollectionId(String newCollectionId) {
        boolean isCollectionChanged = true;
        if (!TextUtils.isEmpty(newCollectionId) && !TextUtils.isEmpty(collectionId) && newCollectionId.equals(collectionId)) {
            isCollectionChanged = false;
        }

        collectionId = newCollectionId;
        String lastCollectionId = loadSetting(mailHost.getContext(), prefCollectionId, "");
        if (TextUtils.isEmpty(lastCollectionId) || !collectionId.equals(lastCollectionId)) {
            saveSetting(mailHost.getContext(), prefCollectionId, collectionId);
        }

        if (isCollectionChanged) {
            mailHost.notifyCollectionChanged(collectionId);
        }
    }

    public String getCollectionId() {
        if (TextUtils.isEmpty(collectionId))
            collectionId = loadSetting(mailHost.getContext(), prefCollectionId, "");

        return collectionId;
    }

    /**
     * The stored list is loaded into the map before the new email is added, so saving afterwards
     * keeps the accounts hidden earlier. The email is both key and value.
     */
    public void hideAccount(Account accountToHide) {
        getHiddenAccounts();
        hiddenAccounts.put(accountToHide.getEmail(), accountToHide.getEmail());
        saveHiddenAccounts();
    }

    /**
     * Fills the map from prefs through getHiddenAccounts while it is still empty, then reads the
     * map.
     */
    public boolean isHiddenAccount(String accountId) {
        getHiddenAccounts();
        // A missing entry and an empty value both read as not hidden.
        return !TextUtils.isEmpty(hiddenAccounts.get(accountId));
    }

    public void unhideAccount(String accountId) {
        // The stored entries are loaded first; otherwise, saving an unloaded map would wipe the
        // other hidden accounts from preferences.
        getHiddenAccounts();
        hiddenAccounts.remove(accountId);
        saveHiddenAccounts();
    }

    public void clearHiddenAccounts() {
        saveSetting(mailHost.getContext(), "HIDDEN_ACCOUNT_IN_COLLECTION", "");
        if (hiddenAccounts != null) {
            hiddenAccounts.clear();
        }
    }

    /**
     * Returns the hidden keys, and refills the map from preferences only while the map is empty.
     * When the list is parsed from preferences, empty tokens stay in the returned list but are
     * kept out of the map. For example, "a@x,,b@y" gives the list [a@x, "", b@y] and a map with
     * only a@x and b@y.
     */
    public ArrayList<String> getHiddenAccounts() {
        ArrayList<String> result = new ArrayList<String>();
        if (hiddenAccounts != null && !hiddenAccounts.isEmpty()) {
            for (Map.Entry<String, String> pair : hiddenAccounts.entrySet()) {
                result.add(pair.getKey());
            }
        } else {
            String accounts = loadSetting(mailHost.getContext(), "HIDDEN_ACCOUNT_IN_COLLECTION", "");
            if (!TextUtils.isEmpty(accounts)) {
                String[] tokens = accounts.split(",");
                result = new ArrayList<String>(Arrays.asList(tokens));
                // create a map
                for (String account : result) {
                    if (!TextUtils.isEmpty(account))
                        hiddenAccounts.put(account, account);
                }
            }
        }
        return result;
    }

    /**
     * Writes the keys joined by commas, in the map's iteration order; an empty map saves "", which
     * getHiddenAccounts reads as no hidden accounts.
     */
    public void saveHiddenAccounts() {
        ArrayList<String> accounts = new ArrayList<String>();
        for (Map.Entry<String, String> pair : hiddenAccounts.entrySet()) {
            if (!TextUtils.isEmpty(pair.getKey()))
                accounts.add(pair.getKey());
        }
        saveSetting(mailHost.getContext(), "HIDDEN_ACCOUNT_IN_COLLECTION", TextUtils.join(",", accounts));
    }

    /**
     * Collection mode depends only on whether a non-empty token is cached or stored; the
     * collection id plays no part here.
     */
    public boolean isInCollection() {
        getSgToken();
        return !TextUtils.isEmpty(sgToken);
    }

    // Return true if the alias key is found to be updated
    public synchronized boolean updateAccountFromMap(int accountId, HashMap<String, AccountInfo> newAccounts) {
        // Gives up without changes when the map is empty, when not in a collection, or when no
        // accounts are loaded.
        if (newAccounts == null || newAccounts.isEmpty() || !isInCollection() || accountsByKey == null || accountsByKey.size() <= 0)
            return false;

        String aliasName = "";
        Account account = findAccountById(accountId);
        if (account != null) {
            // The account's email matches either a map key directly or an entry whose aliasKey
            // equals it; see findAliasKey.
            aliasName = findAliasKey(account.getEmail(), newAccounts);
        }

        if (!TextUtils.isEmpty(aliasName)) {
            final AccountInfo info = newAccounts.get(aliasName);
            final String itemToken = info.token;
            mailHost.setAccountToken(account.getAccountId(), itemToken, -1);

            final String displayName = info.displayName;
            account.setDisplayName(displayName);

            if (!TextUtils.isEmpty(info.description)) {
                account.setDescription(info.description);
            }
            account.setColor(info.color);
            account.setAliases(info.aliasList);
            account.setMailAuthority(info.mailAuthority);

            // The server's status 1 becomes local status 0, and any other value becomes 1; for
            // example, 1 gives 0 and 2 gives 1.
            int status = info.status == 1 ? 0 : 1;
            account.setStatus(status);

            ContentResolver resolver = mailHost.getContext().getContentResolver();
            ContentValues cv = new ContentValues();
            // Only aliases, mailAuthority and status are written to the database. The display
            // name, description and color change only on the cached account.
            cv.put("aliases", info.aliases);
            cv.put("mailAuthority", info.mailAuthority);
            cv.put("status", status);
            resolver.update(AccountColumns.contentUri, cv, "_id=?", new String[] { "" + account.getAccountId() });
            return true;
        }

        return false;
    }

    /**
     * Applies updateAccountFromMap to each cached account. Each call repeats the guards and looks
     * the account up again by id.
     */
    public synchronized void updateAccountsFromMap(HashMap<String, AccountInfo> newAccounts) {
        if (newAccounts == null || newAccounts.isEmpty() || !isInCollection() || accountsByKey == null || accountsByKey.size() <= 0)
            return;

        for (Account account : accounts) {
            // The aggregate has no server entry, so it is skipped, and an account whose primary
            // changed on another device (status 5) keeps that status until it is signed in again.
            if (account.isAggregated() || account == null || account.getStatus() == 5)
                continue;
            updateAccountFromMap(account.getAccountId(), newAccounts);
        }

    }

    /**
     * Handles two cases. With no server accounts and exactly one local account, it only stores the
     * token. Otherwise, every real non-primary account must match an entry of newAccounts. Then
     * the primary gets primaryToken, each other account gets its entry's token and status, and
     * leftover entries are added as new accounts. It returns false, with nothing changed, when
     * already in a collection or when any account has no match.
     */
    public synchronized boolean enterCollectionMode(String primaryToken, HashMap<String, AccountInfo> newAccounts) {
        boolean result = false;
        // A map size of exactly 1 means a single account and no aggregate.
        if (!TextUtils.isEmpty(primaryToken) && (newAccounts == null || newAccounts.isEmpty()) && !isInCollection() && accountsByKey != null && accountsByKey.size() == 1) {
            setSgToken(primaryToken);
            result = true;
        } else if (!TextUtils.isEmpty(primaryToken) && newAccounts != null && !newAccounts.isEmpty() && !isInCollection() && accountsByKey != null && accountsByKey.size() > 0) {
            // Check if all accounts are included in the newAccount's map
            Boolean accountsIncluded = true;
            for (Account account : accounts) {
                if (!isPrimaryAccount(account) && !account.isAggregated()) {
                    String aliasKey = findAliasKey(account.getEmail(), newAccounts);
                    if (TextUtils.isEmpty(aliasKey)) {
                        accountsIncluded = false;
                        break;
                    }
                }
            }

            if (accountsIncluded) {
                // The token is stored before any account gets a token, so isPrimaryAccount below
                // still sees the same primary as the inclusion check did.
                setSgToken(primaryToken);
                for (Account account : accounts) {
                    if (!account.isAggregated()) {
                        if (isPrimaryAccount(account)) {
                            mailHost.setAccountToken(account.getAccountId(), primaryToken, -1);
                        } else {
                            String accountAliasKey = findAliasKey(account.getEmail(), newAccounts);
                            // The matched entry is removed from the caller's map, so what remains
                            // afterwards are the server's accounts that have no local match.
                            AccountInfo info = newAccounts.remove(accountAliasKey);
                            final String itemToken = info.token;
                            int status = info.status;
                            mailHost.setAccountToken(account.getAccountId(), itemToken, -1);
                            // Uses the same mapping as the other collection updates: server status
                            // 1 becomes 0, and anything else becomes 1.
                            account.updateStatus(status == 1 ? 0 : 1);
                        }
                    }
                }

                // The newAccount's map still contain other valid accounts
                if (!newAccounts.isEmpty()) {
                    for (AccountInfo info : newAccounts.values()) {
                        addAccountFromServer(info);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Tries a case-sensitive direct key lookup first. If that fails, it scans the entries for an
     * aliasKey equal to primaryKey without regard to case. The scan does not stop, so with several
     * matches the last one in iteration order wins. It returns "" when nothing matches or when the
     * map is null. For example, {"b@x": aliasKey "A@x"} with "a@x" gives "b@x".
     */
    public synchronized String findAliasKey(String primaryKey, HashMap<String, AccountInfo> accountsMap) {
        String aliasName = "";
        if (accountsMap != null) {
            AccountInfo item = accountsMap.get(primaryKey);
            if (item != null)
                return primaryKey;

            for (Map.Entry<String, AccountInfo> pair : accountsMap.entrySet()) {
                String aliasKey = pair.getValue().aliasKey;
                if (!TextUtils.isEmpty(aliasKey) && aliasKey.equalsIgnoreCase(primaryKey)) {
                    aliasName = pair.getKey();
                }
            }
        }

        return aliasName;
    }

    // add an account reported by the server for the collection
    public synchronized void addAccountFromServer(AccountInfo newAccount) {
        final String token = newAccount.token;
        final String userName = newAccount.userName;
        final String displayName = newAccount.displayName;
        final String accessExpires = newAccount.accessExpires;
        // userName fills two argument positions of the config, and the refresh token and signature
        // arguments are left empty.
        final ClientConfig config = new ClientConfig(token, userName, userName, displayName, "", -1, null, accessExpires);

        Account account = mailHost.createAccount(config, false);
        // The extra fields are applied only when the host returns an account that is not the
        // primary, so a server entry for the primary account is not touched here.
        if (account != null && !isPrimaryAccount(account)) {
            account.setAliases(newAccount.aliasList);
            account.setMailAuthority(newAccount.mailAuthority);

            int status = newAccount.status == 1 ? 0 : 1;
            account.setStatus(status);

            ContentResolver resolver = mailHost.getContext().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("aliases", newAccount.aliases);
            cv.put("mailAuthority", newAccount.mailAuthority);
            cv.put("status", status);
            resolver.update(AccountColumns.contentUri, cv, "_id=?", new String[] { "" + account.getAccountId() });

            mailHost.syncAccountPrimary(account, true);
        }
    }

    /**
     * Runs only in a collection and with a sync listener, asking the host to move the collection's
     * primary to emailAddress. On status "200" with a new token and a different local account, the
     * callback switches the primary in the database, swaps the flags, stores the new token and
     * reauthenticates the new primary. Other statuses report failure through
     * notifyPrimaryChangeResult. A null response, a non-matching account or the same account
     * reports nothing.
     */
    public synchronized void changePrimaryFromCollection(final String emailAddress) {
        if (isInCollection()) {
            // This local copy shadows the field and is read once, before the command is sent.
            final String sgToken = getSgToken();
            CredentialProvider listener = mailHost.getSyncListener();
            final Account primaryAccount = getPrimaryAccount();
            final String primaryEmail = primaryAccount != null ? primaryAccount.getEmail() : null;

            if (!TextUtils.isEmpty(sgToken) && listener != null) {
                mailHost.changePrimaryInCollection(null, emailAddress, sgToken, new BaseCommand.CommandListener() {
                    @Override
                    public void onCommandResult(BaseCommand command, boolean success, int resultCode, String errorDetail, String redirectUrl) {

                        if (command != null && command instanceof ChangePrimaryCommand) {

                            BaseResponseHandler.ResponseStatus statusObj = ((ChangePrimaryCommand) command).getResponse();
                            if (statusObj != null) {
                                String newPrimaryEmail = ((ChangePrimaryCommand) command).getEmail();
                                final String newPrimaryToken = ((ChangePrimaryCommand) command).getChangedToken();

                                Logger2.info("+++AolMail - AccountManagerchangePrimaryfromCollection:onCommandComplete(), statusObj.statusCode:" + statusObj.getErrorCode() + ", succeeded:" + success + ", statusObj.statusDetailCode:" + statusObj.getDetailCode() + ", statusText:" + statusObj.getMessage()
                                        + ", newprimaryEmail:" + newPrimaryEmail + ", newPrimaryToken:" + newPrimaryToken);

                                final String statusCode = statusObj.getErrorCode();
                                final String statusDetailCode = statusObj.getDetailCode();
                                final String statusText = statusObj.getMessage();

                                if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200") && !TextUtils.isEmpty(newPrimaryToken)) {
                                    // The new primary is matched by email without regard to case
                                    // against every cached account.
                                    Account selectedPrimary = findAccountByKeyIgnoreCase(newPrimaryEmail);
                                    if (primaryAccount != null && selectedPrimary != null && primaryAccount.getAccountId() != selectedPrimary.getAccountId()) {
                                        // update primary in db
                                        if (QueryHelper.setPrimaryAccount(mailHost.getContext(), selectedPrimary.getAccountId())) {
                                            // notify server the result
                                            selectedPrimary.setPrimary(true);
                                            primaryAccount.setPrimary(false);
                                            // The flags are swapped before the token is stored, so
                                            // setSgToken's updateToken call reaches the new
                                            // primary.
                                            setSgToken(newPrimaryToken);
                                            primaryAccount.updateStatus(4);// make ui update
                                                                           // to spin while
                                                                           // waiting for
                                                                           // completing
                                                                           // swap
                                                                           // primary
                                            ActionCallback listener = new ActionCallback() {
                                                @Override
                                                public void onComplete(BaseCommand command, boolean success, int errorCode, String errorDetails, String redirectUrl) {
                                                    if (!success) {
                                                        primaryAccount.updateStatus(4);
                                                        mailHost.notifyPrimaryChangeResult(false, newPrimaryEmail, primaryEmail, redirectUrl, "", errorDetails);
                                                    } else {
                                                        mailHost.notifyCommandResult(command, success);// notify
                                                                                                       // listeners
                                                                                                       // that
                                                                                                       // all the
                                                                                                       // process
                                                                                                       // is
                                                                                                       // finished
                                                        mailHost.notifyPrimaryChangeResult(success, newPrimaryEmail, primaryEmail, "", "", "");
                                                    }
                                                }
                                            };
                                            // The collection id is read when the swap is done, not
                                            // when the command was sent.
                                            String accountCollectionId = getCollectionId();
                                            mailHost.reauthenticateAccount(selectedPrimary, newPrimaryToken, accountCollectionId, listener, true);
                                        }
                                    }
                                } else {
                                    mailHost.notifyPrimaryChangeResult(false, newPrimaryEmail, primaryEmail, statusCode, statusDetailCode, statusText);
                                }
                            }

                        }

                    }
                });
            }
        }

    }

    /**
     * Marks the account primary in the database first, then reauthenticates it with its own access
     * token and the given collection token. A successful rights command finishes the join through
     * finishJoinCollection with the returned collection id and rights map. A failed
     * reauthentication is only logged, and the database primary stays changed.
     */
    public void joinCollection(final Account account, final String sgToken, final HashMap<String, String> oauthMap) {
        final Account primaryAccount = getPrimaryAccount();
        final String primaryToken = account.getAccessToken();
        if (primaryAccount != null && account != null && !TextUtils.isEmpty(primaryToken) && QueryHelper.setPrimaryAccount(mailHost.getContext(), account.getAccountId())) {

            ActionCallback listener = new ActionCallback() {
                @Override
                public void onComplete(BaseCommand baseCommand, boolean succeeded, int errorCode, String errorDetails, String responseDetails) {
                    if (baseCommand instanceof RightsActionCommand) {
                        if (!succeeded) {
                            Logger2.error("AolMail - AccountManager", "onJoinCollection() RightsAction return succeeded == false");
                        } else {
                            final String accountCollectionId = ((RightsActionCommand) baseCommand).getAccountCollectionId();
                            HashMap<String, AccountInfo> rightsMap = ((RightsActionCommand) baseCommand).getRightsMap();
                            finishJoinCollection(account, accountCollectionId, rightsMap, true, oauthMap);
                        }
                    }

                }
            };

            if (!TextUtils.isEmpty(primaryToken)) {
                mailHost.reauthenticateAccount(account, primaryToken, sgToken, listener, true);
            }

        }
    }

    // Returns true when the rights changed and the server's rights message does not name the current primary account.
    public boolean needsCollectionRefresh(RightsActionCommand command) {
        // The primary's email is read only when the rights changed and the message is non-empty,
        // so a primary must exist in that case. For example, a message of "a@x" with primary "A@x"
        // gives false.
        Account primaryAccount = getPrimaryAccount();
        String account = command.getRightsMessage();
        boolean needRefresh = command.isRightsChanged()
                && (TextUtils.isEmpty(account) || !account.equalsIgnoreCase(primaryAccount.getEmail()));

        return needRefresh;
    }

    /**
     * Real accounts that are not in the captcha state; getFlaggedAccounts returns the other real
     * accounts.
     */
    public List<Account> getReadyAccounts() {
        List<Account> accountList = new ArrayList<Account>();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (!account.isAggregated() && !account.isCaptcha()) {
                    accountList.add(account);
                }
            }
        }

        return accountList;
    }

    /**
     * The accounts that have to be signed in to again: those for which isUsable() is false,
     * as the drawer's own rows read it.
     */
    public List<Account> getReauthAccounts() {
        List<Account> accountList = new ArrayList<Account>();
        if (accounts != null) {
            for (Account account : accounts) {
                if (!account.isAggregated() && !account.isUsable()) {
                    accountList.add(account);
                }
            }
        }
        return accountList;
    }

    /**
     * True when only one real account is signed in.
     */
    public boolean isSingleAccount() {
        int count = 0;
        if (accounts != null) {
            for (Account account : accounts) {
                if (!account.isAggregated()) {
                    count++;
                }
            }
        }
        return count == 1;
    }

    /**
     * The account at a position of the account list, or null.
     */
    public Account getAccountAt(int index) {
        return accounts != null && index >= 0 && index < accounts.size() ? accounts.get(index) : null;
    }

    public boolean hasColId() {
        // Goes through getCollectionId, so a stored id counts even before the field is filled.
        return !TextUtils.isEmpty(getCollectionId());
    }

    public List<Account> getFlaggedAccounts() {
        List<Account> accountList = new ArrayList<Account>();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                Account account = accounts.get(i);
                if (!account.isAggregated() && account.isCaptcha()) {
                    accountList.add(account);
                }
            }
        }

        return accountList;
    }

    /**
     * The account's own access token becomes the collection token. The order matters: the account
     * becomes primary in the database and in memory first, then the token and collection id are
     * stored and the hidden list is cleared. Next the host applies the rights map, together with
     * auids taken from oauthMap keys that have a non-empty token. When withPrimary is set, the
     * account's email and token are added to oauthMap, which is created if null and changed in
     * place otherwise, and saved. Finally the host is told the collection was joined.
     */
    public void finishJoinCollection(Account account, String collectionId, HashMap<String, AccountInfo> rightsMap, boolean withPrimary, HashMap<String, String> oauthMap) {

        final Account primaryAccount = getPrimaryAccount();
        final String sgToken = account.getAccessToken();
        if (primaryAccount != null && account != null && QueryHelper.setPrimaryAccount(mailHost.getContext(), account.getAccountId())) {

            account.setPrimary(true);
            // When the account is already primary, its flag is not cleared by the second call.
            if (primaryAccount.getAccountId() != account.getAccountId()) {
                primaryAccount.setPrimary(false);
            }
            setSgToken(sgToken);
            setCollectionId(collectionId);
            clearHiddenAccounts();
            HashMap<String, String> auids = null;
            if (oauthMap != null) {
                auids = new HashMap<String, String>();
                for (Map.Entry<String, String> pair : oauthMap.entrySet()) {
                    final String auid = pair.getKey();
                    final String token = pair.getValue();
                    // Only keys that have a non-empty token become auids, and each one maps to
                    // itself.
                    if (!TextUtils.isEmpty(auid) && !TextUtils.isEmpty(token)) {
                        auids.put(auid, auid);
                    }
                }
            }
            mailHost.applyAccountSettings(rightsMap, true, auids, true);
            if (withPrimary && oauthMap == null) {
                oauthMap = new HashMap<String, String>();
            }
            if (withPrimary && oauthMap != null) {
                oauthMap.put(account.getEmail(), sgToken);
                mailHost.saveCollectionAccounts(oauthMap);
            }

            mailHost.notifyCollectionJoined(collectionId);
        }
    }

    /**
     * Throws when not in a collection. When the primary is missing or not in an ok state, it
     * reports primaryAccountError and returns. The token and collection id are captured before the
     * request, because a successful leave clears both fields. If the host refuses to start the
     * request, or no token or listener is available, the callback gets generalError instead.
     */
    public void leaveAccountCollection(final DetailCallback callback) throws Exception {
        if (!isInCollection())
            throw new Exception("Must in collection mode to turn it off");

        final Account primary = getPrimaryAccount();
        if (primary != null && primary.isStatusOk()) {
            // primary account is in ok state
        } else {
            if (callback != null) {
                callback.onResultWithDetails(null, null, false, -1, "accountManager.leaveAccountCollection.primaryAccountError", "");
            }
            return;
        }

        final String primaryToken = getSgToken();
        final String accountCollectionId = getCollectionId();

        CredentialProvider listener = mailHost.getSyncListener();

        if (!TextUtils.isEmpty(primaryToken) && listener != null) {
            DetailCallback cb2 = new DetailCallback() {
                @Override
                public void onResultWithDetails(BaseCommand cmd, HashMap<String, String> failedTokens, boolean succeeded, int errorCode, String errorDetail, String redirectUrl) {
                    Logger2.info("+++ acctMgr:leaveAccountCollection:onCommandComplete() cmd:" + cmd + ", succeeded:" + succeeded + ", clientCb:" + callback);
                    if (succeeded) {
                        clearHiddenAccounts();
                        setSgToken("");
                        setCollectionId("");
                        if (primary != null) {
                            // After leaving, the primary takes back the former collection token as
                            // its own access token.
                            primary.updateToken(mailHost.getContext(), primaryToken, -1);
                        }
                        List<Account> accounts = getVisibleAccounts();
                        // On success failedTokens must not be null. Each key is matched first as a
                        // prefs-name key, then by email or alias among the visible accounts, and a
                        // matched account gets the given token.
                        for (Map.Entry<String, String> pair : failedTokens.entrySet()) {
                            final String key = pair.getKey();
                            final String token = pair.getValue();
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(token)) {
                                Account failedAccount = getAccountByKey(key);
                                if (failedAccount != null) {
                                    failedAccount.updateToken(mailHost.getContext(), token, -1);
                                } else {
                                    if (failedAccount == null) {
                                        for (Account acct : accounts) {
                                            if (acct.getEmail().equalsIgnoreCase(key)
                                                    || acct.hasAlias(key)) {
                                                failedAccount = acct;
                                                break;
                                            }
                                        }
                                    }
                                    if (failedAccount != null) {
                                        failedAccount.updateToken(mailHost.getContext(), token, -1);
                                    }
                                }
                            }
                        }
                    }
                    // The client callback gets the outcome in both the success and the failure
                    // case.
                    if (callback != null) {
                        callback.onResultWithDetails(cmd, failedTokens, succeeded, errorCode, errorDetail, redirectUrl);
                    } else {
                        Logger2.info("+++ !!!  acctMgr:leaveAccountCollection:onCommandComplete() cmd:" + cmd + ", clientCb == null");
                    }
                }
            };
            if (!mailHost.leaveCollection(null, primaryToken, accountCollectionId, cb2) && callback != null) {
                callback.onResultWithDetails(null, null, false, -1, "accountManager.leaveAccountCollection.generalError", "");
            }
        } else if (callback != null) {
            callback.onResultWithDetails(null, null, false, -1, "accountManager.leaveAccountCollection.generalError", "");
        }
    }

    /**
     * Builds a fresh index on every call, mapping each lowercased alias to the real accounts that
     * use it. An account with no aliases uses its email as a single pseudo alias, carrying the
     * account's primary flag. For example, account a with aliases "X@y" and "a@y" and account b
     * with no aliases and email "x@y" give "x@y" → [a, b] and "a@y" → [a]. It returns null when no
     * manager exists.
     */
    public static synchronized HashMap<String, ArrayList<Account>> buildAliasIndex() {
        HashMap<String, ArrayList<Account>> accountsByAlias = null;
        if (instance != null) {
            List<Account> accounts = instance.getAccounts();
            accountsByAlias = new HashMap<String, ArrayList<Account>>();

            // Build an index of accounts by their alias (including primary)
            for (Account acct : accounts) {
                if (acct.isAggregated()) {
                    continue;
                }

                String acctEmail = acct.getEmail();
                List<Attribute> attrs = acct.getAliases();
                if (attrs == null || attrs.isEmpty()) {
                    // No aliases. Build a pseudo-array using the account.
                    attrs = new ArrayList<Attribute>();
                    Attribute attr = new Attribute();
                    attr.setName("");
                    attr.setValue(acctEmail);
                    attr.setPrimary(acct.isPrimary());
                    attrs.add(attr);
                }

                for (Attribute attr : attrs) {
                    String aliasName = attr.getValue();
                    // Alias values must not be null, since each one is lowercased; the contains
                    // check keeps an account from being listed twice under one alias.
                    ArrayList<Account> foundAccounts = accountsByAlias.get(aliasName.toLowerCase());
                    if (foundAccounts == null) {
                        ArrayList<Account> newList = new ArrayList<Account>();
                        newList.add(acct);
                        accountsByAlias.put(aliasName.toLowerCase(), newList);
                    } else if (!foundAccounts.contains(acct)) {
                        foundAccounts.add(acct);
                    }
                }
            }
        }

        return accountsByAlias;
    }

    /**
     * Rebuilds the whole index on each call. It returns null when no manager exists or the alias
     * is unknown, and aliasName must not be null.
     */
    public static synchronized ArrayList<Account> getAccountsForAlias(String aliasName) {
        ArrayList<Account> accounts = null;
        if (instance != null) {
            AccountManager am = instance;
            HashMap<String, ArrayList<Account>> accountsByAlias = buildAliasIndex();
            if (accountsByAlias != null) {
                accounts = accountsByAlias.get(aliasName.toLowerCase());
            }
        }

        return accounts;
    }

    // fetch subfolders of every real account when not in Collection mode
    public void syncAccounts() {
        if (mailHost == null || accountsByKey == null || accountsByKey.size() <= 0 || isInCollection())
            return;

        for (Account acct : accounts) {
            // The id > 0 test skips the aggregate, which has no server folders to fetch.
            if (acct.getAccountId() > 0) {
                mailHost.fetchSubFolders(acct);
            }
        }
    }

    public List<String> getAccountKeys() {
        List<String> result = new ArrayList<String>();
        for (Account acct : getVisibleAccounts()) {
            // Emails of the real accounts in list order; the aggregate is left out.
            result.add(acct.getEmail());
        }
        return result;
    }

    /**
     * Asks whether the account may reach its calendar: the calendar list is fetched and, when
     * invalidateCredentialsOnError is set, a refusal invalidates the account's credentials so that
     * the next sign-in asks for that scope. The callback gets the outcome.
     */
    public boolean requestAccountScope(Account account, boolean invalidateCredentialsOnError, MailCallbacks.AccountCallback callback) {
        return mailHost.requestCalendars(account, invalidateCredentialsOnError, callback, false);
    }

    /**
     * The real accounts that belong to the collection, or 0 when not in collection mode.
     */
    public int getCollectionAccountCount() {
        // Counts real accounts through getVisibleAccounts, so the aggregate is never counted.
        return isInCollection() ? getVisibleAccounts().size() : 0;
    }

    /**
     * True for the aggregate account, the one getCollectionAccount returns.
     */
    public boolean isCollectionAccount(Account account) {
        return account != null && account.isAggregated();
    }

    /**
     * Adds the accounts of the command's rights map that match no local account and are not hidden
     * on this device, as enterCollectionMode does; returns true when any was added. The command's
     * map is left as is.
     */
    public synchronized boolean addCollectionAccounts(RightsActionCommand command) {
        HashMap<String, AccountInfo> rightsMap = command != null ? command.getRightsMap() : null;
        if (rightsMap == null || rightsMap.isEmpty() || !isInCollection() || accounts == null)
            return false;

        // A copy is made so that removals below do not change the command's map.
        HashMap<String, AccountInfo> newAccounts = new HashMap<String, AccountInfo>(rightsMap);
        for (Account account : getVisibleAccounts()) {
            // Each local account removes the entry it matches by key or by alias; an account with
            // no match leaves the map unchanged.
            newAccounts.remove(findAliasKey(account.getEmail(), newAccounts));
        }
        for (String hidden : getHiddenAccounts()) {
            // Hidden entries are removed by their exact key; any empty strings from the stored
            // list remove nothing that matters.
            newAccounts.remove(hidden);
        }
        for (AccountInfo info : newAccounts.values()) {
            addAccountFromServer(info);
        }
        // True exactly when some server account was left over and passed to addAccountFromServer.
        return !newAccounts.isEmpty();
    }

    /**
     * Outside a collection, makes sure one account is primary: when none is, the database marks
     * its first account primary and the matching account here gets the flag.
     */
    public void selectPrimaryAccount() {
        if (isInCollection() || getPrimaryAccount() != null || accounts == null || accounts.isEmpty())
            return;

        // The database chooses the primary first, and then the flag is copied to the cached
        // account with the same id; nothing is flagged if the database returns no primary.
        QueryHelper.reassignPrimaryAccount(mailHost.getContext());
        Account primaryAccount = QueryHelper.getPrimaryAccount(mailHost.getContext(), mailHost);
        if (primaryAccount != null) {
            for (Account acct : accounts) {
                if (acct.getAccountId() == primaryAccount.getAccountId()) {
                    acct.setPrimary(true);
                    break;
                }
            }
        }
    }

}
