package com.garrobex.mobile.mail.callbacks;

/**
 * Selection, range and per-cell update callbacks; ranges arrive as min and max.
 */
public interface CellListener {

    void onSelected(int position);

    void onRangeChanged(int min, int max);

    void onCellUpdated(int min, int max, int position);

    void onCleared();
}
