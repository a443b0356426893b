/*
 * Runs one incremental mailbox sync: the constructor builds a SyncMessages request from the
 * caller's sync tags, limits and context, and execute posts it through a SyncMessageHandler. After
 * the post, execute copies the handler's results into fields that the getters expose for the next
 * round. These are the entry list, the next sync tags, the ids deleted and read on host, the card
 * map and the more-pages flag. Messages returned by the sync are also passed to the contact cache
 * asynchronously.
 */
package com.garrobex.mobile.mailcore.command;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.cache.ContactEmailCache;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.io.BaseResponseHandler.ResponseStatus;
import com.garrobex.mobile.mailcore.io.SyncMessageHandler;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.calendar.SearchIndex;
import com.garrobex.mobile.mailcore.transaction.PostTransaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMessagesCommand extends BaseCommand {
	String syncTag;
	String cardTag;
	
    String contextTag;
    int limit;
    boolean hasMore;
    boolean forceRefresh;
    boolean includeCids = false;
	boolean includeConvCount = false;
	boolean folderChanged;
	SearchIndex messageList;
	boolean needsRefresh = false;
	List<Integer> conversationIds;
	List<Integer> folderIds;
	boolean fullSync;

	public List<Integer> getConversationIds() {
		return conversationIds;
	}

	public List<Integer> getFolderIds() {
		return folderIds;
	}

	SparseArray<Card> threadInfo = null;


	public SparseArray<Card> getThreadInfo() {
		return threadInfo;
	}

	public SyncMessagesCommand(CommandListener listener, Account account, String contextId, String syncId, String syncCardId,
			int syncLimit, boolean includeCids, boolean includeConvCount, boolean forceMailboxRefresh, String sourceFolder, boolean hadDeletions, List<Integer> deletedConversationIds, List<Integer> readConversationIds, boolean fullSyncToBeDeleted) {
		super(AppConfig.getInstance().getRpcUrl(), 4);
		setAttempts(2);;
		params = new Bundle();
		this.listener = listener;
		this.account = account;
		this.includeCids = includeCids;
		this.includeConvCount = includeConvCount;

		JSONObject json = new JSONObject();
		params = new Bundle();
		this.forceRefresh = forceMailboxRefresh;
		// Both id lists are handed to the handler in execute and then replaced by the handler's
		// host-side lists.
		this.needsRefresh = hadDeletions;
		this.conversationIds = deletedConversationIds;
		this.folderIds = readConversationIds;
		this.fullSync = fullSyncToBeDeleted;

		try {
			json.put("action", "SyncMessages");
			json.put("start",0);
			// The same syncLimit caps both changed and deleted entries, while the id caps stay
			// fixed at 500 and 1000.
			json.put("limitchg",syncLimit);
			json.put("maxidschg", 500);
			json.put("limitdel",syncLimit);
			json.put("maxidsdel", 1000);
			json.put("rows", true);
			json.put("atag", syncId);
			if (!TextUtils.isEmpty(syncCardId)) {
				json.put("cardAtag", syncCardId);
			}
			json.put("includeCid",true);
			json.put("includeConvCount", true);

			json.put("contctx", contextId);

			json.put("includeFolders", true);
			json.put("refreshFldrList", true);
			
			// Snooze info follows the includeCids argument, whereas includeCid and
			// includeConvCount are always sent as true.
			json.put("includeSnoozeInfo", includeCids);

			// Only a forced refresh names a folder; otherwise the request carries no folder key.
			if (forceRefresh) {
				json.put("forceRefresh", true);
				json.put("folder", sourceFolder);
			}
			
			addTagParam(account, json);
		} catch (Exception e) {
			Logger2.error(TAG, "CommandSyncMessages(), Error processing sync paramters " + e.toString());
		}

		Logger2.debug(TAG, "Sync request " + json.toString());
		// Stored even if building failed partway, so a partial request can still be sent.
		params.putString("requests", "[" + json.toString() + "]");
	}

	public boolean isFullSync() {
		return fullSync;
	}

	public boolean hasFolderChanges() {
		return folderChanged;
	}

	@Override
	public void execute(Context context) throws IOException, JSONException {
		startAnalytics("SyncMessages");

		SyncMessageHandler rh = new SyncMessageHandler(account, includeCids, includeConvCount, conversationIds, folderIds);
		PostTransaction post = new PostTransaction(account, context,
				rh, buildUrl("SyncMessages"), getParams(), account.getHeaders());
		boolean success = post.post() != null;
		setSuccess(success);

		messageList = rh.getSyncResult();
		// count stays 0 when the handler returned no list or a list with null entries.
		int count = 0;
		if (messageList != null && messageList.getEntries() != null) {
			count = messageList.getEntries().size();
		}
		recordAnalytics(count);

		hasMore = rh.hasMore();
		contextTag = rh.getContextId();
		syncTag = rh.getSyncTag();
		cardTag = rh.getCardSyncTag();
		// limit holds the handler's status code, not a row limit.
		limit = rh.getStatusCode();
		// The OR keeps a true hadDeletions from the constructor even if this response reports no
		// deletions.
		needsRefresh = needsRefresh || rh.hasDeletions();
		if (messageList != null) {
			messageList.setNames(rh.getFolderNames());
		}
		conversationIds = rh.getDeletedOnHostIds();
		folderIds = rh.getReadOnHostIds();
		threadInfo = rh.getAssetMap();
		
		setActive(true);

		folderChanged = rh.isResetMailbox();
		ResponseStatus status = rh.getStatus();
		handleResponse(status);

		ArrayList<MailMessage> messages = rh.getMessages();
		notifyMessages(messages);

		reportAnalytics(post, status);
	}

	/**
	 * Does nothing for an empty list or when the cache instance is null; messages must not be
	 * null, since size() is called first.
	 */
	void notifyMessages(ArrayList<MailMessage> messages){
        if (messages.size() > 0){
        	ContactEmailCache cache = ContactEmailCache.getInstance();
        	if (cache != null){
        		cache.markGoodmailAsync(messages);
        	}	
        }
	}

	public boolean hasMore() {
		return hasMore;
	}

	public String getSyncTag() {
		return syncTag;
	}

	public String getCardTag() {
		return cardTag;
	}

	public String getContextTag() {
		return contextTag;
	}

	public int getLimit() {
		return limit;
	}

	public boolean isForceRefresh() {
		return forceRefresh;
	}

	/**
	 * Lazily creates an empty SearchIndex, so callers never receive null, even before execute.
	 */
	public SearchIndex getMessageList() {
		if (messageList==null) {
			messageList = new SearchIndex();
		}
		return messageList; 
	}

	@Override
	public String getName() {
		return "Sync Message List";
	}

	public boolean isNeedsRefresh() {
		return needsRefresh;
	}
}
