/*
 * Inflates the welcome intro page and hooks its skip button to WelcomeListener.onSkip. The
 * activity is checked on every click, so the click is ignored when the activity lacks the
 * interface or the fragment is detached.
 */
package com.garrobex.mobile.mail.ui.fte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;

/**
 * First intro page; its button skips the intro.
 */
public class FteWelcomeFragment extends FteListener {

    /**
     * Both this interface and FteFinalListener declare onSkip(), so one activity method can serve
     * both pages.
     */
    public interface WelcomeListener {
        void onSkip();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fte_welcome_page, container, false);
        root.findViewById(R.id.fte_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof WelcomeListener) {
                    ((WelcomeListener) getActivity()).onSkip();
                }
            }
        });
        return root;
    }
}
