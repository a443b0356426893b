/*
 * Presents quality options as a mini menu under a title header, passes the tapped option to the
 * listener as code 29 and then dismisses itself. setTitle has to be called before onDone runs,
 * because the header text is read from the title at that point.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.ui.MiniMenuListFragment;

public class AttachmentQualityDialog extends MiniMenuListFragment
{
	private View headerView;
	private String title;

	@Override
	public void onDone()
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		headerView = inflater.inflate(R.layout.attachment_quality_options_menu_header, null, false);
		((TextView) headerView.findViewById(R.id.header_title)).setText(title);
		// The header is added as not selectable, so taps on it don't reach the item click handler.
		listView.addHeaderView(headerView, null, false);
	}

	@Override
	public void getCurrentFolder()
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CardMeta cm = (CardMeta)listView.getItemAtPosition(position);
				listener.onDataChanged(29, cm);
				dismiss();
			}
		});

	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

}
