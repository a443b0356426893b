/*
 * Manages deferred message actions on the current selection, such as delete, archive, spam, move,
 * snooze and category change, and also runs immediate ones such as mark read, star, unsnooze and
 * priority change. A deferred factory such as deleteSelected checks the EditMessagesManager
 * selection and builds a PendingAction that closes over it. It then installs that action, saves a
 * snapshot of the selection, starts a seven-second timer and posts events on the session's event
 * bus. On commit, execute copies the snapshot, hands the copy to DataModel and clears the
 * snapshot; the DataModel callback then removes those entries from the manager's pending set. undo
 * removes the snapshot from the pending set without calling DataModel. The immediate methods call
 * DataModel at once and reset the selection in their callbacks.
 */
package com.garrobex.mobile.mail;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.event.OpenEvent;
import com.garrobex.mobile.mail.event.PingEvent;
import com.garrobex.mobile.mail.event.ResumeEvent;
import com.garrobex.mobile.mail.event.SaveEvent;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.models.ScheduledTime;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/* This class acts as a singleton that stores the active pending
   action. A pending action is one that has started, but not
   completed yet.
   When another pending action is started, the previously active
   pending action is committed first (by executing it). Thus only a
   single pending action can be active at a time.
   */
public class MessageActionManager {
    /**
     * Created lazily by getInstance without locking.
     */
    private static MessageActionManager instance;
    private static final String TAG = MessageActionManager.class.getSimpleName();

    /**
     * The action waiting for commit or undo, or null when there is none; it is replaced only
     * through setPendingAction, which executes the previous action first.
     */
    private PendingAction pendingAction;

    /**
     * Timeout for the current pending action; each scheduleTimeout replaces it, and commitPending
     * and cancelPending cancel it.
     */
    private Timer timer = null;

    public static MessageActionManager getInstance() {
        if (instance == null) {
            instance = new MessageActionManager();
        }
        return instance;
    }

