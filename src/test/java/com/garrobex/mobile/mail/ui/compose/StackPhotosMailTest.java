/*
 * Covers attaching photos to a new mail through the photo stack picker and checks that they
 * arrive. The test opens compose from MainActivity's toolbar, fills To, subject and body, and
 * picks the photo stack in the attach chooser. It builds StackActivity from the intent compose
 * started for a result, finds the photo cells by their tag, selects two and presses Done. It hands
 * the result back to compose by hand and sends; bob's Inbox is then queried over RPC and the
 * attachment names are compared.
 */
package com.garrobex.mobile.mail.ui.compose;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.stack.StackActivity;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Photos attached from the photo stack through compose's attach button reach the recipient with the mail. */
@RunWith(RobolectricTestRunner.class)
public class StackPhotosMailTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    /**
     * Every server call in this test is made as bob, the recipient.
     */
    private String rpcAsBob(String request) throws Exception {
        return standIn.rpcAs("bob@example.com", "bob-pass", request);
    }

    /** The lid of bob's Inbox mail with this subject, or -1. */
    private int bobsMail(String subject) {
        try {
            JSONArray rows = new JSONArray(rpcAsBob("{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++)
                if (subject.equals(rows.getJSONArray(i).getString(3))) return rows.getJSONArray(i).getInt(0);
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The photo cells under the view: the outermost view that carries each photo. */
    private static void cells(View v, Map<Object, View> out) {
        // The traversal visits a parent before its children, so putIfAbsent keeps the outermost
        // view for each photo. Nested views tagged with an equal MailAttachment map to one cell.
        Object photo = v.getTag(R.id.photo_stack_photo_data_key);
        if (photo instanceof MailAttachment) out.putIfAbsent(photo, v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void twoPhotosFromThePhotoStackReachBob() throws Exception {
        standIn.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.message_list_toolbar)).getMenu().performIdentifierAction(R.id.action_compose, 0);
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup to = (ViewGroup) compose.findViewById(R.id.to_container);
        // Sets the address in every MultiAutoCompleteTextView in the To row, not only the last
        // one.
        for (int i = 0; i < to.getChildCount(); i++)
            if (to.getChildAt(i) instanceof MultiAutoCompleteTextView) ((EditText) to.getChildAt(i)).setText("bob@example.com, ");
        ((EditText) compose.findViewById(R.id.subject_field)).setText("Hike photos");
        ((EditText) compose.findViewById(R.id.text_content)).setText("Both of them.");

        // attach, the chooser's photo stack option
        compose.findViewById(R.id.attachment_button).performClick();
        // The chooser is the latest dialog after the attach tap. Its photo stack row is tapped,
        // and 200 ms of looper time lets compose start the picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.chooser_photo_stack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The picker intent is kept both to build StackActivity and to route its result back to
        // compose for the same request.
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        StackActivity stack = Robolectric.buildActivity(StackActivity.class, picker).setup().get();

        // a long press on one photo, a tap on the other, then Done
        MailStandIn.await(() -> stack.findViewById(R.id.photo_stack_first_thumb_id) != null);
        Map<Object, View> found = new LinkedHashMap<>();
        // Starting from the root view lets the search cover the whole StackActivity window, not
        // just the first thumb's parent.
        cells(stack.findViewById(R.id.photo_stack_first_thumb_id).getRootView(), found);
        List<View> cells = new ArrayList<>(found.values());
        assertEquals(2, cells.size());
        cells.get(0).performLongClick();
        cells.get(1).performClick();
        // Idling runs whatever the two taps posted before Done is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) stack.findViewById(R.id.photo_stack_toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(stack).getResultCode());
        // receiveResult hands StackActivity's result intent to compose as the answer to the picker
        // request, since the two activities are built separately.
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, shadowOf(stack).getResultIntent());
        MailStandIn.await(() -> ((ViewGroup) compose.findViewById(R.id.attachment_containerLayout)).getChildCount() == 2);

        compose.findViewById(R.id.send_button).performClick();

        MailStandIn.await(() -> bobsMail("Hike photos") > 0);
        // The lid from the Inbox row is used as the uid of GetMessage, whose first object lists
        // the attachments.
        JSONArray atts = new JSONArray(rpcAsBob("{\"action\":\"GetMessage\",\"uid\":\"" + bobsMail("Hike photos") + "\"}"))
                .getJSONObject(0).getJSONArray("attachments");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < atts.length(); i++) names.add(atts.getJSONObject(i).getString("name"));
        assertEquals(new HashSet<>(Arrays.asList("hike.png", "lake.png")), new HashSet<>(names));
        // Comparing sets ignores order, and the size check catches a duplicate that the set would
        // hide, so each of hike.png and lake.png must appear exactly once.
        assertEquals(2, names.size());
    }
}
