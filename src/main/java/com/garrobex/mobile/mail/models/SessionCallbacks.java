package com.garrobex.mobile.mail.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.garrobex.mobile.mail.alarms.AlarmUtils;
import com.garrobex.mobile.mail.event.AccountUpdateEvent;
import com.garrobex.mobile.mail.event.EmailDetailsEvent;
import com.garrobex.mobile.mail.event.MailEvent;
import com.garrobex.mobile.mail.event.MessageActionEvent;
import com.garrobex.mobile.mail.event.MessageLoadedEvent;
import com.garrobex.mobile.mail.event.ReloadRequestEvent;
import com.garrobex.mobile.mail.event.ServerResponseEvent;
import com.garrobex.mobile.mail.event.SyncEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.metrics.MetricsEvent;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.MailListener;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.cache.CardsHelper.CardAction;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.calendar.RequestTiming;
import com.garrobex.mobile.mailcore.calendar.SmartFolder;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What mailcore reports to the app through MailProvider.getCallbacks(): sync results become events
 * on the session's EventBus (posted on the main thread), cards are built and stored, and logs,
 * errors and timings go to the app's crash log and metrics. Callbacks mailcore never makes do
 * nothing.
 */
public class SessionCallbacks implements MailListener {

    private static final String TAG = "SessionCallbacks";

    private final DataModel session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SessionCallbacks(DataModel session) {
        this.session = session;
    }

    private void post(final MailEvent event) {
        mainHandler.post(new Runnable() {
            public void run() {
                session.getEventBus().dispatchEvent(event);
            }
        });
    }

    // ---- Called by mailcore ----

    /**
     * A sync of the account ended; a null error means it succeeded.
     */
    public void onAccountSyncEnded(Account account, MailError error, boolean withPush) {
        session.onSyncComplete(account, null);
        post(new SyncEvent(error == null));
    }

    /**
     * A forced refresh of the account has stored its messages: the lists showing it reload.
     */
    public void onAccountRefreshed(Account account, int limit) {
        post(new MessageLoadedEvent(account, true, false));
    }

    /**
     * The last page of a sync is in: the shown messages reload.
     */
    public void onRefreshComplete() {
        post(new ReloadRequestEvent());
    }

    /**
     * A page of an asset sync ended. With reset the sync state was cleared and the sync starts
     * over; otherwise the stacks showing the account reload.
     */
    public void onAssetSyncResult(Account account, int assetType, boolean success, boolean reset) {
        if (account == null) {
            return;
        }
        if (reset) {
            session.syncAccount(account, assetType);
        } else {
            post(new MessageActionEvent(account, success));
        }
    }

    /**
     * The result of moving the collection's primary to another account: the account screen that
     * asked for it hears it, and both accounts show their new state.
     */
    public void onPrimaryChangeResult(boolean success, String newPrimaryEmail, String primaryEmail, String code, String detailCode, String text) {
        if (!success) {
            Utils.logErrorCode(code, text);
        }
        post(new EmailDetailsEvent(success, newPrimaryEmail, primaryEmail, code, detailCode, text));
        notifyAccountChanged(session.getAccountManager().getAccountByAddress(newPrimaryEmail));
        notifyAccountChanged(session.getAccountManager().getAccountByAddress(primaryEmail));
    }

    private void notifyAccountChanged(Account account) {
        if (account != null) {
            post(new AccountUpdateEvent(account.getAccountId(), 2));
        }
    }

    /**
     * An attachment of a draft has been uploaded: it is stored with the draft's attachments.
     */
    public void onAttachmentUploaded(boolean value, int result, AttachmentLink attachmentLink) {
        if (attachmentLink != null) {
            session.getAttachmentManager().saveAttachment(attachmentLink);
        }
    }

    /**
     * Builds the card of a message from its extracted data.
     */
    public Card createCard(String extractedData, MailMessage message, String threadId) {
        return session.getCardModelFactory().parseExtractedData(extractedData, String.valueOf(message.getUniqueId()), threadId,
                message.getAccountIndex(), 0, message.getReceivedTime(),
                message.getSender() != null ? message.getSender().getName() : null);
    }

