/*
 * Base activity that reports its start, stop, pause and resume to MetricsApplication and tells
 * AppGlobals when the app enters or leaves the foreground. Subclasses get this behavior by
 * extending it.
 */
package com.garrobex.mobile.mail.metrics;

import android.support.v7.app.AppCompatActivity;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.mail.AppGlobals;

public class MetricsActivity extends AppCompatActivity
{

    @Override
    protected void onStart()
    {
        // Each callback calls the superclass first, as Android requires, before reporting to
        // metrics.
        super.onStart();

        MetricsApplication.dispatchStart(this);

        AppGlobals.onEnterForeground();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        MetricsApplication.dispatchStop(this);

        AppGlobals.onLeaveForeground();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MetricsApplication.dispatchPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MetricsApplication.dispatchResume(this);
    }


}
