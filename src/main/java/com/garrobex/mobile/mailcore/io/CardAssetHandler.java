/*
 * Syncs card assets, asset type 3, and the mail messages behind them from a server response. Each
 * asset becomes an attachment and a message stub, dropping those in the Deleted, Spam, Sent and
 * Drafts folders. Stubs already stored locally are skipped, and the rest are kept only if their
 * parsed card updates to an expanded card. Kept messages are upserted with their attachment, card
 * operations are built, the cards are saved, and a stack operation records the oldest asset date
 * and continuation context. Folder entries, conversation counts, thread ids and the earliest card
 * expiry are left in fields for the getters.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.CardsHelper;
import com.garrobex.mobile.mailcore.cache.CardsHelper.Card;
import com.garrobex.mobile.mailcore.calendar.AssetState;
import com.garrobex.mobile.mailcore.calendar.CursorState;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.exceptions.ServerException;

public class CardAssetHandler  extends AssetSyncHandler{

	List<String> assetIds;
	/**
	 * Never cleared by this class, so entries accumulate across every response this handler
	 * processes.
	 */
	List<Pair<String, Integer>> folderEntries = new ArrayList<Pair<String, Integer>>();
	/**
	 * Conversation id to conversation count for each message that was newly added.
	 */
	HashMap<String, Integer> itemKeyMap = new HashMap <String, Integer>();  
	/**
	 * Reset to the current time on each call, then lowered to the earliest qualifying card expiry.
	 */
	long earliestTimestamp = 0;

	
	 
	 
	public CardAssetHandler(Account accont, boolean search)
	{
		super(accont, 3);
		this.isSearch = search;
	 
	}

	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(JSONArray array, ContentResolver resolver)
	{
		try
		{
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			earliestTimestamp = System.currentTimeMillis();
			 
			if(array!=null)
			{ 

				try
				{
				JSONObject resp = array.getJSONObject(0);
				if(validateResponse(resp))
				{
					
					// Continuation context and asset tag from the response, or null when the keys
					// are absent.
					contextToken = resp.optString("contctx", null);
					assetTag = resp.optString("atag", null);

					long oldestTimestamp = queryStackTimestamp(resolver, 3, account.getAccountId(), false);
					long timestamp = System.currentTimeMillis();  
					
					JSONArray assets = resp.optJSONArray("assetList");		
					CardsHelper cardHelper = CardsHelper.getInstance();
					// Cards are keyed by message local id, while validCards below is keyed by
					// unique id.
					SparseArray<Card> cards = cardHelper.parseCards(resp);
					
					SparseArray<Card> validCards = new SparseArray<Card>();
					List<Integer> skippedCardIds =  new ArrayList<Integer>();
					if(assets != null)
					{
						Map<Integer, MailAttachment> artMap = new HashMap<Integer, MailAttachment>();	
						
						  
						List<String> assetIdList = new ArrayList<String>();
						List<Integer> localIds = new ArrayList<Integer>();
						List<MailMessage> stubs = new ArrayList<MailMessage>();
						
						for(int i=0; i<assets.length(); i++)
						{
							JSONObject obj = assets.getJSONObject(i);
							MailAttachment art = new MailAttachment(account.getAccountId(), 3, obj);
							JSONObject msg = obj.getJSONObject("message");
							MailMessage stub = new MailMessage(account.getAccountId(), art.getMessageId(), msg);
							//Do not sync deleted, spam, sent or draft messages
							if (stub.getFolder().equals("Deleted") || stub.getFolder().equals("Spam")  || stub.getFolder().equals("Sent") || stub.getFolder().equals("Drafts")){
								skippedCardIds.add(stub.getUniqueId());
								continue;
							}
							// A unique id already skipped for its folder also drops any later
							// asset with the same unique id.
							if (!skippedCardIds.contains(stub.getUniqueId())){
								localIds.add(art.getMessageId());
								stubs.add(stub);
								artMap.put(stub.getUniqueId(), art);							
								assetIdList.add(art.getAssetId());
							}
						}	
						
						MailMessageHandler h = new MailMessageHandler(true);
					 
						SparseArray<CursorState> states = h.queryMessageRecords(resolver, localIds, account.getAccountId());
					
						Map<String, AssetState> assetStates = loadAssetStates(resolver, assetIdList, account.getAccountId());

						List<MailMessage> toSync = new ArrayList<MailMessage>();
						HashMap<Integer, Card> itemKeys = new  HashMap<Integer, Card>();

						//we are parsing cards first to see if we need to actually sync any given message
						for(int i=0; i<stubs.size(); i++)
						{
							MailMessage stub = stubs.get(i);
							CursorState state = states.get(stub.getLocalId());	
							//If we already have this message just skip it since we already should have everything there.
							if(state.getId()>0){
								continue;
							}
							
							Card orig = cards.get(stub.getLocalId());
							if(orig!=null)
							{
								Card parsed = cardHelper.updateCard(orig, stub);
								// Only cards that come back expanded are synced, and each keeps
								// the thread id of the original card.
								if(parsed!=null && parsed.isExpanded())
								{
									parsed.setThreadId(orig.getThreadId());
									validCards.put(stub.getUniqueId(), parsed);
									toSync.add(stub);
								}
								 
								// The matched card is removed whether or not it was kept.
								cards.remove(stub.getLocalId());
							}
						}
						
						//Save base message, attachment and other data in the db
						h.account = account;
						for(int i=0; i < toSync.size(); i++)
						{
							
							MailMessage stub = toSync.get(i);
							CursorState state = states.get(stub.getLocalId());
							Card card = validCards.get(stub.getUniqueId());
							
							if(card!=null)
							{
								
								   // The card type becomes the message rank.
								   stub.setRank(card.getType());
								  
								   boolean added = h.upsertMessage(resolver, ops, stub, 4, 0, timestamp, "", state, false);
									if(added){  
										 MailAttachment artTemp = artMap.get(stub.getUniqueId());
										 addAssetOperation(resolver, ops, artTemp, assetStates.get(artTemp.getAssetId()));
										 long lowestTimestamp = artTemp.getDate();
										 // Keeps the smallest non-zero date, with 0 meaning unset:
										 // starting at 0, dates 5000, 3000 and 4000 give 5000,
										 // then 3000, then 3000.
										 oldestTimestamp = oldestTimestamp < lowestTimestamp && oldestTimestamp != 0 ? oldestTimestamp :  lowestTimestamp;
										 folderEntries.add(new Pair <String,Integer> ( stub.getFolder(), stub.getLocalId()  ));
										 
										 itemKeyMap.put(stub.getConversationId(), stub.getConversationCount());
									}
								
								
								 
							}
						} 
						
						assetIds = new ArrayList<String>();
						for(int i = 0; i < validCards.size(); i++)
						{
							Card card = validCards.valueAt(i);
							int id = validCards.keyAt(i);
							MailMessageHandler.buildCardOps(resolver, ops, account.getAccountId(), id, card);
							 
							
							// Collects each distinct thread id, skipping empty ones and those
							// starting with a minus sign.
							if(!TextUtils.isEmpty(card.getThreadId()) && !card.getThreadId().startsWith("-") && !assetIds.contains(card.getThreadId())) {
								assetIds.add(card.getThreadId());
							}
						 
							// Type 12 cards never lower the earliest expiry; for the rest, an
							// expiry of 0 or one not before the current value is ignored.
							if(card.getType() != 12)
							{
								long expiTime = card.getExpiry();
								if(expiTime > 0 && expiTime < earliestTimestamp)
								{
									earliestTimestamp = expiTime;
								}
							}
							 
						}		
						cardHelper.saveCards(validCards, account.getAccountId());
						// Counts every asset that passed the folder filter, not only the newly
						// added ones.
						assetCount = artMap.size();
					}
					 
					
					// Queued for every valid response, even when the asset list is absent.
					addStackOperation(resolver, ops, account.getAccountId(), 3, oldestTimestamp, contextToken, folderName);
				
				}
				}
				catch(ServerException e){
					throw e;
				}
				catch (Exception e)
				{
					Logger2.error("CardAssetHandler", "Error pasring JSONObject, e: " + e.toString());
					e.printStackTrace();
 
					throw new RuntimeException(e);
				}
			}

			return ops;
		} catch (Throwable e) {
			 
			// A ServerException, and the RuntimeException wrapping any other failure, both reach
			// the caller unchanged.
			throw sneakyThrow(e);
		}
	}
	
	 
	

	public HashMap<String, Integer> getItemKeyMap() {
		return itemKeyMap;
	}

	 

	public List<Pair<String, Integer>> getFolderEntries() {
		return folderEntries;
	}

	/**
	 * Null until a response with an asset list has been handled.
	 */
	public List<String> getAssetIds() {
		return assetIds;
	}

	public long getEarliestTimestamp() {
		return earliestTimestamp;
	}

	// rethrows the original throwable unwrapped, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	
}
