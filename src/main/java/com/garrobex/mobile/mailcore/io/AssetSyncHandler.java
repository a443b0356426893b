/*
 * Turns a server asset-list response into content provider operations that insert or update
 * attachment rows, can link them to a stack, and record the stack's low watermark.
 * buildOperationsFromArray reads the stored stack timestamp first and parses every attachment. It
 * then looks up existing rows for all their ids through loadAssetStates and emits one asset
 * operation per attachment, choosing update or insert from that lookup. The constructor flags
 * decide which bits are OR'd into each row's flags and whether the watermark row is written. The
 * context token and asset tag from the last valid response stay in fields for callers to read.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.AssetState;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AssetColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.LowWatermarkColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackGidColumns;

public class AssetSyncHandler extends BaseResponseHandler{
	/**
	 * Number of attachments in the last parsed asset list; left unchanged when a response has no
	 * assetList.
	 */
	protected int assetCount = 0;
	private int assetType;
	protected Account account;
	private boolean isIncoming = true;
	protected boolean isSearch = false;
	String contextToken;
	String assetTag;
	/**
	 * Set only by the two-argument constructor; makes non-search rows get both bit 1 and bit 2.
	 */
	private boolean markAll = false;
	String folderName;
	/**
	 * When non-null, each parsed attachment also gets a row linking this stack id to its group id.
	 */
	String stackId;

	
	public AssetSyncHandler( Account account, int assetType, boolean isIncoming,
			boolean isSearch, String folderName, String stackId){
		super(MailProviderContract.authority);
		this.assetType = assetType;
		this.account = account;
		this.isIncoming = isIncoming;
		this.isSearch = isSearch;
		this.folderName = folderName;
		this.stackId = stackId;
	}
	
	public AssetSyncHandler( Account account, int assetType, boolean isIncoming){
		this(account, assetType, isIncoming, false, null, null);
	}
	
	/**
	 * Incoming, non-search, with no folder or stack, and additionally sets markAll.
	 */
	public AssetSyncHandler( Account account, int assetType){
		this(account, assetType, true, false, null, null);
		markAll = true;
	}	
	
	/**
	 * Only the first element of the array is read. If validateResponse returns false, an empty
	 * list is returned and the token and tag fields keep their previous values. A ServerException
	 * passes through unchanged; any other failure is logged and rethrown as a RuntimeException, so
	 * callers get no partial list.
	 */
	@Override
	public ArrayList<ContentProviderOperation>  buildOperationsFromArray(JSONArray data, ContentResolver resolver){
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if(data!=null){
			try {
				JSONObject response = data.getJSONObject(0);
				if(validateResponse(response)){
					contextToken = response.optString("contctx", null);
					assetTag = response.optString("atag", null);
					
					long stackTimestamp=0;
					// Starts from the stored watermark for this asset type, or 0 when none exists.
					stackTimestamp = queryStackTimestamp(resolver, assetType, account.getAccountId(), isSearch);
					
					JSONArray  assetList = response.optJSONArray("assetList");
					if(assetList!=null){
						Logger2.debug("JSONHandler", "assetList " + assetList.length());
						List<MailAttachment> attachments = new ArrayList<MailAttachment>();
						List<String> assetIds = new ArrayList<String>();
						for(int i=0; i<assetList.length(); i++){
							MailAttachment att = new MailAttachment(account.getAccountId(), assetType, assetList.getJSONObject(i));
							// keep the oldest date seen as the stack timestamp
							if(isIncoming){
								// Worked example: stored 500 with dates 700 then 300 gives 500
								// then 300; with stored 0 the first date, 700, replaces the 0 and
								// then 300 wins, so the result is the smallest of the nonzero
								// stored value and all dates.
								if(stackTimestamp>=att.getDate()||stackTimestamp==0)
									stackTimestamp = att.getDate();
							}
							attachments.add(att);
							assetIds.add(att.getAssetId());
						}						
						
						// Existing rows are fetched before any operation is built so each
						// attachment can be sent as either an update or an insert.
						Map<String, AssetState> assets = loadAssetStates(resolver, assetIds, account.getAccountId());
						for(int i=0; i<attachments.size(); i++){
							MailAttachment att = attachments.get(i);
							addAssetOperation(resolver, operations, att, assets.get(att.getAssetId()));
							// The stack link is queued right after its asset's operation.
							if(stackId!=null)
								addStackAssetOperation(resolver,operations, att, stackId);
								
						}
						this.assetCount = attachments.size();
					}

					// Queued even when assetList is absent, in which case the stored timestamp is
					// written back unchanged along with the new context token.
					if(isIncoming && !isSearch)
						addStackOperation(resolver, operations, account.getAccountId(), assetType, stackTimestamp, contextToken, folderName);

				}
			} catch (ServerException e) {
				throw e;
			} catch (Exception e) {
				Logger2.error("JSONHandler", "AssetItemHandler(), Error pasring JSONObject, e: " + e.toString());
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return operations;
	}
	
	/**
	 * Returns a map from every requested asset id to its stored row id and flags, querying the
	 * raw-query uri with at most 20 quoted ids per IN clause and single quotes doubled. Ids not
	 * found map to an AssetState with id -1 and flags 0, which addAssetOperation turns into an
	 * insert.
	 */
	public Map<String, AssetState> loadAssetStates(ContentResolver resolver, List<String> assetIds, int accountId){
		Map<String, AssetState> assets = new HashMap<String, AssetState>();
		int itemsProcessed = 0;
		boolean hasMore = true;
		// look up existing rows in batches of 20 ids
		while(hasMore){
			List<String> ids = new ArrayList<String>();
			for(int i=0; i<20; i++){
				if(itemsProcessed+i<assetIds.size())
					ids.add(assetIds.get(itemsProcessed+i));
				else{
					hasMore = false;
					break;
				}
			}
			// Worked example: with 25 ids the first pass takes 0 to 19 and the second takes 20 to
			// 24 and clears hasMore; with exactly 40 ids a third pass collects nothing and leaves
			// through the empty check below.
			itemsProcessed+=20;
			
			if(ids.size()==0){
				break;
			}
			
			StringBuilder sb = new StringBuilder();		
			for(int i=0; i<ids.size(); i++){
				String assetId = ids.get(i);
				sb.append("'").append(assetId == null ? null : assetId.replace("'", "''")).append("'");
				if(i<ids.size()-1)
					sb.append(",");
			}
			
			// The aid condition keeps rows of other accounts that share an asset id out of the
			// map.
			String query = "SELECT _id, aid, flags, asset_id FROM assets WHERE asset_id IN (" + sb.toString() + ") AND aid=" + accountId;
			Cursor cursor = resolver.query(MailProviderContract.AssetColumns.rawQueryUri, null, query, null, null);
			if(cursor !=null){
				try{
					if(cursor.moveToFirst()){
						do{
							Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
							Integer flags = cursor.getInt(cursor.getColumnIndex("flags"));
							String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
							// If several rows share an asset id, the last one read is kept.
							assets.put(assetId, new AssetState(id, flags));
						}
						while(cursor.moveToNext());
					}					
				}
				finally{
					if(cursor !=null){
						cursor.close();
						cursor=null;
					}
				}
			}
		}
		//fill in items that were not found
		for(String s : assetIds){
			AssetState s1 = assets.get(s);
			if(s1 ==null)
				s1 = new AssetState(-1, 0);
			assets.put(s, s1);
		}
		return assets;
	}
	
	/**
	 * A row with an id above -1 gets an update that changes only hide and flags; otherwise a full
	 * insert is built. In both cases the new flags are the stored flags OR'd with bits chosen by
	 * the constructor options, so no bit is cleared here: a search adds 4 when incoming or 8 when
	 * outgoing, a normal sync adds 1 or 2, and markAll adds both 1 and 2. Example: stored flags 2
	 * on an incoming normal sync become 3.
	 */
	public void addAssetOperation(ContentResolver resolver, ArrayList<ContentProviderOperation> operations, MailAttachment attachment, AssetState state){				
		ContentProviderOperation.Builder builder;
		if(state.getId() > -1){
			builder = ContentProviderOperation.newUpdate(AssetColumns.contentUri);
			builder.withSelection("_id=?", new String[]{""+state.getId()});
			builder.withValue("hide", attachment.isHidden()?1:0);
		}
		else{
			builder = ContentProviderOperation.newInsert(AssetColumns.contentUri);
			builder.withValue("aid", attachment.getAccountId());
			builder.withValue("asset_id", attachment.getAssetId());
			builder.withValue("asset_type", assetType);
			builder.withValue("lid", attachment.getMessageId());
			builder.withValue("name", attachment.getFileName());
			builder.withValue("size", attachment.getSize());
			builder.withValue("date", attachment.getDate());
			builder.withValue("hash", attachment.getHash());
			builder.withValue("hide", attachment.isHidden()?1:0);
			builder.withValue("source_part", attachment.getSourcePart());
			builder.withValue("from_email", attachment.getSenderEmail());
			builder.withValue("from_name", attachment.getSenderName());	
			builder.withValue("subject", attachment.getSubject());
			builder.withValue("folder", attachment.getFolder());
			builder.withValue("part_url", attachment.getPartUrl());
			builder.withValue("gid", attachment.getGroupId());
			builder.withValue("thread_id", attachment.getThreadId());
		}
		int flags = state.getFlags();
		
		if(isSearch){
			if(isIncoming){
				flags = flags | 4;
			}
			else{
				flags = flags | 8;
			}
		}
		else{
			if(isIncoming)
				flags = flags | 1;
			else
				flags = flags | 2;
			if(markAll){
				flags = flags | 1;
				flags = flags | 2;
			}
		}
		builder.withValue("flags", flags);
		operations.add(builder.build());
	}
	
	/**
	 * Always an insert, one per attachment, with no check for an existing link row.
	 */
	public void addStackAssetOperation(ContentResolver resolver, ArrayList<ContentProviderOperation> operations, MailAttachment attachment, String stackId){				
		ContentProviderOperation.Builder builder;

		builder = ContentProviderOperation.newInsert(StackGidColumns.contentUri);
		builder.withValue("aid", attachment.getAccountId());
		builder.withValue("stack_id", stackId);
		builder.withValue("asset_type", assetType);
		builder.withValue("gid", attachment.getGroupId());
		operations.add(builder.build());
	}	
	
	public int getAssetCount(){
		return this.assetCount;
	}
	
	public String getContextToken(){
		return contextToken;
	}	
	
	/**
	 * Adds an insert or update operation that stores the stack's timestamp
	 * and continuation context in the low watermark table.
	 */
	protected void addStackOperation(ContentResolver resolver, ArrayList<ContentProviderOperation> operations, int accountId, int filter, long timestamp, String contextToken, String folderName) {
		String folderFormattedName;

		
		// Must match the naming in queryStackTimestamp, or the watermark read there and the one
		// written here would be different rows.
		if(TextUtils.isEmpty(folderName))
		{
			folderFormattedName = "com.garrobex.mobile.mailcore.stack";
		}
		else
		{
			folderFormattedName = "__alto.user.stack__"+folderName;
		}
		
		ContentValues values = QueryHelper.findFilterTimestamp(resolver, folderFormattedName, accountId, filter, isSearch);

		ContentProviderOperation.Builder builder;
		// No stored row means an insert; otherwise the row found is updated by its _id.
		if(values==null){
			builder = ContentProviderOperation.newInsert(LowWatermarkColumns.contentUri);
		}
		else{
			builder = ContentProviderOperation.newUpdate(LowWatermarkColumns.contentUri);
			builder.withSelection("_id=?", new String[]{""+values.get("_id")});
		}
		try {
			builder.withValue("filter", filter);
			builder.withValue("folder_internal_name", folderFormattedName);
			
			builder.withValue("acccount_id", accountId);
			builder.withValue("timestamp", timestamp);
			// An empty token leaves the column out, so an update keeps the continuation context
			// already stored.
			if(!TextUtils.isEmpty(contextToken)){
				builder.withValue("continuation_context", contextToken);
			}
			builder.withValue("is_search", isSearch?1:0);
			operations.add(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Looks up the watermark row for the handler's folder field, the given filter, account and
	 * search flag, and returns the long in the third column of LowWatermarkColumns.projection, or
	 * 0 when no row or no cursor comes back.
	 */
	public long queryStackTimestamp(ContentResolver resolver, int filter, int accountId, boolean isSearch){
		long timestamp = 0;
		String folderName = this.folderName;
		if(TextUtils.isEmpty(folderName))
		{
			folderName = "com.garrobex.mobile.mailcore.stack";
		}
		else
		{
			folderName = "__alto.user.stack__" + folderName;
		}	
				
		Cursor cursor = resolver.query(LowWatermarkColumns.contentUri, 
				LowWatermarkColumns.projection, 
				"folder_internal_name=? AND filter=? AND acccount_id=? AND is_search=?",
				new String[]{folderName, filter+"", accountId+"", isSearch?"1":"0"}, null);
		
		if(cursor!=null){
			if(cursor.getCount()>0){
				// Only the first row is read if more than one matches.
				cursor.moveToFirst();
				timestamp = cursor.getLong(2);
			}
			cursor.close();
			cursor=null;
		}		
		return timestamp;
	}	
	
	public String getAssetTag(){
		return this.assetTag;
	}	
}
