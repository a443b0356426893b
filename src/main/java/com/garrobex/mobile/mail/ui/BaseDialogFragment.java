/*
 * Dialog fragment base that reports its destruction to MainApplication and guards show against
 * duplicate dialogs and failing commits.
 */
package com.garrobex.mobile.mail.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garrobex.mobile.mail.MainApplication;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class BaseDialogFragment extends DialogFragment
{
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        MainApplication.onFragmentDestroyed(getActivity(), this);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // A null manager does nothing; a fragment already under the tag is only revealed if hidden
        // and otherwise left alone, so one tag never gets a second dialog.
        if (manager != null)
        {
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment == null)
            {
                // super.show commits with commit(), which throws once the state is saved; the
                // exception is logged and reported instead.
                try
                {
                    super.show(manager, tag);
                }
                catch (Exception e)
                {
                    Logger2.error("BaseDialogFragment", "Failed to commit this transaction" + e.toString());
                    Utils.logException(new Exception("in BaseDialogFragment::show(FragmentManager manager, String tag), "
                            + e.toString()));
                }
            }
            else if (fragment.isHidden())
            {
                // commitAllowingStateLoss lets the reveal go through even after the state was
                // saved.
                manager.beginTransaction().show(fragment).commitAllowingStateLoss();
            }
        }
    }
}
