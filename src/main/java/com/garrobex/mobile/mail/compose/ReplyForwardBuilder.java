/*
 * Turns a spoken reply carried in an Intent into a reply draft and hands it to the session's send
 * queue. handleVoiceReply pulls the text out of the Intent and resolves the account and the
 * message being answered. If the message is not in the session yet, it registers fetchListener and
 * requests the message, and the draft is built when a matching successful response arrives.
 * openDraft gets an argument Bundle from Utils.buildComposeBundle. buildDraft then reads that
 * Bundle by key and fills a MailMessage with recipients, source ids, header lines, the quoted body
 * and a prefixed subject. appendReplyHeaders stores its header HTML in the draft's bcc list field,
 * and buildDraft reads it back from there, so it must run first.
 */
package com.garrobex.mobile.mail.compose;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.ServerResponseEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReplyForwardBuilder {
    /**
     * Set true when a reply is started; the listener only acts while it is true and clears it
     * after building the draft, so a later response carrying the same id does not produce a second
     * draft.
     */
    private boolean pending = false;
    private Context context;

    /**
     * Matched against the request id of incoming ServerResponseEvents to recognise the response
     * for the message being answered.
     */
    private int messageId;
    /**
     * Account of the reply; buildDraft reads this field rather than a parameter, so it must be set
     * before openDraft runs.
     */
    private int accountId;
    private String draftText;// the text msg/draft msg.

    /**
     * The requested message (its ServerResponseEvent, requested by its local id) is sent as the
     * reply, once. The bus holds the listener weakly: the caller keeps the builder until then.
     */
    private final EventListener<ServerResponseEvent> fetchListener = new EventListener<ServerResponseEvent>(ServerResponseEvent.class) {
        @Override
        public boolean onEvent(ServerResponseEvent event) {
            // Failed responses and responses for other ids are ignored and leave pending true, so
            // the listener keeps waiting.
            if (pending && event.getRequestId() == messageId && event.isSuccess()) {
                // Only the first element of the response's JSON array is parsed into the message
                // that is answered.
                openDraft(new FullMailMessage(event.getJson().optJSONObject(0), true, false, false, accountId), accountId);
                pending = false;
            }
            return false;
        }
    };

    public ReplyForwardBuilder() {
        // The application context is kept for string resources and is passed to the send queue
        // when the draft is saved.
        context = AppGlobals.appContext;
    }

    /**
     * @return true if handled or false otherwise.
     */
    public boolean handleVoiceReply(Intent intent, String emailGuid, String accountEmail, int msgId) {

        // Returns true when a voice text was found and a draft was started, otherwise whatever the
        // delete extra says.
        String textReplyToBeSent = null;
        boolean handled = true;

        // extractVoiceReply removes the extra from the Intent, so a second call with the same
        // Intent finds no text and takes the delete branch.
        textReplyToBeSent = extractVoiceReply(intent);
        if (!TextUtils.isEmpty(textReplyToBeSent)) {
            this.draftText = textReplyToBeSent;
            Account account = AppGlobals.getSession().getAccountManager().getAccountByAddress(accountEmail);

            FullMailMessage msg = AppGlobals.getSession().getFullMessage(account.getAccountId(), msgId);

            this.messageId = msgId;
            // The account id is stored as accountId and used both as the draft's account and as the
            // account lookup key in openDraft.
            this.accountId = account.getAccountId();
            // Set before either path so the listener, registered only in the fetch path, accepts
            // the first matching response.
            pending = true;
            // When the message isn't in the session yet, it is requested here and the draft is
            // sent once it arrives (fetchListener).
            if (msg == null) {
                // The listener is added before the fetch is issued, so it is already registered
                // when the response event is posted.
                AppGlobals.getSession().getEventBus().addListener(fetchListener);
                AppGlobals.getSession().getSyncManager().fetchMessage(emailGuid, msgId, false, account);
            } else {
                openDraft(msg, accountId);
            }
        } else {
            //it is a delete:
            handled = intent.getBooleanExtra("extra_delete_message", false);
        }
        return handled;
    }

    /**
     * Returns null when the Intent has no voice reply extra; otherwise it returns the text and
     * removes the extra so the text is consumed only once.
     */
    private String extractVoiceReply(Intent intent) {
        String textToBeSent = null;
        if (intent.getExtras().containsKey("extra_voice_reply")) {
            textToBeSent = intent.getExtras().getString("extra_voice_reply");
            intent.removeExtra("extra_voice_reply");
        }

        return textToBeSent;
    }

    /**
     * A null message does nothing, leaving pending true; otherwise the Bundle is built for the
     * account found by id, turned into a draft and saved through the send queue.
     */
    private void openDraft(FullMailMessage msg, int accountId) {
        pending = true;
        if (msg != null) {
            Bundle bundle = Utils.buildComposeBundle(1, msg, AppGlobals.getSession().getAccountManager().findAccountById(accountId));

            MailMessage draft = buildDraft(bundle, msg);
            // sent as compose sends it (SendMessage); sendDraft only saves it to the server's drafts
            AppGlobals.getSession().getSendQueue().saveDraft(context, draft, true);

        }

    }

    /**
     * Fills the draft in a fixed order: recipients and attachments, source ids, header lines, then
     * the HTML body built from the voice text and the quoted original, and finally the subject.
     * The subject and the header lines must be read before the body is built.
     */
    private MailMessage buildDraft(Bundle args, FullMailMessage msg) {
        MailMessage draft = new MailMessage(accountId);

        args.getInt("com.garrobex.mobile.mail.ui.compose.composeType");
        ArrayList<EmailAddress> toRecipients = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient");
        ArrayList<EmailAddress> cc = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.ccRecipients");
        ArrayList parts = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.attachedParts");
        // A missing key gives -1, so only a positive id enters the branch that quotes the original
        // and sets the sender and from account.
        Integer replyOrForwardMessageId = args.getInt("replyOrForwardMessageId", -1);
        String subject = args.getString("com.garrobex.mobile.mail.ui.compose.subject");
        // An empty subject is replaced by the no_subject string before the reply prefix is added
        // below.
        if (TextUtils.isEmpty(subject)) subject = context.getString(R.string.no_subject);
        String formattedBody = null;

        if (replyOrForwardMessageId > 0) {

            String fromEmail = args.getString("replyFwdFromEmail");
            // The from account is looked up case-insensitively by the address stored under
            // replyFwdFromEmail.
            Account fAccount = AppGlobals.getSession().getAccountManager().findAccountByKeyIgnoreCase(fromEmail);

            if (msg != null) {
                formattedBody = buildQuotedBody(msg, fAccount);
                // A null or empty quoted body is normalised to "", which later makes the quoted
                // section empty.
                if (! TextUtils.isEmpty(formattedBody))
                {
                    Html.fromHtml(formattedBody).toString();
                } else { formattedBody = ""; }

                draft.setSender(msg.getSender() != null ? msg.getSender().getAddress() : null);
                // This title is temporary; it is overwritten with the prefixed subject before the
                // method returns.
                draft.setTitle(msg.getSubject());
            }
            draft.setFromAccount(fAccount);
        }

        // The source message id is used both as the source uid and as the answer uid, and the
        // folder likewise fills both folder fields.
        String parentMessageID = args.getString("parentMessageID");
        String sourceMessageID = args.getString("sourceMessageID");
        String sourceMessageFolder = args.getString("sourceMessageFolder");

        draft.setParentMessageId(parentMessageID);
        draft.setSourceMsgUid(sourceMessageID);
        draft.setSourceMsgFolder(sourceMessageFolder);
        draft.setInReplyTo(replyOrForwardMessageId);
        draft.setAnswerUid(sourceMessageID);
        draft.setAnswerFolder(sourceMessageFolder);


        // Null lists leave the draft's own defaults untouched.
        if (toRecipients != null) draft.setToList(toRecipients);
        if (cc != null) draft.setCcRecipients(cc);
        if (parts != null) draft.setAttachments(parts);

        // getLong returns 0 when the key is missing, and appendReplyHeaders leaves out the date
        // line for 0.
        Long sentDate = args.getLong("originalEmailSentDate");
        ArrayList<EmailAddress> originalTORecipients = args.getParcelableArrayList("originalEmailToRecipients");
        ArrayList<EmailAddress> originalCCRecipients = args.getParcelableArrayList("originalEmailCCRecipients");
        String originalEmailFrom = args.getString("originalEmailFrom");
        String originalDisplayNameFrom = args.getString("originalDisplayNameFrom");

        // build the reply headers.
        appendReplyHeaders(AppGlobals.getSession().getContext(), draft, originalEmailFrom, originalDisplayNameFrom,
            originalTORecipients, originalCCRecipients, sentDate, subject);

        String emailHtml = "";
        // This reads back the header HTML that appendReplyHeaders just stored in the bcc list
        // field.
        String emailHeaderHtml = draft.getBccList();
        String viewportMeta = Utils.viewportMetaTag();

        // The asset is a format string; its two %s slots take the viewport meta tag and the quoted
        // HTML.
        String template = "compose_forward.html";
        template = Utils.readAssetAsString(AppGlobals.appContext, template);

        // The quoted section is built only when the body has non-whitespace text. For example, a
        // body of "  " trims to "", so the template becomes "" and the reply holds only the voice
        // text.
        if (!TextUtils.isEmpty(formattedBody) && !TextUtils.isEmpty(formattedBody.trim())) {
            emailHtml = "<hr style=\"border:0;height:1px;color:#999;background-color:#999;width:100%;margin:0 0 9px 0;padding:0;\">" + emailHeaderHtml + "<br></br>" + formattedBody;
            template = String.format(template, viewportMeta, emailHtml);
        } else {
            template = "";
        }

        final SpannableString spanText =  new SpannableString(draftText);
        final String cBody = template;
        // The voice text, turned into HTML, sits above the quoted section, separated by a break
        // tag.
        String replyText = Html.toHtml(spanText) + "</br>" + cBody;
        draft.setRichBody(replyText);

        CharSequence unformattedBody = Html.fromHtml(replyText);
        // The plain-text form is the whole HTML reply flattened back to text.
        draft.setPlainBody(unformattedBody.toString());
        draft.setDraftAccountId(accountId);
        // a reply's subject, as compose gives it: "RE: " unless it already starts with Re:
        String replyPrefix = context.getString(R.string.compose_message_reply_subject_prefix);
        if (!subject.startsWith(replyPrefix) && !subject.startsWith(replyPrefix.toUpperCase(AppGlobals.getLocale())))
            subject = replyPrefix.toUpperCase(AppGlobals.getLocale()) + " " + subject;
        draft.setTitle(subject);

        return draft;
    }

    /**
     * Returns "" for a null message. Otherwise the message text runs through the smart-link
     * replace and revert steps, then has its inline attachment references rewritten for the
     * account.
     */
    private String buildQuotedBody(FullMailMessage m, Account account) {
        String body = "";

        if (m != null) {
            body = m.getAccountId();
            if (!TextUtils.isEmpty(body)) {

                body = Utils.replaceSmartLinks(m, body);
                body = Utils.revertSmartLinks(m, body);
                body = AppGlobals.getSession().getAttachmentManager().replaceInlineRefsInMessage(body, m, account);

                // cut the quoted body off at the inline image attachment header
                final String AttachmentDelimiter = "<div id='AOLImageAttachmentHeader'";
                // Only text before the first occurrence of the marker is kept; for "abc" followed
                // by the marker div and more, the result is "abc".
                if (body.contains(AttachmentDelimiter)) {
                    int i = body.indexOf(AttachmentDelimiter);
                    body = body.substring(0, i);
                }
            }
        }

        return body;
    }

    /**
     * Builds From, Date, Subject, To and Cc lines, each preceded by a break tag and each added
     * only when its value is present. The block is stored in the draft's bcc list field, and the
     * "On … wrote:" line goes into its thread id field.
     */
    @SuppressLint("StringFormatMatches")
    public void appendReplyHeaders(Context c,
                                   MailMessage draft,
                                   String email,
                                   String name,
                                   ArrayList<EmailAddress> tos,
                                   ArrayList<EmailAddress> ccs,
                                   Long sentDate,
                                   String subject) {
        String message = "";

        if (!TextUtils.isEmpty(email)) {
            // &#60; and &#62; are the HTML entities for < and >, so the address shows in angle
            // brackets instead of being read as a tag.
            String fromLine = name + " &#60;" + email + "&#62;";
            message += "<br/>" + c.getString(R.string.reply_forward_header_from, fromLine);
        }

        String dateLine = "";

        // A sentDate of 0 means no date is known; dateLine then stays "" in both the header and
        // the quoted line.
        if (sentDate != 0) {
            Date date = new Date();
            date.setTime(sentDate);
            // The date pattern comes from a string resource and is applied in the app locale.
            SimpleDateFormat sdf = new SimpleDateFormat(c.getString(R.string.date_format_for_reply_msg_header), AppGlobals.getLocale());
            dateLine = sdf.format(date);
            message += "<br/>" + c.getString(R.string.reply_forward_header_date, dateLine);
        }

        if (!TextUtils.isEmpty(subject)) {
            message += "<br/>" + c.getString(R.string.reply_forward_header_subject) + " " + subject;
        }

        String toLine = "";

        // Null entries are skipped, and an entry whose display text comes out empty is not joined.
        if (tos != null) {
            for (int i = 0; i < tos.size(); i++) {
                if (tos.get(i) != null) {
                    String itemDisplayName = tos.get(i).getDisplayName();
                    String itemDisplayAddress = tos.get(i).getAddress();

                    // Name "Ann" with address "a@x" gives "Ann &#60;a@x&#62;". With no address
                    // only the name is used, and entries are joined with ", ".
                    String nextLine =
                        itemDisplayName + (!TextUtils.isEmpty(itemDisplayAddress) ? " &#60;" + itemDisplayAddress + "&#62;" : "");

                    if (!TextUtils.isEmpty(nextLine)) {
                        toLine = (!TextUtils.isEmpty(toLine)) ? toLine + ", " + nextLine : nextLine;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(toLine)) {
            message += "<br/>" + c.getString(R.string.reply_forward_header_to, toLine);
        }

        String ccLine = "";

        if (ccs != null) {
            for (int i = 0; i < ccs.size(); i++) {
                if (ccs.get(i) != null) {
                    String itemDisplayName = ccs.get(i).getDisplayName();
                    String itemDisplayAddress = ccs.get(i).getAddress();

                    // Cc entries use the same name plus angle-bracketed address rule as the To
                    // list.
                    String nextLine =
                        itemDisplayName + (!TextUtils.isEmpty(itemDisplayAddress) ? " &#60;" + itemDisplayAddress + "&#62;" : "");

                    if (!TextUtils.isEmpty(nextLine)) {
                        ccLine = (!TextUtils.isEmpty(ccLine)) ? ccLine + ", " + nextLine : nextLine;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(ccLine)) {
            message += "<br/>" + c.getString(R.string.reply_forward_header_cc, ccLine);
        }

        // Uses dateLine, name and email as given, even when they are empty. With no date, name
        // "Ann" and address "a@x", it gives "On  Ann <a@x> wrote:" in styled spans. The text is
        // fixed English, not a resource.
        String quotedLine = String.format("<span style=\"font-size:14px; color:#999999;\">On %s %s &#60;<span style=\"color:#0000A0\">%s</span>&#62; wrote:</span>", dateLine, name, email);

        draft.setBccList(message);
        draft.setThreadId(quotedLine);
    }
}
