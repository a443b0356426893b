package com.garrobex.mobile.mail.ui.messagelist;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A folder chosen in the drawer (system or user folder) lists the server's mail of that folder; "Not spam" from the Spam list reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class FolderListJobTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    /** The subjects of the list's rows. */
    private static List<String> rows(ListView list) {
        List<String> subjects = new ArrayList<String>();
        // With no adapter yet the loop body never runs and an empty list comes back, so each
        // await's equals is just false until rows arrive.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Items that are not a Cursor, such as header positions, are skipped, so only message
            // subjects are collected.
            if (item instanceof Cursor)
                subjects.add(((Cursor) item).getString(((Cursor) item).getColumnIndexOrThrow("subject")));
        }
        return subjects;
    }

    @Test
    public void foldersChosenInTheDrawerListTheirServerMail() throws Exception {
        standIn.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(standIn.app, MainActivity.class).putExtra("first_load", false)).setup().get();
        ListView list = main.findViewById(android.R.id.list);

        choose(main, "Drafts");
        MailStandIn.await(() -> rows(list).equals(Arrays.asList("Notes for the trip")));
        choose(main, "Travel");
        MailStandIn.await(() -> rows(list).equals(Arrays.asList("Your flight to Lisbon: booking QX7K2P")));
        choose(main, "Spam");
        MailStandIn.await(() -> rows(list).equals(Arrays.asList("You have won a cruise!!!")));

        // the Spam row opens the reader, whose "Not spam" returns the mail to the server's Inbox once the undo time is over
        String lid = standIn.column("You have won a cruise!!!", "lid");
        // The first message row comes right after the headers; its child index is the adapter
        // position minus the first visible position, e.g. one header and no scrolling gives
        // position 1 and child 1.
        int row = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        MailStandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("message_reader") != null);
        MessageContainerFragment reader = (MessageContainerFragment) main.getSupportFragmentManager().findFragmentByTag("message_reader");
        MailStandIn.await(() -> reader.getCurrentMessage() != null && reader.getCurrentMessage().getMessages().size() > 0);
        Toolbar toolbar = reader.getView().findViewById(R.id.message_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_unspam).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_unspam, 0);
        // Advancing the main looper past that delay lets the queued action run; without it
        // awaitServer could poll before the action is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the item acts 200 ms later
        standIn.awaitServer(lid, 20, "Inbox");
    }
}
