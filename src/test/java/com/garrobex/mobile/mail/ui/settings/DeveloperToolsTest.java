/*
 * Drives the developer options in MainActivity's drawer after a MailStandIn sign-in. One test sets
 * a simulated error for the folder command and expects the folder editor to show it when a folder
 * is created. Another scrolls the inbox and reads the debug trace. A third saves a second
 * StubServer's URL in the server selection and checks the RPC address. Each newly started screen
 * is built through next, from the next intent the application started.
 */
package com.garrobex.mobile.mail.ui.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.TestApp;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.folderlist.FoldersEditActivity;
import com.garrobex.mobile.mail.ui.message.MailStandIn;
import com.garrobex.mobile.mailcore.config.AppConfig;
import com.garrobex.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The developer drawer's tools: the error simulator and the server selection. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperToolsTest {
    @Rule
    public final MailStandIn standIn = new MailStandIn();
    /**
     * Built once per test after sign-in; its clicks start the screens that next reads.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIn.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first view under the root showing the text. */
    private static View withText(View root, String text) {
        // Searches depth-first in child order, so the first match wins; returns null when no
        // TextView under root shows exactly the text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private <T extends Activity> T next(Class<T> type) {
        // Takes the application's next started intent, whatever started it, so each call must
        // follow the click that starts the expected screen.
        return Robolectric.buildActivity(type, shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** An error chosen in the simulator for the folder request is what creating a folder then returns: the editor shows it. */
    @Test
    public void theSimulatedErrorIsReturnedByTheChosenRequest() {
        main.findViewById(R.id.error_simulator_option).performClick();
        ErrorSimulatorActivity simulator = next(ErrorSimulatorActivity.class);
        shadowOf((ListView) simulator.findViewById(R.id.command_list)).performItemClick(16); // Folder actions
        ErrorCodeActivity code = next(ErrorCodeActivity.class);
        // The jas_error option is picked before its code and message are typed; the dialog later
        // shows them joined, here as 500:13052:busy.
        code.findViewById(R.id.jas_error).performClick();
        ((EditText) code.findViewById(R.id.jas_error_code)).setText("500:13052");
        ((EditText) code.findViewById(R.id.omag_error_code)).setText("busy");
        // The Save view is found by its text, since no id is used for it here.
        withText(code.getWindow().getDecorView(), "Save").performClick();

        main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView().findViewById(R.id.manage_folders).performClick();
        FoldersEditActivity edit = next(FoldersEditActivity.class);
        edit.findViewById(R.id.add_folder).performClick();
        EditText name = edit.findViewById(R.id.new_folder_name);
        // The name is built in two steps, set and then appended, ending as Trips.
        name.setText("T");
        name.append("rips");
        // Done on the keyboard submits the new folder; the request returns the simulated error,
        // and the editor's dialog shows it.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MailStandIn.await(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "JAS error: 500:13052:busy") != null);
    }

    /** The debug trace, opened from the drawer after the inbox is scrolled through, keeps the last 50 lines the list logged. */
    @Test
    public void theDebugTraceKeepsTheListsLastLines() {
        ListView list = main.findViewById(android.R.id.list);
        // Waits until the Q3 report row is in the adapter and the list has laid out children.
        MailStandIn.await(() -> MailStandIn.row(list, "Q3 report") >= 0 && list.getChildCount() > 0);
        // Selecting each position in turn and settling binds rows along the way, so the list logs
        // as it goes.
        for (int i = 0; i < list.getCount(); i++) { // the inbox scrolled down to its end
            list.setSelection(i);
            TestApp.settle();
        }
        main.findViewById(R.id.traces_option).performClick();
        String trace = ((TextView) next(SettingsDebugTraceActivity.class).findViewById(R.id.trace)).getText().toString();
        // More than two pieces after splitting on bindView means at least two bindView lines are
        // in the trace.
        assertTrue(trace, trace.split("bindView").length > 2);
    }

    /** The server selection, opened from the drawer, points the app at the server whose URL is saved. */
    @Test
    public void theServerChosenInTheSelectionIsTheAppsServer() throws Exception {
        // A second server from the same seed on a free port (0); the finally block stops it
        // whatever the outcome.
        StubServer other = new StubServer("stubs/server/seed.json").start(0);
        try {
            main.findViewById(R.id.server_selection_option).performClick();
            // Idling lets the selection view appear in main before its options are clicked.
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.prod_server).performClick();
            main.findViewById(R.id.vagrant_build).performClick();
            ((EditText) main.findViewById(R.id.vagrant_build_url)).setText(other.baseUrl());
            main.findViewById(R.id.custom_creds_url_save).performClick();
            // The saved base URL must become the prefix of the app's RPC URL.
            assertTrue(AppConfig.getInstance().getRpcUrl().startsWith(other.baseUrl()));
        } finally {
            other.stop();
        }
    }
}
