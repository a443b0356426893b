package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.EditableWebView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.logging.Logger2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener, AltoScrollView.ScrollViewListener, ContactColumns {

	private boolean isReady = true;
	private int pendingRetries = 0;

	int activeField = 0;
	boolean draftLoaded = false;
	int accountId = -1;
	int ccRowIndex = -1, bccRowIndex = -1;
	boolean bodyLoaded = false;
	MultilineStretchableRowLayout focusedRow = null;
	int scrollDelay = 500;
	boolean hasChanges = false;

	volatile boolean isBusy = false;

	String bodyText = "";

	public AutoSaveTimer callbacks; 

	static int hintColor = 0x999999;
	static int labelColor = 0x21242B;
	static int accentColor = 0x21242B;

	private ImageButton addToButton, addCcButton, addBccButton, bccAddButton, backButton, sendButton;

	private Bundle extras;

	private MultilineStretchableRowLayout toRow, ccRow, bccRow;

	private EditableWebView webView;

	private Account account;

	private String draftId;

	private ScrollView scrollView;

	private LayoutInflater inflater;

	private View expandView;
	private TextView accountNameView, toLabel, ccLabel, bccLabel, subjectLabel;

	private View bodyDivider;

	private ImageView attachIcon;
	private TextView fromLabel;

	private ComposeWebViewInterface webInterface;

	private MailMessage composeMessage;

	private LinearLayout attachmentContainer;
	private TextView statusText;
	private View rootView;

	private View anchorView;
	private View attachmentsView;
	private View ccDivider;
	View contentView;
	private EditText fromEdit;
	private EditText bodyEditor;
	private View footer;

	int recipientCount;
	TextView headerLabel;

	Hashtable<String, View> attachmentViews;

	Hashtable<String, AttachmentHolder> inlineImages = new Hashtable<String, AttachmentHolder>();

	private LinkedHashMap<String, EmailAddress> toContacts = new LinkedHashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> ccContacts = new HashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> bccContacts = new HashMap<String, EmailAddress>();

	public static class ContactSuggestions{
		String displayName = "";
		String address = "";
	}

	private List<Account> recipientEntries;
	String pendingAddress;
	int composeType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,	Bundle savedInstanceState) {

		hasChanges = false;
		boolean restored = false;
		if(savedInstanceState != null){
			restoreState(savedInstanceState); 
			restored = true;
		}

		rootView = inflater.inflate(R.layout.compose_layout, parent, false);
		this.inflater = inflater;

		Logger2.debug("AolMail - ComposeMessageFragment","onCreateView");

		statusText = ((TextView) rootView.findViewById(R.id.spinner_toolbar_text));
		statusText.setVisibility(View.GONE);

		scrollView = ((ScrollView) rootView.findViewById(R.id.compose_scroll_view));
		scrollView.setVerticalScrollBarEnabled(false);
		// Scrollbars stay hidden for the first 500 ms of layout. Suggestions are initialised at
		// that point only when no extras were supplied.
		scrollView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.setVerticalScrollBarEnabled(true);
				if(extras == null)
					initSuggestions();
			}
		} , 500L);

		bodyLoaded = true;

		focusLastField(this.focusedRow);

		accountNameView = (TextView) rootView.findViewById(R.id.account_chooser);
		expandView = (View) rootView.findViewById(R.id.from_name_group);
		bodyDivider = (View) rootView.findViewById(R.id.cc_bss_from_container);
		attachIcon = ((ImageView) rootView.findViewById(R.id.show_cc_from_toggle_bt));
		fromLabel = ((TextView) rootView.findViewById(R.id.from_caption));

		toLabel = ((TextView) rootView.findViewById(R.id.to_label));
		ccLabel = ((TextView) rootView.findViewById(R.id.cc_label));
		bccLabel = ((TextView) rootView.findViewById(R.id.bcc_label));
		subjectLabel = ((TextView) rootView.findViewById(R.id.subject_label));

		hintColor = getResources().getColor(R.color.compose_hint_text_color);
		labelColor = getResources().getColor(R.color.compose_header_label_text_color);
		accentColor = getResources().getColor(R.color.compose_header_label_text_color);

		webView = ((EditableWebView) rootView.findViewById(R.id.webview));

		contentView = (View) rootView.findViewById(R.id.subject_layout);
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				fromEdit.requestFocus();
				KeyboardUtils.showKeyboard(getActivity(), fromEdit);
			}
		});

		if(accountNameView!= null)
			accountNameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clicks that arrive after the fragment is detached are ignored. showCcBcc
					// needs getResources(), which requires an attached fragment.
					if(!isAdded() || isDetached())
						return;

					// The visibility of bodyDivider is the only record of whether the cc/bcc/from
					// rows are revealed. All three click handlers toggle from it.
					boolean isRevealed = bodyDivider.getVisibility() == View.VISIBLE;

					// reveal the cc/bcc/from rows first, then offer the account chooser when there is a choice
					if(isRevealed == false)
						showCcBcc(true);

					MessageListener listener = getListener2();

					if(listener != null && isReady){

						// The chooser is offered only when there is a choice: more than one
						// account, or a single account with more than one alias.
						if(recipientEntries != null && (recipientEntries.size() > 1 || (recipientEntries.size() == 1 && recipientEntries.get(0).getAliases().size() > 1))){
							if(composeType != 1 && composeType != 2 && composeType != 3 && composeType != 7  && composeType != 8){
								if(composeType == 9)
									;
							}
							listener.onMessageAdded((Account) null);
						}
					}	
				}
			});

		if(fromLabel != null)
			fromLabel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					boolean isRevealed = bodyDivider.getVisibility() == View.VISIBLE;

					showCcBcc(!isRevealed);
				}
			});

		if(attachIcon != null)
			attachIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					boolean isRevealed = bodyDivider.getVisibility() == View.VISIBLE;
					showCcBcc(!isRevealed);
				}
			});

		fromEdit = ((EditText) rootView.findViewById(R.id.subject_field));		 
		bodyEditor = ((EditText) rootView.findViewById(R.id.text_content));
		footer = ((View) rootView.findViewById(R.id.text_content_container));
		footer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				bodyEditor.setSelection(0);
				bodyEditor.requestFocus();
				KeyboardUtils.showKeyboard(getActivity(), bodyEditor);
			}
		});

		fromEdit.addTextChangedListener(subjectWatcher);
		bodyEditor.addTextChangedListener(bodyWatcher);

		fromEdit.setOnFocusChangeListener(headerFocusListener);

		// The contact maps are recreated on every view creation, so recipients held by an earlier
		// view are dropped. The To map keeps insertion order; the cc and bcc maps do not.
		toContacts = new LinkedHashMap<String, EmailAddress>();
		ccContacts = new HashMap<String, EmailAddress>();
		bccContacts = new HashMap<String, EmailAddress>();

		anchorView = rootView.findViewById(R.id.to_layout);
		attachmentsView = rootView.findViewById(R.id.cc_layout);
		ccDivider = rootView.findViewById(R.id.bcc_layout);		

		setupRecipientRows();
		focusLastField(toRow);

		setupButtons();
		setupFromAccount();
		setupAttachments();

		AppGlobals.getSession().getEventBus().addListener(downloadListener);
		AppGlobals.getSession().getEventBus().addListener(messageListener);
		AppGlobals.getSession().getEventBus().addListener(contactListener);
		AppGlobals.getSession().getEventBus().addListener(loadMessageListener);
		AppGlobals.getSession().getEventBus().addListener(draftListener);

		// Touching a row's layout moves focus into that row.
		anchorView.setOnTouchListener(new LayoutTouchListener(toRow, this));
		attachmentsView.setOnTouchListener(new LayoutTouchListener(ccRow, this));
		ccDivider.setOnTouchListener(new LayoutTouchListener(bccRow, this));

		// a message handed in beforehand (e.g. a draft) is loaded into the form
		if(composeMessage != null)
			loadMessage(composeMessage, draftLoaded, restored);
		else
			focusLastField(toRow);

		// a preset recipient address picks the matching sending account
		if(pendingAddress != null){

			// Shadows the field of the same name. It stays -1 when there are no extras or no
			// "accountId" entry.
			int accountId = -1;

			if(extras != null){
				accountId = extras.getInt("accountId", -1);
			}

			selectAccountForAddress(pendingAddress, accountId);
		}

		return rootView;
	}

	private void focusBody() {
		bodyEditor.requestFocus();
		KeyboardUtils.showKeyboard(getActivity(), bodyEditor);
	}

	/**
	 * The footer is faded to 0 and back to 1 after a 400 ms delay whichever way the rows toggle.
	 * On collapse the toggle icon's rotation back also waits 200 ms.
	 */
	void showCcBcc(boolean isShowCcBcc){
		String label = isShowCcBcc ? getResources().getString(R.string.message_header_details_composer_from) : 
			getResources().getString(R.string.message_header_details_composer_ccbcc_from);
		int color = isShowCcBcc ? getResources().getColor(R.color.header_details_contact_email_color) : getResources().getColor(R.color.compose_header_label_text_color);

		if(fromLabel != null)
			fromLabel.setText(label);

		if(accountNameView != null)
			accountNameView.setTextColor(color);

		if(isShowCcBcc){

			footer.setAlpha(0f);
			bodyDivider.setVisibility(View.VISIBLE);

			attachIcon.animate().rotation(180).start();
			footer.animate().alpha(1f).setStartDelay(400).setDuration(200).start();

		}else{			

			footer.setAlpha(0f);
			bodyDivider.setVisibility(View.GONE);

			attachIcon.animate().rotation(0).setStartDelay(200).start();
			footer.animate().alpha(1f).setStartDelay(400).setDuration(200).start();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadBodyHtml(String body, boolean showQuote) {

		webInterface = new ComposeWebViewInterface(this);				

		// clearView is deprecated from API 18, so later versions blank the page by loading
		// about:blank.
		if (Build.VERSION.SDK_INT < 18)
			webView.clearView();
		else
			webView.loadUrl("about:blank");

		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);


		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// The initial scale is set only below API 19. From 19 the wide viewport and overview mode
		// settings alone size the page.
		if(Build.VERSION.SDK_INT < 19)
			webView.setInitialScale(1);
		
		if(Build.VERSION.SDK_INT >= 16){
			if(AppGlobals.getSession().accessibilityEnabled)
				webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		// Page scripts reach this object as window.Android. A new interface object is created on
		// every body load.
		webView.addJavascriptInterface(webInterface, "Android");
		webView.setWebViewClient(pageLoadClient);
		
		webView.setVisibility(View.VISIBLE);
		// Relative references in the body resolve against the app's assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "UTF-8", null);
		webView.postInvalidate();
	}

	/**
	 * Shares the fragment's monitor with resolvePendingRecipients, so a state change waits for a
	 * replacement pass to finish.
	 */
	public synchronized void setSaving(boolean saving){
		isBusy = saving;
	}

	public synchronized boolean isSaving(){
		return isBusy;
	}

	// replaces every pending inline image whose content id is known and drops it from the pending list
	public synchronized void resolvePendingRecipients(){
		if(inlineImages != null){
			if(callbacks != null)
				callbacks.setPaused(true);

			try{
				Enumeration<String> names = inlineImages.keys();

				while (names.hasMoreElements()) {
					String str = (String) names.nextElement();

					AttachmentHolder is = inlineImages.get(str);

					// Only holders that are selected and have a non-empty displayText and label
					// are replaced. The others stay pending for a later call.
					if(is != null && is.selected && !TextUtils.isEmpty(is.displayText) && !TextUtils.isEmpty(is.label)){
						replaceInlineCid(is.displayText, is.label);

						// The holder is removed from the map before clear() drops its references,
						// so no later pass can see a half-cleared entry.
						inlineImages.remove(str);
						is.clear();

					}
				}

			}catch(Exception ex){ Utils.logException(ex);}

			if(callbacks != null)
				callbacks.setPaused(false);
		}
	}

	private View.OnClickListener onSendClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			autoSave();
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			((ComposeMessageActivity) getActivity()).onBackPressed();
		}
	};

	private void setupButtons() {

		addToButton = (ImageButton)rootView.findViewById(R.id.attachment_button);
		addCcButton = (ImageButton)rootView.findViewById(R.id.to_contact_button);
		addBccButton = (ImageButton)rootView.findViewById(R.id.cc_contact_button);
		bccAddButton = (ImageButton)rootView.findViewById(R.id.bcc_contact_button);
		backButton = (ImageButton)rootView.findViewById(com.urbanairship.R.id.close_button);

		sendButton = (ImageButton)rootView.findViewById(R.id.send_button);		

		// Send starts disabled.
		setSendEnabled(false);

		addToButton.setOnClickListener(attachClickListener);
		addCcButton.setOnClickListener(contactsClickListener);
		addBccButton.setOnClickListener(contactsClickListener);
		bccAddButton.setOnClickListener(contactsClickListener);
		sendButton.setOnClickListener(onSendClick);
		backButton.setOnClickListener(backClickListener);

		BackgroundDrawables.setBackgroundRes(addToButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(addCcButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(addBccButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(bccAddButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(attachIcon, R.color.mail_purple_color);

		BackgroundDrawables.setDefaultBackground(backButton);
		BackgroundDrawables.setDefaultBackground(sendButton);
	}	

	private void setupRecipientRows(){

		toRow =   (MultilineStretchableRowLayout) rootView.findViewById(R.id.to_container);
		setupRecipientRow(toRow, 0, false);

		ccRow =   (MultilineStretchableRowLayout) rootView.findViewById(R.id.cc_container);
		setupRecipientRow(ccRow, 1, false);

		bccRow =   (MultilineStretchableRowLayout) rootView.findViewById(R.id.bcc_container);
		setupRecipientRow(bccRow, 2, false);
	}

	private void setupFromAccount() {

		SenderKey senderKey  = AppGlobals.getSession().getDefaultSender(getActivity());

		// Sender account fallback order: the fragment's account, then the active account, then the
		// default sender's account, then the first listed account. An id of 0 or below counts as
		// no account.
		Account xAccount = account == null ? AppGlobals.getSession().getActiveAccount(true) : account;
				
		if(xAccount != null){
			if(xAccount.getAccountId() <= 0)
				xAccount = null;
		}

		recipientEntries = new ArrayList<Account>(AppGlobals.getSession().getAccountManager().getAccounts());
		if (!recipientEntries.isEmpty()) {

			if((xAccount != null && senderKey != null) && (xAccount.getAccountId() == senderKey.getAccount().getAccountId())){
				if(TextUtils.isEmpty(draftId))
					draftId = senderKey.getName();
			}
			else if(xAccount == null && senderKey != null){
				xAccount = senderKey.getAccount();
				if(TextUtils.isEmpty(draftId))
					draftId = senderKey.getName();
			}

			if(xAccount == null){
				xAccount = recipientEntries.get(0);
			}

			setDraft(xAccount);				
			String senderName = draftId;

			// A sender name that matches none of the account's aliases is replaced by the account
			// email. For example, a name "old@x" on an account whose aliases are "a@x" and "b@x"
			// becomes the account's email.
			if(!TextUtils.isEmpty(draftId)){

				boolean valid = false;
				for(Attribute alias : xAccount.getAliases()){
					// Every alias is checked and the comparison ignores case, so "A@X" matches
					// "a@x".
					valid |= alias.getValue().equalsIgnoreCase(draftId);
				}

				if(!valid){
					senderName = xAccount.getEmail();
					draftId = senderName;
				}
			}

			// Applies only to a fresh compose that still has no sender name.
			if(!draftLoaded && draftId == null && account != null){
				senderName = account.getEmail();
				draftId = senderName;
			}

			if(accountNameView != null)
				accountNameView.setText(senderName);

		} else {
			Logger2.error("AolMail - ComposeMessageFragment","Account Manager is returning no email accounts");
		}
	}

	private void setupAttachments() {

		attachmentContainer = (LinearLayout)rootView.findViewById(R.id.attachment_containerLayout);

		updateContactsVisibility();
	}

	public void addAttachments(ArrayList<AttachmentLink> attachments) {

		// The container is emptied before it is rebuilt, so a null or empty list leaves it empty.
		// attachmentViews is not cleared here.
		attachmentContainer.removeAllViews();

		if(attachments == null || attachments.size() <= 0)
			return;

		int size = attachments.size();

		for (int i = 0; i < size; i ++) {
			AttachmentLink attachment = attachments.get(i);			

			// An entry whose part id is -99 gets no view but is still passed to loadFirstPage.
			if(attachment != null && !attachment.getPartId().equalsIgnoreCase("-99")){
				ComposeAttachmentItem item = null;

				item = new ComposeAttachmentItem(this, inflater, attachment);

				if (item != null) {

					View root = item.getRootView();

					attachmentContainer.addView(root);
					showAttachments();

					root.setTag(item);

					if(attachmentViews == null)
						attachmentViews = new Hashtable<String, View>();

					// Views are keyed by attachment id. A repeated id replaces the earlier map
					// entry, while both views remain in the container.
					if(attachmentViews != null)
						attachmentViews.put(item.getAttachmentId(), root);
				}
			}
		}

		loadFirstPage(attachments);
	}

	private void showAttachments() {
		if(attachmentContainer.getVisibility() != View.VISIBLE)
			attachmentContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Each item is released independently. A failure is logged and the remaining items are still
	 * released. The views themselves stay in the container.
	 */
	public void clearAttachments() {

		if(attachmentViews != null){

			Enumeration<View> elements = attachmentViews.elements();

			while(elements.hasMoreElements()){
				View v = elements.nextElement();

				if(v != null){
					try{
						ComposeAttachmentItem item = (ComposeAttachmentItem) v.getTag();

						if(item != null)
							item.release();

					}catch(Exception ex){
						Utils.logException(ex);
					}
				}
			}

			attachmentViews.clear();
		}
	}

	/**
	 * displayText and label start empty and selected starts false. resolvePendingRecipients acts
	 * on a holder only after all three have been set.
	 */
	static class AttachmentHolder{

		public String name;
		public String displayText;
		public AttachmentLink attachment;
		public int index, attachmentSize, attachmentId;
		public String label;
		public boolean selected;

		AttachmentHolder(int _index, int _size, int _id, String _name, AttachmentLink _attachment){
			name = _name;
			attachment = _attachment;
			index = _index;
			attachmentSize = _size;
			attachmentId = _id;
			displayText = "";
			label = "";
			selected = false;
		}

		/**
		 * Only name and attachment are dropped. The index, size and id fields keep their values.
		 */
		public void clear(){
			name = null;
			attachment = null;
		}
	}

	/**
	 * The message is built only if none exists yet. Nothing is sent when its total size is 0.
	 */
	public void sendMessage() {

		pendingRetries = 3;

		if(composeMessage == null){
			buildComposeMessage(false);
		}

		MessageListener listener = getListener2();

		if(listener != null  && (composeMessage != null && composeMessage.getTotalSize() != 0)){

			listener.onAttachmentAdded(buildDraftRequest());

			// Cached attachment files are deleted on a background thread, after the draft request
			// has been handed to the listener.
			new Thread(new Runnable(){
				@Override
				public void run() {

					// clear cached attachment files
					if(isAdded()){
						FileUtils.deleteFiles(composeMessage.getCachedAttachmentPaths(getActivity()));
					}
				}}).start();
		}
	}

	/**
	 * Holds the row and the fragment only weakly, so a view keeping this listener does not keep
	 * either of them alive.
	 */
	static class LayoutTouchListener implements View.OnTouchListener{

		WeakReference<MultilineStretchableRowLayout> layoutRef = null;
		WeakReference<ComposeMessageFragment> fragmentRef = null;

		MultilineStretchableRowLayout getLayout(){
			return layoutRef != null ? layoutRef.get() : null;
		}
		ComposeMessageFragment getFragment(){
			return fragmentRef != null ? fragmentRef.get() : null;
		}

		public LayoutTouchListener(MultilineStretchableRowLayout _f, ComposeMessageFragment _c){
			layoutRef = new WeakReference<MultilineStretchableRowLayout>(_f);
			fragmentRef = new WeakReference<ComposeMessageFragment>(_c);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			MultilineStretchableRowLayout layout = getLayout();
			ComposeMessageFragment frag = getFragment();

			if(frag != null && layout != null)
				frag.focusLastField(layout);

			// Every touch is consumed, so the touched layout's own children do not receive it.
			return true;			
		}
	}

}
