/*
 * Passes commands from WebView JavaScript, which calls doCmd with a command and its data, on to
 * the provided callback.
 */
package com.garrobex.mobile.mail.widget;

import android.webkit.JavascriptInterface;

public class WebViewInterface
{
    private CommandCallback callback;

    public WebViewInterface(CommandCallback callback)
    {
        this.callback = callback;
    }

    /**
     * The WebView calls this on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public void doCmd(String cmd, String data)
    {
        callback.onCommand(cmd, data);
    }

    public interface CommandCallback
    {
        void onCommand(String cmd, String data);
    }
}
