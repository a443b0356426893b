/*
 * Shows one page of a color palette as two rows of three swatches, each a dot plus a name, and
 * reports the user's choice through a SyncListener. The page index picks which six entries of
 * Utils.getColorEntries() fill the page, and every slot beyond the end of that list becomes a
 * "custom color" button instead. onCreateView inflates the layout and calls populateColorRows,
 * which can run again later because it clears both rows first. A picked color goes to onPairSaved
 * with its hex and name, a custom slot to onCustomColorRequested, and a tap on the spacer to
 * onFinish.
 */
package com.garrobex.mobile.mail.widget;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.SyncListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.List;
import java.util.Map;

public class ColorPlateFragment extends BaseFragment {
    /**
     * Receives all three callbacks; every handler checks it for null, so with no listener taps are
     * ignored.
     */
    SyncListener listener;

    /**
     * Zero-based page number; page n covers color entries n*6 through n*6+5.
     */
    int pageIndex = 0;
    ViewGroup rootView;

    /**
     * Sets fields directly, so only pageIndex is later written to the saved state; after the
     * system recreates the fragment the listener has to be given again via setListener.
     */
    public static ColorPlateFragment newInstance(int pageIndex, SyncListener l) {
        ColorPlateFragment fragment = new ColorPlateFragment();
        fragment.pageIndex = pageIndex;
        fragment.listener = l;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the page written by onSaveInstanceState under the same key, overriding the
        // value set by newInstance.
        if (savedInstanceState != null)
            pageIndex = savedInstanceState.getInt("DefaultColorPlate_context.pageNmuber");

        // Kept in a field because populateColorRows works on it and does nothing while it is null.
        rootView = (ViewGroup) inflater.inflate(R.layout.default_color_plate_layout, container, false);

        populateColorRows();

        // Taps on the empty area around the swatches end the picker.
        View spaceView = rootView.findViewById(R.id.spacerView);
        spaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFinish();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("DefaultColorPlate:onSaveInstanceState()", Log.VERBOSE);
        outState.putInt("DefaultColorPlate_context.pageNmuber", pageIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds the swatches for the current page into the two row containers; does nothing before
     * onCreateView has set rootView.
     */
    public void populateColorRows() {
        if (rootView != null) {

            List<Map.Entry<String, String>> colors = Utils.getColorEntries();
            ViewGroup firstRow = (ViewGroup) rootView.findViewById(R.id.first_color_row);
            ViewGroup secondRow = (ViewGroup) rootView.findViewById(R.id.second_color_row);

            // Clearing first keeps repeated calls from stacking a second set of swatches.
            firstRow.removeAllViews();
            secondRow.removeAllViews();

            for (int i = 0; i < 2; i++) {
                ViewGroup row;
                if (i == 0)
                    row = firstRow;
                else
                    row = secondRow;

                // Index of the page's first entry; the slot index is startAt + i*3 + k, so on page
                // 1 the last swatch of the second row is 6 + 3 + 2 = 11.
                int startAt = pageIndex * 2 * 3;

                for (int k = 0; k < 3; k++) {
                    View colorPlate = null;

                    colorPlate = LayoutInflater.from(getContext()).inflate(R.layout.default_color_layout, null);

                    // slots past the end of the color list become custom color buttons
                    if ((startAt + i * 3 + k) >= colors.size()) {
                        // With ten colors, page 1 sends slots 10 and 11 here, giving two custom
                        // buttons on that page.
                        View colorDot = colorPlate.findViewById(R.id.color_dot);
                        TextView colorNameView = (TextView) colorPlate.findViewById(R.id.color_name);

                        colorNameView.setText(getResources().getString(R.string.custom_color));
                        // The plate is added to the row before its layout params are read below,
                        // since inflating with a null parent leaves it without any.
                        row.addView(colorPlate);
                        applyCustomDot(colorDot);

                        colorPlate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) listener.onCustomColorRequested();
                            }
                        });
                    } else {
                        // Keys are hex color strings and values are display names;
                        // Color.parseColor throws IllegalArgumentException for a key it cannot
                        // parse.
                        Map.Entry<String, String> entry = colors.get(startAt + i * 3 + k);
                        String colorHexValue = entry.getKey();
                        int colorDotColor = Color.parseColor(colorHexValue);
                        String colorName = entry.getValue();
                        // Stored as tags so the shared click handler from bindColorClick can read
                        // the pair back from whichever view was clicked.
                        colorPlate.setTag(R.id.color_hex, colorHexValue);
                        colorPlate.setTag(R.id.color_name, colorName);
                        View colorDot = colorPlate.findViewById(R.id.color_dot);
                        TextView colorNameView = (TextView) colorPlate.findViewById(R.id.color_name);

                        colorNameView.setText(colorName);
                        applyColorDot(colorDot, colorDotColor);
                        bindColorClick(colorPlate);
                        row.addView(colorPlate);
                    }
                    // Works because both branches have already added the plate to its row, which
                    // gives it LinearLayout params; weight 1 with zero width splits each row into
                    // three equal columns.
                    LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) colorPlate
                            .getLayoutParams());
                    params.weight = 1;
                    params.width = 0;
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    // The same dimension is used as the margin on all four sides.
                    int sp = getResources().getDimensionPixelSize(R.dimen.upgrade_fte_line_spacing_extra);
                    params.setMargins(sp, sp, sp, sp);

                }
            }

            if (pageIndex == 2) {
            }
        }
    }

    /**
     * Fills the dot with a solid color and no outline.
     */
    void applyColorDot(View colorDot, int color) {
        if (colorDot != null) {
            // mutate() gives this view its own drawable state, so setting the color does not
            // change other views that use the same shape resource.
            colorDot.setBackgroundResource(R.drawable.account_color_dot_shape);
            ((GradientDrawable) colorDot.getBackground()).mutate();
            ((GradientDrawable) colorDot.getBackground()).setColor(color);
            ((GradientDrawable) colorDot.getBackground()).setStroke(0, Color.TRANSPARENT);
        }
    }

    /**
     * Draws the custom slot as an empty ring: transparent fill with a 3-pixel black stroke.
     */
    void applyCustomDot(View colorDot) {
        if (colorDot != null) {
            colorDot.setBackgroundResource(R.drawable.account_color_dot_shape);
            ((GradientDrawable) colorDot.getBackground()).mutate();
            ((GradientDrawable) colorDot.getBackground()).setColor(Color.TRANSPARENT);
            ((GradientDrawable) colorDot.getBackground()).setStroke(3, Color.BLACK);
        }
    }

    /**
     * Reports the hex and name tagged on the clicked plate.
     */
    void bindColorClick(View colorPlate) {
        colorPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String colorHexValue = (String) v.getTag(R.id.color_hex);
                String colorName = (String) v.getTag(R.id.color_name);

                if (listener != null) listener.onPairSaved(colorHexValue, colorName);
            }
        });
    }

    /**
     * Replaces the callback target; this is how a listener reaches an instance recreated by the
     * system.
     */
    public void setListener(SyncListener callbackListener) {
        listener = callbackListener;
    }

}
