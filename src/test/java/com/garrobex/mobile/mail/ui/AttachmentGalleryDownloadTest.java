package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The attachment gallery, as the reader opens it: its page downloads the part from the stand-in's getPart. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryDownloadTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void theGalleryPageDownloadsTheAttachment() throws Exception {
        Account alice = standIn.signIn("alice@example.com", "alice-pass");
        // the reader's message, as GetMessage brings it
        JSONArray rows = new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"GetMessageList\",\"folder\":\"Inbox\"}")).getJSONObject(0).getJSONArray("rows");
        int lid = -1;
        for (int i = 0; i < rows.length(); i++) {
            if ("Q3 report".equals(rows.getJSONArray(i).getString(3))) lid = rows.getJSONArray(i).getInt(0);
        }
        JSONObject got = new JSONArray(standIn.rpcAs("alice@example.com", "alice-pass",
                "{\"action\":\"GetMessage\",\"folder\":\"Inbox\",\"uid\":" + lid + "}")).getJSONObject(0);
        FullMailMessage message = new FullMailMessage(got, true, false, true, alice.getAccountId());

        // as MessageFragment's attachment tap starts it
        ArrayList<AttachmentLink> items = new ArrayList<>(message.getAttachments2());
        Intent intent = new Intent(standIn.app, AttachmentGalleryActivity.class).putExtra("AttachmentListExtra", items)
                .putExtra("AccountId", alice.getAccountId()).putExtra("MessageGid", items.get(0).getSize())
                .putExtra("AssetId", items.get(0).getPartId());
        Robolectric.buildActivity(AttachmentGalleryActivity.class, intent).setup();

        AppStandIn.await(() -> items.get(0).getAlias() != null && new File(items.get(0).getAlias()).length() > 0);
        assertEquals("q3-report.pdf", new File(items.get(0).getAlias()).getName());
        assertEquals(true, new String(Files.readAllBytes(new File(items.get(0).getAlias()).toPath()), StandardCharsets.UTF_8).startsWith("%PDF-1.4"));

        // opened again with the server gone: the downloaded file is handed out at once, and no
        // second download starts
        standIn.server.stop();
        AttachmentLink again = AttachmentDownloadManager.getInstance().downloadAttachment2(standIn.app, items.get(0),
                alice.getAccountId(), false);
        assertEquals(items.get(0).getAlias(), again.getAlias());
    }
}
