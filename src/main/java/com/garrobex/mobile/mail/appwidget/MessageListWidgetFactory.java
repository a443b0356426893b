/*
 * Supplies the rows of a home-screen message-list widget. On creation and on every data-set
 * change, reloadMessages resolves the widget's account and builds an Inbox SQL statement. The
 * statement is either flat or grouped by conversation, depending on the session's notification
 * setting. It queries the message provider for up to 11 rows and caches each as a MessageRecord
 * with a participants label. getViewAt then renders that cache: positions below 10 use the message
 * item layout and later positions use a "more messages" layout, each with a click fill-in intent
 * carrying account GUIDs. The messages list and accountId are written only by reloadMessages and
 * read by the view methods.
 */
package com.garrobex.mobile.mail.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.LowWatermarkColumns;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import java.util.ArrayList;
import java.util.List;

public class MessageListWidgetFactory implements RemoteViewsService.RemoteViewsFactory
{
	private Context context = null;
	/**
	 * Cache of the rows from the last reload; it is cleared and refilled in place, so getCount and
	 * getViewAt always see the newest query result.
	 */
	private ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();
	/**
	 * Copied from the resolved AccountInfo on each reload; a negative value skips the query, 0
	 * takes the queries without an account filter, and a positive value filters by that account.
	 */
	private int accountId = 0;
	private int appWidgetId;
	private int grayTimeColor;
	private int messageTimeColor;
	
	public MessageListWidgetFactory(Context context, Intent intent) {
		this.context = context;
		// Falls back to 0 when the launching intent carries no widget id.
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		// Both time colours are resolved once here so getViewAt does not look them up for every
		// row.
		grayTimeColor = context.getResources().getColor(R.color.gray_time_text_color);
		messageTimeColor = context.getResources().getColor(R.color.message_list_time_color);
	}

	@Override
	public void onCreate() 
	{
		reloadMessages();
	}

	@Override
	public void onDataSetChanged() 
	{
		// The reload runs synchronously here, so the list is already rebuilt when the host next
		// asks for getCount and getViewAt.
		reloadMessages();
	}

	@Override
	public void onDestroy() 
	{
	}

	@Override
	public int getCount() 
	{
		return messages != null ? messages.size() : 0;
	}

