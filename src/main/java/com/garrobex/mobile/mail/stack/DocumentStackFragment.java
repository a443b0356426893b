/*
 * Lists the attachments of one account, or of an aggregated account, in a ListView fed by a cursor
 * loader, and lets the user open, download, share or select them, or jump to the message an
 * attachment came from. onActivityCreated builds stackQuery, then the adapter in
 * notifyDataChanged, then restarts loader 5. onLoadFinished swaps in the cursor and chooses
 * between the loading, syncing and no-content views, and it may ask the session for more data
 * through triggerLoad. Event-bus listeners are added in onCreateView and removed in onDestroyView,
 * and they drive reloads and the message picker. A tapped asset is downloaded through
 * PhotoStackLoader, and pendingAsset decides which download completion opens a viewer.
 */
package com.garrobex.mobile.mail.stack;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AssetListAdapter;
import com.garrobex.mobile.mail.adapters.AssetMessagesAdapter;
import com.garrobex.mobile.mail.callbacks.ActionHandler;
import com.garrobex.mobile.mail.callbacks.DataProvider;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.callbacks.VisibilityListener;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.AssetMessagesEvent;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.event.MessageActionEvent;
import com.garrobex.mobile.mail.event.MessageLoadedEvent;
import com.garrobex.mobile.mail.event.SettingsEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.account.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The fragment is the loader callback, the pull-to-refresh target, the data provider and the
 * download listener, all at once. It shares state with its base class (stackQuery, listView,
 * account, origination, pendingState), and most methods here read or rebuild that state.
 */
