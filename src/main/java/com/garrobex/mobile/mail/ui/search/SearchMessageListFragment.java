/*
 * Shows either keyword search results (searchMode 0) or the messages of a user-defined stack
 * (searchMode non-zero), using the base list fragment's loader and adapter. A cached
 * MessageListModel, searchParams, is the shared state: handleSearchQuery and the filter tabs
 * change its query and filtered flag, refreshList and applyFilter ask the session for a remote
 * search, and scheduleLoad reloads rows that arrive in onCursorLoaded on the UI thread. onCreate
 * must set the mode, term and stack terms before getListModel first builds the model.
 * onActivityCreated must bind the empty-view widgets before the header applies its filter. A
 * folder/everywhere tab header and a 'looking for more' footer let the user widen a search, and
 * state survives recreation through one nested bundle.
 */
package com.garrobex.mobile.mail.ui.search;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.adapters.MessageListAdapter;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.StopEvent;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.messagelist.BaseMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.MessageListCallbacks2;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Lists search results when searchMode is 0, or the messages of a user stack when searchMode is
 * non-zero. setStackName switches to stack mode; setSearchMode sets the mode directly.
 */
public class SearchMessageListFragment extends BaseMessageListFragment implements View.OnClickListener, MessageListCallbacks2 {

    private String              folderName;
    /**
     * View id of the active filter tab, either folder_filter_layout or everywhere_filter_layout.
     * It decides the tab colours, whether the search-everywhere holder shows, and the folder name
     * passed when a message is opened.
     */
    private int                 currentFilter      = R.id.folder_filter_layout;
    private View                lookingForMoreFooter;
    private View                switchModeFooter;
    private FrameLayout         searchToggleHeader;
    /**
     * Set to true by expandSearchToggleHeader and onPullStarted and never back to false in this
     * class. It is saved so a recreated fragment shows the header without animating it again.
     */
    private boolean             searchToggleExpanded;
    private LinearLayout        folderFilterLayout;
    private LinearLayout        everywhereFilterLayout;
    private View                messageListContainer;
    /**
     * Set only by release; the guards in showEmptyState, handleSearchQuery and onCursorLoaded
     * check it through isReleased.
     */
    private boolean             released;

    String                      searchTerm;
    int                         resultCount;
    View                        endOfListView;
    /**
     * Zero means search mode; setStackName sets it to 2, and every check in this class only tests
     * zero against non-zero.
     */
    private int                 searchMode         = 0;
    /**
     * An empty name makes onCreate track a search page view; a non-empty one tracks a stack
     * listing.
     */
    private String              stackName           = "";
    ArrayList<String>           stackSenderEmails;
    ArrayList<String>           stackRecipEmails;
    ArrayList<String>           stackKeywords;
    int                         messagesToRetrieve;
    /**
     * Read from resources in onAttach; onCursorLoaded fetches more when a result set has fewer
     * rows than this.
     */
    private int                 maxMessagesPerPage;
    /**
     * True when the last query came from handleSearchQuery with isLocal set. It suppresses remote
     * requestSearch calls and makes a repeat of the same term run again.
     */
    boolean                     localSearchOnly    = false;
    String                      userStackList;
    /**
     * Built lazily by getListModel and replaced only by reloadStackModel; every model change in
     * this class goes through this one object.
     */
    MessageListModel            searchParams;

    public SearchMessageListFragment() {
        // Search listings use loader 3; stack listings replace it with a random id in onCreate.
        loaderId = 3;
        folderId = RowItem.TYPE_SECONDARY;
    }

