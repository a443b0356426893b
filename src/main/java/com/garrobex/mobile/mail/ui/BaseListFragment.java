/*
 * List fragment base that, after destruction, passes its activity and itself to
 * MainApplication.onFragmentDestroyed.
 */
package com.garrobex.mobile.mail.ui;

import android.support.v4.app.ListFragment;

import com.garrobex.mobile.mail.MainApplication;

public class BaseListFragment extends ListFragment
{
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MainApplication.onFragmentDestroyed(getActivity(), this);
    }
}
