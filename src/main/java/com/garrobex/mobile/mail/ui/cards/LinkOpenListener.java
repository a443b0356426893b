/*
 * Opens a card link when its view is tapped, unless the URL is empty or the view state reports
 * loading. Both constructors go through init; the five-argument one adds a CardSummary, which
 * switches tracking from the main CTA event to a summary action. The link is sent as an
 * ACTION_VIEW intent. If no activity can handle it, or the launch throws a SecurityException, the
 * in-app ViewerActivity is started with the URL instead.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.garrobex.mobile.mail.applock.AppLockManager;
import com.garrobex.mobile.mail.cards2.CardSummary;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.Utils;

public class LinkOpenListener implements View.OnClickListener {
	
	String url;
	Context context;
	ViewState callback;
	boolean tracked;
	CardSummary linkSource;
	
	public LinkOpenListener(String url, Context context, ViewState callback, boolean tracked) {
		init(url, context, callback, tracked, null);
	}
	
	public LinkOpenListener(String url, Context context, ViewState callback, boolean tracked, CardSummary source) {
		init(url, context, callback, tracked, source);
	}
	
	private void init(String url, Context context, ViewState callback, boolean tracked, CardSummary source) {
		
		this.url = url;
		this.context = context;
		this.callback = callback;
		this.tracked = tracked;
		this.linkSource = source;
	}

	@Override
	public void onClick(View v) {
		if (!TextUtils.isEmpty(url) && ((callback == null || !callback.isLoading()))) {

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url));
        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        	// Tracking happens before the launch, so it is recorded even when the external launch
        	// falls back to the viewer.
        	if (linkSource != null) {
				Utils.trackCardSummaryAction(linkSource);
			} else {
				Utils.trackCardMainCtaEvent(tracked, 0);
			}
        	try {
        		AppLockManager.getInstance().startLockTimer(6000);
        		context.startActivity(intent);
        	} catch (ActivityNotFoundException e) {
        		// Attempt to open in the in-app viewer before giving up.
        		Intent viewer = new Intent(context, ViewerActivity.class);
        		// The viewer receives the link in the "urlToView" extra; an exception from this
        		// second start is not caught and leaves onClick.
        		viewer.putExtra("urlToView", url);
        		context.startActivity(viewer);
        	} catch (SecurityException se) {
        		// Attempt to open in the in-app viewer before giving up.
        		Intent viewer = new Intent(context, ViewerActivity.class);
        		viewer.putExtra("urlToView", url);
        		context.startActivity(viewer);
        	}
		}
	}
}