    /**
     * Clears the term and marks the fragment released. After that, isReleased returns true
     * and the loading and query callbacks return early.
     */
    public void release() {
        searchTerm = "";
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Arguments are read only on a fresh create; a non-null stack list name switches
                // the fragment into stack mode with an empty search term and its own loader id.
                originType = bundle.getInt("stack.START_FROM_USER_STACK", 0);
                ArrayList<String> senderList = bundle.getStringArrayList("stack.USER_STACK_SENDER_LIST");
                ArrayList<String> recipList = bundle.getStringArrayList("stack.USER_STACK_RECIP_LIST");
                ArrayList<String> kwList = bundle.getStringArrayList("stack.USER_STACK_KW_LIST");
                userStackList = bundle.getString("stack.USER_STACK_LIST");
                if (userStackList != null) {
                    setSearchTerm("");
                    setStackLists(senderList, recipList, kwList);
                    setStackName(userStackList);
                    assignStackLoaderId();
                }
            }
            if (searchMode != 0) {
            }
        } else {

            // Restore the saved search state.
            Bundle instanceState = savedInstanceState.getBundle("SearchFragmentSavedInstanceState");
            if (instanceState != null) {
                searchTerm = instanceState.getString("SearchFragmentSavedInstanceState_search_term");
                // This key must match the one written in onSaveInstanceState exactly, character
                // for character, or the filter falls back to 0.
                currentFilter = instanceState.getInt("SearchFragmentavedInstanceState_current_filter");
                searchToggleExpanded = instanceState.getBoolean("SearchFragmentSavedInstanceState_search_toggle_expanded");
                localSearchOnly = instanceState.getBoolean("SearchFragmentSavedInstanceState_local_search_only");
                searchMode = instanceState.getInt("SearchFragmentSavedInstanceState_search_mode");
                stackName = instanceState.getString("SearchFragmentSavedInstanceState_stack_name");
                stackSenderEmails = instanceState.getStringArrayList("SearchFragmentSavedInstanceState_stack_sender_emails");
                stackRecipEmails = instanceState.getStringArrayList("SearchFragmentSavedInstanceState_stack_recip_emails");
                stackKeywords = instanceState.getStringArrayList("SearchFragmentSavedInstanceState_stack_keywords");
                // Restoring the saved loader id lets a recreated stack listing reattach to the
                // same loader instead of drawing a new random id.
                loaderId = instanceState.getInt("SearchFragmentSavedInstanceState_LOADER_ID");

            }
        }
        // track search/stack page views
        accountId = getListModel().getAccountId();
        // getListModel on the line above creates searchParams from the state set earlier in
        // this method, so the arguments and restored values must be read first. An empty stackName
        // means a search page.
        Metrics.trackPage(TextUtils.isEmpty(stackName) ? "Search Messages (PV)" : "Listing Custom Stack (PV)",
                AppGlobals.getSession().getAccountManager().findAccountById(accountId));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (toolbarHelper != null) {
            toolbarHelper.setSearchListener(this);
        }
        // Paired with removeListener in onDestroyView, so each view lifetime registers the
        // StopEvent listener once.
        AppGlobals.getSession().getEventBus().addListener(syncListener);
        return view;

    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Android calls onAttach before onCreate, so the term cleared here is then replaced by
        // onCreate from the arguments or the saved bundle.
        searchTerm = null;
        messagesToRetrieve = getActivity().getResources().getInteger(R.integer.folder_number_of_messages_to_retrieve);
        maxMessagesPerPage = getActivity().getResources().getInteger(R.integer.folder_max_number_of_messages_displayed_per_page);
        // Clears stack rows for a new attach; handleSearchQuery does the same before each new
        // query.
        DbQueryHelper.deleteStacks(getActivity(), 0, 0, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the current loaderId, which for a stack listing is the random id drawn in onCreate
        // or restored from the bundle.
        actionListener.destroyLoader(loaderId);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        messageListContainer = getView().findViewById(R.id.message_list_container);
        // Order matters. setupEmptyView binds progressText, loadingBar and searchEverywhereHolder.
        // setupListHeader then calls applyFilter, which can reach restartLoading and needs those
        // views already set.
        setupEmptyView(this.getId());
        setupListHeader(this.getId());

        setUpListAdapter();

        // On recreation the adapter, action state, header visibility and footer text are rebuilt
        // from the restored fields before loading. Only search mode refreshes here, because stack
        // mode refreshes just below in both cases.
        if (savedInstanceState != null) {
            adapter.setSearchQuery(searchTerm);
            actionListener.restoreState();
            if (searchToggleExpanded) {
                searchToggleHeader.setVisibility(View.VISIBLE);
            }
            updateLookingForMoreText();
            scheduleLoad();
            if (searchMode == 0) {
                refreshList();
            }
        }

        // Stack mode starts its loader and refresh on both a fresh and a restored create, since no
        // query from the user will trigger it.
        if (searchMode != 0) {
            initLoader();
            refreshList();
        }

        resultCount = 0;
    }

    /**
     * When the fragment is not attached, adapter is left as it was and a non-fatal exception is
     * logged instead of thrown.
     */
    @Override
    protected void setUpListAdapter() {
        FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {
            adapter = new MessageListAdapter(getActivity(), null, 0, this, folderName, true, messageSource);
            // touchController is installed as the adapter's footer view before the adapter reaches
            // the list.
            adapter.setFooterView(touchController);
            setListAdapter(adapter);
        } else {
            Utils.logException(new Exception("AolMail - SearchMessageListFragment::setUpListAdapter(), "
                    + "isAdded() == false || getActivity() == null:" + (activity == null)));
        }
    }

    @Override
    public void onDestroyView() {

        AppGlobals.getSession().getEventBus().removeListener(syncListener);
        AppGlobals.getSession().clearSearch();
        AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
        // The footer is removed before super.onDestroyView, while getListView still returns the
        // list.
        if (lookingForMoreFooter != null)
            getListView().removeFooterView(lookingForMoreFooter);

        super.onDestroyView();
    }

    // ------SAVE APP STATE--------------------------------

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Utils.logIfEnabled("SearchMessageListFragment:onSaveInstanceState()", 2);

        // All fields go into one nested bundle under a single key, which onCreate reads back with
        // the same key names.
        Bundle instanceState = new Bundle();

        instanceState.putString("SearchFragmentSavedInstanceState_search_term", searchTerm);
        instanceState.putInt("SearchFragmentavedInstanceState_current_filter", currentFilter);
        instanceState.putBoolean("SearchFragmentSavedInstanceState_search_toggle_expanded", searchToggleExpanded);
        instanceState.putBoolean("SearchFragmentSavedInstanceState_local_search_only", localSearchOnly);
        instanceState.putInt("SearchFragmentSavedInstanceState_search_mode", searchMode);
        instanceState.putString("SearchFragmentSavedInstanceState_stack_name", stackName);
        instanceState.putStringArrayList("SearchFragmentSavedInstanceState_stack_sender_emails", stackSenderEmails);
        instanceState.putStringArrayList("SearchFragmentSavedInstanceState_stack_recip_emails", stackRecipEmails);
        instanceState.putStringArrayList("SearchFragmentSavedInstanceState_stack_keywords", stackKeywords);
        instanceState.putInt("SearchFragmentSavedInstanceState_LOADER_ID", loaderId);

        outState.putBundle("SearchFragmentSavedInstanceState", instanceState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSelectionStart() {
        // refreshList calls this when offline in stack mode, so the toast tells the user offline
        // stack messages are being shown.
        if (searchMode != 0) {
            Utils.showToast(getActivity(), R.string.offline_stack_messages);
        } else {
            Utils.showToast(getActivity(), R.string.offline_opening_search_messages);
        }
    }

    @Override
    protected DrawerItem createToolbarData() {

        // Built once. In search mode only setToolbarData supplies it, so it stays null when
        // newInstance got null. In stack mode it is built from the current source's display name
        // when one exists.
        if (customToolbarData == null) {
            if (searchMode != 0) {
                currentSource = AppGlobals.getSession().getCurrentSource();
                if (currentSource != null) {
                    customToolbarData = new DrawerItem(accountId, currentSource.getDisplayName(), 6);

                }
            }
        }
        return customToolbarData;
    }

    @Override
    public void refreshList() {
        // Offline, search mode does nothing while stack mode shows the offline toast. Online, a
        // load is scheduled here only when requestSearch returns false; otherwise the StopEvent
        // listener's scheduleLoad is the reload path in this class.
        if (AppGlobals.getSession().isOnline()) {
            if (searchMode == 0) {
                // A search with an empty query is not sent, so refreshList before the first query
                // is a no-op.
                if (getListModel() != null && !TextUtils.isEmpty(getListModel().getSearchQuery())
                        && !AppGlobals.getSession().requestSearch(getListModel(), false))
                    scheduleLoad();
            } else {
                if (!AppGlobals.getSession().requestSearch(getListModel(), false)) {
                    scheduleLoad();
                }
            }

        } else if (searchMode != 0) {
            onSelectionStart();
        }
    }

    /**
     * Builds searchParams once and caches it, using the searchMode, searchTerm and stackName in
     * effect at the first call. Later changes to those fields do not rebuild it; only
     * reloadStackModel replaces it. Callers change the cached model in place through
     * setSearchQuery and setFiltered.
     */
    @Override
    public MessageListModel getListModel() {

        // sourceId stays -1 when a current source exists and becomes the current folder id when
        // none does; sourceName stays empty without a source.
        int sourceId = -1;
        String sourceName = "";

        // Each call also refreshes the currentSource field, which setupListHeader and
        // createToolbarData then read; onCreate's call sets it before the header is built.
        currentSource = AppGlobals.getSession().getCurrentSource();
        if (currentSource != null)
            sourceName = currentSource.getName();
        if (currentSource == null)
            sourceId = AppGlobals.getSession().getCurrentFolderId();

        if (searchParams == null) {

            if (searchMode == 0)
                searchParams = new MessageListModel(1, searchTerm, AppGlobals.getSession().getActiveAccount(true).getAccountId(), sourceId, currentSource);
            else {
                // Stack models take the stack name and source name instead of a term;
                // setStackTerms hands over the sender, recipient and keyword lists copied in
                // setStackLists.
                searchParams = new MessageListModel(88, AppGlobals.getSession().getActiveAccount(true).getAccountId(), stackName, sourceName, true);
                searchParams.setStackTerms(stackSenderEmails, stackRecipEmails, stackKeywords);
            }
        }
        return searchParams;
    }

    public boolean isStackMode() {
        return (searchMode != 0);
    }

    public void reloadStackModel() {
        currentSource = AppGlobals.getSession().getCurrentSource();
        // Unlike getListModel, this reads currentSource.getName() with no null check, so a current
        // source must be set before it is called.
        searchParams = new MessageListModel(88, AppGlobals.getSession().getActiveAccount(true).getAccountId(), stackName, currentSource.getName(), true);
        searchParams.setStackTerms(stackSenderEmails, stackRecipEmails, stackKeywords);
        scheduleLoad();
    }

    /**
     * Does nothing once the fragment is detached, removing or released.
     */
    @Override
    protected void showEmptyState(int loaderType) {
        if (isDetached() || isReleased() || isRemoving() || !isAdded()) {
            return;
        }

        // Search mode adds the 'try editing' hint under the status line; stack mode shows only the
        // status line.
        if (searchMode == 0) {
            statusText.setText(getString(R.string.no_search_results));
            statusText.setVisibility(View.VISIBLE);
            progressText.setText(getString(R.string.try_editing));
            progressText.setVisibility(View.VISIBLE);
        } else {
            statusText.setText(getString(R.string.no_stack_messages));
            statusText.setVisibility(View.VISIBLE);
        }

        loadingBar.setVisibility(View.INVISIBLE);

        // Offering to search everywhere only makes sense while the folder filter is active, so the
        // holder is hidden under the everywhere filter.
        if (currentFilter == R.id.folder_filter_layout) {
            searchEverywhereHolder.setVisibility(View.VISIBLE);
            updateLookingForMoreText();
        } else {
            searchEverywhereHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupListHeader(int loaderType) {

        searchToggleHeader = (FrameLayout) listLayout.findViewById(R.id.search_toggle_header);
        // The tab header starts hidden and appears through expandSearchToggleHeader, or directly
        // in onActivityCreated when restored as expanded.
        searchToggleHeader.setVisibility(View.GONE);
        listView.setHeaderDividersEnabled(false);

        View searchHeader = getActivity().getLayoutInflater().inflate(R.layout.search_list_header, null);

        everywhereFilterLayout = (LinearLayout) searchHeader.findViewById(R.id.everywhere_filter_layout);
        folderFilterLayout = (LinearLayout) searchHeader.findViewById(R.id.folder_filter_layout);

        headerContainer = listView.getEmptyView();

        // folderName labels the folder tab, is handed to the adapter created right after this in
        // onActivityCreated, and is the type passed by openMessageAt under the folder filter.
        if (currentSource == null)
            folderName = AppGlobals.getSession().getCurrentFolderName();
        else
            folderName = currentSource.getDisplayName();
        ((TextView) folderFilterLayout.findViewById(R.id.folder_filter_view)).setText(folderName);

        folderFilterLayout.setOnClickListener(this);
        everywhereFilterLayout.setOnClickListener(this);

        searchToggleHeader.addView(searchHeader);

        // Re-applies the restored or default filter. It restarts loading only when the model's
        // filtered flag differs from what the filter asks for.
        applyFilter(currentFilter);
    }

    /**
     * Binds the loading and empty-state widgets inside the list's empty view. It also appends a
     * switch-mode footer to searchEverywhereHolder on each call.
     */
    @Override
    protected void setupEmptyView(int loaderType) {

        headerContainer = listView.getEmptyView();
        loadingLayout = (LinearLayout) headerContainer.findViewById(R.id.loading_layout);
        searchEverywhereHolder = (FrameLayout) headerContainer.findViewById(R.id.search_everywhere_holder);

        switchModeFooter = getActivity().getLayoutInflater().inflate(R.layout.search_switch_mode_footer, null);

        Button switchModeButton = (Button) switchModeFooter.findViewById(R.id.switch_filter_button);
        switchModeButton.setOnClickListener(this);
        searchEverywhereHolder.addView(switchModeFooter);

        emptyLayout = (LinearLayout) headerContainer.findViewById(R.id.empty_list_layout);
        emptyFolderLayout = (LinearLayout) headerContainer.findViewById(R.id.account_syncing_layout);

        emptyTitle = (TextView) emptyLayout.findViewById(R.id.empty_state_text);
        emptySubtitle = (TextView) emptyLayout.findViewById(R.id.empty_state_second_line_text);
        emptyActionButton = (Button) emptyLayout.findViewById(R.id.try_again_button);
        emptyActionContainer = emptyLayout.findViewById(R.id.empty_view_line);

        // The try-again button in the empty state reruns refreshList with the current model.
        emptyActionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                refreshList();
            }
        });

        progressText = (TextView) loadingLayout.findViewById(R.id.progress_text);
        loadingBar = (ProgressBar) loadingLayout.findViewById(R.id.progress_spinner);
        statusText = (TextView) loadingLayout.findViewById(R.id.secondary_text);
        loadingBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void handleSearchQuery(String query, final boolean isSuggestion, final boolean isLocal) {
        Logger2.debug("AolMail - SearchMessageListFragment", "handleSearchQuery " + query + " local:" + isLocal);

        // Unlike showEmptyState, this guard does not check isRemoving.
        if (isDetached() || isReleased() || !isAdded())
            return;

        if (messageListContainer.getVisibility() != View.VISIBLE)
            messageListContainer.setVisibility(View.VISIBLE);

        // An empty query is ignored. Otherwise it is trimmed and lower-cased with the app locale,
        // so " Foo " and "foo" count as the same term.
        if (!TextUtils.isEmpty(query)) {
            query = query.trim().toLowerCase(AppGlobals.getLocale());
            // The search reruns only when there is no current term, the term changed ignoring
            // case, or the previous search was local only. Example: after a local "foo", the query
            // "Foo" runs again; after a remote "foo", it is ignored.
            if (TextUtils.isEmpty(searchTerm) || !searchTerm.equalsIgnoreCase(query) || localSearchOnly) {

                DbQueryHelper.deleteStacks(getActivity(), 0, 0, true);
                localSearchOnly = isLocal;
                searchTerm = query;
                // The cached model may have been built with an older term, so the query is set on
                // it in place.
                getListModel().setSearchQuery(query);
                getListModel().updateViewType(true);
                if (!localSearchOnly) {
                    AppGlobals.getSession().requestSearch(getListModel(), false);
                }

                adapter.setSearchQuery(searchTerm);
                scheduleLoad();
                accountId = getListModel().getAccountId();
                Metrics.trackAction("Search - Perform Search", AppGlobals.getSession().getAccountManager().findAccountById(accountId));
                updateLookingForMoreText();
                updateSearchFooter();

                // Scrolls back to the first row after the header so the new results start at the
                // top.
                getListView().setSelectionAfterHeaderView();
            }
        }
    }

    private void updateLookingForMoreText() {
        if (lookingForMoreFooter != null) {
            ((TextView) lookingForMoreFooter.findViewById(R.id.looking_for_more_textview)).setText(getString(
                    R.string.looking_for_more_results, searchTerm));
        }
        // Both footers inflate the same layout, so they share the looking_for_more_textview id and
        // get the same formatted text.
        if (switchModeFooter != null) {
            ((TextView) switchModeFooter.findViewById(R.id.looking_for_more_textview)).setText(getString(
                    R.string.looking_for_more_results, searchTerm));
        }
    }

    /**
     * Requires setupEmptyView to have bound progressText and loadingBar.
     */
    @Override
    public void restartLoading() {
        super.restartLoading();
        progressText.setText(R.string.dialog_progress_searching_uppercase);
        loadingBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void exitSelection() {

        // Besides the base behaviour, this hides the keyboard and shows endOfListView when it is
        // set.
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        if (endOfListView != null) {
            endOfListView.setVisibility(View.VISIBLE);
        }
        super.exitSelection();
    }


    @Override
    public void onLoadMoreRequested() {
        // No remote fetch when the search was local only, the model is not empty, or 3000 or more
        // rows are already listed. Example: at 3000 rows only the footers are updated.
        if (localSearchOnly || !getListModel().isEmpty() || getCursorAdapter().getCount() >= 3000) {
            updateSearchFooter();
            updateFooter();
        } else if (isAdded()) {
            // moreAvailable, set true here, keeps later calls out of this branch while it stays
            // true, so one fetch runs at a time.
            if (loadMoreMessages() && !moreAvailable) {
                moreAvailable = true;
                loadingBar.setVisibility(View.VISIBLE);
                showFooter(true, adapter.getCount());
                refreshList();
            }
        }
    }

    @Override
    public void onSelectionEnd() {
        if (endOfListView != null) {
            endOfListView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void toggleSelection(final int position, final View view, final MessageRecord record) {

        // The list position is mapped through getAdjustedPosition before reading the adapter row;
        // listView and the original position still go to onItemChecked.
        int adjustedPosition = getAdjustedPosition(position);
        Cursor cursor = (Cursor) adapter.getItem(adjustedPosition);
        SelectedMessage checkedMsg = new SelectedMessage(new MessageRecord(AppGlobals.getSession().getContext(), cursor, AppGlobals.getSession()
                .isCardsInListEnabled()));
        EditMessagesManager edm = AppGlobals.getSession().getEditMessagesManager();

        // Membership in EditMessagesManager decides the toggle. Adding a message also clears the
        // all-selected flag, because the selection is now a hand-picked set.
        if (edm.containsMessage(checkedMsg)) {
            edm.removeMessage(checkedMsg.getMessageId(), checkedMsg.getGroupId());
            onItemChecked(listView, position, false);
        } else {
            edm.addMessage(checkedMsg, 4);
            AppGlobals.getSession().getEditMessagesManager().setAllSelected(false);
            onItemChecked(listView, position, true);
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        onCursorLoaded(loader, cursor);
    }

    @Override
    public void onCursorLoaded(final Loader<Cursor> loader, final Cursor cursor) {
        // The guard runs before posting and isAdded is checked again inside the Runnable, because
        // the fragment can detach between the post and the run.
        if (isDetached() || isReleased() || !isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    updateCursor(cursor);
                    getCursorAdapter().swapCursor(cursor);

                    if (adapter != null) {
                        adapter.setLastAnimTime(2000);
                    }

                    updateTitle(cursor.getCount(), "Search: " + searchTerm, 0, getListModel().isEmpty());
                    resultCount = cursor.getCount();

                    // A local-only search with fewer than 10 rows refreshes the footer; any
                    // non-empty result updates the search footer.
                    if (localSearchOnly && resultCount < 10) {
                        updateFooter();
                    }
                    if (resultCount > 0) {
                        updateSearchFooter();
                    }
                    if (getListModel().isFiltered()) {
                        removeEmptyFolderHeader();
                    }
                    // A partial page triggers a remote fetch: localSearchOnly is cleared first so
                    // onLoadMoreRequested's first test fails. Example: with a page maximum of 50
                    // and 12 rows, an empty-flagged model and fewer than 3000 rows reach
                    // loadMoreMessages.
                    if (getListModel().isEmpty() && resultCount > 0 && resultCount < maxMessagesPerPage) {
                        localSearchOnly = false;
                        onLoadMoreRequested();
                    }
                }
            }
        });

    }


    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    @Override
    public String getTitle() {
        return searchTerm;
    }

    /**
     * Creates a search-mode fragment; onCreate switches it to stack mode when its arguments carry
     * a stack list name.
     */
    public static SearchMessageListFragment newInstance(String searchTerm, DrawerItem customToolbarData) {

        SearchMessageListFragment frag = new SearchMessageListFragment();
        frag.setSearchTerm(searchTerm);
        frag.setSearchMode(0);
        frag.setToolbarData(customToolbarData);
        if (customToolbarData == null)
            Utils.logException(new Exception(" null customtoolbar data"));

        return frag;
    }

    public void setToolbarData(DrawerItem customToolbarData) {
        this.customToolbarData = customToolbarData;

    }

    public void setStackLists(ArrayList<String> senderEmailList, ArrayList<String> recipEmailList, ArrayList<String> keywordList) {

        // Each list is copied, and null becomes an empty list, so getListModel hands non-null
        // lists to setStackTerms.
        stackSenderEmails = (senderEmailList != null) ? new ArrayList<String>(senderEmailList) : new ArrayList<String>();
        stackRecipEmails = (recipEmailList != null) ? new ArrayList<String>(recipEmailList) : new ArrayList<String>();
        stackKeywords = (keywordList != null) ? new ArrayList<String>(keywordList) : new ArrayList<String>();
    }

    @Override
    public void onClick(final View v) {

        // commit any pending message action before changing the filter
        MessageActionManager.getInstance().commitPending();

        // Filter clicks are ignored until the model has a non-empty query. Both switch-mode
        // footers use switch_filter_button, which expands the header and selects the everywhere
        // tab; the tab layouts pass their own ids.
        if (getListModel() != null && !TextUtils.isEmpty(getListModel().getSearchQuery())) {
            if (v.getId() == R.id.switch_filter_button) {
                expandSearchToggleHeader();
                Metrics.trackAction("Search - Search Everywhere", AppGlobals.getSession().getActiveAccount(true));
                applyFilter(R.id.everywhere_filter_layout);
            } else {
                applyFilter(v.getId());
            }
        }
    }

    private void applyFilter(final int filterId) {
        // currentFilter is stored before the switch, so an id that matches neither case is still
        // saved while colours and the model stay unchanged.
        currentFilter = filterId;
        boolean reloadRequired = false;

        final int colorId = getResources().getColor(R.color.search_header_unselected_text_color);
        final int footerColorId = getResources().getColor(R.color.search_header_unselected_footer_color);

        switch (filterId) {
            case R.id.folder_filter_layout:
                ((TextView) folderFilterLayout.findViewById(R.id.folder_filter_view)).setTextColor(getResources().getColor(
                                                                                R.color.white));
                folderFilterLayout.findViewById(R.id.folder_filter_view_footer).setBackgroundColor(0xFFFFFFFF);
                TextView textView = ((TextView) everywhereFilterLayout.findViewById(R.id.everywhere_filter_view));
                textView.setTextColor(colorId);
                everywhereFilterLayout.findViewById(R.id.everywhere_filter_view_footer).setBackgroundColor(footerColorId);

                // The folder tab clears the filtered flag and the everywhere tab sets it. A reload
                // happens only when the flag actually changes, so tapping the active tab just
                // repaints.
                if (getListModel().isFiltered()) {
                    getListModel().setFiltered(false);
                    reloadRequired = true;
                }
                break;
            case R.id.everywhere_filter_layout:
                ((TextView) everywhereFilterLayout.findViewById(R.id.everywhere_filter_view)).setTextColor(getResources()
                        .getColor(R.color.white));
                everywhereFilterLayout.findViewById(R.id.everywhere_filter_view_footer).setBackgroundColor(0xFFFFFFFF);
                ((TextView) folderFilterLayout.findViewById(R.id.folder_filter_view)).setTextColor(colorId);
                folderFilterLayout.findViewById(R.id.folder_filter_view_footer).setBackgroundColor(footerColorId);

                if (!getListModel().isFiltered()) {
                    getListModel().setFiltered(true);
                    reloadRequired = true;
                }

                break;
        }

        if (reloadRequired) {
            // restartLoading shows the spinner, the selection is cleared because the row set is
            // about to change, and a remote search runs unless the search is local only.
            restartLoading();
            clearSelectionAndHide(true, false);
            notifySelectionChanged();

            if (!localSearchOnly) {
                AppGlobals.getSession().requestSearch(getListModel(), false);
            }
            scheduleLoad();
        }

        updateSearchFooter();
    }

    private void updateSearchFooter() {
        if (isDetached() || !isAdded())
            return;

        if (searchMode == 0) {
            boolean isEverywhereFilter = false;
            // Under the folder filter, an empty-flagged model is treated like the everywhere
            // filter, so no 'looking for more' footer is shown.
            if (currentFilter == R.id.everywhere_filter_layout)
                isEverywhereFilter = true;
            if (currentFilter == R.id.folder_filter_layout)
                isEverywhereFilter = getListModel().isEmpty();
            // The footer is inflated and added at most once while the field is non-null, and it is
            // removed and nulled when the everywhere case applies.
            if (!isEverywhereFilter && lookingForMoreFooter == null) {
                // Init footer 'looking for more results?'
                lookingForMoreFooter = getActivity().getLayoutInflater().inflate(R.layout.search_switch_mode_footer, null);
                Button switchModeButton = (Button) lookingForMoreFooter.findViewById(R.id.switch_filter_button);
                switchModeButton.setOnClickListener(this);
                getListView().addFooterView(lookingForMoreFooter);
                lookingForMoreFooter.setVisibility(View.VISIBLE);
                updateLookingForMoreText();
            } else if (isEverywhereFilter && lookingForMoreFooter != null) {
                getListView().removeFooterView(lookingForMoreFooter);
                lookingForMoreFooter = null;
            }
        } else {
            if (switchModeFooter != null) {
                switchModeFooter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void openMessageAt(final int position, final View view, final MessageRecord record, String type) {
        if (isAdded() && !isDetached()) {
            // Messages opened under the everywhere filter are typed as "Inbox"; under the folder
            // filter they take the folder's name.
            if (currentFilter != R.id.folder_filter_layout)
                type = "Inbox";
            else
                type = folderName;
            getListView().requestFocus();
            hideKeyboard();
            super.openMessageAt(position, view, record, type);
        }
    }

    @Override
    public void onPull(int i) {
        // Only a downward pull (i > 0) in search mode expands the header, and only the first time.
        if (!searchToggleExpanded && searchMode == 0 && i > 0)
            expandSearchToggleHeader();
    }

    public void expandSearchToggleHeader() {
        if (!isAdded() || searchToggleExpanded || searchToggleHeader == null)
            return;

        searchToggleExpanded = true;
        // The header is measured at full size, then collapsed to 0 and animated back up to that
        // height.
        Utils.measureView(searchToggleHeader);
        final int height = searchToggleHeader.getMeasuredHeight();
        searchToggleHeader.getLayoutParams().height = 0;
        searchToggleHeader.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                // Height grows linearly with time over 500 ms; for example a 120 px header is 60
                // px at time 0.5. At the end it switches to WRAP_CONTENT so later content changes
                // resize it.
                searchToggleHeader.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (height
                        * interpolatedTime);
                searchToggleHeader.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(500);
        searchToggleHeader.startAnimation(animation);
    }

    @Override
    public void onPullStarted() {
        // A header already visible when a pull starts, as after restore, is marked expanded so
        // onPull does not animate it again.
        if (!searchToggleExpanded && searchMode == 0 && searchToggleHeader.getVisibility() == View.VISIBLE) {
            searchToggleExpanded = true;
        }
    }

    @Override
    public void onPullEnded() {

    }

    /**
     * Created with the fragment, registered in onCreateView and removed in onDestroyView; each
     * StopEvent schedules a reload of the current model.
     */
    EventListener<StopEvent> syncListener     = new EventListener<StopEvent>(StopEvent.class) {

                                                                @Override
                                                                public boolean onEvent(final StopEvent event) {
                                                                    scheduleLoad();
                                                                    return false;
                                                                }
                                                            };

    @Override
    public void refresh() {
        // Called first so searchParams exists before it is logged and its view type is reset.
        getListModel();
        if (searchParams != null) {
            Logger2.info("AolMail - SearchMessageListFragment",
                    "folder " + searchParams.getFolderName() + " filter " + searchParams.getFilter());
        }

        getListModel().updateViewType(false);

        // The reload is skipped while detached; the view type change above still applies to the
        // cached model.
        if (isAdded() && !isDetached() && getActivity() != null) {
            scheduleLoad();
        }
    }

    @Override
    public void setLoading(final boolean b) {
        // The argument is ignored; every call goes to delayLoading(2000).
        delayLoading(2000);
    }

    @Override
    public void onSourceChanged(StackFilter newSource) {

    }

    public void setStackName(String stackName) {
        // Setting a name also switches to stack mode. It only affects the model if called before
        // getListModel first builds it; later changes need reloadStackModel.
        this.stackName = stackName;
        searchMode = 2;
    }

    // gives each stack listing its own loader id
    private void assignStackLoaderId() {
        // The id is saved in onSaveInstanceState and used by onDetach to destroy this listing's
        // loader.
        loaderId = UUID.randomUUID().hashCode() + 8;
    }

    public void setSearchMode(int mode) {
        this.searchMode = mode;
    }

    @Override
    public DrawerItem getCurrentFolder() {

        return customToolbarData;
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Uses the activity's focused view, and does nothing when the fragment has no activity.
        if (activity != null)
            KeyboardUtils.hideKeyboard(getActivity(), activity.getCurrentFocus());

    }

}