	@Override
	public long getItemId(int position) 
	{
		// Ids are just positions, which matches hasStableIds returning false.
		return position;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		RemoteViews itemView = null;
		// With at most 11 cached rows, positions 0 to 9 are message items and position 10 becomes
		// the "more messages" row; that row only exists when the query returned all 11.
		if (position < 10)	
		{
			itemView = new RemoteViews(context.getPackageName(), R.layout.message_list_app_widget_item_layout);
			// A position past the end of the cache still gets an item layout, just with no text
			// set on it.
			if (messages != null && messages.size() > 0 && messages.size() > position)
			{
				MessageRecord messageRecord = messages.get(position);
				if (messageRecord != null)
				{
					String snippet = messageRecord.getSnippet();
					snippet = TextUtils.isEmpty(snippet) ? "" : snippet;
					String subject = Utils.getDisplayNameOrDefault(context, messageRecord.getSubject());
					subject = TextUtils.isEmpty(subject) ? "" : subject;
					itemView.setTextViewText(R.id.message_item_subject, subject);
					itemView.setTextViewText(R.id.message_item_snippet, snippet);
					String labelLine = "";
					// A single-message conversation, or notifications being disabled, shows the
					// sender; otherwise the participants label set during reloadMessages is shown.
					if (messageRecord.getConvCount() == 1 || !AppGlobals.getSession().isNotificationsEnabled())
					{
						labelLine = messageRecord.getDisplayFrom(true);
						if (TextUtils.isEmpty(labelLine))
							labelLine = context.getString(R.string.no_recipient);
					}
					else
					{
						labelLine = messageRecord.getLabel();
					}
					itemView.setTextViewText(R.id.message_item_from, labelLine);
					// Both sender views get the same text; the seen check below decides which one
					// is visible, so only one shows at a time.
					itemView.setTextViewText(R.id.message_item_from_unread, labelLine);
					long date = messageRecord.getDate();
					// A non-positive date leaves the time view as the layout defines it.
					if (date > 0)
					{
						itemView.setTextViewText(R.id.message_item_time, Utils.formatMessageDate(date ));
					}
					itemView.setViewVisibility(R.id.message_unread_status_view, messageRecord.isSeen() ? View.INVISIBLE : View.VISIBLE);
					itemView.setViewVisibility(R.id.message_item_star, messageRecord.isFlagged() ? View.VISIBLE : View.INVISIBLE);
					itemView.setViewVisibility(R.id.message_item_image_attachment, messageRecord.getAttachmentCount() > 0 ? View.VISIBLE : View.INVISIBLE);
					// Unread rows use the highlighted time colour and the unread sender view; seen
					// rows use the gray colour and the normal sender view.
					if (!messageRecord.isSeen())
					{
						itemView.setTextColor(R.id.message_item_time, messageTimeColor);
						itemView.setViewVisibility(R.id.message_item_from_unread, View.VISIBLE);
						itemView.setViewVisibility(R.id.message_item_from, View.GONE);
					}
					else
					{
						itemView.setTextColor(R.id.message_item_time, grayTimeColor);
						itemView.setViewVisibility(R.id.message_item_from_unread, View.GONE);
						itemView.setViewVisibility(R.id.message_item_from, View.VISIBLE);
					}
					//do intent for details screen
					Account account = getAccount(messageRecord.getAid());
					// The click intent needs both the message's own account and the widget's
					// account; if either lookup fails, the row gets no click action.
					Account accountContext = getAccount(accountId);
					if (account != null && accountContext != null)
					{
						Bundle localIntentBundle = new Bundle();
						// Fill-in extras are merged into the pending intent template the widget
						// sets on its list, so only the per-row values are put here.
						localIntentBundle.putInt("MessageGID", messageRecord.getGid());
						localIntentBundle.putInt("MessageLID", messageRecord.getLid());
						localIntentBundle.putString("AccountContextGUID", accountContext.getGuid());
						localIntentBundle.putString("AccountGUID", account.getGuid());
						Intent localIntent = new Intent();
						localIntent.putExtras(localIntentBundle);
			            itemView.setOnClickFillInIntent(R.id.message_list_widget_item, localIntent);
					}
				}
			}
		}
		else
		{
			// The second view type; it carries the widget account's GUID in both account extras
			// plus a flag telling the receiver it is the "more messages" action.
			itemView = new RemoteViews(context.getPackageName(), R.layout.message_list_app_widget_more_messages_layout);
			Account localAccount = getAccount(accountId);
			if (localAccount != null)
			{
				Bundle localIntentBundle = new Bundle();
				localIntentBundle.putString("AccountGUID", localAccount.getGuid());
				localIntentBundle.putString("AccountContextGUID", localAccount.getGuid());
				localIntentBundle.putBoolean("MoreMessagesAction", true);
				Intent localIntent = new Intent();
				localIntent.putExtras(localIntentBundle);
				itemView.setOnClickFillInIntent(R.id.message_list_widget_more_messages, localIntent);
			}
		}
		
		return itemView;
	}

