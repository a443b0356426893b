package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AutocompleteAdapter;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.event.PagingEvent;
import com.garrobex.mobile.mail.event.ResultsEvent;
import com.garrobex.mobile.mail.event.ServerResponseEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ContactsActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.EditableWebView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener, AltoScrollView.ScrollViewListener, ContactColumns {

	static class AttachmentHolder{
		public String name;
		public AttachmentLink attachment;
		public int index;
		public int attachmentSize;
		public int attachmentId;
		public String label;
		public String displayText;
		public boolean selected;

		AttachmentHolder(int newIndex, int newAttachmentSize, int newAttachmentId, String name2, AttachmentLink attachment2){
			name = name2;
			attachment = attachment2;
			index = newIndex;
			attachmentSize = newAttachmentSize;
			attachmentId = newAttachmentId;
			label = "";
			displayText = "";
			selected = false;
		}

		/**
		 * Only the name and attachment references are dropped; index, ids and texts stay.
		 */
		public void clear(){
			name = null;
			attachment = null;
		}
	}

	public interface ComposeCallback{
		void onMessageLoaded(MailMessage message);
	}

	/**
	 * Weak references let the fragment and row be collected while the listener is still attached
	 * to a view.
	 */
	static class LayoutTouchListener implements View.OnTouchListener{
		WeakReference<ComposeMessageFragment> myFragmentRef = null;
		WeakReference<MultilineStretchableRowLayout> myLayoutRef;

		MultilineStretchableRowLayout getLayout() {
			return myLayoutRef != null ? myLayoutRef.get() : null;
		}

		public LayoutTouchListener(MultilineStretchableRowLayout newRow, ComposeMessageFragment newFragment){
			myLayoutRef = new WeakReference<MultilineStretchableRowLayout>(newRow);
			myFragmentRef = new WeakReference<ComposeMessageFragment>(newFragment);
		}

		ComposeMessageFragment getFragment(){ return myFragmentRef != null ? myFragmentRef.get() : null; }

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			MultilineStretchableRowLayout myLayout = getLayout();
			ComposeMessageFragment myFragment = getFragment();
			// Set focus to last field
			if(myFragment != null && myLayout != null){
				myFragment.focusLastField(myLayout);
			}

			// Returning true consumes the touch, so the row never gets it as well.
			return true;
		}
	}

	static int grayColor = 0x999999, blueColor = 0x21242B, accentColor = blueColor;
	static int dropDownOffset = 15;
	// Length of the quote marker div
	static int quoteDivLength = "<div class=\"device_aol_et_org_dt_dd_quote\"></div>".length();

	private Bundle extras;
	private int clickedFieldId;		// stores id of the field user tapped contacts icon from
	private WeakReference<MessageListener> activityRef;
	private ScrollView scrollView;
	private Account account;
	private String accountAddress;
	private MailMessage composeMessage;
	private LayoutInflater inflater;
	private AutocompleteAdapter autocompleteAdapter;
	private String quotedHtml;
	private TextView headerLabel, fromLabel, toLabel, subjectLabel;
	private LinearLayout attachmentContainer;
	private String signature;
	private MultiAutoCompleteTextView toField, ccField, bccField;
	private TextView statusText;
	private FullMailMessage draftMessage;
	private View footer;
	private TextView accountNameView;
	private View expandView;
	private ImageView attachIcon;
	private TextView accountLabel;
	private MultilineStretchableRowLayout toRow, ccRow, bccRow;
	private View ccDivider, bccDivider, bodyDivider;
	private boolean contentLoaded;
	private EditText fromEdit, bodyEditor;
	private View anchorView;
	private EditableWebView webView;
	private ComposeWebViewInterface webViewInterface;
	private ImageButton addToButton, addCcButton, addBccButton, attachButton, backButton, sendButton;
	private List<Account> accounts;
	private View headerView;
	View rootView;
	private LinearLayout contactsScroller;
	int recipientCount;
	TextView titleView;
	Hashtable<String, View> attachmentViews;
	String draftId;
	int composeType;
	public PauseHandler callbacks;
	ComposeUndoManager autoSaveListener;
	private int pendingRetries = 0;
	private boolean autoSaveEnabled = false, blockImages = false, isReady = true;
	int activeField = 0;
	ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();
	private boolean hasPendingAttachments = false;
	boolean contentChanged = false;
	int draftId2 = -1;	// Id of the server request to load the draft
	private boolean autoSaved = false;
	boolean draftLoaded = false;
	private int activeContainerType = 0;
	private String lastSavedText = "";
	private boolean accountChanged = false;
	private long lastSaveTime = -1L;
	int conversationId = -1;

	EventListener<ResultsEvent> draftListener = new EventListener<ResultsEvent>(ResultsEvent.class) {

		@Override
		public boolean onEvent(ResultsEvent event) {
			if(isAdded() && conversationId > 0 && composeMessage != null){
				int resultKey = composeMessage.getDisplayPartSize();

				// Results are taken only when complete and when both the total and the limit match
				// this message, so replies for other messages are ignored.
				if(event.isComplete() && resultKey == event.getTotal() && conversationId == event.getLimit()){
					HashMap<String, MailAttachment> attachmentMap = event.getItems();
					refreshRowStatuses(attachmentMap, resultKey);
				}
			}

			return false;
		}
	};

	EventListener<PagingEvent> contactListener = new EventListener<PagingEvent>(PagingEvent.class) {

		@Override
		public boolean onEvent(PagingEvent event) {
			// Marking as draft needs a positive draftRawId and a total size equal to the event's
			// total, so events for other messages are skipped.
			if(isAdded() && draftRawId > 0 && composeMessage != null && event.isEnabled() && composeMessage != null && composeMessage.getTotalSize() == event.getTotal()){
				MailMessage draft = buildComposeMessage(false);
				markAsDraft(event.getLimit(), draft);
			}
			return false;
		}
	};

	EventListener<GridEvent> messageListener = new EventListener<GridEvent>(GridEvent.class) {

		@Override
		public boolean onEvent(GridEvent event) {
			// Same rule as contactListener, with the grid's columns in place of the total and x as
			// the local id.
			if(isAdded() && draftRawId > 0 && composeMessage != null && event.isVisible() && composeMessage != null && composeMessage.getTotalSize() == event.getColumns()){
				MailMessage draft = buildComposeMessage(false);
				markAsDraft(event.getX(), draft);
			}
			return false;
		}
	};

	EventListener<ServerResponseEvent> loadMessageListener = new EventListener<ServerResponseEvent>(ServerResponseEvent.class) {

		@Override
		public boolean onEvent(ServerResponseEvent event) {
			// Only the reply to the draft load request stored in draftId2 is handled; -1 matches
			// no request.
			if(isAdded() && event.getRequestId() == draftId2){
				MessageListener listener = getListener2();

				if(!event.isSuccess() && listener != null){
					// Error flag 13004 opens the finish dialog; every other failure is reported
					// with 122.
					if(event.getFlags() == 13004){
						showFinishDialog(event.getErrorCode(), event.getRequestId());
					} else{
						listener.onSelectionChanged(122);
					}
				}

				if(event.isSuccess() && draftId2 == event.getRequestId() && account != null){
					listener.onPositionChanged(100);

					JSONArray receiveJson = event.getJson();

					try{
						JSONObject jsonObject = receiveJson.getJSONObject(0);
						draftMessage = new FullMailMessage(jsonObject, true, false, false, account.getAccountId());
						AppGlobals.getSession().getMessageCache().store(draftMessage);
						final String subjectLine = draftMessage.getSubjectLine();

						// The loaded draft is only applied when hosted by ComposeMessageActivity.
						if (getActivity() instanceof ComposeMessageActivity) {
							// With a pending action the compose bundle is rebuilt around the
							// draft; without one the draft is reopened as compose type 4.
							if (getPendingAction() != -1) {
								Bundle bundle = Utils.buildComposeBundle(getPendingAction(), draftMessage, account);

								loadFromExtras(bundle, new ComposeCallback() {

									@Override
									public void onMessageLoaded(MailMessage message) {
										message.setSender(subjectLine);
										message.setTitle(draftMessage.getSnippet());

										selectAccountForAddress(ComposeMessageFragment.this.account.getEmail(), ComposeMessageFragment.this.account.getAccountId());
										loadMessage(message, false, false);
									}
								});
							} else {
								Bundle bundle = new Bundle();
								bundle.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 4);
								MailMessage message = buildDraftFromMessage(draftMessage, bundle);
								loadMessage(message, true, false);
							}
						}
					}catch(Exception ex){
						Utils.logException(ex);
					}
				}
			}

			return false;
		}
	};

	int draftLocalId = -1, draftParentId = -1, draftIndex = -1;	// Ids to mark this message as draft
	boolean focusPending = false;
	MultilineStretchableRowLayout activeRow = null;
	int animationDelay = 500, draftRawId = 0;
	boolean isClosing = false;

	TextWatcher subjectWatcher = new TextWatcher(){
		int start=0, count  = 0;

		@Override
		public void afterTextChanged(Editable arg0) {
			notifyListener(true);

			if(autoSaveListener != null){
				autoSaveListener.updateFieldWithLayout(R.id.subject_field, arg0.toString(), start, count, null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int start1, int count1,
				int after) {
			// Keeps the start and the new length (after, not count1), so afterTextChanged can hand
			// the changed range to the undo manager.
			start = start1;
			count = after;
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
	};
	TextWatcher bodyWatcher = new TextWatcher(){
		int start=0, count = 0;

		@Override
		public void afterTextChanged(Editable arg0) {
			notifyListener(true);
			if(autoSaveListener != null){
				autoSaveListener.updateFieldWithLayout(R.id.text_content, arg0.toString(), start, count, null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int start1, int count1,
				int after) {
			// Same range capture as the subject watcher, for the body field.
			start = start1;
			count = after;
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
	};

	View.OnFocusChangeListener subjectFocusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View arg0, boolean hasFocus) {
			if(hasFocus)
				subjectLabel.setTextColor(blueColor);
			else
				subjectLabel.setTextColor(grayColor);
		}
	};
	WebViewClient webViewClient = new WebViewClient(){
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps any link in the compose web view from navigating away.
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setSaving(true);
			// A blank page load does not resolve pending recipients.
			if (!url.equalsIgnoreCase("about:blank"))
				resolvePendingRecipients();

			view.postInvalidate();

			// With To recipients present the body gets focus after animationDelay + 200 ms (700 ms
			// by default); otherwise the To row gets focus.
			if (!toRecipients.isEmpty()) {
				if(webView != null)
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The delayed task can run after the fragment is detached, so focus is
							// only moved while it is still added.
							if(isAdded())
								focusBody();
						}
					}, animationDelay + 200);
			} else {
				focusLastField(toRow);
			}
		}
	};

	volatile boolean webViewBusy = false;
	String pendingTo = "", pendingCc = "", pendingBcc = "";

	private View.OnClickListener attachClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			processAllRecipients();

			// A quota of zero or below shows a toast and the attachment picker is not opened.
			int remaining = getRemainingQuota();

			if(remaining <= 0){
				Utils.showToast(getActivity(), getString(R.string.upload_attachment_exceeded_limit_text));
				return;
			}

			MessageListener listener = getListener2();
			if(listener != null){
				listener.onRangeSelected(remaining, account.getAccountId());
			}
		}
	};

	private View.OnClickListener contactsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ContactsActivity.class);
			// The tapped field id is kept so the contact picker result can be put into the right
			// field.
			clickedFieldId = v.getId();
			startActivityForResult(intent,0);
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.hold);
		}
	};

	private View.OnClickListener onSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			autoSave();
		}
	};

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ComposeMessageActivity activity = (ComposeMessageActivity) getActivity();
			activity.onBackPressed();
		}
	};

	private View.OnClickListener bubbleClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v instanceof LinearLayout)
				toggleBubble((LinearLayout)v);
		}
	};

	View.OnLongClickListener chipLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			if(v instanceof LinearLayout){
				EmailAddress tempAddress = (EmailAddress) ((LinearLayout)v).getTag(R.id.compose_contacts_person);

				if(tempAddress != null && !TextUtils.isEmpty(tempAddress.getAddress())){
					Toast toast = Toast.makeText(getActivity(), tempAddress.getAddress(), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}

				toggleBubble((LinearLayout) v);
			}

			// Returns false, so the long press is not reported as consumed.
			return false;
		}
	};

	private View.OnClickListener fieldClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v instanceof MultiAutoCompleteTextView){
				MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) v;
				field.setCursorVisible(true);
				moveCursorToEnd(field);
				if(contactsScroller != null)
					deselectBubble(contactsScroller);
			}
		}
	};

	private View.OnTouchListener fieldTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.requestFocus();
			if(v instanceof MultiAutoCompleteTextView){
				((MultiAutoCompleteTextView) v).setCursorVisible(true);
				moveCursorToEnd((MultiAutoCompleteTextView) v);
			}
			// Returns false so the field still handles the touch itself after focus and cursor are
			// set.
			return false;
		}
	};

	int pendingRequestId = -1;
	Hashtable<String, AttachmentHolder> inlineImages = new Hashtable<String, AttachmentHolder>();	// Inline images waiting for their download, by tag

	EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {

		@Override
		public boolean onEvent(AttachmentDownloadEvent event) {
			boolean mine = true;
			if(isAdded() && inlineImages != null){
				// Callbacks are paused while the inline image map and body are being changed, and
				// resumed at the end of the handler.
				if(callbacks != null)
					callbacks.setPaused(true);

				String action = event.getStatus(), tag = event.getTag();
				AttachmentLink attachment = event.getAttachment();
				event.getMessage();
				AttachmentHolder holder = inlineImages.get(tag);
				boolean remove = false;

				// A download counts as this fragment's only when the attachment's status equals
				// holder.index, its size equals holder.attachmentId and the action is
				// "DOWNLOAD_SUCCESSFUL" in any case; anything else makes the method return false.
				if(isAdded() && holder != null && attachment != null && attachment.getStatus() == holder.index && attachment.getSize() == holder.attachmentId && action.equalsIgnoreCase("DOWNLOAD_SUCCESSFUL")){
					String displayText = getCachedFilePath(holder.attachment, holder.attachmentSize, holder.index);
					AttachmentLink holderAttachment = holder.attachment;

					if(holderAttachment != null && !TextUtils.isEmpty(displayText)){
						holder.label = holderAttachment.getTag();
						holder.displayText = displayText;
						holder.selected = true;
						// The cid is swapped for the cached path only while saving; otherwise the
						// holder keeps the path, stays in inlineImages and is marked selected.
						if(isSaving()){
							replaceInlineCid(holderAttachment.getTag(), displayText);
							remove = true;
						}
					}
				} else {
					mine = false;
				}

				// The holder leaves the map only after its cid was replaced, and clear() then
				// drops its name and attachment references.
				if(remove && holder != null){
					inlineImages.remove(tag);
					holder.clear();
				}

				if(callbacks != null)
					callbacks.setPaused(false);
			}

			return mine;
		}
	};

	/**
	 * To recipients keep their insertion order; Cc and Bcc use plain hash maps and keep none.
	 */
	private LinkedHashMap<String, EmailAddress> toRecipients = new LinkedHashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> ccRecipients = new HashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> bccRecipients = new HashMap<String, EmailAddress>();

	MessageListener getListener2() { return activityRef != null ? activityRef.get() : null; }

	public void refreshRowStatuses(HashMap<String, MailAttachment> o, int folderId){
		if(attachmentViews != null){
			Enumeration<View> elements = attachmentViews.elements();
			// An empty or null map makes every row show its stack image.
			boolean haveList = o != null && o.size() > 0;

			while(elements.hasMoreElements()){
				View e = elements.nextElement();

				if(e != null){
					// Update attachments row
					try{
						ComposeAttachmentItem tag = (ComposeAttachmentItem) e.getTag();
						if(tag != null){
							AttachmentLink a = tag.getAttachment();
							// The lookup key is status, size and part id joined as text with no
							// separator, e.g. status 3, size 12 and part id "2" give "3122"; the
							// server map must use the same form.
							String key = "" + a.getStatus() + a.getSize() + a.getPartId();

							if(haveList){
								MailAttachment mailAttachment = o.get(key);

								if(mailAttachment == null)
									mailAttachment = o.get("" + (folderId) + a.getSize() + a.getPartId());

								if(mailAttachment != null){
									tag.bindStackItem(mailAttachment);
								}else
									tag.showStackImage();
							}else
								tag.showStackImage();
						}
					}catch(Exception ex){
						Utils.logException(ex);
					}
				}
			}
		}
	}

	public void loadAttachmentStatuses(ArrayList<AttachmentLink> list){
		// && binds tighter than ||, so this runs for a non-empty list or for a saved draft
		// (draftRawId > 0) that has attachments.
		if(list != null && list.size() > 0 || draftRawId > 0 && composeMessage != null && composeMessage.getAttachmentCount() > 0){
			int accountId = composeMessage.getDisplayPartSize();
			Account messageAccount = AppGlobals.getSession().getAccountManager().getAccountById(accountId);
			conversationId = composeMessage.getMessageId();
			// The id falls back from the message id to the local id, then to the size of the first
			// attachment that is not a LocalAttachment.
			if(conversationId <= 0)
				conversationId = composeMessage.getLocalMessageId();

			if(conversationId <= 0){
				// Fall back to the first attachment that is not a local one
				for(AttachmentLink attachment : list){
					if(!(attachment instanceof LocalAttachment)){
						conversationId = attachment.getSize();
						break;
					}
				}
			}

			// The status request is only sent once a positive id has been found.
			if(conversationId > 0)
				AppGlobals.getSession().getAttachmentManager().requestAttachmentStatus(messageAccount, 2, conversationId);
		}
	}

	/**
	 * Puts the id into both the total size and the local id string, files the message under
	 * "DRAFTS" and resets parent and index to -1.
	 */
	private void markAsDraft(int localId, MailMessage message) {
		if(message != null){
			message.setTotalSize(localId);
			message.setLocalIdValue("" + localId);
			message.setRemoteIdValue("DRAFTS");
			draftLocalId = message.getPartSize();
			draftParentId = -1;
			draftIndex = -1;
			message.setIds(draftLocalId, draftParentId, draftIndex);
		}
	}
}
