package com.garrobex.mobile.mail.ui.message;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.MailTo;
import android.net.ParseException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.CardDataProvider;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.ScheduledTime;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.dialog.SnoozeCallback;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows one message or a conversation and routes toolbar, link, compose, print and
 * selection actions through the session selection state and MessageActionManager.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener,
        AltoScrollView.ScrollViewListener, WebViewInterface.CommandCallback, ComposeCallback {
    /**
     * Column order is positional: MESSAGE_COLUMNS_WITH_SNIPPET is this list with "snippet"
     * inserted after "subject", so every index after subject is one higher there (20 columns here,
     * 21 there).
     */
    public static final String[] MESSAGE_COLUMNS = new String[] { "_id", "lid", "date", "cid", "aid", "gid",
            "seen", "flagged", "subject", "from_email", "from_name", "to_email", "to_name", "attachmentCount",
            "folder_name", "goodmail", "hasEmbededImages", "body", "show_images", "enable_links" };

    public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = new String[] { "_id", "lid", "date", "cid",
            "aid", "gid", "seen", "flagged", "subject", "snippet", "from_email", "from_name", "to_email",
            "to_name", "attachmentCount", "folder_name", "goodmail", "hasEmbededImages", "body", "show_images",
            "enable_links" };

    private String defaultFolder = "";
    private FullMailMessage currentMessage;
    private com.garrobex.mobile.mail.models.MessageListState messageStore;
    private int selectedMessageId;
    private String conversationId;
    private int headerColorType;
    private boolean hasPendingLoad;
    private Account account;
    private int accountId = 0;
    private int groupId;
    private int viewMode = RowItem.TYPE_TERTIARY;
    private MenuLabelCache accountManager;

    private String accountEmail;
    private MailView actionHandler;
    LinearLayout messageLayout;
    LinearLayout headerLayout;
    TextView titleView;
    private boolean isReady = false;
    SparseArray<String> attachmentNames = new SparseArray<String>();
    private StackFilter activeFolder = null;
    Handler handler = new Handler();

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
     * Handles a mailto link by opening compose with the parsed recipients and subject. Returns
     * false only when the mailto URL fails to parse; every other URL, a null one included, goes to
     * launchUrl2 and counts as handled.
     */
    public boolean handleMailtoUrl(WebView view, String url) {
        boolean handled = false;
        if (url != null && MailTo.isMailTo(url)) {
            MailTo mailTo = null;
            try {
                mailTo = MailTo.parse(url);
            } catch (ParseException e) {
                return false;
            }

            String body = "";
            String[] toArray = null;
            String[] ccArray = null;

            if (mailTo != null) {
                String temp = mailTo.getTo();

                if (!TextUtils.isEmpty(temp)) {
                    toArray = temp.split(",");
                }

                temp = mailTo.getCc();

                if (!TextUtils.isEmpty(temp)) {
                    ccArray = temp.split(",");
                }

                // The mailto subject is what ends up under the compose subject key below; an empty
                // or missing subject becomes "".
                body = mailTo.getSubject();

                if (TextUtils.isEmpty(body)) {
                    body = "";
                }
            }

            Bundle localBundle = new Bundle();

            if (toArray != null) {
                ArrayList<EmailAddress> toAddresses = new ArrayList<EmailAddress>();
                for (int i = 0; i < toArray.length; i++) {
                    toAddresses.add(new EmailAddress(toArray[i], toArray[i]));
                }
                Utils.logIfEnabled("MessageFragment:overrideUrlLoading(), bundle.putParcelableArrayList, toArray:"
                        + toAddresses.size(), 2);
                localBundle.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient", toAddresses);
            }

            if (ccArray != null) {
                ArrayList<EmailAddress> ccAddresses = new ArrayList<EmailAddress>();
                for (int i = 0; i < ccArray.length; i++) {
                    ccAddresses.add(new EmailAddress(ccArray[i], ccArray[i]));
                }
                Utils.logIfEnabled("MessageFragment:overrideUrlLoading(), bundle.putParcelableArrayList, ccArray:"
                        + ccAddresses.size(), 2);
                localBundle.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.ccRecipients", ccAddresses);
            }

            localBundle.putString("com.garrobex.mobile.mail.ui.compose.subject", body);
            localBundle.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 6);
            // account must be set before a mailto link is handled.
            localBundle.putInt("accountId", account.getAccountId());
            actionHandler.restoreState(localBundle);
            handled = true;
        } else {
            Utils.launchUrl2(getActivity(), url);
            handled = true;
        }

        return handled;
    }

    /**
     * Returns false and does nothing unless the fragment is added, a message is current and the
     * selected message is collapsed. The toolbar status is refreshed only for actions that set
     * shouldUpdateToolbar.
     */
    public boolean handleAction(int menuId) {
        boolean handled = true;
        boolean shouldUpdateToolbar = false;

        if (isAdded() && (currentMessage != null) && isCollapsed(selectedMessageId)) {
            // Same condition setReadState uses: sending is allowed for the conversation and it has
            // more than one message or the account is Gmail.
            boolean multiMessageFilter = Utils.isSendAllowed(conversationId)
                    && ((messageStore.getMessageCount() > 1) || account.isGmail());
            // selection filter: multi-message, tablet or default
            int filter = multiMessageFilter ? 5 : (isTabletLayout() ? 6 : 1);

            switch (menuId) {
            case 8: {
                toggleFlagged(isReady);
                break;
            }

            case 9: {
                AppGlobals.getSession().getSelectionState()
                        .setSelectedMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getSelectionState().setSelectionFlag(multiMessageFilter);
                actionHandler.showMessage(currentMessage);
                break;
            }

            case 10: {
                AppGlobals.getSession().getSelectionState()
                        .setSelectedMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getSelectionState().setSelectionFlag(multiMessageFilter);
                MessageActionManager.getInstance().archive();
                shouldUpdateToolbar = true;
                break;
            }

            // Spam messages, and messages canShowMessage rejects, are toggled at once; all others
            // go through the dialog first and leave the toolbar alone here.
            case 11:
                if (currentMessage.isSpam() || !canShowMessage(currentMessage)) {
                    toggleSeen(currentMessage, filter, multiMessageFilter, false);
                    shouldUpdateToolbar = true;
                } else {
                    showUnsubscribeSpamDialog(currentMessage, filter, multiMessageFilter);
                    break;
                }

                break;

            case 12:
                AppGlobals.getSession().getSelectionState()
                        .setSelectedMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getSelectionState().setSelectionFlag(multiMessageFilter);
                refreshMessageState();
                // Refresh the toolbar only outside split view, or in split view when in tertiary
                // mode.
                shouldUpdateToolbar = (!AppGlobals.getSession().isSplitView() || (viewMode == RowItem.TYPE_TERTIARY));
                break;

            // All three compose actions share one path; only 37 passes true as the third argument.
            case 36:
            case 37:
            case 38: {
                openCompose(selectedMessageId, accountId, menuId == 37, menuId);
                break;
            }

            case 39:
                printMessage(currentMessage.getLocalId());
                break;

            case 101: {
                AppGlobals.getSession().getSelectionState()
                        .setSelectedMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getSelectionState().setSelectionFlag(multiMessageFilter);
                MessageActionManager.getInstance().markReadUnread(true);
                setReadState(selectedMessageId, true, true);
                shouldUpdateToolbar = true;
                break;
            }

            case 102: {
                AppGlobals.getSession().getSelectionState()
                        .setSelectedMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getSelectionState().setSelectionFlag(multiMessageFilter);
                MessageActionManager.getInstance().markReadUnread(false);
                setReadState(selectedMessageId, false, true);
                shouldUpdateToolbar = true;
                break;
            }

            case 124:
                moveMessages(currentMessage, activeFolder);
                break;

            // Builds one HTML document from every message in the store and prints it. Messages are
            // walked from the highest SparseArray key down, so the output runs from the largest
            // local id to the smallest. Printing happens only when every message already has an
            // account id.
            case 127: {
                if (messageStore == null) {
                    break;
                }

                StringBuilder allHtml = new StringBuilder();
                boolean loadBody = false;
                SparseArray<FullMailMessage> messages = messageStore.getMessages();

                if ((messages != null) && (messages.size() > 0)) {
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        FullMailMessage message = messages.valueAt(i);
                        String bodyHtml = null;
                        if (message != null) {
                            if (message.getAccountId() == null) {
                                // Once any message lacks an account id, its body fetch starts,
                                // nothing more is appended for the remaining messages and no print
                                // job is started this time.
                                loadBody = true;
                                loadMessage(message);
                            }
                            if (!loadBody) {
                                bodyHtml = buildPrintHtml(message);
                                if (!TextUtils.isEmpty(bodyHtml)) {
                                    allHtml.append(bodyHtml);
                                    // Two line breaks separate consecutive message bodies.
                                    allHtml.append("<br>" + "<br>");
                                }
                            }
                        }

                    }
                }

                if (!loadBody) {
                    // every message is loaded, print them all
                    String content = allHtml.toString();
                    // Nothing is printed when every body came out empty; an empty subject falls
                    // back to the no-subject job name.
                    if (!TextUtils.isEmpty(content)) {
                        String subject = currentMessage.getSubject();
                        if (TextUtils.isEmpty(subject)) {
                            subject = getString(R.string.print_message_job_name_no_subject);
                        }
                        Utils.printHtmlContent((Context) getActivity(), content,
                                getString(R.string.print_message_job_name, subject));
                    }

                }
                break;
            }

            case 128: {
                sendFeedback(currentMessage);
                break;
            }

            case 135: {
                shareMessage(currentMessage);
                break;
            }

            case 136: {
                AppGlobals.getSession().getSelectionState()
                        .setSelectedMessage(new SelectedMessage(currentMessage), filter);
                ArrayList<EmailAddress> mailList = AppGlobals.mailSession.getSelectedRecipients();
                actionHandler.showList(mailList);
                break;
            }

            case 137: {
                Bundle localBundle = new Bundle();
                localBundle.putString("com.garrobex.mobile.mail.EXTRA_EVENT_NAME", currentMessage.getSubject());
                actionHandler.saveState(localBundle);
                break;
            }

            case 9001: {
                openMessageInActivity(currentMessage);
                break;
            }

            default:
                break;
            }

            if (shouldUpdateToolbar) {
                actionHandler.showStatus((viewMode == RowItem.TYPE_TERTIARY), accountEmail);
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Starts a body fetch for the message using its own folder, flags and unique id. Does nothing
     * while offline or for a null message.
     */
    private void loadMessage(FullMailMessage message) {
        if (AppGlobals.getSession().isOnline() && (message != null))
        {
            int uid = 0;
            Capabilities flags = null;
            String folder = null;

            if (message != null)
            {
                folder = message.getFolder();
                flags = message.getFlags();
                uid = message.getUniqueId();
            }
            else
            {
                folder = defaultFolder;
            }

            fetchMessageBody(folder, message.getLocalId(), uid, flags, account);
        }
    }

    /**
     * Flips the message's spam state rather than its seen state. The old value is read before the
     * manager call and the local flag is flipped afterwards, so both act on the same starting
     * value. Pending actions are synced only when marking as spam.
     */
    void toggleSeen(FullMailMessage message, int filter, boolean selectionFlag, boolean fromDialog) {
        AppGlobals.getSession().getSelectionState().setSelectedMessage(new SelectedMessage(message), filter);
        AppGlobals.getSession().getSelectionState().setSelectionFlag(selectionFlag);
        boolean spam = message.isSpam();
        MessageActionManager.getInstance().markSpam(!spam, defaultFolder, fromDialog);
        if (!spam) {
            syncPendingActions();
        }
        message.setSpam(!spam);
        actionHandler.showStatus((viewMode == RowItem.TYPE_TERTIARY), accountEmail);
    }

    /**
     * Opens compose 200 ms after the click. Whether the row is collapsed is checked at click time,
     * not when the delayed task runs.
     */
    private class DelayedClickListener implements View.OnClickListener {
        protected int position;
        protected int messageId;
        protected boolean expanded;
        protected int flags;

        public DelayedClickListener(int position, int messageId, boolean expanded, int flags) {
            this.position = position;
            this.messageId = messageId;
            this.expanded = expanded;
            this.flags = flags;
        }

        @Override
        public void onClick(View v) {

            if (isCollapsed(position)) {
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        openCompose(position, messageId, expanded, flags);
                    }
                }, 200L);
            }
        }

    }

    /**
     * Order matters: the delete is issued before the selected entries are discarded from the
     * session and before the view is refreshed.
     */
    private void refreshMessageState() {
        MessageActionManager.getInstance().deleteSelected();
        syncPendingActions();
        updateMessageView();
    }

    private void shareMessage(FullMailMessage message) {

        // Acts only while the activity is alive and this fragment is attached.
        if (Utils.isActivityAlive(getActivity()) && isAdded() && !isDetached()) {

            showUnsubscribeDialog(message);
        }
    }

    /**
     * Runs only when the host activity implements SnoozeCallback. The selection filter comes from
     * the session lock flag here, not from the conversation size used in handleAction.
     */
    private void openMessageInActivity(FullMailMessage message) {
        if (getActivity() instanceof SnoozeCallback) {
            boolean isMessageLoaded = AppGlobals.getSession().isLocked();
            int filterValue = isMessageLoaded ? 5 : (isTabletLayout() ? 6 : 1);

            AppGlobals.getSession().getSelectionState()
                    .setSelectedMessage(new SelectedMessage(currentMessage), filterValue);
            AppGlobals.getSession().getSelectionState().setSelectionFlag(isMessageLoaded);
            if (!isDetached() && isAdded()) {
                ((SnoozeCallback) getActivity()).onSnooze(message.getAccountIndex(), message.getLocalId(),
                        message.getUniqueId(), message.getConversationId(), message.getFolder(),
                        message.getReceivedTime());

            }
        }
    }

    /**
     * A null update skips the move but still refreshes the status bar.
     */
    public void onMessageUpdated(ScheduledTime updateMessage) {

        if (updateMessage != null) {
            MessageActionManager.getInstance().moveToFolder(updateMessage);
        }

        if (actionHandler != null) {
            actionHandler.showStatus(isSingleView(), accountEmail);
        }
    }

    private void updateMessageView() {
        if (actionHandler != null) {
            // The message action bar is shown only in split view when not in tertiary mode.
            if (AppGlobals.getSession().isSplitView() && (viewMode != RowItem.TYPE_TERTIARY)) {
                actionHandler.showMessageAction(true, currentMessage, accountEmail);
            }
        }
        updateHeaderVisibility();
    }

    /**
     * Discards every selected entry from the session, or every known entry when nothing is
     * selected. Null entries are skipped.
     */
    private void syncPendingActions() {

        boolean filterChecked = AppGlobals.getSession().getSelectionState().isFilterEnabled();

        Map list = AppGlobals.getSession().getSelectionState().getSelectedEntries();

        if ((list == null) || (list.size() < 1)) {
            list = AppGlobals.getSession().getSelectionState().getAllEntries();
        }

        for (Iterator iterator = list.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            SelectedMessage sentry = (SelectedMessage) mentry.getValue();

            if (sentry == null) {
                continue;
            }

            AppGlobals.getSession().discardMessage(sentry.getGroupId(), sentry.getMessageId(), sentry.getCid(),
                    filterChecked);
        }

        updateHeaderVisibility();
    }

    /**
     * Sets the local seen flag; ids not in the store are ignored. With syncFlag and a
     * multi-message conversation it also recomputes the toolbar states.
     */
    private void setReadState(int id, boolean value, boolean syncFlag) {
        FullMailMessage messageData = messageStore.getMessage(id);

        if (messageData != null) {
            messageData.setSeen(value);

            if (syncFlag && Utils.isSendAllowed(conversationId)
                    && ((messageStore.getMessageCount() > 1) || account.isGmail())) {
                SparseArray<FullMailMessage> list = messageStore.getMessages();

                boolean seenState = false;

                if ((list != null) && (list.size() > 0)) {
                    for (int i = 0; i < list.size(); i++) {
                        FullMailMessage cMessage = list.valueAt(i);
                        if (cMessage != null) {
                            if (cMessage.isSeen()) {
                                // Mark-as-read stays enabled when at least one message in the
                                // conversation is seen.
                                seenState = true;
                            }
                        }
                    }
                }

                accountManager.putState(R.id.action_mark_as_read, seenState);
                accountManager.putState(R.id.action_mark_as_unread, true);
                // Printing is enabled only on API 19 and above.
                accountManager.putState(R.id.action_print, (Build.VERSION.SDK_INT < 19) ? false : true);
                updateToolbar();
            }
        }
    }

    /**
     * The attachment list action is enabled only with more than one attachment; a null list leaves
     * its previous state.
     */
    public MenuLabelCache getActionMenu() {
        ArrayList<AttachmentLink> attachments = getThreadMessages();

        if (attachments != null) {
            accountManager.putState(R.id.action_show_attachment_list, (!(attachments.size() > 1)) ? false
                    : true);
        }

        return accountManager;
    }

    /**
     * Marks unread messages as read. In conversation mode it processes every pending id and clears
     * the pending ids afterwards, even when none needed marking; otherwise it handles only the
     * current message when it is collapsed.
     */
    public void applyBulkRead() {
        if (Utils.isSendAllowed(conversationId) && (messageStore != null)) {
            ArrayList<Integer> selectedIds = messageStore.getPendingIds();
            if ((selectedIds != null) && (selectedIds.size() > 0)) {
                HashMap<Pair<Integer, Integer>, SelectedMessage> list = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
                for (int i : selectedIds) {
                    FullMailMessage message = messageStore.getMessageOrDraft(i);

                    if (message != null) {
                        boolean messageSeen = message.isSeen();

                        // For Gmail the seen check covers the whole group in the database, not
                        // just this message's flag.
                        if (account.isGmail()) {
                            messageSeen = DbQueryHelper.isAllSeen(getActivity(), accountId,
                                    message.getLocalId());
                        }

                        if (!messageSeen) {
                            SelectedMessage sMessage = new SelectedMessage(message);
                            Pair<Integer, Integer> nextIndex = Utils.makePair(message.getAccountIndex(),
                                    message.getLocalId());
                            // Keys are (account index, local id), so a message reached both
                            // directly and through its Gmail group is applied only once.
                            list.put(nextIndex, sMessage);

                            if (account.isGmail()) {
                                List<SelectedMessage> nl = new ArrayList<SelectedMessage>();
                                nl.add(sMessage);
                                for (SelectedMessage ssMessage : QueryHelper.getMessagesInSameGroup(
                                        getActivity(), message.getAccountIndex(), nl)) {
                                    nextIndex = Utils.makePair(message.getAccountIndex(),
                                            ssMessage.getMessageId());
                                    list.put(nextIndex, ssMessage);
                                }
                            }
                            // messageSeen is false here, so this marks the message read; the
                            // toolbar is refreshed once per call rather than per message.
                            setReadState(i, !messageSeen, false);
                        }
                    }
                }

                // All collected messages go to the session in one applySelection call.
                AppGlobals.getSession().applySelection(list, true, false, false, -1,
                        1, null, defaultFolder, null, null, null);
            }

            messageStore.clearPendingIds();
        } else {
            if ((currentMessage != null) && isCollapsed(selectedMessageId)) {
                boolean seenState = currentMessage.isSeen();

                if (!seenState) {
                    SelectedMessage sMessage = new SelectedMessage(currentMessage);
                    Pair<Integer, Integer> nextIndex = Utils.makePair(currentMessage.getAccountIndex(),
                            currentMessage.getLocalId());
                    HashMap<Pair<Integer, Integer>, SelectedMessage> list = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
                    list.put(nextIndex, sMessage);
                    AppGlobals.getSession().applySelection(list, true, false, false, -1,
                            1, null, currentMessage.getFolder(), null, null,
                            null);
                    setReadState(selectedMessageId, !seenState, true);
                } else {
                    // Already seen: the value is unchanged, but syncFlag still refreshes the
                    // toolbar states.
                    setReadState(selectedMessageId, seenState, true);
                }
            }
        }

        // When a load is pending the result detail is reported after the read state is applied.
        if (hasPendingLoad) {
            actionHandler.notifyResultDetail(accountId, selectedMessageId, conversationId, accountEmail);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateSubjectText(FullMailMessage message) {
        // Only on API 16 and above with accessibility on; an empty tag falls back to the
        // empty-message string.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && accessibilityEnabled) {

            if (message == null) {
                return;
            }

            String str = message.getTag();
            if (TextUtils.isEmpty(str)) {
                accessibilityText = getResources().getString(R.string.empty_message);
            } else {
                accessibilityText = str;
            }
        }
    }

    /**
     * Applies the image setting to the HTML and returns it, rewritten or not. Content shorter than
     * 20 characters is returned untouched.
     */
    private String checkImagesInContent(FullMailMessage message, String content, String setting,
            MessageContainerHolder holder) {
        if (holder != null) {
            // True only when MessageFilter does not filter the message, it has no good-mail check,
            // and it is not a bulk message with a setting other than "show".
            boolean filtered = (MessageFilter.getInstance().isFiltered(message,
                    AppGlobals.getSession().getPreferences())
                    || message.isGoodMailCheck() || (message.isBulkCategory() && !setting
                    .equalsIgnoreCase("show"))) ? false : true;

            if (!TextUtils.isEmpty(content) && (content.length() >= 20) && filtered) {
                boolean imageTagAdded = false;
                try {

                    Utils.HtmlResult result = Utils.showOrHideImages(content, setting);
                    if (result.changed) {
                        imageTagAdded = true;
                        content = result.html;
                    }

                    boolean imagePresent = false;
                    // With no image tags in the HTML, an image attachment alone is enough to show
                    // the banner. The loop stops at the first attachment with an image extension.
                    if (!imageTagAdded && (message != null)) {
                        // without image tags, look for image attachments
                        ArrayList<AttachmentLink> attachmentList = message.getAttachments2();
                        AttachmentLink a;
                        String fileExtension = "";
                        if (attachmentList != null && attachmentList.size() > 0) {
                            for (int j = 0; j < attachmentList.size(); j++) {
                                a = attachmentList.get(j);
                                if (a != null && (!a.getPartId().equalsIgnoreCase("-99"))) {
                                    fileExtension = Utils.getFileExtension(a.getLabel());
                                    if (!TextUtils.isEmpty(fileExtension)
                                            && Utils.isImageExtension(fileExtension)) {
                                        imagePresent = true;
                                    } else {
                                        imagePresent = false;
                                    }
                                    if (imagePresent)
                                        break;
                                }
                            }

                        } else {
                            imagePresent = false;
                        }
                    }

                    if (imageTagAdded || imagePresent) {
                        // The show-images banner and its controls appear only when the setting is
                        // "hide".
                        if (setting.equalsIgnoreCase("hide")) {

                            holder.getEmbeddedImagesView().setVisibility(View.VISIBLE);
                            holder.getDoNotBlockView().setVisibility(View.VISIBLE);
                            holder.getShowImageContainer().setVisibility(View.VISIBLE);
                            bindAddressClick(message.getLocalId(), account,
                                    messageStore.getRowHolder(message.getLocalId()));
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("checkAndHiddeImageInContent", "Exception:" + e.toString());
                    // content may already hold the rewritten HTML at this point; image loading is
                    // turned off only when the rewrite happened.
                    if (imageTagAdded)
                        holder.getWebView().getSettings().setLoadsImagesAutomatically(false);
                    Utils.logException(e);
                }
            }
        }

        return content;
    }

    /**
     * Holds the row holder weakly so a pending listener does not keep the row alive.
     */
    private class ShowImagesClickListener implements View.OnClickListener {

        private int position;
        private WeakReference<MessageContainerHolder> holderRef;

        public ShowImagesClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            this.holderRef = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(position)) {
                if (holderRef != null) {
                    MessageContainerHolder holder = holderRef.get();
                    if (holder != null) {

                        // Order: hide the banner, record the block, enable image loading, then
                        // reload the body with "show" so the reload can fetch images.
                        holder.getEmbeddedImagesView().setVisibility(View.GONE);
                        MessageFilter.getInstance().block(position);
                        holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
                        FullMailMessage message = messageStore.getMessage(position);
                        showImagesFor(message);

                        CardDataProvider.Metrics.trackAction("Read Message - Show Images", account);
                        loadBody2(message, holder, "show");
                    }
                }
            }
        }
    }

    /**
     * Reloads the message only while online; offline it shows the offline notice instead.
     */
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
                showOfflineMessage();
            }

        }
    }

    class MessageEntry {
        public FullMailMessage message;
        protected MessageContainerHolder holder;
        public String subject;
        public AttachmentLink attachment;

        MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject,
                AttachmentLink attachment) {
            this.subject = subject;
            this.attachment = attachment;
            this.message = message;
            this.holder = holder;
        }

        /**
         * Drops every reference so a finished entry keeps nothing alive.
         */
        public void clear() {
            this.subject = null;
            this.attachment = null;
            this.message = null;
            this.holder = null;
        }
    }

    /**
     * In conversation mode shows all messages when any attachment exists in the store; otherwise
     * only this message, when it has attachments. Nothing is shown for an empty list.
     */
    private class SelectClickListener implements View.OnClickListener {
        private int position;

        public SelectClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(position)) {
                SparseArray<FullMailMessage> messageList = new SparseArray<FullMailMessage>();

                if (Utils.isSendAllowed(conversationId)) {
                    if (messageStore != null) {
                        ArrayList<AttachmentLink> attachmentLinks = messageStore.collectAttachments();
                        if (attachmentLinks != null && (attachmentLinks.size() > 0)) {

                            messageList = getMessages();
                        }
                    }
                } else {
                    FullMailMessage message = messageStore.getMessage(position);

                    if (message != null) {
                        ArrayList<AttachmentLink> attachmentLinks = message.getAttachments2();
                        if (attachmentLinks != null && (attachmentLinks.size() > 0)) {
                            messageList.put(message.getLocalId(), message);
                        }
                    }
                }

                if (messageList != null && messageList.size() > 0) {
                    actionHandler.showItems(messageList);
                }
            }
        }
    }
}
