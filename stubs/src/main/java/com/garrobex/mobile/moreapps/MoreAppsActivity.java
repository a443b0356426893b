package com.garrobex.mobile.moreapps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the separate "more apps" module that the settings screen opens: it takes the theme
 * passed in "MORE_APPS_STYLE" and shows a plain page, as there is no catalogue of other apps here.
 */
public class MoreAppsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int style = getIntent().getIntExtra("MORE_APPS_STYLE", 0);
        if (style != 0)
            setTheme(style);
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("No other apps to show.");
        setContentView(text);
    }
}
