/*
 * Inflates the closing intro page and wires its two buttons to the hosting activity through
 * FteFinalListener: add-accounts calls onAddMoreAccounts and done calls onSkip. The activity is
 * looked up on each click, so a click does nothing once the fragment is detached or when the
 * activity lacks the interface.
 */
package com.garrobex.mobile.mail.ui.fte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;

/**
 * Last intro page: add another account, or finish the intro.
 */
public class FteIntroFragment extends FteListener {

    /**
     * Implemented by the host activity; unlike the FteListener host field, it is not cached at
     * attach time.
     */
    public interface FteFinalListener {
        void onAddMoreAccounts();

        void onSkip();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fte_intro_page, container, false);
        root.findViewById(R.id.fte_add_accounts_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FteFinalListener) {
                    ((FteFinalListener) getActivity()).onAddMoreAccounts();
                }
            }
        });
        root.findViewById(R.id.fte_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FteFinalListener) {
                    ((FteFinalListener) getActivity()).onSkip();
                }
            }
        });
        return root;
    }
}
