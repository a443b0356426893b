package com.garrobex.mobile.mail;

import static com.garrobex.mobile.mail.ui.message.MailStandIn.choose;
import static com.garrobex.mobile.mail.ui.message.MailStandIn.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.SyncUpColumns;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Actions taken in the reader while the device is offline wait in the SyncUp table and reach the
 * server when the network comes back, or when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineReplayTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();
    private String q3, hike, sync;
    private NetworkInfo online;

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
        q3 = standIn.column("Q3 report", "lid");
        hike = standIn.column("Photos from the hike", "lid");
        sync = standIn.column("Invitation: Project sync", "lid");
        online = connectivity().getActiveNetworkInfo();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) standIn.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void network(boolean on) {
        shadowOf(connectivity()).setActiveNetworkInfo(on ? online : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private int syncUpRows() {
        try (Cursor c = standIn.app.getContentResolver().query(SyncUpColumns.contentUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Offline, in the reader: "Q3 report" (read when opened) marked unread, "Photos from the hike" starred, then
     * "Invitation: Project sync" snoozed until tomorrow (stored with its mark-read once its 7 s undo time is over).
     */
    private void actOffline() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main, "Q3 report");
        standIn.awaitServer(q3, 8, "1");
        main.onBackPressed();
        TestApp.settle();
        network(false);
        choose(open(main, "Q3 report"), R.id.action_mark_as_unread); // closes the reader
        TestApp.settle();
        choose(open(main, "Photos from the hike"), R.id.action_star);
        MailStandIn.await(() -> "0".equals(standIn.column("Q3 report", "seen")) && "1".equals(standIn.column("Photos from the hike", "flagged")));
        main.onBackPressed();
        TestApp.settle();
        choose(open(main, "Invitation: Project sync"), R.id.action_snooze);
        MailStandIn.snoozeOption(main, 4); // tomorrow
        MailStandIn.await(() -> "1".equals(standIn.column("Invitation: Project sync", "snoozed")) && syncUpRows() == 5);
        assertEquals("1", standIn.server(q3, 8));
        assertEquals("0", standIn.server(hike, 13));
        assertEquals("0", standIn.server(sync, 39));
        assertEquals(5, syncUpRows());
    }

    private void awaitReplayed() {
        MailStandIn.await(() -> "0".equals(standIn.server(q3, 8)) && "1".equals(standIn.server(hike, 13))
                && "2".equals(standIn.server(sync, 39)) && syncUpRows() == 0);
        assertTrue(Long.parseLong(standIn.server(sync, 41)) > System.currentTimeMillis()); // pops tomorrow
        assertEquals("0", standIn.server(q3, 39)); // the snooze took only the invitation
    }

    @Test
    public void actionsTakenOfflineReachTheServerWhenTheNetworkReturns() {
        actOffline();
        network(true);
        standIn.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitReplayed();
    }

    /** Offline, "Q3 report" archived in the reader is stored once its 7 s undo time is over, and reaches the server later. */
    @Test
    public void anArchiveTakenOfflineReachesTheServerWhenTheNetworkReturns() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        network(false);
        choose(open(main, "Q3 report"), R.id.action_archive);
        MailStandIn.await(() -> syncUpRows() == 3); // the mark-read of its opening, the archive and its mark-read
        assertEquals("Inbox", standIn.server(q3, 20));
        network(true);
        standIn.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        MailStandIn.await(() -> "Archive".equals(standIn.server(q3, 20)) && syncUpRows() == 0);
    }

    @Test
    public void actionsTakenOfflineReachTheServerWhenTheAppStartsAgain() {
        actOffline();
        network(true); // no broadcast: the app is started again with the network on
        TestApp.restart();
        awaitReplayed();
    }
}
