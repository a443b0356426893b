/*
 * Asks the user whether to remove or hide an account and reports the choice through
 * RemoveOrHideListener. Everything the dialog shows comes from RemoveOrHideAccountLayoutData: a
 * layout resource, view ids with optional texts for title, message, info, extra text and two
 * buttons, and whether the radio choices appear. The constructor sets the content view; show()
 * returns early if the host activity is finishing or there is no primary account, and otherwise
 * runs setupViews to fill texts and wire listeners before showing. layoutData is parcelled into
 * the saved state and read back on restore and in onCreate.
 */
package com.garrobex.mobile.mail.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;

/**
 * Remove or Hide Account Dialog
 *
 */
public class RemoveOrHideAccountDialog extends Dialog {

    /**
     * result is 1 from the primary button and 2 from the secondary button or back; remove is true
     * only from the primary button while the remove radio is checked.
     */
    public interface RemoveOrHideListener {
        void onResult(int result, boolean remove);
    }

    /**
     * A view id of 0 or less tells setupViews to skip that view; an empty text keeps the layout's
     * own text, except title and message, which fall back to strings built from email.
     */
    public static class RemoveOrHideAccountLayoutData implements Parcelable {
        String email;
        int layoutResId;
        int titleViewId;
        String titleText;
        int messageViewId;
        String messageText;
        int infoViewId;
        String infoText;
        int extraViewId;
        String extraText;
        int secondaryButtonId;
        String secondaryButtonText;
        int primaryButtonId;
        String primaryButtonText;
        boolean radioHidden;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(email);
            parcel.writeInt(layoutResId);
            parcel.writeInt(titleViewId);
            parcel.writeString(titleText);
            parcel.writeInt(messageViewId);
            parcel.writeString(messageText);
            parcel.writeInt(infoViewId);
            parcel.writeString(infoText);
            parcel.writeInt(extraViewId);
            parcel.writeString(extraText);
            parcel.writeInt(secondaryButtonId);
            parcel.writeString(secondaryButtonText);
            parcel.writeInt(primaryButtonId);
            parcel.writeString(primaryButtonText);
            // The boolean travels as 1 or 0 and is read back as > 0.
            parcel.writeInt(radioHidden ? 1 : 0);
        }

        /**
         * Android finds the public static CREATOR field by name to rebuild this object from a
         * Parcel.
         */
        public static final Parcelable.Creator<RemoveOrHideAccountLayoutData> CREATOR = new Parcelable.Creator<RemoveOrHideAccountLayoutData>() {
            public RemoveOrHideAccountLayoutData createFromParcel(Parcel in) {
                return new RemoveOrHideAccountLayoutData(in);
            }

            public RemoveOrHideAccountLayoutData[] newArray(int size) {
                return new RemoveOrHideAccountLayoutData[size];
            }
        };

        private RemoveOrHideAccountLayoutData(Parcel in) {
            email = in.readString();
            layoutResId = in.readInt();
            titleViewId = in.readInt();
            titleText = in.readString();
            messageViewId = in.readInt();
            messageText = in.readString();
            infoViewId = in.readInt();
            infoText = in.readString();
            extraViewId = in.readInt();
            extraText = in.readString();
            secondaryButtonId = in.readInt();
            secondaryButtonText = in.readString();
            primaryButtonId = in.readInt();
            primaryButtonText = in.readString();
            radioHidden = in.readInt() > 0;
        }

