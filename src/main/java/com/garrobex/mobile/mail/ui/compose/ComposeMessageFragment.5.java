package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mail.widget.SpaceTokenizer;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.DraftManager;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.logging.Logger2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements
		ComposeWebViewInterface.ComposeWebViewListener, AltoScrollView.ScrollViewListener, ContactColumns {

	/**
	 * Both fields default to empty strings, never null.
	 */
	public static class ContactSuggestions {
		String displayName = "";
		String address = "";
	}

	/**
	 * Weak references stop this listener from keeping the fragment or row alive.
	 */
	static class LayoutTouchListener implements View.OnTouchListener {

		WeakReference<MultilineStretchableRowLayout> layoutRef;
		WeakReference<ComposeMessageFragment> fragmentRef = null;

		MultilineStretchableRowLayout getLayout() {
			return layoutRef != null ? layoutRef.get() : null;
		}

		public LayoutTouchListener(MultilineStretchableRowLayout layout,
				ComposeMessageFragment fragment) {
			layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
			fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
		}

		ComposeMessageFragment getFragment() {
			return fragmentRef != null ? fragmentRef.get() : null;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			MultilineStretchableRowLayout layout = getLayout();
			ComposeMessageFragment fragment = getFragment();
			if (fragment != null && layout != null) {
				fragment.focusLastField(layout);
			}
			// The touch is consumed even when either reference has been cleared.
			return true;
		}
	}

	static int grayColor = 0x999999;

	View contentView;
	int recipientCount;

	TextView headerLabel;
	private Account account;
	private String draftId;
	String pendingAddress;
	/**
	 * Text still typed in the last field of each row becomes a recipient before a message is
	 * built, without moving focus.
	 */
	private void processAllRecipients() {
		addRecipientFromText(getLastFieldText(toRow), toRow, toContacts, false);
		addRecipientFromText(getLastFieldText(ccRow), ccRow, ccContacts, false);
		addRecipientFromText(getLastFieldText(bccRow), bccRow, bccContacts, false);
	}

	private int pendingRetries = 0;
	public AutoSaveTimer callbacks;
	int activeField = 0;
	private boolean hasPendingAttachments = false;
	boolean draftLoaded = false;
	int draftId2 = -1;
	private boolean autoSaved = false;
	boolean accountChanged = false;
	private MailMessage composeMessage;
	private int activeContainerType = 0;
	private long lastAutoSaveTime = -1;
	int accountId = -1;
	int ccRowIndex = -1;
	int bccRowIndex = -1;
	boolean bodyLoaded = false;
	MultilineStretchableRowLayout focusedRow = null;

	int scrollDelay = 500;
	int draftRawId = 0;

	public MailMessage buildComposeMessage(boolean includeOriginal) {
		if (composeMessage == null) {
			composeMessage = new MailMessage(accountId);
			composeMessage.setIds(accountId, ccRowIndex, bccRowIndex);
		}
		Logger2.debug("Acme - ComposeMessageFragment", "Setting up ComposeMessage object");
		// With no account set, the preferred account is used unless its id is zero or below;
		// otherwise the first account is used.
		if(account == null){
			Account fromAccount = AppGlobals.getSession().getActiveAccount(true);
			if(fromAccount != null && fromAccount.getAccountId() <= 0)
				fromAccount = null;
			
			List<Account> allAccounts = AppGlobals.getSession().getAccountManager().getAccounts();
			if(fromAccount == null && allAccounts.size() > 0){
				fromAccount = allAccounts.get(0);
				setAccount(fromAccount);
			}
			else if(fromAccount != null)
				setAccount(fromAccount);
			
			List<Attribute> aliases = account.getAliases();
			if(aliases != null && aliases.size() > 0)
				this.draftId = aliases.get(0).getValue();
			else
				draftId = account.getEmail();
		}
		composeMessage.setParentFolder(account);
		composeMessage.setMessageType(draftId);
		composeMessage
				.setToList(new ArrayList<EmailAddress>(toContacts.values()));
		composeMessage.setCcRecipients(new ArrayList<EmailAddress>(
				ccContacts.values()));
		composeMessage.setBccRecipients(new ArrayList<EmailAddress>(
				bccContacts.values()));
		if (fromEdit != null) {
			composeMessage.setTitle(fromEdit.getText().toString());
		}
		String plainBodyText = "";
		if (bodyEditor != null) {
			plainBodyText = bodyEditor.getText().toString();
		}
		String bodyValue = "";
		if (bodyEditor != null) {
			bodyValue = Html.toHtml(bodyEditor.getText());
		}
		else{
			bodyValue = plainBodyText;
		}

		// Save and send pass true and get the empty quote div. Auto-save passes false.
		if (includeOriginal) {
			bodyValue += "<div class=\"device_aol_et_org_dt_dd_quote\"></div>";
		}
		
		// A null quote, or a non-empty quote of only whitespace, takes the else branch. An empty
		// quote still goes through this branch and adds the line break.
		if (quotedHtml != null
				&& (TextUtils.isEmpty(quotedHtml) || !TextUtils.isEmpty(quotedHtml.trim()))) {
			// When the hidden marker div is present, the stripped original HTML replaces the
			// quote.
			if( quotedHtml.indexOf("<div id=\"_aol_quoted_text_div_id\" style=\"display:none; \"></div>") >= 0 ){
				originalHtml = stripQuoteMarker(originalHtml);
				quotedHtml = originalHtml;
			}
			bodyValue += "</br>" + quotedHtml;
			composeMessage.setPreviewText(bodyValue);
			Spanned spanned = Html.fromHtml(quotedHtml);
			if (spanned == null) {
				composeMessage.setFolderName(plainBodyText);
			} else {
				composeMessage.setFolderName(plainBodyText + "\n"
						+ spanned.toString());
			}
		} else {
			composeMessage.setPreviewText(bodyValue);
			composeMessage.setFolderName(plainBodyText);
		}
		if(account != null){
			composeMessage.setPartSize(account.getAccountId());
		}
		return composeMessage;
	}

	private String quotedHtml;
	private String signature;
	private MultiAutoCompleteTextView toField;
	private MultiAutoCompleteTextView ccField;
	private MultiAutoCompleteTextView bccField;
	private TextView accountNameView;
	private MultilineStretchableRowLayout toRow;
	private MultilineStretchableRowLayout ccRow;
	private MultilineStretchableRowLayout bccRow;
	private View anchorView;
	private EditText bodyEditor;
	private EditText fromEdit;
	private ComposeWebViewInterface webInterface;
	/**
	 * LinkedHashMap keeps To recipients in entry order. The cc and bcc HashMaps keep no order.
	 */
	private LinkedHashMap<String, EmailAddress> toContacts = new LinkedHashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> ccContacts = new HashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> bccContacts = new HashMap<String, EmailAddress>();
	private LayoutInflater inflater;

	String originalHtml = "";

	public void clearRecipients() {
		toContacts.clear();
		ccContacts.clear();
		bccContacts.clear();
	}

	public void saveDraft() {
		saveMessage(true);
	}
	
	/**
	 * With a web interface, the recipient maps are always cleared after the update. Without one,
	 * they are cleared only when hasAttachments is true.
	 */
	public void saveMessage(boolean hasAttachments) {
		processAllRecipients();
		pendingRetries = 2;
		MessageListener listener = getListener2();
		if (webInterface != null) {
			hasPendingAttachments = hasAttachments;
			quotedHtml = getPendingQuote();
			MailMessage builtMessage = buildComposeMessage(true);
			
			// A message that reports a negative account id gets the fragment's ids reapplied
			// before it is handed on.
			if(builtMessage.getAccountId() < 0){
				builtMessage.setIds(accountId, ccRowIndex, bccRowIndex);
			}
			listener.onMessageUpdated(builtMessage, false);
			clearRecipients();
		}
		else {
			hasPendingAttachments = hasAttachments;
			MailMessage builtMessage = buildComposeMessage(true);
			if(builtMessage.getAccountId() < 0){
				builtMessage.setIds(accountId, ccRowIndex, bccRowIndex);
			}
			listener.onMessageUpdated(builtMessage, false);
			if(hasAttachments){
				clearRecipients();
			}
		}
	}

	private String getPendingQuote() {
		return originalHtml;
	}

	/**
	 * Marks the fragment as having unsaved changes and clears the save-as-draft flag before the
	 * message is built.
	 */
	public synchronized void sendMessage(boolean processRecipients) {
		autoSaved = true;
		hasPendingAttachments = false;
		
		if(processRecipients)
			processAllRecipients();
		
		MessageListener listener = getListener2();
		if (webInterface != null) {
			quotedHtml = getPendingQuote();
			MailMessage builtMessage = buildComposeMessage(true);
			if(builtMessage.getAccountId() < 0){
				builtMessage.setIds(accountId, ccRowIndex, bccRowIndex);
			}

			listener.onMessageUpdated(builtMessage, true);
		} else {
			MailMessage builtMessage = buildComposeMessage(true);
			if(builtMessage.getAccountId() < 0){
				builtMessage.setIds(accountId, ccRowIndex, bccRowIndex);
			}
			listener.onMessageUpdated(builtMessage, true);
		}
		
		// The row id is looked up only once, while draftRawId is zero or below. It is added to the
		// pending ids whatever the lookup returned.
		if(composeMessage != null && draftRawId <= 0 ){
			draftRawId = QueryHelper.getMessageRowId(getActivity(), composeMessage.getTotalSize(), composeMessage.getPartSize());
		}
		
		DraftManager.pendingIds.add(draftRawId);

	}

	
	/**
	 * True after a send or after the sender account changed.
	 */
	public boolean hasUnsavedChanges() {
		return autoSaved || accountChanged;
	}

	public boolean isSaveAsDraft() {
		return hasPendingAttachments;
	}

	/**
	 * Runs at most once per 1000 ms while the listener is active. The timestamp is taken before
	 * any work, so a pass with no recipients also counts. Example: a save at 5000 blocks a call at
	 * 5999, but one at 6000 proceeds.
	 */
	public void autoSave() {
		MessageListener listener = getListener2();
		if (listener != null && listener.isActive()) {
			// at most one automatic save per second
			if (lastAutoSaveTime <= 0
					|| new Date().getTime() - lastAutoSaveTime >= 1000) {
				lastAutoSaveTime = new Date().getTime();
				processAllRecipients();
				// recipientCount only grows in addContact and is not reset by clearRecipients.
				if (recipientCount > 0) {
					pendingRetries = 1;
					if (webInterface != null) {
						quotedHtml = getPendingQuote();
						MailMessage builtMessage = buildComposeMessage(false);
						if(builtMessage.getAccountId() < 0){
							builtMessage.setIds(accountId, ccRowIndex, bccRowIndex);
						}

						listener.onMessageRemoved(builtMessage);
					} else {
						MailMessage builtMessage = buildComposeMessage(false);
						if(builtMessage.getAccountId() < 0){
							builtMessage.setIds(accountId, ccRowIndex, bccRowIndex);
						}
						listener.onMessageRemoved(builtMessage);
						clearRecipients();
					}
					setSendEnabled(false);
				} else {
					listener.onSelectionChanged(60);
				}
			}
		}
	}
	
	public void setSelectedIndex(int index){
		draftId2 = index;
	}

	/**
	 * Before the view exists, the address is kept in pendingAddress and nothing else happens. An
	 * explicit account id wins, using the alias when that account has it and the primary email
	 * otherwise.
	 */
	public void selectAccountForAddress(String address, int accountId) {
		if(inflater == null || !this.isAdded()){
			pendingAddress = address;
			return;
		}
		boolean accountFound = false;
		if(accountId != -1){
			Account selectedAccount = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
			if(selectedAccount.hasAlias(address)){
				setDraft(new SenderKey(selectedAccount, address));
			}
			else{
				setDraft(new SenderKey(selectedAccount, selectedAccount.getEmail()));
			}
			accountFound = true;
		}
		if(!accountFound){
			// Exactly one matching account is used directly. Otherwise the current or preferred
			// account is tried, then the first account with the alias, which also becomes the
			// session's selected account. If none matches, the sender is left as it was.
			List<Account> accounts = AccountManager.getAccountsForAlias(address);
			if(accounts != null && accounts.size() == 1){
				Account account = accounts.get(0);
				setDraft(new SenderKey(account, address));
			}
			else{
				Account match = this.account != null ? this.account : AppGlobals.getSession().getActiveAccount(true);
				if(match.hasAlias(address)){
					setDraft(new SenderKey(match, address));
				}
				else{
					List<Account> accountList = AppGlobals.getSession().getAccountManager().getAccounts();
					for( Account account : accountList){
						if(account.hasAlias(address)){
							AppGlobals.getSession().setSelectedAccountId(account.getAccountId());
							setDraft(new SenderKey(account, address));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * The account must be set before updateSignature, which reads preferences for that account.
	 */
	public void setDraft(SenderKey senderKey) {
		if (accountNameView != null) {
			accountNameView.setText(senderKey.getName());
		}
		accountNameView.requestLayout();
		accountNameView.invalidate();
		setAccount(senderKey.getAccount());
		this.draftId = senderKey.getName();
		updateSignature();
	}

	/**
	 * When no message has been built yet, or its total size is still zero, it is sent first so a
	 * draft record exists. Beyond that, work happens only if the sender account differs or the
	 * sender name differs, ignoring case.
	 */
	public void changeFromAccount(SenderKey selectedEditAddress) {
		if (composeMessage == null || composeMessage.getTotalSize() == 0) {
			sendMessage(false);
		}

		if (account != null
				&& (selectedEditAddress.getAccount() != account
						|| (!TextUtils.isEmpty(composeMessage.getMessageType())
								&& !composeMessage.getMessageType()
										.equalsIgnoreCase(
												selectedEditAddress.getName())))) {
			accountChanged = true;
			int nextState = AppGlobals.getSession().getDraftStore()
					.getNextState();

			// The cc index keeps an existing positive value, otherwise it takes the total size.
			// The bcc index is then forced to -1 whenever the cc index is positive, so this order
			// matters. Example: a cc index of 0 and a total size of 42 give a cc index of 42 and a
			// bcc index of -1.
			ccRowIndex = ccRowIndex > 0 ? ccRowIndex : composeMessage
					.getTotalSize();
			bccRowIndex = ccRowIndex > 0 ? -1 : bccRowIndex > 0 ? bccRowIndex : composeMessage
					.getPriority();

			// Only when the draft record update succeeds are the total size and display order
			// moved to nextState, the sender swapped, the ids reapplied and the message sent
			// again.
			if (AppGlobals.getSession().getDraftStore().getDraftManager().updateDraftRecord(getActivity(),
					composeMessage.getTotalSize(), account.getAccountId(),
					selectedEditAddress.getAccount(),
					selectedEditAddress.getName(), nextState)) {
				composeMessage.setTotalSize(nextState);
				composeMessage.setDisplayOrder(nextState);

				setDraft(selectedEditAddress);

				composeMessage.setIds(accountId, ccRowIndex, bccRowIndex);
				sendMessage(false);

			}
		}
	}
	
	/**
	 * A round trip through Html gives the same markup Html.toHtml produces for the body. Null or
	 * empty input comes back unchanged.
	 */
	String prepareText(String signature, boolean asHtml){
		if(!TextUtils.isEmpty(signature)){
			if(asHtml)
				signature = Html.toHtml(Html.fromHtml(signature));
			signature = Utils.stripParagraphWrapper(signature);
		}
		return signature;
	}
	
	
	/**
	 * Does nothing unless a current signature exists and differs from the new one. The old
	 * signature is normalised as HTML so it matches the form of the body HTML.
	 */
	void replaceSignature(String value, String newSignature){
			if (!TextUtils.isEmpty(signature) && !signature.equals(newSignature)) {
				final String oldSignature = signature;
				signature = newSignature;
				String oldSign = prepareText(oldSignature, true);
				String newSign = newSignature;

				if (!TextUtils.isEmpty(newSign)) {
					newSign = prepareText(newSignature, false);
				}
				String replaced = value.replace(oldSign, "<br>" + newSign);
				// the old signature was not found in the body, so the new one is appended
				if (replaced.equals(value)) {
					replaced = replaced + "<br><br>" + newSignature;
				}
				bodyEditor.setText(Html.fromHtml(replaced));
			}
	}
	
	
	/**
	 * When signatures are off or a draft is loaded, the method returns early. An existing
	 * signature is removed first, but only if no draft is loaded.
	 */
	private void updateSignature() {
		if(account != null){
			MailPreferences prefsCache = AppGlobals.getSession()
					.getPreferences(getActivity(), account);
			boolean useCustomSignature = prefsCache.isUseMailSignature(true);
			if (!useCustomSignature || draftLoaded) {
				if(account != null && !TextUtils.isEmpty(signature) && !draftLoaded){
					String value = getBodyHtml();
					replaceSignature(value, "");
					signature = "";
				}
				return;
			}
			
			if(prefsCache != null){
				String userSignature = prefsCache.getAccountSignature(
						getResources().getString(R.string.default_signature)).trim();
				String value = getBodyHtml();
				if (!TextUtils.isEmpty(signature)) {
					replaceSignature(value, userSignature);
					
				} else if (!TextUtils.isEmpty(userSignature)) {
						signature = userSignature;
						if (TextUtils.isEmpty(value)) {
							bodyEditor.append(Html.fromHtml(getString(
									R.string.compose_initial_content,
									userSignature)));
						} else {
							bodyEditor
									.append(Html.fromHtml(value
											+ getString(R.string.compose_initial_content, userSignature)));
						}
				}
				// The user signature is recorded whichever branch ran, so a later change can find
				// it in the body.
				signature = userSignature;
			}
		}
	}

	/**
	 * Blank text is ignored. The display name is the part before the first "@", or the whole text
	 * when there is none: "name@host" gives "name".
	 */
	private void addRecipientFromText(String text,
			MultilineStretchableRowLayout layout,
			HashMap<String, EmailAddress> list, boolean focus) {
		if (text != null) {
			text = text.trim();
			if (text.length() > 0) {
				int sepChar = text.indexOf("@");
				String displayName = text;
				if (sepChar != -1) {
					displayName = text.substring(0, sepChar);
				}
				EmailAddress address = new EmailAddress(displayName, text);
				addContact(address, layout, list, focus);
			}
		}
	}

	private void addContactAndFocus(EmailAddress emailAddress,
			MultilineStretchableRowLayout layout,
			HashMap<String, EmailAddress> list) {
		addContact(emailAddress, layout, list, true);
	}

	/**
	 * Works only while the fragment is attached. Keys are lowercased with the app locale, so
	 * addresses that differ only in case count as duplicates.
	 */
	private void addContact(EmailAddress emailAddress,
			MultilineStretchableRowLayout stretchableRowLayout,
			HashMap<String, EmailAddress> recipientList, boolean focus) {
		if(isAdded()){
			String key = emailAddress.getAddress().toLowerCase(AppGlobals.getLocale());
			if (recipientList != null
					&& !recipientList.containsKey(key)) {
				recipientList.put(key, emailAddress);
				recipientCount++;
				updateSendButton();
	
				View child = createBubble(emailAddress, true);
				addRecipientView(stretchableRowLayout, child, focus);
				notifyListener(true);
			} 
			else if(recipientList != null){
				MultiAutoCompleteTextView target = getLastField(stretchableRowLayout);
				if(target != null){
					target.setText("");
					focusLastField(stretchableRowLayout);
				}
			}
		}
	}

	/**
	 * Returns an empty string unless the last child is a text field. An empty row has no child at
	 * index -1.
	 */
	private String getLastFieldText(
			MultilineStretchableRowLayout stretchableRowLayout) {
		int last = stretchableRowLayout.getChildCount() - 1;
		String result = "";
		View child = stretchableRowLayout.getChildAt(last);
		if (child != null && child instanceof MultiAutoCompleteTextView) {
			result = ((MultiAutoCompleteTextView) child).getText().toString();
		}
		return result;
	}

	private void focusRecipientField(int containerType) {
		switch (containerType) {
		case 0:
			focusLastField(toRow);
			this.activeContainerType = 0;
			break;
		case 1:
			focusLastField(ccRow);
			this.activeContainerType = 1;
			break;
		case 2:
			focusLastField(bccRow);
			this.activeContainerType = 2;
			break;
		}
	}

	/**
	 * Until the body has loaded, the row is only remembered in focusedRow. After that, focus is
	 * posted with a 500 ms delay when callbacks is null and none otherwise.
	 */
	private void focusLastField(
			final MultilineStretchableRowLayout stretchableRowLayout) {

		if (stretchableRowLayout == null)
			return;

		int last = stretchableRowLayout.getChildCount() - 1;
		final View child = stretchableRowLayout.getChildAt(last);
		if (child != null && child instanceof MultiAutoCompleteTextView) {
			int scroll = callbacks == null ? scrollDelay : 0;
			if (bodyLoaded) {
				child.postDelayed(new Runnable() {
					@Override
					public void run() {
						((MultiAutoCompleteTextView) child).requestFocus();
						moveCursorToEnd((MultiAutoCompleteTextView) child);
						// The runnable can run after the fragment has detached, hence the activity
						// check.
						if (getActivity() != null)
							KeyboardUtils.showKeyboard(getActivity(), child);
					}
				}, scroll);

			} else {
				// remembered until the body has loaded
				focusedRow = stretchableRowLayout;
			}
		}
	}

	/**
	 * Returns null for a missing row, an empty row, or a last child that is not a text field.
	 */
	private static MultiAutoCompleteTextView getLastField(MultilineStretchableRowLayout stretchableRowLayout){
		if(stretchableRowLayout != null ){
			int count = stretchableRowLayout.getChildCount();
			if(count > 0){
				View v = stretchableRowLayout.getChildAt(count - 1);
				if(v != null && v instanceof MultiAutoCompleteTextView){
					return (MultiAutoCompleteTextView)v;
				}
			}
		}
		return null;
	}
	
	private MultiAutoCompleteTextView createContactField(
			AdapterView.OnItemClickListener itemClickListener,
			RecipientTextWatcher recipientWatcher,
			FieldFocusListener focusListener) {
		// The view is inflated without a parent; its layout params are supplied when it is added
		// to the row.
		MultiAutoCompleteTextView view = (MultiAutoCompleteTextView) inflater.inflate(R.layout.compose_contact_textview, null);
		
		view.setAdapter(getAttachmentAdapter());
		view.setTokenizer(new SpaceTokenizer());
		view.setOnItemClickListener(itemClickListener);
		view.setOnTouchListener(fieldTouchListener);
		view.setOnClickListener(fieldClickListener);
		view.addTextChangedListener(recipientWatcher);
		view.setOnEditorActionListener(new EditorActionHandler(view, recipientWatcher, this));
		if (focusListener != null) {
			view.setOnFocusChangeListener(focusListener);
		}
		return view;
	}

	private LinearLayout.LayoutParams createFieldLayoutParams() {
		return new LinearLayout.LayoutParams(
				new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A measured width above the given width is capped to it; otherwise the field wraps its
	 * content.
	 */
	private LinearLayout.LayoutParams measureFieldParams(int width, View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, 0),
				View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
		return new LinearLayout.LayoutParams(
				new ViewGroup.MarginLayoutParams(
						view.getMeasuredWidth() <= width ? ViewGroup.LayoutParams.WRAP_CONTENT
								: width, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Types 0, 1 and 2 choose the to, cc and bcc maps, hints and ids. The type is also tagged on
	 * both the row and the field.
	 */
	private void setupRecipientRow(MultilineStretchableRowLayout row,
			int recipientType, boolean focus) {
		row.setTag(R.id.compose_contacts_container_type, recipientType);
		AdapterView.OnItemClickListener click = null;
		RecipientTextWatcher watcher = null;
		HashMap<String, EmailAddress> list = null;
		String hint = getResources().getString(
				R.string.compose_message_enter_contacts);
		switch (recipientType) {
		case 0:
			list = toContacts;
			click = new RecipientItemClickListener(row, toContacts, this);
			watcher = new RecipientTextWatcher(row, toContacts, this);
			hint = getResources().getString(
					R.string.compose_message_enter_to_contacts);
			break;
		case 1:
			list = ccContacts;
			click = new RecipientItemClickListener(row, ccContacts, this);
			watcher = new RecipientTextWatcher(row, ccContacts, this);
			hint = getResources().getString(
					R.string.compose_message_enter_cc_contacts);
			break;
		case 2:
			list = bccContacts;
			click = new RecipientItemClickListener(row, bccContacts, this);
			watcher = new RecipientTextWatcher(row, bccContacts, this);
			hint = getResources().getString(
					R.string.compose_message_enter_bcc_contacts);
			break;
		}
		
		MultiAutoCompleteTextView field = createContactField(click, watcher, null);
		field.setContentDescription(hint);
		switch (recipientType) {
		case 0:
			toField = field;
			toField.setId(R.id.compose_to_field_id);
			break;
		case 1:
			ccField = field;
			ccField.setId(R.id.compose_cc_field_id);
			break;
		case 2:
			bccField = field;
			bccField.setId(R.id.compose_bcc_field_id);
			break;
		}

		setupDropDown(recipientType, field);

		field.setOnFocusChangeListener(new FieldFocusListener(row,
				list, this));
		field.setTag(R.id.compose_contacts_container_type, recipientType);
		row.addView(field, createFieldLayoutParams());

		if (focus) {
			focusLastField(row);
		}
	}

	 static int dropDownOffset = 15;
	private void setupDropDown(int recipientType,
			final MultiAutoCompleteTextView field) {
		switch (recipientType) {
		case 0: {
			field.setDropDownAnchor(R.id.to_layout);
			break;
		}
		case 1: {
			field.setDropDownAnchor(R.id.cc_layout);
			break;
		}
		case 2: {
			field.setDropDownAnchor(R.id.bcc_layout);
			break;
		}
		}

		// the drop-down spans the anchor's width, measured once it has been laid out
		if (activeField <= 0) {
			anchorView.postDelayed(new Runnable() {
				@Override
				public void run() {
					field.setDropDownHorizontalOffset(-dropDownOffset);
					activeField = anchorView.getWidth();
					field.setDropDownWidth(activeField+dropDownOffset);
				}
			}, 30);
		} else {
			field.setDropDownHorizontalOffset(-dropDownOffset);
			field.setDropDownWidth(activeField+dropDownOffset);
		}
	}
}
