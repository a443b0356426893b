/*
 * Checks that StartActivity stops at the final-shutdown dialog once the app's config calls for it.
 * The test copies the server seed with show_shutdown_notice set to true, starts a server on that
 * copy, and points the restarted app at it. It then waits for isShutdownApp, so the config is
 * saved before the launch. Finally it asserts that the dialog shows with the shutdown title, that
 * no activity is started, and that OK finishes StartActivity.
 */
package com.garrobex.mobile.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.stubs.server.StubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

/** The end-of-life check at start: once the server's config calls for the final shutdown, the launch ends at its dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityChecksTest {

    @Test
    public void theFinalShutdownDialogEndsTheStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the stand-in's app config calls for the final shutdown
        JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
        // Only this flag differs from the seed file, which is read by a path relative to the
        // working directory.
        seed.getAsJsonObject("appConfig").getAsJsonObject("settings").addProperty("show_shutdown_notice", true);
        StubServer server = new StubServer(Files.writeString(Files.createTempFile("seed", ".json"), seed.toString())).start(0);
        // the app, started on that server, fetches its config
        TestApp.pointAt(server.baseUrl());
        TestApp.restart();
        // The launch waits until the fetched config has set the shutdown preference in the
        // session.
        StandIn.await(() -> TestApp.session().getPreferences().isShutdownApp());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.final_shutdown_title),
                ((TextView) dialog.findViewById(R.id.message_title_view)).getText().toString());
        // No started intent means the dialog took the place of every other screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // OK closes the app; nothing else is opened
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(start.isFinishing());
        // After OK, the activity is finishing and still nothing else has been started.
        assertNull(shadowOf(app).getNextStartedActivity());
        server.stop();
    }
}
