/*
 * Builds a detailed mail message from one of two sources: a database cursor row, read by the
 * three-argument constructor, or a server JSON object, read by populateFromJson. Both paths fill
 * the same fields: sender and to, cc and bcc lists decoded from JSON arrays of address objects,
 * the HTML body in accountId and the plain text in tag, the flags, and optional date-event links
 * found by ModificationParser. Both end by merging knownSender into goodMail and passing localId
 * to MessageFilter's suppress for good, official or certified mail. Later, setAttachmentList can
 * replace the attachment and inline lists, splitting them by each entry's complete flag.
 */
package com.garrobex.mobile.mailcore.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.HtmlParser;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.cache.ModificationParser;
import com.garrobex.mobile.mailcore.cache.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is derived from MailMessage and contains more detailed information about the email content
 */
public class FullMailMessage extends MailMessage {

    /**
     * Set only from the JSON isSuccess key; the cursor path leaves it false.
     */
    boolean       success;
    boolean       hasInlines = false;
    String        messageId;
    String        folderType;
    String        sentTime;
    String        spamReason;
    String        baseSubject;
    String        replyTo;
    String        inputFrom;
    String        snippet;
    boolean       displayCc;
    boolean       displayBcc;
    boolean       likelyForward;
    boolean       knownSender;
    boolean       virusRepaired;
    boolean       virusScanned;
    boolean       isPlainText = false;
    boolean       hasLinksAndImages;
    String        uniqueId;
    String        displayTo;
    String        displayFrom;
    String        fileName;
    boolean       hasAttachments2;
    boolean       hasImages;
    boolean       failedSpfCheck;
    boolean       canUnsubscribe;
    long          snoozeDate2;
    boolean       popped2;
    boolean       snoozed2;
    long          popDate2;
    /**
     * Regular attachments. Filled only when JSON is read with generateAttachmentLinks, or by
     * setAttachmentList; a cursor-built message leaves it null.
     */
    ArrayList<AttachmentLink>  attachments2;
    /**
     * Inline parts, each with a content id. Filled on the same paths as attachments2.
     */
    ArrayList<AttachmentLink>  inlines = null;
    ArrayList<EmailAddress>    ccList2;
    ArrayList<EmailAddress>    bccList2;
    /**
     * To list. It is null after the no-argument constructor, which is why getRecipients falls back
     * to recipient.
     */
    ArrayList<EmailAddress>    recipients;
    ArrayList<Integer>         inlineImgIds;

    public FullMailMessage() {
    }

