/*
 * Screen shown while the first sync runs. It registers a ConfirmEvent listener on the session
 * event bus and shows either a progress layout, when the intro has already been seen, or a
 * three-page intro pager. A confirmed event finishes the activity only once the intro is marked
 * shown; otherwise the user leaves through skip or the intro fragments' callbacks. An unconfirmed
 * event shows a host-unavailable message. Every exit path removes the listener and returns
 * RESULT_OK, with a loginCancelled or addMoreAccounts extra telling the caller how it ended.
 */
package com.garrobex.mobile.mail.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.ConfirmEvent;
import com.garrobex.mobile.mail.metrics.MetricsActivity;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.fte.FteIntroFragment;
import com.garrobex.mobile.mail.ui.fte.FteIntroFragment.FteFinalListener;
import com.garrobex.mobile.mail.ui.fte.FteListener;
import com.garrobex.mobile.mail.ui.fte.FteListener.FteFragmentListener;
import com.garrobex.mobile.mail.ui.fte.FteOptionsFragment;
import com.garrobex.mobile.mail.ui.fte.FteViewPager;
import com.garrobex.mobile.mail.ui.fte.FteWelcomeFragment;
import com.garrobex.mobile.mail.ui.fte.FteWelcomeFragment.WelcomeListener;
import com.garrobex.mobile.mail.ui.viewpagerindicator.LinePageIndicator;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class SyncInProgressActivity extends MetricsActivity implements FteFinalListener, WelcomeListener,
    FteFragmentListener {

  ViewPager introPager;
  LinePageIndicator linesIndicator;
  TextView skipButton;
  private SyncInProgressActivity activity;
  private View rootLayout;
  private float letterboxWidth;
  /**
   * Timeout in milliseconds passed to the host-unavailable loading dialog.
   */
  private final int timeoutMs = 15000;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Phones are locked to portrait, while tablet layouts may rotate.
    if (!AppGlobals.isTabletLayout()) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.sync_in_progress_layout);

    rootLayout = findViewById(R.id.root_layout);
    int[] screenSizes = Utils.getScreenSize(this);
    if (rootLayout != null && rootLayout.getLayoutParams() != null) {
      // A full-width root uses the screen width from Utils.getScreenSize, otherwise the tablet
      // letterbox dimension. With no layout params the width stays 0.
      if (rootLayout.getLayoutParams().width == LayoutParams.MATCH_PARENT) {
        letterboxWidth = screenSizes[0];
      } else {
        letterboxWidth = getResources().getDimension(R.dimen.tablet_letterbox_width);
      }
    }

    View fteLayout = findViewById(R.id.fte_layout);
    View pbLayout = findViewById(R.id.progress_layout);

    // Registered before the branch, so sync results are received in both the progress mode and the
    // intro mode.
    AppGlobals.getSession().getEventBus().addListener(syncListener);
    activity = this;

    if (AppGlobals.getSession().hasShownFte()) {
      pbLayout.setVisibility(View.VISIBLE);
      fteLayout.setVisibility(View.GONE);
      rootLayout.setBackgroundColor(getResources().getColor(R.color.dashboard_background_color));
    } else {
      pbLayout.setVisibility(View.GONE);
      fteLayout.setVisibility(View.VISIBLE);

      introPager = (FteViewPager) findViewById(R.id.intro_pager);
      // With three pages, a limit of 2 keeps all of them created, and the clipping flags let
      // neighbouring pages draw outside the pager bounds.
      introPager.setOffscreenPageLimit(2);
      introPager.setClipChildren(false);
      introPager.setClipToPadding(false);
      introPager.setAdapter(new SyncPagerAdapter(getSupportFragmentManager()));

      skipButton = (TextView) findViewById(R.id.skip_button);
      skipButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          finishSync();
        }
      });
      linesIndicator = (LinePageIndicator) findViewById(R.id.lines);
      linesIndicator.setViewPager(introPager);
      linesIndicator.setOnPageChangeListener(new OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
          // hide the skip button when we reach the final fragment
          if (position == 2) {
            skipButton.animate().alpha(0);
          } else {
            skipButton.animate().alpha(1);
          }
        }
      });
    }
  }

  private void finishSync() {
    // we don't need to observe Sync Event anymore
    AppGlobals.getSession().getEventBus().removeListener(syncListener);
    // so they wont see Fte intro again
    AppGlobals.getSession().markFteShown();
    setResult(Activity.RESULT_OK, new Intent());
    finish();
  }

  /**
   * Created with the instance, so it exists before onCreate registers it and can be removed on
   * every exit path.
   */
  EventListener<ConfirmEvent> syncListener = new EventListener<ConfirmEvent>(ConfirmEvent.class) {

    @Override
    public boolean onEvent(ConfirmEvent event) {
      if (event.isConfirmed()) {
        // During the intro a confirmed sync does not end the screen; the user finishes it through
        // skip or the intro callbacks.
        if (AppGlobals.getSession().hasShownFte()) {
          finishSync();
        }
      } else {
        Logger2.error("SyncInProgress", "GetMessageList unsuccessful event");
        showHostUnavailable();
      }
      return true;
    }
  };

  @Override
  public void onBackPressed() {
    AppGlobals.getSession().getEventBus().removeListener(syncListener);

    // Sets the exit animation, and the loginCancelled extra tells the caller the user backed out
    // rather than finished.
    this.overridePendingTransition(R.anim.hold, R.anim.slide_left_out);
    Intent i = new Intent();
    i.putExtra("loginCancelled", true);
    setResult(Activity.RESULT_OK, i);
    finish();
  }

  public void showHostUnavailable() {
    String msg = getString(R.string.host_unavailable);
    try {
      // If the dialog cannot be shown, the message falls back to a toast and the exception is
      // logged.
      Utils.showLoadingDialog(activity, msg, true, timeoutMs);
    } catch (Exception e) {
      Utils.showToast(activity, msg);
      Utils.logException(e);
    }
  }

  @Override
  protected void onDestroy() {
    // Covers destruction that does not pass through the other exit paths.
    AppGlobals.getSession().getEventBus().removeListener(syncListener);
    super.onDestroy();
  }

  @Override
  public void onLetterboxWidthChanged(float letterboxWidth) {

  }

  @Override
  public void onSkip() {
    finishSync();
  }

  @Override
  public void onAddMoreAccounts() {
    AppGlobals.getSession().getEventBus().removeListener(syncListener);

    Intent i = new Intent();
    // Ends like finishSync but without marking the intro shown, and the extra asks the caller to
    // add more accounts.
    i.putExtra("addMoreAccounts", true);
    setResult(Activity.RESULT_OK, i);
    finish();
  }

  private class SyncPagerAdapter extends FragmentPagerAdapter {
    public SyncPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      FteListener fteFragment = null;
      if (position == 0) {
        // Called when the first page's fragment is created, because FragmentPagerAdapter calls
        // getItem only for a fragment not already in the manager.
        AppBenchmarker.getInstance().finishActivation();
        fteFragment = new FteWelcomeFragment();
      } else if (position == 1) {
        fteFragment = new FteOptionsFragment();
      } else if (position == 2) {
        fteFragment = new FteIntroFragment();
      }

      return fteFragment;
    }

    @Override
    public int getCount() {
      return 3;
    }
  }

  @Override
  public void updateBackground(boolean plainBackground) {
    // Intro fragments switch the root between the mail_purple_color background and a transparent
    // one.
    if (plainBackground) {
      rootLayout.setBackgroundColor(getResources().getColor(R.color.mail_purple_color));
    } else {
      rootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
    }
  }

  @Override
  public float getLetterboxWidth() {
    // Gives fragments the width computed in onCreate. onLetterboxWidthChanged ignores updates, so
    // the value never changes after that.
    return letterboxWidth;
  }
}
