/*
 * Builds a debug settings screen. It has two switches that are read at creation and write back on
 * change, a row that opens the settings screen of type 13, and a purple row that calls
 * `unhideCards` on the session. One shared click listener dispatches the two tappable rows by view
 * id.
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
import com.garrobex.mobile.mail.utils.BackgroundDrawables;

public class DebugFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout container and set it into the Fragment
		View view = inflater.inflate(R.layout.settings_debug_layout, container,
				false);

		// The card settings row opens SonomaSettingsFragment (type 13).
		view.findViewById(R.id.sonoma_cards_settings).setOnClickListener(clickListener);

		// The wearable flag lives in the preferences object obtained through the activity, while
		// the spacing flag below lives on the session itself.
		CompoundButton wearableNotificationSwitch = (CompoundButton) view
				.findViewById(R.id.enable_wearable_push_notifications_switch);
		wearableNotificationSwitch.setChecked(AppGlobals.getSession().getPreferences(
				getActivity()).isEnableWearableNotifications());
		wearableNotificationSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppGlobals
								.getSession()
								.getPreferences(getActivity()).setEnableWearableNotifications(isChecked);

					}
				});
		
		CompoundButton messageListSpacingSwitch = (CompoundButton) view
				.findViewById(R.id.message_list_spacing_switch);
		// Checked before the listener is attached, so loading the value does not write it back.
		messageListSpacingSwitch.setChecked(AppGlobals.getSession().isMessageListSpacingEnabled());
		messageListSpacingSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppGlobals
								.getSession().setMessageListSpacingEnabled(isChecked);

					}
				});

		View unhideCards = view.findViewById(R.id.unhide_cards);
		// The unhide row gets the purple background that `HelpFragment` also uses for its rows.
		BackgroundDrawables.setBackgroundRes(
				unhideCards, R.color.mail_purple_color, true);
		unhideCards.setOnClickListener(clickListener);

		return view;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Any other id falls through and does nothing.
			switch (v.getId()) {
			case R.id.sonoma_cards_settings:
				openSecondaryScreen(13);
				break;
			case R.id.unhide_cards:
				AppGlobals.getSession().unhideCards();
				break;
			}
		}
	};

	/**
	 * The screen number travels in the "ACTIVITY_TYPE" extra; `HelpFragment` passes 8 under the
	 * same key.
	 */
	protected void openSecondaryScreen(int activityType) {
		Intent secondaryIntent = new Intent(getActivity(),
				SettingsSecondaryActivity.class);
		secondaryIntent.putExtra("ACTIVITY_TYPE", activityType);
		startActivity(secondaryIntent);
		// The transition override is applied right after `startActivity`, so the new screen slides
		// up from the bottom while this one holds.
		getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,
				R.anim.hold);
	}

}
