/*
 * Bob sends alice a HEIC photo, and the photo stack (launch type 2) is opened for her account. The
 * test gathers every visible preview button, keyed by the file name of its photo, until the three
 * photos are present. It clicks each button and builds ImagePreviewerActivity from the intent the
 * stack started. For each file it records whether the image view or the icon view is showing once
 * that view appears.
 */
package com.garrobex.mobile.mail.stack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The photo stack's preview button opens ImagePreviewerActivity: an image file shows as the image, another as its file icon. */
@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /** The shown preview buttons of the stack's photos, under the view. */
    private static void previews(View view, Map<String, View> into) {
        // Only views tagged with a MailAttachment and carrying one of the three preview button ids
        // count; all other views are only descended into.
        Object photo = view.getTag(R.id.photo_stack_photo_data_key);
        // isShown skips preview buttons in thumb layouts that aren't displayed. The map is keyed
        // by file name, so a second button for the same photo replaces the first.
        if (view.isShown() && photo instanceof MailAttachment && (view.getId() == R.id.stack_two_thumbs_preview
                || view.getId() == R.id.stack_three_thumbs_preview || view.getId() == R.id.stack_four_thumbs_preview))
            into.put(((MailAttachment) photo).getFileName(), view);
        // Depth-first walk over the whole view tree under the given view.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) previews(((ViewGroup) view).getChildAt(i), into);
    }

    @Test
    public void anImagePreviewsAsTheImageAndAnotherFileAsItsIcon() throws Exception {
        // Bob's mail client sends alice a photo his phone took
        standIn.sendFilesAs("bob@example.com", "bob-pass", "alice@example.com", "Sunset", "image/heic",
                "ftypheic".getBytes(StandardCharsets.UTF_8), "sunset.heic");
        standIn.signIn("alice@example.com", "alice-pass");
        Account account = null;
        // Takes the last account with a positive id; accounts with an id of zero or less are
        // passed over.
        for (Account a : standIn.session.getAccountManager().getAccounts()) if (a.getAccountId() > 0) account = a;
        StackActivity stack = Robolectric.buildActivity(StackActivity.class, new Intent(standIn.app, StackActivity.class)
                .putExtra("StackActivity.launchAccountId", account.getAccountId()).putExtra("StackActivity.launchStackType", 2)).setup().get();
        Map<String, View> previews = new HashMap<>();
        // The same map is filled again on each poll, so it only grows; the wait ends once it holds
        // exactly three names: the seeded hike.png and lake.png plus Bob's sunset.heic.
        AppStandIn.await(() -> { previews(stack.getWindow().getDecorView(), previews); return previews.size() == 3; });

        Map<String, Boolean> shownAsImage = new HashMap<>();
        for (Map.Entry<String, View> preview : previews.entrySet()) {
            // The click makes the stack start the viewer; getNextStartedActivity then takes that
            // intent off the queue, so each pass of the loop gets its own viewer.
            preview.getValue().performClick();
            ImagePreviewerActivity viewer = Robolectric.buildActivity(ImagePreviewerActivity.class,
                    shadowOf(stack).getNextStartedActivity()).setup().get();
            View image = viewer.findViewById(R.id.attachment_imageview), icon = viewer.findViewById(R.id.attachment_icon_view);
            // The two views are read only after one of them shows, so the recorded result isn't
            // taken before the file has loaded.
            AppStandIn.await(() -> image.isShown() || icon.isShown()); // once downloaded
            shownAsImage.put(preview.getKey(), image.isShown());
        }
        // Map equality ignores order, so the order in which the HashMap was walked doesn't matter.
        assertEquals(Map.of("hike.png", true, "lake.png", true, "sunset.heic", false), shownAsImage);
    }
}
