/*
 * Exercises Help's Report a problem screen, reached from SettingsSubActivity with ACTIVITY_TYPE 7.
 * The first test routes every https connection to an in-memory HttpURLConnection that records the
 * request body in upload and answers 200 OK. It then checks that the posted form carries the typed
 * text and the log part. The second test picks a 20-byte file as a screenshot through the picker's
 * result and checks the tile's size label. Clicks and following started screens go through
 * SettingsJobsTest's helpers.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.List;

/** Help → Report a problem, with "send log file" left ticked: the upload carries the app log. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackLogTest {
    @Rule
    public final MailStandIn mail = new MailStandIn();

    /** What the report posts to its fixed https address; each test class runs in its own JVM. */
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();

    @Test
    public void aReportWithTheLogTickedIsSentWithTheLog() throws Exception {
        // Installed before signIn, so every https URL opened afterwards gets this connection; for
        // other protocols the factory returns null and the default handler stays.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    // Every write lands in upload, and connect and disconnect do nothing, so no
                    // network is used.
                    @Override public OutputStream getOutputStream() { return upload; }
                    @Override public int getResponseCode() { return HTTP_OK; }
                    @Override public String getResponseMessage() { return "OK"; }
                    @Override public InputStream getInputStream() { return new ByteArrayInputStream(new byte[0]); }
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
        mail.signIn();

        // Help: "enable logging" switched on, then "Report a problem"
        SettingsSubActivity help = Robolectric.buildActivity(SettingsSubActivity.class,
                new Intent().putExtra("ACTIVITY_TYPE", 7)).setup().get();
        // Logging is switched on before the report, so lines are written for the log part to
        // carry.
        SettingsJobsTest.click(help, R.id.enable_log_button);
        SettingsJobsTest.click(help, R.id.report_clickable);
        SettingsSecondaryActivity report = SettingsJobsTest.follow(help, SettingsSecondaryActivity.class);
        ((EditText) report.findViewById(R.id.text_content)).setText("The inbox does not refresh");
        ((Toolbar) report.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send_feedback, 0);

        MailStandIn.await(report::isFinishing); // the screen closes once the report is sent
        String body = upload.toString("UTF-8");
        // Spaces in the text appear as + in the form-encoded body.
        assertTrue(body, body.contains("The+inbox+does+not+refresh"));
        // the log part carries the lines logged meanwhile, e.g. typing the text enabled Send
        String log = body.substring(body.indexOf("name=\"f_attach_log\""));
        assertTrue(log, log.contains("[MailApp - FeedbackFragment] - enable send"));
    }

    /** A screenshot picked for the report shows its size on its tile. */
    @Test
    public void aPickedScreenshotTileShowsItsSize() throws Exception {
        mail.signIn();
        SettingsSubActivity help = Robolectric.buildActivity(SettingsSubActivity.class,
                new Intent().putExtra("ACTIVITY_TYPE", 7)).setup().get();
        SettingsJobsTest.click(help, R.id.report_clickable);
        SettingsSecondaryActivity report = SettingsJobsTest.follow(help, SettingsSecondaryActivity.class);
        // Storage read permission is granted before the attachment button is clicked.
        shadowOf(report.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SettingsJobsTest.click(report, R.id.attachment_button);
        Intent picker = shadowOf(report).getNextStartedActivityForResult().intent;
        File shot = new File(report.getFilesDir(), "screen.png");
        // A 20-byte file, whose tile should read 20B.
        Files.write(shot.toPath(), new byte[20]);
        // The picker's result carries the file's URI as data, as a chooser returns it.
        shadowOf(report).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        List<String> texts = TestApp.texts(report.findViewById(R.id.attachment_container));
        assertTrue(texts.toString(), texts.contains("20B"));
    }
}
