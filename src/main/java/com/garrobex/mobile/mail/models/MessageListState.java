/*
 * Keeps per-message state for a message list, keyed by int message id. SparseArrays map an id to
 * its view holders, layout, message, label, sender name and preview. Lists and a
 * SparseBooleanArray record membership such as expanded, selected, seen, flagged, starred, pending
 * and pending delete. removeItem deletes one id from every collection except draftMessages, while
 * clearAll empties all of them. collectAttachments walks the stored messages and may ask the
 * attachment manager to load missing attachments.
 */
package com.garrobex.mobile.mail.models;

import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.LinearLayout;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.message.CollapsedMessageHolder;
import com.garrobex.mobile.mail.ui.message.MessageContainerHolder;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("boxing")
public class MessageListState {

    private int lastId = -1;
    /**
     * -1 stands for no current message; isCurrent(-1) is true until an id is set.
     */
    private int currentId = -1;
    private int depth = 0;
    private SparseArray<CollapsedMessageHolder> itemViews = new SparseArray<CollapsedMessageHolder>();
    private SparseArray<MessageContainerHolder> rowHolders = new SparseArray<MessageContainerHolder>();
    private SparseArray<LinearLayout> layouts = new SparseArray<LinearLayout>();
    private SparseArray<FullMailMessage> messages = new SparseArray<FullMailMessage>();
    private SparseArray<FullMailMessage> draftMessages = new SparseArray<FullMailMessage>();
    /**
     * get returns false for ids never set, so unknown messages read as unchecked.
     */
    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * Kept in insertion order, which getLastId relies on to return the most recently expanded id.
     * addExpandedId does not check for duplicates, so an id can appear twice.
     */
    private List<Integer> expandedIds = new ArrayList<Integer>();
    ArrayList<Integer> pendingIds = new ArrayList<Integer>();
    ArrayList<Integer> selectedIds = new ArrayList<Integer>();
    private List<Integer> seenIds = new ArrayList<Integer>();
    private SparseArray<String> labels = new SparseArray<String>();
    private ArrayList<Integer> flaggedIds = new ArrayList<Integer>();
    private SparseArray<String> senderNames = new SparseArray<String>();
    private SparseArray<String> previews = new SparseArray<String>();
    ArrayList<Integer> pendingDeleteIds = new ArrayList<Integer>();
    private ArrayList<Integer> starredIds = new ArrayList<Integer>();

    public void clearAll() {
        itemViews.clear();
        rowHolders.clear();
        layouts.clear();
        messages.clear();
        checkedStates.clear();
        expandedIds.clear();
        pendingIds.clear();
        selectedIds.clear();
        seenIds.clear();
        labels.clear();
        flaggedIds.clear();
        draftMessages.clear();
        senderNames.clear();
        previews.clear();
        pendingDeleteIds.clear();
        starredIds.clear();
    }

    public CollapsedMessageHolder getItemView(int key) {
        return itemViews.get(key);
    }

    public SparseArray<CollapsedMessageHolder> getItemViews() {
        return itemViews;
    }

    public void putItemView(int key, CollapsedMessageHolder itemView) {
        itemViews.put(key, itemView);
    }

    public MessageContainerHolder getRowHolder(int key) {
        return rowHolders.get(key);
    }

    public void putRowHolder(int key, MessageContainerHolder rowHolder) {
        rowHolders.put(key, rowHolder);
    }

    public void putLayout(int key, LinearLayout layout) {
        layouts.put(key, layout);
    }

    public LinearLayout getLayout(int key) {
        return layouts.get(key);
    }

    public FullMailMessage getMessage(int key) {
        return messages.get(key);
    }

    /**
     * Falls back to draftMessages only when no regular message has that id, and returns null if
     * neither has it.
     */
    public FullMailMessage getMessageOrDraft(int key) {
        FullMailMessage m = messages.get(key);
        if(m == null) {
            m = draftMessages.get(key);
        }
        return m;
    }

    public void putMessage(int key, FullMailMessage message) {
        messages.put(key, message);
    }

    public SparseArray<FullMailMessage> getMessages() {
        return messages;
    }

    public List<Integer> getExpandedIds() {
        return expandedIds;
    }

    public void addExpandedId(int id) {
        expandedIds.add(id);
    }

    public boolean isExpanded(int id) {
        return expandedIds.contains(id);
    }

    public boolean isChecked(int key) {
        return checkedStates.get(key);
    }

    public void setChecked(int key, boolean isChecked) {
        checkedStates.put(key, isChecked);
    }

    public void addPendingId(int pendingId) {
        pendingIds.add(pendingId);
    }

    public void clearPendingIds() {
        pendingIds.clear();
    }

    public ArrayList<Integer> getPendingIds() {
        return pendingIds;
    }

    /**
     * Duplicates are allowed; removeSelectedId removes one occurrence per call.
     */
    public void addSelectedId(int id) {
        selectedIds.add(id);
    }

