/*
 * Getter-only configuration the core reads from its host: API host and path, client id and secret,
 * country, user agent, locale and time zone, a Settings object, the message limit, and boolean
 * feature flags such as debug, push, analytics and theme.
 */
package com.garrobex.mobile.mailcore;

import com.garrobex.mobile.mailcore.config.Settings;

import java.util.Locale;

public interface Preferences {
	public String getApiHost();
    public String getApiPath();
    public String getClientId();
	public String getClientSecret();
	public String getCountry();
	public String getUserAgent();
	public Settings getSettings();
	public boolean isDebug();
	public boolean isSwipeEnabled();
	public boolean isConversationMode();
	public boolean isNotificationsEnabled();
	public boolean isAnalyticsEnabled();
    public boolean isPushEnabled();
	public boolean isSyncOnWifi();
    public boolean isTabletLayout();
    public boolean isDarkTheme();
    public boolean isAutoSync();
    public int getMaxMessages();
    public Locale getLocale();
    public String getTimeZoneId();
}
