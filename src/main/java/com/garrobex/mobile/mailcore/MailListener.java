/*
 * Callback surface between the mail core and its host. Most methods are void notifications that
 * carry an Account, a MailError, int account ids or loose strings and flags. Five methods return a
 * value instead: isAccountValid, getSessionInfo, isReady, createCard and getEventUid. Through
 * these the core asks the host for answers rather than telling it something. Several calls come in
 * pairs that differ only by a trailing parameter, and two share an identical parameter list.
 */
package com.garrobex.mobile.mailcore;

import android.util.SparseArray;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.calendar.CalendarEvent;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.calendar.RequestTiming;
import com.garrobex.mobile.mailcore.calendar.SmartFolder;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several callbacks differ only by parameter shape (onStringPair, onFiveStrings,
 * onFlagStrings), and some parameter names do not match their types. Implementers should match on
 * the signature, not the name.
 */
public interface MailListener {

    void onTag(String tag);

    void onCode(int code);

    void onMessage(String message);

    void setLoading(boolean value);

    void setVisible(boolean visible);

    /**
     * The host answers a yes or no question about the given Account; this is one of the five
     * methods that return a value.
     */
    boolean isAccountValid(Account account);

    void onUpdate();

    void onAccountChanged(Account account);

    void onNotice(String value);

    void onAccountSynced(Account account);

    void onAccountRemoved(Account account);

    void onAccountUpdated(Account account);

    /**
     * Returns a String supplied by the host rather than receiving one.
     */
    String getSessionInfo();

    void onStringList(ArrayList<String> strings);

    void onAccountAdded(Account account);

    void onStringPair(String status, String endpoint);

    /**
     * Log text arrives together with an int type; onExceptionIfEnabled likewise pairs its
     * Exception with an int type.
     */
    void onLogIfEnabled(String log, int type);

    void onAccountString(Account account, String status);

    void onFailure(MailError error);

    /**
     * This has exactly the same parameter list as onNamedStatus, so the two can only be told apart
     * by method name and each must be handled separately.
     */
    void onResultStatus(int errorSource, String errorMessage, boolean selfMade, MailError error, String endpoint);

    void onReset();

    /**
     * A host-supplied boolean query, like isAccountValid but without an argument.
     */
    boolean isReady();

    void onRefreshComplete();

    void onAccountsLoaded(ArrayList<Account> accounts);

    void onTimed(String tag, String event, long time);

    void onAccountToggle(Account account, boolean enabled);

    void onAccountRefreshed(Account account, int limit);

    /**
     * statusCode and endpoint are plain Strings here, whereas onErrorDetail and onError take an
     * int statusCode.
     */
    void onErrorPair(MailError error, String statusCode, String endpoint);

    void onNamedStatus(int errorSource, String errorMessage, boolean selfMade, MailError error, String endpoint);

    void onErrorWithName(int errorSource, String errorMessage, MailError error);

    void onStop();

    void onStart();

    void onRefresh();

    /**
     * The name differs from onFlagStrings only in word order; this variant adds a trailing
     * selfMade flag to the boolean and two Strings.
     */
    void onStringsFlag(boolean value, String operation, String errorMessage, boolean selfMade);

    void onFiveStrings(boolean value, String statusCode, String endpoint, String animateByDefault, String animateByUser, boolean selfMade);

    void onPrimaryChangeResult(boolean success, String newPrimaryEmail, String primaryEmail, String code, String detailCode, String text);

    void onFlagStrings(boolean value, String query, String errorMessage);

    void onAccountResult(boolean value, Account account, boolean refreshTabOccurred, MailError error);

    void onFlagResult(boolean value, int result, boolean selfMade);

    /**
     * onSmartFoldersChanged extends this shape with a second SmartFolder list and a selfMade flag.
     */
    void onSmartFolders(boolean value, int result, String errorMessage, List<SmartFolder> folders);

    void onSmartFoldersChanged(boolean value, int result, String errorMessage, List<SmartFolder> addedEmails, List<SmartFolder> removedEmails, boolean selfMade);

