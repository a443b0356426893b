/*
 * Drives the message list's toolbar through three states: the normal toolbar bound to a drawer
 * item, a selection mode whose menu the host fills, and an optional search mode with a debounced
 * query box. Taps on menu items, the navigation icon and the dashboard toggle are routed to the
 * ComposeListener, the DashboardHost and the MessageListCallbacks host. Dashboard show and hide
 * events come back through the DashboardListener methods and repaint the title, colours and icons.
 * The flags selectionMode, searchMode, collapsed and forceDashboard are shared by every handler
 * and decide which branch runs. The menu is cleared and reinflated when the state changes, so
 * search wiring must follow each inflation.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.ComposeListener;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.ui.compose.ComposeMessageActivity;
import com.garrobex.mobile.mail.ui.dashboard.DashboardHost;
import com.garrobex.mobile.mail.ui.dashboard.DashboardListener;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles toolbar logic. Normal + selection mode handling
 */
public class MessageListToolbar implements SearchView.OnCloseListener, SearchView.OnQueryTextListener, DashboardListener, MessageListToolbarView {
    private Toolbar toolbar;
    /**
     * True between enterSelectionMode and showNormalToolbar; while it is set, refreshToolbar and
     * clearMenu leave the menu alone and the dropdown stays hidden.
     */
    private boolean selectionMode = false;
    /**
     * Fixed at construction; picks the search menu and turns on all search-box wiring.
     */
    private boolean searchMode = false;

    /**
     * Drawer item currently shown; null until bindToolbarData or setToolbarData supplies one, and
     * its icon, label, colour and tint are reapplied whenever the normal toolbar returns.
     */
    DrawerItem toolbarData;
    private TextView titleView;
    private TextView countView;
    private View calendarView;
    AolCustomTextView todayIcon;
    private View todayHolder;
    private ImageButton addEventButton;
    private ComposeListener listener;
    private DashboardHost dashboardController;
    private ImageView dropdownView;

    private View fakeToolbar;
    private View fakeTabBar;

    private MessageListCallbacks callbacks;

    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Receives queries, loading state and refresh requests from the search box; search results are
     * only delivered once it is set.
     */
    private MessageListCallbacks2 searchListener;

    /**
     * Collapsed mode inflates no menu and hides the dropdown; the navigation tap leaves it, and
     * forceDashboard then also opens the dashboard if it is closed.
     */
    public boolean collapsed = false;
    public boolean forceDashboard = false;

    /**
     * Filled from the session's stack target just before a non-select-all action is dispatched,
     * and passed to stackMessages.
     */
    private ArrayList<EmailAddress> selectedMessages;



    /**
     * Builds all views at once, so listener and dashboardController must be non-null, and on
     * tablets callbacks must already return the host activity.
     */
    public MessageListToolbar(View view, ComposeListener listener, DashboardHost dashboardController, MessageListCallbacks callbacks, boolean isSearchToolbar) {
        this.listener = listener;
        this.dashboardController = dashboardController;
        this.callbacks = callbacks;
        searchMode = isSearchToolbar;
        initViews(view);
    }

    /**
     * Can be set after construction; the search handlers read it when each event fires.
     */
    public void setSearchListener(MessageListCallbacks2 searchListener) {
        this.searchListener = searchListener;
    }

