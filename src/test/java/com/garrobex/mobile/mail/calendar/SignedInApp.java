package com.garrobex.mobile.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mailcore.account.Account;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: AppStandIn with alice signed in as a user signs in (the app's session pointed at the
 * stand-in and holding the account, her inbox preloaded), and the app opened from its launcher.
 * As a JUnit rule it stops the server after the test.
 */
public final class SignedInApp extends ExternalResource {
    public final AppStandIn standIn = new AppStandIn();
    public final Application app = standIn.app;
    public final DataModel session = standIn.session;
    public final Account account;

    public SignedInApp() {
        try {
            account = standIn.signIn("alice@example.com", "alice-pass");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        assertTrue(session.isSessionReady());
    }

    /** The user lets the app use the device calendar (the calendar's first run asks). */
    public SignedInApp allowCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return this;
    }

    /**
     * Time passes as it does in the app: the app registers the device for alice on the push channel
     * Urban Airship reported after take-off, after RegisterDeviceHelper's delay, and the reply gives
     * the account its push tag and guid.
     */
    public void registerForPush() {
        AppStandIn.registerForPush(account);
    }

    public void stop() {
        standIn.stop();
    }

    @Override
    protected void after() {
        stop();
    }

    /** The launcher starts StartActivity, which routes the signed-in user to MainActivity. */
    public MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
        Robolectric.buildActivity(StartActivity.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Runs the main looper, moving its clock on as real time passes, so that delayed posts (the
     * calendar's delayed sync) run too, until the condition holds.
     */
    public static void await(BooleanSupplier condition) {
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The texts of the shown TextViews of the view, top to bottom. */
    public static List<String> texts(View view) {
        return TestApp.texts(view);
    }
}
