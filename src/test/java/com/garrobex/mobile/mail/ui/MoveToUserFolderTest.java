package com.garrobex.mobile.mail.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The move picker, opened as the list and the reader open it, offers alice's user folders; the
 * one tapped gets the selected message on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveToUserFolderTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    @After
    public void tearDown() {
        MessageActionManager.getInstance().cancelPending();
    }

    /** The picker's row showing the folder name, or null. */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.nav_folder_text);
            if (text != null && name.equals(text.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Selects the message, opens the move picker as the app does and taps the folder's row there. */
    private void move(MainActivity main, String subject, String folder) {
        standIn.select(subject);
        main.openMoveToFolder(standIn.account.getAccountId());
        Intent open = shadowOf(main).getNextStartedActivity();
        MoveToFolderActivity picker = Robolectric.buildActivity(MoveToFolderActivity.class, open).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        MailStandIn.await(() -> row(list, folder) != null);
        row(list, folder).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the row acts 200 ms later
        shadowOf(main).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void thePickerOffersUserFoldersAndTheTappedOneGetsTheMessage() {
        String lid = standIn.column("Q3 report", "lid");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        move(main, "Q3 report", "Receipts");
        move(main, "Photos from the hike", "Travel"); // the next action sends the one held for undo
        standIn.awaitServer(lid, 20, "/Receipts");
    }
}
