/*
 * Tracks the messages the user has selected for bulk actions in the mail list, and the state that
 * follows that selection through an action. addMessage and removeMessage keep selectedMessages,
 * keyed by (group id, local id), in step with per-group id sets and with lists that sort local ids
 * by read, starred and deleted flags, which the has... queries read to decide which actions apply.
 * saveSelection moves the live selection into snapshotMessages and pendingMessages and clears it,
 * so a new selection can start while an action on the saved one runs. getPoppedPair and
 * getPoppedCount query the mail provider directly rather than this selection.
 */
package com.garrobex.mobile.mail.models;

import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.util.Pair;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EditMessagesManager
{
    private ArrayMap<Integer, HashSet<Integer>> messageIdsByThread = null; // used to prevent duplicates
    /**
     * Each addMessage puts the message's local id in exactly one of readIds/unreadIds and one of
     * flaggedIds/unflaggedIds, plus draftIds when it is deleted; adding the same message twice
     * leaves its id twice, and removeMessage drops one occurrence from each list.
     */
    private ArrayList<Integer> flaggedIds = null;
    private ArrayList<Integer> unflaggedIds = null;
    private ArrayList<Integer> readIds = null;
    private ArrayList<Integer> unreadIds = null;
    private ArrayList<Integer> draftIds = null;
    HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessages;
    /**
     * Both are filled only by saveSelection; pendingMessages is not emptied by clearSnapshot, so
     * it gathers entries across saves until removePendingMessages takes keys out.
     */
    ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> snapshotMessages;
    ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> pendingMessages;
    /**
     * Maps (group id, local id) to the local id itself, as putMessageIndex stores it; clearIndexes
     * empties it together with lastSelected and position.
     */
    HashMap<Pair<Integer, Integer>, Integer> messageIndexes;
    Pair<Integer, Integer> lastSelected = null;
    /**
     * Read only by getCount while selectAll is set, where -1 stands for a total not known yet.
     */
    private int totalCount = 0;
    private boolean selectAll = false;
    private boolean savedSelectAll;
    private String searchText = null;
    private int selectionCount = -1; // selection count in the UI, this is different from selectedMessages
    private int savedSelectionCount;
    private boolean perThreadAction;
    int position;
    /**
     * Overwritten by every addMessage with the thread id passed in.
     */
    int currentThreadId;
    private String accountEmail;
    private String accountName;
    private HashMap<String, String> parameters;
    private String conversationId;

    public EditMessagesManager()
    {
        messageIdsByThread = new ArrayMap<>();
        flaggedIds = new ArrayList<>();
        unflaggedIds = new ArrayList<>();
        unreadIds = new ArrayList<>();
        readIds = new ArrayList<>();
        draftIds = new ArrayList<>();
        selectedMessages = new HashMap<>();
        snapshotMessages = new ConcurrentHashMap<>();
        pendingMessages = new ConcurrentHashMap<>();
        messageIndexes = new HashMap<>();

        // Taken from the session here and again on each clearSelection(true); setPerThreadAction
        // overrides it until then.
        perThreadAction = AppGlobals.getSession().isPerThreadActionEnabled();
    }

    public boolean isSelectAll()
    {
        return selectAll;
    }

    public void setAllSelected(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public int getSelectionCount()
    {
        return selectionCount;
    }

    public int getSavedSelectionCount()
    {
        return savedSelectionCount;
    }

    public void setSelectionState(boolean selectAll, int totalCount, int selectionCount)
    {
        this.selectAll = selectAll;
        this.totalCount = totalCount;
        this.selectionCount = selectionCount;
    }

    public void setSearchText(String text)
    {
        searchText = text;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public void resetSelection()
    {
        clearSelection(true);
    }

    /**
     * With resetAll false, selectAll, totalCount and perThreadAction survive, which saveSelection
     * depends on; selectionCount, the snapshot, pending and index maps are not touched in either
     * case.
     */
    public synchronized void clearSelection(boolean resetAll)
    {
        messageIdsByThread.clear();
        flaggedIds.clear();
        unflaggedIds.clear();
        unreadIds.clear();
        readIds.clear();
        draftIds.clear();
        selectedMessages.clear();

        if (resetAll)
        {
            perThreadAction = AppGlobals.getSession().isPerThreadActionEnabled();

            selectAll = false;
            totalCount = 0;
        }
    }

    public void clearIndexes()
    {
        messageIndexes.clear();
        lastSelected = null;
        position = 0;
    }

    public void putMessageIndex(int groupId, int localId)
    {
        messageIndexes.put(Utils.makePair(groupId, localId), localId); // localId will serve as the index
    }

    public void setLastSelected(int groupId, int localId)
    {
        lastSelected = new Pair<>(groupId, localId);
    }

    public Pair<Integer, Integer> getLastSelected()
    {
        return lastSelected;
    }

    public void setPosition(int index)
    {
        this.position = index;
    }

    public int getPosition()
    {
        return position;
    }

    public ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> getSnapshotMessages()
    {
        return snapshotMessages;
    }

    public ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> getPendingMessages()
    {
        return pendingMessages;
    }

    public HashMap<Pair<Integer, Integer>, Integer> getMessageIndexes()
    {
        return messageIndexes;
    }

    public boolean isSavedSelectAll()
    {
        return savedSelectAll;
    }

    public HashMap<Pair<Integer, Integer>, SelectedMessage> getSelectedMessages()
    {
        return selectedMessages;
    }

    /**
     * Returns a new map, so the caller can iterate or change it while the live selection changes;
     * the SelectedMessage values are the same objects, not copies.
     */
    public HashMap<Pair<Integer, Integer>, SelectedMessage> copySelectedMessages()
    {
        HashMap<Pair<Integer, Integer>, SelectedMessage> selection = new HashMap<>();
        for (Pair<Integer, Integer> key : selectedMessages.keySet())
        {
            selection.put(key, selectedMessages.get(key));
        }
        return selection;
    }

    /**
     * Same as copySelectedMessages, read from the concurrent snapshot map.
     */
    public HashMap<Pair<Integer, Integer>, SelectedMessage> copySnapshotMessages()
    {
        HashMap<Pair<Integer, Integer>, SelectedMessage> selection = new HashMap<>();
        for (Pair<Integer, Integer> key : snapshotMessages.keySet())
        {
            selection.put(key, snapshotMessages.get(key));
        }
        return selection;
    }

    public int getCurrentThreadId()
    {
        return currentThreadId;
    }

    public synchronized void addMessage(SelectedMessage message, int threadId)
    {
        currentThreadId = threadId;
        // Both groupId and id hold the message's local id; that is the value the flag lists record
        // and the value removeMessage removes.
        int groupId = message.getLocalId();
        Integer id = message.getLocalId();

        // Creates the group's set on first use so the add below never meets a null.
        if (!messageIdsByThread.containsKey(message.getGroupId()))
        {
            messageIdsByThread.put(message.getGroupId(), new HashSet<Integer>());
        }

        messageIdsByThread.get(message.getGroupId()).add(id);

        if (message.isRead()) readIds.add(groupId); else unreadIds.add(groupId);
        if (message.isStarred()) flaggedIds.add(groupId); else unflaggedIds.add(groupId);
        if (message.isDeleted()) draftIds.add(groupId);

        // A second add of the same (group id, local id) replaces this map entry, while the lists
        // above keep both copies.
        selectedMessages.put(Utils.makePair(message.getGroupId(),
                message.getLocalId()), message);
    }

    public synchronized void removeMessage(int localId, int groupId)
    {
        // Boxing to Integer makes the ArrayList.remove calls below remove by value; with an int
        // they would remove by index.
        Integer id = localId;
        HashSet<Integer> set = messageIdsByThread.get(groupId);
        // Removing a message that was never added changes nothing: a missing group set is skipped
        // and absent ids leave the lists as they were.
        if (set != null)
        {
            set.remove(id);
        }

        flaggedIds.remove(id);
        unreadIds.remove(id);
        unflaggedIds.remove(id);
        readIds.remove(id);
        draftIds.remove(id);

        selectedMessages.remove(Utils.makePair(groupId, localId));
    }

    public synchronized boolean hasMessage(int groupId, int localId)
    {
        // Needs both the group's set and the id inside it; a set emptied by removeMessage stays in
        // the map and simply answers false.
        boolean hasThread = messageIdsByThread.containsKey(groupId);
        return hasThread && messageIdsByThread.get(groupId).contains(localId);
    }

    public boolean containsMessage(SelectedMessage m)
    {
        return hasMessage(m.getGroupId(), m.getLocalId());
    }

    public boolean hasFlagged()
    {
        return !flaggedIds.isEmpty();
    }

    public boolean hasUnread()
    {
        return !unreadIds.isEmpty();
    }

    public boolean hasUnflagged()
    {
        return !unflaggedIds.isEmpty();
    }

    public boolean hasRead()
    {
        return !readIds.isEmpty();
    }

    public boolean isSingleDraftSelected()
    {
        // True only with exactly one selected message and exactly one entry in draftIds.
        return draftIds.size() == 1 && selectedMessages.size() == 1;
    }

    public boolean hasMessages()
    {
        return selectedMessages.size() > 0;
    }

    /**
     * True when every selected message is popped (SelectedMessage keeps that in its deleted flag,
     * so their ids sit in draftIds): the selection can be marked done.
     */
    public boolean canMarkDone()
    {
        return !selectedMessages.isEmpty() && draftIds.size() == selectedMessages.size();
    }

    /**
     * The conversation the selection is made in, when the list shows one conversation.
     */
    public void setConversationId(String conversationId)
    {
        this.conversationId = conversationId;
    }

    public boolean isPerThreadAction()
    {
        return perThreadAction;
    }

    /**
     * Outside select-all this is the number of selected entries. With selectAll set, the entries
     * are counted out of totalCount: totalCount 50 with 3 entries gives 47, and equal counts give
     * 0. A totalCount of -1 returns -1; any other total below the entry count is logged and the
     * entry count is returned.
     */
    public int getCount()
    {
        int count = selectedMessages.size();

        if (isSelectAll())
        {
            if (totalCount >= count)
            {
                count = totalCount - count;
            }
            else
            {
                // catch the case where totalCount is not set yet
                if (totalCount == -1)
                {
                    count = totalCount;
                }
                else
                {
                    Utils.logException(new Exception("EditMessagesManager.getCount() " +
                            "total count is less than selected count"));
                }
            }
        }

        return count;
    }

    public void setPerThreadAction(boolean perThreadAction)
    {
        this.perThreadAction = perThreadAction;
        Logger2.debug("edit", "set per thread action " + perThreadAction);
    }

    /**
     * Order matters: the old snapshot is cleared first, the live selection is copied into both
     * saved maps with the select-all flag and UI count, and only then is the live selection
     * cleared without resetting selectAll or totalCount. Example: 4 selected messages become the
     * whole snapshot, are added to whatever pendingMessages already held, and selectedMessages
     * ends empty.
     */
    public void saveSelection()
    {
        clearSnapshot();
        snapshotMessages.putAll(selectedMessages);
        pendingMessages.putAll(selectedMessages);
        savedSelectAll = isSelectAll();
        savedSelectionCount = selectionCount;
        clearSelection(false); // immediately clear the current selection
    }

    /**
     * The map passed in is only read; keys that are not pending are ignored.
     */
    public void removePendingMessages(ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> selection)
    {
        for (Pair<Integer, Integer> key : selection.keySet())
        {
            pendingMessages.remove(key);
        }
    }

    /**
     * Leaves pendingMessages as it is.
     */
    public void clearSnapshot()
    {
        snapshotMessages.clear();
        savedSelectAll = false;
        savedSelectionCount = -1;
    }

    /**
     * HashMap iteration is not insertion order, so the message returned is not tied to the order
     * of selection; null when nothing is selected.
     */
    public SelectedMessage getFirstMessage()
    {
        if (selectedMessages.size() > 0)
        {
            Iterator<Map.Entry<Pair<Integer, Integer>, SelectedMessage>> values = selectedMessages.entrySet().iterator();
            if (values.hasNext())
                return values.next().getValue();
        }

        return null;
    }

    /**
     * A null email comes back as an empty string.
     */
    public String getAccountEmail()
    {
        return accountEmail == null ? "" : accountEmail;
    }

    public void setAccountEmail(String email)
    {
        accountEmail = email;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public void setAccountName(String name)
    {
        accountName = name;
    }

    public HashMap<String, String> getParameters()
    {
        return parameters;
    }

    public void setParameters(HashMap<String, String> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * (account id, local id) of the most recently popped message while more than one is popped,
     * else null. The list shows that one with the count of the others.
     */
    public Pair<Integer, Integer> getPoppedPair()
    {
        Pair<Integer, Integer> pair = null;
        // Rows come newest pop date first, and a pair is returned only when at least two are
        // popped. Example: three popped rows give the newest row's (aid, lid) here and 2 from
        // getPoppedCount; one popped row gives null and 0.
        Cursor c = AppGlobals.appContext.getContentResolver().query(MessageColumns.contentUri,
                new String[]{"aid", "lid"}, "popped=1", null, "popDate DESC");
        if (c != null)
        {
            if (c.getCount() > 1 && c.moveToFirst())
            {
                pair = new Pair<>(c.getInt(0), c.getInt(1));
            }
            c.close();
        }
        return pair;
    }

    /**
     * The popped messages besides the one getPoppedPair names.
     */
    public int getPoppedCount()
    {
        int count = 0;
        Cursor c = AppGlobals.appContext.getContentResolver().query(MessageColumns.contentUri,
                new String[]{"lid"}, "popped=1", null, null);
        if (c != null)
        {
            // max keeps the result at 0 when no row is popped.
            count = Math.max(0, c.getCount() - 1);
            c.close();
        }
        return count;
    }
}
