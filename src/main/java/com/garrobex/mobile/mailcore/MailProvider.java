/*
 * Abstract base that gives the mail core one object for reaching the app. Concrete subclasses
 * supply the context, the MailListener, credentials, send notifications and many storage and
 * account hooks, while the base keeps the account manager and a lazily created RequestManager.
 * Forwarding methods call getCallbacks() on every call rather than caching the listener. Each
 * calendar request wraps the caller's typed callback in its own anonymous command listener, so
 * those results never reach the provider's onCommandResult. getAccountNames returns an empty list
 * until setAccountManager has run.
 */
package com.garrobex.mobile.mailcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.RequestManager;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.cache.DetailCallback;
import com.garrobex.mobile.mailcore.calendar.AccountInfo;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.calendar.RequestTiming;
import com.garrobex.mobile.mailcore.calendar.SearchIndex;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CalendarEventRequest;
import com.garrobex.mobile.mailcore.command.CalendarEventsCommand;
import com.garrobex.mobile.mailcore.command.CalendarsCommand;
import com.garrobex.mobile.mailcore.credentials.CredentialProvider;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The host the mail core works against. The app extends it and supplies what only the app has
 * (context, listener, storage of folders, messages and drafts, account handling). Members with the
 * shape of a MailListener callback forward to getCallbacks(). Commands queued with the provider as
 * listener report to onCommandResult.
 */
public abstract class MailProvider implements BaseCommand.CommandListener {

    /**
     * Notifications shown when a draft could not be sent.
     */
    public interface SendNotifier {
        /**
         * The argument order differs between these methods: this one takes accountId before
         * draftId, while the two below take draftId first.
         */
        void notifyFailure(Context context, int accountId, int draftId);

        void notifyFailureWithCode(Context context, int draftId, int accountId, int errorCode, String code, String message);

        /**
         * Takes the same values as notifyFailureWithCode, plus a notifyOnFinish flag placed after
         * accountId.
         */
        void notifyFailureWithCodeAndFlag(Context context, int draftId, int accountId, boolean notifyOnFinish, int errorCode, String code, String message);
    }

    /**
     * Null until setAccountManager runs; getAccountNames treats null as having no accounts.
     */
    private AccountManager accountManager;
    /**
     * Created on the first getCommandQueue call and then kept; it is only reached through that
     * method.
     */
    private RequestManager requestManager;

    /**
     * isOnline calls getSystemService on the returned context, so it must be non-null whenever
     * connectivity is checked.
     */
    public abstract Context getContext();

    /**
     * Every forwarding method below calls straight into the returned listener, so it must be
     * non-null whenever one of them runs.
     */
    public abstract MailListener getCallbacks();

    public abstract CredentialProvider getSyncListener();

    public abstract SendNotifier getNotificationManager();

