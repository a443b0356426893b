package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;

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
        ((EditText) activity.findViewById(R.id.text_content)).setText("See you at the trailhead.");
        activity.findViewById(R.id.send_button).performClick();

        AppStandIn.await(() -> {
            try {
                return folder("bob@example.com", "bob-pass", "Inbox").contains("Trail map");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(folder("alice@example.com", "alice-pass", "Sent").contains("Trail map"));
    }
}
