package com.garrobex.mobile.mail.ui.signin;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.mobile.mail.ui.BaseActivity;

/**
 * Shows the page of the "urlToView" extra in a WebView; links open in the same view.
 */
public class ViewerActivity extends BaseActivity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                WebView webView = new WebView(this);
                webView.setWebViewClient(new WebViewClient());
                setContentView(webView);

                String url = getIntent().getStringExtra("urlToView");
                if (url != null)
                    webView.loadUrl(url);
            }
    }
