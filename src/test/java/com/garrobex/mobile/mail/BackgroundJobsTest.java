/*
 * Robolectric tests on the application set up by the MailStandIn rule. The first finds the
 * BackgroundService start request among the services the application started, runs that request as
 * Android would, and checks that the resulting service is the instance held in
 * AppGlobals.backgroundService. The second signs alice in and has bob send her two mails on the
 * server. It then broadcasts a doze change with idle mode off and waits until both mails appear
 * locally.
 */
package com.garrobex.mobile.mail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.garrobex.mobile.mail.models.BackgroundService;
import com.garrobex.mobile.mail.ui.message.MailStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * What the application starts for the background: the keep-alive service, and the doze monitor,
 * whose leaving doze syncs the accounts.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();

    @Test
    public void theAppStartsTheKeepAliveService() {
        Intent started = null;
        // Keeps the last matching intent; if no BackgroundService start was recorded it stays
        // null, and the assertion below fails.
        for (Intent intent : shadowOf(standIn.app).getAllStartedServices())
            if (BackgroundService.class.getName().equals(intent.getComponent().getClassName()))
                started = intent;
        assertNotNull(started);

        // the service as Android runs it for the start request
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        assertSame(service.get(), AppGlobals.backgroundService);
        // Destroying it runs the service's onDestroy through the controller's lifecycle.
        service.destroy();
    }

    @Test
    public void leavingDozeBringsNewMail() throws Exception {
        standIn.signIn();
        // bob's own client sends alice two mails while the device dozes
        for (String subject : new String[] { "Dinner on Saturday?", "Tickets for the concert" })
            standIn.rpcAs("bob@example.com", "bob-pass", "{\"action\":\"SendMessage\",\"To\":\"alice@example.com\",\"Subject\":\"" + subject + "\",\"PlainBody\":\"From bob.\"}");

        // Idle mode is turned off before the broadcast, so a receiver that reads PowerManager sees
        // the device as out of doze.
        shadowOf((PowerManager) standIn.app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(false);
        standIn.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));

        // Polls until each subject has a lid column value locally; both mails exist only on the
        // server, so only a sync can bring them.
        MailStandIn.await(() -> standIn.column("Dinner on Saturday?", "lid") != null
                && standIn.column("Tickets for the concert", "lid") != null);
    }
}