    void onIdResult(boolean value, int result, String errorMessage);

    void onAttachmentUploaded(boolean value, int result, AttachmentLink attachmentLink);

    void onCounts(boolean value, int result, int count, int unreadCount);

    void onJsonResult(JSONObject jsonObject, boolean value, int result, String errorMessage, String displayName);

    void onStringStatus(String statusCode, boolean value, int result, String errorMessage);

    void onCustomEvent(String eventName, HashMap<String, String> parameters);

    void onStringResult(String displayName, int messageCount, boolean value, int result, String message);

    void onException(Exception exception);

    void onExceptionIfEnabled(Exception exception, int type);

    /**
     * statusCode is a boolean here, as it is in onStatusUpdateError.
     */
    void onAccountStatus(Account account, boolean statusCode, String errorMessage, MailError error);

    void onAccountTime(Account account, boolean value, long time);

    void onAccountSyncEnded(Account account, MailError error, boolean withPush);

    void onAccountListResult(Account account, String name, List<String> values, MailError error);

    void onAccountNamed(Account account, String errorMessage, boolean selfMade);

    void onAccountError(Account account, MailError error);

    void onAssetSyncResult(Account account, int assetType, boolean success, boolean reset);

    void onErrorDetails(MailError error, String errorMessage, String endpoint);

    void onErrorFlags(MailError error, int result, boolean selfMade);

    /**
     * This is overloaded with onError(int, int, MailError); a call passing only a MailError
     * resolves to this method.
     */
    void onError(MailError error);

    void onTimingRecorded(RequestTiming requestTiming);

    /**
     * Cards arrive in a SparseArray, so they are keyed by int rather than by object, alongside the
     * account id.
     */
    void onCardsSaved(SparseArray<Card> cards, int accountId);

    void onFolderErrorDetail(int accountId, String displayName, MailError error, String endpoint);

    void onStatusUpdateError(int accountId, String displayName, boolean statusCode, MailError error, String nothingToSync);

    /**
     * syncStatus is a boolean and syncTime a String, while totalCount is the only int count.
     */
    void onStatusUpdate(int accountId, String folderType, boolean syncStatus,int totalCount, String syncTime);

    void onFullResult(int accountId, String resultDetail, String newHistoryId, String requestStatus, MailError error, String errorMessage);

    /**
     * This is onNamedResult plus a trailing endpoint String; onErrorDetail relates to onError in
     * the same way.
     */
    void onNamedResultExtra(int accountId, String folderType, String historyId, MailError error, String endpoint);

    void onNamedResult(int accountId, String folderType, String historyId, MailError error);

    void onErrorDetail(int statusCode, int accountId, MailError error, String endpoint);

    void onError(int statusCode, int accountId, MailError error);

    void onFolderError(int statusCode, String displayName, MailError error);

    /**
     * Attachments arrive in a HashMap keyed by String, together with the account and folder ids
     * and a MailError.
     */
    void onAttachmentsLoaded(int accountId, int folderId, HashMap<String, MailAttachment> attachments, MailError error);

    /**
     * The raw reply comes as a String, the flags the message was requested with as a Capabilities object.
     */
    void onMessageFetched(int localId, int accountId, int uniqueId, String response, Capabilities flags, String folder, MailError error);

    /**
     * The capability parameters are two ints and a JSONArray, results is a second JSONArray, and
     * details holds the MailError.
     */
    void onMessagesLoaded(int statusCode, int accountId, int selfRequestNeeded, int capabilities, int capabilities2, JSONArray capabilities3, JSONArray results, boolean mailbox, MailError details);

    void setSyncCount(int count);

    void setSyncRunning(boolean selfRequestNeeded);

    /**
     * Returns a Card built by the host from the extracted data string, a MailMessage and a thread
     * id.
     */
    Card createCard(String extractedData, MailMessage message, String threadId);

    /**
     * The listener, not the core, produces the uid for a calendar event.
     */
    String getEventUid(CalendarEvent event);
}
