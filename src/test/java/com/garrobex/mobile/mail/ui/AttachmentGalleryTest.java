package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mail.ui.message.MessageContainerFragment;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.AttachmentColumns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The reader's attachment tile opens the gallery over "Photos from the hike" (two PNGs): each page
 * downloads its part from the server; the download button asks for storage and
 * saves the shown one to Downloads; the share button opens its file through the file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentGalleryTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Test
    public void theGalleryDownloadsSavesAndOpensTheAttachments() throws Exception {
        standIn.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageContainerFragment reader = MailStandIn.tap(main, "Photos from the hike");
        MailStandIn.await(() -> reader.getCurrentMessage() != null && reader.getCurrentMessage().getView() != null
                && ((ViewGroup) reader.getCurrentMessage().getView().findViewById(R.id.message_attachment_container)).getChildCount() == 2);

        // the second tile (lake.png) opens the gallery on its page
        ((ViewGroup) reader.getCurrentMessage().getView().findViewById(R.id.message_attachment_container)).getChildAt(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(AttachmentGalleryActivity.class.getName(), opened.getComponent().getClassName());
        AttachmentGalleryActivity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class, opened).setup().get();
        ViewPager pager = gallery.findViewById(R.id.gallery_viewpager);
        assertEquals(1, pager.getCurrentItem());

        // both pages download the server's bytes and keep the file in the part's row
        JSONArray seeded = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8))
                .getJSONArray("accounts").getJSONObject(0).getJSONArray("messages").getJSONObject(4).getJSONArray("attachments");
        for (int i = 0; i < 2; i++) {
            String name = seeded.getJSONObject(i).getString("name");
            byte[] bytes = Base64.decode(seeded.getJSONObject(i).getString("base64"), Base64.DEFAULT);
            MailStandIn.await(() -> new File(recorded(name)).length() == bytes.length);
            assertArrayEquals(bytes, Files.readAllBytes(Paths.get(recorded(name))));
        }
        byte[] lake = Files.readAllBytes(Paths.get(recorded("lake.png")));

        // download: storage is asked for, granted as Android does, and the shown file lands in Downloads
        gallery.findViewById(R.id.attachment_download_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(standIn.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lake.png");
        assertArrayEquals(lake, Files.readAllBytes(saved.toPath()));

        // share: the file goes to a viewer through the file provider, with read access
        gallery.findViewById(R.id.attachment_share_button).performClick();
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.garrobex.mobile.altomail.fileprovider/cache/lake.png", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** The file kept in the attachment row of the part with the name. */
    private String recorded(String name) {
        try (Cursor c = standIn.app.getContentResolver().query(AttachmentColumns.contentUri, new String[] { "filename" },
                "name=?", new String[] { name }, null)) {
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        }
    }
}
