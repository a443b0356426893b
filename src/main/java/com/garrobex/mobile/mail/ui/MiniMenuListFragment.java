/*
 * Abstract base for full-screen list dialogs with a transparent background that dim what lies
 * behind them. The host activity must implement DataChangeListener, which receives code 44 when
 * the user taps outside the list or releases the back key. Subclasses fill in onDone, which is
 * called while the view is built and before the pending adapter is applied, and getCurrentFolder,
 * which is called once the activity is created. The instance is retained across configuration
 * changes, so a stored adapter can outlive a view.
 */
package com.garrobex.mobile.mail.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public abstract class MiniMenuListFragment extends BaseDialogFragment {
    protected DataChangeListener listener;
    protected ListView listView;
    /**
     * Holds an adapter passed in while no list exists yet, for onCreateView to apply.
     */
    protected BaseAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DataChangeListener) activity;
        }
        catch (ClassCastException e) {
            Logger2.errorWithCause("AolMail - MiniMenuListFragment",
                    activity.toString() + " must implement listeners!", e);
            Utils.logException(e);
        }

    }

    private int colorRes = R.color.mail_purple_color;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with the activity's inflater and no parent, then sets match-parent params so
        // the root fills the dialog.
        LayoutInflater lInflater = getActivity().getLayoutInflater();
        View rv = lInflater.inflate(R.layout.mini_menu_list, null);

        listView = (ListView) rv.findViewById(R.id.mini_menu_listview);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        rv.setLayoutParams(new ViewGroup.LayoutParams(

                ViewGroup.LayoutParams.MATCH_PARENT,

                ViewGroup.LayoutParams.MATCH_PARENT));
        // onDone runs before setAdapter, so a subclass can still supply the adapter here.
        onDone();

        setAdapter(adapter);

        // The root view around the list catches taps that miss the list.
        rv.setOnClickListener(rootClickListener);
        return rv;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Half-strength dim behind the window, set in onStart because the dialog window exists by
        // then.
        windowParams.dimAmount = 0.50f;
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);

        // From Lollipop on, the status bar is made transparent, with the flag that lets the window
        // draw behind the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setStatusBarColor(
                        getActivity().getResources().getColor(R.color.transparent));
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }

        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setOnKeyListener(keyListener);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        getCurrentFolder();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // listView still points at the old list here, so this clears that list's adapter and
        // leaves the stored field untouched.
        setAdapter(null);
    }

    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onDataChanged(44, null);
            }

            dismiss();
        }
    };

    /**
     * Before onCreateView has run, the adapter is only stored. Afterwards it goes straight to the
     * list and the field is not updated.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (listView == null) {
            this.adapter = adapter;
        } else {
            listView.setAdapter(adapter);
        }
    }

    public void onTabSelected(int colorRes) {
        this.colorRes = colorRes;
    }

    public abstract void onDone();

    public abstract void getCurrentFolder();

    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Report a cancel on the back key, but let the dialog handle it
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                // The key listener sees both the down and the up event, so only the up event
                // reports 44.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (listener != null) {
                    listener.onDataChanged(44, null);
                }
                return false;
            } else {
                return false;
            }

        }
    };
}