	@Override
	public RemoteViews getLoadingView() 
	{
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() 
	{
		// Two layouts are returned by getViewAt: the message item and the "more messages" row.
		return 2;
	}
	
	private void reloadMessages()
	{
		Uri contentUri = MessageColumns.contentUri;
		// The provider queries run under this process's identity instead of the caller's; the
		// identity is restored at the end of the method.
		final long identityToken = Binder.clearCallingIdentity();;
		
		AccountInfo accountInfo = AppWidgetUtils.getAccountForWidget(context, appWidgetId);
		// The widget is updated with the resolved account before the messages are reloaded.
		AppWidgetUtils.updateWidgetWithAccount(context, appWidgetId, accountInfo);
		accountId = accountInfo.accountId;
		messages.clear();
		
		if (accountId >= 0)
		{
			String query = buildInboxQuery();
			String[] projection = MessageColumns.lidProjection;
			// Ten visible items plus one extra row, whose presence is what makes getViewAt show
			// the "more messages" row.
			if (query != null)
				query += " LIMIT " + 11;
			Cursor cursor = context.getApplicationContext().getContentResolver().query(contentUri, projection, query, null, "date DESC");
			if (cursor != null)
			{
				if (cursor.getCount() > 0 && cursor.moveToFirst())
				{
					do
					{
						MessageRecord messageRecord = new MessageRecord(context, cursor, false);
						String label = getParticipantsLabel(messageRecord);
						// An empty participants label keeps whatever label the record already has.
						if (!TextUtils.isEmpty(label))
							messageRecord.setLabel(label);
						messages.add(messageRecord);
					}
					while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		Binder.restoreCallingIdentity(identityToken);
	}
	
    /**
     * Returns sender name and email for every message in the same conversation id and account,
     * newest first.
     */
    private Cursor queryParticipants(MessageRecord messageRecord)
    {
    	String[] fromProjection = {"from_name", "from_email"};
		String keySelection;
		
		if(AppGlobals.getSession().isFilterActive())
		{
			// An active filter's own query replaces the selection, but the arguments are still cid
			// and aid, so that query is expected to take exactly those two placeholders.
			if(AppGlobals.getSession().getActiveFilter() != null)
				keySelection = AppGlobals.getSession().getActiveFilter().getQuery();
			else
				keySelection = "cid=?  AND aid=? AND folder_name NOT IN ('Deleted','Spam')"; 
		}
		else
		{
			// With the folder fixed to "Inbox" this condition is false, so the selection that
			// excludes Deleted and Spam is used.
			if(!TextUtils.isEmpty("Inbox") && ("Inbox".equals("Deleted") || "Inbox".equals("Spam")))
			{
				keySelection = "cid=?  AND aid=?"; 
			}
			else
			{
				keySelection = "cid=?  AND aid=? AND folder_name NOT IN ('Deleted','Spam')"; 
			}
		}
		String[] queryArgKeys = new String[] {messageRecord.getCid(), messageRecord.getAid() + ""}; 
		
		return context.getContentResolver().query(MessageColumns.updateUri, fromProjection, keySelection, queryArgKeys, "date DESC");    		
    }
    
    private String getParticipantsLabel(MessageRecord messageRecord)
    {
		String labelLine = "";
		// Only evaluated for multi-message conversations or when notifications are disabled;
		// otherwise an empty label is returned and the caller keeps the record's label.
		if (messageRecord.getConvCount() > 1  || !AppGlobals.getSession().isNotificationsEnabled())
		{
			List<Pair<String, String>> participants = new ArrayList<Pair<String, String>>();
			List<String> seenParticipants = new ArrayList<String>();
			
			Cursor cursor = queryParticipants(messageRecord);
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							// Column indexes are looked up by name on every row.
							int position = cursor.getColumnIndex("from_name");
							String fromName = cursor.getString(position);
							position = cursor.getColumnIndex("from_email");
							String fromEmail = cursor.getString(position);
							
							// Fill participants
							if (TextUtils.isEmpty(fromName))
								fromName = fromEmail;
							
							// Add only unique participants
							if (!seenParticipants.contains(fromEmail))
							{
		  						participants.add(new Pair<String, String>(fromName, fromEmail));
								seenParticipants.add(fromEmail);								
							}
						}
						while (cursor.moveToNext());
					}
				}
				cursor.close();					
			}
			// No participant rows: fall back to the record's own from name, then its email; if
			// both are empty, use the "none" string and log the ids for diagnosis.
			if (participants.size() == 0)
			{
				// Fallback: If participants list in empty use from data
				if (TextUtils.isEmpty(messageRecord.getFromName())
						&& TextUtils.isEmpty(messageRecord.getFromEmail()))
				{
					labelLine = context.getResources().getString(
							R.string.none);
					Utils.logException(new Exception(
							"MessageCardHolder:participant list is empty for message aid: "
									+ messageRecord.getAid() + " lid: " + messageRecord.getLid() + " cid: " + messageRecord.getCid()
									+ " from: " + messageRecord.getFromName()));
				}
				else if (!TextUtils.isEmpty(messageRecord.getFromName()))
					labelLine = messageRecord.getFromName();
				else
					labelLine = messageRecord.getFromEmail();
			}
			else if (participants.size() == 1)
			{
				// One participant: use its name, falling back to the record's sender name or email
				// when empty.
				labelLine = participants.get(0).first;
				if (TextUtils.isEmpty(labelLine))
				{
					if (!TextUtils.isEmpty(messageRecord.getFromName()))
						labelLine = messageRecord.getFromName();
					else
						labelLine = messageRecord.getFromEmail();
				}
			}
			else
			{
				// Several participants: the short form of each name is tried first; if two
				// participants give the same short form, the unique count falls below the
				// participant count and full names are used instead.
				List<String> firstNames = new ArrayList<String>();
				int uniqueFirstNameCount = 0;
				for (Pair<String, String> participant : participants)
				{
					String firstName = Utils.appendSenderName(participant.first, participant.second, false);
					if (!firstNames.contains(firstName))
					{
						uniqueFirstNameCount++;
						firstNames.add(firstName);
					}
				}
				if (uniqueFirstNameCount < seenParticipants.size())
				{
					// some names are missing or duplicated, so use full names (or email) instead
					firstNames = new ArrayList<String>();
					for (Pair<String, String> participant : participants)
					{
						String firstName = Utils.appendSenderName(participant.first, participant.second, true);
						if (!firstNames.contains(firstName))
							firstNames.add(firstName);
					}
				}
				// The last name is joined with " & " and the rest with commas; for example names
				// A, B, C give "A, B & C", and two names A, B give "A & B".
				String and = firstNames.remove(firstNames.size() - 1);
				labelLine = firstNames.isEmpty() ? and : TextUtils.join(", ", firstNames) + " & " + and;
			}
		}
		return labelLine;
    }
    
