package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Another app's mailto or share, through StartActivity, opens compose filled; the mail is sent. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoComposeTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
    }

    /** The intent as Android delivers it to StartActivity, passed on to MainActivity, then compose as MainActivity opens it for a share. */
    private ComposeMessageActivity compose(Intent shared) {
        // StartActivity is only set up and not kept; the test needs only the intent it starts
        // next, which is read from the application's shadow.
        Robolectric.buildActivity(StartActivity.class, shared.setClass(standIn.app, StartActivity.class)).setup();
        Intent main = shadowOf(standIn.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Compose is built by hand with composeType 10 and the forwarded MainActivity intent under
        // shareIntent, the extras the helper's comment ties to MainActivity opening compose for a
        // share.
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, new Intent(standIn.app, ComposeMessageActivity.class)
                .putExtra("com.garrobex.mobile.mail.ui.compose.composeType", 10).putExtra("shareIntent", main)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // compose fills its fields 500 ms later
        return compose;
    }

    /** The row (subject 3, attachments 6, snippet 21) of the user's inbox message with this subject. */
    private JSONArray inbox(String user, String pass, String subject) {
        try {
            JSONArray rows = new JSONArray(standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (rows.getJSONArray(i).getString(3).equals(subject)) return rows.getJSONArray(i);
            return null;
        } catch (Exception e) {
            // Any RPC or JSON failure becomes an unchecked AssertionError, so the helper can be
            // called inside lambdas that declare no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The addresses of the To row's bubbles. */
    private static String to(ComposeMessageActivity compose) {
        ViewGroup to = compose.findViewById(R.id.to_container);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < to.getChildCount(); i++)
            if (to.getChildAt(i).getTag(R.id.compose_contacts_person) != null)
                shown.append(((EmailAddress) to.getChildAt(i).getTag(R.id.compose_contacts_person)).getAddress()).append(' ');
        return shown.toString();
    }

    private static String body(ComposeMessageActivity compose) {
        return ((EditText) compose.findViewById(R.id.text_content)).getText().toString();
    }

    @Test
    public void aMailtoWithTwoAddressesSubjectAndBodyIsFilledAndSent() {
        // The two comma-separated addresses in the mailto path should become two bubbles, and each
        // %20 decodes to a space, giving "Trail plan" and "Meet at 8".
        ComposeMessageActivity compose = compose(new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:bob@example.com,carol@example.net?subject=Trail%20plan&body=Meet%20at%208")));
        EditText subject = compose.findViewById(R.id.subject_field);
        MailStandIn.await(() -> "Trail plan".equals(subject.getText().toString()));
        // The current body and recipients are passed as assertion messages, so a failure shows
        // what compose actually filled in.
        assertTrue(body(compose), body(compose).contains("Meet at 8"));
        assertTrue(to(compose), to(compose).contains("bob@example.com") && to(compose).contains("carol@example.net"));

        compose.findViewById(R.id.send_button).performClick();
        MailStandIn.await(() -> inbox("bob@example.com", "bob-pass", "Trail plan") != null);
        MailStandIn.await(() -> inbox("carol@example.net", "carol-pass", "Trail plan") != null);
    }

    @Test
    public void aSharedTextAndFileAreFilledAndSent() throws Exception {
        // another app's file, as its FileProvider serves it
        Uri route = Uri.parse("content://com.example.trails.files/shared/route.gpx");
        // The shadow content resolver returns these bytes for this uri. "<gpx>trailhead</gpx>" is
        // 5 + 9 + 6 = 20 ASCII bytes, hence the "20B" the tile is expected to show.
        shadowOf(standIn.app.getContentResolver()).registerInputStream(route,
                new ByteArrayInputStream("<gpx>trailhead</gpx>".getBytes(StandardCharsets.UTF_8)));
        ComposeMessageActivity compose = compose(new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
                .putExtra(Intent.EXTRA_TEXT, "The route for Saturday.").putExtra(Intent.EXTRA_STREAM, route)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        MailStandIn.await(() -> body(compose).contains("The route for Saturday."));
        ViewGroup attachments = compose.findViewById(R.id.attachment_containerLayout);
        MailStandIn.await(() -> attachments.getChildCount() == 1);
        assertTrue(TestApp.texts(attachments).toString(), TestApp.texts(attachments).contains("20B")); // the tile shows the file's size

        ((EditText) compose.findViewById(R.id.subject_field)).setText("Route");
        ViewGroup to = compose.findViewById(R.id.to_container);
        // Walks the To row from the end, types into the last MultiAutoCompleteTextView found, and
        // stops there. The trailing comma and space end the address.
        for (int i = to.getChildCount() - 1; i >= 0; i--)
            if (to.getChildAt(i) instanceof android.widget.MultiAutoCompleteTextView) {
                ((android.widget.MultiAutoCompleteTextView) to.getChildAt(i)).setText("bob@example.com, "); // typed in To
                break;
            }
        compose.findViewById(R.id.send_button).performClick();
        MailStandIn.await(() -> inbox("bob@example.com", "bob-pass", "Route") != null);
        // Column 6 of the row is the attachment count. It is 1 because the shared text went into
        // the body and only the gpx file is attached.
        assertEquals(1, inbox("bob@example.com", "bob-pass", "Route").getInt(6));
    }

    /** A file shared from Downloads, whose document id is its path ("raw:/storage/…"), is attached. */
    @Test
    public void aFileSharedFromDownloadsIsAttached() {
        // In the document id, %3A and %2F decode to ":" and "/", so the id reads
        // raw:/storage/emulated/0/Download/ticket.pdf and ends in the file name the tile should
        // show.
        Uri ticket = Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fstorage%2Femulated%2F0%2FDownload%2Fticket.pdf");
        shadowOf(standIn.app.getContentResolver()).registerInputStream(ticket,
                new ByteArrayInputStream("%PDF-1.4 ticket".getBytes(StandardCharsets.UTF_8)));
        // The intent has no EXTRA_TEXT, so the only visible effect is the single attachment tile.
        ComposeMessageActivity compose = compose(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, ticket).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        ViewGroup attachments = compose.findViewById(R.id.attachment_containerLayout);
        MailStandIn.await(() -> attachments.getChildCount() == 1);
        assertTrue(TestApp.texts(attachments).contains("ticket.pdf"));
    }

    @Test
    public void aMailtoToANonAddressAndATypedBadAddressAreRefusedAndAGoodOneIsSent() {
        // Uses ACTION_VIEW rather than SENDTO, and the mailto path has no "@", so no bubble should
        // be made from it.
        ComposeMessageActivity compose = compose(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:not-an-address?subject=Boots")));
        EditText subject = compose.findViewById(R.id.subject_field);
        MailStandIn.await(() -> "Boots".equals(subject.getText().toString()));
        View send = compose.findViewById(R.id.send_button);
        // An empty string means no bubble was made at all, and with no recipient the send button
        // stays disabled.
        assertEquals("", to(compose));
        assertFalse(send.isEnabled());

        // "bob@" typed in To and the subject tapped: the app's message; its Edit, and the address mended
        MultiAutoCompleteTextView field = compose.findViewById(R.id.compose_to_field_id);
        field.requestFocus();
        field.setText("bob@");
        // Moving focus away from To triggers the address check. The dialog is read with no looper
        // idle in between, so the test expects the focus change to show it at once.
        subject.requestFocus();
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestApp.texts(message.getWindow().getDecorView()).contains("Invalid email address"));
        // The positive button closes the message and leaves the bad text to be edited; send stays
        // disabled until a valid address exists.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(send.isEnabled());
        // The trailing comma turns the text into one bubble, and to() reads it back with its
        // trailing space.
        field.setText("bob@example.com,");
        assertEquals("bob@example.com ", to(compose));
        send.performClick();
        MailStandIn.await(() -> inbox("bob@example.com", "bob-pass", "Boots") != null);
    }
}
