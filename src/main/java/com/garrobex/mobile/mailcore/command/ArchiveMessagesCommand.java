package com.garrobex.mobile.mailcore.command;

import java.util.HashMap;
import java.util.List;

import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;

/**
 * Archives messages by id, or every message in a folder when all are selected, as threaded or flat
 * actions: DeleteMessageRequest's request as command 41 with messageAction "archive" (and no "reason").
 */
public class ArchiveMessagesCommand extends DeleteMessageRequest {

    public ArchiveMessagesCommand(CommandListener listener, List<SelectedMessage> lids, String folder, Account account, boolean isThreaded) {
        this(listener, lids, folder, account, isThreaded, false, null, null);
    }

    public ArchiveMessagesCommand(CommandListener listener, List<SelectedMessage> lids, String folder, Account account, boolean isThreaded,
            boolean isAllSelected, HashMap<String, String> extendedPropertyFilters, String query) {
        super(41, "archive", listener, lids, folder, account, isThreaded, isAllSelected, extendedPropertyFilters, query);
    }

    /**
     * Replays a stored request (syncup row, action 41).
     */
    public ArchiveMessagesCommand(CommandListener listener, long timestamp, Account account, String request, List<SelectedMessage> lids) {
        super(41, "archive", listener, timestamp, account, request, lids);
    }

    @Override
    public String getName() {
        return "Archive Message";
    }
}
