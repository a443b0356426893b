/*
 * Builds the About settings screen: it inflates the layout, gives each tappable row a click
 * listener and the purple pressed background, and fills the title text with the version name and
 * version code. The link rows share one listener. That listener maps the tapped row to a URL
 * string resource and opens it through Utils.launchUrl. For the terms and privacy rows the
 * resource also depends on the app locale. The credits row has its own listener, which starts
 * SettingsSecondaryActivity with code 12 instead of opening a URL.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.Locale;

public class AboutFragment extends BaseFragment {

	/**
	 * Maps the tapped view's id to a URL. An id with no matching case leaves url null, so nothing
	 * is launched.
	 */
	private OnClickListener m_linkClickListener = new OnClickListener() {
		public void onClick(final View v) {
			String url = null;
			
			switch (v.getId()) {
				case R.id.terms_clickable:
					// Get the locale
					final Locale locale = AppGlobals.getLocale();
					// This default is kept when the locale is null or is none of the three handled
					// ones. Locale.equals compares language, country and variant, so en_US or
					// de_AT both fall through to the default.
					int tosResId = R.string.tos_url;
					
					if (locale != null) {
						if (locale.equals(Locale.UK)) {
							tosResId = R.string.tos_url_uk;
						}
						else if (locale.equals(Locale.GERMANY)) {
							tosResId = R.string.tos_url_de;
						}
						else if (locale.equals(Locale.FRANCE)) {
							tosResId = R.string.tos_url_fr;
						}
					}
					
					// Resources are read through getActivity(), so this relies on the fragment
					// still being attached when the click arrives.
					url = getActivity().getResources().getString(tosResId);
					break;
	
				case R.id.privacy_clickable:
					// Get the locale
					final Locale locale1 = AppGlobals.getLocale();
					// This is the same locale choice as the terms case, applied to the privacy URL
					// resources.
					int privacyResId = R.string.privacy_url;
					
					if (locale1 != null) {
						if (locale1.equals(Locale.UK)) {
							privacyResId = R.string.privacy_url_uk;
						}
						else if (locale1.equals(Locale.GERMANY)) {
							privacyResId = R.string.privacy_url_de;
						}
						else if (locale1.equals(Locale.FRANCE)) {
							privacyResId = R.string.privacy_url_fr;
						}
					}
					
					url = getActivity().getResources().getString(privacyResId);
					break;
	
				case R.id.eula_clickable:
					url = getActivity().getResources().getString(R.string.eula_url);
					break;
	
				case R.id.facebook_clickable:
					url = getActivity().getResources().getString(R.string.aolmail_fb_url);
					break;
	
				case R.id.twitter_clickable:
					url = getActivity().getResources().getString(R.string.aolmail_tw_url);
					break;
			}
			
			if (url != null) {
				Utils.launchUrl(getActivity(), url);
			}
		}
	};
	
	/**
	 * Only the credits row is routed here, and it opens a secondary settings screen rather than a
	 * URL.
	 */
	private OnClickListener m_creditsClickListener = new OnClickListener() {
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.credits_clickable:
					openSecondaryActivity(12);
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment host adds the returned view to the container
		// itself.
		View v = inflater.inflate(R.layout.about_layout, container, false);
		
		View view = v.findViewById(R.id.terms_clickable);
		view.setOnClickListener(m_linkClickListener);
		BackgroundDrawables.setBackgroundRes(view, R.color.mail_purple_color, true);
		
		view = v.findViewById(R.id.privacy_clickable);
		view.setOnClickListener(m_linkClickListener);
		BackgroundDrawables.setBackgroundRes(view, R.color.mail_purple_color, true);
		
		view = v.findViewById(R.id.facebook_clickable);
		view.setOnClickListener(m_linkClickListener);
		BackgroundDrawables.setBackgroundRes(view, R.color.mail_purple_color, true);
		
		view = v.findViewById(R.id.twitter_clickable);
		view.setOnClickListener(m_linkClickListener);
		BackgroundDrawables.setBackgroundRes(view, R.color.mail_purple_color, true);

		// Legal actions
		view = v.findViewById(R.id.eula_clickable);
		view.setOnClickListener(m_linkClickListener);
		BackgroundDrawables.setBackgroundRes(view, R.color.mail_purple_color, true);
		
		view = v.findViewById(R.id.credits_clickable);
		view.setOnClickListener(m_creditsClickListener);
		BackgroundDrawables.setBackgroundRes(view, R.color.mail_purple_color, true);

		TextView nameView = (TextView) v.findViewById(R.id.aol_mail_app_name);
		// The string resource is used as a format, with the version name as its first argument and
		// the version code as its second.
		nameView.setText(getString(R.string.aol_mail_descr, Utils.getVersionName(getActivity()), Utils.getVersionCode(getActivity())));

		return v;
	}

	
	/**
	 * Starts SettingsSecondaryActivity with the given code in the ACTIVITY_TYPE extra.
	 */
	protected void openSecondaryActivity(int code) {
		Intent intent = new Intent(getActivity(), SettingsSecondaryActivity.class);
		intent.putExtra("ACTIVITY_TYPE", code);
		startActivity(intent);

		// This has to follow startActivity directly so that the new screen slides up from the
		// bottom while the current one holds, instead of the default transition playing.
		getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.hold);
	}
}
