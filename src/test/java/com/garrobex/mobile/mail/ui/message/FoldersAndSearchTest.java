package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.folderlist.FoldersEditActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Managing folders (FoldersEditActivity and its adapter's session calls) and searching mail. */
@RunWith(RobolectricTestRunner.class)
public class FoldersAndSearchTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    /** The display names of the server's folders of alice. */
    private String serverFolders() {
        try {
            JSONArray folders = standIn.rpc("{\"action\":\"ListFolders\"}").getJSONArray("folders");
            StringBuilder names = new StringBuilder("|");
            for (int i = 0; i < folders.length(); i++)
                names.append(folders.getJSONArray(i).getString(1)).append('|');
            return names.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void createAFolderOnTheEditScreenThenRenameAndDeleteIt() {
        Intent intent = new Intent(standIn.app, FoldersEditActivity.class).putExtra("ACCOUNT_ID", standIn.account.getAccountId());
        FoldersEditActivity activity = Robolectric.buildActivity(FoldersEditActivity.class, intent).setup().get();
        activity.findViewById(R.id.add_folder).performClick();
        EditText name = activity.findViewById(R.id.new_folder_name);
        name.setText("T"); // typing: the first key replaces the placeholder
        name.append("rips");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MailStandIn.await(() -> serverFolders().contains("|Trips|"));
        assertNotNull(standIn.account.findFolder("Trips"));

        standIn.session.renameFolder(standIn.account.findFolder("Trips"), "Journeys");
        MailStandIn.await(() -> serverFolders().contains("|Journeys|") && !serverFolders().contains("|Trips|"));
        assertEquals("Journeys", standIn.account.findFolder("Trips").getName2());

        standIn.session.deleteFolder(standIn.account.findFolder("Trips"));
        MailStandIn.await(() -> !serverFolders().contains("|Journeys|"));
    }

    @Test
    public void searchBringsInAnArchivedMessage() {
        assertTrue(standIn.column("Welcome to your mailbox", "lid") == null);
        MessageListModel search = new MessageListModel(1, "welcome", standIn.account.getAccountId(), 0, null);
        assertTrue(standIn.session.requestSearch(search, false));
        MailStandIn.await(() -> standIn.column("Welcome to your mailbox", "lid") != null);
    }
}
