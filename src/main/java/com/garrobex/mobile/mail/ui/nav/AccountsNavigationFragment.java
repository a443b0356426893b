/*
 * Drives a navigation drawer panel made of four parts: an account header with an unread count and
 * attention or captcha prompts, a collapsible account list, a grid of stacks, and a folder list.
 * The stacks grid can be shown in part, shown in full or hidden, and its items can be reordered in
 * edit mode; the stacks layout sits as the folder list's header. Taps are passed to the host
 * activity through a weakly held SwipeListener. onCreateView builds the views and adapters, then
 * calls showAccount, which fills the header and folder list and registers event-bus listeners that
 * onDestroy removes. Between onStart and onStop, a ContentObserver on folder rows marks the folder
 * list dirty and rebuilds it.
 */
package com.garrobex.mobile.mail.ui.nav;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.NavAccountsAdapter;
import com.garrobex.mobile.mail.adapters.OrderedStackAdapter;
import com.garrobex.mobile.mail.adapters.SectionedFolderAdapter;
import com.garrobex.mobile.mail.callbacks.SwipeListener;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.AccountUpdateEvent;
import com.garrobex.mobile.mail.event.OptionEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.folderlist.FoldersEditActivity;
import com.garrobex.mobile.mail.ui.settings.SettingsSecondaryActivity;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.NamedCount;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

/**
 * The fragment is the callback target of its own account, folder and stack adapters, so their
 * taps, edit-mode toggles and account updates arrive in the override methods below.
 */
