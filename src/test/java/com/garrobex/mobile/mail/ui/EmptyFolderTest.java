package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Emptying the trash and the spam from their lists' menus, and unsubscribing from a letter in the
 * reader: the server's copy changes.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyFolderTest {
    private static final String LETTER = "Weekly deals: 20% off hiking boots";

    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    /** The total of the server's folder, as ListFolders reports it. */
    private int serverTotal(String folder) {
        try {
            JSONArray folders = standIn.rpc("{\"action\":\"ListFolders\"}").getJSONArray("folders");
            for (int i = 0; i < folders.length(); i++)
                if (folder.equals(folders.getJSONArray(i).getString(0)))
                    return folders.getJSONArray(i).getInt(7);
            throw new AssertionError("no folder " + folder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The main screen with the folder's list (two mails), opened as the drawer's folder row opens it; its menu item tapped. */
    private MainActivity emptyFromTheList(String folder, int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onMessageChanged(standIn.account.findFolder(folder), true);
        ListView list = main.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2); // the folder's two mails, fetched
        Menu menu = ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (main.getString(item).equals(menu.getItem(i).getTitle().toString()))
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        return main;
    }

    @Test
    public void emptyTrashFromTheTrashList() throws Exception {
        // the seeded newsletter and the report, deleted on alice's other client
        standIn.rpc("{\"action\":\"MessageAction\",\"messageAction\":\"delete\",\"uids\":[" + standIn.column("Q3 report", "lid") + "]}");
        assertEquals(2, serverTotal("Deleted"));

        MainActivity main = emptyFromTheList("Deleted", R.string.empty_all_trash_messages);
        MailStandIn.await(() -> serverTotal("Deleted") == 0);
        assertEquals(0, standIn.rpc("{\"action\":\"GetMessageList\",\"folder\":\"Deleted\"}").getJSONArray("rows").length());
        assertEquals(1, serverTotal("Spam"));
        ListView list = main.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void emptySpamFromTheSpamList() throws Exception {
        standIn.rpc("{\"action\":\"MessageAction\",\"messageAction\":\"reportSpam\",\"uids\":["
                + standIn.column("Weekly deals: 20% off hiking boots", "lid") + "]}");
        assertEquals(2, serverTotal("Spam"));

        MainActivity main = emptyFromTheList("Spam", R.string.empty_all_spam_messages);
        MailStandIn.await(() -> serverTotal("Spam") == 0);
        assertEquals(1, serverTotal("Deleted"));
        ListView list = main.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter().getCount() == 0);
    }

    /** Whether the server still offers to unsubscribe from the message (GetMessage, as another client reads it). */
    private boolean canUnsubscribe(String lid) {
        try {
            return standIn.rpc("{\"action\":\"GetMessage\",\"uid\":" + lid + ",\"peek\":true}").getBoolean("canUnsubscribe");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The seeded letter that can be unsubscribed from, tapped in the inbox: the reader offers
     * Unsubscribe; confirmed, it reaches the server once the undo time has passed.
     */
    @Test
    public void unsubscribeFromTheLetterInTheReader() throws Exception {
        String lid = standIn.column(LETTER, "lid");
        assertTrue(canUnsubscribe(lid));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageContainerFragment reader = MailStandIn.tap(main, LETTER);
        MailStandIn.await(() -> reader.getCurrentMessage() != null);
        MailStandIn.choose(reader, R.id.action_unsubscribe);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8)); // the undo time passes
        MailStandIn.await(() -> !canUnsubscribe(lid));
    }
}
