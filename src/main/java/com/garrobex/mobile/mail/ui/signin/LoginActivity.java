/*
 * Runs an account sign-in screen. It takes a login mode from the launching intent or from saved
 * state, builds a login service URL with query parameters, and loads it either in the embedded
 * WebView or, for OAuth, in a Custom Tab wrapped by AuthorizationManagementActivity. Results come
 * back along three paths: through LoginCallback (onLoginSuccess, onLoginFailure), through
 * onCommandResult for queued commands such as the auth-code exchange, or through the JsonEvent
 * listener that delivers the provider list in edit and relogin modes. A successful login passes
 * the account-limit check and goes to completeLogin. That method adds or updates the account on a
 * background thread, then runs a rights check or finishes. Most exits set a RESULT_OK intent that
 * carries one boolean extra: loginSucceeded, loginSucceededGotoInbox or loginCancelled.
 */
package com.garrobex.mobile.mail.ui.signin;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.event.JsonEvent;
import com.garrobex.mobile.mail.event.MessageMoveEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.ProviderInfo;
import com.garrobex.mobile.mail.utils.ErrorMessages;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.ActionCallback;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.calendar.ClientConfig;
import com.garrobex.mobile.mailcore.command.BaseCommand;
import com.garrobex.mobile.mailcore.command.BusyTracker;
import com.garrobex.mobile.mailcore.command.CommandQueue;
import com.garrobex.mobile.mailcore.command.ExchangeAuthCodeRequest;
import com.garrobex.mobile.mailcore.command.RightsActionCommand;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.credentials.CredentialProvider;
import com.garrobex.mobile.mailcore.credentials.CredentialServiceProvider;
import com.garrobex.mobile.mailcore.credentials.LoginCallback;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the provider's login callbacks and for commands it enqueues itself.
 * Fields such as currentAccount, userEmail and reLoginEmail carry state from one step of the flow
 * to the next.
 */
public class LoginActivity extends MetricsActivity implements LoginCallback, BaseCommand.CommandListener {

	/**
	 * Bundle key for the mode string. It is read from the launching intent on first creation and
	 * from the saved bundle after recreation. The modes compared in this class are normal, edit
	 * and relogin.
	 */
	final static String EXTRA_LOGIN_MODE = "LoginActivity.LOGIN_MODE";
	/**
	 * Used only as a saved-state key, so the requested email survives recreation.
	 */
	final static String EXTRA_RE_LOGIN_EMAIL = "LoginActivity.RE_LOGIN_EMAIL";

	/**
	 * Never empty after onCreate, because a missing or empty extra falls back to normal.
	 * updateActionBar calls equalsIgnoreCase on it directly.
	 */
	String loginMode = "normal";
	/**
	 * Set to the requested email in edit and relogin modes. It is shown as the toolbar subtitle,
	 * and completeLogin compares it with the signed-in address.
	 */
	String reLoginEmail = "";

	/**
	 * Holds the last state reported to BusyTracker, so setBusy reports only transitions.
	 */
	boolean busy = false;
	
	String userEmail;

	/**
	 * While null, shouldOverrideUrlLoading skips clearing cookies on callback navigation.
	 */
	public String callbackDomain;

	AccountManager accountStore;
	/**
	 * Sent as the token query parameter. It is filled from the collection token, or from the
	 * primary account's token when that is empty.
	 */
	String accessToken = "";

	/**
	 * Built from the login token in onLoginSuccess. completeLogin adds user, display name and
	 * email, and its background thread then reads it.
	 */
	ClientConfig currentAccount;
	CookieManager cookieManager;

	WebView signinWebView;
	CredentialProvider loginProvider;

	Toolbar toolbar;

	ProgressBar loadingProgress;

    /**
     * icloud and other are matched against the URL fragment for titles. other is also the fallback
     * provider in edit and relogin modes.
     */
    final String yahooProvider = "yahoo";
    final String icloudProvider = "icloud";
    final String otherProvider = "other";

	/**
	 * Read from the switchToNewlyAddedAccount extra, default true, and passed on to
	 * loginWithAccount.
	 */
	boolean switchToNewAccount = true;
	/**
	 * When true, a login for the relogin email, or any login if none was requested, goes through
	 * handleExistingAccount with the open-inbox option.
	 */
	boolean changePrimaryLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phone layouts are locked to portrait; tablet layouts may rotate.
		if (!AppGlobals.isTabletLayout()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The first creation reads the mode from the intent. A recreation restores both mode and
		// email from the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			loginMode = getIntent().getStringExtra(EXTRA_LOGIN_MODE);
		} else {
			loginMode = savedInstanceState.getString(EXTRA_LOGIN_MODE, "normal");
			reLoginEmail = savedInstanceState.getString(EXTRA_RE_LOGIN_EMAIL, "");
		}

		if (TextUtils.isEmpty(loginMode)) {
			loginMode = "normal";
		}

