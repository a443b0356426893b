package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mail.cards.CustomStackData;

import java.util.ArrayList;

/**
 * Draft callbacks for folder selection, events and attach state.
 */
public interface DraftListener {

    void onFolderSelected(String folderId, String type, boolean store);

    void onEventSaved(CustomStackData item);

    void onEventRemoved(CustomStackData item);

    void onAttached();

    void onDetached();

    /**
     * All draft fields arrive in one call; account, format, include_sig and threadid are ints, and
     * the lists are ArrayLists.
     */
    void onDraftSaved(String subject, String message, ArrayList<String> contacts, ArrayList<String> attachments, ArrayList<String> threads, int account,
                      String from_address, String signature, int format, int include_sig, int threadid);
}
