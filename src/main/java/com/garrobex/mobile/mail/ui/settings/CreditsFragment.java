/*
 * Shows a credits screen where each row opens a web page for one third-party component. A single
 * click listener maps the tapped row's view id to a URL string resource and hands that URL to the
 * host activity's viewer. `onCreateView` inflates the layout and attaches that one listener to
 * every row.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseFragment;

public class CreditsFragment extends BaseFragment {

	/**
	 * Built when the fragment is constructed, but it calls `getActivity()` only at click time, so
	 * it relies on the fragment being attached when a row is tapped.
	 */
	private View.OnClickListener linkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Stays null for an id with no case below, so a tap on such a view opens nothing.
			String url = null;
			switch (v.getId()) {
			case R.id.play_services_clickable:
				url = getActivity().getResources().getString(
						R.string.play_services_url);
				break;
			case R.id.support_lib_clickable:
				url = getActivity().getResources().getString(
						R.string.support_libraries_url);
				break;
			case R.id.espresso_clickable:
				url = getActivity().getResources().getString(R.string.espresso_url);
				break;
			case R.id.volley_clickable:
				url = getActivity().getResources().getString(R.string.volley_url);
				break;
			case R.id.rich_text_clickable:
				url = getActivity().getResources().getString(R.string.rich_text_editor_url);
				break;
			case R.id.color_picker_clickable:
				url = getActivity().getResources().getString(R.string.color_picker_url);
				break;
			case R.id.view_pager_clickable:
				url = getActivity().getResources().getString(R.string.view_page_url);
				break;
			case R.id.gson_clickable:
				url = getActivity().getResources().getString(R.string.gson_url);
				break;
			case R.id.logback_clickable:
				url = getActivity().getResources().getString(R.string.logback_url);
				break;
			case R.id.leakcanary_clickable:
				url = getActivity().getResources().getString(R.string.leakcanary_url);
				break;
			case R.id.junit_clickable:
				url = getActivity().getResources().getString(R.string.junit_url);
				break;
			}

			// The cast means the fragment must be hosted by `SettingsSecondaryActivity`; any other
			// host throws `ClassCastException` on the first matched click.
			if (url != null) {
				((SettingsSecondaryActivity) getActivity()).openViewer(url);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the layout container and set it into the Fragment
		View view = inflater.inflate(R.layout.settings_credits_layout, container, false);

		// Eleven rows share one listener and the switch has a case for each of the eleven ids, so
		// the order of these calls does not matter; dispatch is by id alone.
		view.findViewById(R.id.color_picker_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.rich_text_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.view_pager_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.volley_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.gson_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.junit_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.play_services_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.support_lib_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.espresso_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.logback_clickable).setOnClickListener(linkClickListener);
		view.findViewById(R.id.leakcanary_clickable).setOnClickListener(linkClickListener);
		return view;
	}
}