        /**
         * email is assigned last here but written first to the parcel; only the Parcel
         * constructor's order has to match writeToParcel.
         */
        public RemoveOrHideAccountLayoutData(String emailIn, int layoutResIdIn, int titleViewIdIn, 
                String titleTextIn, int messageViewIdIn, String messageTextIn, 
                int infoViewIdIn, String infoTextIn, int extraViewIdIn, String extraTextIn, 
                int secondaryButtonIdIn, String secondaryButtonTextIn, int primaryButtonIdIn, String primaryButtonTextIn, boolean radioHiddenIn) {
            layoutResId = layoutResIdIn;
            titleViewId = titleViewIdIn;
            titleText = titleTextIn;
            messageViewId = messageViewIdIn;
            messageText = messageTextIn;
            infoViewId = infoViewIdIn;
            infoText = infoTextIn;
            extraViewId = extraViewIdIn;
            extraText = extraTextIn;
            secondaryButtonId = secondaryButtonIdIn;
            secondaryButtonText = secondaryButtonTextIn;
            primaryButtonId = primaryButtonIdIn;
            primaryButtonText = primaryButtonTextIn;
            email = emailIn;
            radioHidden = radioHiddenIn;
        }
    }

    /**
     * Cleared by completeWithResult after the first result, so later clicks or back presses report
     * nothing.
     */
    RemoveOrHideListener listener;
    RemoveOrHideAccountLayoutData layoutData;
    RadioButton removeRadio;
    /**
     * Only looked up when the radio choices are shown; with radioHidden it stays null.
     */
    RadioButton hideRadio;


    /**
     * The content view is set here so setupViews can find the views by id once show() runs.
     */
    public RemoveOrHideAccountDialog(Activity activity, RemoveOrHideAccountLayoutData data, RemoveOrHideListener listenerIn) {
        super(activity, R.style.CustomRemoveOrHideAccountDialogTheme );
        listener = listenerIn;

        assert data != null && data.layoutResId > 0;

        layoutData = data;
        setContentView(layoutData.layoutResId);
    }

    /**
     * Delivers at most one result per listener, then dismisses; a repeat call only dismisses
     * again.
     */
    public synchronized void completeWithResult(int result, boolean remove) {
        if (listener != null)
            listener.onResult(result, remove);
        listener = null;
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String logStr = "+++ RemoveHideDlg:onCreate(), ";

        Logger2.debug(logStr + "mLayoutData:" + layoutData);
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes and onRestoreInstanceState reads.
            layoutData = savedInstanceState.getParcelable("InstanceContext.RemoveOrHideAccountLayoutData");
        }
    }

    /**
     * Keeps the two radio buttons exclusive: clicking one checks it and unchecks the other; a
     * click from any other view changes nothing.
     */
    View.OnClickListener radioClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger2.debug("+++ radioSecletorContainer(), v:" + v);
            if (v == removeRadio) {
                removeRadio.setChecked(true);
                hideRadio.setChecked(false);
            } else if (v == hideRadio) {
                hideRadio.setChecked(true);
                removeRadio.setChecked(false);
            }
        }
    };

    /**
     * Runs from show() each time the dialog is shown, reapplying texts and listeners; it reads
     * views from the content view set in the constructor.
     */
    void setupViews() {

        // Only back is consumed, and it completes the dialog; other keys reach the dialog.
        RemoveOrHideAccountDialog.this.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    completeWithResult(2, false);
                    return true;
                }
                return false;
            }
        });

        // In landscape the root layout gets 30 dp of left and right padding and no top or bottom
        // padding.
        if (!Utils.isPortrait(getContext())) {
            LinearLayout rootView = (LinearLayout) findViewById(R.id.remove_or_hide_rootview);
            int p = Utils.dpToPx(getContext(), 30);
            rootView.setPadding(p, 0, p, 0);
        }

        if (layoutData != null) {

            // show() has already returned early if this is null; its email feeds the default
            // message text.
            Account primaryAccount = AppGlobals.getSession().getAccountManager().getPrimaryAccount();

            // title
            if (layoutData.titleViewId > 0) {
                TextView title = (TextView) findViewById(layoutData.titleViewId);
                // An empty titleText falls back to a string built from email, with a line-break
                // variant below API 18.
                String titleText = TextUtils.isEmpty(layoutData.titleText) ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? AppGlobals.appContext.getString(R.string.remove_account_title_with_email, layoutData.email)
                        : AppGlobals.appContext.getString(R.string.remove_account_title_with_email_new_line_break, layoutData.email) : layoutData.titleText;
                title.setText(titleText);
            }
            // message
            if (layoutData.messageViewId > 0) {
                TextView message = (TextView) findViewById(layoutData.messageViewId);
                // Default message text uses both the account's email and the primary account's
                // email.
                String messageText = TextUtils.isEmpty(layoutData.messageText) ? AppGlobals.appContext
                        .getString(R.string.remove_account_msg_with_email, layoutData.email, primaryAccount.getEmail()) : layoutData.messageText;
                message.setText(messageText);
            }
            // info
            if (layoutData.infoViewId > 0) {
                if(!TextUtils.isEmpty(layoutData.infoText)) {
                    TextView info = (TextView) findViewById(layoutData.infoViewId);
                    info.setText(layoutData.infoText);
                }
            }
            // extra message
            if (layoutData.extraViewId > 0) {
                if(!TextUtils.isEmpty(layoutData.extraText)) {
                    TextView extraMessage = (TextView) findViewById(layoutData.extraViewId);
                    extraMessage.setText(layoutData.extraText);
                }
            }

            // radio selector containers
            removeRadio = (RadioButton) findViewById(R.id.remove_radio_selector);
            // Remove is checked by default; with the radio choices hidden it stays checked, so the
            // primary button then reports remove as true.
            removeRadio.setChecked(true);
            if (layoutData.radioHidden) {
                View radioContainer = findViewById(R.id.radio_bts_container);
                // The layout may lack the container; the remove radio button found above is still
                // used for the result.
                if (radioContainer != null)
                    radioContainer.setVisibility(View.GONE);
            } else {
                removeRadio.setOnClickListener(radioClickListener);
                hideRadio = (RadioButton) findViewById(R.id.hide_radio_selector);
                hideRadio.setChecked(false);
                hideRadio.setOnClickListener(radioClickListener);
            }

            // primary button
            if (layoutData.primaryButtonId > 0) {
                final Button primaryButton = (Button) findViewById(layoutData.primaryButtonId);
                if(!TextUtils.isEmpty(layoutData.primaryButtonText)) {
                    primaryButton.setText(layoutData.primaryButtonText);
                }
                primaryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Reads the radio state at click time, so the user's last radio choice
                        // decides remove.
                        completeWithResult(1, removeRadio.isChecked());
                    }
                });
            }

            // secondary button
            if (layoutData.secondaryButtonId > 0) {
                final Button secondaryButton = (Button) findViewById(layoutData.secondaryButtonId);
                if(!TextUtils.isEmpty(layoutData.secondaryButtonText)) {
                    secondaryButton.setText(layoutData.secondaryButtonText);
                }
                secondaryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        completeWithResult(2, false);
                    }
                });
            }
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Adds layoutData to the bundle from Dialog's own state so a rebuilt dialog can read it
        // back.
        Bundle instanceState = super.onSaveInstanceState();

        instanceState.putParcelable("InstanceContext.RemoveOrHideAccountLayoutData", layoutData );
        return instanceState;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads layoutData before the superclass restores the rest of the saved state; a missing
        // key gives null, and setupViews then skips all layout-driven setup.
        layoutData = savedInstanceState.getParcelable("InstanceContext.RemoveOrHideAccountLayoutData");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void show() {
        String logStr = "RemoveOrHideAccountDialog::show(), ";
        Activity activity = Utils.getHostActivity(getContext());
        if(activity == null || !activity.isFinishing()) {
            // Without a primary account the dialog logs the problem and is not shown, since
            // setupViews needs that account for the default message.
            if (AppGlobals.getSession().getAccountManager().getPrimaryAccount() == null) {
                Utils.logException(new Exception(logStr + "Globals.getDataModel().getAccountManager().getPrimaryAccount() ==  NULL"));
                return;
            }
            // Views are filled and listeners set before super.show(), so the dialog is wired by
            // the time it appears.
            setupViews();
            super.show();
        }
    }
}
