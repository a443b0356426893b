/*
 * Tests the attachment gallery against a signed-in account. A helper fetches the "Q3 report"
 * message with the GetMessageList and GetMessage calls and builds its attachment list through
 * FullMailMessage. Each test then starts AttachmentGalleryActivity with that list and the account
 * id as intent extras. The first test waits for the first attachment's file to be downloaded, then
 * stops the server and checks that AttachmentDownloadManager hands back the same path. The second
 * registers two other apps and uses a subclass that records grantUriPermission calls, checking
 * that opening the file grants read access to the PDF viewer alone.
 */
package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The attachment gallery, as the reader opens it: its page downloads the part from the stand-in's getPart. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryDownloadTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void theGalleryPageDownloadsTheAttachment() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        // as MessageFragment's attachment tap starts it
        ArrayList<AttachmentLink> items = q3ReportAttachments(alice);
        Intent intent = new Intent(standIn.app, AttachmentGalleryActivity.class).putExtra("AttachmentListExtra", items)
                .putExtra("AccountId", alice.getAccountId()).putExtra("MessageGid", items.get(0).getSize())
                .putExtra("AssetId", items.get(0).getPartId());
        Robolectric.buildActivity(AttachmentGalleryActivity.class, intent).setup();

        // The condition reads the alias of items.get(0), so it passes only once the download has
        // set that alias and the file holds at least one byte; the reads below then see a written
        // file.
        AppStandIn.await(() -> items.get(0).getAlias() != null && new File(items.get(0).getAlias()).length() > 0);
        assertEquals("q3-report.pdf", new File(items.get(0).getAlias()).getName());
        assertEquals(true, new String(Files.readAllBytes(new File(items.get(0).getAlias()).toPath()), StandardCharsets.UTF_8).startsWith("%PDF-1.4"));

        // opened again with the server gone: the downloaded file is handed out at once, and no
        // second download starts
        standIn.server.stop();
        // The server is stopped, so a new download could not succeed; getting the same alias back
        // shows the file from the first download was returned.
        AttachmentLink again = AttachmentDownloadManager.getInstance().downloadAttachment2(standIn.app, items.get(0),
                alice.getAccountId(), false);
        assertEquals(items.get(0).getAlias(), again.getAlias());
    }

    @Test
    public void openingTheFileLetsOnlyItsViewersReadIt() throws Exception {
        // two other apps: a PDF viewer, and one that takes any VIEW with no data
        ShadowPackageManager apps = shadowOf(standIn.app.getPackageManager());
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        ComponentName other = new ComponentName("com.example.other", "com.example.other.MainActivity");
        // An intent that carries PDF data matches this filter by its MIME type; the dataless
        // filter below lists no type, so it cannot match an intent that has one.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        IntentFilter dataless = new IntentFilter(Intent.ACTION_VIEW);
        // Both filters need CATEGORY_DEFAULT, or an implicit VIEW intent would not resolve to
        // either activity.
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        dataless.addCategory(Intent.CATEGORY_DEFAULT);
        apps.addActivityIfNotPresent(viewer);
        apps.addIntentFilterForActivity(viewer, pdf);
        apps.addActivityIfNotPresent(other);
        apps.addIntentFilterForActivity(other, dataless);

        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        ArrayList<AttachmentLink> items = q3ReportAttachments(alice);
        Intent intent = new Intent(standIn.app, AttachmentGalleryActivity.class).putExtra("AttachmentListExtra", items)
                .putExtra("AccountId", alice.getAccountId()).putExtra("MessageGid", items.get(0).getSize())
                .putExtra("AssetId", items.get(0).getPartId());
        // The recording subclass is built in place of the plain gallery, so every package granted
        // read access lands in its list.
        GrantsKept gallery = Robolectric.buildActivity(GrantsKept.class, intent).setup().get();
        // the downloaded PDF shows as a document icon; the reader taps it to open the file
        AppStandIn.await(() -> gallery.findViewById(R.id.attachment_icon_view).hasOnClickListeners());
        gallery.findViewById(R.id.attachment_icon_view).performClick();
        // Exactly one grant, to the viewer, is expected; a grant to the other app or a repeated
        // grant would change the list and fail this check.
        assertEquals(Arrays.asList("com.example.viewer"), gallery.granted);
    }

    /** The gallery, keeping the packages it grants read access to. */
    public static class GrantsKept extends AttachmentGalleryActivity {
        /**
         * Appended in call order with duplicates kept, so the assertion also catches a package
         * being granted twice.
         */
        final List<String> granted = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            granted.add(toPackage);
            // Passing the call on keeps the real grant in place, so only recording is added.
            super.grantUriPermission(toPackage, uri, modeFlags);
        }
    }

    /** The attachments of alice's "Q3 report", the reader's message as GetMessage brings it. */
    private ArrayList<AttachmentLink> q3ReportAttachments(Account alice) throws Exception {
        JSONArray rows = new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
        // If no row has the subject, lid stays -1 and GetMessage is asked for that uid.
        int lid = -1;
        for (int i = 0; i < rows.length(); i++) {
            // Each row is an array with the subject at index 3 and the lid at index 0; the loop
            // does not break, so the last matching row wins.
            if ("Q3 report".equals(rows.getJSONArray(i).getString(3))) lid = rows.getJSONArray(i).getInt(0);
        }
        JSONObject got = new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"GetMessage\",\"folder\":\"Inbox\",\"uid\":" + lid + "}")).getJSONObject(0);
        // The result is copied into an ArrayList, the type the intent extra is given.
        return new ArrayList<>(new FullMailMessage(got, true, false, true, alice.getAccountId()).getAttachments2());
    }
}
