package com.garrobex.mobile.mail.ui.message;

import static org.junit.Assert.assertEquals;

import com.garrobex.mobile.mail.MessageActionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reader's and the list's message actions, through MessageActionManager as the toolbar calls
 * it: the provider row and the server's copy both change.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {
    private MailStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new MailStandIn();
        standIn.signIn();
    }

    @After
    public void tearDown() {
        MessageActionManager.getInstance().cancelPending();
        standIn.stop();
    }

    private void awaitServer(String lid, int field, String value) {
        MailStandIn.await(() -> value.equals(standIn.server(lid, field)));
    }

    @Test
    public void markUnreadThenRead() {
        String lid = standIn.column("Lunch on Friday?", "lid");
        standIn.select("Lunch on Friday?");
        MessageActionManager.getInstance().markReadUnread(false);
        awaitServer(lid, 8, "0");
        assertEquals("0", standIn.column("Lunch on Friday?", "seen"));

        standIn.select("Lunch on Friday?");
        MessageActionManager.getInstance().markReadUnread(true);
        awaitServer(lid, 8, "1");
        assertEquals("1", standIn.column("Lunch on Friday?", "seen"));
    }

    @Test
    public void starAndUnstar() {
        String lid = standIn.column("Photos from the hike", "lid");
        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().starMessages(false, true); // toolbar star with its state
        awaitServer(lid, 13, "1");
        assertEquals("1", standIn.column("Photos from the hike", "flagged"));

        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().starMessages(false, false);
        awaitServer(lid, 13, "0");
        assertEquals("0", standIn.column("Photos from the hike", "flagged"));
    }

    @Test
    public void archiveGoesToTheArchiveOnceCommitted() {
        String lid = standIn.column("Photos from the hike", "lid");
        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().archive();
        assertEquals("Inbox", standIn.server(lid, 20)); // undo window: nothing sent yet
        MessageActionManager.getInstance().commitPending();
        awaitServer(lid, 20, "Archive");
    }

    @Test
    public void deleteGoesToTheTrashOnceCommitted() {
        String lid = standIn.column("Photos from the hike", "lid");
        standIn.select("Photos from the hike");
        MessageActionManager.getInstance().deleteSelected();
        MessageActionManager.getInstance().commitPending();
        awaitServer(lid, 20, "Deleted");
    }

    @Test
    public void spamGoesToTheSpamFolder() {
        String lid = standIn.column("Weekly deals: 20% off hiking boots", "lid");
        standIn.select("Weekly deals: 20% off hiking boots");
        MessageActionManager.getInstance().updateSpamStatus(true, "Inbox", false);
        MessageActionManager.getInstance().commitPending();
        awaitServer(lid, 20, "Spam");
    }
}
