package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.attachment.AttachmentManager;
import com.garrobex.mobile.mail.models.MessageCache;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Compose and send: ComposeMessageActivity as the compose button opens it, send to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ComposeAndSendTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /**
     * Returns the raw GetMessageList response for one folder as the given user. Callers either
     * search it as plain text with contains, which matches a subject or body anywhere in the
     * response, or parse it in row.
     */
    private String folder(String user, String pass, String folder) throws Exception {
        return standIn.rpcAs(user, pass, "{\"action\":\"GetMessageList\",\"folder\":\"" + folder + "\"}");
    }

    /** The stand-in's row (lid 0, subject 3, answered 12, snippet 21) of the first message with this subject. */
    private JSONArray row(String user, String pass, String folder, String subject) throws Exception {
        // The response is a JSON array whose first object carries "rows", and each row is itself
        // an array read by column index.
        JSONArray rows = new JSONArray(folder(user, pass, folder)).getJSONObject(0).getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            // Column 3 holds the subject, and the loop returns the first row that matches exactly.
            // When nothing matches it returns null, so callers can assert that a message is absent
            // as well as present.
            if (subject.equals(rows.getJSONArray(i).getString(3))) return rows.getJSONArray(i);
        }
        return null;
    }

    private int contacts() {
        // Counts the rows the app's contact provider returns for its contact URI.
        // Try-with-resources closes the cursor, and it skips the close when query returns null,
        // which is then counted as 0.
        try (android.database.Cursor c = standIn.app.getContentResolver().query(
                com.garrobex.mobile.mailcore.provider.MailProviderContract.AltoContactColumns.contentUri, null, null, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /**
     * Only the body and the send tap happen here, so callers set the recipients and subject first.
     */
    private void send(ComposeMessageActivity activity, String body) {
        ((EditText) activity.findViewById(R.id.text_content)).setText(body);
        activity.findViewById(R.id.send_button).performClick();
    }

    private static MultiAutoCompleteTextView field(ViewGroup container) {
        // Scans the children from the last one down and returns the last MultiAutoCompleteTextView
        // in the row. It throws an AssertionError when the row has none, which fails the test at
        // once instead of surfacing later as a NullPointerException.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (container.getChildAt(i) instanceof MultiAutoCompleteTextView) return (MultiAutoCompleteTextView) container.getChildAt(i);
        }
        throw new AssertionError("no input field");
    }

    @Test
    public void aNewMessageLandsInSentAndInTheRecipientsInbox() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        // A bare intent with no extras opens compose for a new message.
        Intent intent = new Intent(standIn.app, ComposeMessageActivity.class);
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();

        // Every test in this class enters addresses with a trailing ", ", as typed into a
        // recipient field that takes comma-separated entries.
        field((ViewGroup) activity.findViewById(R.id.to_container)).setText("bob@example.com, ");
        ((EditText) activity.findViewById(R.id.subject_field)).setText("Trail map");
        send(activity, "See you at the trailhead.");

        // folder declares Exception, so each await condition here catches it and rethrows it as an
        // AssertionError, which fails the test instead of being swallowed.
        AppStandIn.await(() -> {
            try {
                return folder("bob@example.com", "bob-pass", "Inbox").contains("Trail map");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Checked only after bob's inbox shows the mail, so the Sent copy is expected to exist by
        // then without a further wait.
        assertTrue(folder("alice@example.com", "alice-pass", "Sent").contains("Trail map"));
    }

    @Test
    public void aReplyGoesToTheSenderAndMarksTheOriginalAnswered() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        standIn.preloadInbox(alice);
        // Column 0 of the matching row is the local id that the reply intent below passes as
        // replyOrForwardMessageId.
        int lid = row("alice@example.com", "alice-pass", "Inbox", "Lunch on Friday?").getInt(0);
        // The compose type extra, the original's id, its folder and the account id together point
        // compose at the message being replied to.
        Intent intent = new Intent(standIn.app, ComposeMessageActivity.class)
                .putExtra("com.garrobex.mobile.mail.ui.compose.composeType", 7)
                .putExtra("replyOrForwardMessageId", lid).putExtra("folderName", "Inbox").putExtra("accountId", alice.getAccountId());
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        EditText subject = (EditText) activity.findViewById(R.id.subject_field);
        // The "RE: " subject shows up once compose has loaded the original, so sending before this
        // wait could go out without the reply data.
        AppStandIn.await(() -> "RE: Lunch on Friday?".equals(subject.getText().toString()));

        send(activity, "Friday works for me.");

        AppStandIn.await(() -> {
            try {
                return row("alice@example.com", "alice-pass", "Inbox", "Lunch on Friday?").getInt(12) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Matched as text anywhere in bob's inbox response, so the reply body has to appear in his
        // listing.
        assertTrue(folder("bob@example.com", "bob-pass", "Inbox").contains("Friday works for me."));
    }

    @Test
    public void aRecipientPickedFromTheAddressBookSuggestionsGetsTheMessage() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        Intent intent = new Intent(standIn.app, ComposeMessageActivity.class);
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        MultiAutoCompleteTextView to = field((ViewGroup) activity.findViewById(R.id.to_container));

        // Waits until the provider holds all four contacts, so the typed text below is matched
        // against the full list.
        AppStandIn.await(() -> contacts() == 4);
        to.requestFocus();
        // Inserting at the cursor instead of calling setText mimics keys pressed in the field,
        // which is what should bring up suggestions.
        to.getText().insert(to.getSelectionEnd(), "chen"); // typed
        // "chen" must narrow the suggestions to exactly one entry before the drop-down is opened.
        AppStandIn.await(() -> to.getAdapter().getCount() == 1);
        // the suggestion is tapped in the drop-down
        to.showDropDown();
        // The drop-down's ListView is read from the widget's private mPopup field by reflection,
        // so the click below goes through the same list a user taps.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).getListView();
        // The adapter builds the row view for position 0, which is the single suggestion left, and
        // performItemClick delivers it with its position and item id.
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, dropDown.getAdapter().getItemId(0));
        ((EditText) activity.findViewById(R.id.subject_field)).setText("Slides");
        send(activity, "The slides are attached.");

        AppStandIn.await(() -> {
            try {
                // carol's inbox can only hold "Slides" if the tapped suggestion became a
                // recipient, since no address was typed in full.
                return folder("carol@example.net", "carol-pass", "Inbox").contains("Slides");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aFileChosenInTheFilePickerIsUploadedAndSentWithTheMessage() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(standIn.app, ComposeMessageActivity.class)).setup().get();
        field((ViewGroup) activity.findViewById(R.id.to_container)).setText("bob@example.com, ");
        ((EditText) activity.findViewById(R.id.subject_field)).setText("Route");

        // attach, the chooser's file option, and the picker returns a file
        activity.findViewById(R.id.attachment_button).performClick();
        // The attach button shows a chooser dialog, and the newest dialog is that chooser.
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.android_file_picker).performClick();
        // Advances the main looper by 200 ms so tasks the click posted, with or without a short
        // delay, run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The picker must have been started for a result, and its action must be
        // ACTION_GET_CONTENT.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The file is written into the app's own files directory, so the file URI handed back
        // below points to real content.
        File file = new File(standIn.app.getFilesDir(), "route.gpx");
        Files.write(file.toPath(), "<gpx>trailhead</gpx>".getBytes(StandardCharsets.UTF_8));
        // Hands the file URI back as the picker's successful result, as the system would after a
        // user's choice.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The attachment container may not exist until an attachment is added, hence the null
        // check before its children are counted.
        AppStandIn.await(() -> activity.findViewById(R.id.attachment_containerLayout) != null
                && ((ViewGroup) activity.findViewById(R.id.attachment_containerLayout)).getChildCount() > 0);

        send(activity, "The route is attached.");

        AppStandIn.await(() -> {
            try {
                JSONArray row = row("bob@example.com", "bob-pass", "Inbox", "Route");
                // row returns null until the message arrives, which this check allows for. Column
                // 6 must then read 1.
                return row != null && row.getInt(6) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aPhotoTakenWithTheCameraShowsItsSizeOnItsTile() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(standIn.app, ComposeMessageActivity.class)).setup().get();
        // Camera permission is granted before the chooser's camera option is tapped.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // attach, the chooser's camera option, and the camera writes its photo to the given output
        activity.findViewById(R.id.attachment_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chooser_camera).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera intent names its output URI in EXTRA_OUTPUT. The test writes the photo under
        // that URI's last path segment in the attachment cache directory.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Exactly 20 bytes are written, so the tile's size text is expected to read "20B".
        Files.write(new File(AttachmentManager.getCacheDir(), output.getLastPathSegment()).toPath(), new byte[20]);
        // The result intent is null because the photo is read from the output location, not from
        // the returned data.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        ViewGroup attachments = activity.findViewById(R.id.attachment_containerLayout);
        AppStandIn.await(() -> attachments.getChildCount() == 1);
        // The tile's texts are also the failure message, so a wrong size shows what the tile did
        // display.
        assertTrue(TestApp.texts(attachments).toString(), TestApp.texts(attachments).contains("20B"));
    }

    @Test
    public void savingOnClosingKeepsTheMessageAsADraftAndSendsNothing() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        ActivityController<ComposeMessageActivity> controller = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(standIn.app, ComposeMessageActivity.class)).setup();
        ComposeMessageActivity activity = controller.get();
        field((ViewGroup) activity.findViewById(R.id.to_container)).setText("bob@example.com, ");
        ((EditText) activity.findViewById(R.id.subject_field)).setText("Packing list");
        ((EditText) activity.findViewById(R.id.text_content)).setText("Tent, stove, map.");
        // Runs pause, save state and resume on the controller before closing, so the draft path is
        // checked after an autosave.
        controller.pause().saveInstanceState(new Bundle()).resume(); // autosaved while another app was on top

        activity.findViewById(R.id.close_button).performClick();
        // Closing with unsent content shows an AlertDialog, which is the latest dialog at this
        // point.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // Save draft

        AppStandIn.await(() -> {
            try {
                return row("alice@example.com", "alice-pass", "Drafts", "Packing list") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // row gives null when no message matches, so these two assertions prove nothing was
        // delivered to bob or filed in alice's Sent.
        assertEquals(null, row("bob@example.com", "bob-pass", "Inbox", "Packing list"));
        assertEquals(null, row("alice@example.com", "alice-pass", "Sent", "Packing list"));
    }

    /**
     * Wraps row's checked exception in an AssertionError, so it can be called straight from await
     * conditions.
     */
    private boolean has(String user, String pass, String folder, String subject) {
        try {
            return row(user, pass, folder, subject) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The addresses of the recipient row's chips. */
    private static List<String> chips(ComposeMessageActivity compose, int row) {
        // Only children tagged with an EmailAddress under compose_contacts_person count as chips.
        // The input field and other views are skipped, and the addresses come back in the row's
        // child order.
        List<String> out = new ArrayList<>();
        ViewGroup container = compose.findViewById(row);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).getTag(R.id.compose_contacts_person) != null)
                out.add(((EmailAddress) container.getChildAt(i).getTag(R.id.compose_contacts_person)).getAddress());
        return out;
    }

    /** The field tapped and typed in, key after key as the keyboard sends them. */
    private static void type(EditText field, String keys) {
        // Each character is inserted separately at the cursor, so the field reacts after every key
        // instead of once to the whole string.
        field.requestFocus();
        for (char key : keys.toCharArray())
            field.getText().insert(field.getSelectionEnd(), String.valueOf(key));
    }

    @Test
    public void aDraftSavedInComposeAndReopenedFromDraftsIsSentToItsRecipientsAndOneMore() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        // READ_CONTACTS is granted before compose opens.
        shadowOf(standIn.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppStandIn.registerForPush(alice);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // composed from the toolbar (a typo in To cleared and typed again), autosaved while away, closed: Save draft
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.action_compose, 0);
        // Compose is built from the exact intent MainActivity started when its compose item was
        // chosen.
        ActivityController<ComposeMessageActivity> composing = Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ComposeMessageActivity draft = composing.get();
        EditText to = draft.findViewById(R.id.compose_to_field_id);
        // The misspelled address is typed and then the whole field is cleared, so only the retyped
        // address should end up as a chip.
        type(to, "bob@exmaple");
        to.getText().clear();
        type(to, "bob@example.com, ");
        // The Cc row is toggled into view before its field is typed into.
        draft.findViewById(R.id.show_cc_from_toggle_bt).performClick();
        type(draft.findViewById(R.id.compose_cc_field_id), "carol@example.net, ");
        ((EditText) draft.findViewById(R.id.subject_field)).setText("Plans for the lake");
        ((EditText) draft.findViewById(R.id.text_content)).setText("Paddles, dry bags, lunch.");
        composing.pause().saveInstanceState(new Bundle()).resume();
        draft.findViewById(R.id.close_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStandIn.await(() -> has("alice@example.com", "alice-pass", "Drafts", "Plans for the lake"));

        // later, the draft opened from Drafts; bob's mail pushed meanwhile refreshes the lists, which empties the cache
        MailStandIn.choose(main, "Drafts");
        MessageContainerFragment reader = MailStandIn.open(main, "Plans for the lake");
        standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"Canoe?\",\"PlainBody\":\"Yes.\"}");
        // Column 0 of bob's new message is read as a string and sent with the push notification
        // for it.
        String mid = row("alice@example.com", "alice-pass", "Inbox", "Canoe?").getString(0);
        AppStandIn.push(alice, mid, "Canoe?");
        // Waits until the cache no longer holds the full copy of the open draft, found by the
        // local id of the reader's first message, so the edit below runs without it cached.
        AppStandIn.await(() -> MessageCache.getInstance().lookupFull(alice.getAccountId(), reader.getCurrentMessage().getMessages().valueAt(0).getLocalId()) == null);

        // Edit draft in the reader: compose holds To, Cc, subject and body; alice herself typed in To, and sent
        View edit = reader.getCurrentMessage().getView().findViewById(R.id.collapsed_message_header_snippet);
        // Climbs from the header snippet through its parents to the first view with a click
        // listener, which is the one that starts editing.
        while (!edit.hasOnClickListeners())
            edit = (View) edit.getParent();
        edit.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // If no activity was started, the failure message shows the latest toast's text.
        assertNotNull(ShadowToast.getTextOfLatestToast(), started);
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, started).setup().get();
        AppStandIn.await(() -> "Plans for the lake".equals(((EditText) compose.findViewById(R.id.subject_field)).getText().toString()));
        // Each chips list prints as "[address]", so the joined string pins bob alone in To and
        // carol alone in Cc.
        assertEquals("[bob@example.com] [carol@example.net]", chips(compose, R.id.to_container) + " " + chips(compose, R.id.cc_container));
        assertTrue(((EditText) compose.findViewById(R.id.text_content)).getText().toString().contains("Paddles, dry bags, lunch."));
        // A third recipient, alice herself, is typed into To on top of the restored chips before
        // sending.
        type(compose.findViewById(R.id.compose_to_field_id), "alice@example.com, ");
        compose.findViewById(R.id.send_button).performClick();
        // All three inboxes must receive the draft's subject, so the restored recipients and the
        // added one are all sent to.
        AppStandIn.await(() -> has("bob@example.com", "bob-pass", "Inbox", "Plans for the lake")
                && has("carol@example.net", "carol-pass", "Inbox", "Plans for the lake") && has("alice@example.com", "alice-pass", "Inbox", "Plans for the lake"));
    }

    @Test
    public void aReplyToAMessageNotStoredYetIsFilledFromTheServer() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        // sent after the inbox was loaded: the message is only on the server
        standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"Dinner on Saturday?\",\"PlainBody\":\"7pm?\"}");
        int lid = row("alice@example.com", "alice-pass", "Inbox", "Dinner on Saturday?").getInt(0);
        Intent intent = new Intent(standIn.app, ComposeMessageActivity.class)
                .putExtra("com.garrobex.mobile.mail.ui.compose.composeType", 7)
                .putExtra("replyOrForwardMessageId", lid).putExtra("folderName", "Inbox").putExtra("accountId", alice.getAccountId());
        ComposeMessageActivity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent).setup().get();
        EditText subject = (EditText) activity.findViewById(R.id.subject_field);
        // The "RE: " subject appears only once compose has filled the reply from the original
        // message.
        AppStandIn.await(() -> "RE: Dinner on Saturday?".equals(subject.getText().toString()));

        send(activity, "Friday suits me.");

        AppStandIn.await(() -> {
            try {
                return folder("bob@example.com", "bob-pass", "Inbox").contains("Friday suits me.");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
