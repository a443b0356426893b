/*
 * Builds the help screen. A help row opens a URL in `ViewerActivity`, a report row opens
 * `SettingsSecondaryActivity` type 8 only when the session is online, and a switch turns logging
 * on or off. The switch writes the preference, reconfigures `Logger2`, and updates the switch's
 * content description from three strings loaded at creation.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

public class HelpFragment extends BaseFragment {

	/**
	 * The view and labels are cached so the checked listener can rebuild the switch's content
	 * description.
	 */
	private CompoundButton logSwitch;
	private String enabledLabel;
	private String checkedLabel;
	private String uncheckedLabel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout container and set it into the Fragment
		View view = inflater.inflate(R.layout.settings_help_layout, container,
				false);

		View helpView = view.findViewById(R.id.help_clickable);
		helpView.setOnClickListener(helpClickListener);
		BackgroundDrawables.setBackgroundRes(helpView,
				R.color.mail_purple_color, true);

		View reportView = view.findViewById(R.id.report_clickable);
		reportView.setOnClickListener(helpClickListener);
		BackgroundDrawables.setBackgroundRes(reportView,
				R.color.mail_purple_color, true);

		logSwitch = (CompoundButton) view.findViewById(R.id.enable_log_button);
		// The switch is checked before the listener is attached, so the initial load neither
		// writes the preference nor touches `Logger2`.
		logSwitch.setChecked(AppGlobals.getSession().getPreferences(getActivity())
				.isEnableLogging(false));
		logSwitch.setOnCheckedChangeListener(logSwitchListener);

		// The labels are loaded after the listener is attached; the listener reads them only on a
		// later user toggle.
		enabledLabel = getActivity().getResources().getString(
				R.string.log_enable_text);
		checkedLabel = getActivity().getResources()
				.getString(R.string.checked);
		uncheckedLabel = getActivity().getResources().getString(
				R.string.unchecked);

		return view;
	}

	private View.OnClickListener helpClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.help_clickable:
				String url = getActivity().getResources().getString(
						R.string.help_url);
				openUrl(url);
				break;
			case R.id.report_clickable:
				openReport();
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener logSwitchListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			AppGlobals.getSession().getPreferences(getActivity())
					.setEnableLogging(isChecked);
			// Checking forces logging on. Unchecking falls back to the app's default, so logging
			// may stay on.
			if (isChecked) {
				Logger2.setEnabled(true, true);
				// The content description is set only on a toggle and not when the view is
				// created.
				logSwitch.setContentDescription(enabledLabel + " "
						+ checkedLabel);
			} else {
				Logger2.setEnabled(AppGlobals.isLoggingEnabledByDefault(), true);
				logSwitch.setContentDescription(enabledLabel + " "
						+ uncheckedLabel);
			}

		}
	};

	private void openReport() {
		// When offline, a message dialog is shown instead of the report screen, with 5000 passed
		// as its last argument.
		if (AppGlobals.getSession().isOnline()) {
			Intent mySecondaryIntent = new Intent(getActivity(),
					SettingsSecondaryActivity.class);
			// Unlike `openUrl`, this start has no transition override.
			mySecondaryIntent.putExtra("ACTIVITY_TYPE", 8);
			startActivity(mySecondaryIntent);
		} else {
			Utils.showLoadingDialog(
					getActivity(),
					getActivity().getResources().getString(R.string.report_not_connected),
					true, 5000);
		}
	}

	private void openUrl(String url) {
		Intent mySecondaryIntent = new Intent(getActivity(), ViewerActivity.class);
		// The URL is passed in the "urlToView" extra; the viewer then slides in from the left.
		mySecondaryIntent.putExtra("urlToView", url);
		startActivity(mySecondaryIntent);
		getActivity()
				.overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
	}
}
