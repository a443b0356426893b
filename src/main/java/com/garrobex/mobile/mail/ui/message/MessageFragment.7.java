package com.garrobex.mobile.mail.ui.message;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.widget.CommandCallback;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.event.NoopEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.tracking.EventTracker;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.ShowImagesCache;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, CommandCallback,
        AltoScrollView.ScrollViewListener, WebViewInterface.Listener, ComposeCallback {

    public static final String[] MESSAGE_COLUMNS = { "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
            "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
            "hasEmbededImages", "body", "show_images", "enable_links"};

    public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = { "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
            "snippet", "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
            "hasEmbededImages", "body", "show_images", "enable_links"};

    LinearLayout headerContainer;
    LinearLayout bodyContainer;
    Hashtable<String, AttachmentView> attachmentViews;
    TextView titleView2;
    private LayoutInflater layoutInflater;
    boolean loaded = false;
    boolean accessibilityEnabled = false;
    SparseArray<String> attachmentNames = new SparseArray<String>();

    EventListener<GridEvent> eventListener = new EventListener<GridEvent>(GridEvent.class) {
        @Override
        public boolean onEvent(GridEvent e) {
            if (e.isVisible()) {
                onRowLoaded(e.getColumns(), e.getX());
            }
            return false;
        }
    };

    private TextView titleView;

    private AltoScrollView scrollView;
    Handler handler2 = new Handler();
    private MessageListState messageStore;
    boolean delayElapsed = false;

    Hashtable<String, MessageEntry> attachmentStates = new Hashtable<String, MessageEntry>();
    private Account account;
    private WebViewInterface webInterface;

    EventListener<NoopEvent> folderChangeListener = new EventListener<NoopEvent>(NoopEvent.class) {
        @Override
        public boolean onEvent(NoopEvent e) {
            clearSelection();
            return false;
        }
    };

    class MessageClickListener implements View.OnClickListener {
        private int position;
        private MessageContainerHolder holder;

        public MessageClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            if (AppGlobals.getSession().isSignedIn()) {
                reloadMessage(position, holder);
            } else {
                showOfflineMessage();
            }
        }
    }

    class MessageEntry {
        protected MessageContainerHolder holder;

        MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject, AttachmentLink attachment) {
            this.subject = subject;
            this.attachment = attachment;
            this.message = message;
            this.holder = holder;
        }

        public String subject;
        public FullMailMessage message;
        public AttachmentLink attachment;

        public void clear() {
            subject = null;
            attachment = null;
            message = null;
            holder = null;
        }
    }

    private class SelectClickListener implements View.OnClickListener {
        private int position;

        public SelectClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(position)) {
                SparseArray<FullMailMessage> selectedMessages = new SparseArray<FullMailMessage>();

                if (Utils.isSendAllowed(conversationId)) {
                    if (messageStore != null) {
                        ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
                        if (attachments != null && attachments.size() > 0) {
                            selectedMessages = getMessages();
                        }
                    }
                } else {
                    FullMailMessage message = messageStore.getMessage(position);
                    if (message != null) {
                        ArrayList<AttachmentLink> attachments = message.getAttachments2();
                        if (attachments != null && attachments.size() > 0) {
                            selectedMessages.put(message.getLocalId(), message);
                        }
                    }
                }
                if (selectedMessages != null && selectedMessages.size() > 0) {
                    actionHandler.setMessages(selectedMessages);
                }
            }
        }
    }

    private class ShowImagesClickListener implements View.OnClickListener {
        private int position;
        private WeakReference<MessageContainerHolder> holderRef;

        public ShowImagesClickListener(int position, MessageContainerHolder holder) {
            this.position = position;
            this.holderRef = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(position) && holderRef != null) {
                MessageContainerHolder holder = holderRef.get();
                if (holder != null) {
                    holder.getShowImagesView().setVisibility(View.GONE);
                    ShowImagesCache.getInstance().add(position);
                    holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
                    FullMailMessage message = messageStore.getMessage(position);
                    onShowImages(message);
                    EventTracker.trackEvent("Read Message - Show Images", account);
                    loadBody2(message, holder, "show");
                }
            }
        }
    }

    private void populateRecipients(FullMailMessage message, MessageContainerHolder holder, boolean collapsed) {
        if (holder != null) {
            boolean isStarred = false;
            String to = null;
            int totalToRecipients = 0;

            for (int i = 0; i < 3; i++) {
                ArrayList<EmailAddress> recipients = null;

                switch (i) {
                case 0:
                    recipients = message.getRecipients();
                    break;

                case 1:
                    recipients = message.getCcList();
                    break;

                case 2:
                    recipients = message.getBccList();
                    break;
                }

                if (recipients != null) {
                    Iterator<EmailAddress> iter = recipients.iterator();
                    while (iter.hasNext()) {
                        EmailAddress recipient = iter.next();
                        boolean isMyAddress = false;
                        String recipientName = recipient.getName();
                        String email = recipient.getAddress();

                        if (TextUtils.isEmpty(recipientName))
                            recipientName = "";

                        if (TextUtils.isEmpty(recipientName)) {
                            recipientName = Utils.getEmailLocalPart(email);
                        }
                        if (!TextUtils.isEmpty(email)) {
                            isMyAddress = email.equalsIgnoreCase(account.getEmail());
                            if (!isMyAddress) {
                                ArrayList<Attribute> aliases = account.getAliases();
                                Iterator<Attribute> aliasIter = aliases.iterator();
                                while (aliasIter.hasNext()) {
                                    Attribute attribute = aliasIter.next();
                                    if (attribute.getValue().equalsIgnoreCase(email)) {
                                        isMyAddress = true;
                                    }
                                }
                            }
                        }
                        totalToRecipients++;
                        if (totalToRecipients > 1 || (totalToRecipients != 0 && !isMyAddress)) {
                            isStarred = true;
                        }

                        if (to == null) {
                            to = recipientName;
                        }
                    }
                }
            }
            // update recipients fields
            if (!collapsed) {
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(to)) {
                    sb.append(to);
                }
                if (totalToRecipients > 1) {
                    String other = getResources().getString(R.string.message_more_recipients, totalToRecipients - 1);
                    sb.append(" ").append(other);
                }

                // Check if the recipients is empty
                if (TextUtils.isEmpty(sb.toString())) {
                    // Hide the To label and recipients
                    holder.getToView().setVisibility(View.GONE);
                    holder.getToLabelView().setVisibility(View.GONE);

                    // Adjust the margin settings of the body to move it up
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.getShowDetailsView().getLayoutParams();
                    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.message_read_margin_leftright), 0, 0, 0);
                    holder.getShowDetailsView().setLayoutParams(lp);
                } else {
                    holder.getToView().setText(sb.toString());
                }
            }
            // update message properties
            if (isStarred) {
                messageStore.addStarred(message.getLocalId());
            }
            // show reply buttons appropriate for the message
            setReplyButton(message, isStarred);

            if (!collapsed) {
                alwaysShowImages(message, holder, isStarred);
            }
        }
    }

    private void populateTimeField(FullMailMessage message, MessageContainerHolder holder, CollapsedMessageHolder colHolder) {
        if (message != null) {
            if (message.getReceivedTime() > 0) {
                Date date = new Date();
                try {
                    date.setTime(message.getReceivedTime());
                    Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
                    calendar.setTime(date);
                    Calendar now = Calendar.getInstance(AppGlobals.getLocale());
                    String expandedFormat = getString(R.string.date_format_expaded_message_not_current_year);
                    String collapsedFormat = getString(R.string.date_format_collapsed_message_not_current_year);
                    boolean isYesterdayDate = false;
                    if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                        if (now.get(Calendar.DAY_OF_YEAR) == (calendar.get(Calendar.DAY_OF_YEAR))) {
                            // today
                            if (DateTimeUtils.is24HourFormat()) {
                                expandedFormat = getString(R.string.date_format_expaded_message_today_24);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_today_24);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_today);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_today);
                            }
                        } else if ((now.get(Calendar.DAY_OF_YEAR)) - 1 == calendar.get(Calendar.DAY_OF_YEAR)) {
                            // yesterday
                            if (DateTimeUtils.is24HourFormat()) {
                                expandedFormat = getString(R.string.date_format_expaded_message_yesterday_24);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_yesterday_24);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_yesterday);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_yesterday);
                            }

                            isYesterdayDate = true;
                        } else if ((calendar.get(Calendar.DAY_OF_YEAR) >= (now.get(Calendar.DAY_OF_YEAR) - 7))
                                && (calendar.get(Calendar.DAY_OF_YEAR) <= ((now.get(Calendar.DAY_OF_YEAR)) - 2))) {
                            // within the past seven days
                            if (DateTimeUtils.is24HourFormat()) {
                                expandedFormat = getString(R.string.date_format_expaded_message_in_past_seven_days_24);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_in_past_seven_days);
                            }
                            collapsedFormat = getString(R.string.date_format_collapsed_message_in_past_seven_days);
                        } else {
                            // check for month
                            if (now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                                expandedFormat = getString(R.string.date_format_expaded_message_this_month);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_this_month);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_current_year);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_current_year);
                            }
                        }
                    }

                    SimpleDateFormat expandedFormatter = new SimpleDateFormat(expandedFormat, AppGlobals.getLocale());
                    SimpleDateFormat collapsedFormatter = new SimpleDateFormat(collapsedFormat, AppGlobals.getLocale());
                    String expandedTime = expandedFormatter.format(date);
                    String collapsedTime = collapsedFormatter.format(date);
                    if (isYesterdayDate)
                        collapsedTime = getString(R.string.date_format_collapsed_message_yesterday_string);
                    if (holder != null)
                        holder.getTimeView().setText(expandedTime);
                    if (colHolder != null)
                        colHolder.getTimeView().setText(collapsedTime);
                } catch (Exception e) {
                    Logger2.error("AolMail - MessageFragment", "Exception thrown in populateTimeField", e.toString());
                    Utils.logException(e);
                }
            } else {
                String sentDate = message.getSentTime();
                if (!TextUtils.isEmpty(sentDate)) {
                    if (holder != null)
                        holder.getTimeView().setText(sentDate);
                    if (colHolder != null)
                        colHolder.getTimeView().setText(sentDate);
                }
            }
        }
    }

    /*
     * Bodies longer than 90K characters are cut after the first 80K characters, keeping the following
     * text up to the last closing tag found within the next 10K characters.
     */
    String truncateHtml(String bodyContent) {
        String resultHtml = bodyContent;

        if (!TextUtils.isEmpty(bodyContent) && bodyContent.length() > 92160) {
            Pattern tagPattern = Pattern.compile("(.*?<\\/[^<>]*>)(?:.*)$", Pattern.DOTALL);
            StringBuilder stringBuilder = new StringBuilder(bodyContent);
            // Substring first 81920 chars
            String subsBodyContent = stringBuilder.substring(0, 81920);
            // get only 10K more of html to preserve the context of the message
            subsBodyContent = stringBuilder.substring(81920, 92160);
            Matcher matcher = tagPattern.matcher(subsBodyContent);
            try {
                if (matcher.find()) {
                    String tempOk = matcher.group(1);
                    if (!TextUtils.isEmpty(tempOk)) {
                        // Delete the rest
                        stringBuilder = stringBuilder.delete(81920, bodyContent.length());
                        // Append matched characters
                        stringBuilder.append(tempOk);
                    }
                }
            } catch (Exception e) {
                Utils.logErrorMessage(e.toString());
            }
            resultHtml = stringBuilder.toString();
        }
        return resultHtml;
    }

 @SuppressLint("SetJavaScriptEnabled")
 @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
 private void loadBody2(FullMailMessage message, final MessageContainerHolder holder, final String state) {
     if (holder != null && message != null) {
         final FullMailMessage msg = message;
         final int localId = message.getLocalId();
         final String previewContent = messageStore.getPreview(localId);
         String content = previewContent;

         if(TextUtils.isEmpty(previewContent)) {
            content = message.getBody();
            if(TextUtils.isEmpty(content)) content = "";
            else if(message.isPlainText()) {
                content = content.replaceAll("(\r\n|\n\r|\r|\n)","<br />");
            }
             boolean conversationView = messageStore.getMessageCount() > 1;
             if(conversationView) {
                 // in the conversation view, pad the end of the message when the snippet is blank
                 String snippet = message.getSnippet();
                 if(snippet == null) {
                     snippet = Html.fromHtml(content).toString();
                 }
                 if(snippet.isEmpty()) {
                     content += "<br><br>";
                 }
             }

            int index = -1;
            if(content.contains("<div id='AOLImageAttachmentHeader'")) {
                index = content.indexOf("<div id='AOLImageAttachmentHeader'");
                content = content.substring(0, index);
            }
         }

         // Add viewport meta tag when loading HTML in a web page
         StringBuilder head = new StringBuilder("<html><head><" +
                 "LINK href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\"/>");
         String viewport = Utils.getViewportMetaTag();
         head.append(viewport);
         head.append("</head><body>");

         String aParam = "";
         Account messageAccount = AppGlobals.getSession().getAccountManager().getAccountById(message.getAccountIndex());
         if (messageAccount != null) aParam = "&a=" + messageAccount.getAccessToken();
         String body = content;

         // embed inline images before showing the content.
         // this also records in attachmentStates the inline images that are not downloaded yet
         body = resolveInlineImages(message, holder, Utils.prepareBodyHtml(body), state);

         if (state.equalsIgnoreCase("hide")) {
             //check if there are images in the content
             body = checkImagesInContent(message, body, state, holder);
         }

         Utils.logBreadcrumb("+++ msgFrgmt:loadBody(), body.length:" + body.length());

         content = body;
         if(messageStore.getMessageCount() > 1 && !messageStore.isFlagged(localId)) {
             content = !TextUtils.isEmpty(body) ? truncateHtml(body) : body;
             if(content.length() < body.length()) {
                 // use full message view to display the entire content
                 final WebView webView = holder.getWebView();
                 webView.getSettings().setJavaScriptEnabled(true);
                 webView.addJavascriptInterface(webInterface, "Android");
                 Resources res = getResources();
                 String view_entire_message = res.getString(R.string.view_entire_message);
                 String messageLink = "<br><br><br><a href=\"#\" onclick=\"openSingleMessageReadView('" +
                     String.valueOf(localId) + "');\" >" + view_entire_message + "</a><br><br>";
                 content += messageLink;
             } else {
                 int idx = content.indexOf("<div class=\"begin_alto_quote\">");
                 int len = content.length();
                 if(idx >= 0 && idx < len) {
                     int idx2 = idx + "<div class=\"begin_alto_quote\">".length();
                     if(idx2 < len) {
                         final WebView webView = holder.getWebView();
                         webView.getSettings().setJavaScriptEnabled(true);
                         webView.addJavascriptInterface(webInterface, "Android");
                         String detailHTML = "<br>" + content.substring(idx2, len);
                         detailHTML = detailHTML.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n").replaceAll("'", "\\\\\\'");
                         messageStore.putLabel(localId, detailHTML);
                         String viewFullQuote = content.substring(0, idx);
                         viewFullQuote += "<br><a href=\"#\" onclick=\"toggleQuotedText('_aol_quoted_text_div_id', '_aol_quoted_text_toggle_image_id', '" +
                             String.valueOf(localId) + "');\" id=\"_aol_quoted_text_toggle_a_id\">" +
                             "<img id=\"_aol_quoted_text_toggle_image_id\"  src=\"file:///android_res/drawable/icon_list.png\" " +
                             "width=\"30px\" height=\"30px\">" +
                             "</a>";
                         viewFullQuote += "<div id=\"_aol_quoted_text_div_id\" style=\"display:none; \"></div>";
                         content = viewFullQuote;
                     }
                 }
             }
             InputStream is;
             String js = "";
             try {
                 is = getActivity().getAssets().open("read_message_script.txt");
                 int size = is.available();
                 byte[] buffer = new byte[size];
                 is.read(buffer);
                 is.close();
                 js = new String(buffer);
             } catch (IOException e) {
                 Logger2.debug("AolMail - MessageFragment", "caught exception while getting data from read_message_script.txt, e:" + e.toString());
                 Utils.logException(e);
             }
            head.append(js);
         }
         head.append(content);
         head.append("</body></html>");
         holder.getWebView().setVisibility(View.VISIBLE);
         holder.getWebView().loadDataWithBaseURL("file:///android_asset/", head.toString(), "text/html", "UTF-8", null);
         holder.getWebView().getSettings().setUseWideViewPort(true);
         holder.getWebView().getSettings().setLoadWithOverviewMode(true);
         if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
             holder.getWebView().setInitialScale(1);
         }
         holder.getWebView().getSettings().setSupportZoom(true);
         holder.getWebView().getSettings().setBuiltInZoomControls(true);

         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && accessibilityEnabled) {
             holder.getWebView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
         }

         if(holder.getContainer().getVisibility() == View.VISIBLE) {
             scrollView.postDelayed(new Runnable() {

                 @Override
                 public void run() {
                     if (isAdded()) {
                         showAttachments(msg, holder, state);
                     }
                 }
             }, 10);
         }
     }
 }

    public String resolveInlineImages(FullMailMessage message, final MessageContainerHolder holder, String body, String state) {
        if (message != null) {
            ArrayList<AttachmentLink> inlines = message.getInlines();
            if (inlines != null) {
                AttachmentDownloadManager dlManager = AttachmentDownloadManager.getInstance();

                for (AttachmentLink attachment : inlines) {
                    AttachmentLink savedAttachment = dlManager.downloadAttachment2(getActivity(), attachment, message.getAccountIndex(), false);
                    int[] dimens = AppGlobals.getSession().getDisplayInfo().getDimensions();

                    if (savedAttachment != null) {
                        String fileName = savedAttachment.getAlias();

                        body = Utils.embedImageFileUrls(body, attachment.getTag(), fileName, dimens);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                            body = Utils.updateInlineImageSizes(body, attachment.getTag(), dimens);
                        }
                        String downloadUrl = attachment.getDownloadUrl();
                        MessageEntry messageEntry = new MessageEntry(message, holder, downloadUrl, attachment);

                        if (attachmentStates == null) {
                            attachmentStates = new Hashtable<String, MessageEntry>();
                        }
                        attachmentStates.put(downloadUrl, messageEntry);
                    }
                }
            }
        }
        return body;
    }

     private boolean isShowingMessage(FullMailMessage message) {
         if (message != null && attachmentViews != null) {
             ArrayList<AttachmentLink> attachments = message.getAttachments2();
             if (attachments != null && attachments.size() > 0) {
                 AttachmentLink link = attachments.get(0);
                 if (link != null) {
                     AttachmentView view = attachmentViews.get(link.getDownloadUrl());
                     if (view != null) {
                         FullMailMessage msg = view.getMessage();
                         if (msg != null && msg.getLocalId() == message.getLocalId()) {
                             return true;
                         }
                     }
                 }
             }
         }
         return false;
     }

}