    /**
     * Schedule a timeout which will raise the "open event" event
     */
    public void scheduleTimeout() {
        // Cancels the previous timeout, so only the newest action's seven-second window counts.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        // The Handler binds to the calling thread's Looper, so the Timer's own thread posts back
        // to it before touching the event bus; this method must be called from a thread that has a
        // Looper.
        final Handler handler = new Handler();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the handler thread, because the action may have been
                        // committed or cancelled after the timer fired; in that case no OpenEvent
                        // is sent.
                        if (MessageActionManager.getInstance().hasPendingAction()) {
                            AppGlobals.getSession().getEventBus().dispatchEvent(new OpenEvent());
                        }
                    }
                });
            }
        }, 7000L); // 7 second timeout
    }

    /**
     * Method to check if given messages has single message selection
     */
    static boolean isSingleSelection(HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessages) {
        // True only for a map with exactly one entry whose value is non-null and whose cid passes
        // Utils.isSendAllowed; a null or empty map, a null entry or two or more entries give
        // false.
        if (selectedMessages != null && selectedMessages.size() == 1) {
            Iterator<SelectedMessage> it = selectedMessages.values().iterator();
            if (it.hasNext()) {
                SelectedMessage message = it.next();
                if (message != null && Utils.isSendAllowed(message.getCid()))
                    return true;
            }
        }
        return false;
    }

    /* PendingAction Classes */

    /**
     * Pending action event that can be undone. (Ping event)
     */
    public PendingAction deleteSelected() {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        // Goes on when there are individual entries or select-all is on, since select-all may have
        // none; otherwise it returns null and leaves any current pending action untouched.
        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be deleted");
            return null;
        }
        final int count = editManager.getSelectedMessages().size();
        // Captured now, so execute uses the per-thread mode that was in effect when the user
        // acted, not when the action commits.
        final boolean perThread = dataModel.getEditMessagesManager().isPerThreadAction();

        PendingAction pendingAction = new PendingAction() {
            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                // No DataModel call has been made yet at this point, so undo only takes the
                // snapshot entries out of the pending set and drops the snapshot.
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                // Unlike perThread, the thread id is read at commit time.
                int threadId = editManager.getCurrentThreadId();
                // Make a new shallow copy of the hash map so that it is safe to
                // change the original
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                // Uses the saved select-all flag and saved count rather than the live ones,
                // because the selection may have changed since saveSelection ran. The copy is what
                // onComplete later removes, because clearSnapshot runs right after this call
                // returns.
                dataModel.deleteMessages(map, perThread, editManager.getAccountEmail(), editManager.isSavedSelectAll(),
                        editManager.getSavedSelectionCount(), threadId, new DataModel.Callback() {
                            @Override
                            public void onComplete() {
                                editManager.removePendingMessages(map);
                            }
                        }, editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText());
                editManager.clearSnapshot();
            }

            @Override
            public int getActionCode() {
                // The same code 12 is returned by applyLabel when the target is trash or spam.
                return 12;
            }
        };
        // setPendingAction first executes any earlier action against the snapshot that action
        // saved, and only then does saveSelection take a new one. In the reverse order the older
        // action would execute against this action's snapshot and clear it.
        setPendingAction(pendingAction);
        scheduleTimeout();
        editManager.saveSelection();
        // Both PingEvent and SaveEvent are sent here; archive sends only SaveEvent.
        AppGlobals.getSession().getEventBus().dispatchEvent(new PingEvent());
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;
    }

    /**
     * Pending action event that can be undone.
     */
    public PendingAction permanentlyDelete() {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be deleted");
            return null;
        }
        final int count = editManager.getSelectedMessages().size();
        final boolean perThread = dataModel.getEditMessagesManager().isPerThreadAction();
        PendingAction pendingAction = new PendingAction() {
            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                int threadId = editManager.getCurrentThreadId();
                // Make a new shallow copy of the hash map so that it is safe to
                // change the original
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                // Routes through unsubscribeMessage instead of deleteMessages, and passes only the
                // saved count: no select-all flag, parameters, account name or search text.
                dataModel.unsubscribeMessage(map, perThread, editManager.getAccountEmail(),
                        editManager.getSavedSelectionCount(), threadId, new DataModel.Callback() {
                            @Override
                            public void onComplete() {
                                editManager.removePendingMessages(map);
                            }
                        });
                editManager.clearSnapshot();
            }

            @Override
            public int getActionCode() {
                return 135;
            }
        };
        // Same order as deleteSelected: commit the older action, then snapshot the selection for
        // this one.
        setPendingAction(pendingAction);

        scheduleTimeout();
        editManager.saveSelection();
        AppGlobals.getSession().getEventBus().dispatchEvent(new PingEvent());
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;

    }

    /**
     * Looks only at the current pending action and returns false when there is none. Codes 9 and
     * 10 (applyLabel to a folder other than trash or spam, and archive) prompt when the current
     * folder has a filter type above 0, except code 10 when getShowArchivedInStacks(0) on the preferences
     * is non-zero. Code 19 (changeCategory) prompts when there is no current folder or its folder
     * key is empty.
     */
    public boolean shouldShowPrompt() {
        // Reads only the current action's code, so it gives a useful answer only while an action
        // is still pending, before commitPending or cancelPending clear it.
        if (pendingAction != null) {
            if (pendingAction.getActionCode() == 9
                    || pendingAction.getActionCode() == 10) {
                MessageListModel activeFolder = AppGlobals.getSession().getCurrentView();
                if (activeFolder != null
                        && activeFolder.getFilterType() > 0) {
                    // Example: archive (code 10) in a view with filter type 2 prompts only if
                    // getShowArchivedInStacks(0) returns 0.
                    if (pendingAction.getActionCode() == 10
                            && AppGlobals.getSession().getPreferences(AppGlobals.appContext)
                            .getShowArchivedInStacks(0) != 0)
                        return false;
                    return true;
                }
            }
            // Reached whenever codes 9 and 10 did not return, so for code 19 the filter type plays
            // no part.
            if (pendingAction.getActionCode() == 19) {
                MessageListModel activeFolder = AppGlobals.getSession().getCurrentView();
                if (activeFolder != null ) {
                    String folderKey = activeFolder.getFolderKey();
                    if (TextUtils.isEmpty(folderKey)) {
                        return true;
                    }

                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Pending action event for Archive that cannot be undone.
     */
    public PendingAction archive() {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be archived");
            return null;
        }
        final int count = editManager.getSelectedMessages().size();
        final boolean perThread = dataModel.getEditMessagesManager().isPerThreadAction();
        PendingAction pendingAction = new PendingAction() {
            @Override
            public boolean isUndoable() {
                // Reported as not undoable, but cancelPending does not look at isUndoable and
                // still calls undo, which only drops the snapshot from the pending set.
                return false;
            }

            @Override
            public void undo() {
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                int threadId = editManager.getCurrentThreadId();
                // Make a new shallow copy of the hash map so that it is safe to
                // change the original
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                // The argument order differs from deleteMessages: the callback comes before the
                // saved select-all flag, and no saved count is passed.
                dataModel.archiveMessages(map, perThread, editManager.getAccountEmail(), threadId,
                        new DataModel.Callback() {
                            @Override
                            public void onComplete() {
                                editManager.removePendingMessages(map);
                            }
                        }, editManager.isSavedSelectAll(), editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText());
                editManager.clearSnapshot();

            }

            @Override
            public int getActionCode() {
                return 10;
            }
        };
        setPendingAction(pendingAction);

        scheduleTimeout();
        editManager.saveSelection();
        // Only SaveEvent is sent for archive, with no PingEvent.
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;

    }

    /**
     * Pending snooze action for the selected messages. Returns null when
     * scheduledTime is null or nothing is selected.
     */
    public PendingAction moveToFolder(final ScheduledTime scheduledTime) {

        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();
        // Unlike the delete paths, select-all with no individual entries returns null here.
        if (scheduledTime == null || !editManager.hasMessages()) {
            return null;
        }

        final int count = editManager.getCount();

        // Without a current view no action is built, and any earlier pending action stays pending
        // because setPendingAction has not run.
        final MessageListModel fromFolder = dataModel.getCurrentView();
        if (fromFolder == null) {
            return null;
        }

        PendingAction pendingAction = new PendingAction() {
            @Override
            public boolean isUndoable() {
                // scheduledTime was checked to be non-null above, so every action built here
                // reports true.
                return scheduledTime != null;
            }

            @Override
            public void undo() {
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                // Make a new shallow copy of the hash map so that it is safe to
                // change the original
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                // Two separate copies of the snapshot: map goes to snoozeMessages and map2 to the
                // callback, so the callback removes the full snapshot whatever snoozeMessages does
                // with map.
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map2 = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                int threadId = editManager.getCurrentThreadId();

                // The per-thread flag is read live at commit time, unlike the other factories,
                // which capture it when the action is created; no saved select-all, count, account
                // or search values are sent.
                dataModel.snoozeMessages(map, scheduledTime, threadId, editManager.isPerThreadAction(), new DataModel.Callback() {
                    @Override
                    public void onComplete() {
                        if (editManager != null && dataModel != null) {
                            editManager.removePendingMessages(map2);
                        }
                    }
                });
                editManager.clearSnapshot();
            }

            @Override
            public int getActionCode() {
                if (scheduledTime != null) {
                    return 9001;
                } else {
                    return 9001;
                }
            }

        };

        setPendingAction(pendingAction);

        scheduleTimeout();
        editManager.saveSelection();
        if (scheduledTime != null) {
            AppGlobals.getSession().getEventBus().dispatchEvent(new PingEvent());
        }
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;

    }

    /**
     * Marks the selected messages as read or unread and returns the toast text
     */
    public String markReadUnread(boolean markRead) {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        // With nothing selected and select-all off, null is returned and no toast text is built.
        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be marked as read/unread");
            return null;
        }

        boolean conversationAction = editManager.isPerThreadAction();
        int threadId = editManager.getCurrentThreadId();
        int count = editManager.getCount();
        // The conversation toast is chosen only for a per-thread action on a single entry that
        // passes isSendAllowed; every other case uses the plural message toast.
        boolean singleSelection = conversationAction
                && isSingleSelection(editManager.getSelectedMessages());
        // Read before the DataModel call, because its callback resets the selection.
        boolean isSelectAll = editManager.isSelectAll();

        if (markRead) {
            // Only when marking read: a ResumeEvent goes out first if needsResumeEvent says the
            // current selection needs one.
            if (dataModel.needsResumeEvent(editManager.copySelectedMessages())) {
                // Dispatch resume event
                ResumeEvent resumeEvent = new ResumeEvent();
                dataModel.getEventBus().dispatchEvent(resumeEvent);
            }
            // No pending step: the change goes to DataModel at once, with the live select-all flag
            // and selection count rather than saved ones.
            dataModel.markMessagesRead(editManager.copySelectedMessages(), markRead, conversationAction,
                    editManager.isSelectAll(), editManager.getSelectionCount(), threadId, new DataModel.Callback() {
                        @Override
                        public void onComplete() {
                            if (editManager != null) {
                                editManager.resetSelection();
                            }
                        }
                    }, editManager.getAccountEmail(), editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText());
        } else {
            // Same call as the read branch, without the ResumeEvent check.
            dataModel.markMessagesRead(editManager.copySelectedMessages(), markRead, conversationAction,
                    editManager.isSelectAll(), editManager.getSelectionCount(), threadId, new DataModel.Callback() {
                        @Override
                        public void onComplete() {
                            if (editManager != null) {
                                editManager.resetSelection();
                            }

                        }
                    }, editManager.getAccountEmail(), editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText());
        }

        String markReadUnreadMsg = null;
        Resources resources = AppGlobals.getSession().getContext().getResources();
        // Example: count 3 and not a single selection gives the plural for 3; select-all with
        // count 0 looks up the plural for quantity 0; count 0 without select-all returns null.
        if (count > 0 || isSelectAll) {
            if (singleSelection) {
                if (markRead) {
                    markReadUnreadMsg = resources.getString(R.string.conversation_marked_as_read_toast);
                } else {
                    markReadUnreadMsg = resources.getString(R.string.conversation_marked_as_unread_toast);
                }
            } else {
                if (markRead) {
                    markReadUnreadMsg = resources.getQuantityString(
                            R.plurals.message_marked_as_read_toast_plurals, count);
                } else {
                    markReadUnreadMsg = resources.getQuantityString(
                            R.plurals.message_marked_as_unread_toast_plurals, count);
                }
            }
        }

        return markReadUnreadMsg;
    }

    /**
     * Unsnoozes the selected messages
     */
    public void unsnooze() {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be unsnoozed");
            return;
        }

        // Runs at once, with no pending action or undo; the selection is copied into a new HashMap
        // for the call and reset in the callback.
        final boolean perThread = editManager.isPerThreadAction();
        int threadId = editManager.getCurrentThreadId();
        dataModel.unsnoozeMessages(new HashMap<Pair<Integer, Integer>, SelectedMessage>(editManager.getSelectedMessages()),
                threadId, perThread, new DataModel.Callback() {
                    @Override
                    public void onComplete() {
                        if (editManager != null) {
                            editManager.resetSelection();
                        }
                    }
                });
    }

    /**
     * Updates the priority of the selected messages.
     */
    public void unsnoozeAfter(int newPriority) {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be unsnoozed");
            return;
        }

        // A copy of the selection and newPriority go to changeMessagesPriority; no thread id,
        // per-thread flag or select-all state is sent.
        HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessages = new HashMap<Pair<Integer, Integer>, SelectedMessage>(
                editManager.getSelectedMessages());
        dataModel.changeMessagesPriority(selectedMessages, new DataModel.Callback() {
            @Override
            public void onComplete() {
                if (editManager != null) {
                    editManager.resetSelection();
                }
            }
        }, newPriority);
    }

    /**
     * Stars or unstars the selected messages and returns the number of selected messages
     */
    public int starMessages(boolean star, boolean currentStarredState) {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        // Returned as is: 0 when nothing is selected or the map is null, otherwise the entry
        // count, even under select-all.
        int count = 0;

        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be starred");
        } else {
            boolean conversationAction = editManager.isPerThreadAction();
            int threadId = editManager.getCurrentThreadId();
            HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessages = editManager
                    .getSelectedMessages();
            if (selectedMessages != null) {
                count = selectedMessages.size();
                // Select-all with an empty map still makes the call, even though the count
                // returned is 0.
                if (count > 0 || editManager.isSelectAll()) {
                    boolean star2;
                    // With star true, the target is starred if any selected entry is unstarred:
                    // entries starred and unstarred give star2 true, while all starred give false.
                    // With star false, currentStarredState is used as given.
                    if (star) {
                        star2 = false;
                        for (Map.Entry<Pair<Integer, Integer>, SelectedMessage> selection : selectedMessages.entrySet()) {
                            if (!selection.getValue().isStarred())
                                star2 = true;
                        }
                    } else {
                        star2 = currentStarredState;
                    }
                    dataModel.starMessages(editManager.copySelectedMessages(), star2, conversationAction,
                            editManager.isSelectAll(), editManager.getSelectionCount(), threadId, new DataModel.Callback() {
                                @Override
                                public void onComplete() {
                                    if (editManager != null) {
                                        editManager.resetSelection();
                                    }
                                }
                            }, editManager.getAccountEmail(), editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText());
                }
            }
        }
        return count;
    }

    /**
     * Pending action event for spam. This event is an
     * exception to accommodate MoveToSpam and MoveOutOfSpam in one function
     */
    public PendingAction updateSpamStatus(final boolean spam, final String folderName, final boolean forceUpdate) {
        Logger2.debug(TAG, "Enter updateMessageSpamStatus - spam: " + spam);
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        if (!editManager.hasMessages() && !editManager.isSelectAll()) {
            Logger2.debug(TAG, "No messages to be marked as spam");
            return null;
        }

        // spam, folderName and forceUpdate are captured from this call and passed unchanged to
        // spamMessages at commit time.
        final int count = editManager.getCount();
        final boolean perThread = editManager.isPerThreadAction();
        PendingAction pendingAction = new PendingAction() {
            @Override
            public boolean isUndoable() {
                return spam; // can only undo Move To Spam, can't undo Move Out
                // Of Spam
            }

            @Override
            public void undo() {
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                int threadId = editManager.getCurrentThreadId();
                // Make a new shallow copy of the hash map so that it is safe to
                // change the original
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                dataModel.spamMessages(map, spam, perThread, editManager.isSavedSelectAll(),
                        editManager.getSavedSelectionCount(), threadId, new DataModel.Callback() {
                            @Override
                            public void onComplete() {
                                editManager.removePendingMessages(map);
                            }
                        }, folderName, editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText(), forceUpdate);
                editManager.clearSnapshot();
            }

            @Override
            public int getActionCode() {
                return 11;
            }

        };
        setPendingAction(pendingAction);

        scheduleTimeout();
        editManager.saveSelection();
        // PingEvent is sent only for moving into spam, the same case in which isUndoable is true.
        if (spam) {
            AppGlobals.getSession().getEventBus().dispatchEvent(new PingEvent());
        }
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;

    }

    /**
     * Update Label Action
     */
    public PendingAction applyLabel(final MailFolder folder) {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();

        // A null folder, or no selection without select-all, returns null before any earlier
        // pending action is committed.
        if (folder == null || (!editManager.hasMessages() && !editManager.isSelectAll())) {

            return null;
        }

        final boolean perThread = editManager.isPerThreadAction();
        final int count = editManager.getCount();
        final MessageListModel fromFolder = dataModel.getCurrentView();
        if (fromFolder == null) {
            return null;
        }
        PendingTextAction pendingAction = new PendingTextAction() {
            @Override
            public boolean isUndoable() {
                // True only when the target name is trash or spam according to MailFolder; moves
                // to other folders report false.
                return MailFolder.isTrashName(getText())
                        || MailFolder.isSpamName(getText());
            }

            @Override
            public void undo() {
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                // Both names are read at commit time, so fromName is whatever folder is current
                // then, not when the action was created.
                final String fromName = dataModel.getCurrentFolderName();
                final String toName = folder.getName();
                // Make a new shallow copy of the hash map so that it is safe to
                // change the original
                final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                        editManager.getSnapshotMessages());
                int threadId = editManager.getCurrentThreadId();
                dataModel.moveMessages(map, fromName, toName,
                        perThread, editManager.isSavedSelectAll(), editManager.getSavedSelectionCount(), threadId, new DataModel.Callback() {
                            @Override
                            public void onComplete() {
                                if (editManager != null && dataModel != null) {
                                    // applyLabelLocally gets its own HashMap copy of map, and
                                    // removePendingMessages then uses map itself.
                                    dataModel.applyLabelLocally(new HashMap<Pair<Integer, Integer>, SelectedMessage>(map), fromName, toName, perThread);
                                    editManager.removePendingMessages(map);
                                }
                            }
                        }, editManager.getParameters(), editManager.getAccountName(), editManager.getSearchText());
                editManager.clearSnapshot();
            }

            @Override
            public String getText() {
                return folder != null ? folder.getName() : null;
            }

            @Override
            public int getActionCode() {
                // Trash or spam targets share code 12 with deleteSelected; any other target gives
                // 9, which shouldShowPrompt checks.
                if (MailFolder.isTrashName(getText())
                        || MailFolder.isSpamName(getText()))
                    return 12;
                else
                    return 9;
            }

        };
        setPendingAction(pendingAction);
        scheduleTimeout();
        editManager.saveSelection();

        if (folder != null
                && (MailFolder.isTrashName(folder.getName()) || MailFolder
                .isSpamName(folder.getName()))) {
            AppGlobals.getSession().getEventBus().dispatchEvent(new PingEvent());
        }
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;
    }

    /**
     * An action already pending is executed, not undone, so starting a new action makes the
     * previous one final; commitPending also cancels the timer, which the caller then restarts.
     */
    private void setPendingAction(PendingAction action) {
        if (hasPendingAction()) {
            commitPending();
        }
        pendingAction = action;
    }

    /**
     * Stops the timeout, undoes the pending action and forgets it; with nothing pending, only the
     * timer is cancelled. The timer field keeps the cancelled Timer until scheduleTimeout replaces
     * it.
     */
    public void cancelPending() {
        if (timer != null)
            timer.cancel();
        if (pendingAction != null) {
            pendingAction.undo();
            pendingAction = null;
        }
    }

    public boolean hasPendingAction() {
        return (pendingAction != null);
    }

    /**
     * pendingAction is cleared only after execute returns; if execute throws, the action stays
     * pending.
     */
    public void commitPending() {
        if (timer != null)
            timer.cancel();
        if (pendingAction != null) {
            pendingAction.execute();
            pendingAction = null;
        }
    }

    public PendingAction getPendingAction() {
        return pendingAction;
    }

    /**
     * Builds a pending action for a single message given by ids, added to the edit manager's
     * selection instead of using the user's current selection.
     */
    public PendingAction setSnoozeState(final int localId, final int groupId, final boolean snoozed) {
        final DataModel dataModel = AppGlobals.getSession();
        final int code = snoozed ? 18 : 17;
        EditMessagesManager manager = dataModel.getEditMessagesManager();
        // Committed before the message is added, so the earlier action's snapshot does not include
        // this message.
        if (hasPendingAction()) {
            commitPending();
        }
        // The message is added and snapshotted even when there is no current view; in that case
        // null is returned and no action is pending.
        manager.addMessage(new SelectedMessage(groupId, localId, null, true, null, false, false), 0);
        manager.saveSelection();
        if (dataModel.getCurrentView() != null) {
            PendingTextAction undoSchedule = new PendingTextAction() {
                @Override
                public boolean isUndoable() {
                    return true;
                }

                @Override
                public void undo() {

                }

                @Override
                public void execute() {
                    if (snoozed) {
                        AppGlobals.getSession().updateMessages(localId, groupId, true);
                    } else {
                        AppGlobals.getSession().removeMessages(localId, groupId, true);
                    }
                }

                @Override
                public String getText() {
                    return null;
                }

                @Override
                public int getActionCode() {
                    return code;
                }
            };
            // No PingEvent for this action; only SaveEvent after the timer starts.
            setPendingAction(undoSchedule);
            scheduleTimeout();
            AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
            return undoSchedule;
        }
        return null;
    }

    public PendingAction changeCategory(final String toTabId, final String fromTabId) {
        final DataModel dataModel = AppGlobals.getSession();
        final EditMessagesManager editManager = dataModel.getEditMessagesManager();
        // Select-all alone is not enough here; there must be individual entries.
        if (!editManager.hasMessages()) {
            return null;
        }

        final boolean perThread = editManager.isPerThreadAction();
        final int count = editManager.getCount();

        final MessageListModel fromFolder = dataModel.getCurrentView();
        if (fromFolder == null) {
            return null;
        }

        PendingTextAction pendingAction = new PendingTextAction() {
            @Override
            public boolean isUndoable() {
                return true;
            }

            @Override
            public void undo() {
                editManager.removePendingMessages(editManager.getSnapshotMessages());
                editManager.clearSnapshot();
            }

            @Override
            public void execute() {
                    // Passes the saved count but not the saved select-all flag; toTabId and
                    // fromTabId go through unchanged.
                    final ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage> map = new ConcurrentHashMap<Pair<Integer, Integer>, SelectedMessage>(
                            editManager.getSnapshotMessages());
                    int threadId = editManager.getCurrentThreadId();
                    dataModel.reclassifyMessages(map, toTabId, fromTabId, perThread,
                            editManager.getSavedSelectionCount(), threadId, new DataModel.Callback() {
                                @Override
                                public void onComplete() {
                                    if (editManager != null && dataModel != null) {
                                        editManager.removePendingMessages(map);
                                    }
                                }
                            });

                editManager.clearSnapshot();
            }

            @Override
            public String getText() {
                return null;
            }

            @Override
            public int getActionCode() {
                return 19;
            }
        };
        setPendingAction(pendingAction);
        scheduleTimeout();
        editManager.saveSelection();
        AppGlobals.getSession().getEventBus().dispatchEvent(new SaveEvent());
        return pendingAction;
    }

    /**
     * Adds display text: applyLabel returns the target folder name, while setSnoozeState and
     * changeCategory return null.
     */
    public interface PendingTextAction extends PendingAction {
        public String getText();
    }

    /**
     * execute runs on commitPending or when a newer action replaces this one, and undo runs on
     * cancelPending; getActionCode drives shouldShowPrompt, and isUndoable is not consulted inside
     * this class.
     */
    public interface PendingAction {
        public boolean isUndoable();

        public void execute();

        public void undo();

        public int getActionCode();
    }
}