    /**
     * A sync stored the cards of an account, keyed by the message's group id. Their rows (one per
     * action, card_info the action's entities as the JSON array the readers parse) are written by
     * the sync's handler (MailMessageHandler.buildCardOps); here the messages are marked with their
     * card type, the cards go to the agenda and the first cards start the card reminders.
     */
    public void onCardsSaved(SparseArray<Card> cards, int accountId) {
        if (cards == null) {
            return;
        }
        ContentResolver resolver = session.getContext().getContentResolver();
        for (int i = 0; i < cards.size(); i++) {
            int gid = cards.keyAt(i);
            Card card = cards.valueAt(i);
            String[] args = {String.valueOf(accountId), String.valueOf(gid)};
            ContentValues message = new ContentValues();
            message.put("card_type", card.getType());
            resolver.update(MessageColumns.contentUri, message, "aid=? AND gid=?", args);
            // With "Cards in calendar" on, each card goes to the agenda as its events.
            if (card.getActions() != null && session.isCardsCalendarEnabled()) {
                for (CardAction action : card.getActions()) {
                    session.getCalendarManager().getReminderScheduler().writeCards(accountId, gid, action);
                }
            }
        }
        // The first cards stored start the card reminders: the daily cards alarm, and a reset that
        // schedules what falls due before it. A reboot or a time-zone change sets them again.
        if (cards.size() > 0 && !AlarmUtils.isCardsDailyAlarmSet(session.getContext())) {
            AlarmUtils.setCardsDailyAlarm(session.getContext());
            AlarmUtils.resetAlarms(session.getContext());
        }
    }

    /**
     * The key that ties the invites of one calendar event together.
     */
    public String getEventUid(CalendarEvent event) {
        return event != null ? event.getUid() : null;
    }

    public void onTimingRecorded(RequestTiming requestTiming) {
        Metrics.recordEvent(new MetricsEvent(requestTiming));
    }

    /**
     * The app version and online state, added to error reports.
     */
    public String getSessionInfo() {
        return "version " + Utils.getAppVersionName(session.getContext()) + ", online " + session.isOnline();
    }

    public void onException(Exception exception) {
        Utils.logException(exception);
    }

    public void onExceptionIfEnabled(Exception exception, int type) {
        Utils.logExceptionIfEnabled(exception, type);
    }

    public void onMessage(String message) {
        Utils.logBreadcrumb(message);
    }

    public void onTimed(String tag, String event, long time) {
        Utils.logBreadcrumb(tag + ": " + event + (time > 0 ? " (" + time + " ms)" : ""));
    }

    public void onLogIfEnabled(String log, int type) {
        Utils.logIfEnabled(log, type);
    }

    public void onCustomEvent(String eventName, HashMap<String, String> parameters) {
        Utils.logCustomEvent(eventName, parameters);
    }

    public void onError(MailError error) {
        if (error != null) {
            Utils.logErrorCode(String.valueOf(error.getErrorCode()), error.getMessage());
        }
    }

    public void onFailure(MailError error) {
        if (error != null) {
            Logger2.error(TAG, "sync failed: " + error);
        }
    }

    // ---- Queries nothing in mailcore asks ----

    public boolean isAccountValid(Account account) {
        return account != null && account.isEnabled();
    }

    public boolean isReady() {
        return session.isSessionReady();
    }

    // ---- Not called ----

    public void onTag(String tag) {
    }

    public void onCode(int code) {
    }

    public void setLoading(boolean value) {
    }

    public void setVisible(boolean visible) {
    }

    public void onUpdate() {
    }

    public void onAccountChanged(Account account) {
    }

    public void onNotice(String value) {
    }

    public void onAccountSynced(Account account) {
    }

    public void onAccountRemoved(Account account) {
    }

    public void onAccountUpdated(Account account) {
    }

    public void onStringList(ArrayList<String> strings) {
    }

    public void onAccountAdded(Account account) {
    }

    public void onStringPair(String status, String endpoint) {
    }

    public void onAccountString(Account account, String status) {
    }

    public void onResultStatus(int errorSource, String errorMessage, boolean selfMade, MailError error, String endpoint) {
    }

