/*
 * Builds a weather-service URL from the URL template in the preferences and a point. It sends the
 * request through the app's shared Volley queue and reports the parsed JSON, or a failure, to a
 * callback. Separately, getWeatherIcon turns an observation icon code into an icon string
 * resource. The two static methods share no state and can be called in any order.
 */
package com.garrobex.mobile.mail.utils;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.MailServices;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Fetches the weather observation the dashboard's weather card reads (WeatherCard.parseObservation)
 * and maps its icon_code to a weather icon string.
 */
public class WeatherUtils {

    /**
     * A success of true always comes with a non-null response; false always comes with null.
     */
    public interface WeatherCallback {
        void onResult(boolean success, JSONObject response);
    }

    /**
     * Requests the observation for the given point from the address in the weather service
     * setting. With no address set the callback gets false at once.
     */
    public static void fetchWeatherByCoordinates(double lat, double lon, final WeatherCallback callback) {
        // The template is read again on every call, so a changed setting takes effect on the next
        // fetch.
        String url = AppGlobals.getSession().getPreferences(AppGlobals.appContext).getWeatherServiceUrl();
        if (TextUtils.isEmpty(url)) {
            callback.onResult(false, null);
            return;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and four
        // decimals round the value, so 48.858844 becomes "48.8588" and -3.7 becomes "-3.7000". A
        // placeholder missing from the template is simply not replaced.
        url = url.replace("{lat}", String.format(Locale.US, "%.4f", lat))
                .replace("{lon}", String.format(Locale.US, "%.4f", lon));

        // A null body makes Volley send a GET, and the response must parse as a JSON object or the
        // error listener runs instead.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onResult(response != null, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley failure ends up here, such as a timeout, an error HTTP
                        // status or a body that is not a JSON object. It is reported as false with
                        // no detail.
                        callback.onResult(false, null);
                    }
                });
        MailServices.getRequestQueue().add(request);
    }

    /**
     * String resource (weathericonview name) for an observation icon code 0-47, using the day or
     * night variant where one exists; -1 for a missing code, 44 (not available) or an unknown code.
     */
    public static int getWeatherIcon(Integer iconCode, boolean isDay) {
        if (iconCode == null)
            return -1;

        // Unboxing happens only after the null check, so a null code cannot throw. Only codes 4,
        // 21, 37 and 38 look at isDay; elsewhere the code alone picks day or night, so 27 always
        // gives the night cloudy icon and 28 the day one, whatever isDay says.
        switch (iconCode) {
            case 0: return R.string.wi_tornado;
            case 1:
            case 2: return R.string.wi_hurricane;
            case 3: return R.string.wi_thunderstorm;
            case 4: return isDay ? R.string.wi_day_thunderstorm : R.string.wi_night_alt_thunderstorm;
            case 5:
            case 6:
            case 10: return R.string.wi_rain_mix;
            case 7:
            case 8:
            case 18: return R.string.wi_sleet;
            case 9: return R.string.wi_sprinkle;
            case 11: return R.string.wi_showers;
            case 12:
            case 40: return R.string.wi_rain;
            case 13:
            case 14:
            case 16:
            case 42: return R.string.wi_snow;
            case 15:
            case 43: return R.string.wi_snow_wind;
            case 17:
            case 35: return R.string.wi_hail;
            case 19: return R.string.wi_sandstorm;
            case 20: return R.string.wi_fog;
            case 21: return isDay ? R.string.wi_day_haze : R.string.wi_fog;
            case 22: return R.string.wi_smoke;
            case 23: return R.string.wi_windy;
            case 24: return R.string.wi_strong_wind;
            case 25: return R.string.wi_snowflake_cold;
            case 26: return R.string.wi_cloudy;
            case 27: return R.string.wi_night_alt_cloudy;
            case 28: return R.string.wi_day_cloudy;
            case 29: return R.string.wi_night_alt_partly_cloudy;
            case 30: return R.string.wi_day_sunny_overcast;
            case 31:
            case 33: return R.string.wi_night_clear;
            case 32:
            case 34: return R.string.wi_day_sunny;
            case 36: return R.string.wi_hot;
            case 37:
            case 38: return isDay ? R.string.wi_day_storm_showers : R.string.wi_night_alt_storm_showers;
            case 39: return R.string.wi_day_showers;
            case 41: return R.string.wi_day_snow;
            case 45: return R.string.wi_night_alt_showers;
            case 46: return R.string.wi_night_alt_snow;
            case 47: return R.string.wi_night_alt_storm_showers;
            // Code 44 and every value outside 0-47, negatives included, land here.
            default: return -1;
        }
    }
}
