/*
 * Turns user actions on selected messages into two results: immediate edits to the local message
 * store, made through the ContentResolver and through in-memory MailFolder counters saved by the
 * provider, and a list of BaseCommand objects returned to the caller to run later. A typical
 * public create*Ops method groups the selection map by account, sometimes also by folder, widens
 * it to whole threads through QueryHelper, calls an apply, move or delete helper to rewrite rows
 * and counts, and then builds commands, often in chunks of ten. When the all flag meets a "to
 * specific" flag, the selection becomes a list of exceptions: every row matching the folder,
 * filter or category is changed except the listed ones. Local edits always happen before the
 * commands are built, and several helpers empty the grouped lists while chunking, so the order of
 * steps inside each method matters.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.cache.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.command.ArchiveMessagesCommand;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.BaseCommand.CommandListener;
import com.garrobex.mobile.mailcore.command.DeleteMessageRequest;
import com.garrobex.mobile.mailcore.command.FolderActionRequest;
import com.garrobex.mobile.mailcore.command.MarkFlaggedCommand;
import com.garrobex.mobile.mailcore.command.MarkMessageAsCommand;
import com.garrobex.mobile.mailcore.command.MarkSpamCommand;
import com.garrobex.mobile.mailcore.command.MoveMessagesCommand;
import com.garrobex.mobile.mailcore.command.ReclassifyCommand;
import com.garrobex.mobile.mailcore.command.SaveDraftCommand;
import com.garrobex.mobile.mailcore.command.SnoozeMessageRequest;
import com.garrobex.mobile.mailcore.command.StarAssetRequest;
import com.garrobex.mobile.mailcore.command.UnsubscribeMessageCommand;
import com.garrobex.mobile.mailcore.command.UpdateAssetHideCommand;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActionHelper {

	/**
	 * Shared by every instance method: it resolves account ids through getAccountManager2,
	 * persists changed MailFolder counters through saveFolder, adds or removes single cached
	 * messages, and is passed into some commands. Static methods take a MailProvider argument
	 * instead of using this field.
	 */
	MailProvider provider;

	public ActionHelper(MailProvider p) {
		provider = p;
	}

	/**
	 * Buckets the selection by account id. For example, entries A and B of account 1 and C of
	 * account 2 give {1: [A, B], 2: [C]}. The order inside each list follows map iteration, so no
	 * order is promised.
	 */
	SparseArray<List<SelectedMessage>> groupByAccount(Map<Pair<Integer, Integer>, SelectedMessage> messages) {
		// The loop walks a ConcurrentHashMap copy rather than the caller's map. ConcurrentHashMap
		// rejects null keys and values, so a null entry in the caller's map throws
		// NullPointerException here.
		Map<Pair<Integer, Integer>, SelectedMessage> messagesTemp = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
				messages);
		// SparseArray keeps its keys sorted, so every caller visits accounts in ascending id
		// order. Each list is a new ArrayList that several callers later empty with remove(0),
		// while the SelectedMessage objects inside stay shared with the caller's map.
		SparseArray<List<SelectedMessage>> accountRequest = new SparseArray<List<SelectedMessage>>();
		for (Map.Entry<Pair<Integer, Integer>, SelectedMessage> pair : messagesTemp.entrySet()) {
			SelectedMessage msg = pair.getValue();
			List<SelectedMessage> list = accountRequest.get(msg.getAccountId());
			if (list == null) {
				list = new ArrayList<SelectedMessage>();
				accountRequest.put(msg.getAccountId(), list);
			}
			list.add(msg);
		}
		return accountRequest;
	}

	/**
	 * Groups like groupByAccount, iterating the caller's map directly, and also gathers each
	 * account's message ids. It then asks QueryHelper for (id, folder name) pairs and writes the
	 * names back into the shared SelectedMessage objects, so the caller's map sees the new folders
	 * as well.
	 */
	SparseArray<List<SelectedMessage>> groupByAccountWithNames(Context context,
			Map<Pair<Integer, Integer>, SelectedMessage> messages) {

		SparseArray<List<SelectedMessage>> accountRequest = new SparseArray<List<SelectedMessage>>();
		HashMap<Integer, List<Integer>> accountMid = new HashMap<Integer, List<Integer>>();

		for (Map.Entry<Pair<Integer, Integer>, SelectedMessage> pair : messages.entrySet()) {
			SelectedMessage msg = pair.getValue();
			List<SelectedMessage> list = accountRequest.get(msg.getAccountId());
			List<Integer> midList = accountMid.get(msg.getAccountId());

			if (list == null) {
				list = new ArrayList<SelectedMessage>();
				accountRequest.put(msg.getAccountId(), list);
				// A fresh id list is created at the same moment as the account's message list, so
				// both always start together for a new account.
				midList = new ArrayList<Integer>();
			}
			midList.add(msg.getMessageId());
			accountMid.put(msg.getAccountId(), midList);
			list.add(msg);
		}
		// Runs one folder-name lookup per account after all messages are bucketed. A message is
		// matched against every returned pair, so the cost grows with the message count times the
		// pair count.
		for (Integer accountId : accountMid.keySet()) {
			List<Pair<Integer, String>> footerList = QueryHelper.getFolderNamesByLids(context, accountId, accountMid.get(accountId));
			for (SelectedMessage msg : accountRequest.get(accountId)) {
				for (Pair<Integer, String> pair : footerList) {
					// The first matching pair wins. A message with no matching pair keeps whatever
					// folder it already had.
					if (pair.first == msg.getMessageId()) {
						msg.setFolder(pair.second);
						break;
					}
				}
			}
		}

		return accountRequest;
	}

	/**
	 * Buckets messages by their folder name. HashMap accepts a null key, so messages without a
	 * folder end up together under null, and callers pass that key on as the folder of a command.
	 */
	HashMap<String, List<SelectedMessage>> groupByFolder(List<SelectedMessage> messages) {
		HashMap<String, List<SelectedMessage>> folderRequest = new HashMap<String, List<SelectedMessage>>();
		for (SelectedMessage msg : messages) {
			List<SelectedMessage> list = folderRequest.get(msg.getFolder());
			if (list == null) {
				list = new ArrayList<SelectedMessage>();
				folderRequest.put(msg.getFolder(), list);
			}
			list.add(msg);
		}
		return folderRequest;
	}

	/**
	 * Builds the "move everything except the selection" case. For each account with selected
	 * messages, moveByFilter moves every row matching the filter or category into targetFolder
	 * while skipping the selected lids, and one MoveMessagesCommand follows. Accounts without
	 * selected messages get the same move with no exceptions when accountId is 0. With an empty
	 * selection, only the requested account is handled, or all accounts if it is aggregated.
	 */
	private List<BaseCommand> createFolderOps(Context context, Map<Pair<Integer, Integer>, SelectedMessage> messages,
			String targetFolder, boolean toSpecificFolder, int accountId, HashMap<String, String> filterParams,
			String category) {

		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		// A drafts or outbox target is passed to moveByFilter as its resetSnooze argument, so
		// moves into those folders also zero the snooze columns of the moved rows.
		boolean isAbstractTarget = false;
		if (MailFolder.isDraftsName(targetFolder) || MailFolder.isOutboxName(targetFolder))
			isAbstractTarget = true;
		if (messages != null && messages.size() > 0) {

			List<Integer> parsedAccs = new ArrayList<Integer>();
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					List<SelectedMessage> messagesTemp = new ArrayList<SelectedMessage>();
					// When the flag is set, the exception list is widened to every message sharing
					// a thread with the selection. Otherwise the selection is used as it stands.
					if (toSpecificFolder)
						QueryHelper.appendMessagesByCid(context, list, messagesTemp);
					else
						messagesTemp = list;

					moveByFilter(context, acc.getAccountId(), messagesTemp, targetFolder, filterParams, category,
							isAbstractTarget, false);

					// With the flag set, the command carries the whole account list. Otherwise it
					// carries only the messages QueryHelper finds in the same group, and no
					// command is added when that lookup is empty.
					if (toSpecificFolder) {
						ops.add(new MoveMessagesCommand(provider, list, "", targetFolder, acc, toSpecificFolder, true,
								filterParams, category));
					} else {
						List<SelectedMessage> listCidLimited = QueryHelper.getMessagesInSameGroup(context, accId, list);
						if (listCidLimited.size() > 0) {
							ops.add(new MoveMessagesCommand(provider, listCidLimited, "", targetFolder, acc,
									toSpecificFolder, true, filterParams, category));
						}
					}

					if (!parsedAccs.contains(accId))
						parsedAccs.add(accId);
				}
			}

			// When accountId is 0, every account absent from the selection gets an unrestricted
			// filter move plus a command with a null list. joinLids turns that null into an empty
			// exclusion list, so no row is spared.
			if (accountId == 0) {
				for (Account currAcc : provider.getAccountManager2().getAccounts()) {
					if (!parsedAccs.contains(currAcc.getAccountId())) {
						moveByFilter(context, currAcc.getAccountId(), null, targetFolder, filterParams, category,
								isAbstractTarget, false);
						ops.add(new MoveMessagesCommand(provider, null, "", targetFolder, currAcc, toSpecificFolder,
								true, filterParams, category));
					}
				}
			}
		} else {
			// We will match a account here
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			// If I found it
			if (acc != null) {
				// An aggregated account stands for all accounts, so the move and the command are
				// repeated for each account the manager knows.
				if (acc.isAggregated()) {
					for (Account a : provider.getAccountManager2().getAccounts()) {
						moveByFilter(context, a.getAccountId(), null, targetFolder, filterParams, category, isAbstractTarget,
								false);
						ops.add(new MoveMessagesCommand(provider, null, "", targetFolder, a, toSpecificFolder, true,
								filterParams, category));
					}
				} else {
					moveByFilter(context, acc.getAccountId(), null, targetFolder, filterParams, category, isAbstractTarget,
							false);
					ops.add(new MoveMessagesCommand(provider, null, "", targetFolder, acc, toSpecificFolder, true,
							filterParams, category));
				}
			}
		}

		return ops;
	}

	/**
	 * Moves messages between folders. When all and toSpecificFolder are both set, the work goes to
	 * createFolderOps, which receives this method's fromSpecificFolder value as its own
	 * toSpecificFolder argument. Otherwise each account's selection is widened, moved locally
	 * through moveMessages, and turned into MoveMessagesCommands. An empty selection with
	 * toSpecificFolder moves every row of fromFolder.
	 */
	public List<BaseCommand> createSyncOps(Context context, Map<Pair<Integer, Integer>, SelectedMessage> messages,
			String fromFolder, String targetFolder, boolean fromSpecificFolder, boolean toSpecificFolder, boolean all,
			int accountId, HashMap<String, String> filterParams, String category) {

		List<BaseCommand> ops;

		if (all && toSpecificFolder) {

			ops = createFolderOps(context, messages, targetFolder, fromSpecificFolder, accountId, filterParams, category);

		} else {

			boolean isAbstractTarget = false;
			if (MailFolder.isDraftsName(targetFolder) || MailFolder.isOutboxName(targetFolder))
				isAbstractTarget = true;

			ops = new ArrayList<BaseCommand>();

			// An empty selection falls through to the else-if below, which acts only when
			// toSpecificFolder is set. Without it no command is built.
			if (messages != null && messages.size() > 0) {
				SparseArray<List<SelectedMessage>> accountRequest;
				// With all set, the grouping also refreshes each message's folder name from the
				// store before any move is counted.
				if (!all)
					accountRequest = groupByAccount(messages);
				else
					accountRequest = groupByAccountWithNames(context, messages);
				for (int i = 0; i < accountRequest.size(); ++i) {
					int accId = accountRequest.keyAt(i);
					List<SelectedMessage> list = accountRequest.get(accId);
					Account acc = provider.getAccountManager2().findAccountById(accId);

					if (acc != null) {
						boolean drafts = false;
						List<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();
						if (fromSpecificFolder) {
							// Leaving drafts or outbox widens the selection to every thread
							// member. Other source folders widen only to the visible members.
							if (MailFolder.isDraftsName(fromFolder) || MailFolder.isOutboxName(fromFolder))
								drafts = true;
							if (!drafts)
								QueryHelper.appendVisibleMessagesByCid(context, list, cidsMessages);
							else
								QueryHelper.appendMessagesByCid(context, list, cidsMessages);

						} else {
							// Without a specific source, each message is rebuilt as a new
							// SelectedMessage. It keeps the local id, account, folder, read,
							// important and pinned values and gets the literal "0" as its fifth
							// argument, so the grouped list itself is not changed here.
							for (SelectedMessage msg : list) {
								cidsMessages.add(new SelectedMessage(msg.getLocalId(), msg.getAccountId(),
										msg.getFolder(), msg.isRead(), "0", msg.isImportant(),
										msg.isPinned()));
							}
						}
						// Drafts are split three ways: important ones go to the outbox folder,
						// pinned non-important ones to the drafts folder, and the rest to
						// targetFolder. All three moves count message by message and leave snooze
						// columns alone.
						if (drafts) {
							List<List<SelectedMessage>> draftLists = partitionByType(cidsMessages);
							List<SelectedMessage> originalDrafts = draftLists.get(0);
							List<SelectedMessage> repliedForwardedList = draftLists.get(1);
							List<SelectedMessage> restOfTheDrafts = draftLists.get(2);
							if (originalDrafts.size() > 0) {
								MailFolder folder = acc.getOutboxFolder();
								moveMessages(context, acc.getAccountId(), originalDrafts, folder.getInternalName(), null, false,
										null, false);
							}
							if (repliedForwardedList.size() > 0) {
								MailFolder folder = acc.getDraftsFolder();
								moveMessages(context, acc.getAccountId(), repliedForwardedList, folder.getInternalName(), null,
										false, null, false);
							}
							if (restOfTheDrafts.size() > 0) {
								moveMessages(context, acc.getAccountId(), restOfTheDrafts, targetFolder, null, false, null,
										false);
							}
						} else
							moveMessages(context, acc.getAccountId(), cidsMessages, targetFolder, fromFolder,
									toSpecificFolder, filterParams, isAbstractTarget);

						if (fromSpecificFolder) {

							// Without a specific target, the grouped list is consumed ten at a
							// time, and each chunk becomes its own command. For example, 23
							// messages give commands of 10, 10 and 3, and the list is empty
							// afterwards. The do-while always runs once, which is safe because a
							// grouped list is never empty.
							if (!toSpecificFolder) {
								// Send the requested messages in chunks of at most 10
								do {
									List<SelectedMessage> requestMessages = new ArrayList<SelectedMessage>();
									int limit = list.size() > 10 ? 10 : list.size();
									for (int j = 0; j < limit; ++j) {
										SelectedMessage sm = list.get(0);
										requestMessages.add(sm);
										list.remove(0);
									}
									ops.add(new MoveMessagesCommand(provider, requestMessages, fromFolder,
											targetFolder, acc, fromSpecificFolder, toSpecificFolder, null, null));
								} while (list.size() > 0);
							} else {
								// With both flags set, one command carries the whole list as its
								// exception list, together with the filter and category.
								ops.add(new MoveMessagesCommand(provider, list, fromFolder, targetFolder, acc,
										fromSpecificFolder, toSpecificFolder, filterParams, category));
							}

						} else {
							// Without a specific source, only messages found in the same group are
							// sent. An empty lookup adds no command, even though the local move
							// has already happened.
							List<SelectedMessage> listCidLimited = QueryHelper.getMessagesInSameGroup(context, accId, list);
							if (listCidLimited.size() > 0) {
								ops.add(new MoveMessagesCommand(provider, listCidLimited, fromFolder,
										targetFolder, acc, fromSpecificFolder, toSpecificFolder, null, null));
							}
						}
					}
				}
			} else if (toSpecificFolder) {
				// With no selection, the whole of fromFolder is moved in the requested account.
				// The null list leaves nothing excluded, and the move's counters treat the kept
				// set as empty.
				Account acc = provider.getAccountManager2().findAccountById(accountId);
				if (acc != null) {
					moveMessages(context, acc.getAccountId(), null, targetFolder, fromFolder, toSpecificFolder, filterParams,
							isAbstractTarget);
					ops.add(new MoveMessagesCommand(provider, null, fromFolder, targetFolder, acc,
							fromSpecificFolder, toSpecificFolder, filterParams, category));
				}
			}
		}
		return ops;
	}

	/**
	 * Deletes messages. When all and toTrash are both set, createStarredOps does the work.
	 * Otherwise, per account, the selection is widened, applyDelete changes the local store, and
	 * DeleteMessageRequests are built. Throughout, toTrash is passed to applyDelete as its
	 * markFlagged argument: true treats the list as messages to keep in fromFolder, false as
	 * messages to delete. An empty selection with toTrash empties fromFolder of the requested
	 * account.
	 */
	public List<BaseCommand> createMessageOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, String fromFolder, boolean fromSpecificFolder,
			boolean toTrash, boolean all, int accountId, HashMap<String, String> filterParams, String category) {

		List<BaseCommand> ops;

		if (all && toTrash) {

			ops = createStarredOps(context, listener, messages, fromSpecificFolder, accountId, filterParams, category);

		} else {
			ops = new ArrayList<BaseCommand>();
			if (messages != null && messages.size() > 0) {
				SparseArray<List<SelectedMessage>> accountRequest;
				if (!all)
					accountRequest = groupByAccount(messages);
				else
					accountRequest = groupByAccountWithNames(context, messages);
				for (int i = 0; i < accountRequest.size(); ++i) {
					int accId = accountRequest.keyAt(i);
					List<SelectedMessage> list = accountRequest.get(accId);

					Account acc = provider.getAccountManager2().findAccountById(accId);

					if (acc != null) {
						// This branch runs only with a specific source folder and a non-empty
						// name. Otherwise the code falls to the per-folder branch further down.
						if (fromSpecificFolder && !TextUtils.isEmpty(fromFolder)) {

							List<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();

							if (MailFolder.isDraftsName(fromFolder) || MailFolder.isOutboxName(fromFolder))
								QueryHelper.appendMessagesByCidInFolder(context, list, fromFolder, cidsMessages);
							else
								QueryHelper.appendMessagesByCid(context, list, cidsMessages);

							// Local changes run before the grouped list is chunked below, because
							// the chunking empties that list.
							applyDelete(context, accId, cidsMessages, fromFolder, toTrash, filterParams);

							if (!toTrash) {
								// Instead of CIDs we just have to remove the individual requested messages
								do {
									List<SelectedMessage> requestMessages = new ArrayList<SelectedMessage>();
									int limit = list.size() > 10 ? 10 : list.size();
									for (int j = 0; j < limit; ++j) {
										SelectedMessage m = list.get(0);
										if (m.getMessageId() > 0) {
											requestMessages.add(m);
										}
										list.remove(0);
									}
									if (requestMessages.size() > 0) {
										ops.add(new DeleteMessageRequest(listener, requestMessages, fromFolder, acc,
												fromSpecificFolder));
									}
								} while (list.size() > 0);
							} else {
								// With toTrash, a single request carries the whole list, which the
								// local step treated as the messages to keep.
								ops.add(new DeleteMessageRequest(listener, list, fromFolder, acc, fromSpecificFolder,
										toTrash, null, null));
							}

						} else {
							List<SelectedMessage> cidsList = new ArrayList<SelectedMessage>();
							if (fromSpecificFolder) {
								QueryHelper.appendMessagesByCid(context, list, cidsList);
							} else {
								cidsList = QueryHelper.getMessagesInSameGroup(context, accId, list);

								// When the group lookup finds nothing and exactly one message was
								// selected, that message is used alone and handed to
								// provider.addMessage. Larger selections with no group match
								// produce no local change and no request.
								if (cidsList.size() == 0 && list.size() == 1) {
									cidsList.add(list.get(0));
									provider.addMessage(list.get(0));
								}
							}

							// Each folder gets its own local delete and its own request, and the
							// request is labelled with the folder name that groupByFolder used as
							// key.
							HashMap<String, List<SelectedMessage>> folderRequest = groupByFolder(cidsList);
							for (Map.Entry<String, List<SelectedMessage>> entry : folderRequest.entrySet()) {
								List<SelectedMessage> currMessages = entry.getValue();

								if (acc != null && currMessages != null && currMessages.size() > 0) {

									// The per-folder delete passes no filter parameters, and it
									// passes fromFolder rather than the group key as the folder
									// name.
									applyDelete(context, accId, currMessages, fromFolder, toTrash, null);
									List<SelectedMessage> currCidsList = null;
									// Without a specific source, messages with a non-positive id
									// are dropped from the request but were still processed by the
									// local delete above.
									if (!fromSpecificFolder) {
										currCidsList = new ArrayList<SelectedMessage>();
										for (SelectedMessage msg : currMessages) {
											if (msg.getMessageId() > 0) {
												currCidsList.add(msg);
											}
										}
									} else {
										currCidsList = currMessages;
									}
									if (currCidsList.size() > 0)
										ops.add(new DeleteMessageRequest(listener, currCidsList, entry.getKey(),
												acc, fromSpecificFolder, toTrash, null, null));
								}
							}
						}
					}
				}
			} else if (toTrash) {
				// We will match a account here
				Account acc = provider.getAccountManager2().findAccountById(accountId);
				// If I found it
				if (acc != null) {
					// No selection: a trash-all on one account only, with a null keep list. Unlike
					// the all-flag path, an aggregated account is not expanded here.
					applyDelete(context, acc.getAccountId(), null, fromFolder, toTrash, filterParams);
					ops.add(new DeleteMessageRequest(listener, null, fromFolder, acc, fromSpecificFolder, toTrash,
							filterParams, category));
				}
			}
		}

		return ops;
	}

	/**
	 * Handles "delete all except the selection". For each account, the selection is widened (by
	 * thread when fromSpamOrTrash, otherwise by group), every row matching the filter or category
	 * except those lids moves into the account's trash, and a DeleteMessageRequest with an empty
	 * folder name is added. Accounts with no trash folder skip the local move but still get the
	 * request.
	 */
	private List<BaseCommand> createStarredOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean fromSpamOrTrash, int accountId,
			HashMap<String, String> filterParams, String category) {
		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		if (messages != null && messages.size() > 0) {
			List<Integer> parsedAccs = new ArrayList<Integer>();
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					List<SelectedMessage> messagesTemp = new ArrayList<SelectedMessage>();
					// When fromSpamOrTrash is set, the keep list is widened by thread. Otherwise
					// it is widened by group, so the exception list never holds fewer messages
					// than the selection.
					if (fromSpamOrTrash)
						QueryHelper.appendMessagesByCid(context, list, messagesTemp);
					else
						messagesTemp = QueryHelper.getMessagesInSameGroup(context, accId, list);

					if (acc.getTrashFolder() != null) {
						// The moves clear snooze columns (resetSnooze true). Unread rows keep
						// seen=0 and are added to the trash folder's unread count.
						moveByFilter(context, acc.getAccountId(), messagesTemp, acc.getTrashFolder().getInternalName(),
								filterParams, category, true, false);
					}

					ops.add(new DeleteMessageRequest(listener, messagesTemp, "", acc, fromSpamOrTrash, true,
							filterParams, category));

					if (!parsedAccs.contains(accId))
						parsedAccs.add(accId);
				}
			}

			// Accounts with no selected message move everything matching. These moves pass
			// markSeen true, so the rows become seen and add nothing to trash's unread count,
			// unlike the selected-account moves above.
			if (accountId == 0) {
				for (Account currAcc : provider.getAccountManager2().getAccounts()) {
					if (!parsedAccs.contains(currAcc.getAccountId())) {
						MailFolder folder = currAcc.getTrashFolder();
						if (folder != null)
							moveByFilter(context, currAcc.getAccountId(), null, folder.getInternalName(), filterParams,
									category, true, true);
						ops.add(new DeleteMessageRequest(listener, null, "", currAcc, fromSpamOrTrash, true,
								filterParams, category));
					}
				}
			}
		} else {
			// We will match a account here
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			// If I found it
			if (acc != null) {
				// With no selection, an aggregated account repeats the trash move and the request
				// for every account. A plain account handles only itself.
				if (acc.isAggregated()) {
					for (Account a : provider.getAccountManager2().getAccounts()) {
						MailFolder folder = a.getTrashFolder();
						if (folder != null)
							moveByFilter(context, a.getAccountId(), null, folder.getInternalName(), filterParams, category,
									true, false);
						ops.add(new DeleteMessageRequest(listener, null, "", a, fromSpamOrTrash, true, filterParams,
								category));
					}
				} else {
					MailFolder folder = acc.getTrashFolder();
					if (folder != null)
						moveByFilter(context, acc.getAccountId(), null, folder.getInternalName(), filterParams, category,
								true, false);
					ops.add(new DeleteMessageRequest(listener, null, "", acc, fromSpamOrTrash, true, filterParams,
							category));
				}
			}
		}

		return ops;
	}

	/**
	 * Archives messages. When all and toSpecificFolder are both set, createArchiveAllOps does the
	 * work. Otherwise, per account, applyArchive changes the local store and paired
	 * ArchiveMessagesCommand and MarkMessageAsCommand (read) requests are built. Gmail accounts
	 * ask getOrCreateArchive with false, others with true, and the returned folder receives the
	 * archived counts.
	 */
	public List<BaseCommand> createArchiveOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, String fromFolder, boolean fromSpecificFolder,
			boolean toSpecificFolder, boolean all, int accountId, HashMap<String, String> filterParams,
			String category) {

		List<BaseCommand> ops;

		if (all && toSpecificFolder) {
			ops = createArchiveAllOps(context, listener, messages, fromSpecificFolder, accountId, filterParams,
					category);
		} else {
			ops = new ArrayList<BaseCommand>();
			if (messages != null && messages.size() > 0) {
				SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
				for (int i = 0; i < accountRequest.size(); ++i) {
					int accId = accountRequest.keyAt(i);
					List<SelectedMessage> list = accountRequest.get(accId);
					Account acc = provider.getAccountManager2().findAccountById(accId);
					if (acc != null) {
						MailFolder archiveFolder = acc.getOrCreateArchive(!acc.isGmail());
						// With a specific source, the selection is widened by thread before the
						// local archive. The requests still use the unwidened grouped list.
						if (fromSpecificFolder) {
							List<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();
							QueryHelper.appendMessagesByCid(context, list, cidsMessages);
							applyArchive(context, accId, cidsMessages, fromFolder, archiveFolder, toSpecificFolder);
							if (!toSpecificFolder) {
								// Send the requested messages in chunks of at most 10
								do {
									List<SelectedMessage> requestMessages = new ArrayList<SelectedMessage>();
									int limit = list.size() > 10 ? 10 : list.size();
									for (int j = 0; j < limit; ++j) {
										requestMessages.add(list.get(0));
										list.remove(0);
									}
									ops.add(new ArchiveMessagesCommand(listener, requestMessages, fromFolder, acc,
											fromSpecificFolder, toSpecificFolder, null, null));
									ops.add(new MarkMessageAsCommand(listener, requestMessages, true, fromFolder, acc,
											fromSpecificFolder, toSpecificFolder, null, null));
								} while (list.size() > 0);
							} else {
								// For the keep-list case, the read request is added before the
								// archive request, the reverse of the chunked path.
								ops.add(new MarkMessageAsCommand(listener, list, true, fromFolder, acc,
										fromSpecificFolder, toSpecificFolder, null, null));
								ops.add(new ArchiveMessagesCommand(listener, list, fromFolder, acc,
										fromSpecificFolder, toSpecificFolder, null, null));
							}
						} else {
							HashMap<String, List<SelectedMessage>> folderRequest = groupByFolder(
									QueryHelper.getMessagesInSameGroup(context, accId, list));
							// Messages are widened to their group and bucketed by folder. Any
							// bucket whose name is an archive name is skipped, so it gets neither
							// a local change nor a request.
							for (String folderName : folderRequest.keySet()) {
								// Messages already in the archive are skipped
								if (!MailFolder.isArchiveName(folderName)) {
									List<SelectedMessage> currList = folderRequest.get(folderName);
									if (acc != null && currList != null && currList.size() > 0) {
										// The bucket's folder name is passed as the source, so
										// applyArchive counts only messages whose own folder
										// equals it.
										applyArchive(context, accId, currList, folderName, archiveFolder,
												toSpecificFolder);
										ops.add(new ArchiveMessagesCommand(listener, currList, folderName, acc,
												fromSpecificFolder));
										ops.add(new MarkMessageAsCommand(listener, currList, true, folderName, acc,
												fromSpecificFolder));
									}
								}
							}
						}
					}
				}
			} else if (toSpecificFolder) {
				Account acc = provider.getAccountManager2().findAccountById(accountId);
				if (acc != null) {
					// No selection with a specific target archives the whole of fromFolder:
					// applyArchive gets a null keep list, and the requests carry null lists.
					MailFolder archiveFolder = acc.getOrCreateArchive(!acc.isGmail());
					applyArchive(context, acc.getAccountId(), null, fromFolder, archiveFolder, toSpecificFolder);
					ops.add(new MarkMessageAsCommand(listener, null, true, fromFolder, acc, fromSpecificFolder,
							toSpecificFolder, null, null));
					ops.add(new ArchiveMessagesCommand(listener, null, fromFolder, acc, fromSpecificFolder,
							toSpecificFolder, null, null));
				}
			}
		}
		return ops;
	}

	/**
	 * Handles "archive everything except the selection". For each account, the widened exception
	 * list stays behind while every row matching the filter or category moves into the archive,
	 * marked seen and unsnoozed. setFlagsByCategory then sets seen on the matching rows, and
	 * archive plus read requests follow. Accounts without selected messages, or all accounts for
	 * an aggregated id, get the same treatment without exceptions.
	 */
	private List<BaseCommand> createArchiveAllOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean fromSpamOrTrash, int accountId,
			HashMap<String, String> filterParams, String category) {
		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		if (messages != null && messages.size() > 0) {
			List<Integer> parsedAccs = new ArrayList<Integer>();
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);

				if (acc != null) {

					List<SelectedMessage> messagesTemp = new ArrayList<SelectedMessage>();
					if (fromSpamOrTrash)
						QueryHelper.appendMessagesByCid(context, list, messagesTemp);
					else
						messagesTemp = QueryHelper.getMessagesInSameGroup(context, accId, list);

					// Archive creation is always requested here, whatever kind of account it is. A
					// null result skips the local move only.
					MailFolder folder = acc.getOrCreateArchive(true);
					if (folder != null)
						moveByFilter(context, acc.getAccountId(), messagesTemp, folder.getInternalName(), filterParams,
								category, true, true);

					// The requests carry the original grouped list, not the widened messagesTemp
					// list used for the local move.
					ops.add(new ArchiveMessagesCommand(listener, list, "", acc, fromSpamOrTrash, true, filterParams,
							category));
					ops.add(new MarkMessageAsCommand(listener, list, true, "", acc, fromSpamOrTrash, true,
							filterParams, category));
					// Runs after moveByFilter, so it updates rows already relabelled.
					// fromSpamOrTrash picks the exclusion key: thread ids when true, group ids
					// when false. It throws IllegalArgumentException when neither a category nor a
					// "seen" or "flagged" filter key is present.
					setFlagsByCategory(context, true, fromSpamOrTrash, accId, list, filterParams, category);

					if (!parsedAccs.contains(accId))
						parsedAccs.add(accId);
				}
			}

			if (accountId == 0) {
				for (Account acc : provider.getAccountManager2().getAccounts()) {
					if (!parsedAccs.contains(acc.getAccountId())) {
						MailFolder folder = acc.getOrCreateArchive(true);
						if (folder != null)
							moveByFilter(context, acc.getAccountId(), null, folder.getInternalName(), filterParams, category,
									true, true);
						setFlagsByCategory(context, true, fromSpamOrTrash, acc.getAccountId(), null, filterParams, category);
						ops.add(new ArchiveMessagesCommand(listener, null, "", acc, fromSpamOrTrash, true,
								filterParams, category));
						ops.add(new MarkMessageAsCommand(listener, null, true, "", acc, fromSpamOrTrash, true,
								filterParams, category));
					}
				}
			}
		} else {
			// We will match a account here
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			// If I found it
			if (acc != null) {
				if (acc.isAggregated()) {
					for (Account a : provider.getAccountManager2().getAccounts()) {
						// getOrCreateArchive(true) is called once for the null check and again for
						// the name, so it must return the same folder on repeated calls.
						if (a.getOrCreateArchive(true) != null)
							moveByFilter(context, a.getAccountId(), null, a.getOrCreateArchive(true).getInternalName(),
									filterParams, category, true, true);
						setFlagsByCategory(context, true, fromSpamOrTrash, a.getAccountId(), null, filterParams, category);
						ops.add(new MarkMessageAsCommand(listener, null, true, "", a, fromSpamOrTrash, true,
								filterParams, category));
						ops.add(new ArchiveMessagesCommand(listener, null, "", a, fromSpamOrTrash, true,
								filterParams, category));
					}
				} else {
					if (acc.getOrCreateArchive(true) != null)
						moveByFilter(context, acc.getAccountId(), null, acc.getOrCreateArchive(true).getInternalName(),
								filterParams, category, true, true);
					setFlagsByCategory(context, true, fromSpamOrTrash, acc.getAccountId(), null, filterParams, category);
					ops.add(new MarkMessageAsCommand(listener, null, true, "", acc, fromSpamOrTrash, true,
							filterParams, category));
					ops.add(new ArchiveMessagesCommand(listener, null, "", acc, fromSpamOrTrash, true, filterParams,
							category));
				}
			}
		}

		return ops;
	}

	/**
	 * Snoozes each selected message locally, then adds a SnoozeMessageRequest and a read
	 * MarkMessageAsCommand for "Inbox", but only when popTime is still in the future by the wall
	 * clock. A popTime in the past changes only local rows. byCids is passed to the read request
	 * as its specific-folder flag.
	 */
	public List<BaseCommand> createSnoozeOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, long endTime, long popTime, boolean byCids) {

		List<BaseCommand> ops = new ArrayList<BaseCommand>();

		if (messages != null && messages.size() > 0) {
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					for (SelectedMessage msg : list) {
						// The argument order puts this method's endTime into the snoozeDate column
						// and popTime into popDate, because applySnooze names its parameters
						// snoozeTime and endTime.
						applySnooze(context, acc, msg, endTime, popTime, byCids);
					}

					if (popTime > System.currentTimeMillis()) {
						ops.add(new SnoozeMessageRequest(listener, list, acc, true, endTime, popTime, byCids));
						ops.add(new MarkMessageAsCommand(listener, list, true, "Inbox", acc, byCids, false, null, null));
					}
				}
			}

		}

		return ops;
	}

	/**
	 * Undoes snoozes: every selected message has its snooze columns cleared locally, and each
	 * account gets one SnoozeMessageRequest with false and zero times. Unlike snoozing, no clock
	 * check applies.
	 */
	public List<BaseCommand> createBulkOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean byCids) {

		List<BaseCommand> ops = new ArrayList<BaseCommand>();

		if (messages != null && messages.size() > 0) {
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					for (SelectedMessage msg : list) {
						clearSnooze(context, acc, msg, byCids);
					}

					ops.add(new SnoozeMessageRequest(listener, list, acc, false, 0L, 0L, byCids));

				}
			}

		}

		return ops;
	}

	/**
	 * Marks or unmarks spam. When all and toSpecificFolder are both set, createSpamAllOps does the
	 * work. Otherwise applySpam moves eligible messages between spam and the primary folder (or
	 * deletes them when no spam folder exists), and MarkSpamCommands follow. Note that applySpam
	 * receives fromFolder in the parameter it calls category.
	 */
	public List<BaseCommand> createSpamOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, String fromFolder, boolean markSpam,
			boolean fromSpecificFolder, boolean toSpecificFolder, boolean all, int accountId,
			HashMap<String, String> filterParams, String category) {

		List<BaseCommand> ops;

		if (all && toSpecificFolder) {
			ops = createSpamAllOps(context, listener, messages, markSpam, fromSpecificFolder, accountId, filterParams,
					category);
		} else {
			ops = new ArrayList<BaseCommand>();
			if (messages != null && messages.size() > 0) {
				SparseArray<List<SelectedMessage>> accountRequest;
				if (!all)
					accountRequest = groupByAccount(messages);
				else
					accountRequest = groupByAccountWithNames(context, messages);
				for (int i = 0; i < accountRequest.size(); ++i) {
					int accId = accountRequest.keyAt(i);
					List<SelectedMessage> list = accountRequest.get(accId);
					Account acc = provider.getAccountManager2().findAccountById(accId);
					if (acc != null) {
						List<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();
						if (fromSpecificFolder) {
							// Marking spam widens only to visible thread members. Unmarking widens
							// to all of them.
							if (markSpam)
								QueryHelper.appendVisibleMessagesByCid(context, list, cidsMessages);
							else
								QueryHelper.appendMessagesByCid(context, list, cidsMessages);
							// applySpam must run first, because the chunking below empties
							// cidsMessages with remove(0).
							applySpam(context, accId, markSpam, cidsMessages, toSpecificFolder, fromFolder, null);
							if (!toSpecificFolder) {
								// Send the messages in chunks of at most 10
								do {
									List<SelectedMessage> requestMessages = new ArrayList<SelectedMessage>();
									// This chunking walks the widened list, not the grouped one.
									// For example, 12 widened messages give commands of 10 and 2.
									// If widening found nothing, the do-while still adds one
									// command with an empty list.
									int limit = cidsMessages.size() > 10 ? 10 : cidsMessages.size();
									for (int j = 0; j < limit; ++j) {
										requestMessages.add(cidsMessages.get(0));
										cidsMessages.remove(0);
									}
									ops.add(new MarkSpamCommand(listener, requestMessages, markSpam, fromFolder, acc,
											fromSpecificFolder, toSpecificFolder, null, null));
								} while (cidsMessages.size() > 0);
							} else {
								ops.add(new MarkSpamCommand(listener, cidsMessages, markSpam, fromFolder, acc,
										fromSpecificFolder, toSpecificFolder, filterParams, category));
							}
						} else {
							// Unmarking widens each message to its group before bucketing by
							// folder. Marking uses only the selection.
							HashMap<String, List<SelectedMessage>> folderRequest = !markSpam
									? groupByFolder(QueryHelper.getMessagesInSameGroup(context, accId, list))
									: groupByFolder(list);
							for (Map.Entry<String, List<SelectedMessage>> entry : folderRequest.entrySet()) {
								List<SelectedMessage> currList = entry.getValue();
								if (acc != null && currList != null && currList.size() > 0) {
									// Each bucket goes through applySpam, which drops messages
									// whose folder is already in the requested spam state before
									// moving them.
									applySpam(context, accId, markSpam, currList, toSpecificFolder, fromFolder, null);
									ops.add(new MarkSpamCommand(listener, currList, markSpam, entry.getKey(), acc,
											fromSpecificFolder, toSpecificFolder, null, null));
								}
							}
						}
					}
				}
			} else {
				// An empty selection always reaches this branch, whatever toSpecificFolder is. It
				// applies spam to the whole account with a null list, which applySpam turns into
				// an empty list of messages to move.
				Account acc = provider.getAccountManager2().findAccountById(accountId);
				if (acc != null) {
					applySpam(context, acc.getAccountId(), markSpam, null, toSpecificFolder, fromFolder, filterParams);
					ops.add(new MarkSpamCommand(listener, null, markSpam, fromFolder, acc, fromSpecificFolder,
							toSpecificFolder, filterParams, category));
				}
			}
		}
		return ops;
	}

	/**
	 * Handles "spam or unspam everything matching a filter or category except the selection". With
	 * fromSpamOrTrash, the exceptions are widened by thread (visible members only when marking).
	 * applySpamAll then moves matching rows to spam or the primary folder, or deletes them when
	 * marking and no spam folder exists. One MarkSpamCommand per account follows, with the same
	 * account-0 and aggregated handling as the other all-paths.
	 */
	public List<BaseCommand> createSpamAllOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean markSpam, boolean fromSpamOrTrash,
			int accountId, HashMap<String, String> filterParams, String category) {
		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		if (messages != null && messages.size() > 0) {
			List<Integer> parsedAccs = new ArrayList<Integer>();
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					List<SelectedMessage> messagesTemp = new ArrayList<SelectedMessage>();
					if (fromSpamOrTrash) {
						if (markSpam)
							QueryHelper.appendVisibleMessagesByCid(context, list, messagesTemp);
						else
							QueryHelper.appendMessagesByCid(context, list, messagesTemp);
					} else {
						messagesTemp = list;
					}
					// The local change sees the same exception list that the command carries.
					applySpamAll(context, accId, markSpam, messagesTemp, filterParams, category);
					ops.add(new MarkSpamCommand(listener, messagesTemp, markSpam, "", acc, fromSpamOrTrash, true,
							filterParams, category));
					if (!parsedAccs.contains(accId))
						parsedAccs.add(accId);
				}
			}
			if (accountId == 0) {
				for (Account currAcc : provider.getAccountManager2().getAccounts()) {
					if (!parsedAccs.contains(currAcc.getAccountId())) {
						applySpamAll(context, currAcc.getAccountId(), markSpam, null, filterParams, category);
						ops.add(new MarkSpamCommand(listener, null, markSpam, "", currAcc, fromSpamOrTrash, true,
								filterParams, category));
					}
				}
			}
		} else {
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			if (acc != null) {
				if (acc.isAggregated()) {
					for (Account a : provider.getAccountManager2().getAccounts()) {
						applySpamAll(context, a.getAccountId(), markSpam, null, filterParams, category);
						ops.add(new MarkSpamCommand(listener, null, markSpam, "", a, fromSpamOrTrash, true,
								filterParams, category));
					}
				} else {
					applySpamAll(context, acc.getAccountId(), markSpam, null, filterParams, category);
					ops.add(new MarkSpamCommand(listener, null, markSpam, "", acc, fromSpamOrTrash, true,
							filterParams, category));
				}
			}
		}
		return ops;
	}

	/**
	 * Sets or clears the flagged column. The parameter named markAsRead supplies the value through
	 * applyFlag. When all and toSpecificCategory are both set, createCategoryAllOps does the work.
	 * Otherwise per account: with a specific source, the selection is widened by thread and
	 * MarkFlaggedCommands are chunked or sent whole. Without one, messages are bucketed by folder
	 * and flagged per bucket.
	 */
	public List<BaseCommand> createCategoryOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, String category, boolean markAsRead,
			boolean fromSpecificCategory, boolean toSpecificCategory, boolean all, int accountId,
			HashMap<String, String> filterParams, String filterName) {

		if (all && toSpecificCategory) {
			return createCategoryAllOps(context, listener, messages, markAsRead, fromSpecificCategory, accountId,
					filterParams, filterName);
		}

		List<BaseCommand> ops = new ArrayList<BaseCommand>();

		if (messages != null && messages.size() > 0) {

			SparseArray<List<SelectedMessage>> accountRequest;

			if (!all)
				accountRequest = groupByAccount(messages);
			else
				accountRequest = groupByAccountWithNames(context, messages);

			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					if (fromSpecificCategory) {

						List<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();
						// Here we have to get cids associated with those messages
						QueryHelper.appendMessagesByCid(context, list, cidsMessages);
						// Without a specific target, only the listed rows are flagged. With one,
						// every row of the category folder except the listed lids is flagged, and
						// applyFlag throws if category is empty.
						if (!toSpecificCategory)
							applyFlag(context, accId, cidsMessages, markAsRead, null, false, null);
						else
							applyFlag(context, accId, cidsMessages, markAsRead, category, toSpecificCategory,
									filterParams);

						// Chunking empties the grouped list after the local flag was applied to
						// the widened list, so the two lists differ in scope.
						if (!toSpecificCategory) {
							// Instead of CIDs we just have to remove the individual requested messages
							do {
								List<SelectedMessage> requestMessages = new ArrayList<SelectedMessage>();
								int limit = list.size() > 10 ? 10 : list.size();
								for (int j = 0; j < limit; ++j) {
									requestMessages.add(list.get(0));
									list.remove(0);
								}
								ops.add(new MarkFlaggedCommand(listener, requestMessages, markAsRead, category, acc,
										fromSpecificCategory, toSpecificCategory, null, null));
							} while (list.size() > 0);
						} else {
							ops.add(new MarkFlaggedCommand(listener, list, markAsRead, category, acc,
									fromSpecificCategory, toSpecificCategory, null, null));
						}

					} else {
						HashMap<String, List<SelectedMessage>> folderRequest;
						// Setting the flag uses only the selection. Clearing it widens to the
						// whole group, so every group member loses the flag.
						if (markAsRead) {
							folderRequest = groupByFolder(list);
						} else {
							List<SelectedMessage> queryMessages = QueryHelper.getMessagesInSameGroup(context, accId, list);
							folderRequest = groupByFolder(queryMessages);
						}

						for (Map.Entry<String, List<SelectedMessage>> entry : folderRequest.entrySet()) {

							List<SelectedMessage> listToApply = entry.getValue();

							if (acc != null && listToApply != null && listToApply.size() > 0) {

								// When toSpecificCategory is set, applyFlag flags every row of the
								// bucket's folder except the bucket's lids, instead of only the
								// listed ones.
								applyFlag(context, accId, listToApply, markAsRead, entry.getKey(), toSpecificCategory,
										null);

								ops.add(new MarkFlaggedCommand(listener, listToApply, markAsRead, entry.getKey(), acc,
										fromSpecificCategory, toSpecificCategory, null, null));
							}
						}
					}
				}
			}
		} else if (toSpecificCategory) {
			// We will match a account here
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			// If I found it
			if (acc != null) {

				// No selection with a specific target flags every row of the category folder in
				// that account. The command carries filterName as its category.
				applyFlag(context, acc.getAccountId(), null, markAsRead, category, toSpecificCategory, filterParams);

				ops.add(new MarkFlaggedCommand(listener, null, markAsRead, category, acc, fromSpecificCategory,
						toSpecificCategory, filterParams, filterName));

			}
		}
		return ops;
	}

	/**
	 * Applies the flagged value (markingStarred) to every row matching a filter or category,
	 * except the widened selection, in each affected account. Every MarkFlaggedCommand it builds
	 * is labelled "Inbox". Account 0 and aggregated accounts fan out to all accounts, as in the
	 * other all-paths.
	 */
	private List<BaseCommand> createCategoryAllOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean markingStarred, boolean fromSpamOrTrash,
			int accountId, HashMap<String, String> filterParams, String category) {
		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		if (messages != null && messages.size() > 0) {
			List<Integer> parsedAccs = new ArrayList<Integer>();
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);

				if (acc != null) {

					List<SelectedMessage> messagesTemp = new ArrayList<SelectedMessage>();
					if (fromSpamOrTrash)
						QueryHelper.appendMessagesByCid(context, list, messagesTemp);
					else
						messagesTemp = list;

					// isFilter true makes applyFilterFlags write the flagged column and skip all
					// folder unread counting.
					applyFilterFlags(context, accId, messagesTemp, markingStarred, true, filterParams, category,
							fromSpamOrTrash);

					ops.add(new MarkFlaggedCommand(listener, messagesTemp, markingStarred, "Inbox", acc,
							fromSpamOrTrash, true, filterParams, category));

					if (!parsedAccs.contains(accId))
						parsedAccs.add(accId);
				}
			}

			if (accountId == 0) {
				for (Account acc : provider.getAccountManager2().getAccounts()) {
					if (!parsedAccs.contains(acc.getAccountId())) {
						applyFilterFlags(context, acc.getAccountId(), null, markingStarred, true, filterParams, category,
								fromSpamOrTrash);
						ops.add(new MarkFlaggedCommand(listener, null, markingStarred, "Inbox", acc, fromSpamOrTrash,
								true, filterParams, category));
					}
				}
			}
		} else {
			// We will match a account here
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			// If I found it
			if (acc != null) {
				if (acc.isAggregated()) {
					for (Account a : provider.getAccountManager2().getAccounts()) {
						applyFilterFlags(context, a.getAccountId(), null, markingStarred, true, filterParams, category,
								fromSpamOrTrash);
						ops.add(new MarkFlaggedCommand(listener, null, markingStarred, "Inbox", a, fromSpamOrTrash,
								true, filterParams, category));
					}
				} else {
					applyFilterFlags(context, acc.getAccountId(), null, markingStarred, true, filterParams, category,
							fromSpamOrTrash);
					ops.add(new MarkFlaggedCommand(listener, null, markingStarred, "Inbox", acc, fromSpamOrTrash,
							true, filterParams, category));
				}
			}
		}

		return ops;
	}

	/**
	 * Marks messages read or unread, with onStack as the seen value. When all and toSpecificFolder
	 * are both set, createUnreadListOps does the work. Otherwise each account's messages are
	 * written locally and MarkMessageAsCommands are built per account or per folder. The "to
	 * specific" variants treat the list as exceptions and recompute a folder's unread count from
	 * scratch, while the plain variants adjust counts message by message.
	 */
	public List<BaseCommand> createStarOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean onStack, String fromFolder,
			boolean fromSpecificFolder, boolean toSpecificFolder, boolean all, int accountId,
			HashMap<String, String> filterParams, String category) {

		if (all && toSpecificFolder) {

			return createUnreadListOps(context, listener, messages, onStack, fromSpecificFolder, accountId,
					filterParams, category);

		} else {

			List<BaseCommand> ops = new ArrayList<BaseCommand>();

			if (messages != null && messages.size() > 0) {
				SparseArray<List<SelectedMessage>> accountRequest;
				if (!all) {
					accountRequest = groupByAccount(messages);
				} else
					accountRequest = groupByAccountWithNames(context, messages);

				for (int i = 0; i < accountRequest.size(); ++i) {

					int accId = accountRequest.keyAt(i);

					Account acc = provider.getAccountManager2().findAccountById(accId);

					if (acc != null) {

						List<SelectedMessage> list = accountRequest.get(accId);

						if (fromSpecificFolder) {

							List<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();

							QueryHelper.appendMessagesByCid(context, list, cidsMessages);

							if (toSpecificFolder) {
								// markReadExcept is not limited to fromFolder: it sets seen on
								// every row of the account except the widened lids, and on every
								// row when the list is empty.
								markReadExcept(context, accId, cidsMessages, onStack);

								// updateFolderUnread sets and saves the folder's unread count.
								updateFolderUnread(accId, onStack, cidsMessages, fromFolder);
							} else {

								markRead(context, accId, cidsMessages, onStack);

								// Counts change only for messages whose read state flips, one per
								// message, each in its own folder.
								updateUnreadCounts(accId, onStack, cidsMessages);

							}

							ops.add(new MarkMessageAsCommand(listener, list, onStack, fromFolder, acc,
									fromSpecificFolder, toSpecificFolder, null, null));
						} else {
							List<SelectedMessage> queryMessages = QueryHelper.getMessagesInSameGroup(context, accId, list);

							// When the group lookup is empty, a single selected message is still
							// processed alone when marking read, and it is removed from the
							// provider's cache. Marking unread in that case does nothing.
							if (queryMessages.size() == 0 && list.size() == 1 && onStack) {
								queryMessages.add(list.get(0));
								provider.removeMessage(list.get(0));
							}

							HashMap<String, List<SelectedMessage>> folderRequest = groupByFolder(queryMessages);

							for (Map.Entry<String, List<SelectedMessage>> entry : folderRequest.entrySet()) {

								List<SelectedMessage> currList = entry.getValue();

								if (acc != null && currList != null && currList.size() > 0) {

									if (toSpecificFolder) {

										// Here toCategory is false, because this branch has no
										// specific source. applyRead therefore updates, by lid,
										// every row of fromFolder except the bucket's messages.
										applyRead(context, accId, currList, fromFolder, onStack, toSpecificFolder,
												fromSpecificFolder);

										// The unread count is recomputed for the bucket's folder,
										// although the update above used fromFolder.
										updateFolderUnread(accId, onStack, currList, entry.getKey());
									} else {

										markRead(context, accId, currList, onStack);

										updateUnreadCounts(accId, onStack, currList);
									}

									if (currList != null && currList.size() > 0)
										ops.add(new MarkMessageAsCommand(listener, currList, onStack, entry
												.getKey(), acc, fromSpecificFolder, toSpecificFolder, null, null));
								}
							}
						}
					}
				}
			} else if (toSpecificFolder) {
				// We will match a account here
				Account acc = provider.getAccountManager2().findAccountById(accountId);
				// If I found it
				if (acc != null) {

					// No selection: if fromSpecificFolder is set, every thread with a row in
					// fromFolder is updated through applyReadByCid. Otherwise every row of
					// fromFolder is updated by lid.
					applyRead(context, acc.getAccountId(), null, fromFolder, onStack, toSpecificFolder, fromSpecificFolder);

					// An empty list sets the folder's unread count to 0 when marking read, or to
					// its total count when marking unread.
					updateFolderUnread(acc.getAccountId(), onStack, new ArrayList<SelectedMessage>(), fromFolder);

					ops.add(new MarkMessageAsCommand(listener, null, onStack, fromFolder, acc,
							fromSpecificFolder, toSpecificFolder, filterParams, category));

				}
			}

			return ops;
		}
	}

	/**
	 * Applies the seen value to every row matching a filter or category, except the selection, and
	 * adjusts each affected folder's unread count by the rows that actually change. Every
	 * MarkMessageAsCommand it builds is labelled "Inbox". Account 0 and aggregated accounts fan
	 * out to all accounts, as in the other all-paths.
	 */
	private List<BaseCommand> createUnreadListOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, boolean markingRead, boolean fromSpamOrTrash,
			int accountId, HashMap<String, String> filterParams, String category) {
		List<BaseCommand> ops = new ArrayList<BaseCommand>();

		if (messages != null && messages.size() > 0) {
			List<Integer> parsedAccs = new ArrayList<Integer>();

			SparseArray<List<SelectedMessage>> accountRequest;

			// Folder names are refreshed from the store only when the request does not come from
			// spam or trash. Otherwise the selection is widened by thread instead.
			boolean withFooter = !fromSpamOrTrash;

			if (withFooter == false)
				accountRequest = groupByAccount(messages);
			else
				accountRequest = groupByAccountWithNames(context, messages);

			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					List<SelectedMessage> list = accountRequest.get(accId);

					List<SelectedMessage> messagesTemp = new ArrayList<SelectedMessage>();
					if (fromSpamOrTrash)
						QueryHelper.appendMessagesByCid(context, list, messagesTemp);
					else {
						messagesTemp = list;
					}

					// fromSpamOrTrash goes into applyFilterFlags' withFooter parameter. Combined
					// with a category and marking read, that makes the update cover whole threads
					// rather than single rows.
					applyFilterFlags(context, accId, messagesTemp, markingRead, false, filterParams, category,
							fromSpamOrTrash);

					ops.add(new MarkMessageAsCommand(listener, list, markingRead, "Inbox", acc, fromSpamOrTrash, true,
							filterParams, category));

					if (!parsedAccs.contains(accId))
						parsedAccs.add(accId);
				}
			}

			if (accountId == 0) {
				for (Account currAcc : provider.getAccountManager2().getAccounts()) {
					if (!parsedAccs.contains(currAcc.getAccountId())) {

						applyFilterFlags(context, currAcc.getAccountId(), null, markingRead, false, filterParams, category,
								fromSpamOrTrash);
						ops.add(new MarkMessageAsCommand(listener, null, markingRead, "Inbox", currAcc, fromSpamOrTrash,
								true, filterParams, category));
					}
				}
			}
		} else {
			// We will match a account here
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			// If I found it
			if (acc != null) {

				if (acc.isAggregated()) {
					for (Account a : provider.getAccountManager2().getAccounts()) {

						applyFilterFlags(context, a.getAccountId(), null, markingRead, false, filterParams, category,
								fromSpamOrTrash);

						ops.add(new MarkMessageAsCommand(listener, null, markingRead, "Inbox", a, fromSpamOrTrash, true,
								filterParams, category));
					}
				} else {

					applyFilterFlags(context, acc.getAccountId(), null, markingRead, false, filterParams, category,
							fromSpamOrTrash);

					ops.add(new MarkMessageAsCommand(listener, null, markingRead, "Inbox", acc, fromSpamOrTrash, true,
							filterParams, category));

				}
			}
		}

		return ops;
	}

	/**
	 * Builds one StarAssetRequest for the given attachments. Duplicate hashes are dropped while
	 * first-seen order is kept, so three attachments with hashes x, y, x send [x, y]. The list
	 * must not be null, because it is iterated directly.
	 */
	public static List<BaseCommand> createFolderListOps(CommandListener listener, Account acc, String targetFolder,
			List<MailAttachment> list, boolean starred) {
		new ArrayList<BaseCommand>();
		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		List<String> hashes = new ArrayList<String>();
		for (MailAttachment obj : list) {
			if (!hashes.contains(obj.getHash())) {
				hashes.add(obj.getHash());
			}
		}
		ops.add(new StarAssetRequest(listener, acc, targetFolder, hashes, starred));

		return ops;
	}

	/**
	 * Returns null when the account id is unknown, so callers must check the result before
	 * queueing it.
	 */
	public BaseCommand createSaveDraftOp(CommandListener listener, String emails, int accountId, int draftId,
			boolean relay, boolean forward, boolean onStack) {
		BaseCommand cmd = null;
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			cmd = new SaveDraftCommand(listener, emails, acc, draftId, relay, forward, onStack);
		}
		return cmd;
	}

	/**
	 * Reclassifies search results from the source category to the target category. For each
	 * account, QueryHelper picks the messages to change, applyReclassify rewrites their
	 * classification rows, and ReclassifyCommands are sent in chunks of ten. Accounts where
	 * nothing qualifies get no command at all.
	 */
	public List<BaseCommand> createSearchOps(Context context, Map<Pair<Integer, Integer>, SelectedMessage> messages,
			String sourceFolder, String targetFolder, boolean categoryAction, String category) {

		List<BaseCommand> ops = new ArrayList<BaseCommand>();

		if (messages != null && messages.size() > 0) {
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				List<SelectedMessage> list = accountRequest.get(accId);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {

					List<SelectedMessage> uniqueList = new ArrayList<SelectedMessage>();

					// -1 doubles as the value applyReclassify treats as "no category", so a
					// missing classification skips that side of the change.
					int sourceCategoryId = -1;
					int targetCategoryId = -1;

					QueryHelper.appendMessagesOutsideThread(context, acc.getAccountId(), sourceFolder, targetFolder, categoryAction,
							list, uniqueList);

					if (uniqueList.size() > 0) {

						sourceCategoryId = QueryHelper.getClassificationId(context, accId, sourceFolder);
						targetCategoryId = QueryHelper.getClassificationId(context, accId, targetFolder);

						// Must run before the chunk loop, because the loop empties uniqueList.
						applyReclassify(context, acc.getAccountId(), uniqueList, sourceCategoryId, targetCategoryId);

						// For example, 25 messages give commands of 10, 10 and 5. Each command
						// carries the source category id but not the target id.
						do {
							List<SelectedMessage> requestMessages = new ArrayList<SelectedMessage>();
							int limit = uniqueList.size() > 10 ? 10 : uniqueList.size();
							for (int j = 0; j < limit; ++j) {
								requestMessages.add(uniqueList.get(0));
								uniqueList.remove(0);
							}
							ops.add(new ReclassifyCommand(provider, acc, requestMessages, category, sourceFolder,
									targetFolder, sourceCategoryId, false));
						} while (uniqueList.size() > 0);
					}
				}
			}
		}

		return ops;
	}

	/**
	 * Moves messages between classifications in the store. It first resolves the listed lids to
	 * message _id values, then deletes their rows for the source classification, then inserts one
	 * row per message for the target. Either side is skipped when its id is -1.
	 */
	private void applyReclassify(Context context, int accountId, List<SelectedMessage> cidsMessages,
			int sourceCategoryId, int targetCategoryId) {
		String mids = BaseCommand.joinRequestValues(cidsMessages, false);

		Logger2.debug("ActionHelper", "applying to ids " + mids);
		Logger2.debug("ActionHelper", "account " + accountId);
		Logger2.debug("ActionHelper", " target tid is " + targetCategoryId);
		List<Integer> messageIds = new ArrayList<Integer>();

		// The whole SELECT statement is passed as the selection argument with a null projection,
		// and column 0 of each returned row is read as a message _id.
		String midPart = "select _id from messages where lid in (" + mids + ") and aid=" + accountId;

		Cursor c = context.getContentResolver()
				.query(MailProviderContract.MessageColumns.contentUri, null, midPart, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					int mid = c.getInt(0);
					messageIds.add(mid);
					Logger2.debug("ActionHelper", "adding " + mid);

				} while (c.moveToNext());
			}

			c.close();
		}

		if (sourceCategoryId != -1) {
			// Only rows for the source classification id are removed, so the messages' other
			// classification rows remain.
			String where = "lid=" + sourceCategoryId + " AND aid=" + accountId + " AND mid IN ("
					+ Utils.joinList(messageIds, ",") + ")";
			Logger2.debug("ActionHelper", "deleting where " + where);
			int count = context.getContentResolver().delete(MailProviderContract.FolderMessageColumns.contentUri,
					where, null);
			Logger2.debug("ActionHelper", " deleted " + count);
		}

		if (targetCategoryId != -1) {
			// Each insert creates a new row with a fixed fid string. No check is made for an
			// existing row with the same message and target.
			for (Integer mid : messageIds) {

				ContentValues cv = new ContentValues();
				cv.put("mid", mid);
				cv.put("lid", targetCategoryId);
				cv.put("fid", "com.garrobex.mobile.mailcore.stack");
				cv.put("aid", accountId);

				context.getContentResolver().insert(MailProviderContract.FolderMessageColumns.contentUri, cv);
				Logger2.debug("ActionHelper", "adding " + targetCategoryId + " to message " + mid);
			}
		}

	}

	/**
	 * Adds one to the drafts folder's total count and stamps it with the current time in memory,
	 * then writes both values to the folder row whose folder_type column equals the folder's
	 * internal name. Nothing happens when the account or its drafts folder is null.
	 */
	public static void incrementDraftCount(Context ctx, Account acc) {
		if (acc != null) {
			MailFolder draftFolder = acc.getDraftsFolder();
			if (draftFolder != null) {
				int count = draftFolder.getTotalCount();
				count++;
				draftFolder.setTotalCount(count);
				draftFolder.setUpdatedTime(System.currentTimeMillis());

				ContentValues cv = new ContentValues();
				cv.put("total_Count", draftFolder.getTotalCount());
				cv.put("updated", draftFolder.getUpdatedTime());

				ctx.getContentResolver().update(MailProviderContract.FolderColumns.contentUri, cv,
						"folder_type=? and aid=?", new String[] { draftFolder.getInternalName(), "" + acc.getAccountId() });

			}
		}
	}

	/**
	 * Moves messages between the spam folder and the primary folder. Only messages whose current
	 * folder is in the opposite spam state are moved: for example, marking spam on two Inbox
	 * messages and one Spam message moves just the two. When marking and the account has no spam
	 * folder, the unfiltered list is deleted instead, with toSpecificFolder deciding keep-list or
	 * plain deletion.
	 */
	void applySpam(Context context, int accountId, boolean markSpam, List<SelectedMessage> list,
			boolean toSpecificFolder, String category, HashMap<String, String> filterParams) {
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {

			List<SelectedMessage> cidList = new ArrayList<SelectedMessage>();
			if (list != null) {
				for (SelectedMessage msg : list) {

					// Each message's folder name must resolve to a folder of the account, because
					// isSpam is called on the result without a null check.
					boolean isSpam = acc.getFolder(msg.getFolder()).isSpam();
					if (markSpam && !isSpam) {
						cidList.add(msg);
					} else if (!markSpam && isSpam)
						cidList.add(msg);
				}
			}

			if (markSpam && acc.getSpamFolder() == null) {
				applyDelete(context, acc.getAccountId(), list, category, toSpecificFolder, filterParams);
			} else {
				String folderName = null;
				if (markSpam)
					folderName = acc.getSpamFolder().getInternalName();
				else
					folderName = acc.getPrimaryFolder().getInternalName();

				// Unmarking moves messages to the primary folder. resetSnooze is set only when
				// marking spam.
				moveMessages(context, accountId, cidList, folderName, category, toSpecificFolder, filterParams,
						markSpam);
			}
		}
	}

	/**
	 * The filter-based counterpart of applySpam: every row matching the filter or category, except
	 * the listed lids, is moved to spam or the primary folder. When marking and there is no spam
	 * folder, those rows are deleted instead, and in that case no folder counts are adjusted.
	 */
	void applySpamAll(Context context, int accountId, boolean markSpam, List<SelectedMessage> list,
			HashMap<String, String> filterParams, String category) {
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			MailFolder spamFolder = acc.getSpamFolder();
			MailFolder inboxFolder = acc.getPrimaryFolder();

			if (markSpam && spamFolder == null) {
				deleteByFilter(context, acc.getAccountId(), list, filterParams, category);
			} else {
				String folderName = null;
				if (markSpam)
					folderName = spamFolder.getInternalName();
				else
					folderName = inboxFolder.getInternalName();

				moveByFilter(context, accountId, list, folderName, filterParams, category, markSpam, false);
			}
		}
	}

	/**
	 * true makes the list a keep list for folderName, so everything else there is deleted or moved
	 * to trash. false deletes or trashes the listed messages only.
	 */
	void applyDelete(Context context, int accountId, List<SelectedMessage> list, String folderName, boolean markFlagged,
			HashMap<String, String> filterParams) {
		if (markFlagged)
			deleteAllInFolder(context, accountId, list, folderName, filterParams);
		else {
			deleteMessages(context, accountId, list);
		}
	}

	/**
	 * Deletes listed messages one by one. Messages already in trash, spam or drafts are removed
	 * for good and their folder's counts lowered, with negative-id messages removed as local
	 * drafts instead. All other messages move to the trash folder. The list must not be null, and
	 * nothing happens for an unknown account.
	 */
	void deleteMessages(Context context, int accountId, List<SelectedMessage> list) {
		List<SelectedMessage> queryMessages = new ArrayList<SelectedMessage>();
		List<SelectedMessage> localMessages = new ArrayList<SelectedMessage>();
		Account acc = provider.getAccountManager2().findAccountById(accountId);

		if (acc != null) {
			MailFolder folder = acc.getTrashFolder();
			for (SelectedMessage msg : list) {
				MailFolder currFolder = acc.getFolder(msg.getFolder());
				if (currFolder != null && (currFolder.isTrash() || currFolder.isSpam() || currFolder.isDrafts())) {

					// Messages not yet known to the server are local drafts
					if (msg.getMessageId() < 0) {
						// The continue skips the count changes and the row delete below, so a
						// local draft leaves its folder's counts untouched.
						DraftManager.deleteDraftRows(context, msg.getAccountId(), msg.getMessageId(),
								msg.getGroupId());
						continue;
					}

					// Counts never go below zero. For example, two unread messages in a Trash
					// folder showing 5 unread of 9 leave 3 unread of 7.
					if (!msg.isRead() && currFolder.getUnreadCount() > 0) {
						currFolder.setUnreadCount(currFolder.getUnreadCount() - 1);
					}
					localMessages.add(msg);

					if (currFolder.getTotalCount() > 0)
						currFolder.setTotalCount(currFolder.getTotalCount() - 1);
					// The folder is saved once per message rather than once per folder.
					provider.saveFolder(currFolder);
				} else {
					queryMessages.add(msg);
				}
			}

			if (localMessages.size() > 0) {
				context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri,
						"LID IN (" + joinLids(localMessages) + ") AND aid=?", new String[] { "" + accountId });
			}

			// Without a trash folder, messages outside trash, spam and drafts are left as they
			// are.
			if (queryMessages.size() > 0 && folder != null) {
				moveMessages(context, accountId, queryMessages, folder.getInternalName(), null, false, null, true);
			}
		}
	}

	/**
	 * Keeps only the listed messages in folderName. If the folder is trash, spam or drafts, its
	 * counts become those of the kept messages and every other row of that folder is deleted.
	 * Otherwise everything except the listed messages moves to trash. A null folderName or an
	 * unknown account does nothing.
	 */
	void deleteAllInFolder(Context context, int accountId, List<SelectedMessage> list, String folderName,
			HashMap<String, String> filterParams) {

		if (folderName != null) {
			Account acc = provider.getAccountManager2().findAccountById(accountId);
			if (acc != null) {

				MailFolder folder = acc.getFolder(folderName);
				if (folder != null && (folder.isTrash() || folder.isSpam() || folder.isDrafts())) {

					if (list != null && list.size() > 0) {

						// Count the unread messages
						int read = 0;
						// Despite its name, read counts the unread messages that are kept.
						for (SelectedMessage msg : list) {
							if (!msg.isRead())
								++read;
						}

						// For example, keeping two messages of which one is unread sets the folder
						// to 1 unread and 2 total, whatever it held before.
						folder.setUnreadCount(read);
						folder.setTotalCount(list.size());

						provider.saveFolder(folder);
					} else {
						// With nothing kept, the folder ends with zero unread and zero total.
						folder.setUnreadCount(0);
						folder.setTotalCount(0);
						provider.saveFolder(folder);
					}

					// With a null or empty list, joinLids gives an empty exclusion list, so every
					// row of the folder in this account is deleted.
					context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri,
							"LID NOT IN (" + joinLids(list) + ") AND aid=? AND FOLDER_NAME=?",
							new String[] { "" + accountId, folderName });
				} else if (acc.getTrashFolder() != null) {
					// For other folders, the keep-list move runs with toSpecificFolder true and
					// resetSnooze true, sending all unlisted rows of folderName to trash.
					moveMessages(context, accountId, list, acc.getTrashFolder().getInternalName(), folderName, true,
							filterParams, true);
				}
			}
		}

	}

	/**
	 * folderId names the target folder and folderName the source. With toSpecificFolder, the list
	 * holds messages to keep in the source, every other source row moves, and counts shift in
	 * bulk. Otherwise only the listed messages move and counts shift one message at a time. The
	 * matched rows then get the target folder name in both the messages table and the lid=0
	 * folder-message rows.
	 */
	private void moveMessages(Context context, int accountId, List<SelectedMessage> list, String folderId,
			String folderName, boolean toSpecificFolder, HashMap<String, String> filterParams, boolean resetSnooze) {

		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			MailFolder folder = acc.getFolder(folderId);
			if (toSpecificFolder) {
				MailFolder spamOrTrash = acc.getFolder(folderName);
				int totalCountToSubstract = countUnread(list);
				int size = list == null ? 0 : list.size();
				// Bulk shift example: with Spam at 4 unread of 10, keeping 3 messages of which 1
				// is unread, and Inbox at 2 of 20, Inbox becomes 2+4-1 = 5 unread of 20+10-3 = 27,
				// and Spam becomes 1 of 3. Nothing changes if either folder is missing.
				if (folder != null && spamOrTrash != null) {
					// Update target folder to add the value
					folder.setUnreadCount(folder.getUnreadCount() + spamOrTrash.getUnreadCount() - totalCountToSubstract);
					folder.setTotalCount(folder.getTotalCount() + spamOrTrash.getTotalCount() - size);
					// Update source folder count to be as if we moved all
					spamOrTrash.setUnreadCount(totalCountToSubstract);
					spamOrTrash.setTotalCount(size);
					provider.saveFolder(spamOrTrash);
					provider.saveFolder(folder);
				}
			} else {
				// This branch iterates the list directly, so it needs a non-null list. Messages
				// already in the target, or whose folder does not resolve, are not counted, and no
				// clamp stops counts going negative.
				for (SelectedMessage msg : list) {
					MailFolder currFolder = acc.getFolder(msg.getFolder());
					if (currFolder != null && folder != null
							&& !currFolder.getInternalName().equals(folder.getInternalName())) {
						if (!msg.isRead()) {
							currFolder.setUnreadCount(currFolder.getUnreadCount() - 1);
							folder.setUnreadCount(folder.getUnreadCount() + 1);
						}
						currFolder.setTotalCount(currFolder.getTotalCount() - 1);
						folder.setTotalCount(folder.getTotalCount() + 1);

						provider.saveFolder(currFolder);
						provider.saveFolder(folder);
					}
				}
			}

			// && binds tighter than ||, so rows are rewritten either when the list is non-empty or
			// when a keep-list move was requested.
			if (list != null && list.size() > 0 || toSpecificFolder) {

				// The keep-list query selects rows of the source folder outside the list. An empty
				// list gives an empty exclusion, so the whole source folder is selected.
				String query = toSpecificFolder
						? "SELECT _id FROM messages where LID NOT IN (" + joinLids(list) + ") AND aid=" + accountId
								+ " AND folder_name =" + DatabaseUtils.sqlEscapeString(folderName)
						: "SELECT _id FROM messages where LID IN (" + joinLids(list) + ") AND aid=" + accountId;

				Cursor c = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri,
						MailProviderContract.MessageColumns.idOnlyProjection, query, null, null);

				if (c != null) {
					ArrayList<Integer> ids = new ArrayList<Integer>();
					if (c.moveToFirst()) {
						do {
							ids.add(c.getInt(0));
						} while (c.moveToNext());
					}
					c.close();

					// Only the folder-message rows with lid 0 are relabelled, so classification
					// rows with other lids keep their fid.
					if (ids.size() > 0) {
						ContentValues cv = new ContentValues();
						cv.put("fid", folderId);

						context.getContentResolver().update(MailProviderContract.FolderMessageColumns.contentUri, cv,
								"mid IN (" + joinIds(ids) + ") AND aid=? and lid=0", new String[] { "" + accountId });
					}

					// The messages update runs even when no ids were found. Its IN list is then
					// empty, so it changes no row. deleted is set to 1 here as in the other update
					// paths of this class.
					ContentValues cv = new ContentValues();
					cv.put("folder_name", folderId);
					cv.put("deleted", 1);

					// The snooze columns are zeroed so that a moved message does not return later
					// through its old snooze state.
					if (resetSnooze) {
						cv.put("snoozed", 0);
						cv.put("popped", 0);
						cv.put("popped", 0);
						cv.put("popDate", 0);
					}

					context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv,
							"_id IN (" + joinIds(ids) + ") AND aid=?", new String[] { "" + accountId });
				}

			}
		}
	}

	/**
	 * Moves every row that matches a category or filter, except the listed lids, into folderName.
	 * The query is chosen by priority: a non-empty category first, then the presence of a "seen"
	 * key, then a "flagged" key. Only key presence matters, not the value. Source folder counts
	 * are reduced per folder and the target's raised, both clamped at zero, and with no category
	 * or filter key no row moves.
	 */
	private void moveByFilter(Context context, int accountId, List<SelectedMessage> list, String folderName,
			HashMap<String, String> filterParams, String category, boolean resetSnooze, boolean markSeen) {
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			MailFolder folder = acc.getFolder(folderName);
			boolean flagged = false;
			if (filterParams != null && filterParams.get("flagged") != null) {
				flagged = true;
			}
			boolean unread = false;
			if (filterParams != null && filterParams.get("seen") != null) {
				unread = true;
			}
			// Per source folder: how many messages, and how many of them unread, are moved
			HashMap<String, Integer> totalDiffs = new HashMap<String, Integer>();
			HashMap<String, Integer> unreadDiffs = new HashMap<String, Integer>();
			int totalMoved = 0;
			int unreadMoved = 0;
			String query = null;
			// The category query finds messages that have a folder-message row whose
			// classification name equals category in this account.
			if (!TextUtils.isEmpty(category)) {
				query = "Select _id, folder_name, seen from messages where lid NOT IN (" + joinLids(list)
						+ ") AND aid = " + accountId
						+ " AND _id in (select mid from foldermessages  inner join classifications cl  on FolderMessages.lid=cl.tid and FolderMessages.aid=cl.aid where cl.name="
						+ DatabaseUtils.sqlEscapeString(category)
						+ " AND FolderMessages.aid=cl.aid and foldermessages.aid=" + accountId + ") ";
			} else if (unread) {
				query = "Select _id, folder_name, seen from messages where lid NOT IN (" + joinLids(list)
						+ ") AND aid = " + accountId + " AND  seen = 0";
			} else if (flagged) {
				query = "SELECT _id,folder_name, seen FROM messages where lid NOT IN (" + joinLids(list)
						+ ") AND aid = " + accountId + " AND  flagged = 1";
			}
			if (query != null) {
				String[] projection = { "_id", "folder_name", "seen" };
				Cursor c = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri,
						projection, query, null, null);
				if (c != null) {
					ArrayList<Integer> ids = new ArrayList<Integer>();
					if (c.moveToFirst()) {
						do {
							String currFolderName = c.getString(1);
							int seen = c.getInt(2);
							// Rows already in the target are skipped. For example, with the "seen"
							// filter and five unread rows, three in Inbox and two already in the
							// target, three move and Inbox loses 3 total and 3 unread.
							if (!currFolderName.equals(folder.getInternalName())) {
								ids.add(c.getInt(0));
								totalMoved++;
								Integer total = totalDiffs.get(currFolderName);
								totalDiffs.put(currFolderName, total != null ? total + 1 : 1);
								if (seen == 0) {
									Integer unreadCount = unreadDiffs.get(currFolderName);
									Integer newUnreadCount = unreadCount != null ? unreadCount + 1 : 1;
									unreadMoved++;
									unreadDiffs.put(currFolderName, newUnreadCount);
								}
							}
						} while (c.moveToNext());
					}
					c.close();
					// The target's name is written as fid only on lid=0 folder-message rows, so
					// classification rows stay as they are.
					if (ids.size() > 0) {
						ContentValues cv = new ContentValues();
						cv.put("fid", folderName);
						context.getContentResolver().update(MailProviderContract.FolderMessageColumns.contentUri, cv,
								"mid IN (" + joinIds(ids) + ") AND aid=? and lid=0", new String[] { accountId + "" });
					}
					ContentValues cv = new ContentValues();
					cv.put("folder_name", folderName);
					cv.put("deleted", 1);
					if (resetSnooze) {
						cv.put("snoozed", 0);
						cv.put("popped", 0);
						cv.put("popped", 0);
						cv.put("popDate", 0);
					}
					// When markSeen is set, moved rows become seen and the target's unread count
					// is not raised by them.
					if (markSeen) {
						cv.put("seen", 1);
					}
					context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv,
							"_id IN (" + joinIds(ids) + ") AND aid=?", new String[] { "" + accountId });
				}
			}
			// Each source folder is saved once, after all its rows have been tallied.
			for (String name : totalDiffs.keySet()) {
				Integer total = totalDiffs.get(name);
				Integer unreadCount = unreadDiffs.get(name);
				MailFolder currFolder = acc.getFolder(name);
				if (currFolder != null) {
					currFolder.setTotalCount(currFolder.getTotalCount() - total);
					if (unreadCount != null) {
						currFolder.setUnreadCount(currFolder.getUnreadCount() - unreadCount);
					}
					if (currFolder.getTotalCount() < 0) {
						currFolder.setTotalCount(0);
					}
					if (currFolder.getUnreadCount() < 0) {
						currFolder.setUnreadCount(0);
					}
					provider.saveFolder(currFolder);
				}
			}
			// The target folder is saved even when nothing moved, with its counts clamped at zero.
			folder.setTotalCount(folder.getTotalCount() + totalMoved);
			folder.setUnreadCount(folder.getUnreadCount() + (markSeen ? 0 : unreadMoved));
			if (folder.getTotalCount() < 0) {
				folder.setTotalCount(0);
			}
			if (folder.getUnreadCount() < 0) {
				folder.setUnreadCount(0);
			}
			provider.saveFolder(folder);
			// Deletes the low-watermark row for the fixed stack name, a fixed filter value and
			// this account whenever the "seen" filter was used.
			if (unread) {
				context.getContentResolver().delete(MailProviderContract.LowWatermarkColumns.contentUri,
						"folder_internal_name=? AND filter=? AND acccount_id=?",
						new String[] { "com.garrobex.mobile.mailcore.stack", "3", "" + accountId });
			}
		}
	}

	/**
	 * Archives messages locally and adjusts source and archive counters. With toSpecificFolder,
	 * the list is what stays in the source folder, and counts move in bulk as in moveMessages.
	 * Otherwise each listed message is counted individually. After that, non-Gmail accounts
	 * relabel the rows into the archive folder, while Gmail accounts mark or delete the local rows
	 * instead of moving them.
	 */
	private void applyArchive(Context context, int accountId, List<SelectedMessage> list, String fromFolder,
			MailFolder archiveFolder, boolean toSpecificFolder) {
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			List<SelectedMessage> archived = new ArrayList<SelectedMessage>();
			MailFolder sourceFolder;
			// An empty fromFolder leaves sourceFolder null, which both widens the row queries
			// below to all folders and skips the bulk count shift.
			if (!TextUtils.isEmpty(fromFolder)) {
				sourceFolder = acc.getFolder(fromFolder);
			} else {
				sourceFolder = null;
			}
			if (toSpecificFolder) {
				if (list != null) {
					archived.addAll(list);
				}
				if (sourceFolder != null) {
					int unreadCount = countUnread(list);
					int size = list == null ? 0 : list.size();
					archiveFolder.setUnreadCount(archiveFolder.getUnreadCount() + sourceFolder.getUnreadCount()
							- unreadCount);
					archiveFolder.setTotalCount(archiveFolder.getTotalCount() + sourceFolder.getTotalCount() - size);
					sourceFolder.setUnreadCount(unreadCount);
					sourceFolder.setTotalCount(size);
					provider.saveFolder(sourceFolder);
					provider.saveFolder(archiveFolder);
				}
			} else {
				// A message counts when its folder equals a non-empty fromFolder, or, when
				// fromFolder is empty, when its folder is not an archive. Messages in unknown
				// folders are skipped.
				for (SelectedMessage msg : list) {
					MailFolder currFolder = acc.getFolder(msg.getFolder());
					if (currFolder != null && (!TextUtils.isEmpty(fromFolder) && fromFolder.equals(msg.getFolder())
							|| TextUtils.isEmpty(fromFolder) && !currFolder.isArchive())) {
						archived.add(msg);
						if (!msg.isRead()) {
							currFolder.setUnreadCount(currFolder.getUnreadCount() - 1);
							if (archiveFolder != null) {
								archiveFolder.setUnreadCount(archiveFolder.getUnreadCount() + 1);
							}
						}
						currFolder.setTotalCount(currFolder.getTotalCount() - 1);
						provider.saveFolder(currFolder);
						// A null archive folder still lets the source counts drop, but no archive
						// count is raised.
						if (archiveFolder != null) {
							archiveFolder.setTotalCount(archiveFolder.getTotalCount() + 1);
							provider.saveFolder(archiveFolder);
						}
					}
				}
			}
			// Rows are touched when something was archived one by one, or when a keep-list archive
			// was requested, even with a null list.
			if (list != null && archived.size() > 0 || toSpecificFolder) {
				if (!acc.isGmail()) {
					String targetName = archiveFolder.getInternalName();
					// The keep-list query takes every row outside the list, limited to the source
					// folder when there is one. The per-message query takes the listed rows, with
					// the same folder limit.
					String query = toSpecificFolder
							? "SELECT _id FROM messages where LID NOT IN (" + joinLids(list) + ") AND aid=" + accountId
									+ (sourceFolder != null ? " AND folder_name ="
											+ DatabaseUtils.sqlEscapeString(sourceFolder.getInternalName()) : "")
							: "SELECT _id FROM messages where LID IN (" + joinLids(list) + ") AND aid=" + accountId
									+ (sourceFolder != null ? " AND folder_name ="
											+ DatabaseUtils.sqlEscapeString(sourceFolder.getInternalName()) : "");
					Cursor c = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri,
							MailProviderContract.MessageColumns.idOnlyProjection, query, null, null);
					if (c != null) {
						ArrayList<Integer> ids = new ArrayList<Integer>();
						if (c.moveToFirst()) {
							do {
								ids.add(c.getInt(0));
							} while (c.moveToNext());
						}
						c.close();
						if (ids.size() > 0) {
							ContentValues cv = new ContentValues();
							cv.put("fid", targetName);
							context.getContentResolver().update(MailProviderContract.FolderMessageColumns.contentUri,
									cv, "mid IN (" + joinIds(ids) + ") AND aid=? and lid=0",
									new String[] { "" + accountId });
						}
						// Archived rows become seen and get the archive folder's name. This runs
						// even with no ids, in which case the empty IN list matches nothing.
						ContentValues cv = new ContentValues();
						cv.put("folder_name", targetName);
						cv.put("seen", 1);
						cv.put("deleted", 1);
						context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv,
								"_id IN (" + joinIds(ids) + ") AND aid=?", new String[] { "" + accountId });
					}
				} else {
					// Label based accounts: archived messages leave the local folder
					String lids = joinLids(archived);
					if (toSpecificFolder) {
						// Every row sharing a gid with a listed message is marked seen, so the
						// kept messages' thread members in other folders change too.
						if (archived != null && archived.size() > 0) {
							ContentValues cv = new ContentValues();
							cv.put("seen", 1);
							cv.put("deleted", 1);
							context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv,
									"gid IN (select gid from messages where lid in (" + lids + ") AND aid="
											+ acc.getAccountId() + ")", null);
							String folderCond = sourceFolder != null ? " AND folder_name=?" : "";
							String[] folderArgs = sourceFolder != null ? new String[] { sourceFolder.getInternalName() } : null;
							// This deletes the detail rows and then the message rows of the source
							// folder whose lid is not listed.
							context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri,
									"LID NOT IN (" + lids + ") AND AID=" + acc.getAccountId()
											+ " AND LID IN (select lid from messages where aid=" + acc.getAccountId()
											+ folderCond + ")", folderArgs);
							// Runs after the body delete because that delete finds its lids
							// through a subquery on this table, and removing the message rows
							// first would leave it nothing to match.
							context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri,
									"LID NOT IN (" + lids + ") AND AID=" + acc.getAccountId() + folderCond, folderArgs);
						} else if (!TextUtils.isEmpty(fromFolder)) {
							// A keep-list archive with nothing kept removes every row of
							// fromFolder in this account.
							context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri,
									"folder_name=" + DatabaseUtils.sqlEscapeString(fromFolder) + " AND AID="
											+ acc.getAccountId(), null);
						}
					} else {
						// Per-message archive on Gmail removes the archived rows and their body
						// rows. Both deletes use the lid list directly, so their order does not
						// matter here.
						context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri,
								"LID IN (" + lids + ") AND AID=" + acc.getAccountId(), null);
						context.getContentResolver().delete(MailProviderContract.MessageBodyColumns.contentUri,
								"LID IN (" + lids + ") AND AID=" + acc.getAccountId(), null);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 for a null list.
	 */
	int countUnread(List<SelectedMessage> list) {
		int totalUnread = 0;
		if (list != null) {
			for (SelectedMessage msg : list) {
				if (!msg.isRead())
					totalUnread++;
			}
		}
		return totalUnread;
	}

	/**
	 * Writes the flagged value (from onStack) to message rows. With fromSpamOrTrash, every row of
	 * the folder named category is changed except the listed lids, narrowed further by
	 * filterClause. Otherwise only the listed lids change. Folder counts are never touched.
	 */
	void applyFlag(Context context, int accountId, List<SelectedMessage> list, boolean onStack, String category,
			boolean fromSpamOrTrash, HashMap<String, String> filterParams) {
		ContentValues cv = new ContentValues();
		cv.put("flagged", onStack ? 1 : 0);
		cv.put("deleted", 1);
		String clause;
		if (fromSpamOrTrash) {
			// The empty check runs first, which also guarantees filterClause receives a non-null
			// folder name.
			if (TextUtils.isEmpty(category))
				throw new IllegalArgumentException("Folder name can't be null");

			// Mark all messages of the folder except the listed ones
			clause = "lid NOT IN (" + joinLids(list) + ") AND folder_name=" + DatabaseUtils.sqlEscapeString(category)
					+ " AND aid=" + accountId + filterClause(category, filterParams);
		} else {
			// Mark only listed messages
			clause = "lid  IN (" + joinLids(list) + ") AND aid=" + accountId;
		}

		// The clause is built with every value inlined, so no selection arguments are passed.
		context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
	}

	/**
	 * Writes flagged (isFilter) or seen to every row matching the category or filter, except the
	 * listed lids, and throws when neither is given. For seen updates it first adjusts each
	 * affected folder's unread count by the rows whose value will really change. The withFooter
	 * parameter, combined with a category and marking read, widens the update to whole threads.
	 */
	void applyFilterFlags(Context context, int accountId, List<SelectedMessage> list, boolean onStack,
			boolean isFilter, HashMap<String, String> filterParams, String category, boolean withFooter) {
		ContentValues cv = new ContentValues();
		if (isFilter)
			cv.put("flagged", onStack ? 1 : 0);
		else
			cv.put("seen", onStack ? 1 : 0);
		cv.put("deleted", 1);
		boolean flagged = false;
		boolean unread = false;

		if (filterParams != null && filterParams.get("flagged") != null) {
			flagged = true;
		}
		if (filterParams != null && filterParams.get("seen") != null) {
			unread = true;
		}

		String clause;

		if (!TextUtils.isEmpty(category)) {
			// The thread-wide clause selects every row whose cid belongs to a message in the
			// category, so unclassified thread members are marked read too.
			if (withFooter && !isFilter && onStack) {

				clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId
						+ " AND cid in (select distinct cid from messages where _id in (select mid from foldermessages "
						+ " inner join classifications cl " + " on FolderMessages.lid=cl.tid and FolderMessages.aid=cl.aid"
						+ " where cl.name=" + DatabaseUtils.sqlEscapeString(category)
						+ " AND FolderMessages.aid=cl.aid and foldermessages.aid=" + accountId + ")) ";
			} else
				clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId
						+ " AND _id in (select mid from foldermessages "
						+ " inner join classifications cl " + " on FolderMessages.lid=cl.tid and FolderMessages.aid=cl.aid"
						+ " where cl.name=" + DatabaseUtils.sqlEscapeString(category)
						+ " AND FolderMessages.aid=cl.aid and foldermessages.aid=" + accountId + ") ";

		} else if (unread) {
			clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId + " AND  seen = 0";
		} else if (flagged) {
			clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId + " AND  flagged = 1";
		} else {
			clause = "";
		}

		if (TextUtils.isEmpty(clause))
			throw new IllegalArgumentException("Filter or category name must be present");

		// Counting must happen before the final update, because afterwards the seen condition
		// would match no row.
		if (!isFilter) {
			// Update the unread count of every folder touched by the clause
			HashMap<String, Integer> folderDiffs = new HashMap<String, Integer>();
			// When marking read, only currently unread rows (seen=0) are counted, and when marking
			// unread only read rows, so the count equals the rows that flip. For example, 4 unread
			// Inbox rows marked read lower Inbox's unread count by 4, with no clamp.
			String folderQuery = "select folder_name,count(*) from messages where " + clause + " AND seen="
					+ (onStack ? 0 : 1) + " group by folder_name";
			Cursor c = context.getContentResolver().query(MailProviderContract.MessageColumns.contentUri,
					MailProviderContract.MessageColumns.idOnlyProjection, folderQuery, null, null);

			if (c != null) {
				if (c.moveToFirst()) {
					do {
						folderDiffs.put(c.getString(0), c.getInt(1));
					} while (c.moveToNext());
				}

				c.close();
			}

			Account acc = provider.getAccountManager2().findAccountById(accountId);
			if (acc != null) {

				for (String folder : folderDiffs.keySet()) {

					int diff = folderDiffs.get(folder);
					// findFolder is used here while the other helpers use getFolder. Unknown
					// folder names are skipped.
					MailFolder tempFolder = acc.findFolder(folder);
					if (tempFolder != null) {
						Logger2.debug("ActionHelper", " " + tempFolder.getName() + " before " + tempFolder.getUnreadCount());
						// onStack lowers the unread count by the matched unread rows; otherwise it
						// raises it by the matched read rows.
						if (onStack) {
							tempFolder.setUnreadCount(tempFolder.getUnreadCount() - diff);
						} else {
							tempFolder.setUnreadCount(diff + tempFolder.getUnreadCount());
						}

						Logger2.debug("ActionHelper", " " + tempFolder.getName() + " after " + tempFolder.getUnreadCount());
						provider.saveFolder(tempFolder);
					}

				}
			}
		}

		// Invalidate the low watermark of the unread stack
		if (unread) {
			context.getContentResolver().delete(MailProviderContract.LowWatermarkColumns.contentUri,
					"folder_internal_name=? AND filter=? AND acccount_id=?",
					new String[] { "com.garrobex.mobile.mailcore.stack", "3", "" + accountId });
		}

		// Update messages matched by clause
		context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
	}

	/**
	 * Deletes every row matching a category or filter, except the listed lids. With a category,
	 * whole threads touching the category are deleted. It throws when neither a category nor a
	 * filter key is given, and it adjusts no folder counters.
	 */
	void deleteByFilter(Context context, int accountId, List<SelectedMessage> list,
			HashMap<String, String> filterParams, String category) {

		boolean flagged = false;
		boolean unread = false;

		if (filterParams != null && filterParams.get("flagged") != null) {
			flagged = true;
		}
		if (filterParams != null && filterParams.get("seen") != null) {
			unread = true;
		}

		String clause;

		if (!TextUtils.isEmpty(category)) {
			clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId
					+ " AND cid in (select distinct cid from messages where _id in (select mid from foldermessages "
					+ " inner join classifications cl " + " on FolderMessages.lid=cl.tid and FolderMessages.aid=cl.aid"
					+ " where cl.name=" + DatabaseUtils.sqlEscapeString(category)
					+ " AND FolderMessages.aid=cl.aid and foldermessages.aid=" + accountId + ")) ";

		} else if (unread) {
			clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId + " AND  seen = 0";
		} else if (flagged) {
			clause = "lid NOT IN (" + joinLids(list) + ") AND aid = " + accountId + " AND  flagged = 1";
		} else {
			clause = "";
		}

		if (TextUtils.isEmpty(clause))
			throw new IllegalArgumentException("Filter or category name must be present");

		// Delete messages matched by the filter or category
		context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri, clause, null);

	}

	/**
	 * With toCategory, whole threads are updated through applyReadByCid. Otherwise rows of the
	 * folder named category are matched by lid: the listed ones, or with fromCategory everything
	 * except them.
	 */
	void applyRead(Context context, int accountId, List<SelectedMessage> list, String category, boolean markAsread,
			boolean fromCategory, boolean toCategory) {

		if (toCategory) {
			applyReadByCid(context, accountId, list, category, markAsread, fromCategory);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("seen", markAsread ? 1 : 0);
			cv.put("deleted", 1);
			// An empty or null list with fromCategory yields an empty exclusion, so every row of
			// the folder changes.
			String clause = "lid  " + (fromCategory ? "NOT" : "") + " IN (" + joinLids(list) + ") AND aid="
					+ accountId + " AND folder_name= " + DatabaseUtils.sqlEscapeString(category);
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
		}
	}

	/**
	 * Updates every row in the account whose thread has any row in the folder named category,
	 * across all folders. A non-empty list restricts that to the listed threads, or with
	 * fromCategory excludes them. An empty list updates every such thread.
	 */
	void applyReadByCid(Context context, int accountId, List<SelectedMessage> list, String category,
			boolean markAsread, boolean fromCategory) {

		ContentValues cv = new ContentValues();
		cv.put("seen", markAsread ? 1 : 0);
		cv.put("deleted", 1);
		String clause = null;
		if (list != null && !list.isEmpty()) {
			String cids = joinCids(list);
			clause = "aid=" + accountId + " AND cid IN (SELECT DISTINCT cid FROM messages WHERE folder_name="
					+ DatabaseUtils.sqlEscapeString(category) + ") AND cid " + (fromCategory ? "NOT" : "") + " IN ("
					+ cids + ")";
		} else {
			clause = "aid=" + accountId + " AND cid IN (SELECT DISTINCT cid FROM messages WHERE folder_name="
					+ DatabaseUtils.sqlEscapeString(category) + ")";
		}

		context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
	}

	/**
	 * Writes the seen value (from onStack) to rows matching a category or filter. markingStarred
	 * picks the exclusion key: thread ids of the list when true, group ids when false. Either way
	 * it throws IllegalArgumentException when no category and no "seen" or "flagged" key is given.
	 */
	void setFlagsByCategory(Context context, boolean onStack, boolean markingStarred, int accountId,
			List<SelectedMessage> list, HashMap<String, String> filterParams, String category) {
		ContentValues cv = new ContentValues();
		cv.put("seen", onStack ? 1 : 0);
		cv.put("deleted", 1);

		boolean flagged = false;
		boolean unread = false;

		if (filterParams != null && filterParams.get("flagged") != null) {
			flagged = true;
		}
		if (filterParams != null && filterParams.get("seen") != null) {
			unread = true;
		}

		String clause = "";
		if (markingStarred) {
			if (!TextUtils.isEmpty(category)) {
				clause = "cid NOT IN (" + joinCids(list) + ") AND aid = " + accountId
						+ " AND cid in (select distinct cid from messages where _id in (select mid from foldermessages "
						+ " inner join classifications cl " + " on FolderMessages.lid=cl.tid and FolderMessages.aid=cl.aid"
						+ " where cl.name=" + DatabaseUtils.sqlEscapeString(category)
						+ " AND FolderMessages.aid=cl.aid and foldermessages.aid=" + accountId + ")) ";

			} else if (unread) {
				clause = "cid NOT IN (" + joinCids(list) + ") AND aid = " + accountId + " AND  seen = 0";
			} else if (flagged) {
				clause = "cid NOT IN (" + joinCids(list) + ") AND aid = " + accountId + " AND  flagged = 1";
			}

			if (TextUtils.isEmpty(clause))
				throw new IllegalArgumentException("Filter or category name must be present");

		} else {
			// Or match all but not matched in filter
			if (!TextUtils.isEmpty(category)) {
				clause = "gid NOT IN (" + joinGids(list) + ") AND aid = " + accountId
						+ " AND cid in (select distinct cid from messages where _id in (select mid from foldermessages "
						+ " inner join classifications cl " + " on FolderMessages.lid=cl.tid and FolderMessages.aid=cl.aid"
						+ " where cl.name=" + DatabaseUtils.sqlEscapeString(category)
						+ " AND FolderMessages.aid=cl.aid and foldermessages.aid=" + accountId + ")) ";

			} else if (unread) {
				clause = "gid NOT IN (" + joinGids(list) + ") AND aid = " + accountId + " AND  seen = 0";
			} else if (flagged) {
				clause = "gid NOT IN (" + joinGids(list) + ") AND aid = " + accountId + " AND  flagged = 1";
			}

			if (TextUtils.isEmpty(clause))
				throw new IllegalArgumentException("Filter or category name must be present");

		}

		context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
	}

	/**
	 * A null or empty list marks every row of the account, not just nothing.
	 */
	void markRead(Context context, int accountId, List<SelectedMessage> list, boolean markAsread) {
		ContentValues cv = new ContentValues();
		cv.put("seen", markAsread ? 1 : 0);
		cv.put("deleted", 1);
		if (list != null && !list.isEmpty()) {
			String clause = "LID  IN (" + joinLids(list) + ") AND aid=" + accountId;
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
		} else {
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "aid=" + accountId,
					null);
		}
	}

	/**
	 * Marks every row of the account except the listed lids, across all folders. An empty list
	 * marks every row.
	 */
	void markReadExcept(Context context, int accountId, List<SelectedMessage> list, boolean markAsread) {
		ContentValues cv = new ContentValues();
		cv.put("seen", markAsread ? 1 : 0);
		cv.put("deleted", 1);
		if (list != null && !list.isEmpty()) {
			String clause = "LID  NOT IN (" + joinLids(list) + ") AND aid=" + accountId;
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, clause, null);
		} else {
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "aid=" + accountId,
					null);
		}
	}

	/**
	 * Resets the passed folder's counts, then deletes messages by the fixed names "DELETED" or
	 * "SPAM", not by this folder's name; returns the request that empties the folder on the server.
	 */
	public BaseCommand emptyFolder(Context context, CommandListener listener, Account acc, MailFolder folder, boolean isTrash) {
		BaseCommand cmd = null;
		if (folder != null) {
			// The counters are reset in memory and saved. The folder row matched by internal name
			// and account also gets zero counts written directly, and then every message row whose
			// folder_name equals that internal name is deleted. acc must be non-null, because its
			// id is read without a check.
			folder.setUnreadCount(0);
			folder.setTotalCount(0);
			provider.saveFolder(folder);
			ContentValues cv = new ContentValues();
			cv.put("total_Count", 0);
			cv.put("unread_Count", 0);

			// The folder row is matched by internal name and account.
			context.getContentResolver().update(MailProviderContract.FolderColumns.contentUri, cv,
					"internal_name=? AND aid=?", new String[] { folder.getInternalName(), "" + acc.getAccountId() });

			// Delete messages as well
			context.getContentResolver().delete(MailProviderContract.MessageColumns.contentUri,
					"aid=?  AND folder_name=?", new String[] { "" + acc.getAccountId(), folder.getInternalName() });

			// Null is returned when folder is null, and then nothing was changed.
			cmd = new FolderActionRequest(listener, folder, "empty", null, acc);
		}
		return cmd;
	}

	/**
	 * Recomputes one folder's unread count from a list. When fromSpamOrTrash is true, the count
	 * becomes the unread messages in the list. Otherwise it becomes total minus list size plus
	 * unread in the list: for example, 50 total with 3 listed of which 1 is unread gives 48. The
	 * folder must resolve and the list must be non-null.
	 */
	void updateFolderUnread(int accountId, boolean fromSpamOrTrash, List<SelectedMessage> list, String category) {
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			MailFolder folder = acc.getFolder(category);
			int unreadCount = 0;
			for (SelectedMessage msg : list) {
				if (!msg.isRead()) {
					++unreadCount;
				}
			}
			if (fromSpamOrTrash) {
				folder.setUnreadCount(unreadCount);
			} else {
				folder.setUnreadCount(folder.getTotalCount() - list.size() + unreadCount);
			}
			provider.saveFolder(folder);
		}
	}

	/**
	 * Adjusts unread counts only for messages whose state actually flips. A read message being
	 * marked unread adds one, and an unread message being marked read subtracts one, never going
	 * below zero. After each message, an inbox folder's count is copied to the account's own
	 * unread count.
	 */
	void updateUnreadCounts(int accountId, boolean onStack, List<SelectedMessage> list) {
		Account acc = provider.getAccountManager2().findAccountById(accountId);
		if (acc != null) {
			for (SelectedMessage msg : list) {
				MailFolder folder = acc.getFolder(msg.getFolder());
				if (folder != null) {
					if (msg.isRead()) {
						if (!onStack) {
							// Was read
							folder.setUnreadCount(folder.getUnreadCount() + 1);
							provider.saveFolder(folder);
						}
					} else if (onStack) {
						// Was unread
						if (folder.getUnreadCount() > 0)
							folder.setUnreadCount(folder.getUnreadCount() - 1);
						provider.saveFolder(folder);
					}

					if (folder.isInbox() && acc != null) {
						acc.setUnreadCount(folder.getUnreadCount());
					}
				}
			}

		}
	}

	/**
	 * Joins raw integers for inlining into IN (...) clauses.
	 */
	private String joinIds(ArrayList<Integer> ids) {
		return TextUtils.join(",", ids);
	}

	/**
	 * Joins local ids. A null or empty list gives an empty string, which the NOT IN clauses
	 * elsewhere treat as excluding nothing.
	 */
	private String joinLids(List<SelectedMessage> list) {
		String premessageQueryPart = "";
		if (list != null && list.size() > 0) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (SelectedMessage msg : list) {
				ids.add(msg.getLocalId());
			}
			premessageQueryPart = Utils.joinList(ids, ",");
		}
		return premessageQueryPart;
	}

	/**
	 * Joins distinct thread ids in first-seen order. They are inserted as they are, without
	 * quoting, into IN (...) clauses.
	 */
	private String joinCids(List<SelectedMessage> list) {
		String premessageQueryPart = "";
		if (list != null && list.size() > 0) {
			ArrayList<String> idsToParse = new ArrayList<String>();
			for (SelectedMessage msg : list) {
				if (!idsToParse.contains(msg.getCid())) {
					idsToParse.add(msg.getCid());
				}
			}
			premessageQueryPart = Utils.joinList(idsToParse, ",");
		}
		return premessageQueryPart;
	}

	/**
	 * Joins group ids without removing duplicates.
	 */
	private String joinGids(List<SelectedMessage> list) {
		String premessageQueryPart = "";
		if (list != null && list.size() > 0) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for (SelectedMessage msg : list) {
				ids.add(msg.getGroupId());
			}
			premessageQueryPart = Utils.joinList(ids, ",");
		}
		return premessageQueryPart;
	}

	/**
	 * Always returns three lists in fixed order: index 0 holds important messages, index 1 pinned
	 * messages that are not important, and index 2 the rest. A message that is both important and
	 * pinned goes to index 0 only, and callers rely on these positions.
	 */
	public List<List<SelectedMessage>> partitionByType(List<SelectedMessage> list) {

		List<SelectedMessage> originalDrafts = new ArrayList<SelectedMessage>();
		List<SelectedMessage> repliedForwardedList = new ArrayList<SelectedMessage>();
		List<SelectedMessage> restOfTheDrafts = new ArrayList<SelectedMessage>();

		List<List<SelectedMessage>> draftLists = new ArrayList<List<SelectedMessage>>();

		for (SelectedMessage ongoingDrafts : list) {
			if (ongoingDrafts.isImportant())
				originalDrafts.add(ongoingDrafts);
			else if (ongoingDrafts.isPinned())
				repliedForwardedList.add(ongoingDrafts);
			else
				restOfTheDrafts.add(ongoingDrafts);
		}

		draftLists.add(originalDrafts);
		draftLists.add(repliedForwardedList);
		draftLists.add(restOfTheDrafts);

		return draftLists;
	}

	public MailFolder createFolder(Context context, String folder, Account acc) {
		// The same string is passed as both names of the new system folder. It is added to the
		// account and inserted into the store without checking for an existing folder of that
		// name.
		MailFolder mFolder = MailFolder.createSystemFolder(acc, folder, folder, "Personal");
		acc.addFolder(mFolder);
		QueryHelper.insertFolder(context, mFolder);
		return mFolder;
	}

	public void renameFolder(Context ctx, MailFolder folder, String newName, Account account) {
		// Only the in-memory name and its stored row change. The account argument is not used.
		folder.setName2(newName);
		QueryHelper.updateFolderName(ctx, folder);
	}

	public BaseCommand createFolderOp(Context context, CommandListener listener, String folder, Account acc) {
		BaseCommand cmd = null;
		if (acc != null) {
			// The folder exists locally before the create request is even queued.
			MailFolder mFolder = createFolder(context, folder, acc);
			cmd = new FolderActionRequest(listener, mFolder, "create", folder, acc);
		}
		return cmd;
	}

	public BaseCommand deleteFolderOp(CommandListener listener, MailFolder folder, Account acc) {
		BaseCommand cmd = null;
		if (acc != null) {
			// Only the account's in-memory folder list changes here, and the folder must be
			// non-null. Null is returned when acc is null.
			acc.removeFolder(folder.getInternalName());
			cmd = new FolderActionRequest(listener, folder, "delete", null, acc);
		}
		return cmd;
	}

	public BaseCommand renameFolderOp(Context context, CommandListener listener, MailFolder folder, Account acc,
			String newName) {
		BaseCommand cmd = null;
		if (acc != null) {
			renameFolder(context, folder, newName, acc);
			cmd = new FolderActionRequest(listener, folder, "rename", newName, acc);
		}
		return cmd;
	}

	/**
	 * Moves the selected messages' ids to toFolder through QueryHelper, or to "Deleted" when
	 * toFolder is null. Nothing happens when fromFolder is non-null and neither it nor toFolder is
	 * drafts or outbox. A null fromFolder always proceeds, because toSpecific stays true.
	 */
	public void markReadByFolder(Context context, Map<Pair<Integer, Integer>, SelectedMessage> messages,
			String fromFolder, String toFolder, boolean all) {

		boolean fromSpecific = false;
		boolean toSpecific = true;
		if (fromFolder != null) {
			if (MailFolder.isDraftsName(fromFolder) || MailFolder.isOutboxName(fromFolder))
				fromSpecific = true;
		}
		// toFolder is tested before the null default below is applied, so a null toFolder reaches
		// the name checks as null.
		if (fromFolder != null && !MailFolder.isDraftsName(toFolder) && !MailFolder.isOutboxName(toFolder)) {
			toSpecific = false;
		}

		if (toFolder == null)
			toFolder = "Deleted";

		if (fromSpecific || toSpecific) {
			if (messages != null && messages.size() > 0) {
				SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
				for (int i = 0; i < accountRequest.size(); ++i) {
					int accId = accountRequest.keyAt(i);
					List<SelectedMessage> list = accountRequest.get(accId);
					Account acc = provider.getAccountManager2().findAccountById(accId);
					if (acc != null) {

						ArrayList<SelectedMessage> cidsMessages = new ArrayList<SelectedMessage>();
						List<Integer> mids = new ArrayList<Integer>();

						if (all) {
							QueryHelper.appendMessagesByCid(context, list, cidsMessages);
						}

						for (SelectedMessage msg : list) {

							mids.add(msg.getMessageId());
						}

						// Message ids, not local ids, are collected, and the thread widening above
						// does not change which ids are moved.
						QueryHelper.moveMessagesToFolder(context, mids, acc.getAccountId(), toFolder);

					}
				}

			}
		}
	}

	/**
	 * Marks the attachments' threads deleted or restored in the store in one call, then hands each
	 * account's distinct thread ids to the provider. Attachments of unknown accounts are still
	 * marked locally but get no provider call.
	 */
	public static void applyFolderChanges(MailProvider p, Context context, ArrayList<MailAttachment> convIDs,
			boolean delete) {

		if (convIDs != null && !convIDs.isEmpty()) {

			ArrayList<String> cidsToApplyTo = new ArrayList<String>();
			for (MailAttachment mid : convIDs) {
				cidsToApplyTo.add(mid.getThreadId());
			}
			// Mark them as deleted or not [In any case messages are in the db]
			QueryHelper.markConversationsDeleted(context, cidsToApplyTo, delete);
			// Now build list of ids per acc and apply changes
			HashMap<Integer, HashSet<String>> cidsPerAcc = new HashMap<Integer, HashSet<String>>();
			for (MailAttachment mid : convIDs) {
				int accountId = mid.getAccountId();
				HashSet<String> cidsArray = cidsPerAcc.get(accountId);
				if (cidsArray == null) {
					cidsArray = new HashSet<String>();
					cidsPerAcc.put(accountId, cidsArray);
				}
				cidsArray.add(mid.getThreadId());
			}

			for (Map.Entry<Integer, HashSet<String>> entry : cidsPerAcc.entrySet()) {
				int accountId = entry.getKey();
				HashSet<String> cids = entry.getValue();
				Account acc = p.getAccountManager2().findAccountById(accountId);
				if (acc != null) {
					p.applyFolderIds(acc, cids, delete);
				}

			}
		}
	}

	public static void applyDeletes(MailProvider p, Context context, ArrayList<MailAttachment> attachments,
			boolean condition) {

		if (attachments != null && !attachments.isEmpty()) {
			ArrayList<String> hashes = new ArrayList<String>();
			// accId ends as the account of the last attachment, and every hash is applied to that
			// one account, so the list is expected to hold one account's attachments.
			int accId = 0;
			for (MailAttachment obj : attachments) {
				hashes.add(obj.getHash());
				accId = obj.getAccountId();
			}
			// Mark them as deleted or not [In any case messages are in the db]
			QueryHelper.setAssetsHiddenByHash(context, hashes, condition);
			Account acc = p.getAccountManager2().findAccountById(accId);
			p.applyDeletedIds(acc, hashes, condition);
		}
	}

	/**
	 * Hides or unhides attachments by hash in the store. Commands are built only when hiding: one
	 * UpdateAssetHideCommand per distinct known account, each carrying the full deduplicated hash
	 * list, including hashes of other accounts.
	 */
	public static List<BaseCommand> buildDeleteOps(MailProvider p, Context context,
			ArrayList<MailAttachment> attachments, boolean condition) {

		List<BaseCommand> ops = new ArrayList<BaseCommand>();

		if (attachments != null && !attachments.isEmpty()) {

			HashSet<Integer> accIds = new HashSet<Integer>();
			ArrayList<String> hashes = new ArrayList<String>();
			for (MailAttachment obj : attachments) {
				if (!hashes.contains(obj.getHash()))
					hashes.add(obj.getHash());
				accIds.add(obj.getAccountId());
			}
			QueryHelper.setAssetsHiddenByHash(context, hashes, condition);

			if (condition) {

				Iterator<Integer> itr = accIds.iterator();
				while (itr.hasNext()) {
					int accId = itr.next();
					Account acc = p.getAccountManager2().findAccountById(accId);
					if (acc != null) {
						ops.add(new UpdateAssetHideCommand(p, acc, hashes, 2, -1L));
					}
				}
			}
		}

		return ops;
	}

	/**
	 * Resolves hashes to ids in batches of 100. When a batch is full, the else branch queries it
	 * without consuming an element, so the next pass picks that element up: 250 hashes give
	 * batches of 100, 100 and 50. HashSet order decides which hashes share a batch, and a null
	 * lookup result is skipped.
	 */
	public static ArrayList<String> fetchIds(Context context, Account acc, HashSet<String> pidsObj) {
		ArrayList<String> pIds = new ArrayList<String>();
		int count = 0;
		ArrayList<String> localpIds = new ArrayList<String>();

		// Query in batches of 100 ids
		Iterator<String> itr = pidsObj.iterator();
		while (itr.hasNext()) {
			if (count < 100) {
				localpIds.add(itr.next());
				count++;
			} else {
				ArrayList<String> localNewIds = QueryHelper.getAssetIdsByHash(context, localpIds, acc.getAccountId());
				if (localNewIds != null && !localNewIds.isEmpty())
					pIds.addAll(localNewIds);
				localpIds.clear();
				count = 0;
			}
		}
		if (!localpIds.isEmpty()) {
			ArrayList<String> localNewIds = QueryHelper.getAssetIdsByHash(context, localpIds, acc.getAccountId());
			if (localNewIds != null && !localNewIds.isEmpty())
				pIds.addAll(localNewIds);
		}

		return pIds;
	}

	/**
	 * Narrows only the inbox, compared without regard to case, and only when filterParams holds a
	 * "seen" key. "true" in any case gives seen=1, and any other value gives seen=0. Every other
	 * case adds nothing.
	 */
	private static String filterClause(String filter, HashMap<String, String> filterParams) {
		String clause;
		if (filterParams == null) {
			clause = "";
		} else if (!filter.equalsIgnoreCase("inbox")) {
			clause = "";
		} else {
			String unread = filterParams.get("seen");
			if (unread == null) {
				clause = "";
			} else if (unread.equalsIgnoreCase("true")) {
				clause = " AND messages.seen=1";
			} else {
				clause = " AND messages.seen=0";
			}
		}
		return clause;
	}

	/**
	 * Marks rows snoozed and seen, matched by thread id when byCids is set or by message id
	 * otherwise. The folder then loses one total and, if the message was unread, one unread,
	 * neither going below zero. Counts drop once per selected message even when its thread spans
	 * several rows.
	 */
	private void applySnooze(Context context, Account acc, SelectedMessage msg, long snoozeTime, long endTime,
			boolean byCids) {
		ContentValues cv = new ContentValues();
		cv.put("snoozed", 1);
		cv.put("popDate", endTime);
		cv.put("popped", 0);
		cv.put("snoozeDate", snoozeTime);
		cv.put("seen", 1);

		if (byCids)
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "cid=? and aid=?",
					new String[] { msg.getCid(), "" + acc.getAccountId() });
		else
			context.getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "lid=? and aid=?",
					new String[] { "" + msg.getMessageId(), "" + acc.getAccountId() });

		// The folder comes from the selected message's own folder, not from the rows updated
		// above.
		MailFolder folder = acc.getFolder(msg.getFolder());
		if (folder != null) {
			if (folder.getTotalCount() > 0) {
				folder.setTotalCount(folder.getTotalCount() - 1);
			}
			if (!msg.isRead() && folder.getUnreadCount() > 0) {
				folder.setUnreadCount(folder.getUnreadCount() - 1);
			}

			provider.saveFolder(folder);
		}
	}

	/**
	 * Clears snooze state on rows matched by thread or message id, but only on rows still snoozed
	 * or popped. The changes are applied in one batch, after which the message's folder gains one
	 * total and, if unread, one unread. Nothing changes when no row qualifies, and batch failures
	 * are rethrown as RuntimeException.
	 */
	private void clearSnooze(Context context, Account acc, SelectedMessage msg, boolean byCids) {

		String where = byCids ? " AID=? AND CID=?" : " AID=? AND LID=?";
		String[] params = new String[] { "" + acc.getAccountId(), msg.getCid() };

		String[] params2 = new String[] { "" + acc.getAccountId(), "" + msg.getMessageId() };

		String[] projection = new String[] { "_id", "lid", "folder_name", "snoozed", "popped" };

		// The rows are read through updateUri, while the writes below go to contentUri. Each
		// argument array matches its own where string.
		Cursor c = context.getContentResolver().query(MailProviderContract.MessageColumns.updateUri, projection,
				where, !byCids ? params2 : params, null);

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			do {
				int snoozed = c.getInt(c.getColumnIndex("snoozed"));
				int popped = c.getInt(c.getColumnIndex("popped"));
				c.getInt(c.getColumnIndex("lid"));
				c.getString(c.getColumnIndex("folder_name"));

				if (snoozed == 1 || popped == 1) {
					int mid = c.getInt(c.getColumnIndex("_id"));

					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newUpdate(MailProviderContract.MessageColumns.contentUri);
					builder.withSelection("_id=?", new String[] { "" + mid });
					builder.withValue("popDate", 0);
					builder.withValue("snoozed", 0);
					builder.withValue("popped", 0);
					builder.withValue("snoozeDate", 0);

					operations.add(builder.build());

				}
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		// Counts are raised once per message even when several thread rows were cleared, mirroring
		// the single decrement in applySnooze.
		if (operations.size() > 0) {
			try {
				context.getContentResolver().applyBatch(MailProviderContract.authority, operations);
				MailFolder folder = acc.getFolder(msg.getFolder());
				if (folder != null) {
					// The message counts again in its folder
					folder.setTotalCount(folder.getTotalCount() + 1);
					if (!msg.isRead()) {
						folder.setUnreadCount(folder.getUnreadCount() + 1);
					}

					provider.saveFolder(folder);
				}
				// Observers of the message list are notified only after the batch and the count
				// update succeed.
				context.getContentResolver().notifyChange(MailProviderContract.MessageColumns.contentUri, null);
			} catch (RemoteException e) {
				throw new RuntimeException("Problem applying batch operation on clear snooze", e);
			} catch (OperationApplicationException e) {
				throw new RuntimeException("Problem applying batch operation on clear snooze", e);
			}

		}

	}

	/**
	 * Builds one UnsubscribeMessageCommand per folder of each account's selection, with no local
	 * store change. The fromFolder, all and accountId arguments do not affect the result.
	 */
	public List<BaseCommand> createUnreadOps(Context context, CommandListener listener,
			Map<Pair<Integer, Integer>, SelectedMessage> messages, String fromFolder, boolean all, int accountId) {

		List<BaseCommand> ops = new ArrayList<BaseCommand>();
		if (messages != null && messages.size() > 0) {
			SparseArray<List<SelectedMessage>> accountRequest = groupByAccount(messages);
			for (int i = 0; i < accountRequest.size(); ++i) {
				int accId = accountRequest.keyAt(i);
				Account acc = provider.getAccountManager2().findAccountById(accId);
				if (acc != null) {
					List<SelectedMessage> list = accountRequest.get(accId);
					HashMap<String, List<SelectedMessage>> folderRequest = groupByFolder(list);
					for (Map.Entry<String, List<SelectedMessage>> entry : folderRequest.entrySet()) {
						List<SelectedMessage> currList = entry.getValue();
						if (acc != null && currList != null && currList.size() > 0) {
							if (currList != null && currList.size() > 0)
								ops.add(new UnsubscribeMessageCommand(listener, currList, entry.getKey(), acc, false,
										false));

						}
					}
				}
			}

		}

		return ops;
	}

}
