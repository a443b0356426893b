package com.garrobex.mobile.mail.ui.message;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.ContactSummary;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.MailMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(14)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener, AltoScrollView.ScrollViewListener, WebViewInterface.CommandCallback, ComposeCallback
{

    private int viewMode = RowItem.TYPE_TERTIARY;

    public static final String[] MESSAGE_COLUMNS = new String[]{
            "_id", // 0
            "lid",
            "date",
            "cid",
            "aid",
            "gid", // 5
            "seen",
            "flagged",
            "subject",
            "from_email",
            "from_name", // 10
            "to_email",
            "to_name",
            "attachmentCount",
            "folder_name",
            "goodmail", // 15
            "hasEmbededImages",
            "body",
            "show_images",
            "enable_links",
            };

    /**
     * Same order as MESSAGE_COLUMNS, except that "snippet" is inserted at index 9. Every later
     * index shifts by one: from_email is 9 in MESSAGE_COLUMNS but 10 here, and enable_links is 19
     * versus 20.
     */
    public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = new String[]{
            "_id", // 0
            "lid",
            "date",
            "cid",
            "aid",
            "gid", // 5
            "seen",
            "flagged",
            "subject",
            "snippet",
            "from_email", // 10
            "from_name",
            "to_email",
            "to_name",
            "attachmentCount",
            "folder_name", // 15
            "goodmail",
            "hasEmbededImages",
            "body",
            "show_images",
            "enable_links",
            };
    BodyLoader bodyLoader = new BodyLoader();

    class BodyLoader
    {
        private String body;
        private WebView webView;
        private FullMailMessage message;
        /**
         * Weak, so a pending body load does not keep the holder alive.
         */
        private WeakReference<MessageContainerHolder> holder;

        public void bind(WebView webView, MessageContainerHolder holder, FullMailMessage message, String body)
        {
            this.body = body;
            this.webView = webView;
            this.message = message;
            this.holder = new WeakReference<>(holder);
        }
    }

    LinearLayout headerContainer;
    LinearLayout bodyContainer;
    View emptyView;
    TextView errorText;
    TextView titleView2;

    private View headerView;
    private LayoutInflater layoutInflater;
    private String conversationId;
    private TextView titleView;
    private View footerView;
    private MessageListState messageStore;
    private int conversationCount;
    private int selectedMessageId;
    /**
     * -1 means no message awaits re-sync in applyPendingChanges.
     */
    private int selectedMessageId2 = -1;
    private int lastScrollPosition;
    private MailView actionHandler;
    private String accountEmail;
    private int headerColorType;
    private int accountId = 0;
    private int currentIndex;
    private Account account;
    Runnable pendingRunnable;
    private FullMailMessage currentMessage;
    boolean loaded = false;

    SparseArray<String> attachmentNames = new SparseArray<>();

    EventListener<GridEvent> eventListener = new EventListener<GridEvent>(GridEvent.class)
    {
        @Override
        public boolean onEvent(GridEvent event)
        {
            // Only visible grid events update the position. Returning false leaves the event
            // available to other listeners.
            if(event.isVisible())
            {
                updateGridPosition(event.getColumns(), event.getX());
            }
            return false;
        }
    };

    Handler handler2 = new Handler();
    boolean delayElapsed = false;

    public int getViewMode()
    {
        return viewMode;
    }

    /**
     * Returns true when either argument is null or the action code is neither 9 nor 10. Code 9
     * tests the pending action's text, and code 10 tests the message's current folder.
     */
    private boolean matchesRule(SelectedMessage selectedMessage, MessageActionManager.PendingAction pendingAction)
    {
        if(pendingAction != null && selectedMessage != null)
        {
            final String folder = selectedMessage.getFolder();
            switch(pendingAction.getActionCode())
            {
                case 9:
                    String email = extractQuery(pendingAction);
                    return isValidEmailAddress(email);
                case 10:
                    return isValidEmailAddress(folder);
            }
        }
        return true;
    }

    private boolean isValidEmailAddress(String email)
    {
        // True only for a non-empty name that MailFolder reports as a trash or spam name.
        return !TextUtils.isEmpty(email) && (MailFolder.isTrashName(email) || MailFolder.isSpamName(email));
    }

    private String extractQuery(MessageActionManager.PendingAction pendingAction)
    {
        String query = null;
        if(pendingAction instanceof MessageActionManager.PendingTextAction)
        {
            query = ((MessageActionManager.PendingTextAction) pendingAction).getText();
        }
        return query;
    }

    public void applyPendingChanges()
    {
        // The guard needs selectedMessageId2 > 0, so the reset value -1 and id 0 both skip the
        // whole method.
        if(selectedMessageId2 > 0 && Utils.isSendAllowed(conversationId) && (messageStore.getMessageCount() > 1 || account.isGmail()))
        {
            final MessageActionManager.PendingAction pendingAction = MessageActionManager.getInstance().getPendingAction();
            if(pendingAction != null)
            {
                HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessages = AppGlobals.getSession().getSelection().getSelectedMessages();
                if(selectedMessages != null && selectedMessages.size() > 0)
                {
                    Iterator<Map.Entry<Pair<Integer, Integer>, SelectedMessage>> it = selectedMessages.entrySet().iterator();
                    while(it.hasNext())
                    {
                        Map.Entry<Pair<Integer, Integer>, SelectedMessage> entry = it.next();
                        SelectedMessage selectedMessage = entry.getValue();
                        if(selectedMessage != null)
                        {
                            // currentIndex is overwritten for each entry. After the loop it holds
                            // the last entry's id, which the footer click listener and
                            // clearSelection then act on.
                            currentIndex = selectedMessage.getMessageId();
                            if(messageStore.isExpanded(currentIndex) && matchesRule(selectedMessage, pendingAction))
                            {
                                MessageContainerHolder h = messageStore.getRowHolder(currentIndex);
                                if(h != null)
                                {
                                    h.getContentLayout().setVisibility(View.GONE);
                                }
                                CollapsedMessageHolder e = messageStore.getItemView(currentIndex);
                                if(e != null)
                                {
                                    e.getView().setVisibility(View.GONE);
                                }
                                if(currentIndex == selectedMessageId)
                                {
                                    actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
                                }
                                else
                                {
                                    showPosition(messageStore.getMessageCount() - 1);
                                }
                            }
                        }
                    }
                    showSelectionBar();
                }
                else
                {
                    clearSelection();
                }
            }
            else
            {
                FullMailMessage message = messageStore.getMessage(selectedMessageId2);
                MessageContainerHolder h = messageStore.getRowHolder(selectedMessageId2);
                if(message != null && account != null && h != null)
                {
                    // cm comes from the in-memory message and cs from the database. Only flags
                    // that differ are copied. Hidden, pending, dirty and expanded trigger a
                    // rebind, enabled only refreshes the collapsed state, and failed refreshes the
                    // star and header.
                    Capabilities cm = message.getCapabilities();
                    Capabilities cs = QueryHelper.getClassificationId(getActivity(), selectedMessageId2, account.getAccountId());
                    boolean hasChanges = false;
                    boolean viewChanges = false;
                    boolean headerChanged = false;
                    if(cs != null)
                    {
                        if(cs.isHidden() != cm.isHidden())
                        {
                            message.setHidden(cs.isHidden());
                            hasChanges = true;
                        }
                        if(cs.isPending() != cm.isPending())
                        {
                            message.setPending(cs.isPending());
                            hasChanges = true;
                        }
                        if(cs.isDirty() != cm.isDirty())
                        {
                            message.setDirty(cs.isDirty());
                            hasChanges = true;
                        }
                        if(cs.isExpanded() != cm.isExpanded())
                        {
                            message.setExpanded(cs.isExpanded());
                            hasChanges = true;
                        }
                        if(cs.isEnabled() != cm.isEnabled())
                        {
                            message.setEnabled(cs.isEnabled());
                            viewChanges = true;
                        }
                        if(cs.isFailed() != cm.isFailed())
                        {
                            message.setFailed(cs.isFailed());
                            headerChanged = true;
                        }
                    }
                    if(hasChanges)
                    {
                        bindMessage(message, h, false, true);
                    }
                    if(hasChanges || viewChanges)
                    {
                        // The selected message itself is never switched to its collapsed view
                        // here.
                        if(selectedMessageId2 != selectedMessageId)
                        {
                            CollapsedMessageHolder e = messageStore.getItemView(selectedMessageId2);
                            setCollapsedState(message.isExpanded(), h, e);
                        }
                    }
                    if(headerChanged)
                    {
                        setStarred(hasFlaggedMessages());
                        CollapsedMessageHolder e = messageStore.getItemView(selectedMessageId2);
                        setHeaderVisibility(message.isHeaderVisible(), h, e);
                    }
                }
            }
            // Reset after every pass that gets past the guard, so one id is processed at most once
            // per onCommand.
            selectedMessageId2 = -1;
        }
    }

    private void showPosition(int position)
    {
        refreshAt(position);
        MessageContainerHolder holder = messageStore.getRowHolder(selectedMessageId);
        final boolean isPending = messageStore.isStarred(selectedMessageId);
        setReplyButton(currentMessage, isPending);
        // The last argument is true only for positions 0 and 1.
        bindMessageRowWithOptions(currentMessage, holder, isPending, position <= 1);
    }

    private void refreshAt(int position)
    {
        // Refreshes only while the fragment is attached.
        if(isAdded() && !isDetached())
        {
            refreshPosition(position, true);
        }
    }

    private void refreshPosition(int position, boolean showAttachmentsBar)
    {
        if(showAttachmentsBar)
        {
            configureMenu(position);
        }
        updateSelectedCount(position);
        updateOlderCount();
    }

    private void updateOlderCount()
    {
        int removeCount = messageStore.getPendingDeleteCount();
        // A positive count is shown as text. Otherwise the empty view is hidden, and a previously
        // shown count text is left as it was.
        if(removeCount > 0)
        {
            errorText.setText("" + removeCount);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCommand(String name, String value)
    {
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value))
        {
            // value must parse as a decimal int, or Integer.valueOf throws before any command is
            // matched. Both name and value must be non-empty for anything to run.
            final int position = Integer.valueOf(value);
            if(name.equalsIgnoreCase("expandquotedtext"))
            {
                lastScrollPosition = 3;
                // Remembered so that applyPendingChanges re-syncs this message from the database
                // later. It is reset to -1 there.
                selectedMessageId2 = position;
                // Views and the web view are touched only inside this runnable, so that work runs
                // on the UI thread whatever thread delivers the command.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MessageContainerHolder h = messageStore.getRowHolder(position);
                        if(h != null)
                        {
                            messageStore.addFlagged(position);
                            String label = messageStore.getLabel(position);
                            // The label goes between single quotes in the script URL, so it must
                            // pass through toJavaScriptStringContent first. An empty or null label
                            // sends an empty string literal.
                            String query = "javascript:appendQuotedText('_aol_quoted_text_div_id', '" + (TextUtils.isEmpty(label) ? "" : toJavaScriptStringContent(label)) + "')";
                            h.getWebView().loadUrl(query);
                        }
                    }
                });
            }
            else if(name.equalsIgnoreCase("cmdOpenSingleMessageReadView"))
            {
                lastScrollPosition = 3;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scheduleSeparateView(position);
                    }
                });
            }
        }
    }

    private static String toJavaScriptStringContent(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ')
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void showSelectionBar()
    {
        if(footerView != null)
        {
            if(MessageActionManager.getInstance().hasPendingAction())
            {
                footerView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        footerView.setVisibility(View.GONE);
                        MessageContainerHolder h = messageStore.getRowHolder(currentIndex);
                        if(h != null)
                        {
                            h.getContentLayout().setVisibility(View.VISIBLE);
                            if(currentMessage != null && selectedMessageId != currentIndex)
                            {
                                FullMailMessage pendingMessage = messageStore.getMessage(currentIndex);
                                long time = currentMessage.getReceivedTime();
                                // The selection moves to the pending message only when it was
                                // received later than the current one.
                                if(pendingMessage.getReceivedTime() > time)
                                {
                                    selectedMessageId = currentIndex;
                                    currentMessage = pendingMessage;
                                    updateVisibilityAt(selectedMessageId);
                                }
                            }
                        }
                        // Computed before cancelPending, so it reflects the action as it was when
                        // the footer was clicked. Action code 12 is the only one that leads to
                        // showMessageAction.
                        final boolean needShow = MessageActionManager.getInstance().getPendingAction() != null && MessageActionManager.getInstance().getPendingAction().getActionCode() == 12;

                        FullMailMessage selectedMessage = null;

                        if(needShow)
                        {
                            AppGlobals.getSession().getSelection().getSelectedKeys();
                            // The keys are copied into a new set before iterating. Only the last
                            // key visited sets selectedMessage, HashSet order is unspecified, and
                            // with no keys it stays null.
                            Set<Pair<Integer, Integer>> ids2 = new HashSet<>(AppGlobals.getSession().getSelection().getSelectedKeys().keySet());
                            for(Pair<Integer, Integer> msg : ids2)
                            {
                                selectedMessage = new FullMailMessage();
                                selectedMessage.setUniqueKey(msg.first);
                                selectedMessage.setGroupKey(msg.second);
                            }
                        }

                        MessageActionManager.getInstance().cancelPending();
                        showPosition(messageStore.getMessageCount());

                        if(needShow)
                        {
                            actionHandler.showMessageAction(false, selectedMessage, accountEmail);
                            dismissSelection();
                        }

                        resetTouchedPosition();
                    }
                });
                footerView.setVisibility(View.VISIBLE);
            }
            else
            {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    public void dismissSelection()
    {
        resetTouchedPosition();
        if(footerView != null && footerView.getVisibility() == View.VISIBLE)
        {
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        clearSelection();
        return false;
    }

    /**
     * Clear pending selection
     */
    public void clearSelection()
    {
        if(footerView != null && footerView.getVisibility() == View.VISIBLE)
        {
            // Fades to alpha 0, then restores alpha 1 and sets GONE when the animation ends, so
            // the next setVisibility(VISIBLE) shows the footer fully opaque.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(footerView, "alpha", 0f);
            alpha.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    footerView.setAlpha(1f);
                    footerView.setVisibility(View.GONE);
                }
            });
            alpha.start();
        }

        MessageActionManager.PendingAction pendingAction = MessageActionManager.getInstance().getPendingAction();
        if(pendingAction != null)
        {
            boolean doAction = true;
            // doAction stays true unless a selection entry exists for this account and
            // currentIndex and matchesRule rejects it.
            HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessageList = AppGlobals.getSession().getSelection().getSelectedMessages();
            if(selectedMessageList != null && selectedMessageList.size() > 0)
            {
                SelectedMessage selectedMessage = selectedMessageList.get(Utils.makePair(accountId, currentIndex));
                if(selectedMessage != null)
                {
                    doAction = matchesRule(selectedMessage, pendingAction);
                }
            }

            if(doAction)
            {
                MessageContainerHolder h = messageStore.getRowHolder(currentIndex);
                if(h != null)
                {
                    h.getContainer().setVisibility(View.GONE);
                }
                messageStore.removeItem(currentIndex);
            }
            else
            {
                FullMailMessage message = messageStore.getMessage(currentIndex);
                switch(pendingAction.getActionCode())
                {
                    case 9:
                        String query = extractQuery(pendingAction);
                        message.setFolder(query);
                        break;
                    case 10:
                        final Account account = AppGlobals.getSession().getAccountManager().getAccount(accountId);
                        if(account != null)
                        {
                            MailFolder mailFolder = account.getOrCreateArchive(true);
                            if(mailFolder != null)
                            {
                                message.setFolder(mailFolder.getInternalName());
                            }
                        }
                        break;
                }
            }
            // Local view state is reset before the pending action is committed.
            resetTouchedPosition();
            MessageActionManager.getInstance().commitPending();
        }
    }

    private void resetTouchedPosition()
    {
        // 0 means no touched position. The check in applyPendingChanges treats ids below 1 the
        // same way.
        currentIndex = 0;
    }

    private boolean isOnlineCapable()
    {
        return !Utils.isSendAllowed(conversationId) || isSingleView();
    }

    private void showOfflineError()
    {
        showError(getString(R.string.offline_inline_error_message_text));
    }

    private void showError(String message)
    {
    }

    public boolean hasStoredBodies()
    {
        return attachmentNames.size() > 0;
    }

    private void setMessageStateAt(CollapsedMessageHolder collapsedHolder, int position)
    {
        FullMailMessage message = messageStore.getMessage(position);
        if(message != null)
        {
            setSeparatorVisible(collapsedHolder, message.isExpanded());
        }
    }

    /**
     * The unread status view is VISIBLE when collapsed and INVISIBLE when expanded. INVISIBLE
     * keeps its layout space, so the row does not shift.
     */
    private void setSeparatorVisible(CollapsedMessageHolder holder, boolean isVisible)
    {
        if(holder != null)
        {
            if(!isVisible)
            {
                holder.getUnreadStatusView().setVisibility(View.VISIBLE);
            }
            else
            {
                holder.getUnreadStatusView().setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateSelectedCount(int position)
    {
        // The count is shown only when it is above 1. Otherwise the title is removed from layout.
        if(position > 1)
        {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(position + "");
        }
        else
        {
            titleView.setVisibility(View.GONE);
        }
    }

    public FullMailMessage getMessage(int position)
    {
        // Returns null before messageStore is set.
        return messageStore != null ? messageStore.getMessage(position) : null;
    }

    public Account getMailAccount()
    {
        return account;
    }

    FullMailMessage queryMessage(int position, int conversationId)
    {
        return DbQueryHelper.loadMessage(getActivity(), position, conversationId, AppGlobals.getSession().getAppGlobals());
    }

    /**
     * Returns an empty string for a null error.
     */
    public String buildErrorMessage(MailError e)
    {
        String errorMessage = "";
        if(e != null)
        {
            errorMessage += getResources().getString(R.string.detailed_error_action) + e.getAction() + "  " + getResources().getString(R.string.detailed_error_code) + e.getMessage() + "  " + getResources().getString(R.string.detailed_error_message) + e.getDetail();
        }
        return errorMessage;
    }

    public String getStoredBody(int position)
    {
        return attachmentNames.get(position);
    }

    private boolean showOlderButton(boolean unreadOnly)
    {
        boolean olderFound = false;
        int removeCount = messageStore.getPendingDeleteCount();
        // The body is hidden behind the older-messages view only when more than two deletes are
        // pending. For example, 3 hides it, while 2 or fewer clears the pending deletes instead.
        if(removeCount > 2)
        {
            olderFound = true;
            bodyContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            if(unreadOnly)
            {
                errorText.setBackgroundResource(R.drawable.older_messages_circle_unread);
            }
            emptyView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    bodyContainer.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            messageStore.clearPendingDeletes();
        }
        return olderFound;
    }

    private void showComposeButtonAnimated()
    {
        // Animates in only while attached, after the delay has elapsed or when displayFabReply is
        // set, and while the button is neither hidden nor already marked visible.
        if(getActivity() != null && isAdded() && (delayElapsed || displayFabReply) && !fabHidden && !isFabVisible)
        {
            Animation toComposeAndIconAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_compose_button);
            toComposeAndIconAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // Skipped once detached, since composeButton may no longer belong to a live
                    // view.
                    if(!isDetached())
                    {
                        composeButton.clearAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            composeButton.setVisibility(View.VISIBLE);
            // Clears any running animation so the new one starts from its first frame.
            composeButton.clearAnimation();
            composeButton.startAnimation(toComposeAndIconAnimation);
        }
    }

    public void setComposeButtonVisible(boolean visible)
    {
        // When visible is false and displayFabReply is set, the button is animated in. Every other
        // call hides it at once.
        if(!visible && displayFabReply)
        {
            isFabVisible = false;
            showComposeButtonAnimated();
        }
        else
        {
            isFabVisible = true;
            composeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollPosition(int y)
    {

    }

    @Override
    public void onResize()
    {

    }

    /**
     * In conversation mode every message is collected once any attachment exists. In single mode
     * only this message is collected, and only if it has attachments. Nothing is shown when the
     * result is empty.
     */
    private class SelectClickListener implements View.OnClickListener
    {
        private int position;

        public SelectClickListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            if(isCollapsed(position))
            {
                SparseArray<FullMailMessage> messages = new SparseArray<>();

                if(Utils.isSendAllowed(conversationId))
                {
                    if(messageStore != null)
                    {
                        ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
                        if(attachments != null && attachments.size() > 0)
                        {
                            messages = getMessages();
                        }
                    }
                }
                else
                {
                    FullMailMessage message2 = messageStore.getMessage(position);
                    if(message2 != null)
                    {
                        ArrayList<AttachmentLink> attachments = message2.getAttachments2();
                        if(attachments != null && attachments.size() > 0)
                        {
                            messages.put(message2.getUniqueKey(), message2);
                        }
                    }
                }

                if(messages != null && messages.size() > 0)
                {
                    actionHandler.showItems(messages);
                }
            }
        }
    }

    /**
     * Holds the holder weakly, so the listener does not keep a recycled or destroyed row alive.
     */
    private class ShowImagesClickListener implements View.OnClickListener
    {
        private WeakReference<MessageContainerHolder> holderRef;
        private int position;

        public ShowImagesClickListener(int position, MessageContainerHolder holder)
        {
            this.position = position;
            holderRef = new WeakReference<>(holder);
        }

        @Override
        public void onClick(View v)
        {
            if(isCollapsed(position))
            {
                if(holderRef != null)
                {
                    MessageContainerHolder holder = holderRef.get();
                    if(holder != null)
                    {
                        holder.getEmbeddedImagesView().setVisibility(View.GONE);
                        MessageFilter.getInstance().block(position);
                        // Image loading is enabled before loadBody2 reloads the body, so the
                        // reload fetches images.
                        holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
                        FullMailMessage message = messageStore.getMessage(position);
                        showImagesFor(message);
                        Metrics.trackAction("Read Message - Show Images", account);
                        loadBody2(message, holder, "show");
                    }
                }
            }
        }
    }

    class MessageClickListener implements View.OnClickListener
    {
        private int position;
        private MessageContainerHolder holder;

        public MessageClickListener(int position, MessageContainerHolder messageContainerHolder)
        {
            this.position = position;
            holder = messageContainerHolder;
        }

        @Override
        public void onClick(View v)
        {
            // Reloads only when connected. Otherwise it shows the offline error instead.
            if(AppGlobals.getSession().isOnline())
            {
                reloadMessage(position, holder);
            }
            else
            {
                showOfflineError();
            }
        }
    }

    class MessageEntry
    {
        public String subject;
        public AttachmentLink attachment;
        public FullMailMessage message;
        protected MessageContainerHolder holder;

        MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject, AttachmentLink attachment)
        {
            this.subject = subject;
            this.attachment = attachment;
            this.message = message;
            this.holder = holder;
        }

        /**
         * Drops all references so a retained entry does not hold the message or views.
         */
        public void clear()
        {
            subject = null;
            attachment = null;
            message = null;
            holder = null;
        }
    }

    @SuppressLint("NewApi")
    public void addToCalendar(String link)
    {
        // CalendarContract and its intent extras exist from API 14, hence the version check.
        if(Build.VERSION.SDK_INT >= 14)
        {
            Pattern p = Pattern.compile("(?:http://)(aol_smlink_deventnum_[^\\.]+?)(?:\\.links\\.example)");

            Matcher m = p.matcher(link);
            String eventId = "";
            if(m.find())
            {
                eventId = m.group(1); // this variable should contain the info in parentheses
            }

            ContactSummary eventLink = findEventById(currentMessage, eventId);

            String title = "";

            if(eventLink != null)
            {
                title = eventLink.getTitle();
            }

            // A non-empty subject always replaces the event title.
            if(currentMessage != null && !TextUtils.isEmpty(currentMessage.getSubject()))
            {
                title = currentMessage.getSubject();
            }

            long eventStart = 0;

            if(eventLink != null)
            {
                eventStart = eventLink.getTimestamp();
            }
            Time currentTime = new Time(Time.getCurrentTimezone());
            currentTime.setToNow();
            long startTime = eventStart;

            // A missing or non-positive event time falls back to the current time.
            if(startTime <= 0)
            {
                startTime = currentTime.toMillis(true);
            }
            // The end time is now plus one hour (3,600,000 ms), independent of startTime.
            long oneHourAfterNow = currentTime.toMillis(true) + 3600000; // add one hour

            final Uri uri = CalendarContract.Events.CONTENT_URI;
            Intent eventIntent = new Intent(Intent.ACTION_EDIT);
            eventIntent.setData(uri);
            eventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
            eventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, oneHourAfterNow);
            eventIntent.putExtra(CalendarContract.Events.TITLE, title);

            getActivity().startActivity(eventIntent);
        }
    }

    /**
     * An empty eventId returns null without reading currentMessage. Otherwise the first link whose
     * key equals eventId wins.
     */
    private ContactSummary findEventById(MailMessage currentMessage, String eventId)
    {
        ContactSummary eventLink = null;
        if(!TextUtils.isEmpty(eventId))
        {
            ArrayList<ContactSummary> events = currentMessage.getLinks();
            if(events != null && events.size() > 0)
            {
                for(ContactSummary event : events)
                {
                    if(eventId.equals(event.getKey()))
                    {
                        eventLink = event;
                        break;
                    }
                }
            }
        }
        return eventLink;
    }

    /**
     * Nothing changes unless both holders are non-null. Collapsing shows the collapsed row and
     * hides the container, while expanding only updates the separator.
     */
    private void setCollapsedState(boolean isExpanded, MessageContainerHolder containerHolder, CollapsedMessageHolder collapsedHolder)
    {
        if(collapsedHolder != null && containerHolder != null)
        {
            if(!isExpanded)
            {
                collapsedHolder.getView().setVisibility(View.VISIBLE);
                containerHolder.getContainer().setVisibility(View.GONE);
            }
            setSeparatorVisible(collapsedHolder, isExpanded);
        }
    }

    private void setHeaderVisibility(boolean isVisible, MessageContainerHolder holder, CollapsedMessageHolder collapsedHolder)
    {
        if(collapsedHolder != null)
        {
            collapsedHolder.getStarImage().setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if(holder != null)
        {
            // The star image appears inside the expanded message only when the conversation has
            // more than one message.
            holder.getStarImageView().setVisibility(isVisible && messageStore.getMessageCount() > 1 ? View.VISIBLE : View.GONE);
            holder.getStarIconView().setVisibility(!isVisible ? View.GONE : View.VISIBLE);
        }
    }

}