    /**
     * Reads the row the cursor is positioned on. Any exception, such as malformed JSON in an
     * address column, is logged, and reading stops at that point, so later fields keep their
     * defaults while the object is still built.
     */
    public FullMailMessage(Context ctx, Cursor mcr, boolean parseOverride) {

        try {
            accountIndex = mcr.getInt(mcr.getColumnIndex("aid"));
            setUniqueId(mcr.getInt(mcr.getColumnIndex("gid")));
            localId = mcr.getInt(mcr.getColumnIndex("lid"));
            conversationId = mcr.getString(mcr.getColumnIndex("cid"));
            subject = mcr.getString(mcr.getColumnIndex("subject"));
            // On this path baseSubject is just the subject; the JSON path reads a separate
            // baseSubject key.
            baseSubject = subject;
            folder = mcr.getString(mcr.getColumnIndex("folder_name"));
            receivedTime = mcr.getLong(mcr.getColumnIndex("date"));

            // Spam comes from the folder name, not from a column.
            flags.spam = MailFolder.isSpamName(folder);
            flags.draft = mcr.getInt(mcr.getColumnIndex("draft")) > 0;
            flags.seen = mcr.getInt(mcr.getColumnIndex("seen")) > 0;
            flags.official = mcr.getInt(mcr.getColumnIndex("official")) > 0;
            flags.certified = mcr.getInt(mcr.getColumnIndex("certified")) > 0;
            flags.flagged = mcr.getInt(mcr.getColumnIndex("flagged")) > 0;
            flags.goodMail = mcr.getInt(mcr.getColumnIndex("goodmail")) > 0;

            flags.showImages = mcr.getInt(mcr.getColumnIndex("show_images")) > 0;
            flags.enableLinks = mcr.getInt(mcr.getColumnIndex("enable_links")) > 0;
            flags.hasEmbeddedImages = mcr.getInt(mcr.getColumnIndex("hasEmbededImages")) > 0;

            String fromName = mcr.getString(mcr.getColumnIndex("from_name"));
            String fromAddress = mcr.getString(mcr.getColumnIndex("from_email"));
            sender = new EmailAddress(fromName, fromAddress);
            String toName = mcr.getString(mcr.getColumnIndex("to_name"));
            String toAddress = mcr.getString(mcr.getColumnIndex("to_email"));
            recipient = new EmailAddress(toName, toAddress);

            receivedTime = mcr.getLong(mcr.getColumnIndex("date"));
            // sentTime is the same date column read as text, so a stored 12345 becomes "12345".
            sentTime = mcr.getString(mcr.getColumnIndex("date"));
            // hasAttachments is a count, e.g. 3. hasAttachments2, read further down, is a separate
            // yes/no column.
            hasAttachments = mcr.getInt(mcr.getColumnIndex("attachmentCount"));
            canUnsubscribe = mcr.getInt(mcr.getColumnIndex("can_unsubscribe")) > 0;

            recipients = new ArrayList<EmailAddress>();
            // The recepient column holds a JSON array of address objects: shorterDisplayForm gives
            // the name and userInputForm gives the address. Entries that are not objects are
            // skipped, and a null column leaves the list empty.
            String toListStringJson = mcr.getString(mcr.getColumnIndex("recepient"));
            JSONArray json_recepTo = toListStringJson != null ? new JSONArray(toListStringJson) : null;
            if (json_recepTo != null) {
                for (int i = 0; i < json_recepTo.length(); ++i) {
                    JSONObject json_to = json_recepTo.optJSONObject(i);
                    if (json_to == null)
                        continue;
                    EmailAddress recepTo = new EmailAddress(json_to.optString("shorterDisplayForm"), json_to.optString("userInputForm"));
                    recipients.add(recepTo);
                }
            }

            replyTo   = mcr.getString(mcr.getColumnIndex("reply_to"));
            isPlainText = mcr.getInt(mcr.getColumnIndex("isplaintext")) > 0;

            // With a file name, the body is read from the account file; otherwise it comes from
            // the messagebody column. Plain text goes to tag and HTML goes to accountId, using
            // ".txt" or ".html" to match; plain text also goes to accountId as HTML, as the server
            // sends it in "body", for the reader shows accountId. A failed file read is logged and
            // leaves the body unset, but the rest of the row is still read.
            fileName = mcr.getString(mcr.getColumnIndex("filename"));
            if (!TextUtils.isEmpty(fileName)) {
                try {
                    if (isPlainText) {
                        tag = Utils.readAccountFile(ctx, accountIndex, fileName + ".txt");
                    } else {
                        accountId = Utils.readAccountFile(ctx, accountIndex, fileName + ".html");
                    }
                } catch (IOException ex) {
                    Logger2.error("ExampleApp - FullMailMessage", " Error loading message body from file " + fileName + " for account " + accountIndex);
                }
            } else {
                if (isPlainText) {
                    tag = mcr.getString(mcr.getColumnIndex("messagebody"));
                } else {
                    accountId = mcr.getString(mcr.getColumnIndex("messagebody"));
                }
            }
            // Plain text is HTML-escaped, then each line break (CRLF, LFCR, CR or LF) becomes
            // <br>. For example, "a<b\r\nc" becomes "a&lt;b<br>c".
            if (isPlainText && !TextUtils.isEmpty(tag)) accountId = TextUtils.htmlEncode(tag).replaceAll("(\r\n|\n\r|\r|\n)", "<br>");
            snippet = mcr.getString(mcr.getColumnIndex("snippet"));

            // The body and links are replaced only when the parser reports modifications. A date
            // event whose devent_time is missing or not a number raises NumberFormatException; it
            // is printed, rethrown and logged by the outer catch, which skips the rest of the row.
            if (parseOverride && !TextUtils.isEmpty(accountId)) {
                ModificationParser mp = new ModificationParser();
                Map<String, Object> parseResults = mp.parse(accountId);
                if (parseResults.get("modifications") != null && (Boolean) parseResults.get("modifications") == true) {
                    accountId = (String) parseResults.get("body");
                    links = new ArrayList<ContactSummary>();
                    List<Map<String, String>> detectedLinks = (List<Map<String, String>>) parseResults.get("dateEvents");

                    for (int i = 0; i < detectedLinks.size(); ++i) {
                        Map<String, String> m = detectedLinks.get(i);
                        try {
                            String node = m.get("node");
                            String entry = m.get("devent_entry");
                            String eventUrl = m.get("devent_url");
                            String date = m.get("devent_date");
                            Long eventTime = Long.valueOf(m.get("devent_time"));
                            ContactSummary linkTracking = new ContactSummary(node, entry, eventUrl, date, eventTime);
                            links.add(linkTracking);
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }
                }
            }
            
            inlineImgIds = new ArrayList<Integer>();
            knownSender = mcr.getInt(mcr.getColumnIndex("isknownsender")) > 0;
            // A known sender marks the message as good mail even when the goodmail column is 0.
            flags.goodMail = flags.goodMail || knownSender;

            // The from_list column overrides the from_name and from_email sender. With several
            // valid entries the last one wins, because each one replaces sender.
            String fromListStringJson = mcr.getString(mcr.getColumnIndex("from_list"));
            JSONArray json_senderFrom = fromListStringJson != null ? new JSONArray(fromListStringJson) : null;
            if (json_senderFrom != null) {

                for (int i = 0; i < json_senderFrom.length(); ++i) {
                    JSONObject json_from = json_senderFrom.optJSONObject(i);
                    if (json_from == null)
                        continue;

                    sender = new EmailAddress(json_from.optString("shorterDisplayForm"), json_from.optString("userInputForm"));

                }
            }
            hasLinksAndImages = mcr.getInt(mcr.getColumnIndex("has_link_and_images")) > 0;
            String bccListStringJson = mcr.getString(mcr.getColumnIndex("bcc"));
            bccList2 = new ArrayList<EmailAddress>();
            JSONArray json_bccList = bccListStringJson != null ? new JSONArray(bccListStringJson) : null;
            if (json_bccList != null) {
                for (int i = 0; i < json_bccList.length(); i++) {
                    JSONObject json_bcc = json_bccList.optJSONObject(i);
                    if (json_bcc == null)
                        continue;

                    EmailAddress to_bcc = new EmailAddress(json_bcc.optString("shorterDisplayForm"), json_bcc.optString("userInputForm"));
                    bccList2.add(to_bcc);
                }
            }
            hasAttachments2 = mcr.getInt(mcr.getColumnIndex("hasattachment")) > 0;
            hasInlines = mcr.getInt(mcr.getColumnIndex("HASINLINE")) > 0;
            ccList2 = new ArrayList<EmailAddress>();
            String ccListStringJson = mcr.getString(mcr.getColumnIndex("cc"));
            JSONArray json_ccList = ccListStringJson != null ? new JSONArray(ccListStringJson) : null;
            if (json_ccList != null) {
                for (int i = 0; i < json_ccList.length(); i++) {
                    JSONObject json_entry = json_ccList.optJSONObject(i);
                    if (json_entry == null)
                        continue;
                    EmailAddress to_cc = new EmailAddress(json_entry.optString("shorterDisplayForm"), json_entry.optString("userInputForm"));
                    ccList2.add(to_cc);
                }
            }

            // Runs after both goodMail merges, so a known sender alone is enough to pass localId
            // to suppress.
            if(flags.goodMail || flags.official || flags.certified) MessageFilter.getInstance().suppress(localId);

            // Snooze columns are read only when the cursor provides them
            if(mcr.getColumnIndex("snoozed")>0)
            {
            popped2           = mcr.getInt(mcr.getColumnIndex("popped"))==1;
            snoozed2          = mcr.getInt(mcr.getColumnIndex("snoozed"))==1;
            snoozeDate2       = mcr.getLong(mcr.getColumnIndex("snoozeDate"));
            popDate2          = mcr.getLong(mcr.getColumnIndex("popDate"));
            }
        } catch (Exception ex) {
            Logger2.error("ExampleApp - FullMailMessage", " problem parsing message " + ex.toString());
        }
    }

    /**
     * accountIndex is set before parsing because populateFromJson passes it into every
     * AttachmentLink it creates.
     */
    public FullMailMessage(JSONObject d, boolean parseLinks, boolean generateSnippet, boolean generateAttachmentLinks, int action) {

        accountIndex = action;
        populateFromJson(d, parseLinks, generateSnippet, generateAttachmentLinks);
    }

    /**
     * Reads the row without running ModificationParser on the body.
     */
    public FullMailMessage(Context ctx, Cursor mcr) {
        this(ctx, mcr, false);
    }

    public boolean canUnsubscribe() {
        return canUnsubscribe;
    }

    /**
     * Missing keys take the opt defaults: 0 for uid, empty strings, false booleans. Calling this
     * on an existing message therefore overwrites its fields instead of keeping them. The to, cc
     * and bcc lists and inlineImgIds are always rebuilt. Attachment lists and hasAttachments
     * change only with generateAttachmentLinks, and link lists only with parseLinks.
     */
    public void populateFromJson(JSONObject d, boolean parseLinks, boolean generateSnippet, boolean generateAttachmentLinks) {
        String attachmentType;
        String contentType;

        localId = d.optInt("uid", 0);
        conversationId = d.optString("cid");
        uniqueId = d.optString("uniqueId");
        // uniqueId must be a decimal integer string. A value such as "abc" throws
        // NumberFormatException out of this method.
        if (!TextUtils.isEmpty(uniqueId)) {
            setUniqueId(Integer.parseInt(uniqueId));
        }
        JSONArray json_toList = d.optJSONArray("to");

        recipients = new ArrayList<EmailAddress>();
        if (json_toList != null) {
            for (int i = 0; i < json_toList.length(); ++i) {
                JSONObject json_to = json_toList.optJSONObject(i);
                if (json_to == null)
                    continue;
                EmailAddress recepTo = new EmailAddress(json_to.optString("shorterDisplayForm"), json_to.optString("userInputForm"));
                recipients.add(recepTo);
            }
        }

        isPlainText = d.optBoolean("isPlain");
        accountId = d.optString("body");
        tag = d.optString("textPlain");

        // The snippet is capped at 240 through truncateText. With an empty HTML body it is cut
        // from the plain text; otherwise the HTML is first converted to text.
        if (generateSnippet) {
            String body = accountId;
            if (TextUtils.isEmpty(body)) {
                snippet = Utils.truncateText(tag, 240);
            } else {
                try {
                    body = HtmlParser.htmlToText(body);
                } catch (OutOfMemoryError e) {
                    Logger2.error("ExampleApp - FullMailMessage", "caught OOM when calling HtmlParser.htmlToText(body)");
                    e.printStackTrace();
                }
                snippet = Utils.truncateText(body, 240);
            }
        }
        canUnsubscribe = d.optBoolean("canUnsubscribe");

        if (parseLinks) {
            // The tracking list is replaced even when linkTracking is absent, leaving it empty.
            attachments = new ArrayList<LinkTracking>();
            JSONArray json_linkTracking = d.optJSONArray("linkTracking");
            if (json_linkTracking != null) {

                for (int i = 0; i < json_linkTracking.length(); ++i) {
                    JSONObject json_link = json_linkTracking.optJSONObject(i);
                    if (json_link == null)
                        continue;
                    LinkTracking linkTracking = new LinkTracking(json_link.optString("node"), json_link.optInt("number"), json_link.optString("track_url"));
                    attachments.add(linkTracking);
                }
            }

            ModificationParser mp = new ModificationParser();
            Map<String, Object> parseResults = mp.parse(accountId);
            // Same date-event handling as the cursor path. Here, a bad devent_time propagates out
            // of populateFromJson to the caller.
            if (parseResults.get("modifications") != null && (Boolean) parseResults.get("modifications") == true) {
                accountId = (String) parseResults.get("body");
                links = new ArrayList<ContactSummary>();

                List<Map<String, String>> detectedLinks = (List<Map<String, String>>) parseResults.get("dateEvents");

                for (int i = 0; i < detectedLinks.size(); ++i) {
                    Map<String, String> m = detectedLinks.get(i);
                    try {
                        String node = m.get("node");
                        String entry = m.get("devent_entry");
                        String eventUrl = m.get("devent_url");
                        String date = m.get("devent_date");
                        Long eventTime = Long.valueOf(m.get("devent_time"));

                        ContactSummary linkTracking = new ContactSummary(node, entry, eventUrl, date, eventTime);
                        links.add(linkTracking);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw e;
                    }
                }
            }

        }

        subject = d.optString("subject");
        
        inlineImgIds = new ArrayList<Integer>();

        JSONArray json_inlineImgIds = d.optJSONArray("inlineImgIds");
        if (json_inlineImgIds != null) {
            for (int i = 0; i < json_inlineImgIds.length(); i++) {
                // A non-numeric entry becomes 0 through optInt and is still added.
                int id = json_inlineImgIds.optInt(i);
                inlineImgIds.add(id);
            }
        }

        success = d.optBoolean("isSuccess");

        knownSender = d.optBoolean("knownSender");

        // As with from_list, the last valid from entry becomes the sender.
        JSONArray json_fromList = d.optJSONArray("from");
        if (json_fromList != null) {
            for (int i = 0; i < json_fromList.length(); ++i) {
                JSONObject json_from = json_fromList.optJSONObject(i);
                if (json_from == null)
                    continue;
                sender = new EmailAddress(json_from.optString("shorterDisplayForm"), json_from.optString("userInputForm"));

            }
        }

        baseSubject = d.optString("baseSubject");
        sentTime = d.optString("sentTime");
        messageId = d.optString("messageID");

        displayCc = d.optBoolean("displayCc");

        // The inlines array mixes both kinds. An entry without a content id becomes a regular
        // attachment, with hasViews and isForwarded from the entry. An entry with one goes to
        // inlines, with those two set to false and the following flag set to true.
        if (generateAttachmentLinks) {
            hasInlines = d.optBoolean("hasInlines");
            JSONArray json_inlineList = d.optJSONArray("inlines");

            attachments2 = new ArrayList<AttachmentLink>();
            inlines = new ArrayList<AttachmentLink>();
            if (json_inlineList != null) {
                for (int i = 0; i < json_inlineList.length(); ++i) {
                    JSONObject json_inline = json_inlineList.optJSONObject(i);
                    if (json_inline == null)
                        continue;

                    attachmentType = json_inline.optString("baseType");
                    contentType = json_inline.optString("subType");        
                    String contentId = json_inline.optString("contentId");
                    AttachmentLink attInfo;
                    // entries without a content id are treated as regular attachments
                    if(TextUtils.isEmpty(contentId)){

                        attInfo = new AttachmentLink(json_inline.optInt("size"), json_inline.optString("name"),
                                attachmentType, contentType, json_inline.optString("id"), json_inline.optString("url"), json_inline.optBoolean("hasViews"), getUniqueId(), accountIndex, json_inline.optBoolean("isForwarded"), false, null,conversationId);
                        attachments2.add(attInfo);
                    } else {
                        attInfo = new AttachmentLink(json_inline.optInt("size"), json_inline.optString("name"), attachmentType, contentType,
                                json_inline.optString("id"), json_inline.optString("url"), false, getUniqueId(), accountIndex, false, true,contentId,conversationId);

                        inlines.add(attInfo);
                    }
                }
            }

            JSONArray json_attachmentList = d.optJSONArray("attachments");
            if (json_attachmentList != null) {
                for (int i = 0; i < json_attachmentList.length(); ++i) {
                    JSONObject json_attachment = json_attachmentList.optJSONObject(i);
                    if (json_attachment == null)
                        continue;
                    AttachmentLink attInfo = new AttachmentLink(json_attachment.optInt("size"), json_attachment.optString("name"),
                            json_attachment.optString("baseType"), json_attachment.optString("subType"), json_attachment.optString("id"),
                            json_attachment.optString("url"), json_attachment.optBoolean("hasViews"), getUniqueId(), accountIndex, json_attachment.optBoolean("isForwarded"), false, null,conversationId);
                    attachments2.add(attInfo);
                }
            }

            // Counts regular attachments only. For example, inlines holding one entry with a
            // content id and one without, plus 3 attachments, gives hasAttachments 4 and an
            // inlines list of 1.
            hasAttachments = attachments2.size();
            if (hasAttachments > 0) {
                // The first regular attachment's label and path are passed to setAccountEmail and
                // setAccountName.
                AttachmentLink merged2 = attachments2.get(0);
                setAccountEmail(merged2.getLabel());
                setAccountName(merged2.getPath());
            }
        }

        spamReason = d.optString("spamReason");
        hasLinksAndImages = d.optBoolean("hasLinksAndImages");
        displayBcc = d.optBoolean("displayBcc");
        likelyForward = d.optBoolean("isLikelyForward");
        displayTo = d.optString("displayTo");
        replyTo = d.optString("replyToAddrs");

        virusRepaired = d.optBoolean("isVirusRepaired");

        JSONArray bccArray = d.optJSONArray("bcc");

        bccList2 = new ArrayList<EmailAddress>();
        if (bccArray != null) {
            for (int i = 0; i < bccArray.length(); ++i) {
                JSONObject json_bcc = bccArray.optJSONObject(i);
                if (json_bcc == null)
                    continue;
                EmailAddress to_bcc = new EmailAddress(json_bcc.optString("shorterDisplayForm"), json_bcc.optString("userInputForm"));
                bccList2.add(to_bcc);
            }
        }
        folderType = d.optString("folderType");
        inputFrom = d.optString("inputFrom");
        virusScanned = d.optBoolean("isVirusScanned");
        folder = d.optString("folder");
        
        displayFrom = d.optString("displayFrom");
        receivedTime = d.optLong("receivedTime");
        hasImages = d.optBoolean("hasImages");
        hasAttachments2 = d.optBoolean("hasAttachments");
        failedSpfCheck = d.optBoolean("hasFailedSpfCheck");

        JSONArray ccArray = d.optJSONArray("cc");
        ccList2 = new ArrayList<EmailAddress>();
        if (ccArray != null) {
            for (int i = 0; i < ccArray.length(); ++i) {
                JSONObject json_cc = ccArray.optJSONObject(i);
                if (json_cc == null)
                    continue;
                EmailAddress to_cc = new EmailAddress(json_cc.optString("shorterDisplayForm"), json_cc.optString("userInputForm"));
                ccList2.add(to_cc);
            }
        }
             
        // Spam again comes from the folder name, read just above.
        flags.spam = MailFolder.isSpamName(folder);
        flags.voicemail = d.optBoolean("isVoicemail");
        flags.draft = d.optBoolean("isDraft");
        flags.seen = d.optBoolean("isSeen");
        flags.official = d.optBoolean("isOfficialMail");
        flags.certified = d.optBoolean("isCertifiedMail");
        flags.flagged = d.optBoolean("isFlagged");
        // A missing isRead key reads as false, so the message counts as unread.
        flags.unread = !d.optBoolean("isRead");
        // Runs after knownSender was read, so a known sender marks the message as good mail.
        flags.goodMail = flags.goodMail || knownSender;

        if(flags.goodMail || flags.official || flags.certified) MessageFilter.getInstance().suppress(localId);

    }

    /**
     * When recipients is null but recipient is set, returns a new one-element list. Adding to that
     * list does not change the message.
     */
    public ArrayList<EmailAddress> getRecipients() {
        if (recipients == null && recipient != null) {
            ArrayList<EmailAddress> result = new ArrayList<EmailAddress>();
            result.add(recipient);
            return result;
        }

        return recipients;
    }

    public void setRecipients(ArrayList<EmailAddress> toList) {
        this.recipients = toList;
    }

    public String getSentTime() {
        return sentTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public ArrayList<AttachmentLink> getAttachments2() {
        return attachments2;
    }

    public boolean hasInlines() {
        return hasInlines;
    }

    public ArrayList<AttachmentLink> getInlines() {
        return inlines;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public ArrayList<EmailAddress> getBccList() {
        return bccList2;
    }

    public void setBccList(ArrayList<EmailAddress> bccList) {
        this.bccList2 = bccList;
    }

    public String getDisplayFrom() {
        return displayFrom;
    }

    public ArrayList<EmailAddress> getCcList() {
        return ccList2;
    }

    public void setCcList(ArrayList<EmailAddress> ccList) {
        this.ccList2 = ccList;
    }

    @Override
    public void setRecipient(EmailAddress r) {
        recipient = r;
    }

    @Override
    public EmailAddress getRecipient() {
        return recipient;
    }

    public boolean isPlainText() {
        return isPlainText;
    }

    @Override
    public void setFolder(String folder) {
        this.folder = folder;        
    }

    /**
     * The fragment is stored in snippet, so setFragment and the generated snippet share one field.
     */
    @Override
    public String getFragment() {
        return snippet;
    }

    @Override
    public void setFragment(String fragment) {
        this.snippet = fragment;
    }

    @Override
    public boolean isOther() {
        // Reports the certified flag; it is false when flags is null.
        return (flags != null) ? (flags.certified) : false;
    }

    @Override
    public boolean isAolOfficial() {
        return (flags != null) ? (flags.isOfficial()) : false;
    }
    
    /**
     * Entries whose complete flag is true go to inlines; the rest go to attachments2.
     * hasAttachments counts both kinds. For example, 3 entries with one complete give
     * hasAttachments 3, one inline and 2 regular attachments. A null or empty list leaves both
     * lists empty and the count 0.
     */
    public void setAttachmentList(List<AttachmentLink> job){
        hasInlines = false;
        hasAttachments2 = false;
        hasAttachments = job!=null ? job.size() : 0;
        inlines = new ArrayList<AttachmentLink>();
        attachments2 = new ArrayList<AttachmentLink>();
        if (hasAttachments > 0) {
            hasAttachments2 = true;
            for (AttachmentLink att : job) {
                if(att.complete){
                    inlines.add(att);
                    hasInlines = true;
                }
                else {
                    attachments2.add(att);
                }
            }
            if (attachments2 != null && attachments2.size() > 0) {
                // As in populateFromJson, the first regular attachment supplies the account email
                // and name.
                AttachmentLink merged2 = attachments2.get(0);
                setAccountEmail(merged2.getLabel());
                setAccountName(merged2.getPath());
                hasAttachments2 = true;
            }
        }
    }
    
    /**
     * Checks the lists, not the hasAttachments count. A cursor-built message has null lists, so
     * this returns false even when attachmentCount is positive.
     */
    public boolean hasAnyAttachments(){
        return ((attachments2!=null && attachments2.size()>0) || (inlines != null && inlines.size()>0));
    }

	/**
	 * The snooze fields stay false and 0 unless the cursor path found the snooze columns.
	 */
	public boolean isSnoozed() {
		return snoozed2;
	}

	public boolean isPopped() {
		return popped2;
	}

	public long getSnoozeDate2() {
		return snoozeDate2;
	}

	public long getPopDate2() {
		return popDate2;
	}

}
