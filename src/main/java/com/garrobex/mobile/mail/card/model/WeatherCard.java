/*
 * Builds a card of type 0 from a weather observation JSON object. parseObservation
 * reverse-geocodes the metadata coordinates into locality, region and country names. It then reads
 * the observation's day flag, codes, phrase and wind direction, and takes wind speed, feels-like,
 * visibility and temperature from the first unit block present. The getters expose the result, and
 * numeric fields stay null when their key is missing or cannot be parsed.
 */
package com.garrobex.mobile.mail.card.model;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import com.garrobex.mobile.mail.AppGlobals;

public class WeatherCard extends CardBase
{
    /**
     * Null until parsed, and set to 0 when the observation has no unit block.
     */
    private Integer temperature;
    private Integer iconCode;
    private String phrase;
    private String locality, adminArea, countryName;
    /**
     * True when day_ind is "D", in either case.
     */
    private boolean day;
    /**
     * Becomes true once an observation object has been read, even when its unit block is missing.
     */
    private boolean observed;
    /**
     * False when the imperial block is present; true when it is absent, even if no other block is
     * found either.
     */
    private boolean metric;
    // observation details
    private String windDirection;
    private Integer windSpeed;
    private Double visibility;
    private Integer uvIndex;
    private Integer feelsLike;

    public WeatherCard()
    {
        super(0);
    }

    /**
     * Each group of fields is assigned only when its section is present, so calling again with a
     * partial object keeps the earlier values for the missing sections.
     */
    public void parseObservation(JSONObject obj)
    {
        if (obj == null)
        {
            return;
        }
        // read metadata
        JSONObject metadata = obj.optJSONObject("metadata");
        if (metadata != null)
        {
            double lat = metadata.optDouble("latitude", 0.0);
            double lng = metadata.optDouble("longitude", 0.0);
            // A coordinate of exactly zero on either axis counts as missing and skips the lookup.
            if (lat != 0.0 && lng != 0.0)
            {
                Geocoder geocoder = new Geocoder(AppGlobals.appContext, AppGlobals.getLocale());
                try
                {
                    // Geocoder.getFromLocation is a synchronous lookup, so this method can block
                    // the calling thread. On IOException the place names keep their previous
                    // values.
                    List<Address> list = geocoder.getFromLocation(lat, lng, 1);
                    if (list != null && list.size() > 0)
                    {
                        Address a = list.get(0);
                        locality = a.getLocality();
                        adminArea = a.getAdminArea();
                        countryName = a.getCountryName();                   
                    }

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // read observations
        JSONObject observation = obj.optJSONObject("observation");
        if (observation != null)
        {
            day = "D".equalsIgnoreCase(getString(observation, "day_ind"));
            uvIndex = parseInteger(observation, "uv_index");
            iconCode = parseInteger(observation, "icon_code");
            phrase = getString(observation, "phrase_32char");
            windDirection = getString(observation, "wdir_cardinal");

            // Unit blocks are tried in the order imperial, metric, uk_hybrid, metric_si, and the
            // first one found wins.
            JSONObject values = observation.optJSONObject("imperial");
            metric = false;
            if (values == null)
            {
                values = observation.optJSONObject("metric");
                if (values == null)
                {
                    values = observation.optJSONObject("uk_hybrid");
                }
                if (values == null)
                {
                    values = observation.optJSONObject("metric_si");
                }
                metric = true;
            }
            if (values != null)
            {
                windSpeed = parseInteger(values, "wspd");
                feelsLike = parseInteger(values, "feels_like");
                visibility = parseDouble(values, "vis");
                temperature = parseInteger(values, "temp");
            }
            else
            {
                // Only temperature gets a fallback; wind speed, feels-like and visibility keep
                // their earlier values.
                temperature = 0;
            }
            
            observed = true;
        }
    }

    public Integer getTemperature()
    {
        return temperature;
    }

    public Integer getIconCode()
    {
        return iconCode;
    }

    public String getPhrase()
    {
        return phrase;
    }

    public String getLocality()
    {
        return locality;
    }

    public String getAdminArea()
    {
        return adminArea;
    }

    public String getCountryName()
    {
        return countryName;
    }

    public boolean isDay()
    {
        return day;
    }

    public boolean isMetric() {
        return metric;
    }

    public boolean isObserved()
    {
        return observed;
    }

    /**
     * optString returns "" for a missing key, which gives null here, as does any non-integer text
     * such as "12.5".
     */
    private Integer parseInteger(JSONObject obj, String key)
    {
        Integer value = null;
        String str = obj.optString(key);
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                value = Integer.parseInt(str);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return value;
    }

    /**
     * Follows the same rules as parseInteger, for decimal values.
     */
    private Double parseDouble(JSONObject obj, String key)
    {
        Double value = null;
        String str = obj.optString(key);
        if (!TextUtils.isEmpty(str))
        {
            try
            {
                value = Double.parseDouble(str);
            }
            catch (NumberFormatException e)
            {
            }
        }
        return value;
    }

    /**
     * Returns "" rather than null for a missing key, so phrase and wind direction are empty, not
     * null, when absent.
     */
    private String getString(JSONObject obj, String key) {
        return obj.optString(key);
    }
    
}
