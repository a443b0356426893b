/*
 * Moves messages from one folder classification to another in the local store once the server
 * accepts a reclassify. buildOperationsFromArray validates the first reply element. On success it
 * deletes the pending sync-up row directly and then calls reclassifyMessages. That method appends,
 * in order, one delete of the source foldermessages links and one insert per message for the
 * target classification. These operations are returned for the caller to apply. Whole select
 * statements are passed as the selection argument to the messages content URI.
 */
package com.garrobex.mobile.mailcore.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.exceptions.ServerException;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

public class ReclassifyHandler extends BaseResponseHandler {
	protected static String TAG = "ReclassifyHandler";
	Account account;
	String sourceFolder;
	String targetFolder;
	List<SelectedMessage> rules;
	boolean byConversation;
	long messageId;
	
	
	public ReclassifyHandler(long messageId, Account account, String sourceFolder, String targetFolder, List<SelectedMessage> rules, boolean byConversation) {
		super(MailProviderContract.authority);
		this.account=account;
		this.sourceFolder = sourceFolder;
		this.targetFolder = targetFolder;
		this.rules = rules;
		this.byConversation = byConversation;
		this.messageId = messageId;
	}




	@Override
	public ArrayList<ContentProviderOperation> buildOperationsFromArray(
			JSONArray responseArray, ContentResolver cr)
			throws ServerException {
		ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		// This runs before the try, so a null responseArray throws a NullPointerException that is
		// not wrapped.
		Logger2.debug(TAG,"reclassify "+responseArray.toString());
		try {
			JSONObject reclassifiedMessage = responseArray.optJSONObject(0);
			boolean isSuccess = validateResponse(reclassifiedMessage);
			
			if (isSuccess)
			{
				cr
				.delete(MailProviderContract.SyncUpColumns.contentUri,
						"_id=?",
						new String[] { messageId + "" });
				// Runs only after a successful validation, so a rejected reply returns an empty
				// list.
				reclassifyMessages(list,cr,account.getAccountId(),sourceFolder,targetFolder,rules,byConversation);
				
			}
			

			


		}  catch (ServerException e) {
			throw e;
		} catch (Exception ex) {
			Logger2.warn(TAG,"Message move failed "+ ex.toString());
			throw new RuntimeException(ex);
		}

		return list;
	}
	
	
	// Adds operations that remove the selected messages from the source folder and add them to the target folder
	public void reclassifyMessages(
			ArrayList<ContentProviderOperation> list, ContentResolver cr,
			int accountId, String sourceFolder, String targetFolder,
			List<SelectedMessage> rules, boolean byConversation) {


		// The rule values are joined into the text that goes inside the IN (...) clauses below.
		String joinedRules = BaseCommand.joinRequestValues(rules, byConversation);
		Logger2.debug(TAG,"account " + accountId);

		// -1 means no target classification, and then no insert operations are added.
		int toTid = -1;


		if (!TextUtils.isEmpty(targetFolder)) {
			// The folder name is escaped with sqlEscapeString. Only the tid in the first row is
			// used, and no row leaves -1.
			String selectTidTemplate = "select tid from classifications where name="
					+ DatabaseUtils.sqlEscapeString(targetFolder) + " and aid=" + accountId;
			Logger2.debug(TAG, selectTidTemplate);
			Cursor c = cr.query(MailProviderContract.MessageColumns.contentUri, null, selectTidTemplate,
					null, null);
			if (c != null) {
				toTid = c.moveToFirst() ? c.getInt(0) : -1;
				c.close();
			}
		}
		Logger2.debug(TAG,  " target tid is " + toTid);


		String selectMailTemplate = null;

		// There are four query forms. With no source folder, every message of the account in the
		// matched conversations (cid) is selected, or every message sharing a gid with messages
		// whose lid is in the rules, each returned with the constant tid -1. With a source folder,
		// the selection is limited to messages linked through foldermessages to the classification
		// of that name, and that link's lid is returned as the tid.
		if (TextUtils.isEmpty(sourceFolder)) {
			if (byConversation) {
				selectMailTemplate = "select _id, -1 as tid from messages  where aid="
						+ accountId
						+ " and messages.cid in ("
						+ joinedRules
						+ ")";

			}else {

				selectMailTemplate = "select _id, -1 as tid from messages  where aid="
						+ accountId
						+ " and messages.gid in  (select distinct gid from messages where lid in ("
						+ joinedRules
						+ ") and aid="
						+ accountId
						+ ")";
			}

		} else {

			if (byConversation) {

				selectMailTemplate = "select messages._id, foldermessages.lid as tid from messages join foldermessages on messages._id=foldermessages.mid where foldermessages.lid in (select tid from classifications where aid="
						+ accountId
						+ " and name="
						+ DatabaseUtils.sqlEscapeString(sourceFolder)
						+ ") and messages.cid in ("
						+ joinedRules + ")";

			} else {

				selectMailTemplate = "select messages._id, foldermessages.lid as tid from messages join foldermessages on messages._id=foldermessages.mid where foldermessages.lid in (select tid from classifications where aid="
						+ accountId
						+ " and name="
						+ DatabaseUtils.sqlEscapeString(sourceFolder)
						+ ") and messages.gid in (select distinct gid from messages where lid in ("
						+ joinedRules + ") and aid=" + accountId + ")";
			}
		}
		Logger2.debug(TAG, selectMailTemplate);

		List<Integer> messageIds = new ArrayList<Integer>();
		// After the loop this holds the tid of the last row read. It stays -1 when there are no
		// rows or no source folder, and if rows carry different lids only the last one is used.
		Integer fromTid = -1;
		Cursor c = cr.query(MailProviderContract.MessageColumns.contentUri,
				null, selectMailTemplate, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					messageIds.add(c.getInt(0));
					fromTid = c.getInt(1);
				} while (c.moveToNext());
			}
			c.close();
		}


		// For example, fromTid 3, accountId 2 and ids [5, 9] give the selection "lid=3 AND aid=2
		// AND mid IN (5,9)".
		if (fromTid != -1) {
			String messageIdList = Utils.joinList(messageIds, ",");
			String deleteQuery = "lid=" + fromTid
					+ " AND aid="
					+ accountId + " AND mid IN ("
					+ messageIdList + ")";
			Logger2.debug(TAG,deleteQuery);
			list.add(ContentProviderOperation
					.newDelete(MailProviderContract.FolderMessageColumns.contentUri)
					.withSelection(deleteQuery, null).build());

		}

		// Continuing that example, toTid 7 adds two inserts, (5, 7) and (9, 7), each with the same
		// fid and the account id. An empty id list adds none.
		if (toTid != -1) {

			for (Integer mid : messageIds) {
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(MailProviderContract.FolderMessageColumns.contentUri);

				builder.withValue("mid", mid);
				builder.withValue("lid", toTid);
				builder.withValue("fid",
						"com.garrobex.mobile.mailcore.stack");
				builder.withValue("aid", accountId);
				list.add(builder.build());
				Logger2.debug(TAG, "adding " + toTid + " to message " + mid);
			}

		}



	}

}
