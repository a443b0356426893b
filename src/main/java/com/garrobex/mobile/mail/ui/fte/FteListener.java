package com.garrobex.mobile.mail.ui.fte;

import android.content.Context;

import com.garrobex.mobile.mail.ui.BaseFragment;

/**
 * A page of the first-run intro that SyncInProgressActivity shows while the first sync runs. The
 * host activity implements FteFragmentListener.
 */
public abstract class FteListener extends BaseFragment {

    public interface FteFragmentListener {
        void onLetterboxWidthChanged(float letterboxWidth);

        float getLetterboxWidth();

        void updateBackground(boolean plainBackground);
    }

    protected FteFragmentListener host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FteFragmentListener) {
            host = (FteFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
