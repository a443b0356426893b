/*
 * Coordinates mail sync per account. startSyncForFolder checks an account's SyncState to decide
 * whether to queue a SyncMessagesCommand, and onCommandResult gets that command's result back
 * through the CommandListener interface. A successful result goes to applySyncResult, which stores
 * messages and tags and queues the next page while the server reports more, so the account stays
 * marked as syncing across pages. Outcomes reach the provider's callbacks as sync-ended events,
 * with or without a MailError. Sync states are keyed by account id and guarded partly by this
 * object's monitor and partly by the separate lock that the background result thread holds.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.MailProvider;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.SyncMessagesCommand;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.GetMessageCommand;

import java.util.List;

public class SyncManager implements BaseCommand.CommandListener {

	/**
	 * Tracks sync status for one account. A state of 1 means syncing and 0 means idle. A
	 * lastSyncTime of 0 means "never synced or reset", which always passes canSync.
	 */
	public static class SyncState {
		int state = 0;
		int accountId;
		long lastSyncTime = 0;
		/**
		 * Set only when a sync is queued; the stale check in startSyncForFolder reads it to clear
		 * a state that has been stuck at 1 for over 120000 ms.
		 */
		long syncStartTime;

		public SyncState(int aId) {
			accountId = aId;
			syncStartTime = 0;
		}

		public int getState() {
			return state;
		}

		public void setState(int state) {
			this.state = state;
		}

		public long getLastSyncTime() {
			return lastSyncTime;
		}

		public void setLastSyncTime(long lastSyncTime) {
			this.lastSyncTime = lastSyncTime;
		}

		public boolean isSyncing() {
			return getState() == 1;
		}

		public void setSyncStartTime(long time) {
			syncStartTime = time;
		}

		public long getSyncStartTime() {
			return syncStartTime;
		}

	}

	/**
	 * Held by applySyncResult's background thread while it applies one result, so two off-thread
	 * results never interleave; it is separate from this object's monitor, which guards startSync
	 * and cleanupAccount.
	 */
	private final Object lock = new Object();

	MailProvider mMailProvider;
	
	/**
	 * Entries are created lazily by startSyncForFolder and never removed one by one; only
	 * resetStates replaces the whole map.
	 */
	SparseArray<SyncState> syncStates;
	
	/**
	 * Throttles cleanupAccount per account and is kept when resetStates runs.
	 */
	SparseArray<CleanupState> cleanupStates;

	public SyncManager(MailProvider provider) {
		this.mMailProvider = provider;
		syncStates = new SparseArray<SyncState>();
		cleanupStates = new SparseArray<CleanupState>();
	}

	/**
	 * Lets the next startSyncForFolder pass both the syncing check and the 180-second check; an
	 * account with no entry is left alone, and unlike startSyncForFolder this method takes no
	 * monitor.
	 */
	public void resetSync(int accountId) {
		if (syncStates != null) {
			SyncState ss = syncStates.get(accountId, null);
			if (ss != null) {
				ss.setLastSyncTime(0);
				ss.setState(0);
			}
		}
	}

	/**
	 * Calls startSync for each account in the order the account manager returns them; an exception
	 * ends the loop for the remaining accounts and is reported instead of thrown.
	 */
	public synchronized void syncAll(boolean forceSync) {
		List<Account> accounts = mMailProvider.getAccountManager2().getAccounts();
		try {
			for (Account next : accounts) {
				startSync(next, forceSync, false, false);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().logException(
					new Exception("Exception in Sync() loop, " + e.toString()));
		}
	}

	void notifySync(boolean success, Account account) {
		// Success carries no error, and a failure sent from here carries error code 0 and empty
		// strings; withPush is false either way.
		postSyncResult(success, account, 0, "", "", false);
	}

	void postSyncResult(final boolean success, final Account account,
			final int errorCode, final String command, final String errorText,
			final boolean withPush) {
		if (success) {
			mMailProvider.getCallbacks().onAccountSyncEnded(account, (MailError) null,
					withPush);
		} else {
			MailError error = new MailError(3, errorCode, command, errorText);
			mMailProvider.getCallbacks().onAccountSyncEnded(account, error, withPush);
		}
	}

	void postAccountUpdate(final Account account, final int code) {
		mMailProvider.getCallbacks().onAccountRefreshed(account, code);
	}

	/**
	 * Syncs the whole account: no folder name and no push.
	 */
	public synchronized void startSync(Account a, boolean forceSync, boolean resetSync, boolean isManual) {
		startSyncForFolder(a, forceSync, false, null, resetSync, isManual);
	}

	/**
	 * Callbacks: offline reports failure; a manual-sync account, or one held back by the syncing
	 * or 180-second check, reports success; a failed enqueue reports failure inside queueSync. An
	 * account that is null, has an id of 0 or less, or has no stored tag gets no callback at all.
	 */
	public synchronized void startSyncForFolder(Account a, boolean forceSync, boolean withPush, String folderName, boolean resetSync, boolean isManual) {
		boolean syncStarted = false;
		SyncState si = null;
		if (mMailProvider.isOnline()) {
			if (a != null) {
				int acctId = a.getAccountId();
				String aTag = a.readTag(mMailProvider.getContext());
				String cTag = a.readIndexedTag(mMailProvider.getContext(), 3);
				// After refreshAccount clears the tag, the account stops here with no callback
				// until a tag is stored again.
				if ((acctId > 0) && !TextUtils.isEmpty(aTag)) {
					si = syncStates.get(acctId, null);
					if (si == null) { // This account was never synced before
						si = new SyncState(acctId);
						syncStates.put(acctId, si);
					}
					
					if (si != null) {
						// Accounts flagged for manual sync are never queued here. They are
						// disabled and reported as successful, and the return also skips the
						// diagnostic log below. refreshAccount sets this flag; applySyncResult, or
						// the list that stores the account's new tags (MailMessageHandler), clears it.
						if (a.isManualSync()) {
							a.setEnabled(false);
							si.setLastSyncTime(System.currentTimeMillis());
							notifySync(true, a);
							return;
						}
						
						// A last sync time of 0 makes canSync pass, so forced and push syncs skip
						// the 180-second spacing but still wait for a sync that is running.
						if (forceSync || withPush) {
							si.setLastSyncTime(0);
						}
						
						// A sync that has been running for over two minutes is treated as stale
						if (si.isSyncing()) {
							long now = System.currentTimeMillis();
							long lastSysncStartInMin = now - si.getSyncStartTime();
							// Example: a sync that started 150 s ago gives 150000 > 120000, so the
							// state is cleared and a new sync can be queued further down in this
							// same call.
							if (lastSysncStartInMin > 120 * 1000) {
								si.setState(0);
								Logger2.debug("SyncManager", "Sync cleanup up after a minute can be called");
							}
						}
						
						// The else branch also covers an account that is not yet due: it is
						// reported as synced without any contact with the server.
						if (!si.isSyncing() && canSync(si.getLastSyncTime())) {
							syncStarted = queueSync(a, null, aTag, cTag, withPush, folderName, false, resetSync);
							// The state is set only after a successful enqueue; when the enqueue
							// fails, queueSync has already reset the state and sent a failure.
							if (syncStarted) {
								si.setState(1);
								si.setSyncStartTime(System.currentTimeMillis());
							}
						} else {
							notifySync(true, a);
						}
					}
				}
			}
		} else {
			notifySync(false, a);
		}

		// The diagnostic covers only user-started syncs, and the catch keeps any logging failure
		// from reaching the caller.
		try {
			if (isManual && !syncStarted) {
				StringBuilder logMessage = new StringBuilder();
				logMessage.append("+++ +++ SyncManager:Sync(...), !!! not start the Sync, account:").append(a != null ? a.getAccountId() : "null");
				logMessage.append(", si.isSyncing():").append(si != null ? si.isSyncing() : "si == null");
				logMessage.append(", canSync(si.getLastSyncTime()):").append(si != null ? canSync(si.getLastSyncTime()) : "si == null");
				logMessage.append(", forceSync:").append(forceSync).append(", folderName:").append(folderName).append(", mMailProvider.isNetworkConnected():").append(mMailProvider.isOnline());
				Exception ex = new Exception(logMessage.toString());
				ErrorReporter.getInstance().logExceptionWithCode(ex, 2);
				Logger2.error("SyncManager",logMessage.toString());
			}
		} catch (Throwable err) {
		}
	}

	/**
	 * Example: a last sync 200 s ago gives 200000 > 180000 and passes, while one 100 s ago fails.
	 * A time of 0 always passes.
	 */
	boolean canSync(long lastSyncTime) {
		long timeSinceLastSync = System.currentTimeMillis() - lastSyncTime;
		return timeSinceLastSync > (180 * 1000);
	}

	private boolean queueSync(Account account, String token, String aTag, String cTag, boolean forceSync, String folderName, boolean withPush, boolean isManual) {
		// The local folder and conversation ids travel with the command and return for
		// reconcileIds when the result is applied.
		List<Integer> fIds = mMailProvider.getFolderIds(account.getAccountId());
		List<Integer> cIds = mMailProvider.getConversationIds(account.getAccountId());
		SyncMessagesCommand command = new SyncMessagesCommand(this, account, token, aTag, cTag, 200, mMailProvider.isSyncPending(), mMailProvider.isAutoRefreshEnabled(), forceSync, folderName, withPush, fIds, cIds, isManual);
		// Any non-zero return means the command was not queued, so the state is reset and a
		// failure reported before false is returned.
		int e = mMailProvider.getCommandQueue().execute(command, false);
		if (e != 0) {
			resetSync(account.getAccountId());
			notifySync(false, account);
		}
		return e == 0;
	}

	/**
	 * After this every account counts as never synced; cleanup timestamps are not touched.
	 */
	public void resetStates() {
		syncStates = new SparseArray<SyncState>();
	}

	public void refreshAccount(final Account account) {
		// the account's queued commands and cached mail go at once: what the caller asks for next
		// (the contacts) stays queued
		mMailProvider.deleteAccountData(account);
		// new Handler() binds to the calling thread's Looper, so the caller must be on a thread
		// that has one; the steps below run later on that thread, after deleteAccountData has
		// returned.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// Both tags are cleared, so startSyncForFolder stops at its empty-tag check for
				// this account.
				account.saveTagForAccount(null);
				account.saveIndexedTagForAccount(null, 3);

				// While this flag is set, startSyncForFolder reports success without queueing,
				// until a sync result is applied or a list stores the account's tags again.
				account.setManualSync(true);

				// The refresh reaches the callbacks as a failed sync.
				notifySync(false, account);
				cleanupAccount(account.getAccountId());
			}
		});
	}
	@Override
	public void onCommandResult(BaseCommand command, boolean success, int errorCode, String commandId, String error) {
		// Results with this code are dropped with no callback and no state change, so a state left
		// at 1 clears only through the stale check, resetSync or resetStates.
		if (errorCode == -1000) { return; }
		Context context = mMailProvider.getContext();
		if (command instanceof GetMessageCommand) {
			// A fetched message goes to the app with the flags it was requested with; the command
			// keeps the raw reply in its error message.
			GetMessageCommand fetch = (GetMessageCommand) command;
			mMailProvider.getCallbacks().onMessageFetched(fetch.getCount(), command.getAccountId(), fetch.getStatus(),
					success ? fetch.getErrorMessage() : null, fetch.getFolderInfo(), fetch.getSourceName(),
					success ? null : new MailError(3, errorCode, commandId, error, command.getToken()));
		}
		// A command with id 4 is treated as a SyncMessagesCommand; the cast below throws
		// ClassCastException for any other command with that id.
		if (command.getCommandId() == 4) {
			SyncState si = syncStates.get(command.getAccount().getAccountId());
			// Folder changes take priority over success: the state is zeroed and the account
			// refreshed whether or not the command succeeded.
			if (((SyncMessagesCommand)command).hasFolderChanges()) {
				if (si != null) {
					si.setState(0);
					si.setLastSyncTime(0);
				}
				refreshAccount(command.getAccount());
				Logger2.error("SyncManager", "Sync failed, resetting mailbox");
			} else if (success) {
				// Passing true makes the result apply on a new background thread.
				applySyncResult( command, si, true);
			} else {
				// Code 2 takes the invalid-token path, with the account looked up again by id;
				// every other code goes to onCommandError.
				if (errorCode == 2) {
					Account act = mMailProvider.getAccountManager2().findAccountById(command.getAccountId());
					mMailProvider.notifyInvalidToken(act,error);
				} else {
					mMailProvider.onCommandError(errorCode);
				}
				if (si != null) {
					si.setState(0);
					si.setLastSyncTime(0);
				}
				postSyncResult(success, command.getAccount(), errorCode, error, commandId, false);
				Logger2.error("SyncManager", "Error sync : " + errorCode + " acct " + command.getAccount().getEmail() + " current aTag " + command.getAccount().readTag(context));
			}
			// Every failure, including a failed sync that had folder changes, is also posted as a
			// provider-wide error; for code 2 the server text becomes its message.
			if (!success) {
				MailError errorObj = new MailError(3, errorCode, commandId, error, command.getToken());
				if (errorCode == 2) {
					errorObj.setMessage(error);
				}
				this.mMailProvider.postError(errorObj);
			}
		}
	}

	private synchronized void cleanupAccount(int accountId) {
		// While the provider reports no pending messages, nothing runs and no state is created.
		if (this.mMailProvider.hasPendingMessages()) {
			CleanupState state = cleanupStates.get(accountId, null);
			
			if (state == null) {
				state = new CleanupState(accountId);
				cleanupStates.put(accountId, state);
			}
			
			// The first call for an account only starts the clock, so cleanupAccountData never
			// runs on that call.
			if (state.lastCleanupTime == 0) {
				state.lastCleanupTime = System.currentTimeMillis();
			} 

			Logger2.verbose("SyncManager", "Since last cleanup " + (System.currentTimeMillis() - state.lastCleanupTime));
			// Cleanup runs at most once a day per account
			if (System.currentTimeMillis() - state.lastCleanupTime > 86400000L) {
				state.lastCleanupTime = System.currentTimeMillis();
				mMailProvider.cleanupAccountData(accountId);
			}
		}
	}

	class CleanupState {
		long lastCleanupTime;
		int accountId;
		
		{
			lastCleanupTime = 0;
		}
		
		public CleanupState(int acctId) {
			accountId = acctId;
		}
	}
	
	/**
	 * Expects a SyncMessagesCommand, since only some of the casts are guarded by instanceof. With
	 * addTags the work runs on a new thread under lock; without it, on the caller's thread. Either
	 * way the SyncState stays at syncing while more pages remain. It goes idle with the current
	 * time only after the last page has stored the sync and card tags.
	 */
	void applySyncResult(final BaseCommand command, final SyncState si, boolean addTags) {
		final Context context = mMailProvider.getContext();
		boolean codeCheck = false;
		// A full sync makes onRefreshComplete fire once this page has been applied.
		if (command instanceof SyncMessagesCommand) codeCheck = ((SyncMessagesCommand)command).isFullSync();
		if (addTags) {
			final boolean executeOnCompletion = codeCheck;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						// Clearing the manual-sync flag lets startSyncForFolder queue this account
						// again.
						command.getAccount().setManualSync(false);
						command.getAccount().loadFolders(context);

						boolean more = false;
						if (command instanceof SyncMessagesCommand) {
							mMailProvider.saveMessageList(command.getAccount(), null, ((SyncMessagesCommand) command).getMessageList(), true);
							more = ((SyncMessagesCommand) command).hasMore();
						}

						if (((SyncMessagesCommand)command).isForceRefresh()) {
							postAccountUpdate(command.getAccount(), ((SyncMessagesCommand) command).getLimit());
						}

						// For the next page, this result's context tag is sent as the token with
						// the stored tags read again; those tags are replaced only on the last
						// page, so every page request carries the tags from before this sync.
						if (more) {
							String aTag = command.getAccount().readTag(context);
							String cardTag = command.getAccount().readIndexedTag(context, 3);
							boolean withPush = ((SyncMessagesCommand) command).isNeedsRefresh();
							queueSync(command.getAccount(), ((SyncMessagesCommand) command).getContextTag(), aTag, cardTag, false, null, withPush, false);
						} else {
							Logger2.debug("SyncManager", "set atag for act " + command.getAccount().getStoredTag() + " : " + ((SyncMessagesCommand) command).getSyncTag() );
							// The tags are saved before the state goes idle and success is posted,
							// so a sync started from the callback reads the new tags.
							command.getAccount().saveTag(context, ((SyncMessagesCommand) command).getSyncTag());
							Logger2.debug("SyncManager", "set card atag for act " + command.getAccount().getStoredTag() + " : " + ((SyncMessagesCommand) command).getCardTag());
							command.getAccount().saveIndexedTag(context, ((SyncMessagesCommand) command).getCardTag(), 3);
							if (si != null) {
								// The state is written under this object's monitor, the one
								// startSyncForFolder holds while it reads the state.
								synchronized (SyncManager.this) {
									si.setLastSyncTime(System.currentTimeMillis());
									si.setState(0);
								}
							}
							// This path posts success with withPush true, where the inline path
							// uses false.
							postSyncResult(true, command.getAccount(), 0, "", "", true);
							cleanupAccount(command.getAccount().getAccountId());
							if (((SyncMessagesCommand)command).isNeedsRefresh()) {
								// With true, the orphaned files are deleted on this thread, which
								// is already a background thread.
								refreshMailboxUi(command.getAccount().getAccountId(), true);
							}
						}
						// Runs for every page, not only the last.
						mMailProvider.reconcileIds(command.getAccount().getAccountId(), ((SyncMessagesCommand) command).getConversationIds(), ((SyncMessagesCommand) command).getFolderIds());
						if (((SyncMessagesCommand) command).getMessageList() != null && ((SyncMessagesCommand) command).getMessageList().getEntries() != null && ((SyncMessagesCommand) command).getMessageList().getEntries().size() > 0) {
							mMailProvider.processItems(command.getAccount(), ((SyncMessagesCommand) command).getMessageList().getEntries());
						}
						if ((((SyncMessagesCommand) command).getThreadInfo() != null))
							mMailProvider.saveThreadInfo(((SyncMessagesCommand) command).getThreadInfo(),command.getAccountId());

						if(executeOnCompletion) {
							mMailProvider.getCallbacks().onRefreshComplete();
						}
					}
				}
			}).start();
			
		} else {
			// The inline path takes the same steps, except that the message list is saved with
			// false and the folders load asynchronously after the save.
			command.getAccount().setManualSync(false);
			boolean more = false;
			if (command instanceof SyncMessagesCommand) {
				mMailProvider.saveMessageList(command.getAccount(), null, ((SyncMessagesCommand) command).getMessageList(), false);
				more = ((SyncMessagesCommand) command).hasMore();
			}
			command.getAccount().loadFoldersAsync(context, null);

			if (((SyncMessagesCommand)command).isForceRefresh()) {
				postAccountUpdate(command.getAccount(), ((SyncMessagesCommand) command).getLimit());
			}

			if (more) {
				String aTag = command.getAccount().readTag(context);
				String cardTag = command.getAccount().readIndexedTag(context, 3);
				boolean withPush = ((SyncMessagesCommand) command).isNeedsRefresh();
				queueSync(command.getAccount(), ((SyncMessagesCommand) command).getContextTag(), aTag, cardTag, false, null, withPush, false);
			} else {
				Logger2.debug("SyncManager", "set atag for act " + command.getAccount().getStoredTag() + " : " + ((SyncMessagesCommand) command).getSyncTag() );
				command.getAccount().saveTag(context, ((SyncMessagesCommand) command).getSyncTag());
				Logger2.debug("SyncManager", "set card atag for act " + command.getAccount().getStoredTag() + " : " + ((SyncMessagesCommand) command).getCardTag());
				command.getAccount().saveIndexedTag(context, ((SyncMessagesCommand) command).getCardTag(), 3);
				if (si != null) {
					si.setLastSyncTime(System.currentTimeMillis());
					si.setState(0);
				}
				notifySync(true, command.getAccount());
				cleanupAccount(command.getAccount().getAccountId());
				if (((SyncMessagesCommand)command).isNeedsRefresh()) {
					// With false, the file deletion moves to a new thread so the caller is not
					// blocked.
					refreshMailboxUi(command.getAccount().getAccountId(), false);
				}
			}
			mMailProvider.reconcileIds(command.getAccount().getAccountId(), ((SyncMessagesCommand) command).getConversationIds(), ((SyncMessagesCommand) command).getFolderIds());
			if (((SyncMessagesCommand) command).getMessageList() != null && ((SyncMessagesCommand) command).getMessageList().getEntries() != null && ((SyncMessagesCommand) command).getMessageList().getEntries().size() > 0) {
				mMailProvider.processItems(command.getAccount(), ((SyncMessagesCommand) command).getMessageList().getEntries());
			}

			if (codeCheck) {
				mMailProvider.getCallbacks().onRefreshComplete();
			}
		}
		
	}

	/**
	 * With true, the deletion runs on the calling thread; with false, a new thread runs it and
	 * this method returns at once.
	 */
	public void refreshMailboxUi(final int accountId, boolean sync) {
		if (sync) {
			QueryHelper.deleteOrphanedMessageFiles(mMailProvider.getContext(), accountId);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					QueryHelper.deleteOrphanedMessageFiles(mMailProvider.getContext(), accountId);
				}
			}).start();
		}
	}

	/**
	 * Fetches one message with its body from the server; the command's handler writes it to the
	 * provider, where the reader and compose pick it up.
	 */
	public void fetchMessage(String folder, int localId, boolean reportOnly, Account account) {
		// A null account is dropped with no command and no callback.
		if (account == null)
			return;
		CommandQueue.enqueue(mMailProvider.getContext(),
				new GetMessageCommand(this, folder, localId, 0, account, null, reportOnly, false));
	}

	/**
	 * Fetches the body of a message whose unique id and flags are known; the result carries both
	 * back (see onCommandResult).
	 */
	public void requestBody(String folder, int localId, int uniqueId, Capabilities capabilities, Account account) {
		// Passes the unique id and capabilities into the command, with reportOnly set to false.
		CommandQueue.enqueue(mMailProvider.getContext(),
				new GetMessageCommand(this, folder, localId, uniqueId, account, capabilities, false, false));
	}
}
