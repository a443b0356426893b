/*
 * Callbacks for the dashboard appearing and disappearing; hiding also reports the animated flag.
 */
package com.garrobex.mobile.mail.ui.dashboard;

public interface DashboardListener
{
    void onDashboardShowing();
    void onDashboardHiding(boolean animated);
}
