package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/** Reply all and forward started from the reader's toolbar, or a draft reopened in the reader, composed as the app opens compose, and sent. */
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
        MessageContainerFragment reader = MailStandIn.tap(activity, subject);
        MailStandIn.await(() -> reader.getCurrentMessage() != null);
        MailStandIn.choose(reader, item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
    }

    /** The row (subject 3, attachments 6, snippet 21) of the user's inbox message whose subject ends with this. */
    private JSONArray inbox(String user, String pass, String subject) {
        try {
            JSONArray rows = new JSONArray(standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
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

    /** The received mail's HTML, quoted below the reply, is shown with no script run. */
    @Test
    public void theQuotedMailOfAReplyRunsNoScript() {
        ComposeMessageActivity compose = compose("Q3 report", R.id.action_reply_all);
        WebView quote = compose.findViewById(R.id.webview);
        MailStandIn.await(() -> shadowOf(quote).getLastLoadDataWithBaseURL() != null
                && shadowOf(quote).getLastLoadDataWithBaseURL().data.contains("Numbers are up 4% on Q2."));
        assertFalse(quote.getSettings().getJavaScriptEnabled());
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

    /**
     * With images from unknown senders hidden, forwarding bob's mail (a contact's) with an image asks
     * nothing, and replying to the shop's mail with an image asks to show its blocked images.
     */
    @Test
    public void onlyTheMailOfAnUnknownSenderAsksToShowItsBlockedImages() throws Exception {
        standIn.session.getPreferences(standIn.app).setHideImageFromUnknownSender(true); // Settings: hide images from unknown senders
        AppStandIn.registerForPush(standIn.account);
        standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"Our new boat\","
                + "\"RichBody\":\"<p>Here she is:</p><p><img src=\\\"https://boats.example/img/boat.jpg\\\" alt=\\\"Boat\\\"></p>\"}");
        MailStandIn.await(() -> inbox("alice@example.com", "alice-pass", "Our new boat") != null);
        AppStandIn.push(standIn.account, inbox("alice@example.com", "alice-pass", "Our new boat").optString(0), "Our new boat"); // bob's mail pushed

        ComposeMessageActivity forward = compose("Our new boat", R.id.action_forward);
        EditText forwardSubject = forward.findViewById(R.id.subject_field);
        MailStandIn.await(() -> "Fwd: Our new boat".equals(forwardSubject.getText().toString()));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); // no prompt

        compose("Weekly deals: 20% off hiking boots", R.id.action_reply);
        MailStandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(standIn.app.getString(R.string.compose_show_blocked_image_for_reply),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aDraftReopenedFromDraftsTakesTypingInToAndIsSent() {
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, openDraftFromDrafts()).setup().get();
        MailStandIn.await(() -> "Notes for the trip".equals(((EditText) compose.findViewById(R.id.subject_field)).getText().toString()));

        // To tapped and typed in, key after key as the keyboard sends them to the field it opened on: the
        // comma makes the address a chip in a new field, the space right after still reaches the first one
        EditText to = compose.findViewById(R.id.compose_to_field_id);
        to.requestFocus();
        for (char key : "carol@example.net, ".toCharArray())
            to.getText().insert(to.getSelectionEnd(), String.valueOf(key));
        send(compose, "Notes for the trip", "Boots, rain jacket, charger, map.");
        MailStandIn.await(() -> inbox("carol@example.net", "carol-pass", "Notes for the trip") != null);
        MailStandIn.await(() -> inbox("bob@example.com", "bob-pass", "Notes for the trip") != null);
    }

    /** A draft opened from Drafts names Drafts as its folder, also once the screen is turned. */
    @Test
    public void aDraftKeepsDraftsAsItsFolderWhenTheScreenTurns() {
        ActivityController<ComposeMessageActivity> compose = Robolectric.buildActivity(ComposeMessageActivity.class, openDraftFromDrafts()).setup();
        MailStandIn.await(() -> "Notes for the trip".equals(((EditText) compose.get().findViewById(R.id.subject_field)).getText().toString()));

        compose.recreate();
        ComposeMessageFragment fragment = (ComposeMessageFragment) compose.get().getSupportFragmentManager().findFragmentById(R.id.compose_fragment);
        assertEquals("Drafts", fragment.buildComposeMessage(false).getDraftMsgFolder());
    }

    /**
     * Drafts chosen in the drawer (its list scrolled to the row), the draft's row tapped, and in the
     * reader the draft itself: the compose intent that tap starts.
     */
    private Intent openDraftFromDrafts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(standIn.app, MainActivity.class).putExtra("first_load", false)).setup().get();
        MailStandIn.choose(main, "Drafts");
        View draft = text(MailStandIn.open(main, "Notes for the trip").getView(), "Things to pack");
        while (!draft.hasOnClickListeners())
            draft = (View) draft.getParent();
        draft.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The first view under this one showing a text that starts so. */
    private static View text(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), start);
            if (found != null)
                return found;
        }
        return null;
    }
}
