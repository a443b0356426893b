package com.garrobex.mobile.mail.ui.message;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.cards.CardType;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoAlertDialog;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener,
        AltoScrollView.ScrollListener, WebViewInterface.CommandCallback, ComposeCallback {
    public static final String[] MESSAGE_COLUMNS = new String[] {
            "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject", "from_email", "from_name",
            "to_email", "to_name", "attachmentCount", "folder_name", "goodmail", "hasEmbededImages", "body",
            "show_images", "enable_links",
    };

    public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = new String[] {
            "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject", "snippet", "from_email",
            "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail", "hasEmbededImages",
            "body", "show_images", "enable_links",
    };

    private MessageListState messageStore;

    private LayoutInflater layoutInflater;
    private boolean isRefreshing;

    private MessageContainerHolder collapsedHeader;

    private MailView actionHandler;
    LinearLayout containerLayout;
    LinearLayout innerLayout;
    TextView titleView;
    private String defaultFolder = "";

    boolean loaded = false;
    private String accessibilityText = null;
    boolean accessibilityEnabled = false;
    SparseArray<String> attachmentNames = new SparseArray<String>();
    Handler handler2 = new Handler();
    private boolean isAutoRefresh = false;
    private FullMailMessage currentMessage;
    private Account account;
    Hashtable<String, AttachmentView> attachmentViews;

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
            }
            else {
                showNoConnection();
            }
        }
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
            this.subject = null;
            this.attachment = null;
            this.message = null;
            this.holder = null;
        }
    }

    private class SelectClickListener implements View.OnClickListener {

        private int position;

        public SelectClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!isCollapsed(position)) {
                return;
            }

            SparseArray<FullMailMessage> items = new SparseArray<FullMailMessage>();
            if (Utils.isSendAllowed(conversationId)) {
                if (messageStore != null) {

                    // See if there are any attachments available
                    ArrayList<AttachmentLink> links = messageStore.collectAttachments();
                    if (links != null && links.size() > 0) {
                        items = getMessages();
                    }
                }
            }
            else {
                FullMailMessage item = messageStore.getMessage(position);
                if (item != null) {
                    ArrayList<AttachmentLink> links = item.getAttachments2();
                    if (links != null && links.size() > 0) {
                        items.put(item.getLocalId(), item);
                    }
                }
            }

            if (items != null && items.size() > 0) {
                actionHandler.showItems(items);
            }
        }
    }

    private class HeaderToggleListener implements View.OnClickListener {

        int position;
        MessageContainerHolder header;

        public HeaderToggleListener(int position, MessageContainerHolder header) {
            this.position = position;
            this.header = header;
        }

        @Override
        public void onClick(View v) {
            if (!isCollapsed(position)) {
                return;
            }

            if (header == null) {
                return;
            }

            View theHiddenDetailsView = header.getHideDetailsView();
            View theExpandedDetailsContainer = header.getExpandedDetailsContainer();
            View theToContainer = header.getToContainer();

            if (theHiddenDetailsView.getVisibility() == View.GONE) {
                theToContainer.setVisibility(View.GONE); // hide it, and...
                theHiddenDetailsView.setVisibility(View.VISIBLE); // show the
                                                                  // DETAILS tag
                theExpandedDetailsContainer.setVisibility(View.VISIBLE); // open
                                                                         // dropdown
            }

            else if (v.getId() == R.id.hide_message_expanded_header_details) {

                theHiddenDetailsView.setVisibility(View.GONE);
                theExpandedDetailsContainer.setVisibility(View.GONE);
                theToContainer.setVisibility(View.VISIBLE); // show the TO: line
            }
        }
    }

    private class ShowImagesClickListener implements View.OnClickListener {

        private int position;
        private WeakReference<MessageContainerHolder> holderRef;

        public ShowImagesClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            holderRef = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            if (!isCollapsed(position)) {
                return;
            }

            if (holderRef == null) {
                return;
            }

            MessageContainerHolder holder = holderRef.get();
            if (holder == null) {
                return;
            }

            View theEmbeddedImagesView = holder.getEmbeddedImagesView();

            theEmbeddedImagesView.setVisibility(View.GONE);
            MessageFilter.getInstance().block(position);

            WebView body = holder.getWebView();
            body.getSettings().setLoadsImagesAutomatically(true);

            FullMailMessage message = messageStore.getMessage(position);
            showImagesFor(message);
            Metrics.trackAction("Read Message - Show Images", account);
            loadBody2(message, holder, "show");
        }
    }

    public void showAttachments(FullMailMessage message, MessageContainerHolder holder, String item) {

        if (holder == null || message == null) {
            return;
        }

        ArrayList<AttachmentLink> attachments = message.getAttachments2();

        LinearLayout attachmentLayout = holder.getAttachmentContainer();
        View theAttachmentCountBlock = holder.getAttachmentCountBlock();
        TextView attachmentCountView = holder.getAttachmentCountView();

        if (attachments == null || attachments.size() <= 0) {
            theAttachmentCountBlock.setVisibility(View.GONE);
        }
        else {
            theAttachmentCountBlock.setVisibility(View.VISIBLE);
            String theStringId = null;

            if (attachments.size() > 1) {
                theStringId = getResources().getString(R.string.attachments);
            }
            else {
                theStringId = getResources().getString(R.string.attachment);
            }

            String attachmentCountString = attachments.size() + " " + theStringId;
            attachmentCountView.setText(attachmentCountString);

            int theAttachmentMaxCount = 5;
            int attachmentCount = Math.min(theAttachmentMaxCount, attachments.size());

            if (!isShowingMessage(message)) {

                attachmentLayout.removeAllViews();
                for (int i = 0; i < attachmentCount; i++) {
                    AttachmentLink theAttachmentLink = attachments.get(i);

                    if (theAttachmentLink == null) {
                        continue;
                    }

                    if (theAttachmentLink.getPartId().equalsIgnoreCase("-99")) {
                        continue;
                    }

                    AttachmentView view = new AttachmentView(layoutInflater, theAttachmentLink, message, item);

                    if (view != null) {
                        if (attachmentViews == null) {
                            attachmentViews = new Hashtable<String, AttachmentView>();
                        }

                        if (attachmentViews != null) {
                            attachmentViews.put(theAttachmentLink.getDownloadUrl(), view);
                        }

                        View theAttachmentView = view.getRootView();
                        theAttachmentView.setTag(theAttachmentLink.getDownloadUrl());
                        attachmentLayout.addView(theAttachmentView);

                        theAttachmentView.setOnClickListener(new AttachmentClickListener(message,
                                theAttachmentLink));
                    }
                }
            }
            else if (item.equalsIgnoreCase("show")) {

                // Refresh the attachment views that are already in the layout.
                if (attachmentViews != null) {
                    int theChildCount = attachmentLayout.getChildCount();
                    if (theChildCount > 0) {
                        for (int i = 0; i < theChildCount; i++) {
                            View theAttachmentView = attachmentLayout.getChildAt(i);

                            if (theAttachmentView == null) {
                                continue;
                            }

                            String theKeyValue = (String) theAttachmentView.getTag();

                            if (TextUtils.isEmpty(theKeyValue)) {
                                continue;
                            }

                            AttachmentView theAttachment = attachmentViews.get(theKeyValue);

                            if (theAttachment == null) {
                                continue;
                            }

                            theAttachment.displayImageView2();
                        }
                    }
                }
            }

            if (attachmentCount < attachments.size()) {
                View theMoreAttachmentView = holder.getMoreAttachmentView();
                theMoreAttachmentView.setVisibility(View.VISIBLE);
                theMoreAttachmentView.setOnClickListener(new SelectClickListener(message.getLocalId()));
            }
        }
    }

    private void setViewsVisibility(MessageContainerHolder holder, boolean showProgress, boolean showTryAgain) {
        if (holder == null) {
            return;
        }

        View loadingProgress = holder.getLoadingProgress();
        View loadAgainLayout = holder.getLoadAgainLayout();
        if (showProgress) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        else {
            loadingProgress.setVisibility(View.GONE);
        }

        if (showTryAgain) {
            loadAgainLayout.setVisibility(View.VISIBLE);
        }
        else {
            loadAgainLayout.setVisibility(View.GONE);
        }

    }

    private void setRetryListener(int position, MessageContainerHolder holder) {
        Button tryAgainBtn = (Button) holder.getLoadAgainLayout().findViewById(R.id.try_again);
        MessageClickListener clickListener = new MessageClickListener(position, holder);
        tryAgainBtn.setOnClickListener(clickListener);
    }

    private void reloadMessage(int position, MessageContainerHolder holder) {
        if (AppGlobals.getSession().isOnline()) {
            setViewsVisibility(holder, true, false);

            String folderName = null;
            Capabilities capabilities = null;
            int uniqueId = 0;
            FullMailMessage message = messageStore.getMessage(position);
            if (message != null) {
                folderName = message.getFolderName();
                capabilities = message.getCapabilities();
                uniqueId = message.getUniqueId();
            }
            else {
                folderName = defaultFolder;
            }

            fetchMessageBody(folderName, position, uniqueId, capabilities, account);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isRefreshing = false;
    }

    private void setupWebView(int position, MessageContainerHolder holder) {

        if (holder == null) {
            return;
        }

        WebView body = holder.getWebView();
        if (body != null) {
            body.setOverScrollMode(View.OVER_SCROLL_NEVER);
            body.setWebViewClient(new MessageWebViewClient(position, holder));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && accessibilityEnabled) {
                body.setAccessibilityDelegate(new View.AccessibilityDelegate() {

                    @Override
                    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
                        super.onInitializeAccessibilityEvent(view, event);
                    }

                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }

                    @Override
                    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                        if (accessibilityText != null) {
                            event.getText().add(accessibilityText);
                        }
                        else {
                            super.onPopulateAccessibilityEvent(host, event);
                        }
                    }
                });
            }
        }
    }

    private void validateLink(WebView theWebView, MessageContainerHolder holder, FullMailMessage theMessage,
            String theLink) {
        String theAntiPhishProvider = AppGlobals.getSession().getAntiPhishProvider();

        if (TextUtils.isEmpty(theAntiPhishProvider)) {
            Utils.launchUrl2(getActivity(), theLink);
        }
        else {
            int theAntiPhishId = 0;
            if (theAntiPhishProvider.equalsIgnoreCase("METACERT")) {
                theAntiPhishId = 1;
            }

            if (theAntiPhishProvider.equalsIgnoreCase("SentryBay")) {
                theAntiPhishId = 2;
            }

            if (theAntiPhishProvider.equalsIgnoreCase("Vade Secure")) {
                theAntiPhishId = 3;
            }

            if (theAntiPhishProvider.equalsIgnoreCase("Cloudmark")) {
                theAntiPhishId = 4;
            }

            if (theAntiPhishId > 0) {
                startLinkValidation(theAntiPhishId, theLink);
            }
            else {
                Utils.launchUrl2(getActivity(), theLink);
            }
        }
    }

    private void startLinkValidation(int theAntiPhishId, final String theLink) {
        if (!Utils.isActivityAlive(getActivity()) || !isAdded() || isDetached()) {
            return;
        }

        Utils.showToast(getActivity(), R.string.validating_link);
        if (collapsedHeader != null) {
            collapsedHeader.getLoadingProgress().setVisibility(View.VISIBLE);
        }

        isAutoRefresh = false;
        // Open the link anyway if no validation result arrives in time
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAutoRefresh) {
                    isAutoRefresh = true;
                    Utils.launchUrl2(getActivity(), theLink);
                }
            }
        }.sendEmptyMessageDelayed(0, 4000L);

        AppGlobals.getSession().getAntiPhishService().startValidation(this, account, theLink, theAntiPhishId);
    }

    private String getProviderName(int theAntiPhishId) {
        String providerName = "UNKNOWN PROVIDER";
        switch (theAntiPhishId) {
            case 1:
                providerName = "METACERT";
                break;
            case 2:
                providerName = "SentryBay";
                break;
            case 3:
                providerName = "Vade Secure";
                break;
            case 4:
                providerName = "Cloudmark";
                break;
            default:
                break;
        }

        return providerName;
    }

    private boolean containsTrustedSender(List<String> senders) {
        boolean isSenderTrusted = false;
        List<String> trustedSenders = AppGlobals.getSession().getTrustedSenders();

        loop1: for (String sender : senders) {
            for (String trustedSender : trustedSenders) {
                if (sender.equalsIgnoreCase(trustedSender)) {
                    isSenderTrusted = true;
                    break loop1;
                }
            }
        }

        return isSenderTrusted;
    }

    @Override
    public void onResult(int theResult, String theLink, List<String> senders, int theAntiPhishId, long theMessageId) {

        if (isDetached() || !isAdded() || isAutoRefresh) {
            return;
        }

        isAutoRefresh = true;
        if (collapsedHeader != null) {
            collapsedHeader.getLoadingProgress().setVisibility(View.GONE);
        }

        if (actionHandler == null) {
            return;
        }

        if (currentMessage == null || !actionHandler.canOpen(currentMessage)) {
            return;
        }

        boolean isTrustedSender = false;
        if (senders != null && senders.size() > 0) {
            isTrustedSender = containsTrustedSender(senders);
        }

        // No match: open the link right away, otherwise ask the user first
        if (!isTrustedSender) {
            String customVariable = "(" + theMessageId + ") " + theLink + " ";
            if (!TextUtils.isEmpty(getProviderName(theAntiPhishId)) && !TextUtils.isEmpty(theLink)) {
                Metrics.trackAction("AntiPhish - Good", getProviderName(theAntiPhishId), customVariable, account);
            }

            Utils.launchUrl2(getActivity(), theLink);
        }
        else {
            if (Utils.isFragmentAlive(this)) {
                AlertDialog.Builder theDialogBuilder = buildAntiPhishDialog(theAntiPhishId, theLink, theMessageId);
                theDialogBuilder.show();
            }
        }
    }

    private AlertDialog.Builder buildAntiPhishDialog(final int finalAntiPhishId, final String theLink,
            final long theMessageId) {
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
        theBuilder.setTitle(R.string.classified_link);
        String providerName = getProviderName(finalAntiPhishId);

        String message = getString(R.string.link_classified) + "\n\nPowered by " + providerName;
        theBuilder.setMessage(message);

        providerName = getProviderName(finalAntiPhishId);

        final String customVariable = "(" + theMessageId + ") " + theLink + " ";
        theBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(getProviderName(finalAntiPhishId)) && !TextUtils.isEmpty(theLink)) {
                    Metrics.trackAction("AntiPhish - Bad - Cancel", getProviderName(finalAntiPhishId),
                            customVariable, account);
                }
            }
        });
        theBuilder.setPositiveButton(R.string.continue_link, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(getProviderName(finalAntiPhishId)) && !TextUtils.isEmpty(theLink)) {
                    Metrics.trackAction("AntiPhish - Bad - Ignore", getProviderName(finalAntiPhishId),
                            customVariable, account);
                }

                Utils.launchUrl2(getActivity(), theLink);
            }
        });

        return theBuilder;
    }

    private void alwaysShowImages(MessageContainerHolder holder, FullMailMessage theMessage, boolean inlineImages) {
        if (theMessage == null || holder == null) {
            return;
        }

        int accountId = theMessage.getAccountIndex();
        int messageLid = theMessage.getLocalId();

        View showImagesView = holder.getEmbeddedImagesView();
        View doNotBlockView = holder.getDoNotBlockView();
        View showImageContainer = holder.getShowImageContainer();

        showImagesView.setVisibility(View.GONE);
        doNotBlockView.setVisibility(View.GONE);
        showImageContainer.setVisibility(View.GONE);
        MessageFilter.getInstance().suppress(messageLid);
        showImagesFor(theMessage);
        Metrics.trackAction("Read Message - Always Show Images", account);

        if (inlineImages) {
            holder.getWebView().getSettings().setLoadsImagesAutomatically(true);

            loadBody2(theMessage, holder, "show");
        }

        try {
            ContentValues params = new ContentValues();
            params.put("goodmail", Integer.valueOf(1));

            AppGlobals.getSession()
                    .getContext()
                    .getContentResolver()
                    .update(MailProviderContract.MessageColumns.contentUri, params, "lid=?", new String[] {
                        "" + messageLid
                    });

        } catch (Exception e1) {
            e1.printStackTrace();
            Utils.logException(e1);
        }

        EmailAddress senderAddress = theMessage.getSender();
        if (senderAddress != null) {
            String attachmentName = senderAddress.getAddress();
            if (!TextUtils.isEmpty(attachmentName)) {

                Account selectedAccount2 = AppGlobals.getSession().getAccountManager().getAccount(accountId);
                if (selectedAccount2 != null) {
                    AppGlobals.getSession().setAccountTag(selectedAccount2, attachmentName);
                }
            }
        }

        enableLinksFor(theMessage);
    }

    private Dialog createDialog(MessageDialogs theDialogType) {
        return null;
    }

    private void showUnsubscribeDialog(final FullMailMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unsubscribe(message);
            }
        };

        String message2 = String.format(getString(R.string.unsubscribe_message), message.getSender().getDisplayName());

        builder.setTitle(getString(R.string.actionbar_unsubscribe));
        builder.setMessage(message2);
        builder.setPositiveButton(R.string.ok_button, onClickListener);
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setCancelable(true);
        if (Utils.isFragmentAlive(this)) {
            builder.show();
        }
    }

    void unsubscribe(FullMailMessage message) {
        boolean isAggregated = AppGlobals.getSession().isAggregatedMode();
        int actionId = isAggregated ? 5 : isOnlineCapable() ? 6 : 1;

        AppGlobals.getSession().getActionQueue().submit(new SelectedMessage(message), actionId);
        AppGlobals.getSession().getActionQueue().setAggregatedMode(isAggregated);

        MessageActionManager.getInstance().permanentlyDelete();
    }

    private void showUnsubscribeSpamDialog(final FullMailMessage message, final int position, final boolean toggleSeen) {
        if (Utils.isFragmentAlive(this)) {
            AltoAlertDialog theAlertDialog = new AltoAlertDialog(getActivity());

            DialogInterface.OnClickListener unsubscribeListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unsubscribe(message);
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    toggleSeen(message, position, toggleSeen, false);
                    dialog.dismiss();
                }
            };

            String message2 = String.format(getString(R.string.unsubscribe_spam_message), message.getSender()
                    .getDisplayName());

            theAlertDialog.setTitle(getString(R.string.unsubscribe_instead));
            theAlertDialog.setMessage(message2);

            theAlertDialog.setPositiveButton(R.string.actionbar_unsubscribe, unsubscribeListener);
            theAlertDialog.setNegativeButton(R.string.unsubscribe_no_thanks, cancelListener);

            theAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            theAlertDialog.show();
        }
    }

    private void setupGestureDetector(final int position, final MessageContainerHolder holder) {
        if (holder == null) {
            return;
        }

        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    boolean suppressTap = false;
                    boolean zoomedIn = false;

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (!suppressTap) {
                            WebView webView = holder.getWebView();
                            WebView.HitTestResult result = webView.getHitTestResult();
                            if (result != null) {
                                int type = result.getType();

                                if (type == WebView.HitTestResult.IMAGE_TYPE) {
                                    String extra = result.getExtra();
                                    return openInlineLink(extra);
                                }
                            }

                            if (!Utils.isSendAllowed(conversationId) || messageStore.getMessageCount() <= 1) {
                                return super.onSingleTapConfirmed(e);
                            }
                            scheduleSeparateView(position);
                            return true;
                        }

                        suppressTap = false;
                        return super.onSingleTapConfirmed(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        zoomedIn = !zoomedIn;
                        if (zoomedIn) {
                            holder.getWebView().zoomIn();
                        }
                        else {
                            holder.getWebView().zoomOut();
                        }
                        return super.onDoubleTap(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        WebView.HitTestResult theResult = holder.getWebView().getHitTestResult();

                        if (theResult != null && theResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                            final WebView theWebView = holder.getWebView();
                            String theLink = theResult.getExtra();
                            showLinkMenu(theWebView, theLink, position, holder);
                        }
                        else {
                            suppressTap = true;
                            super.onLongPress(e);
                        }
                    }
                });

        holder.getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void scheduleSeparateView(int position) {
        int lastScrollPosition = this.lastScrollPosition;
        this.lastScrollPosition = 2;
        selectedMessageId2 = position;
        if (lastScrollPosition == 2)
            uiHandler.postDelayed(loadCallback, 500L);
    }

    private void initSeparateViewTimer() {
        uiHandler = new Handler();
        loadCallback = new Runnable() {

            public void run() {
                if (!isRefreshing && uiHandler != null) {
                    uiHandler.removeCallbacks(loadCallback);
                    if (lastScrollPosition == 2) {
                        Logger2.debug("AolMail - MessageFragment", "Launching separate message view!");
                        openThreadedMessage(selectedMessageId2);
                    }
                }
            }
        };
    }

    private void openThreadedMessage(int position) {
        FullMailMessage message = this.messageStore.getMessage(position);
        if (message != null) {
            selectedMessageId2 = position;
            CardType card = new CardType(position, message.getUniqueId(), message.getFolderName(),
                    account.getAccountId(), message.getFlags());
            List<CardType> cards = new ArrayList<CardType>();
            cards.add(card);
            RowItem item = new RowItem(card, RowItem.TYPE_TERTIARY, message.getFolderName());
            item.setState(this.headerColorType);
            actionHandler.bindItem(item);
            Metrics.trackAction("Threaded Message - Expand single message", account);
        }
    }

}
