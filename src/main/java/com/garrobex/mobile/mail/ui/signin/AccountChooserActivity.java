/*
 * Runs the sign-in entry screen: a welcome page with a terms checkbox, then a list of login
 * providers, and hands the user's choice back to the caller through setResult and finish. onCreate
 * measures the content area, wires the views and starts fetching providers; the response comes
 * back as a JsonEvent on the session event bus, and an AccountListLoader on the UI thread fills
 * the session's provider list and builds one row per provider. The fields showingAccountList,
 * loadingAccounts and paused are shared by the click handlers, the animations, back handling and
 * the offline dialog. The welcome and picker states swap by sliding views sideways by
 * contentWidth, and onBackPressed plays the reverse slide.
 */
package com.garrobex.mobile.mail.ui.signin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.JsonEvent;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.ProviderInfo;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mail.widget.AltoAlertDialog;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.credentials.CredentialServiceProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results returned: RESULT_OK with "loginCodeActivity", or RESULT_OK with "loginServiceUrl",
 * "externalLogin" and "showLoginActivity" after a provider tap, or RESULT_CANCELED with
 * "account_selection_canceled" when back is pressed and the "add_more_accounts_from_fte" extra was
 * set.
 */
public class AccountChooserActivity extends MetricsActivity {
    private static final int[] logoFrameIds = {
            R.drawable.alto_logo_00109, R.drawable.alto_logo_00110, R.drawable.alto_logo_00111,
            R.drawable.alto_logo_00112, R.drawable.alto_logo_00113, R.drawable.alto_logo_00114,
            R.drawable.alto_logo_00115, R.drawable.alto_logo_00116, R.drawable.alto_logo_00117,
            R.drawable.alto_logo_00118, R.drawable.alto_logo_00119, R.drawable.alto_logo_00120,
            R.drawable.alto_logo_00121, R.drawable.alto_logo_00122, R.drawable.alto_logo_00123,
            R.drawable.alto_logo_00124, R.drawable.alto_logo_00125, R.drawable.alto_logo_00126,
            R.drawable.alto_logo_00127, R.drawable.alto_logo_00128, R.drawable.alto_logo_00129,
            R.drawable.alto_logo_00130, R.drawable.alto_logo_00131, R.drawable.alto_logo_00132,
            R.drawable.alto_logo_00133, R.drawable.alto_logo_00134, R.drawable.alto_logo_00135,
            R.drawable.alto_logo_00136, R.drawable.alto_logo_00137, R.drawable.alto_logo_00138,
            R.drawable.alto_logo_00139, R.drawable.alto_logo_00140, R.drawable.alto_logo_00141,
            R.drawable.alto_logo_00142, R.drawable.alto_logo_00143, R.drawable.alto_logo_00144,
            R.drawable.alto_logo_00145, R.drawable.alto_logo_00146, R.drawable.alto_logo_00147,
            R.drawable.alto_logo_00148, R.drawable.alto_logo_00149, R.drawable.alto_logo_00150,
            R.drawable.alto_logo_00151, R.drawable.alto_logo_00152, R.drawable.alto_logo_00153,
            R.drawable.alto_logo_00154, R.drawable.alto_logo_00155, R.drawable.alto_logo_00156,
            R.drawable.alto_logo_00157, R.drawable.alto_logo_00158, R.drawable.alto_logo_00159,
            R.drawable.alto_logo_00160, R.drawable.alto_logo_00161, R.drawable.alto_logo_00162,
            R.drawable.alto_logo_00163

    };