    public ArrayList<Integer> getSelectedIds() {
        return selectedIds;
    }

    public void removeSelectedId(int id) {
        // Integer.valueOf selects List.remove(Object). For id 3 in [7, 3], this removes the value
        // 3, whereas remove(3) would treat 3 as an index and throw.
        selectedIds.remove(Integer.valueOf(id));
    }

    public boolean isSelected(int id) {
        return selectedIds.contains(id);
    }

    public void setLastId(int lastId) {
        this.lastId = lastId;
    }

    /**
     * Stops at the first stored message whose folder is an inbox; an empty array gives false.
     */
    public boolean hasInboxMessage() {
        boolean hasSpecial = false;
        if (messages != null) {
            int msgCount = messages.size();
            for (int i = 0; i < msgCount; i++) {
                FullMailMessage m = messages.valueAt(i);
                if (m != null && MailFolder.isInboxName(m.getFolder())) {
                    hasSpecial = true;
                    break;
                }
            }
        }

        return hasSpecial;
    }

    public String getLabel(int messageId) {
        return labels.get(messageId);
    }

    public void putLabel(int messageId, String label) {
        labels.put(messageId, label);
    }

    public void addFlagged(int id) {
        flaggedIds.add(id);
    }

    public boolean isFlagged(int id) {
        return flaggedIds.contains(id);
    }

    public void addPendingDelete(int id) {
        pendingDeleteIds.add(id);
    }

    public int getPendingDeleteCount() { return pendingDeleteIds.size(); }

    public void removePendingDelete(int id) {
    	// indexOf followed by remove(int) removes the first occurrence by position; ids not in the
    	// list are ignored.
    	if(isPendingDelete(id)){
    	    int requestIdx = this.pendingDeleteIds.indexOf(id);
            this.pendingDeleteIds.remove(requestIdx);
    	}
    }

    public boolean isPendingDelete(int id) {
        return pendingDeleteIds.contains(id);
    }

    public void clearPendingDeletes() {
        pendingDeleteIds.clear();
    }

    public int getCurrentId() {
        return currentId;
    }

    public void setCurrentId(int id) {
        currentId = id;
    }

    public boolean isCurrent(int id) {
        return id == getCurrentId();
    }

    public void setDepth(int d) {
        this.depth = d;
    }

    public int getDepth() {
        return depth;
    }

    public void addSeenId(int id) {
        seenIds.add(id);
    }

    public boolean isSeen(int messageId) {
        return seenIds != null && seenIds.contains(messageId);
    }

    // last expanded id, or -1 if none
    public int getLastId() {
        return expandedIds != null && expandedIds.size() > 0 ? expandedIds.get(expandedIds.size() - 1) : -1;
    }

    public void removeItem(int messageId) {
        itemViews.delete(messageId);
        rowHolders.delete(messageId);
        layouts.delete(messageId);
        messages.delete(messageId);
        checkedStates.delete(messageId);
        // The boxed Integer makes each list removal by value; SparseArray delete and remove both
        // drop the key and do nothing if it is absent.
        expandedIds.remove(Integer.valueOf(messageId));
        pendingIds.remove(Integer.valueOf(messageId));
        selectedIds.remove(Integer.valueOf(messageId));
        seenIds.remove(Integer.valueOf(messageId));
        labels.remove(messageId);
        flaggedIds.remove(Integer.valueOf(messageId));
        senderNames.remove(messageId);
        previews.remove(messageId);
        pendingDeleteIds.remove(Integer.valueOf(messageId));
        starredIds.remove(Integer.valueOf(messageId));
    }

    public String getPreview(int key) {
        return previews.get(key);
    }

    public void putPreview(int key, String preview) {
        previews.put(key, preview);
    }

    public void addStarred(int id) {
        starredIds.add(id);
    }

    public boolean isStarred(int id) {
        return starredIds.contains(id);
    }

    /**
     * Concatenates attachment lists in the SparseArray's ascending key order without removing
     * duplicates. When a message's attachments are null, it asks the attachment manager to load
     * them and reads them again; if they are still null, that message adds nothing.
     */
    public ArrayList<AttachmentLink> collectAttachments() {
        ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();

        if (messages != null) {
            for (int i = 0; i < messages.size(); i++) {
                FullMailMessage mail = messages.valueAt(i);
                if (mail != null) {
                    ArrayList<AttachmentLink> items = mail.getAttachments2();

                    if (items != null) {
                        attachments.addAll(items);
                    }
                    else {
                        //Attachments may not have been loaded yet
                        AppGlobals.getSession().getAttachmentManager().loadAttachments(mail);

                        items = mail.getAttachments2();

                        if (items != null) {
                            attachments.addAll(items);
                        }
                    }
                }
            }
        }

        return attachments;
    }

    public int getMessageCount() {
    	return messages == null?0:messages.size();
    }
}
