/*
 * Resume and pause hooks, plus notice of an attached support Fragment.
 */
package com.garrobex.mobile.mail.callbacks;

import android.support.v4.app.Fragment;

public interface FragmentListener {

    void onResume2();

    void onPause2();

    void onFragmentAttached(Fragment view);
}