    Button getStartedButton, existingUserButton;
    private SharedPreferences prefs;
    private ImageView altoLogoView, altoBackgroundView, phoneWithDashboardShadow, phoneWithPhotosView;
    private RelativeLayout phoneWithDashboardContainer;
    private ImageView phoneWithDashboardView;
    private LinearLayout accountSelectorRoot, accountListLayout, introTextLayout;
    private ProgressBar accountListProgressBar;
    private FrameLayout progressErrorContainer;
    private CheckBox tosCheckBox;
    /**
     * Pixel size of the content area. It is the screen size when the root layout matches its
     * parent, otherwise the letterbox dimensions, and both stay 0 if the root view or its params
     * are missing. Every slide animation uses contentWidth as its offscreen offset.
     */
    private float contentWidth, contentHeight;
    /**
     * showingAccountList is true once the picker is up; it blocks further Get Started clicks,
     * allows the offline dialog and decides what back does. paused is set in onPause and cleared
     * in onResume, and keeps the offline dialog from opening while the activity is in the
     * background.
     */
    private boolean showingAccountList, paused;
    /**
     * Key in the private terms preferences file; it is written to true the first time Get Started
     * is pressed with the box checked.
     */
    public final String tosAcceptedPrefKey = "pref_tos_accepted";

    /**
     * True from fetchLoginProviders until the loader reports success or failure, or until onPause;
     * while it is set, Get Started does not start a second load.
     */
    private boolean loadingAccounts = false;
    /**
     * Read from the launching intent; it switches the titles and is forwarded to the provider
     * fetch.
     */
    boolean upgradeChangePrimaryLogin = false;

    public AccountChooserActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep whatever orientation the system gives.
        if (!AppGlobals.isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(getLayoutResId());

        List<Account> realAccounts = AppGlobals.getSession().getAccountManager().getAccounts();
        // A null account list counts as zero accounts.
        int realAccountsSize = realAccounts != null ? realAccounts.size() : 0;

        upgradeChangePrimaryLogin = false;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("upgrade_change_primary_login")) {
            upgradeChangePrimaryLogin = intent.getBooleanExtra("upgrade_change_primary_login", false);
        }

        // The second title shows, and the main title becomes the change-primary text, when no
        // accounts exist yet or the upgrade flag is set; both checks use the same condition.
        TextView secondAcctTitle = findViewById(R.id.account_selector_title_second_text);
        if (secondAcctTitle != null) {
            secondAcctTitle.setVisibility(realAccountsSize == 0 || upgradeChangePrimaryLogin ?
                    View.VISIBLE : View.GONE);
        }

        if (realAccountsSize == 0 || upgradeChangePrimaryLogin) {
            TextView accountSelectorTitle = findViewById(R.id.account_selector_title);
            if (accountSelectorTitle != null) {
                accountSelectorTitle.setText(getResources().getString(R.string.upgrade_change_primary_title));
            }
        }

        // For example, a MATCH_PARENT root on a 1080x1920 screen gives contentWidth 1080 and
        // contentHeight 1920. A fixed-size root takes the letterbox dimens instead: the width is
        // rounded to whole pixels and the height keeps the float value.
        View rootLayout = findViewById(R.id.root_layout);
        int[] screenSize = Utils.getScreenSize(this);
        if (rootLayout != null && rootLayout.getLayoutParams() != null) {
            if (rootLayout.getLayoutParams().width == LinearLayout.LayoutParams.MATCH_PARENT) {
                contentWidth = screenSize[0];
            } else {
                contentWidth = getResources().getDimensionPixelSize(R.dimen.tablet_letterbox_width);
            }
            if (rootLayout.getLayoutParams().height == LinearLayout.LayoutParams.MATCH_PARENT) {
                contentHeight = screenSize[1];
            } else {
                contentHeight = getResources().getDimension(R.dimen.tablet_letterbox_height);
            }
        }