    @SuppressLint("ResourceAsColor")
    @TargetApi(21)
    private void initViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.message_list_toolbar);
        View container = view.findViewById(R.id.message_list_toolbar_container);
        // setOutlineProvider exists only from API 21, hence the version check alongside the tablet
        // test.
        if (AppGlobals.isTabletLayout() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            container.setOutlineProvider(null); // remove shadow in tablet
        }

        // Clears the framework title; the label is shown in titleView instead.
        toolbar.setTitle("");

        if (AppGlobals.isTabletLayout()) {
            int toolbarColor = callbacks.getHostActivity().getResources().getColor(android.R.color.transparent);
            ToolbarColors.setToolbarColorById(toolbar, toolbarColor);
        }

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        countView = (TextView) toolbar.findViewById(R.id.toolbar_count);
        todayIcon = (AolCustomTextView) toolbar.findViewById(R.id.toolbar_today_icon);

        // The menu is inflated before the click listener is attached and before setupSearch, which
        // looks up the search item in it.
        inflateMenu();

        toolbar.setOnMenuItemClickListener(this.menuItemListener);

        // A navigation tap is resolved in priority order: leave selection mode; else leave
        // collapsed mode; else, with the dashboard visible, put it into loading; else report the
        // drawer item's variant to the listener.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onUserInteraction();
                }
                if (selectionMode) {
                    showNormalToolbar();
                }else if (collapsed) {
                    listener.exitCollapsedMode();

                    // open the dashboard when it is forced and not open yet
                    if (forceDashboard && !listener.isDashboardOpen()) {
                        listener.showDashboard(true);
                    }

                    // Both flags are reset so the next tap takes the normal branches.
                    setDashboardState(false, false);
                }
                else if (dashboardController != null && dashboardController.isVisible()) {
                    dashboardController.setLoading(true);
                }
                else if (toolbarData != null && listener != null) {
                    listener.onNavigationSelected(toolbarData.getVariant());
                }
            }

        });
        toolbar.setNavigationContentDescription(AppGlobals.getString2(R.string.toolbar_nave_button_description));

        dropdownView = (ImageView) toolbar.findViewById(R.id.toolbar_dropdown);
        updateDashboardIcon();

        updateDashboardToggleDescription(dashboardController.isVisible());
        dropdownView.setOnClickListener(dashboardToggleListener);

        // visible/invisible based on search/collapsed
        dropdownView.setVisibility((searchMode || collapsed) ? View.GONE : View.VISIBLE);

        // The whole toggle container shares the dropdown's listener, so a tap anywhere in it has
        // the same delayed effect.
        toolbar.findViewById(R.id.dashboard_toggle_container).setOnClickListener(dashboardToggleListener);
        BackgroundDrawables.setBackgroundRes(dropdownView, R.color.white);

        this.calendarView = toolbar.findViewById(R.id.toolbar_calendar);
        this.todayHolder = toolbar.findViewById(R.id.toolbar_today_holder);
        BackgroundDrawables.setBackgroundRes(todayHolder, R.color.white);
        todayHolder.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Tapping the date badge tells the dashboard its cards changed; with no dashboard
                // the tap does nothing.
                if(dashboardController!=null){
                    dashboardController.onCardsChanged();
                }

            }
        });
        this.addEventButton = (ImageButton) toolbar.findViewById(R.id.toolbar_add_event);
        BackgroundDrawables.setBackgroundRes(addEventButton, R.color.white);
        addEventButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dashboardController.onCardsRefresh();

            }
        });

        // Wires the search box with focus; it does nothing outside search mode.
        setupSearch(true);

        fakeToolbar = view.findViewById(R.id.message_list_fake_toolbar);
        fakeTabBar = view.findViewById(R.id.message_list_fake_tab_bar);

        if (AppGlobals.isTabletLayout()) {
            int transparentColor = callbacks.getHostActivity().getResources().getColor(android.R.color.transparent);
            fakeToolbar.setBackgroundColor(transparentColor);
            fakeTabBar.setBackgroundColor(transparentColor);
        }
    }

    private void showTitle() {
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Showing is refused in selection or collapsed mode, so callers can pass true without checking
     * those flags.
     */
    private void setDropdownVisible(boolean value) {
        if (value && !selectionMode && !collapsed) {
            dropdownView.setVisibility(View.VISIBLE);
        }
        else {
            dropdownView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the dropdown's long-press toast to the close or open hint matching the dashboard state.
     */
    private void updateDashboardToggleDescription(boolean dashboardOpened) {
        if (dashboardOpened) {
            Utils.setLongClickToast(R.string.dashboard_toggle_close, 0, dropdownView);
        }
        else {
            Utils.setLongClickToast(R.string.dashboard_toggle_open, 0, dropdownView);
        }
    }

    /**
     * With needsFocus false the box is unfocused after expanding; showNormalToolbar uses that when
     * it rebuilds the menu on leaving selection mode.
     */
    private void setupSearch(boolean needsFocus) {
        if (searchMode) {
            searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            // The search box is expanded immediately, so the search toolbar opens straight into
            // query entry.
            searchMenuItem.expandActionView();
            if (!needsFocus) {
                searchView.clearFocus();
            }

            // Restore last query
            if (!TextUtils.isEmpty(lastQuery)) {
                // lastQuery outlives menu rebuilds, so the box shows the last searched text again;
                // submit is false, so restoring it does not start a search.
                searchView.setQuery(lastQuery, false);
            }
            if (searchView != null) {
                tintSearchView();
                searchView.setQueryHint(AppGlobals.getString2(R.string.search_hint_text));
                searchView.setOnQueryTextListener(MessageListToolbar.this);
            }



            // Collapsing the expanded search closes search through the listener and allows the
            // collapse by returning true. The listener is attached after expandActionView, so its
            // false from onMenuItemActionExpand does not undo that first expansion.
            MenuItemCompat.OnActionExpandListener listener = new MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    if(MessageListToolbar.this.listener!=null){
                        MessageListToolbar.this.listener.closeSearch();
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return false;
                }

            };

            MenuItemCompat.setOnActionExpandListener(searchMenuItem, listener);

            // Each focus change counts as user interaction and passes the focus state to the
            // search listener as its loading state.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (MessageListToolbar.this.listener != null) {
                        MessageListToolbar.this.listener.onUserInteraction();
                    }
                    if (searchListener != null) {
                        searchListener.setLoading(hasFocus);
                    }
                }

            });
        }
    }

    /**
     * Paints nothing when the host has no activity; otherwise the label and icon come from data,
     * and outside search mode the dropdown is requested.
     */
    @Override
    public void bindToolbarData(DrawerItem data, ItemPosition newPosition) {
        this.toolbarData = data;
        Activity activity = null;
        if (callbacks != null) {
            activity = callbacks.getHostActivity();
        }


        if (activity != null) {

            if (toolbarData != null) {
                showTitle();
                this.titleView.setText(toolbarData.getLabel());
                // On phones an unselected item is coloured by where it sits: if newPosition is in
                // a different section than the item's kind, stack colours are applied with history
                // index -1; otherwise the item's colour and tint are applied directly.
                if (!AppGlobals.isTabletLayout()) {

                    if (!toolbarData.isSelected()) {

                        if (newPosition != null && newPosition.getSectionType() != toolbarData.getKind()) {
                            // this menu item selected from different section
                            int historyIndex = -1;
                            ToolbarColors.applyStackColors(newPosition, toolbarData, toolbar, activity, historyIndex);
                        }
                        else {
                            ToolbarColors.setToolbarColor(activity, toolbar, true, toolbarData.getColor());
                            ToolbarColors.setToolbarColor(activity, toolbar, false, toolbarData.getTint());
                        }

                    }
                }
                // A selected item gets only its colour, on tablets too; the tint call is skipped.
                if (toolbarData.isSelected()) {
                    ToolbarColors.setToolbarColor(activity, toolbar, true, toolbarData.getColor());

                }
                this.toolbar.setNavigationIcon(toolbarData.getIconRes());
            }

            if (!searchMode) {
                setDropdownVisible(true);
            }
        }
    }

    /**
     * Needs the host activity; without it nothing changes. The navigation icon is disabled before
     * it is swapped for the close icon, and the search item and dropdown are hidden while the
     * dashboard shows.
     */
    @Override
    public void onDashboardShowing(){
        Activity activity = null;
        if (callbacks != null) {
            activity = callbacks.getHostActivity();
        }


        if(activity!=null){
            updateDashboardToggleDescription(true);
            Metrics.trackAction("Dashboard Opened",AppGlobals.getSession().getActiveAccount(true)  );

            ToolbarColors.setNavigationIconEnabled(toolbar, false);

            this.titleView.setText(AppGlobals.getString2(R.string.dashboard_welcome_title));

            // The calendar strip appears only when the agenda dashboard preference is on.
            final boolean isNewIcon=AppGlobals.getSession().getPreferences().isAgendaDashboardSwitch();
            calendarView.setVisibility(isNewIcon? View.VISIBLE : View.GONE);
            // The badge shows the device-local day of the month; the 7th, for example, gives "7".
            int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            todayIcon.setText(String.valueOf(today));


            if (!AppGlobals.isTabletLayout()) {
                ToolbarColors.setToolbarColor(activity, toolbar, true, activity.getResources().getColor(R.color.toolbar_bg_color_dashboard));
                ToolbarColors.setToolbarColor(activity, toolbar, false, activity.getResources().getColor(R.color.statusbar_bg_color_dashboard));
            }

            // The host is told only if it implements ComposeListener.
            if(activity instanceof ComposeListener){
                ((ComposeListener)activity).onDashboardShown();
            }

            dropdownView.setVisibility(View.GONE);
            MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
            if (item != null) {
                item.setVisible(false);
            }

            this.toolbar.setNavigationIcon(R.drawable.stack_nav_close);
        }

    }

    /**
     * calendarView is hidden even without an activity; title and colours are restored from
     * toolbarData only when showTitle is true.
     */
    @Override
    public void onDashboardHiding(boolean showTitle){
        Activity activity = null;
        if (callbacks != null) {
            activity = callbacks.getHostActivity();
        }

        calendarView.setVisibility(View.GONE);

        if(activity!=null){
            updateDashboardToggleDescription(false);

            if (toolbarData != null && showTitle) {
                this.titleView.setText(toolbarData.getLabel());
                if (!AppGlobals.isTabletLayout()) {
                    ToolbarColors.setToolbarColor(activity, toolbar, true, toolbarData.getColor());
                    ToolbarColors.setToolbarColor(activity, toolbar, false, toolbarData.getTint());
                }
            }

            if (activity instanceof ComposeListener) {
                ((ComposeListener) activity).onDashboardHidden();
            }

            dropdownView.setVisibility(View.VISIBLE);
            MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
            // A null toolbarData throws at getIconRes; the exception is logged instead of
            // propagated, and setNavigationIconEnabled(true) is skipped.
            try {
                if (item != null) {
                    item.setVisible(true);
                }

                this.toolbar.setNavigationIcon(toolbarData.getIconRes());
                ToolbarColors.setNavigationIconEnabled(toolbar, true);

            }
            catch (Exception e) {
                Utils.logException(e);
            }

        }
    }

    @Override
    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Repeated calls do nothing. The emptied menu is handed to the host through onToolbarReady,
     * which supplies the selection actions; updateSelectionTitle then fills in the count.
     */
    @Override
    public void enterSelectionMode() {
        if (!selectionMode) {
            selectionMode = true;
            toolbar.getMenu().clear();
            setDropdownVisible(false);
            titleView.setVisibility(View.GONE);
            countView.setVisibility(View.VISIBLE);
            toolbar.setNavigationIcon(R.drawable.stack_nav_close);
            if (callbacks != null) {
                callbacks.onToolbarReady(toolbar);
            }
        }
    }

    @Override
    public void updateSelectionTitle() {
        // Falls back to the normal toolbar once selection mode has ended.
        if (!selectionMode) {
            showNormalToolbar();
            return;
        }

        Menu menu = toolbar.getMenu();
        int count = 0;

        if (callbacks != null) {
            // The host counts from the selection menu; without callbacks the count stays 0.
            count = callbacks.countSelected(menu);
        }

        String countText = "";
        // Zero gives a blank count; a count of 3, for example, formats items_selected_text with 3
        // when an activity is available.
        if (count > 0) {
            Activity activity = null;
            if (callbacks != null) {
                activity = callbacks.getHostActivity();
            }
            if (activity != null) {
                countText = activity.getString(R.string.items_selected_text, count);
            }
        }

        titleView.setVisibility(View.GONE);
        countView.setText(countText);
        toolbar.setNavigationIcon(R.drawable.stack_nav_close);

    }

    /**
     * Dispatches a selection action to the host and returns to the normal toolbar 200 ms later,
     * except for stack or move when callbacks exist; ids outside the switch still trigger that
     * return.
     */
    @Override
    public void handleMenuItem(MenuItem item) {
        boolean handleNormalMenuActions = true;

        switch (item.getItemId()) {
            case R.id.menu_action_delete:
                if (callbacks != null) {
                    callbacks.onDelete();
                }
                break;
            case R.id.action_archive:
                if (callbacks != null) {
                    callbacks.onArchive();
                }
                break;
            case R.id.menu_action_stack:
                if (callbacks != null) {
                    // Stack and move keep selection mode open and leave it to the host to end it.
                    callbacks.stackMessages(selectedMessages);
                    handleNormalMenuActions = false;
                }
                break;
            case R.id.menu_action_move:
                if (callbacks != null) {
                    callbacks.moveMessages();
                    handleNormalMenuActions = false;
                }
                break;
            case R.id.menu_action_mark_as_read:
                if (callbacks != null) {
                    callbacks.markRead(true);
                }
                break;
            case R.id.menu_action_mark_as_unread:
                if (callbacks != null) {
                    callbacks.markRead(false);
                }
                break;
            case R.id.menu_action_spam:
                boolean markAsSpam = false;

                // The item title decides the direction: a title equal to the unspam string,
                // ignoring case, marks not spam, and any other title marks spam.
                if (item.getTitle().toString().equalsIgnoreCase(AppGlobals.getString2(R.string.actionbar_option_unspam))) {
                    markAsSpam = false;
                }
                else {
                    markAsSpam = true;
                }

                if (callbacks != null) {
                    callbacks.markSpam(markAsSpam);
                }
                break;
            case R.id.menu_action_star:
                if (callbacks != null) {
                    callbacks.setStarred(true);
                }
                break;
            case R.id.menu_action_unstar:
                if (callbacks != null) {
                    callbacks.setStarred(false);
                }
                break;
            case R.id.menu_action_stack_feedback:
                if (callbacks != null) {
                    callbacks.onStackFeedback();
                }
                break;
        }

        if (handleNormalMenuActions) {
            // showNormalToolbar runs on a later pass of the calling thread's looper, after the
            // menu click has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNormalToolbar();
                }
            }, 200);
        }
    }

    /**
     * Each tap counts as user interaction. Search opens only from the normal, uncollapsed toolbar,
     * and compose starts ComposeMessageActivity. Any other item needs messages selected in the
     * session's EditMessagesManager.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            if(MessageListToolbar.this.listener!=null){
                MessageListToolbar.this.listener.onUserInteraction();
            }
            if (item.getItemId() == R.id.action_search) {
                if (!searchMode && !collapsed && MessageListToolbar.this.listener != null) {
                    MessageListToolbar.this.listener.openSearch();
                }
            }
            else if (item.getItemId() == R.id.action_compose) {
                // A new message: compose with no compose type, as the widget's compose button opens it.
                if (callbacks != null && callbacks.getHostActivity() != null) {
                    callbacks.getHostActivity().startActivity(new Intent(callbacks.getHostActivity(), ComposeMessageActivity.class));
                }
            }
            else {
                EditMessagesManager manager=AppGlobals.getSession().getEditMessagesManager();
                // With no manager or an empty selection, a hint toast is shown and no action runs.
                if (manager == null || (manager != null && manager.getCount() == 0)) {
                    Activity activity = null;
                    if (callbacks != null) {
                        activity = callbacks.getHostActivity();
                    }
                    if (activity != null) {
                        Utils.showToast((Context) activity, R.string.message_select_messages_for_action, Toast.LENGTH_SHORT);
                    }
                }
                else if (manager.isSelectAll()) {
                    if (callbacks != null) {
                        // Select-all goes straight to the host with the selection count; the
                        // toolbar is not reset here, and the boolean result is not used.
                        if (callbacks.handleMenuAction(item, manager.getCount())) {
                        }
                    }
                }
                else {
                    // The stack target is captured before dispatch, so a stack action receives it.
                    selectedMessages = AppGlobals.getSession().getStackTarget();
                    handleMenuItem(item);
                }
            }
            // Always reports the click as consumed.
            return true;
        }
    };

    /**
     * Leaves selection mode, tells the host the selection is cleared and rebuilds the menu; in
     * search mode the search box is rewired without focus, because the reinflated menu holds a new
     * search item.
     */
    @Override
    public void showNormalToolbar() {
        selectionMode = false;
        if (callbacks != null) {
            callbacks.onSelectionCleared();
        }
        toolbar.getMenu().clear();
        inflateMenu();
        titleView.setVisibility(View.VISIBLE);
        countView.setVisibility(View.GONE);
        if (searchMode) {
            setupSearch(false);
        }
        else {
            setDropdownVisible(true);

            if (toolbarData != null) {
                toolbar.setNavigationIcon(toolbarData.getIconRes());
            }
            else {
                // When there is no drawer item, this is logged and the previous navigation icon
                // stays in place.
                Utils.logException(new Exception("null CustomToolbarData"));
            }

        }
    }

    @Override
    public void hideStackAction(boolean hide) {
        // Only hides; passing false leaves the stack item as it is.
        if (hide) {
            MenuItem item = toolbar.getMenu().findItem(R.id.menu_action_stack);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Waits 200 ms on the dropdown's queue, then asks the host for the dashboard and puts the
     * dashboard into loading state; dashboardController must be non-null by then.
     */
    View.OnClickListener dashboardToggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dropdownView.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (callbacks != null) {
                        callbacks.onDashboardRequested();
                    }

                    dashboardController.setLoading(true);
                }
            }, 200);

        }
    };

    public void setToolbarData(DrawerItem data) {
        // Unlike bindToolbarData, this sets the label as the Toolbar's own title rather than in
        // titleView, and data must be non-null.
        this.toolbarData = data;
        this.toolbar.setNavigationIcon(toolbarData.getIconRes());
        this.toolbar.setTitle(data.getLabel());
        // With "colour in toolbar" on, the list's account colours the toolbar (StackColors gives it for kind 0).
        if (!AppGlobals.isTabletLayout() && AppGlobals.getSession().getPreferences().isColorInToolbar())
            ToolbarColors.setToolbarColorById(toolbar, data.getColor());
    }

    @Override
    public void refreshToolbar() {
        // Skipped in selection mode so the host's selection actions stay; otherwise it rebuilds
        // the menu, rewires search with focus and refreshes the dashboard icon.
        if (selectionMode) {
            return;
        }

        Menu menu = this.toolbar.getMenu();
        if (menu != null) {
            menu.clear();
        }
        inflateMenu();
        setupSearch(true);
        updateDashboardIcon();
    }

    @Override
    public void clearMenu() {
        // Empties the menu only in search mode outside selection mode; every other state keeps its
        // menu.
        if (selectionMode) {
            return;
        }

        if (!searchMode) {
            return;
        }

        Menu menu = this.toolbar.getMenu();
        if (menu != null) {
            menu.clear();
        }
    }

    @Override
    public void setToolbarColor(int color) {
        // Paints only the fake toolbar strip, using ThemeManager's action-bar mapping of the given
        // colour.
        fakeToolbar.setBackgroundColor(ThemeManager.getActionBarColor(color));
    }

    @Override
    public void setTabBarVisible(boolean value) {
        // Phones ignore the request; isTabBarVisible still reports the strip's current visibility.
        if (AppGlobals.isTabletLayout()) {
            fakeTabBar.setVisibility(value ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isTabBarVisible() {
        return fakeTabBar.getVisibility() == View.VISIBLE;
    }

    // //////////////////// SearchView handling ////////////////////////////////////

    Handler handler = new Handler();
    /**
     * The single debounced search waiting on handler; each call to scheduleSearch replaces it.
     */
    Runnable pendingSearch = null;
    /**
     * Debounce delay: a query is submitted automatically 2000 ms after the last change that
     * scheduled it.
     */
    int searchDelayMs = 2000;
    /**
     * Last query actually searched; used to skip repeated real-time searches and to refill the box
     * after the menu is rebuilt.
     */
    String lastQuery = "";
    /**
     * Last non-empty text typed into the box; it is compared with the list title when the box is
     * emptied.
     */
    private String lastSubmittedQuery = null;

    /**
     * Debounces automatic submission: if "ab" and then "abc" are typed within 2000 ms, the first
     * runnable is removed and only "abc" is submitted, 2000 ms after it was typed, as a
     * non-real-time search that keeps focus.
     */
    public void scheduleSearch(final String query) {
        if (pendingSearch != null && handler != null) {
            handler.removeCallbacks(pendingSearch);
        }

        pendingSearch = new Runnable() {
            @Override
            public void run() {
                submitSearch(query, false);
            }
        };

        handler.postDelayed(pendingSearch, searchDelayMs);
    }

    private void cancelPendingSearch() {
        if (pendingSearch != null && handler != null) {
            handler.removeCallbacks(pendingSearch);
        }
    }

    private void submitSearch(String query, boolean clearFocus) {
        // A non-real-time search is never skipped as a repeat; clearFocus also hides the keyboard.
        performSearch(query, false, clearFocus);
        if (clearFocus) {
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        Activity activity = null;
        if (callbacks != null) {
            activity = callbacks.getHostActivity();
        }

        if (activity != null) {
            KeyboardUtils.hideKeyboard(activity, activity.getCurrentFocus());
        }
    }

    /**
     * Empty queries never search. A real-time search is skipped when it matches lastQuery ignoring
     * case (lastQuery "Ab" with query "ab", for example), while a submitted search always runs.
     * The session view is set to the current account first.
     */
    protected void performSearch(final String query, final boolean realTime, final boolean clearFocus) {
        if (!TextUtils.isEmpty(query) && (!realTime || !query.equalsIgnoreCase(lastQuery))) {
            lastQuery = query;
            if (callbacks != null) {
                AppGlobals.getSession().setCurrentView(callbacks.getCurrentAccount());
            }
            // The query is delivered on a later message-queue pass after 1 ms, and focus is
            // cleared only for an explicit, non-real-time submit.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (searchListener != null) {
                        searchListener.handleSearchQuery(query, true, realTime);
                        if (!realTime && clearFocus && searchView != null) {
                            searchView.clearFocus();
                        }
                    }
                }
            }, 1);

        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The pending debounce is cancelled so the explicit submit is not repeated 2000 ms later;
        // returning false keeps the SearchView's default submit handling.
        submitSearch(query, true);
        cancelPendingSearch();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if(listener!=null){
            MessageListToolbar.this.listener.onUserInteraction();
        }


        // For non-empty text, a single character only cancels any pending search, while two or
        // more run a real-time search now and reschedule the debounced submit.
        if (!TextUtils.isEmpty(query)) {
            lastSubmittedQuery = query;
            if (query.length() > 1) {
                performSearch(query, true, false);
                scheduleSearch(query);
            } else {
                cancelPendingSearch();
            }
        }
        else {

            String title = null;
            if (searchListener != null) {
                title = searchListener.getTitle();
            }

            // When the box is emptied, the search counts as done if the listener's title and
            // lastSubmittedQuery are both empty, or both set and equal. A title of "inbox" with
            // lastSubmittedQuery "inb", for example, is not done, so lastQuery is cleared and the
            // listener refreshes.
            boolean searchDone = (TextUtils.isEmpty(title) && TextUtils.isEmpty(lastSubmittedQuery)) ||
                    (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(lastSubmittedQuery) &&
                            title.equals(lastSubmittedQuery));
            if (!searchDone) {
                lastQuery = "";
                searchListener.refresh();
            }

            cancelPendingSearch();
        }
        return false;
    }

    // ////////////////////////////////////////////////////////////////////////

    public void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    public void setDashboardState(boolean collapsed, boolean forceDashboard) {
        // Only stores the flags; they affect inflateMenu, setDropdownVisible and the navigation
        // tap from the next call on, not views already shown.
        this.collapsed = collapsed;
        this.forceDashboard = forceDashboard;
    }



    /**
     * Collapsed mode inflates nothing. Otherwise the search or normal menu is inflated, a
     * BaseActivity host adds its list actions in normal mode, and the search item is hidden while
     * the dashboard is open; listener must be non-null.
     */
    private void inflateMenu() {
        if (!collapsed) {
            toolbar.inflateMenu(searchMode ? R.menu.search_message_list_menu
                    : R.menu.message_list_menu);
            // the host adds the list's own items (empty trash, empty spam)
            if (!searchMode && callbacks != null && callbacks.getHostActivity() instanceof BaseActivity) {
                ((BaseActivity) callbacks.getHostActivity()).addListActions(toolbar.getMenu(), callbacks.getCurrentAccount());
            }

            if (listener.isDashboardOpen()) {

                MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * A pushed list (a thread or card thread) shows a back arrow; its taps reach the host's
     * onNavigationSelected, which goes back.
     */
    public void setShowBackButton(boolean show, boolean cardThread) {
        // Showing the back arrow hides the dropdown; hiding it only brings the dropdown back and
        // leaves the current navigation icon.
        dropdownView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show)
            toolbar.setNavigationIcon(R.drawable.arrow_back_white);
    }

    /**
     * Colours the query text, the hint and the close icon from the theme's search attributes; one
     * TypedValue is reused, so each colour is read right after its resolve.
     */
    private void tintSearchView() {
        // Access search box
        TypedValue value = new TypedValue();
        Resources.Theme theme = searchView.getContext().getTheme();
        theme.resolveAttribute(R.attr.searchEditTextColor, value, true);
        final int searchEditTextColor = value.data;

        theme.resolveAttribute(R.attr.searchHintTextColor, value, true);
        final int searchHintTextColor = value.data;

        EditText searchEdit = (EditText) searchView.findViewById(com.urbanairship.R.id.search_src_text);
        if (searchEdit != null) {
            // Search text color
            searchEdit.setTextColor(searchEditTextColor);

            // Search hint text color
            searchEdit.setHintTextColor(searchHintTextColor);
        }

        ImageView closeView = (ImageView) searchView.findViewById(com.urbanairship.R.id.search_close_btn);
        if (closeView != null) {
            Drawable closeDrawable = closeView.getDrawable();
            if (closeDrawable != null) {
                // mutate gives this drawable its own state, so the colour filter does not spread
                // to other drawables loaded from the same resource.
                closeDrawable.mutate();
                closeDrawable.setColorFilter(searchEditTextColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    private void updateDashboardIcon() {
        if (dropdownView != null) {
            // The icon follows the agenda dashboard preference, the same one that shows the
            // calendar strip in onDashboardShowing.
            final boolean isNewIcon = AppGlobals.getSession().getPreferences().isAgendaDashboardSwitch();
            int iconId = isNewIcon ? R.drawable.new_dashboard_icon : R.drawable.dashboard_icon;
            dropdownView.setImageResource(iconId);
        }
    }
}
