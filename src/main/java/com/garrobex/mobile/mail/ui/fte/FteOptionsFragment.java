/*
 * Inflates the options intro page with no listeners or state of its own; any host reference comes
 * from the FteListener base.
 */
package com.garrobex.mobile.mail.ui.fte;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;

/**
 * Second intro page: where the settings are.
 */
public class FteOptionsFragment extends FteListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fte_options_page, container, false);
    }
}
