package com.garrobex.mobile.mail.callbacks;

import com.garrobex.mobile.mail.cards.CustomStackData;

import java.util.ArrayList;

/**
 * Draft callbacks for folder selection, events and attach state.
 */
public interface DraftListener {

    void onFolderSelected(String folderId, String type, boolean store);

    void onEventSaved(CustomStackData item);

    void onStackDataChanged(CustomStackData item);

    void onEditorClosed();

    void onDetached();

    /**
     * All stack fields arrive in one call; mask, color, icon and folders are ints, and
     * the lists are ArrayLists.
     */
    void onStackSaved(String stackId, String name, ArrayList<String> froms, ArrayList<String> tos, ArrayList<String> keywords, int mask,
                      String imagePath, String assetId, int color, int icon, int folders);
}
