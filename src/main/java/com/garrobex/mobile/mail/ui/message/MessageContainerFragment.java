/*
 * Shows one message at a time from a message-list cursor in a ViewPager of MessageFragment pages,
 * with a toolbar, slide-in and slide-out animations, paging metrics and near-end page loading. The
 * cursor comes either from the RowItem given to newInstance (passed-cursor mode, later refreshed
 * through onMessageListCursorUpdated) or from loader 2, started by loadMessages and delivered to
 * handleCursorLoaded. The fields position, messageId, accountId, groupId and conversationId track
 * the shown row; onPageSelected, the cursor callbacks and onMessageConfirmed rewrite them. The
 * pending fields let onMessageAdded and onMessageConfirmed pick a neighbouring row to land on when
 * the shown message changes. closeView leads to dispose, which cancels delayed work, releases the
 * adapter and cursor, and unregisters the sync listener.
 */
package com.garrobex.mobile.mail.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.adapters.MessageContainerAdapter;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.CollapseListener;
import com.garrobex.mobile.mail.callbacks.DataProvider;
import com.garrobex.mobile.mail.callbacks.LoadListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.callbacks.VisibilityListener;
import com.garrobex.mobile.mail.cards.CardType;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.MessageListEvent;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.SyncEvent;
import com.garrobex.mobile.mail.models.ContentQuery;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.models.ScheduledTime;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.ZoomOutPageTransformer;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomRelativeLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the loader callbacks for loader 2 and DataProvider; of the DataProvider members,
 * getCurrentFolder returns null, onReload does nothing and getCurrentItem returns the toolbar
 * navigation options.
 */
public class MessageContainerFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, DataProvider {
    private ViewPager viewPager;
    private MessageContainerAdapter pagerAdapter;
    /**
     * Rows are read from this cursor by the column names "lid", "aid", "gid" and "cid". In
     * passed-cursor mode onMessageListCursorUpdated replaces it; handleCursorLoaded hands loader
     * cursors only to the adapter and does not assign this field.
     */
    Cursor messageCursor;
    /**
     * Index of the shown page in the cursor. getCurrentMessage fetches the page fragment at this
     * index, so it must stay in step with the pager; onPageSelected, initFromCursor and setupPager
     * rewrite it.
     */
    private int position;
    private int listType;
    private String folderName;
    private CharSequence title;
    private int listFilter;

    /**
     * Set once by closeView, so a second close request does nothing; isDisposed reports it.
     */
    private boolean disposed = false;
    private boolean stateSaved = false;
    /**
     * Taken from row.isExpanded(). When true the pager reads the passed cursor and loader results
     * are ignored; when false loader 2 supplies the rows.
     */
    boolean canUsePassedCursor;
    /**
     * True after onCreateView restored a saved bundle. The next cursor, in initFromCursor or
     * onMessageListCursorUpdated, keeps the restored page instead of searching for the message,
     * then clears it.
     */
    boolean restoredState = false;

    private int messageId;
    private String conversationId = "";
    private int accountId = -1;
    private int groupId;
    /**
     * Page the reader opened on. prefetchNeighbors refreshes the pages on either side of this
     * index, not of the current page.
     */
    int initialPosition;

    private AolCustomRelativeLayout rootLayout;

    /**
     * Created by createHandler when the slide-in ends; dispose uses it to cancel the delayed
     * prefetch if it has not yet run.
     */
    Handler handler;
    Runnable delayedRunnable;
    /**
     * 0 before any prefetch, 1 once prefetchNeighbors has run, 2 when the fragment was restored;
     * both 1 and 2 make later prefetch requests return at once.
     */
    int refreshState = 0;

    private Toolbar toolbar;
    /**
     * The three lists grow together in addPendingUpdate, so index i of each describes the same
     * update. They are saved and restored with the instance state and replayed by
     * syncPendingUpdates.
     */
    private ArrayList<Integer> accountIds = new ArrayList<>();
    private ArrayList<Integer> messageIds = new ArrayList<>();
    private ArrayList<String> conversationIds = new ArrayList<>();

    /**
     * May be null; setupToolbar then shows the navigation icon. When set, it decides icon
     * visibility per orientation.
     */
    private Flags toolbarNavOptions;
    private boolean showNavigation;
    private CollapseListener navigationListener;

    private boolean fullScreen;
    private String fragmentName;
    private boolean showFabReply;
    /**
     * Taken from row.isSelected(); picks the close icon over the back arrow and makes refresh
     * rebuild the toolbar.
     */
    private boolean stackMode;
    private StackFilter headerInfo = null;
    private int themeIndex;

    protected VisibilityListener containerListener;
    private MailView selectionListener;
    /**
     * Guards against a second near-end page request while one is in flight. A sync event,
     * handleCursorLoaded or onMessageListCursorUpdated clears it.
     */
    private boolean loading = false;

