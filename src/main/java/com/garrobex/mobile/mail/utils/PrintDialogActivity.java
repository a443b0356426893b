/*
 * Shows the Google Cloud Print web dialog in a WebView and feeds it the document named by the
 * launching Intent. Once the dialog page finishes loading, injected JavaScript pulls type, title
 * and Base64 content from a bridge object exposed as AndroidPrintDialog. It also registers a
 * message listener whose close message finishes the activity. Links to a QR-scanner site are
 * turned into a scan Intent, and a scanned google.com URL is loaded back into the WebView.
 * currentPageUrl is written by the WebView client and read by the bridge, whose methods WebView
 * calls off the UI thread.
 */
package com.garrobex.mobile.mail.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PrintDialogActivity extends Activity {
    private WebView webView;
    private volatile String currentPageUrl;
    /**
     * Launching Intent, kept so the bridge can read its MIME type, data URI and "title" extra.
     */
    Intent printIntent;
    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        webView = (WebView) findViewById(R.id.webview);
        printIntent = getIntent();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintWebViewClient());
        // Exposes PrintJsInterface to page scripts as window.AndroidPrintDialog; the scripts
        // injected in onPageFinished depend on this exact name.
        webView.addJavascriptInterface(new PrintJsInterface(), "AndroidPrintDialog");
        webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only the result of the scan started in shouldOverrideUrlLoading with this same
        // request code; a canceled result or one without the extra is ignored.
        if (requestCode == 65743 && resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            // Only scanned text starting with the google.com URL prefix is loaded; anything else
            // is dropped.
            if (contents != null && contents.startsWith("https://www.google.com/")) {
                webView.loadUrl(contents);
            }
        }
    }
      
      private final class PrintWebViewClient extends WebViewClient {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // A scanner-site link starts a QR scan instead; if no app handles the scan action,
              // the link is loaded in the WebView after all.
              if( url.startsWith("http://zxing.appspot.com") ) {
                  Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                  intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                  try {
                      startActivityForResult(intent, 65743); 
                  }catch(ActivityNotFoundException e ) {
                      view.loadUrl(url);
                      Utils.logException(e);
                  }
              }else {
                  view.loadUrl(url);
              }
              return false;
          }
          
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
              // Set at page start as well as finish, so getContent sees the new URL as soon as
              // navigation away begins.
              currentPageUrl = url;
              super.onPageStarted(view, url, favicon);
          }
          
          @Override
            public void onPageFinished(WebView view, String url) {
                  currentPageUrl = url;
                  // use javascript to hand the document to the dialog and
                  // capture finish messages from the dialog
                  if ("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                      view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" +
                              "window.AndroidPrintDialog.getType()," +
                              "window.AndroidPrintDialog.getTitle()," +
                              "window.AndroidPrintDialog.getContent()," +
                              "window.AndroidPrintDialog.getEncoding()" +
                              "))");
                      view.loadUrl("javascript:window.addEventListener('message',function(evt)" +
                              "{window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
                      Logger2.error("+++++", "onPageFinished, url:" + url);
                  }
              }
      }
       
      final class PrintJsInterface {
          public String getType() {
              return printIntent.getType();
          }
          public String getTitle() {
              return printIntent.getExtras().getString("title");
          }
          public String getContent() {
              // Gives an empty string unless the dialog page is current, so the file content
              // reaches no other page.
              if (!"https://www.google.com/cloudprint/dialog.html".equals(currentPageUrl)) {
                  return "";
              }
              InputStream inputStream = null;
              try {
                  inputStream = getContentResolver().openInputStream(printIntent.getData());
                  ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                  int read;
                  byte[] bytes = new byte[1024*4];
                  
                  // Copies the whole stream from the Intent's data URI in 4 KB chunks; read
                  // returns -1 at the end, which stops the loop.
                  while ((read = inputStream.read(bytes)) >= 0) {
                      outputStream.write(bytes,0,read);
                  }
                  inputStream.close();
                  outputStream.flush();
                  
                  // Both branches return the same Base64 text; the debug branch also logs it.
                  if (Logger2.debugEnabled) {
                      String postMessage = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
                      Logger2.error("+++++", "onPostMessage, message:" + postMessage);
                      return postMessage;
                  } else {
                      return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
                  }
              } catch (FileNotFoundException e) {
                  e.printStackTrace();
                  Utils.logException(e);
              } catch (IOException e) {
                  e.printStackTrace();
                  Utils.logException(e);
              } finally {
                  // The stream is already closed on success; this close covers the exception
                  // paths.
                  if (inputStream != null) {
                      try {
                          inputStream.close();
                      } catch (IOException e) {
                          Utils.logException(e);
                      }
                  }
              }
              // Any failure to open or read the data gives an empty string as content.
              return "";
          }
          public String getEncoding() {
              // Tells the dialog that getContent's text is Base64.
              return "base64";
          }
          public void onPostMessage(String message) {
              // Only messages starting with the dialog's close prefix end the activity; all others
              // are ignored.
              if (message.startsWith("cp-dialog-on-close")) {
                  Logger2.error("+++++", "onPostMessage, message:" + message);
                  finish();
              }
          }
      }
}
