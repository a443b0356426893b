package com.garrobex.mobile.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MainApplication;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.models.MessageCache;
import com.garrobex.mobile.mail.notifications.UAReceiver;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.StartActivity;
import com.garrobex.mobile.mailcore.StandIn;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.LazyLoaderHelper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: alice signed in on the stand-in, the app's session (MainApplication's) pointed at
 * it through its server setting and holding the account, and the app opened from its launcher.
 */
public final class SignedInApp {
    public final StandIn standIn;
    public final Application app;
    public final DataModel session;
    public final Account account;

    public SignedInApp() throws Exception {
        standIn = new StandIn();
        app = (Application) standIn.context;
        // signed in, with the folders and inbox the sign-in's preload brings
        Account signedIn = standIn.signIn("alice@example.com", "alice-pass");
        Boolean[] listed = new Boolean[1];
        new LazyLoaderHelper(standIn.host, (req, ok, code, tag, value) -> listed[0] = ok).preloadInbox(signedIn, false);
        StandIn.await(() -> listed[0] != null);
        // the app process starts with the account stored, as after a sign-in and a restart
        AppGlobals.initialized = false;
        MessageCache.getInstance().clearCache(); // a static of the process, kept between tests
        ((MainApplication) app).onCreate();
        session = AppGlobals.getSession();
        session.getPreferences().setJasVagrantHost(standIn.server.baseUrl());
        session.resetEnvironment(14);
        assertTrue(session.isSessionReady());
        account = session.getAccountManager().getPrimaryAccount();
    }

    /**
     * The push channel comes up; the app registers the device for its accounts after
     * RegisterDeviceHelper's delay, and the reply gives the account its push tag and guid.
     */
    public void registerForPush() {
        app.sendBroadcast(new Intent("com.urbanairship.push.CHANNEL_UPDATED").setClass(app, UAReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        StandIn.await(() -> !TextUtils.isEmpty(account.getGuid()));
    }

    public void stop() {
        standIn.stop();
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
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews of the view, top to bottom. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
