/*
 * Callbacks a dashboard screen gives its card code: visibility, loading state, change and refresh
 * notices, and its Activity.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.app.Activity;

public interface DashboardHost {
    public boolean isVisible();
    public void setLoading(boolean visible);
    public void onCardsChanged();
    public void onCardsRefresh();
    public Activity getActivity2();
}
