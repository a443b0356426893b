/*
 * Builds and runs a message list request for a folder, optionally as a tagged search, and exposes
 * the parsed results from MailMessageHandler. The first constructor assembles the JSON request and
 * the second adds the CC flag on top of it. execute posts the request, copies paging, counts,
 * message pairs, thread ids and cards from the handler, notifies the listener and then passes the
 * messages to the contact email cache. Getters return null, or true for hasMore, before execute
 * runs.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.cache.ContactEmailCache;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler;
import com.garrobex.mobile.mailcore.io.MailMessageHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessageListCommand extends BaseCommand
{

    public GetMessageListCommand(CommandListener listener, String sourceName, Account account, long before, int count, boolean includeConversations, boolean searchEnabled, boolean includeFolders, int maxCount, String tag, String contextToken)
    {
        super(AppConfig.getInstance().getRpcUrl(), 34);
        params = new Bundle();
        this.account = account;
        this.sourceName = sourceName;
        this.listener = listener;
        this.includeConversations = includeConversations;
        this.searchEnabled = searchEnabled;
        this.includeFolders = includeFolders;
        this.maxCount = maxCount;
        this.contextToken = contextToken;
        try
        {
            JSONObject json = new JSONObject();
            json.put("folder", sourceName);
            // before and count set the paging window; results are sorted by received time, newest
            // first.
            json.put("before", before);
            json.put("count", count);
            json.put("index", false);
            json.put("info", true);
            json.put("rows", true);
            json.put("sort", "received");
            json.put("tcs", false);
            json.put("sortDir", "descending");
            json.put("includeCid", true);
            json.put("includeConvCount", true);
            JSONArray seen = new JSONArray();
            json.put("seen", seen);
            json.put("returnfoldername", true);
            json.put("action", "GetMessageList");
            json.put("includeFolders", includeFolders);
            json.put("refreshFldrList", true);
            // Snooze info is requested only when search is enabled.
            json.put("includeSnoozeInfo", searchEnabled);
            addTagParam(this.account, json);

            // This log is written before the search fields are added, so it shows only the base
            // request.
            Logger2.debug(TAG, "[" + json.toString() + "]");
            // The search branch runs only when search is enabled, maxCount is above 0 and tag is
            // non-null; an empty tag still makes it a search, just without a filter.
            if ((this.searchEnabled) && (this.maxCount > 0))
            {
                if (tag != null)
                {
                    isSearch = true;
                    // A search overwrites refreshFldrList to false and asks the server to search
                    // all folders.
                    json.put("refreshFldrList", false);
                    json.put("search", "all");
                    // The context token is sent as contctx only when it is non-empty, so the first
                    // page of a search omits it.
                    if (!TextUtils.isEmpty(this.contextToken))
                    {
                        json.put("contctx", this.contextToken);
                    }
                    if (!TextUtils.isEmpty(tag))
                    {
                        JSONArray filters = null;
                        if (filters == null)
                        {
                            filters = new JSONArray();
                        }
                        JSONObject hashFilter = new JSONObject();
                        // The tag becomes a query prefixed with "tag:#", for example "work"
                        // becomes "tag:#work", sent as the one entry of the filters array.
                        String query = "tag:#" + tag;
                        hashFilter.put("query", query);
                        filters.put(hashFilter);
                        if (filters != null)
                        {
                            json.put("filters", filters);
                        }
                    }
                    // The sent, flagged, drafts and trash folders are excluded from the search by
                    // internal name, each only if the account has that folder.
                    JSONArray exceptFolders = new JSONArray();
                    MailFolder sentFolder = account.getSentFolder();
                    if (sentFolder != null)
                    {
                        exceptFolders.put(sentFolder.getInternalName());
                    }
                    MailFolder flaggedFolder = account.getFlaggedFolder();
                    if (flaggedFolder != null)
                    {
                        exceptFolders.put(flaggedFolder.getInternalName());
                    }
                    MailFolder draftsFolder = account.getDraftsFolder();
                    if (draftsFolder != null)
                    {
                        exceptFolders.put(draftsFolder.getInternalName());
                    }
                    MailFolder trashFolder = account.getTrashFolder();
                    if (trashFolder != null)
                    {
                        exceptFolders.put(trashFolder.getInternalName());
                    }
                    json.put("excludeFolders", exceptFolders);
                }
            }
            // The finished object is wrapped as a one-element JSON array in the "requests"
            // parameter.
            params.putString("requests", "[" + json.toString() + "]");
            Logger2.debug(TAG, json.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public GetMessageListCommand(CommandListener listener, String sourceName, Account account, long before, int count, boolean includeConversations, boolean searchEnabled, boolean includeFolders,
            int maxCount, String tag, String contextToken, boolean showCC)
    {

        // Delegates so the request is built the same way; addCC is set afterwards because the
        // delegated constructor has no such parameter.
        this(listener, sourceName, account, before, count, includeConversations, searchEnabled, includeFolders, maxCount, tag, contextToken);
        this.addCC = showCC;
    }

    @Override
    public void execute(Context context) throws IOException, JSONException
    {
        startAnalytics("GetMessageList");
        // A search uses handler mode 3 and a plain listing mode 0; the CC flag, maxCount and
        // search setting are passed through.
        MailMessageHandler handler = new MailMessageHandler(sourceName, account, includeConversations, "", isSearch ? 3 : 0, addCC, maxCount, searchEnabled);
        PostTransaction pt = new PostTransaction(account, context, handler, buildUrl("GetMessageList"), getParams(), account.getHeaders());
        setErrorMessage(pt.post());
        hasMore = handler.hasMore();
        unreadCounts = handler.getConvCounts();
        folderMessages = handler.getFolderMessages();
        cids = handler.getThreadIds();
        labels = handler.getCardsByGid();
        recordAnalytics(folderMessages.size());
        // The active flag follows the handler's completion state rather than being forced true.
        setActive(handler.isCompleted());
        BaseResponseHandler.ResponseStatus status = handler.getStatus();
        handleResponse(status);
        // Caching runs after the listener is notified.
        cacheMessages(handler.getMessages());
        reportAnalytics(pt, status);
    }

    /**
     * Passes the parsed messages to ContactEmailCache for background marking, skipping an empty
     * list or a missing cache instance.
     */
    void cacheMessages(ArrayList<MailMessage> messages)
    {
        if (messages.size() > 0)
        {
            ContactEmailCache contactEmailCache = ContactEmailCache.getInstance();
            if (contactEmailCache != null)
            {
                contactEmailCache.markGoodmailAsync(messages);
            }
        }
    }

    public HashMap<String, Integer> getUnreadCounts()
    {
        return unreadCounts;
    }

    /**
     * Conversation counts keyed by string, null before execute.
     */
    HashMap<String, Integer> unreadCounts = null;
    /**
     * Set by the constructor when the search branch runs, and used by execute to pick the handler
     * mode.
     */
    boolean isSearch = false;
    boolean addCC = false;

    public List<Pair<String, Integer>> getMessagePairs()
    {
        return folderMessages;
    }

    List<Pair<String, Integer>> folderMessages;
    boolean hasMore = true;
    String sourceName;
    String contextToken;
    int maxCount;
    boolean includeConversations;
    boolean searchEnabled;
    boolean includeFolders;

    public boolean isHasMore()
    {
        return hasMore;
    }

    public boolean isSearchEnabled()
    {
        return searchEnabled;
    }

    @Override
    public String getName()
    {
        return "Get Message List";
    }

    public List<String> getMessageIds()
    {
        return cids;
    }

    List<String> cids;

    SparseArray<CardsHelper.Card> labels = null;

    public SparseArray<CardsHelper.Card> getFolderLabels()
    {
        return labels;
    }
}
