package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A new message started from the main screen, and an alias from the server chosen in compose's From. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageAliasTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    /** The stand-in's Inbox row of the user's first message with this subject (1 is the sender's address), or null. */
    private JSONArray inboxRow(String user, String pass, String subject) {
        // Checked errors become an AssertionError, so this can be called from await conditions and
        // still fail the test.
        try {
            JSONArray rows = new JSONArray(standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}"))
                    .getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (subject.equals(rows.getJSONArray(i).getString(3))) return rows.getJSONArray(i);
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Compose as the main screen's compose item opens it. */
    private ComposeMessageActivity composeFromTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.action_compose, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The started intent must name ComposeMessageActivity before compose is built from it.
        assertEquals(ComposeMessageActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeMessageActivity.class, started).setup().get();
    }

    private static void type(ComposeMessageActivity compose, String to, String subject, String body) {
        ViewGroup row = (ViewGroup) compose.findViewById(R.id.to_container);
        // Searches from the last child down and fills only the first MultiAutoCompleteTextView it
        // meets. If the row has none, the recipients stay empty.
        for (int i = row.getChildCount() - 1; i >= 0; i--)
            if (row.getChildAt(i) instanceof MultiAutoCompleteTextView) {
                ((MultiAutoCompleteTextView) row.getChildAt(i)).setText(to);
                break;
            }
        ((EditText) compose.findViewById(R.id.subject_field)).setText(subject);
        ((EditText) compose.findViewById(R.id.text_content)).setText(body);
    }

    @Test
    public void aNewMessageFromTheMainScreenReachesBothRecipients() throws Exception {
        standIn.signIn();
        ComposeMessageActivity compose = composeFromTheMainScreen();
        // One string carries both addresses, each followed by ", ".
        type(compose, "bob@example.com, carol@example.net, ", "Camp dates", "Last weekend of June?");
        compose.findViewById(R.id.send_button).performClick();

        MailStandIn.await(() -> inboxRow("bob@example.com", "bob-pass", "Camp dates") != null
                && inboxRow("carol@example.net", "carol-pass", "Camp dates") != null);
        // Column 1 is the sender's address, which must be the signed-in user's own address when no
        // alias is chosen.
        assertEquals("alice@example.com", inboxRow("carol@example.net", "carol-pass", "Camp dates").getString(1));
    }

    @Test
    public void anAliasFromTheServerIsOfferedInFromAndTheMailGoesOutFromIt() throws Exception {
        standIn.signIn();
        // the send addresses that the sign-in's fetch brings
        MailStandIn.await(() -> standIn.account.getAliases().size() > 1);
        ComposeMessageActivity compose = composeFromTheMainScreen();
        TextView from = (TextView) compose.findViewById(R.id.account_chooser);
        from.performClick();
        // Runs pending main-looper work so the From choices dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mini_menu_listview);
        int alias = -1;
        // Finds the alias by the text of each row's view. The last match wins, and -1 stays if the
        // alias is not offered.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            TextView text = (TextView) choices.getAdapter().getView(i, null, choices).findViewById(R.id.account_alias_email);
            if (text.getText().toString().equals("alice.archer@example.org")) alias = i;
        }
        choices.performItemClick(choices.getAdapter().getView(alias, null, choices), alias, choices.getAdapter().getItemId(alias));
        // From must show the chosen alias before anything is typed.
        assertEquals("alice.archer@example.org", from.getText().toString());

        type(compose, "bob@example.com, ", "From my other address", "Same Alice.");
        compose.findViewById(R.id.send_button).performClick();

        MailStandIn.await(() -> inboxRow("bob@example.com", "bob-pass", "From my other address") != null);
        // bob's row names the alias as sender, which shows the mail left from the chosen From
        // address.
        assertEquals("alice.archer@example.org", inboxRow("bob@example.com", "bob-pass", "From my other address").getString(1));
    }
}