    // Inbox selects
	final private static String inboxQueryWithAccount =
		"SELECT " +
		DbQueryHelper.messageColumns+
		" FROM messages inner join FolderMessages on messages._id=FolderMessages.mid where FolderMessages.fid=%s AND  FolderMessages.aid=%s AND FolderMessages.lid=0 AND messages.date >=%s order by messages.date desc";
	
	/**
	 * Template for the inbox query without an account filter; the two placeholders are the escaped
	 * folder value and the minimum message date.
	 */
	final private static String inboxQuery =
		"SELECT " +
		MessageColumns.folderMessagesSelect +
		" FROM messages inner join FolderMessages on messages._id=FolderMessages.mid where FolderMessages.fid=%s AND messages.date >=%s order by messages.date desc";

    /**
     * Picks one of four statements: with or without an account filter, and flat when notifications
     * are disabled or conversation-grouped when they are enabled. Returns null only when accountId
     * is negative, which reloadMessages never passes.
     */
    private String buildInboxQuery()
    {
    	boolean notificationsEnabled = AppGlobals.getSession().isNotificationsEnabled();
    	String formattedQuery = null;
        if (accountId > 0)
        {            	
        	// The lower date bound comes from the account's last Inbox sync time, normalised by
        	// resolveTime.
        	long time = MessageListModel.resolveTime(MessageListModel.getLastSyncTime(context, "Inbox", accountId));
        	if (!notificationsEnabled)
        	{
        		// Placeholders in order: escaped folder value, account id and minimum date; rows
        		// are also restricted to FolderMessages.lid=0.
        		formattedQuery = String.format(inboxQueryWithAccount, 
        				DatabaseUtils.sqlEscapeString("Inbox"), accountId, time);   		
        	}
        	else
        	{
	        	// The "int" subquery groups non-Deleted/Spam messages by conversation and account:
	        	// newest date, count of distinct gids, min(seen) so a conversation is unread if
	        	// any message is unread, summed attachments and max(flagged). "nw" supplies the
	        	// row matching that newest date, and "fm" the Inbox copies; the CASE columns
	        	// prefer the Inbox copy when it is the newest message.
	        	formattedQuery = "select case when nw.gid=fm.gid then fm.lid else nw.lid end as lid, case when nw.gid=fm.gid then fm._id else nw.newestMessageId end as _id,case when nw.gid=fm.gid then fm.folder_name else nw.folder_name end as folder_name," +
	            "max(fm.date) as date," +
	            "nw.cid as cid, nw.gid as gid, convCount, nw.aid as aid, seen, flagged, attachmentCount, nw.is_pending as is_pending, " +
	            "nw.draft as draft, nw.answered as answered, nw.forwarded as forwarded, nw.official as official, nw.certified as certified, " +
	            "nw.from_me as from_me, nw.card_type as card_type FROM " +
	
	            "(SELECT messages._id as _id, messages.cid, max(date) as newestDate, messages.aid as aid, count(distinct gid) as convCount,  " +
	            "min(seen) as seen, sum(attachmentCount) as attachmentCount, max(flagged) as flagged, messages.gid " +
	            "FROM messages WHERE cid IN (SELECT cid FROM messages where folder_name=%s AND aid=%s AND date >=%s) AND folder_name not in ('Deleted','Spam') group by cid, aid) as int , " +
	            		
	            "(SELECT date, cid,aid, _id AS newestMessageId, is_pending, draft, answered,forwarded, official, certified, lid, messages.from_me, messages.folder_name, messages.gid, messages.card_type " +
	            "FROM messages WHERE messages.is_search_msg=0 AND messages.aid=%s and cid in (select messages.cid from messages where messages.folder_name=%s and messages.aid=%s) " +
	            "ORDER BY messages.date DESC) AS nw, " + 
	            
	            "(select _id, lid, aid, folder_name, gid, cid, date from messages where messages.folder_name=%s and messages.aid=%s) as fm " +            
	            " WHERE nw.date=newestDate AND " +
	            "int.cid=nw.cid and int.aid=nw.aid and fm.cid=int.cid and fm.aid=int.aid " +
	            " GROUP BY nw.cid ORDER BY date DESC";
	            
	            // Eight values fill the placeholders in order: folder, account, minimum date for
	            // "int"; account, folder, account for "nw"; folder and account for "fm".
	            formattedQuery = 
	            String.format(formattedQuery, DatabaseUtils.sqlEscapeString("Inbox"), accountId, time, 
	                    accountId, DatabaseUtils.sqlEscapeString("Inbox"), accountId, DatabaseUtils.sqlEscapeString("Inbox"), accountId); 
        	}
        }
        else
        {
        	// Without an account filter, the date bound comes from the folder's low watermark row
        	// instead of a sync time.
        	long time = MessageListModel.resolveTime(getFolderDate(context, "Inbox"));
        	if (!notificationsEnabled)
        	{
        		formattedQuery = String.format(inboxQuery, DatabaseUtils.sqlEscapeString("Inbox"), time);
        	}
        	else
        	{
	            // Same conversation grouping as the per-account version, with every account
	            // condition removed.
	            String basicInboxQuery = "select case when nw.gid=fm.gid then fm.lid else nw.lid end as lid, case when nw.gid=fm.gid then fm._id else nw.newestMessageId end as _id,case when nw.gid=fm.gid then fm.folder_name else nw.folder_name end as folder_name,max(fm.date) as date,nw.cid as cid, nw.gid as gid, convCount, nw.aid as aid, seen, flagged, attachmentCount, nw.is_pending as is_pending, nw.draft as draft, nw.answered as answered, nw.forwarded as forwarded, nw.official as official, nw.certified as certified, nw.from_me as from_me, nw.card_type as card_type FROM (SELECT messages._id as _id, messages.cid, max(date) as newestDate, messages.aid as aid, count(distinct gid) as convCount,  min(seen) as seen, sum(attachmentCount) as attachmentCount, max(flagged) as flagged, messages.gid FROM messages WHERE cid IN (SELECT cid FROM messages where folder_name=%s AND date >=%s) AND folder_name not in ('Deleted','Spam') group by cid, aid) as int , (SELECT date, cid,aid, _id AS newestMessageId, is_pending, draft, answered,forwarded, official, certified, lid, messages.from_me, messages.folder_name, messages.gid, messages.card_type FROM messages WHERE messages.is_search_msg=0 and cid in (select messages.cid from messages where messages.folder_name=%s) ORDER BY messages.date DESC) AS nw, (select _id, lid, aid, folder_name, gid, cid, date from messages where messages.folder_name=%s) as fm  WHERE nw.date=newestDate AND int.cid=nw.cid and int.aid=nw.aid and fm.cid=int.cid and fm.aid=int.aid  GROUP BY nw.cid ORDER BY date DESC";
	            formattedQuery = String.format(basicInboxQuery, DatabaseUtils.sqlEscapeString("Inbox"), time, DatabaseUtils.sqlEscapeString("Inbox"), DatabaseUtils.sqlEscapeString("Inbox")); 
        	}
        }
        return formattedQuery;
    }
	
	
    /**
     * Reads the low watermark row for the folder with filter "0" and returns its third column; no
     * row, a null cursor or a non-positive value yields 0.
     */
    private long getFolderDate(Context context, String folderName) 
    {
    	long date = 0;
    	String[] projection = LowWatermarkColumns.projection;
    	String selection = "folder_internal_name=? AND filter=?";
    	String[] selectionArgs = {folderName, "0"};
    	Cursor cursor = context.getContentResolver().query(LowWatermarkColumns.contentUri, projection, selection, selectionArgs, null);
    	
    	if (cursor != null)
    	{
			if (cursor.getCount() > 0 && cursor.moveToFirst())
			{
				date = cursor.getLong(2);  //2 - index of the date in cursor
				if (date<= 0)
					date = 0;
			}
			cursor.close();
    	}
    	return date;
    }
    
    /**
     * Returns null when there is no session, no account manager, or no account with that id;
     * getViewAt then skips the click intent.
     */
    private Account getAccount(int accountId)
    {
    	Account account = null;
    	DataModel dataModel = AppGlobals.getSession();
    	if (dataModel != null)
    	{
    		AccountManager mailboxInfo = dataModel.getAccountManager();
        	if (mailboxInfo != null)
        	{
        		account = mailboxInfo.getAccountById(accountId);
        	}
    	}
    	
    	return account;
    }
}