    public void setAccountManager(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * Returns the manager exactly as it was set, which may be null.
     */
    public AccountManager getAccountManager2() {
        return accountManager;
    }

    /**
     * Synchronized so that threads arriving at the same time share one RequestManager instead of
     * each building its own; the manager is constructed with this provider.
     */
    public synchronized RequestManager getCommandQueue() {
        if (requestManager == null) {
            requestManager = new RequestManager(this);
        }
        return requestManager;
    }

    /**
     * Read on every call, so it follows any change to the JVM default locale.
     */
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * Returns false when the service or the active network is missing, or when the network is not
     * connected; a network that is still connecting counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The email addresses of all accounts.
     */
    public List<String> getAccountNames() {
        // A new list on each call, in the order getAccounts gives. If two accounts share an
        // address, both entries stay.
        List<String> names = new ArrayList<String>();
        if (accountManager != null) {
            for (Account account : accountManager.getAccounts()) {
                names.add(account.getEmail());
            }
        }
        return names;
    }

    // Forwarded to the listener.

    public Card findCard(String text, MailMessage message, String threadId) {
        // Creates nothing itself: the card is whatever the listener's createCard returns.
        return getCallbacks().createCard(text, message, threadId);
    }

    public void saveCards(SparseArray<Card> cards, int accountId) {
        getCallbacks().onCardsSaved(cards, accountId);
    }

    public void saveThreadInfo(SparseArray<Card> cards, int accountId) {
        // Calls the same onCardsSaved as saveCards, so the listener receives both kinds of save
        // through one method.
        getCallbacks().onCardsSaved(cards, accountId);
    }

    public String getStoredJson(CalendarEvent event) {
        // Returns whatever the listener's getEventUid gives for the event.
        return getCallbacks().getEventUid(event);
    }

    public void recordTiming(RequestTiming timing) {
        getCallbacks().onTimingRecorded(timing);
    }

    public void notifyPrimaryChangeResult(boolean success, String newPrimaryEmail, String primaryEmail, String code, String detailCode, String text) {
        getCallbacks().onPrimaryChangeResult(success, newPrimaryEmail, primaryEmail, code, detailCode, text);
    }

    public void requestAttachmentSync(boolean value, int folderId, AttachmentLink attachment) {
        // Queues nothing; it only passes the three arguments on to onAttachmentUploaded.
        getCallbacks().onAttachmentUploaded(value, folderId, attachment);
    }

    public void reportError(Exception e) {
        getCallbacks().onException(e);
    }

    /**
     * The three error paths reach different listener methods: this overload calls onError, the
     * Exception overload calls onException, and postError calls onFailure. Choose by the listener
     * method that should run.
     */
    public void reportError(MailError error) {
        getCallbacks().onError(error);
    }

    public void postError(MailError error) {
        getCallbacks().onFailure(error);
    }

    // Calendar requests: each queues its command; the command's result goes to the callback.

    /**
     * Fetches the account's calendar list. Returns false when the request was not accepted, in
     * which case the callback is never called.
     */
    public boolean requestCalendars(final Account account, boolean invalidateCredentialsOnError,
            final MailCallbacks.AccountCallback callback, boolean forceRefresh) {
        // execute returns an int, and only 0 counts as accepted, so every other value becomes
        // false. The null check lets a caller pass no callback and still run the command.
        return getCommandQueue().execute(new CalendarsCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                if (callback != null) {
                    callback.onAccount(success, errorCode, account);
                }
            }
        }, account, invalidateCredentialsOnError, forceRefresh), false) == 0;
    }

    /**
     * Fetches one calendar's events in [startTime, endTime), or the next page for a non-empty
     * syncContext. The callback gets the context the server sent back (empty when there is no
     * more) and the requested range.
     */
    public void requestEvents(final Account account, final String calendarId, final long startTime, final long endTime,
            int count, String syncContext, final boolean search, final MailCallbacks.SyncCallback callback,
            boolean keepContext) {
        // Unlike requestCalendars, the execute result is dropped here, so a rejected request gives
        // the caller neither a callback nor a return value.
        getCommandQueue().execute(new CalendarEventsCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                if (callback != null) {
                    // cmd is the CalendarEventsCommand built below, so the cast holds. The sync
                    // context is read once the command reports, while the range and search flag
                    // come from the captured arguments.
                    callback.onSync(success, errorCode, account, calendarId,
                            ((CalendarEventsCommand) cmd).getSyncContext(), search, startTime, endTime);
                }
            }
        }, account, calendarId, startTime, endTime, count, syncContext, search, false, keepContext), false);
    }

    /**
     * Fetches one calendar's events with their alarms in [startTime, endTime).
     */
    public void requestAlarms(final Account account, final String calendarId, long startTime, long endTime,
            int count, String syncContext, boolean search, final MailCallbacks.AccountActionCallback callback) {
        // Builds the same command type as requestEvents, but passes true where that method passes
        // false and never keeps the context. The callback receives only the outcome and the
        // calendar id, not the sync context.
        getCommandQueue().execute(new CalendarEventsCommand(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                if (callback != null) {
                    callback.onAccountAction(success, errorCode, account, calendarId);
                }
            }
        }, account, calendarId, startTime, endTime, count, syncContext, search, true, false), false);
    }

    /**
     * Fetches one event by its uid. The callback gets the range the saved instances cover.
     */
    public void requestEventByUid(final Account account, final String calendarId, final String uid, long startTime,
            long endTime, boolean unrollRecurrence, final MailCallbacks.MessageListCallback callback) {
        getCommandQueue().execute(new CalendarEventRequest(new BaseCommand.CommandListener() {
            public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
                if (callback != null) {
                    // The range is read back from the command rather than taken from the
                    // arguments, so the callback reports the values the command holds when it
                    // finishes.
                    CalendarEventRequest request = (CalendarEventRequest) cmd;
                    callback.onMessageList(success, errorCode, account, calendarId, uid,
                            request.getStartTime(), request.getEndTime());
                }
            }
        }, account, calendarId, uid, startTime, endTime, unrollRecurrence), false);
    }

    // Supplied by the app.

    public abstract List<Integer> getFolderIds(int accountId);

    public abstract List<Integer> getConversationIds(int accountId);

    public abstract int nextMessageId();

    public abstract boolean isSyncPending();

    public abstract boolean isAutoRefreshEnabled();

    public abstract boolean isAuthRequired();

    public abstract boolean allowsSync();

    public abstract boolean hasAccountCollectionFlag();

    public abstract boolean isSelectAllMode();

    public abstract boolean hasPendingMessages();

    public abstract boolean hasAccountChanged(Account account);

    public abstract void saveFolder(MailFolder folder);

    public abstract void saveMessageList(Account account, MailFolder folder, SearchIndex list, boolean full);

    public abstract void processItems(Account account, List<Pair<String, Integer>> items);

    public abstract void reconcileIds(int accountId, List<Integer> conversationIds, List<Integer> folderIds);

    /**
     * CommandListener's onCommandResult is not defined in this class, so every concrete subclass
     * must define it alongside this hook.
     */
    public abstract void onCommandError(int errorCode);

    public abstract void handleInvalidToken(String error);

    public abstract void notifyInvalidToken(Account account, String error);

    public abstract void handleAccountError(Account account, String value);

    public abstract void recordAccountError(String value);

    public abstract void cleanupAccountData(int accountId);

    public abstract void deleteAccountData(Account account);

    public abstract void deleteAccountPrefs(String prefsName);

    public abstract Account createAccount(ClientConfig config, boolean primary);

    public abstract void refreshAccount(Account account, boolean sync);

    public abstract void fetchSubFolders(Account account);

    public abstract void syncAccountPrimary(Account account, boolean sync);

    public abstract void setAccountToken(int accountId, String token, int expires);

    public abstract void reauthenticateAccount(Account account, String token, String sgToken, ActionCallback callback, boolean notify);

    public abstract void changePrimaryInCollection(String imapToken, String email, String sgToken, BaseCommand.CommandListener listener);

    public abstract boolean leaveCollection(String authToken, String primaryToken, String collectionId, DetailCallback callback);

    public abstract void applyAccountSettings(HashMap<String, AccountInfo> rights, boolean save, HashMap<String, String> auids, boolean notify);

    public abstract void saveCollectionAccounts(HashMap<String, String> tokens);

    public abstract void notifyCollectionChanged(String collectionId);

    public abstract void notifyCollectionJoined(String collectionId);

    public abstract void notifyCommandResult(BaseCommand command, boolean success);

    public abstract void registerDevice(Account account, boolean enabled, String regId, String oldRegId, String appVersion, String androidVersion, String osVersion, JSONObject apps, String model, String platform);

    public abstract void submitCaptcha(int accountId, String captchaUrl);

    public abstract void storeDraft(String draft, int accountId, int localId, String body);

    /**
     * An overload of storeDraft that takes flags in place of a body; a concrete subclass must
     * implement both.
     */
    public abstract void storeDraft(String draft, int accountId, int localId, boolean save, boolean noLocalAttachments, boolean first);

    /**
     * Fully qualified because the simple name MailMessage already refers to the calendar package's
     * class imported above.
     */
    public abstract void cacheDraft(com.garrobex.mobile.mailcore.account.MailMessage message);

    public abstract void notifyDraftState(int accountId, int localId, int result, String description, String clientId);

    public abstract void notifyDraftUpdated(int previousDraftId, int draftId, int accountId, String body);

    public abstract void handleAddPartError(int localId, int accountId, int result, boolean filled);

    public abstract void onAddPartFailed(int accountId, int localId, String clientId, String description);

    public abstract void requestSyncInBackground();

    public abstract void addMessage(SelectedMessage message);

    public abstract void removeMessage(SelectedMessage message);

    public abstract void applyFolderIds(Account account, HashSet<String> cids, boolean delete);

    public abstract void applyDeletedIds(Account account, ArrayList<String> hashes, boolean condition);

    public abstract void updateStackAssetId(String stackId, String assetId);
}
