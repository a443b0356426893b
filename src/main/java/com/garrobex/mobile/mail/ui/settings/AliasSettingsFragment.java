/*
 * Lists an account's alias addresses, lets the user add one typed address or delete a checked set,
 * and sends each change through the session's updateAliases while a progress bar shows. Results
 * come back as a MessageFolderEvent on the session event bus, and the listener then reloads the
 * account and rebuilds the rows on the main thread. Edit mode shows a checkbox per row, and
 * checkedAliases holds the selection. The host learns of edit mode through EditModeListener. The
 * alias list, the selection, the typed text and the edit flag are saved across recreation.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.event.MessageFolderEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.Attribute;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AliasSettingsFragment extends BaseFragment {

	ProgressBar progressBar;
	/**
	 * Static, so it is shared by every instance; it holds 10 until onCreateView replaces it with
	 * the session's limit.
	 */
	static int maxAliases = 10;
	List<Attribute> aliases;
	int accountId;
	Account account;
	EditText aliasInput;

	MenuItem deleteMenuItem;
	MenuItem saveMenuItem;
	Menu menu;
	View rootView;
	boolean inEditMode = false;
	HashMap<String, Attribute> checkedAliases = new HashMap<String, Attribute>();

	/**
	 * Weak, so this fragment does not keep the host alive; getListener returns null once the host
	 * is collected or after unregisterListener.
	 */
	WeakReference<EditModeListener> listenerRef = null;

	/**
	 * The system recreates fragments with the no-arg constructor, which skips these fields. That
	 * is why accountId is also saved in the bundle and onActivityCreated falls back to the
	 * activity as listener.
	 */
	public static AliasSettingsFragment newInstance(int accountId, EditModeListener listener) {
		AliasSettingsFragment fragment = new AliasSettingsFragment();
		fragment.accountId = accountId;
		fragment.listenerRef = new WeakReference<EditModeListener>(listener);
		return fragment;
	}

	EditModeListener getListener() {
		return listenerRef != null ? listenerRef.get() : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.alias_editor_w_editmode_layout, container, false);
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
			// Restores the id that newInstance set, since a recreated fragment starts with
			// accountId 0.
			accountId = savedInstanceState.getInt("SettingsAliasFragment_context.accountId");
		}
		progressBar = (ProgressBar) rootView.findViewById(R.id.cmd_progressbar);
		loadAccount();

		AppGlobals.getSession().getEventBus().addListener(accountListener);

		maxAliases = AppGlobals.getSession().getMaxAliasCount();
		return rootView;
	}

	EventListener<MessageFolderEvent> accountListener = new EventListener<MessageFolderEvent>(MessageFolderEvent.class) {

		@Override
		public boolean onEvent(MessageFolderEvent event) {
			// The event's account is compared by id with this fragment's account, so events for
			// other accounts are ignored.
			final Account account = event.getAccount();
			// Update on the UI thread
			Handler mainLooper = new android.os.Handler(Looper.getMainLooper());
			mainLooper.post(new Runnable() {
				@Override
				public void run() {
					if (isAdded() && AliasSettingsFragment.this.account.getAccountId() == account.getAccountId()) {
						setProgressVisible(false);
						loadAccount();
						reloadAliases();
					}
				}
			});
			return true;
		}
	};

	void setProgressVisible(boolean on) {
		if (progressBar != null) {
			progressBar.setVisibility(on ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * deleteMenuItem and saveMenuItem must already be set by onPrepareOptionsMenu. The save item
	 * shows only outside edit mode and only when at least one alias exists. The title is empty
	 * with no selection, otherwise the selected-count string.
	 */
	void setEditMode(boolean val) {
		inEditMode = val;
		deleteMenuItem.setVisible(val);
		saveMenuItem.setVisible(!val && (aliases != null && !aliases.isEmpty()));
		setCheckBoxesVisible(val);
		EditModeListener listener = getListener();
		if (listener != null) {
			if (val) {
				listener.onEditModeStarted();
				listener.setTitle(checkedAliases.isEmpty() ? "" : getString(R.string.items_selected_text, checkedAliases.size()));
			} else
				listener.onEditModeEnded();
		}
	}

	/**
	 * Returns true only when it left edit mode, so a back press first exits edit mode and clears
	 * the checks.
	 */
	public boolean handleBackPress() {
		boolean consumed = false;
		if (inEditMode) {
			setEditMode(false);
			clearCheckedAliases();
			consumed = true;
		}
		return consumed;
	}

	/**
	 * Takes the checked Attribute objects, skipping null values. It calls updateAliases with no
	 * additions, and only when something is selected, so an empty selection does nothing and
	 * leaves the progress bar hidden.
	 */
	void deleteSelectedAliases() {
		if (!AppGlobals.getSession().isOnline()) {
			Utils.showErrorDialog(getActivity(), R.string.setting_update_alias, R.string.offline_cannt_change_confirm);
			return;
		}

		List<Attribute> deletedAliases = new ArrayList<>();
		if (!checkedAliases.isEmpty()) {
			for (Map.Entry<String, Attribute> entry : checkedAliases.entrySet()) {
				Attribute alias = entry.getValue();
				if (alias != null) {
					deletedAliases.add(entry.getValue());
				}
			}
		}

		if (!deletedAliases.isEmpty()) {
			setProgressVisible(true);
			AppGlobals.getSession().updateAliases(account, null, deletedAliases);
		}

	}

	/**
	 * Called after the server reports a change. It leaves edit mode and rebuilds aliases from the
	 * account, copying only each value and dropping empty entries and the primary address
	 * (compared without case). It makes the save button visible again and empties the input.
	 */
	void reloadAliases() {
		setEditMode(false);
		checkedAliases.clear();
		aliases = new ArrayList<Attribute>();
		for (Attribute a : account.getAliases()) {
			String text = a.getValue();
			if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase(account.getEmail())) {
				Attribute alias = new Attribute();
				alias.setValue(a.getValue());
				aliases.add(alias);
			}
		}
		setupAliasList();
		// With a limit of 10, ten aliases disable the input; nine leave it enabled.
		setInputEnabled(aliases.size() < maxAliases);
		TextView saveButton = (TextView) rootView.findViewById(R.id.save_bt);
		saveButton.setVisibility(View.VISIBLE);
		aliasInput.getText().clear();
		aliasInput.setText("");
		// Runs after setInputEnabled, so the keyboard ends hidden even though enabling the input
		// asks to show it.
		KeyboardUtils.hideKeyboard(getActivity(), aliasInput);
	}

	/**
	 * Trims the input and checks it with Utils.isValidEmail. An address equal to the primary email
	 * or to an existing alias, ignoring case, is dropped without a message. Only an invalid
	 * address shows a toast.
	 */
	void addAlias() {
		KeyboardUtils.hideKeyboard(getActivity(), aliasInput);
		if (!AppGlobals.getSession().isOnline()) {
			Utils.showErrorDialog(getActivity(), R.string.setting_update_alias, R.string.offline_cannt_change_confirm);
			return;
		}
		List<Attribute> addedAliases = new ArrayList<>();
		if (aliasInput != null) {
			String value = aliasInput.getText().toString().trim();
			boolean isValid = Utils.isValidEmail(value);
			if (isValid) {
				boolean exists = (value.equalsIgnoreCase(account.getEmail()));
				if (!exists) {
					for (Attribute alias : aliases) {
						if (value.equalsIgnoreCase(alias.getValue())) {
							exists = true;
							break;
						}
					}
				}
				if (!exists) {
					Attribute alias = new Attribute();
					alias.setValue(value);
					addedAliases.add(alias);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.not_valid_email_address), Toast.LENGTH_LONG).show();
			}
			if (!addedAliases.isEmpty()) {
				setProgressVisible(true);
				AppGlobals.getSession().updateAliases(account, addedAliases, null);
			}
		}
	}

	/**
	 * Adds or removes the alias under its lower-cased value and refreshes the host title only
	 * while in edit mode.
	 */
	void bindCheckBox(CheckBox checkbox, final Attribute alias) {
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					checkedAliases.put(alias.getValue().toLowerCase(), alias);
				} else {
					checkedAliases.remove(alias.getValue().toLowerCase());
				}
				EditModeListener listener = getListener();
				if (inEditMode && listener != null) {
					listener.setTitle(checkedAliases.isEmpty() ? "" : getString(R.string.items_selected_text, checkedAliases.size()));
				}
			}
		});
	}

	/**
	 * New rows go at the end of the container. The checkbox takes its state from checkedAliases
	 * before its listener is bound, so a restored selection shows without re-entering the map or
	 * retitling.
	 */
	void addAliasView(ViewGroup parentView, Attribute alias) {
		String aliasEmail = alias.getValue();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View aliasView = inflater.inflate(R.layout.alias_item_w_checkbox, null, false);
		aliasView.setTag(alias);
		TextView aliasText = (TextView) aliasView.findViewById(R.id.alias_text);
		aliasText.setText(aliasEmail);

		BackgroundDrawables.setBackgroundRes(aliasView, R.color.mail_purple_color, true);

		parentView.addView(aliasView, parentView.getChildCount());

		CheckBox checkbox = (CheckBox) aliasView.findViewById(R.id.edit_checkbox);
		if (checkbox != null) {
			checkbox.setVisibility(inEditMode ? View.VISIBLE : View.GONE);
			checkbox.setChecked(checkedAliases.get(alias.getValue().toLowerCase()) != null);
			bindCheckBox(checkbox, alias);
		}
	}

	/**
	 * Only children with the alias_item_rootview id are treated as alias rows.
	 */
	void setCheckBoxesVisible(boolean visible) {
		ViewGroup aliasesFrame = (ViewGroup) rootView.findViewById(R.id.alias_container);
		for (int i = aliasesFrame.getChildCount() - 1; i >= 0; i--) {
			View child = aliasesFrame.getChildAt(i);
			if (child.getId() == R.id.alias_item_rootview) {
				CheckBox checkbox = (CheckBox) child.findViewById(R.id.edit_checkbox);
				if (checkbox != null) {
					checkbox.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		this.menu = menu;
		deleteMenuItem = menu.findItem(R.id.action_delete_alias);
		saveMenuItem = menu.findItem(R.id.action_save_alias);
		deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				deleteSelectedAliases();
				return true;
			}
		});
		saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// This item starts edit mode with an empty selection instead of saving anything.
				clearCheckedAliases();
				setEditMode(true);
				return true;
			}
		});
		setEditMode(inEditMode);
		super.onPrepareOptionsMenu(menu);
	}

	void clearCheckedAliases() {
		checkedAliases.clear();
		if (rootView != null) {
			ViewGroup aliasesFrame = (ViewGroup) rootView.findViewById(R.id.alias_container);
			for (int i = aliasesFrame.getChildCount() - 1; i >= 0; i--) {
				View child = aliasesFrame.getChildAt(i);
				if (child.getId() == R.id.alias_item_rootview) {
					CheckBox checkbox = (CheckBox) child.findViewById(R.id.edit_checkbox);
					if (checkbox != null) {
						checkbox.setChecked(false);
					}
				}
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Clears first so the alias menu replaces any items the host already added.
		menu.clear();
		inflater.inflate(R.menu.alias_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Utils.logIfEnabled("SettingsAliasWithEditModeFragment:onSaveInstanceState()", 2);
		// Each value is stored as a plain string; onActivityCreated rebuilds Attribute objects
		// from these keys.
		outState.putInt("SettingsAliasFragment_context.accountId", accountId);
		// add aliases for saving if possible
		if (aliases != null && !aliases.isEmpty()) {
			ArrayList<String> aliasesList = new ArrayList<String>();
			for (int i = 0; i < aliases.size(); i++) {
				aliasesList.add(i, aliases.get(i).getValue());
			}
			outState.putStringArrayList("SettingsAliasFragment_context.editingAliasesList", aliasesList);
			outState.putSerializable("SettingsAliasFragment_context.editingCheckedAliasesList", checkedAliases);
		}

		if (aliasInput != null) {
			String text = aliasInput.getText().toString();
			if (!TextUtils.isEmpty(text)) {
				outState.putString("SettingsAliasFragment_context.inputAlias", text);
			}
		}

		// Saved always, unlike the lists and input text, which are saved only when non-empty.
		outState.putBoolean("SettingsAliasFragment_context.inEditMode", inEditMode);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		unregisterListener();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Only the event bus listener is removed here; listenerRef is kept so a view recreated
		// from the back stack still reaches the host. onDestroy drops listenerRef.
		AppGlobals.getSession().getEventBus().removeListener(accountListener);
		super.onDestroyView();
	}

	/**
	 * Drops the event listener and the host reference when the fragment itself is destroyed.
	 */
	void unregisterListener() {
		AppGlobals.getSession().getEventBus().removeListener(accountListener);
		listenerRef = null;
	}

	/**
	 * Looks the account up by id each time, so after an event the fresh alias list is read.
	 */
	void loadAccount() {
		account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
	}

	/**
	 * Re-finds the input and rebinds the save button each time, then rebuilds every row from
	 * aliases. Old rows are removed first so reloads do not duplicate them.
	 */
	void setupAliasList() {
		aliasInput = (EditText) rootView.findViewById(R.id.default_edit);
		setupSaveButton();
		ViewGroup aliasesFrame = (ViewGroup) rootView.findViewById(R.id.alias_container);
		if (aliasesFrame != null) {
			aliasesFrame.removeAllViews();
			if (aliases != null) {
				for (Attribute a : aliases) {
					addAliasView(aliasesFrame, a);
				}
			}
		}

		aliasInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Enter key, Done or Go adds the typed alias
				if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO)) {
					addAlias();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		// A listener given to newInstance wins; otherwise the activity is used if it implements
		// EditModeListener.
		if (listenerRef == null && activity != null && activity instanceof EditModeListener) {
			listenerRef = new WeakReference<EditModeListener>((EditModeListener) activity);
		}
		checkedAliases.clear();
		aliases = new ArrayList<Attribute>();

		// Restored state takes precedence over the account, so pending selections and the shown
		// list survive rotation. A fresh start reads the account's aliases with the same filter as
		// reloadAliases.
		if (savedInstanceState != null) {
			inEditMode = savedInstanceState.getBoolean("SettingsAliasFragment_context.inEditMode", false);
			HashMap<String, Attribute> savedChecked = (HashMap<String, Attribute>) savedInstanceState.getSerializable("SettingsAliasFragment_context.editingCheckedAliasesList");
			// Only saved when there were aliases; keep the empty map otherwise
			if (savedChecked != null) {
				checkedAliases = savedChecked;
			}
			ArrayList<String> aliasesList = savedInstanceState.getStringArrayList("SettingsAliasFragment_context.editingAliasesList");
			if (aliasesList != null && !aliasesList.isEmpty()) {
				for (int i = 0; i < aliasesList.size(); i++) {
					Attribute alias = new Attribute();
					alias.setValue(aliasesList.get(i));
					aliases.add(i, alias);
				}
			}
			if (aliasInput != null) {
				String text = savedInstanceState.getString("SettingsAliasFragment_context.inputAlias");
				if (!TextUtils.isEmpty(text)) {
					aliasInput.setText(text);
				}
			}
		} else {
			for (Attribute a : account.getAliases()) {
				String text = a.getValue();
				if (!TextUtils.isEmpty(text) && !text.equalsIgnoreCase(account.getEmail())) {
					Attribute alias = new Attribute();
					alias.setValue(a.getValue());
					aliases.add(alias);
				}
			}
		}
		setupAliasList();
		setInputEnabled(aliases.size() < maxAliases);
	}

	/**
	 * The first tap removes its own click listener so further taps cannot restart the 500 ms fade.
	 * The button is hidden when the fade ends, and then the input is enabled or disabled by the
	 * alias count. reloadAliases shows it again and setupAliasList rebinds it.
	 */
	void setupSaveButton() {
		final TextView saveButton = (TextView) rootView.findViewById(R.id.save_bt);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveButton.setOnClickListener(null);
				AlphaAnimation anim = new AlphaAnimation(1, 0);
				anim.setDuration(500);
				anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						saveButton.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				saveButton.startAnimation(anim);
				setInputEnabled(aliases.size() < maxAliases);
			}
		});
	}

	/**
	 * Disabling clears the typed text and shows the over-limit hint. Enabling clears the hint,
	 * focuses the field and asks for the keyboard. Either way the footer is updated to match.
	 */
	void setInputEnabled(boolean enable) {
		aliasInput.setEnabled(enable);
		if (!enable) {
			aliasInput.getText().clear();
			aliasInput.setHint(getActivity().getResources().getString(R.string.alias_email_over_limit));
		} else {
			aliasInput.setHint(null);
			aliasInput.requestFocus();
			KeyboardUtils.showKeyboard(getActivity(), aliasInput);
		}
		updateFooter(enable);
	}

	void updateFooter(boolean enabled) {
		TextView footer = (TextView) rootView.findViewById(R.id.add_alias_footer_text);
		footer.setText(enabled ? R.string.add_alias_email_info : R.string.alias_over_limit_need_delete_to_add);

		// Hides the whole input row when adding is not allowed.
		rootView.findViewById(R.id.default_edit_container).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Implemented by the host to follow edit mode: started and ended calls bracket it, and
	 * setTitle carries the selection count text.
	 */
	public interface EditModeListener {
		public void onEditModeStarted();

		public void setTitle(String title);

		public void onEditModeEnded();
	}
}
