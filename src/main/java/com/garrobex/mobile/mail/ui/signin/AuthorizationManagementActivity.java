package com.garrobex.mobile.mail.ui.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.mobile.mail.ui.StartActivity;

/**
 * Holds the OAuth sign-in while the browser tab is open. It starts the tab's intent once; the
 * redirect comes back through AuthorizationRedirectActivity with the response URI, which is handed
 * to StartActivity as "oauthCallbackUrl". Returning without a response (the tab was closed)
 * finishes it.
 */
public class AuthorizationManagementActivity extends Activity {

    static final String KEY_AUTH_INTENT = "authIntent";
    static final String KEY_AUTH_STARTED = "authStarted";

    private boolean authStarted;
    private Intent authIntent;

    /**
     * The intent that opens the sign-in page (a custom tab intent with the page as data).
     */
    public static Intent createIntent(Context context, Intent authIntent) {
        Intent intent = new Intent(context, AuthorizationManagementActivity.class);
        intent.putExtra(KEY_AUTH_INTENT, authIntent);
        return intent;
    }

    /**
     * The intent that brings the redirect's URI back to the waiting instance.
     */
    public static Intent createIntent(Context context, Uri responseUri) {
        Intent intent = new Intent(context, AuthorizationManagementActivity.class);
        intent.setData(responseUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            authIntent = state.getParcelable(KEY_AUTH_INTENT);
            authStarted = state.getBoolean(KEY_AUTH_STARTED, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Uri response = getIntent().getData();
        if (response != null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("oauthCallbackUrl", response.toString());
            startActivity(intent);
            finish();
        } else if (!authStarted && authIntent != null) {
            authStarted = true;
            startActivity(authIntent);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_AUTH_INTENT, authIntent);
        outState.putBoolean(KEY_AUTH_STARTED, authStarted);
    }
}
