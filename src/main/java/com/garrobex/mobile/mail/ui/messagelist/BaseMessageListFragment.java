/*
 * Hosts a cursor-backed message list whose rows come from the subclass's MessageListModel.
 * onCreateView builds the list, swipe controller and toolbar, and onActivityCreated starts the
 * loader. Each delivered cursor flows through onLoadFinished, onCursorLoaded and
 * handleCursorLoaded, which set empty and footer state before swapping the cursor into the adapter
 * and writing the toolbar count. Selection is kept in the session's EditMessagesManager, and the
 * list's checked rows and the toolbar picked by selectionToolbar mirror it. Delete, archive, spam,
 * read and star go through the MessageActionManager singleton and then call exitSelection, which
 * clears both.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.adapters.MessageListAdapter;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ComposeListener;
import com.garrobex.mobile.mail.callbacks.ResultListener;
import com.garrobex.mobile.mail.callbacks.TouchListener;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.ui.BaseListFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.dashboard.DashboardHost;
import com.garrobex.mobile.mail.ui.dialog.SnoozeCallback;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.MessageListSwipeListener;
import com.garrobex.mobile.mail.widget.MessageListView;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FeedbackEntry;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.NamedCount;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the folder, thread and search lists: the list view with its toolbar and empty/loading
 * views, the cursor loader of the list's MessageListModel, row taps (open or select) and the
 * selection actions of the toolbar.
 */
