package com.garrobex.mobile.mail.ui.dashboard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.MainApplication;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The dashboard, opened from the main screen, against the stand-in's seeded flight card. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    private AppStandIn standIn;

    @Before
    public void setUp() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        if (AppGlobals.appContext != app) { // the session of an earlier test's application
            AppGlobals.initialized = false;
            app.onCreate();
        }
        standIn = new AppStandIn();
        standIn.signIn("alice@example.com", "alice-pass");
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /** The texts the shown views under v show. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * The toolbar's dashboard button: the account's upcoming flight card comes from the server
     * into the provider and shows under the weather card, which without location access shows
     * its failure state.
     */
    @Test
    public void theDashboardShowsTheUpcomingFlightCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showDashboard(true);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.dashboard_card_holder);

        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // cards show 250 ms after their query
            return texts(list).contains("Skyways");
        });
        assertTrue(texts(list).contains(main.getString(R.string.dash_weather_location_permission_missing)));
    }
}
