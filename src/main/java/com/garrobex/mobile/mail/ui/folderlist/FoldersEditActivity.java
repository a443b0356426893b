/*
 * Lists an account's user folders for editing and lets the user create new ones. Intent extras
 * choose the account, falling back to the active account, and whether leaving returns RESULT_OK.
 * The add button reveals a name field pre-filled with placeholder text; a one-shot TextWatcher
 * replaces that text with the first character typed. A confirmed name is checked, sent to the
 * session and shown at once; a SearchEvent on the session bus then reloads the list or queues an
 * error dialog. The bus listener is added in onCreate and removed in onDestroy.
 */
package com.garrobex.mobile.mail.ui.folderlist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.FolderListEditAdapter;
import com.garrobex.mobile.mail.download.DownloadQueue;
import com.garrobex.mobile.mail.download.DownloadRequest;
import com.garrobex.mobile.mail.event.SearchEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.List;

public class FoldersEditActivity extends BaseActivity
{
	protected FoldersEditActivity activity;
	ListView foldersList;
	View addFolderButton;
	EditText newFolderName;
	/**
	 * Queues the error dialogs for both local checks and server failures.
	 */
	DownloadQueue dialogHelper = new DownloadQueue();
	boolean returnResult = false;
	/**
	 * True from showing the placeholder until the first edit, which the watcher then replaces.
	 */
	boolean awaitingNewFolderName = false;

	private Account folderAccount;
	private List<MailFolder> folders;
	private FolderListEditAdapter folderAdapter;


