/*
 * Applies one message sync response to the local mail store and records what the caller needs for
 * the next round. A failed response either flags a mailbox reset or leaves the defaults. A valid
 * one updates folders and deletes removed messages at once through the resolver. It then merges
 * message and card rows into MailMessage objects, reconciles them with stored rows through
 * MailMessageHandler, and queues upserts, card operations and clears for deleted assets. The
 * getters expose state filled by buildOperationsFromArray, so read them after it returns.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.CursorState;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.calendar.SearchIndex;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.FolderColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

/**
 * Parses the sync messages response packet and builds the content provider operations for it.
 */
public class SyncMessageHandler extends BaseResponseHandler
{
	boolean resetMailbox;
	String contextId;
	Account account;
	/**
	 * Stays true until a valid response supplies "more", which defaults to false when absent.
	 */
	boolean hasMore = true;
	String syncTag;
	String cardSyncTag;
	int pendingCount = 0;
	boolean initialSync = false;
	boolean silentSync = false;
	boolean hadDeletions = false;
	/**
	 * Messages whose upsert returned true during the last valid response.
	 */
	ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
	/**
	 * Local ids of requested deletions that the host already had in the Deleted folder; filled by
	 * applyServerFlags.
	 */
	List<Integer> deletedOnHostIds = new ArrayList<Integer>();
	/**
	 * Local ids of requested read marks that the host already reported as seen; filled by
	 * applyServerFlags.
	 */
	List<Integer> readOnHostIds = new ArrayList<Integer>();
	/**
	 * Set for every non-empty response: from forceRefreshStatusCode on success, or to
	 * AppConfig.apiLevel on failure. It stays 0 for a null or empty response.
	 */
	int statusCode;
	SearchIndex syncResult;
	/**
	 * Holds thread ids of the built cards, not folder names from the rows; it is null until a
	 * valid response is parsed.
	 */
	List<String> folderNames;
	/**
	 * Local ids the caller asked to delete or to mark read. Either list may be null.
	 */
	List<Integer> deletedIdsRequested;
	List<Integer> readIdsRequested;
	/**
	 * Each key is passed to hideOldInviteCards when getStatus runs with a resolver set.
	 */
	HashMap<String, Long> pendingKeys = new HashMap<String, Long>();
	/**
	 * Cards built by the last valid response, keyed by message unique id.
	 */
	SparseArray<Card> assetMap = null;
	/**
	 * Set only in the success branch; getStatus needs it before it can hide invite cards.
	 */
	ContentResolver resolver;

	public SyncMessageHandler(Account account, boolean initial, boolean silentSync, List<Integer> deletedIdsRequested, List<Integer> readIdsRequested)
	{
		super(MailProviderContract.authority);
		this.account = account;
		this.initialSync = initial;
		this.silentSync = silentSync;
		this.deletedIdsRequested = deletedIdsRequested;
		this.readIdsRequested = readIdsRequested;

	}

	public ArrayList<MailMessage> getMessages()
	{
		return messages;
	}

	public boolean isResetMailbox()
	{
		return resetMailbox;
	}

	public String getContextId()
	{
		return contextId;
	}

	public boolean hasMore()
	{
		return hasMore;
	}

	public String getSyncTag()
	{
		return syncTag;
	}

