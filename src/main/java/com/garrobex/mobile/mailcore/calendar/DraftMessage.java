/*
 * Models a draft message: a full message plus the account id, host draft id and source message id
 * of the context the draft came from. It can be built by copying summary fields from an existing
 * message, or from JSON, where the parent reads the message and this class then adds the three
 * context ids. setOriginalDraftContext replaces all three ids at once.
 */
package com.garrobex.mobile.mailcore.calendar;

import org.json.JSONObject;

public class DraftMessage extends FullMailMessage {

    /**
     * With the copy constructor the three context ids stay at -1, the unset marker, until
     * setOriginalDraftContext is called.
     */
    int originalAccountId = -1;
    int originalDraftId = -1;
    int originalMessageId = -1;
    
    /**
     * A null mailmessage leaves an empty draft. The parent's no-argument constructor leaves the
     * recipients list null, so getRecipients falls back to the single recipient copied here.
     */
    public DraftMessage(FullMailMessage mailmessage) {
        super();
        
        if(mailmessage != null)
        {
            setLocalId(mailmessage.getLocalId());
            setAccountIndex(mailmessage.getAccountIndex());
            setUniqueId(mailmessage.getUniqueId());
            setConversationId(mailmessage.getConversationId());            
            setGoodMail(mailmessage.isBulkCategory());
            setHasEmbeddedImages(mailmessage.isPromotion());
            setMarketing(mailmessage.isGoodMailCheck());
            setPromotion(mailmessage.isMarketing());
            // Sender and recipient are rebuilt as new EmailAddress objects from name and address,
            // so the draft does not hold the source's instances.
            setSender(new EmailAddress(mailmessage.getSender().getName(), mailmessage.getSender().getAddress()));
            setSubject(mailmessage.getSubject());        
            setRecipient(new EmailAddress(mailmessage.getRecipient().getName(), mailmessage.getRecipient().getAddress()));
            setFragment(mailmessage.getFragment());
            setReceivedTime(mailmessage.getReceivedTime());        
            setHasAttachments(mailmessage.getHasAttachments());
            setFolder(mailmessage.getFolder());
            setFlagged(mailmessage.isFlagged());
            setSeen(mailmessage.isSeen());
            // Bulk is derived from the source's folder name instead of being copied from a flag.
            setBulk(MailFolder.isSpamName(mailmessage.getFolder()));
        }
    }
    
    public DraftMessage(JSONObject m, boolean parseLinks, boolean generateSnippet, boolean generateAttachmentLinks, int action)
    {
        super(m, parseLinks, generateSnippet, generateAttachmentLinks, action);
        // A missing account id defaults to action, the draft's own account; missing draft and source
        // ids default to -1, the unset marker.
        originalAccountId = m.optInt("OriginalDraftContextAccountId",action);
        originalDraftId = m.optInt("OriginalDraftContextHostDraftId",-1);
        originalMessageId = m.optInt("OriginalDraftContextSrcMsgId",-1);
        
    }
    
    /**
     * Sets all three ids together. Passing -1 for any of them marks it unset again, matching the
     * defaults.
     */
    public void setOriginalDraftContext(int originalAccountId, int originalDraftId, int originalMessageId){
        this.originalAccountId = originalAccountId;
        this.originalDraftId = originalDraftId;
        this.originalMessageId = originalMessageId;
    }

    public int getOriginalAccountId() {
        return originalAccountId;
    }

    public int getOriginalDraftId() {
        return originalDraftId;
    }

    public int getOriginalMessageId() {
        return originalMessageId;
    }

}
