/*
 * Static helpers that read and write the mail app's data through ContentResolver: messages,
 * bodies, classifications (views), continuation rows, assets, cards, stacks, attachments, image
 * URLs, a flag cache, accounts, and the device contacts provider. Most methods follow one pattern:
 * run one query, read the first row or walk every row, close the cursor, and return a default when
 * nothing matched. Many calls pass a complete SQL statement as the selection string to
 * MessageColumns.contentUri or a raw-query URI, with '?' placeholders filled from the argument
 * array. The methods share no mutable state beyond the static column lists. A few are meant to
 * pair with each other: markUndoPending with clearUndoState, saveContinuationContext with
 * getContinuationContext, and insertDataFlag with isDataFlagAbsent.
 */
package com.garrobex.mobile.mail.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.cards.CardsFactory;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.TextCache;
import com.garrobex.mobile.mail.stack.AssetMessageInfo;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AccountColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AddressColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AltoContactColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AssetColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AttachmentColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CacheTableColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.ClassificationColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.ImageMapColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.LowWatermarkColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageBodyColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.StackGidColumns;

public class DbQueryHelper
{
	/**
	 * Pairs the parsed card_info array of one card row with that row's card_type, as returned by
	 * getCardInfo.
	 */
	public static class CardData
	{
		public JSONArray cardInfo;
		public int cardType;

		public CardData(JSONArray cardInfo, int cardType)
		{
			this.cardInfo = cardInfo;
			this.cardType = cardType;
		}
	}

	/**
	 * Returns the thumbnail URI of the first device contact row whose address equals fromAddress,
	 * ignoring case. It returns null when READ_CONTACTS is not granted, when the query throws,
	 * when no row matches, or when the matching rows have no thumbnail.
	 */
	public static Uri findContactPhotoUri(String fromAddress)
	{
		Uri photoUri = null;
		// Without the permission the method returns null before it touches the contacts provider.
		boolean hasPermission = PermissionHelper.hasPermission(AppGlobals.appContext, android.Manifest.permission.READ_CONTACTS);
		if(hasPermission == false)
		{
			return photoUri;
		}

		ContentResolver cr = AppGlobals.appContext.getContentResolver();

		// The filter URI can return rows that only partly match the encoded address, so each row
		// is compared exactly in the loop below.
		Uri conUri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(fromAddress));
		Cursor localCursor = null;
		try
		{
			localCursor = cr.query(conUri, contactProjection, null, null, null);
		}
		catch(Exception e)
		{
			Logger2.warn("DBQueryHelper", "Can't read device contact");
			return null;
		}

		if((localCursor != null) && (localCursor.getCount() > 0))
		{
			if(localCursor.moveToFirst())
			{
				// Phone.NUMBER and Email.ADDRESS name the same generic data column, so this index
				// reads each row's email address.
				int emailColumnIndex = localCursor.getColumnIndex(Phone.NUMBER);
				do
				{
					String emailResult = localCursor.getString(emailColumnIndex);
					if(!TextUtils.isEmpty(emailResult))
					{
						if(emailResult.equalsIgnoreCase(fromAddress.toLowerCase()))
						{
							try
							{
								int photoUriColumnIndex = localCursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI);
								// A matching row with no thumbnail does not stop the loop, so a
								// later row for the same address can still supply the photo.
								if(photoUriColumnIndex >= 0)
								{
									String photoUriStr = localCursor.getString(photoUriColumnIndex);
									if(!TextUtils.isEmpty(photoUriStr))
									{
										photoUri = Uri.parse(photoUriStr);
										break;
									}
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
								Utils.logException(e);
							}
						}
					}
				}
				while(localCursor.moveToNext());
			}
		}

