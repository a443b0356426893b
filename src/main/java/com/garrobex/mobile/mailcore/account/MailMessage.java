/*
 * Holds the editable state of a composed or draft message: recipients, title, bodies, links to the
 * source and answered messages, and regular and inline attachment lists. Setters for title, rich
 * body and the three recipient lists raise hasChanges when given non-empty values, and nothing
 * here clears it. Attachment lists are rebuilt or patched from JSON arrays of part objects. Each
 * new link takes the current gid and draftAccountId, so those should be set first. Identity rests
 * only on a random key made per instance.
 */
package com.garrobex.mobile.mailcore.account;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailMessage {

    /**
     * Starts at -1 and stays so until a setter changes it; the same holds for forwardOf and
     * priority.
     */
    int inReplyTo = -1;
    int forwardOf = -1;
    int priority = -1;
    String draftMsgUid;
    String draftMsgFolder;
    String threadId;
    String sender;
    String title;
    String richBody;
    String plainBody;
    String parentMessageId;
    String sourceMsgUid;
    String sourceMsgFolder;
    String answerFolder;
    String answerUid;
    String fromAddress;
    String bccList;
    /**
     * gid and draftAccountId are copied into every AttachmentLink built from JSON below, so their
     * values at parse time are the ones the links keep.
     */
    int draftLid;
    int draftAccountId;
    int gid;
    /**
     * hasChanges only ever becomes true in this class; an empty or null value passed to a setter
     * leaves it as it was.
     */
    boolean hasChanges = false, hasInlineAttachments = false;
    int accountId = -1;
    int originalHostDraftId = -1;
    int originalSrcMsgId = -1;
    ArrayList<EmailAddress> toList = new ArrayList<EmailAddress>();
    ArrayList<EmailAddress> ccRecipients = new ArrayList<EmailAddress>();
    ArrayList<EmailAddress> bccRecipients = new ArrayList<EmailAddress>();
    ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();
    ArrayList<Integer> attachmentFlags = new ArrayList<Integer>();
    /**
     * Fresh random key per instance and the sole input to equals and hashCode, so two messages
     * with identical content are unequal, while one instance keeps the same hash across edits.
     */
    String uniqueKey = UUID.randomUUID().toString();
    ArrayList<AttachmentLink> inlineAttachments = new ArrayList<AttachmentLink>();

    public int getAccountId() {
        return accountId;
    }

    public int getOriginalHostDraftId() {
        return originalHostDraftId;
    }

    public int getOriginalSrcMsgId() {
        return originalSrcMsgId;
    }

    /**
     * Overwrites the accountId given to the constructor, together with the two original ids read
     * by getOriginalDraftId and getOriginalAccountId.
     */
    public void setOriginalDraftContext(int accountId1, int originalHostDraftId1, int originalSrcMsgId1) {
        accountId = accountId1;
        this.originalHostDraftId = originalHostDraftId1;
        this.originalSrcMsgId = originalSrcMsgId1;
    }

    public MailMessage(int accountId) {
        this.accountId = accountId;
    }

    /**
     * Filled by applyAttachmentMatch or setFromAccount; stays null if neither picks an account.
     */
    Account fromAccount;

    /**
     * Chooses the sending account by walking the list in order: an exact case-insensitive email
     * match wins, otherwise a single account found for the from address as an alias, otherwise a
     * non-aggregated mailbox whose id equals accountIdToMatch. The alias lookup runs before later
     * mailboxes are compared, so with list [A id 1, B whose email equals from] and
     * accountIdToMatch 1, A is chosen on the first pass unless the alias lookup returns exactly
     * one account. A null or empty list, or no match, changes nothing.
     */
    public void applyAttachmentMatch(EmailAddress from, List<Account> mailBoxList, int accountIdToMatch) {

        if (mailBoxList != null && mailBoxList.size() > 0) {
            for (Account mailbox : mailBoxList) {
                // Each mailbox email and from itself must be non-null here; a null from address
                // simply fails to match.
                if (mailbox.getEmail().equalsIgnoreCase(from.getAddress())) {
                    setFromAccount(mailbox);
                    setDraftAccountId(mailbox.getAccountId());
                    return;
                } else {

                    ArrayList<Account>matchedList =  AccountManager.getAccountsForAlias(from.getAddress());
                    if(matchedList!=null&&matchedList.size()==1) {
                        Account matchedAlias = matchedList.get(0);
                        setFromAccount(matchedAlias);
                        setDraftAccountId(matchedAlias.getAccountId());
                        return;
                    }

                    if (mailbox.isAggregated()) continue;
                    //match accountid
                    if (mailbox.getAccountId() == accountIdToMatch) {
                        setFromAccount(mailbox);
                        setDraftAccountId(mailbox.getAccountId());
                        return;
                    }
                }
            }
        }


    }

    @Override
    public int hashCode() {
        // Uses only uniqueKey, in step with equals: 31 * 1 plus the key's hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uniqueKey == null) ? 0 : uniqueKey.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MailMessage other = (MailMessage) obj;
        if (uniqueKey == null) {
            if (other.uniqueKey != null) return false;
        } else if (!uniqueKey.equals(other.uniqueKey)) return false;
        return true;
    }

    public int getDraftLid() {
        return draftLid;
    }

    /**
     * Prefers a positive original host draft id that differs from draftLid: with 7 and 12 it
     * returns 7; with 0, -1 or 12 it falls back to 12.
     */
    public int getOriginalDraftId() {
        return (originalHostDraftId > 0 && originalHostDraftId != draftLid) ? originalHostDraftId : draftLid;
    }

    public void setDraftLid(int draftLid) {
        this.draftLid = draftLid;
        // gid is seeded from draftLid only while it is still zero or negative. Call
        // setGid after this to override it.
        if (getGid() <= 0) {
            gid = draftLid;
        }
    }

    public String getSender() {
        return sender;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid1) {
        gid = gid1;
    }

    public int getPriority() {
        return priority;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getDraftAccountId() {
        return draftAccountId;
    }
    /**
     * Same rule for accounts: accountId 3 with draftAccountId 5 gives 3, while a non-positive
     * accountId or one equal to draftAccountId gives 5.
     */
    public int getOriginalAccountId() {
        return (accountId > 0 && accountId != draftAccountId) ? accountId : draftAccountId;
    }

    public void setDraftAccountId(int draftAccountId) {
        this.draftAccountId = draftAccountId;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public ArrayList<EmailAddress> getToList() {
        return toList;
    }

    /**
     * Copies the caller's entries into the live list the getter returns; the list is cleared
     * before addAll, so a null argument throws after wiping the old recipients.
     */
    public void setToList(ArrayList<EmailAddress> listTo1) {
        toList.clear();
        toList.addAll(listTo1);
        if (listTo1 != null && listTo1.size() > 0)
            hasChanges = true;
    }

    public ArrayList<EmailAddress> getCcRecipients() {
        return ccRecipients;
    }

    /**
     * Same copy-and-flag rule as setToList.
     */
    public void setCcRecipients(ArrayList<EmailAddress> arrayList) {
        ccRecipients.clear();
        ccRecipients.addAll(arrayList);
        if (arrayList != null && arrayList.size() > 0)
            hasChanges = true;
    }

    public ArrayList<EmailAddress> getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(ArrayList<EmailAddress> arrayList) {
        bccRecipients.clear();
        ArrayList<EmailAddress> toArrayList = arrayList;
        bccRecipients.addAll(toArrayList);
        if (toArrayList != null && toArrayList.size() > 0)
            hasChanges = true;
    }

    public String getTitle() {
        return title;
    }

    /**
     * An empty title is stored but does not raise hasChanges.
     */
    public void setTitle(String title1) {
        title = title1;
        if (!TextUtils.isEmpty(title1))
            hasChanges = true;
    }

    public String getRichBody() {
        return richBody;
    }

    public void setRichBody(String richBody1) {
        richBody = richBody1;
        if (!TextUtils.isEmpty(richBody1))
            hasChanges = true;
    }

    public String getPlainBody() {
        return plainBody;
    }

    /**
     * Unlike setRichBody, leaves hasChanges untouched.
     */
    public void setPlainBody(String plainBody) {
        this.plainBody = plainBody;
    }

    public int getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(int inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public int getForwardOf() {
        return forwardOf;
    }

    public void setForwardOf(int forwardOf) {
        this.forwardOf = forwardOf;
    }

    public ArrayList<AttachmentLink> getAttachments() {
        return attachments;
    }

    /**
     * Counts every attachment, including remote local ones and those without a part id, so it can
     * exceed the size of getVisibleAttachments.
     */
    public int getAttachmentCount() {
        return attachments != null ? attachments.size() : 0;
    }

    /**
     * Keeps attachments whose part id is neither empty nor "0", dropping LocalAttachments marked
     * remote, and returns a new list rather than the live one. It raises hasChanges whenever the
     * attachment list exists, even when nothing is visible.
     */
    public ArrayList<AttachmentLink> getVisibleAttachments() {
        ArrayList<AttachmentLink> visibleAtt = null;
        if (attachments != null) {
            visibleAtt = new ArrayList<AttachmentLink>();
            for (AttachmentLink attLink : attachments) {
                boolean isLocal = attLink instanceof LocalAttachment;
                if (!TextUtils.isEmpty(attLink.getPartId()) && !attLink.getPartId().equalsIgnoreCase("0")) {
                    if (!isLocal || (isLocal && !((LocalAttachment) attLink).isRemote()))
                        visibleAtt.add(attLink);
                }
            }
            hasChanges = true;
        }
        return visibleAtt;
    }

    /**
     * A null list or the current list itself is ignored; otherwise the contents are copied, so
     * later changes to the argument do not reach this message.
     */
    public void setAttachments(ArrayList<AttachmentLink> list) {
        if (list != attachments && list != null) {
            if (attachments != null) {
                attachments.clear();
                attachments.addAll(list);
            } else {
                attachments = new ArrayList<AttachmentLink>(list);
            }
        }
    }

    /**
     * Renumbers existing attachments: each JSON object maps its origPartId to its id, and an
     * attachment whose part id equals an origPartId takes that id. For {origPartId "2", id "5"},
     * an attachment with part id "2" becomes "5". Each mapping is removed once used, so only the
     * first attachment with that id is renumbered. Objects without origPartId are skipped, and for
     * a repeated origPartId the last object wins.
     */
    public void mergeAttachmentIds(JSONArray partArry) {
        HashMap<String, AttachmentLink> tmpMap = new HashMap<String, AttachmentLink>();
        if (partArry != null && partArry.length() > 0) {
            for (int index = 0; index < partArry.length(); index++) {
                JSONObject attachmentObj = partArry.optJSONObject(index);
                if (attachmentObj != null) {
                    String previousId = attachmentObj.optString("origPartId");
                    // Only the new part id is taken from this link; its other fields are
                    // discarded.
                    AttachmentLink link = new AttachmentLink(attachmentObj.optInt("size"), attachmentObj.optString("name"), attachmentObj.optString("baseType"), attachmentObj.optString("subType"),
                            attachmentObj.optString("id"), attachmentObj.optString("url"), attachmentObj.optBoolean("hasViews"), gid, draftAccountId, attachmentObj.optBoolean("isForwarded"), false, null,
                            attachmentObj.optString("cid"));
                    if (!TextUtils.isEmpty(previousId))
                        tmpMap.put(previousId, link);
                }
            }
        }
        if (!tmpMap.isEmpty() && attachments != null && attachments.size() > 0) {
            for (AttachmentLink attLink : attachments) {
                AttachmentLink newAtt = tmpMap.remove(attLink.getPartId());
                if (newAtt != null) {
                    attLink.setPartId(newAtt.getPartId());
                }
            }
        }

    }

    /**
     * Replaces the visible attachments, chosen by the same rule as getVisibleAttachments, with one
     * link per JSON object, keeping entries with an empty or "0" part id and remote
     * LocalAttachments. A null or empty array leaves the list untouched rather than clearing it.
     */
    public void updateAttachments(JSONArray partArry) {
        if (partArry != null && partArry.length() > 0) {
            if (attachments == null) {
                attachments = new ArrayList<AttachmentLink>();
            } else {
                // remove existing entries
                for (int index = attachments.size() - 1; index >= 0; index--) {
                    AttachmentLink attLink = attachments.get(index);
                    boolean isLocal = attLink instanceof LocalAttachment;
                    if (!TextUtils.isEmpty(attLink.getPartId()) && !attLink.getPartId().equalsIgnoreCase("0")) {
                        if (!isLocal || (isLocal && !((LocalAttachment) attLink).isRemote()))
                            attachments.remove(index);
                    }
                }
            }
            // add new entries
            for (int index = 0; index < partArry.length(); index++) {
                JSONObject attachmentObj = partArry.optJSONObject(index);
                if (attachmentObj != null) {
                    // New links take gid and draftAccountId as they stand at the time of this
                    // call.
                    AttachmentLink link = new AttachmentLink(attachmentObj.optInt("size"), attachmentObj.optString("name"), attachmentObj.optString("baseType"), attachmentObj.optString("subType"),
                            attachmentObj.optString("id"), attachmentObj.optString("url"), attachmentObj.optBoolean("hasViews"), gid, draftAccountId, attachmentObj.optBoolean("isForwarded"), false,
                            null, attachmentObj.optString("cid"));
                    attachments.add(link);
                }
            }
        }
    }

    /**
     * Drops every LocalAttachment marked remote, the same entries getVisibleAttachments hides for
     * that reason, and returns how many went; for three attachments where two are remote locals it
     * returns 2.
     */
    public int removeHiddenAttachments() {
        int numRemoved = 0;
        if (attachments != null && attachments.size() > 0) {
            // remove existing entries
            for (int index = attachments.size() - 1; index >= 0; index--) {
                AttachmentLink attLink = attachments.get(index);
                boolean isLocal = attLink instanceof LocalAttachment;
                if (isLocal && ((LocalAttachment) attLink).isRemote()) {
                    attachments.remove(index);
                    numRemoved++;
                }
            }

        }
        return numRemoved;
    }

    public void setSourceMsgFolder(String sourceMsgFolder) {
        this.sourceMsgFolder = sourceMsgFolder;
    }

    public String getParentMessageId() {
        return parentMessageId;
    }

    public void setParentMessageId(String parentMessageId) {
        this.parentMessageId = parentMessageId;
    }

    public void setSourceMsgUid(String sourceMsgUid) {
        this.sourceMsgUid = sourceMsgUid;
    }

    public void setAnswerUid(String answerUid) {
        this.answerUid = answerUid;
    }

    public String getSourceMsgFolder() {
        return sourceMsgFolder;
    }

    public String getSourceMsgUid() {
        return sourceMsgUid;
    }

    public void setAnswerFolder(String answerFolder) {
        this.answerFolder = answerFolder;
    }

    public String getAnswerUid() {
        return answerUid;
    }

    public String getAnswerFolder() {
        return answerFolder;
    }

    /**
     * Returns the title, which may be null.
     */
    @Override
    public String toString() {
        return title;
    }

    public void setBccList(String bccList) {
        this.bccList = bccList;
    }

    public String getBccList() {
        return bccList;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setDraftMsgFolder(String valueId) {
        draftMsgFolder = valueId;
    }

    public String getDraftMsgFolder() {
        return draftMsgFolder;
    }

    public void setDraftMsgUid(String valueId) {
        draftMsgUid = valueId;
    }

    public String getDraftMsgUid() {
        return draftMsgUid;
    }

    public boolean hasChangesFlag() {
        return hasChanges;
    }

    public void setInlineFlag(boolean hasInlineAttachments1) {
        hasInlineAttachments = hasInlineAttachments1;
    }

    public boolean hasInlineFlag() {
        return hasInlineAttachments;
    }

    /**
     * Copies the given list but does not update hasInlineAttachments; a null argument throws after
     * the old list is cleared.
     */
    public void setInlineAttachments(ArrayList<AttachmentLink> list) {
        inlineAttachments.clear();
        inlineAttachments.addAll(list);
    }

    public ArrayList<AttachmentLink> getInlineAttachments() {
        return inlineAttachments;
    }

    /**
     * Always clears the inline list first, then builds one link per non-null JSON object, reading
     * contentId as well as cid. The inline flag is true only if at least one link was added, so an
     * array holding only nulls yields false.
     */
    public void parseInlineAttachments(JSONArray partArry) {
        inlineAttachments.clear();
        if (partArry != null && partArry.length() > 0) {
            for (int index = 0; index < partArry.length(); index++) {
                JSONObject attachmentObj = partArry.optJSONObject(index);
                if (attachmentObj != null) {
                    AttachmentLink link = new AttachmentLink(attachmentObj.optInt("size"), attachmentObj.optString("name"), attachmentObj.optString("baseType"), attachmentObj.optString("subType"),
                            attachmentObj.optString("id"), attachmentObj.optString("url"), false, gid, draftAccountId, false, true, attachmentObj.optString("contentId"),
                            attachmentObj.optString("cid"));
                    inlineAttachments.add(link);
                }
            }
            setInlineFlag(inlineAttachments.size() > 0);
        } else
            setInlineFlag(false);
    }

    public Account getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(Account account) {
        fromAccount = account;
    }

    /**
     * Collects file paths of local attachments that sit under the app cache directory, matched by
     * a plain string prefix on the cache directory's absolute path.
     */
    public List<String> getCachedAttachmentPaths(Context context) {
        ArrayList<String> attachmentPaths = new ArrayList<String>();
        for (AttachmentLink link : getAttachments()) {
            if (link instanceof LocalAttachment && ((LocalAttachment) link).getFilePath().startsWith(context.getCacheDir().getAbsolutePath())) {
                attachmentPaths.add(((LocalAttachment) link).getFilePath());
            }
        }
        return attachmentPaths;
    }
}