public abstract class BaseMessageListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TouchListener, ResultListener, MessageListSwipeListener.PullListener, MessageListSwipeListener.SwipeActionListener,
        MessageListCallbacks {

    /**
     * Set by onViewChanged; moveMessages passes it on to the move-to-folder screen.
     */
    protected int accountId;
    /**
     * The one id used by initLoader and scheduleLoad, so both act on the same loader; it is also
     * handed to showEmptyState.
     */
    protected int loaderId;
    protected int folderId;
    /**
     * Adapter position of the last opened row, or -1 before any. onItemSelected and the snooze
     * action reuse it as their position.
     */
    protected int currentChoice = -1;
    protected int originType;
    /**
     * Reset to false on every cursor update.
     */
    protected boolean moreAvailable;
    protected boolean cancelled;
    /**
     * Only written through setInboxFlag and clearInboxFlag.
     */
    protected boolean inboxFlag;

    protected MessageListAdapter adapter;
    protected DrawerItem customToolbarData;
    protected NamedCount currentSource;
    /**
     * Set in onAttach only when the activity implements CardUpdateListener, otherwise null; it is
     * passed to the adapter.
     */
    protected CardUpdateListener messageSource;

    protected MessageListView listView;
    protected View listLayout;
    protected View headerContainer;
    protected View placeholderView;
    protected FrameLayout searchEverywhereHolder;
    protected LinearLayout loadingLayout;
    protected LinearLayout emptyLayout;
    protected LinearLayout emptyFolderLayout;
    protected View emptyActionContainer;
    protected TextView progressText;
    protected TextView statusText;
    protected TextView emptyTitle;
    protected TextView emptySubtitle;
    protected Button emptyActionButton;
    protected ProgressBar loadingBar;
    /**
     * Created lazily the first time showFooter is asked to show it, and added to the list only
     * once.
     */
    protected View footerView;

    protected MessageListToolbar toolbarHelper;
    /**
     * The host's toolbar when the list is a tab of a user stack (set by FragmentHostTab); the
     * selection is shown there instead of on the list's own toolbar.
     */
    protected MessageListToolbarView toolbarView;
    /**
     * Created in onCreateView; it handles the list's touches and is also given to the adapter as
     * its footer view.
     */
    protected MessageListSwipeListener touchController;
    protected final ListStateHelper listController = new ListStateHelper();
    /**
     * The same instance as listController under a second name, not a separate helper.
     */
    protected final ListStateHelper actionListener = listController;

    /**
     * Bound to the looper of the thread that creates the fragment; it only carries delayed
     * reloads, and onDestroyView empties it.
     */
    private final Handler handler = new Handler();

    /**
     * Loader and selection state kept across a recreation of the list.
     */
    protected class ListStateHelper {
        /**
         * Drops the loader with that id, along with the cursor it holds.
         */
        public void destroyLoader(int id) {
            getLoaderManager().destroyLoader(id);
        }

        /**
         * Goes through initLoader, which reuses an existing loader for loaderId rather than
         * restarting it.
         */
        public void restoreState() {
            initLoader();
        }

        public void onRestoreState() {
            // The session selection outlives the list's views; for example, if it still holds 3
            // messages after recreation, the toolbar returns to selection mode.
            if (selectionToolbar() != null && AppGlobals.getSession().getEditMessagesManager().getCount() > 0) {
                selectionToolbar().enterSelectionMode();
            }
        }
    }

    // ---- hooks ----

    protected abstract DrawerItem createToolbarData();

    public abstract MessageListModel getListModel();

    public abstract void refreshList();

    protected abstract void onSelectionStart();

    protected abstract void onSelectionEnd();

    protected abstract void setupListHeader(int id);

    protected abstract void setupEmptyView(int id);

    /**
     * Called when the swipe controller reports the list reached its paging point.
     */
    protected abstract void onLoadMoreRequested();

    public abstract void onSourceChanged(StackFilter source);

    public DrawerItem getCurrentFolder() {
        return customToolbarData;
    }

    /**
     * The loader type argument is not read; only the visible views change.
     */
    protected void showEmptyState(int loaderType) {
        if (loadingBar != null)
            loadingBar.setVisibility(View.INVISIBLE);
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
        if (emptyLayout != null)
            emptyLayout.setVisibility(View.VISIBLE);
        if (emptyTitle != null) {
            MessageListModel model = getListModel();
            // The model's name fills the "no messages" text, or an empty string when there is no
            // model or it has no name.
            emptyTitle.setText(getString(R.string.no_messages_folder, model != null && model.getName() != null ? model.getName() : ""));
        }
    }

    protected void showEmptyFolderHeader(MailFolder folder, int syncedMessages) {
        if (emptyFolderLayout != null)
            emptyFolderLayout.setVisibility(syncedMessages == 0 ? View.VISIBLE : View.GONE);
    }

    protected void setUpListAdapter() {
        initAdapter();
    }

    protected void initAdapter() {
        // Skipped when the fragment is not attached, since the adapter needs the activity as its
        // context.
        if (!isAdded() || getActivity() == null)
            return;
        MessageListModel model = getListModel();
        // Starts with a null cursor; rows arrive later through swapCursor in handleCursorLoaded.
        adapter = new MessageListAdapter(getActivity(), null, 0, this, model != null ? model.getFolderName() : null, true, messageSource);
        adapter.setFooterView(touchController);
        setListAdapter(adapter);
    }

    public void setupToolbarMenu(Toolbar toolbar) {
    }

    public void onViewChanged(int accountId, String folderName, int folderId, boolean acctChanged) {
        this.accountId = accountId;
        this.folderId = folderId;
        // An account change first switches to the loading views; the loader is restarted in every
        // case.
        if (acctChanged)
            restartLoading();
        scheduleLoad();
    }

    public void setViewModeInternal(int position, boolean fromBackStack) {
        currentChoice = position;
        // Returning from the back stack keeps the current cursor instead of reloading it.
        if (!fromBackStack)
            scheduleLoad();
    }

    // ---- view ----

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept only when the activity implements CardUpdateListener, so it may stay null.
        if (activity instanceof CardUpdateListener)
            messageSource = (CardUpdateListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_list_fragment, container, false);
        listLayout = view;
        listView = (MessageListView) view.findViewById(android.R.id.list);
        // The list toggles this container itself when the adapter has no rows.
        listView.setEmptyView(view.findViewById(R.id.empty_list_container));
        touchController = new MessageListSwipeListener(listView, this, this);
        listView.setOnTouchListener(touchController);
        // A long press selects the row, starting selection mode, or toggles it while selecting.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header rows; for example, with one header a long press on
                // position 3 is adapter row 2, and a header gives -1.
                int adjusted = getAdjustedPosition(position);
                // Headers and the footer are not consumed, so the long press falls through to
                // default handling.
                if (adapter == null || adjusted < 0 || adjusted >= adapter.getCount())
                    return false;
                // The raw list position is passed on because setItemChecked works in list
                // positions, headers included.
                toggleSelection(position, view, new MessageRecord(getActivity(), (Cursor) adapter.getItem(adjusted), false));
                return true;
            }
        });

        Activity activity = getActivity();
        // The host activity must implement DashboardHost, because the cast throws otherwise. The
        // last argument tells the toolbar whether this is a MessageListCallbacks2 list.
        toolbarHelper = new MessageListToolbar(view, activity instanceof ComposeListener ? (ComposeListener) activity : null,
                (DashboardHost) activity, this, this instanceof MessageListCallbacks2);
        DrawerItem data = createToolbarData();
        if (data != null)
            toolbarHelper.setToolbarData(data);
        // The default setupToolbarMenu adds nothing; subclasses fill the menu.
        setupToolbarMenu(toolbarHelper.getToolbar());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this instanceof FolderMessageListFragment) {
            // The thread and search lists set up their views and adapter themselves.
            setupEmptyView(getId());
            setupListHeader(getId());
            initAdapter();
        }
        // Search lists start loading on a query or, for stacks, themselves.
        if (!(this instanceof MessageListCallbacks2))
            initLoader();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Same header offset as the long press; taps on headers or the footer are dropped.
        int adjusted = getAdjustedPosition(position);
        if (adapter == null || adjusted < 0 || adjusted >= adapter.getCount())
            return;
        Cursor cursor = (Cursor) adapter.getItem(adjusted);
        MessageRecord record = new MessageRecord(getActivity(), cursor, false);
        // While selecting, a tap toggles the row instead of opening it.
        if (selectionToolbar() != null && selectionToolbar().isSelectionMode())
            toggleSelection(position, v, record);
        else
            openMessageAt(adjusted, v, record, getListModel() != null ? getListModel().getFolderName() : null);
    }

    // ---- loading ----

    public void initLoader() {
        // LoaderManager.initLoader reuses a live loader with this id and redelivers its last
        // cursor, which suits the first load and recreation.
        if (isAdded())
            getLoaderManager().initLoader(loaderId, null, this);
    }

    public void scheduleLoad() {
        // restartLoader discards the current loader's data and queries again; it is used for every
        // explicit reload.
        if (isAdded() && getActivity() != null)
            getLoaderManager().restartLoader(loaderId, null, this);
    }

    public void delayLoading(int delayMs) {
        // Pending delayed loads are dropped first, so calls coalesce; for example, calls at 0 ms
        // and 200 ms with a 500 ms delay give a single load at 700 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleLoad();
            }
        }, delayMs);
    }

    /**
     * Only switches the views and adapter to the loading state; the loader itself is restarted by
     * the caller, as onViewChanged does next.
     */
    public void restartLoading() {
        if (emptyLayout != null)
            emptyLayout.setVisibility(View.GONE);
        if (loadingLayout != null)
            loadingLayout.setVisibility(View.VISIBLE);
        if (loadingBar != null)
            loadingBar.setVisibility(View.VISIBLE);
        if (adapter != null)
            adapter.setLoading(true);
    }

    /**
     * Asks for the next page; true when a request could be made (online).
     */
    protected boolean loadMoreMessages() {
        MessageListModel model = getListModel();
        // Offline, or without a model, nothing is requested and false is returned.
        if (model == null || !AppGlobals.getSession().isOnline())
            return false;
        // Only a model with a non-empty search query asks the session for its next page, but any
        // online model returns true.
        if (model.getSearchQuery() != null && model.getSearchQuery().length() > 0)
            AppGlobals.getSession().requestSearch(model, true);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        MessageListModel model = getListModel();
        // Without a model no loader is created.
        return model != null ? model.createLoader(getActivity(), id, args, null, false) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The delivered cursor runs onCursorLoaded, then handleCursorLoaded, then onCursorUpdated
        // and updateCursor, so subclasses can step in at each override.
        onCursorLoaded(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the old cursor before the loader closes it.
        if (adapter != null)
            adapter.swapCursor(null);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        handleCursorLoaded(loader, cursor);
    }

    public void handleCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that arrives after detaching, or before the adapter exists, is ignored.
        if (!isAdded() || adapter == null)
            return;
        // Empty, loading and footer state are set before the adapter receives the new rows.
        onCursorUpdated(cursor);
        adapter.swapCursor(cursor);
        MessageListModel model = getListModel();
        // The count is the cursor's row count, 0 for a null cursor; the unread argument is always
        // 0 from here.
        updateTitle(cursor != null ? cursor.getCount() : 0, model != null ? model.getName() : null, 0, model == null || model.isEmpty());
    }

    public void onCursorUpdated(Cursor cursor) {
        updateCursor(cursor);
    }

    public void updateCursor(Cursor cursor) {
        moreAvailable = false;
        if (adapter != null)
            adapter.setLoading(false);
        // A null or empty cursor shows the empty state, and any rows hide the loading views.
        if (cursor == null || cursor.getCount() == 0)
            showEmptyState(loaderId);
        else if (loadingLayout != null)
            loadingLayout.setVisibility(View.GONE);
        updateFooter();
    }

    public void updateFooter() {
        // Always asks for the footer to be hidden; an existing footer goes GONE.
        showFooter(false, adapter != null ? adapter.getCount() : 0);
    }

    protected void showFooter(boolean show, int count) {
        // The progress footer is added as a non-selectable item only when a show request comes
        // first.
        if (footerView == null && show && getActivity() != null) {
            footerView = new ProgressBar(getActivity());
            listView.addFooterView(footerView, null, false);
        }
        if (footerView != null)
            footerView.setVisibility(show && count > 0 ? View.VISIBLE : View.GONE);
    }

    protected void updateTitle(int count, String title, int unread, boolean allFolders) {
        // In selection mode the toolbar shows the selection title, so the count is left alone.
        if (toolbarHelper == null || toolbarHelper.isSelectionMode())
            return;
        TextView countView = (TextView) toolbarHelper.getToolbar().findViewById(R.id.toolbar_count);
        // A count of 0 clears the number instead of showing "0".
        if (countView != null)
            countView.setText(count > 0 ? String.valueOf(count) : "");
    }

    public boolean isAccountLoading(int accountId) {
        Account account = AppGlobals.getSession().getActiveAccount(true);
        // True only when the active account has this id and the session is syncing.
        return account != null && account.getAccountId() == accountId && AppGlobals.getSession().isSyncing();
    }

    public void removeEmptyFolderHeader() {
        if (emptyFolderLayout != null)
            emptyFolderLayout.setVisibility(View.GONE);
    }

    public void clearInboxFlag() {
        inboxFlag = false;
    }

    public void setInboxFlag(boolean value) {
        inboxFlag = value;
    }

    public DrawerItem getHeaderItem() {
        return customToolbarData;
    }

    public MessageListAdapter getAdapter() {
        return adapter;
    }

    public MessageListAdapter getCursorAdapter() {
        return adapter;
    }

    public int getAdjustedPosition(int position) {
        return listView != null ? position - listView.getHeaderViewsCount() : position;
    }

    // ---- toolbar ----

    public void refreshToolbar() {
        if (toolbarHelper != null)
            toolbarHelper.refreshToolbar();
    }

    public void setCustomToolbarData(DrawerItem data) {
        customToolbarData = data;
        // Stored even when the toolbar is not built yet; a null item is stored but not bound.
        if (toolbarHelper != null && data != null)
            toolbarHelper.bindToolbarData(data, null);
    }

    public void setCustomToolbarDataAndRefresh(DrawerItem data, ItemPosition position) {
        customToolbarData = data;
        // Like setCustomToolbarData, but also passes the position and redraws the toolbar.
        if (toolbarHelper != null && data != null) {
            toolbarHelper.bindToolbarData(data, position);
            toolbarHelper.refreshToolbar();
        }
    }

    // ---- selection ----

    public void setToolbarView(MessageListToolbarView view) {
        toolbarView = view;
    }

    private MessageListToolbarView selectionToolbar() {
        // The host's toolbar wins when set, and the list's own helper is used otherwise.
        return toolbarView != null ? toolbarView : toolbarHelper;
    }

    /**
     * The list's choice mode: 0 (none) without a selection, 2 (multiple) while messages are
     * selected.
     */
    public int getSelectionMode() {
        return listView != null ? listView.getChoiceMode() : ListView.CHOICE_MODE_NONE;
    }

    /**
     * Clears the list's own checked rows; the session-wide selection and the toolbar are left to
     * the caller.
     */
    public void clearSelection() {
        clearSelectionAndHide(false, false);
    }

    /**
     * Lets the rows animate again (true) or stops their animations (false).
     */
    public void setSelectionAnimated(boolean animated) {
        if (adapter != null)
            adapter.setLastAnimTime(animated ? 0 : -1);
    }

    /**
     * The list became the shown page of its host: it reloads.
     */
    public void onPageShown() {
        if (isAdded())
            scheduleLoad();
    }

    /**
     * The list is no longer shown: an action still waiting for undo is carried out.
     */
    public void onPageHidden() {
        MessageActionManager.getInstance().commitPending();
    }

    /**
     * The row joins the session's selection, which the toolbar's actions act on, or leaves it.
     */
    protected void toggleSelection(int position, View view, MessageRecord record) {
        SelectedMessage checkedMsg = new SelectedMessage(record);
        EditMessagesManager edm = AppGlobals.getSession().getEditMessagesManager();
        // Membership is checked against the session selection, not against the list's checked
        // rows.
        if (edm.containsMessage(checkedMsg)) {
            edm.removeMessage(checkedMsg.getMessageId(), checkedMsg.getGroupId());
            // The raw list position is passed so the right row's check mark changes.
            onItemChecked(listView, position, false);
        } else {
            // Adding a single message clears the select-all state.
            edm.addMessage(checkedMsg, 4);
            edm.setAllSelected(false);
            onItemChecked(listView, position, true);
        }
    }

    protected void onItemChecked(MessageListView list, int position, boolean checked) {
        // Multiple-choice mode is set on every toggle, so the first check starts it.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemChecked(position, checked);
        // Unchecking the last row ends selection entirely, clearing the session selection and
        // restoring the normal toolbar.
        if (list.getCheckedItemCount() == 0) {
            exitSelection();
            return;
        }
        // Selection mode is entered once, on the first checked row; later checks only refresh.
        if (selectionToolbar() != null && !selectionToolbar().isSelectionMode()) {
            selectionToolbar().enterSelectionMode();
            if (adapter != null)
                adapter.setSelectionMode(true);
        }
        notifySelectionChanged();
    }

    public void notifySelectionChanged() {
        // The rows are redrawn so check marks follow the session; the toolbar title is refreshed
        // only while in selection mode.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (selectionToolbar() != null && selectionToolbar().isSelectionMode())
            selectionToolbar().updateSelectionTitle();
    }

    /**
     * clearManager empties the session selection and hideToolbar restores the normal toolbar.
     * Callers combine them: clearSelection uses neither, onDone only hides, onSelectionCleared
     * only clears, and exitSelection does both.
     */
    public void clearSelectionAndHide(boolean clearManager, boolean hideToolbar) {
        if (clearManager)
            AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
        if (listView != null) {
            listView.clearChoices();
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        if (adapter != null)
            adapter.setSelectionMode(false);
        if (hideToolbar && selectionToolbar() != null && selectionToolbar().isSelectionMode())
            selectionToolbar().showNormalToolbar();
    }

    protected void exitSelection() {
        clearSelectionAndHide(true, true);
        // The subclass hook runs after the list and toolbar are reset.
        onSelectionEnd();
    }

    /**
     * Opens the reader for the row through the hosting MainActivity.
     */
    protected void openMessageAt(int position, View view, MessageRecord record, String folderName) {
        // Recorded so later callbacks such as onItemSelected and snooze can reuse the position.
        currentChoice = position;
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            // The activity receives the adapter's current cursor, null when there is no adapter,
            // together with the adapter position.
            Cursor cursor = adapter != null ? adapter.getCursor() : null;
            ((MainActivity) activity).openMessage(record, folderId, folderName, cursor, position);
        }
    }

    // ---- ResultListener ----

    @Override
    public void onItemSelected(MessageRecord message) {
        // Uses the last opened position, which is -1 if nothing has been opened yet.
        openMessageAt(currentChoice, null, message, getListModel() != null ? getListModel().getFolderName() : null);
    }

    /**
     * A row's swipe button (data the row's message, or false for spam in the spam folder) or a
     * pick of its more-actions dialog, with the row selected: the action runs as the selection
     * toolbar runs it.
     */
    @Override
    public void onResult(int requestCode, Object data) {
        EditMessagesManager selection = AppGlobals.getSession().getEditMessagesManager();
        switch (requestCode) {
            case 12:
                onDelete();
                break;
            case 10:
                onArchive();
                break;
            case 9:
                moveMessages();
                break;
            case 11:
                // Any data but Boolean.FALSE marks spam; for example, null or a SelectedMessage
                // gives true, and false unmarks it.
                markSpam(!Boolean.FALSE.equals(data));
                break;
            case 101:
                markRead(true);
                break;
            case 7:
            case 1007:
                // A row's message flips its own read state; otherwise the selection is marked read
                // when any of it is unread, for example 1 unread of 3 gives markRead(true).
                markRead(data instanceof SelectedMessage ? !((SelectedMessage) data).isRead() : selection.hasUnread());
                break;
            case 8:
            case 1008:
                // Same rule for stars: a row's message flips, otherwise stars are added when any
                // selected message is unflagged.
                setStarred(data instanceof SelectedMessage ? !((SelectedMessage) data).isStarred() : selection.hasUnflagged());
                break;
            case 9001:
                // Only the first selected message is snoozed, and only when the activity
                // implements SnoozeCallback.
                SelectedMessage first = selection.getFirstMessage();
                if (first != null && getActivity() instanceof SnoozeCallback)
                    ((SnoozeCallback) getActivity()).onSnooze(first.getGroupId(), first.getLocalId(), currentChoice, first.getCid(),
                            first.getFolder(), first.getDate());
                break;
            case 132:
                MessageListMoreActionsDialogFragment more = new MessageListMoreActionsDialogFragment();
                // The dialog's target is this fragment, so it can reach it.
                more.setTargetFragment(this, 0);
                more.show(getFragmentManager(), "message_list_more_actions");
                break;
            default:
                // Any other code only reloads the list.
                scheduleLoad();
                break;
        }
    }

    @Override
    public void onDone() {
        // The session selection is kept; only the list's checks and the selection toolbar are
        // reset.
        clearSelectionAndHide(false, true);
    }

    // ---- TouchListener ----

    @Override
    public void onSingleTap(MotionEvent ev) {
    }

    @Override
    public void onTabSelected(int position) {
    }

    // ---- SwipeActionListener ----

    @Override
    public void onPaginationTriggered() {
        // Paging is left entirely to the subclass hook.
        onLoadMoreRequested();
    }

    @Override
    public void onSwipeStateChanged(int state, Object item, float offset) {
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
    }

    @Override
    public void onTopReached() {
    }

    // ---- MessageListCallbacks (toolbar selection actions) ----

    @Override
    public void onDelete() {
        // The manager acts on the session selection, so the selection must be cleared only after
        // the call.
        MessageActionManager.getInstance().deleteSelected();
        exitSelection();
    }

    @Override
    public void onArchive() {
        MessageActionManager.getInstance().archive();
        exitSelection();
    }

    @Override
    public void moveMessages() {
        // Selection is not ended here, so the move screen can still use the selected messages.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).openMoveToFolder(accountId);
    }

    @Override
    public void markSpam(boolean spam) {
        MessageListModel model = getListModel();
        // The list's folder name goes with the spam change, or null without a model.
        MessageActionManager.getInstance().updateSpamStatus(spam, model != null ? model.getFolderName() : null, false);
        exitSelection();
    }

    @Override
    public void markRead(boolean read) {
        MessageActionManager.getInstance().markReadUnread(read);
        exitSelection();
    }

    @Override
    public void setStarred(boolean starred) {
        MessageActionManager.getInstance().starMessages(true, starred);
        exitSelection();
    }

    /**
     * The selected messages are reported as not belonging to the stack the list shows, as the
     * reader's stack feedback reports its message.
     */
    @Override
    public void onStackFeedback() {
        MessageListModel model = getListModel();
        // One single-entry feedback list is sent per message, each to the account found by that
        // message's group id.
        HashMap<Pair<Integer, Integer>, SelectedMessage> selected = AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
        for (SelectedMessage message : selected.values()) {
            FeedbackEntry feedback = new FeedbackEntry();
            // The local id is sent as a decimal string, and a missing sender name becomes an empty
            // string.
            feedback.messageId = message.getLocalId() + "";
            feedback.sender = message.getFromName() != null ? message.getFromName() : "";
            feedback.classification = model != null ? model.getName() : null;
            ArrayList<FeedbackEntry> feedBacks = new ArrayList<FeedbackEntry>();
            feedBacks.add(feedback);
            AppGlobals.getSession().submitFeedback(AppGlobals.getSession().getAccountManager().findAccountById(message.getGroupId()), feedBacks);
        }
        // The thanks message is shown once, and only if anything was selected.
        if (!selected.isEmpty())
            Utils.showFeedbackThanks(getActivity());
        exitSelection();
    }

    @Override
    public void onSelectionCleared() {
        // The session selection is cleared, but hiding the toolbar is left to the caller.
        clearSelectionAndHide(true, false);
        onSelectionEnd();
    }

    @Override
    public void onDashboardRequested() {
        // the toolbar then toggles the dashboard through its DashboardHost (setLoading)
    }

    @Override
    public void onToolbarReady(Toolbar toolbar) {
        // The subclass menu goes first; the shared menu is inflated only if that left the
        // toolbar's menu empty.
        setupToolbarMenu(toolbar);
        // Lists without a selection menu of their own get the shared one.
        if (toolbar.getMenu().size() == 0)
            toolbar.inflateMenu(R.menu.message_list_actions_menu);
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public boolean handleMenuAction(MenuItem item, int selectedCount) {
        return false;
    }

    @Override
    public int countSelected(Menu menu) {
        // Falls back to the list's checked rows when the session selection is empty.
        int count = AppGlobals.getSession().getEditMessagesManager().getCount();
        if (count == 0 && listView != null)
            count = listView.getCheckedItemCount();
        return count;
    }

    @Override
    public MessageListModel getCurrentAccount() {
        return getListModel();
    }

    @Override
    public void stackMessages(ArrayList<EmailAddress> messages) {
        // The addresses are not used here; the call only ends selection.
        exitSelection();
    }

    // ---- PullListener defaults ----

    @Override
    public void onPull(int y) {
    }

    @Override
    public void onPullStarted() {
    }

    @Override
    public void onPullEnded() {
    }

    @Override
    public void onDestroyView() {
        // Pending delayed reloads are dropped so none runs after the view is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
