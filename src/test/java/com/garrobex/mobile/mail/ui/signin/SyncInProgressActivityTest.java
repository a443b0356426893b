/*
 * Tests SyncInProgressActivity, the screen shown while the first sync after sign-in runs. On a
 * first run it shows a three-page intro; skipping the intro finishes the screen with RESULT_OK and
 * marks it shown in the session. Once the intro has been marked shown, signing in through
 * StartActivity leads to this screen's progress view. That view closes by itself with RESULT_OK
 * when the sync ends, without a loginCancelled extra.
 */
package com.garrobex.mobile.mail.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.StartActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The wait for the first sync after sign-in: the three-page intro on a first run, or the progress
 * view that closes once the account's first sync has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncInProgressActivityTest {

    /**
     * AppStandIn supplies a fresh session, so the intro starts as not shown.
     */
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    @Test
    public void theFirstRunIntroCanBeSkippedAndIsNotShownAgain() {
        // The intro layout is shown only while the session reports it has not been shown yet.
        assertFalse(standIn.session.hasShownFte());
        SyncInProgressActivity activity = Robolectric.buildActivity(SyncInProgressActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fte_layout).getVisibility());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.intro_pager)).getAdapter().getCount());

        activity.findViewById(R.id.skip_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Skipping records the intro as shown, so later runs go straight to the progress view.
        assertTrue(standIn.session.hasShownFte());
    }

    @Test
    public void afterTheIntroTheProgressViewClosesWhenTheFirstSyncEnds() throws Exception {
        // Marking the intro as shown first makes this screen open on its progress view.
        standIn.session.markFteShown();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // peek, not get, leaves the chooser's intent queued while confirming that with no account
        // the app starts at the chooser.
        assertEquals(AccountChooserActivity.class.getName(), shadowOf(start).peekNextStartedActivity().getComponent().getClassName());

        // signed in, not set up as a collection: StartActivity preloads the inbox and opens this screen
        AppStandIn.giveBack(standIn.signIn(start, "alice@example.com", "alice-pass", false), start);
        Intent wait = shadowOf(start).getNextStartedActivity();
        assertEquals(SyncInProgressActivity.class.getName(), wait.getComponent().getClassName());
        SyncInProgressActivity activity = Robolectric.buildActivity(SyncInProgressActivity.class, wait).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());
        // The first sync runs in the background, so the test waits until the screen finishes by
        // itself.
        AppStandIn.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A loginCancelled extra would mark an abandoned sign-in, so its absence shows a normal
        // close.
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("loginCancelled"));
    }
}
