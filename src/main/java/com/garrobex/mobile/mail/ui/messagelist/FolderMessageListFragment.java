/*
 * Shows the message list for either one mail folder or one stack filter, on top of
 * BaseMessageListFragment. Which model it shows depends on shared fields: a non-null folderName
 * yields a folder MessageListModel, while a null folderName with a stackSelection yields a stack
 * model, and setCurrentView mirrors the model into the session. onCreateView picks the first
 * source from the session, and changeFolder and showStackView switch sources later, each resetting
 * state, rebuilding the toolbar DrawerItem and scheduling a load. Five bus listeners are added in
 * onActivityCreated and removed in onDestroy, and they rebuild the view or reload it when events
 * arrive.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.NavigationTabs;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.AccountUpdateEvent;
import com.garrobex.mobile.mail.event.IndexEvent;
import com.garrobex.mobile.mail.event.MessageLoadedEvent;
import com.garrobex.mobile.mail.event.MessageReadEvent;
import com.garrobex.mobile.mail.event.MessageSelectedEvent;
import com.garrobex.mobile.mail.event.VisibilityEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.SwipeGestureListener;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.NamedCount;
import com.crashlytics.android.Crashlytics;

/**
 * Renders a list of messages for a folder or a stack
 */
public class FolderMessageListFragment extends BaseMessageListFragment {

	public static final String TAG = FolderMessageListFragment.class.getSimpleName();

	/**
	 * Model backing the list; while null, getListModel rebuilds it through createCurrentView from
	 * folderName, stackSelection and accountId.
	 */
	protected MessageListModel currentView;
	/**
	 * Internal name of the shown folder, set by onCreateView, useInboxFolder and openMessageAt;
	 * changeFolder does not touch it. It is null while a stack is shown, and that is how
	 * createCurrentView chooses a stack model.
	 */
	String folderName = "Inbox";
	String folderDisplayName = "Inbox";
	/**
	 * Sort order of the selected stack, or 0 for folders; updateStackTitle switches on it, so it
	 * must be set before that call.
	 */
	int stackType = 0;
	/**
	 * Stack being shown; while non-null it wins in getCurrentFolderItem and stops openMessageAt
	 * from overwriting folderName.
	 */
	StackFilter stackSelection;