		// The cursor is closed on every path that gets past the query. The early return in the
		// catch block has no cursor to close.
		if(localCursor != null)
		{
			localCursor.close();
		}
		return photoUri;
	}

	/**
	 * The caller owns the returned cursor, which may be null, and must close it. getMessageGid,
	 * getMessageSubject, getMessageFromEmail and loadMessage all read only its first row.
	 */
	public static Cursor queryMessageByLid(Context context, int lid, int accountId)
	{
		String selection = "lid=?  AND aid=?";
		String[] selectionArgs = { "" + lid, "" + accountId };
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(MessageColumns.updateUri, MessageColumns.fullProjection, selection, selectionArgs, null);
	}

	/**
	 * Same lookup as queryMessageByLid, keyed by gid instead of lid. The caller closes the cursor.
	 */
	public static Cursor queryMessageByGid(Context context, int gid, int accountId)
	{
		String selection = "gid=?  AND aid=?";
		String[] selectionArgs = { "" + gid, "" + accountId };
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(MessageColumns.updateUri, MessageColumns.fullProjection, selection, selectionArgs, null);
	}

	/**
	 * Returns -1 when no message row has this lid in the account.
	 */
	public static int getMessageGid(Context context, int lid, int accountId)
	{
		int gid = -1;
		Cursor messageCursor = queryMessageByLid(context, lid, accountId);
		if((messageCursor != null) && (messageCursor.getCount() > 0))
		{
			messageCursor.moveToFirst();
			gid = messageCursor.getInt(messageCursor.getColumnIndex("gid"));
		}

		if(messageCursor != null)
		{
			messageCursor.close();
		}

		return gid;
	}

	/**
	 * Returns "" when the message is absent. A stored NULL subject comes back as null.
	 */
	public static String getMessageSubject(Context context, int lid, int accountId)
	{
		String subject = "";
		Cursor messageCursor = queryMessageByLid(context, lid, accountId);
		if((messageCursor != null) && (messageCursor.getCount() > 0))
		{
			messageCursor.moveToFirst();
			subject = messageCursor.getString(messageCursor.getColumnIndex("subject"));
		}

		if(messageCursor != null)
		{
			messageCursor.close();
		}

		return subject;
	}

	/**
	 * Returns "" when the message is absent. A stored NULL address comes back as null.
	 */
	public static String getMessageFromEmail(Context context, int lid, int accountId)
	{
		String fromEmail = "";
		Cursor messageCursor = queryMessageByLid(context, lid, accountId);
		if((messageCursor != null) && (messageCursor.getCount() > 0))
		{
			messageCursor.moveToFirst();
			fromEmail = messageCursor.getString(messageCursor.getColumnIndex("from_email"));
		}

		if(messageCursor != null)
		{
			messageCursor.close();
		}

		return fromEmail;
	}

	/**
	 * Reads the stored body from the message-body table, keyed by gid rather than lid. Returns
	 * null when no body row exists.
	 */
	public static String getStoredMessageBody(Context context, int gid, int accountId)
	{
		String selection = "gid=?  AND aid=?";
		String[] selectionArgs = { "" + gid, "" + accountId };
		String[] requestColumns = new String[] { "msg" };
		ContentResolver resolver = context.getContentResolver();

		String body = null;
		Cursor messageCursor = resolver.query(MessageBodyColumns.contentUri, requestColumns, selection, selectionArgs, null);
		if((messageCursor != null) && (messageCursor.getCount() > 0))
		{
			messageCursor.moveToFirst();
			body = messageCursor.getString(messageCursor.getColumnIndex("msg"));
		}

		if(messageCursor != null)
		{
			messageCursor.close();
		}

		return body;
	}

	/**
	 * Builds a FullMailMessage from the first row for the lid, then hands it to attachmentManager
	 * so its attachments are loaded. When there is no row it returns null and attachmentManager is
	 * never used. When a row exists, attachmentManager must be non-null.
	 */
	public static FullMailMessage loadMessage(Context context, int lid, int accountId, AttachmentManager attachmentManager)
	{
		FullMailMessage msg = null;
		Cursor messageCursor = queryMessageByLid(context, lid, accountId);
		if((messageCursor != null) && (messageCursor.getCount() > 0))
		{
			msg = new FullMailMessage();
			messageCursor.moveToFirst();
			msg.setLocalId(messageCursor.getInt(messageCursor.getColumnIndex("lid")));
			msg.setAccountIndex(messageCursor.getInt(messageCursor.getColumnIndex("aid")));
			msg.setUniqueId(messageCursor.getInt(messageCursor.getColumnIndex("gid")));
			msg.setConversationId(messageCursor.getString(messageCursor.getColumnIndex("cid")));

			boolean isGoodMail = messageCursor.getInt(messageCursor.getColumnIndex("goodmail")) > 0;
			boolean hasEmbeddedImages = messageCursor.getInt(messageCursor.getColumnIndex("hasEmbededImages")) > 0;
			boolean showImage = messageCursor.getInt(messageCursor.getColumnIndex("show_images")) > 0;
			boolean enableLinks = messageCursor.getInt(messageCursor.getColumnIndex("enable_links")) > 0;

			msg.setGoodMail(isGoodMail);
			msg.setHasEmbeddedImages(hasEmbeddedImages);
			// The show_images column feeds setMarketing and enable_links feeds setPromotion. Keep
			// this mapping in step with whatever reads those flags.
			msg.setMarketing(showImage);
			msg.setPromotion(enableLinks);

			String senderName = messageCursor.getString(messageCursor.getColumnIndex("from_name"));
			String senderEmail = messageCursor.getString(messageCursor.getColumnIndex("from_email"));
			EmailAddress senderAddress = new EmailAddress(senderName, senderEmail);
			msg.setSender(senderAddress);

			String subject = messageCursor.getString(messageCursor.getColumnIndex("subject"));
			msg.setSubject(subject);

			String recipientName = messageCursor.getString(messageCursor.getColumnIndex("to_name"));
			String recipientEmail = messageCursor.getString(messageCursor.getColumnIndex("to_email"));
			EmailAddress recipientAddress = new EmailAddress(recipientName, recipientEmail);
			msg.setRecipient(recipientAddress);

			String fragment = messageCursor.getString(messageCursor.getColumnIndex("snippet"));
			// A NULL snippet becomes "", so callers always get a non-null fragment.
			if(fragment == null)
			{
				fragment = "";
			}
			msg.setFragment(fragment);
			msg.setReceivedTime(messageCursor.getLong(messageCursor.getColumnIndex("date")));
			msg.setHasAttachments(messageCursor.getInt(messageCursor.getColumnIndex("attachmentCount")));

			String folderName = messageCursor.getString(messageCursor.getColumnIndex("folder_name"));
			msg.setFolder(folderName);

			boolean flagged = messageCursor.getInt(messageCursor.getColumnIndex("flagged")) > 0;
			boolean seen = messageCursor.getInt(messageCursor.getColumnIndex("seen")) > 0 ? true : false;

			// The spam flag is not a stored column. It comes only from the folder name.
			boolean isSpam = MailFolder.isSpamName(folderName);
			msg.setFlagged(flagged);
			msg.setSeen(seen);
			msg.getFlags().spam = isSpam;

			attachmentManager.loadAttachments(msg);
		}

		if(messageCursor != null)
		{
			messageCursor.close();
		}
		return msg;
	}

	/**
	 * With a null or empty name the query returns every view of the account. Otherwise it returns
	 * only that name. Results come most-unread first.
	 */
	public static Cursor queryViewsByName(Context context, int accountId, String classificationName)
	{
		String selection = "aid=?" + (TextUtils.isEmpty(classificationName) ? "" : " AND name=?");
		// The argument count must match the placeholders. For example, an empty name gives one
		// argument for "aid=?", and a name gives two for "aid=? AND name=?".
		String[] selectionArgs = TextUtils.isEmpty(classificationName) ? new String[] { "" + accountId } : new String[] { "" + accountId, classificationName };
		ContentResolver resolver = context.getContentResolver();
		return resolver.query(ClassificationColumns.contentUri, ClassificationColumns.projection, selection, selectionArgs, "count_unread DESC");
	}

	/**
	 * Returns true only when the classification with this tid is named exactly
	 * "conversation_view". It returns false when no such row exists or the cursor is null.
	 */
	public static boolean isConversationView(Context context, int accountId, int tid)
	{
		String selection = "tid=? AND aid=?";
		String[] selectionArgs = { "" + tid, "" + accountId };
		ContentResolver resolver = context.getContentResolver();

		boolean isConversation = false;
		Cursor messageCursor = resolver.query(ClassificationColumns.contentUri, ClassificationColumns.projection, selection, selectionArgs, null);
		if(messageCursor != null)
		{
			if(messageCursor.moveToFirst())
			{
				String name = messageCursor.getString(messageCursor.getColumnIndex("name"));
				isConversation = name.equals("conversation_view");

			}
			messageCursor.close();
		}

		return isConversation;
	}

	/**
	 * Returns 0 when the account has no view by this name.
	 */
	public static int getViewTid(Context context, int accountId, String classificationName)
	{
		String selection = "name=? AND aid=?";
		String[] selectionArgs = { classificationName, "" + accountId };
		ContentResolver resolver = context.getContentResolver();

		int tid = 0;
		Cursor messageCursor = resolver.query(ClassificationColumns.contentUri, ClassificationColumns.projection, selection, selectionArgs, null);
		if(messageCursor != null)
		{
			if(messageCursor.moveToFirst())
			{
				tid = messageCursor.getInt(messageCursor.getColumnIndex("tid"));
			}
			messageCursor.close();
		}

		return tid;
	}

	/**
	 * Upserts the continuation row for the stack folder, this filter, this account and this search
	 * flag. findFilterTimestamp supplies the existing row's values, including _id, or null, which
	 * decides between insert and update.
	 */
	public static void saveContinuationContext(Context context, int accountId, int filter, String continuationContext, boolean isSearch)
	{
		ContentValues values = QueryHelper.findFilterTimestamp(context.getContentResolver(), "com.garrobex.mobile.mailcore.stack", accountId, filter, isSearch);
		boolean isNew;
		if(values == null)
		{
			values = new ContentValues();
			isNew = true;
		}
		else
		{
			isNew = false;
		}

		// A failed put is only logged. The insert or update below still runs with whatever values
		// were set.
		try
		{
			values.put("filter", filter);
			values.put("folder_internal_name", "com.garrobex.mobile.mailcore.stack");
			values.put("acccount_id", accountId);
			values.put("continuation_context", continuationContext);
			// Stored as 1 or 0. deleteStacks and getContinuationContext match on the same "1"/"0"
			// text.
			values.put("is_search", isSearch ? 1 : 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Utils.logException(e);
		}

		if(isNew)
		{
			context.getContentResolver().insert(LowWatermarkColumns.contentUri, values);
		}
		else
		{
			// The update targets the existing row by the _id that came back in values, so the same
			// row is rewritten rather than duplicated.
			context.getContentResolver().update(LowWatermarkColumns.contentUri, values, "_id=?", new String[] { "" + values.get("_id") });
		}
	}

	/**
	 * Marks the assets of a whole conversation (by cid) or of a single message (by lid) as
	 * undo-pending. It first collects the distinct gids, then updates the assets by gid within the
	 * account. clearUndoState later resets every pending mark.
	 */
	public static void markUndoPending(Context context, int accountId, String cid, int lid, boolean isconversation)
	{
		List<Integer> gids = new ArrayList<Integer>();
		Cursor c;
		if(isconversation)
		{
			String query = "select distinct gid from messages where aid=? and cid =?";
			Logger2.debug("DBQueryHelper", "query " + query);
			// The whole SELECT is passed as the selection, with aid and cid bound to the two
			// placeholders.
			c = context.getContentResolver().query(MessageColumns.contentUri, null, query, new String[] { "" + accountId, cid }, null);
			if(c != null)
			{
				if(c.moveToFirst())
				{
					do
					{
						gids.add(c.getInt(c.getColumnIndex("gid")));
					} while(c.moveToNext());
				}
				c.close();
			}
		}
		else
		{
			String query = "select distinct gid from messages where aid=? and lid=?";
			c = context.getContentResolver().query(MessageColumns.contentUri, null, query, new String[] { "" + accountId, "" + lid }, null);
			if(c != null)
			{
				if(c.moveToFirst())
				{
					do
					{
						gids.add(c.getInt(c.getColumnIndex("gid")));
					} while(c.moveToNext());
				}
				c.close();
			}
		}

		// The gids are inlined into the IN list as integers, while only the account is bound as an
		// argument.
		String gidList = com.garrobex.mobile.mailcore.cache.Utils.joinList(gids, ",");

		// mark undoState=pending for assets that are there for this message
		ContentValues values = new ContentValues();
		values.put("undo_state", 1);
		Logger2.debug("DBQueryHelper", "updating asset for " + gidList);
		context.getContentResolver().update(AssetColumns.contentUri, values, "gid IN (" + gidList + ") AND aid=?", new String[] { "" + accountId });
	}

	/**
	 * Removes the continuation rows of one user stack. The folder name is the prefix plus the id,
	 * so stackId "7" matches "__alto.user.stack__7".
	 */
	public static void deleteStack(Context context, String stackId)
	{
		String name = "__alto.user.stack__" + stackId;
		context.getContentResolver().delete(LowWatermarkColumns.contentUri, "folder_internal_name=? ", new String[] { name });
	}

	/**
	 * Removes every stack-to-gid link of this stack. The count is only logged.
	 */
	public static void deleteStackAssets(Context context, String stackId)
	{
		int deletedCount = context.getContentResolver().delete(StackGidColumns.contentUri, "stack_id=? ", new String[] { stackId });
		Logger2.debug("DBQueryHelper", "deleted assets for stack num : " + deletedCount);
	}

	/**
	 * Deletes the stack watermark rows for the given filter, for all accounts when accountId is not positive
	 */
	public static void deleteStacks(Context context, int accountId, int stackType, boolean isSearch)
	{
		// The flag is sent as the text "1" or "0", the same form saveContinuationContext stores,
		// so the row matches.
		if(accountId > 0)
		{
			context.getContentResolver().delete(LowWatermarkColumns.contentUri, "folder_internal_name=? AND filter=? AND acccount_id=? AND is_search=?", new String[] {
					"com.garrobex.mobile.mailcore.stack", "" + stackType, "" + accountId, (isSearch == true ? "1" : "0") });
		}
		else
		{
			context.getContentResolver().delete(LowWatermarkColumns.contentUri, "folder_internal_name=? AND filter=? AND is_search=?", new String[] {
					"com.garrobex.mobile.mailcore.stack", "" + stackType, (isSearch == true ? "1" : "0") });
		}
	}

	/**
	 * Resets every pending asset in every account, not only those from the last markUndoPending
	 * call.
	 */
	public static void clearUndoState(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("undo_state", 0);
		context.getContentResolver().update(AssetColumns.contentUri, values, "undo_state = 1", null);
	}

	/**
	 * Searches app contacts by substring on display name, screen name, last name and first name,
	 * and by prefix on the contact value. The row count is capped by the bound limit. It returns
	 * null when context or its resolver is missing.
	 */
	public static Cursor queryContactsSearch(final Context context, String searchString, int limit)
	{
		String where = "SELECT altocontactinfo._id, displayName, value, altocontacts.lastName, altocontacts.firstName FROM altocontacts INNER JOIN altocontactinfo ON altocontacts._id=contactID WHERE UPPER(displayName_nd) LIKE ? OR UPPER(value_nd) LIKE ? OR UPPER(screenName) LIKE ? OR UPPER(lastName) LIKE ? OR UPPER(firstName) LIKE ? LIMIT ?";

		// The argument order follows the placeholders. For example, searchString "ann" with limit
		// 20 gives "%ann%", "ann%", "%ann%", "%ann%", "%ann%", "20".
		String[] selectionArgs = { "%" + searchString + "%", searchString + "%", "%" + searchString + "%", "%" + searchString + "%", "%" + searchString + "%", "" + limit };

		if(context == null || context.getContentResolver() == null)
		{
			return null;
		}

		return context.getContentResolver().query(AltoContactColumns.rawQueryUri, AltoContactColumns.projection, where, selectionArgs, null);
	}

	/**
	 * Suggests previously used addresses: the email by prefix and the name by substring, newest
	 * first, capped by limit. The context must be non-null.
	 */
	public static Cursor queryContactSuggestions(Context context, String searchString, int limit)
	{
		String where = "SELECT addresses.date, to_name, to_email FROM addresses WHERE UPPER(email_nd) LIKE ? OR UPPER(to_name) LIKE ? ORDER BY date DESC LIMIT ?";

		String[] selectionArgs = { searchString + "%", "%" + searchString + "%", "" + limit };
		return context.getContentResolver().query(AddressColumns.rawQueryUri, AddressColumns.projection, where, selectionArgs, "to_email ASC");
	}

	/**
	 * Projection for the contacts lookup. findContactPhotoUri reads the NUMBER and
	 * PHOTO_THUMBNAIL_URI columns from it.
	 */
	static final String[] contactProjection = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, Phone.PHOTO_THUMBNAIL_URI };

	public static final String[] messageSummaryColumns = new String[] { "subject", "from_email", "from_name", "folder_name" };

	/**
	 * For every asset hash of the type, the query keeps only the newest row outside Deleted and
	 * Spam, then keeps those whose from_name equals email, newest first. An accountId of zero or
	 * less searches all accounts.
	 */
	public static Cursor queryLatestAssets(Context context, int accountId, int typeId, String email, int limit, boolean queryAll)
	{
		String normalizedEmail = email.replace("'", "''");
		// The inner query finds the MAX(date) for each hash, and the join brings back the full
		// asset row carrying that date, asset_id and aid.
		String sql = "SELECT assets2.* FROM assets assets2 INNER JOIN (SELECT MAX(date) as max_date, asset_id, aid FROM assets where aid=" + accountId + " AND asset_type=" + typeId + " and folder <>'Deleted' AND folder <> 'Spam' GROUP BY hash) assets1 ON assets1.max_date = assets2.date and assets1.asset_id = assets2.asset_id AND assets1.aid=assets2.aid AND assets2.from_name='" + normalizedEmail + "' order by assets2.date desc";

		if(accountId <= 0)
		{
			sql = "SELECT assets2.* FROM assets assets2 INNER JOIN (SELECT MAX(date) as max_date, asset_id, aid FROM assets where asset_type=" + typeId + " and folder <>'Deleted' AND folder <> 'Spam' GROUP BY hash) assets1 ON assets1.max_date = assets2.date and assets1.asset_id = assets2.asset_id AND assets1.aid=assets2.aid AND assets2.from_name='" + normalizedEmail + "' order by assets2.date desc";
		}

		// A limit is appended only when queryAll is false and limit is positive. For example,
		// limit 5 adds " limit 5", while limit 0 returns every row.
		if(!queryAll && limit > 0)
		{
			sql = sql + " limit " + limit;
		}

		ContentResolver resolver = context.getContentResolver();
		return resolver.query(AssetColumns.rawQueryUri, AssetColumns.projection, sql, null, null);
	}

	/**
	 * Keeps only the two lowest flag bits on every asset of the type, for one account or for all
	 * accounts when accountId is zero or less. For example, flags 13 (binary 1101) becomes 1.
	 */
	public static void flagAssets(Context context, int accountId, int type)
	{
		String sql = "update assets set flags=(flags & 3) where aid=" + accountId + " and asset_type=" + type;

		if(accountId <= 0)
		{
			sql = "update assets set flags=(flags & 3) where  asset_type=" + type;
		}

		ContentResolver resolver = context.getContentResolver();
		// The UPDATE runs through the raw-query URI. The returned cursor carries no data and is
		// closed at once.
		Cursor c = resolver.query(AssetColumns.rawQueryUri, AssetColumns.projection, sql, null, null);
		if(c != null)
		{
			c.close();
		}
	}

	/**
	 * Column list used by getMessagesForAsset and hasMultipleMessagesForThread. Unqualified names
	 * such as popped and ccList resolve because only the messages table is in those queries.
	 */
	public static String messageColumns = "messages._id,messages.lid,messages.cid,messages.gid,messages.convCount,messages.date,messages.seen,messages.flagged,messages.draft,messages.aid,messages.answered,messages.deleted,messages.forwarded,messages.official,messages.certified,messages.attachmentCount,messages.folder_name,messages.from_me,messages.toList,messages.is_pending,messages.conv_processed,messages.assetname,messages.goodmail,messages.show_images,messages.enable_links,messages.hasEmbededImages,popped,snoozed,snoozeDate,popDate,ccList,messages.card_type";

	/**
	 * Same columns as messageColumns, except convCount is computed as the number of distinct gids
	 * in each group instead of being read from the row.
	 */
	public static String groupedMessageColumns = "messages._id,messages.lid,messages.cid,messages.gid, count(distinct gid) as convCount ,messages.date,messages.seen,messages.flagged,messages.draft,messages.aid,messages.answered,messages.deleted,messages.forwarded,messages.official,messages.certified,messages.attachmentCount,messages.folder_name,messages.from_me,messages.toList,messages.is_pending,messages.conv_processed,messages.assetname,messages.goodmail,messages.show_images,messages.enable_links,messages.hasEmbededImages,popped,snoozed,snoozeDate,popDate,ccList,messages.card_type";

	/**
	 * Returns the messages outside Deleted and Spam that carry the asset with the given hash, grouped by conversation or by message
	 */
	public static List<AssetMessageInfo> getMessagesForAsset(Context context, String assetHash, int accountId, int assetType, boolean isConversationView)
	{
		String sql = "";

		// Grouping by cid gives one row per conversation. Grouping by gid gives one row per
		// message.
		if(isConversationView)
		{
			sql = "select " + messageColumns + " FROM messages   where folder_name not in ('Deleted','Spam') and messages.aid=? and messages.lid in (select lid from assets where hash=?  and asset_type =? and aid=?) group by cid";
		}
		else
		{
			sql = "select " + messageColumns + " FROM messages  where folder_name not in ('Deleted','Spam') and messages.aid=? and messages.lid in (select lid from assets where hash=?  and asset_type =? and aid=?) group by gid";
		}

		Logger2.debug("DB", sql);
		// Arguments in placeholder order: the account for messages, the hash, the asset type, and
		// the account again for the assets subquery.
		String[] args = new String[] { "" + accountId, String.valueOf(assetHash), "" + assetType, "" + accountId };
		Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, sql, args, null);
		List<AssetMessageInfo> list = new ArrayList<AssetMessageInfo>();

		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					// AssetMessageInfo reads the current row, so it must be built before the
					// cursor moves.
					AssetMessageInfo assetMessageInfo = new AssetMessageInfo(context, c);
					list.add(assetMessageInfo);

				} while(c.moveToNext());

			}
			c.close();
		}

		return list;
	}

	/**
	 * Returns six strings: date_of_interest, expiry, asset_id, thread_id and hash from the first
	 * card row, then a JSON object whose "extractedData" array merges the card_info elements of
	 * every card row of the message. Returns null when the message has no card.
	 */
	public static ArrayList<String> getCardSummary(Context context, int accountId, int lid)
	{
		ArrayList<String> card = null;
		String cardInfoQuery = "SELECT date_of_interest, date_of_interest_expiry_time, asset_id, thread_id, hash, card_info FROM cards WHERE aid = " + accountId + " AND gid in ( SELECT DISTINCT gid FROM messages WHERE aid = " + accountId + " AND lid = " + lid + " )";

		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, null, cardInfoQuery, null, null);
		JSONArray extractedData = new JSONArray();

		if((cursor != null) && cursor.moveToFirst())
		{
			// The first five entries come from the first row only. Later rows contribute only to
			// the merged JSON.
			card = new ArrayList<String>(6);
			card.add("" + cursor.getLong(cursor.getColumnIndex("date_of_interest")));
			card.add("" + cursor.getLong(cursor.getColumnIndex("date_of_interest_expiry_time")));
			card.add(cursor.getString(cursor.getColumnIndex("asset_id")));
			card.add(cursor.getString(cursor.getColumnIndex("thread_id")));
			card.add(cursor.getString(cursor.getColumnIndex("hash")));

			// Raw card info is kept as a fallback when the merged JSON can't be built
			StringBuilder jsonCardArrays = new StringBuilder();
			do
			{
				String cardInfo = cursor.getString(cursor.getColumnIndex("card_info"));
				// Every raw card_info is kept, concatenated with no separator, including rows
				// whose JSON fails to parse.
				jsonCardArrays.append(cardInfo);
				try
				{
					JSONArray jsonCardInfo = new JSONArray(cardInfo);
					for(int index = 0; index < jsonCardInfo.length(); index++)
					{
						extractedData.put(jsonCardInfo.get(index));
					}
				}
				catch(JSONException e)
				{
					Logger2.error("DBQueryHelper", " Invalid json array for card " + accountId + " , " + lid + ", e:" + e.toString());
				}
			} while(cursor.moveToNext());

			try
			{
				// For example, rows holding [a] and [b,c] give {"extractedData":[a,b,c]}.
				JSONObject cardInfo = new JSONObject();
				cardInfo.put("extractedData", extractedData);
				card.add(cardInfo.toString());
			}
			catch(JSONException exception)
			{
				Logger2.error("DBQueryHelper", "JSON parse of extracted data failed.");
				card.add(jsonCardArrays.toString());
			}
		}

		if(cursor != null)
		{
			cursor.close();
		}

		return card;
	}

	/**
	 * Returns the lids from the input list whose messages sit in a folder-message row whose lid is
	 * the tid of a view matching classificationName. The name is used as a LIKE pattern, so % and
	 * _ act as wildcards. An empty input list returns an empty result without a query.
	 */
	public static ArrayList<Integer> findLidsByClassification(final Context context, final String classificationName, final int accountId, final ArrayList<String> lids)
	{
		ArrayList<Integer> classifiedLid = new ArrayList<Integer>();

		if(!lids.isEmpty())
		{
			int size = lids.size();

			Uri uri = MessageColumns.contentUri;
			String[] projection = new String[] { "lid" };
			// One placeholder per lid. For example, three lids give "?,?,?". prependArg puts the
			// name first to match the "name LIKE ?" that precedes the IN list.
			String[] placeholders = new String[size];
			Arrays.fill(placeholders, "?");
			String selection = "SELECT messages.lid From classifications INNER JOIN FolderMessages ON FolderMessages.lid = classifications.tid AND FolderMessages.aid = classifications.aid AND classifications.aid = " + accountId + " AND classifications.name LIKE ? INNER JOIN messages ON messages._id = FolderMessages.mid AND messages.aid = FolderMessages.aid AND messages.lid IN (" + TextUtils.join(",", placeholders) + ")";

			Cursor c = context.getContentResolver().query(uri, projection, selection, prependArg(String.valueOf(classificationName), lids), null);
			if(c != null)
			{
				if(c.moveToFirst())
				{
					do
					{
						classifiedLid.add(c.getInt(c.getColumnIndex("lid")));
					} while(c.moveToNext());
				}
				c.close();
			}
		}

		return classifiedLid;
	}

	/**
	 * Same join as findLidsByClassification, but returns account, lid, conversation id and sender
	 * for each match. This method has no empty-list check before building the IN list.
	 */
	public static List<SelectedMessage> loadMessagesByClassification(final Context context, final String classificationName, final int accountId, final ArrayList<String> lids)
	{
		ArrayList<SelectedMessage> messageList = new ArrayList<SelectedMessage>();
		String[] placeholders = new String[lids.size()];
		Arrays.fill(placeholders, "?");
		String selection = "SELECT messages.lid, messages.aid, messages.from_email, messages.cid From classifications INNER JOIN FolderMessages ON FolderMessages.lid = classifications.tid AND FolderMessages.aid = classifications.aid AND classifications.aid = " + accountId + " AND classifications.name LIKE ? INNER JOIN messages ON messages._id = FolderMessages.mid AND messages.aid = FolderMessages.aid AND messages.lid IN (" + TextUtils.join(",", placeholders) + ")";
		Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, selection, prependArg(String.valueOf(classificationName), lids), null);

		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					int lid = c.getInt(c.getColumnIndex("lid"));
					int aid = c.getInt(c.getColumnIndex("aid"));
					String fromEmail = c.getString(c.getColumnIndex("from_email"));
					String cid = c.getString(c.getColumnIndex("cid"));
					SelectedMessage message = new SelectedMessage(aid, lid, cid, fromEmail);
					messageList.add(message);
				} while(c.moveToNext());
			}
			c.close();
		}

		return messageList;
	}

	/**
	 * Returns first followed by rest in order. For example, "inbox" and ["4","9"] give
	 * ["inbox","4","9"].
	 */
	private static String[] prependArg(String first, List<String> rest)
	{
		String[] args = new String[rest.size() + 1];
		args[0] = first;
		for(int i = 0; i < rest.size(); i++)
		{
			args[i + 1] = rest.get(i);
		}
		return args;
	}

	/**
	 * Sets calendar_event_state on the cards matching the account, gid and card type. Failures are
	 * printed and swallowed.
	 */
	public static void updateCalendarEventState(Context context, int calendarEventState, int accountId, int gid, int cardType)
	{
		ContentValues cardValue = new ContentValues();
		try
		{
			cardValue.put("calendar_event_state", calendarEventState);
			context.getContentResolver().update(CardColumns.contentUri, cardValue, "aid=? AND gid=? AND card_type=?", new String[] { "" + accountId, "" + gid, "" + cardType });
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Blanks the filename on attachment rows, in batches of at most 30 names per update so each IN
	 * list stays short. For example, 65 names are sent as 30, 30 and 5.
	 */
	public static void clearAttachmentFilenames(Context context, ArrayList<String> filenames)
	{
		ArrayList<String> temp = new ArrayList<String>();
		for(String filename : filenames)
		{
			// When the batch already holds 30 names it is flushed, and the current name starts the
			// next batch, so no name is dropped.
			if(temp.size() < 30)
			{
				temp.add(filename);
			}
			else
			{
				clearFilenameBatch(context, temp);
				temp.clear();
				temp.add(filename);
			}
		}
		// The last partial batch is sent here. An empty input list sends nothing.
		if(!temp.isEmpty())
		{
			clearFilenameBatch(context, temp);
		}
	}

	/**
	 * Sets filename to "" on every attachment row whose filename is in the batch. The caller
	 * always passes a non-empty list, so the IN list is never empty. Provider errors are logged,
	 * not thrown.
	 */
	private static void clearFilenameBatch(Context context, ArrayList<String> filenames)
	{
		String selection = "filename IN ";
		ContentValues contentValues = new ContentValues();
		contentValues.put("filename", "");

		String[] selectionArgs = filenames.toArray(new String[filenames.size()]);

		// build the where clause
		String[] replaceWhere = new String[filenames.size()];
		Arrays.fill(replaceWhere, "?");

		selection += "(" + TextUtils.join(",", replaceWhere) + ")";
		try
		{
			context.getContentResolver().update(AttachmentColumns.contentUri, contentValues, selection, selectionArgs);
		}
		catch(Exception e)
		{
			Utils.logException(new Exception("Exception while attachment clean up " + e.toString()));
		}
	}

	/**
	 * Returns the message's card_type, 0 when the message is absent, and -1 when context is null.
	 */
	public static int getCardType(Context context, int lid, int accountId)
	{
		int cardType = 0;
		if(context != null)
		{
			String[] requestColumns = new String[] { "card_type" };
			String selection = "lid=?  AND aid=?";
			String[] selectionArgs = new String[] { "" + lid, "" + accountId };

			Cursor messageCursor = context.getContentResolver().query(MessageColumns.updateUri, requestColumns, selection, selectionArgs, null);
			if((messageCursor != null) && (messageCursor.getCount() > 0))
			{
				messageCursor.moveToFirst();
				cardType = messageCursor.getInt(messageCursor.getColumnIndex("card_type"));
			}
			if(messageCursor != null)
			{
				messageCursor.close();
			}
		}
		else
		{
			cardType = -1;
		}

		return cardType;
	}

	/**
	 * Returns the thread_id of the first card for the gid, or "" when there is none. The values
	 * are inlined as integers.
	 */
	public static String getThreadId(Context context, int gid, int accountId)
	{
		String threadId = "";
		String query = "SELECT thread_id FROM cards WHERE aid = " + accountId + " AND gid=" + gid + " ";

		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);

		if(cursor != null)
		{
			if((cursor.getCount() > 0) && cursor.moveToFirst())
			{
				threadId = cursor.getString(0);
			}
			cursor.close();
		}

		return threadId;
	}

	/**
	 * Selects message and card columns for one account and gid, limited to valid cards of the
	 * dashboard card types. Because the WHERE tests cards columns, a message with no such card
	 * yields no row even though the join is LEFT. The type list is fixed once, when the class
	 * loads.
	 */
	public static String cardMessageQuery = "SELECT  messages._id, messages.aid, messages.cid, messages.gid, messages.lid, messages.date, messages.card_type, messages.folder_name, messages.subject, messages.convCount, messages.seen, messages.flagged, messages.draft, messages.answered, messages.forwarded, messages.is_pending, messages.official, messages.certified, messages.from_me, cards.card_info as card_info, cards.thread_id FROM messages LEFT JOIN cards ON messages.aid = cards.aid AND messages.gid = cards.gid AND cards.valid = 1  WHERE cards.card_type in ("
			+ TextUtils.join(",", DashboardAdapter.cardTypes) + ")  AND cards.aid= ? AND cards.gid= ?";

	/**
	 * Builds a MessageRecord from the first joined row and returns its card model. Returns null
	 * when the gid has no matching valid card.
	 */
	public static Object loadCardData(Context context, int accountId, int gid)
	{
		Object model = null;
		String[] selectionArgs = new String[] { "" + accountId, "" + gid };
		Cursor c = context.getContentResolver().query(CardColumns.rawQueryUri, null, cardMessageQuery, selectionArgs, null);

		if(c != null)
		{
			if(c.getCount() > 0)
			{
				if(c.moveToFirst())
				{
					MessageRecord message = new MessageRecord(context, c, true);
					model = message.getCardModel();
				}
			}
			c.close();
		}

		return model;
	}

	/**
	 * Deletes expired image-map rows first, so only unexpired rows are loaded into textCache,
	 * keyed by image_id. Argument and SQLite errors are logged, and the finally block closes the
	 * cursor on every path.
	 */
	public static void fillImageUrlCache(Context context, TextCache textCache)
	{
		Cursor c = null;
		try
		{
			// Compared in milliseconds against the current time. A row whose image_expiry is below
			// now is deleted.
			String where = "image_expiry<" + System.currentTimeMillis();
			context.getContentResolver().delete(ImageMapColumns.contentUri, where, null);

			c = context.getContentResolver().query(ImageMapColumns.contentUri, null, null, null, null);
			if(c != null)
			{
				if((c.getCount() > 0))
				{
					// moveToNext from the position before the first row visits every row, starting
					// with the first.
					while(c.moveToNext())
					{
						textCache.store(c.getString(c.getColumnIndex("image_id")), c.getString(c.getColumnIndex("image_url")));
					}
				}
			}
		}
		catch(IllegalArgumentException e)
		{
			Utils.logException(new Exception("fillImageURLCache::IllegalArgumentException::" + e));
		}
		catch(SQLiteException e)
		{
			Utils.logException(new Exception("fillImageURLCache::SQLiteException::" + e));
		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Reads the saved continuation for the stack folder with filter "3". It returns null when no
	 * row exists and "" when the row holds no context, so callers can tell "never saved" from
	 * "saved empty".
	 */
	public static String getContinuationContext(Context context, int accountId, int isSearch)
	{
		String continuationContext = null;

		Cursor cursor = context.getContentResolver().query(LowWatermarkColumns.contentUri, LowWatermarkColumns.projection, "folder_internal_name=? AND filter=? AND acccount_id=? AND is_search=?", new String[] { "com.garrobex.mobile.mailcore.stack", "3", "" + accountId, "" + isSearch },
				null);

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				continuationContext = cursor.getString(cursor.getColumnIndex("continuation_context"));
				if(TextUtils.isEmpty(continuationContext))
				{
					continuationContext = "";
				}
			}
			cursor.close();
		}

		return continuationContext;
	}

	/**
	 * Returns the lid of the newest message in the conversation that is in the given folder or in
	 * Sent. If none qualifies, the loop stops on the last, oldest row and returns that lid. If the
	 * conversation has no rows, it returns the given lid.
	 */
	public static int findLidForFolder(Context context, int accountId, int lid, String cid, String folder)
	{
		String[] args = new String[] { "" + accountId, cid };
		String[] columns = new String[] { "lid", "folder_name" };
		String sort = "date desc";

		// Select by date
		Cursor cursor = context.getContentResolver().query(MessageColumns.updateUri, columns, " AID=? AND CID=?", args, sort);

		int newLid;

		// Walks the conversation newest first until a message in the folder or in Sent is found
		if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			String candidateFolder;
			do
			{
				newLid = cursor.getInt(cursor.getColumnIndex("lid"));
				candidateFolder = cursor.getString(cursor.getColumnIndex("folder_name"));
			} while(!candidateFolder.equals(folder) && !candidateFolder.equals("Sent") && cursor.moveToNext());
		}
		else
		{
			newLid = -1;
		}

		if(cursor != null)
		{
			cursor.close();
		}

		// For example, no rows set newLid to -1, so the lid argument is returned unchanged.
		return newLid >= 0 ? newLid : lid;
	}

	/**
	 * Returns the newest message of the conversation that is linked in FolderMessages with lid 0
	 * and a fid outside the listed folders. Returns null when no such message exists.
	 */
	public static SelectedMessage getLatestMessageForCid(Context context, String cid, int accountId)
	{
		SelectedMessage msg = null;

		// The account is bound twice: once for FolderMessages and once for messages.
		String[] args = new String[] { "" + accountId, "" + cid, "" + accountId };
		String sort = "messages.date DESC";

		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, MessageColumns.lidGidFolderProjection, "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages inner join FolderMessages on messages._id = FolderMessages.mid  where  (FolderMessages.fid not in ('Deleted','Spam','Sent','Draft','AllMail')  and FolderMessages.aid=? and FolderMessages.lid=0) and messages.cid=? and messages.aid =? ORDER BY messages.date DESC", args, sort);

		if(cursor != null)
		{

			if((cursor.getCount() > 0) && (cursor.moveToFirst()))
			{
				int messageLid = cursor.getInt(cursor.getColumnIndex("lid"));
				int messageGid = cursor.getInt(cursor.getColumnIndex("gid"));
				int seen = cursor.getInt(cursor.getColumnIndex("seen"));
				String folder = cursor.getString(cursor.getColumnIndex("folder_name"));
				// A seen value of 1 becomes true. Any other value becomes false.
				msg = new SelectedMessage(messageLid, accountId, messageGid, folder, seen == 1, cid, false, false);
			}
		}

		if(cursor != null)
		{
			cursor.close();
		}

		return msg;
	}

	/**
	 * Lists a conversation's messages under the first filter that applies, in this order: folder
	 * name, view name, unread, starred, snoozed, or none. Results come newest first.
	 */
	public static List<SelectedMessage> queryMessagesForContact(Context context, int accountId, String cid, String list, String view, boolean unread, boolean starred, boolean snoozed)
	{
		List<SelectedMessage> msgList = new ArrayList<SelectedMessage>();
		String query = "";
		String[] args = new String[] { "" + cid, "" + accountId };

		Logger2.debug("DBQueryHelper", " folder " + list);

		if(!TextUtils.isEmpty(list))
		{

			query = "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages where  messages.cid=? and messages.aid =? and messages.folder_name=?";
			String newFolder = list.replaceAll("\'", "\'");
			args = new String[] { "" + cid, "" + accountId, newFolder };
		}
		else if(!TextUtils.isEmpty(view))
		{
			query = "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages inner join FolderMessages on folderMessages.mid=messages._id where foldermessages.lid in  (select tid from classifications where name=? and aid=?) and messages.cid=? and messages.aid=?";
			// The view branch has its own argument order: view name, account, cid, account.
			args = new String[] { view, "" + accountId, "" + cid, "" + accountId };
		}
		else if(unread)
		{
			// The unread, starred, snoozed and unfiltered branches keep the default arguments cid
			// and account.
			query = "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages where seen=0 and messages.cid=? and messages.aid =? ";

		}
		else if(starred)
		{
			query = "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages where flagged=1 and messages.cid=? and messages.aid =? ";

		}
		else if(snoozed)
		{
			query = "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages where snoozed=1 and messages.cid=? and messages.aid =? ";

		}
		else
		{
			query = "select messages.lid, messages.gid, messages.folder_name, messages.seen from messages where   messages.cid=? and messages.aid =? ";

		}

		Logger2.debug("DBQueryHelper", query);
		String sort = "messages.date DESC";

		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, MessageColumns.lidGidFolderProjection, query, args, sort);

		if(cursor != null)
		{
			if((cursor.getCount() > 0) && cursor.moveToFirst())
			{
				do
				{
					int lid = cursor.getInt(cursor.getColumnIndex("lid"));
					int gid = cursor.getInt(cursor.getColumnIndex("gid"));
					int seen = cursor.getInt(cursor.getColumnIndex("seen"));
					boolean isSeen = false;
					if(seen == 1)
					{
						isSeen = true;
					}
					// Each result takes its folder from the list argument, not from the row, so it
					// is null or empty for the view and flag branches.
					String folder = list;
					msgList.add(new SelectedMessage(lid, accountId, gid, folder, isSeen, cid, false, false));
				} while(cursor.moveToNext());
			}
		}

		if(cursor != null)
		{
			cursor.close();
		}

		return msgList;
	}

	/**
	 * Parses the card_info and card_type of the first card for the message's gid. It returns null
	 * when there is no card or the JSON is not an array. The finally block closes the cursor even
	 * after the early return.
	 */
	public static CardData getCardInfo(Context context, int aid, int lid)
	{
		Cursor cursor = null;

		String query = "SELECT card_info, card_type FROM cards WHERE aid = " + aid + " AND gid in ( SELECT DISTINCT gid FROM messages WHERE aid = " + aid + " AND lid = " + lid + " )";

		try
		{
			cursor = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);

			if((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst()))
			{
				try
				{
					JSONArray cardInfo = new JSONArray(cursor.getString(0));
					int cardType = cursor.getInt(1);

					return new CardData(cardInfo, cardType);

				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
			}

		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Merges the JSON objects from the card_info of every card in the thread into one array. It
	 * returns an empty array when there are none.
	 */
	public static JSONArray getCardInfoByThread(Context context, int aid, String threadId)
	{
		Cursor cursor = null;
		JSONArray cardInfoArray = new JSONArray();

		String query = "SELECT card_info FROM cards WHERE aid = " + aid + " AND thread_id=?";

		try
		{
			cursor = context.getContentResolver().query(MessageColumns.contentUri, null, query, new String[] { String.valueOf(threadId) }, null);

			if((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst()))
			{
				do
				{
					try
					{
						JSONArray cardInfo = new JSONArray(cursor.getString(0));
						for(int index = 0; index < cardInfo.length(); index++)
						{
							// A non-object element throws, which skips the rest of that row.
							// Elements already added stay in the result.
							JSONObject cardObject = cardInfo.getJSONObject(index);

							if(cardObject != null)
							{
								cardInfoArray.put(cardObject);
							}
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				} while(cursor.moveToNext());
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return cardInfoArray;
	}

	/**
	 * Returns a MessageRecord built from the first gid and cid found for the lid, or null when the
	 * message is absent.
	 */
	public static MessageRecord getMessageSummary(Context context, int aid, int lid)
	{
		Cursor cursor = null;

		String query = "SELECT DISTINCT gid, cid FROM messages WHERE aid = " + aid + " AND lid = " + lid;

		try
		{
			cursor = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);

			if((cursor != null) && (cursor.getCount() > 0) && (cursor.moveToFirst()))
			{
				int gid = cursor.getInt(0);
				String cid = cursor.getString(1);
				return new MessageRecord(aid, gid, cid, lid);

			}

		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}

		return null;
	}

	/**
	 * Returns true when at least one row in the account had this lid.
	 */
	public static boolean deleteMessage(Context context, int accountId, int lid)
	{
		int deletedCount = context.getContentResolver().delete(MessageColumns.contentUri, "aid=? AND lid=?", new String[] { "" + accountId, "" + lid });

		if(deletedCount > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns the stored alist_stats text, or "" when the message is absent.
	 */
	public static String getAlistStats(Context context, int accountId, int lid)
	{
		String[] requestColumns = new String[] { "alist_stats" };
		String selection = "aid=? AND lid=?";
		String[] selectionArgs = new String[] { "" + accountId, "" + lid };

		Cursor messageCursor = context.getContentResolver().query(MessageColumns.updateUri, requestColumns, selection, selectionArgs, null);
		String alistStats = "";
		if((messageCursor != null) && (messageCursor.getCount() > 0) && messageCursor.moveToFirst())
		{
			alistStats = messageCursor.getString(0);
		}

		if(messageCursor != null)
		{
			messageCursor.close();
		}

		return alistStats;
	}

	/**
	 * Collects the tids of the account's views whose name ends in "view", except
	 * conversation_view, and joins them with commas. In LIKE, '_' matches any one character, so
	 * '%_view' also matches a name such as "preview".
	 */
	public static String getConversationTids(Context context, int accountId)
	{
		List<Integer> tids = new ArrayList<Integer>();

		Cursor c = context.getContentResolver().query(ClassificationColumns.contentUri, ClassificationColumns.projection, "aid=? AND name like '%_view' and name <> ?",
				new String[] { "" + accountId, "conversation_view" }, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					tids.add(c.getInt(c.getColumnIndex("tid")));
				} while(c.moveToNext());
			}
			c.close();
		}

		return com.garrobex.mobile.mailcore.cache.Utils.joinList(tids, ",");
	}

	/**
	 * Inserts the type-1 flag row only if none exists. The check and the insert are two separate
	 * provider calls.
	 */
	public static void insertDataFlag(Context context, int accountId, int gid)
	{
		if(isDataFlagAbsent(context, accountId, gid))
		{
			ContentValues values = new ContentValues();
			values.put("aid", accountId);
			values.put("gid", gid);
			values.put("data_type", 1);
			values.put("data", "1");

			context.getContentResolver().insert(CacheTableColumns.contentUri, values);
		}
	}

	/**
	 * Returns true when the cursor is null or has no rows for the account, gid and data type 1.
	 */
	public static boolean isDataFlagAbsent(Context context, int accountId, int gid)
	{
		String selection = "aid=? AND gid =? AND data_type=?";
		String[] selectionArgs = new String[] { "" + accountId, "" + gid, "1" };
		Cursor cursor = context.getContentResolver().query(CacheTableColumns.contentUri, new String[] { "data" }, selection, selectionArgs, null);

		boolean isAbsent = true;
		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				isAbsent = false;
			}

			cursor.close();
		}
		return isAbsent;
	}

	/**
	 * Returns one more than the largest stack _id, as a string. For example, a max of 41 gives
	 * "42". On an empty table MAX yields NULL, which reads as 0, giving "1".
	 */
	public static String getNextStackId(Context context)
	{
		Cursor c = null;
		String nextId = null;
		try
		{
			String query = "SELECT MAX(_id) from stacks";
			c = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);

			if(c != null)
			{
				if(c.moveToFirst())
				{
					Integer maxId = c.getInt(0);
					nextId = (new Integer(maxId + 1)).toString();
				}
			}

		}
		finally
		{
			if(c != null)
			{
				c.close();
			}
		}

		// With no row the id stays null, and "1" is used.
		if(TextUtils.isEmpty(nextId))
		{
			nextId = "1";
		}
		return nextId;
	}

	/**
	 * Returns every message whose gid has a card in any thread that contains a card for the given
	 * gid in this account. Only the innermost lookup filters by account.
	 */
	public static List<SelectedMessage> getThreadMessages(Context context, int accountId, int gid)
	{
		ArrayList<SelectedMessage> assets = new ArrayList<SelectedMessage>();
		String query = "select lid,gid,cid,folder_name, aid from messages where gid in (select  gid from cards where gid in (select gid from cards where thread_id in (select thread_id from cards where gid=" + gid + " and aid=" + accountId + ")))";

		Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					int lid = c.getInt(c.getColumnIndex("lid"));
					int aid = c.getInt(c.getColumnIndex("aid"));
					String fid = c.getString(c.getColumnIndex("folder_name"));
					String cid = c.getString(c.getColumnIndex("cid"));

					SelectedMessage asset = new SelectedMessage(lid, aid, fid, true, cid, false, false);
					assets.add(asset);
				} while(c.moveToNext());
			}
			c.close();
		}

		return assets;
	}

	/**
	 * Returns true when more than one message gid outside Deleted and Spam has a card in the
	 * thread. An empty thread id gives false without a query.
	 */
	public static boolean hasMultipleMessagesForThread(Context context, String threadId)
	{
		boolean hasMultiple = false;
		if(!TextUtils.isEmpty(threadId))
		{
			String query = "select " + messageColumns + " FROM messages  where folder_name not in ('Deleted','Spam') and messages.gid in (select gid from cards where thread_id=?) group by gid";

			Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, query, new String[] { threadId }, null);
			if(c != null)
			{
				hasMultiple = (c.getCount() > 1);
				c.close();
			}
		}

		return hasMultiple;
	}

	/**
	 * Groups the hidden cards whose type is not 13 by account, each as a MailAttachment of asset
	 * type 3. getHiddenCardAssetIds covers the hidden cards of type 13.
	 */
	public static HashMap<Integer, ArrayList<MailAttachment>> getHiddenAssetsByAccount(Context context)
	{
		HashMap<Integer, ArrayList<MailAttachment>> assetsByAccountId = new HashMap<Integer, ArrayList<MailAttachment>>();
		Cursor cursor = context.getContentResolver().query(CardColumns.contentUri, null, "hide=1 AND card_type!=13", null, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
					String hash = cursor.getString(cursor.getColumnIndex("hash"));
					int accountId = cursor.getInt(cursor.getColumnIndex("aid"));

					MailAttachment attachment = new MailAttachment();
					attachment.setAccountId(accountId);
					attachment.setAssetId(assetId);
					attachment.setHash(hash);
					attachment.setAssetType(3);

					// Each account's list is created on its first card. Putting the same list back
					// on later cards leaves the map unchanged.
					ArrayList<MailAttachment> attachments = assetsByAccountId.get(accountId);
					if(attachments == null)
					{
						attachments = new ArrayList<MailAttachment>();
					}

					attachments.add(attachment);
					assetsByAccountId.put(accountId, attachments);

				} while(cursor.moveToNext());
			}
			cursor.close();
		}

		return assetsByAccountId;
	}

	/**
	 * Works in two steps: it collects the thread ids of the message's cards, then turns every card
	 * in those threads into a type-3 attachment. Each attachment is tagged with the accountId
	 * argument, not the card row's aid.
	 */
	public static ArrayList<MailAttachment> getThreadAssets(Context context, int accountId, int lid)
	{
		ArrayList<MailAttachment> assets = new ArrayList<MailAttachment>();

		List<String> threads = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(CardColumns.contentUri, null, "gid in (select gid from messages where aid=? and lid=?)", new String[] { "" + accountId, "" + lid }, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					threads.add(c.getString(c.getColumnIndex("thread_id")));
				} while(c.moveToNext());
			}
			c.close();
		}

		if(threads.size() > 0)
		{
			StringBuffer threadStr = new StringBuffer();

			// One placeholder per thread id. For example, two ids give "thread_id in (?,?)".
			for(int i = 0; i < threads.size(); i++)
			{
				if(i > 0)
				{
					threadStr.append(",");
				}
				threadStr.append("?");
			}

			Logger2.debug("DBQueryHelper", "threads " + TextUtils.join(",", threads));
			String selection = "thread_id in (" + threadStr.toString() + ")";
			Logger2.debug("DBQueryHelper", "selection " + selection);

			Cursor threadCursor = context.getContentResolver().query(CardColumns.contentUri, null, selection, threads.toArray(new String[threads.size()]), null);

			if(threadCursor != null)
			{
				if(threadCursor.moveToFirst())
				{
					do
					{
						String assetId = threadCursor.getString(threadCursor.getColumnIndex("asset_id"));
						String hash = threadCursor.getString(threadCursor.getColumnIndex("hash"));

						MailAttachment attachment = new MailAttachment();
						attachment.setAccountId(accountId);
						attachment.setAssetId(assetId);
						attachment.setHash(hash);
						attachment.setAssetType(3);
						assets.add(attachment);
					} while(threadCursor.moveToNext());
				}
				threadCursor.close();
			}
		}

		return assets;
	}

	/**
	 * Returns the lids of all message rows that share a gid with the given message, including that
	 * message itself. The outer query does not filter by account.
	 */
	public static List<Integer> getRelatedLids(Context context, int accountId, int lid)
	{
		List<Integer> relatedLids = new ArrayList<Integer>();
		Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, "select lid from messages where gid in (select gid from messages where aid=? and lid=?)",
				new String[] { "" + accountId, "" + lid }, null);

		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					relatedLids.add(c.getInt(c.getColumnIndex("lid")));
				} while(c.moveToNext());
			}
			c.close();
		}

		return relatedLids;
	}

	/**
	 * Blanks the stored query of the stack. Errors are printed and swallowed.
	 */
	public static void clearStackQuery(Context context, String stackId)
	{
		ContentValues values = new ContentValues();

		try
		{
			values.put("query", "");
			context.getContentResolver().update(StackColumns.contentUri, values, "stack_id=?", new String[] { stackId });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the cover of the stack. Errors are printed and swallowed.
	 */
	public static void setStackCover(Context context, String stackId, String cover)
	{
		ContentValues values = new ContentValues();

		try
		{
			values.put("cover", cover);
			context.getContentResolver().update(StackColumns.contentUri, values, "stack_id=?", new String[] { stackId });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the stored cover is empty and the new one is not, or when both are
	 * non-empty and differ. An empty new cover always gives false. For example, stored "a" and new
	 * "b" give true, and stored "a" and new "" give false.
	 */
	public static boolean isCoverChanged(Context context, String stackId, String cover)
	{
		Cursor c = null;
		String value = null;
		String query = "select cover from stacks where stack_id=?";
		c = context.getContentResolver().query(MessageColumns.contentUri, null, query, new String[] { String.valueOf(stackId) }, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				value = c.getString(0);
			}
			c.close();
		}
		return ((TextUtils.isEmpty(value) && !TextUtils.isEmpty(cover)) || (!TextUtils.isEmpty(value)) && !TextUtils.isEmpty(cover) && (!value.equals(cover)));

	}

	/**
	 * Same write as setStackCover: it sets the cover for the stack_id, and errors are printed and
	 * swallowed.
	 */
	public static void updateStackCover(Context context, String stackId, String cover)
	{
		ContentValues values = new ContentValues();

		try
		{
			values.put("cover", cover);
			context.getContentResolver().update(StackColumns.contentUri, values, "stack_id=?", new String[] { stackId });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the asset ids of hidden cards of type 13, in cursor order.
	 */
	public static List<String> getHiddenCardAssetIds(Context context)
	{
		List<String> assetIds = new ArrayList<String>();
		final Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, null, "select asset_id from cards where hide=1 and card_type=13", null, null);

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				do
				{
					assetIds.add(cursor.getString(0));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}

		return assetIds;
	}

	/**
	 * Lists snoozed messages newest first, for one account or for every account when accountId is
	 * zero or less. The account is inlined, so no arguments are bound.
	 */
	public static List<SelectedMessage> getSnoozedMessages(Context context, int accountId)
	{
		List<SelectedMessage> msgList = new ArrayList<SelectedMessage>();
		String query = "";
		String[] args = null;

		query = "select aid, lid, gid, cid, folder_name,seen from messages where snoozed=1 " + (accountId > 0 ? (" and messages.aid = " + accountId) : "");

		Logger2.debug("DBQueryHelper", query);

		String sort = "messages.date DESC";
		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, MessageColumns.lidGidFolderProjection, query, args, sort);

		if(cursor != null)
		{
			if((cursor.getCount() > 0) && cursor.moveToFirst())
			{
				do
				{
					int aid = cursor.getInt(cursor.getColumnIndex("aid"));
					int lid = cursor.getInt(cursor.getColumnIndex("lid"));
					int gid = cursor.getInt(cursor.getColumnIndex("gid"));
					int seen = cursor.getInt(cursor.getColumnIndex("seen"));
					String fid = cursor.getString(cursor.getColumnIndex("folder_name"));
					String cid = cursor.getString(cursor.getColumnIndex("cid"));

					msgList.add(new SelectedMessage(lid, aid, gid, fid, seen == 1, cid, false, false));
				} while(cursor.moveToNext());
			}
		}

		if(cursor != null)
		{
			cursor.close();
		}

		return msgList;
	}

	/**
	 * Sets hide to 0 on every card of type 13. Returns true when any row changed, and false when
	 * none did or the update threw.
	 */
	public static boolean unhideCalendarCards(Context context)
	{
		int updatedCount = 0;
		ContentValues cardValue = new ContentValues();
		try
		{
			cardValue.put("hide", 0);
			updatedCount = context.getContentResolver().update(CardColumns.contentUri, cardValue, "card_type=?", new String[] { "13" });
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}

		if(updatedCount > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Finds the account whose GUID equals accountId, taking the lowest _id when several match.
	 * With a null datamodel, Account.fromCursor gets a null provider. Any failure returns null.
	 */
	public static Account loadAccount(DataModel datamodel, String accountId)
	{
		Account account = null;
		try
		{
			String where = "GUID=?";
			ContentResolver localContentResolver = AppGlobals.appContext.getContentResolver();
			Cursor accountCursor = localContentResolver.query(AccountColumns.contentUri, AccountColumns.projection, where, new String[] { String.valueOf(accountId) }, "_id ASC");
			if(accountCursor != null)
			{
				if(accountCursor.moveToFirst())
				{
					account = Account.fromCursor(datamodel != null ? datamodel.getMailProvider() : null, accountCursor);
				}
				accountCursor.close();
			}
		}
		catch(Exception e)
		{
			Logger2.warn("DBQueryHelper", "account load failed");
			e.printStackTrace();
		}

		return account;
	}

	/**
	 * Returns the distinct senders of the given messages, leaving out conversations that contain a sent message when possible.
	 * The sender of the newest message comes first.
	 */
	public static ArrayList<EmailAddress> getUniqueSenders(Context context, HashMap<Integer, List<Integer>> messagesMap)
	{
		long maxTimestamp = 0L;
		EmailAddress defaultSender = null;
		ArrayList<String> uniqueEmails = new ArrayList<String>();
		ArrayList<EmailAddress> notSentSenders = new ArrayList<EmailAddress>();

		// Each account is queried separately with its own inlined lid list.
		for(Integer accountId : messagesMap.keySet())
		{
			List<Integer> messages = messagesMap.get(accountId);
			String lids = com.garrobex.mobile.mailcore.cache.Utils.joinList(messages, ",");

			// Drops every message whose gid also appears as a Sent row among the same lids, so
			// conversations the user replied in are left out.
			String query = "select from_email, from_name, date from messages where aid=" + accountId + " and lid in (" + lids + ") and gid not in (select gid from messages where folder_name='Sent' and aid=" + accountId + " and lid in (" + lids + "))";

			Cursor c = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);
			if(c != null)
			{
				// If every message was excluded, the query is rerun without the Sent filter so the
				// account still contributes senders.
				if(c.getCount() == 0)
				{
					c.close();
					query = "select from_email, from_name, date from messages where aid=" + accountId + " and lid in (" + lids + ")";
					c = context.getContentResolver().query(MessageColumns.contentUri, null, query, null, null);
					if(c == null)
					{
						// A null cursor on the rerun returns the senders gathered so far, without
						// moving the newest sender to the front.
						return notSentSenders;
					}
				}

				if(c.moveToFirst())
				{
					do
					{
						String fromEmail = c.getString(0);
						String fromName = c.getString(1);
						long timestamp = c.getLong(2);

						EmailAddress from = new EmailAddress();
						from.setAddress(fromEmail);
						from.setName(fromName);

						// Senders are deduplicated by address across all accounts. Only the first
						// row seen for an address is compared for the newest timestamp.
						if(!uniqueEmails.contains(fromEmail))
						{
							uniqueEmails.add(fromEmail);
							notSentSenders.add(from);
							if(timestamp > maxTimestamp)
							{
								defaultSender = from;
								maxTimestamp = timestamp;
							}
						}
					} while(c.moveToNext());
				}
				c.close();
			}
		}

		// The newest sender is moved to the front. For example, a@x at time 5 and b@x at time 9
		// give [b@x, a@x].
		if(defaultSender != null)
		{
			notSentSenders.remove(defaultSender);
			notSentSenders.add(0, defaultSender);
		}
		return notSentSenders;
	}

	/**
	 * Returns whether every message row sharing the lid's gid is seen, using min(seen). The
	 * aggregate always yields a row, so the default true is kept only when the cursor is null.
	 */
	public static boolean isAllSeen(Context context, int accountId, int lid)
	{
		boolean isAllSeen = true;

		String[] args = new String[] { "" + lid, "" + accountId, "" + accountId };

		String query = "select min(seen) from messages where gid in (select gid from messages where lid=? and aid=?) and aid=?";

		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, null, query, args, null);

		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				int seen = cursor.getInt(0);
				// A min of 0 means at least one copy is unseen.
				isAllSeen = seen == 1;
			}
			cursor.close();
		}

		return isAllSeen;
	}

	/**
	 * Returns the first non-empty thread_id among the cards for the gid. If all are empty, it
	 * returns the last value read, and if there are no cards, null.
	 */
	public static String getThreadIdForGid(Context context, int accountId, int gid)
	{
		String threadId = null;

		String[] args = new String[] { String.valueOf(accountId), String.valueOf(gid) };

		String query = "SELECT thread_id FROM cards WHERE aid =? AND gid=?";

		Cursor cursor = context.getContentResolver().query(MessageColumns.contentUri, null, query, args, null);

		if(cursor != null)
		{

			if(cursor.moveToFirst())
			{
				do
				{
					threadId = cursor.getString(0);
				} while(TextUtils.isEmpty(threadId) && cursor.moveToNext());
			}

			cursor.close();
		}

		return threadId;
	}

	/**
	 * Invalidates the cards of older gids in the thread, resets those messages' card_type to 0,
	 * then sets card_type 12 on the given gid's messages.
	 */
	public static void hideCardsForThread(Context context, String threadId, int accountId, int gid)
	{
		ContentValues values = new ContentValues();
		values.put("valid", 0);
		String[] args = new String[] { "" + accountId, "" + gid, threadId };
		context.getContentResolver().update(CardColumns.contentUri, values, "aid=? AND gid < ? and thread_id=?", args);

		// Collect the older gids of this thread
		List<Integer> gids = new ArrayList<Integer>();
		// This reuses the predicate of the invalidation above but does not filter on valid, so the
		// cards just invalidated are still found here.
		Cursor c = context.getContentResolver().query(CardColumns.contentUri, null, "aid=? AND gid < ? and thread_id=?", args, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					int messageGid = c.getInt(c.getColumnIndex("gid"));
					gids.add(messageGid);
				} while(c.moveToNext());
			}
			c.close();
		}

		if(gids.size() > 0)
		{
			// The gids are inlined as integers, and only the account is bound.
			String gidStr = TextUtils.join(",", gids);
			ContentValues v = new ContentValues();
			v.put("card_type", 0);
			String where = "aid=? AND gid in (" + gidStr + ")";
			String[] arg = new String[] { "" + accountId };
			context.getContentResolver().update(MessageColumns.contentUri, v, where, arg);
		}

		args = new String[] { "" + accountId, "" + gid };
		values = new ContentValues();
		values.put("card_type", 12);
		context.getContentResolver().update(MessageColumns.contentUri, values, "aid=? AND gid=?", args);

	}

	/**
	 * Like hideCardsForThread, but it acts only on older gids in the thread whose calendar card
	 * has the given recurrence id. Cards of other recurrences stay valid. A null recurrenceId
	 * matches no card.
	 */
	public static void dismissCardsForThread(Context context, String threadId, int accountId, int gid, String recurrenceId)
	{
		ContentValues values = new ContentValues();
		values.put("valid", 0);
		String[] args = new String[] { "" + accountId, "" + gid, threadId };

		// Collect the older gids of this thread whose calendar card has the same recurrence id
		List<Integer> gids = new ArrayList<Integer>();
		Cursor c = context.getContentResolver().query(CardColumns.contentUri, null, "aid=? AND gid < ? and thread_id=? ", args, null);
		if(c != null)
		{
			if(c.moveToFirst())
			{
				do
				{
					int messageGid = c.getInt(c.getColumnIndex("gid"));
					String jsonData = c.getString(c.getColumnIndex("card_info"));
					long dateOfInterest = c.getLong(c.getColumnIndex("date_of_interest"));

					try
					{
						// Each card_info is parsed as a type-12 card. Results that are not a
						// CalendarCard are ignored, and bad JSON is logged and skipped.
						CalendarItem item = CardsFactory.createCardFromArray(new JSONArray(jsonData), -1, 12, "", "", dateOfInterest);

						if(item != null && item instanceof CalendarCard)
						{
							String itemRecurrenceID = ((CalendarCard) item).getRecurrenceId();
							if(itemRecurrenceID != null && itemRecurrenceID.equals(recurrenceId) == true)
							{
								gids.add(messageGid);
							}
						}
					}
					catch(JSONException e)
					{
						Utils.logException(e);
					}

				} while(c.moveToNext());
			}
			c.close();
		}

		if(gids.size() > 0)
		{
			String gidStr = TextUtils.join(",", gids);
			ContentValues v = new ContentValues();
			v.put("card_type", 0);
			String where = "aid=? AND gid in (" + gidStr + ")";
			String[] arg = new String[] { "" + accountId };
			context.getContentResolver().update(MessageColumns.contentUri, v, where, arg);

			// Invalidate the cards of those gids
			context.getContentResolver().update(CardColumns.contentUri, values, where, arg);
		}

		// The given gid's messages get card_type 12 even when no older card matched.
		args = new String[] { "" + accountId, "" + gid };
		values = new ContentValues();
		values.put("card_type", 12);
		context.getContentResolver().update(MessageColumns.contentUri, values, "aid=? AND gid=?", args);

	}
}
