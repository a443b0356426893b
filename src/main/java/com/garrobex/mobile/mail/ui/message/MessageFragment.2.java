package com.garrobex.mobile.mail.ui.message;
import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.ContentQuery;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.task.MessageLoadTask;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.DebugLog;
import com.garrobex.mobile.mail.utils.PreferenceUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.DraftMessage;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.provider.MailContract.MessageColumns;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Shows the messages of one conversation and keeps their rows up to date.
@TargetApi(14)
public class MessageFragment extends BaseFragment implements View.OnTouchListener,
        LifecycleListener, AltoScrollView.ScrollViewListener, WebViewInterface.CommandCallback, ComposeCallback {
    public static final String[] MESSAGE_COLUMNS = new String[]{
            "_id", "lid",
            "date", "cid",
            "aid", "gid",
            "seen", "flagged",
            "subject", "from_email",
            "from_name", "to_email",
            "to_name", "attachmentCount", "folder_name", "goodmail", "hasEmbededImages"
            , "body", "show_images", "enable_links"

    };
    /**
     * Same as MESSAGE_COLUMNS with snippet after subject; the other columns keep their order.
     */
    public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = new String[]{
            "_id", "lid",
            "date", "cid",
            "aid", "gid",
            "seen", "flagged",
            "subject", "snippet", "from_email",
            "from_name", "to_email",
            "to_name", "attachmentCount", "folder_name", "goodmail", "hasEmbededImages"
            , "body", "show_images", "enable_links"
    };

    LinearLayout bottomBar;
    TextView titleView;
    private MessageListState messageStore;
    private int selectedMessageId;
    private String conversationId;
    private int conversationCount;
    private int headerColorType;

    private RelativeLayout headerLayout;
    private String defaultFolder = "";
    private MessageLoadTask loadTask;
    boolean loaded = false;

    private CollapsedMessageHolder draftRow;
    private Account account;
    private String accountEmail;

    private MailView actionHandler;
    private boolean hasAttachments;
    private boolean hasInlineImages;
    private long downloadedBytes;

    private long minDate;
    private int viewMode = RowItem.TYPE_TERTIARY;

    private boolean conversationLoaded = false;
    private FullMailMessage currentMessage;
    SparseArray<String> attachmentNames = new SparseArray<String> ();

    class BodyLoader {
        /**
         * The holder is held weakly so a pending body load does not keep a recycled row alive.
         */
        private WeakReference<MessageContainerHolder> holder;
        private WebView webView;
        private String body;
        private FullMailMessage message;

        public void bind(WebView view, MessageContainerHolder holder,
                         FullMailMessage message, String body) {
            this.body = body;
            this.webView = view;
            this.message = message;
            this.holder = new WeakReference<MessageContainerHolder>(holder);
        }
    }

    private class ShowImagesClickListener implements View.OnClickListener {
        private int position;
        /**
         * Held weakly; the click is ignored once the holder has been collected.
         */
        private WeakReference<MessageContainerHolder> holderRef;

        public ShowImagesClickListener(int messageId, MessageContainerHolder holder) {
            this.position = messageId;
            this.holderRef = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            // Acts only while the message is collapsed. position holds a message id, not a list
            // index.
            if (isCollapsed(position) && holderRef != null) {
                MessageContainerHolder holder = holderRef.get();
                if (holder != null) {
                    holder.getEmbeddedImagesView().setVisibility(View.GONE);

                    // The banner is hidden and the filter updated before the body reloads with
                    // images, so the reload uses the new setting.
                    MessageFilter.getInstance().block(position);

                    WebSettings webSettings = holder.getWebView()
                            .getSettings();
                    webSettings.setLoadsImagesAutomatically(true);
                    FullMailMessage msg = messageStore.getMessage(position);
                    showImagesFor(msg);
                    Metrics.trackAction("Read Message - Show Images", account);
                    loadBody2(msg, holder, "show");
                }
            }
        }
    }

    private class SelectClickListener implements View.OnClickListener {
        private int position;

        public SelectClickListener(int messageId) {
            this.position = messageId;
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(position)) {
                SparseArray<FullMailMessage> items = new SparseArray<FullMailMessage>();
                // When sending is allowed, every message is shown if any message in the store has
                // attachments. Otherwise only this message is shown, and only if it has
                // attachments.
                if (Utils.isSendAllowed(conversationId)) {
                    if (messageStore != null) {
                        ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
                        if (attachments != null && attachments.size() > 0) {
                            items = getMessages();
                        }
                    }
                } else {
                    FullMailMessage msg = messageStore.getMessage(position);
                    if (msg != null) {
                        ArrayList<AttachmentLink> attachments = msg.getAttachments2();
                        if (attachments != null && attachments.size() > 0) {
                            items.put(msg.getLocalId(), msg);
                        }
                    }
                }

                // Nothing is shown when no message qualifies.
                if (items != null && items.size() > 0) {
                    actionHandler.showItems(items);
                }
            }
        }
    }

    class MessageClickListener implements View.OnClickListener {
        private int position;
        private MessageContainerHolder holder;

        public MessageClickListener(int messageId, MessageContainerHolder holder) {
            this.position = messageId;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Reloading needs the network; offline, only a message is shown.
            if (AppGlobals.getSession().isOnline()) {
                reloadMessage(position, holder);
            } else {
                showOfflineMessage();
            }
        }
    }

    class MessageEntry {
        public FullMailMessage message;
        public AttachmentLink attachment;
        public String subject;
        protected MessageContainerHolder holder;

        MessageEntry(FullMailMessage message, MessageContainerHolder holder,
                     String subject, AttachmentLink attachment) {
            this.subject = subject;
            this.attachment = attachment;
            this.message = message;
            this.holder = holder;
        }

        /**
         * Drops every reference so a finished entry does not keep the message or its views alive.
         */
        public void clear() {
            this.subject = null;
            this.attachment = null;
            this.message = null;
            this.holder = null;

        }
    }

    /**
     * Records a row's index, top offset, height and expanded state.
     */
    public class ExpandedInfo {
        private int top;
        private int index;
        private int height;
        private boolean expanded;

        public ExpandedInfo(int index, int top,
                            boolean expanded, int height) {
            super();
            this.index = index;
            this.top = top;
            this.expanded = expanded;
            this.height = height;
        }

        public int getIndex() {
            return index;
        }

        public int getTop() {
            return top;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Builds a draft from the message and overlays recipients, fragment and attachment count from
     * the stored body. If the message cannot be found, null is returned.
     */
    private DraftMessage loadDetails(FullMailMessage msg, int position) {
        DraftMessage cachedDraft = null;
        DraftMessage dbDraft = null;
        String bodystr = null;
        if (msg == null) {
            msg = loadMessage(position, account.getAccountId());
        }
        if (msg != null) {
            msg.setLocalId(position);

            cachedDraft = new DraftMessage(msg);

            bodystr = QueryHelper.getMessageBody(getActivity().getContentResolver(),
                account.getAccountId(), position);

            // An empty stored body means the details are not local yet. A fetch is requested, and
            // the returned draft has only the fields copied from the message.
            if(!TextUtils.isEmpty(bodystr)) {

                try {
                    // The body is first read as a JSON array whose first element is the message.
                    JSONObject json = new JSONArray(bodystr).getJSONObject(0);
                    dbDraft = new DraftMessage(json, false, true, false, account.getAccountId());

                    AppGlobals.getSession().getMessageCache().store(dbDraft);

                } catch (Exception ex) {
                    // not stored as JSON; the compose format is tried below
                }
                // Only when JSON parsing gave nothing is the body parsed as a compose message.
                if (dbDraft == null) {
                    try {
                        MailMessage fromDbDraft = MessageJsonWriter
                                .parseComposeMessage(
                                        bodystr,
                                        AppGlobals.getSession()
                                                .getMailConfig().getAliases(), account.getAccountId());
                        if (fromDbDraft != null) {
                            dbDraft = new DraftMessage(msg);
                            dbDraft.setOriginalDraftContext(fromDbDraft.getAccountId(),
                                    fromDbDraft.getConversationId(), fromDbDraft.getMailboxId());

                            dbDraft.setRecipients(fromDbDraft.getToList());
                            dbDraft.setCcList(fromDbDraft.getCcRecipients());
                            dbDraft.setBccList(fromDbDraft.getBccRecipients());
                            dbDraft.setAttachmentCount(fromDbDraft.getAttachmentCount());
                            String fragment = fromDbDraft.getFolderName();
                            dbDraft.setFragment((!TextUtils.isEmpty(fragment) ? Utils
                                    .truncateSnippet(fragment) : ""));
                        }
                    }catch (Exception ex) {
                        Utils.logException(ex);
                    }
                }
                if (dbDraft != null) {

                    // Copy failures are logged, and the draft built from the message is still
                    // returned.
                    try {
                        cachedDraft.setOriginalDraftContext(
                                dbDraft.getOriginalAccountId(), dbDraft.getOriginalDraftId(),
                                dbDraft.getOriginalMessageId());

                        cachedDraft.setFragment(dbDraft.getFragment());
                        cachedDraft.setRecipients(dbDraft.getRecipients());
                        cachedDraft.setCcList(dbDraft.getCcList());
                        cachedDraft.setBccList(dbDraft.getBccList());
                        cachedDraft.setAttachmentCount(dbDraft.getHasAttachments());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.logException(ex);
                    }
                }
            }else{
                AppGlobals.getSession()
                .getSyncManager()
                .fetchMessage(msg.getFolder(), position, false, account);
            }
        }

        return cachedDraft;


    }

    /**
     * Runs under the fragment lock, like bindMessageRow, so a row is not rebound while selection
     * is changing.
     */
    public synchronized void onRowLoaded(int position, int messageId) {
        CollapsedMessageHolder holder = this.messageStore.getItemView(position);
        if (holder != null) {
            FullMailMessage msg = this.messageStore.getMessage(position);
            if (msg != null) {
                DraftMessage cachedDraft = loadDetails(null, messageId);
                if (cachedDraft != null && holder != null) {
                    bindMessageRow(position, messageId, cachedDraft, holder);
                }
            }
        } else if (selectedMessageId == position && currentMessage != null && draftRow != null) {
            DraftMessage cachedDraft = loadDetails(null, messageId);
            if (cachedDraft != null) {
                bindMessageRow(position, messageId, cachedDraft, draftRow);
                populateSubject(cachedDraft);
            }
        }
    }

    void updateHeaderVisibility() {
        // The header stays hidden once the preference flag for this account index and message id
        // exists.
        if (currentMessage != null && canShowMessage(getDraftMessage()) && PreferenceUtils.isDataFlagAbsent(getActivity(), currentMessage.getAccountIndex(), currentMessage.getUniqueId())) {
            headerLayout.setVisibility(View.VISIBLE);
        } else {
            headerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The header can show only when there is one message or the tertiary view mode is active, and
     * the message allows unsubscribe.
     */
    boolean canShowMessage(FullMailMessage msg) {
        return (messageStore.getMessageCount() == 1 ||
                viewMode == RowItem.TYPE_TERTIARY) && msg != null && msg.canUnsubscribe();

    }

    public synchronized void bindMessageRow(int position, int messageId, FullMailMessage msg, CollapsedMessageHolder holder) {
        if (msg != null) {
            // When the bound row was the selected one, selection moves from the row position to
            // the message id.
            if (selectedMessageId == position) {
                selectedMessageId = messageId;
                currentMessage = msg;
            }
            setFragmentState(msg.getFragment(), holder);
            bindRecipients(msg, holder);
            holder.getView().setOnClickListener(new OpenItemListener(messageId));
            populateTimeField(msg, null, holder);
            updateAttachmentVisibility(holder, msg);
            bindMessageViews(msg.getListIndex(), null, holder);
            messageStore.putItemView(messageId, holder);
            messageStore.addExpandedId(messageId);
            messageStore.putMessage(msg.getLocalId(), msg);
            messageStore.setChecked(msg.getLocalId(), false);
            // The position entry is dropped last, after the row is stored again under the message
            // id.
            messageStore.removeItem(position);
        }
    }

    private void updateAttachmentVisibility(CollapsedMessageHolder holder, FullMailMessage msg) {
        // A null message hides the icon, and a null holder makes this a no-op.
        int show = msg != null && msg.getHasAttachments() > 0 ? View.VISIBLE : View.GONE;
        if(holder != null)
            holder.getAttachmentImage().setVisibility(show);
    }

    /**
     * Updates the stored message in place rather than replacing it. If the JSON does not parse,
     * nothing changes.
     */
    private void updateMessageFromJson(int position, JSONObject json) {
        FullMailMessage msg = null;
        try {
            msg = new FullMailMessage(json, false, true, false, account.getAccountId());
            AppGlobals.getSession().getMessageCache().store(msg);
        } catch (Exception ex) {
            Utils.logException(ex);
        }
        if (msg != null) {
            FullMailMessage refExisting = messageStore.getMessage(position);
            CollapsedMessageHolder holder = messageStore.getItemView(position);
            if (holder != null && refExisting != null) {
                try {
                    refExisting.setFragment(msg.getFragment());
                    refExisting.setRecipients(msg.getRecipients());
                    refExisting.setCcList(msg.getCcList());
                    refExisting.setBccList(msg.getBccList());
                    refExisting.setAttachmentCount(msg.getHasAttachments());
                    setFragmentState(refExisting.getFragment(), holder);
                    bindRecipients(refExisting, holder);
                    populateTimeField(refExisting, null, holder);
                    updateAttachmentVisibility(holder, refExisting);
                    bindMessageViews(refExisting.getListIndex(), null, holder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logException(ex);
                }
            }
        }
    }
    /**
     * Same in-place update as updateMessageFromJson, but starting from a parsed message and
     * without rebinding the message views.
     */
    private void updateMessage(int position, FullMailMessage msg) {
        if (msg != null) {
            FullMailMessage refExisting = messageStore.getMessage(position);
            CollapsedMessageHolder holder = messageStore.getItemView(position);
            if (holder != null && refExisting != null) {
                try {
                    refExisting.setFragment(msg.getFragment());
                    refExisting.setRecipients(msg.getRecipients());
                    refExisting.setCcList(msg.getCcList());
                    refExisting.setBccList(msg.getBccList());
                    refExisting.setAttachmentCount(msg.getHasAttachments());
                    setFragmentState(refExisting.getFragment(), holder);
                    bindRecipients(refExisting, holder);
                    populateTimeField(refExisting, null, holder);
                    updateAttachmentVisibility(holder, refExisting);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logException(ex);
                }
            }
        }
    }

    private void showMessage(FullMailMessage msg) {
        if (msg != null) {
            // Drafts refresh only their collapsed row. Other messages get the full body, are
            // marked seen and update the read state.
            boolean isDraft = "DRAFTS".equalsIgnoreCase(msg.getFolder());
            int position = msg.getLocalId();
            if (isDraft) {
                updateMessage(position, msg);
                messageStore.setChecked(position, false);
            } else {
                MessageContainerHolder holder = messageStore.getRowHolder(position);
                setViewsVisibility(holder, false, false);
                if (selectedMessageId == position) {
                    currentMessage = msg;
                }
                bindMessage(msg, holder, true, true);
                messageStore.addSeenId(position);
                messageStore.setChecked(position, false);
                refreshMessageState(position, true);
            }
        }
    }

    private void removeMessageRow(int position) {
        CollapsedMessageHolder existing = messageStore.getItemView(position);
        MessageContainerHolder existing2 = messageStore.getRowHolder(position);
        // The expanded views are hidden before the collapsed and expanded rows and their layout
        // are removed.
        setViewsVisibility(messageStore.getRowHolder(position), false, false);

        if (existing != null) {
            removeRowView(position, existing.getView());
        }
        if (existing2 != null) {
            removeRowView(position, existing2.getContainer());
        }
        LinearLayout layout = messageStore.getLayout(position);
        if (layout != null) {
            removeRowLayout(position, layout);
        }

        messageStore.removeItem(position);
        // Refreshes at the new message count after the removal.
        refreshAt(messageStore.getMessageCount());
    }

    private void refreshMessageState(int position, boolean scrollDown) {
        // In single view the only effect is a bulk read when scrolling down. The selection lists
        // are left alone.
        if (isSingleView()) {
            if (scrollDown) {
                applyBulkRead();
            }
        } else {
            if (scrollDown) {
                messageStore.addPendingId(position);
            }

            messageStore.removeSelectedId(position);
            messageStore.releaseItem(position);
            // The action handler shows the message state once no message is still selected.
            if (messageStore.getSelectedIds().size() <= 0) {
                actionHandler.showMessageState(messageStore.getMessage(position), true, accountEmail);
            }
        }
    }

    private void loadConversation(boolean isBackground) {
        DebugLog.PerfLog.log("start MessageFragment:start conversation load for " + conversationId);
        Logger2.debug("AolMail - MessageFragment", "loadConversation " + conversationId + " count: " + conversationCount);

        if (Utils.isSendAllowed(conversationId)) {
            // The conversation counts as loaded even when the account is missing, so this method
            // does not start a second query.
            conversationLoaded = true;
            if(account == null) {
                // Without an account no query can be built, so the view asks the action handler to
                // show its status and returns.
                Utils.logErrorCode(null, "MessageFragment : account is null, closing view");
                if(actionHandler != null) {
                    actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
                }
                return;
            }
            int accountId = account.getAccountId();
            StringBuilder builder = new StringBuilder();
            // When a messagebody row exists, its attachment count and snippet replace the
            // message's own, and body is returned as null. messagebody is the HTML body unless
            // isplaintext is set.
            builder.append("SELECT CASE WHEN int.lid is not null THEN int.lid ELSE msg.lid END AS lid,")
                    .append("msg.aid, msg.gid, msg.cid, msg.date, msg.subject,")
                    .append("CASE WHEN int.folder_name is not null THEN int.folder_name ELSE msg.folder_name END AS folder_name, ")
                    .append("msg.draft, msg.seen, msg.official, msg.certified, msg.flagged, ")
                    .append("msg.goodmail, msg.show_images, msg.enable_links, msg.from_name, msg.from_email, ")
                    .append("msg.to_name, msg.to_email, msg.hasEmbededImages, ")
                    .append("CASE WHEN b.toemail is not null THEN b.attachmentcount ELSE msg.attachmentCount END AS attachmentCount, ")
                    .append("CASE WHEN b.toemail is not null THEN null ELSE msg.body END AS body, ")
                    .append("CASE WHEN b.toemail is not null THEN b.snippet ELSE msg.snippet END AS snippet, ")
                    .append("snoozed, popped, snoozeDate, popDate, ")
                    .append("b.recepient, b.isplaintext, case when b.isplaintext=0 then b.htmlbody else  b.plaintextbody end as messagebody,  b.filename, b.isknownsender, b.from_list, b.has_link_and_images, b.cc, b.bcc, b.hasattachment, b.HASINLINE, b.reply_to, b.can_unsubscribe")
                    .append(" FROM ");
            // get all messages that belong to this conversation
            boolean isTrash = (MailFolder.isTrashName(defaultFolder)) ||
                    (MailFolder.isSpamName(defaultFolder));

            // Sub select messages within same conversation id
            builder.append("(SELECT messages.snippet, messages.subject, messages.body, messages.attachmentCount, ")
                    .append("messages.lid, messages.aid, messages.gid, messages.cid, messages.date, messages.folder_name, messages.draft, messages.seen, messages.official, messages.certified, messages.flagged,messages.goodmail, messages.show_images, messages.enable_links, messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.hasEmbededImages, max(snoozed) as snoozed, max(popped) as popped, max(snoozeDate) as snoozeDate, max(popDate) as popDate")
                    .append(" FROM ");
            // The snooze filter adds no placeholder, so the parameter arrays stay the same whether
            // or not snooze is on.
            String snooaedCenably = AppGlobals.getSession().isSnoozeNotificationEnabled() ? " and messages.snoozed=1 " : "";
            String[] parms = null;

            // Header color type 0 builds a nested query with a join on the default folder. Any
            // other type replaces the builder with a flat query over the conversation.
            if (headerColorType == 0) {
                if (isTrash) {
                    // Trash and spam views show only messages in that folder. The placeholders are
                    // folder, cid, aid for the inner select, then aid, cid, folder for the join,
                    // and the parms below follow that order.
                    builder.append("messages where folder_name =? and messages.cid=? and messages.aid=? group by messages.gid) as msg left join (select lid, messages.gid, folder_name, body from messages where aid=? and cid=? and folder_name=? group by messages.gid) as int on msg.gid=int.gid");
                    parms = new String[]{
                            defaultFolder, "" + conversationId, "" + accountId, "" + accountId, "" + conversationId, defaultFolder};
                } else {
                    // Other views leave out Deleted and Spam. The join to the copy in the default
                    // folder makes that copy's lid and folder_name win when the message also lives
                    // elsewhere.
                    builder.append("messages where folder_name not in ('Deleted','Spam') ")
                            .append("and messages.aid=? and messages.cid=? ")
                            .append(snooaedCenably).append(" group by ")
                            .append("messages.gid) as msg left join (select lid, messages.gid, folder_name, body from ")
                            .append("messages where aid=? and cid=? and folder_name=? group by messages.gid)")
                            .append(" as int on msg.gid=int.gid");
                    // The order must match the placeholders: aid, cid for the subselect, then aid,
                    // cid, folder for the join.
                    parms = new String[]{
                            "" + accountId, "" + conversationId, "" + accountId, "" + conversationId, defaultFolder};
                }

                builder.append(
                        " left join messagebody b on msg.gid=b.gid and msg.aid=b.aid ORDER BY msg.date ASC");

            }else{
                builder = new StringBuilder();
                builder.append("SELECT ")
                        .append("messages.lid, messages.aid, messages.gid, messages.cid, messages.date, messages.folder_name, messages.draft, messages.seen, messages.official, messages.certified, messages.flagged,messages.goodmail, messages.show_images, messages.enable_links, messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.hasEmbededImages, max(snoozed) as snoozed, max(popped) as popped, max(snoozeDate) as snoozeDate, max(popDate) as popDate")
                        .append(",")
                        .append("case when b.toemail is not null then b.attachmentCount else messages.attachmentCount end as attachmentCount, case when b.toemail is not null then b.subject else messages.subject end as subject, case when b.toemail is not null then b.snippet else messages.snippet end as snippet, ")
                        .append("b.recepient, b.isplaintext, case when b.isplaintext=0 then b.htmlbody else  b.plaintextbody end as messagebody,  b.filename, b.isknownsender, b.from_list, b.has_link_and_images, b.cc, b.bcc, b.hasattachment, b.HASINLINE, b.reply_to, b.can_unsubscribe")
                        .append(" FROM ")
                        .append("messages left join messagebody b on messages.gid=b.gid and messages.aid=b.aid where messages.cid=? and messages.aid=? ")
                        .append(snooaedCenably).append(" group by messages.gid");
                // The flat query has two placeholders, cid then aid.
                parms = new String[]{
                        "" + conversationId, "" + accountId};
            }

            loadTask = new MessageLoadTask(getActivity(),
                    1001,
                    refreshListener2);

            ContentQuery q = new ContentQuery(MessageColumns.CONTENT_URI,
                    null, builder.toString(), parms,
                    "messages.date ASC");


            loadTask.execute(q);
        }
    }

    private void handleConversationResponse(MessageListState state) {
        if (state != null) {
            state.getMessageCount();
            int depth = state.getDepth();
            this.messageStore.setDepth(depth);
            // A conversation deeper than five messages has an older-messages control, so unread
            // older messages are no longer auto-checked. Depth 6 gives true and only the latest is
            // checked; depth 5 still checks every unseen one.
            boolean olderVisible = depth > 5;


            // The pending work runs 400 ms later, so it starts after the loop below has filled the
            // message store.
            handler2.postDelayed(pendingRunnable, 400L);

            List<Integer> preExpanded = state.getExpandedIds();

            if (preExpanded != null && preExpanded.size() > 0) {
                int count2 = preExpanded.size();
                FullMailMessage latestMessage = null;
                int messageId = -1;
                int firstId = -1;

                int i = 0;
                for (Integer id : preExpanded) {
                    FullMailMessage msg = state.getMessage(id);
                    if (msg.isPopped()) {
                        hasInlineImages = true;
                    }
                    if (msg.isSnoozed()) {
                        hasAttachments = true;
                    }
                    if (msg.isSnoozed() || msg.isPopped()) {
                        downloadedBytes = msg.getPopDate2();
                        minDate = msg.getSnoozeDate2();
                    }
                    firstId = firstId < 0 ? id : firstId;
                    // do not reset expanded.
                    if (id > 0 && !messageStore.isExpanded(id)) {
                        String fragment = state.getPreview(id);
                        if (!TextUtils.isEmpty(fragment)) {
                            messageStore.putPreview(id, fragment);
                        }
                        if (msg != null) {
                            boolean isDraft = "DRAFTS".equalsIgnoreCase(msg.getFolder());
                            DraftMessage cachedDraft = null;
                            if (!isDraft) {
                                latestMessage = msg;
                            } else {
                                // A draft is replaced by the details read from its stored body, so
                                // the flags below come from the draft copy.
                                cachedDraft = loadDetails(msg, id);
                                msg = cachedDraft;
                            }
                            boolean seen = msg.isSeen();
                            boolean latest = (i == count2 - 1);
                            boolean autoreload = false;
                            messageStore.addExpandedId(id);
                            messageStore.putMessage(msg.getLocalId(), msg);

                            // A message is checked if it is a non-draft that is unread without the
                            // older control or is the latest, if it is the only message, or if it
                            // is the latest and a draft that follows a non-draft.
                            if((!isDraft && (!seen && !olderVisible || latest)) || count2 == 1 || (isDraft && latest && latestMessage != null)){
                                messageStore.setChecked(id, true);
                            }
                            // messageId keeps the first message that meets the check rule, so
                            // later matches do not move the initial scroll target.
                            if(messageId < 0 && (!isDraft && (!seen && !olderVisible || latest) || isDraft && latest)){
                                messageId = id;
                            }


                            // Selection goes to the latest non-draft. When the latest is a draft,
                            // selection falls back to the last non-draft seen before it.
                            if ((!isDraft && latest)  || count2 == 1) {
                                currentMessage = msg;
                                selectedMessageId = id;
                            } else if (isDraft && latest && latestMessage != null) {
                                currentMessage = latestMessage;
                                selectedMessageId = latestMessage.getLocalId();
                            }
                            if ((!isDraft && (!seen && !olderVisible || id == selectedMessageId)) || count2 == 1) {
                                messageStore.addSelectedId(id);
                            }else if(isDraft && latestMessage != null && latestMessage.getLocalId() == selectedMessageId){
                                int userdid = latestMessage.getLocalId();
                                messageStore.addSelectedId(userdid);
                                messageStore.removePendingDelete(userdid);
                                if (messageId == id) {
                                    messageId = userdid;
                                }
                            }else{
                                autoreload = true;
                            }

                            // Only messages that are neither selected nor past a chosen target are
                            // marked for pending delete.
                            if (autoreload && messageId < 0) {
                                messageStore.addPendingDelete(id);
                            }
                        }
                    }
                    i++;
                }
                refreshAt(count2);
                boolean autoload = false;

                // If no older control is shown, the first message becomes the target and is loaded
                // automatically.
                if (!showOlderButton(olderVisible) && firstId != messageId) {
                    messageId = firstId;
                    autoload = true;
                }
                if (messageId == selectedMessageId) {
                    collapsedHeader = currentHolder;
                }

                refreshItem(messageId, autoload);
                updateSnoozeLabel();
                updateHeaderVisibility();
                isBlocked = true;

                // A full rebuild happens when the load state is 2, or when the target was
                // auto-picked and there are fewer than four messages. With three messages it
                // rebuilds; with four it does not.
                rebuild(loadState2 == 2 || (autoload && count2 < 4));
            }
        }
        DebugLog.PerfLog.log("end MessageFragment:handleLoadConversationsQueryResponse for " + conversationId);
    }
}
