package com.garrobex.mobile.mailcore.config;

/**
 * The app settings that Preferences.getSettings() hands out. No caller reads a member of it yet,
 * so it has none.
 */
public class Settings {
}
