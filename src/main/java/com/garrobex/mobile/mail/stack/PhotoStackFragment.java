/*
 * Shows an account's mail photo attachments in a list, reading a cursor through the support
 * LoaderManager under the id layoutType. When the user scrolls to the bottom, or the cursor holds
 * too few rows, it asks the session for another page. While the list flings, thumbnail loads are
 * put off in a bounded queue and run once scrolling slows or stops. Call order: onCreate restores
 * the saved account and scroll anchors. onCreateView inflates the views, registers event-bus
 * listeners, builds stackQuery and starts the loader. onActivityCreated builds the adapter and the
 * PhotoStackLoader. onCursorLoaded swaps each cursor in, and onAssetsListed ends a page request by
 * restarting the loader.
 */
package com.garrobex.mobile.mail.stack;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.PhotoStackAdapter;
import com.garrobex.mobile.mail.adapters.PhotoStackAdapter2;
import com.garrobex.mobile.mail.adapters.SortAssetsBySenderAdapter;
import com.garrobex.mobile.mail.callbacks.DataProvider;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.event.FolderEvent;
import com.garrobex.mobile.mail.event.MessageActionEvent;
import com.garrobex.mobile.mail.event.MessageLoadedEvent;
import com.garrobex.mobile.mail.event.SettingsEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.crashlytics.android.Crashlytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PhotoStackFragment extends AssetStackBaseFragment implements LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener, DataProvider, PhotoStackLoader.AssetListener {
    /**
     * Row count below which onCursorLoaded asks loadNextPage for more; for example, a cursor of 5
     * rows with an empty query triggers a page request. Static, so every instance shares it.
     */
    private static int loadThreshold = 7;

    ProgressBar progressBar;

    PhotoStackAdapter2 photoAdapter;

    SortAssetsBySenderAdapter cursorAdapter;

    SwipeRefreshLayout swipeRefresh;

    View downloadingProgress;

    TextView downloadingText;

    TextView noPhotoText;

    protected LinearLayout loadingLayout;

    protected TextView progressText;

    protected ProgressBar progressSpinner;

    protected TextView secondaryText;

    /**
     * Thumbnails put off during a fling, keyed by ImageView so a recycled view keeps only its
     * newest asset. Insertion order lets cachePendingImage drop the oldest entry at 20. The map is
     * null after releaseState, and both users check for that.
     */
    LinkedHashMap<View, PendingImage> pendingImages;

    View loadingProgressBar;

    MenuItem showHiddenItem, hideHiddenItem;

    private View accountSyncingLayout;

    private int maxPerPage;

    /**
     * Set by startLoad when it calls loadFolder and cleared only in onAssetsListed, so at most one
     * folder load is outstanding.
     */
    boolean requestPending = false;

    /**
     * List row index of the top item; it depends on the adapter's current layout, so it is turned
     * back into firstVisibleCursorPosition whenever the layout changes.
     */
    int firstVisiblePosition = 0;

    /**
     * Cursor index of the asset at the top row; it stays valid across refreshLayout, so
     * getRowIndex maps it back to a row when scrolling is restored.
     */
    int firstVisibleCursorPosition = 0;

    /**
     * Pixel offset of the anchored row from the list top, handed to setSelectionFromTop.
     */
    int firstVisibleTop = 0;

    /**
     * True only when onCreate had a saved bundle; the first onCursorLoaded restores scrolling once
     * and then clears it.
     */
    boolean restoredFromState = false;

    /**
     * Set when onScroll starts a bottom-of-list page load and cleared on any onScroll call that
     * does not take that branch; startLoad's requestPending is what keeps requests from
     * overlapping.
     */
    boolean loadingMore = false;

    /**
     * False from onCreateLoader until onCursorLoaded runs, so loadNextPage cannot page before the
     * first cursor arrives.
     */
    private boolean cursorLoaded = false;

    /**
     * Active only between onResume and onPause. It turns the event's asset and cursor position
     * into a list row with findAssetPosition and smooth-scrolls there, returning true only when it
     * scrolled.
     */
    EventListener<FolderEvent> scrollEventListener = new EventListener<FolderEvent>(
            FolderEvent.class) {
        @Override
        public boolean onEvent(FolderEvent event) {
            boolean result = false;
            MailAttachment asset = event.getFolder();
            int cursorPosition = event.getPosition();
            if (!isAdded() || cursorPosition < 0 || asset == null || photoAdapter == null
                    || cursorPosition < 0) {
                return result;
            }
            result = true;
            int listPos = photoAdapter.findAssetPosition(cursorPosition, asset);
            listView.smoothScrollToPosition(listPos);
            return result;
        }
    };

    /**
     * Last reported scroll state; bindImage reads it to decide whether to put off a thumbnail
     * load.
     */
    int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    int lastFirstVisibleItem = 0;

    /**
     * Time of the last first-visible-item change or touch-scroll start, used to estimate scroll
     * speed.
     */
    long lastScrollTime = System.currentTimeMillis();

    /**
     * Items per millisecond; one item change every 100 ms or slower counts as slow enough to flush
     * pending images.
     */
    final double scrollSpeedThreshold = .01;

    /**
     * When the first visible row is at index 3 or less, pending images are flushed whatever the
     * speed.
     */
    final int fastScrollVisibleLimit = 3;

    /**
     * When fewer than 6 rows remain below the first visible row, pending images are flushed
     * whatever the speed.
     */
    final int scrollDistanceLimit = 6;

    /**
     * Replaced by createImageListener each time notifyDataChanged builds an adapter.
     */
    PhotoStackLoader.AssetImageCallback imageListener = null;

    /**
     * On a successful MessageLoadedEvent that asks to notify, posts reloadAccount for the event's
     * account to the UI thread. It does nothing once the fragment has no activity.
     */
    EventListener<MessageLoadedEvent> assetEventListener = new EventListener<MessageLoadedEvent>(
            MessageLoadedEvent.class) {
        @Override
        public boolean onEvent(MessageLoadedEvent event) {
            if (event.isSuccess() && event.isNotify()) {
                final Account account = event.getAccount();
                if (account != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadAccount(account.getAccountId());
                        }
                    });
                }
            }
            return false;
        }
    };

    /**
     * On a flagged MessageActionEvent, waits 100 ms, drops stackQuery and reloads the session's
     * active account. isAdded is checked again inside the runnable because the fragment may detach
     * during the delay.
     */
    EventListener<MessageActionEvent> accountEventListener = new EventListener<MessageActionEvent>(
            MessageActionEvent.class) {
        @Override
        public boolean onEvent(MessageActionEvent event) {
            if (isAdded() && event.isFlagged()) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            stackQuery = null;
                            if (AppGlobals.getSession().getAccountManager() != null) {
                                Account account = AppGlobals.getSession().getActiveAccount(true);
                                if (account != null) {
                                    reloadAccount(account.getAccountId());
                                }
                            }
                        }
                    }
                }, 100);
            }
            return false;
        }
    };

    /**
     * The callbacks are raw-typed, so the result is cast to the Cursor that onCreateLoader's
     * loader produces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object reader) {
        onCursorLoaded(loader, (Cursor) reader);
    }

    /**
     * The filter's getCount value is used as the account id. Filter type 8 matches the type used
     * for the query models and the sort type. isPicker later stops onOpenAssetMessage and is
     * passed to the adapter.
     */
    public static PhotoStackFragment newInstance(StackFilter filter, boolean isPicker) {
        PhotoStackFragment f = new PhotoStackFragment();
        f.account = AppGlobals.getSession().getAccountManager().findAccountById(filter.getCount());
        f.filter = filter;
        f.applyFilterType(8);
        f.isPicker = isPicker;
        return f;
    }

    public PhotoStackFragment() {
    }

    /**
     * The instance is retained only when origination is 0. A saved bundle restores the account id
     * and the three scroll anchors written by onSaveInstanceState under the same keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (origination == 0) {
            setRetainInstance(true);
        }

        if (savedInstanceState != null) {
            restoredFromState = true;
            int savedAccountId = savedInstanceState.getInt("PhotoStackFragment_context.accountId");
            account = AppGlobals.getSession().getAccountManager().findAccountById(savedAccountId);

            firstVisiblePosition = savedInstanceState
                    .getInt("PhotoStackFragment_context.FirstVisiblePosition");
            firstVisibleCursorPosition = savedInstanceState
                    .getInt("PhotoStackFragment_context.FirstVisibleCursorPosition");
            firstVisibleTop = savedInstanceState.getInt("PhotoStackFragment_context.top");
        } else
            firstVisiblePosition = 0;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the account id, the adapter's own state and a scroll anchor that onCreate,
        // onActivityCreated and restoreScrollPosition read back.
        Utils.logIfEnabled("PhotoStackFragment:onSaveInstanceState()", Log.VERBOSE);
        if (account != null) {
            outState.putInt("PhotoStackFragment_context.accountId", account.getAccountId());
        }

        StackHost adapter = getAdapter();
        if (adapter != null) {
            Bundle uiData = adapter.saveState();
            if (uiData != null)
                outState.putBundle("PhotoStackFragment_context.uiData", uiData);
        }

        // If the top child is partly scrolled off, the anchor moves to the second child. For
        // example, child 0 at top -40 and child 1 at top 120 save position+1 with offset 120, so
        // restoring lands on a fully visible row.
        int top = 0;
        if (listView != null) {
            firstVisiblePosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            if (top < 0 && listView.getChildAt(1) != null) {
                firstVisiblePosition++;
                top = listView.getChildAt(1).getTop();
            }
        }
        // The row index is also saved as a cursor index, because row indices change if the layout
        // differs after recreation.
        if (photoAdapter != null) {
            firstVisibleCursorPosition = photoAdapter.getCursorPosition(firstVisiblePosition);
            outState.putInt("PhotoStackFragment_context.FirstVisibleCursorPosition",
                    firstVisibleCursorPosition);
        }
        outState.putInt("PhotoStackFragment_context.FirstVisiblePosition", firstVisiblePosition);
        outState.putInt("PhotoStackFragment_context.top", top);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void postSearchUpdate(int delay) {
        if (photoAdapter != null)
            photoAdapter.setAnimationDelay(delay);
    }

    /**
     * Without an account, onCreateView returned early and never set listView, so nothing here may
     * run. Animation delay is 0 on a fresh start and -1 on restore. Saved adapter state is held in
     * pendingState. The loading view stays up until a cursor arrives.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (account == null)
            return;
        this.notifyDataChanged();

        if (photoAdapter != null)
            photoAdapter.setAnimationDelay(savedInstanceState == null ? 0 : -1);

        if (savedInstanceState != null
                && savedInstanceState.containsKey("PhotoStackFragment_context.uiData")) {
            pendingState = savedInstanceState.getBundle("PhotoStackFragment_context.uiData");
        }
        // The loader gets this fragment as its AssetListener, so download progress comes back
        // through onAssetsReady, onProgress and onAllLoaded.
        pendingUpdate = new PhotoStackLoader(getActivity(), this);
        showLoading();
        updateEmptyView();
    }

    /**
     * The row index is turned into a cursor index before refreshLayout changes the rows, then
     * restoreScrollPosition maps it back to the new row.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (photoAdapter != null) {
            firstVisibleCursorPosition = photoAdapter.getCursorPosition(firstVisiblePosition);
            photoAdapter.refreshLayout();
            restoreScrollPosition();
        }
    }

    /**
     * Prefers the cursor anchor when it is 0 or more; otherwise the stored row index is used as
     * is, with firstVisibleTop as the offset.
     */
    private void restoreScrollPosition() {
        if (listView != null) {
            if (photoAdapter != null && firstVisibleCursorPosition >= 0)
                firstVisiblePosition = photoAdapter
                        .getRowIndex(firstVisibleCursorPosition);
            listView.setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
        }
    }

    public boolean hasSelection() {
        StackHost adapter = getAdapter();
        return adapter != null ? adapter.isSelectionMode() : false;
    }

    /**
     * Reached from both onDestroyView and onDestroy, so each release checks for null. Closing the
     * cursor and destroying the loader make the next initLoader create a fresh loader.
     */
    public void releaseState() {
        pendingUpdate = null;
        if (photoAdapter != null)
            photoAdapter.closeCursor();
        photoAdapter = null;

        if (cursorAdapter != null)
            cursorAdapter.swapCursor(null);
        cursorAdapter = null;

        activityListener = null;

        // The loader id is layoutType, the same id used by initLoader and restartLoader.
        getActivity().getSupportLoaderManager().destroyLoader(layoutType);
        if (pendingImages != null)
            pendingImages.clear();
        pendingImages = null;
    }

    protected int getLayoutId() {
        return R.layout.photo_stack_layout;
    }

    /**
     * When no account can be found, the error text is shown and the view is returned before
     * listView, listeners or the loader are set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        pendingImages = new LinkedHashMap<View, PendingImage>();

        // Page size from resources, at least 1. onScroll pages at the bottom only when the list
        // holds more than this many rows.
        maxPerPage = Math.max(getActivity()
                .getResources()
                .getInteger(
                        R.integer.folder_max_number_of_messages_displayed_per_page), 1);
        if (account == null)
            account = AppGlobals.getSession().getAccountManager().getDefaultAccount();
        if (account == null) {
            TextView errorMsg = (TextView) view.findViewById(R.id.error_msg);
            errorMsg.setVisibility(View.VISIBLE);
            Crashlytics.getInstance().core
                    .logException(new Exception("Photostack: account is null"));
            return view;
        }

        listView = (ListView) view.findViewById(R.id.photo_stack_list_view);

        // Tablets get a right border drawable on the list.
        if (AppGlobals.isTabletDevice())
            listView.setBackground(getResources().getDrawable(R.drawable.right_border));

        progressBar = (ProgressBar) view.findViewById(com.google.android.gms.R.id.progressBar);
        downloadingProgress = view.findViewById(R.id.downloading_progressBar);
        downloadingText = (TextView) view.findViewById(R.id.downloading_progressBar_text);
        noPhotoText = (TextView) view.findViewById(R.id.no_photo_stack_data);

        if (origination == 1) {
            String noPhotoMsg = getActivity().getResources().getString(R.string.no_photo_in_this_stack);
            noPhotoText.setText(noPhotoMsg);
        }

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.photo_stack_swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.swipe_to_refresh_progress_color,
                R.color.white);
        accountSyncingLayout = view.findViewById(R.id.account_syncing_layout);
        initLoadingViews(view);

        // These three listeners are removed again in onDestroyView.
        AppGlobals.getSession().getEventBus().addListener(listAssetsListener);
        AppGlobals.getSession().getEventBus().addListener(assetEventListener);
        AppGlobals.getSession().getEventBus().addListener(accountEventListener);

        sortType = AppGlobals.getSession().getSortType(account, 8);

        // Three query shapes: a stack in cover-picker mode uses blank list name and stack id with
        // the sort type; any other stack uses listName and stackId; no stack uses only the sort
        // type.
        if (!TextUtils.isEmpty(stackId)) {
            if (isCoverPicker) {
                stackQuery = new MessageListModel(8, account.getAccountId(), "", "", sortType);
            } else {
                stackQuery = new MessageListModel(8, account.getAccountId(), listName, stackId, true);
            }
        } else {
            stackQuery = new MessageListModel(8, account.getAccountId(), "", sortType);
        }

        // initLoader delivers the cursor to onCursorLoaded, either right away if a loader with
        // this id already has data or once loading ends.
        refreshData();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, final int scrollState) {
                PhotoStackFragment.this.scrollState = scrollState;
                dismissOverlays();
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    firstVisiblePosition = listView.getFirstVisiblePosition();
                    flushPendingImages();
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    lastScrollTime = System.currentTimeMillis();
                if (photoAdapter != null)
                    photoAdapter
                            .setAnimationDelay(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ? -1 : 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // canScrollVertically(view, 1) is false once the list cannot scroll further down,
                // meaning the bottom is reached.
                if (!ViewCompat.canScrollVertically(view, 1) && !loadingMore && totalItemCount > maxPerPage) {
                    loadingMore = true;
                    loadNextPage();
                } else {
                    loadingMore = false;
                }

                // Runs on every scroll callback so the speed check can flush thumbnails
                // mid-scroll.
                onScrollPosition(firstVisibleItem, totalItemCount);
            }
        });

        return view;
    }

    /**
     * Both setters check isAdded because loader callbacks can arrive after the views are gone.
     */
    void setDownloading(boolean on) {
        if (isAdded() && downloadingProgress != null)
            downloadingProgress.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    void setDownloadCount(int count) {
        if (isAdded() && downloadingText != null)
            downloadingText.setText("" + count);
    }

    /**
     * Pages only after the first cursor has loaded, when the query reports empty and the progress
     * bar is hidden. The visible bar doubles as a busy flag for a running load.
     */
    public void loadNextPage() {
        if (cursorLoaded && this.getQuery().isEmpty() &&
                isProgressHidden()) {
            startLoad(this.getQuery().isEmpty(), true);
        }
    }

    protected MessageListModel getQuery() {
        return stackQuery;
    }

    /**
     * With showProgress the bar is shown. With postHide it is hidden after 2000 ms; otherwise it
     * stays until onAssetsListed hides it. Calls made while requestPending is set are dropped.
     */
    private void startLoad(boolean showProgress, boolean postHide) {
        if (!requestPending) {
            requestPending = true;
            AppGlobals.getSession().loadFolder(stackQuery);
            if (showProgress) {
                progressBar.setVisibility(View.VISIBLE);
                if (postHide) {
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 2000);
                }
            }
        }
    }

    boolean isProgressHidden() {
        return progressBar.getVisibility() != View.VISIBLE;
    }

    /**
     * Resets the scroll state so bindImage does not keep putting off loads after a pause that
     * happened mid-fling.
     */
    @Override
    public void onResume() {
        super.onResume();
        scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        AppGlobals.getSession().getEventBus().addListener(scrollEventListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppGlobals.getSession().getEventBus().removeListener(scrollEventListener);
    }

    @Override
    public void onDestroyView() {
        AppGlobals.getSession().getEventBus().removeListener(listAssetsListener);
        AppGlobals.getSession().getEventBus().removeListener(assetEventListener);
        AppGlobals.getSession().getEventBus().removeListener(accountEventListener);
        releaseState();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        releaseState();
        super.onDestroy();
    }

    /**
     * initLoader reuses an existing loader with this id, while restartLoader discards it and calls
     * onCreateLoader again for fresh data.
     */
    @Override
    protected void refreshData() {
        getActivity().getSupportLoaderManager().initLoader(layoutType, null, this);
    }

    @Override
    protected void reloadItems() {
        getActivity().getSupportLoaderManager().restartLoader(layoutType, null, this);
    }

    /**
     * Falls back to the session's active account, and clears cursorLoaded so paging waits for the
     * new cursor. The last argument passes whether the view mode is 2.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger2.debug("PhotoStackFragment", "onCreateLoader ");
        if (account == null)
            account = AppGlobals.getSession().getActiveAccount(true);

        cursorLoaded = false;
        int mode = getViewMode();
        return stackQuery.createLoader(getActivity(), id, args, null, mode == 2);
    }

    /**
     * With an empty cursor: if syncing is off, the syncing layout is shown; if the query is empty,
     * the loading text is shown; in both cases startLoad(false, false) fetches from the server.
     * Only a non-empty query with no rows shows the no-photo text. A null cursor skips all of this
     * but is still swapped in.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor newCursor) {
        cursorLoaded = true;
        int count = 0;
        if (isDetached())
            return;
        hideLoading();

        boolean show = false;
        if(newCursor != null) {
            count = newCursor.getCount();
            if (count > 0) {
                noPhotoText.setVisibility(View.GONE);
                accountSyncingLayout.setVisibility(View.GONE);
                hideLoading();
            } else {
                if (account != null && !account.isSyncEnabled()) {
                    accountSyncingLayout.setVisibility(View.VISIBLE);
                    hideLoading();
                }
                else if (this.getQuery().isEmpty()) {
                    accountSyncingLayout.setVisibility(View.GONE);
                    updateEmptyView();
                }
                else {
                    show = true;
                }

                if (show) {
                    hideLoading();
                    accountSyncingLayout.setVisibility(View.GONE);
                    noPhotoText.setVisibility(View.VISIBLE);
                }
                else {
                    noPhotoText.setVisibility(View.GONE);
                    startLoad(false, false);
                }
            }
        }

        if (photoAdapter != null)
            photoAdapter.swapCursor(newCursor);
        else if (cursorAdapter != null)
            cursorAdapter.swapCursor(newCursor);

        // The saved anchor is used only on the first cursor after recreation; later cursors keep
        // the user's position.
        if (restoredFromState) {
            restoreScrollPosition();
        }

        restoredFromState = false;
        if (autoRefresh)
            showWithAnimation(listView);
        autoRefresh = false;

        // A short result asks for more at once; loadNextPage applies its own checks, so this does
        // nothing while a load is running.
        if (count < loadThreshold && this.getQuery().isEmpty()) {
            loadNextPage();
        }
    }

    /**
     * Synchronized with flushPendingImages. An existing entry for the same view is removed first,
     * so re-inserting moves it to the newest slot with the new asset. Otherwise, at 20 entries the
     * oldest is removed first; for example, a 21st view drops the first entry and the size stays
     * 20.
     */
    synchronized void cachePendingImage(PendingImage image) {
        if (pendingImages == null)
            return;
        ImageView imageView = image.getView();
        PendingImage cached = null;
        try {
            cached = pendingImages.get(imageView);
            if (cached != null) {
                pendingImages.remove(imageView);
            } else if (pendingImages.size() >= 20) {
                Set<Map.Entry<View, PendingImage>> set = pendingImages.entrySet();
                Iterator<Map.Entry<View, PendingImage>> i = set.iterator();
                if (i.hasNext()) {
                    i.next();
                    i.remove();
                }
            }
        } catch (Exception e) {
        }

        pendingImages.put(imageView, image);
    }

    /**
     * Starts a load through pendingUpdate for each put-off image and empties the map as it goes.
     * Entries whose view has been collected are dropped without loading. An exception stops the
     * pass and leaves the rest for the next flush.
     */
    synchronized void flushPendingImages() {
        if (pendingImages != null && pendingImages.size() > 0) {
            try {
                Set<Map.Entry<View, PendingImage>> set = pendingImages.entrySet();
                Iterator<Map.Entry<View, PendingImage>> i = set.iterator();
                while (i.hasNext()) {
                    PendingImage image = i.next().getValue();
                    if (image != null) {
                        ImageView imageView = image.getView();
                        if (imageView != null)
                            pendingUpdate.loadAssetImage(imageView, image.asset, R.drawable.icon_photo_stack_default,
                                    this);
                    }
                    i.remove();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the view weakly so a put-off entry does not keep a recycled list item alive.
     */
    static class PendingImage {
        WeakReference<ImageView> viewRef;

        MailAttachment asset;

        public PendingImage(ImageView imageView, MailAttachment asset) {
            viewRef = new WeakReference<ImageView>(imageView);
            this.asset = asset;
        }

        public ImageView getView() {
            return viewRef != null ? viewRef.get() : null;
        }
    }

    /**
     * Treats each change of the first visible item as one item scrolled, so speed is 1/elapsed ms,
     * and 0 ms counts as very fast. For example, 200 ms gives 0.005 and flushes, while 50 ms gives
     * 0.02 and flushes only if first ≤ 3 or fewer than 6 rows remain (e.g. total 100, first 96).
     */
    void onScrollPosition(int firstVisibleItem, int totalItemCount) {
        try {
            if (lastFirstVisibleItem != firstVisibleItem) {
                long now = System.currentTimeMillis();
                long timeDiff = now - lastScrollTime;
                double scrollSpeed = (timeDiff > 0) ? 1d / timeDiff : 1e6; // items scrolled per ms
                lastFirstVisibleItem = firstVisibleItem;
                lastScrollTime = now;
                if (scrollSpeed <= scrollSpeedThreshold
                        || firstVisibleItem <= fastScrollVisibleLimit
                        || Math.abs(totalItemCount - firstVisibleItem) < scrollDistanceLimit)
                    flushPendingImages();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listener to update display
     */
    protected PhotoStackLoader.AssetImageCallback createImageListener() {
        // Three cases: a cached bitmap is shown at once, center-cropped; when not flinging, an
        // async load starts; during a fling, the default icon is shown and the load is queued in
        // pendingImages.
        imageListener = new PhotoStackLoader.AssetImageCallback() {
            @Override
            public void bindImage(ImageView imageView, MailAttachment asset) {
                Bitmap bitmap = pendingUpdate.getCachedBitmap(asset.getContentId());
                if (bitmap != null)
                {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (imageView.getVisibility() != View.VISIBLE)
                        imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                } else if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    pendingUpdate.loadAssetImage(imageView, asset, R.drawable.icon_photo_stack_default, PhotoStackFragment.this);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(R.drawable.icon_photo_stack_default);
                    cachePendingImage(new PendingImage(imageView, asset));
                }
            }

            @Override
            public void onPreviewClick(MailAttachment asset) {
                // Opens the previewer with the asset and an empty file path; does nothing without
                // an asset or account.
                if (asset != null && account != null) {
                    Intent i = new Intent(getActivity(), ImagePreviewerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.ASSET_DATA", asset);
                    bundle.putString("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.FILE_PATH", "");
                    i.putExtras(bundle);
                    startActivity(i);
                }
            }

            @Override
            public void onPhotoClick(MailAttachment asset) {
                ViewHost host = PhotoStackFragment.this.getActivityListener();
                if (host != null) {
                    if (asset != null)
                        host.onDataLoaded(asset, null);
                }
            }

            @Override
            public void onOpenAssetMessage(MailAttachment asset) {
                // Pickers do not open the source message. Mail mode is 6 when origination is 1,
                // otherwise 1.
                if (isPicker)
                    return;
                ViewHost host = PhotoStackFragment.this.getActivityListener();
                if (host != null) {
                    int mailMode = origination == 1 ? 6 : 1;
                    host.onItemAction(asset.getAccountId(), asset.getMessageId(),
                            asset.getFolder(), mailMode, true);
                }
            }

            @Override
            public boolean isMultiSelectAllowed() {
                return true;
            }

            @Override
            public void onAssetTapped(MailAttachment asset) {
                dismissOverlays();
                // Hidden assets show a toast instead of reaching the host.
                if (asset.isHidden()) {
                    Utils.showToast(getActivity(), R.string.cannot_show_hidden_photo);
                    return;
                }
                ViewHost host = PhotoStackFragment.this.getActivityListener();
                if (host != null) {
                    host.onPhotoTapped(asset, account, searchQuery, listName,
                            stackId);
                }
            }

            @Override
            public void onMultiSelectStarted() {
                dismissOverlays();
                // Origination 1 routes to callbacks; otherwise the activity host is used, and this
                // also holds for onCountChanged below.
                if (origination == 1) {
                    if (callbacks != null) {
                        callbacks.onRefresh();
                    }
                } else {
                    ViewHost host = PhotoStackFragment.this.getActivityListener();
                    if (host != null)
                        host.onClose2();
                }
            }

            @Override
            public void onCountChanged(int ratio) {
                if (origination == 1) {
                    if (callbacks != null) {
                        callbacks.onPageChanged(ratio);
                    }
                } else {
                    ViewHost host = PhotoStackFragment.this.getActivityListener();
                    if (host != null)
                        host.onPageLoaded(ratio);
                }
            }
        };

        return imageListener;
    }

    /**
     * Drops the adapter's cursor so it does not keep a cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (!isDetached()) {
            if (photoAdapter != null)
                photoAdapter.swapCursor(null);
            else if (cursorAdapter != null)
                cursorAdapter.swapCursor(null);
        }
    }

    public void releaseAdapterData() {
        StackHost adapter = getAdapter();
        if (adapter != null)
            adapter.refresh();
    }

    @Override
    protected void onAssetsListed(SettingsEvent event) {
        // Only type 2 events end a page request. An active event restarts the loader to pick up
        // new rows; otherwise loading is hidden and the error shown.
        if (event.getType() == 2) {
            requestPending = false;
            progressBar.setVisibility(View.GONE);
            if (event.isActive()) {
                reloadItems();
            } else {
                hideLoading();
                showAssetsError(event);
            }
        }
    }

    @Override
    public void onRefresh() {
        // While a load shows progress, the swipe spinner stops at once. Otherwise an account sync
        // runs only when search is active, and the spinner stops after 1 second either way.
        if (!isProgressHidden())
            swipeRefresh.setRefreshing(false);
        else {
            if (isSearchActive())
                AppGlobals.getSession().syncAccount(account, 2);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 1000);
        }
    }

    public ArrayList<MailAttachment> getSelectedAssets() {
        StackHost adapter = getAdapter();
        return adapter != null ? adapter.getItems() : null;
    }

    @Override
    protected StackHost getAdapter() {
        return photoAdapter != null ? photoAdapter : cursorAdapter;
    }

    public void saveAllImages() {
        StackHost adapter = getAdapter();
        final ArrayList<MailAttachment> assets = adapter != null ? adapter.getItems() : null;

        // With storage permission the items are saved now; otherwise the host is asked to get
        // permission and saves the same captured list on completion.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            saveImages(assets);
        } else if (activityListener.get() != null) {
            activityListener.get().onItemAdded(new ViewHost.CompletionListener() {
                @Override
                public void onComplete() {
                    saveImages(assets);
                }
            });
        }
    }

    private void saveImages(ArrayList<MailAttachment> assets) {
        if (pendingUpdate != null && assets != null && !assets.isEmpty())
            pendingUpdate.resolveAssets(assets, true);
    }

    public boolean hasSaveableImages() {
        StackHost adapter = getAdapter();
        ArrayList<MailAttachment> assets = adapter != null ? adapter.getItems() : null;
        // Returns true when there is no loader or no items; otherwise the loader's
        // enqueueDownloads result.
        return pendingUpdate != null && assets != null && !assets.isEmpty() ? pendingUpdate.enqueueDownloads(assets) : true;
    }

    @Override
    public DrawerItem getCurrentFolder() {
        return loader;
    }

    /**
     * Only type-8 filters naming a different account id trigger a reload; getCount again holds the
     * account id.
     */
    public void onFilterSelected(StackFilter filter) {
        if (filter == null || filter.getViewType() != 8)
            return;
        if (account == null || filter.getCount() == account.getAccountId())
            return;
        reloadAccount(filter.getCount());
    }

    /**
     * Download callbacks from PhotoStackLoader drive the downloading indicator and its count.
     */
    @Override
    public void onAssetsReady() {
        setDownloading(true);
    }

    @Override
    public void onProgress(int count) {
        setDownloadCount(count);
    }

    @Override
    public void onAllLoaded() {
        setDownloading(false);
    }

    @Override
    public void onDownloadEvent(AttachmentDownloadEvent p) {
        // Shows the event's message, or a generic error, for any status other than success.
        if (isAdded() && p != null && !TextUtils.isEmpty(p.getStatus())) {
            if (!"DOWNLOAD_SUCCESSFUL".equals(p.getStatus())) {
                String msg = !TextUtils.isEmpty(p.getMessage()) ? p.getMessage() : getActivity().getResources()
                        .getString(R.string.error_at_download);
                Utils.showToast(getActivity(), msg);
            }
        }
    }

    /**
     * The loading children are looked up inside loadingLayout, so that layout must exist in
     * getLayoutId's view.
     */
    void initLoadingViews(View rootView) {
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_layout_alias);
        progressText = (TextView) loadingLayout.findViewById(R.id.progress_text);
        progressSpinner = (ProgressBar) loadingLayout.findViewById(R.id.progress_spinner);
        secondaryText = (TextView) loadingLayout.findViewById(R.id.secondary_text);
        loadingProgressBar = loadingLayout.findViewById(com.google.android.gms.R.id.progressBar);
    }

    protected void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);
    }

    @Override
    protected void updateEmptyView() {
        // show the loading indicator with its text
        loadingLayout.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(getString
                (R.string.photo_progress_loading));
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Drops any cursor adapter and builds a fresh adapter with no cursor; data arrives later
     * through swapCursor. Cover pickers get PhotoStackAdapter, others PhotoStackAdapter2 with the
     * picker flag and view mode.
     */
    @Override
    protected void notifyDataChanged() {
        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
            cursorAdapter = null;
        }
        if (!isCoverPicker)
            photoAdapter = new PhotoStackAdapter2(null, createImageListener(), isPicker, getViewMode());
        else
            photoAdapter = new PhotoStackAdapter(null, createImageListener());

        listView.setAdapter(photoAdapter);
    }

    @Override
    public boolean isAttached() {
        return isAdded();
    }

    @Override
    void adjustMenu(Menu menu) {
        showHiddenItem = menu.findItem(R.id.asset_show_hidden_assets);
        if (showHiddenItem != null)
            showHiddenItem.setTitle(getActivity().getString(R.string.show_hide_photos));

        hideHiddenItem = menu.findItem(R.id.asset_hide_hidden_assets);
        if (hideHiddenItem != null)
            hideHiddenItem.setTitle(getActivity().getString(R.string.hide_hidden_photos));

        // View mode 1 shows only the show-hidden item and mode 2 only the hide-hidden item; other
        // modes hide both.
        int mode = getViewMode();
        if (showHiddenItem != null)
            showHiddenItem.setVisible(mode == 1);
        if (hideHiddenItem != null)
            hideHiddenItem.setVisible(mode == 2);
    }

    @Override
    public void onReload() {
    }

    @Override
    public Flags getCurrentItem() {
        return null;
    }

    public void releaseSelection() {
        if (photoAdapter != null)
            photoAdapter.setSelectedAsset(null);
    }

    public boolean isSelectionMode() {
        return false;
    }


    @Override
    public int getViewMode() {
        // Re-reads the session value on each call and caches it in photoModeVisibility.
        this.photoModeVisibility = AppGlobals.getSession().getPhotoVisibilityMode();
        return photoModeVisibility;
    }

    @Override
    public void setViewMode(int value) {
        // Stores the mode in the session and the adapter, then refreshes the list so the new mode
        // applies.
        this.photoModeVisibility = value;
        AppGlobals.getSession().setPhotoVisibilityMode(photoModeVisibility);
        StackHost adapter = getAdapter();
        if (adapter != null)
            adapter.setAssetShowingMode(value);
        refreshList();
    }
}