	public String getCardSyncTag()
	{
		return cardSyncTag;
	}

	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject resp, ContentResolver resolver)
	{
		// Always throws; this handler works only through the array entry point.
		throw new RuntimeException("this method should be called");
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray response, ContentResolver resolver)
	{
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Maps conversation id to conversation count for inserted messages. It is later combined
		// with the folder/local-id pairs into the SearchIndex.
		HashMap<String, Integer> cids = new HashMap<String, Integer>();

		List<Pair<String, Integer>> pairs = new ArrayList<Pair<String, Integer>>();
		List<Pair<Integer, String>> cardkeys = new ArrayList<Pair<Integer, String>>();
		try 
		{

			if (response != null && response.length() > 0) 
			{
				JSONObject jobj = response.optJSONObject(0);

				// On failure, only error codes 138 and 23 end early with resetMailbox set. Any
				// other failure falls through and still builds an empty SearchIndex.
				if (!validateResponse(jobj)) 
				{
					// This override also hides old invite cards when a resolver is set. On a fresh
					// handler it is not set yet, because resolver is assigned only in the success
					// branch.
					ResponseStatus respstatus = getStatus();
					statusCode = AppConfig.apiLevel;
					if (respstatus != null) 
					{
						if (respstatus.matchesErrorCode("138") || respstatus.matchesErrorCode("23")) 
						{
							resetMailbox = true;
							Logger2.debug("SyncMessageHandler", "Too many changes. need to reset mailbox");
							return new ArrayList<ContentProviderOperation>();
						}
					}
				}
				else
				{
	
					this.resolver = resolver;
					
					hasMore = jobj.optBoolean("more", false);
	
					contextId = jobj.optString("contctx", null);
					syncTag = jobj.optString("atag", null);
					cardSyncTag = jobj.optString("cardAtag", null);
	
					// A missing code defaults to AppConfig.errorCodeLoginRequired.
					statusCode = jobj.optInt("forceRefreshStatusCode", AppConfig.errorCodeLoginRequired);
	
					JSONArray folders = jobj.optJSONArray("folders");
					if (folders != null) 
					{
						// Folder rows are parsed by FolderListHandler, and its operations come
						// first in the returned list.
						FolderListHandler flh = new FolderListHandler(account, null);
						operations.addAll(flh.parseFolders(jobj.optJSONArray("folders"), resolver));
					}
					JSONArray deletedMessageIds = jobj.optJSONArray("deletedMessageIds");
					ArrayList<Integer> mids = new ArrayList<Integer>();
					if (deletedMessageIds != null) 
					{
						// getInt throws on a non-numeric id, which aborts the whole parse through
						// the RuntimeException wrapper.
						for (int j = 0; j < deletedMessageIds.length(); j++) mids.add(deletedMessageIds.getInt(j));
						if (mids.size() > 0) 
						{
							hadDeletions = true;
							String ids = Utils.joinList(mids, ",");
							// The IDs come from getInt, so the joined list holds only integers.
							// Rows are removed for this account alone.
							resolver.delete(MessageColumns.contentUri, "LID IN (" + ids + ") AND AID=" + account.getAccountId(), null);
						}
					}
					
					JSONArray rows = jobj.optJSONArray("rows");
					JSONArray cardRows = jobj.optJSONArray("cardRows");
					
					long syncTime = System.currentTimeMillis();
					if (rows == null) rows = new JSONArray();
					// Card rows are appended to the message rows, so both become MailMessage
					// objects in the loop below. Each card row must itself be an array.
					if (cardRows != null) for (int j = 0; j < cardRows.length(); j++) rows.put(cardRows.getJSONArray(j));
					
					ArrayList<Integer> localIds;
					localIds = new ArrayList<Integer>();
						
					List<String> folderNames;

					folderNames = new ArrayList<String>();
					HashMap<String, Boolean> folderCheck = new HashMap<String, Boolean>();
					
					ArrayList<MailMessage> hostMessages = new ArrayList<MailMessage>();
	
					//CONSTRUCT CARDS
					CardsHelper ch = CardsHelper.getInstance();
					SparseArray<Card> parsedCards = ch.parseCards(jobj);
					SparseArray<Card> assets = new SparseArray<Card>();
					
					//temp array of message read states on the host 
					SparseArray<Boolean> readStates = new SparseArray<Boolean>();
					
					// Falls back to "Inbox" when the account has no primary folder. Rows in this
					// folder fix the read state for their unique id.
					String shortInboxName = "Inbox";
					if (account.getPrimaryFolder() != null) shortInboxName = account.getPrimaryFolder().getInternalName();
					
					//BUILD MESSAGES
					ArrayList<Integer> gids = new ArrayList<Integer>();
					for (int j = 0; j < rows.length(); j++)
					{
						MailMessage mrow = new MailMessage(account.getAccountId(), rows.getJSONArray(j));
						
						// Read states are keyed by unique id and filled before the second loop, so
						// one state spreads to every row sharing that id. Later puts overwrite
						// earlier ones, so an Inbox row's state replaces a read-request state for
						// the same id.
						if (applyServerFlags(mrow)) readStates.put(mrow.getUniqueId(), mrow.isSeen());
						localIds.add(mrow.getLocalId());
						hostMessages.add(mrow);
						gids.add(mrow.getUniqueId());
						
						// Parsed cards are looked up by local id, but the resulting assets are
						// stored by unique id.
						Card info = parsedCards.get(mrow.getLocalId());
						if (info != null) 
						{
							Card asset = ch.updateCard(info, mrow);
							if (asset != null) 
							{
								
								asset.setThreadId(info.getThreadId());
								assets.put(mrow.getUniqueId(), asset);
							}
							
						}
						
						long lastSync = account.getFolderLastSync(mrow.getFolder());
						
						// Collects each folder once when the row is at least as new as the
						// folder's last sync, or when the folder was never synced (lastSync 0
						// always qualifies here).
						if (mrow.getReceivedTime() >= lastSync || lastSync == 0)
						{
							if (!folderCheck.containsKey(mrow.getFolder()))
							{
								folderNames.add(mrow.getFolder());
								folderCheck.put(mrow.getFolder(), true);
							}
						}
						
						if (mrow.getFolder().equals(shortInboxName))
						{
							readStates.put(mrow.getUniqueId(), mrow.isSeen());
						}
					}
					
					// For Gmail accounts, rows whose unique id is returned by getSeenGroupIds are
					// marked seen. A state in readStates can still override this in the next loop.
					if (account.isGmail())
					{
						List<Integer> unreadLabelledMessages = QueryHelper.getSeenGroupIds(resolver, gids, account.getAccountId());
						for (MailMessage mrow : hostMessages)
						{
							if (unreadLabelledMessages.contains(mrow.getUniqueId()))
								mrow.setSeen(true);
						}
					}

					// Sets more=1 on the collected folders right away, outside the queued
					// operations.
					if (folderNames.size() > 0) markMoreFlag(resolver, account.getAccountId(), folderNames);
					
					MailMessageHandler mmh = new MailMessageHandler(initialSync);
					mmh.account = account;
					
					SparseArray<CursorState> queryResult = mmh.queryMessageRecords(resolver, localIds, account.getAccountId());
					
					for (MailMessage mrow : hostMessages)
					{
						CursorState current = queryResult.get(mrow.getLocalId());
						
						boolean insert = false;
						// With no stored row, the message is inserted only if it is at least as
						// new as the folder's last sync and the folder has synced before, so
						// lastSync 0 skips it. A stored row is always upserted.
						if (current == null || current.getId() <= 0)
						{
							long lastSync = account.getFolderLastSync(mrow.getFolder()); 
							if (mrow.getReceivedTime() >= lastSync && lastSync != 0)
								insert = true;
						}
						else 
							insert = true;
						
						// Messages that are skipped lose their asset entry, so no card operations
						// are built for them.
						if (insert)
						{	
							//set rank to available data
							Card info = assets.get(mrow.getUniqueId());
							// A card with a positive type sets the rank: its type when expanded,
							// otherwise 0. Failing that, a nonzero existing card type is kept.
							if (info != null && info.getType() > 0)
							{
								// For example, card type 3 expanded gives rank 3 and collapsed
								// gives rank 0; with no card and a stored card type of 5, the rank
								// is 5.
								if (info.isExpanded())
									mrow.setRank(info.getType());
								else
									mrow.setRank(0);
							}
							else if (current != null && current.getCardType() != 0)
								mrow.setRank(current.getCardType());
							
							//update read state if needed
							Boolean parentReadState = readStates.get(mrow.getUniqueId());
							// The host read state recorded for this unique id overrides the row's
							// own seen flag.
							if (parentReadState != null && parentReadState != mrow.isSeen())
								mrow.setSeen(parentReadState);
							
							// Only a true result adds the message to messages and to the search
							// index inputs.
							boolean inserted = mmh.upsertMessage(resolver, operations , mrow, 0 , 0 , syncTime, "", current, false);
							if (inserted) 
							{	
								if (mrow.hasConversationId()) cids.put(mrow.getConversationId(), mrow.getConversationCount());
								pairs.add(new Pair<String, Integer>(mrow.getFolder(), mrow.getLocalId()));
								messages.add(mrow);
							}
							
						}
						else assets.remove(mrow.getUniqueId());
					}
					// The card keys collected during the upserts become the SearchIndex index
					// pairs.
					cardkeys = mmh.getCardKeys();
					
					//BUILD CARDS
					this.folderNames = new ArrayList<String>();

					for (int j = 0; j < assets.size(); j++) 
					{
						Card info = assets.valueAt(j);
						int gid = assets.keyAt(j);
						MailMessageHandler.buildCardOps(resolver, operations, account.getAccountId(), gid, info);
						// Thread ids that are empty or start with "-" are left out, and each
						// remaining id is kept once.
						if (!TextUtils.isEmpty(info.getThreadId()) && !info.getThreadId().startsWith("-") && !this.folderNames.contains(info.getThreadId())) this.folderNames.add(info.getThreadId());
					}
					this.assetMap = assets;

					//DELETED ASSETS LIST
					JSONArray deletedAssets = jobj.optJSONArray("deletedAssetList");
					if (deletedAssets != null && deletedAssets.length() > 0) 
					{
						for (int j = 0; j < deletedAssets.length(); j++) 
						{
							JSONObject deletedItem = deletedAssets.getJSONObject(j);
							int mid = deletedItem.optInt("mid", 0);

							if (mid > 0) 
							{
								Card existing = parsedCards.get(mid);
								// A deleted asset clears its card unless a parsed card of positive
								// type is newer. For example, a card date of 1000 with a deletion
								// date of 900 keeps the card, while a deletion date of 1000 clears
								// it.
								boolean isValidClearCat = existing == null || existing.getType() <= 0 || deletedItem.optLong("date", 0) >= existing.getDate();
	
								if (isValidClearCat) 
								{
									// Diagnostic only: when verbose logging is on, the related
									// message and card rows are dumped to the error log before the
									// clear is queued.
									if (Logger2.isVerboseEnabled()) 
									{
										int accountId = account.getAccountId();
										String query =  "SELECT _id, lid, cid, gid, card_type FROM messages WHERE AID = "+accountId +" AND GID IN (SELECT gid FROM messages WHERE lid="+mid +" AND AID="+accountId+")";
										
										Cursor cursor = resolver.query(MessageColumns.contentUri, null, query, null, null);
										if (cursor != null)
										try
										{
											if (cursor.moveToFirst()) {
												do {
													Logger2.error("SyncMessageHandler", DatabaseUtils.dumpCurrentRowToString(cursor));
												}while (cursor.moveToNext());
											}
										}
										finally
										{
											if (cursor != null) 
											{
												cursor.close();
											}
										}
										
										query =  "SELECT asset_id, gid, aid, card_type FROM cards WHERE AID = "+accountId +" AND GID IN (SELECT gid FROM messages WHERE lid="+mid +" AND AID="+accountId+")";
										
										cursor = resolver.query(MessageColumns.contentUri, null, query, null, null);
										if (cursor != null)
										try
										{
											if (cursor.moveToFirst()) {
												do {
													Logger2.error("SyncMessageHandler", DatabaseUtils.dumpCurrentRowToString(cursor));
												}while (cursor.moveToNext());
											}
										}
										finally
										{
											if (cursor != null) 
											{
												cursor.close();
											}
										}
									}
									// Only queues the clear; it takes effect when the caller
									// applies the returned operations.
									QueryHelper.addClearCardOps(operations, account.getAccountId(), mid);
								}
							}
						}
					}
				  }

			}

			// Also reached for a null, empty or non-reset failed response, in which case the
			// inputs are empty.
			syncResult = new SearchIndex(pairs, cids);
			syncResult.setIndexPairs(cardkeys);

			return operations;
		} 
		catch(ServerException e)
		{
			throw e;
		}
		catch (Exception e) 
		{
			// Non-server failures are logged with the raw response and rethrown wrapped, so no
			// partial operation list is returned.
			Logger2.error("SyncMessageHandler", "Error parsing JSONObject, response object was: " + (response != null ? response.toString() : "(root object is empty)"));
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Applies the caller's pending deletes and read marks to a parsed row. A pending delete moves
	 * the row to the Deleted folder, or records its id in deletedOnHostIds if the host already has
	 * it there. A pending read sets seen and returns true, or records the id in readOnHostIds if
	 * the host already reports it seen. Only the read path can return true.
	 */
	boolean applyServerFlags(MailMessage msg)
	{
		boolean updated = false;
		if (deletedIdsRequested != null && deletedIdsRequested.contains(msg.getLocalId())) 
		{
			if (msg.getFolder().equals("Deleted")) 
			{
				deletedOnHostIds.add(msg.getLocalId());
				Logger2.info("SyncMessageHandler", "message deleted was deleted on host, clear : " + msg.getLocalId() + " " + msg.getSubject());
			}
			else 
			{
				msg.setFolder("Deleted");
				Logger2.info("SyncMessageHandler", "message deleted : " + msg.getLocalId() + " " + msg.getSubject());
			}
		}
		if (readIdsRequested != null && readIdsRequested.contains(msg.getLocalId())) 
		{
			if (msg.isSeen()) 
			{
				readOnHostIds.add(msg.getLocalId());
				Logger2.info("SyncMessageHandler", "message read was read on host, clear : " + msg.getLocalId() + " " + msg.getSubject());
			}
			else 
			{
				msg.setSeen(true);
				updated = true;
				Logger2.info("SyncMessageHandler", "message seen : " + msg.getLocalId() + " " + msg.getSubject());
			}
		}
		return updated;
	}

	/**
	 * Sets more=1 on the named folders of one account. The caller passes only non-empty lists; for
	 * example, ["Inbox","Sent"] becomes 'Inbox','Sent' in the IN clause.
	 */
	void markMoreFlag(ContentResolver resolver, int accountId, List<String> folders)
	{
		// each folder name is quoted on its own so the IN clause lists them separately
		List<String> escaped = new ArrayList<String>();
		for (String folder : folders) escaped.add(DatabaseUtils.sqlEscapeString(folder));
		String names = Utils.joinList(escaped, ",");
		ContentValues values = new ContentValues();
		values.put("more", 1);
		resolver.update(FolderColumns.contentUri, values , "internal_name  IN (" + names
				+ ") AND AID=" + accountId, null);

	}

	/*
	 * Add sync up folder information in columns
	 */
	void addFolderUpdate(ArrayList<ContentProviderOperation> operations, MailMessage message)
	{
		// Queues, without applying, a change of the folder column on the SyncUp row matching this
		// account and the message's local id.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyncUpColumns.contentUri);
		builder.withSelection("aid=? AND lid=?", new String[] { account.getAccountId() + "",
				message.getLocalId() + "" });
		builder.withValue("folder", message.getFolder());
		operations.add(builder.build());
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public SearchIndex getSyncResult()
	{
		// Replaces a missing result with an empty SearchIndex, so this getter never returns null.
		if (syncResult == null) syncResult = new SearchIndex();
		return syncResult;
	}
	
	/**
	 * True only when a valid response listed at least one deleted message id.
	 */
	public boolean hasDeletions()
	{
		return hadDeletions;
	}

	public List<String> getFolderNames()
	{
		return folderNames;
	}

	public List<Integer> getDeletedOnHostIds()
	{
		return deletedOnHostIds;
	}

	public List<Integer> getReadOnHostIds()
	{
		return readOnHostIds;
	}
	
	@Override
	public ResponseStatus getStatus()
	{
		// Hiding runs on every getStatus call while a resolver is set and keys are pending.
		if (resolver != null && !pendingKeys.isEmpty())
		{
			CardsHelper ch = CardsHelper.getInstance();
			for (String key : pendingKeys.keySet())
			{
				ch.hideOldInviteCards(resolver, key);
			}
		}
		return super.getStatus();
	}

	public SparseArray<Card> getAssetMap()
	{
		return assetMap;
	}
}
