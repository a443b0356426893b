/*
 * A gallery grid cell that inflates its layout into itself and implements Checkable, so a
 * choice-mode AdapterView can check it. The checked flag drives the checkmark, which turns
 * INVISIBLE rather than GONE, so it keeps its space and the cell layout does not shift.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrobex.mobile.altomail.R;

public class GalleryItemView extends RelativeLayout implements Checkable {

    /**
     * Backs isChecked and changes only through setChecked, which toggle also uses.
     */
    private boolean checked;
    private ImageView checkmark;

    public GalleryItemView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_items_grid_item_layout, this);
        checkmark = (ImageView) findViewById(R.id.gallery_item_checkmark);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (this.checked) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }
}
