package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.config.AppConfig;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Reply all and forward started from the reader's toolbar, composed as the app opens compose, and sent. */
@RunWith(RobolectricTestRunner.class)
public class ReplyAllForwardTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    /** The inbox row with the subject tapped in MainActivity's list, then the toolbar item chosen; compose as the app starts it. */
    private ComposeMessageActivity compose(String subject, int item) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        MailStandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount() && row < 0; i++)
            if (list.getAdapter().getItem(i) instanceof Cursor) {
                Cursor c = (Cursor) list.getAdapter().getItem(i);
                if (subject.equals(c.getString(c.getColumnIndex("subject"))))
                    row = i;
            }
        assertTrue(row >= 0);
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        MailStandIn.await(() -> activity.getSupportFragmentManager().findFragmentByTag("message_reader") != null);
        MessageContainerFragment reader = (MessageContainerFragment) activity.getSupportFragmentManager().findFragmentByTag("message_reader");
        MailStandIn.await(() -> reader.getCurrentMessage() != null);
        Menu menu = ((Toolbar) reader.getView().findViewById(R.id.message_toolbar)).getMenu();
        MailStandIn.await(() -> menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    }

    /** The row (subject 3, attachments 6, snippet 21) of the user's inbox message whose subject ends with this. */
    private JSONArray inbox(String user, String pass, String subject) {
        try {
            JSONArray rows = new JSONArray(StandIn.rpcAs(standIn.session.getSyncListener().getSignInUrl(null), user, pass,
                    AppConfig.getInstance().getRpcUrl(), "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONArray(i).getString(3).endsWith(subject)) return rows.getJSONArray(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void send(ComposeMessageActivity compose, String subject, String body) {
        EditText subjectField = compose.findViewById(R.id.subject_field);
        MailStandIn.await(() -> subject.equals(subjectField.getText().toString()));
        ((EditText) compose.findViewById(R.id.text_content)).setText(body);
        compose.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void replyAllReachesTheSenderAndTheCc() {
        send(compose("Q3 report", R.id.action_reply_all), "RE: Q3 report", "Thanks, looks good.");
        MailStandIn.await(() -> inbox("carol@example.net", "carol-pass", "RE: Q3 report") != null);
        MailStandIn.await(() -> inbox("bob@example.com", "bob-pass", "RE: Q3 report") != null);
    }

    @Test
    public void aForwardCarriesTheOriginalsAttachments() throws Exception {
        ComposeMessageActivity compose = compose("Photos from the hike", R.id.action_forward);
        ViewGroup to = compose.findViewById(R.id.to_container);
        for (int i = to.getChildCount() - 1; i >= 0; i--)
            if (to.getChildAt(i) instanceof MultiAutoCompleteTextView) {
                ((MultiAutoCompleteTextView) to.getChildAt(i)).setText("bob@example.com, "); // typed in To
                break;
            }
        send(compose, "Fwd: Photos from the hike", "The two photos.");
        MailStandIn.await(() -> inbox("bob@example.com", "bob-pass", "Photos from the hike") != null);
        assertEquals(2, inbox("bob@example.com", "bob-pass", "Photos from the hike").getInt(6));
    }
}
