/*
 * Shows a read-only diagnostic report and lets the user clear the log or send the report by email.
 * buildTraceText puts the report together from each account's status and token flags, the online
 * state, push debug info, Logger2's log contents and the stored app log, and onCreate places it in
 * traceText. The clear action runs logcat -c and rebuilds the text. The email action reads the
 * text back from traceText, so it sends exactly what is on screen. Back and Up both leave with the
 * same slide-down animation.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.File;
import java.util.List;

public class SettingsDebugTraceActivity extends MetricsActivity {
    /**
     * Holds the built report; the email action reads from this view instead of rebuilding the
     * text.
     */
    TextView traceText;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_debug_trace);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        setSupportActionBar(toolbar);
        traceText = (TextView) findViewById(R.id.trace);
        traceText.setText(buildTraceText());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is written to the custom title view on each resume; the toolbar's own title
        // was blanked in onCreate.
        toolbarTitle.setText(getString(R.string.title_activity_settings_debug_trace));
    }

    String buildTraceText() {

        // With no accounts the loop is skipped and the report starts at the connection status.
        List<Account> accounts = AppGlobals.getSession().getAccountManager().getAccounts();

        StringBuilder out = new StringBuilder();

        for (Account account : accounts) {
            out.append("Account Name: " + account.getPrefsName() + " \n");
            out.append("Status: " + account.isStatusOk() + "\n");
            // Reports only whether a token exists, never the token itself.
            out.append("Token present: " + (account.getAccessToken() != null) + " \n");
            out.append("Token Status: " + account.isTokenValid() + " \n");
            out.append("=============================\n");
        }
        out.append("Connection Status : " + AppGlobals.getSession().isOnline() + "\n");
        out.append("========UA Push=========\n");
        out.append(AppGlobals.getSession().getPushManager().getDebugInfo());

        String trace = Logger2.getLogContents();
        // A null or empty log appends nothing here.
        if (!TextUtils.isEmpty(trace)) {
            out.append(trace);
        }
        out.append("\n\n========AppLogBuffer=========\n")
                .append(Logger2.loadAltoLog(this));
        return out.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_debug_trace, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);

                return true;

            case R.id.action_clear:
                try {
                    // Runs logcat -c to clear the log buffers; waitFor blocks until the command
                    // exits, so the text is rebuilt only after the clear has finished.
                    Process process = new ProcessBuilder().command("logcat", "-c").
                            redirectErrorStream(true).start();
                    try {
                        process.waitFor();
                    } finally {
                        // destroy runs even if waitFor throws.
                        process.destroy();
                    }
                    traceText.setText(buildTraceText());
                } catch (Exception ex) {

                }
                // The item counts as handled even when the clear fails, because the exception is
                // swallowed.
                return true;
            case R.id.action_email:

                try {
                    String text = traceText.getText().toString();
                    // If < 5k in size, pass as text, else send as attachment
                    if (!text.isEmpty()) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_debug_hawktrace));
                        // Short reports go inline and longer ones are written to a file and
                        // attached as a file Uri; for example, 4999 characters go as text, while
                        // 5000 go as an attachment.
                        if ((text.length() < 5000)) {
                            emailIntent.putExtra(Intent.EXTRA_TEXT, traceText.getText().toString());
                        } else {
                            String logFileName = Utils.writeLogFile(text, "alto_debug_trace.txt");
                            Uri uri = Uri.fromFile(new File(logFileName));
                            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        // Starts the app lock timer before handing control to the external
                        // chooser.
                        AppLockManager.getInstance().startLockTimer(6000);
                        // The chooser lets the user pick any app that handles ACTION_SEND with
                        // this type.
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.settings_debug_send_trace)));
                    }
                } catch (Exception ex) {
                    // Any failure while building or starting the intent shows a toast with the
                    // exception message instead of propagating.
                    Toast.makeText(this, "Could not send trace: " + ex.getMessage(), Toast.LENGTH_LONG).show();

                }
                return true;
        }

        // Items not handled above go to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

}