    /**
     * Menu actions go to Utils with the fragment on the current page, which is null once the
     * adapter is gone.
     */
    private Toolbar.OnMenuItemClickListener menuClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return Utils.handleMenuItemClick(item, getCurrentMessage(), selectionListener);
        }
    };

    /**
     * Disposes the fragment once the slide-out animation ends
     */
    private Animation.AnimationListener slideOutListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation anim) {
            // Touch handling on the root layout stays off for the rest of the slide-out, and
            // dispose runs at its end.
            rootLayout.setTouchable(false);
        }

        public void onAnimationEnd(Animation anim) {
            dispose();
        }

        public void onAnimationRepeat(Animation anim) {
        }
    };

    /**
     * Registered on the session event bus in setupPager and removed in dispose. Every sync event
     * clears loading so the next near-end page can ask again; only a successful one reloads loader
     * 2, and only in loader mode.
     */
    EventListener<SyncEvent> eventListener = new EventListener<SyncEvent>(SyncEvent.class) {
        @Override
        public boolean onEvent(SyncEvent e) {
            if (e.isSuccessful()) {
                if (!canUsePassedCursor) {
                    loadMessages();
                }
            }
            loading = false;
            return false;
        }
    };

    /**
     * Ids of the row chosen to land on when the shown message changes. findMessagePosition and
     * onMessageConfirmed set them; onMessageListCursorUpdated looks them up in the new cursor and
     * resets the ids to -1 after landing.
     */
    int pendingMessageId = -1;
    int pendingAccountId = -1;
    int pendingGroupId = -1;
    String pendingConversationId = "";
    /**
     * Per account id, the (unique id, conversation id) pairs recorded by onMessageAdded and not
     * yet confirmed. hasPendingInWindow reads it and removePendingMessage drops one entry per
     * confirmation.
     */
    HashMap<Integer, ArrayList<android.util.Pair<Integer, String>>> pendingMessages = new HashMap<>();

    /**
     * While false, onMessageAdded searches backwards for a landing row and onMessageConfirmed
     * copies the confirmed ids into the tracked ids. It is cleared when an added message sits on
     * the last row and set again once no pending message lies near the shown page.
     */
    private boolean autoSelect = true;
    /**
     * True while this class sets the page itself, in initFromCursor or by calling onPageSelected
     * from onMessageListCursorUpdated. onPageSelected then moves the pager to the page and keeps
     * the current selection instead of clearing it.
     */
    private boolean settingPage = false;
    /**
     * Keeps the tracked ids, toolbar, metrics and near-end loading in step with the pager, and
     * shows each page's compose button only while the pager is moving.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            boolean processPending = false;

            // A landing row is pending: the step goes one row past it in the direction of travel.
            // Example: old position 5, pendingPosition 4, page 4 selected, so pos < position and
            // step is 3; with 10 rows the pager jumps to 3 and this call returns, leaving the next
            // onPageSelected call, now with no pending row, to do the rest.
            if (pendingPosition >= 0) {
                int step;
                if (pos < position) {
                    step = pendingPosition - 1;
                } else {
                    step = pendingPosition + 1;
                }

                processPending = messageCursor != null && position != pendingPosition && step >= 0 && step < messageCursor.getCount();
                resetPendingPosition();

                // The adapter is marked ready and told its data changed before any jump, whether
                // or not a jump follows.
                pagerAdapter.setDataReady(true);
                pagerAdapter.notifyDataSetChanged();
                if (processPending) {
                    viewPager.setCurrentItem(step);
                    return;
                }
            }

            // Copies the ids of the row under the new page into the tracked fields; these drive
            // later saves, metrics and cursor-sync checks.
            position = pos;
            if (messageCursor != null) {
                messageCursor.moveToPosition(position);
                messageId = messageCursor.getInt(messageCursor.getColumnIndex("lid"));
                accountId = messageCursor.getInt(messageCursor.getColumnIndex("aid"));
                groupId = messageCursor.getInt(messageCursor.getColumnIndex("gid"));
                conversationId = messageCursor.getString(messageCursor.getColumnIndex("cid"));
            }

            // Only in passed-cursor mode does the host's showSummary receive the new row's ids and
            // position.
            if (selectionListener != null && messageCursor != null && canUsePassedCursor) {
                MessageListEvent evt = new MessageListEvent(accountId, messageId, groupId, conversationId, position);
                selectionListener.showSummary(evt);
            }

            MessageFragment msgFrag = getCurrentMessage();

            if (msgFrag != null) {
                // The page refresh is told whether the slide-in has finished.
                msgFrag.requestRefresh(transitionDone);
                // settingPage is true while onMessageListCursorUpdated drives this method directly
                // or initFromCursor shows the first page; then the pager itself must still be
                // moved to pos.
                if (settingPage) {
                    viewPager.setCurrentItem(pos);
                } else {
                    // A page reached by the user drops any selection left on it; pages set by this
                    // class keep theirs.
                    msgFrag.clearSelection();
                }
                msgFrag.showSelectionBar();

                msgFrag.applyBulkRead();

                MenuLabelCache actionMenu = msgFrag.getActionMenu();
                if (actionMenu != null && selectionListener != null)
                    selectionListener.showBinding(actionMenu, fragmentName);

                // The starred state is set only when the page is not in TYPE_TERTIARY view mode.
                boolean isMultiSelected = msgFrag.getViewMode() == RowItem.TYPE_TERTIARY;
                if (!isMultiSelected) {
                    msgFrag.setStarred(msgFrag.hasFlaggedMessages());
                }

                // The account may be null; trackPage and showMessageOrError both receive it as
                // found.
                Account account = AppGlobals.getSession().getAccountManager().findAccountById(msgFrag.getAccountId());

                // Page view metric as the user pages
                Metrics.trackPage("Read Message (PV)", account);

                // Errors are shown only for pages with stored bodies; showMessageOrError picks
                // between an account status report and a host or offline message.
                if(msgFrag.hasStoredBodies()) {
                    showMessageOrError(account, msgFrag);
                }
            }

            // Load more messages when close to the last page
            if (pagerAdapter != null) {
                // Near the end of the pager: with 20 pages, any position of 17 or more asks the
                // session to load a page keyed by the last row's date, once, guarded by loading. A
                // date of 0 or less makes no request and clears the flag again.
                int pageCount = pagerAdapter.getCount();
                if (!loading && position >= pageCount - 3 && pageCount > 0) {
                    loading = true;
                    long date = pagerAdapter.getDate(pageCount - 1);
                    if (date > 0) {
                        AppGlobals.getSession().loadPage(date);
                    } else {
                        loading = false;
                    }
                }
            }

            // Counts the view only when the tracked message id differs from the last one counted.
            trackMessageView();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Every cached page fragment shows its compose button while the pager is dragging or
            // settling and hides it when the pager is idle; with no adapter or no cached fragments
            // nothing happens.
            if (pagerAdapter == null) {
                return;
            }
            HashMap<String, MessageFragment> messageFragMap = pagerAdapter.getFragments();
            if (messageFragMap == null) {
                return;
            }
            Collection<MessageFragment> values = messageFragMap.values();
            if (values == null || values.size() <= 0) {
                return;
            }
            Iterator<MessageFragment> it = values.iterator();
            MessageFragment fragment;
            while (it.hasNext()) {
                fragment = it.next();
                if (fragment != null) {
                    fragment.setComposeButtonVisible(state != ViewPager.SCROLL_STATE_IDLE);
                }
            }
        }
    };

    /**
     * Row the pager should land on after a cursor update, or -1. onSaveInstanceState stores it in
     * place of position when it is set.
     */
    int pendingPosition = -1;
    /**
     * True once the slide-in ended, or from the start for a restored fragment; passed to every
     * page refresh.
     */
    boolean transitionDone = false;
    /**
     * Set by the first loader cursor, so later cursors take the update path in handleCursorLoaded
     * and leave the page choice to it.
     */
    private boolean cursorLoaded;

    /**
     * Builds a reader from a list row; applyArguments copies the row's values into the fields
     * before the fragment is attached.
     */
    public static MessageContainerFragment newInstance(RowItem row, StackFilter headerInfo, CharSequence title, Flags toolbarNavOptions, boolean fullScreen, String fragmentName, boolean showFABReply, int themeIndex) {
        MessageContainerFragment fragment = new MessageContainerFragment();
        fragment.applyArguments(row, headerInfo, title, toolbarNavOptions, fullScreen, fragmentName, showFABReply, themeIndex);
        return fragment;
    }

    private void setHeaderInfo(StackFilter headerInfo) {
        this.headerInfo = headerInfo;
    }

    /**
     * Also used by refresh. The card's priority becomes the account id, its code the message id,
     * its key the conversation id and its group the group id. row.getCount() is the starting page,
     * isExpanded selects passed-cursor mode and isSelected selects stack mode. initialPosition
     * follows position, so prefetch centres on the new start.
     */
    private void applyArguments(RowItem row, StackFilter headerInfo, CharSequence title, Flags toolbarNavOptions, boolean fullScreen, String fragmentName, boolean showFABReply, int themeIndex) {
        this.listType = row.getType();
        this.folderName = row.getTitle();
        this.title = title;
        this.listFilter = row.getState();

        CardType card = row.getCard();
        this.accountId = card.getPriority();
        this.messageId = card.getCode();
        this.conversationId = card.getKey();
        this.groupId = card.getGroup();
        this.messageCursor = row.getCursor();
        this.canUsePassedCursor = row.isExpanded();
        this.position = row.getCount();
        this.initialPosition=this.position;
        setHeaderInfo(headerInfo);
        this.toolbarNavOptions = toolbarNavOptions;
        this.fullScreen=fullScreen;
        this.fragmentName = fragmentName;
        this.showFabReply = showFABReply;
        this.themeIndex = themeIndex;
        this.stackMode = row.isSelected();
    }

    /**
     * Reapplies a new row while keeping the toolbar options, full-screen and reply-button
     * settings. The toolbar is rebuilt only in stack mode, and the pager only while the fragment
     * is added and not detached.
     */
    public void refresh(RowItem row, StackFilter headerInfo, CharSequence title, int themeIndex) {
        applyArguments(row, headerInfo, title, toolbarNavOptions, fullScreen, fragmentName, showFabReply, themeIndex);
        if (stackMode) {
            setupToolbar();
        }
        if (isAdded() && !isDetached()) {
            setupPager();
        }
    }

    /**
     * The casts run in order, so if the host is not a VisibilityListener the other two listeners
     * are not assigned either. The ClassCastException is only logged.
     */
    void bindHostActivity(Context context) {
        try {
            containerListener = (VisibilityListener) context;
            selectionListener = (MailView) context;
            navigationListener = (CollapseListener) context;
        } catch (ClassCastException e) {
            Utils.logException(e);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both attach overloads bind, so the listeners are set whichever one the platform calls;
        // binding twice only reassigns the same references.
        bindHostActivity(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        bindHostActivity(context);
    }

    @Override
    public void onDetach() {
        // Only selectionListener is cleared here; containerListener and navigationListener keep
        // their references.
        selectionListener = null;
        super.onDetach();
    }

    /**
     * Clears the saved flag and shows the toolbar again; setToolbarVisible acts only on tablet
     * layouts.
     */
    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        setToolbarVisible(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The toolbar is hidden while paused, on tablet layouts only.
        setToolbarVisible(View.INVISIBLE);
    }

    /**
     * All state goes into one nested bundle under a single key, which onCreateView reads back key
     * by key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("MessageContainerFragment:onSaveInstanceState()", Log.VERBOSE);
        stateSaved = true;

        Bundle saveState = new Bundle();

        // A pending landing row wins over the current page, so a restore reopens at the row a
        // cursor update was heading to.
        saveState.putInt("MessageContainerSavedInstanceState_position",
                pendingPosition >= 0 ? pendingPosition : position);
        saveState.putInt("MessageContainerSavedInstanceState_list_type",
                listType);
        saveState.putString("MessageContainerSavedInstanceState_folder_name",
                folderName);
        saveState.putInt("MessageContainerSavedInstanceState_currentMLFilter",
                listFilter);
        saveState.putBoolean(
                "MessageContainerSavedInstanceState_canUsePassedInCursor",
                canUsePassedCursor);
        saveState.putInt("MessageContainerSavedInstanceState_currentMessageId",
                messageId);
        saveState.putInt(
                "MessageContainerSavedInstanceState_currentMessageGId",
                groupId);
        saveState.putString(
                "MessageContainerSavedInstanceState_currentMessageCid",
                conversationId);
        saveState.putInt("MessageContainerSavedInstanceState_currentAccountId",
                accountId);

        saveState.putIntegerArrayList(
                "MessageContainerSavedInstanceState_aidList", accountIds);
        saveState.putIntegerArrayList(
                "MessageContainerSavedInstanceState_lidList", messageIds);
        saveState.putStringArrayList(
                "MessageContainerSavedInstanceState_cidList",
                conversationIds);

        // The options are stored only when present; on restore getParcelable then yields null,
        // which setupToolbar treats as showing navigation.
        if(toolbarNavOptions != null)
            saveState.putParcelable("MessageContainerSavedInstanceState_toolbarNavOptions",toolbarNavOptions);
        saveState.putBoolean("MessageContainerSavedInstanceState_displayFullScreen",fullScreen);
        saveState.putString("MessageContainerSavedInstanceState_fragmentName", fragmentName);
        saveState.putBoolean("MessageContainerSavedInstanceState_displayFABReply",showFabReply);

        outState.putBundle("MessageContainerSavedInstanceState", saveState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Restores the tracked row, list settings and pending-update lists. headerInfo, title,
        // stackMode and themeIndex are not in the bundle and keep their field values.
        if (savedInstanceState != null) {
            Bundle restoreState = savedInstanceState
                    .getBundle("MessageContainerSavedInstanceState");

            position = restoreState
                    .getInt("MessageContainerSavedInstanceState_position");
            listType = restoreState
                    .getInt("MessageContainerSavedInstanceState_list_type");
            folderName = restoreState
                    .getString("MessageContainerSavedInstanceState_folder_name");
            listFilter = restoreState
                    .getInt("MessageContainerSavedInstanceState_currentMLFilter");
            canUsePassedCursor = restoreState
                    .getBoolean("MessageContainerSavedInstanceState_canUsePassedInCursor");
            messageId = restoreState
                    .getInt("MessageContainerSavedInstanceState_currentMessageId");
            groupId = restoreState
                    .getInt("MessageContainerSavedInstanceState_currentMessageGId");
            accountId = restoreState
                    .getInt("MessageContainerSavedInstanceState_currentAccountId");
            conversationId = restoreState
                    .getString("MessageContainerSavedInstanceState_currentMessageCid");
            // A restored reader prefetches around the restored page; onActivityCreated then moves
            // refreshState to 2, which blocks the prefetch.
            initialPosition=position;
            refreshState = 0;

            // The saved lists are appended to the field lists, which are empty in a new instance.
            accountIds.addAll(restoreState
                    .getIntegerArrayList("MessageContainerSavedInstanceState_aidList"));
            messageIds.addAll(restoreState
                    .getIntegerArrayList("MessageContainerSavedInstanceState_lidList"));
            conversationIds.addAll(restoreState
                    .getStringArrayList("MessageContainerSavedInstanceState_cidList"));

            toolbarNavOptions = restoreState.getParcelable("MessageContainerSavedInstanceState_toolbarNavOptions");
            fullScreen = restoreState.getBoolean("MessageContainerSavedInstanceState_displayFullScreen");
            fragmentName = restoreState.getString("MessageContainerSavedInstanceState_fragmentName");
            showFabReply = restoreState.getBoolean("MessageContainerSavedInstanceState_displayFABReply");

            restoredState = true;
        }
        // Any landing row from before the view was built is dropped.
        resetPendingPosition();
        rootLayout = (AolCustomRelativeLayout) inflater.inflate(
                R.layout.message_container_layout, container, false);
        viewPager = (ViewPager) rootLayout
                .findViewById(R.id.messages_viewpager);


        viewPager.setVisibility(View.VISIBLE);
        // The listener must be attached before setupPager sets the current item, or the first
        // selection would not update the tracked ids.
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setPageTransformer(true,new ZoomOutPageTransformer());

        toolbar = (Toolbar) rootLayout.findViewById(R.id.message_toolbar);

        setupToolbar();

        toolbar.setOnMenuItemClickListener(menuClickListener);
        toolbar.inflateMenu(R.menu.read_view_menu);

        Menu menu = toolbar.getMenu();
        if (menu != null) {

            // The snooze action is hidden for the folders canSnooze rejects; the stack action is
            // always shown and the calendar action follows the session setting.
            if (!canSnooze()) {
                MenuItem item = menu.findItem(R.id.action_snooze);
                if (item != null) {
                    item.setVisible(false);
                }
            }

            MenuItem stackItem =  menu.findItem(R.id.action_stack);
            if (stackItem != null) {
                stackItem.setVisible(true);
            }

            MenuItem calendarMenuItem = menu.findItem(R.id.action_create_event);
            if (calendarMenuItem != null){
                calendarMenuItem.setVisible(AppGlobals.getSession().isCalendarEnabled());
            }

        }

        //Setting up archive delete icons based on user setting
        MenuItem archive = toolbar.getMenu().findItem(R.id.action_archive);
        // Both items are used without null checks below, so read_view_menu must contain the
        // archive and delete actions. The swipe preference decides which one is always shown and
        // which shows only if there is room.
        MenuItem delete = toolbar.getMenu().findItem(R.id.action_delete);

        boolean archiveFirst = AppGlobals.getSession().getPreferences(getActivity()).isUseArchiveOnSwipe(false);
        if(archiveFirst) {
            // Archive as primary action
            archive.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            // Delete as primary action
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            archive.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Filter 7 takes the colors of filter 0. On a tablet layout not in full screen, only the
        // toolbar is colored: from headerInfo for filter 6, transparent otherwise. In every other
        // case the toolbar and status bar both follow headerInfo for filter 6, or the theme colors
        // for the filter value and themeIndex.
        int cachedType = listFilter;
        if (listFilter == 7) {
            cachedType = 0;
        }

        // Toolbar and status bar colors depend on the layout and the list filter
        if (AppGlobals.isTabletLayout() && !fullScreen) {
            if(cachedType == 6) {
                ToolbarColors.setToolbarColorForCard(toolbar, headerInfo);
            }else{
                int trans = getResources().getColor(android.R.color.transparent);
                ToolbarColors.setToolbarColorById(toolbar, trans);
            }
        } else {
            if (cachedType == 6) {
                ToolbarColors.setToolbarColorForCard(toolbar, headerInfo);
                ToolbarColors.setStatusBarColorForCard(getActivity(), headerInfo);
            } else {
                ToolbarColors.setToolbarColorById(toolbar, StackColors.getToolbarColorForAccount(cachedType, themeIndex));
                ToolbarColors.setStatusBarColorRes(getActivity(), StackColors.getStatusBarColorForAccount(cachedType, themeIndex));
            }
        }
        Logger2.info("End MessageContainerFragment:onCreateView");
        return rootLayout;
    }

    /**
     * Snooze is offered when folderName is null or matches none of "Deleted", "Spam", "Sent" and
     * "Drafts" exactly, case included.
     */
    private boolean canSnooze() {
        if ((folderName == null)
                || (!folderName.equals("Deleted")
                && !folderName.equals("Spam")
                && !folderName.equals("Sent") && !folderName
                .equals("Drafts"))) {
            return true;
        }
        return false;
    }

    /**
     * A cached action menu is applied only when it belongs to the message on the current page, so
     * a result for a page the user has already left is ignored.
     */
    public void updateToolbar(MenuLabelCache actionMenuCache) {
        MessageFragment currFragment = getCurrentMessage();
        if (currFragment != null && selectionListener != null
                && currFragment.getMessageId() == actionMenuCache.getOwnerId()) {
            Utils.updateToolbarMenu(toolbar, actionMenuCache, currFragment, selectionListener);
        }
    }



    /**
     * An account whose status is not OK is passed to the host's onLoadCompleted, and only when the
     * host is a LoadListener and the fragment is added. A null or healthy account instead leads to
     * showHostError.
     */
    void showMessageOrError(Account account,MessageFragment fragment){

            if (account != null && !account.isStatusOk()) {
                // Report error
                if (getActivity() instanceof LoadListener) {
                    if(isAdded()) {
                        ((LoadListener) getActivity()).onLoadCompleted(account);
                    }
                }
            } else {
                showHostError(fragment);
            }
    }

    /**
     * Casts the host to MainActivity, so this requires that host. Offline sessions get the offline
     * message; online ones get the general host error, followed by the page's stored body when the
     * detailed-error preference is on.
     */
    void showHostError(MessageFragment fragment) {

        if (fragment.hasStoredBodies()) {
            MainActivity ma = ((MainActivity) getActivity());
            if (!AppGlobals.getSession().isOnline()) {
                ma.showStatusMessage(getResources().getString(R.string.offline_error), false, false);
            } else {
                String hostError =  getResources().getString(R.string.host_error_general);
                boolean showError = AppGlobals.getSession().getPreferences(ma).isDetailedErrorEnabled(false);
                ma.showStatusMessage(showError ? hostError + fragment.getStoredBody(fragment.getMessageId()) : hostError, false, true);
            }
        }
    }

    /**
     * A fresh reader slides in; when the animation ends the current page reloads and, 600 ms
     * later, the neighbours of the initial page are prefetched. A restored reader skips the
     * animation and sets refreshState to 2 so no prefetch runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_left_in);

            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation anim) {
                }

                public void onAnimationEnd(Animation anim) {
                    transitionDone = true;
                    MessageFragment msgFrag = getCurrentMessage();
                    if (msgFrag != null) {
                        msgFrag.reload();
                    }
                    // The handler must exist before the post, since dispose cancels through the
                    // same handler and runnable.
                    createHandler();
                    handler.postDelayed(delayedRunnable, 600);
                }

                public void onAnimationRepeat(Animation anim) {
                }
            });
            rootLayout.startAnimation(anim);
        } else {
            transitionDone = true;
            refreshState = 2;
        }

        if (getActivity()!=null) {
            // Without an activity the pager is never built and only an exception is logged.
            setupPager();
        } else {
            Utils.logException(new Exception("AolMail - MessageContainerFragment ::onActivityCreated(), getActivity() return null !!!"));
        }
        Logger2.info("End MessageContainerFragment:onActivityCreated");
    }

    /**
     * Init the ViewPager based on the current state
     */
    private void setupPager() {

        // Before the session is ready, a fresh passed-cursor reader takes its cursor from the host
        // instead of the one in the row.
        if (!restoredState && canUsePassedCursor && !AppGlobals.getSession().isSessionReady()) {
            messageCursor = selectionListener != null ? selectionListener.getCursor() : null;
        }

        // The adapter receives the cursor only in passed-cursor mode; in loader mode it starts
        // without data and waits for loader 2.
        pagerAdapter = new MessageContainerAdapter(getChildFragmentManager(), getActivity(),
                listType, folderName, listFilter, canUsePassedCursor ? messageCursor : null,
                canUsePassedCursor, position, selectionListener, headerInfo, fragmentName, showFabReply);

        viewPager.setAdapter(pagerAdapter);

        // Checks that the passed cursor still holds the tracked message; abort stays true unless a
        // matching row is found and selected.
        if (canUsePassedCursor && messageCursor != null) {
            boolean abort = true;

            if (messageCursor != null && messageCursor.getCount() > 0 && !messageCursor.isClosed()) {

                // Check if passed position is sufficient to identify the row
                int lid = -1;
                int aid = -1;
                int gid = -1;

                // The passed page is trusted only if its row carries the tracked ids. Because &&
                // binds tighter than ||, a lookup runs when the account differs, or when both the
                // message id and the group id differ. Example: page 3 holds lid 41, aid 1, gid 9
                // and the tracked ids are 41, 1, 9, so no lookup; with tracked account 2 the
                // message is searched for by its ids.
                if (position >= 0 && position < messageCursor.getCount()) {
                    messageCursor.moveToPosition(position);
                    lid = messageCursor.getInt(messageCursor.getColumnIndex("lid"));
                    aid = messageCursor.getInt(messageCursor.getColumnIndex("aid"));
                    gid = messageCursor.getInt(messageCursor.getColumnIndex("gid"));
                }

                if (lid != messageId && groupId != gid || aid != accountId) {
                    position = Utils.findMessagePosition(messageCursor, messageId, groupId, accountId);
                }

                // Double check the row fits the data
                if (position >= 0 && position < messageCursor.getCount()) {
                    initialPosition = position;
                    pagerAdapter.setPrimaryPosition(position);
                    viewPager.setCurrentItem(position);
                    if (selectionListener != null)
                        selectionListener.showSummary(new MessageListEvent(accountId, messageId, groupId, conversationId, position));
                    abort = false;
                }
            } else {
                if (messageCursor.isClosed()) {
                    Utils.logException(new Exception("Attempting to access a close cursor in Message Read."));
                }
            }

            // The message could not be found in the passed cursor
            if (!restoredState && abort) {
                // A fresh reader whose message is gone empties the pager, hides the tablet pane,
                // reports to the host and shows a toast. A restored reader keeps its adapter and
                // waits for onMessageListCursorUpdated.
                viewPager.setAdapter(null);
                if (AppGlobals.isTabletLayout() && containerListener != null) {
                    containerListener.onVisibilityChanged(false);
                }

                if (selectionListener != null) {
                    selectionListener.showError(fragmentName);
                }
                Utils.showToast(getActivity(), getActivity().getString(
                        R.string.message_gone));
            }
        } else {
            // Loader mode: loadMessages is posted with a 1 ms delay on the calling thread's looper
            // and skipped if the fragment has lost its activity by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        loadMessages();
                    }
                }
            }, 1);
        }
        // The sync listener is added on each setupPager call, including each refresh made while
        // attached; dispose removes it.
        AppGlobals.getSession().getEventBus().addListener(eventListener);
    }

    /**
     * Loader results all go through handleCursorLoaded, which also serves callers holding a cursor
     * of their own.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Only the first cursor from the loader positions the pager here. Later ones return false;
     * handleCursorLoaded swaps them into the adapter and keeps the pager on the shown message.
     */
    private boolean initFromCursor(Cursor data) {
        // Only the first loaded cursor positions the pager
        if (!cursorLoaded) {
            // Only the first cursor gets here with cursorLoaded false; every later call returns
            // false at once.
            cursorLoaded = true;
        } else {
            return false;
        }

        // A fresh reader looks up the tracked message and falls back to row 0 when it is missing.
        // A restored reader keeps its page if it lies inside the cursor, or falls back to row 0.
        if (!restoredState) {
            int mid = Utils.findMessagePosition(data, messageId, groupId, accountId);

            if (mid < 0) {
                mid = 0;
            }

            Logger2.error( "AolMail - MessageContainerFragment ", "mid=" + mid);

            position = mid;
        } else {
            if (position < 0 || position >= data.getCount()) {
                position = 0;
            }
        }

        restoredState = false; // Accept future cursors

        // An empty cursor still reaches the adapter, but no page is selected and no error check is
        // scheduled.
        if (data.getCount() == 0) {
            pagerAdapter.updateCursor(data, true);
            return true;
        }

        pagerAdapter.setCurrentPosition(position);

        // The account id is read now, so the delayed check does not depend on where the cursor
        // points later.
        data.moveToPosition(position);
        final int accountIdAtPos = data.getInt(data.getColumnIndex("aid"));

        pagerAdapter.updateCursor(data, true);
        // The first page is shown, not paged to: an action held from before stays held.
        settingPage = true;
        // The pager moves to the found row with smooth scrolling.
        viewPager.setCurrentItem(position, true);
        settingPage = false;

        // After 1000 ms, a current page with stored bodies gets the account or host error shown.
        // Any exception, such as from a closed cursor, is caught and logged so the delayed check
        // cannot end the process.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Account account = AppGlobals.getSession().getAccountManager().getAccountById(accountIdAtPos);
                    MessageFragment msgFrag = getCurrentMessage();
                    if (msgFrag != null) {
                        if(msgFrag.hasStoredBodies()) {
                            showMessageOrError(account, msgFrag);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.error("AolMail - MessageContainerFragment ",
                            "Unable to read from cursor");
                    Utils.logException(e);
                }
            }
        }, 1000);

        return true;
    }

    @Override
    public void onDestroyView() {
        Logger2.debug("AolMail - MessageContainerFragment ", "calling MessageContainerFragment.onDestroyView()");
        super.onDestroyView();
        // In dual-pane mode the list pane is made visible again when this view goes away; this
        // needs the activity and its listfrag_layout view.
        if (AppGlobals.getSession().dualPane) {
            View originalView = getActivity().findViewById(R.id.listfrag_layout);
            originalView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the fragment disposed before anything else, so repeated calls do nothing. With animate
     * and a built pager, slideOutListener runs dispose when the slide-out ends; otherwise dispose
     * runs at once. Tablet hosts are told the pane is hidden either way.
     */
    public void closeView(boolean animate) {
        if (!disposed) {
            if (AppGlobals.isTabletLayout() && containerListener != null) {
                containerListener.onVisibilityChanged(false);
            }
            disposed = true;
            boolean wait = false;
            if (animate && viewPager != null) {
                wait = true;

                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.slide_right_out);

                anim.setAnimationListener(slideOutListener);

                rootLayout.startAnimation(anim);
            }

            if (wait == false) {
                dispose();
            }
        }
    }

    /**
     * Order of teardown: cancel the delayed prefetch, close the adapter's cursor, detach the
     * adapter, destroy loader 2 in loader mode, drop the adapter so getCurrentMessage returns
     * null, unregister the sync listener, then tell the host through showError.
     */
    private void dispose() {
        Logger2.debug("AolMail - MessageContainerFragment ", "calling MessageContainerFragment.dispose()");
        if (handler != null) {
            handler.removeCallbacks(delayedRunnable);
        }

        if (pagerAdapter != null) {
            pagerAdapter.closeCursor();
        }

        if (viewPager != null) {
            viewPager.setAdapter(null);
        }

        if (!canUsePassedCursor && getActivity() != null) {
            getActivity().getSupportLoaderManager().destroyLoader(2);
        }

        pagerAdapter = null;
        AppGlobals.getSession().getEventBus().removeListener(eventListener);

        if (selectionListener != null) {
            selectionListener.showError(fragmentName);
        }
    }

    /**
     * Returns null before setupPager and after dispose; otherwise the adapter's fragment at
     * position, which callers still check for null.
     */
    public MessageFragment getCurrentMessage() {
        return pagerAdapter != null ? pagerAdapter.getFragment(position) : null;
    }

    /**
     * Reapplies bulk read state when the changed message is the one on screen. Outside
     * TYPE_SECONDARY lists, two messages whose conversation ids pass Utils.isSendAllowed match by
     * equal, non-empty conversation ids, ignoring case; if only one passes they never match.
     * TYPE_SECONDARY lists, and pairs where neither passes, match by local message id.
     */
    public void onMessageChanged(FullMailMessage message) {
        MessageFragment msgFrag = getCurrentMessage();
        if (msgFrag == null || message == null
                || msgFrag.getAccountId() != message.getAccountIndex()) {
            return;
        }
        boolean refresh = false;

        boolean onThisMessageThreaded = Utils.isSendAllowed(msgFrag
                .getConversationId());
        boolean newMessageThreaded = Utils.isSendAllowed(message
                .getConversationId());
        // A null message or one from another account returns earlier, so every branch here
        // compares messages within one account.
        if (listType != RowItem.TYPE_SECONDARY
                && onThisMessageThreaded && newMessageThreaded) {
            String conversationId1 = msgFrag.getConversationId();
            String conversationId2 = message.getConversationId();
            refresh = !TextUtils.isEmpty(conversationId1)
                    && !TextUtils.isEmpty(conversationId2)
                    && conversationId1.equalsIgnoreCase(conversationId2);
        } else if (listType != RowItem.TYPE_SECONDARY
                && (onThisMessageThreaded || newMessageThreaded)) {
            // Only one of them is threaded: not the same message
        } else {
            refresh = msgFrag.getMessageId() == message.getLocalId();
        }
        if (refresh) {
            msgFrag.applyBulkRead();
        }
    }

    /**
     * Prefetches the initial page's neighbours only when the removed message is the one shown and
     * mid also equals initialPosition. The read-view benchmark session ends in every case.
     */
    public void onMessageRemoved(int mid, int aid) {
        MessageFragment msgFrag = getCurrentMessage();
        if (msgFrag != null && msgFrag.getAccountId() == aid
                && msgFrag.getMessageId() == mid && mid == initialPosition) {
            prefetchNeighbors();
        }
        AppBenchmarker.getInstance().endSession("readview");
    }

    /**
     * Whether the given message is the one currently shown
     */
    public boolean isCurrentMessage(FullMailMessage message) {
        // Uses the same matching as onMessageChanged, but for every list type: both ids passing
        // Utils.isSendAllowed compares conversation ids ignoring case, neither passing compares
        // local ids, a mix never matches.
        MessageFragment msgFrag = getCurrentMessage();
        if (msgFrag == null || message == null
                || msgFrag.getAccountId() != message.getAccountIndex()) {
            return false;
        }
        boolean onThisMessageThreaded = Utils.isSendAllowed(msgFrag.getConversationId());
        boolean newMessageThreaded = Utils.isSendAllowed(message.getConversationId());
        if (onThisMessageThreaded && newMessageThreaded) {
            String conversationId1 = msgFrag.getConversationId();
            String conversationId2 = message.getConversationId();
            return !TextUtils.isEmpty(conversationId1)
                    && !TextUtils.isEmpty(conversationId2)
                    && conversationId1.equalsIgnoreCase(conversationId2);
        } else if (!onThisMessageThreaded && !newMessageThreaded) {
            return msgFrag.getMessageId() == message.getLocalId();
        }
        return false;
    }

    /**
     * Looks through the map's values for the message on the current page. When it is found, the
     * host refreshes its status view if updateMessageList is true, otherwise the session message
     * cache is cleared. A null or empty map, or no current page, does nothing.
     */
    public void handleMessageUpdates(
            HashMap<android.util.Pair<Integer, Integer>, SelectedMessage> keyMap,
            boolean updateMessageList) {
        MessageFragment msgFrag = getCurrentMessage();
        if (msgFrag != null) {
            boolean containedIn = false;
            int accountId = msgFrag.getAccountId();
            String conversationId = msgFrag.getConversationId();
            int msgId = msgFrag.getMessageId();
            boolean onThisMessageThreaded = Utils
                    .isSendAllowed(conversationId);

            if (keyMap != null && !keyMap.isEmpty()) {
                for (Map.Entry<android.util.Pair<Integer, Integer>, SelectedMessage> entry : keyMap.entrySet()) {
                    SelectedMessage pmsg = entry.getValue();
                    // Each value's getGroupId is compared with the page's account id; other values
                    // and null ones are skipped before any id comparison.
                    if (pmsg == null || pmsg.getGroupId() != accountId) {
                        continue;
                    }
                    boolean newMessageThreaded = Utils.isSendAllowed(pmsg
                            .getCid());
                    if (onThisMessageThreaded && newMessageThreaded) {
                        if (conversationId.equalsIgnoreCase(pmsg
                                .getCid())) {
                            containedIn = true;
                            break;
                        }
                    } else if (!onThisMessageThreaded && !newMessageThreaded) {
                        if (msgId == pmsg.getLocalId()) {
                            containedIn = true;
                            break;
                        }
                    }
                }
            }
            // The matching rule mirrors isCurrentMessage: conversation ids when both pass
            // Utils.isSendAllowed, local ids when neither does, no match for a mix.
            if (containedIn) {
                if (updateMessageList) {
                    if (selectionListener != null){
                        selectionListener.showStatus(
                                listType == RowItem.TYPE_TERTIARY, fragmentName);
                    }
                } else {
                    AppGlobals.getSession().getMessageCache().clearCache();
                }
            }
        }
    }

    /**
     * Flag changes reach only the page currently shown; other cached pages are not updated here.
     */
    public void onFlagsChanged(ScheduledTime scheduledTime) {
        MessageFragment msgFrag = getCurrentMessage();
        if (msgFrag == null) {
            return;
        }
        msgFrag.onMessageUpdated(scheduledTime);
    }

    /**
     * restartLoader discards any running load of loader 2 and starts a new one through
     * onCreateLoader, so each call leads to a fresh cursor in handleCursorLoaded. Nothing happens
     * in passed-cursor mode or without an activity.
     */
    public void loadMessages() {
        if (getActivity() != null && !canUsePassedCursor) {
            getActivity().getSupportLoaderManager().restartLoader(2, null, this);
        }
    }

    /**
     * TYPE_QUATERNARY lists use the query built by MessageListModel.buildNewestQuery from the
     * tracked account and message ids; other lists reuse the query of the session's current view.
     * A null query makes this callback return null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ContentQuery query;
        if (listType == RowItem.TYPE_QUATERNARY) {
            query = MessageListModel.buildNewestQuery(accountId,messageId);
        } else {
            query = AppGlobals.getSession().getCurrentView().getQuery();
        }

        if (query != null) {
            return new CursorLoader(getActivity(), query.uri,
                    query.projection, query.selection, query.selectionArgs,
                    query.sortOrder);
        }
        return null;
    }

    /**
     * Loader results are ignored in passed-cursor mode and once the fragment has left its
     * activity. Each cursor after the first keeps the pager on the shown message at its new row;
     * a cursor without it, like an empty one, closes the reader.
     */
    public void handleCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // In passed-cursor mode, after detach, or without an activity the cursor is ignored and
        // loading stays as it was.
        if (canUsePassedCursor || isDetached() || getActivity() == null) {
            return;
        }
        // Before the first cursor no page is shown, so the start position stands. Afterwards the
        // shown message is looked up in the new cursor by its original id, group and account.
        // Example: the shown message moves from row 4 to row 6 after a new mail arrives; row is 6
        // and the pager jumps there without animation.
        MessageFragment shown = cursorLoaded ? getCurrentMessage() : null;
        int row = shown == null ? position : Utils.findMessagePosition(data, shown.getOriginalMessageId(), shown.getGroupId(), shown.getAccountId());
        // An empty cursor, or one lacking the shown message, makes the host refresh its status
        // view; the cursor is still handed to the adapter below. A null cursor skips this report.
        if (data != null && (data.getCount() == 0 || row < 0)) {
            if (selectionListener != null) {
                selectionListener.showStatus(listType == RowItem.TYPE_TERTIARY, fragmentName);
            }
        }
        // The first cursor is handled by initFromCursor; only later ones reach the swap and jump.
        // When the adapter is gone nothing is swapped and cursorLoaded is left unchanged.
        if (pagerAdapter != null && (!initFromCursor(data))) {
            pagerAdapter.updateCursor(data, true);
            if (row >= 0) {
                viewPager.setCurrentItem(row, false);
            }
        }

        // Cleared after every handled cursor so the next near-end page can request more.
        loading = false;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter closes the cursor it was given; the field messageCursor is left unchanged.
        if (pagerAdapter != null) {
            pagerAdapter.closeCursor();
        }
    }

    /**
     * Appends (unique id, conversation id) under the message's account, creating the list on first
     * use. Repeated calls for the same message add separate entries.
     */
    private void recordPendingMessage(FullMailMessage message) {
        ArrayList<android.util.Pair<Integer, String>> list = pendingMessages.get(message.getAccountIndex());

        if (list == null) {
            list = new ArrayList<>();
        }

        list.add(new android.util.Pair<>(message.getUniqueId(),
                message.getConversationId()));
        pendingMessages.put(message.getAccountIndex(), list);

    }

    /**
     * Checks rows from position - 2 up to but not including position + 2, clipped to the cursor:
     * with position 5 and 20 rows that is rows 3 to 6, with position 0 only rows 0 and 1. A
     * pending pair matches a row in the same account by unique id against "gid", or by
     * conversation id when the session uses conversation ids. Moves messageCursor.
     */
    private boolean hasPendingInWindow() {
        boolean containedIn = false;
        int start = this.position - 2;
        int end = this.position + 2;
        int pos = 0;

        end = end >= messageCursor.getCount() ? messageCursor.getCount() : end;
        pos = start <= 0 ? 0 : start;

        boolean trheadingMode = AppGlobals.getSession().useConversationIds();

        while (pos < end) {
            messageCursor.moveToPosition(pos);
            int aid = messageCursor.getInt(messageCursor
                    .getColumnIndex("aid"));
            int gid = messageCursor.getInt(messageCursor
                    .getColumnIndex("gid"));
            String cid = messageCursor.getString(messageCursor
                    .getColumnIndex("cid"));

            ArrayList<android.util.Pair<Integer, String>> list = pendingMessages.get(aid);
            if (list != null) {
                for (android.util.Pair<Integer, String> pair : list) {
                    if ((!trheadingMode && pair.first == gid)
                            || (trheadingMode && pair.second.equals(cid))) {
                        containedIn = true;
                        return true;
                    }
                }
            }
            pos++;
        }
        return containedIn;
    }

    /**
     * Removes the first pair of the account that matches under the same rule as
     * hasPendingInWindow; other pairs for the message, and other accounts, are left alone.
     */
    private boolean removePendingMessage(int aid, int gid, String cid,
                                         boolean threadingMode) {
        int offset = -1;
        ArrayList<android.util.Pair<Integer, String>> list = pendingMessages
                .get(aid);
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                android.util.Pair<Integer, String> pair = list.get(i);
                if ((!threadingMode && pair.first == gid)
                        || (threadingMode && pair.second.equals(cid))) {
                    offset = i;
                    break;
                }
            }

            if (offset >= 0) {
                list.remove(offset);
                pendingMessages.put(aid, list);
            }
        }
        return false;
    }

    /**
     * Finds msg among rows position - 2 up to position + 1 and takes the row after it, or the row
     * before it when reverse, storing that neighbour's ids in the pending fields. Example:
     * position 5, msg on row 5, reverse false, 10 rows: the neighbour is row 6, whose ids are
     * stored, and 6 is returned. A miss, a neighbour past either end, or no cursor returns -1 with
     * the pending ids reset. Rows match by local id, or conversation id in conversation mode, and
     * account.
     */
    private int findMessagePosition(FullMailMessage msg,
                                    boolean trheadingMode, boolean reverse) {
        // Search only within two positions of the current one
        int start = position - 2;
        int newPos = -1;
        int end = position + 2;
        pendingMessageId = -1;
        pendingAccountId = -1;
        pendingGroupId = -1;
        pendingConversationId = "";
        start = start < 0 ? 0 : start;
        if (messageCursor != null) {
            end = end >= messageCursor.getCount() ? messageCursor.getCount()
                    : end;
            boolean found = false;
            while (start < end) {
                messageCursor.moveToPosition(start);
                int lid = messageCursor.getInt(messageCursor
                        .getColumnIndex("lid"));
                int aid = messageCursor.getInt(messageCursor
                        .getColumnIndex("aid"));
                String cid = messageCursor.getString(messageCursor
                        .getColumnIndex("cid"));
                if (((lid == msg.getLocalId() && !trheadingMode)
                        || (cid.equals(msg.getConversationId()) && trheadingMode))
                        && aid == msg.getAccountIndex()) {
                    if (!reverse) {
                        start++;
                    } else {
                        start--;
                    }
                    found = true;
                    break;
                }
                start++;
            }
            if (!found) {
                start = -1;
            }
            if (start < 0 || start >= messageCursor.getCount()) {
                return newPos;
            }

            messageCursor.moveToPosition(start);
            pendingMessageId = messageCursor.getInt(messageCursor.getColumnIndex("lid"));
            pendingAccountId = messageCursor.getInt(messageCursor.getColumnIndex("aid"));
            pendingGroupId = messageCursor.getInt(messageCursor.getColumnIndex("gid"));
            pendingConversationId = messageCursor.getString(messageCursor.getColumnIndex("cid"));
            newPos = start;
        }
        return newPos;
    }

    /**
     * With no cursor, or a cursor of a single row, the host is told through showError. Otherwise a
     * message found on the last row clears autoSelect so the landing row is searched backwards.
     * Example: 10 rows and the message on row 9 gives row 8. The message is recorded as pending,
     * the adapter gets its local id and account, and a missing neighbour means showError;
     * otherwise the host refreshes.
     */
    public void onMessageAdded(FullMailMessage message) {


        if (messageCursor == null || messageCursor.getCount() == 1) {
            if (selectionListener != null) {
                selectionListener.showError(fragmentName);
            }
        } else {
            boolean trheadingMode = AppGlobals.getSession().useConversationIds();

            int viewIndex = trheadingMode ? Utils
                    .findMessagePositionByCid(messageCursor,
                            message.getConversationId(),
                            message.getAccountIndex()) : Utils
                    .findMessagePosition(messageCursor,
                            message.getLocalId(), message.getUniqueId(),
                            message.getAccountIndex());

            if (viewIndex == messageCursor.getCount() - 1) {
                autoSelect = false;
            }

            recordPendingMessage(message);
            pagerAdapter.pendingPosition = message.getLocalId();
            pagerAdapter.pendingId = message.getAccountIndex();

            viewIndex = findMessagePosition(message, trheadingMode, !autoSelect);

            if (viewIndex < 0) {
                if (selectionListener != null) {
                    selectionListener.showError(fragmentName);
                }
            } else if (selectionListener != null) {
                selectionListener.refresh();
            }
        }
    }

    /**
     * Makes the confirmed message the pending target; with autoSelect off the tracked ids also
     * switch to it, so the next cursor update treats it as the shown message. Its pending entry is
     * removed, autoSelect returns once no pending message lies within the window of
     * hasPendingInWindow, and the host refreshes. Requires a built adapter.
     */
    public void onMessageConfirmed(FullMailMessage message) {
        pendingMessageId = message.getLocalId();
        pendingAccountId = message.getAccountIndex();
        pendingGroupId = message.getUniqueId();
        pendingConversationId = message.getConversationId();

        if (!autoSelect) {

            messageId = pendingMessageId;
            groupId = pendingGroupId;
            accountId = pendingAccountId;
            conversationId = pendingConversationId;

        }

        pagerAdapter.pendingPosition = messageId;
        pagerAdapter.pendingId = accountId;

        boolean trheadingMode = AppGlobals.getSession().useConversationIds();
        removePendingMessage(message.getAccountIndex(), message.getUniqueId(),
                message.getConversationId(), trheadingMode);

        if (!hasPendingInWindow()) // No more pending messages within the current window
            autoSelect = true;

        if (selectionListener != null) {
            selectionListener.refresh();
        }
    }

    /**
     * Handle a new message list cursor when the pager uses the passed-in cursor
     */
    public void onMessageListCursorUpdated(int viewType, Cursor c) {
        // Cursors for other list types, and all cursors in loader mode, are ignored.
        if (canUsePassedCursor && listType == viewType) {
            messageCursor = c;
            if (pagerAdapter != null) {
                pagerAdapter.updateCursor(c, restoredState);

                boolean needsUpdate = true; // Track when state moves out of sync
                if (messageCursor != null) {
                    int cC = messageCursor.getCount();
                    if (cC > 0 && position < cC) {
                        if (messageCursor.moveToPosition(position)) {
                            int lid = messageCursor.getInt(messageCursor.getColumnIndex("lid"));
                            int aid = messageCursor.getInt(messageCursor.getColumnIndex("aid"));
                            int gid = messageCursor.getInt(messageCursor.getColumnIndex("gid"));
                            // Same precedence as in setupPager: out of sync when the account
                            // differs, or when both the message and group ids differ. An empty
                            // cursor or a position past its end leaves needsUpdate true.
                            needsUpdate = lid != messageId && gid != groupId || aid != accountId;
                        } else {
                            Utils.logException(new Exception("onMessageListCursorUpdated >>>" + position + ", viewType" + viewType + ", mCursor.getCount()" + cC));
                        }
                    }

                    if (needsUpdate) {
                        boolean trheadingMode = AppGlobals.getSession().useConversationIds();
                        // A pending target from findMessagePosition or onMessageConfirmed is
                        // looked up first; otherwise the tracked message is followed to its new
                        // row. In conversation mode the lookup uses the conversation id and
                        // account.
                        if (pendingMessageId > -1) {

                            pendingPosition = trheadingMode ? Utils.findMessagePositionByCid(messageCursor, pendingConversationId,
                                    pendingAccountId) : Utils.findMessagePosition(messageCursor, pendingMessageId, pendingGroupId, pendingAccountId);

                        } else {
                            pendingPosition = trheadingMode ? Utils.findMessagePositionByCid(messageCursor, conversationId, accountId)
                                    : Utils.findMessagePosition(messageCursor, messageId, groupId, accountId);
                        }
                    } else {
                        pendingPosition = position;
                    }
                }

                // No cursor, no rows, or a message that cannot be found: the pager is emptied and
                // the host refreshes its status view.
                if (c == null || (c.getCount() == 0 || pendingPosition < 0)) {
                    viewPager.setAdapter(null);
                    if (selectionListener != null) {
                        selectionListener.showStatus(listType == RowItem.TYPE_TERTIARY, fragmentName);
                    }
                }

                // Landing: the pending ids are cleared, then onPageSelected is called directly
                // with settingPage set so it also moves the pager. With autoSelect off,
                // pendingPosition is cleared first and onPageSelected lands on the row as is; with
                // it on, onPageSelected sees pendingPosition and may step one row further in the
                // direction of travel.
                if (needsUpdate && pendingMessageId > -1 && pendingPosition > -1) {
                    pendingMessageId = -1;
                    pendingAccountId = -1;
                    pendingGroupId = -1;
                    if (!autoSelect) {
                        int pos = pendingPosition;
                        pendingPosition = -1;

                        settingPage = true;
                        pageChangeListener.onPageSelected(pos);
                        settingPage = false;
                    } else {
                        settingPage = true;
                        pageChangeListener.onPageSelected(pendingPosition);
                        settingPage = false;
                    }
                }

                // The stored landing row survives only while the pending id equals the tracked
                // message id; after a landing the pending id is -1.
                if (pendingMessageId != messageId) {
                    pendingPosition = -1;
                }
                loading = false;
                // After a restore, the saved page is reapplied once the first cursor arrives, and
                // restoredState is cleared.
                if (restoredState) {
                    pagerAdapter.setCurrentPosition(position);
                    viewPager.setCurrentItem(position);
                    restoredState = false;
                }

                // Page 0 is counted here as well; trackMessageView ignores a repeat of the same
                // message id.
                if (position == 0) {
                    trackMessageView();
                }
            }
        }
    }

    /**
     * Last message id counted. Only a change of id counts again, so returning to a message after
     * viewing another counts it a second time.
     */
    int lastTrackedId = -1;
    void trackMessageView() {
        if (messageId != lastTrackedId) {
            // Reports a fixed event with an amount of 0 in USD for each newly viewed message.
            FiksuTrackingManager.uploadPurchase(getActivity(), FiksuTrackingManager.PurchaseEvent.EVENT1, 0d, "USD");
            lastTrackedId = messageId;
        }
    }

    /**
     * The runnable cancels its own pending posts before prefetching and does nothing once handler
     * is null.
     */
    private void createHandler() {
        handler = new Handler();
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(delayedRunnable);
                    prefetchNeighbors();
                }
            }
        };
    }

    /**
     * Prefetch the pages next to the initial one, once
     */
    private void prefetchNeighbors() {
        // refreshState 2 (restored) and 1 (already run) both return at once. Otherwise the pages
        // before and after initialPosition are refreshed and the adapter is set to force loading.
        // Example: initialPosition 0 refreshes page 1 only, as page -1 is out of range.
        if (refreshState == 2) {
            refreshState = 2;
            return;
        }

        if (refreshState == 1) {
            return;
        }
        refreshState = 1;
        prefetchPage(initialPosition + 1);
        prefetchPage(initialPosition - 1);

        if (pagerAdapter != null) pagerAdapter.setForceLoad(true);
    }

    /**
     * Indexes outside the adapter, a missing view, and pages whose fragment is absent or detached
     * are skipped.
     */
    private void prefetchPage(int i) {
        if (pagerAdapter == null|| pagerAdapter.getCount() <= 0) {
            return;
        }
        if (i < 0 || i >= pagerAdapter.getCount()) {
            return;
        }

        MessageFragment msgFrag = pagerAdapter.getFragment(i);

        if (getView() == null || msgFrag == null
                || msgFrag.isDetached()) {
            return;
        }
        msgFrag.requestRefresh(transitionDone);
    }

    private void resetPendingPosition() {
        pendingPosition = -1;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Appends to the three lists at the same index; syncPendingUpdates reads them by a shared
     * index, so they must stay the same length.
     */
    public void addPendingUpdate(int aid, int lid, String cid) {
        accountIds.add(aid);
        messageIds.add(lid);
        conversationIds.add(cid);
    }

    /**
     * Replays every recorded update: the session marks it pending, and a SelectedMessage built
     * from it, with the message id passed in two places and folder "Inbox", goes to the edit
     * manager. If the manager then holds any messages, it is set to act per thread in conversation
     * mode and unsnooze runs.
     */
    public void syncPendingUpdates() {
        for (int i = 0; i < accountIds.size(); i++) {
            int aid = accountIds.get(i);
            int gid = messageIds.get(i);
            String cid = conversationIds.get(i);
            AppGlobals.getSession().updatePending(aid, gid, cid);
            SelectedMessage msg = new SelectedMessage(gid, aid, gid, "Inbox",
                    true, cid, false, false);
            AppGlobals.getSession().getEditMessagesManager().addMessage(msg, 1);
        }
        if (AppGlobals.getSession().getEditMessagesManager().hasMessages()) {
            boolean trheadingMode = AppGlobals.getSession().useConversationIds();
            AppGlobals.getSession().getEditMessagesManager()
                    .setPerThreadAction(trheadingMode);
            MessageActionManager.getInstance().unsnooze();
        }
    }



    /**
     * Only tablet layouts change the toolbar's visibility; on other layouts it stays as inflated.
     */
    public void setToolbarVisible(int visibility) {
        if(AppGlobals.isTabletLayout()) {
            toolbar.setVisibility(visibility);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Navigation visibility depends on orientation, so it is recomputed after a configuration
        // change.
        setupToolbar();
    }

    /**
     * Navigation shows by default; with options set, portrait uses isEnabled and landscape
     * isVisible. Stack mode shows the close icon, otherwise the back arrow.
     */
    private void setupToolbar(){

        showNavigation = true;

        if(toolbarNavOptions != null) {
            if (Utils.isPortrait(AppGlobals.appContext)) {
                showNavigation = toolbarNavOptions.isEnabled();
            } else {
                showNavigation = toolbarNavOptions.isVisible();
            }
        }

        if (showNavigation) {
            if (stackMode) {
                toolbar.setNavigationIcon(R.drawable.stack_nav_close);
            } else {
                toolbar.setNavigationIcon(R.drawable.arrow_back_white);
            }
        }
        else {
            toolbar.setNavigationIcon(null);
        }

        // The click listener is replaced on each call and checks showNavigation at click time, so
        // a hidden icon never collapses the view.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(showNavigation && navigationListener != null)
                    navigationListener.onCollapse();
            }
        });
    }

    @Override
    public DrawerItem getCurrentFolder() {
        return null;
    }

    @Override
    public void onReload() {
        //no-op
    }

    /**
     * Returns the navigation options passed to newInstance or restored from the bundle, possibly
     * null.
     */
    @Override
    public Flags getCurrentItem() {
        return toolbarNavOptions;
    }

    public String getFragmentName(){
        return fragmentName;
    }

    /**
     * toolbar is assigned only in onCreateView, so this is true once the view has been built and
     * stays true after it is destroyed.
     */
    public boolean hasToolbar() {
        return toolbar != null;
    }


}
