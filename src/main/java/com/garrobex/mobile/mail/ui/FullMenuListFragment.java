/*
 * Abstract base for list fragments that use the full_menu_list layout. It casts the host activity
 * to DataChangeListener on attach and retains itself across configuration changes. After the
 * activity is created it calls initHeader, initAdapter and initFooter in that order, so the
 * subclass can fill the list.
 */
package com.garrobex.mobile.mail.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public abstract class FullMenuListFragment extends BaseListFragment {
	protected DataChangeListener listener;
	protected LayoutInflater inflater;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (DataChangeListener) activity;
		} catch (ClassCastException e) {
			Logger2.errorWithCause("AolMail - MiniMenuListFragment", activity.toString() + " must implement listeners!", e);
			Utils.logException(e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		return inflater.inflate(R.layout.full_menu_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		ListView listView = getListView();
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		// The header comes first, because ListView on older platform versions rejects
		// addHeaderView once an adapter is set.
		initHeader();
		initAdapter();
		initFooter();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setListAdapter(null);
	}

	public abstract void initHeader();

	public abstract void initFooter();

	public abstract void initAdapter();

}