        accountSelectorRoot = findViewById(R.id.account_selector_root);
        accountListLayout = findViewById(R.id.account_list_layout);
        accountListProgressBar = findViewById(R.id.account_list_progress_bar);
        progressErrorContainer = findViewById(R.id.progress_error_container);
        introTextLayout = findViewById(R.id.intro_text_layout);
        altoBackgroundView = findViewById(R.id.alto_background);
        phoneWithDashboardView = findViewById(R.id.phone_with_dashboard);
        phoneWithDashboardContainer = findViewById(R.id.phone_with_dashboard_container);
        Utils.setDrawableSafely(this, phoneWithDashboardView, getDashboardDrawableRes());
        phoneWithDashboardShadow = findViewById(R.id.phone_with_dashboard_shadow);
        Utils.setDrawableSafely(this, phoneWithDashboardShadow, R.drawable.ic_acc_chooser_shadow);
        // The dashboard phone sits near the bottom edge: y = contentHeight - start_y, so with a
        // 1920 height and a 600px dimension it lands at 1320.
        phoneWithDashboardContainer.setY(contentHeight - getResources().getDimensionPixelSize(R.dimen.intro_screen_phone_with_dashboard_start_y));
        phoneWithPhotosView = findViewById(R.id.phone_with_photos);
        Utils.setDrawableSafely(this, phoneWithPhotosView, getPhotosDrawableRes());
        phoneWithPhotosView.setY(getResources().getDimensionPixelSize(R.dimen.intro_screen_phone_with_photos_y));

        final TextView localizedImageTitle = findViewById(R.id.localized_image_title);
        // The localized title shows only outside English, matching the locale-specific phone
        // drawables chosen by getPhotosDrawableRes and getDashboardDrawableRes.
        if (Utils.isEnglishLocale()) {
            localizedImageTitle.setVisibility(View.GONE);

        } else {
            localizedImageTitle.setVisibility(View.VISIBLE);
        }
        altoLogoView = findViewById(R.id.alto_logo);