public class AccountsNavigationFragment extends BaseFragment implements NavAccountsAdapter.AccountListener,
        SectionedFolderAdapter.FolderSelectListener, OrderedStackAdapter.OnStackActionListener {

    static final String logTag = AccountsNavigationFragment.class.getSimpleName();
    public static final String tagName = AccountsNavigationFragment.class.getSimpleName();
    private ListView folderList;
    private LinearLayout stacksLayout;
    /**
     * These are static, so every instance shares them, and onCreate reloads them from resources.
     * Every stacks grid height below is stackItemHeight times a row count.
     */
    private static int stackItemHeight, stackVisibleRowCount;
    private int stackColumnCount;
    private RecyclerView stacksRecycler;
    private TextView headerDescription;
    private TextView headerUnreadCount;
    private View accountHeader;
    private RecyclerView accountList;
    private NavAccountsAdapter accountAdapter;
    /**
     * Id of the account shown in the header. It stays -1 until onCreate restores a saved value or
     * showAccountDetails sets it. It is also sent to FoldersEditActivity and to onPageSelected.
     */
    private int accountId = -1;
    /**
     * Held weakly so the fragment does not keep the host activity alive. It stays null when the
     * host does not implement SwipeListener, and then every forwarded call is skipped.
     */
    private WeakReference<SwipeListener> listenerRef;
    private ImageView expandCollapseIcon, captchaIcon, attentionIcon;
    private NavigationObserver observer;
    private TextView accountEmail, moreLessText;
    private ImageView moreLessArrow;
    private View moreLessLayout, fakeStatusBar;
    private SectionedFolderAdapter folderAdapter;
    private SectionedFolderAdapter.FolderSelectListener folderListener;
    /**
     * editMode mirrors the stack adapter's edit state. NavigationObserver sets folderListDirty and
     * refreshFolders clears it; refreshFolders rebuilds the folder adapter only while the flag is
     * set.
     */
    boolean editMode = false, folderListDirty;
    View editDoneView;
    ReorderTouchCallback stackDragCallback;
    ImageButton settingsButton, feedbackButton;
    private OrderedStackAdapter stackAdapter;
    /**
     * Controls whether the account, folder and stack adapters mark the current selection. It is
     * saved with the instance state, and getActiveStack requires it.
     */
    private boolean showSelectedState = false;

    /**
     * Listens on the session event bus for account updates. showAccountDetails registers it and
     * onDestroy removes it.
     */
    EventListener<AccountUpdateEvent> accountObserver = new EventListener<AccountUpdateEvent>(AccountUpdateEvent.class) {
        @Override
        public boolean onEvent(AccountUpdateEvent event) {
            Account account = AppGlobals.getSession().getAccountManager().findAccountById(event.getAccountId());
            // Only the header of the account on screen is touched, and only after its view exists.
            if ( headerDescription != null && account != null && accountId == account.getAccountId()) {
               // flag 2 marks a description change
               if((event.getFlags() & 2) != 0) {
                   headerDescription.setText(account.getDescription());
               }
            }
            // Runs for every event, whichever account it names, so the collapse icon keeps
            // matching the current account count.
            updateCollapseIconVisibility();
            return false;
        }
    };

    /**
     * Reloads the stack list and re-sizes the grid whenever an OptionEvent is posted.
     */
    EventListener<OptionEvent> foldersObserver = new EventListener<OptionEvent>(OptionEvent.class) {
        @Override
        public boolean onEvent(OptionEvent event) {
            if ( isAdded() && getActivity() != null) {
                // The event may arrive off the main thread, so the view work is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment can be detached between posting this
                        // runnable and running it.
                        if (isAdded() && getActivity() != null) {
                            stackAdapter.reloadStacks();
                            relayoutStacks();
                        }
                    }
                });
            }
            return false;
        }
    };

    /**
     * Needs stackDragCallback, feedbackButton, editDoneView and settingsButton, which onCreateView
     * assigns only when it finds an account. Drag reordering of stacks is allowed only while edit
     * mode is on.
     */
    public void setEditMode(boolean enabled, boolean init) {
        stackDragCallback.setDragEnabled(enabled);
        this.editMode = enabled;
        updateEditModeViews();

        // toggle settings visibility
        settingsButton.setVisibility(editMode ? View.GONE : View.VISIBLE);

        // Only onCreateView passes init as true, so the click handlers are wired once and later
        // toggles only swap visibility.
        if(init) {
            setupFeedbackButton();
            setupDoneButton();
        }
    }

    /**
     * When the session is online, a tap opens SettingsSecondaryActivity sliding in from the bottom
     * and then calls canSwipe on the host. When offline, it shows the not-connected message
     * through Utils.showLoadingDialog instead.
     */
    void setupFeedbackButton() {
        Utils.tintIcon(feedbackButton, R.color.dark_icon_tint_color);
        feedbackButton.setImageResource(R.drawable.ic_feedback_icon);
        Utils.setLongClickToast(R.string.provide_feeback, 0, feedbackButton);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AppGlobals.getSession().isOnline()) {
                    Intent feedbackIntent = new Intent(getActivity(), SettingsSecondaryActivity.class);
                    feedbackIntent.putExtra("ACTIVITY_TYPE", 8);
                    startActivity(feedbackIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
                    SwipeListener listener = getListener();
                    if (listener != null)
                        listener.canSwipe();
                } else {
                    Utils.showLoadingDialog(getActivity(), getActivity().getResources().getString(R.string.report_not_connected), true, 5000);
                }
            }
        });
    }

    /**
     * The done view does not leave edit mode itself. It asks the stack adapter to toggle, and the
     * adapter then reports back through onEditModeChanged.
     */
    void setupDoneButton() {
        editDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stackAdapter != null) {
                    stackAdapter.toggleEditMode();
                }
            }
        });
    }

    /**
     * The feedback and done buttons share one slot: exactly one of them is visible, chosen by
     * editMode.
     */
    void updateEditModeViews() {
        BackgroundDrawables.setDefaultBackground(feedbackButton);
        BackgroundDrawables.setDefaultBackground(editDoneView);
        if(!editMode) {
            feedbackButton.setVisibility(View.VISIBLE);
            editDoneView.setVisibility(View.GONE);
        } else {
            editDoneView.setVisibility(View.VISIBLE);
            feedbackButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when no host was attached or the host has been collected.
     */
    SwipeListener getListener() {
        SwipeListener listener = null;
        if (listenerRef != null) {
            listener = listenerRef.get();
        }
        return listener;
    }

    /**
     * Rebuilds the folder adapter only when folderListDirty is set. It returns true only when no
     * account matches accountId; in that case it first calls canSwipe on the host and builds no
     * adapter. In every other case it returns false.
     */
    public boolean refreshFolders() {
        if (folderListDirty) {

            Logger2.debug(logTag, "Updating folder list view");
            folderListDirty = false;

            Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);

            NamedCount filter = AppGlobals.getSession().getActiveFilter();
            // The active filter is kept as the selected folder only if it is a MailFolder and
            // either its getCount() equals this account's id or accountId is 0. Otherwise no
            // folder is marked as selected.
            if (filter != null && filter instanceof MailFolder && ((account != null && filter.getCount() == account.getAccountId()) || (accountId == 0))) {

            } else {
                filter = null;
            }

            if (account == null) {
                SwipeListener listener = getListener();
                if (listener != null) {
                    listener.canSwipe();
                }
                return true;
            }

            // Uses folderListener, which onCreate sets to this fragment. Apart from the folder
            // listener argument, this call differs from the one in showAccountDetails only in
            // passing false as its ninth argument.
            folderAdapter = new SectionedFolderAdapter(getActivity(), folderList, folderListener, Utils.getPersonalFoldersNested(account), true, true, 0, (MailFolder) filter, false, 0, showSelectedState);
            folderList.setAdapter(folderAdapter);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The show-selected flag is read only together with the account id, so a bundle without
        // the id leaves both at their defaults.
        if ( savedInstanceState != null && savedInstanceState.containsKey("saved_state_account_id")) {
            accountId = savedInstanceState.getInt("saved_state_account_id");
            showSelectedState = savedInstanceState.getBoolean("saved_state_show_selected_state");
        }

        folderListener = this;

        // Do not destroy on config change
        setRetainInstance(true);

        // Read here rather than in onCreateView because the retained instance keeps them.
        // onCreateView uses them to size the stacks grid.
        stackItemHeight = (int) getResources().getDimension(R.dimen.nav_stacks_item_height);
        stackVisibleRowCount = getResources().getInteger(R.integer.nav_stacks_visible_row_count);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with no parent. The hosting container attaches the returned view.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.accounts_navigation_layout, null);

        // Enabling the CHANGING transition type needs API 16. With it, size changes of children
        // animate.
        if (Build.VERSION.SDK_INT >= 16)
            view.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        settingsButton = (ImageButton) view.findViewById(R.id.settings_button);

        Utils.tintIconDark(settingsButton);
        Utils.setLongClickToast(R.string.settings_button_help, 0, settingsButton);
        BackgroundDrawables.setDefaultBackground(settingsButton);

        // The settings button only tells the host to dismiss the drawer through onDismiss.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SwipeListener listener = getListener();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });

        expandCollapseIcon = (ImageView) view.findViewById(R.id.account_expand_collapse_icon);

        Utils.tintIconDark(expandCollapseIcon);

        BackgroundDrawables.setWhiteBackground(expandCollapseIcon, false);

        // The stacks block is inflated on its own and added as a header of the folder list, so
        // stacks and folders scroll as one list.
        stacksLayout = (LinearLayout) inflater.inflate(R.layout.stacks_nav_recyclerview, null);

        stacksRecycler = (RecyclerView) stacksLayout.findViewById(R.id.stacks_recycler);

        folderList = (ListView) view.findViewById(R.id.folders_listview);
        folderList.addHeaderView(stacksLayout);
        headerDescription = (TextView) view.findViewById(R.id.account_header_description);
        headerUnreadCount = (TextView) view.findViewById(R.id.account_header_unread_count);
        accountEmail = (TextView) view.findViewById(R.id.account_email);

        captchaIcon = (ImageView) view.findViewById(R.id.nav_captcha_icon);
        Utils.tintIconDark(captchaIcon);

        attentionIcon = (ImageView) view.findViewById(R.id.nav_attention_icon);
        Utils.tintIconDark(attentionIcon);

        accountHeader = view.findViewById(R.id.account_header);
        BackgroundDrawables.setWhiteBackground(accountHeader, true);

        stackColumnCount = getResources().getInteger(R.integer.nav_stacks_column_count);

        // The grid does not scroll itself. Its height is set from row counts, and the outer folder
        // list does the scrolling.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), stackColumnCount) {
            //We don't want the recycler view to be scrollable so we disable the scrolling
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        stacksRecycler.setLayoutManager(layoutManager);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stacksRecycler.getLayoutParams();
        // Starts in the partial ("mini") view showing stackVisibleRowCount rows. For example, 2
        // visible rows of 80 px give a 160 px grid.
        params.height = stackItemHeight * stackVisibleRowCount;
        stacksRecycler.setLayoutParams(params);

        moreLessLayout = stacksLayout.findViewById(R.id.stack_more_less_layout);
        // The tag stores the stacks view state as "mini", "expanded" or "collapsed". expandStacks,
        // collapseStacks and showMoreStacks each set it.
        moreLessLayout.setTag(R.id.stack_view_sate, "mini");
        moreLessArrow = (ImageView) stacksLayout.findViewById(R.id.stack_more_less_arrow);
        moreLessText = (TextView) stacksLayout.findViewById(R.id.stack_more_less_text);
        Utils.tintIconDark(moreLessArrow);

        moreLessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing tag is treated as "mini". In "mini", a tap expands the grid when the
                // adapter has a visible stack and collapses it otherwise. In "expanded", a tap
                // collapses it. In "collapsed", a tap goes to the partial view when there are more
                // rows than fit, or straight to full view otherwise.
                String viewState = (String) moreLessLayout.getTag(R.id.stack_view_sate);

                if (TextUtils.isEmpty(viewState)) {
                    viewState = "mini";
                }

                switch (viewState) {
                    case "mini":
                        boolean areStacksHidden = !stackAdapter.hasVisibleStack();
                        if (areStacksHidden) {
                            collapseStacks();
                        } else {
                            expandStacks();
                        }
                        break;
                    case "expanded":
                        collapseStacks();
                        break;
                    case "collapsed":
                        // The row count is rounded up. For example, 7 stacks in 3 columns give
                        // ceil(7/3) = 3 rows. With 2 visible rows, that shows the partial view
                        // outside edit mode. In edit mode every stack is shown, because full view
                        // is always chosen then.
                        int rowCount = (int) Math.ceil((double) stackAdapter.getItemCount() / stackColumnCount);
                        if (!editMode && rowCount > stackVisibleRowCount) {
                            showMoreStacks();
                        } else {
                            //row count is less that visible rows. No use of showing "more stacks"
                            expandStacks();
                        }
                        break;
                }
            }
        });

        stacksLayout.findViewById(R.id.manage_folders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), FoldersEditActivity.class).putExtra("ACCOUNT_ID", accountId));
            }
        });

        // The account restored in accountId is tried first; if no account is found for it, the
        // session's active account is used.
        Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);

        if (account == null)
            account = AppGlobals.getSession().getActiveAccount(true);

        // With no account, the adapters, drag helpers, feedback and done buttons stay unset.
        // Methods that use them, such as setEditMode and the more/less handler, rely on this
        // branch having run.
        if (account != null) {

            StackFilter activeStack = getActiveStack(AppGlobals.getSession().getActiveFilter(), true);
            stackAdapter = new OrderedStackAdapter(getActivity(), account.getAccountId(), activeStack, R.layout.stack_navigation_item_with_overlay, this, false, stackColumnCount, editMode);
            stacksRecycler.setAdapter(stackAdapter);

            // Reordering stacks is done by dragging through this callback. setEditMode switches
            // dragging on and off.
            stackDragCallback = new ReorderTouchCallback(stackAdapter);

            feedbackButton = (ImageButton) view.findViewById(R.id.send_user_feedback);
            editDoneView = view.findViewById(R.id.stack_edit_done);
            // Builds the views in normal mode and wires the feedback and done buttons once.
            setEditMode(false, true);

            ItemTouchHelper touchHelper = new ItemTouchHelper(stackDragCallback);
            touchHelper.attachToRecyclerView(stacksRecycler);

            // account list
            accountList = (RecyclerView) stacksLayout.findViewById(R.id.account_list_recycler);
            // The account list does not scroll on its own, and its rows can be dragged through
            // NavDragCallback.
            accountAdapter = new NavAccountsAdapter(getActivity(), account, this, showSelectedState);
            accountList.setAdapter(accountAdapter);
            LinearLayoutManager accountListLayoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };
            accountList.setLayoutManager(accountListLayoutManager);
            NavDragCallback callback = new NavDragCallback(accountAdapter);
            ItemTouchHelper accountListTouchHelper = new ItemTouchHelper(callback);
            accountListTouchHelper.attachToRecyclerView(accountList);
            // setupExpandCollapse needs accountList, so it runs after the list is created.
            setupExpandCollapse();

            // Stale accounts are checked only on a fresh creation, not when the view is rebuilt
            // from saved state.
            showAccount(account, savedInstanceState == null, showSelectedState);

            // Restores the collapsed stacks state kept in the session across drawer rebuilds.
            if (!AppGlobals.getSession().isStacksExpanded()) {
                collapseStacks();
            }

            fakeStatusBar = view.findViewById(R.id.fake_status_bar);

            AppBenchmarker.getInstance().endSession("left_nav");
        }
        return view;
    }

    /**
     * Edit mode uses a fixed color. Otherwise the theme attribute is used, with the resource color
     * as its fallback.
     */
    void updateStacksBackground() {
        if(editMode) {
            int stacksBgColor = getResources().getColor(R.color.nav_stacks_section_edit_mode_bg_color);
            stacksRecycler.setBackgroundColor(stacksBgColor);
        } else {
            int stacksBgColor = getResources().getColor(R.color.nav_stacks_section_bg_color);
            int themeColor = Utils.getThemeColor(getActivity(), R.attr.leftDrawerStacksSectionBGColor, stacksBgColor);
            stacksRecycler.setBackgroundColor(themeColor);
        }
    }

    /**
     * Called by the stack adapter after it toggles. Entering edit mode expands the grid so every
     * stack can be dragged, and the height is then recomputed.
     */
    @Override
    public void onEditModeChanged(boolean enabled) {
        setEditMode(enabled, false);

        updateStacksBackground();

        if(enabled)
            expandStacks();

        relayoutStacks();
    }

    /**
     * lastRefreshTime starts at -1, so the first update always runs. Later updates run at most
     * once per refreshIntervalMs.
     */
    private long lastRefreshTime = -1;
    private long refreshIntervalMs = 1000;

    @Override
    public void onAccountsUpdated() {
        // For example, a call 400 ms after the last run is skipped, and one 1000 ms or more after
        // it proceeds.
        if ((lastRefreshTime <= 0) || (new Date().getTime() - lastRefreshTime >= refreshIntervalMs)) {
            lastRefreshTime = new Date().getTime();
            // Delayed 100 ms so the list has laid out its rows before they are measured.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first row's measured height stands for every row. The list is given
                    // whichever is larger: its own measured height or that height times the number
                    // of rows.
                    if (accountList.getChildCount() > 0) {
                        int accountCount = accountAdapter.getItemCount();
                        int accountViewHeight = 0;
                        View itemView = accountList.getLayoutManager().findViewByPosition(0);
                        itemView.measure(0, 0);
                        accountViewHeight = itemView.getMeasuredHeight();
                        accountList.measure(0, 0);
                        int listHeight = accountList.getMeasuredHeight();
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) accountList.getLayoutParams();
                        if (params != null) {
                            // For example, 4 accounts with 56 px rows give 224 px when the list
                            // measures smaller than that.
                            params.height = Math.max(listHeight, accountCount * accountViewHeight);
                            accountList.setLayoutParams(params);
                        }
                    }
                }
            },100);
        }
    }

    /**
     * Shows every row. For example, 7 stacks in 3 columns at 80 px give ceil(7/3) * 80 = 240 px.
     * The arrow turns to 180 degrees and the session records the stacks as expanded.
     */
    private void expandStacks() {
        stacksRecycler.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stacksRecycler.getLayoutParams();
        params.height = (int) Math.ceil((double) (stackAdapter.getItemCount()) / stackColumnCount) * stackItemHeight;
        stacksRecycler.setLayoutParams(params);

        moreLessArrow.animate().rotation(180).setListener(null).start();
        moreLessText.setText(getString(R.string.stack_nav_less_stacks));
        moreLessLayout.setTag(R.id.stack_view_sate, "expanded");
        AppGlobals.getSession().setStacksExpanded(true);
    }

    public void refreshStacksLayout() {
        relayoutStacks();
        updateStacksBackground();
    }

    /**
     * Re-sizes the grid only in full view. That state is recognised by the toggle text showing the
     * "less stacks" string, which only expandStacks sets.
     */
    private void relayoutStacks() {
        if (moreLessText.getText().equals(getString(R.string.stack_nav_less_stacks))) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stacksRecycler.getLayoutParams();

            params.height = (int) Math.ceil((double) (stackAdapter.getItemCount()) / stackColumnCount) * stackItemHeight;
            stacksRecycler.setLayoutParams(params);
        }

        // After 20 ms both the stacks block and the folder list are asked to lay out again, so the
        // list header picks up the new grid height.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               stacksLayout.requestLayout();
               folderList.requestLayout();
            }
        }, 20);

    }

    /**
     * Hides the grid and the toggle together. After 20 ms it shows the toggle again, re-lays out
     * the stacks block and turns the arrow back to 0. The folder list lays out again once the
     * arrow animation ends.
     */
    private void collapseStacks() {
        stacksRecycler.setVisibility(View.GONE);
        moreLessLayout.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                moreLessLayout.setVisibility(View.VISIBLE);
                stacksLayout.requestLayout();
                moreLessArrow.animate().rotation(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        folderList.requestLayout();
                    }
                }).start();
            }
        }, 20);

        // These are set at once, while the toggle is still hidden, so a tap after it returns sees
        // the "collapsed" state.
        moreLessText.setText(getString(R.string.stack_nav_show_stacks));
        moreLessLayout.setTag(R.id.stack_view_sate, "collapsed");
        AppGlobals.getSession().setStacksExpanded(false);
    }

    /**
     * Shows stackVisibleRowCount rows, for example 2 rows of 80 px = 160 px, whatever the stack
     * count is. It returns the tag to "mini".
     */
    private void showMoreStacks() {
        stacksRecycler.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stacksRecycler.getLayoutParams();
        params.height = stackItemHeight * stackVisibleRowCount;
        stacksRecycler.setLayoutParams(params);
        moreLessArrow.animate().rotation(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                folderList.requestLayout();
            }
        }).start();
        moreLessText.setText(getString(R.string.stack_nav_more_stacks));
        moreLessLayout.setTag(R.id.stack_view_sate, "mini");
        // The session flag is true for both the partial and full views; only collapseStacks clears
        // it.
        AppGlobals.getSession().setStacksExpanded(true);
    }

    /**
     * Despite their names, hideStacks and showStacks toggle the account list, not the stacks grid.
     * The session remembers the new state.
     */
    private void setupExpandCollapse() {
        expandCollapseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean visible = accountList.getVisibility() == View.VISIBLE;
                AppGlobals.getSession().setAccountListExpanded(!visible);

                if (visible) {
                    hideStacks();
                } else {
                    showStacks();
                }
            }
        });

        // The account list starts open only with more than one account and the session flag set;
        // otherwise it starts hidden.
        if (AppGlobals.getSession().getAccountManager().getAccountCount() > 1 && AppGlobals.getSession().isAccountListExpanded()) {
            showStacks();
        } else {
            setStacksListVisible(false);
        }
    }

    private void hideStacks() {
        setStacksListVisible(false);
        expandCollapseIcon.animate().rotation(0).start();
    }

    /**
     * The list becomes visible when the icon starts turning. When the turn ends, the folder list
     * scrolls to the top so the list comes into view.
     */
    private void showStacks() {
        updateCollapseIconVisibility();
        expandCollapseIcon.animate().rotation(180).withStartAction(new Runnable() {
            @Override
            public void run() {
                setStacksListVisible(true);
            }
        }).withEndAction(scrollToTopRunnable).start();
    }

    private Runnable scrollToTopRunnable = new Runnable() {
        @Override
        public void run() {
            folderList.smoothScrollToPositionFromTop(0, 0);
        }
    };

    /**
     * With one account or none there is no list to open, so the icon is hidden and the account
     * list is forced closed.
     */
    public void updateCollapseIconVisibility() {
        if (AppGlobals.getSession().getAccountManager().getAccountCount() > 1) {
            expandCollapseIcon.setVisibility(View.VISIBLE);
        } else {
            expandCollapseIcon.setVisibility(View.GONE);
            setStacksListVisible(false);
        }
    }

    void setStacksListVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        accountList.setVisibility(visibility);
    }

    /**
     * A folder tapped in the list is also added to the stack by passing true.
     */
    @Override
    public void onFolderSelected(MailFolder folder) {
        openFolder(folder, true);
    }

    /**
     * A null folder, for example an account whose primary folder has not loaded yet, is only
     * logged.
     */
    public void openFolder(MailFolder folder, boolean addToStack) {
        if (folder != null) {
            SwipeListener listener = getListener();
            if (listener != null) {
                listener.onMessageChanged(folder, addToStack);
            }
        } else {
            Logger2.debug(logTag, "Invalid folder object");
        }
    }

    @Override
    public void onStackSelected(StackFilter filter){
        SwipeListener listener = getListener();
        if (listener != null) {
            listener.onEventSelected(filter);
        }
    }

    /**
     * When the host is not a SwipeListener, the cast failure is logged and reported, and
     * listenerRef stays null.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if(activity instanceof  Activity) {
            Activity hostActivity = (Activity)activity;
            try {
                listenerRef = new WeakReference<>((SwipeListener) hostActivity);
            } catch (ClassCastException e) {
                Logger2.errorWithCause(logTag, hostActivity.toString()
                        + " must implement listeners!", e);
                Utils.logException(e);
            }
        }
    }

    /**
     * Sets the fake status bar view's minimum height to the real status bar height from Lollipop
     * on, and to 0 before it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (fakeStatusBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Posted so it runs after the view is attached. It is skipped if the fragment was
                // detached or the activity is finishing by then.
                fakeStatusBar.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity != null && !AccountsNavigationFragment.this.isDetached() && !activity.isFinishing()) {
                            int statusBarHeight = ToolbarColors.getStatusBarHeight(activity);
                            fakeStatusBar.setMinimumHeight(statusBarHeight);
                        }
                    }
                });
            } else {
                fakeStatusBar.setMinimumHeight(0);
            }
        }
    }

    /**
     * The keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("AccountsNavigationFragment:onSaveInstanceState()", Log.VERBOSE);
        super.onSaveInstanceState(outState);
        outState.putInt("saved_state_account_id", accountId);
        outState.putBoolean("saved_state_show_selected_state", showSelectedState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // follows folder changes again, as onStop stops that, and shows those made while stopped
        observer = new NavigationObserver(new Handler(), this);
        // Passing true also reports changes under descendant URIs of the folder content URI. A new
        // observer is made on each start because onStop detaches the old one.
        getActivity().getContentResolver().registerContentObserver(MailProviderContract.FolderColumns.contentUri, true, observer);
        observer.onChange(false);
        // an account added while another screen was in front (Settings' Add account) is listed on
        // return, its folders asked for before it is tapped
        if (accountAdapter != null) {
            accountAdapter.refresh();
            updateCollapseIconVisibility();
            for (Account account : AppGlobals.getSession().getAccountManager().getVisibleAccounts()) {
                if (account.getPrimaryFolder() == null)
                    AppGlobals.getSession().requestFolders(account);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (observer != null) {
            // Clearing the fragment reference first makes any change notification already queued
            // on the handler do nothing.
            observer.detach();
        }
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Removes the two listeners that showAccountDetails added to the session event bus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppGlobals.getSession().getEventBus().removeListener(accountObserver);
        AppGlobals.getSession().getEventBus().removeListener(foldersObserver);
    }

    /**
     * Shows the active stack and selects no specific folder.
     */
    public void showAccount(Account account, boolean refreshAccounts, boolean showSelectedOnBreadcrumb) {
        showAccountDetails(account, refreshAccounts, showSelectedOnBreadcrumb, true, null);
    }

    /**
     * Fills the header, icons, unread count, account list selection, stack filter and folder list
     * for targetAccount, then registers the event listeners. Except for the stale check and the
     * collection request, nothing runs when targetAccount is null.
     */
    public void showAccountDetails(Account targetAccount, boolean refreshAccounts, boolean showSelectedOnBreadcrumb, boolean showActiveStack, MailFolder selectedFolder) {

        this.showSelectedState = showSelectedOnBreadcrumb;

        // Makes the at-most-every-8-hours request for the folders of every visible account.
        if (refreshAccounts) {
            refreshAccountsIfStale();
        }

        // While the account manager reports isInCollection, folders of its primary account are
        // always requested.
        if(AppGlobals.getSession().getAccountManager().isInCollection()) {
            Account lastAccount = AppGlobals.getSession().getAccountManager().getPrimaryAccount();

            if(lastAccount != null)
            {
                AppGlobals.getSession().requestFolders(lastAccount);
            }


        }


        if (targetAccount != null) {

            // The aggregated account shows the "all accounts" title. The email view is made
            // invisible, which keeps its space, rather than gone.
            if (targetAccount.isAggregated()) {
                headerDescription.setText(getActivity().getResources().getString(R.string.all_accounts));
                accountEmail.setVisibility(View.INVISIBLE);
            } else {
                headerDescription.setText(targetAccount.getDescription());
                accountEmail.setText(targetAccount.getEmail());
                accountEmail.setVisibility(View.VISIBLE);
            }

            // Clears any prompt handler left by an earlier aggregated view.
            accountEmail.setOnClickListener(null);
            accountEmail.setClickable(false);

            if (!targetAccount.isAggregated()) {
                // A non-aggregated account that is not usable gets the attention icon, which asks
                // the host to handle the account. A usable account with a captcha gets the captcha
                // icon instead.
                if (!targetAccount.isUsable()) {

                    boolean showAttention = true;

                    // In a collection, the attention icon is hidden for an account that is not
                    // primary and whose status is not 1; in every other case it is shown.
                    if(AppGlobals.getSession().getAccountManager().isInCollection()){
                        if (!targetAccount.isPrimary() && targetAccount.getStatus() != 1) {
                            showAttention = false;
                        } else {
                            showAttention = true;
                        }
                    }

                    if (showAttention) {
                        captchaIcon.setVisibility(View.GONE);
                        attentionIcon.setVisibility(View.VISIBLE);
                        attentionIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SwipeListener listener = getListener();
                                if (listener != null) {
                                    listener.onDownloadFinished(targetAccount, true);
                                }
                            }
                        });
                    } else {
                        captchaIcon.setVisibility(View.GONE);
                        attentionIcon.setVisibility(View.GONE);
                    }
                } else if (targetAccount.isCaptcha()) {
                    attentionIcon.setVisibility(View.GONE);
                    captchaIcon.setVisibility(View.VISIBLE);

                    captchaIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppGlobals.getSession().getCaptchaManager().startCaptchaFlow(targetAccount.getAccountId());
                        }
                    });
                } else {
                    captchaIcon.setVisibility(View.GONE);
                    attentionIcon.setVisibility(View.GONE);
                }
            } else {
                // For the aggregated view, the first account needing re-authentication wins over
                // any flagged captcha account. The email line is reused as a tappable prompt
                // naming that account.
                final List<Account> reauthAccounts = AppGlobals.getSession().getAccountManager().getReauthAccounts();
                final List<Account> captchaAccounts = AppGlobals.getSession().getAccountManager().getFlaggedAccounts();

                if (reauthAccounts.size() > 0) {
                    View.OnClickListener reauthOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SwipeListener listener = getListener();
                            if (listener != null) {
                                listener.onDownloadFinished(reauthAccounts.get(0), true);
                            }
                        }
                    };
                    accountEmail.setVisibility(View.VISIBLE);
                    accountEmail.setText(getString(R.string.reauth_account, reauthAccounts.get(0).getDescription()));
                    accountEmail.setOnClickListener(reauthOnClickListener);
                    captchaIcon.setVisibility(View.GONE);
                    attentionIcon.setVisibility(View.VISIBLE);
                    attentionIcon.setOnClickListener(reauthOnClickListener);
                } else if (captchaAccounts.size() > 0) {
                    View.OnClickListener captchaOnClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppGlobals.getSession().getCaptchaManager().startCaptchaFlow(captchaAccounts.get(0).getAccountId());
                        }
                    };
                    accountEmail.setVisibility(View.VISIBLE);
                    accountEmail.setText(getString(R.string.solve_captcha_for_account, captchaAccounts.get(0).getDescription()));
                    accountEmail.setOnClickListener(captchaOnClickListener);
                    attentionIcon.setVisibility(View.GONE);
                    captchaIcon.setVisibility(View.VISIBLE);
                    captchaIcon.setOnClickListener(captchaOnClickListener);
                } else {
                    captchaIcon.setVisibility(View.GONE);
                    attentionIcon.setVisibility(View.GONE);
                }
            }

            // Aggregated accounts use the session's total. Others use the primary folder's unread
            // count, or 0 while that folder is missing.
            int unreadCount = 0;

            if(targetAccount.isAggregated())
                unreadCount = AppGlobals.getSession().getTotalUnreadCount();
            else if (targetAccount.getPrimaryFolder() != null)
                unreadCount = targetAccount.getPrimaryFolder().getUnreadCount();

            if (unreadCount > 0) {
                String unreadCountStr;
                // Counts at or above the resource limit show the fixed max string. Smaller counts
                // use the locale's integer format, so 1234 shows as "1,234" in a US locale. A
                // count of 0 hides the badge.
                if (unreadCount >= getResources().getInteger(R.integer.folder_max_number_of_unread_displayed)) {
                    unreadCountStr = getResources().getString(R.string.max_unread_count);
                } else {
                    NumberFormat formatter = NumberFormat.getIntegerInstance(); //no decimal point
                    unreadCountStr = formatter.format(unreadCount);
                }
                headerUnreadCount.setVisibility(View.VISIBLE);
                headerUnreadCount.setText(unreadCountStr);
            } else {
                headerUnreadCount.setVisibility(View.GONE);
            }

            accountHeader.setContentDescription(targetAccount.getDescription());

            final Account account = targetAccount;

            // From here on accountId holds the target's id. Because of that, the later accountId
            // == 0 check tests the target account.
            accountId = account.getAccountId();

            accountHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the header opens the account's primary folder after 100 ms and adds
                    // it to the stack.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFolderSelected(account.getPrimaryFolder());
                        }
                    }, 100);
                }
            });


            // An empty or missing folder list triggers a folder request. The adapter below is
            // still built, from whatever list is there.
            List<MailFolder> folders = Utils.getPersonalFoldersNested(account);
            if (folders == null || folders.size() == 0) {
                Logger2.warn(logTag, "empty list");
                AppGlobals.getSession().requestFolders(account);
            }

            accountAdapter.setSelectedAccount(account, showSelectedOnBreadcrumb);

            NamedCount filter = AppGlobals.getSession().getActiveFilter();
            stackAdapter.setEditMode(editMode);
            StackFilter activeStack = getActiveStack(filter, showActiveStack);

            // The stack adapter marks the active stack only when getActiveStack allows it.
            stackAdapter.setFilter(account.getAccountId(), activeStack);

            // An explicit selectedFolder, as passed by onAccountClicked, overrides the session
            // filter. The filter rule is otherwise the same as in refreshFolders.
            if (selectedFolder != null) {
                filter = selectedFolder;
            } else if (filter != null && filter instanceof MailFolder && ((filter.getCount() == account.getAccountId()) || (accountId == 0))) {

            } else {
                filter = null;
            }

            folderAdapter = new SectionedFolderAdapter(getActivity(), folderList, this, Utils.getPersonalFoldersNested(account), true, true, 0, (MailFolder) filter, true, 0, showSelectedState);
            folderList.setAdapter(folderAdapter);

            // While the folder list scrolls, CHANGING transitions on the stacks block are turned
            // off, and they come back when scrolling stops. This needs Jelly Bean or later.
            folderList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (scrollState == SCROLL_STATE_IDLE) {
                            stacksLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                        } else {
                            stacksLayout.getLayoutTransition().disableTransitionType(LayoutTransition.CHANGING);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });

            // Registered on every call, paired with the removals in onDestroy.
            AppGlobals.getSession().getEventBus().addListener(accountObserver);
            AppGlobals.getSession().getEventBus().addListener(foldersObserver);
        }
    }

    /**
     * Requests folders for every visible account when more than 8 hours (28,800,000 ms) have
     * passed since the stored time, then stores the current time. For example, a stored time 9
     * hours old triggers the requests.
     */
    public void refreshAccountsIfStale() {
        Long lastUpdate = AppGlobals.getSession().getPreferences(getActivity()).getLastAccountPrefsCallTime();
        if (System.currentTimeMillis() - lastUpdate > 3600 * 8 * 1000L) {
            for (Account account : AppGlobals.getSession().getAccountManager().getVisibleAccounts()) {
                AppGlobals.getSession().requestFolders(account);
            }
            AppGlobals.getSession().getPreferences(getActivity()).setLastAccountPrefsCallTime(System.currentTimeMillis());
        }
    }

    /**
     * Asks the host to select the page for the account currently shown.
     */
    @Override
    public void onCreateRequested() {
        SwipeListener listener = getListener();
        if (listener != null) {
            listener.onPageSelected(accountId);
        }
    }

    @Override
    public void onAccountClicked(Account account) {
        // the list loads the pages of the session's account (DataModel.loadPage)
        AppGlobals.getSession().switchAccount(account);
        // Tapping the account already shown opens its primary folder without adding it to the
        // stack, then calls canSwipe. Both steps happen only when a host is attached.
        if (account.getAccountId() == accountId) {
            SwipeListener listener = getListener();
            if (listener != null) {
                openFolder(account.getPrimaryFolder(), false);
                listener.canSwipe();
            }
        } else {
            // For a different account, the header is rebuilt with that account's primary folder
            // selected and the active stack not shown, and then that folder is opened.
            showAccountDetails(account, true, showSelectedState, false, account.getPrimaryFolder());
            openFolder(account.getPrimaryFolder(), false);
            // runOnUiThread runs the block at once when already on the UI thread. It re-checks the
            // folder list and the collapse icon after the switch.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFolders();
                    updateCollapseIconVisibility();
                }
            });
        }
    }

    /**
     * The send flag is not used. Every request goes to the host's onDownloadFinished with true.
     */
    @Override
    public void onAccountActionRequested(Account account, boolean send) {
        SwipeListener listener = getListener();
        if (listener != null) {
            listener.onDownloadFinished(account, true);
        }
    }

    /**
     * Holds the fragment weakly so registering with the content resolver does not keep the
     * fragment alive.
     */
    static class NavigationObserver extends ContentObserver {
        WeakReference<AccountsNavigationFragment> fragmentRef;

        public NavigationObserver(Handler handler, AccountsNavigationFragment fragment) {
            super(handler);
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * After detach, onChange finds no fragment and only calls the superclass.
         */
        void detach() {
            fragmentRef = null;
        }

        @Override
        public void onChange(boolean selfChange) {
            AccountsNavigationFragment fragment = null;
            if (fragmentRef != null)
                fragment = fragmentRef.get();
            // Acts only while the fragment is added. It marks the list dirty when a folder adapter
            // and list exist, then refreshFolders rebuilds the list if the flag is set.
            if (fragment != null && fragment.isAdded()) {

                if (fragment.folderAdapter != null && fragment.folderList != null) {
                    fragment.folderListDirty = true;
                }

                fragment.refreshFolders();
            }
            super.onChange(selfChange);
        }

    }

    /**
     * Returns the filter as the active stack only when selection marking is on, the caller asks
     * for it, and the filter is a StackFilter. In every other case it returns null.
     */
    private StackFilter getActiveStack(NamedCount filter, boolean showActiveStack) {
        StackFilter stackFilter = null;
        if (showSelectedState && showActiveStack && filter != null && filter instanceof StackFilter)
            stackFilter = (StackFilter) filter;
        return stackFilter;
    }
}
