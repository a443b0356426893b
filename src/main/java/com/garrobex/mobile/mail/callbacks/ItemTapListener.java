/*
 * Reports a tapped item position and a separate refresh-complete signal.
 */
package com.garrobex.mobile.mail.callbacks;

public interface ItemTapListener {

    void onItemTapped(int position);

    void onRefreshComplete();
}
