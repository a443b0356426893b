package com.garrobex.mobile.mail.callbacks;

/**
 * Host of the message-list toolbar (the main activity): user interaction, search, the dashboard
 * and the navigation button.
 */
public interface ComposeListener {

    void onToolbarAction();

    void onUserInteraction();

    void exitCollapsedMode();

    boolean isDashboardOpen();

    void showDashboard(boolean show);

    void onDashboardShown();

    void onDashboardHidden();

    void onNavigationSelected(int variant);

    void openSearch();

    void closeSearch();
}