        prefs = getSharedPreferences("com.garrobex.mobile.mail.tossettings", Context.MODE_PRIVATE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        getStartedButton = findViewById(R.id.get_started_button);
        getStartedButton.setTag(R.id.login_service_name, "aol");
        getStartedButton.setOnClickListener(getStartedClickListener);

        existingUserButton = findViewById(R.id.existing_user_button);
        // With login codes enabled, this button ends the activity with RESULT_OK and the
        // loginCodeActivity flag, skipping the provider list; otherwise it is hidden.
        if (AppGlobals.getSession().isLoginCodeEnabled()) {
            existingUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("loginCodeActivity", true);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            existingUserButton.setVisibility(View.GONE);
        }

        // If the terms were accepted before, the terms row and privacy text become INVISIBLE, so
        // they keep their layout space. The checkbox is pre-checked below, so Get Started passes
        // straight through. Otherwise LinkMovementMethod makes the links in the privacy text
        // tappable.
        Boolean tosAccepted = prefs.getBoolean(tosAcceptedPrefKey, false);
        final AolCustomTextView privacyText = findViewById(R.id.privacy_text);
        if (tosAccepted) {
            findViewById(R.id.tos_container).setVisibility(View.INVISIBLE);
            privacyText.setVisibility(View.INVISIBLE);
        } else {
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // On KitKat and later the bottom padding clears the navigation bar, or uses the max dimen
        // when the reported bar height is 0. Older versions use a fixed padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int navBarHeight = Utils.getNavigationBarHeight(this);
            privacyText.setPadding(0, 0, 0, navBarHeight > 0 ? navBarHeight : getResources().getDimensionPixelSize(R.dimen.privacy_text_bottom_padding_max));
        } else {
            privacyText.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.privacy_text_bottom_padding));
        }

        tosCheckBox = findViewById(R.id.tos_checkbox);
        tosCheckBox.setChecked(tosAccepted);
        // A tap anywhere on the terms row is forwarded through performClick, so the checkbox
        // toggles and its own listeners fire as if it were tapped directly.
        findViewById(R.id.tos_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tosCheckBox.performClick();
            }
        });

        // Loading starts before either screen is chosen, so providers can be ready by the time the
        // user reaches the picker.
        loadAccounts();

        // The "show_account_picker" extra skips the welcome page and opens straight onto the
        // picker; each path logs its own page view.
        if (getIntent().getBooleanExtra("show_account_picker", false)) {
            showAccountPicker();
            Metrics.trackPage("Provider Selection (PV)", AppGlobals.getSession().getAccountManager().getAccountOrDefault(-1));
        } else {
            showWelcomeScreen();
            Metrics.trackPage("Welcome Page (PV)", AppGlobals.getSession().getAccountManager().getAccountOrDefault(-1));
        }

        Utils.showNewVersionDialog(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Ends the app-start benchmark once the activity has fully resumed.
        AppBenchmarker.getInstance().finishActivation();
    }

    /**
     * This helper and the next one pick the locale variant of the two phone images, using the same
     * English check as the localized title in onCreate.
     */
    private int getPhotosDrawableRes() {
        return Utils.isEnglishLocale() ? R.drawable.ic_acc_chooser_right : R.drawable.ic_acc_chooser_right_locale;
    }

    private int getDashboardDrawableRes() {
        return Utils.isEnglishLocale() ? R.drawable.ic_acc_chooser_left : R.drawable.ic_acc_chooser_left_locale;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing loadingAccounts and removing the listener means a response that arrives while
        // paused is not handled. onResume only clears paused; a later loadAccounts, from Get
        // Started with an empty list or from the offline retry, registers the listener again and
        // refetches.
        paused = true;
        loadingAccounts = false;

        AppGlobals.getSession().getEventBus().removeListener(accountListListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Shows the spinner in the error container and hides the list, then registers the listener
     * before fetching so the response cannot arrive with nobody listening.
     */
    public void loadAccounts() {
        accountListLayout.setVisibility(View.GONE);
        progressErrorContainer.setVisibility(View.VISIBLE);
        accountListProgressBar.setVisibility(View.VISIBLE);

        AppGlobals.getSession().getEventBus().addListener(accountListListener);

        fetchLoginProviders();
    }

    void fetchLoginProviders() {
        loadingAccounts = true;
        // Requests providers from the login page config URL with the upgrade flag; the answer
        // arrives later as a JsonEvent handled by accountListListener.
        AppGlobals.getSession().fetchLoginProviders(getServiceUrl(), upgradeChangePrimaryLogin, null);
    }

    /**
     * Handles one provider response. Removal from the bus is posted 50 ms later, so it happens
     * after onEvent has returned. The JSON is then handed to the UI thread, because the loader
     * changes views.
     */
    EventListener<JsonEvent> accountListListener = new EventListener<JsonEvent>(JsonEvent.class) {
        @Override
        public boolean onEvent(final JsonEvent jsonResponseEvent) {
            // unregister shortly after the event has been delivered
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing() && accountListListener != null) {
                        AppGlobals.getSession().getEventBus().removeListener(accountListListener);
                    }
                }
            }, 50);

            if (!isFinishing()) {
                final boolean success = jsonResponseEvent.isSuccess();
                final JSONObject jsonResponse = jsonResponseEvent.getJson();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            // A new loader is built for each response; clearing its activity
                            // afterwards drops the reference it held.
                            final AccountListLoader loader = new AccountListLoader(AccountChooserActivity.this);
                            if (success) {
                                loader.onAccountsLoaded(jsonResponse);
                            } else {
                                loader.onAccountsLoadFailed();
                            }
                            loader.setActivity(null);
                        }
                    }
                });
            }
            return true;
        }
    };

    /**
     * Holds the activity through a WeakReference; when the activity has been collected, both
     * callbacks do nothing.
     */
    public class AccountListLoader {
        WeakReference<AccountChooserActivity> activity;

        AccountListLoader(final AccountChooserActivity activity) {
            this.setActivity(activity);
        }

        void setActivity(final AccountChooserActivity activity) {
            // Passing null clears the reference, so getActivity then returns null.
            this.activity = activity != null ? new WeakReference<>(activity) : null;
        }

        AccountChooserActivity getActivity() {
            return this.activity != null ? this.activity.get() : null;
        }

        void onAccountsLoaded(JSONObject jsonObj) {
            try {
                AccountChooserActivity accountChooserActivity = getActivity();
                if (accountChooserActivity != null) {

                    // The session list is replaced by an empty one before parsing, so a reload
                    // never duplicates rows. If parsing fails partway, the providers added before
                    // the failure stay in the list.
                    AppGlobals.getSession().setLoginProviders(new ArrayList<ProviderInfo>());

                    // Expects response.data.loginProviders to be an array. A missing key or
                    // malformed element lands in the catch below, which prints and then takes the
                    // load-failed path.
                    JSONArray loginProviders = jsonObj.getJSONObject("response").getJSONObject("data").getJSONArray("loginProviders");
                    for (int i = 0; i < loginProviders.length(); i++) {
                        AppGlobals.getSession().getLoginProviders().add(new ProviderInfo(loginProviders.getJSONObject(i)));
                    }
                    // Sorted by ProviderInfo's natural ordering before the rows are built, so the
                    // row order follows that ordering.
                    Collections.sort(AppGlobals.getSession().getLoginProviders());
                    // The list is revealed only after it is fully parsed and sorted;
                    // loadingAccounts is cleared last.
                    accountChooserActivity.accountListProgressBar.setVisibility(View.GONE);
                    accountChooserActivity.progressErrorContainer.setVisibility(View.GONE);
                    accountChooserActivity.accountListLayout.setVisibility(View.VISIBLE);
                    accountChooserActivity.populateAccountList();
                    accountChooserActivity.loadingAccounts = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onAccountsLoadFailed();
            }
        }

        /**
         * Shows the error container in place of the list. The offline dialog opens only when not
         * paused, and any exception from opening it is logged rather than thrown.
         */
        void onAccountsLoadFailed() {
            AccountChooserActivity accountChooserActivity = getActivity();
            if (accountChooserActivity != null) {
                accountChooserActivity.accountListProgressBar.setVisibility(View.GONE);
                accountChooserActivity.accountListLayout.setVisibility(View.GONE);
                accountChooserActivity.progressErrorContainer.setVisibility(View.VISIBLE);
                accountChooserActivity.loadingAccounts = false;
                try {
                    if (!accountChooserActivity.paused) {
                        accountChooserActivity.showOfflineDialog();
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        }
    }


    /**
     * Returns at once unless the picker is showing and the activity is not finishing, so a failure
     * behind the welcome page only leaves the error container visible. Retry runs loadAccounts,
     * which registers the listener again and fetches anew, then closes the dialog.
     */
    private void showOfflineDialog() {
        if (!showingAccountList || isFinishing()) {
            return;
        }

        AltoAlertDialog alertDialog = new AltoAlertDialog(this);
        alertDialog.setTitle(R.string.account_list_offline_dialog_title);
        alertDialog.setMessage(R.string.account_list_offline_dialog_text);
        alertDialog.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadAccounts();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Direct entry to the picker: welcome views are hidden at once and the photos phone is parked
     * at contentWidth, just off the right edge. The slide-in is posted to the selector root's
     * message queue, so it runs on a later pass.
     */
    private void showAccountPicker() {
        showingAccountList = true;
        introTextLayout.setVisibility(View.GONE);
        altoBackgroundView.setVisibility(View.GONE);
        altoLogoView.setVisibility(View.GONE);
        phoneWithDashboardShadow.setAlpha(0f);
        phoneWithDashboardContainer.setVisibility(View.GONE);
        getStartedButton.setVisibility(View.GONE);
        accountSelectorRoot.setVisibility(View.VISIBLE);
        phoneWithPhotosView.setVisibility(View.VISIBLE);
        phoneWithPhotosView.setX(contentWidth);
        accountSelectorRoot.post(new Runnable() {
            @Override
            public void run() {
                // Stops if either view was not found, because the animation below reads the
                // dashboard image's intrinsic width.
                if (phoneWithDashboardView == null || phoneWithDashboardContainer == null) {
                    return;
                }

                AnimatorSet animatorSet = new AnimatorSet();
                Interpolator decor = new OvershootInterpolator();
                // The photos phone slides from contentWidth to contentWidth - end_x; with 1080 and
                // 400 it stops at x 680, and the overshoot interpolator lets it pass that point
                // and settle back.
                ObjectAnimator photos = ObjectAnimator.ofFloat(phoneWithPhotosView,
                        "X", contentWidth - getResources().getDimensionPixelSize(R.dimen.intro_screen_phone_with_photos_end_x));
                photos.setInterpolator(decor);

                // The dashboard slides in from the left, from -intrinsicWidth to -start_x. Its
                // container was set GONE above and becomes visible only when the animation starts.
                ObjectAnimator dashboard = ObjectAnimator.ofFloat(phoneWithDashboardContainer,
                        "X", -phoneWithDashboardView.getDrawable().getIntrinsicWidth(), -getResources().getDimensionPixelSize(R.dimen.intro_screen_phone_with_dashboard_start_x));
                dashboard.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        phoneWithDashboardContainer.setVisibility(View.VISIBLE);
                    }
                });
                dashboard.setInterpolator(decor);

                animatorSet.playTogether(photos, dashboard);
                animatorSet.setStartDelay(250L);
                // Both slides start together after 250 ms and run for 500 ms.
                animatorSet.setDuration(500L);
                animatorSet.start();
            }
        });
    }

    /**
     * Initial welcome layout: the dashboard phone sits at contentWidth - start_x, while the photos
     * phone and the selector root wait just off the right edge at contentWidth. Only this path
     * loads the background and logo drawables; onBackPressed loads them if they are still missing.
     */
    private void showWelcomeScreen() {
        phoneWithDashboardContainer.setX(contentWidth - getResources().getDimensionPixelSize(R.dimen.intro_screen_phone_with_dashboard_start_x));
        phoneWithDashboardShadow.setAlpha(1f);
        phoneWithPhotosView.setX(contentWidth);
        accountSelectorRoot.setX(contentWidth);

        Utils.setDrawableSafely(this, altoBackgroundView, R.drawable.fte_account_bg);
        Utils.setDrawableSafely(this, altoLogoView, R.drawable.alto_logo);
    }

    /**
     * Slides the whole welcome page left by contentWidth while the selector root moves in from
     * contentWidth to 0. With contentWidth 1080: the root goes 1080 to 0, the intro goes to -1080,
     * and the logo and background go to -540, moving at half speed. The shadow fades out, and the
     * photos phone starts 200 ms late.
     */
    private void transitionToAccountList() {
        showingAccountList = true;
        accountSelectorRoot.setVisibility(View.VISIBLE);
        phoneWithPhotosView.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        Interpolator decor = new AccelerateDecelerateInterpolator();
        ObjectAnimator dashboardContainer =
                ObjectAnimator.ofFloat(phoneWithDashboardContainer, "X", phoneWithDashboardContainer.getX() - contentWidth);
        ObjectAnimator dashboardShadow = ObjectAnimator.ofFloat(phoneWithDashboardShadow, "alpha", 1f, 0f);
        dashboardContainer.setInterpolator(decor);
        dashboardShadow.setInterpolator(decor);

        ObjectAnimator root =
                ObjectAnimator.ofFloat(accountSelectorRoot, "X", accountSelectorRoot.getX(), accountSelectorRoot.getX() - contentWidth);
        root.setInterpolator(decor);

        ObjectAnimator photos =
                ObjectAnimator.ofFloat(phoneWithPhotosView, "X", contentWidth -
                        getResources().getDimensionPixelSize(R.dimen.intro_screen_phone_with_photos_end_x));
        photos.setInterpolator(decor);
        photos.setStartDelay(200);

        ObjectAnimator intro = ObjectAnimator.ofFloat(introTextLayout, "X", -contentWidth);
        intro.setInterpolator(decor);

        // The logo moves by translationX, an offset from its layout position, while the other
        // views set absolute X; onBackPressed resets each property to 0 in the same way.
        ObjectAnimator alto = ObjectAnimator.ofFloat(altoLogoView, "translationX", -contentWidth / 2);
        ObjectAnimator background = ObjectAnimator.ofFloat(altoBackgroundView, "X", -contentWidth / 2);
        animatorSet.playTogether(dashboardContainer, dashboardShadow, root, photos, intro, alto, background);
        animatorSet.setDuration(400L);
        // After the 400 ms slide the welcome views are set GONE, so they are no longer drawn.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                introTextLayout.setVisibility(View.GONE);
                altoBackgroundView.setVisibility(View.GONE);
                altoLogoView.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Rebuilds the rows from the session's provider list: one inflated row per provider, each with
     * equal weight 1. Rows are inflated without a parent, so their layout params are set here. A
     * provider named "OTHER", in any case, gets the localized other-account label. Each container
     * carries its ProviderInfo as a tag for the click listener and the provider name as its
     * accessibility description.
     */
    private void populateAccountList() {
        accountListLayout.removeAllViews();
        for (final ProviderInfo providerInfo : AppGlobals.getSession().getLoginProviders()) {
            final View providerView = getLayoutInflater().inflate(R.layout.account_picker_list_item, null);
            ImageView accountImage = providerView.findViewById(R.id.account_image);
            accountImage.setImageBitmap(providerInfo.getIcon());

            if ("OTHER".equalsIgnoreCase(providerInfo.getProviderName())) {
                TextView accountName = providerView.findViewById(R.id.account_name);
                accountName.setText(getString(R.string.account_picker_other_account_type));
                accountName.setVisibility(View.VISIBLE);
            }

            View adapterItemContainer = providerView.findViewById(R.id.provider_container);
            adapterItemContainer.setTag(providerInfo);
            adapterItemContainer.setOnClickListener(providerClickListener);
            adapterItemContainer.setContentDescription(providerInfo.getProviderName());

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            accountListLayout.addView(providerView, params);
        }
    }

    /**
     * While offline, a tap only shows a toast. While online, a tagged provider with a non-empty
     * name ends the activity with RESULT_OK. External logins send the provider's code path as
     * loginServiceUrl and all others send its API path. A tag without a name does nothing.
     */
    View.OnClickListener providerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View viewParam) {
            if (AppGlobals.getSession().isOnline()) {
                ProviderInfo loginProvider = (ProviderInfo) viewParam.getTag();

                if (loginProvider != null && !TextUtils.isEmpty(loginProvider.getProviderName())) {
                    final boolean externalLogin = AppGlobals.getSession().isExternalLogin(loginProvider.getProviderName());

                    Intent accountData = new Intent();
                    accountData.putExtra("loginServiceUrl", externalLogin ? loginProvider.getCodePath() : loginProvider.getApiPath());
                    accountData.putExtra("externalLogin", externalLogin);
                    accountData.putExtra("showLoginActivity", true);
                    setResult(Activity.RESULT_OK, accountData);
                    finish();
                }
            } else {
                Utils.showToast(AccountChooserActivity.this, getString(R.string.error_offline_cannot_login));
            }
        }
    };

    /**
     * Does nothing once the picker is showing. With the box checked, acceptance is saved (only if
     * not stored yet) and the page slides to the picker. With it unchecked, the checkbox pulses,
     * scaling 1 to 2 to 1 with overshoot, and the page stays put.
     */
    private View.OnClickListener getStartedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!showingAccountList) {
                if (tosCheckBox.isChecked()) {
                    if (!prefs.getBoolean(tosAcceptedPrefKey, false)) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean(tosAcceptedPrefKey, true);
                        prefsEditor.apply();
                    }

                    // hide welcome screen and show account list
                    transitionToAccountList();
                } else {
                    //checkbox error
                    ObjectAnimator horAnim = ObjectAnimator.ofFloat(tosCheckBox, "scaleX", 1.0f, 2, 1.0f);
                    ObjectAnimator verAnim = ObjectAnimator.ofFloat(tosCheckBox, "scaleY", 1.0f, 2, 1.0f);
                    final AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(horAnim, verAnim);
                    animatorSet.setInterpolator(new OvershootInterpolator());
                    animatorSet.start();
                }

                // This tracking call and the reload below run whether or not the box was checked.
                // The reload happens only when no load is in flight and the provider list is null
                // or empty, so an already loaded list skips it.
                Metrics.trackPage("Provider Selection (PV)", AppGlobals.getSession().getAccountManager().getAccountOrDefault(-1));
                if (AppGlobals.getSession().getLoginProviders() == null || AppGlobals.getSession().getLoginProviders().size() == 0) {
                    if (!loadingAccounts) {
                        loadAccounts();
                    }
                }
            }
        }
    };


    /**
     * Picks the phone layout or the other chooser layout; both are searched for the same view ids
     * in onCreate.
     */
    public int getLayoutResId() {
        return Utils.isPhoneLayout() ? R.layout.activity_account_chooser :
                R.layout.debug_activity_account_chooser;
    }

    /**
     * The session's sync listener has to be a CredentialServiceProvider; if it is not, this cast
     * throws ClassCastException.
     */
    public String getServiceUrl() {
        return ((CredentialServiceProvider) AppGlobals.getSession().getSyncListener()).getLoginPageConfigUrl(null);
    }

    /**
     * Normal back, which finishes the activity, applies on the welcome page or whenever at least
     * one account exists. Only on the picker with zero accounts does back reverse the slide
     * instead. setResult runs before super so that the canceled result goes out with the finish.
     */
    @Override
    public void onBackPressed() {
        if (!showingAccountList || AppGlobals.getSession().getAccountManager().getAccountCount() != 0) {
            if (getIntent().getBooleanExtra("add_more_accounts_from_fte", false)) {
                Intent result = new Intent();
                result.putExtra("account_selection_canceled", true);
                setResult(Activity.RESULT_CANCELED, result);
            }
            super.onBackPressed();
        } else {
            showingAccountList = false;
            introTextLayout.setVisibility(View.VISIBLE);
            altoBackgroundView.setVisibility(View.VISIBLE);
            altoLogoView.setVisibility(View.VISIBLE);

            // These drawables are still missing when the activity opened directly on the picker,
            // because showWelcomeScreen never ran.
            if (altoBackgroundView.getDrawable() == null) {
                Utils.setDrawableSafely(this, altoBackgroundView, R.drawable.fte_account_bg);
            }
            if (altoLogoView.getDrawable() == null) {
                Utils.setDrawableSafely(this, altoLogoView, R.drawable.alto_logo);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            Interpolator decor = new AccelerateDecelerateInterpolator();
            // Mirror of transitionToAccountList: the dashboard moves right by contentWidth, the
            // root and the photos phone go back to contentWidth, the intro and background return
            // to x 0, the logo returns to translation 0, and the shadow fades back in, all over
            // 400 ms.
            ObjectAnimator phoneWithDashboardContainer =
                    ObjectAnimator.ofFloat(this.phoneWithDashboardContainer, "X", this.phoneWithDashboardContainer.getX() + contentWidth);
            ObjectAnimator dashboardShadow = ObjectAnimator.ofFloat(phoneWithDashboardShadow, "alpha", 0f, 1f);
            phoneWithDashboardContainer.setInterpolator(decor);
            dashboardShadow.setInterpolator(decor);

            ObjectAnimator root = ObjectAnimator.ofFloat(accountSelectorRoot, "X", contentWidth);
            root.setInterpolator(decor);

            ObjectAnimator photos = ObjectAnimator.ofFloat(phoneWithPhotosView, "X", contentWidth);
            photos.setInterpolator(decor);

            ObjectAnimator intro = ObjectAnimator.ofFloat(introTextLayout, "X", 0);
            intro.setInterpolator(decor);

            ObjectAnimator alto = ObjectAnimator.ofFloat(altoLogoView, "translationX", 0);
            ObjectAnimator background = ObjectAnimator.ofFloat(altoBackgroundView, "X", 0);
            animatorSet.playTogether(phoneWithDashboardContainer, dashboardShadow, root, photos, intro, alto, background);
            animatorSet.setDuration(400L);

            // Once the slide ends the picker views are set GONE and Get Started is shown again;
            // showingAccountList was already cleared above, so the button works at once.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    accountSelectorRoot.setVisibility(View.GONE);
                    phoneWithPhotosView.setVisibility(View.GONE);
                    getStartedButton.setVisibility(View.VISIBLE);
                }
            });
            animatorSet.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