public class DocumentStackFragment extends AssetStackBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener, DataProvider,
        PhotoStackLoader.AssetListener {
    /**
     * Replaced with a new AssetListAdapter on every notifyDataChanged. Callers test its runtime
     * type before using the AssetListAdapter or StackHost methods.
     */
    private CursorAdapter adapter;
    private TextView emptyText;
    private ProgressBar progressSpinner;
    ProgressBar lazyLoadingProgressBar;
    ProgressBar downloadingProgressBar;
    /**
     * Set in onCreate only when there is saved state. restoreScrollPosition clears it after the
     * first finished load, so saved scroll offsets are applied at most once.
     */
    boolean restoringState = false;
    /**
     * Read from the saved bundle in onActivityCreated and applied by restoreScrollPosition. They
     * stay 0 when the bundle lacks either key.
     */
    private int scrollX,scrollY;
    /**
     * Guards onScroll so that reaching the bottom calls requestMore once. Any scroll callback that
     * fails the bottom test sets it back to false.
     */
    boolean loadingMore = false;
    SwipeRefreshLayout swipeRefreshLayout;
    private View syncingLayout;
    /**
     * Created in onActivityCreated and set to null in onDestroy. While it is null, startDownload
     * and shareSelected only show a toast.
     */
    PhotoStackLoader attachmentDownloader = null;
    private int maxMessagesPerPage;
    /**
     * True while the single asset tapped in onAssetClick is downloading. Further taps are ignored
     * until onDownloadEvent or a failed start sets it back to false.
     */
    private boolean downloading = false;
    /**
     * Set by triggerLoad when it asks the session to load the folder, and cleared at the top of
     * onLoadFinished. isLoadingAllowed is simply its negation.
     */
    boolean loadInProgress = false;
    /**
     * requestMore passes its negation as the spinner flag. With rows on screen it is false, so a
     * load for more rows shows the lazy-loading bar; while the list is still empty and loading it
     * is true, so that bar stays hidden.
     */
    boolean showingContent = true;

    /**
     * The one asset whose successful download should open a viewer. onDownloadEvent matches it by
     * account id and by part URL, ignoring case.
     */
    MailAttachment pendingAsset;
    /**
     * Set by onAssetOpened. showMessagePicker ignores AssetMessagesEvents for any other asset id.
     */
    String selectedAssetId;
    /**
     * Holds the tapped asset's account id, which is used both to look up its messages and to pick
     * the concrete account when the fragment's account is aggregated.
     */
    int selectedAssetCategory;

    ListPopupWindow dropdownWindow;
    StackEventListener adapterListener;
    /**
     * Maps account id to a flag, and triggerLoad only ever stores true. Once any load has been
     * triggered, hasExpandedStacks therefore reports true, and onLoadFinished stops asking for
     * more rows on its own.
     */
    HashMap<Integer, Boolean> pendingStackIds = new HashMap<Integer, Boolean>();
    MenuItem showHiddenItem;
    MenuItem hideHiddenItem;

    /**
     * The filter's getCount value is used as the account id, here and in onFilterChanged. Filter
     * type 32 matches the value used for the sort type in onActivityCreated and the check in
     * onFilterChanged.
     */
    public static DocumentStackFragment newInstance(StackFilter filter, boolean isPicker) {
        DocumentStackFragment f = new DocumentStackFragment();
        f.account = AppGlobals.getSession().getAccountManager().getAccountById(filter.getCount());
        f.filter = filter;
        f.applyFilterType(32);
        f.isPicker = isPicker;

        return f;
    }

    /**
     * Reloads the account carried by a successful, notifying MessageLoadedEvent. Every path
     * returns false.
     */
    EventListener<MessageLoadedEvent> assetChangeListener = new EventListener<MessageLoadedEvent>(MessageLoadedEvent.class) {
        @Override
        public boolean onEvent(MessageLoadedEvent event) {

            if (event.isSuccess() && event.isNotify()) {
                final Account loadedAccount = event.getAccount();
                // Both checks are needed: the event may carry no account, and the fragment may no
                // longer be attached to an activity.
                if (loadedAccount != null && getActivity() != null) {
                    // Event delivery may be off the UI thread, so reloadAccount is posted to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadAccount(loadedAccount.getAccountId());
                        }
                    });
                }
            }

            return false;
        }
    };

    /**
     * A flagged MessageActionEvent schedules, 100 ms later on the list's handler, dropping the
     * current query and reloading whichever account is active at that moment. Unflagged events and
     * events arriving while detached are ignored.
     */
    EventListener<MessageActionEvent> accountSyncListener = new EventListener<MessageActionEvent>(MessageActionEvent.class) {
        @Override
        public boolean onEvent(MessageActionEvent event) {
            if(isAdded()) {
                if (event.isFlagged()) {
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The query is cleared before the attachment check, so it is dropped
                            // even when the fragment has been detached by the time the delayed
                            // task runs.
                            stackQuery = null;
                            if(isAdded() && AppGlobals.getSession().getAccountManager() != null) {
                                Account current = AppGlobals.getSession().getActiveAccount(true);
                                if (current != null) {
                                    reloadAccount(current.getAccountId());
                                }
                            }
                        }
                    }, 100);
                }
            }

            return false;
        }
    };

    /**
     * Claims every type 1 event by returning true, even a failed one, which then does nothing.
     * Events of any other type return false.
     */
    EventListener<AssetMessagesEvent> folderLoadListener = new EventListener<AssetMessagesEvent>(AssetMessagesEvent.class) {
        @Override
        public boolean onEvent(AssetMessagesEvent event) {
            boolean handled = true;
            if (event.getType() == 1) {
                if (event.isSuccess()) {
                    showMessagePicker(event);
                }
            }
            else handled = false;

            return handled;
        }
    };

    /**
     * Acts only on the result for the asset last opened, and only while the adapter is an
     * AssetListAdapter. With exactly one message it navigates straight to it, using action code 6
     * when origination is 1 and 2 otherwise. With zero or several messages it shows the popup,
     * anchored on the asset's row if that row is still visible.
     */
    private void showMessagePicker(AssetMessagesEvent event) {
        if (event.getAssetId() != null && event.getAssetId().equals(selectedAssetId) && adapter != null && adapter instanceof AssetListAdapter) {
            List<AssetMessageInfo> messages = DbQueryHelper.getMessagesForAsset(getActivity(), selectedAssetId, selectedAssetCategory, 1, AppGlobals.getSession().isShowHidden());
            if (messages.size() == 1) {
                final ViewHost host = activityListener.get();
                if (host != null) {
                    AssetMessageInfo msg = messages.get(0);
                    host.onItemAction(msg.getAccountId(), msg.getLabelId(), msg.getFolderName(), (origination == 1) ? 6 : 2, true);
                }
            } else {
                View anchor = findAssetView(event.getAssetId());
                if (anchor != null) {
                    showMessagePopup(anchor, messages);
                }
            }
        }
    }

    /**
     * Searches only the rows currently on screen. With first visible 10 and last 14, count is 4
     * and the inclusive loop checks children 0 to 4, which are five rows. Child indexes are
     * relative to the first visible row, not adapter positions. It returns the row's asset_type
     * view as the popup anchor, or null if the asset has scrolled away.
     */
    private View findAssetView(String assetId) {
        int count = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
        for(int i=0; i<= count; i++) {
            View view = listView.getChildAt(i);

            if (view != null) {
                // Every row's tag is cast to AssetViewHolder, so rows must come from
                // AssetListAdapter.
                AssetListAdapter.AssetViewHolder holder = (AssetListAdapter.AssetViewHolder) view.getTag();

                if (holder != null) {
                    MailAttachment asset = holder.getAsset();
                    if (asset != null && asset.getHash() != null && asset.getHash().equals(assetId)) {
                        return view.findViewById(R.id.asset_type);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Closes the message popup if one was shown. It runs on scroll, on taps, when multi-select
     * starts and when an asset is opened.
     */
    @Override
    protected void dismissOverlays() {
        if (dropdownWindow != null) {
            dropdownWindow.dismiss();
        }
    }

    /**
     * Builds a new modal popup each time and overwrites the previous reference. Choosing a message
     * closes the popup and then navigates with the same 6-or-2 action code as the single-message
     * path.
     */
    private void showMessagePopup(View anchor, final List<AssetMessageInfo> messages) {
        dropdownWindow = new ListPopupWindow(getActivity());
        AssetMessagesAdapter adapter = new AssetMessagesAdapter(getActivity(), R.layout.document_message_item, R.id.msg_from, messages);
        dropdownWindow.setAnchorView(anchor);
        dropdownWindow.setAdapter(adapter);
        dropdownWindow.setModal(true);
        dropdownWindow.setWidth((int) getActivity().getResources().getDimension(R.dimen.asset_message_list_dropdown_width));
        dropdownWindow.setVerticalOffset((int) getActivity().getResources().getDimension(R.dimen.asset_message_list_dd_offset));
        dropdownWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dropdownWindow != null) {
                    dropdownWindow.dismiss();
                }
                final ViewHost host = activityListener.get();
                final AssetMessageInfo msg = messages.get(position);
                if (host != null) {
                    final int reason = (origination == 1) ? 6 : 2;

                    // Navigation is posted 2 ms later instead of being called inline, so it runs
                    // on a later pass of the message loop, after the dismiss has been handled.
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            host.onItemAction(msg.getAccountId(), msg.getLabelId(), msg.getFolderName(), reason, true);
                        }
                    }, 2);

                }
            }
        });
        dropdownWindow.show();
    }

    protected int getLayoutId() {
        return R.layout.document_stack_layout;
    }

    /**
     * Remembering only that a saved state exists is enough here. The bundle itself is read later
     * in onActivityCreated, once listView and stackQuery exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoringState = true;
        }
    }

    /**
     * The four bus listeners added here must match the four removed in onDestroyView, or a
     * destroyed view would keep receiving events. Views are looked up before use because later
     * callbacks dereference them: setSpinnerVisible, for example, has no null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        downloadingProgressBar = (ProgressBar) v.findViewById(R.id.downloading_progressBar);
        lazyLoadingProgressBar = (ProgressBar) v.findViewById(R.id.lazy_loading_progressBar);
        listView = (ListView) v.findViewById(R.id.document_stack_listview);

        // Tablet layouts draw a right border on the list, separating it from whatever the activity
        // shows beside it.
        if (AppGlobals.isTabletLayout()) {
            listView.setBackground(getResources().getDrawable(R.drawable.right_border));
        }

        syncingLayout = v.findViewById(R.id.account_syncing_layout);
        AppGlobals.getSession().getEventBus().addListener(listAssetsListener);
        AppGlobals.getSession().getEventBus().addListener(assetChangeListener);
        AppGlobals.getSession().getEventBus().addListener(accountSyncListener);
        AppGlobals.getSession().getEventBus().addListener(folderLoadListener);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_to_refresh_progress_color, R.color.white);
        createLoader();
        bindEmptyViews(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        AppGlobals.getSession().getEventBus().removeListener(listAssetsListener);
        AppGlobals.getSession().getEventBus().removeListener(assetChangeListener);
        AppGlobals.getSession().getEventBus().removeListener(accountSyncListener);
        AppGlobals.getSession().getEventBus().removeListener(folderLoadListener);
        super.onDestroyView();
    }

    /**
     * Dropping the downloader makes later download and share calls fall into their toast branches
     * instead of using a dead activity.
     */
    @Override
    public void onDestroy() {
        attachmentDownloader = null;
        super.onDestroy();
    }

    /**
     * Order matters here. stackQuery must exist before notifyDataChanged, which reads its folder
     * key, and before reloadItems, whose onCreateLoader calls it. The downloader must exist before
     * any tap can start a download. maxMessagesPerPage is read first because the scroll listener
     * set up at the end compares against it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        maxMessagesPerPage = this.getActivity()
                .getResources()
                .getInteger(R.integer.folder_max_number_of_messages_displayed_per_page);

        // The instance is retained across configuration changes only when origination is 0.
        if (origination == 0) {
            setRetainInstance(true);
        }

        listView.setCacheColorHint(0);

        String displayName = getActivity().getString(R.string.doc_stack);

        sortType = AppGlobals.getSession().getSortType(account, 32);

        // A non-empty stackId builds a model for that one stack under listName. Otherwise the
        // model covers the account's whole document list, with the display-name string and the
        // stored sort type.
        if (!TextUtils.isEmpty(stackId)) {
            stackQuery = new MessageListModel(
                    filterType, account.getAccountId(),
                    listName,
                    stackId,
                    true);
        }
        else {
            stackQuery = new MessageListModel(
                    filterType, account.getAccountId(),
                    displayName,
                    sortType);
        }

        notifyDataChanged();

        // The animation delay is -1 after a restore and 0 on a fresh start. The same -1 and 0
        // values are used by the scroll listener.
        if (adapter != null && adapter instanceof AssetListAdapter) {
            ((AssetListAdapter) adapter).setAnimationDelay(savedInstanceState != null ? -1 : 0);
        }

        // The adapter's UI bundle goes into pendingState. Scroll offsets are taken only when both
        // keys were saved by onSaveInstanceState.
        if (savedInstanceState != null && restoringState) {
            if (savedInstanceState.containsKey("DocStackFragment.SavedInstance.AdapterUIState")) {
                pendingState = savedInstanceState.getBundle("DocStackFragment.SavedInstance.AdapterUIState");
            }
            if (savedInstanceState.containsKey("DocStackFragment.SavedInstance.ListScrollX") &&
                    savedInstanceState.containsKey("DocStackFragment.SavedInstance.ListScrollY")) {
                scrollX = savedInstanceState.getInt("DocStackFragment.SavedInstance.ListScrollX");
                scrollY = savedInstanceState.getInt("DocStackFragment.SavedInstance.ListScrollY");
            }

        }

        attachmentDownloader = new PhotoStackLoader(getActivity(), this);
        updateEmptyView();
        reloadItems();

        // An idle list gets an animation delay of -1 and a scrolling list gets 0. Any scroll state
        // change also closes the popup.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                dismissOverlays();

                if (adapter != null && adapter instanceof AssetListAdapter) {
                    ((AssetListAdapter) adapter).setAnimationDelay(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE? -1 : 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // More is requested only at the bottom of a list longer than one page. With
                // maxMessagesPerPage 50, reaching the end of 60 rows calls requestMore, while 30
                // rows never do. The loadInProgress check in triggerLoad is what stops repeated
                // requests while one load runs.
                if (!ViewCompat.canScrollVertically(view, 1) && !loadingMore && totalItemCount > maxMessagesPerPage) {
                    loadingMore = true;
                    requestMore();
                } else
                    loadingMore = false;

            }
        });
    }

    /**
     * initLoader reuses loader 5 and its cursor if one exists, whereas reloadItems restarts it and
     * forces a fresh query. Both rely on the same id.
     */
    @Override
    protected void refreshData() {
        getActivity().getSupportLoaderManager().initLoader(
                5, null,
                this);
    }

    @Override
    public void reloadItems() {
        getActivity().getSupportLoaderManager().restartLoader(
                5, null, this);
    }

    /**
     * An empty cursor shows one of three views. If the account's sync is off, the syncing layout
     * appears and a load is still triggered. If the model reports empty, the loading view appears
     * and a load is triggered. Otherwise the no-content message appears. A non-empty cursor hides
     * those views and may request one more page. In every attached case the cursor is swapped in
     * and scroll is restored afterwards.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<android.database.Cursor> loader, android.database.Cursor data) {
        // This is cleared before the attachment check, so a load that finishes while detached
        // cannot block the next triggerLoad.
        loadInProgress = false;
        if (!isDetached() && isAdded()) {
            int count = data!= null ? data.getCount() : 0;

            if (count == 0) {
                boolean showNoContent = false;

                if (account != null && !account.isSyncEnabled()) {
                    syncingLayout.setVisibility(View.VISIBLE);
                    hideEmptyState();
                }
                else 
                if (getStackModel().isEmpty()) {
                    syncingLayout.setVisibility(View.GONE);
                    updateEmptyView();
                }
                else {
                    showNoContent = true;
                }

                if (showNoContent) {
                    showingContent = false;
                    hideEmptyState();
                    syncingLayout.setVisibility(View.GONE);
                    showEmptyMessage();
                }
                else {
                    showingContent = true;
                    triggerLoad(false);
                }
            }
            else {
                showingContent = false;
                syncingLayout.setVisibility(View.GONE);
                hideEmptyState();

                // Asks for more only while the first fill is short. With a page size of 50, a
                // 20-row cursor and no pending account ids, it calls requestMore, which shows the
                // lazy bar because showingContent was just set false. With 50 rows, or after any
                // triggerLoad has run, it only hides the bar.
                if (getStackModel().isEmpty()
                        && count < getActivity().getResources().getInteger(
                        R.integer.folder_max_number_of_messages_displayed_per_page) && !hasExpandedStacks()) {
                    requestMore();
                } else {
                    setSpinnerVisible(false);
                }
            }

            // A 2000 delay is set on the adapter before the new cursor arrives, so rows bound from
            // this cursor use it.
            postSearchUpdate(2000);
            adapter.swapCursor(data);

            if (autoRefresh) {
                showWithAnimation(listView);
            }

            autoRefresh = false;
            restoreScrollPosition();
        }
    }

    /**
     * Called from the scroll listener and from onLoadFinished. The spinner is shown only when rows
     * are already visible.
     */
    public void requestMore() {
        triggerLoad(!showingContent);
    }

    private MessageListModel getStackModel() {
        return stackQuery;
    }

    /**
     * Does nothing unless no load is running and the model reports empty. An aggregated account
     * marks every account whose status is OK as pending, and a single account marks only itself.
     * The session then loads the folder for stackQuery, and loadInProgress stays true until the
     * next onLoadFinished.
     */
    private void triggerLoad(boolean showSpinner) {
        if (isLoadingAllowed() && getStackModel().isEmpty() && !loadInProgress) {
            loadInProgress = true;

            if (account.isAggregated()) {
                for (Account acc : AppGlobals.getSession().getAccountManager().getAccounts()) {
                    if (acc.isStatusOk()) {
                        pendingStackIds.put(acc.getAccountId(), true);
                    }
                }
            } else
                pendingStackIds.put(account.getAccountId(), true);

            if (showSpinner) {
                setSpinnerVisible(true);
            }

            AppGlobals.getSession().loadFolder(stackQuery);
        }
    }

    /**
     * Requires stackQuery to be non-null. Passes true for the last argument only when the asset
     * view mode is 2.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        int mode = getViewMode();
        return stackQuery.createLoader(
                getActivity(),
                id,
                arg1,
                null, (mode == 2));
    }

    /**
     * Releasing the cursor stops the adapter from reading one the loader is about to close.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<android.database.Cursor> arg0) {
        adapter.swapCursor(null);
    }

    /**
     * A stack-scoped screen (origination 1) and the full document list use different no-content
     * strings, the same pair as in bindEmptyViews.
     */
    private void showEmptyMessage() {
        if (emptyText != null) {
            emptyText.setVisibility(View.VISIBLE);

            if (origination == 1) {
                emptyText.setText(getString(R.string.document_stack_no_content_in_this_stack));
            }
            else {
                emptyText.setText(getString(R.string.document_stack_no_content));
            }
        }
    }

    protected void showSpinner() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every progress indicator through hideProgress, then the status text.
     */
    private void hideEmptyState() {
        hideProgress();

        if (emptyText != null) {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses the same text view as the no-content message but shows the loading string, together
     * with the spinner.
     */
    @Override
    protected void updateEmptyView() {
        showSpinner();

        if (emptyText != null) {
            emptyText.setText(getString(R.string.document_stack_loading));
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears all three indicators: the central spinner, the download bar and the lazy-loading bar.
     */
    private void hideProgress() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.GONE);
        }

        setDownloadProgressVisible(false);
        setSpinnerVisible(false);
    }

    /**
     * Gives the status text its no-content wording at view creation. emptyText is dereferenced
     * without a check, so the layout must contain progress_text.
     */
    private void bindEmptyViews(View v) {
        emptyText = (TextView) v.findViewById(R.id.progress_text);
        progressSpinner = (ProgressBar) v.findViewById(R.id.progress_spinner);

        if (origination == 1) {
            emptyText.setText(getString(R.string.document_stack_no_content_in_this_stack));
        }
        else {
            emptyText.setText(getString(R.string.document_stack_no_content));
        }
    }

    boolean isLoadingAllowed() {
        return !loadInProgress;
    }

    /**
     * Reports true as soon as any pending entry holds true. With an empty map it returns false.
     */
    boolean hasExpandedStacks() {
        boolean result = false;
        for (Integer key : pendingStackIds.keySet()) {
            result = result || pendingStackIds.get(key);
        }
        return result;
    }

    /**
     * Only asset type 1 is handled. An inactive result hides progress and shows the error, and an
     * active one reloads the list.
     */
    @Override
    protected void onAssetsListed(SettingsEvent event) {
        if (event.getAssetType() == 1) {
            if (!event.isActive()) {
                hideEmptyState();
                showAssetsError(event);
            } else {
                reloadItems();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener#onRefresh()
     */
    @Override
    public void onRefresh() {
        if (isDefaultSort()) {
            AppGlobals.getSession().syncAccount(account, 1);
        }

        // Stop the refresh animation after one second
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

    }

    /**
     * Returns the loader field, not the cursor loader created in onCreateLoader.
     */
    @Override
    public DrawerItem getCurrentFolder() {
        return loader;
    }

    /**
     * Reloads only for type-32 filters whose account id (getCount) differs from the current
     * account. A null filter or the same account leaves the list alone.
     */
    public void onFilterChanged(StackFilter filter) {
        if (filter != null) {
            if (filter.getSortOrder() == 32 &&
                    filter.getCount() != account.getAccountId()) {
                reloadAccount(filter.getCount());
            }
        }
    }

    /**
     * These keys must match the ones read in onActivityCreated. The adapter's bundle is stored
     * only when the adapter is a StackHost and returns non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("DocumentStackFragment:onSaveInstanceState()", android.util.Log.VERBOSE);

        StackHost ad = getAdapter();

        if (ad != null) {
            Bundle b = ad.saveState();

            if (b != null) {
                outState.putBundle("DocStackFragment.SavedInstance.AdapterUIState", b);
            }
        }

        if (listView != null) {
            outState.putInt("DocStackFragment.SavedInstance.ListScrollX", listView.getScrollX());
            outState.putInt("DocStackFragment.SavedInstance.ListScrollY", listView.getScrollY());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Applies the delay only when the adapter is an AssetListAdapter; any other adapter is left
     * unchanged.
     */
    @Override
    protected void postSearchUpdate(int delay) {
        if (adapter != null && adapter instanceof AssetListAdapter) {
            ((AssetListAdapter) adapter).setAnimationDelay(delay);
        }
    }

    /**
     * The attachment's alias is used as a file path. An existing file is opened by the attachment
     * manager, a missing file does nothing, and an empty or null path shows the attachment error
     * toast.
     */
    private void openAttachment(AttachmentLink asset) {
        String path = null;

        if (asset != null) {
            path = asset.getAlias();
        }

        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (f.exists()) {
                AppGlobals.getSession().getAttachmentManager().viewFile2(f, getActivity());
            }
        } else {
            Utils.showToast(getActivity(),
                    getActivity().getString(R.string.message_attachemnt_error_message), 0);
        }
    }

    /**
     * Bridges adapter callbacks to the host and keeps the listener in adapterListener. With
     * origination 1 it reports to callbacks, if set. Otherwise it casts the activity to
     * ActionHandler, so that activity must implement it. Each call to notifyDataChanged creates a
     * new listener.
     */
    protected StackEventListener createAdapterListener() {
        adapterListener = new StackEventListener() {
            @Override
            public void onAssetTapped(MailAttachment asset) {
                onAssetClick(asset);
            }

            @Override
            public boolean isMultiSelectAllowed() {
                return isDownloadAllowed();
            }

            @Override
            public void onMultiSelectStarted() {
                dismissOverlays();

                if (origination == 1) {
                    if (callbacks != null) {
                        callbacks.onRefresh();
                    }
                }
                else {
                    ((ActionHandler) getActivity()).onMultiSelectStarted();
                }
            }

            @Override
            public void onCountChanged(int count) {
                if (origination == 1) {
                    if (callbacks != null) {
                        callbacks.onPageChanged(count);
                    }
                }
                else {
                    ((ActionHandler) getActivity()).onPageLoaded(count);
                }
            }

            @Override
            public void onOpenAssetMessage(MailAttachment asset) {
                onAssetOpened(asset);
            }
        };

        return adapterListener;
    }

    /**
     * On phone layouts this is always true. On tablets it returns the activity's
     * VisibilityListener readiness, so the activity must implement that interface. It also gates
     * multi-select in the adapter listener.
     */
    protected boolean isDownloadAllowed() {
        if (AppGlobals.isTabletLayout()) {
            VisibilityListener listener = (VisibilityListener) getActivity();

            if (listener != null) {
                return listener.isReady();
            }
        }

        return true;
    }

    /**
     * Inside a StackActivity the tap is handed to the activity. Elsewhere a hidden asset gets an
     * error dialog, and any other asset starts a one-item download unless one is already running.
     */
    protected void onAssetClick(MailAttachment asset) {
        dismissOverlays();
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof StackActivity) {
            ((ActionHandler) getActivity()).onAssetTapped(asset, account);
        }

        else if (asset != null && !downloading) {
            if (asset.isHidden()) {
                showErrorDialog(R.string.cannot_show_hidden_file);
            }
            else {
                downloading = true;
                setDownloadProgressVisible(true);

                ArrayList<MailAttachment> list = new ArrayList<MailAttachment>();
                list.add(asset);
                pendingAsset = asset;
                boolean allChecked = startDownload(list, false);

                // startDownload returns false here only when no downloader exists, since the list
                // holds one item. The state set just above is rolled back so that later taps still
                // work.
                if (!allChecked) {
                    pendingAsset = null;
                    downloading = false;
                    setDownloadProgressVisible(false);
                }
            }
        }
    }

    /**
     * Does nothing in picker mode or without a host. For aggregated accounts the asset's own
     * account is looked up, and a null result skips the fetch. showMessagePicker later acts only
     * on an AssetMessagesEvent whose asset id equals selectedAssetId.
     */
    protected void onAssetOpened(MailAttachment asset) {
        dismissOverlays();
        Object o = activityListener.get();

        if (!this.isPicker && o != null) {
            selectedAssetId = asset.getHash();
            selectedAssetCategory = asset.getAccountId();
            Account account = this.account;
            if( account.isAggregated() ) {
                account = AppGlobals.getSession().getAccountManager().getAccountById(selectedAssetCategory);
            }

            if (account != null) {
                AppGlobals.getSession().fetchAssets(account, 1, asset.getHash(), true);
            }
        }
    }

    /**
     * Downloads all selected assets at once when storage write permission is granted. Otherwise it
     * asks the host through onItemAdded and downloads when the completion callback fires. Without
     * a host nothing happens.
     */
    public void downloadSelected() {
        HashMap<Pair<Integer, String>, MailAttachment> map = getSelectionMap();

        final ArrayList<MailAttachment> assets = new ArrayList<MailAttachment>();
        if (map != null && !map.isEmpty()) {
            Set<Entry<Pair<Integer, String>, MailAttachment>> set = map.entrySet();
            for (Entry<Pair<Integer, String>, MailAttachment> entry : set) {
                assets.add(entry.getValue());
            }
        }

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            downloadAssets(assets);
        }
        else if (activityListener.get() != null) {
            activityListener.get().onItemAdded(new ViewHost.CompletionListener() {
                @Override
                public void onComplete() {
                    downloadAssets(assets);
                }
            });
        }
    }

    private boolean downloadAssets(ArrayList<MailAttachment> assets) {
        return startDownload(assets, true);
    }

    /**
     * Returns true once the downloader has taken the list. Either a missing downloader or an empty
     * list leads only to the download toast and false.
     */
    private boolean startDownload(ArrayList<MailAttachment> assets, boolean showDialog) {
        boolean result = false;

        if (attachmentDownloader != null && !assets.isEmpty()) {
            attachmentDownloader.resolveAssets(assets, showDialog);
            result = true;
        } else {
            Utils.showToast(getActivity(), R.string.document_stack_download);
        }

        return result;
    }

    void setDownloadProgressVisible(boolean visible) {
        if (downloadingProgressBar != null) {
            downloadingProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false only when enqueueDownloads refuses the list, which shows the file-too-big
     * message. An empty selection or a missing downloader shows the share toast but still returns
     * true.
     */
    public boolean shareSelected() {
        HashMap<Pair<Integer, String>, MailAttachment> map = getSelectionMap();

        ArrayList<MailAttachment> assets = new ArrayList<MailAttachment>();
        if (map != null && !map.isEmpty()) {
            Set<Entry<Pair<Integer, String>, MailAttachment>> set = map.entrySet();
            for (Entry<Pair<Integer, String>, MailAttachment> entry : set) {
                assets.add(entry.getValue());
            }
        }

        boolean result = true;

        if (attachmentDownloader != null && !assets.isEmpty()) {
            result = attachmentDownloader.enqueueDownloads(assets);

            if (!result) {
                Utils.showToast(getActivity(), R.string.compose_attachment_dialog_file_too_big_message);
            }

        } else {
            Utils.showToast(getActivity(), R.string.document_stack_share);
        }

        return result;
    }

    /**
     * Calls refresh on the StackHost adapter; there is no separate clear call here.
     */
    public void clearSelection() {
        StackHost stackAdapter = getAdapter();
        if (stackAdapter != null) {
            stackAdapter.refresh();
        }
    }

    public boolean hasSelection() {
        boolean result = false;

        StackHost stackAdapter = getAdapter();

        if (stackAdapter != null) {
            result = stackAdapter.isSelectionMode();
        }

        return result;
    }

    /**
     * Always false, whatever is selected.
     */
    public boolean isStackSelectionEmpty() {
        return false;
    }

    /**
     * Counts the StackHost adapter's asset map, so it is 0 when the adapter is not a StackHost.
     */
    public int getSelectionCount() {
        HashMap<Pair<Integer, String>, MailAttachment> map = getSelectionMap();
        return (map != null) ? map.size() : 0;
    }

    /**
     * Returns null, not an empty map, when the adapter is not a StackHost.
     */
    private HashMap<Pair<Integer, String>, MailAttachment> getSelectionMap() {
        StackHost stackAdapter = getAdapter();
        HashMap<Pair<Integer, String>, MailAttachment> map = null;

        if (stackAdapter != null) {
            map = stackAdapter.getAssetMap();
        }

        return map;
    }

    /**
     * Returns null for an empty or missing selection rather than an empty list, so callers must
     * check for null.
     */
    public ArrayList<MailAttachment> getSelectedList() {
        HashMap<Pair<Integer, String>, MailAttachment> map = getSelectionMap();
        ArrayList<MailAttachment> assets = null;
        if (map != null && !map.isEmpty()) {
            assets = new ArrayList<MailAttachment>();
            Set<Entry<Pair<Integer, String>, MailAttachment>> set = map.entrySet();

            for (Entry<Pair<Integer, String>, MailAttachment> entry : set) {
                assets.add(entry.getValue());
            }
        }

        return assets;
    }

    /**
     * Builds a fresh adapter with no cursor, so rows appear only after the next onLoadFinished,
     * and the old adapter's selection is lost. stackQuery must already exist.
     */
    @Override
    protected void notifyDataChanged() {
        showingContent = true;
        adapter = new AssetListAdapter(
                stackQuery.getFolderKey(),
                getActivity(), null, 0,
                createAdapterListener(), isPicker, getViewMode());
        listView.setAdapter(adapter);
    }

    @Override
    public void onAssetsReady() {
        setDownloadProgressVisible(true);
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onAllLoaded() {
        setDownloadProgressVisible(false);
    }

    /**
     * Success for pendingAsset opens the file and clears the pending state. For example, pending
     * account 3 with part URL "a/b" matches an event for account 3 with URL "A/B". Any other
     * non-success status shows the event's message, or a generic error, and clears the pending
     * state only if the URL matches. Success for other assets does nothing.
     */
    @Override
    public void onDownloadEvent(AttachmentDownloadEvent event) {
        String status = event.getStatus();
        AttachmentLink attachment = event.getAttachment();
        String partUrl = event.getUrl();

        if (isAdded()) {
            if (attachment != null && pendingAsset != null && pendingAsset.getAccountId() == attachment.getAccountId() &&
                    partUrl.equalsIgnoreCase(pendingAsset.getPartUrl()) &&
                    !TextUtils.isEmpty(status) && status.equals("DOWNLOAD_SUCCESSFUL")) {
                attachment.setSelected(false);
                downloading = false;
                setDownloadProgressVisible(false);
                openAttachment(attachment);
                pendingAsset = null;
            } else if (!TextUtils.isEmpty(status) && !status.equals("DOWNLOAD_SUCCESSFUL")) {
                String message;
                if (!TextUtils.isEmpty(event.getMessage())) {
                    message = event.getMessage();
                } else {
                    message = getActivity().getResources().getString(R.string.error_at_download);
                }
                if (pendingAsset != null && partUrl != null && partUrl.equalsIgnoreCase(pendingAsset.getPartUrl())) {
                    downloading = false;
                    setDownloadProgressVisible(false);
                    pendingAsset = null;
                }
                Utils.showToast(getActivity(), message);
            }
        }
    }

    /**
     * Returns null when the adapter is missing or is not a StackHost; every selection and state
     * method here relies on this.
     */
    @Override
    protected StackHost getAdapter() {
        return (adapter != null && adapter instanceof StackHost) ? (StackHost) adapter : null;
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    /**
     * Runs after every finished load, but acts only the first time after a restore.
     */
    private void restoreScrollPosition() {
        if (restoringState) {
            restoringState = false;
            if (listView != null) {
                listView.setScrollX(scrollX);
                listView.setScrollY(scrollY);
            }
        }
    }

    /**
     * Has no null check, so it is safe to call only after onCreateView has found the lazy-loading
     * bar.
     */
    private void setSpinnerVisible(boolean visible) {
        lazyLoadingProgressBar.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    @Override
    public Flags getCurrentItem() {
        return null;
    }

    /**
     * Reads the mode from the session on each call and caches it in photoModeVisibility, so a
     * change saved elsewhere is picked up.
     */
    @Override
    public int getViewMode() {
        photoModeVisibility = AppGlobals.getSession().getAssetViewMode();

        return photoModeVisibility;
    }

    /**
     * Saves the mode in the session, pushes it to the adapter if it is a StackHost, then refreshes
     * the list.
     */
    @Override
    public void setViewMode(int viewMode) {
        photoModeVisibility = viewMode;
        AppGlobals.getSession().setAssetViewMode(photoModeVisibility);
        StackHost host = getAdapter();

        if (host != null) {
            host.setAssetShowingMode(viewMode);
        }

        refreshList();
    }

    /**
     * Sets the titles to the document strings. The show item is visible only in mode 1 and the
     * hide item only in mode 2; any other mode hides both.
     */
    @Override
    void adjustMenu(Menu menu) {
        showHiddenItem = menu.findItem(R.id.asset_show_hidden_assets);

        if (showHiddenItem != null) {
            showHiddenItem.setTitle(getActivity().getString(R.string.show_hide_docs));
        }

        hideHiddenItem = menu.findItem(R.id.asset_hide_hidden_assets);

        if (hideHiddenItem != null) {
            hideHiddenItem.setTitle(getActivity().getString(R.string.hide_hidden_docs));
        }

        int mode = getViewMode();

        if (showHiddenItem != null) {
            showHiddenItem.setVisible(mode == 1);
        }

        if (hideHiddenItem != null) {
            hideHiddenItem.setVisible(mode == 2);
        }
    }

    @Override
    public void onReload() {

    }
}
