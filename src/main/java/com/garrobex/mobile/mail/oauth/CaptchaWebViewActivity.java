/*
 * Shows a captcha page for one mail account in a WebView and records on the session whether the
 * user passed it. onCreate takes the account id and the page address from the launching intent. If
 * either is missing it records a failure and closes; otherwise loadCaptcha clears cookies and
 * saved form data and loads the page through the client from createWebViewClient. That client
 * checks each navigation: a passed-address prefix or a congratulations page sets captchaPassed and
 * records success, and a cancel address opens a dialog that closes the screen when dismissed.
 * Leaving by the back arrow or back key records captchaPassed as it stands.
 */
package com.garrobex.mobile.mail.oauth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.MessageStatusEvent;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.account.CaptchaHandler;

public class CaptchaWebViewActivity extends MetricsActivity implements BaseCommand.CommandListener {

	WebView						webView;
	int accountId;
	/**
	 * Set only by the URL checks in the web client. It is read when the user leaves by the back
	 * arrow or back key, to choose the result that is recorded.
	 */
	boolean captchaPassed;
	String						captchaUrl;

	ProgressBar					progressBar;
	private Context				context;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		Intent intent = getIntent();
        captchaPassed = false;
        // A missing extra yields 0, which the check below rejects because the id must be positive.
        accountId = intent.getIntExtra("account_id",0);
        captchaUrl = intent.getStringExtra("captcha_url");

		setContentView(R.layout.activity_login);

		progressBar = (ProgressBar) findViewById(R.id.loading_progress);
		progressBar.setVisibility(View.GONE);

		webView = (WebView) findViewById(R.id.signin_webview);
		context = this;

		// The failure is recorded before finish so the session gets a result even though no page
		// was shown. finish only schedules the close, so the back button setup below still runs.
		if (TextUtils.isEmpty(captchaUrl) || accountId <=0)
		{
			Logger2.error("Invalid token or captcha UTL not provided");
            reportResult(MessageStatusEvent.STATE_FAILED);
			finish();
		}
		else
			loadCaptcha();

		ImageView top_back_btn = (ImageView) findViewById(R.id.login_actionbar_back_button);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				reportResult(captchaPassed ? MessageStatusEvent.STATE_OK : MessageStatusEvent.STATE_FAILED);
				finish();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadCaptcha()
	{

		webView.getSettings().setJavaScriptEnabled(true);
		CookieManager cm = CookieManager.getInstance();
		// Cookies from any earlier session are removed before the page loads, and new ones are
		// accepted so the captcha page can set its own.
		cm.removeAllCookie();
		cm.setAcceptCookie(true);

		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(false);
		webView.clearFormData();
		WebViewDatabase.getInstance(this).clearFormData();
		webView.setWebViewClient(createWebViewClient());
		String url = null;

		// When offline, the screen closes with a toast and no call to reportResult, so no captcha
		// result is stored for this account on that path.
		if (AppGlobals.getSession().isOnline())
		{
			if (captchaUrl != null)
			{
				url = captchaUrl;
                Logger2.info("CaptchaActivity", "provided captcha url : " + captchaUrl);
				webView.loadUrl(url);
			}
		}
		else
		{
			Utils.showToast(context, getString(R.string.error_offline_cannot_login));
			finish();
			overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
		}
	}

	private WebViewClient createWebViewClient()
	{
		return new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{

				boolean retValue = true;
				// Intercept the url, verify and continue
				if (url.startsWith(CaptchaHandler.PASSED_URL))
				{
					captchaPassed = true;
					reportResult(MessageStatusEvent.STATE_OK);
					finish();
				}
				else if (url.startsWith("https://signin.mailservice.example/_cqr/login/loginCancel"))
				{
					captchaPassed = false;
					// Returning true keeps the cancel page from loading; the dialog's dismiss
					// callback is what closes the activity.
					showCancelDialog();
					return true;
				}
				else if (url.contains("/Spam/congrats.htm"))
				{
					captchaPassed = true;
					reportResult(MessageStatusEvent.STATE_OK);
					finish();
				}

				// The passed and congratulations cases also reach this default handling after
				// finish has been called; only the cancel case returns early.
				retValue = super.shouldOverrideUrlLoading(view, url);
				return retValue;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl)
			{
                Log.i("CaptchaActivity", "error code:" + errorCode);
				// Any load error shows the error dialog and leaves the page and captchaPassed
				// unchanged.
				showNetworkError();
			}
		};
	}

	void showCancelDialog()
	{
		try
		{
			Utils.AutoDismissDialog dialog = new Utils.AutoDismissDialog(this);
			dialog.showWithCallback(getResources().getString(R.string.captcha_canceled),
					false, 0,
                    new Utils.StringResultListener() {

						@Override
						public void onMessageDismissed(String result)
						{
                            finish();
						}
					});
		}
		catch (Exception e)
		{
			// If the dialog can't be shown, the exception is only logged and the screen stays
			// open.
			Utils.logException(e);
		}

	}

	/**
	 * Shows a generic network error, falling back to a toast if the dialog cannot be shown.
	 */
	protected void showNetworkError()
	{
		String errorMessage = getString(R.string.error_page_not_reachable);

		try
		{
			Utils.showLoadingDialog(this, errorMessage, true, 10000);
		}
		catch (Exception e)
		{
			// Falls back to a toast when the dialog call throws.
			Utils.showToast(context, errorMessage);
			Utils.logException(e);
		}
	}

	@Override
	public void onCommandResult(BaseCommand command, boolean result, int errorcode, String msg, String jResult)
	{

	}

    void reportResult(int resultCode)
    {
        // Only STATE_OK counts as passed; any other code is stored as a failure. The transition
        // set here is the close animation for the finish that goes with each call.
        AppGlobals.getSession().setCaptchaResult(accountId, resultCode== MessageStatusEvent.STATE_OK);
        overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
    }

	@Override
	public void onBackPressed()
	{
		// super closes the screen first, and the result is recorded right after.
		super.onBackPressed();
		reportResult(captchaPassed? MessageStatusEvent.STATE_OK:MessageStatusEvent.STATE_FAILED);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