	protected AdapterView.OnItemClickListener folderItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Removing the watcher here stops a pending placeholder from being trimmed after a row
			// click.
			newFolderName.removeTextChangedListener(folderNameWatcher);
			folderAdapter.handleRowClick(view);
		}
	};


	private View.OnClickListener addFolderClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The name field opens only when the adapter accepts the click.
			if (folderAdapter.handleRowClick(v)) {
				awaitingNewFolderName = true;

				addFolderButton.setVisibility(View.GONE);
				newFolderName.setVisibility(View.VISIBLE);
				newFolderName.setTextColor(getResources().getColor(R.color.lightgray));
				newFolderName.setFocusableInTouchMode(true);
				newFolderName.requestFocus();

				KeyboardUtils.showKeyboard(activity, newFolderName);

				// The placeholder is set before the watcher is attached, so it does not trigger
				// the watcher. Selection 0 puts the cursor first, so charAt(0) is the typed
				// character: typing "W" before the placeholder leaves just "W".
				newFolderName.setText(getResources().getString(R.string.new_folder));
				newFolderName.setSelection(0);
				newFolderName.addTextChangedListener(folderNameWatcher);

			}
		}
	};

	private TextWatcher folderNameWatcher = new TextWatcher()
	{
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (awaitingNewFolderName) {
				// The flag is cleared before setText, which fires this watcher again; the second
				// call then does nothing.
				awaitingNewFolderName = false;
				newFolderName.setText(""+s.charAt(0));
				newFolderName.setSelection(1);
				newFolderName.setTextColor(getResources().getColor(R.color.black));
				newFolderName.removeTextChangedListener(folderNameWatcher);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// ACTIVITY_TYPE 1 makes back return RESULT_OK; ACCOUNT_ID defaults to 0.
		final int reqType = intent.getIntExtra("ACTIVITY_TYPE", 0);
		final int accountType = intent.getIntExtra("ACCOUNT_ID", 0);
		if (reqType == 1) {
			returnResult = true;
		}

		activity = this;
		showLoading("logic/FoldersEditActivity/onCreate");


		setContentView(R.layout.folders_edit_layout);

		foldersList = ((ListView) findViewById(R.id.folders_list));
		final Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.login_actionbar_back_button);
		if (backButton != null) backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		// An unknown id falls back to the active account.
		folderAccount = AppGlobals.getSession().getAccountManager().findAccountById(accountType);
		if (folderAccount == null) {
			folderAccount = AppGlobals.getSession().getActiveAccount(true);
		}
		folders = folderAccount.getUserFolders();

		folderAdapter = new FolderListEditAdapter(this, R.layout.folder_list_edit_layout, R.id.folder_list_item_text, folders);
		foldersList.setAdapter(folderAdapter);
		foldersList.setOnItemClickListener(folderItemClickListener);
		addFolderButton = findViewById(R.id.add_folder);
		addFolderButton.setOnClickListener(addFolderClickListener);

		newFolderName = (EditText)findViewById(R.id.new_folder_name);

		newFolderName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hardware Enter arrives as IME_NULL and counts only on key-down, so one press
				// creates one folder; Done and Go also confirm.
				if ((actionId == EditorInfo.IME_NULL  && event.getAction() == KeyEvent.ACTION_DOWN)
						|| actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					// The field stays open after a rejected name so it can be corrected; the
					// keyboard is hidden either way.
					if (createFolder(newFolderName.getText().toString())) {
						addFolderButton.setVisibility(View.VISIBLE);
						newFolderName.setVisibility(View.GONE);
					}
					KeyboardUtils.hideKeyboard(activity, newFolderName);
						return true;
				}
				return false;
			}
		});

		newFolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Losing focus abandons the entry and detaches the watcher.
				if (!hasFocus) {
					newFolderName.removeTextChangedListener(folderNameWatcher);
					addFolderButton.setVisibility(View.VISIBLE);
					newFolderName.setVisibility(View.GONE);
					KeyboardUtils.hideKeyboard(activity, newFolderName);
				}
			}
		});


		AppGlobals.getSession().getEventBus().addListener(folderEditListener);
	}

	@Override
	protected void onDestroy()
	{
		AppGlobals.getSession().getEventBus().removeListener(folderEditListener);
		super.onDestroy();
	}

	/**
	 * Receives SearchEvent results from the session bus; returning true marks the event handled.
	 */
	EventListener<SearchEvent> folderEditListener = new EventListener<SearchEvent>(SearchEvent.class)
	{
		@Override public boolean onEvent(SearchEvent event)
		{
			Logger2.info("FoldersEditActivity", "folder list edit event " +
					event.isFound());

			// On success the account's folders are read back from the provider, which holds the
			// server's internal name of a created folder, and the adapter is rebuilt from them.
			// Otherwise an error dialog offers fix and cancel.
			if (event.isFound()) {

				folderAccount.loadFolders(activity);
				folders = folderAccount.getUserFolders();
				folderAdapter = new FolderListEditAdapter(activity, R.layout.folder_list_edit_layout, R.id.folder_list_item_text, folders);
				foldersList.setAdapter(folderAdapter);
			}
			else
			{
				DownloadRequest info = new DownloadRequest(event.getErrorMessage(),	getResources().getString(R.string.fix_button),
						getResources().getString(R.string.cancel_button), 0, String.valueOf(event.getCode()));
				info.setActive(false);
				info.setProgress(folderAccount.getAccountId());
				dialogHelper.enqueue(FoldersEditActivity.this, info, null, true);
			}
			return true;
		}
	};

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the adapter is not idle.
		if (folderAdapter.isIdle()) {
			if (returnResult) {

				// The launching intent is returned as the result data.
				final Intent returnIntent = getIntent();
				activity.setResult(RESULT_OK, returnIntent);
				activity.finish();

			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Checks for an invalid character, then, only if none is found, for a duplicate name, and
	 * queues a dialog for the first failure. Returns true only when a create request was sent.
	 */
	protected boolean createFolder(String folderName)
	{
		boolean success = false;
		String error = null;
		boolean invalid = false;
		// Resets the placeholder state so no watcher fires on the typed name.
		awaitingNewFolderName = false;
		newFolderName.removeTextChangedListener(folderNameWatcher);

		String invalidChar = Utils.findInvalidFileNameChar(folderName);
		if (invalidChar != null) {
			invalid = true;
			error = getResources().getString(R.string.folder_bad_character) + " '" + invalidChar + "'";
		}

		if (!invalid && folderAccount.hasFolderNamed(folderName)) {
			invalid = true;
			error = getResources().getString(R.string.folder_exists );
		}

		if (invalid) {
			DownloadRequest info = new DownloadRequest(error, 0);
			info.setActive(false);
			info.setProgress(folderAccount.getAccountId());
			dialogHelper.enqueue(this, info, null, true);
		}
		else
		{
			AppGlobals.getSession().createFolder(folderName, folderAccount.getAccountId());
			// The account holds the new folder at once, so the list shows it without waiting for the server.
			folders = folderAccount.getUserFolders();
			folderAdapter = new FolderListEditAdapter(this, R.layout.folder_list_edit_layout, R.id.folder_list_item_text, folders);
			foldersList.setAdapter(folderAdapter);
			success = true;
		}

		return success;
	}





	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home finishes without setting a result, even when returnResult is true.
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