		// Reset on every create so a recreated instance sees only the current intent's extra.
		changePrimaryLogin = false;
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("upgrade_change_primary_login")) {
			changePrimaryLogin = intent.getBooleanExtra("upgrade_change_primary_login", false);
		}

		// Any exception thrown while inflating the layout, creating the WebView or starting the
		// login switches to the error layout below.
		try {
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.activity_login, null);
			setContentView(view);

			loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
			signinWebView = (WebView) findViewById(R.id.signin_webview);

			// Bind a Web View Client so when the user clicks a link from
			// Any web page,
			// it opens in the application's web view, not in a separate web
			// browser
			signinWebView.setWebViewClient(createWebViewClient());

			accountStore = AppGlobals.getSession().getAccountManager();
			loginProvider = AppGlobals.getSession().getSyncListener();

			// A relaunch that carries loginCompleted hands back the outcome of an external sign-in
			// instead of starting a new one. If loginCompleted is false, nothing is loaded.
			if (getIntent() != null && getIntent().getExtras() != null
					&& getIntent().getExtras().containsKey("loginCompleted")) {
				Bundle bundle = getIntent().getExtras();
				boolean loginCompleted = bundle.getBoolean("loginCompleted");
				if (loginCompleted) {
					if (bundle.containsKey("oauthCallbackUrl")) {
						String urlScheme = bundle.getString("oauthCallbackUrl");
						
						// A null callback URL starts no exchange and shows no progress.
						if(urlScheme != null) {
							Uri uri = Uri.parse(urlScheme);
							// A callback URL whose query holds authCode=abc yields abc. If the
							// parameter is missing, the result is null.
							String authCode = uri.getQueryParameter("authCode");

							showProgress(true);
							ExchangeAuthCodeRequest exchReq = new ExchangeAuthCodeRequest(loginProvider.getExchangeCodeUrl(),
									authCode, AppGlobals.getSession().getOAuthClientId(), this, -1L);

							// The exchange result arrives in onCommandResult, because this
							// activity is the request's listener.
							CommandQueue.enqueue(LoginActivity.this, exchReq);
						}
					} else {
						// The non-OAuth relaunch passes token and email straight to
						// onLoginSuccess.
						String strLoginToken = bundle.getString("loginToken");
						String email = bundle.getString("loginEmailAddress");
						onLoginSuccess(strLoginToken, email);
					}
				}
			} else {
				startLogin();
			}
		} catch (Exception e) {
			Utils.logException(e);

			setContentView(R.layout.activity_login_error);

			final Button btn_to_download_webview = (Button) findViewById(R.id.btn_to_update_webview);

			// Only Lollipop and later show the button that opens the WebView update page.
			boolean needUpdateWebView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? true : false;
			btn_to_download_webview.setVisibility(needUpdateWebView ? View.VISIBLE : View.GONE);

			if (needUpdateWebView) {
				btn_to_download_webview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.webview_url)));
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException anf) {
							// Hides the button when no installed app can open the update URL.
							btn_to_download_webview.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		// Runs after either layout, so both the normal and the error layout must contain
		// app_toolbar.
		toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		toolbar.setTitle("");
		setupBackButton();

		// Has no effect in normal mode, because updateActionBar skips it.
		updateActionBar(R.string.actionbar_signin_generic, true);

		// Edit and relogin show a close icon in place of the back arrow.
		if (isReLoginMode() || isEditMode()) {
			ImageButton button = (ImageButton) toolbar.findViewById(R.id.login_actionbar_back_button);
			button.setImageResource(R.drawable.stack_nav_close);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger2.debug("LoginActivity", "onPause");
		// Reports idle when paused, so a page left loading does not keep BusyTracker busy.
		setBusy(false);
	}

	@Override
	protected void onDestroy() {
		// Removes the provider-list listener in case its event never arrived. The listener
		// normally removes itself.
		AppGlobals.getSession().getEventBus().removeListener(loginEventListener);
		super.onDestroy();
	}

	boolean isEditMode() {
		return !TextUtils.isEmpty(loginMode) && loginMode.equals("edit");
	}

	boolean isReLoginMode() {
		return !TextUtils.isEmpty(loginMode) && loginMode.equals("relogin");
	}

	/**
	 * Save current activity instance state before destroying
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Utils.logIfEnabled("LoginActivity:onSaveInstanceState()", Log.VERBOSE);
		savedInstanceState.putString(EXTRA_LOGIN_MODE, loginMode);
		savedInstanceState.putString(EXTRA_RE_LOGIN_EMAIL, reLoginEmail);
		// The mode and email are written before super so they are saved with the rest of the
		// state.
		super.onSaveInstanceState(savedInstanceState);
	}

	void setupBackButton() {
		if (toolbar != null) {
			// The toolbar back button behaves like the system back button
			ImageButton button = (ImageButton) toolbar.findViewById(R.id.login_actionbar_back_button);

			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Routes the toolbar button through onBackPressed, so the WebView history
						// rules apply.
						onBackPressed();
					}
				});
			}
		}
	}

	void updateActionBar(int resStringId, boolean backvisibility) {

		// In normal mode the title and back button are left as the layout defines them.
		if (toolbar != null && !loginMode.equalsIgnoreCase("normal")) {

			TextView txtView = (TextView) toolbar.findViewById(R.id.login_actionbar_title);
			if (txtView != null) {
				txtView.setText(getString(resStringId));
			}

			ImageButton button = (ImageButton) toolbar.findViewById(R.id.login_actionbar_back_button);
			if (button != null) {
				button.setVisibility(backvisibility ? View.VISIBLE : View.GONE);
			}
		}
	}

	final String EXTRA_REQ_EMAIL = "requestEmailAddress";
	final String EXTRA_REQ_EMAIL_PROVIDER = "requestEmailProvider";

	/**
	 * Builds the query parameters and opens the login page. Normal mode loads the loginServiceUrl
	 * extra directly. Edit and relogin first fetch the provider list, and loginEventListener opens
	 * the page when the list arrives. Offline, it shows a dialog and finishes.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void startLogin() {

        if(accountStore != null) {
            Account primaryAccount = accountStore.getPrimaryAccount();
            if (primaryAccount != null) {
                // If there is no primary account, accessToken keeps its previous value.
                accessToken = accountStore.getSgToken();
                if (TextUtils.isEmpty(accessToken)) {
                    accessToken = primaryAccount.getAccessToken();
                }
            }
        }

		Intent intent = getIntent();
		String email = intent.getStringExtra(EXTRA_REQ_EMAIL);
		String provider = intent.getStringExtra(EXTRA_REQ_EMAIL_PROVIDER);

		String loginId = null;
		if(!TextUtils.isEmpty(email)) {
			// Keeps the text before the first @, so user@domain gives user.
			loginId = email.split("@")[0];
		}
        
        switchToNewAccount = intent.getBooleanExtra("switchToNewlyAddedAccount", true);
   
		if (AppGlobals.getSession().isOnline()) {
            
            HashMap<String, String> params = new HashMap<>();
            
            // login_id is sent only when the provider supports token refresh. Every parameter in
            // the block below is sent only when it does not, so the two sets never mix.
            if (!TextUtils.isEmpty(loginId) && loginProvider.supportsTokenRefresh()) {
                params.put("login_id", loginId);
            }
            
            if (!loginProvider.supportsTokenRefresh()) {
                // The token and the accounts list are sent only with a non-empty access token and
                // isInCollection() on.
                if (!TextUtils.isEmpty(accessToken) && AppGlobals.getSession().getAccountManager().isInCollection()) {
                    params.put("token", accessToken);
                    params.put("accounts", getAccountsJson());
                }

                if(!TextUtils.isEmpty(email)) {
                    params.put("email", email);
                }

                // In edit and relogin modes, a missing provider becomes other, so the service
                // still gets a provider.
                if (TextUtils.isEmpty(provider) && (isEditMode() || isReLoginMode())) {
                    provider = otherProvider;
					Logger2.debug("LoginActivity", "no account.getMailAuthority() for email:"+email+", using `other`");
                }

				if(!TextUtils.isEmpty(provider)) {
                    params.put("provider", provider);
                }

                Locale locale = AppGlobals.getLocale();

                if (locale != null) {
                    params.put("locale_lang", locale.getLanguage());
                    params.put("locale_country", locale.getCountry());
                }

                if (isReLoginMode() || isEditMode()) {
                	reLoginEmail = email;
                    // The mode parameter is sent only outside normal mode. version 1 is added for
                    // the new login flow.
                    params.put("mode", loginMode);
                    if (AppGlobals.getSession().isNewLoginFlow()) {
                        params.put("version", "1");
                    }
                }

                params.put("tosAccepted", "true");
            }

			// Normal mode loads loginServiceUrl from the intent with params added. Other modes
			// first fetch the provider list, which is handled in loginEventListener.
			if (loginMode.equalsIgnoreCase("normal")) {

				// A missing loginServiceUrl extra makes Uri.parse throw. HashMap gives no fixed
				// order, so parameter order can vary between runs.
				Uri.Builder url = Uri.parse(intent.getStringExtra("loginServiceUrl")).buildUpon();
				for (Map.Entry<String, String> param : params.entrySet()) {
					url.appendQueryParameter(param.getKey(), param.getValue());
				}
				String loginServiceUrl = url.build().toString();
				Logger2.info("LoginActivity", "url : " + loginServiceUrl);

				showProgress(true);
				
				// externalLogin selects a Custom Tab instead of the embedded WebView.
				boolean externalLogin = intent.getBooleanExtra("externalLogin", false);
				openLoginPage(externalLogin, loginServiceUrl);

			} else {
				// The listener is registered before the fetch starts so the resulting JsonEvent is
				// not missed. The cast requires the session's provider to be a
				// CredentialServiceProvider.
				AppGlobals.getSession().getEventBus().addListener(loginEventListener);
				String url = ((CredentialServiceProvider) loginProvider).getLoginPageConfigUrl(null);
				AppGlobals.getSession().fetchLoginProviders(url, false, params);
			}
		} else {
			// Finishes without calling setResult, so the caller gets the default RESULT_CANCELED
			// and no extras.
			new Utils.AutoDismissDialog(LoginActivity.this).showWithCallback(
					getResources().getString(R.string.offline_error), false, 0, new Utils.StringResultListener() {

						@Override
						public void onMessageDismissed(String result) {
							finish();
							overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
						}
					});
		}
	}
	
	/**
	 * Called from startLogin, from the restartLogin link and from the provider-list event. In the
	 * WebView branch, each call wipes cookies, history, cache and form data before loading, so no
	 * earlier session carries over.
	 */
	private void openLoginPage(boolean useOAuth, String url) {
		if(useOAuth) {
			openCustomTab(url);
		} else {
			WebSettings webSettings = signinWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			// No caching, and nothing saved for passwords or forms, so credentials entered on the
			// page are not kept.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setAppCacheEnabled(false);

			webSettings.setDomStorageEnabled(true);

			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);

			cookieManager = CookieManager.getInstance();
			// removeAllCookie clears every cookie in the app's WebView store, not only those of
			// the login host.
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(true);
			signinWebView.clearHistory();
			signinWebView.clearCache(true);
			signinWebView.clearFormData();
			WebViewDatabase.getInstance(this).clearFormData();

			// Page scripts can call showKeyBoard and hideKeyBoard through the AndroidJavaScript
			// object. A repeated call registers again under the same name.
			signinWebView.addJavascriptInterface(new AndroidJavaScriptInterface(this), "AndroidJavaScript");

	        signinWebView.loadUrl(url);
		}
	}
	
	private void openCustomTab(String loginurl) {

		// The WebView is hidden because the page opens in the Custom Tab. The tab's toolbar color
		// follows the dark or light theme.
		signinWebView.setVisibility(View.GONE);
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

		int resColor;
		if(ThemeManager.isDarkTheme()) {
			resColor = getResources().getColor(R.color.dark_action_bar_color);
		} else {
			resColor = getResources().getColor(R.color.actionbar_background_color);
		}
		builder.setToolbarColor(resColor);
		CustomTabsIntent customTabsIntent = builder.build();

		customTabsIntent.intent.setData(Uri.parse(loginurl));
		// The tab intent is handed to AuthorizationManagementActivity instead of being launched
		// directly.
		Intent authIntent = AuthorizationManagementActivity.createIntent(this, customTabsIntent.intent);
		
		startActivity(authIntent);
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The default WebViewClient cancels the load on an SSL error, so the page never
				// opens. A dialog follows only when the WebView is outdated.
				super.onReceivedSslError(view, handler, error);
				Logger2.debug("LoginActivity:onReceivedSslError " + error.getPrimaryError() + error.getUrl());
				Utils.logException(new Exception("LoginActivity:onReceivedSslError " + error.getPrimaryError() + error.getUrl()));
				showOutdatedWebViewDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                
                if(loginProvider.processCallbackUrl(url, LoginActivity.this)){
                    setBusy(false);
                    ret = true;
                } else {
					// Clear cookies once the page reaches the callback domain
					if (!loginProvider.supportsTokenRefresh() && callbackDomain != null && url.contains(callbackDomain)) {
						cookieManager = CookieManager.getInstance();
						cookieManager.removeAllCookie();
						cookieManager.setAcceptCookie(true);
					}
					// A restartLogin link names a provider and reopens that provider's page, using
					// codePath for OAuth and apiPath otherwise. An unknown provider loads nothing,
					// but the link is still consumed.
					if(url.contains("altomail://restartLogin?provider=")) {
						Uri uri = Uri.parse(url);
						String providerName = uri.getQueryParameter("provider");
						ProviderInfo providerInfo = null;
						providerInfo = AppGlobals.getSession().getProviderInfo(providerName);
						if(providerInfo != null) {
							boolean useOAuth = AppGlobals.getSession().isOAuthEnabled(providerInfo.getProviderName());
							openLoginPage(useOAuth, useOAuth ? providerInfo.getCodePath(): providerInfo.getApiPath());
						}
						ret = true;
					}
					else {
						ret = super.shouldOverrideUrlLoading(view, url);
					}
				}

				return ret;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Logger2.debug("LoginActivity", "Login Page Started");
				// Each page start reports busy, and onPageFinished or onReceivedError reports
				// idle. Progress is shown only for the account sign-in submit page and for
				// callback paths other than the one excluded.
				setBusy(true);
				
				if(url.contains("accounts.google.com/ServiceLoginAuth")) {
					showProgress(true);
				} else if(url.contains("/callback?") && !url.contains("api/aol/callback?")) {
					showProgress(true);
				}
			}


			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Logger2.debug("LoginActivity", "Login Page Error");
				// Any load error resets busy and progress and shows the general error dialog.
				// Dismissing that dialog finishes with loginCancelled.
				setBusy(false);
				showProgress(false);
				Logger2.warn("LoginActivity", "error code:" + errorCode + ", description:" + description + ", failingUrl:"
						+ failingUrl);

				showErrorDialog("", "");

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				Logger2.debug("LoginActivity", "Login Page Finished");
				setBusy(false);
				showProgress(false);
				
				// Title, subtitle and keyboard changes apply only to providers without token
				// refresh.
				if (!loginProvider.supportsTokenRefresh()) {

					AndroidJavaScriptInterface ajsi = new AndroidJavaScriptInterface(LoginActivity.this);

					// Decoding lets the contains checks and the fragment lookup match encoded
					// text. For example, %23other becomes #other, which then parses as the
					// fragment other.
					url = Uri.decode(url);
					Uri uri = Uri.parse(url);
					int titleResId = getTitleResIdForUrl(url, uri);
					
					TextView subttx = (TextView) toolbar.findViewById(R.id.login_actionbar_subtitle);
					if (subttx != null) {
						// The subtitle shows the requested email only in edit and relogin modes,
						// and only when that email is not empty.
						if (!TextUtils.isEmpty(reLoginEmail) && (isEditMode() || isReLoginMode())) {
							subttx.setVisibility(View.VISIBLE);
							subttx.setText(reLoginEmail);
						} else {
							subttx.setVisibility(View.GONE);
						}
					}

					updateActionBar(titleResId, true);

					// On these login hosts the soft keyboard is opened directly, through the same
					// interface the page scripts can call.
					if (url.contains("api.screenname.garrobex.com") || url.contains("qa.garrobex.com")) {
						ajsi.showKeyBoard();
					} else if (url.contains("login.live.com") && url.contains("login.live.com/oauth20")) {
						ajsi.showKeyBoard();
					}
				}
			}
		};
	}
	
	public void showOutdatedWebViewDialog() {
		// Does nothing while the WebView is current.
		if (!Utils.isWebViewUpToDate(LoginActivity.this)) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// The store launch is posted 150 ms later, so dismiss and
							// finishWithResult below run first. Both buttons, and cancelling the
							// dialog, finish with loginCancelled.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									// On API 24 and later the store page is the Chrome package,
									// otherwise the System WebView package. This matches the N
									// check used for the message text.
									Uri uri = Uri.parse("market://details?id=" + (Build.VERSION.SDK_INT >= 24 ? getString(R.string.chrome_browser_package) : getString(R.string.android_system_webview_package)));
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							}, 150);
							break;
					}
					dialog.dismiss();

					finishWithResult("loginCancelled", true);
				}
			};

			String webviewString = "";
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				webviewString = getString(R.string.chrome_browser);
			} else {
				webviewString = getString(R.string.android_system_webview);
			}
			// The same component name fills both placeholders of the message.
			String message = getString(R.string.outdated_webview_error, webviewString, webviewString);
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AltoAlertDialogStyle);
			builder.setTitle("");
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok_button, dialogClickListener);
			builder.setNegativeButton(R.string.cancel_button_cap, dialogClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finishWithResult("loginCancelled", true);
				}
			});
			// No dialog is shown once the activity is finishing.
			if(!isFinishing()) builder.show();
		}
	}

	/**
	 * The first match wins, so the mode outranks the URL. For example, relogin on any page gives
	 * the relogin title. A fragment containing other gives the other title even if the host also
	 * matches a later check. Anything unmatched keeps the generic title.
	 */
	int getTitleResIdForUrl(String url, Uri uri) {

		int titleResId = R.string.actionbar_signin_generic;

		if (isReLoginMode()) {
			titleResId = R.string.actionbar_relogin_title;
		} else if (isEditMode()) {
			titleResId = R.string.actionbar_edit_login_title;
		} else if (uri.getFragment() != null && uri.getFragment().contains(icloudProvider)) {
			titleResId = R.string.actionbar_signin_icloud;
		} else if (uri.getFragment() != null && uri.getFragment().contains(otherProvider)) {
			titleResId = R.string.actionbar_signin_other;
		} else if (url.contains("login.yahoo.com")) {
			titleResId = R.string.actionbar_signin_yahoo;
		} else if (url.contains("accounts.google.com")) {
			titleResId = R.string.actionbar_signin_google;
		} else if (url.contains("api.screenname.garrobex.com") || url.contains("qa.garrobex.com")) {
			titleResId = R.string.actionbar_signin_aol;
		} else if (url.contains("login.live.com")) {
			titleResId = R.string.actionbar_signin_outlook;
		}

		return titleResId;
	}

	protected void showErrorDialog(String strErrorCode, String message) {

		final Utils.AutoDismissDialog dialog = new Utils.AutoDismissDialog(LoginActivity.this);

		if(!isFinishing()) {
			if (signinWebView != null) {
				// Blanks the page behind the dialog.
				signinWebView.loadData("", "text/html", null);
			}
			showProgress(false);

			String errorMessage = "";
			// With no code, the text is the general host error plus a newline and the message.
			// With a code, the mapped message is shown and the message argument is ignored.
			if (!TextUtils.isEmpty(strErrorCode)) {
				errorMessage = ErrorMessages.getErrorMessage(strErrorCode);
			}
			dialog.showWithCallback(TextUtils.isEmpty(strErrorCode) ?
                    getResources().getString(R.string.host_error_general) + "\n"+ message : errorMessage, false, 0, new Utils.StringResultListener() {
				@Override
				public void onMessageDismissed(String result) {
					// Dismissing the dialog always cancels the login.
					Intent intent = new Intent();
					intent.putExtra("loginCancelled", true);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
				}
			});
		}
		
		// Cookies are cleared even when the activity is already finishing and no dialog is shown.
		cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		cookieManager.setAcceptCookie(true);
	}

	@Override
	public void onBackPressed() {

		if (signinWebView == null) {
			super.onBackPressed();
		} else {
			
			// Normal mode walks back through the WebView history and cancels at its start. Edit
			// and relogin cancel unless the history holds more than one entry and its first entry
			// is not the provider's sign-in page.
			boolean shouldGoBack = !isReLoginMode() && !isEditMode();
			
			if(!shouldGoBack && signinWebView.canGoBack()) {
				WebBackForwardList webBackForwardList = signinWebView.copyBackForwardList();
				if(webBackForwardList != null && webBackForwardList.getSize() > 1) {
					WebHistoryItem webHistoryItem = webBackForwardList.getItemAtIndex(0);
					String url = webHistoryItem.getOriginalUrl();
					if(!TextUtils.isEmpty(url)) {
						url = Uri.decode(url);
						// The cast to HashMap selects that overload of getSignInUrl with no
						// parameters. The first history entry is compared against the resulting
						// URL.
						String strLoginUrl = loginProvider.getSignInUrl((HashMap<String, String>)null);
						if(url.contains(strLoginUrl)) {
							shouldGoBack = false;

						} else {
							shouldGoBack = true;
						}
					}
				}
			}
			
			if (shouldGoBack && signinWebView.canGoBack()) {
				signinWebView.goBack();
			} else {
				Intent intent = new Intent();
				intent.putExtra("loginCancelled", true);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
			}

			// The keyboard is hidden whether the WebView went back or the screen finished.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(signinWebView.getWindowToken(), 0);
		}
	}

	void showLoginError(String errorCode, String description) {			

			Logger2.warn("LoginActivity", "error code:" + errorCode + ", description:" + description);
			showErrorDialog(errorCode, description);

	}

	@Override
	public void onCommandResult(BaseCommand command, boolean isSuccess, int strErrorCode, String statusText,
			String errorMessage) {

		String result = command.getErrorMessage();
        
		String errorCode = "";

		if (!isSuccess) {
			errorCode = errorMessage;
			showLoginError(errorCode, statusText);
		} 

		else if (command.getCommandId() == 33) {
			if (!TextUtils.isEmpty(result)) {
				try {

					// Expects response.data.userData, holding loginId and displayName, with
					// attributes.email inside userData.
					JSONObject result_json = new JSONObject(result);
					JSONObject response = result_json.optJSONObject("response");
					JSONObject data = response.optJSONObject("data");
					JSONObject userData = data.optJSONObject("userData");
					JSONObject attributes = userData.optJSONObject("attributes");

					String loginId = userData.optString("loginId");
					String strDisplayName = userData.optString("displayName");
					String strEmailAddress = attributes.optString("email");

					// A true result means there is room for the account, so the login continues.
					// Otherwise the limit dialog is shown.
					if (isAccountLimitReached(strEmailAddress)) {
						completeLogin(loginId, strDisplayName, strEmailAddress);
					} else {
						showAccountLimitDialog();
					}
				} catch (JSONException e) {
					showProgress(false);
					e.printStackTrace();
					Utils.logException(e);
					showErrorDialog("", "");
				}
			}
		} 
		else if (command.getCommandId() == 87) {
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject result_json = new JSONObject(result);
					JSONObject response = result_json.optJSONObject("response");
					// getString and getInt throw JSONException when a key is absent, and that ends
					// in the general error dialog.
					String statusTxt = response.getString("statusText");
					int responseCode = response.getInt("statusCode");

					// Requires statusText OK, ignoring case, and statusCode 200. For example, 200
					// with Bad leads to showLoginError("200", "Bad").
					if (!TextUtils.isEmpty(statusTxt) && statusTxt.equalsIgnoreCase("OK")
							&& responseCode == HttpURLConnection.HTTP_OK) {
						JSONObject data = response.optJSONObject("data");
						String userName = data.optString("userName");
						String token = data.optString("token");
						onLoginSuccess(token, userName);
					} else {
						// Concatenating with an empty string turns the status code into the error
						// code text.
						showLoginError(responseCode + "", statusTxt);
					}
				} catch (JSONException e) {
					showProgress(false);
					e.printStackTrace();
					Utils.logException(e);
					showErrorDialog("", "");
				}
			}
		}
	}

	@Override
	public void onLoginFailure(String errorCode, String errorMessage) {		
		showLoginError(errorCode, errorMessage);
	}

	@Override
	public void onLoginSuccess(String strTokenId, String strUserEmail) {
		showProgress(true);
        userEmail = strUserEmail;
		// A null or empty token ends in the error dialog, before any account is touched.
		if (strTokenId != null && !strTokenId.isEmpty()) {
			currentAccount = new ClientConfig(strTokenId, -1, null);
		} else {
			showLoginError("", "");
			return;
		}

		if (isAccountLimitReached(userEmail)) {
			// Only an address is known here, so it serves as login id, display name and email.
			completeLogin(userEmail, userEmail, userEmail);
		} else {
			showAccountLimitDialog();
		}
	}

	/**
	 * Runs a rights check for the primary account, but only when no collection exists, visible
	 * accounts exist and the primary has a token. It returns what SignInHelper.authenticate
	 * returns. A false result means no callback will finish the screen, so the caller must finish
	 * it.
	 */
	boolean handleExistingAccount(final boolean bOpenInbox) {

		boolean res = false;
		if (!AppGlobals.getSession().getAccountManager().isInCollection()) {
			// Check the primary account's rights to see whether the Alto
			// experience already exists
			AccountManager accountManager = AppGlobals.getSession().getAccountManager();
			if (accountManager != null) {
				int numOfAltoAccounts = accountManager.getVisibleAccounts().size();
				if (numOfAltoAccounts > 0) {

					Account account = accountManager.getPrimaryAccount();

					String token = "";
					if (account != null) {
						token = account.getAccessToken();
					}

					if (!TextUtils.isEmpty(token)) {

						final Account selAccount = account;
						final String accountToken = token;
						final SignInHelper.LoginResultHandler h = new SignInHelper.LoginResultHandler(accountToken, 2, null, false,
								account.getAccountId());

						res = SignInHelper.authenticate(account, token, new ActionCallback() {

							@Override
							public void onComplete(BaseCommand command, boolean isSuccess, int strErrorCode, String statusText,
									String errorMessage) {

								boolean rightsActionSucess = isSuccess;

								if (!rightsActionSucess) {

									new MailError(3, strErrorCode, errorMessage, statusText, command.getName());

									Logger2.error("LoginActivity", "getRightsActionData() response strErrorCode:"
											+ errorMessage + ", errorMessage:" + statusText);

								} else {
									String strResult = command.getErrorMessage();
									try {
										// A parsed array is never null, so the flag is always set
										// here. The decision rests on the isSuccess field of the
										// first element.
										JSONArray json = new JSONArray(strResult);
										if (json != null) {
											rightsActionSucess = true;
										}
										if (rightsActionSucess) {
											JSONObject jsonObject = json.optJSONObject(0);
											// getBoolean throws when isSuccess is missing. The
											// catch then clears the flag, and the screen finishes
											// with loginSucceeded.
											rightsActionSucess = jsonObject.getBoolean("isSuccess");
											if (rightsActionSucess && command instanceof RightsActionCommand) {
												RightsActionCommand rightsActionCmd = (RightsActionCommand) command;

												String token = rightsActionCmd.getToken();
												rightsActionSucess = !TextUtils.isEmpty(token);

												if (rightsActionSucess) {

													// With bOpenInbox set, the response is handled right
													// away and the inbox opens. Otherwise the user is
													// asked first.
													if (bOpenInbox) {
														h.handleResponse(command, isSuccess, strErrorCode, statusText, errorMessage);
														finishWithResult("loginSucceededGotoInbox", true);
													} else {
														showAltoExperienceDialog(selAccount, command, isSuccess, strErrorCode,
																statusText, errorMessage, h);
													}
												}
											}
										}
									} catch (JSONException e) {
										rightsActionSucess = false;
										e.printStackTrace();
									}
								}
								// Every failed step ends here, so the screen always finishes after
								// a rights check that did not succeed.
								if (!rightsActionSucess) {
									finishWithResult("loginSucceeded", true);
								}
							}
						}, true);
					}
				}
			}
		}

		return res;
	}

	/**
	 * Shown only while isInCollection() is still off. Yes clears the declined flag, confirms the
	 * handler and opens the inbox after 150 ms. No records the decline. No and cancel both finish
	 * with loginSucceeded.
	 */
	void showAltoExperienceDialog(final Account selAccount, final BaseCommand command, final boolean isSuccess, final int strErrorCode, final String statusText, final String errorMessage, final SignInHelper.LoginResultHandler h) {

		// The collection state is checked again, since it may have changed during the rights
		// check. If the check fails, no dialog appears and this method does not finish the screen.
		if(!isFinishing() && !AppGlobals.getSession().getAccountManager().isInCollection()) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Decides whether the shared loginSucceeded finish below runs. Only Yes clears
					// it, because Yes finishes through the delayed post instead.
					boolean shouldDisplayWarningDialog = true;
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							AppGlobals.getSession().setAltoSetupDeclined(false);
							h.handleResponseAsync(command, isSuccess, strErrorCode, statusText, errorMessage);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									finishWithResult("loginSucceededGotoInbox", true);
								}
							}, 150);
							shouldDisplayWarningDialog = false;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							AppGlobals.getSession().setAltoSetupDeclined(true);
							break;
					}
					dialog.dismiss();

					if(shouldDisplayWarningDialog) {
						finishWithResult("loginSucceeded", true);
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AltoAlertDialogStyle);
			builder.setTitle(R.string.existing_alto_experience);
			builder.setMessage(getString(R.string.setup_alto_collection, selAccount.getEmail()) + "\n");
			builder.setPositiveButton(R.string.first_login_dialog_yes, dialogClickListener);
			builder.setNegativeButton(R.string.first_login_dialog_no, dialogClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finishWithResult("loginSucceeded", true);
				}
			});
			if (!isFinishing()) builder.show();
		}
	}

	/**
	 * Requires a non-null account, which is dereferenced both in the handler and after the call.
	 * It uses the collection token, or the primary account's token when that is empty. Once
	 * authenticate returns true, the callback always finishes with loginSucceeded unless the
	 * activity is already finishing. A failed check sets the account status to 1.
	 */
	boolean loginWithAccount(final Account account, final ClientConfig clientConfig, final boolean switchToNewAccount) {

		boolean bRes = false;

		if (accountStore != null) {
			String token = accountStore.getSgToken();
			final SignInHelper.LoginResultHandler h;
			if (TextUtils.isEmpty(token)) {
				// Needs a primary account whenever the collection token is empty.
				token = accountStore.getPrimaryAccount().getAccessToken();
			}

			h = new SignInHelper.LoginResultHandler(token, 3, clientConfig, switchToNewAccount, account.getAccountId());

			final String accountToken = token;
			bRes = SignInHelper.authenticate(account, accountToken, new ActionCallback() {

				@Override
				public void onComplete(BaseCommand command, boolean isSuccess, int strErrorCode, String statusText,
						String errorMessage) {

					if (!isFinishing()) {

						boolean rightsActionSucess = isSuccess;
						if (!rightsActionSucess) {

							new MailError(3, strErrorCode, errorMessage, statusText, command.getName());

							if (account != null) {
								account.setStatus(1);
							}

						} else {
							h.handleResponse(command, isSuccess, strErrorCode, statusText, errorMessage);
						}
						finishWithResult("loginSucceeded", true);
					}
				}

			}, false);
		}

		// If authenticate returned false, or accountStore was null, the account gets status 1 and
		// no callback will finish the screen.
		if (!bRes) {
			account.setStatus(1);
		}

		return bRes;

	}

	public void completeLogin(String loginId, String displayName, String emailAddress) {

		// Login details go into currentAccount only when a login id is present and currentAccount
		// exists.
		if(loginId != null && !loginId.isEmpty()){
			if(currentAccount != null){
				currentAccount.setUser(loginId);
				currentAccount.setDisplayName(displayName);
				currentAccount.setEmail(emailAddress);
			}
		}

		final View currentFocus = getCurrentFocus();
		// KeyboardUtils needs a view, so a new unattached View is passed when nothing has focus.
		KeyboardUtils.hideKeyboard(LoginActivity.this, currentFocus == null ? new View(LoginActivity.this) : currentFocus);

		if (AppGlobals.getSession().isNewLoginFlow()) {

			// The lookups and the add or update run on a background thread. finishWithResult may
			// therefore also be called from this thread.
			new Thread(new Runnable() {
				@Override
				public void run() {

                    boolean needToCallStartEventPoll = false;
                    boolean accountExisted;
                    
                    // Looks the account up by email, ignoring case, then by the user id key. If
                    // both fail, a new account is added.
                    Account account = accountStore.findAccountByKeyIgnoreCase(currentAccount.getEmail());

					if (account == null) {
						account = accountStore.getAccountByKey(currentAccount.getUser());
					}

					if (account == null) {
						// A new account is added through the account manager, in a collection or not.
						account = AppGlobals.getSession().getAccountManager().addAccount(AppGlobals.appContext, currentAccount);
						accountExisted = false;
					} else {

						if (accountStore.isInCollection()) {
							// Accounts that need migration lose their alias and hand their token
							// to the store before the stored token is copied back into
							// currentAccount. The primary's sign-in token is the collection's
							// token, so the primary hands its new one to the store too.
							if(account.isNewOldAccount()) {
								account.setAliases(new ArrayList<>());
								accountStore.setSgToken(currentAccount.getToken());
							} else if (account.isPrimary()) {
								accountStore.setSgToken(currentAccount.getToken());
							}
							// After this swap, currentAccount carries the stored token into
							// updateAccount, not the fresh login token.
							currentAccount.setToken(account.getAccessToken());
						}

						accountStore.updateAccount(AppGlobals.appContext, currentAccount);
						// The event is dispatched only for accounts that already existed.
						MessageMoveEvent event = new MessageMoveEvent(account, true);
						AppGlobals.getSession().getEventBus().dispatchEvent(event);
						accountExisted = true;
					}

					// When isInCollection() is off, handleExistingAccount decides whether a rights
					// check runs. When it is on, loginWithAccount does. In both cases, if that
					// call returns false no callback will finish the screen, so it is finished
					// here with loginSucceeded.
					if (!accountStore.isInCollection()) {

						// Applies when no relogin email was requested, or when it equals the
						// signed-in email. The true flag makes a successful rights check open the
						// inbox directly.
						if (changePrimaryLogin
								&& (TextUtils.isEmpty(reLoginEmail) || reLoginEmail.equals(currentAccount.getEmail()))) {
							needToCallStartEventPoll = !handleExistingAccount(changePrimaryLogin);
						} else if (accountStore.getAccountCount() == 1 && !accountExisted) {
							// A single, newly added account: check whether it
							// already has the Alto experience
							needToCallStartEventPoll = !handleExistingAccount(false);
						} else {
							// Any other case needs no rights check, so the screen finishes at
							// once.
							needToCallStartEventPoll = true;
						}

					} else {
						needToCallStartEventPoll = !loginWithAccount(account, currentAccount, switchToNewAccount);
					}

					// Finishes only when no rights callback is left to do it. Otherwise the same
					// screen would finish twice.
					if (needToCallStartEventPoll) {
						finishWithResult("loginSucceeded", true);
					}

				}
			}).start();

		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// In the older flow the account is always added as new, and the screen
					// finishes with loginSucceeded without a rights check.
					AppGlobals.getSession().getAccountManager().addAccount(AppGlobals.appContext, currentAccount);
					Intent intent = new Intent();
					intent.putExtra("loginSucceeded", true);
					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
				}
			}).start();
		}
	}

	/**
	 * Finish the activity with a single boolean result extra, applying the
	 * closing animation
	 * 
	 * @param extraName
	 * @param extraData
	 */
	void finishWithResult(String extraName, boolean extraData) {
		Intent intent = new Intent();
		intent.putExtra(extraName, extraData);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
	}

	/**
	 * The methods act on the outer activity's signinWebView. onPageFinished also calls
	 * showKeyBoard directly.
	 */
	public class AndroidJavaScriptInterface {

		Context context;

		AndroidJavaScriptInterface(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showKeyBoard() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(signinWebView, 0);
		}

		@JavascriptInterface
		public void hideKeyBoard() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(signinWebView.getWindowToken(), 0);
		}
	}

	/**
	 * Dismissing the dialog restarts startLogin. That rebuilds the parameters and reloads the
	 * login page, or refetches providers outside normal mode.
	 */
	public void showAccountLimitDialog() {

		showProgress(false);
		final Utils.AutoDismissDialog dialog = new Utils.AutoDismissDialog(LoginActivity.this);
		dialog.showWithCallback(getString(R.string.add_account_limit_reached), false, 0,
				new Utils.StringResultListener() {
					@Override
					public void onMessageDismissed(String result) {
						startLogin();
					}
				});
	}

	/**
	 * Returns true when the account may be added: fewer than 10 accounts exist, or exactly 10
	 * exist and the address already matches one of them by address lookup, by email ignoring case,
	 * or by alias. With 9 accounts, 10 - 9 = 1 > 0 gives true. With 10 accounts and a new address,
	 * it gives false. A null accountStore also gives false.
	 */
	public boolean isAccountLimitReached(String emailAddress) {
		int numberOfAccounts = 0;
		List<Account> accounts = null;
		boolean ret = false;

		if (accountStore != null) {
			accounts = accountStore.getAccounts();
			numberOfAccounts = accounts.size();
			numberOfAccounts = 10 - numberOfAccounts;
		}

		if (numberOfAccounts > 0
				|| (accounts != null && 10 == accounts.size() && accountStore.getAccountByAddress(emailAddress) != null)) {
			ret = true;
		}

		// With more than 10 accounts, neither check matches, so the result is false even for a
		// known address.
		if (ret == false && accounts != null && accounts.size() > 0 && 10 == accounts.size()) {
			for (Account account : accounts) {
				if (account.getEmail().equalsIgnoreCase(emailAddress)) {
					ret = true;
					break;
				}

				if (account.hasAlias(emailAddress)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public String getAccountsJson() {

		// Returns a JSON array of the account emails, such as ["a","b"], or an empty string when
		// there are no accounts. startLogin sends it as the accounts parameter.
		String res = "";
		List<String> emails = new ArrayList<>();
		List<Account> accounts = accountStore.getAccounts();
		if (accounts != null && accounts.size() > 0) {

			for (int i = 0; i < accounts.size(); i++) {
				emails.add(accounts.get(i).getEmail());
			}
			Gson gson = new Gson();
			res = gson.toJson(emails);
		}
		return res;
	}

	private void showProgress(boolean show) {

		// Does nothing while loadingProgress is null, as when onCreate failed before finding it.
		if (loadingProgress != null) {
			loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	private void setBusy(boolean isBusyInternal)
	{
		// Only real transitions reach BusyTracker, so markBusy and markIdle stay paired. Two page
		// starts followed by one finish produce one markBusy and one markIdle.
		if(isBusyInternal !=busy )
		{
			busy = isBusyInternal;
			Logger2.debug("BusyManager", "Login Reporting " + (busy ? "Busy":"Idle"));
			if(busy)
				BusyTracker.markBusy();
			else
				BusyTracker.markIdle();
		}
	}
	/**
	 * Receives the provider-list response that startLogin requests in edit and relogin modes.
	 */
	EventListener<JsonEvent> loginEventListener = new EventListener<JsonEvent>(JsonEvent.class)
	{
		@Override
		public boolean onEvent(JsonEvent e) {

			// Removal is posted 50 ms later instead of being done inside onEvent. If the activity
			// is finishing by then, onDestroy removes the listener instead.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if(!isFinishing())
					{
						if(loginEventListener != null)
						AppGlobals.getSession().getEventBus().removeListener(loginEventListener);
					}
				}
			}, 50);

			if(!isFinishing()) {
				final boolean success = e.isSuccess();
				final JSONObject json = e.getJson();

				// The provider page opens on the UI thread, because openLoginPage touches the
				// WebView.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && success && json != null) {
							// Expects response.data.loginProviders and uses only its first entry.
							// That entry's providerName decides OAuth, which loads codePath, or
							// apiPath otherwise. A failed event or null JSON loads nothing.
							JSONArray loginProvArr = json.optJSONObject("response")
									.optJSONObject("data")
									.optJSONArray("loginProviders");
							JSONObject provElement = loginProvArr.optJSONObject(0);
							String provStr = provElement.optString("providerName");
							boolean isOAuthEnabled = AppGlobals.getSession().isOAuthEnabled(provStr);
							String providerURL = isOAuthEnabled
									? provElement.optString("codePath")
									: provElement.optString("apiPath");
							openLoginPage(isOAuthEnabled, providerURL);
						}
					}
				});
			}
			// Always reports the event as handled.
			return true;
		}
	};

}
