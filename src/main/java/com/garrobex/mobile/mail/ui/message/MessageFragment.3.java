package com.garrobex.mobile.mail.ui.message;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.cards.CardType;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.VisibilityChangedEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener, AltoScrollView.ScrollViewListener,
        WebViewInterface.CommandCallback, ComposeCallback {
    private MessageListState messageStore;

    private int messageId;
    private int groupId;
    private String conversationId;
    private int conversationCount;

    private LayoutInflater layoutInflater;

    private TextView subjectView;
    private TextView titleView;
    private TextView dateView;
    private View loadingIndicator;

    private boolean hasAttachments;
    private boolean hasInlineImages;
    private long downloadedBytes;


    private CollapsedMessageHolder draftRow;
    private MessageContainerHolder collapsedHeader;
    private FullMailMessage currentMessage;

    private Account account;

    // Above this many messages, the messages are not expanded up front
    private static final int COMPACT_MODE_THRESHOLD = 5;

    public final static String[] MESSAGE_COLUMNS
            = new String[]{"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
        "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
        "hasEmbededImages", "body", "show_images", "enable_links"};

    /**
     * Same columns as MESSAGE_COLUMNS plus snippet after subject, so every index after subject is
     * one higher in this array.
     */
    public final static String[] MESSAGE_COLUMNS_WITH_SNIPPET
            = new String[]{"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
        "snippet", "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
        "hasEmbededImages", "body", "show_images", "enable_links"};

    LinearLayout headerContainer;
    LinearLayout bodyContainer;

    CollapsedMessageHolder currentRow;
    MessageContainerHolder currentHolder;
    TextView headerTitleView;

    boolean loaded = false;
    private int selectedMessageId = -1;
    private boolean conversationLoaded = false;
    SparseArray<String> attachmentNames = new SparseArray<String>();
    // 0: nothing loaded, 1: views built, 2: data waiting for the views to be built
    private int loadState = 0;

    private boolean isBlocked = false;

    Handler handler = new Handler();


    MessageDialogs dialogs = new MessageDialogs();

    EventListener<VisibilityChangedEvent> visibilityChangedListener = new EventListener<VisibilityChangedEvent>(VisibilityChangedEvent.class) {
        @Override
        public boolean onEvent(VisibilityChangedEvent event) {
            MessageFragment.this.handleVisibilityChanged();
            return false;
        }
    };

    /**
     * These key strings are the contract with the restoring code and must be read back exactly as
     * written here. defaultFolder is stored under two keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Utils.logIfEnabled("MessageFragment:onSaveInstanceState()", 2);
        Bundle fragmentState = new Bundle();
        fragmentState.putInt("MessageFragmentSavedInstanceState_original_messageId", originalMessageId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_messageId", messageId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_messageGId", groupId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_list_type", viewMode);
        fragmentState.putString("MessageFragmentSavedInstanceState_folder_name", defaultFolder);
        fragmentState.putInt("MessageFragmentSavedInstanceState_accountId", accountId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_convCount", conversationCount);
        fragmentState.putString("MessageFragmentavedInstanceState_cid", conversationId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_currentMLFilter", headerColorType);
        fragmentState.putInt("MessageFragmentSavedInstanceState_selectedMessageId", selectedMessageId);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_replyBarNeedsTobeHidden", fabHidden);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_displayReplyAll", displayReplyAll);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_replyBarOpenedManually", isFlagged);
        fragmentState.putString("MessageFragmentSavedInstanceState_fragmentName", defaultFolder);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_displayFABReply", displayFabReply);
        outState.putBundle("MessageFragmentSavedInstanceState", fragmentState);
        super.onSaveInstanceState(outState);
    }

    /**
     * With no row item or no card, no field is set and the fragment keeps its defaults. An active
     * card starts in state 2, meaning its data is waiting for the views to be built.
     */
    public void bindData(RowItem activeRowItem, boolean isActiveCard, boolean hasPendingLoad, String accountEmail, boolean displayFabReply) {
        final CardType activeCard = activeRowItem != null ? activeRowItem.getCard() : null;
        if (activeCard != null) {
            this.conversationId = activeCard.getKey();
            this.groupId = activeCard.getGroup();
            this.originalMessageId = activeCard.getCode();
            // The shown message starts as the card's message and can later change, for example
            // when a draft is opened; originalMessageId keeps the starting value.
            this.messageId = this.originalMessageId;
            this.defaultFolder = activeRowItem.getTitle();
            this.accountId = activeCard.getPriority();
            this.account = AppGlobals.getSession().getAccountManager().getAccount(accountId);
            this.viewMode = activeRowItem.getType();
            this.conversationCount = activeCard.getRank();
            this.headerColorType = activeRowItem.getState();
            this.initialLoadState = isActiveCard ? 2 : 0;
            this.loadState = isActiveCard ? 2 : 0;

            this.isFocused = true;
            this.hasPendingLoad = hasPendingLoad;
            this.accountEmail = accountEmail;
            this.displayFabReply = displayFabReply;
            this.isEditing = activeRowItem.isSelected();

        }
    }


    public int getOriginalMessageId() {
        return originalMessageId;
    }


    public int getMessageId() {
        return messageId;
    }

    public int getGroupId() {
        return groupId;
    }

    public FullMailMessage getDraftMessage() {
        return currentMessage;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getConversationId() {
        return conversationId;
    }



    /**
     * The label appears only with attachments, no inline images and a positive downloadedBytes,
     * which is used here as the scheduled time. It reads "snoozed until" plus the date until that
     * time is reached, and the indefinite text after.
     */
    void updateSnoozeLabel() {
        if (hasAttachments && !hasInlineImages && downloadedBytes > 0) {
            dateView.setVisibility(View.VISIBLE);
            String formatedDate = Utils.formatRelativeDate(downloadedBytes);
            if (!Utils.isScheduledTimeReached(downloadedBytes)) {
                dateView.setText(AppGlobals.appContext.getString(R.string.snoozed_until) + " " + formatedDate);
            } else {
                dateView.setText(AppGlobals.appContext.getString(R.string.snooze_indefinitely));
            }
        } else {
            dateView.setVisibility(View.GONE);
        }
    }

    /**
     * Drafts always show only their collapsed row. For other messages, forceExpand false hides the
     * row and loads the message expanded, while true shows the collapsed row and hides the
     * container.
     */
    private void refreshItem(int itemId, boolean forceExpand) {
        messageStore.setCurrentId(itemId);
        messageStore.putItemView(itemId, currentRow);
        messageStore.putRowHolder(itemId, currentHolder);
        final FullMailMessage message = messageStore.getMessage(itemId);
        if (message != null) {
            // Draft detection is a case-insensitive match on the folder name, the same test used
            // in rebuild and startDraftEdit.
            final boolean isDraft = "DRAFTS".equalsIgnoreCase(message.getFolderName());
            bindRow(message, isDraft, currentRow);
            if (isDraft) {
                populateSubject(message);
                currentRow.getView().setVisibility(View.VISIBLE);
                currentHolder.getContainer().setVisibility(View.GONE);
            } else {
                bindMessageViews(itemId, currentHolder, currentRow);
                if (!forceExpand) {
                    currentRow.getView().setVisibility(View.GONE);
                    loadMessage(itemId, true);
                } else {
                    populateSubject(message);
                    currentRow.getView().setVisibility(View.VISIBLE);
                    currentHolder.getContainer().setVisibility(View.GONE);
                }
            }

        }
    }

    private void bindRow(final FullMailMessage message, boolean isDraft, final CollapsedMessageHolder messageRow) {
        if (messageRow != null && message != null) {
            if (isDraft) {
                bindDraftPreview(message.getSnippet(), messageRow);
                bindRecipients(message, messageRow);
            } else {
                messageRow.getSnippetView().setText(message.getSnippet());
                messageRow.getFromView().setText(getSenderName(message));
                if (messageRow.getCertifiedImage() != null) {
                    messageRow.getCertifiedImage().setVisibility(message.isCertified() || message.isGoodMail() ? View.VISIBLE : View.GONE);
                }
            }
            populateTimeField(message, null, messageRow);
            updateAttachmentVisibility(messageRow, message);
            bindMessageViews(message.getLocalId(), null, messageRow);
            messageRow.getView().setOnClickListener(new OpenItemListener(message.getId()));
            setSeparatorVisible(messageRow, message.isSeparatorVisible());
        }
    }

    private void reload() {
        rebuild(false);
    }

    private void rebuild(boolean animate) {
        // Without animation, a rebuild only happens when data is waiting for views (state 2) and
        // isBlocked is set. Every other reload is ignored.
        if (!animate && (loadState != 2 || !isBlocked)) {
            return;
        }
        if (loadState == 2) {
            updateToolbar();
        }

        // Setting the state to 1 before building means a later reload() returns early until the
        // state is set back to 2.
        loadState = 1;

        // With more messages than the threshold, for example 6, messages other than the target one
        // get no holder up front and stay collapsed.
        final boolean compactMode = messageStore.getDepth() > COMPACT_MODE_THRESHOLD;
        boolean allDrafts = true;
        int lastId = -1;
        for (Integer id : messageStore.getExpandedIds()) {
            final FullMailMessage message = messageStore.getMessage(id);
            if (message != null) {
                boolean isDraft = "DRAFTS".equalsIgnoreCase(message.getFolderName());
                // allDrafts stays true only while every message seen so far is a draft; one
                // non-draft clears it for good. With no messages at all it stays true, so the
                // reply button is hidden.
                boolean keep = allDrafts && isDraft;
                allDrafts = keep;
                boolean isCurrent = messageStore.isCurrent(message.getId());
                if (!isCurrent) {
                    CollapsedMessageHolder messageRow = messageStore.getItemView(id);
                    if (messageRow == null) {
                        messageRow = new CollapsedMessageHolder(layoutInflater);
                        messageStore.putItemView(id, messageRow);
                    }

                    if (messageRow == null) {
                        continue;
                    }
                    final boolean isActiveRow = message.getDisplayState().collapsed;
                    bindRow(message, isDraft, messageRow);
                    addRowView(id, messageRow.getView());

                    MessageContainerHolder holder = messageStore.getRowHolder(id);
                    // A holder is created for a message that is not collapsed outside compact
                    // mode, or for the target message when it is not the current one.
                    if (holder == null && ((!isActiveRow && !compactMode) || (id == messageId && !messageStore.isCurrent(id)))) {
                        holder = createMessageView();
                        // Returning here leaves loadState at 1 and skips hiding the loading
                        // indicator.
                        if (holder == null) {
                            return;
                        }
                        this.collapsedHeader = holder;
                        messageStore.putRowHolder(id, holder);
                    }

                    if (holder != null) {
                        addRowView(id, holder.getContainer());
                        bindMessageViews(message.getId(), holder, messageRow);
                    } else if (!isDraft) {
                        LinearLayout messageLayout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        messageLayout.setLayoutParams(params);
                        messageLayout.setOrientation(LinearLayout.VERTICAL);
                        messageStore.putLayout(id, messageLayout);
                        addRowLayout(id, messageLayout);
                    }

                    if (id != messageId) {
                        if (!isActiveRow && !compactMode && !isDraft) {
                            // lastId records only the first message that is loaded expanded in
                            // this pass.
                            if (lastId < 0) {
                                lastId = id;
                                messageStore.setLastId(lastId);
                            }
                            loadMessage(id, false);
                            messageRow.getView().setVisibility(View.GONE);
                            if (holder != null) {
                                holder.getContainer().setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (holder != null) {
                                holder.getContainer().setVisibility(View.GONE);
                            }
                            messageStore.removeSelectedId(id);
                        }
                    } else {
                        if (isDraft) {
                            if (holder != null) holder.getContainer().setVisibility(View.GONE);
                            populateSubject(message);
                            messageStore.removeSelectedId(id);
                        } else {
                            if (lastId < 0) {
                                lastId = id;
                                messageStore.setLastId(lastId);
                            }
                            if (messageRow != null) {
                                messageRow.getView().setVisibility(View.GONE);
                            }

                            // The target message is loaded with true, other expanded messages with
                            // false.
                            loadMessage(id, true);
                            if (holder != null) {
                                holder.getContainer().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
        if (allDrafts) {
            hideFab();
        }

        conversationLoaded = false;
        // selectedMessageId starts at -1, so pending changes are applied only after a real id has
        // been set.
        if (selectedMessageId > 0) {
            applyPendingChanges();
        }

        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * A display name is preferred over the address, and the message's from-name is tried when the
     * address has none. An empty string is returned when neither is present. account must be set,
     * since its email and aliases are read.
     */
    private String getSenderName(FullMailMessage message) {
        EmailAddress address = message.getFrom();
        String name = address != null ? address.getName() : null;
        String addressValue = address != null ? address.getAddress() : null;
        if (!TextUtils.isEmpty(addressValue) && !addressValue.equalsIgnoreCase(account.getEmail())) {
            for (Attribute alias : account.getAliases()) {
                if (alias.getValue().equalsIgnoreCase(addressValue)) {
                }
            }
        }

        if (name == null || name.isEmpty()) {
            name = message.getFromName();
        }

        // With no name, the address itself is returned.
        if (name == null || name.isEmpty()) {

        } else {
            addressValue = name;
        }

        if (TextUtils.isEmpty(addressValue)) {
            addressValue = "";
        }

        return addressValue;
    }

    /**
     * Counts every To, Cc and Bcc address but labels the row with only the first one that yields a
     * name. For three recipients the row reads the "to" text for the first, followed by " + 2".
     */
    private void bindRecipients(FullMailMessage message, CollapsedMessageHolder row) {
        if (message == null || row == null) {
            return;
        }
        String recipient = null;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            final ArrayList<EmailAddress> items;
            switch (i) {
                case 0:
                    items = message.getRecipients();
                    break;
                case 1:
                    items = message.getCcList();
                    break;
                case 2:
                    items = message.getBccList();
                    break;
                default:
                    items = null;
                    break;
            }
            if (items != null) {
                for (EmailAddress item : items) {
                    count++;
                    if (recipient == null) {
                        String name = item.getName();
                        String address = item.getAddress();

                        if (TextUtils.isEmpty(name)) {
                            name = "";
                        }
                        if (TextUtils.isEmpty(name)) {
                            // With no display name, the local part of the address is used.
                            name = Utils.getEmailLocalPart(address);
                        }

                        if (!TextUtils.isEmpty(address) && !address.equalsIgnoreCase(account.getEmail())) {
                            for (Attribute alias : account.getAliases()) {
                                if (alias.getValue().equalsIgnoreCase(address)) {
                                }
                            }
                        }

                        // An empty name becomes null, so the next address is tried as the label.
                        if (TextUtils.isEmpty(name)) {
                            name = null;
                        }

                        recipient = name;

                    }
                }
            }
        }

        if (TextUtils.isEmpty(recipient)) {
            // With no usable recipient, the no-recipient text is upper-cased in the app locale.
            recipient = getActivity().getString(R.string.no_recipient).toUpperCase(AppGlobals.getLocale());
        }

        StringBuilder displayName = new StringBuilder();
        displayName.append(getActivity().getResources().getString(R.string.message_header_upper_case_to_field, recipient));
        if (count > 1) {
            displayName.append(" + ").append(count - 1);
        }
        row.getFromView().setText(displayName.toString());
    }

    private void bindDraftPreview(String content, final CollapsedMessageHolder row) {
        final String editDraft = getActivity().getResources().getString(R.string.message_threaded_draft_edit_draft_text);
        final int accentColor = getActivity().getResources().getColor(R.color.app_primary_color);
        final TextView textView = row.getSnippetView();
        ViewTreeObserver vto = textView.getViewTreeObserver();
        String previewText = "";
        if (!TextUtils.isEmpty(content)) {
            // Line breaks become spaces so the preview is measured and shown as one run of text.
            previewText = content.replace("\n", " ").replace("\r", " ");

        }
        // The untruncated preview is shown right away; the layout listener below replaces it once
        // the view has a width.
        row.getSnippetView().setText(previewText + "  " + editDraft);
        final String previewText2 = previewText;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                String previewText = previewText2;
                if (!TextUtils.isEmpty(previewText)) {
                    final TextView snippetView = row.getSnippetView();
                    // Only previews longer than 75 characters are measured and cut. Previews of 41
                    // to 75 characters keep their full text and just get an ellipsis.
                    if (previewText.length() > 75) {

                        int finalCut = 75;

                        final float textSize = snippetView.getTextSize();
                        final Rect textBounds = new Rect();
                        final Paint textPaint = new Paint();
                        textPaint.setTextSize(textSize);
                        int textViewWidth = snippetView.getWidth();
                        // Before the first layout pass the width can still be 0. The fallback of
                        // 400 keeps the line estimate below from dividing by zero.
                        if (textViewWidth <= 0) {
                            textViewWidth = 400;
                        }

                        // Shorten the text in steps of five characters until it fits in at most three lines
                        for (int i = 4; i > 3 && finalCut > 40; finalCut -= 5) {
                            previewText = previewText.substring(0, finalCut);
                            String work = previewText + "\u2026" + "  " + editDraft;

                            textPaint.getTextBounds(work, 0, work.length(), textBounds);
                            i = (int) Math.floor((int) Math.ceil(textBounds.width()) / textViewWidth) + 1;
                        }
                        // If the text fit before the cut reached 40, ten more characters are
                        // dropped, measured from the already decremented cut. Text that fits at
                        // the first cut of 75 leaves finalCut at 70, so 60 characters are kept
                        // before the ellipsis. If it never fits, the last cut of 45 characters is
                        // kept as it is.
                        previewText = ((finalCut > 40) ? previewText.substring(0, finalCut - 10) : previewText) + "\u2026";
                    } else if (previewText.length() > 40) {
                        previewText += "\u2026";
                    }
                    previewText += "  ";
                }
                final int oldLength = previewText.length();
                final int newLength = editDraft.length();
                previewText += editDraft;

                Spannable spannableText = new SpannableString(previewText);
                // The accent colour covers exactly the edit-draft label, from the end of the
                // preview plus its two spaces to the end of the string. With an empty preview
                // oldLength is 0, so the span runs from 0 to the label length.
                spannableText.setSpan(new ForegroundColorSpan(accentColor), oldLength > 0 ? oldLength : 0, oldLength > 0 ? oldLength + newLength : newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                row.getSnippetView().setText(spannableText);

                // The listener removes itself so the truncation runs only once. Removal goes
                // through a fresh observer because the one fetched when the listener was added may
                // no longer be alive. Versions before Jelly Bean only have the older method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

    }

    /**
     * Rows of messages pending deletion go into bodyContainer and all others into headerContainer.
     * The matching remove methods make the same choice, so a message's pending-delete state must
     * not change between adding and removing its view.
     */
    private void addRowView(int id, View itemView) {
        if (messageStore.isPendingDelete(id)) {
            bodyContainer.addView(itemView);
        } else {
            headerContainer.addView(itemView);
        }
    }

    private void addRowLayout(int id, LinearLayout messageLayout) {
        if (messageStore.isPendingDelete(id)) {
            bodyContainer.addView(messageLayout);
        } else {
            headerContainer.addView(messageLayout);
        }
    }

    private void removeRowView(int id, View itemView) {
        if (messageStore.isPendingDelete(id)) {
            bodyContainer.removeView(itemView);
        } else {
            headerContainer.removeView(itemView);
        }
    }

    private void removeRowLayout(int id, LinearLayout messageLayout) {
        if (messageStore.isPendingDelete(id)) {
            bodyContainer.removeView(messageLayout);
        } else {
            headerContainer.removeView(messageLayout);
        }
    }

    /**
     * Only drafts can be edited. Each call appends a new collapsed row to headerContainer, and
     * draftRow points to the latest one. loadDetails must return a message here, because its
     * result is dereferenced without a check.
     */
    private void startDraftEdit(int id) {
        final FullMailMessage message = messageStore.getMessage(id);
        if (message != null && "DRAFTS".equalsIgnoreCase(message.getFolderName())) {
            final MessageContainerHolder holder = messageStore.getRowHolder(id);
            if (holder != null) {
                holder.getContainer().setVisibility(View.GONE);
            }
            messageStore.removeSelectedId(id);

            final FullMailMessage details = loadDetails(message, id);
            currentMessage = details;
            messageId = id;

            CollapsedMessageHolder messageRow = new CollapsedMessageHolder(layoutInflater);
            if (messageRow != null) {
                draftRow = messageRow;
                bindDraftPreview(details.getSnippet(), messageRow);
                bindRecipients(details, messageRow);
                populateTimeField(details, null, messageRow);
                updateAttachmentVisibility(messageRow, details);
                bindMessageViews(details.getLocalId(), null, messageRow);
                messageRow.getView().setOnClickListener(new OpenItemListener(id));
                setSeparatorVisible(messageRow, details.isSeparatorVisible());
                headerContainer.addView(messageRow.getView());
            }
            handleAction(currentMessage.getLocalId());
            populateSubject(details);
            hideFab();
            messageStore.setChecked(id, false);
        }

    }

    private void setupActions(int id, final MessageContainerHolder holder, final CollapsedMessageHolder messageRow) {
        if (holder != null) {
            holder.getCollapsibleContainer().setOnClickListener(new CollapseClickListener(id, holder, messageRow));
            // Giving the details area a listener makes it clickable, so taps there do not reach a
            // parent view such as the collapsible container.
            holder.getDetailsContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consumes clicks on the details area
                }
            });
        }
    }

    /**
     * The message is loaded only when a holder exists or could be created.
     */
    private void ensureHolder(final int id) {
        MessageContainerHolder holder = messageStore.getRowHolder(id);
        if (holder == null) {
            holder = createHolder(id);
        }
        if (holder != null) {
            loadMessage(id, false);
        }
    }

    /**
     * The holder is placed inside the placeholder layout that rebuild stored for this id, if there
     * is one.
     */
    private MessageContainerHolder createHolder(int id) {
        MessageContainerHolder holder = createMessageView();
        if (holder != null) {
            messageStore.putRowHolder(id, holder);
            LinearLayout messageLayout = messageStore.getLayout(id);
            if (messageLayout != null) {
                messageLayout.addView(holder.getContainer());
            }
            holder.getContainer().setVisibility(View.VISIBLE);
            bindMessageViews(id, holder, messageStore.getItemView(id));
        }
        return holder;
    }


    /**
     * bindData must run before setActiveTask; an active item starts the fragment in the
     * data-waiting state.
     */
    public static MessageFragment newInstance(RowItem activeRowItem, boolean isActiveItem, boolean hasPendingload, StackFilter stackFilter, String accountEmail, boolean displayFabReply) {
        MessageFragment fragment = new MessageFragment();
        fragment.bindData(activeRowItem, isActiveItem, hasPendingload, accountEmail, displayFabReply);
        fragment.setActiveTask(stackFilter);
        return fragment;
    }

    class MessageEntry {
        public FullMailMessage message;
        public String subject;
        public AttachmentLink attachment;
        protected MessageContainerHolder holder;

        MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject, AttachmentLink attachment) {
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

    public class ExpandedInfo {
        private int index, top;
        private boolean expanded;
        private int height;

        public ExpandedInfo(int index, int top, boolean expanded, int height) {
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

    class MessageClickListener implements View.OnClickListener {
        private int position;
        private MessageContainerHolder holder;

        public MessageClickListener(int pos, MessageContainerHolder h) {
            position = pos;
            holder = h;
        }

        @Override
        public void onClick(View view) {
            // When offline, a dialog is shown instead of reloading.
            if (AppGlobals.getSession().isOnline()) {
                reloadMessage(position, holder);
            } else {
                showOfflineDialog();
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
            if (isCollapsed(position)) {
                SparseArray<FullMailMessage> messageList = new SparseArray<FullMailMessage>();
                // Where Utils.isSendAllowed(conversationId) is true, the whole conversation is
                // collected once any attachment exists in it. Otherwise only this message is
                // collected, and only if it has attachments. setMessages is called only with a
                // non-empty list.
                if (Utils.isSendAllowed(conversationId)) {
                    if (messageStore != null) {
                        ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
                        if (attachments != null && attachments.size() > 0) {
                            messageList = getMessages();
                        }
                    }
                } else {
                    final FullMailMessage message = messageStore.getMessage(position);
                    if (message != null) {
                        ArrayList<AttachmentLink> attachments = message.getAttachments2();
                        if (attachments != null && attachments.size() > 0) {
                            messageList.put(message.getId(), message);
                        }
                    }
                }
                if (messageList != null && messageList.size() > 0) {
                    actionHandler.setMessages(messageList);
                }
            }
        }
    }

    private class ShowImagesClickListener implements View.OnClickListener {
        private int position;
        /**
         * A weak reference keeps the listener from holding on to the holder; a cleared reference
         * makes the click do nothing.
         */
        private WeakReference<MessageContainerHolder> holderRef;

        public ShowImagesClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            this.holderRef = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View view) {
            if (isCollapsed(position) && holderRef != null) {
                final MessageContainerHolder holder = holderRef.get();
                if (holder != null) {
                    holder.getEmbeddedImagesView().setVisibility(View.GONE);
                    MessageFilter.getInstance().block(position);
                    // Automatic image loading is turned on before loadBody reloads the body, so
                    // the reload shows the images.
                    holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
                    final FullMailMessage message = messageStore.getMessage(position);
                    showImagesFor(message);
                    Metrics.trackAction("Read Message - Show Images", account);
                    loadBody(message, holder, "show");
                }
            }
        }
    }
}
