/*
 * Builds an alert dialog telling the user that an account is in an error state. It offers to sign
 * in again, to remove the account when allowed, or to cancel. The host activity, held weakly from
 * onAttach, receives the choice: sign-in passes the account id to onIndexChanged, and remove
 * passes the Account to onItemAdded. Callers set the account and flag with setAccountForResign
 * before showing; after recreation the account is looked up again by the id and flag saved in
 * onSaveInstanceState. show adds the dialog only when no fragment with the same tag exists, and
 * otherwise unhides the existing one.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.ItemListener;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;

public class ResignDialog extends BaseDialogFragment {
    private static final String TAG = ResignDialog.class.getSimpleName();
    /**
     * Held weakly so the dialog does not keep the activity alive; null until onAttach succeeds,
     * and cleared again in onDestroy.
     */
    private WeakReference<ItemListener> listenerRef;
    /**
     * Whether a remove button is wanted; onCreateDialog narrows it against the account manager's
     * state.
     */
    private boolean removeAccount = false;
    Account account;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int id = -1;
        if (savedInstanceState != null) {
            // After recreation the fields set by setAccountForResign are gone, so the account is
            // looked up again by the saved id.
            id = savedInstanceState.getInt("ResignInDialog_SavedInstanceState_AccountId");
            account = AppGlobals.getSession().getAccountManager().getAccountById(id);
            removeAccount = savedInstanceState.getBoolean("ResignInDialog_SavedInstanceState_RemoveAccount_Flag");
        }
        final String email = account != null ? account.getEmail() : null;
        // -1 marks a missing account; the sign-in button then does nothing, because it needs an id
        // above zero.
        id = (account != null) ? account.getAccountId() : -1;
        if(null == account){
            Utils.logException(new Exception("AccountSettingsResigninDialog >>> "+savedInstanceState));
        }
        // Removal is offered only if it was requested, an account exists, and the account is not
        // the primary one of a single-account setup; for example, requested true with a lone
        // primary account gives false.
        removeAccount = removeAccount && account != null && (!AppGlobals.getSession().getAccountManager().isSingleAccount() || !account.isPrimary());
        // Effectively final copy of id, so the click listener below can capture it.
        final int auxId = id;
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
        alert.setTitle(R.string.setting_account_error_title);
        String text = getString(R.string.setting_account_error_state);

        // A null email is appended as the text null.
        alert.setMessage(text + " " + email);

        alert.setPositiveButton(R.string.sign_in_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With an id of zero or below, the click neither notifies the host nor calls
                // dismiss.
                if (auxId > 0) {
                    final ItemListener listener = getListener();
                    if (listener != null) {
                        listener.onIndexChanged(auxId);
                    }
                    dismiss();
                }
            }
        });

        if (removeAccount) {

            alert.setNeutralButton(R.string.setting_remove_account_cap, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Reads the field at click time rather than capturing the value from when the
                    // button was added.
                    if (removeAccount) {
                        final ItemListener listener = getListener();
                        if (listener != null) {
                            listener.onItemAdded(account);
                        }
                    }
                    dismiss();
                }
            });
        }
        // A null listener leaves cancel to the dialog's default close on button press.
        alert.setNegativeButton(R.string.cancel_button, null);


        return alert.create();
    }

    ItemListener getListener() {
        // Returns null when the host was never attached as an ItemListener, after onDestroy, or
        // once the activity has been collected.
        return  (listenerRef != null) ? listenerRef.get() : null;
    }

    public void setAccountForResign(Account account, boolean removeAccount) {
        this.account = account;
        this.removeAccount = removeAccount;
    }

    @Override
    public void onDestroy() {
        listenerRef = null;
        this.account = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("AccountSettingsResigninDialog:onSaveInstanceState()", Log.VERBOSE);

        // Saves -1 when no account is set, which onCreateDialog then treats as no account.
        outState.putInt("ResignInDialog_SavedInstanceState_AccountId", (this.account != null) ? this.account.getAccountId() : -1);
        outState.putBoolean("ResignInDialog_SavedInstanceState_RemoveAccount_Flag", this.removeAccount);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement ItemListener, the cast fails, the error is logged
            // and listenerRef stays null, so the buttons notify no one.
            this.listenerRef = new WeakReference<>((ItemListener) activity);
        } catch (ClassCastException e) {
            Logger2.errorWithCause(TAG, activity.toString()
                    + " must implement listeners!", e);
            Utils.logException(e);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (manager != null) {
            // Looking up the tag first keeps repeated show calls from adding a second copy of the
            // dialog.
            Fragment prev = manager.findFragmentByTag(tag);
            if (prev == null) {
                try {
                    super.show(manager, tag);
                } catch (Exception e) {
                    Logger2.error(TAG, "Failed to commit this transaction" + e.toString());
                }
            } else if (prev.isHidden()) {
                manager.beginTransaction().show(prev).commit();
            }
        }
    }

}