	/** handles account events */
	EventListener<MessageLoadedEvent> accountListener = new EventListener<MessageLoadedEvent>(MessageLoadedEvent.class) {

		// Work runs on the UI thread and is skipped when the fragment has no activity. With a
		// notify flag, the list resets to the account's primary folder: the model is nulled so it
		// is rebuilt, the adapter and header are pointed at the inbox and loading restarts.
		// Without the flag, only the message cache entry is updated. Failed events do nothing.
		@Override
		public boolean onEvent(final MessageLoadedEvent event) {

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (event.isSuccess()) {
							if (event.isNotify()) {
								AppGlobals.getSession().setCurrentFolder((NamedCount)event.getAccount().getPrimaryFolder());
								setCurrentView(null);

								getAdapter().setFolder("Inbox");

								// accountId is replaced only when it is already positive; with 0
								// or a negative id it keeps that value.
								if (accountId > 0) {
									accountId = event.getAccount().getAccountId();
								}

								restartLoading();

								refreshList(true);
								clearInboxFlag();

								setHeaderIfAccountExists(accountId, MailFolder.getDefaultDisplayName(AppGlobals.getSession().getContext()));
							}
							else {
								AppGlobals.getSession().getMessageCache().updateMessage(event.getAccount(), true);
							}

							scheduleLoad();
						}
					}
				});
			}

			// Returns false for every event, unlike syncListener and refreshListener.
			return false;
		}
	};

	/** handles account events */
	EventListener<MessageReadEvent> folderListener = new EventListener<MessageReadEvent>(MessageReadEvent.class) {

		// Runs on the calling thread and acts only for read events, scrolling to the first row
		// below the header and resetting to the account's primary folder with a null model, so
		// getListModel rebuilds it.
		@Override
		public boolean onEvent(final MessageReadEvent event) {

			if (event.isRead()) {
				getListView().setSelectionAfterHeaderView();
				AppGlobals.getSession().setCurrentFolder((NamedCount)event.getAccount().getPrimaryFolder());
				setCurrentView(null);

				if (accountId > 0) {
					accountId = event.getAccount().getAccountId();
				}

				refreshList(true);

				// The header is built for a folder named "Inbox"; if the account has no such
				// folder, the display name stays empty unless the priority names below match.
				buildFolderHeader(accountId, "Inbox");

				setCustomToolbarData(customToolbarData);

				scheduleLoad();
			}
			return false;
		}
	};

	/** handles account events and refreshes view */
	EventListener<MessageSelectedEvent> syncListener = new EventListener<MessageSelectedEvent>(MessageSelectedEvent.class) {

		// Refreshes only when the event's account matches the shown accountId; a null account is
		// ignored.
		@Override
		public boolean onEvent(MessageSelectedEvent event) {
			Account lastSynchedAccount = event.getAccount();
			if (lastSynchedAccount != null) {
				if (accountId == lastSynchedAccount.getAccountId()) {
					refreshList(true);
				}
			}
			return true;
		}
	};

	/** handles account events for current account */
	EventListener<AccountUpdateEvent> messageListener = new EventListener<AccountUpdateEvent>(AccountUpdateEvent.class) {

		// Rebuilds the header only when the header item's variant equals the event's account id
		// and bit value 2 of the flags is set, e.g. flags 3 gives 3 & 2 = 2 and rebuilds, while
		// flags 1 gives 0 and skips.
		@Override
		public boolean onEvent(AccountUpdateEvent event) {
			int id = event.getAccountId();

			DrawerItem currentAccount = getHeaderItem();
			if (currentAccount != null) {
				if (currentAccount.getVariant() == id) {
					if ((event.getFlags() & 2) != 0) {
						// This local shadows the field; it takes the name from the current model,
						// which getListModel may build first.
						String folderName = getListModel().getName();
						buildFolderHeader(id, folderName);
					}
				}
			}
			return false;
		}
	};

	/**
	 * Any index event schedules a reload of the list.
	 */
	EventListener<IndexEvent> refreshListener = new EventListener<IndexEvent>(IndexEvent.class) {

		@Override
		public boolean onEvent(IndexEvent event) {
			scheduleLoad();
			return true;
		}
	};

	/**
	 * Routes loader results through onCursorLoaded so that its override also runs for loader
	 * callbacks.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		onCursorLoaded(arg0, arg1);
	}

	/***
	 * Selects a folder without an item position
	 */
	public void selectFolder(MailFolder folder) {
		changeFolder(folder, null);
	}

	/***
	 * Switches the list to the given folder
	 */
	public void changeFolder(MailFolder folder, ItemPosition position) {

		// Stack state is cleared first so the folder view does not keep a stale stack filter,
		// source or selection. This happens even when folder is null.
		AppGlobals.getSession().setStackFilter(null);
		cancelled = false;
		currentSource = null;
		stackSelection = null;

		// With a null folder, only the reset above takes place; the list is not reloaded.
		if (folder != null) {
			// The folder's getCount() is used as the account id here, in the header and in
			// viewForFolder.
			Account acc = AppGlobals.getSession().getAccountManager().findAccountById(folder.getCount());

			buildFolderHeader(folder.getCount(), folder.getInternalName());

			stackType = 0;
			AppGlobals.getSession().getFolderState().setSelectedFolder(folder.getInternalName());
			AppGlobals.getSession().getFolderState().setFilters(null);
			AppGlobals.getSession().getFolderState().setFolderKey(null);

			// viewForFolder also sets accountId to the folder's account.
			setCurrentView(viewForFolder(folder));

			final String folderName = folder.getInternalName();
			// Spam and trash folders keep the empty-folder header.
			if (!folder.isSpam() && !folder.isTrash()) {
				removeEmptyFolderHeader();
			}

			getAdapter().setFolder(folderName);
			getAdapter().setFilterType(0);

			// The folder's mail is fetched from the server; loadPage reads the session's folder.
			AppGlobals.getSession().setCurrentFolder(folder);
			AppGlobals.getSession().loadPage(0);
			scheduleLoad();
			clearInboxFlag();
			restartLoading();

			// When no account is found, no page view is tracked; an exception is logged but not
			// thrown.
			if (acc != null) {
				Metrics.trackPage("Listing Messages (PV)", acc);
			}
			else {
				String exMsg = "FolderMessageListFragment:handleFolderChange(), Account is not found by getAccountById(folder.getAccountId()). folder.getInternalName:"
						+ folderName + ", acctId:" + folder.getCount();
				Utils.logException(new Exception(exMsg));
			}
			getListView().setContentDescription(folderName);
			// position is null when the call came through selectFolder.
			setCustomToolbarDataAndRefresh(customToolbarData, position);

		}
	}

	/**
	 * Keeps the field and the session's view the same; null is allowed and forces a rebuild on the
	 * next getListModel.
	 */
	public void setCurrentView(MessageListModel view) {
		currentView = view;
		AppGlobals.getSession().setCurrentView(currentView);
	}

	@Override
	public MessageListModel getListModel() {
		// Built lazily. createCurrentView can return null, so this can still return null and is retried
		// on the next call.
		if (currentView == null)
			setCurrentView(createCurrentView());

		return currentView;
	}

	/***
	 * used to create the curent view based on the account selected and the
	 * folder displayed
	 */
	public MessageListModel createCurrentView() {

		// A null account manager is treated as no account. When folderName and stackSelection are
		// both set, the folder wins.
		Account acc = AppGlobals.getSession().getAccountManager() != null ? AppGlobals.getSession().getAccountManager().findAccountById(accountId) : null;
		if (acc != null) {
			if (folderName != null) {
				AppGlobals.getSession().getFolderState().setSelectedFolder(folderName);
				return new MessageListModel(folderName, acc.getAccountId(), folderDisplayName);
			}
			else if (stackSelection != null) {
				return new MessageListModel(stackSelection.getSortOrder(), acc.getAccountId(), stackSelection.getDisplayName(), stackSelection.getQuery());
			}
		}

		// Reached when there is no account, or when the account has neither a folder nor a stack;
		// the exception is logged and the active account's default folder is used.
		String exMsg = "Account is not found when creating default currentView. mCurrentAccountId:" + accountId;
		Utils.logException(new Exception(exMsg));

		Account acctForDefaultFolder = AppGlobals.getSession().getActiveAccount(true);
		MessageListModel view = null;
		if (acctForDefaultFolder != null) {
			String defaultFolderName = AppGlobals.getSession().getDefaultFolderName();
			String defaultFolderType = AppGlobals.getSession().getDefaultFolderType();
			// An empty or null default folder name falls back to the inbox name with type "INBOX".
			if (TextUtils.isEmpty(defaultFolderName)) {
				defaultFolderName = MailFolder.getInboxName();
				defaultFolderType = "INBOX";
			}
			view = new MessageListModel(defaultFolderName, acctForDefaultFolder.getAccountId(), defaultFolderType);
		}
		else {
			String errMsg = "in getDefaultView(), getDataModel().getLastSelectedAccount(true) return null";
			Crashlytics.getInstance().core.log(errMsg);
			Utils.logException(new Exception(errMsg));
		}

		return view;
	}

	/**
	 * Builds the view for the folder and selects the folder's account
	 */
	public MessageListModel viewForFolder(MailFolder currentFolder) {
		// As a side effect this sets accountId to the folder's account; a null folder returns null
		// and leaves accountId unchanged.
		MessageListModel view = null;
		if (currentFolder != null) {
			accountId = currentFolder.getCount();
			view = new MessageListModel(currentFolder.getInternalName(), currentFolder.getCount(), currentFolder.getName2());
		}

		return view;
	}

	/**
	 * Shows the offline notice for opening folder messages
	 */
	@Override
	protected void onSelectionStart() {
		Utils.showToast(getActivity(), R.string.offline_opening_folder_messages);
	}

	/**
	 * Refresh the listview and start loading messages
	 */
	public void refreshList(final boolean stale) {
		// Needs an attached activity, because getActivity() is dereferenced directly.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				setInboxFlag(false);
				// A load is scheduled only while the account is still loading or when the session
				// says this model should reload given stale; otherwise only the inbox flag is
				// cleared.
				if (isAccountLoading(getAccountId()) || AppGlobals.getSession().shouldReload(getListModel(), stale)) {
					scheduleLoad();
				}

			}
		});
	}

	@Override
	public void refreshList() {
		// While syncing, this defers to refreshList(false), which posts again to the UI thread;
		// otherwise it sets the inbox flag and loads unconditionally.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (AppGlobals.getSession().isSyncing()) {
					refreshList(false);
				}
				else {
					setInboxFlag(true);
					scheduleLoad();
				}
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		loaderId = 1;

		// Fields are chosen from the session before super.onCreateView, so the base fragment
		// builds its model and header from them.
		Account acctForDefaultFolder = AppGlobals.getSession().getActiveAccount(true);
		if (acctForDefaultFolder != null) {
			accountId = acctForDefaultFolder.getAccountId();

			// This local shadows the currentSource field, which stays untouched here.
			NamedCount currentSource = AppGlobals.getSession().getCurrentSource();
			if (currentSource != null) {
				folderId = RowItem.TYPE_PRIMARY;

				if (currentSource instanceof MailFolder) {
					folderName = ((MailFolder)currentSource).getInternalName();
					folderDisplayName = ((MailFolder)currentSource).getName2();
					buildFolderHeader(accountId, folderName);
				}
				else if (currentSource instanceof StackFilter) {
					StackFilter currentSelection = (StackFilter)currentSource;
					// Stacks with sort order 88, 8 or 32 open the account's inbox instead of the
					// stack.
					if (currentSelection != null
							&& (currentSelection.getSortOrder() == 88
									|| currentSelection.getSortOrder() == 8 || currentSelection
										.getSortOrder() == 32)) {
						useInboxFolder(acctForDefaultFolder);
					}
					else {
						// Clearing folderName makes createCurrentView build a stack model from
						// stackSelection.
						folderName = null;
						stackType = ((StackFilter)currentSource).getSortOrder();
						stackSelection = (StackFilter)currentSource;

						setHeaderFromStack((StackFilter)currentSource);
					}
				}
			}
			else {
				useInboxFolder(acctForDefaultFolder);
			}
		}
		else {
			// With no active account, folderName stays "Inbox" and accountId keeps its earlier
			// value.
			String exMsg = "Globals.getDataModel().getLastSelectedAccount(true) return null, no account exist.";
			Utils.logException(new Exception(exMsg));
		}

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The header uses the accountId field, not acct; in onCreateView the two match because
	 * accountId was just set from acct.
	 */
	private void useInboxFolder(Account acct) {
		if (acct.getPrimaryFolder() != null) {
			folderName = acct.getPrimaryFolder().getInternalName();
			folderDisplayName = acct.getPrimaryFolder().getName2();

			AppGlobals.getSession().setCurrentFolder((NamedCount)acct.getPrimaryFolder());
			buildFolderHeader(accountId, folderName);
		}
		else {
			Utils.logException(new Exception("FolderMessageListFragFragment:onCreateView - no inbox"));
		}
	}

	/**
	 * Registers the event listeners and tracks the page view
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Each listener added here must be removed in onDestroy, or the bus keeps calling into a
		// destroyed fragment.
		AppGlobals.getSession().getEventBus().addListener(accountListener);
		AppGlobals.getSession().getEventBus().addListener(folderListener);
		AppGlobals.getSession().getEventBus().addListener(syncListener);
		AppGlobals.getSession().getEventBus().addListener(messageListener);
		AppGlobals.getSession().getEventBus().addListener(refreshListener);

		Metrics.trackPage("Listing Messages (PV)", AppGlobals.getSession().getActiveAccount(true));
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onViewChanged(int accountId, String folderName, int folderId, boolean acctChanged) {
		super.onViewChanged(accountId, folderName, folderId, acctChanged);
	}

	@Override
	public void setViewModeInternal(int position, boolean fromBackStack) {
		super.setViewModeInternal(position, fromBackStack);
	}

	/**
	 * cleanup before we are destroyed
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		AppGlobals.getSession().getEventBus().removeListener(accountListener);
		AppGlobals.getSession().getEventBus().removeListener(folderListener);
		AppGlobals.getSession().getEventBus().removeListener(syncListener);
		AppGlobals.getSession().getEventBus().removeListener(messageListener);
		AppGlobals.getSession().getEventBus().removeListener(refreshListener);

	}

	@Override
	public void onSelectionEnd() {
	}

	/**
	 * There are things to do when the cursor has been loaded
	 */
	@Override
	public void onCursorLoaded(Loader<Cursor> arg0, Cursor cursor) {
		// After the base class handles the cursor, a visibility event is posted 1 ms later. The
		// fragment may have been removed by then, so it checks isAdded and isDetached before
		// dispatching.
		super.onCursorLoaded(arg0, cursor);

		// Once loading finishes, post a visibility event if still attached
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isAdded() || isDetached()) {
					return;
				}

				VisibilityEvent visibilityEvent = new VisibilityEvent(true);
				AppGlobals.getSession().getEventBus().dispatchEvent(visibilityEvent);
			}
		}, 0x01);

	}

	@Override
	protected void setupListHeader(int position) {
		// The header is inflated with no parent into placeholderView; position is not used.
		placeholderView = getActivity().getLayoutInflater().inflate(R.layout.message_list_header, null);
		listView.setHeaderDividersEnabled(false);
	}

	@Override
	protected void setupEmptyView(int position) {

		// Swipes on the empty view go to the SwipeGestureListener, so gestures still work when the
		// list has no rows.
		final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener(this));

		// Requires the list view to already have an empty view, since its children are looked up
		// right away.
		headerContainer = listView.getEmptyView();

		loadingLayout = (LinearLayout)headerContainer.findViewById(R.id.loading_layout);
		emptyLayout = (LinearLayout)headerContainer.findViewById(R.id.empty_list_layout);
		emptyFolderLayout = (LinearLayout)headerContainer.findViewById(R.id.account_syncing_layout);

		/* empty list elements */
		emptyTitle = (TextView)emptyLayout.findViewById(R.id.empty_state_text);
		emptySubtitle = (TextView)emptyLayout.findViewById(R.id.empty_state_second_line_text);

		emptyActionContainer = emptyLayout.findViewById(R.id.empty_view_line);
		emptyActionButton = (Button)emptyLayout.findViewById(R.id.try_again_button);
		// Try again reloads page 0 in the session, then refreshes the list.
		emptyActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppGlobals.getSession().loadPage(0);
				refreshList();
			}
		});

		/* error / loading elements */
		progressText = (TextView)loadingLayout.findViewById(R.id.progress_text);
		loadingBar = (ProgressBar)loadingLayout.findViewById(R.id.progress_spinner);
		statusText = (TextView)loadingLayout.findViewById(R.id.secondary_text);

		headerContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void openMessageAt(int position, View v, MessageRecord record, String key) {
		// currentSource is set by showStackView and cleared by changeFolder. After a stack is
		// shown, the reader receives "Inbox" rather than key, and folder lists pass key.
		currentChoice = position;
		// Outside a stack this overwrites the folderName field, which createCurrentView reads when it rebuilds the view.
		// The reader gets the shown folder (key), so it offers that folder's actions.
		if (stackSelection == null) {
			folderName = AppGlobals.getSession().getDefaultFolderName();
		}
		super.openMessageAt(position, v, record, currentSource == null ? key : "Inbox");
	}

	@Override
	public void onPullStarted() {

	}

	@Override
	public void onPull(int i) {

	}

	@Override
	public void onPullEnded() {

	}

	@Override
	public void onLoadMoreRequested() {
		// More is loaded only when no load is pending, the model reports isEmpty and the adapter
		// holds fewer than 3000 rows, e.g. 2999 rows passes and 3000 stops. moreAvailable is set
		// before the call so repeated requests do nothing.
		if (!moreAvailable && getListModel().isEmpty() && getAdapter().getCount() < 3000) {
			moreAvailable = true;
			boolean refresh = loadMoreMessages();
			if (refresh)
				refreshList(false);
		}
	}

	/**
	 * The order matters: the stack fields must be set before updateStackTitle builds the model
	 * from stackType, and the folder state reads filters and key from that new model.
	 */
	public void showStackView(StackFilter source, ItemPosition mCustomToolbarItemPosition) {
		cancelled = false;

		setHeaderFromStack(source);

		// This local shadows the field, which is why this.accountId is assigned separately.
		int accountId = source.getCount();
		// The stack's account must exist, because updateStackTitle dereferences acc.
		Account acc = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
		currentSource = source;
		stackSelection = source;
		stackType = source.getSortOrder();
		this.accountId = source.getCount();
		updateStackTitle(acc, source.getDisplayName(), source.getQuery());
		getAdapter().setFilterType(source.getSortOrder());

		setCustomToolbarDataAndRefresh(customToolbarData, mCustomToolbarItemPosition);

		// For stacks, the folder state records no selected folder, only the model's filters and
		// folder key.
		AppGlobals.getSession().getFolderState().setSelectedFolder(null);
		AppGlobals.getSession().getFolderState().setFilters(getListModel().getFilters());
		AppGlobals.getSession().getFolderState().setFolderKey(getListModel().getFolderKey());
		scheduleLoad();
	}

	/**
	 * Called when a stack has been selected
	 */
	@Override
	public void onSourceChanged(StackFilter source) {
		showStackView(source, null);
	}

	/* build a custom title based on the account and the stack */
	private void updateStackTitle(Account acc, String stackName, String query) {
		// The first entry of tabViewNames equal to query gives the tabNames name used in the page
		// view. With no match it stays empty, giving "Listing  Stack (PV)".
		String displayName = "";
		for (int pos = 0; pos < NavigationTabs.tabViewNames.length; ++pos) {
			if (NavigationTabs.tabViewNames[pos].equals(query)) {
				displayName = NavigationTabs.tabNames[pos];
				break;
			}
		}

		String title;
		String pageView = String.format("Listing %s Stack (PV)", displayName);
		// Stack types 4, 3 and 13 get fixed titles and page views. Any other type builds the title
		// from stack_empty plus the stack name, e.g. "Work" gives "<stack_empty> Work"; when that
		// string is empty, it becomes "Work <stack>".
		switch (stackType) {
		case 4:
			title = getActivity().getString(R.string.flagged);
			pageView = "Listing Starred Stack (PV)";
			break;
		case 3:
			title = getActivity().getString(R.string.unread);
			pageView = "Listing Unread Stack (PV)";
			break;
		case 13:
			title = getActivity().getString(R.string.snoozed);
			pageView = "Listing Snoozed Stack (PV)";
			break;
		default:
			String sourceName = getActivity().getString(R.string.stack_empty);
			if (!TextUtils.isEmpty(sourceName)) {
				sourceName += (" " + stackName);
			}
			else {
				sourceName = stackName + " " + getActivity().getString(R.string.stack);
			}
			title = sourceName;
		}

		// The adapter's folder is cleared because a stack spans no single folder.
		setCurrentView(new MessageListModel(stackType, acc.getAccountId(), title, query));
		getAdapter().setFolder("");
		scheduleLoad();
		clearInboxFlag();
		restartLoading();
		getListView().setContentDescription(stackName);
		
		Metrics.trackPage(pageView, acc);
	}

	/**
	 * The account must exist. Its folders are loaded first so buildFolderHeader's findFolder can
	 * find the current model's folder.
	 */
	public DrawerItem prepareToolbarData() {
		Account acc = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
		acc.loadFolders(getActivity());
		buildFolderHeader(accountId, getListModel().getName());
		super.setCustomToolbarData(customToolbarData);
		return customToolbarData;
	}

	@Override
	protected DrawerItem createToolbarData() {
		// A header is built only when none exists yet; the result can still be null if the account
		// is missing.
		if (getListModel() != null && customToolbarData == null) {
			buildFolderHeader(accountId, getListModel().getFolderName());
		}

		return customToolbarData;
	}

	/**
	 * With no matching account, customToolbarData is left as it was. A found folder gives its
	 * getName2() or "". With priority lists enabled, "$alist$" and "$noalist$" map to their
	 * strings, and any other unknown name gives "".
	 */
	private void buildFolderHeader(int acctId, String folderName) {
		Account acc = AppGlobals.getSession().getAccountManager().findAccountById(acctId);
		if (acc != null) {
			String displayName = "";
			MailFolder folder = acc.findFolder(folderName);
			if (folder != null) {
				displayName = folder.getName2();
				displayName = TextUtils.isEmpty(displayName) ? "" : displayName;
			}
			else {
				if (AppGlobals.getSession().isAListEnabled() && !TextUtils.isEmpty(folderName)) {
					if (folderName.equals("$alist$")) {
						displayName = getActivity().getString(R.string.alist_priorty);
					}
					else if (folderName.equals("$noalist$")) {
						displayName = getActivity().getString(R.string.alist_non_priorty);
					}
				}
			}
			customToolbarData = new DrawerItem(acctId, displayName, 0);
		}
	}

	/**
	 * folderName is used directly as the display name, and only when the account exists.
	 */
	private void setHeaderIfAccountExists(int accountId, String folderName) {
		if (AppGlobals.getSession().getAccountManager().findAccountById(accountId) != null) {
			customToolbarData = new DrawerItem(accountId, folderName, 0);
		}
	}

	/**
	 * A null source leaves the current header unchanged.
	 */
	private void setHeaderFromStack(StackFilter source) {
		if (source != null)
			customToolbarData = new DrawerItem(source.getCount(), getString(source.getDisplayNameResId()), source.getViewType());
	}

	public int getAccountId() {
		return accountId;
	}

	/**
	 * A selected stack wins. Otherwise the adapter's filter text is looked up as a folder name,
	 * giving null when there is no account, the name is empty or no folder matches.
	 */
	public NamedCount getCurrentFolderItem() {
		NamedCount currentFolder = null;

		if (stackSelection != null) {
			currentFolder = stackSelection;
		}
		else {
			int acctId = getAccountId();
			String folderName = getAdapter() != null ? getAdapter().getFilterText() : null;
			Account acc = AppGlobals.getSession().getAccountManager().findAccountById(acctId);
			if (acc != null) {
				if (!TextUtils.isEmpty(folderName))
					currentFolder = acc.findFolder(folderName);
			}
		}
		return currentFolder;
	}
}
