/*
 * Turns a compose draft held in a MailMessage into JSON with Android's JsonWriter, and reads that
 * JSON back with org.json into a MailMessage, a summary message or reply/forward info. The two
 * public writers differ only in indentation and in whether the draft-context check runs; both go
 * through writeMessageFields, which writes one top-level object and hands arrays and nested
 * objects to the attachment, inline and asset helpers. When the draft's context has changed,
 * source and draft UIDs, attachments and inlines are left out and the assetInfo array carries the
 * original account, draft and source ids instead. Remote local attachments are grouped first by
 * account and then by upload id to build the asset entries. The parsers use opt getters, so
 * missing keys fall back to defaults, and they return null on empty input or any exception.
 */
package com.garrobex.mobile.mailcore.cache;

import android.text.TextUtils;
import android.util.JsonWriter;

import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.calendar.ViewMode;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.ErrorReporter;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageJsonWriter {
    /**
     * Log tag passed to Logger2.error by this class.
     */
    public static String TAG = "MessageJsonWriter";

    /**
     * Tab-indented output with withEmail true, so the draft-context check runs and may drop UID
     * and attachment fields; closing the JsonWriter also closes out and fails if the object was
     * left unbalanced.
     */
    public static void writeMessageTabbed(Writer out, MailMessage msg, String action, boolean skipLocalAtts)
    throws IOException {
        JsonWriter writer = new JsonWriter(out);
        writer.setIndent("\t");
        writeMessageFields(writer, msg, action, skipLocalAtts, true);
        writer.close();
    }

    /**
     * Two-space output with withEmail false, so isOriginalDraftChanged stays false and every UID,
     * attachment and inline field is written whenever its own condition holds.
     */
    public static void writeMessageSpaced(Writer out, MailMessage msg, String action, boolean skipLocalAtts)
    throws IOException {
        JsonWriter writer = new JsonWriter(out);
        writer.setIndent("  ");
        writeMessageFields(writer, msg, action, skipLocalAtts, false);
        writer.close();
    }
    
    /**
     * Reports whether the draft now belongs to a different context than the one it was first saved
     * in. Ids of 0 or below count as unset. Example: original account 3 and account 3, original
     * draft id 57 and getDraftLid 57, original source id 0 gives false; getDraftLid 58 gives
     * true.
     */
    private static boolean isOriginalDraftChanged(MailMessage msg) {
    	int originalAccountId = msg.getAccountId();
        int originalDraftId = msg.getOriginalHostDraftId();
        int originalSrcMsgId = msg.getOriginalSrcMsgId();
        // An account mismatch always counts, while the draft and source ids only count when set;
        // because getSrcMsgId returns 0 for a non-numeric UID, a set original source id of 42
        // against SourceMsgUID "abc" reports a change.
        if ((originalAccountId != msg.getDraftAccountId()) || (originalDraftId > 0 && msg.getDraftLid() != originalDraftId) ||
                (originalSrcMsgId > 0 && originalSrcMsgId != getSrcMsgId(msg))) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * The message's SourceMsgUID as a number, 0 when it is missing or not a number.
     */
    private static int getSrcMsgId(MailMessage msg) {
        try {
            return Integer.parseInt(msg.getSourceMsgUid());
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    /**
     * Keys come out in the order of the calls below, and every name call must be followed by
     * exactly one value, array or object, or JsonWriter throws.
     */
    private static void writeMessageFields(JsonWriter writer, MailMessage msg, String action,
            boolean skipLocalAtts, boolean withEmail) throws IOException {
        boolean isOriginalDraftChanged = false;
        if (withEmail) {
        	isOriginalDraftChanged = isOriginalDraftChanged(msg);
        }
        writer.beginObject();
        // Falls back to the sending account's email; if neither is available, no From key is
        // written at all.
        if (!TextUtils.isEmpty(msg.getFromAddress())) {
            writer.name("From").value(msg.getFromAddress());
        } else if (msg.getFromAccount() != null) {
            writer.name("From").value(msg.getFromAccount().getEmail());
        }
        // The three context ids are written even when 0 or negative; parseComposeMessage reads
        // them back and treats an account id of 0 or below as unset.
        int originalAccountId = msg.getAccountId();
        writer.name("OriginalDraftContextAccountId").value(originalAccountId);
        int originalDraftId = msg.getOriginalHostDraftId();
        writer.name("OriginalDraftContextHostDraftId").value(originalDraftId);
        int originalSrcMsgId = msg.getOriginalSrcMsgId();
        writer.name("OriginalDraftContextSrcMsgId").value(originalSrcMsgId);
        // joinAddresses returns an empty string for a null list, so To, Cc and Bcc are always
        // present.
        writer.name("To").value(joinAddresses(msg.getToList()));
        writer.name("Cc").value(joinAddresses(msg.getCcRecipients()));
        writer.name("Bcc").value(joinAddresses(msg.getBccRecipients()));
        writer.name("Subject").value(msg.getTitle());
        writer.name("RichEdit").value(true);
        writer.name("RichBody").value(msg.getRichBody());
        writer.name("PlainBody").value(msg.getPlainBody());
        writer.name("SourceAttachmentIDs");
        writeAttachmentIds(writer, msg.getVisibleAttachments());
        writer.name("PreloadAttachmentIDs");
        // Passing null makes this an empty array on every write.
        writeAttachmentIds(writer, null);
        writer.name("SendAttachAsLinks").value(false);
        writer.name("SourceInlineIDs");
        writeInlineIds(writer, msg.getInlineAttachments());

        String parentMessageId = msg.getParentMessageId();
        if (!TextUtils.isEmpty(parentMessageId)) {
            writer.name("ParentMessageID").value(parentMessageId);
        }

        // UIDs starting with '-' are not written
        if (!isOriginalDraftChanged) {
        	String sourceMsgUID = msg.getSourceMsgUid();
        	// The isEmpty test runs first, so charAt(0) is only reached for a non-empty UID.
        	if (!TextUtils.isEmpty(sourceMsgUID) && sourceMsgUID.charAt(0) != '-') {
        		writer.name("SourceMsgUID").value(sourceMsgUID);
        	}
        }

        String sourceMsgFolder = msg.getSourceMsgFolder();
        if (!TextUtils.isEmpty(sourceMsgFolder)) {
            writer.name("SourceMsgFolder").value(sourceMsgFolder);
        }

        String answerUID = msg.getAnswerUid();
        if (!TextUtils.isEmpty(answerUID)) {
            writer.name("AnswerUID").value(answerUID);
        }
        String answerFolder = msg.getAnswerFolder();
        if (!TextUtils.isEmpty(answerFolder)) {
            writer.name("AnswerFolder").value(answerFolder);
        }
        
        // Dropped when the context changed, under the same leading '-' rule as SourceMsgUID.
        if (!isOriginalDraftChanged) {
	        String draftMsgUID = msg.getDraftMsgUid();
	        if (!TextUtils.isEmpty(draftMsgUID) && draftMsgUID.charAt(0) != '-') {
	            writer.name("DraftMsgUID").value(draftMsgUID);
	        }
        }
        String draftMsgFolder = msg.getDraftMsgFolder();
        if (!TextUtils.isEmpty(draftMsgFolder)) {
            writer.name("DraftMsgFolder").value(draftMsgFolder);
        }

        // Written only when positive; parseReplyInfo checks inReplyTo before forwardOf.
        int inReplyTo = msg.getInReplyTo();
        if (inReplyTo > 0) {
            writer.name("inReplyTo").value(inReplyTo);
        }
        
        int forwardOf = msg.getForwardOf();
        if (forwardOf > 0) {
            writer.name("forwardOf").value(forwardOf);
            // ComposeType is only emitted together with forwardOf; replies get no ComposeType.
            writer.name("ComposeType").value("forward");
        }
            	
        // On a context change the whole attachments key is missing, so parseComposeMessage's
        // optJSONArray returns null and the parsed message gets no attachment list.
        if (!isOriginalDraftChanged) {
			writer.name("attachments");
			writeAttachments(writer, msg.getAttachments(), skipLocalAtts);
        }

        // Always written; parsing reads it with optInt, which gives 0 when absent.
        writer.name("lid").value(msg.getDraftLid());
        
        if (!isOriginalDraftChanged) {
            writer.name("inlines");
            writeInlines(writer, msg.getInlineAttachments());
        }
        
        writer.name("action").value(action);
        if ("SendMessage".equals(action)) {
            // A new random UUID is generated for each SendMessage serialization, so writing the
            // same draft twice yields two different sid values; other actions write no sid.
            writer.name("sid").value(UUID.randomUUID().toString());
        }
       	boolean hasAssets = hasAssetAttachments(msg.getAttachments());
       	// write assetInfo section in original draft changed also.
       	if (hasAssetAttachments(msg.getAttachments()) || isOriginalDraftChanged) {
       		writer.name("assetInfo");
       		writeAssetInfo(writer, msg, hasAssets, isOriginalDraftChanged);
       	}
       	
        writer.endObject();
    }

    /**
     * Joins bare addresses with commas and no spaces, dropping display names: [a@x, b@y] becomes
     * "a@x,b@y", which parseAddresses splits back into two entries with empty names.
     */
    private static String joinAddresses(ArrayList<EmailAddress> addrs) {
        String joined = "";
        if (addrs != null) {
            for (int i = 0; i < addrs.size(); i++) {
                if (i != 0)
                    joined += ",";
                EmailAddress addr = addrs.get(i);
                joined += addr.getAddress();
            }
        }
        return joined;
    }

    /**
     * Writes each part id in list order; a null list gives an empty array.
     */
    private static void writeAttachmentIds(JsonWriter writer, ArrayList<AttachmentLink> attachments)
    throws IOException {
        writer.beginArray();
        if (attachments != null) {
            for (AttachmentLink file: attachments) {
                writer.value(file.getPartId());
            }
        }
        writer.endArray();
    }

    private static void writeInlineIds(JsonWriter writer, ArrayList<AttachmentLink> inlines)
    throws IOException {
        writer.beginArray();
        if (inlines != null) {
            for (AttachmentLink file: inlines) {
                writer.value(file.getPartId());
            }
        }
        writer.endArray();
    }

    /**
     * Drops LocalAttachment entries when skipLocalAtts is set and keeps list order for the rest.
     */
    private static void writeAttachments(JsonWriter writer, ArrayList<AttachmentLink> attachments,
            boolean skipLocalAtts) throws IOException {
        writer.beginArray();
        for (AttachmentLink file : attachments) {
            if (skipLocalAtts && file instanceof LocalAttachment) {
                continue;
            }
            writeAttachment(writer, file);
        }
        writer.endArray();
    }

    /**
     * Every attachment gets the common fields; a LocalAttachment also gets its type and attempts,
     * and a remote one the srcMsgUID, assetId and srcMsgAccountId that parseComposeMessage reads
     * to rebuild a remote LocalAttachment.
     */
    private static void writeAttachment(JsonWriter writer, AttachmentLink file) throws IOException {
        writer.beginObject();
        writer.name("size").value(file.getFileSize());
        writer.name("name").value(file.getLabel());
        writer.name("mimeType").value(file.getPath());
        writer.name("id").value(file.getPartId());
        writer.name("url").value(file.getDownloadUrl());
        writer.name("hasViews").value(file.isDownloaded());
        writer.name("isForwarded").value(file.isCached());
        if (file instanceof LocalAttachment) {
            LocalAttachment localFile = (LocalAttachment) file;
            writer.name("sampleSize").value(localFile.getAttempts());
            writer.name("localAttachmentType").value(localFile.getType());

            if (localFile.getType() == LocalAttachment.TYPE_REMOTE) {
                writer.name("srcMsgUID").value(localFile.getUploadId());
                writer.name("assetId").value(localFile.getRemoteId());
                writer.name("srcMsgAccountId").value(localFile.getAccountId());
            }
        }
        writer.endObject();
    }

    /**
     * Returns true at the first LocalAttachment reporting isRemote; a null or empty list gives
     * false.
     */
    private static boolean hasAssetAttachments(ArrayList<AttachmentLink> attachments) {
        if (attachments == null) {
            return false;
        }

        for (AttachmentLink file : attachments) {
            if (file instanceof LocalAttachment && ((LocalAttachment) file).isRemote()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Buckets remote local attachments by getAccountId, the value also written as srcMsgAccountId.
     * Hashtable order is unspecified, so the order of account groups in the output can vary.
     */
    private static Hashtable<Integer, ArrayList<AttachmentLink>> groupAssetsByAccount(
            ArrayList<AttachmentLink> attachments) {
        Hashtable<Integer, ArrayList<AttachmentLink>> remoteFiles = new Hashtable<Integer,
                ArrayList<AttachmentLink>>();

        // Expects a non-null list; the only caller runs it after hasAssetAttachments returned
        // true, which implies the list is non-null.
        for (AttachmentLink file : attachments) {
            if (file instanceof LocalAttachment && ((LocalAttachment) file).isRemote()) {
                // Get-or-create per boxed account id, so files of one account share a single list
                // in encounter order.
                ArrayList<AttachmentLink> accountRemoteFiles = remoteFiles.get(file.getAccountId());
                if (accountRemoteFiles == null) {
                    accountRemoteFiles = new ArrayList<AttachmentLink>();
                    remoteFiles.put(file.getAccountId(), accountRemoteFiles);
                }
                accountRemoteFiles.add(file);
            }
        }

        return remoteFiles;
    }
    
    /**
     * Adds up to two objects to the assetInfo array and adds nothing when the original account id
     * resolves to no Account. The token key is "tg" while a collection is active and "token"
     * otherwise; a primary account under an active collection sends an empty token, and an empty
     * token is never written.
     */
    private static void writeOriginalAssetInfo(JsonWriter writer, MailMessage msg) throws IOException {
    	int originalAccountId = msg.getAccountId();
        int originalDraftId = msg.getOriginalHostDraftId();
        int originalSrcMsgId = msg.getOriginalSrcMsgId();
        
        Account originalAccount = AccountManager.getAccountById(originalAccountId);
        String tokenKey = "token";
        if (AccountManager.isCollectionActive()) {
            tokenKey = "tg";
        }
        String tokenVal = "";
        if (originalAccount != null) {
            if (originalAccount.isPrimary() && AccountManager.isCollectionActive()) {
                tokenVal = "";
            } else {
                tokenVal = originalAccount.getAccessToken();
            }
            
            // The first object, with idInfo, is only written when the message has source inlines
            // or source attachments; its srcMsgUID prefers the original draft id and then the
            // original source id, so draft 0 and source 42 give "42", and both unset gives "" plus
            // an error log.
            if (hasSourceInlines(msg)) {
        		String trackId = "";
        		writer.beginObject();
                if (originalDraftId > 0) {
                	trackId = "" + originalDraftId;
                }
                if (TextUtils.isEmpty(trackId)) {
                	if (originalSrcMsgId > 0) {
                    	trackId = "" + originalSrcMsgId;
                    }
                }
                if (TextUtils.isEmpty(trackId)) {
                	Logger2.error(TAG, "!!! writeOriginalAssetInfo(), boundingSourceMessageID is empty");
                }
                
                writer.name("idInfo");
                writer.beginArray();
                writer.beginObject();
                writer.name("srcMsgUID").value(trackId);
            	writeSourceAttachmentIds(writer, msg);
            	writeSourceInlineIds(writer, msg);
            	writer.endObject();
            	writer.endArray();
            	
            	if (!TextUtils.isEmpty(tokenVal)) {
                    writer.name(tokenKey).value(tokenVal);
                }
            	writer.endObject();
            }
            
            // The second object is written whenever the account exists, and it can be an empty {}
            // when the token is empty and the original draft id is not positive.
            writer.beginObject();
            if (!TextUtils.isEmpty(tokenVal)) {
                writer.name(tokenKey).value(tokenVal);
            }
            if (originalDraftId > 0) {
            	writer.name("DraftMsgUID").value("" + originalDraftId);
            }
            writer.endObject();
        }
    }
    
    /**
     * True if there is any inline, or any attachment that is not a LocalAttachment and has a part
     * id other than empty or "0"; for example [local file, AttachmentLink "2"] gives true.
     */
    private static boolean hasSourceInlines(MailMessage msg) {
        boolean bDetected = false;
        ArrayList<AttachmentLink> inlines = msg.getInlineAttachments();
    	if (inlines != null && !inlines.isEmpty()) {
    		bDetected = true;
        }
    	if (!bDetected) {
    		ArrayList<AttachmentLink> atts = msg.getAttachments();
        	if (atts != null) {
        		for (AttachmentLink att : atts) {
                    boolean bIsLocal = (att instanceof LocalAttachment);
	                if (!TextUtils.isEmpty(att.getPartId()) && !att.getPartId().equalsIgnoreCase("0") && !bIsLocal) {
	                    bDetected = true;
	                    break;
	                }
	            }
            }
    	}
    	return bDetected;
    }
    
    private static void writeSourceAttachmentIds(JsonWriter writer, MailMessage msg) throws IOException {
        ArrayList<AttachmentLink> atts = msg.getAttachments();
        
        // "srcAttIDs": [ “2”, “3”, “4” ]
        if (atts != null && !atts.isEmpty()) {
        	writer.name("srcAttIDs");
        	writer.beginArray();
        	for (AttachmentLink att : atts) {
        		boolean bIsLocal = (att instanceof LocalAttachment); 
        		if (!bIsLocal) {
        			writer.value(att.getPartId());
        		}
        	}
        	writer.endArray();
        }
    }
    
    /**
     * Pairs each inline's part id with its tag, written as contentId; the key is omitted for a
     * null or empty list.
     */
    private static void writeSourceInlineIds(JsonWriter writer, MailMessage msg) throws IOException {
    	ArrayList<AttachmentLink> inlines = msg.getInlineAttachments();
    	if (inlines != null && !inlines.isEmpty()) {
    		writer.name("srcInlineIDs");
    		writer.beginArray();
    		for (AttachmentLink inline : inlines) {
    			writer.beginObject();
    			writer.name("srcId").value(inline.getPartId());
    			writer.name("contentId").value(inline.getTag());
    			writer.endObject();
    		}
    		writer.endArray();
    	}
    }

    /**
     * Opens and closes the array itself so each helper only appends whole objects: per-account
     * remote-asset entries come first, then original-context entries.
     */
    private static void writeAssetInfo(JsonWriter writer, MailMessage msg, boolean hasAssets, boolean isOriginalDraftChanged) throws IOException {
        writer.beginArray();
        if (hasAssets) {
            writeAssetsByAccount(writer, msg.getAttachments());
        }
        if (isOriginalDraftChanged) {
            writeOriginalAssetInfo(writer, msg);
        }
        writer.endArray();
    }

    /**
     * One object per account id, in Hashtable enumeration order, which is not insertion order.
     */
    private static void writeAssetsByAccount(JsonWriter writer, ArrayList<AttachmentLink> attachments)
            throws IOException {
        Hashtable<Integer, ArrayList<AttachmentLink>> remoteFiles = groupAssetsByAccount(attachments);
        if (remoteFiles.size() > 0) {
            Enumeration<Integer> accounts = remoteFiles.keys();
            while (accounts.hasMoreElements()) {
                Integer accountId = accounts.nextElement();
                ArrayList<AttachmentLink> accountRemoteFiles = remoteFiles.get(accountId);
                if (accountRemoteFiles != null && !accountRemoteFiles.isEmpty()) {
                    writeAccountAssets(writer, accountId, accountRemoteFiles);
                }
            }
        }
    }

    /**
     * Token choice: with a known account and a non-empty auth token, a primary account sends the
     * auth token as "token" and any other sends the access token as "tg"; otherwise the access
     * token goes under "token", which is "" when the account is unknown. A null access token is
     * written as JSON null.
     */
    private static void writeAccountAssets(JsonWriter writer, int accountId,
            ArrayList<AttachmentLink> accountRemoteFiles) throws IOException {
        writer.beginObject();
        writeIdInfo(writer, accountRemoteFiles);
        Account account = AccountManager.getAccountById(accountId);
        String accountAccessToken = "";
        if (account != null) {
            accountAccessToken = account.getAccessToken();
        }
        if (account != null && !TextUtils.isEmpty(account.getAuthToken())) {
            if (account.isPrimary()) {
                String token = account.getAuthToken();
                writer.name("token").value(token);
            } else {
                writer.name("tg").value(accountAccessToken);
            }
        }
        else {
            writer.name("token").value(accountAccessToken);
        }

        writer.name("srcMsgAccountId").value(accountId);

        writer.endObject();
    }

    /**
     * Regroups one account's files by upload id and writes one entry per source message; for
     * example files with upload ids 7 (parts "2" and "3") and 9 (part "1") give
     * {"srcMsgUID":"7","srcAttIDs":["2","3"]} and {"srcMsgUID":"9","srcAttIDs":["1"]}, in
     * Hashtable order.
     */
    private static void writeIdInfo(JsonWriter writer, ArrayList<AttachmentLink> attachments)
            throws IOException {
        Hashtable<Integer, ArrayList<AttachmentLink>> remoteFiles = groupAssetsByMessage(attachments);

        writer.name("idInfo");
        writer.beginArray();
        if (remoteFiles.size() > 0) {
            Enumeration<Integer> messages = remoteFiles.keys();
            while (messages.hasMoreElements()) {
                Integer messageId = messages.nextElement();
                ArrayList<AttachmentLink> messageRemoteFiles = remoteFiles.get(messageId);
                if (messageRemoteFiles != null && !messageRemoteFiles.isEmpty()) {
                    writer.beginObject();
                    writer.name("srcMsgUID").value("" + messageId);
                    writer.name("srcAttIDs");
                    writer.beginArray();
                    {
                        for (AttachmentLink file : messageRemoteFiles) {
                            writer.value(file.getPartId());
                        }
                    }
                    writer.endArray();
                    writer.endObject();
                }
            }
        }
        writer.endArray();
    }

    /**
     * Keyed by getUploadId, the same value writeAttachment emits as srcMsgUID, so both places name
     * the same source message.
     */
    private static Hashtable<Integer, ArrayList<AttachmentLink>> groupAssetsByMessage(
            ArrayList<AttachmentLink> attachments) {
        Hashtable<Integer, ArrayList<AttachmentLink>> remoteFiles = new Hashtable<Integer,
                ArrayList<AttachmentLink>>();
        for (AttachmentLink file : attachments) {
            if (file instanceof LocalAttachment && ((LocalAttachment) file).isRemote()) {
                ArrayList<AttachmentLink> messageRemoteFiles = remoteFiles
                        .get(((LocalAttachment) file).getUploadId());
                if (messageRemoteFiles == null) {
                    messageRemoteFiles = new ArrayList<AttachmentLink>();
                    remoteFiles.put(((LocalAttachment) file).getUploadId(), messageRemoteFiles);
                }
                messageRemoteFiles.add(file);
            }
        }

        return remoteFiles;
    }

    /**
     * Writes each inline in list order.
     */
    private static void writeInlines(JsonWriter writer, ArrayList<AttachmentLink> inlines)
    throws IOException {
        writer.beginArray();
        for (AttachmentLink file : inlines) {
            writeInline(writer, file);
        }
        writer.endArray();
    }
    
    /**
     * Unlike writeAttachment, this writes baseType and subType from getFolder and getFile, adds
     * contentId from getTag, and writes no local-attachment fields.
     */
    private static void writeInline(JsonWriter writer, AttachmentLink file) throws IOException {
        writer.beginObject();
        writer.name("size").value(file.getFileSize());
        writer.name("name").value(file.getLabel());
        writer.name("baseType").value(file.getFolder());
        writer.name("subType").value(file.getFile());
        writer.name("id").value(file.getPartId());
        writer.name("url").value(file.getDownloadUrl());
        writer.name("hasViews").value(file.isDownloaded());
        writer.name("isForwarded").value(file.isCached());
        writer.name("contentId").value(file.getTag());
        writer.endObject();
    }

    /**
     * The given accountId creates the message and is the fallback draft-context account; the
     * result is null for empty input or on any exception during parsing.
     */
    public static MailMessage parseComposeMessage(String jsonStr, List<Account> accounts, int accountId) {
        MailMessage msg = null;

        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonMsg = new JSONObject(jsonStr);

                msg = new MailMessage(accountId);

                // The raw From string is both passed to applyAttachmentMatch as an address with an
                // empty name and stored unchanged.
                String from = jsonMsg.optString("From");
                if (!TextUtils.isEmpty(from)) {
                    EmailAddress ea = new EmailAddress("", from);
                    msg.applyAttachmentMatch(ea, accounts, accountId);
                    msg.setFromAddress(from);
                }

                int draftAccountId = -1;
                int originalAccountId = jsonMsg.optInt("OriginalDraftContextAccountId", -1);
                // Fall back to the given account id when the stored one is not valid
                if (originalAccountId > 0) {
                	draftAccountId = originalAccountId;
                } else {
                	draftAccountId = accountId;
                }
                // Missing host-draft and source ids become -1, which the writer's "greater than 0"
                // checks treat as unset.
                msg.setOriginalDraftContext(draftAccountId,
                		jsonMsg.optInt("OriginalDraftContextHostDraftId", -1),
                        jsonMsg.optInt("OriginalDraftContextSrcMsgId", -1));
                msg.setToList(parseAddresses(jsonMsg.optString("To")));
                msg.setCcRecipients(parseAddresses(jsonMsg.optString("Cc")));
                msg.setBccRecipients(parseAddresses(jsonMsg.optString("Bcc")));
                msg.setTitle(jsonMsg.optString("Subject"));
                msg.setRichBody(jsonMsg.optString("RichBody"));
                msg.setPlainBody(jsonMsg.optString("PlainBody"));

                String parentMessageID = jsonMsg.optString("ParentMessageID");
                if (!TextUtils.isEmpty(parentMessageID)) {
                    msg.setParentMessageId(parentMessageID);
                }

                String sourceMsgUID = jsonMsg.optString("SourceMsgUID");
                msg.getSourceMsgUid();
                // Applies the same leading '-' rule as the writer, so such a UID is never
                // restored.
                if (!TextUtils.isEmpty(sourceMsgUID) && sourceMsgUID.charAt(0) != '-') {
                    msg.setSourceMsgUid(sourceMsgUID);
                }

                String sourceMsgFolder = jsonMsg.optString("SourceMsgFolder");
                msg.getSourceMsgFolder();
                if (!TextUtils.isEmpty(sourceMsgFolder)) {
                    msg.setSourceMsgFolder(sourceMsgFolder);
                }

                String answerUID = jsonMsg.optString("AnswerUID");
                if (!TextUtils.isEmpty(answerUID)) {
                    msg.setAnswerUid(answerUID);
                }

                String answerFolder = jsonMsg.optString("AnswerFolder");
                if (!TextUtils.isEmpty(answerFolder)) {
                    msg.setAnswerFolder(answerFolder);
                }

                String draftMsgUID = jsonMsg.optString("DraftMsgUID");
                if (!TextUtils.isEmpty(draftMsgUID) && draftMsgUID.charAt(0) != '-') {
                    msg.setDraftMsgUid(draftMsgUID);
                }

                String draftMsgFolder = jsonMsg.optString("DraftMsgFolder");
                if (!TextUtils.isEmpty(draftMsgFolder)) {
                    msg.setDraftMsgFolder(draftMsgFolder);
                }

                // optInt without a fallback gives 0 for a missing key, which leaves the field
                // untouched.
                int inReplyTo = jsonMsg.optInt("inReplyTo");
                if (inReplyTo > 0) {
                    msg.setInReplyTo(inReplyTo);
                }
                
                int forwardOf = jsonMsg.optInt("forwardOf");
                if (forwardOf > 0) {
                    msg.setForwardOf(forwardOf);
                }
                
                // Rebuilds attachments: entries that are not objects or have no id are skipped; a
                // non-remote entry with an id other than "0" becomes a plain AttachmentLink, and
                // id "0" or the remote type becomes a LocalAttachment. For example {"id":"2"} with
                // no type becomes an AttachmentLink, and {"id":"0"} becomes a local
                // LocalAttachment.
                JSONArray jsonAtts = jsonMsg.optJSONArray("attachments");
                if (jsonAtts != null) {
                    ArrayList<AttachmentLink> atts = new ArrayList<AttachmentLink>();
                    JSONObject jsonAtt;
                    for (int i = 0; i < jsonAtts.length(); i++) {
                        jsonAtt = jsonAtts.optJSONObject(i);
                        if (jsonAtt != null) {
                            int type = jsonAtt.optInt("localAttachmentType", LocalAttachment.TYPE_LOCAL);
                            String partId = jsonAtt.optString("id");
                            if (!TextUtils.isEmpty(partId)) {
                                if (!partId.equalsIgnoreCase("0") && type != LocalAttachment.TYPE_REMOTE) {
                                    String tag = jsonAtt.optString("cid");
                                    boolean isForwarded = jsonAtt.optBoolean("isForwarded");
    
                                    String folder = jsonAtt.optString("baseType");
                                    String file = jsonAtt.optString("subType");
                                    AttachmentLink attachmentLink = new AttachmentLink(jsonAtt.optInt("size"),
                                            jsonAtt.optString("name"), folder, file, jsonAtt.optString("id"),
                                            jsonAtt.optString("url"), jsonAtt.optBoolean("hasViews"), jsonMsg.optInt("lid"),
                                            msg.getAccountId(), isForwarded, false, null, tag);
    
                                    atts.add(attachmentLink);
                                } else {
                                    // LocalAttachment
                                    LocalAttachment localFile;
                                    // The source message uid is 100 when the key is missing,
                                    // through optString's fallback, or when it cannot be parsed,
                                    // because the failed assignment keeps the initial value; "abc"
                                    // logs an error and yields 100.
                                    int srcMsgUid = 100;
                                    try {
                                        srcMsgUid = Integer.parseInt(jsonAtt.optString("srcMsgUID", "100"));
                                    } catch (NumberFormatException e) {
                                        Logger2.error(TAG, "Could not parse " + e);
                                    }
                                    // A non-remote local file takes the message's account id,
                                    // while a remote one takes srcMsgAccountId from the JSON (0
                                    // when absent) together with its assetId.
                                    if (type != LocalAttachment.TYPE_REMOTE) {
                                        localFile = new LocalAttachment(jsonAtt.optInt("size"),
                                                jsonAtt.optString("name"), jsonAtt.optString("mimeType"),
                                                jsonAtt.optString("id"), jsonAtt.optBoolean("hasViews"), srcMsgUid,
                                                msg.getAccountId(), 0, jsonAtt.optString("url"),
                                                jsonAtt.optInt("sampleSize"), jsonAtt.optString("cid"));
                                    } else {
                                        int srcMsgAccountId = jsonAtt.optInt("srcMsgAccountId");
                                        localFile = new LocalAttachment(jsonAtt.optInt("size"),
                                                jsonAtt.optString("name"), jsonAtt.optString("mimeType"),
                                                jsonAtt.optString("id"), jsonAtt.optBoolean("hasViews"), srcMsgUid,
                                                srcMsgAccountId, 0, jsonAtt.optString("url"), "0",
                                                LocalAttachment.TYPE_REMOTE, jsonAtt.optString("assetId"));
                                    }
    
                                    atts.add(localFile);
                                }
                            }
                        }
                    }
                    // Only set when the key exists; an empty JSON array gives an empty list rather
                    // than none.
                    msg.setAttachments(atts);
                }

                JSONArray jsonInlines = jsonMsg.optJSONArray("inlines");
                if (jsonInlines != null) {
                	msg.parseInlineAttachments(jsonInlines);
                }
                
                // Set last, 0 when the key is missing.
                msg.setDraftLid(jsonMsg.optInt("lid"));
                return msg;
            }
        } catch (Exception e) {
            // Any failure, whether malformed JSON or a runtime error in the setters, is logged and
            // reported, and the method returns null.
            Logger2.error(TAG, "!!!exception in createComposeMessageFromSaveMessageJson(), e:" + e.toString());
            ErrorReporter.getInstance()
            .logException(
                    new Exception(
                            "!!!exception in createComposeMessageFromSaveMessageJson(jsonStr...), e:" + e.toString()));
        }
        return null;
    }

    /**
     * Splits on commas without trimming, so "a@x, b@y" yields a second address with a leading
     * space; String.split drops trailing empty pieces, so "a@x," gives one entry. Null or empty
     * input gives an empty list, never null.
     */
    private static ArrayList<EmailAddress> parseAddresses(String addrs) {
        ArrayList<EmailAddress> toList = new ArrayList<EmailAddress>();
        EmailAddress address;
        String strAddr;

        if (!TextUtils.isEmpty(addrs)) {
            String[] strAddrs = addrs.split(",");
            if (strAddrs != null) {
                for (int j = 0; j < strAddrs.length; j++) {
                    strAddr = strAddrs[j];
                    address = new EmailAddress("", strAddr);
                    toList.add(address);
                }
            }
        }

        return toList;
    }

    /**
     * Builds a light summary for display: a sender from From, only the first To address, a
     * fragment of PlainBody cut to 240 by Utils.truncateText, and hasAttachments 1 for a non-empty
     * attachments array. It returns null on empty input, and exceptions are swallowed without
     * logging.
     */
    public static com.garrobex.mobile.mailcore.calendar.MailMessage parseMessageSummary(String jsonStr) {
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonMsg = new JSONObject(jsonStr);

                com.garrobex.mobile.mailcore.calendar.MailMessage msg = new com.garrobex.mobile.mailcore.calendar.MailMessage();
                EmailAddress address = null;
                String strAddr = jsonMsg.optString("From");

                if (!TextUtils.isEmpty(strAddr)) {
                    address = new EmailAddress("", strAddr);
                    msg.setSender(address);
                }

                ArrayList<EmailAddress> toList = parseAddresses(jsonMsg.optString("To"));
                if (toList != null && toList.size() > 0) {
                    address = toList.get(0);
                    msg.setRecipient(address);
                }

                msg.setSubject(jsonMsg.optString("Subject"));
                msg.setFragment(Utils.truncateText(jsonMsg.optString("PlainBody"), 240));

                JSONArray jsonAtts = jsonMsg.optJSONArray("attachments");
                if (jsonAtts != null && jsonAtts.length() > 0) {
                    msg.setHasAttachments(1);
                }

                return msg;
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * A reply wins over a forward when both are positive: inReplyTo 5 and forwardOf 9 give
     * KIND_REPLY with originalLid 5. The result is null when neither is positive, when the input
     * is empty, or on a parse exception, and in those cases the preallocated ViewMode is
     * discarded.
     */
    public static ViewMode parseReplyInfo(String jsonStr) {
        ViewMode data = new ViewMode();

        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject jsonMsg = new JSONObject(jsonStr);
                int inReplyTo = jsonMsg.optInt("inReplyTo");
                int forwardOf = jsonMsg.optInt("forwardOf");
                if (inReplyTo > 0) {
                    data.kind = ViewMode.KIND_REPLY;
                    data.originalLid = inReplyTo;
                    return data;
                }
                if (forwardOf > 0) {
                    data.kind = ViewMode.KIND_FORWARD;
                    data.originalLid = forwardOf;
                    return data;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

}
