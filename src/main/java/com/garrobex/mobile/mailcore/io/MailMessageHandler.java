/*
 * Turns a mail-sync JSON response into a batch of ContentProviderOperations for the mail provider,
 * and records paging and sync state on the handler and the account. buildOperationsFromArray is
 * the entry point. It validates the first response object, builds MailMessage objects from its
 * rows and merges parsed cards into them. It then looks up the existing rows in one query and
 * calls upsertMessage for each message, which adds the message write plus its folder, search,
 * label-stack and sent-address rows. Card rows and folder or stack timestamp operations follow.
 * The caller applies the returned batch and reads the collected results through the getters; only
 * insertMessage applies its own batch.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.cache.CardsHelper.CardAction;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.CursorState;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.FolderMessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SearchMessageColumns;

public class MailMessageHandler extends BaseResponseHandler {
	/**
	 * Starts true and is overwritten from the response's "more" flag on each successful parse.
	 */
	boolean   hasMore = true;
	String    continuationToken;
	int       lastGid;
	/**
	 * Zero means the sync is not tied to one folder id, which makes buildOperationsFromArray read
	 * the response's "folders" list. It is also the key under which updateStackTimestamp stores
	 * timestamps.
	 */
	int       folderId = 0;
	boolean   clearOnSync = false;
	String    folderName;
	String    searchTerms;
	Account   account;
	List<String> threadIds;;
	
	/**
	 * Filled only in sync modes 0 and 3, mapping conversation id to the server's conversation
	 * count for each message that was written.
	 */
	HashMap<String, Integer> convCounts = new HashMap<String,Integer>();
	/**
	 * Label (or stack key) to a map from folder id string to the earliest received time seen. It
	 * is handed to FolderListHandler in mode 0 or written out by addTimestampOps.
	 */
	HashMap<String, HashMap<String, Long>> stackTimestamps = new  HashMap<String, HashMap<String, Long>>();
	
	/**
	 * One (folder, local id) pair per message that upsertMessage actually wrote.
	 */
	List<Pair<String, Integer>> folderMessages = new ArrayList<Pair<String, Integer>>();
	/**
	 * Filled by upsertMessage only for messages with no existing row: (local id, conversation id).
	 */
	List<Pair<Integer, String>> cardKeys = new ArrayList<Pair<Integer,String>>();
	
	
	boolean expandLabels = false;
	boolean completed = true;
	
	public ArrayList<MailMessage> getMessages() {
		return messages;
	}

	ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
	
	/**
	 * Passed to CardsHelper.isInviteCardExpired; nothing in this class adds entries to it.
	 */
	HashMap<String, Long> cardTimestamps = new HashMap<String, Long>();
	/**
	 * Set to the revised cards keyed by message gid after rows are processed; it stays null when
	 * the response had no rows.
	 */
	SparseArray<Card> cardsByGid = null;
	
	int syncMode;
	boolean searchMode = false;
	String altoUser;
	
	long lastTimestamp = -1;
	
	//================================================================================
	// Constructors
	//================================================================================
	
	public MailMessageHandler() {
		super(MailProviderContract.authority);
		clearOnSync        = false;
		syncMode           = 0;
	}
	
	public MailMessageHandler(boolean expandLabels) {
		super(MailProviderContract.authority);
		clearOnSync        = false;
		syncMode           = 0;
		this.expandLabels = expandLabels;
	}
	
	public MailMessageHandler(String folder, Account account, boolean clearOnSync, String terms, int syncMode, boolean searchMode, int folderId, String altoUser) {
		// Delegates with expandLabels set to true.
		this(folder, account, clearOnSync, terms, syncMode, searchMode, folderId, true, altoUser);
	}
	
	public MailMessageHandler(String folder, Account account, boolean clearOnSync, String terms, int syncMode, boolean searchMode, int folderId, boolean expandLabels, String altoUser) {
		super(MailProviderContract.authority);
		this.clearOnSync   = clearOnSync;
		this.account       = account;
		this.folderName    = folder;
		this.searchTerms   = terms;
		this.syncMode = syncMode;
		this.folderId = folderId;
		this.expandLabels = expandLabels;
		this.searchMode = searchMode;
		this.altoUser = altoUser;
	}
	
	public MailMessageHandler(String folder, Account account, boolean clearOnSync, String terms, int syncMode, boolean searchMode, int folderId, boolean expandLabels) {
		// Same as the constructor above, with a null altoUser, so updateStackTimestamp uses the
		// shared stack label.
		this(folder, account, clearOnSync, terms, syncMode, searchMode, folderId, expandLabels, null);
	}
	
	public MailMessageHandler(String folder, Account account, int syncMode, boolean searchMode) {
		// Delegates to the three-argument constructor, then applies searchMode, which selects
		// MessageColumns.updateUri in upsertMessage.
		this(folder, account, syncMode);
		this.searchMode = searchMode;
	}
	
	public MailMessageHandler(String folder, Account account, int syncMode) {
		super(MailProviderContract.authority);
		clearOnSync        = false;
		folderName         = folder;
		this.account       = account;
		this.syncMode = syncMode;
	}
	
	public MailMessageHandler(String folder, Account account, boolean searchMode) {
		super(MailProviderContract.authority);
		clearOnSync        = false;
		this.account       = account;
		this.folderName    = folder;
		searchTerms        = null;
		syncMode           = 0;
		this.searchMode    = searchMode;
	}
	public 	HashMap<String,Integer> getConvCounts() {
		return convCounts;
	}
	public List<Pair<String, Integer>>getFolderMessages() {
		return folderMessages;
	}
	
	@Override
	public ArrayList<ContentProviderOperation> handleJsonObject(JSONObject response, ContentResolver resolver) {
		throw new RuntimeException("this method should be called");
		
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray array, ContentResolver resolver) {
		
		// Sync mode 4 skips card parsing and thread-id collection, and stores card paging state
		// instead of folder paging state.
		final int MODE_BACKGROUND = 4;
				
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		if (array == null) return batch;
		
		try {
			// Only the first element is read; an empty array makes this throw, and the exception
			// is rethrown as a RuntimeException at the bottom.
			JSONObject object = array.getJSONObject(0);
		
			// A ServerException from here is rethrown unchanged by the first catch rather than
			// wrapped.
			boolean success = validateResponse(object);
			long now = System.currentTimeMillis();
			
			if (success) {
				hasMore            = object.optBoolean("more", false);
				// optString with a null fallback leaves the token null when "contctx" is absent.
				continuationToken       = object.optString("contctx", null);
							
				// for folder messages, drop the continuation token once the server
				// reports that there are no more messages
				if (folderId > 0) {
					if (hasMore == false) {
						if (!TextUtils.isEmpty(continuationToken)) {
							continuationToken = null;
						}
					}
				}
				
				// May be null; in that case no messages, cards or paging values other than hasMore
				// and the token are produced.
				JSONArray rows          = object.optJSONArray("rows");
				
				String atag             = object.optString("atag");
				String cardAtag         = object.optString("cardAtag");

				// store incremental tokens if we haven't (store 3 holds the card tag); with them a
				// reset account (SyncManager.refreshAccount) syncs again
				if (TextUtils.isEmpty(account.getStoredTag())) {
					account.saveTagForAccount(atag);
					account.setManualSync(false);
				}
				if (TextUtils.isEmpty(account.getIndexedTag(3))) {
					account.saveIndexedTagForAccount(cardAtag, 3);
				}

				Logger2.debug("MailMessageHandler", "acct " + account.getDisplayName() + " got messages : " + (rows != null ? rows.length() : "null") + " more : " + hasMore + " " + continuationToken );

				long syncTime = System.currentTimeMillis();
				
				 // deleteFolderMessages runs the delete at once through the resolver, not in the
				 // batch, and only in sync mode 0.
				 if (clearOnSync) {
				     if(!TextUtils.isEmpty(folderName))
				    	 deleteFolderMessages(resolver, folderName);
				 }
				 
				CardsHelper cardsHelper = CardsHelper.getInstance();
				SparseArray<Card> cards;
				//parse cards from the data
				if (syncMode != MODE_BACKGROUND) {
					// Cards are keyed by message local id here; the revised cards below are
					// re-keyed by the message's unique id (gid).
					cards = cardsHelper.parseCards(object);
				} else {
					cards = new SparseArray<Card>();
				}
				
				// compute content for the cards we found
				SparseArray<Card> unmappedCards = new SparseArray<Card>();
				long cardWatermark = account.getCardsWatermark();
				if (rows != null) {
					List<Integer> lids = new ArrayList<Integer>();
					for (int i = 0; i < rows.length(); i++) {
						// Rows are appended to messages, so the getter exposes them after parsing.
						MailMessage msg = new MailMessage(account.getAccountId(), rows.getJSONArray(i));
						Card card = cards.get(msg.getLocalId());
						if (card != null) {
							// get the revised card and add it to the set of updated cards
							Card revisedCard = cardsHelper.updateCard(card, msg);
							if (revisedCard != null) {
								// The thread id is copied from the source card onto the revised
								// card, so buildCardOps writes it and the thread-id collection
								// below can read it.
								revisedCard.setThreadId(card.getThreadId());
								unmappedCards.put(msg.getUniqueId(), revisedCard);
							}
							// remove the card from the list of source cards
							cards.remove(msg.getLocalId());
						}
						lids.add(msg.getLocalId());
						messages.add(msg);
					}
					
					// One query for all local ids of this response instead of a lookup per
					// message.
					SparseArray<CursorState> cursorMap = queryMessageRecords(resolver, lids, account.getAccountId());
					
					// go through and upsert relevant messages
					for (int i = 0; i < messages.size(); i++) {
						MailMessage msg = messages.get(i);
						CursorState cursorState = cursorMap.get(msg.getLocalId());
						
						//fetch updated card based on gid
						Card updatedCard = unmappedCards.get(msg.getUniqueId());
						
						// Rank priority: a non-zero type on the revised card wins unless the
						// invite is expired, which forces 0. Otherwise a non-zero card type
						// already stored locally is kept. Failing both, the rank parsed from the
						// row stays.
						if (updatedCard != null && updatedCard.getType() != 0) {
							msg.setRank(updatedCard.getType());
							if (cardsHelper.isInviteCardExpired(cardTimestamps, msg, updatedCard)) {
								msg.setRank(0);
							}
						} else if (cursorState != null && cursorState.getCardType() != 0) {
							// keep the card type already stored locally
							msg.setRank(cursorState.getCardType());
						} 
						
						// Passes false for forced, so rows marked deleted locally are skipped and
						// the message is not counted below.
						boolean insertedOrUpdated = upsertMessage(resolver, batch, msg, syncMode, 0, syncTime, searchTerms, cursorState, false);
						if (insertedOrUpdated) {
							lastGid = msg.getUniqueId();
							
							// now ends up as the earliest received time among written messages, or
							// the current time if none was earlier; mode 1 stores it as the stack
							// timestamp.
							if (msg.getReceivedTime() < now) now = msg.getReceivedTime();
							
							folderMessages.add(new Pair<String, Integer>(msg.getFolder(), msg.getLocalId()));
							
							if (syncMode != 2) {
								updateStackTimestamp(msg.getFolder(), msg.getReceivedTime());
								if ((syncMode == 0 || syncMode == 3) && msg.hasConversationId()) {
									convCounts.put(msg.getConversationId(), msg.getConversationCount());
								}
							}
							
							// Lowers the card watermark to the oldest written message that carried
							// a revised card. For example, with a watermark of 500 and card
							// messages at 300 and 400, it becomes 300; a watermark of 0 is
							// replaced by the first such time.
							if (updatedCard != null && (cardWatermark == 0 || cardWatermark > msg.getReceivedTime())) {
								cardWatermark = msg.getReceivedTime();
							}
							
						}
					}

					threadIds = new ArrayList<String>();
					for(int i=0; i< unmappedCards.size(); i++) {
						Card updatedCard = unmappedCards.valueAt(i);
						int gid = unmappedCards.keyAt(i);
						// The account id fills buildCardOps's gid parameter and the message gid
						// fills its key parameter.
						buildCardOps(resolver, batch, account.getAccountId(), gid, updatedCard);
						if(syncMode != MODE_BACKGROUND) {
							if(!TextUtils.isEmpty(updatedCard.getThreadId())) {
								//if thread id is in -1,-2,-3 format, don't include it in threads
								if(!updatedCard.getThreadId().startsWith("-")) {
									if(!threadIds.contains(updatedCard.getThreadId())) {
										threadIds.add(updatedCard.getThreadId());
									} 
								}
							}
						}
					}
					cardsByGid = unmappedCards;
				}
				
				// save paging state
				if (syncMode == 0 && folderName != null) {
					// Paging state goes to the folder flag for normal folder syncs and to the card
					// fields for mode 4; other modes store none.
					account.setFolderFlag(folderName, hasMore);
				} else if (syncMode == 4) {
					account.setCardsHasMore(hasMore);
					account.setCardsWatermark(cardWatermark);
				}
				
			} else {
				// A failed validation in mode 0 is reported through isCompleted; the folder and
				// timestamp steps below still run on the same object.
				if (syncMode == 0) {
					//mark the sync as not completed
					completed = false;
				}
			}


			if (syncMode != 2) {

				if (folderId == 0) {
					try {
						JSONArray jFolders = object.optJSONArray("folders");
						if (jFolders != null) {
							// The collected stack timestamps are passed only in mode 0; mode 3
							// gives null.
							FolderListHandler handler = new FolderListHandler(account, syncMode == 0 ? stackTimestamps : null );
							List<ContentProviderOperation> folderOps = handler.parseFolders(jFolders, resolver);
							batch.addAll(folderOps);
						} else {
							// Without a folders list, stack-sync modes write the collected
							// per-label timestamps with no token, and mode 1 writes one stack
							// timestamp at now.
							if (usesStackSync()) {
								// record the collected stack timestamps
								addTimestampOps(resolver, batch, folderId, null);
							} else if (syncMode == 1) {
								addStackTimestampOp(resolver, batch, now, continuationToken);
							}
						}
					} catch (Exception e) {
						// Folder-list failures are logged and swallowed, so the message operations
						// already in the batch are still returned.
						Logger2.error("MailMessageHandler", "Error processing folders list " + e.toString());
					}
				} else {
					if (usesStackSync()) {
						// Folder-specific syncs pass the continuation token, already cleared above
						// when the server reported no more messages.
						addTimestampOps(resolver, batch, folderId, continuationToken);
					} else if (syncMode == 1) {
						addStackTimestampOp(resolver, batch, now, continuationToken);
					}
				}
			}

		} catch (ServerException e) {
			throw e;
		} catch( Exception e ) {
			Logger2.error("MailMessageHandler", "Error parsing JSONObject, e: " + e.toString());
			e.printStackTrace();
			// Any other failure, including a JSON error from a malformed row, becomes a
			// RuntimeException, and the partly built batch is dropped.
			throw new RuntimeException(e);
		}
		
		return batch;
	}
	
	boolean usesStackSync() {
		// Modes 0 and 3 collect per-label timestamps in updateStackTimestamp and write them with
		// addTimestampOps.
		return syncMode == 0 || syncMode == 3;
	}

	void updateStackTimestamp(String label, long timestamp) {
		// In mode 3 every message is filed under one stack key: the shared stack label, or a
		// per-user key built from altoUser.
		if (syncMode == 3) {
			if (TextUtils.isEmpty(altoUser)) {
				label = "com.garrobex.mobile.mailcore.stack";
			} else {
				label = "__alto.user.stack__" + altoUser;
			}
		}
		
		String key = String.valueOf(folderId);
		
		HashMap<String, Long> labelTimestamps = null;
		if (stackTimestamps != null) {
			if (stackTimestamps.containsKey(label)) {
				labelTimestamps = stackTimestamps.get(label);
				if (labelTimestamps != null) {
					Long foundTimestamp = labelTimestamps.get(key);
					// Keeps the earliest timestamp per label and folder id. With 100 stored, 200
					// is ignored and 50 replaces it; an equal value is rewritten unchanged.
					if (foundTimestamp != null && foundTimestamp < timestamp) {
						return;
					}
				}
			} 
			
			// Creates the inner map on first use of a label; re-putting it keeps the outer map
			// pointing at the same instance.
			if (labelTimestamps == null) labelTimestamps = new HashMap<String, Long>();
			labelTimestamps.put(key, timestamp);
			stackTimestamps.put(label, labelTimestamps);
		}
	}
	
	private void deleteFolderMessages(ContentResolver resolver, String folderName) {
		if ( syncMode == 0 ) {
			resolver.delete(FolderMessageColumns.contentUri, "fid=?", new String[]{folderName});
		}
	}
	
	public boolean hasMore() {
		return hasMore;
	}
	
	
	//========================================================================================
	// Access to underlying provider for update operation
	//========================================================================================
		
	public CursorState queryMessageRecord(ContentResolver resolver, int lid, int aid) {
		
		Cursor cursor = resolver.query(MessageColumns.updateUri, 
									   MessageColumns.basicProjection, 
									   "lid=? AND aid=?", 
									   new String[]{lid + "", aid + ""}, 
									   null);
		try {
			if (cursor.moveToFirst()) {
				// Builds the state from the first matching row only; no match yields an empty
				// CursorState.
				return new CursorState(cursor.getInt(cursor.getColumnIndex("_id")),
								   	   cursor.getInt(cursor.getColumnIndex("deleted")),
								   	   cursor.getInt(cursor.getColumnIndex("lid")),
								   	   cursor.getString(cursor.getColumnIndex("cid")),
								   	   cursor.getInt(cursor.getColumnIndex("card_type")));
			}
		} finally {
			cursor.close();
		}
		
		return new CursorState();
	}
	
	public SparseArray<CursorState> queryMessageRecords(ContentResolver resolver, List<Integer> lids, int aid) {
		
		SparseArray<CursorState> stateMap = new SparseArray<CursorState>();
		
		// The lids are inlined comma-separated, for example [5, 9] gives "lid IN (5,9)", and the
		// statement goes in the selection argument with no bind arguments.
		String where = "SELECT _id, lid, cid, deleted, card_type " + "FROM messages " + "WHERE lid IN (" 
					   + Utils.joinList(lids, ",") + ") AND aid=" + aid;

		Cursor cursor = resolver.query(MessageColumns.contentUri, 
									   MessageColumns.basicProjection, 
									   where, 
									   null, 
									   null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
		
				do {
					Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
					Integer lid = cursor.getInt(cursor.getColumnIndex("lid"));
					Integer cardType = cursor.getInt(cursor.getColumnIndex("card_type"));
					
					CursorState state = new CursorState(id, cursor.getInt(cursor.getColumnIndex("deleted")),
														   lid,
														   cursor.getString(cursor.getColumnIndex("cid")),
														   cardType);
					// Keyed by local id; a duplicate lid in the results keeps the last row read.
					stateMap.put(lid, state);
					
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		
		
		// Every requested lid gets an entry, using a placeholder CursorState(0, 0) where no row
		// was found.
		for (Integer lid : lids) {
			CursorState cursorState = stateMap.get(lid);
			if (cursorState == null) {
				cursorState = new CursorState(0, 0);
			}
			stateMap.put(lid, cursorState);
		}
		
		return stateMap;
	}
	
	//========================================================================================
	// Handle Update / Insert
	//========================================================================================
		
	public boolean upsertMessage(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, MailMessage msg, int syncMode, int isPending, long now, String searchTerms, CursorState cursorState, boolean forced) {
		
		// An id of zero or less, or a null state, makes this an insert; a positive id updates that
		// row by _id.
		int msgId = -1;
		if (cursorState != null) {
			msgId = cursorState.getId(); 
		}
		
		ContentProviderOperation.Builder operation;
		if (msgId <= 0) {
			//message does not exist:
			operation = ContentProviderOperation.newInsert(searchMode ? MessageColumns.updateUri : MessageColumns.contentUri);
			if (syncMode == 1) {
				operation.withValue("is_search_msg", 1);
			} else {
				operation.withValue("is_search_msg", 0);
			}
			operation.withValue("attachmentCount", msg.getHasAttachments());
			// MailMessage's string account-id field carries the body (DraftManager puts the draft there).
			operation.withValue("body", msg.getAccountId());
			operation.withValue("assetname", msg.getAssetName());
			operation.withValue("asset_content_type", msg.getAssetContentType());
			if(msg.getFragment() != null) {
				operation.withValue("snippet", msg.getFragment());
			}
			// Only new messages are recorded in cardKeys, paired with their conversation id.
			cardKeys.add(new Pair<Integer, String>(msg.getLocalId(), msg.getConversationId()));
		} else {
			
			// A locally deleted row is left alone and reported as not written unless forced, as in
			// insertMessage.
			if (cursorState != null && cursorState.isDeleted() && !forced) {
				return false;
			}
			operation = ContentProviderOperation.newUpdate(searchMode ? MessageColumns.updateUri : MessageColumns.contentUri);
			operation.withSelection("_id=?", new String[] {"" + msgId});
			// A normal sync clears the search flag on an existing row; a search-mode update leaves
			// the stored flag as it was.
			if (syncMode != 1) {
				operation.withValue("is_search_msg", 0);
			}
		}

		operation.withValue("lid", msg.getLocalId());
		operation.withValue("date", msg.getReceivedTime());
		if (TextUtils.isEmpty(msg.getConversationId()))
		{
			// Messages without a conversation id get a per-message one, for example local id 42
			// gives "-42".
			operation.withValue("cid", "-"+msg.getLocalId());
		} else {
		   operation.withValue("cid", msg.getConversationId());
		}
		operation.withValue("gid", msg.getUniqueId());
		operation.withValue("aid", msg.getAccountIndex());
		operation.withValue("seen", msg.getFlags().isSeen() ? 1 : 0);
		operation.withValue("draft", msg.getFlags().isDraft() ? 1 : 0);
		operation.withValue("answered", msg.getFlags().isAnswered() ? 1 : 0);
		operation.withValue("deleted", msg.getFlags().isDeleted() ? 1 : 0);
		operation.withValue("flagged", msg.getFlags().isFlagged() ? 1 : 0);
		operation.withValue("forwarded", msg.getFlags().isForwarded() ? 1 : 0);
		operation.withValue("official", msg.getFlags().isOfficial() ? 1 : 0);
		operation.withValue("certified",  msg.getFlags().isCertified() ? 1 : 0);

		operation.withValue("subject", msg.getSubject());
	

		if (msg.getSender() != null) {
			operation.withValue("from_email", msg.getSender().getAddress());
			operation.withValue("from_name", Utils.reverseName(msg.getSender().getName()));	
		} else {
			operation.withValue("from_email", "");
			operation.withValue("from_name", "");
		}
		
		operation.withValue("convCount", msg.getConversationCount());
		
		operation.withValue("from_me", msg.getFlags().isFromMe());
		
		if(msg.getRecipient() != null){
			operation.withValue("to_email", msg.getRecipient().getAddress());
			operation.withValue("to_name", Utils.reverseName(msg.getRecipient().getName()));
		} else {
			operation.withValue("to_email", "");
			operation.withValue("to_name", "");
		}
		
		operation.withValue("folder_name", msg.getFolder());
		operation.withValue("roles", "");

		if (isPending > 0) {
			// Pending messages overwrite body with the same value that inserts store, and are
			// marked with the pending level.
			operation.withValue("body", msg.getAccountId());
			operation.withValue("is_pending", isPending);
		}
		
		operation.withValue("hasEmbededImages", msg.getFlags().hasEmbeddedImages()? 1 : 0);
		operation.withValue("goodmail", msg.getFlags().isGoodmail()? 1 : 0);
		operation.withValue("show_images", msg.getFlags().isShowImages()? 1 : 0);
		operation.withValue("enable_links", msg.getFlags().isLinksEnabled()? 1 : 0);
		operation.withValue("card_type", msg.getRank());
		
		// Checks the handler's own syncMode field, not the parameter, so snooze and pop values are
		// kept out of writes in mode 1 handlers.
		if (this.syncMode != 1)
		{
		  operation.withValue("snoozed", msg.getSnoozed());
		  operation.withValue("popped",msg.getPopped());
		  operation.withValue("snoozeDate",msg.getSnoozeDate() > 0 ?msg.getSnoozeDate() : 0L);
		  operation.withValue("popDate",msg.getPopDate() >0 ? msg.getPopDate() : 0L);
		}
		
		batch.add(operation.build());
		
		//index is important, its the index of current message that we need to refer to incase we are handling 
		//any stack related tasks
		int index = batch.size() - 1;
		
		//refresh the folder message records
		if (syncMode != 1) {
			// For an existing message, its folder rows with lid 0 are deleted before a fresh one
			// is inserted, so a moved message ends up in one folder.
			if (msgId > 0) {
				batch.add(buildMessageDelete(msgId, msg.getAccountIndex()).build());
			}
			
			batch.add(buildFolderInsert(msgId, index, msg.getFolder(), msg.getAccountIndex(), now).build());
		} else {
			// Search syncs write a search-result row instead of folder rows.
			batch.add(buildSearchInsert(msgId, index, msg.getFolder(), msg.getAccountIndex(), searchTerms, now).build());
		}
		
		if (expandLabels && msg.getLabelIds() != null) {
			// One stack row per label id, stored in lid, so these rows escape buildMessageDelete's
			// lid=0 filter unless the label id is 0.
			for (Integer label : msg.getLabelIds()) {
				batch.add(buildStackInsert(msgId, index, label, msg.getAccountIndex()).build());
			}
		}
		
		if ("Sent".equalsIgnoreCase(msg.getFolder())) {
			List<ContentProviderOperation> operations = QueryHelper.createSenderOperations(account, msg, resolver);
			batch.addAll(operations);
		}
		
		return true;
	}
	
	public ContentProviderOperation.Builder buildFolderInsert(int msgId, int index, String folderName, int gid, long timestamp) {
	
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FolderMessageColumns.contentUri);
		
		// An existing id is written directly; otherwise mid comes from the result at index in the
		// same batch.
		if (msgId > 0) {
			builder.withValue("mid", msgId);
		} else {
			builder.withValueBackReference("mid", index);
		}
		
		builder.withValue("lid", 0);
		builder.withValue("fid", folderName);
		// The parameter named gid receives the account index from upsertMessage and is stored as
		// aid.
		builder.withValue("aid", gid);
		builder.withValue("date", timestamp);
		
		return builder;
	}
	
	public ContentProviderOperation.Builder buildMessageDelete(int msgId, int gid) {
		
		String[] args = new String[]{gid+"", msgId+""};
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(FolderMessageColumns.contentUri);
		// Limited to lid=0, the value buildFolderInsert writes, so label stack rows with a
		// non-zero lid remain.
		builder.withSelection("aid=? AND mid=? AND lid=0", args);
		
		return builder;
	}
	
	public ContentProviderOperation.Builder buildStackInsert(int msgId, int index, int lid, int gid) {
	
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FolderMessageColumns.contentUri);
		
		if (msgId > 0) {
			builder.withValue("mid", msgId);
		} else {
			builder.withValueBackReference("mid", index);
		}
		
		builder.withValue("fid", "com.garrobex.mobile.mailcore.stack");
		builder.withValue("aid", gid);
		builder.withValue("lid", lid);
		
		return builder;
	}
	
	public ContentProviderOperation.Builder buildSearchInsert(int msgId, int index, String folderName, int gid, String terms, long date) {
		
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SearchMessageColumns.contentUri);
		
		if (msgId > 0) {
			builder.withValue("mid", msgId);
		} else {
			builder.withValueBackReference("mid", index);
		}
		
		builder.withValue("fname", folderName);
		builder.withValue("aid", gid);
		
		builder.withValue("date", date);
		builder.withValue("searchTerms", terms);
		
		return builder;
	}
	
	public static void buildCardOps(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, int gid, int key, Card card) {
	
		// Null actions leave the stored card rows untouched; an empty list deletes them and
		// inserts nothing.
		if (card.getActions() != null) {
			
			ContentProviderOperation.Builder operation = ContentProviderOperation.newDelete(CardColumns.contentUri);
			// Replaces the card: all rows for this account and message gid are deleted before one
			// row per action is inserted.
			operation.withSelection("AID=? AND GID=?", new String[]{gid + "", key + ""});
			batch.add(operation.build());
			
			for (int i = 0; i < card.getActions().size(); i++) {
				CardAction action = card.getActions().get(i);
				
				operation = ContentProviderOperation.newInsert(CardColumns.contentUri);
				operation.withValue("aid", gid);
				operation.withValue("gid", key);
				operation.withValue("card_type", action.getActionType());
				operation.withValue("card_info", action.getLabel());
				operation.withValue("valid", action.isEnabled() ? 1 : 0);
				operation.withValue("asset_id", card.getId());
				operation.withValue("alarm_period_start_time", action.getWindowStart());
				operation.withValue("alarm_period_end_time", action.getWindowEnd());
				operation.withValue("alarm_state", action.getCount());
				
				operation.withValue("date_of_interest", action.getStart());
				operation.withValue("date_of_interest_expiry_time", action.getEnd());
				operation.withValue("thread_id", card.getThreadId());
				operation.withValue("hash", card.getHash());

				operation.withValue("hide", card.isHidden());
				operation.withValue("hide_until",card.isHiddenUntil());
				operation.withValue("local_card_thread_id",action.getLocalCardThreadId());
				operation.withValue("attendee_status",card.getRank());
				operation.withValue("extra_sort_info",action.getExtraSortInfo());
				
				batch.add(operation.build());
			}
		}
	}
	
	public boolean insertMessage(ContentResolver resolver, MailMessage msg, String folder, int isPending) {
		boolean didInsert = true;
		
		// Looks up the row first so upsertMessage updates rather than duplicates; forced=true
		// rewrites rows even when marked deleted.
		CursorState cursorState = queryMessageRecord(resolver, msg.getLocalId(), msg.getAccountIndex());
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		msg.setFolder(folder);
		// Uses the handler's syncMode; in mode 1 the message goes to the search table instead of a
		// folder.
		upsertMessage(resolver, batch, msg, syncMode, isPending, System.currentTimeMillis(), null, cursorState, true);
		try {
			resolver.applyBatch(MailProviderContract.authority, batch);
			// Returns false when a row already existed or the batch failed.
			if (cursorState.getId() > 0) didInsert = false;
		} catch (Exception err) {
			err.printStackTrace();
			didInsert = false;
		}
		
		return didInsert;
	}
	
	private void addTimestampOps(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, int folderIdParam, String continuationTokenParam) {
		
	
		if (stackTimestamps != null) {
			//save the sync values from aggregation in stack
			Set<String>keys = stackTimestamps.keySet();
			if (keys != null) {
				for (String key : keys) {
					HashMap<String, Long> values = stackTimestamps.get(key);
					// Writes one set of filter operations per label, each with its
					// folder-id-to-timestamp map.
					FolderListHandler.addFilterOperations(resolver, batch, key, account.getAccountId(), values, folderIdParam, continuationTokenParam, false);	
				}
			}
		}
	}

	private void addStackTimestampOp(ContentResolver resolver, ArrayList<ContentProviderOperation> batch, long now, String token) {

		HashMap<String, Long> timestamp = new HashMap<String, Long>();
		// A single entry under folder id "0", carrying the earliest received time from the parse.
		timestamp.put("0", now);
		
		FolderListHandler.addFilterOperations(resolver, batch, "com.garrobex.mobile.mailcore.stack", account.getAccountId(), timestamp, 0, token, true);
	}

	public int getLastGid() {
		return lastGid;
	}

	public List<Pair<Integer, String>> getCardKeys() {
		return cardKeys;
	}

	public String getContinuationToken() {
		return continuationToken;
	}

	public boolean isCompleted() {
		return completed;
	}
	
	public List<String> getThreadIds() {
		return threadIds;
	}
	
	public SparseArray<Card> getCardsByGid() {
		return cardsByGid;
	}
}
