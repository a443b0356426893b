package com.garrobex.mobile.mail.ui.message;

import android.annotation.TargetApi;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.DismissEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.HtmlParser;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.CardFeedback;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@TargetApi(14)
public class MessageFragment extends BaseFragment
        implements View.OnTouchListener, LifecycleListener, AltoScrollView.ScrollListener,
        WebViewInterface.CommandCallback, ComposeCallback {

    /**
     * The column order is the cursor index order. MESSAGE_COLUMNS_WITH_SNIPPET inserts "snippet"
     * right after "subject", so every later column sits one index further on: "from_email" is
     * index 9 here and index 10 there. Index-based reads must match the array that was queried.
     */
    public static final String[] MESSAGE_COLUMNS = {
            "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged",
            "subject", "from_email", "from_name", "to_email", "to_name",
            "attachmentCount", "folder_name", "goodmail", "hasEmbededImages", "body", "show_images", "enable_links"
    };
    public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = {
            "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged",
            "subject", "snippet", "from_email", "from_name", "to_email", "to_name",
            "attachmentCount", "folder_name", "goodmail", "hasEmbededImages", "body", "show_images", "enable_links"
    };

    private boolean isReady = false;
    private String conversationId;
    private int selectedMessageId;
    private MessageListState messageListState;
    private MenuLabelCache accountManager;
    private MailView actionHandler;
    private ImageView starIcon;
    private FullMailMessage currentMessage;
    private Toolbar toolbar;

    LinearLayout headerContainer;
    TextView titleView2;

    SparseArray<String> attachmentNames = new SparseArray<String>();
    Handler handler2 = new Handler();

    boolean hasLoaded = false;
    EventListener<DismissEvent> refreshListener = new EventListener<DismissEvent>(DismissEvent.class) {
        @Override
        public boolean onEvent(DismissEvent event) {
            MessageFragment.this.clearSelection();
            return false;
        }
    };

    class MessageEntry {
        public String subject;
        public AttachmentLink attachment;
        public FullMailMessage message;
        protected MessageContainerHolder holder;

        MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subj, AttachmentLink att) {
            super();
            this.subject = subj;
            this.attachment = att;
            this.message = message;
            this.holder = holder;
        }

        /**
         * Drops all references so the entry holds nothing after clearing.
         */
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

        public MessageClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            this.holder = holder;
        }


        @Override
        public void onClick(View v) {
            if (AppGlobals.getSession().isOnline()) {
                reloadMessage(position, holder);
            } else {
                showConnectionError();
            }
        }
    }

    private class SelectClickListener implements View.OnClickListener {
        private int position;

        public SelectClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // In a conversation, every message is passed on once any message in it has
            // attachments. Otherwise only the clicked message is passed, and only if it has
            // attachments. An empty or null result shows nothing.
            if (isCollapsed(this.position)) {
                SparseArray<FullMailMessage> messages = new SparseArray<FullMailMessage>();
                if (Utils.isSendAllowed(conversationId)) {
                    if (messageListState != null) {
                        ArrayList<AttachmentLink> attachments = messageListState.collectAttachments();
                        if (attachments != null && attachments.size() > 0) {
                            messages = getMessages();
                        }
                    }
                } else {
                    FullMailMessage message = messageListState.getMessage(this.position);
                    if (message != null) {
                        ArrayList<AttachmentLink> attachments = message.getAttachments2();
                        if (attachments != null && attachments.size() > 0) {
                            messages.put(message.getId(), message);
                        }
                    }
                }
                if (messages != null && messages.size() > 0)
                    actionHandler.showItems(messages);
            }
        }
    }

    private class ShowImagesClickListener implements View.OnClickListener {
        private int position;
        /**
         * The holder is held weakly so the listener does not keep it alive. A click after it has
         * been collected is ignored.
         */
        private WeakReference<MessageContainerHolder> holderRef;

        public ShowImagesClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            this.holderRef = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(this.position) && holderRef != null) {
                MessageContainerHolder holder = holderRef.get();
                if (holder != null) {
                    holder.getEmbeddedImagesView().setVisibility(View.GONE);
                    MessageFilter.getInstance().block(this.position);
                    // Image loading is enabled before loadBody2 so the reloaded body fetches its
                    // images.
                    holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
                    FullMailMessage message = messageListState.getMessage(this.position);
                    showImagesFor(message);
                    Metrics.trackAction("Read Message - Show Images", account);
                    loadBody2(message, holder, "show");
                }
            }
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private int position;
        private String emailAddress;
        private Account account;
        private WeakReference<MessageContainerHolder> holder;

        public ItemClickListener(int position, Account account, String emailAddress, MessageContainerHolder holder) {
            this.account = account;
            this.position = position;
            this.emailAddress = emailAddress;
            this.holder = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(this.position) && holder != null) {
                MessageContainerHolder viewHolder = holder.get();
                if (viewHolder != null) {
                    FullMailMessage message = messageListState.getMessage(this.position);
                    alwaysShowImages(viewHolder, message, true);
                }
            }
        }
    }

    /**
     * A listener is attached only when the sender has a non-empty address and the row has the
     * do-not-block view.
     */
    private void bindAddressClick(int position, Account account, MessageContainerHolder holder) {

        if (holder != null) {
            String emailAddress = null;
            FullMailMessage message = messageListState.getMessage(position);
            if (message != null) {
                EmailAddress fromAddress = message.getFrom();
                if (fromAddress != null) {
                    emailAddress = fromAddress.getAddress();

                    if (!TextUtils.isEmpty(emailAddress)) {
                        TextView doNotBlockView = holder.getDoNotBlockView();
                        if (doNotBlockView != null)
                            doNotBlockView.setOnClickListener(new ItemClickListener(position, account, emailAddress, holder));
                    }
                }
            }
        }
    }


    private void bindActionButtons(int i, MessageContainerHolder holder) {

        if (holder != null) {

            // The from view, the to container and the hide-details view share one listener, so
            // each of them toggles the same header.
            HeaderToggleListener toggleListener = new HeaderToggleListener(i, holder);
            holder.getFromView().setOnClickListener(toggleListener);
            holder.getToContainer().setOnClickListener(toggleListener);
            BackgroundDrawables.setBackgroundRes(holder.getToContainer(), R.color.mail_purple_color, true);

            View hideView = holder.getHideDetailsView();
            hideView.setOnClickListener(toggleListener);
            BackgroundDrawables.setBackgroundRes(hideView, R.color.mail_purple_color, true);

        }
    }

    public SparseArray<FullMailMessage> getMessages() {
        return messageListState != null ? messageListState.getMessages() : null;
    }

    public void toggleFlagged(boolean flag) {
        // Acts only when the selected message passes isCollapsed. The flag argument is the current
        // state, so true means the message gets unflagged.
        if (isCollapsed(selectedMessageId)) {
            FullMailMessage message = messageListState.getMessage(selectedMessageId);
            if (message != null) {
                HashMap<Pair<Integer, Integer>, SelectedMessage> messages = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
                boolean single = true;
                // In a conversation, clearing the flag applies to every flagged message of the thread
                if (Utils.isSendAllowed(conversationId) && flag) {
                    SparseArray<FullMailMessage> fullMessages = messageListState.getMessages();
                    if (fullMessages != null && fullMessages.size() > 0) {
                        // Entries are keyed by (account id, message id), so each message enters
                        // the request at most once.
                        for (int k = 0; k < fullMessages.size(); k++) {
                            FullMailMessage fullMsg = fullMessages.valueAt(k);
                            if (fullMsg != null && fullMsg.isFlagged()) {
                                int id = fullMsg.getId();
                                if (fullMsg.isFlagged()) {
                                    fullMsg.setFlagged(!flag);
                                    SelectedMessage newMessage = new SelectedMessage(fullMsg.getId(), fullMsg.getAccountId(), fullMsg.getLid(), fullMsg.getFolderName(), fullMsg.getCid(), fullMsg.getGid(), fullMsg.getDate(), fullMsg.getMessageInfo().type);
                                    messages.put(Utils.makePair(fullMsg.getAccountId(), id), newMessage);
                                }
                            }
                        }
                    }
                    single = false;
                }
                if (single) {
                    message.setFlagged(!flag);
                    SelectedMessage newMessage = new SelectedMessage(message.getId(), message.getAccountId(), message.getLid(), message.getFolderName(), message.getCid(), message.getGid(), message.getDate(), message.getMessageInfo().type);
                    messages.put(Utils.makePair(message.getAccountId(), message.getId()), newMessage);
                }
                // The local models are already updated here, so the star and header show the new
                // state before the session request is sent.
                setStarred(!flag);
                setHeaderVisibility(!flag, messageListState.getRowHolder(selectedMessageId), messageListState.getItemView(selectedMessageId));
                AppGlobals.getSession().flagMessages(messages, !flag, false, false, -1, getMessageListType(), null, message.getFolderName(), null, null, null);
            }
        }
    }

    public void setStarred(boolean flag) {
        if (actionHandler != null) {
            if (currentMessage != null) {
                // The star and unstar actions are kept opposite, so the menu shows exactly one of
                // them. Nothing changes when there is no action handler or current message.
                isReady = flag;
                accountManager.putState(R.id.action_star, !flag);
                accountManager.putState(R.id.action_unstar, flag);
                starIcon.setVisibility(flag ? View.VISIBLE : View.GONE);
                updateToolbar();
            }
        }
    }

    /**
     * A single view updates its own toolbar menu. Otherwise the action states go out through the
     * action handler.
     */
    private void updateToolbar() {
        if (isSingleView()) {
            Utils.updateToolbarMenu(toolbar, accountManager, this, actionHandler);
        } else {
            actionHandler.showBinding(accountManager, accountEmail);
        }
    }


    /**
     * This only ever shows the overflow button. The button appears in a conversation with more
     * than one message.
     */
    protected void showMultiIndicator(MessageContainerHolder holder) {

        if (holder != null) {
            if (Utils.isSendAllowed(conversationId) && messageListState.getMessageCount() > 1) {
                holder.getMoreActionsView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false for a null or empty list. messageListState must be non-null.
     */
    public boolean hasFlaggedMessages() {
        SparseArray<FullMailMessage> messages = messageListState.getMessages();
        if (messages != null && messages.size() > 0) {
            for (int k = 0; k < messages.size(); k++) {
                FullMailMessage message = messages.valueAt(k);
                if (message != null && message.isFlagged()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void bindMessageRow(FullMailMessage message, MessageContainerHolder holder, boolean canForward) {
        bindMessageRowWithOptions(message, holder, canForward, false);
    }

    private void bindMessageRowWithOptions(FullMailMessage message, MessageContainerHolder holder, boolean canForward, boolean isTestMode) {
        if ((message != null) && (holder != null)) {
            boolean multi = false;
            int visibility = View.GONE;

            // Test mode never gets the overflow menu. Visibility is set in both cases, so a row
            // that no longer qualifies hides the button.
            if (!isTestMode && Utils.isSendAllowed(conversationId) && messageListState.getMessageCount() > 1) {
                multi = true;
                OverflowMenuListener menuListener = new OverflowMenuListener(message, canForward);
                holder.getMoreActionsView().setOnClickListener(menuListener);
                visibility = View.VISIBLE;
            }

            holder.getMoreActionsView().setVisibility(visibility);
            TextView messageTime = holder.getTimeView();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageTime.getLayoutParams();
            // Without the overflow button the time keeps the regular right margin
            int right = multi ? 0 : getResources().getDimensionPixelSize(R.dimen.message_read_margin_leftright);
            params.setMargins(params.leftMargin, params.topMargin, right, params.bottomMargin);
            messageTime.setLayoutParams(params);
        }
    }

    void printMessage(int position) {
        FullMailMessage message = messageListState.getMessage(position);
        if (message != null) {
            String printBody = message.getTextBody();
            if (TextUtils.isEmpty(printBody)) {
                String body = message.getBody();
                try {
                    // An empty or null body passes through unchanged. Only a null result, from a
                    // null body or a caught OutOfMemoryError, takes the reload branch below.
                    printBody = TextUtils.isEmpty(body) ? body : HtmlParser.htmlToText(body);
                } catch (OutOfMemoryError e) {
                    printBody = null;
                    System.gc();
                    Logger2.error("AolMail - MessageFragment", "caught OOM when calling HtmlParser.htmlToText(body)");
                    Utils.logException(new Exception(e.getMessage()));
                }
            }

            if (printBody != null) {
                String subject = message.getSubject();
                String jobName = TextUtils.isEmpty(subject) ? getString(R.string.print_message_job_name_no_subject) : subject;
                Utils.shareText(getActivity(), jobName, printBody);
            } else {
                loadMessage(message);
                Toast.makeText(getActivity(), R.string.print_body_no_ready, Toast.LENGTH_SHORT).show();
            }
        }
    }

    boolean canMoveMessage(FullMailMessage message) {
        boolean running = false;

        // The card type is read through getActivity(), so the check needs an attached fragment.
        // Otherwise the answer is false.
        if (isAdded() && !isDetached()) {

            int m_id = message != null ? message.getId() : -1;
            int g_id = message != null ? message.getAccountId() : -1;

            // A null message gives ids of -1. Only an online-capable fragment falls back to the
            // selected message and its own account. A pair still holding -1 leaves the result
            // false.
            if ((m_id == -1) && isOnlineCapable())
                m_id = selectedMessageId;
            if ((g_id == -1) && isOnlineCapable())
                g_id = accountId;
            if ((m_id != -1 && g_id != -1)) {
                int cardtype = DbQueryHelper.getCardType(getActivity(), m_id, g_id);
                // A message without a folder is judged by defaultFolder. Moving needs card type 0,
                // a non-empty defaultFolder, and a folder other than DELETED, SENT, DRAFTS or
                // SPAM, compared ignoring case.
                String folder = message != null ? message.getFolderName() : "";
                if (TextUtils.isEmpty(folder))
                    folder = defaultFolder;
                running = (cardtype == 0
                        && !TextUtils.isEmpty(defaultFolder)
                        && !folder.equalsIgnoreCase("DELETED")
                        && !folder.equalsIgnoreCase("SENT")
                        && !folder.equalsIgnoreCase("DRAFTS")
                        && !folder.equalsIgnoreCase("SPAM")
                );
            }
        }
        return running;
    }

    private void toggleFlaggedAt(int position) {
        FullMailMessage message = messageListState.getMessage(position);
        if (message != null) {
            boolean current = message.isFlagged();
            message.setFlagged(!current);
            SelectedMessage newMessage = new SelectedMessage(message.getId(), message.getAccountId(), message.getLid(), message.getFolderName(), message.getCid(), message.getGid(), message.getDate(), message.getMessageInfo().type);
            HashMap<Pair<Integer, Integer>, SelectedMessage> messages = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
            messages.put(Utils.makePair(message.getAccountId(), message.getId()), newMessage);
            // setFlagged runs first so hasFlaggedMessages counts this change. The star stays on
            // while any message in the list is still flagged, not only this one.
            setStarred(hasFlaggedMessages());
            setHeaderVisibility(!current, messageListState.getRowHolder(position), messageListState.getItemView(position));
            AppGlobals.getSession().flagMessages(messages, !current, false, false, -1, getMessageListType(), null, message.getFolderName(), null, null, null);
        }
    }

    /**
     * True only for view types 10, 11, 8, 9 and 5. False when there is no active folder.
     */
    boolean isTaskRunning() {
        return activeFolder != null &&
                (
                        activeFolder.getViewType() == 10
                                || activeFolder.getViewType() == 11
                                || activeFolder.getViewType() == 8
                                || activeFolder.getViewType() == 9
                                || activeFolder.getViewType() == 5);
    }


    void sendFeedback(FullMailMessage message) {
        if (message != null) {
            Account account = AppGlobals.getSession().getAccountManager().getAccount(message.getAccountId());
            // The payload is a list holding one empty list. A missing sender is sent as an empty
            // string.
            ArrayList data = new ArrayList<>();
            data.add(new ArrayList());
            EmailAddress fromAddress = message.getFrom();
            String mid = message.getId() + "";
            AppGlobals.getSession().sendCardFeedback(account, "potentialcard", mid, fromAddress != null ? fromAddress.getAddress() : "", data);
            Utils.showToast(AppGlobals.appContext, AppGlobals.getString2(R.string.feedback_thank_you));
        }
    }

    /**
     * When stackFilter is non-null, message must be non-null. A sort order of -1 skips everything.
     */
    void saveAttachments(FullMailMessage message, StackFilter stackFilter) {
        if (stackFilter != null) {
            int id = message.getId();
            int aid = message.getAccountId();
            int cardType = stackFilter.getSortOrder();
            String selection = stackFilter.getQuery();
            if (cardType != -1) {
                ArrayList<Integer> positives = new ArrayList<Integer>();
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(id + "");
                positives = DbQueryHelper.getFeedbackMessageIds(getActivity(), selection, aid, ids);
                if (!positives.isEmpty()) {
                    ArrayList<CardFeedback> feedBacks = new ArrayList<CardFeedback>();
                    String[] msgIds = new String[positives.size()];
                    // Every matching id is reported with the sender of this message.
                    for (int i = 0; i < positives.size(); i++) {
                        int mid = positives.get(i);
                        EmailAddress fromAddress = message.getFrom();
                        CardFeedback feedback = new CardFeedback(mid, fromAddress != null ? fromAddress.getAddress() : "", aid, selection);
                        feedBacks.add(feedback);
                    }
                    Account account = AppGlobals.getSession().getAccountManager().getAccount(aid);
                    // The thanks message appears only after feedback was actually submitted.
                    if (!feedBacks.isEmpty()) {
                        AppGlobals.getSession().submitFeedback(account, feedBacks);
                        Utils.showFeedbackThanks(getActivity());
                    }
                }
            }
        }
    }

    void moveMessages(FullMailMessage message, StackFilter stackFilter) {
        if (stackFilter != null) {

            int id = message.getId();
            int aid = message.getAccountId();
            int cardType = stackFilter.getSortOrder();
            String selection = stackFilter.getQuery();

            if (cardType != -1) {

                ArrayList<String> ids = new ArrayList<String>();
                ids.add(id + "");
                List<SelectedMessage> selectedMessages = DbQueryHelper.getSelectedMessages(getActivity(), selection, aid, ids);

                // Every match is enqueued with action 1 before one flush, then the category is
                // changed. No matches means no queue or category change.
                if (selectedMessages.size() > 0) {
                    for (SelectedMessage item : selectedMessages) {
                        AppGlobals.getSession().getActionQueue().enqueue(item, 1);
                    }
                    AppGlobals.getSession().getActionQueue().flush(false);
                    MessageActionManager.getInstance().changeCategory(stackFilter.getQuery(), null);
                }
            }
        }
    }


    /**
     * Returns 6 in single view, 5 for a conversation that passes isSendAllowed, and 1 otherwise.
     */
    private int getMessageListType() {
        return isSingleView() ? 6 :
                Utils.isSendAllowed(conversationId) ? 5 : 1;
    }

    private void setReplyButton(FullMailMessage message, boolean replyAll) {
        if (message != null) {
            int id = message.getId();
            int aid = message.getAccountId();
            // Only the selected message drives the reply button and menu.
            if (id == selectedMessageId) {

                if (displayFabReply) {
                    int newId = replyAll ? R.drawable.fab_icon_replyall : R.drawable.fab_icon_reply;
                    // Reply-all passes mode 37 and plain reply passes 36 to the delayed click.
                    int mode = replyAll ? 37 : 36;
                    composeButton.setImageResource(newId);
                    composeButton.setOnClickListener(new DelayedClickListener(id, aid, replyAll, mode));
                    int stringId = replyAll ? R.string.message_replyall_option : R.string.message_reply_option;
                    Utils.setLongClickToast(stringId, 0, composeButton);
                }

                // Reply-all and share states change only with a non-empty default folder other
                // than DRAFTS.
                if (!TextUtils.isEmpty(defaultFolder) && !defaultFolder.equalsIgnoreCase("DRAFTS")) {
                    accountManager.putState(R.id.action_reply_all, replyAll);
                    accountManager.putState(R.id.submenu_action_reply_all, replyAll);
                    accountManager.putState(R.id.action_share, true);
                    updateToolbar();
                }
            }
        }
    }

    private boolean openCompose(int messageId, int accountId, boolean replyAll, int state) {
        // The compose benchmark starts before the details are shown. The result is true even when
        // there is no action handler.
        AppBenchmarker.getInstance().startSession("compose");
        ExpandedInfo expandedInfo = new ExpandedInfo(messageId, accountId, replyAll, getMessageListType());
        CardMeta meta = new CardMeta(state, null, 0, expandedInfo, accountId);
        if (actionHandler != null) {
            actionHandler.showDetails(meta);
        }
        return true;
    }

}
