/*
 * Settings screen for account colour coding, with three controls: a master toggle, a toggle for
 * showing the colour in the toolbar, and a row that opens a dot-or-bar style chooser. Every change
 * writes the session preferences, saves settings and records a metrics action. The two toggles
 * also update their accessibility content description. The master toggle's stored state decides,
 * through updateToggleEnabled, whether the other two controls are enabled. That method
 * dereferences fields assigned during onCreateView, so it must not run before they are set.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;

public class AccountColorsFragment extends BaseFragment {
	/**
	 * Shows the name of the current style. It is assigned in setupColorStyleRow and refreshed
	 * after each choice in the dialog.
	 */
	private TextView colorStyleText;
	
	/**
	 * These are kept as fields so updateToggleEnabled can enable or disable them whenever the
	 * master toggle changes.
	 */
	private CompoundButton colorInToolbarToggle;
	private ViewGroup colorStyleContainer;

    /**
     * Localized state words that are appended to the option label to form the content description.
     * They are loaded first in onCreateView, before any listener can fire.
     */
    private String checkedLabel;
    private String uncheckedLabel;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        checkedLabel = getActivity().getResources().getString(R.string.checked);
        uncheckedLabel = getActivity().getResources().getString(R.string.unchecked);

        View v = inflater.inflate(R.layout.settings_account_colors_layout, container, false);

        final String label = getActivity().getResources().getString(R.string.account_color_coding_option);

		CompoundButton showOnInboxToggle = (CompoundButton) v.findViewById(R.id.enable_colors_toggle);
		// setChecked is called before the listener is attached, so restoring the saved state
		// neither writes preferences nor records a metric.
		showOnInboxToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isColorCodingEnabled());
		showOnInboxToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                AppGlobals.getSession().getPreferences(getActivity()).setColorCodingEnabled(isChecked);
				AppGlobals.getSession().saveSettings();
				// The content description is rebuilt on each change so screen readers announce the
				// new state, for example label plus the checked word.
				if (isChecked) {
					Metrics.trackAction("Settings - account color coding ON", AppGlobals.getSession().getActiveAccount(true));
                    buttonView.setContentDescription(label + " " + checkedLabel);
				}
				else {
					Metrics.trackAction("Settings - account color coding OFF", AppGlobals.getSession().getActiveAccount(true));
                    buttonView.setContentDescription(label + " " + uncheckedLabel);
				}

				// Enable/disable the other two items based on the toggle
				updateToggleEnabled();
			}
		});

		// Assigned before updateToggleEnabled runs at the end of onCreateView, which dereferences
		// this field.
		colorInToolbarToggle = (CompoundButton) v.findViewById(R.id.color_in_toolbar_toggle);
		colorInToolbarToggle.setChecked(AppGlobals.getSession().getPreferences(getActivity()).isColorInToolbar());
		colorInToolbarToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                AppGlobals.getSession().getPreferences(getActivity()).setColorInToolbar(isChecked);
				AppGlobals.getSession().saveSettings();
				if (isChecked) {
					Metrics.trackAction("Settings - color in toolbar ON", AppGlobals.getSession().getActiveAccount(true));
                    buttonView.setContentDescription(label + " " + checkedLabel);
				}
				else {
					Metrics.trackAction("Settings - color in toolbar OFF", AppGlobals.getSession().getActiveAccount(true));
                    buttonView.setContentDescription(label + " " + uncheckedLabel);
				}
			}
		});

		// This must run before updateToggleEnabled, because it assigns colorStyleContainer, which
		// that method uses.
		setupColorStyleRow(v);
		
		// Applies the initial enabled state, because the master listener only fires on later
		// changes.
		updateToggleEnabled();

		return v;
	}

	private void updateToggleEnabled() {
		boolean isEnabled = AppGlobals.getSession().getPreferences(getActivity()).isColorCodingEnabled();
		
		colorStyleContainer.setEnabled(isEnabled);
		
		colorInToolbarToggle.setEnabled(isEnabled);
	}

	private void setupColorStyleRow(View view) {
		colorStyleContainer = (LinearLayout)view.findViewById(R.id.color_style_clickable);
		colorStyleText = (TextView)colorStyleContainer.findViewById(R.id.color_style);
		BackgroundDrawables.setBackgroundRes(colorStyleContainer, R.color.mail_purple_color, true);
		
		updateColorStyleText();
		
		colorStyleContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorStyleDialog();
			}
		});
	}
	
	private void updateColorStyleText() {
		// A true result selects the dot label and false selects the bar label. The dialog uses the
		// same test to choose its preselected row.
		boolean dot = AppGlobals.getSession().getPreferences(getActivity()).isAccountColorStyle(true);
		if (dot) {
			colorStyleText.setText(getString(R.string.color_style_dot));
		}
		else {
			colorStyleText.setText(getString(R.string.color_style_bar));
		}
	}

	protected void showColorStyleDialog() {
		CharSequence[] items = new CharSequence[] { getString(R.string.color_style_dot), getString(R.string.color_style_bar) };
		boolean dot = AppGlobals.getSession().getPreferences(getActivity()).isAccountColorStyle(true);
		
		// The row index matches the items array, where 0 is dot and 1 is bar.
		int selected = (dot ? 0 : 1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), ThemeManager.isDarkTheme() ? R.style.DarkAltoAlertDialogStyle : R.style.AltoAlertDialogStyle);
		builder.setTitle(R.string.account_colors_style_header);
		
		// Cancel has no listener, so it only closes the dialog and the stored style stays
		// unchanged.
		builder.setNegativeButton(R.string.cancel_button, null);
		
		builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index of the tapped row, so 0 maps back to dot and any other row to
				// bar.
				final boolean dot = (which == 0 ? true : false);
				
				AppGlobals.getSession().getPreferences(getActivity()).setAccountColorStyle(dot);
				AppGlobals.getSession().saveSettings();

				if (dot) {
					Metrics.trackAction("Settings - color style DOT", AppGlobals.getSession().getActiveAccount(true));
				}
				else {
					Metrics.trackAction("Settings - color style BAR", AppGlobals.getSession().getActiveAccount(true));
				}
				
				// Refreshes the row text so it shows the style just saved.
				updateColorStyleText();
				
				// Tapping a row both applies the choice and closes the dialog, so no confirm
				// button is needed.
				dialog.dismiss();
			}
		});
		
		Utils.logBreadcrumb("SettingsAccountColorsFragment::showColorStyleSelectDialog(), open AlertDialog");
		// The dialog is not shown while the activity is finishing, to avoid attaching a dialog
		// window to a screen that is going away.
		if (!getActivity().isFinishing()) {
			builder.show();
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The toolbar title is set only when the host is a SettingsSubActivity; any other host
		// keeps its own title.
		if (getActivity() instanceof SettingsSubActivity)
			((SettingsSubActivity)getActivity()).setToolbarTitle(getString(R.string.settings_title_account_colors));
	}
}
