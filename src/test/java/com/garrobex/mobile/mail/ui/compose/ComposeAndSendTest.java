package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;

import com.garrobex.mobile.mailcore.account.Account;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Compose and send: ComposeMessageActivity as the compose button opens it, send to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComposeAndSendTest {
    private AppStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new AppStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private String folder(String user, String pass, String folder) throws Exception {
        return standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"" + folder + "\"}");
    }

    /** The stand-in's row (lid 0, subject 3, answered 12, snippet 21) of the first message with this subject. */
    private JSONArray row(String user, String pass, String folder, String subject) throws Exception {
        JSONArray rows = new JSONArray(folder(user, pass, folder)).getJSONObject(0).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (subject.equals(rows.getJSONArray(i).getString(3))) return rows.getJSONArray(i);
        }
        return null;
    }

    private void send(ComposeMessageActivity activity, String body) {
        ((EditText) activity.findViewById(R.id.text_content)).setText(body);
        activity.findViewById(R.id.send_button).performClick();
    }

    private static MultiAutoCompleteTextView field(ViewGroup container) {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) instanceof MultiAutoCompleteTextView) return (MultiAutoCompleteTextView) container.getChildAt(i);
        }
        throw new AssertionError("no input field");
    }

    @Test
    public void aNewMessageLandsInSentAndInTheRecipientsInbox() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        Intent intent = new Intent(standIn.app, ComposeMessageActivity.class);
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();

        field((ViewGroup) activity.findViewById(R.id.to_container)).setText("bob@example.com, ");
        ((EditText) activity.findViewById(R.id.subject_field)).setText("Trail map");
        send(activity, "See you at the trailhead.");

        AppStandIn.await(() -> {
            try {
                return folder("bob@example.com", "bob-pass", "Inbox").contains("Trail map");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(folder("alice@example.com", "alice-pass", "Sent").contains("Trail map"));
    }

    @Test
    public void aReplyGoesToTheSenderAndMarksTheOriginalAnswered() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        standIn.preloadInbox(alice);
        int lid = row("alice@example.com", "alice-pass", "Inbox", "Lunch on Friday?").getInt(0);
        Intent intent = new Intent(standIn.app, ComposeMessageActivity.class)
                .putExtra("com.garrobex.mobile.mail.ui.compose.composeType", 7)
                .putExtra("replyOrForwardMessageId", lid).putExtra("folderName", "Inbox").putExtra("accountId", alice.getAccountId());
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        EditText subject = (EditText) activity.findViewById(R.id.subject_field);
        AppStandIn.await(() -> "RE: Lunch on Friday?".equals(subject.getText().toString()));

        send(activity, "Friday works for me.");

        AppStandIn.await(() -> {
            try {
                return row("alice@example.com", "alice-pass", "Inbox", "Lunch on Friday?").getInt(12) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(folder("bob@example.com", "bob-pass", "Inbox").contains("Friday works for me."));
    }
}
