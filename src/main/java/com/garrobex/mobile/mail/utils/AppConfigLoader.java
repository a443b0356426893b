/*
 * Downloads a JSON configuration document with Volley and copies it into a flat AppConfig object,
 * which is handed to a caller's callback. fetchConfig queues an uncached request on the app's
 * shared request queue. The success listener reads each top-level section with org.json's opt
 * methods, so a missing or mistyped key falls back to a default instead of throwing. The error
 * listener passes null to the same callback, so a caller can tell success from failure only by
 * checking the argument for null.
 */
package com.garrobex.mobile.mail.utils;

import com.garrobex.mobile.mail.models.MailServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfigLoader {

    /**
     * Plain holder with public fields, filled only by the success listener below. Fields of a
     * top-level section that is absent from the response keep Java defaults (0, false, null), not
     * the fallbacks written in the opt calls; the calendar fields are the one exception.
     */
    public static class AppConfig {
        public int versionCode;
        
        /**
         * Set only from the kill_switch object; without it the code is 0 and both strings are
         * null.
         */
        public int killSwitchMinVersionCode;
        public String killSwitchMinVersionName;
        public String killSwitchUrl;
        
        public String bingProxyUrl;
        public boolean enableHtmlCard;
        
        /**
         * Both lists stay null when the anti-phishing section or its array is missing, and are
         * empty when the array is present but empty.
         */
        public List<String> antiPhishingProviders;
        public List<String> antiPhishingTypes;
        
        public boolean localIcsDownloads;
        public boolean enableMetrics;
        public boolean enableBenchmark;
        /**
         * The 7200 fallback applies only when the settings object exists but lacks the key; with
         * no settings object this stays 0.
         */
        public long registerDeviceInterval;
        public boolean filterStackNotifications;
        public boolean enableNewAuth;
        public boolean enableDealCards;
        public boolean enableNotifSnippet;
        public int fabricLogLevel;
        
        public int aliasMaxCount;
        public boolean showOathLegalInfo;
        public boolean showFirstNotice;
        public boolean showShutdownNotice;
        public String weatherServiceUrl;
        
        /**
         * Unlike the other sections, these fields always get values, either from the calendar
         * object or from the matching fallbacks in the else branch.
         */
        public int calQuickRefreshMins;
        public int calRefreshTime;
        public int calEventsRefreshTime;
        public int calAlarmsRefreshTime;
        
        public int calBatchSize;
        public int calLargeBatchSize;
        public int calSparseDaysRange;
        public int calRangePast;
        public int calRangeFuture;
    }

    /**
     * Receives exactly one call per fetchConfig when a callback is given: a filled AppConfig on
     * success, or null on any Volley error.
     */
    public interface ConfigCallback {
        void onConfigLoaded(AppConfig config);
    }

    /**
     * Builds the request and queues it, then returns at once; the result arrives later through the
     * callback.
     */
    public static void fetchConfig(String url, final ConfigCallback callback) {

        // Method 0 is Volley's GET, and the null body means no JSON is sent.
        com.android.volley.toolbox.JsonObjectRequest objectRequest = new com.android.volley.toolbox.JsonObjectRequest(0, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // With no callback, the parsed response has nowhere to go, so parsing is
                        // skipped entirely.
                        if (callback != null) {
                            AppConfig config = new AppConfig();
                            
                            // 1. Version Info
                            JSONObject prodVer = response.optJSONObject("prod_ver");
                            // Without prod_ver, or without ver_code inside it, versionCode is 0.
                            if (prodVer != null) {
                                config.versionCode = prodVer.optInt("ver_code", 0);
                            }
                            
                            JSONObject killSwitch = response.optJSONObject("kill_switch");
                            if (killSwitch != null) {
                                config.killSwitchMinVersionCode = killSwitch.optInt("minver_code", 0);
                                // optString with no fallback yields an empty string for a missing
                                // key, so inside a present section these strings are empty, not
                                // null.
                                config.killSwitchMinVersionName = killSwitch.optString("minver_name");
                                config.killSwitchUrl = killSwitch.optString("appurl");
                            }
                            
                            // 2. Bing Info
                            JSONObject bing = response.optJSONObject("bing");
                            // enableHtmlCard uses optBoolean's own false fallback, so a missing or
                            // non-boolean value reads as false.
                            if (bing != null) {
                                config.bingProxyUrl = bing.optString("bing_proxy_url");
                                config.enableHtmlCard = bing.optBoolean("enable_html_card");
                            }
                            
                            JSONObject antiPhishing = response.optJSONObject("anti-phishing");
                            if (antiPhishing != null) {
                                JSONArray providers = antiPhishing.optJSONArray("providers");
                                if (providers != null) {
                                    // A fresh list is created only when the array is present; each
                                    // element is added in array order.
                                    config.antiPhishingProviders = new ArrayList<>();
                                    for (int i = 0; i < providers.length(); i++) {
                                        // optString converts a non-string element to its text
                                        // form, so a number 3 in the array is stored as "3".
                                        String provider = providers.optString(i);
                                        if (provider != null) {
                                            config.antiPhishingProviders.add(provider);
                                        }
                                    }
                                }
                                JSONArray types = antiPhishing.optJSONArray("types");
                                if (types != null) {
                                    config.antiPhishingTypes = new ArrayList<>();
                                    for (int i = 0; i < types.length(); i++) {
                                        String type = types.optString(i);
                                        if (type != null) {
                                            config.antiPhishingTypes.add(type);
                                        }
                                    }
                                }
                            }
                            
                            JSONObject settings = response.optJSONObject("settings");
                            // When settings is absent, none of these run. In that case
                            // enableMetrics and the other flags with a true fallback stay false,
                            // aliasMaxCount is 0 rather than 10, and weatherServiceUrl is null.
                            if (settings != null) {
                                config.localIcsDownloads = settings.optBoolean("local_ics_downloads", false);
                                config.registerDeviceInterval = settings.optLong("register_device_interval", 7200);
                                config.enableMetrics = settings.optBoolean("enable_metrics", true);
                                config.enableBenchmark = settings.optBoolean("enable_benchmark", true);
                                config.filterStackNotifications = settings.optBoolean("filter_stack_notifications", true);
                                config.enableNewAuth = settings.optBoolean("enable_new_auth", true);
                                config.enableDealCards = settings.optBoolean("enable_deal_cards", true);
                                config.enableNotifSnippet = settings.optBoolean("enable_notif_snippet", true);
                                config.fabricLogLevel = settings.optInt("fabric_log_level", 0);
                                
                                // Example: a settings object without alias_max_count gives 10,
                                // while "alias_max_count": 25 gives 25.
                                config.aliasMaxCount = settings.optInt("alias_max_count", 10);
                                config.showOathLegalInfo = settings.optBoolean("show_oath_legal_info", false);
                                config.showFirstNotice = settings.optBoolean("show_first_notice", false);
                                config.showShutdownNotice = settings.optBoolean("show_shutdown_notice", false);
                                config.weatherServiceUrl = settings.optString("weather_service_url");
                            }
                            
                            JSONObject calendar = response.optJSONObject("calendar");
                            if (calendar != null) {
                                config.calQuickRefreshMins = calendar.optInt("cal_quick_refresh_mins", 5);
                                config.calRefreshTime = calendar.optInt("cal_refresh_time", 120);
                                config.calEventsRefreshTime = calendar.optInt("cal_events_refresh_time", 15);
                                config.calAlarmsRefreshTime = calendar.optInt("cal_alarms_refresh_time", 15);
                                config.calBatchSize = calendar.optInt("cal_batch_size", 60);
                                config.calLargeBatchSize = calendar.optInt("cal_large_batch_size", 200);
                                config.calSparseDaysRange = calendar.optInt("cal_sparse_days_range", 90);
                                config.calRangePast = calendar.optInt("cal_range_past", 7);
                                config.calRangeFuture = calendar.optInt("cal_range_future", 14);
                            } else {
                                config.calQuickRefreshMins = 5;
                                config.calRefreshTime = 120;
                                config.calEventsRefreshTime = 15;
                                config.calAlarmsRefreshTime = 15;
                                config.calBatchSize = 60;
                                config.calLargeBatchSize = 200;
                                config.calSparseDaysRange = 90;
                                config.calRangePast = 7;
                                config.calRangeFuture = 14;
                            }
                            
                            // The callback gets the config only after every section has been read.
                            callback.onConfigLoaded(config);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                // Any network, HTTP or JSON parse failure reaches the caller as a null config.
                if (callback != null) {
                    callback.onConfigLoaded(null);
                }
            }
        });
        // With caching off, every call goes to the network instead of returning a stored copy of
        // an earlier response.
        objectRequest.setShouldCache(false);
        MailServices.getRequestQueue().add(objectRequest);
    }
}
