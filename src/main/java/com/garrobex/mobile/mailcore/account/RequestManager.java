/*
 * Stores outgoing mail, calendar, collection and asset commands as rows of the sync-up content
 * table, rebuilds them from those rows, and hands them to CommandQueue once they can run. execute
 * checks the command and its account, writes a row through dispatchInsert, keeps the row id as the
 * command's timestamp and, when online, either queues the command or holds it in a per-account
 * list while the token is refreshed. loadRequests reads every stored row, rebuilds the command for
 * each action code from its JSON, and adds it to the list of its account id or of
 * collectionAccountId. It then drains those lists: storeAll queues the collection list at once,
 * and sendAll stops at the first command whose token is invalid. The token refresh calls back into
 * processAccount, which sends or clears that list. The shared state is requestsByAccount, and a
 * row id is both the storage key and the timestamp that isHeld matches.
 */
package com.garrobex.mobile.mailcore.account;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;
import com.garrobex.mobile.mailcore.command.ArchiveMessagesCommand;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.CollectionInfoCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.DeleteCalendarEventRequest;
import com.garrobex.mobile.mailcore.command.DeleteMessageRequest;
import com.garrobex.mobile.mailcore.command.FolderActionRequest;
import com.garrobex.mobile.mailcore.command.MarkFlaggedCommand;
import com.garrobex.mobile.mailcore.command.MarkMessageAsCommand;
import com.garrobex.mobile.mailcore.command.MarkSpamCommand;
import com.garrobex.mobile.mailcore.command.MoveMessagesCommand;
import com.garrobex.mobile.mailcore.command.ReclassifyCommand;
import com.garrobex.mobile.mailcore.command.RemoveFromCollectionCommand;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.command.SaveDraftCommand;
import com.garrobex.mobile.mailcore.command.SetCalendarEventRequest;
import com.garrobex.mobile.mailcore.command.SnoozeMessageRequest;
import com.garrobex.mobile.mailcore.command.StarAssetRequest;
import com.garrobex.mobile.mailcore.command.TrustKnownSenderCommand;
import com.garrobex.mobile.mailcore.command.UnsubscribeMessageCommand;
import com.garrobex.mobile.mailcore.command.UpdateAssetHideCommand;
import com.garrobex.mobile.mailcore.credentials.TokenCallback;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestManager {
	/**
	 * Supplies the context, online state, account manager and sync listener that every step below
	 * uses.
	 */
	MailProvider core;
	/**
	 * Commands held by account id until they can be queued. getRequests creates each list on first
	 * use, and a list stays in the map after it has been emptied.
	 */
	HashMap<Integer, List<BaseCommand>> requestsByAccount;
	// Pseudo account id under which remove-from-collection requests are queued
	public static int collectionAccountId = -61;

	@SuppressLint("UseSparseArrays")
	public RequestManager(MailProvider core) {
		this.core = core;
		requestsByAccount = new HashMap<Integer, List<BaseCommand>>();
	}

	MailProvider getCore() {
		return core;
	}

	/**
	 * Returns 0 when the command was accepted, whether or not it could be sent now, 1 when there
	 * is no context, 2 when the account status is not ok, and 3 for a null command, a missing
	 * account or account id 0. The row is written before the online check, so an offline command
	 * waits in storage for loadRequests.
	 */
	public int execute(BaseCommand command, boolean isBootRequest) {
		if (command == null) {
			Logger2.debug("RequestManager", "execute : invalid account");
			return 3;
		}
		Context context = getCore().getContext();
		if (context == null) {
			Logger2.debug("RequestManager", "execute : context is null");
			return 1;
		}
		Account account = command.getAccount();
		// Command ids 61, 73, 64 and 62 may run without an account. Any other command with a null
		// account is still put on CommandQueue, but it is reported as 3 and no row is written for
		// it.
		if (command.getCommandId() != 61
				&& command.getCommandId() != 73
				&& command.getCommandId() != 64
				&& command.getCommandId() != 62 && account == null) {
			Logger2.debug("RequestManager", "execute : Invalid account");
			CommandQueue.enqueue(context, command);
			return 3;
		} else if (!(command.getCommandId() == 61
				|| command.getCommandId() == 73
				|| command.getCommandId() == 64
				|| command.getCommandId() == 60
				|| command.getCommandId() == 63
				|| command.getCommandId() == 62 || account.isStatusOk()))
			return 2;
		else if (account != null && account.getAccountId() == 0) {
			Logger2.debug("RequestManager", "execute : Invalid account Id");
			return 3;
		}
		// With isBootRequest set, no row is written and the timestamp is left as it was. Otherwise
		// the timestamp becomes the new row id, or 0 when the insert failed or dispatchInsert has
		// no case for the command id.
		if (!isBootRequest) {
			long timestamp = dispatchInsert(context, command);
			command.setTimestamp(timestamp);
		}
		if (getCore().isOnline()) {
			// These ids go straight to the queue with no token check. Ids 60 and 63 still have an
			// account here, but their token is not checked.
			if (command.getCommandId() == 61
					|| command.getCommandId() == 73
					|| command.getCommandId() == 64
					|| command.getCommandId() == 60
					|| command.getCommandId() == 63
					|| command.getCommandId() == 62) {
				CommandQueue.enqueue(context, command);
			} else if (account != null) {
				int aid = account.getAccountId();
				// Commands parked here wait for processAccount: a successful token refresh sends
				// them and a refused one discards them.
				if (!account.isTokenValid() || !account.isStatusOk()) {
					// Keep the command until the account's token has been refreshed
					getRequests(aid).add(command);
					// Each held command starts its own refresh, so three commands sent with an
					// expired token ask for three tokens.
					refreshToken(account);
				} else {
					CommandQueue.enqueue(context, command);
				}
			}
		}
		return 0;
	}

	/**
	 * Holds the command without writing a row and without sending it. A command with no account is
	 * dropped without any message.
	 */
	public void enqueue(BaseCommand command) {
		Account account = command.getAccount();
		if (account != null) {
			int aid = account.getAccountId();
			getRequests(aid).add(command);
		}
	}

	/**
	 * Replaces the map instead of emptying it, so a refresh answer that arrives later finds a new,
	 * empty list for its account. Stored rows are left as they are.
	 */
	@SuppressLint("UseSparseArrays")
	public void clearAll() {
		CommandQueue.getInstance().clearQueue();
		requestsByAccount = new HashMap<Integer, List<BaseCommand>>();
	}

	/**
	 * Drops the held list for aid. The account's rows in storage are not deleted here.
	 */
	public void removeAccount(int aid) {
		// Remove pending commands in the main command queue
		CommandQueue.getInstance().removeExcept(aid);

		// Remove the account's queued requests
		if (requestsByAccount.containsKey(aid))
			requestsByAccount.remove(aid);
	}

	/**
	 * Never returns null: a missing list is created and put in the map, so callers can add to the
	 * result directly.
	 */
	synchronized List<BaseCommand> getRequests(int aid) {
		List<BaseCommand> requests = requestsByAccount.get(aid);
		if (requests == null) {
			requests = new ArrayList<BaseCommand>();
			requestsByAccount.put(aid, requests);
		}
		return requests;
	}

	/**
	 * Removes the first held command with id 16, a SaveDraftCommand, whose count equals
	 * messageCount. The break right after the removal is needed because the for-each loop would
	 * throw ConcurrentModificationException on its next step.
	 */
	public synchronized void removeRequest(int aid, int messageCount) {
		List<BaseCommand> requests = getRequests(aid);
		if (requests != null) {
			for (BaseCommand r : requests) {
				if (r.getCommandId() == 16) {
					SaveDraftCommand s = (SaveDraftCommand) r;
					if (s.getCount() == messageCount) {
						requests.remove(r);
						break;
					}
				}
			}
		}
	}

	/**
	 * Queues commands from the front of the list in order, with no token check, because the
	 * collection commands have no account. If the device goes offline partway, the rest stay in
	 * the list for the next drain.
	 */
	synchronized void storeAll(List<BaseCommand> commands) {
		while (getCore().isOnline() && commands != null && commands.size() > 0) {
			BaseCommand command = commands.remove(0);
			CommandQueue.enqueue(getCore().getContext(), command);
		}
	}

	/**
	 * Sends from the front in order while each command's token is valid. Example: for [A valid, B
	 * expired, C], A is queued, B starts a refresh, and B and C stay until processAccount sends
	 * them.
	 */
	synchronized void sendAll(List<BaseCommand> commands) {
		while (getCore().isOnline() && commands != null && commands.size() > 0) {
			BaseCommand command = commands.get(0);
			Account account = command.getAccount();
			if (account != null) {
				if (account.isTokenValid()) {
					command = commands.remove(0);
					CommandQueue.enqueue(getCore().getContext(), command);
				} else {
					// The rest of the list stays held until the refreshed token sends it
					refreshToken(account);
					break;
				}
			}
		}
	}

	/**
	 * Empties the list in place, so the map still holds the same list object for the account.
	 */
	synchronized void clearList(List<BaseCommand> list) {
		list.clear();
	}

	/**
	 * Reads columns by index: 0 is the row id, 1 the account id, 3 the action and 6 the request
	 * JSON. Each command gets the row id so it stays tied to its row. A row whose action has no
	 * case below, or whose data is incomplete, stays in storage without being built.
	 */
	public synchronized void loadRequests(Context context) {
		ContentResolver resolver = context.getContentResolver();
		Cursor loader = resolver.query(SyncUpColumns.contentUri, SyncUpColumns.projection, null, null, null);
		if (loader != null) {
			if (loader.moveToFirst()) {
				do {
					long id = loader.getLong(0);
					int aid = loader.getInt(1);
					String requestString = loader.getString(6);
					int action = loader.getInt(3);
					// A row loaded before and still waiting in a list (loaded offline) is not built twice
					if (isHeld(id))
						continue;
					List<SelectedMessage> items = null;
					BaseCommand request = null;
					Account account = getCore().getAccountManager2().findAccountById(aid);
					boolean isSeen = false;
					String foldername;
					boolean isSpam = false;
					boolean isFlag = false;
					boolean isSuccess = false;
					boolean isSnoozed = false;
					long expiryTime = 0;
					// Actions 51 and 55 store a JSON with other keys, so they skip this shared
					// parse. For the other actions these keys are the ones written by
					// insertMailRequest, saveRequest and insertUnsubscribeRequest. When parsing
					// fails, the flags stay false and foldername stays null.
					if (account != null && !(action == 51
							|| action == 55)) {
						foldername = null;
						try {
							JSONObject obj = new JSONObject(requestString);
							items = parseMessages(obj.optJSONArray("messages"));
							isSeen = obj.optBoolean("read", false);
							isSpam = obj.optBoolean("spam", false);
							isFlag = obj.optBoolean("flag", false);
							isSuccess = obj.optBoolean("useCid", false);
							isSnoozed = obj.optBoolean("snooze", false);
							expiryTime = obj.optLong("popTime", 0);
							foldername = obj.optString("request", "");
						} catch (Exception e) {
						}
					} else {
						foldername = null;
					}

					// Action 61 is checked before the account because its rows are stored under
					// collectionAccountId, not a real account. All three fields must be non-empty,
					// or no command is built for the row.
					if (61 == action) {
						String requestUrl = "";
						String sgtoken = "";
						String email = "";
						try {
							JSONObject obj = new JSONObject(requestString);
							requestUrl = obj.optString("removeFromCollectionUrl", "");
							sgtoken = obj.optString("sgtoken", "");
							email = obj.optString("emailToRemove", "");
						} catch (Exception e) {
						}

						if (!TextUtils.isEmpty(sgtoken) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(requestUrl)) {
							request = new RemoveFromCollectionCommand(requestUrl, email, sgtoken, core, id);
							getRequests(collectionAccountId).add(request);
						}
					} else if (account != null) {
						List<BaseCommand> list = null;
						// Each case builds the command for its action with the row id and appends
						// it to the account's list. The list is drained only after the whole
						// cursor has been read.
						switch (action) {
						case 10:
							request = new MarkMessageAsCommand(core, id, account, isSeen, foldername, items);
							list = getRequests(aid);
							list.add(request);
							break;
						case 11:
							request = new MarkSpamCommand(core, id, account, isSpam, foldername, items);
							list = getRequests(aid);
							list.add(request);
							break;
						case 12:
							request = new MoveMessagesCommand(core, id, account, foldername, items);
							list = getRequests(aid);
							list.add(request);
							break;
						case 13:
							request = new DeleteMessageRequest(core, id, account, foldername, items);
							list = getRequests(aid);
							list.add(request);
							break;
						case 15:
							request = new MarkFlaggedCommand(core, id, account, isFlag, foldername, items);
							list = getRequests(aid);
							list.add(request);
							break;
						case 41:
							request = new ArchiveMessagesCommand(core, id, account, foldername, items);
							list = getRequests(aid);
							list.add(request);
							break;
						// Actions 37 and 42 both become a FolderActionRequest that carries only
						// the stored request string.
						case 37:
							request = new FolderActionRequest(core, id, account, foldername);
							list = getRequests(aid);
							list.add(request);
							break;
						case 42:
							request = new FolderActionRequest(core, id, account, foldername);
							list = getRequests(aid);
							list.add(request);
							break;
						// tmpEventId holds what insertTempEventRequest took from getCalendarId. A
						// JSON parse failure builds nothing.
						case 79:
							try {
								JSONObject obj = new JSONObject(requestString);
								String req = obj.optString("request", "");
								String tmpEventId = obj.optString("tmpEventId", "");
								request = new SetCalendarEventRequest(core, id, account, req, tmpEventId);
								list = getRequests(aid);
								list.add(request);
							} catch (Exception e) {
							}
							break;
						// The stored request string is parsed again here and passed as the folder
						// argument, together with the calendar id.
						case 88:
							try {
								JSONObject obj = new JSONObject(requestString);
								foldername = obj.optString("request", "");
								String calendarId = obj.optString("calendarId", "");
								request = new DeleteCalendarEventRequest(core, id, account, foldername, calendarId);
								list = getRequests(aid);
								list.add(request);
							} catch (Exception e) {
							}
							break;
						case 85:
							request = new ReclassifyCommand(core, id, account, requestString);
							list = getRequests(aid);
							list.add(request);
							break;
						case 57:
							// A snooze whose pop time has passed is dropped from storage
							if (isSnoozed && expiryTime < System.currentTimeMillis()) {
								deleteRequest(context, id);
							} else {
								request = new SnoozeMessageRequest(core, id, account, foldername, items, isSnoozed,
										isSuccess, expiryTime);
								list = getRequests(aid);
								list.add(request);
							}
							break;
						case 72:
							request = new UnsubscribeMessageCommand(core, id, account, foldername, items, isSuccess);
							list = getRequests(aid);
							list.add(request);
							break;
						// getString and getBoolean throw when a key is missing. The address is
						// then reset to empty, so no command is built.
						case 51:
							String knownAddress = "";
							boolean addTrustSender = true;
							try {
								JSONObject obj = new JSONObject(requestString);
								knownAddress = obj.getString("knownAddress");
								addTrustSender = obj.getBoolean("addTrustSender");
							} catch (Exception e) {
								knownAddress = "";
							}

							if (!TextUtils.isEmpty(knownAddress)) {
								request = new TrustKnownSenderCommand(core, account, knownAddress, addTrustSender, id);
								list = getRequests(aid);
								list.add(request);
							}
							break;
						// The sgtoken field holds what dispatchInsert passed from getCollectionId,
						// and collectionId holds getAccountCollectionId. An empty sgtoken builds
						// nothing.
						case 60:
							String sgToken = "";
							String collectionId = "";
							try {
								JSONObject obj = new JSONObject(requestString);
								sgToken = obj.optString("sgtoken", "");
								collectionId = obj.optString("collectionId", "");

							} catch (Exception e) {
							}
							if (!TextUtils.isEmpty(sgToken)) {
								request = new RightsActionCommand(core, account, sgToken, collectionId, id, true);
								list = getRequests(aid);
								list.add(request);
							}

							break;
						// An empty or missing accountCollectionId builds nothing, and the row
						// stays in storage.
						case 63:
							String accountCollectionId = "";
							try {
								JSONObject obj = new JSONObject(requestString);
								accountCollectionId = obj.optString("accountCollectionId", "");

							} catch (Exception e) {
							}
							if (!TextUtils.isEmpty(accountCollectionId)) {
								request = new CollectionInfoCommand(core, account, accountCollectionId, id);
								list = getRequests(aid);
								list.add(request);
							}
							break;
						// The ids are stored as a string that holds a JSON array, so they are
						// parsed a second time. A parse failure leaves the array empty, and no
						// command is built.
						case 55:
							int assetAction = 0;
							JSONArray assetIds = new JSONArray();
							try {
								JSONObject obj = new JSONObject(requestString);
								assetAction = obj.getInt(UpdateAssetHideCommand.ASSET_ACTION_KEY);
								String assetArray = obj.getString(UpdateAssetHideCommand.ASSET_IDS_KEY);
								assetIds = new JSONArray(assetArray);
							} catch (Exception e) {
							}

							if (assetIds != null && assetIds.length() > 0) {
								request = new UpdateAssetHideCommand(core, account, assetIds, assetAction, id);
								list = getRequests(aid);
								list.add(request);
							}
							break;
						// getJSONArray throws when assetIds is missing, so no command is built.
						// tid and star fall back to an empty string and false.
						case 83:
							try {
								JSONObject obj = new JSONObject(requestString);
								String tid = obj.optString("tid");
								boolean star = obj.optBoolean("star");
								JSONArray itemsArray = obj.getJSONArray("assetIds");
								request = new StarAssetRequest(core, account, tid, itemsArray, star, id);
								list = getRequests(aid);
								list.add(request);
							} catch (Exception e) {
							}
							break;
						}
					}
				} while (loader.moveToNext());

			}
			// Drains every list in the map, including lists held before this load, and not only
			// the rows just read. An empty table skips the drain entirely.
			if (loader.getCount() > 0) {
				for (Map.Entry<Integer, List<BaseCommand>> entry : requestsByAccount.entrySet()) {
					if (entry.getKey() == collectionAccountId)
						storeAll(entry.getValue());
					else
						sendAll(entry.getValue());
				}

			}
			// The cursor is closed only after the drain, while the method still holds the
			// manager's lock.
			loader.close();
		}
	}

	/**
	 * A linear scan over all held commands for each row read, comparing each command's timestamp
	 * with the stored row id.
	 */
	synchronized boolean isHeld(long rowId) {
		for (List<BaseCommand> requests : requestsByAccount.values())
			for (BaseCommand r : requests)
				if (r.getTimestamp() == rowId)
					return true;
		return false;
	}

	/**
	 * Asks the sign-in service for a new token of the account: stored with its time, it sends the
	 * held commands; refused, the account is marked for sign-in again and the commands are
	 * dropped. Without an answer they stay held for the next try.
	 */
	void refreshToken(final Account account) {
		// A connection error does nothing, so the held commands wait for the next refresh, which
		// another execute or sendAll can start.
		getCore().getSyncListener().refreshToken(account.getAccountId(), account.getRefreshToken(), new TokenCallback() {
			public void onTokenReceived(int lid, String token, int expires) {
				account.updateToken(getCore().getContext(), token, expires);
				processAccount(account, true);
			}

			public void onConnectionError(int lid, int errorCode, String errorMsg, String strErrorCode) {
			}

			public void onServiceError(int lid, int errorCode, String errorMsg, String strErrorCode) {
				// The status is set to 1 before the list is cleared, and execute checks isStatusOk
				// before it stores new commands for the account.
				account.updateStatus(1);
				processAccount(account, false);
			}
		});
	}

	/**
	 * Public so that a token refreshed elsewhere can release the held commands. A null account is
	 * ignored.
	 */
	public void processAccount(Account account, boolean isRefreshSuccess) {
		if (account != null) {
			if (isRefreshSuccess) {
				sendAll(getRequests(account.getAccountId()));
			} else {
				clearList(getRequests(account.getAccountId()));
			}
		}

	}

	/**
	 * Picks the insert method by command id and casts the command to the class for that id. The
	 * cast only holds while each id belongs to one class. An id with no case returns 0 and no row
	 * is written.
	 */
	long dispatchInsert(Context context, BaseCommand request) {
		long id = 0;
		switch (request.getCommandId()) {
		case 51:
			TrustKnownSenderCommand trustCommand = (TrustKnownSenderCommand) request;
			id = insertKnownAddressRequest(request, context, trustCommand.getCommandId(), trustCommand.getAddress(),
					trustCommand.isTrusted());
			break;
		case 13:
			id = insertRequest(request, context, request.getCommandId());
			break;
		case 12:
			id = insertRequest(request, context, request.getCommandId());
			break;
		case 41:
			id = insertRequest(request, context, request.getCommandId());
			break;
		case 15:
			MarkFlaggedCommand flaggedCommand = (MarkFlaggedCommand) request;
			id = insertMailRequest(request, context, request.getCommandId(), false, flaggedCommand.getFlagged(), false);
			break;
		case 10:
			MarkMessageAsCommand message = (MarkMessageAsCommand) request;
			id = insertMailRequest(request, context, request.getCommandId(), false, false, message.getRead());
			break;
		case 11:
			MarkSpamCommand marks = (MarkSpamCommand) request;
			id = insertMailRequest(request, context, request.getCommandId(), marks.getSpam(), false, false);
			break;
		case 57:
			id = saveRequest(request, context);
			break;
		case 72:
			id = insertUnsubscribeRequest(request, context);
			break;
		case 83:
			id = insertStarRequest(request, context);
			break;
		case 55:
			UpdateAssetHideCommand assetHideCommand = (UpdateAssetHideCommand) request;
			JSONArray jsonItems = toJsonStrings(assetHideCommand.getAssetIds());
			// An empty asset list writes no row, so id stays 0 and the command keeps timestamp 0.
			if (jsonItems != null && jsonItems.length() > 0) {
				id = insertArrayRequest(request, context, jsonItems, assetHideCommand.getHideAction());
			}
			break;
		case 37:
			id = insertRequest(request, context, request.getCommandId());
			break;
		case 42:
			id = insertRequest(request, context, request.getCommandId());
			break;
		case 61:
			RemoveFromCollectionCommand removeFromCollectionCommand = (RemoveFromCollectionCommand) request;
			id = insertRemoveFromCollectionRequest(request, context, removeFromCollectionCommand.getCollectionId(),
					removeFromCollectionCommand.getToken(), removeFromCollectionCommand.getEmail());
			break;
		case 60:
			RightsActionCommand rightsActionCommand = (RightsActionCommand) request;
			id = insertCollectionRequest(request, context, rightsActionCommand.getCollectionId(),
					rightsActionCommand.getAccountCollectionId());
			break;
		case 63:
			CollectionInfoCommand collectionInfoCommand = (CollectionInfoCommand) request;
			id = insertAccountCollectionRequest(request, context, collectionInfoCommand.getCollectionId());
			break;
		case 85:
			id = insertReclassifyRequest(request, context);
			break;
		case 79:
			id = insertTempEventRequest(request, context);
			break;
		case 88:
			id = insertCalendarRequest(request, context);
			break;
		}
		return id;
	}

	/**
	 * Stores the basic mail form with spam, flag and read all false.
	 */
	long insertRequest(BaseCommand request, Context context, int action) {
		return insertMailRequest(request, context, action, false, false, false);
	}

	/**
	 * Every row starts with the account id, command id, current time, attempt 0 and status 1. The
	 * payload stores the messages, request string and count that loadRequests later reads back.
	 * Any exception, including a failed insert, returns 0.
	 */
	long insertMailRequest(BaseCommand request, Context context, int action, boolean spamValue, boolean flagValue,
			boolean isSeen) {
		long id = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("aid", request.getAccountId());
			values.put("action", request.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("spam", spamValue);
			obj.put("read", isSeen);
			obj.put("flag", flagValue);
			obj.put("request", request.getJsonString());
			obj.put("messages", toJsonMessages(request.getItems()));
			obj.put("messageId", request.getCount());

			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores the snooze state, the success flag under useCid and the pop time under popTime.
	 * loadRequests reads these back to rebuild the snooze and to drop it once the pop time has
	 * passed.
	 */
	long saveRequest(BaseCommand request, Context context) {
		long id = 0;
		try {
			SnoozeMessageRequest snoozeCommand = (SnoozeMessageRequest) request;
			ContentValues values = new ContentValues();
			values.put("aid", snoozeCommand.getAccountId());
			values.put("action", snoozeCommand.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("snooze", snoozeCommand.getSnoozed());
			obj.put("request", snoozeCommand.getJsonString());
			obj.put("messages", toJsonMessages(snoozeCommand.getItems()));
			obj.put("messageId", snoozeCommand.getCount());
			obj.put("useCid", snoozeCommand.isSuccess());
			obj.put("popTime", snoozeCommand.getExpirationTime());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores the success flag under useCid. loadRequests passes it back to the unsubscribe
	 * command.
	 */
	long insertUnsubscribeRequest(BaseCommand request, Context context) {
		long id = 0;
		try {
			UnsubscribeMessageCommand unsubscribeCommand = (UnsubscribeMessageCommand) request;
			ContentValues values = new ContentValues();
			values.put("aid", unsubscribeCommand.getAccountId());
			values.put("action", unsubscribeCommand.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("request", unsubscribeCommand.getJsonString());
			obj.put("messages", toJsonMessages(unsubscribeCommand.getItems()));
			obj.put("messageId", unsubscribeCommand.getCount());
			obj.put("useCid", unsubscribeCommand.isSuccess());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores the thread id, the star flag and the asset ids. loadRequests needs the assetIds key,
	 * or it builds nothing for the row.
	 */
	long insertStarRequest(BaseCommand request, Context context) {
		long id = 0;
		try {
			StarAssetRequest starAssetRequest = (StarAssetRequest) request;
			ContentValues values = new ContentValues();
			values.put("aid", starAssetRequest.getAccountId());
			values.put("action", starAssetRequest.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("request", starAssetRequest.getJsonString());
			obj.put("tid", starAssetRequest.getThreadId());
			obj.put("star", starAssetRequest.getStarred());
			obj.put("assetIds", starAssetRequest.getAssetIds());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores only the address and the trust flag, the two keys that case 51 in loadRequests
	 * requires.
	 */
	long insertKnownAddressRequest(BaseCommand request, Context context, int action, String knownAddress,
			boolean addTrustSender) {
		long id = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("aid", request.getAccountId());
			values.put("action", request.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("knownAddress", knownAddress);
			obj.put("addTrustSender", addTrustSender);
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Writes sgToken and collectionId under the keys that case 60 in loadRequests reads back.
	 */
	long insertCollectionRequest(BaseCommand request, Context context, String sgToken, String collectionId) {
		long id = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("aid", request.getAccountId());
			values.put("action", request.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("sgtoken", sgToken);
			obj.put("collectionId", collectionId);
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores the single id that case 63 in loadRequests needs to rebuild the command.
	 */
	long insertAccountCollectionRequest(BaseCommand request, Context context, String accountCollectionId) {
		long id = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("aid", request.getAccountId());
			values.put("action", request.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("accountCollectionId", accountCollectionId);
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * The row is stored under collectionAccountId instead of the command's account, which is why
	 * loadRequests handles action 61 without looking up an account.
	 */
	long insertRemoveFromCollectionRequest(BaseCommand request, Context context, String requestUrl, String sgToken,
			String email) {
		long id = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("aid", collectionAccountId);
			values.put("action", request.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("removeFromCollectionUrl", requestUrl);
			obj.put("sgtoken", sgToken);
			obj.put("emailToRemove", email);
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores the id array as a string inside the JSON, matching the double parse in case 55 of
	 * loadRequests.
	 */
	long insertArrayRequest(BaseCommand request, Context context, JSONArray ids, int action_) {
		long id = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("aid", request.getAccountId());
			values.put("action", request.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put(UpdateAssetHideCommand.ASSET_ACTION_KEY, action_);
			obj.put(UpdateAssetHideCommand.ASSET_IDS_KEY, ids.toString());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Wraps only the request string. Case 85 in loadRequests passes the whole stored JSON back to
	 * the command.
	 */
	long insertReclassifyRequest(BaseCommand request, Context context) {
		long id = 0;
		try {
			ReclassifyCommand reclassifyCommand = (ReclassifyCommand) request;
			ContentValues values = new ContentValues();
			values.put("aid", reclassifyCommand.getAccountId());
			values.put("action", reclassifyCommand.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("request", reclassifyCommand.getJsonString());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores the request string with the calendar id. Case 88 reads both back to rebuild the
	 * delete.
	 */
	long insertCalendarRequest(BaseCommand request, Context context) {
		long id = 0;
		try {
			DeleteCalendarEventRequest deleteCalendarEventRequest = (DeleteCalendarEventRequest) request;
			ContentValues values = new ContentValues();
			values.put("aid", deleteCalendarEventRequest.getAccountId());
			values.put("action", deleteCalendarEventRequest.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("request", deleteCalendarEventRequest.getJsonString());
			obj.put("calendarId", deleteCalendarEventRequest.getCalendarId());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Stores getCalendarId under tmpEventId. Case 79 passes it back as the temporary event id.
	 */
	long insertTempEventRequest(BaseCommand request, Context context) {
		long id = 0;
		try {
			SetCalendarEventRequest setCalendarEventRequest = (SetCalendarEventRequest) request;
			ContentValues values = new ContentValues();
			values.put("aid", setCalendarEventRequest.getAccountId());
			values.put("action", setCalendarEventRequest.getCommandId());
			values.put("date", System.currentTimeMillis());
			values.put("attempt", 0);
			values.put("status", 1);
			JSONObject obj = new JSONObject();
			obj.put("request", setCalendarEventRequest.getJsonString());
			obj.put("tmpEventId", setCalendarEventRequest.getCalendarId());
			values.put("request", obj.toString());
			id = insertValues(context, values);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Returns the new row's id taken from the returned uri. Any exception here reaches the calling
	 * insert method, which catches it and returns 0.
	 */
	long insertValues(Context context, ContentValues values) {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(SyncUpColumns.contentUri, values);
		return ContentUris.parseId(uri);
	}

	/**
	 * Ignores ids of 0 or less, so a command whose insert failed deletes nothing.
	 */
	public void deleteRequest(Context context, long rowId) {
		if (rowId > 0) {
			ContentResolver resolver = context.getContentResolver();
			resolver.delete(SyncUpColumns.contentUri, "_id=?", new String[] { rowId + "" });
		}
	}

	/**
	 * Writes each message as a JSON object. parseMessages reads back isSeen, aid, foldername, mid
	 * and cid from it. A message whose fields fail to serialise is left out of the array.
	 */
	JSONArray toJsonMessages(List<SelectedMessage> messages) {
		JSONArray array = new JSONArray();
		if (messages != null) {
			for (SelectedMessage m : messages) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("isSeen", m.isRead());
					obj.put("isStarred", m.isStarred());
					obj.put("aid", m.getGroupId());
					obj.put("foldername", m.getFolder());
					obj.put("mid", m.getLocalId());
					obj.put("cid", m.getCid());
					array.put(obj);
				} catch (Exception e) {
				}
			}
		}
		return array;
	}

	/**
	 * Entries that are not objects are skipped. Missing fields default to 0, false or an empty
	 * string, and the last two flags are always false.
	 */
	List<SelectedMessage> parseMessages(JSONArray array) {
		List<SelectedMessage> list = new ArrayList<SelectedMessage>();
		String foldername;
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				boolean isRead = obj.optBoolean("isSeen", false);
				int aid = obj.optInt("aid", 0);
				int mid = obj.optInt("mid", 0);
				foldername = obj.optString("foldername", "");
				String cid = obj.optString("cid", "");
				SelectedMessage item = new SelectedMessage(mid, aid, foldername, isRead, cid, false, false);
				list.add(item);
			} catch (Exception e) {

			}
		}
		return list;
	}

	/**
	 * Returns an empty array for null or empty input, which dispatchInsert takes as having nothing
	 * to store.
	 */
	JSONArray toJsonStrings(ArrayList<String> ids) {
		JSONArray array = new JSONArray();
		if (ids != null && !ids.isEmpty()) {
			for (String id : ids) {
				array.put(id);
			}
		}
		return array;
	}

	/**
	 * Answers an invitation (1 accept, 2 decline, 3 tentative) with the invitation's own message
	 * as its ics. The callback gets the attendee, the reply, the event and the calendar back.
	 */
	public int sendInviteReply(Account account, final String attendeeEmail, final String eventId, final String calendarId,
			final int reply, String requestMessage, final MailCallbacks.ProfileCallback callback) {
		// Goes through execute as a new request, so a row is written by insertTempEventRequest and
		// the result codes are those of execute. The callback receives null for the last two
		// values.
		return execute(new SetCalendarEventRequest(new BaseCommand.CommandListener() {
			public void onCommandResult(BaseCommand cmd, boolean success, int errorCode, String errorMsg, String errCode) {
				if (callback != null) {
					callback.onInviteReply(success, errorCode, attendeeEmail, reply, eventId, calendarId, null, null);
				}
			}
		}, account, calendarId, null, null, reply, requestMessage, eventId, null), false);
	}
}
