/*
 * Picker dialog built on MiniMenuListFragment whose adapter comes from outside through setAdapter,
 * since onDone adds nothing. Tapping a row sends the CardMeta at that position to the host with
 * code 29 and closes the dialog.
 */
package com.garrobex.mobile.mail.ui;

import android.view.View;
import android.widget.AdapterView;

import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.utils.Utils;

public class ItemPickerDialogFragment extends MiniMenuListFragment {
    @Override
    public void onDone() {

    }

    @Override
    public void getCurrentFolder() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardMeta item = (CardMeta) listView.getItemAtPosition(position);

                try {
                    // Reports and dismisses only while the fragment is attached; any exception is
                    // logged instead of thrown.
                    if (isAdded() && !isDetached()) {
                        listener.onDataChanged(29,
                                item);

                        ItemPickerDialogFragment.this.dismiss();
                    }
                }
                catch (Exception e) {
                    Utils.logException(e);
                }

            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setAdapter(null);
    }

}
