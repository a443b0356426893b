/*
 * Lists the account's personal folders so the user can pick where to move the selected messages,
 * with one folder preselected. initAdapter picks the account and the target folder: the sender
 * folder found for the first selected message, or else the account's archive folder. Picking a
 * folder, by a row click or through the adapter's callback, records it in the session as the last
 * move folder and in the session's sender-folder data. It then reports code 35 with a FolderInfo
 * built from the folder. A result for request code 1 rebuilds the adapter.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.SectionedFolderAdapter;
import com.garrobex.mobile.mail.cards.FolderInfo;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class MoveToFolderFullMenuListFragment extends FullMenuListFragment implements SectionedFolderAdapter.FolderSelectListener {

    private View headerView;
    /**
     * -1 means use the active account; any other value is passed to findAccountById.
     */
    private int accountIndex = -1;

    /**
     * Both keys are set only when a selected message exists, and they stay null otherwise,
     * including when moveMessage later uses them.
     */
    private String targetFolderKey = null;
    private String sourceFolderKey = null;

    @Override
    public void initHeader() {
        headerView = inflater.inflate(R.layout.move_menu_header, null, false);
        TextView headerText = (TextView) headerView.findViewById(R.id.header_title);
        headerText.setText(R.string.move_to_folder_menu_header_text);
        headerText.setBackgroundColor(getActivity().getResources().getColor(R.color.bckgray));
        // Added as not selectable, so the header row cannot be clicked as a folder.
        getListView().addHeaderView(headerView, null, false);
    }
    
    

    @Override
    public void initAdapter() {
        // operAcc is dereferenced below, so the chosen lookup must return an account.
        Account operAcc = null;

        if (accountIndex >= 0) {
            operAcc = AppGlobals.getSession().getAccountManager().findAccountById(accountIndex);
        } else {
            operAcc = AppGlobals.getSession().getActiveAccount(true);
        }

        MailFolder target = null;

        String archive = AppGlobals.getSession().getArchiveFolder(operAcc.getAccountId());

        SelectedMessage selMsg = AppGlobals.getSession().getEditMessagesManager().getFirstMessage();

        Logger2.debug("AolMail - MoveToFolderFullMenuListFragment",
                "selected messages " + (selMsg == null ? "null" : (selMsg.getGroupId() + " : " + selMsg.getMessageId())));

        String folderName = null;

        if (selMsg != null) {
            targetFolderKey = DbQueryHelper.getMessageFromEmail(getActivity(), selMsg.getMessageId(), selMsg.getGroupId());
            sourceFolderKey = AppGlobals.getSession().getSenderFolders(operAcc.getAccountId());

            String senderFolder = Utils.getSenderFolder(sourceFolderKey, targetFolderKey);

            // An empty sender folder from the lookup falls back to the archive folder; with no
            // selection the archive is used directly.
            folderName = TextUtils.isEmpty(senderFolder) ? archive : senderFolder;
        }else{
            folderName = archive;  
        }
        
        // With no folder name, target stays null and is passed to the adapter as null.
        if (!TextUtils.isEmpty(folderName)) {
            target = operAcc.findFolder(folderName);
        }

        setListAdapter(new SectionedFolderAdapter(getActivity(), getListView(), this, Utils.getPersonalFoldersNested(operAcc), true, true,
                0, target, true, 0, true));

    }

    @Override
    public void initFooter() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The header added in initHeader is counted in position, and getItemAtPosition accounts
        // for it.
        MailFolder item = (MailFolder) l.getItemAtPosition(position);

        // Create a new folder info object and pass it back to the listener
        FolderInfo fi = new FolderInfo(item.getMessageCount(), item.getName2(), item.getUpperName(), item.getInternalName(), 0);
        moveMessage(item);

        listener.onDataChanged(35, fi);
    }

    @Override
    public void onFolderSelected(MailFolder item) {
        // Create a new folder info object and pass it back to the listener
        FolderInfo fi = new FolderInfo(item.getMessageCount(), item.getName2(), item.getUpperName(), item.getInternalName(), 0);
        moveMessage(item);

        listener.onDataChanged(35, fi);
    }

    private void moveMessage(MailFolder item) {
        AppGlobals.getSession().setLastMoveFolder(item.getCount(), item.getInternalName());

        // The value from Utils.addSenderFolder, built from the two keys and the chosen folder's
        // internal name, is stored only when it is non-empty.
        String databaseFolder = Utils.addSenderFolder(sourceFolderKey, targetFolderKey, item.getInternalName());

        if (!TextUtils.isEmpty(databaseFolder)) {
            AppGlobals.getSession().setSenderFolders(item.getCount(), databaseFolder);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 rebuilds the adapter so the folder list is read again.
        if (requestCode == 1) {
            initAdapter();
        }
    }

    public void setAccountIndex(int accountIndex) {
        this.accountIndex = accountIndex;
    }

}
