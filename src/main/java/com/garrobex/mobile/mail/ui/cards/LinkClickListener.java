/*
 * When the view is tapped with a non-empty URL and the view state absent or not loading, passes
 * the URL to CardUtils.dialPhoneNumber and records a main CTA event with the tracked flag and 0.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.Utils;

public class LinkClickListener implements View.OnClickListener {

	String url;
	Context context;
	ViewState callback;
	boolean tracked;
	
	public LinkClickListener(String url, Context context, ViewState callback, boolean tracked) {
		this.url = url;
		this.context = context;
		this.callback = callback;
		this.tracked = tracked;
	}
	
	@Override
	public void onClick(View v) {
		if (!TextUtils.isEmpty(url) && ((callback == null) || !callback.isLoading())) {
			CardUtils.dialPhoneNumber(context, url);
			Utils.trackCardMainCtaEvent(tracked, 0);
		}
	}
}