    public void onReset() {
    }

    public void onAccountsLoaded(ArrayList<Account> accounts) {
    }

    public void onAccountToggle(Account account, boolean enabled) {
    }

    public void onErrorPair(MailError error, String statusCode, String endpoint) {
    }

    public void onNamedStatus(int errorSource, String errorMessage, boolean selfMade, MailError error, String endpoint) {
    }

    public void onErrorWithName(int errorSource, String errorMessage, MailError error) {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onRefresh() {
    }

    public void onStringsFlag(boolean value, String operation, String errorMessage, boolean selfMade) {
    }

    public void onFiveStrings(boolean value, String statusCode, String endpoint, String animateByDefault, String animateByUser, boolean selfMade) {
    }

    public void onFlagStrings(boolean value, String query, String errorMessage) {
    }

    public void onAccountResult(boolean value, Account account, boolean refreshTabOccurred, MailError error) {
    }

    public void onFlagResult(boolean value, int result, boolean selfMade) {
    }

    public void onSmartFolders(boolean value, int result, String errorMessage, List<SmartFolder> folders) {
    }

    public void onSmartFoldersChanged(boolean value, int result, String errorMessage, List<SmartFolder> addedEmails, List<SmartFolder> removedEmails, boolean selfMade) {
    }

    public void onIdResult(boolean value, int result, String errorMessage) {
    }

    public void onCounts(boolean value, int result, int count, int unreadCount) {
    }

    public void onJsonResult(JSONObject jsonObject, boolean value, int result, String errorMessage, String displayName) {
    }

    public void onStringStatus(String statusCode, boolean value, int result, String errorMessage) {
    }

    public void onStringResult(String displayName, int messageCount, boolean value, int result, String message) {
    }

    public void onAccountStatus(Account account, boolean statusCode, String errorMessage, MailError error) {
    }

    public void onAccountTime(Account account, boolean value, long time) {
    }

    public void onAccountListResult(Account account, String name, List<String> values, MailError error) {
    }

    public void onAccountNamed(Account account, String errorMessage, boolean selfMade) {
    }

    public void onAccountError(Account account, MailError error) {
    }

    public void onErrorDetails(MailError error, String errorMessage, String endpoint) {
    }

    public void onErrorFlags(MailError error, int result, boolean selfMade) {
    }

    public void onFolderErrorDetail(int accountId, String displayName, MailError error, String endpoint) {
    }

    public void onStatusUpdateError(int accountId, String displayName, boolean statusCode, MailError error, String nothingToSync) {
    }

    public void onStatusUpdate(int accountId, String folderType, boolean syncStatus, int totalCount, String syncTime) {
    }

    public void onFullResult(int accountId, String resultDetail, String newHistoryId, String requestStatus, MailError error, String errorMessage) {
    }

    public void onNamedResultExtra(int accountId, String folderType, String historyId, MailError error, String endpoint) {
    }

    public void onNamedResult(int accountId, String folderType, String historyId, MailError error) {
    }

    public void onErrorDetail(int statusCode, int accountId, MailError error, String endpoint) {
    }

    public void onError(int statusCode, int accountId, MailError error) {
    }

    public void onFolderError(int statusCode, String displayName, MailError error) {
    }

    public void onAttachmentsLoaded(int accountId, int folderId, HashMap<String, MailAttachment> attachments, MailError error) {
    }

    /**
     * A fetched message (SyncManager, GetMessageCommand): its lid, account, unique id, the raw reply,
     * the flags it was requested with and its folder reach the reader and compose as a
     * ServerResponseEvent.
     */
    public void onMessageFetched(int localId, int accountId, int uniqueId, String response, Capabilities flags, String folder, MailError error) {
        post(new ServerResponseEvent(localId, uniqueId, accountId, response, error == null, flags, folder, error));
    }

    public void onMessagesLoaded(int statusCode, int accountId, int selfRequestNeeded, int capabilities, int capabilities2, JSONArray capabilities3, JSONArray results, boolean mailbox, MailError details) {
    }

    public void setSyncCount(int count) {
    }

    public void setSyncRunning(boolean selfRequestNeeded) {
    }
}
