package com.garrobex.mobile.mail.ui.dashboard;

import static com.garrobex.mobile.mail.TestApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppStandIn;
import com.garrobex.mobile.mail.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

/** The dashboard's weather card, on the device's location, from the weather service the app config names. */
@RunWith(RobolectricTestRunner.class)
public class WeatherCardTest {
    @Rule
    public final AppStandIn standIn = new AppStandIn();

    /**
     * Signed in, with location access and the device in Lisbon, the toolbar's dashboard button shows
     * the stand-in's weather for Lisbon; opened again in Sydney, its weather for Sydney.
     */
    @Test
    public void theWeatherCardShowsTheWeatherWhereTheDeviceIs() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");

        String lisbon = weatherShownAt(38.7223, -9.1393);
        String sydney = weatherShownAt(-33.8688, 151.2093);
        assertNotEquals(lisbon, sydney);
    }

    /**
     * The weather service unreachable (its address, as the app config gives it, on a closed port):
     * the dashboard opens with alice's cards, and the weather card says the weather could not be
     * loaded instead of a temperature.
     */
    @Test
    public void anUnreachableWeatherServiceLeavesTheDashboardItsCards() throws Exception {
        standIn.signIn("alice@example.com", "alice-pass");
        AppStandIn.await(() -> standIn.session.getPreferences().getWeatherServiceUrl().startsWith(standIn.server.baseUrl()));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        standIn.session.getPreferences().setWeatherServiceUrl("http://127.0.0.1:" + closed + "/weather/v1/observation?lat={lat}&lon={lon}");

        MainActivity main = dashboardAt(38.7223, -9.1393);
        View dashboard = main.findViewById(R.id.dashboard_card_holder);
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return texts(dashboard).contains("QX7K2P") && texts(dashboard).contains(main.getString(R.string.dash_weather_network_failure));
        });
        TextView temperature = (TextView) dashboard.findViewById(R.id.weather_temperature);
        assertFalse(temperature.isShown());
        assertTrue(main.isDashboardOpen());
    }

    /** With location access, puts the device at the point and opens the dashboard from the toolbar's button. */
    private MainActivity dashboardAt(double lat, double lon) {
        shadowOf(standIn.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) standIn.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.listfrag_layout).findViewById(R.id.toolbar_dropdown).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the button acts 200 ms after the tap
        return main;
    }

    /** Opens the dashboard with the device at the point and checks its weather card against the server's answer there. */
    private String weatherShownAt(double lat, double lon) throws Exception {
        MainActivity main = dashboardAt(lat, lon);
        View dashboard = main.findViewById(R.id.dashboard_card_holder);

        String url = String.format(Locale.US, "%sweather/v1/observation?lat=%.4f&lon=%.4f", standIn.server.baseUrl(), lat, lon);
        String body;
        try (InputStream in = new URL(url).openStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject observation = new JSONObject(body).getJSONObject("observation");
        String temperature = main.getString(R.string.dash_weather_text_weather, observation.getJSONObject("imperial").getInt("temp"));
        AppStandIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            TextView shown = (TextView) dashboard.findViewById(R.id.weather_temperature);
            return shown != null && shown.isShown() && shown.getText().toString().equals(temperature);
        });
        TextView phrase = (TextView) dashboard.findViewById(R.id.weather_text);
        assertEquals(observation.getString("phrase_32char"), phrase.getText().toString());
        return temperature + " " + phrase.getText();
    }
}
