package com.garrobex.mobile.mail.ui.message;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.DismissEvent;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.event.NoopEvent;
import com.garrobex.mobile.mail.event.PagingEvent;
import com.garrobex.mobile.mail.event.ReloadEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.MailUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.ComposeQueryHandler;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import java.util.Enumeration;
import java.util.Hashtable;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener,
        AltoScrollView.ScrollListener, WebViewInterface.CommandCallback, ComposeCallback {
    Hashtable<String, AttachmentView> attachmentViews;
    private MessageListState messageStore;
    private int selectedMessageId;
    private int groupId;
    private String conversationId;
    private int conversationCount;
    private int headerColorType;
    private LayoutInflater layoutInflater;
    private TextView subjectView;
    private TextView titleView;
    private TextView dateView;
    TextView titleView2;
    ImageView iconView;
    private RelativeLayout headerLayout;
    private Toolbar toolbar;
    private View headerView;
    private int originalMessageId;
    private Handler handler;
    private View loadingIndicator;
    private String defaultFolder = "";
    public final static String[] MESSAGE_COLUMNS = {"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged",
            "subject", "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
            "hasEmbededImages", "body", "show_images", "enable_links"};
    /**
     * Same as MESSAGE_COLUMNS but with snippet inserted after subject, so every column from
     * from_email onward sits one index later.
     */
    public final static String[] MESSAGE_COLUMNS_WITH_SNIPPET = {"_id", "lid", "date", "cid", "aid", "gid", "seen",
            "flagged", "subject", "snippet", "from_email", "from_name", "to_email", "to_name", "attachmentCount",
            "folder_name", "goodmail", "hasEmbededImages", "body", "show_images", "enable_links"};
    private MailView actionHandler;
    private Account account;
    private ImageView attachmentIcon;
    private ImageView starIcon;
    private AltoScrollView scrollView;
    private MenuLabelCache accountManager;
    private WebViewInterface webInterface;
    private boolean displayFabReply;
    private boolean isEditing;
    private FloatingActionButton replyButton;
    private MessageContainerHolder collapsedHeader;
    private View footerView;
    private int grayTimeTextColor;
    private int accentColor;

    LinearLayout headerContainer;
    LinearLayout bodyContainer;
    View emptyView;
    TextView errorText;

    Runnable pendingRunnable;
    private String accountEmail;
    private int accountId = 0;
    boolean loaded = false;
    // used to detect if accessiblity is enabled
    boolean accessibilityEnabled = false;

    boolean disposed = false;

    private int selectedMessageId2 = -1;
    private int viewMode = RowItem.TYPE_TERTIARY;

    /**
     * Keyed by int rather than by string, unlike attachmentViews.
     */
    SparseArray<String> attachmentNames = new SparseArray<String>();
    private boolean isFlagged = false;


    private boolean fabHidden = false;
    private boolean displayReplyAll = false;

    /**
     * 0 is the initial state, 2 means a load is wanted, and 1 means one has started.
     * requestRefresh never overwrites 1, so a second load cannot begin while one runs.
     */
    private int loadState = 0;

    private boolean activityCreated = false;
    /**
     * Same 0/2/1 scheme as loadState, but for reload(). While it is 1, reload() only refreshes the
     * toolbar.
     */
    private int loadState2 = 0;
    private boolean isFocused = false;

    private StackFilter activeFolder = null;

    EventListener<PagingEvent> attachmentListener = new EventListener<PagingEvent>(PagingEvent.class) {

        @Override
        public boolean onEvent(PagingEvent event) {
            // Only enabled paging events are forwarded, passing total and limit.
            if (event.isEnabled()) {
                onMessageRemoved(event.getTotal(), event.getLimit());
            }
            return false;
        }
    };

    EventListener<GridEvent> eventListener = new EventListener<GridEvent>(GridEvent.class) {

        @Override
        public boolean onEvent(GridEvent event) {
            // Only visible grid events are forwarded, passing columns and x.
            if (event.isVisible()) {
                onMessageRemoved(event.getColumns(), event.getX());
            }

            return false;
        }
    };
    Handler handler2 = new Handler();

    boolean delayElapsed = false;
    String loadedMessageKey = "";

    /**
     * Each of these three events clears the current selection and nothing else.
     */
    EventListener<NoopEvent> folderChangeListener = new EventListener<NoopEvent>(
            NoopEvent.class) {

        @Override
        public boolean onEvent(NoopEvent event) {
            clearSelection();
            return false;
        }
    };
    EventListener<ReloadEvent> contactSyncListener = new EventListener<ReloadEvent>(
            ReloadEvent.class) {

        @Override
        public boolean onEvent(ReloadEvent event) {
            clearSelection();
            return false;
        }
    };
    EventListener<DismissEvent> refreshListener = new EventListener<DismissEvent>(
            DismissEvent.class) {

        @Override
        public boolean onEvent(DismissEvent event) {
            clearSelection();
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // State is restored only while not focused. The keys must match the ones written when the
        // state was saved.
        if (!isFocused && savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("MessageFragmentSavedInstanceState");
            originalMessageId = bundle.getInt("MessageFragmentSavedInstanceState_original_messageId");
            selectedMessageId = bundle.getInt("MessageFragmentSavedInstanceState_messageId");
            groupId = bundle.getInt("MessageFragmentSavedInstanceState_messageGId");
            viewMode = bundle.getInt("MessageFragmentSavedInstanceState_list_type");
            defaultFolder = bundle.getString("MessageFragmentSavedInstanceState_folder_name");
            accountId = bundle.getInt("MessageFragmentSavedInstanceState_accountId");
            conversationCount = bundle.getInt("MessageFragmentSavedInstanceState_convCount");
            conversationId = bundle.getString("MessageFragmentavedInstanceState_cid");
            headerColorType = bundle.getInt("MessageFragmentSavedInstanceState_currentMLFilter");
            selectedMessageId2 = bundle.getInt("MessageFragmentSavedInstanceState_selectedMessageId");

            account = AppGlobals.getSession().getAccountManager()
                    .getAccount(accountId);
            fabHidden = bundle.getBoolean("MessageFragmentSavedInstanceState_replyBarNeedsTobeHidden");
            displayReplyAll = bundle.getBoolean("MessageFragmentSavedInstanceState_displayReplyAll");
            isFlagged = bundle.getBoolean("MessageFragmentSavedInstanceState_replyBarOpenedManually");
            accountEmail = bundle.getString("MessageFragmentSavedInstanceState_fragmentName");
            displayFabReply = bundle.getBoolean("MessageFragmentSavedInstanceState_displayFABReply");
            // A restored fragment is put straight into the "load wanted" state, so
            // onActivityCreated reloads the saved message.
            loadState = 2;
            loadState2 = 2;
        }

        // onCreateView can run again on the same instance once setRetainInstance(true) is set.
        // Resetting the flag lets dispose() release the new view's listeners too.
        disposed = false;

        View view = inflater.inflate(R.layout.message_fragment, container,
                false);
        layoutInflater = inflater;
        headerView = view.findViewById(R.id.message_header_container);
        subjectView = (TextView) view.findViewById(R.id.message_subject);
        dateView = (TextView) view.findViewById(R.id.snoozed_text);
        headerLayout = (RelativeLayout) view.findViewById(R.id.unsubscribe_container);
        titleView2 = (TextView) view.findViewById(R.id.unsubscribe_text);
        titleView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unsubscribe is offered only when the message allows it. A null message or one
                // that cannot unsubscribe makes the tap do nothing.
                if (getDraftMessage() != null && getDraftMessage().canUnsubscribe())
                    shareMessage(getDraftMessage());
            }

        });
        iconView = (ImageView) view.findViewById(R.id.unsubscribe_cancel_button);
        iconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissUnsubscribeBar(getDraftMessage());
            }
        });
        titleView = (TextView) view
                .findViewById(R.id.message_thread_count_text);
        attachmentIcon = (ImageView) view
                .findViewById(R.id.message_attachment_icon);
        starIcon = (ImageView) view.findViewById(R.id.message_star_icon);
        replyButton = (FloatingActionButton) view.findViewById(R.id.reply_fab);
        scrollView = (AltoScrollView) view
                .findViewById(R.id.message_scroll_view);
        scrollView.setOnTouchListener(this);
        scrollView.setScrollViewListener(this);

        headerContainer = (LinearLayout) view.findViewById(R.id.message_container);
        bodyContainer = (LinearLayout) view.findViewById(R.id.old_messages_container);
        emptyView = view.findViewById(R.id.old_messages_count_container);
        errorText = (TextView) emptyView.findViewById(R.id.older_messages_count);
        // With the reply FAB disabled the button stays gone. setupReplyFab then builds no runnable
        // to show it.
        if (!displayFabReply)
            replyButton.setVisibility(View.GONE);

        footerView = (View) view.findViewById(R.id.message_undo_layout);
        // Built from selectedMessageId and conversationId as they stand at this point, so values
        // restored above are included.
        accountManager = new MenuLabelCache(this.selectedMessageId, Utils.isSendAllowed(this.conversationId));
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        messageStore = new MessageListState();

        AppGlobals.getSession().getEventBus()
                .addListener(messageLoadListener2);
        AppGlobals.getSession().getEventBus()
                .addListener(downloadCompleteListener);
        AppGlobals.getSession().getEventBus()
                .addListener(accountReadyListener2);
        AppGlobals.getSession().getEventBus().addListener(folderChangeListener);
        AppGlobals.getSession().getEventBus()
                .addListener(contactSyncListener);
        AppGlobals.getSession().getEventBus().addListener(refreshListener);
        AppGlobals.getSession().getEventBus()
                .addListener(eventListener);
        AppGlobals.getSession().getEventBus()
                .addListener(attachmentListener);
        AppGlobals.getSession().getEventBus()
                .addListener(draftListener);
        AppGlobals.getSession().getEventBus().addListener(pendingListener);

        // Read once per view creation, so a change made while the view exists is not seen.
        accessibilityEnabled = AppGlobals.getSession().accessibilityEnabled;
        Logger2.debug("AolMail - MessageFragment", "isAccessibilityEnabled " + accessibilityEnabled);
        webInterface = new WebViewInterface(this);

        initSeparateViewTimer();

        grayTimeTextColor = AppGlobals
                .appContext
                .getResources()
                .getColor(R.color.gray_time_text_color);

        int timeColorRes = ThemeManager.getMessageListTimeColor();

        accentColor = AppGlobals
                .appContext
                .getResources()
                .getColor(timeColorRes);

        toolbar = (Toolbar) view.findViewById(R.id.single_message_toolbar);
        // The toolbar appears only in single-message view. Otherwise the hosting screen supplies
        // its own.
        if (isSingleView()) {
            toolbar.setVisibility(View.VISIBLE);

            if (isEditing) {
                toolbar.setNavigationIcon(R.drawable.stack_nav_close);
            } else {
                toolbar.setNavigationIcon(R.drawable.arrow_back_white);
            }

            toolbar.setOnMenuItemClickListener(new MenuItemClickListener(MessageFragment.this));

            toolbar.inflateMenu(R.menu.read_view_menu);
            Menu menu = toolbar.getMenu();
            MenuItem archiveAction = menu.findItem(R.id.action_archive);
            MenuItem deleteAction = menu.findItem(R.id.action_delete);

            // Whichever of archive or delete is the preferred action is always shown, with the
            // highlighted background. The other is shown only if room allows.
            if (AppGlobals.getSession()
                    .getPreferences(getActivity())
                    .isArchiveAsAction(false)) {
                archiveAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                deleteAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                BackgroundDrawables.setSelectedBackground(archiveAction.getActionView(), R.color.white, true);
            } else {
                archiveAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                deleteAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                BackgroundDrawables.setSelectedBackground(deleteAction.getActionView(), R.color.white, true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // actionHandler is null if the activity did not implement MailView; see
                    // onAttach.
                    actionHandler.showStatus(isSingleView(), accountEmail);
                }
            });

            int color;
            // A folder whose view type is 6 colors the toolbar with its own color, lightened.
            // Every other case uses the color for headerColorType.
            if (activeFolder != null && activeFolder.getViewType() == 6) {
                color = Utils.lightenColor(activeFolder.getColor());
            } else {
                color = StackColors.getToolbarColor(headerColorType);
            }

            ToolbarColors.setToolbarColorById(toolbar, color);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        handler = new Handler();

        loadingIndicator = view.findViewById(R.id.read_view_loading_progress_indicator);

        return view;
    }

    /**
     * The bar is hidden even with a null message. The flag is stored only when a message is given,
     * keyed by its account and unique id.
     */
    void dismissUnsubscribeBar(MailMessage messageWithLinks) {
        headerLayout.setVisibility(View.GONE);
        if (messageWithLinks != null)
            MailUtils.insertDataFlag(getActivity(), messageWithLinks.getAccountId(), messageWithLinks.getUniqueId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isSingleView()) {
            // In single view the instance survives configuration changes, so its fields outlive
            // the view.
            setRetainInstance(true);
        }

        // The FAB runnable is built before the first load so it exists by the time the load
        // finishes.
        setupReplyFab();
        // This must be set before loadConversation(), which checks it and does nothing without it.
        activityCreated = true;
        loadConversation();

        if (isSingleView()) {
            hideLoadingIndicator();
        }
    }

    void hideLoadingIndicator() {
        // The activity layout may lack this container, hence the null check.
        View loadingIndicator2 = getActivity().findViewById(R.id.message_loading_progress_container);
        if (null != loadingIndicator2) {
            loadingIndicator2.setVisibility(View.GONE);
        }
    }

    /**
     * The fragment's own indicator is shown and the activity-level one hidden, so at most one
     * spinner is visible.
     */
    void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            hideLoadingIndicator();
        }
    }

    private void setupReplyFab() {
        if (displayFabReply) {
            // The FAB starts hidden even when enabled. It appears only after pendingRunnable runs
            // and sets delayElapsed.
            replyButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                replyButton.setRippleColor(getResources()
                        .getColor(R.color.white_opaque_50));

            // Replaces the handler created by the field initializer, so dispose() removes
            // pendingRunnable from the handler it was posted to.
            handler2 = new Handler();
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // The runnable may fire after the fragment is removed. It does nothing then,
                    // so it never touches a detached fragment.
                    if (handler2 == null || !isAdded()) {
                        return;
                    }

                    // Drops any other queued copies, so the button is animated in only once.
                    handler2.removeCallbacks(pendingRunnable);
                    delayElapsed = true;
                    showComposeButtonAnimated();
                }
            };
        }
    }

    private boolean isSingleView() {
        return viewMode == RowItem.TYPE_TERTIARY;
    }

    public void requestRefresh(boolean isNew) {
        // A new-message refresh marks a reload as wanted, unless one is already running.
        if (isNew && loadState2 != 1) {
            loadState2 = 2;
        }

        if (loadState != 1) {
            loadState = 2;
            loadConversation();
        }
    }

    public void loadConversation() {
        // A load needs three things: the fragment still attached, a request pending (2), and
        // onActivityCreated having run. Moving to 1 right away keeps repeat calls from adding the
        // same views twice.
        if (!isDetached() && (loadState == 2) && activityCreated) {
            loadState = 1;
            if (isOnlineCapable()) {
                // The selected message is recorded as expanded and its holder is stored before
                // binding, so later lookups by id find it.
                messageStore.addExpandedId(selectedMessageId);

                collapsedHeader = createMessageView();

                if (collapsedHeader != null) {
                    messageStore.putRowHolder(selectedMessageId, collapsedHeader);

                    headerContainer.addView(collapsedHeader.getContainer());

                    bindMessageViews(selectedMessageId, collapsedHeader, null);

                    refreshAt(1);

                    showLoadingIndicator();
                    queryMessageDetails();
                }
            } else {
                // In this branch a collapsed row is added first but kept hidden, and the full
                // message view is placed below it.
                currentRow = new CollapsedMessageHolder(layoutInflater);
                currentRow.getView().setVisibility(View.GONE);
                headerContainer.addView(currentRow.getView());
                currentHolder = createMessageView();
                if (currentHolder != null) {
                    headerContainer.addView(currentHolder.getContainer());

                    showLoadingIndicator();
                    loadConversationMessages(false);
                }
            }
        }
    }

    /**
     * If a reload is already running, only the toolbar is updated.
     */
    public void reload() {
        if (loadState2 != 1) {
            loadState2 = 2;
            refreshConversation();
        } else {
            updateToolbar();
        }
    }

    private void queryMessageDetails() {
        // The content resolver comes from the activity, so nothing is queried once the fragment is
        // detached or not yet added.
        if ((getActivity() == null) || isDetached() || !isAdded()) {
            return;
        }

        // Marking the selected message as checked keeps it expanded; see isCollapsed.
        messageStore.setChecked(selectedMessageId, true);

        messageLoader = new ComposeQueryHandler(getActivity().getContentResolver(), queryListener);
        int token = 1000;

        StringBuilder str = new StringBuilder();
        // The LEFT JOIN keeps the message row even when no messagebody row exists for its gid and
        // aid. When a body row exists (b.toemail not null), its subject, snippet and attachment
        // count are used instead of the messages columns. isplaintext=0 selects the HTML body, any
        // other value the plain-text body. GROUP BY gid folds rows that share a gid into one, and
        // the max() columns collapse their snooze and pop values. For example, two joined rows
        // with snoozed 0 and 1 give snoozed 1.
        str.append("SELECT ")
                .append("messages.lid, messages.aid, messages.gid, messages.cid, messages.date, messages.folder_name, messages.draft, messages.seen, messages.official, messages.certified, messages.flagged,")
                .append("messages.goodmail, messages.show_images, messages.enable_links, messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.hasEmbededImages, max(snoozed) as snoozed, max(popped) as popped, max(snoozeDate) as snoozeDate, max(popDate) as popDate")
                .append(", ")
                .append("case when b.toemail is not null then b.attachmentCount else messages.attachmentCount end as attachmentCount, case when b.toemail is not null then b.subject else messages.subject end as subject, case when b.toemail is not null then b.snippet else messages.snippet end as snippet, ")
                .append("b.recepient, b.isplaintext, case when b.isplaintext=0 then b.htmlbody else  b.plaintextbody end as messagebody,  b.filename, b.isknownsender, b.from_list, b.has_link_and_images, b.cc, b.bcc, b.hasattachment, b.HASINLINE, b.reply_to, b.can_unsubscribe")
                .append(" FROM ").append("messages")
                .append(" LEFT JOiN ")
                .append("messagebody")
                .append(" b ON ")
                .append("messages.gid=b.gid")
                .append(" AND ")
                .append("messages.aid=b.aid")
                .append(" ")
                .append("WHERE messages.lid=? AND messages.aid=? GROUP BY messages.gid");

        String selection = str.toString();

        // The two placeholders are bound in order: local id first, then account id. Both are
        // turned into strings by concatenation.
        String[] selectionArgs = {selectedMessageId + "", getAccountId() + ""};
        messageLoader.runQuery(token,
                MailProviderContract.MessageColumns.contentUri,
                null,
                selection,
                selectionArgs,
                null);
    }

    public synchronized void dispose() {
        Logger2.debug("AolMail - MessageFragment", "calling MessageFragment.dispose()");

        // The disposed flag makes this run once per view, even though it is both synchronized and
        // called from onDestroyView.
        if (!disposed) {
            disposed = true;

            if (loadTask != null) {
                loadTask.cancel(true);
            }

            if (null != messageLoader) {
                messageLoader.clearListener();
            }

            if (handler2 != null) {
                handler2.removeCallbacks(pendingRunnable);
            }

            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }

            // Every listener added in onCreateView is removed here. Adding one there without
            // removing it here would leave it on the session event bus after the view is gone.
            AppGlobals.getSession().getEventBus()
                    .removeListener(messageLoadListener2);
            AppGlobals.getSession().getEventBus()
                    .removeListener(downloadCompleteListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(accountReadyListener2);
            AppGlobals.getSession().getEventBus().removeListener(folderChangeListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(contactSyncListener);
            AppGlobals.getSession().getEventBus().removeListener(refreshListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(eventListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(attachmentListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(draftListener);
            AppGlobals.getSession().getEventBus().removeListener(pendingListener);
            // accountReadyListener is removed only while isExpanded is set.
            if (isExpanded) {
                AppGlobals.getSession().getEventBus()
                        .removeListener(accountReadyListener);
            }

            hideLoadingIndicator();

            if (null != messageStore) {
                messageStore.clearAll();
            }

            // Entries are cleared before the table is emptied, so any references still held
            // elsewhere drop their message and holder. A failure while walking the entries is
            // logged and does not stop the table being cleared.
            if (attachmentStates != null) {

                try {
                    Enumeration<MessageEntry> aStates = attachmentStates.elements();
                    MessageEntry state;
                    while (aStates.hasMoreElements()) {
                        state = aStates.nextElement();
                        if (state != null) {
                            state.clear();
                        }
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                }

                attachmentStates.clear();

            }

            if (attachmentViews != null) {
                Enumeration<AttachmentView> aViews = attachmentViews.elements();
                AttachmentView view;
                while (aViews.hasMoreElements()) {
                    view = aViews.nextElement();
                    if (view != null) {
                        view.release();
                    }
                }
            }

            if (uiHandler != null) {
                uiHandler.removeCallbacks(loadCallback);
            }
        }
    }

    @Override
    public void onDestroyView() {

        // Only a task that is still pending or running is cancelled here. dispose() cancels again
        // without checking.
        if ((loadTask != null)
                && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
        Logger2.debug("AolMail - MessageFragment", "calling MessageFragment.onDestroyView()");

        dispose();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement MailView. If it does not, the error is logged and
        // actionHandler stays null rather than the attach failing.
        try {
            actionHandler = (MailView) activity;
        } catch (ClassCastException e) {
            Logger2.errorWithCause("AolMail - MessageFragment", activity.toString()
                    + " must implement listeners!", e);
            Utils.logException(e);
        }
    }

    /**
     * Holds one message's subject, attachment and view holder. clear() drops all four references
     * so dispose() can release them.
     */
    class MessageEntry {
        public String subject;
        public AttachmentLink attachment;
        public MailMessage message;
        protected MessageContainerHolder holder;

        MessageEntry(MailMessage message, MessageContainerHolder holder,
                String subject, AttachmentLink attachment) {
            this.subject = subject;
            this.attachment = attachment;
            this.message = message;
            this.holder = holder;
        }

        public void clear() {
            subject = null;
            attachment = null;
            message = null;
            holder = null;
        }

    }

    class MessageClickListener implements View.OnClickListener {

        private int position;
        private MessageContainerHolder holder;

        public MessageClickListener(int position, final MessageContainerHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // With the session disabled the tap shows the offline notice instead of reloading the
            // message.
            if (AppGlobals.getSession().isEnabled()) {
                reloadMessage(position, holder);
            } else {
                showOfflineMessage();
            }
        }
    }

    private class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {

        MessageFragment fragment;

        MenuItemClickListener(MessageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return Utils.handleMenuItemClick(item, fragment, actionHandler);
        }
    }


    /**
     * Nothing is bound for a null holder. The bind steps run in a fixed order on the same position
     * and holder.
     */
    private void bindMessageViews(final int position, MessageContainerHolder holder, CollapsedMessageHolder collapsedHolder) {
        if (holder != null) {
            bindActionButtons(position, holder);
            setRetryListener(position, holder);
            bindSubjectClickListener(position, holder);
            bindAddressClick(position, account, holder);
            setupWebView(position, holder);
            setupGestureDetector(position, holder);
            setupActions(position, holder, collapsedHolder);
        }
    }

    private void bindSubjectClickListener(final int position, MessageContainerHolder holder) {
        TextView emImagView = holder.getEmbeddedImagesView();
        if (emImagView != null) {
            emImagView.setOnClickListener(new ShowImagesClickListener(position, holder));
        }
    }

    private void showImagesFor(MailMessage message) {
        // The in-memory filter and the message object are updated first, then show_images=1 is
        // written for every row with this local id. If the write fails it is logged, and the
        // in-memory change stays until the row is read back.
        MessageFilter.getInstance().block(message.getLocalId());
        message.setImagesShown(true);
        try {
            ContentValues cv = new ContentValues();
            cv.put("show_images", Integer.valueOf(1));
            AppGlobals.getSession().getContext().getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "lid=?", new String[]{"" + message.getLocalId()});
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
        }
    }

    /**
     * A null message is ignored. Otherwise links are enabled in memory and then enable_links=1 is
     * stored, the same way images are shown.
     */
    private void enableLinksFor(MailMessage message) {
        if (message != null) {
            MessageFilter.getInstance().hide(message.getLocalId());
            message.setLinksEnabled(true);
            try {
                ContentValues cv = new ContentValues();
                cv.put("enable_links", Integer.valueOf(1));
                AppGlobals.getSession().getContext().getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "lid=?", new String[]{"" + message.getLocalId()});
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }
        }
    }

    /**
     * A message counts as collapsed whenever it is not marked checked in messageStore, including
     * ids never seen.
     */
    private boolean isCollapsed(int position) {
        return !messageStore.isChecked(position);
    }


}
