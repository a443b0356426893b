/*
 * Page position changes and a refresh request, both returning nothing.
 */
package com.garrobex.mobile.mail.callbacks;

public interface PageListener {

    void onPageChanged(int position);

    void onRefresh();
}
