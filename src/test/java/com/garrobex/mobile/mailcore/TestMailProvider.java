/*
 * Supplies mailcore with a MailProvider host for tests. It returns the context and credential
 * provider it was built with, keeps every command result in a concurrent map that StandIn.result
 * and the tests poll, and passes account creation and token updates to the account manager. The
 * listener is a dynamic proxy that answers false or null. The other hooks are empty or return
 * fixed values, so those paths change nothing. The online flag is public and volatile so a test
 * can switch the host offline and back while command threads read it.
 */
package com.garrobex.mobile.mailcore;

import android.content.Context;
import android.util.Pair;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.DetailCallback;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.SearchIndex;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.credentials.CredentialProvider;

import org.json.JSONObject;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: the smallest host for mailcore while the app's DataModel is out of the build. The
 * members the tested paths use do what DataModel does, command results are kept for the tests, the
 * listener answers false or null, and the rest do nothing.
 */
public class TestMailProvider extends MailProvider {
    private final Context context;
    private final CredentialProvider credentials;
    /**
     * Every call on this proxy returns false when the method's declared return type is primitive
     * boolean, and null otherwise. No listener call reaches any code.
     */
    private final MailListener callbacks = (MailListener) Proxy.newProxyInstance(MailListener.class.getClassLoader(),
            new Class<?>[] { MailListener.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
    /**
     * isOnline reads this flag. RequestManagerTest sets it to false before it queues an action
     * offline and back to true before the replay. Because it is volatile, a write on the test
     * thread is visible to the queue's threads.
     */
    public volatile boolean online = true;

    /**
     * Only keeps both arguments for the getters below. No other setup happens here.
     */
    public TestMailProvider(Context context, CredentialProvider credentials) {
        this.context = context;
        this.credentials = credentials;
    }

    public Context getContext() { return context; }
    public MailListener getCallbacks() { return callbacks; }
    /**
     * The sync listener the host exposes is the same credential provider that was passed in.
     */
    public CredentialProvider getSyncListener() { return credentials; }
    public SendNotifier getNotificationManager() { return null; }
    /**
     * Overridden so the public flag above, not the device's network state, decides what mailcore
     * sees.
     */
    @Override public boolean isOnline() { return online; }

    /** Each command's result: {success, status, error code}. */
    public final Map<BaseCommand, Object[]> results = new ConcurrentHashMap<>();

    /**
     * Stores {success, errorCode, errCode} under the command instance that reported, and drops
     * errorMsg. A second report for the same command replaces the first. For example,
     * ListFoldersCommandTest reads a refused token as {false, 2, "401"}.
     */
    public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
        results.put(cmd, new Object[] { success, errorCode, errCode });
    }

    /**
     * Ignores primary and adds the account through getAccountManager2 with this host's context, as
     * StandIn.signIn does through its own AccountManager.
     */
    public Account createAccount(ClientConfig config, boolean primary) {
        return getAccountManager2().addAccount(context, config);
    }

    /**
     * Applies only the token and ignores expires. An id with no matching account leaves everything
     * as it was and does not throw.
     */
    public void setAccountToken(int accountId, String token, int expires) {
        Account account = getAccountManager2().findAccountById(accountId);
        if (account != null) account.setAccessToken(token);
    }

    /**
     * These return fixed answers: empty id lists, message id 0, and false for each state query
     * from isSyncPending to hasAccountChanged. Code that asks the host about pending work, auth or
     * sync permission therefore finds none.
     */
    public List<Integer> getFolderIds(int accountId) { return new ArrayList<Integer>(); }
    public List<Integer> getConversationIds(int accountId) { return new ArrayList<Integer>(); }
    public int nextMessageId() { return 0; }
    public boolean isSyncPending() { return false; }
    public boolean isAutoRefreshEnabled() { return false; }
    public boolean isAuthRequired() { return false; }
    public boolean allowsSync() { return false; }
    public boolean hasAccountCollectionFlag() { return false; }
    public boolean isSelectAllMode() { return false; }
    public boolean hasPendingMessages() { return false; }
    public boolean hasAccountChanged(Account account) { return false; }
    /**
     * From here to the end every hook does nothing, except leaveCollection, which answers false.
     * Saving, reconciling, error, collection, draft, device and message-selection calls leave no
     * trace that the tests could see.
     */
    public void saveFolder(MailFolder folder) {}
    public void saveMessageList(Account account, MailFolder folder, SearchIndex list, boolean full) {}
    public void processItems(Account account, List<Pair<String, Integer>> items) {}
    public void reconcileIds(int accountId, List<Integer> conversationIds, List<Integer> folderIds) {}
    public void onCommandError(int errorCode) {}
    public void handleInvalidToken(String error) {}
    public void notifyInvalidToken(Account account, String error) {}
    public void handleAccountError(Account account, String value) {}
    public void recordAccountError(String value) {}
    public void cleanupAccountData(int accountId) {}
    public void deleteAccountData(Account account) {}
    public void deleteAccountPrefs(String prefsName) {}
    public void refreshAccount(Account account, boolean sync) {}
    public void fetchSubFolders(Account account) {}
    public void syncAccountPrimary(Account account, boolean sync) {}
    public void reauthenticateAccount(Account account, String token, String sgToken, ActionCallback callback, boolean notify) {}
    public void changePrimaryInCollection(String imapToken, String email, String sgToken, BaseCommand.CommandListener listener) {}
    public boolean leaveCollection(String authToken, String primaryToken, String collectionId, DetailCallback callback) { return false; }
    public void applyAccountSettings(HashMap<String, AccountInfo> rights, boolean save, HashMap<String, String> auids, boolean notify) {}
    public void saveCollectionAccounts(HashMap<String, String> tokens) {}
    public void notifyCollectionChanged(String collectionId) {}
    public void notifyCollectionJoined(String collectionId) {}
    public void notifyCommandResult(BaseCommand command, boolean success) {}
    public void registerDevice(Account account, boolean enabled, String regId, String oldRegId, String appVersion, String androidVersion, String osVersion, JSONObject apps, String model, String platform) {}
    public void submitCaptcha(int accountId, String captchaUrl) {}
    public void storeDraft(String draft, int accountId, int localId, String body) {}
    public void storeDraft(String draft, int accountId, int localId, boolean save, boolean noLocalAttachments, boolean first) {}
    public void cacheDraft(com.garrobex.mobile.mailcore.account.MailMessage message) {}
    public void notifyDraftState(int accountId, int localId, int result, String description, String clientId) {}
    public void notifyDraftUpdated(int previousDraftId, int draftId, int accountId, String body) {}
    public void handleAddPartError(int localId, int accountId, int result, boolean filled) {}
    public void onAddPartFailed(int accountId, int localId, String clientId, String description) {}
    public void requestSyncInBackground() {}
    public void addMessage(SelectedMessage message) {}
    public void removeMessage(SelectedMessage message) {}
    public void applyFolderIds(Account account, HashSet<String> cids, boolean delete) {}
    public void applyDeletedIds(Account account, ArrayList<String> hashes, boolean condition) {}
    public void updateStackAssetId(String stackId, String assetId) {}
}
