/*
 * Runs the mail compose screen: recipient rows of address bubbles, a subject field, a plain-text
 * body editor, a web view for quoted or shared HTML and an attachment strip, whose contents
 * buildComposeMessage copies into one MailMessage that goes to the host's MessageListener. Forms
 * are filled from fragment arguments (loadArguments), a saved state (restoreState), reply/forward
 * extras (loadFromExtras, fillComposeMessage) or a share intent (handleIncomingIntent). Event bus
 * listeners added in onCreateView and removed in onDestroyView match server replies and downloads
 * against ids held on the fragment. AutoSaveTimer, created in onResume and stopped in onPause,
 * saves through sendMessage(false) while edits keep the accountChanged flag set.
 */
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mailcore.account.DraftManager;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.logging.Logger2;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import com.garrobex.mobile.mail.image.PhotoStackThumbnailCache;
import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import android.text.Spanned;
import android.widget.AdapterView;
import com.garrobex.mobile.mail.models.preferences.MailPreferences;
import com.garrobex.mobile.mail.widget.SpaceTokenizer;
import com.garrobex.mobile.mailcore.account.AccountManager;
import java.util.Date;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityManager;
import com.garrobex.mobile.mailcore.calendar.DraftMessage;
import android.content.Context;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import java.text.SimpleDateFormat;
import android.os.Parcelable;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import android.view.MenuItem;
import android.widget.PopupMenu;
import com.garrobex.mobile.mail.cards.ParcelableAttachment;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the web view's onContent and onCommand callbacks and posts their work to the UI thread;
 * the two ScrollViewListener callbacks do nothing. The maps toContacts, ccContacts and bccContacts
 * hold the recipients that get saved, and the bubble views in the rows mirror them.
 */
@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener, AltoScrollView.ScrollViewListener, ContactColumns {

	/**
	 * Record for one inline image still waiting for its download, stored in inlineImages under the
	 * image's download URL. The constructor arguments are the first three arguments of
	 * registerInlineImages in order, so index holds the value callers pass there as an account id,
	 * attachmentSize the index and attachmentId the size argument. label, displayText and selected
	 * stay empty until downloadListener finds the cached file.
	 */
	static class AttachmentHolder{
		public String name;
		public AttachmentLink attachment;
		public int index;
		public int attachmentSize;
		public int attachmentId;
		public String label;
		public String displayText;
		public boolean selected;

		/**
		 * Stores the values as given; label and displayText start empty and selected false, so
		 * resolvePendingInlineImages skips the holder until a download fills them in.
		 */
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
		 * Drops the name and attachment references once the holder has left inlineImages, or when
		 * onDestroyView empties the table.
		 */
		public void clear(){
			name = null;
			attachment = null;
		}
	}

	/**
	 * Receives the MailMessage built by fillComposeMessage. Callers use it to pick the sender and
	 * then call loadMessage or setMessage. It can run at once or later, after a button of the
	 * blocked-images dialog in loadFromExtras is tapped.
	 */
	public interface ComposeCallback{
		void onMessageLoaded(MailMessage message);
	}

	/**
	 * Touch handler for the to, cc and bcc container layouts that moves focus to the row's
	 * trailing input field. It holds weak references, so the listener attached to a view keeps
	 * neither the fragment nor the row alive; if either is gone the touch is consumed and nothing
	 * is focused.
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

			// Returning true consumes every touch on the container, whether or not a field was
			// focused.
			return true;
		}
	}

	/**
	 * Label colors written by headerFocusListener and FieldFocusListener: blueColor while a field
	 * has focus, grayColor otherwise. accentColor starts as blueColor and is replaced from
	 * resources in onCreateView.
	 */
	static int grayColor = 0x999999, blueColor = 0x21242B, accentColor = blueColor;
	/**
	 * Number of pixels setupDropDown shifts the autocomplete drop-down to the left and adds to its
	 * width.
	 */
	static int dropDownOffset = 15;
	// Length of the quote marker div
	static int quoteDivLength = "<div class=\"device_aol_et_org_dt_dd_quote\"></div>".length();

	/**
	 * Arguments bundle: set by setArguments, replaced by restoreState from the saved state, and
	 * filled with compose state again in onSaveInstanceState.
	 */
	private Bundle extras;
	/**
	 * onActivityResult maps the cc and bcc contact button ids to their rows; any other id,
	 * including the address book button's, sends the pick to To.
	 */
	private int clickedFieldId;		// stores id of the field user tapped contacts icon from
	/**
	 * Host activity seen as MessageListener, set in onAttach and cleared in onDestroyView;
	 * getListener returns null once it is cleared or collected.
	 */
	private WeakReference<MessageListener> activityRef;
	private ScrollView scrollView;
	private Account account;
	private String accountAddress;
	/**
	 * The message being composed. buildComposeMessage creates it on first use and rewrites its
	 * sender, recipients, subject and bodies from the views on every call, so all save paths share
	 * this one instance.
	 */
	private MailMessage composeMessage;
	private LayoutInflater inflater;
	private AutocompleteAdapter autocompleteAdapter;
	/**
	 * HTML appended after the typed body by buildComposeMessage; each save path sets it from
	 * originalHtml through getPendingQuote just before building the message.
	 */
	private String quotedHtml;
	private TextView headerLabel, fromLabel, toLabel, subjectLabel;
	private LinearLayout attachmentContainer;
	/**
	 * Signature text currently in the body; replaceSignature searches the body for it when the
	 * sender account changes.
	 */
	private String signature;
	private MultiAutoCompleteTextView toField, ccField, bccField;
	private TextView statusText;
	/**
	 * Full source message: the replied-to or forwarded message, or a draft fetched from the
	 * server. showReplyMenu and loadMessageListener build new compose bundles from it.
	 */
	private FullMailMessage draftMessage;
	private View footer;
	private TextView accountNameView;
	private View expandView;
	private ImageView attachIcon;
	private TextView accountLabel;
	private MultilineStretchableRowLayout toRow, ccRow, bccRow;
	private View bccLayout, bccDivider, ccBccFromContainer;
	/**
	 * Set by loadMessage for replies; the next onResume focuses the body once and clears it.
	 */
	private boolean contentLoaded;
	/**
	 * fromEdit is the subject field (R.id.subject_field) and bodyEditor the plain-text body editor
	 * (R.id.text_content).
	 */
	private EditText fromEdit, bodyEditor;
	private View toLayout;
	/**
	 * Shows quoted or shared HTML below the body editor; what it shows is kept in htmlInWebView
	 * and originalHtml, not in bodyEditor.
	 */
	private EditableWebView webView;
	private ComposeWebViewInterface webViewInterface;
	private ImageButton attachmentButton, addToButton, addCcButton, attachButton, backButton, sendButton;
	private List<Account> accounts;
	private View headerView;
	View rootView;
	private LinearLayout contactsScroller;
	/**
	 * Count of recipients added across the three maps: addContact increments it for each new key
	 * and removeBubble decrements it when a key is really removed. autoSave does nothing but
	 * report to the listener while it is 0.
	 */
	int recipientCount;
	TextView titleView;
	/**
	 * Attachment row views keyed by ComposeAttachmentItem.getAttachmentId(); the tag of each view
	 * is its item, which refreshRowStatuses and clearAttachments read back.
	 */
	Hashtable<String, View> attachmentViews;
	/**
	 * Sender address (account email or alias) that buildComposeMessage writes as the message's
	 * from address.
	 */
	String fromAccountEmail;
	/**
	 * Compose mode read from the arguments. As the code treats the values: 4 and 5 open a stored
	 * draft (restoreState picks 5 for a negative lid), 6 builds from extras only, 1, 2, 7 and 8
	 * are replies, 3 and 9 forwards, and 10 a share intent.
	 */
	int composeType;
	/**
	 * Null while the fragment is paused; focusLastField uses a 500 ms focus delay while it is null
	 * and none once it exists.
	 */
	public AutoSaveTimer autoSaveTimer;
	ComposeUndoManager undoManager;
	private int pendingRetries = 0;
	/**
	 * autoSaveEnabled holds the hide-images-from-unknown-sender preference read in setArguments;
	 * loadFromExtras uses it once to decide whether to check the source for blocked images and
	 * then clears it. blockImages records that check's outcome, and isReady gates the account
	 * chooser.
	 */
	private boolean autoSaveEnabled = false, blockImages = false, isReady = true;
	/**
	 * Width of the To layout, measured once by setupDropDown; 0 until the first measurement has
	 * run.
	 */
	int dropDownWidth = 0;
	/**
	 * Attachments of the message, newest first because addAttachmentView inserts at index 0.
	 * loadMessage replaces it with the message's list and onDestroyView sets it to null, after
	 * which addAttachmentView refuses new attachments.
	 */
	ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();
	/**
	 * Returned by isSaveAsDraft: saveMessage sets it to its argument and sendMessage(boolean)
	 * clears it.
	 */
	private boolean hasPendingAttachments = false;
	/**
	 * Only saved and restored with the instance state; no method shown here changes it.
	 */
	boolean contentChanged = false;
	/**
	 * setLoadRequestId stores the lid or source message id passed to fetchMessage, and
	 * loadMessageListener handles only the server event whose request id equals it.
	 */
	int loadRequestId = -1;	// Id of the server request to load the draft
	/**
	 * True once sendMessage(boolean) has run; hasUnsavedChanges reports it together with
	 * accountChanged.
	 */
	private boolean autoSaved = false;
	/**
	 * True when the form holds a stored draft; it makes updateSignature leave the body's signature
	 * alone and stops setupFromAccount from filling in a default sender.
	 */
	boolean draftLoaded = false;
	/**
	 * 0, 1 or 2 for the to, cc or bcc row focused last.
	 */
	private int activeContainerType = 0;
	private String lastSavedText = "";
	/**
	 * Dirty flag: notifyListener sets it through AutoSaveTimer.setPendingSave, the timer clears it
	 * right before each autosave, and it is saved as composeContextIsDirty.
	 */
	private boolean accountChanged = false;
	private long lastSaveTime = -1L;
	/**
	 * Id whose attachment statuses loadAttachmentStatuses requested; draftListener accepts only a
	 * ResultsEvent with this asset id. -1 until a request is made.
	 */
	int conversationId = -1;

	/**
	 * Event bus listener for attachment status results, added in onCreateView and removed in
	 * onDestroyView.
	 */
	EventListener<ResultsEvent> draftListener = new EventListener<ResultsEvent>(ResultsEvent.class) {

		@Override
		public boolean onEvent(ResultsEvent event) {
			// A positive conversationId means loadAttachmentStatuses has issued a status request
			// for this message.
			if(isAdded() && conversationId > 0 && composeMessage != null){
				// The original account id serves as the event's account key and as the fallback
				// first part of the lookup keys in refreshRowStatuses.
				int resultKey = composeMessage.getOriginalAccountId();

				// Results are taken only when complete and when both the account id and the asset id match
				// this message, so replies for other messages are ignored.
				if(event.isComplete() && resultKey == event.getAccountId() && conversationId == event.getAssetId()){
					HashMap<String, MailAttachment> attachmentMap = event.getItems();
					// Every attachment row is bound to its entry in the returned map, or shows its
					// placeholder image when it has none.
					refreshRowStatuses(attachmentMap, resultKey);
				}
			}

			return false;
		}
	};

	/**
	 * When a PagingEvent is enabled and its total equals this draft's lid, the message is
	 * refreshed from the views and given the event's limit as its new local id through
	 * markAsDraft.
	 */
	EventListener<PagingEvent> contactListener = new EventListener<PagingEvent>(PagingEvent.class) {

		@Override
		public boolean onEvent(PagingEvent event) {
			// Marking as draft needs a positive draftRawId and a draft lid equal to the event's
			// total, so events for other messages are skipped.
			if(isAdded() && draftRawId > 0 && composeMessage != null && event.isEnabled() && composeMessage != null && composeMessage.getDraftLid() == event.getTotal()){
				// buildComposeMessage(false) refreshes composeMessage and returns that same
				// instance, so markAsDraft updates the message the fragment keeps.
				MailMessage draft = buildComposeMessage(false);
				markAsDraft(event.getLimit(), draft);
			}
			return false;
		}
	};

	/**
	 * Same handling as contactListener for a GridEvent: it must be visible and its columns must
	 * equal the draft lid, and its x value becomes the new local id.
	 */
	EventListener<GridEvent> messageListener = new EventListener<GridEvent>(GridEvent.class) {

		@Override
		public boolean onEvent(GridEvent event) {
			if(isAdded() && draftRawId > 0 && composeMessage != null && event.isVisible() && composeMessage != null && composeMessage.getDraftLid() == event.getColumns()){
				MailMessage draft = buildComposeMessage(false);
				markAsDraft(event.getX(), draft);
			}
			return false;
		}
	};

	/**
	 * Receives the server reply to the fetch started by restoreState, loadArguments or the
	 * reply/forward path, matched through loadRequestId.
	 */
	EventListener<ServerResponseEvent> loadMessageListener = new EventListener<ServerResponseEvent>(ServerResponseEvent.class) {

		@Override
		public boolean onEvent(ServerResponseEvent event) {
			// Only the reply to the draft load request stored in loadRequestId is handled; -1 matches
			// no request.
			if(isAdded() && event.getRequestId() == loadRequestId){
				MessageListener listener = getListener();

				// A failed reply carrying flag value 13004 opens showFinishDialog, which deletes
				// the local row and closes the screen; any other failure is reported to the
				// listener with code 122.
				if(!event.isSuccess() && listener != null){
					if(event.getFlags() == 13004){
						showFinishDialog(event.getAccountId(), event.getRequestId());
					} else{
						listener.onSelectionChanged(122);
					}
				}

				// On success the first object of the reply's JSON array becomes the full message,
				// which is cached and turned into the form.
				if(event.isSuccess() && loadRequestId == event.getRequestId() && account != null){
					listener.onPositionChanged(100);

					JSONArray receiveJson = event.getJson();

					try{
						JSONObject jsonObject = receiveJson.getJSONObject(0);
						draftMessage = new FullMailMessage(jsonObject, true, false, false, account.getAccountId());
						AppGlobals.getSession().getMessageCache().store(draftMessage);
						final String subjectLine = draftMessage.getSubject();

						// The form is rebuilt only when the host is ComposeMessageActivity.
						if (getActivity() instanceof ComposeMessageActivity) {
							// A pending action, set when loadArguments fetched a reply or forward
							// source, means the fetched message is that source: its compose type
							// is replayed through buildComposeBundle and loadFromExtras.
							if (getPendingAction() != -1) {
								Bundle bundle = Utils.buildComposeBundle(getPendingAction(), draftMessage, account);

								loadFromExtras(bundle, new ComposeCallback() {

									@Override
									public void onMessageLoaded(MailMessage message) {
										// The fetched subject is written into both the sender and
										// the title of the message built for the form.
										message.setSender(subjectLine);
										message.setTitle(subjectLine);

										selectAccountForAddress(ComposeMessageFragment.this.account.getEmail(), ComposeMessageFragment.this.account.getAccountId());
										loadMessage(message, false, false);
									}
								});
							} else {
								// With no pending action the fetched message is a draft: it is
								// converted as compose type 4, which keeps an empty subject empty,
								// and loaded with draft set to true.
								Bundle bundle = new Bundle();
								bundle.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 4);
								MailMessage message = buildDraftFromMessage(draftMessage, bundle);
								loadMessage(message, true, false);
							}
						}
					}catch(Exception ex){
						// Any parse or load error is logged and the form stays as it was.
						Utils.logException(ex);
					}
				}
			}

			return false;
		}
	};

	/**
	 * Draft context written by markAsDraft, which always resets parent and index to -1.
	 */
	int draftAccountId = -1, draftParentId = -1, draftIndex = -1;	// Ids to mark this message as draft
	boolean focusPending = false;
	MultilineStretchableRowLayout activeRow = null;
	/**
	 * draftRawId is the database row id of the draft (QueryHelper.getMessageRowId); while positive
	 * it is held in DraftManager.PendingIds, and 0 means no draft row is known yet.
	 */
	int animationDelay = 500, draftRawId = 0;
	boolean isClosing = false;

	/**
	 * Marks the form dirty on every subject edit and records it for undo. beforeTextChanged keeps
	 * the start and the inserted length (after), which afterTextChanged passes on together with
	 * the full new text.
	 */
	TextWatcher subjectWatcher = new TextWatcher(){
		int start=0, count  = 0;

		@Override
		public void afterTextChanged(Editable arg0) {
			notifyListener(true);

			if(undoManager != null){
				undoManager.updateFieldWithLayout(R.id.subject_field, arg0.toString(), start, count, null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int start1, int count1,
				int after) {
			start = start1;
			count = after;
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
	};
	/**
	 * Same as subjectWatcher for the body editor, recorded under R.id.text_content.
	 */
	TextWatcher bodyWatcher = new TextWatcher(){
		int start=0, count = 0;

		@Override
		public void afterTextChanged(Editable arg0) {
			notifyListener(true);
			if(undoManager != null){
				undoManager.updateFieldWithLayout(R.id.text_content, arg0.toString(), start, count, null);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int start1, int count1,
				int after) {
			start = start1;
			count = after;
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {}
	};

	/**
	 * Colors the subject label blue while the subject field has focus and gray otherwise.
	 */
	View.OnFocusChangeListener headerFocusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View arg0, boolean hasFocus) {
			if(hasFocus)
				subjectLabel.setTextColor(blueColor);
			else
				subjectLabel.setTextColor(grayColor);
		}
	};
	WebViewClient pageLoadClient = new WebViewClient(){
		// Returning true for every URL means no link in the loaded HTML can navigate the web view
		// away from the compose content.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return true;
		}
		// Runs for both the about:blank reset and the body load of loadBodyHtml. setSaving(true)
		// makes isSaving() true from then on, so downloadListener swaps later images in at once.
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setSaving(true);
			// A blank page load does not resolve pending inline images.
			if (!url.equalsIgnoreCase("about:blank"))
				resolvePendingInlineImages();

			view.postInvalidate();

			// With a To recipient the body takes focus after animationDelay plus 200 ms (700 ms
			// with the default 500); with none the To field takes focus.
			if (!toContacts.isEmpty()) {
				if(webView != null)
					webView.postDelayed(new Runnable() {
						@Override
						public void run() {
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

	/**
	 * Commits typed recipients first, then asks the listener to pick attachments within the
	 * remaining quota; with no quota left only a toast is shown.
	 */
	private View.OnClickListener attachClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			processAllRecipients();

			// Example: 25165824 bytes minus 5,000,000 already attached leaves 20,165,824, which is
			// passed to onRangeSelected with the account id.
			int remaining = getRemainingQuota();

			if(remaining <= 0){
				Utils.showToast(getActivity(), getString(R.string.upload_attachment_exceeded_limit_text));
				return;
			}

			MessageListener listener = getListener();
			if(listener != null){
				listener.onRangeSelected(remaining, account.getAccountId());
			}
		}
	};

	/**
	 * Opens ContactsActivity with request code 0 and remembers which button was tapped, so
	 * onActivityResult can route the pick to its row.
	 */
	private View.OnClickListener contactsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ContactsActivity.class);
			clickedFieldId = v.getId();
			startActivityForResult(intent,0);
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom,R.anim.hold);
		}
	};

	/**
	 * The send button runs autoSave, which hands the message to the listener only when recipients
	 * exist and at most once per second.
	 */
	private View.OnClickListener onSendClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			autoSave();
		}
	};

	/**
	 * The cast requires the host to be ComposeMessageActivity.
	 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ComposeMessageActivity activity = (ComposeMessageActivity) getActivity();
			activity.onBackPressed();
		}
	};

	/**
	 * Tapping a bubble selects it, or deselects it when it is already the selected one.
	 */
	private View.OnClickListener bubbleClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v instanceof LinearLayout)
				toggleBubble((LinearLayout)v);
		}
	};

	/**
	 * Long press shows the bubble's address in a toast at the top center and toggles its
	 * selection; returning false leaves the event unconsumed.
	 */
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

			return false;
		}
	};

	/**
	 * Clicking a recipient field shows its cursor at the end and clears any selected bubble.
	 */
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

	/**
	 * Takes focus on touch and returns false so the field's own touch handling still runs.
	 */
	private View.OnTouchListener fieldTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.requestFocus();
			if(v instanceof MultiAutoCompleteTextView){
				((MultiAutoCompleteTextView) v).setCursorVisible(true);
				moveCursorToEnd((MultiAutoCompleteTextView) v);
			}
			return false;
		}
	};

	int pendingRequestId = -1;
	/**
	 * Holders are stored under the image's download URL by registerInlineImages, so an
	 * AttachmentDownloadEvent finds its holder only when its tag equals that URL.
	 */
	Hashtable<String, AttachmentHolder> inlineImages = new Hashtable<String, AttachmentHolder>();	// Inline images waiting for their download, by tag

	/**
	 * Handles finished inline image downloads for holders queued in inlineImages, returning true
	 * only when the event was one of them.
	 */
	EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {

		@Override
		public boolean onEvent(AttachmentDownloadEvent event) {
			boolean mine = true;
			if(isAdded() && inlineImages != null){
				// The autosave timer is paused while the holder is processed and resumed at the
				// end.
				if(autoSaveTimer != null)
					autoSaveTimer.setPaused(true);

				String action = event.getStatus(), tag = event.getTag();
				AttachmentLink attachment = event.getAttachment();
				event.getMessage();
				AttachmentHolder holder = inlineImages.get(tag);
				boolean remove = false;

				// A download counts as this fragment's only when the attachment's account id equals
				// holder.index, its size equals holder.attachmentId and the action is
				// "DOWNLOAD_SUCCESSFUL" in any case; anything else makes the method return false.
				if(isAdded() && holder != null && attachment != null && attachment.getAccountId() == holder.index && attachment.getSize() == holder.attachmentId && action.equalsIgnoreCase("DOWNLOAD_SUCCESSFUL")){
					// holder.attachmentSize and holder.index carry registerInlineImages' index and
					// attachment-id arguments back in the same positions, so the cache is queried
					// exactly as when the image was queued.
					String displayText = getCachedFilePath(holder.attachment, holder.attachmentSize, holder.index);
					AttachmentLink holderAttachment = holder.attachment;

					// The holder is marked ready; if a page has loaded (isSaving) the image is
					// swapped in now and the holder dropped, otherwise resolvePendingInlineImages
					// swaps it after the next page load.
					if(holderAttachment != null && !TextUtils.isEmpty(displayText)){
						holder.label = holderAttachment.getTag();
						holder.displayText = displayText;
						holder.selected = true;
						if(isSaving()){
							replaceInlineCid(holderAttachment.getTag(), displayText);
							remove = true;
						}
					}
				} else {
					mine = false;
				}

				if(remove && holder != null){
					inlineImages.remove(tag);
					holder.clear();
				}

				if(autoSaveTimer != null)
					autoSaveTimer.setPaused(false);
			}

			return mine;
		}
	};

	/**
	 * A LinkedHashMap keeps To recipients in the order added, while the cc and bcc maps have no
	 * order. onCreateView creates new maps before setupRecipientRows hands them to the row
	 * listeners, so replacing a map elsewhere would leave those listeners on the old instance.
	 */
	private LinkedHashMap<String, EmailAddress> toContacts = new LinkedHashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> ccContacts = new HashMap<String, EmailAddress>();
	private HashMap<String, EmailAddress> bccContacts = new HashMap<String, EmailAddress>();
    // Objects and primitives
    private AutocompleteAdapter attachmentAdapter;
    private View ccLayout;
    /**
     * Created in loadBodyHtml; while it is set, the save paths refresh quotedHtml from
     * originalHtml before building the message.
     */
    private ComposeWebViewInterface webInterface;
    private ImageButton addBccButton;
    View contentView;
    /**
     * Shared-intent text (title, text and shared links) built by populateFromIntent; saved under
     * composeContentHtmlInWebView, and replaceInlineCid rewrites image references in it.
     */
    private String attachmentSizeText = "";
    /**
     * HTML last loaded into the web view; saved across recreation and reused by fillComposeFields
     * when preserve is true.
     */
    String htmlInWebView = "";
    /**
     * Original draft context given to setOriginalDraftContext: accountId is the original account
     * (setAccount fills it only while it is negative), originalDraftId the draft being replaced
     * and srcMessageId the replied or forwarded message; -1 means unknown.
     */
    int accountId = -1, originalDraftId = -1, srcMessageId = -1;
    /**
     * Set by onSaveInstanceState; while set, onDestroyView leaves draftRawId in
     * DraftManager.PendingIds for the recreated fragment.
     */
    boolean hasChanges = false;
	/**
	 * focusLastField posts focus only once this is true; before that the row is parked in
	 * focusedRow and focused in onCreateView.
	 */
	boolean bodyLoaded = false;
	MultilineStretchableRowLayout focusedRow = null;
	int scrollDelay = 500;
	/**
	 * Page-ready flag behind setSaving and isSaving.
	 */
	volatile boolean isBusy = false;
	/**
	 * Quoted text cut out by wrapQuotedText and already escaped for a single-quoted JavaScript
	 * string; onCommand("expand") injects it into the hidden div.
	 */
	String bodyText = "";
	static int hintColor = 0x999999;
	static int labelColor = 0x21242B;
	private TextView ccLabel, bccLabel;
	/**
	 * All accounts, filled by setupFromAccount; the account chooser opens only when they offer a
	 * choice.
	 */
	private List<Account> recipientEntries;
	/**
	 * Address kept by selectAccountForAddress while the view does not exist; onCreateView applies
	 * it.
	 */
	String pendingAddress;
	/**
	 * Quoted HTML from fillComposeFields or a share intent, returned by getPendingQuote to the
	 * save paths; set to null when the user turns the quote into plain text.
	 */
	String originalHtml = "";
	private long lastAutoSaveTime = -1;
    /**
     * Compose type waiting for a fetched source message, or -1; loadMessageListener replays it.
     */
    int activePosition = -1;
	String accountKey = "";
	int severAttachmentSize = 0;
	static int quoteMarkerLength = "<div class=\"device_aol_et_org_dt_dd_quote\"></div>".length();
    int                                         composeMode;
    Hashtable<String, View>                     contactViews;
    boolean 									editSubject							= false;
    int 								        messageId                           = -1;
    MultilineStretchableRowLayout               currentRowLayout                    = null;


	MessageListener getListener() { return activityRef != null ? activityRef.get() : null; }

	/**
	 * Binds each attachment row to its server status in o, or shows its placeholder image when o
	 * is empty or has no entry for it. A row is looked up by a key of its account id, size and
	 * part id joined with "|", then by the same key with folderId as first part; exceptions are
	 * logged per row.
	 */
	public void refreshRowStatuses(HashMap<String, MailAttachment> o, int folderId){
		if(attachmentViews != null){
			Enumeration<View> elements = attachmentViews.elements();
			boolean haveList = o != null && o.size() > 0;

			while(elements.hasMoreElements()){
				View e = elements.nextElement();

				if(e != null){
					// Update attachments row
					try{
						ComposeAttachmentItem tag = (ComposeAttachmentItem) e.getTag();
						if(tag != null){
							AttachmentLink a = tag.getAttachment();
							// The lookup key is status, size and part id joined with "|", e.g. status
							// 3, size 12 and part id "2" give "3|12|2"; the server map must use the
							// same form.
							String key = "" + a.getAccountId() + "|" + a.getSize() + "|" + a.getPartId();

							if(haveList){
								MailAttachment mailAttachment = o.get(key);

								if(mailAttachment == null)
									mailAttachment = o.get("" + (folderId) + "|" + a.getSize() + "|" + a.getPartId());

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

	/**
	 * Requests server statuses when the list is non-empty or the draft row has attachments; both
	 * cases read composeMessage. The id is the message priority, then its draft lid, then the size
	 * field of the first non-local attachment, and nothing is requested while it stays
	 * non-positive.
	 */
	public void loadAttachmentStatuses(ArrayList<AttachmentLink> list){
		if(list != null && list.size() > 0 || draftRawId > 0 && composeMessage != null && composeMessage.getAttachmentCount() > 0){
			int accountId = composeMessage.getOriginalAccountId();
			Account messageAccount = AppGlobals.getSession().getAccountManager().getAccountById(accountId);
			conversationId = composeMessage.getPriority();
			if(conversationId <= 0)
				conversationId = composeMessage.getDraftLid();

			if(conversationId <= 0){
				// Fall back to the first attachment that is not a local one
				for(AttachmentLink attachment : list){
					if(!(attachment instanceof LocalAttachment)){
						conversationId = attachment.getSize();
						break;
					}
				}
			}

			if(conversationId > 0)
				AppGlobals.getSession().getAttachmentManager().requestAttachmentStatus(messageAccount, 2, conversationId);
		}
	}

	/**
	 * Puts the id into both the draft lid and the draft message uid, files the message under
	 * "DRAFTS" and resets parent and index to -1.
	 */
	private void markAsDraft(int localId, MailMessage message) {
		if(message != null){
			message.setDraftLid(localId);
			message.setDraftMsgUid("" + localId);
			message.setDraftMsgFolder("DRAFTS");
			// draftAccountId is copied from the message so setOriginalDraftContext keeps the
			// draft's own account.
			draftAccountId = message.getDraftAccountId();
			draftParentId = -1;
			draftIndex = -1;
			message.setOriginalDraftContext(draftAccountId, draftParentId, draftIndex);
		}
	}

    /**
     * Two-string holder that splitQuote also uses: displayName gets the text before the quote
     * marker and address the text after it.
     */
    public static class ContactSuggestions {
        String displayName = "", address = "";
    }

    /**
     * Tells the user the message is gone; dismissing the dialog, by OK or any other way, deletes
     * the local row for (lid, accountId) and finishes the activity. The dialog is shown only while
     * the fragment is alive.
     */
    void showFinishDialog(int lid, int accountId) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                Utils.getDialogStyle());
        builder.setTitle(R.string.compose_fab_description);
        builder.setMessage(R.string.message_gone);
        builder.setPositiveButton(R.string.ok_button,

        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                DbQueryHelper.deleteMessage(getActivity(), lid, accountId);
                getActivity().finish();
            }
        });
        if (Utils.isFragmentAlive(this)) {
            builder.show();
        }
    }

    /**
     * Stores the arguments. When not restoring, a draft type (4 or 5) with a non-zero lid reserves
     * its row id in DraftManager.PendingIds, and a reply or forward type shows the reply-type
     * selector and reads the image-blocking preference.
     */
    public void setArguments(Bundle args, boolean retained) {

        extras = args;
        if (extras != null && !retained) {
            composeType = extras.getInt("com.garrobex.mobile.mail.ui.compose.composeType");
            if (composeType == 4 || composeType == 5) {
                if (extras.containsKey("lid") && extras.containsKey("accountId")) {
                    int lid = extras.getInt("lid");
                    int accountId = extras.getInt("accountId");
                    if (lid != 0) {
                        // The lid is turned into the database row id so onDestroyView and
                        // onSaveInstanceState can track the draft by row.
                        draftRawId = QueryHelper.getMessageRowId(getActivity(),
                                lid, accountId);
                        DraftManager.PendingIds.add(draftRawId);
                    }
                }

            }
            else if (composeType == 7 || composeType == 8 || composeType == 1 || composeType == 2
                    || composeType == 9 || composeType == 3) {
                setupSummaryView();
                autoSaveEnabled = AppGlobals.getSession().getPreferences(getActivity()).isHideImageFromUnknownSender();
            }
        }
    }

    /**
     * The host must implement MessageListener; otherwise the failed cast is logged and activityRef
     * stays null, so getListener returns null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activityRef = new WeakReference<MessageListener>((MessageListener) activity);
        }
        catch (ClassCastException e) {
            Logger2.error("AolMail - ComposeMessageFragment",
                    activity.toString() + " must implement listeners!",
                    e.toString());
            Utils.logException(e);

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is stopped and dropped so no autosave runs while paused; onResume creates a
        // new one.
        if (autoSaveTimer != null) {
            autoSaveTimer.stop();
            autoSaveTimer = null;
        }
        if (undoManager != null)
            undoManager.unsubscribe();

    }

    @Override
    public void onResume() {
        super.onResume();
        hasChanges = false;
        // contentLoaded, set by loadMessage for replies, focuses the body once and is then
        // cleared.
        if (contentLoaded)
            bodyEditor.requestFocus();
        contentLoaded = false;
        if (undoManager == null)
            undoManager = new ComposeUndoManager(this);
        // The timer and undo subscription start 200 ms later and only if the fragment is still
        // attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    if (autoSaveTimer == null) {
                        autoSaveTimer = new AutoSaveTimer(ComposeMessageFragment.this);
                    }
                    undoManager.subscribe();

                }
            }
        }, 200);

        pendingRetries = 0;

    }

    public String getSubject() {
        return fromEdit != null ? fromEdit.getText().toString() : "";
    }

    /**
     * pos must lie within s, since EditText.setSelection throws for an index past the text length.
     */
    public void setSubject(String s, int pos) {
        if (fromEdit != null) {
            fromEdit.setText(s);
            fromEdit.setSelection(pos);
            fromEdit.requestFocus();
        }
    }

    /**
     * Html.toHtml converts the body's spans to HTML, so plain text comes back wrapped in paragraph
     * markup; replaceSignature searches this form.
     */
    public String getBodyHtml() {
        return bodyEditor != null ? Html.toHtml(bodyEditor.getText()) : "";
    }

    /**
     * Sets s as plain text and moves an out-of-range cursor to the start: pos 10 or 12 on a
     * 10-character string becomes 0.
     */
    public void setBodyHtml(String s, int pos) {
        if (bodyEditor != null) {
            bodyEditor.setText(s);
            if (pos >= s.length()) {
                pos = 0;
            }
            bodyEditor.setSelection(pos);
            bodyEditor.requestFocus();
        }
    }

    public View getRootView() {
        return isAdded() ? rootView : null;
    }

    /**
     * Puts email into the row's trailing input field instead of making a bubble; type is a
     * container view id, and any other id does nothing.
     */
    public void addRecipient(int type, String email) {

        MultilineStretchableRowLayout layout = null;
        switch (type) {
        case R.id.to_container:
            layout = toRow;
            break;
        case R.id.cc_container:
            layout = ccRow;
            break;
        case R.id.bcc_container:
            layout = bccRow;
            break;
        }
        if (layout != null) {
            MultiAutoCompleteTextView last = getLastField(layout);
            if (last != null) {
                last.setText(email);
                moveCursorToEnd(last);
                focusLastField(layout);
            }
        }

    }

    /**
     * Removes bubble v from the row named by the container type in its tag (0 to, 1 cc, 2 bcc).
     */
    public void addRecipientFromTag(LinearLayout v) {
        if (isAdded() && v != null) {
            removeBubbleFromType((Integer) v
                    .getTag(R.id.compose_contacts_container_type), v);
        }
    }

    /**
     * Adds the whole emails string as one recipient without splitting on commas; blank input or an
     * unknown container id does nothing.
     */
    public void addRecipients(int type, String emails) {

        MultilineStretchableRowLayout layout = null;

        HashMap<String, EmailAddress> contacts = null;
        if (isAdded() && emails != null && emails.trim().length() > 0) {

            switch (type) {
            case R.id.to_container:
                layout = toRow;
                contacts = toContacts;
                break;
            case R.id.cc_container:
                layout = ccRow;
                contacts = ccContacts;
                break;
            case R.id.bcc_container:
                layout = bccRow;
                contacts = bccContacts;
                break;
            }
            if (layout != null && contacts != null) {
                addRecipientFromText(emails, layout, contacts, true);
            }
        }

    }

    public void addRecipientsIfNew(int type, String emails) {
        MultilineStretchableRowLayout layout = null;
        HashMap<String, EmailAddress> contacts = null;
        if (isAdded() && !TextUtils.isEmpty(emails)
                && emails.trim().length() > 0) {

            switch (type) {
            case R.id.to_container:
                layout = toRow;
                contacts = toContacts;
                break;
            case R.id.cc_container:
                layout = ccRow;
                contacts = ccContacts;
                break;
            case R.id.bcc_container:
                layout = bccRow;
                contacts = bccContacts;
                break;
            }
            if (layout != null && contacts != null) {
                parseRecipients(emails, layout, contacts, true);
            }
        }

    }

    private void parseRecipients(String emails,
            MultilineStretchableRowLayout layout,
            HashMap<String, EmailAddress> contacts, boolean fromResume) {
        if (emails != null) {
            String[] addresses = TextUtils.split(emails, ",");
            if (addresses != null && addresses.length > 0) {
                for (String address : addresses) {
                    addRecipientFromText(address, layout, contacts, fromResume);
                }
            }
        }
    }

    /**
     * Pauses or resumes the current timer; without a timer nothing happens.
     */
    public void setAutoSaveEnabled(boolean enable) {
        if (autoSaveTimer != null) {
            autoSaveTimer.setPaused(!enable);
        }
    }

    private void detachRecipientListeners() {
        clearRecipientListeners(toRow);
        toRow = null;
        clearRecipientListeners(ccRow);
        ccRow = null;
        clearRecipientListeners(bccRow);
        bccRow = null;
    }

    /**
     * The field's plain tag holds its RecipientTextWatcher (set in createContactField), which is
     * how the watcher is found for removal here. Exceptions are logged.
     */
    private void clearRecipientListeners(MultilineStretchableRowLayout mrow) {
        if (mrow != null) {

            try {
                MultiAutoCompleteTextView last = getLastField(mrow);
                if (last != null) {
                    last.setOnFocusChangeListener(null);
                    last.setAdapter(null);
                    last.setOnItemClickListener(null);
                    last.removeTextChangedListener((TextWatcher) last.getTag());
                }
            }

            catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }

        }

    }

    /**
     * Needs all three rows, so it runs before detachRecipientListeners sets them to null.
     */
    private void removeRecipientViews() {
        toRow.removeAllViews();
        ccRow.removeAllViews();
        bccRow.removeAllViews();
    }

    @Override
    public void onDestroyView() {

        // Release the pending draft id unless the instance state was saved
        if (!hasChanges && draftRawId > 0 && composeMessage != null)
            DraftManager.PendingIds.remove(draftRawId);
        // Listeners and view references are released so the discarded view hierarchy keeps no
        // callbacks into this fragment.
        sendButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        toLayout.setOnTouchListener(null);
        ccLayout.setOnTouchListener(null);
        bccLayout.setOnTouchListener(null);

        attachmentButton.setOnClickListener(null);

        addToButton.setOnClickListener(null);

        addCcButton.setOnClickListener(null);

        addBccButton.setOnClickListener(null);

        toField = null;
        ccField = null;

        bccField = null;

        if (statusText != null) {
            statusText.setOnClickListener(null);
        }
        statusText = null;

        if (footer != null) {
            footer.setOnClickListener(null);

        }
        footer = null;

        if (contentView != null) {
            contentView.setOnClickListener(null);
        }
        contentView = null;

        if (accountNameView != null)
            accountNameView.setOnClickListener(null);
        accountNameView = null;

        if (fromLabel != null)
            fromLabel.setOnClickListener(null);

        fromLabel = null;

        if (attachIcon != null)
            attachIcon.setOnClickListener(null);

        attachIcon = null;

        if (footer != null)
            footer.setOnClickListener(null);

        footer = null;

        if (fromEdit != null) {
            fromEdit.setOnFocusChangeListener(null);
            fromEdit.removeTextChangedListener(subjectWatcher);
        }
        fromEdit = null;

        if (bodyEditor != null)
            bodyEditor.removeTextChangedListener(bodyWatcher);

        bodyEditor = null;

        if (autoSaveTimer != null) {
            autoSaveTimer.stop();
            autoSaveTimer = null;
        }

        // onCreateView adds these bus listeners on every view creation, so removing them here
        // keeps a recreated view from receiving each event twice.
        AppGlobals.getSession().getEventBus().removeListener(messageListener);

        AppGlobals.getSession().getEventBus().removeListener(contactListener);

        AppGlobals.getSession().getEventBus().removeListener(loadMessageListener);

        AppGlobals.getSession().getEventBus().removeListener(draftListener);

        // With attachments null, addAttachmentView refuses new attachments from now on.
        attachments = null;

        if (attachmentViews != null) {
            clearAttachments();
        }

        AppGlobals.getSession().getEventBus().removeListener(downloadListener);

        // Pending holders are cleared and the table emptied, so no later download is matched.
        if (inlineImages != null) {
            try {
                Enumeration<AttachmentHolder> e = inlineImages.elements();
                while (e.hasMoreElements()) {
                    AttachmentHolder a = e.nextElement();
                    if (a != null) {
                        a.clear();
                    }
                }
            }

            catch (Exception e) {
                Utils.logException(e);
            }
            inlineImages.clear();
        }

        if (undoManager != null)
            undoManager.release();
        undoManager = null;

        removeRecipientViews();

        if (attachmentContainer != null) {
            attachmentContainer.removeAllViews();
        }
        attachmentContainer = null;

        detachRecipientListeners();
        rootView.setOnTouchListener(null);

        if (attachmentAdapter != null)
            attachmentAdapter.clearContext();
        attachmentAdapter = null;

        activityRef = null;
        webInterface = null;
        contactsScroller = null;
        webView = null;

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Logger2.debug("AolMail - ComposeMessageFragment", "Entering onActivityCreated");

        if (undoManager == null)
            undoManager = new ComposeUndoManager(this);

        // Arguments load on first creation, and also when a saved state exists but restoreState
        // produced no message.
        if (savedInstanceState == null
                || (savedInstanceState.containsKey("composeContextExtrasBundle") && composeMessage == null)) {
            loadArguments(extras);
        }
        // Runs after loadArguments, so a draft flagged by setMessageLoaded(true) keeps its body
        // untouched.
        updateSignature();
        Account currentAccount = AppGlobals.getSession().getActiveAccount(true);
        // The page name is chosen from aggregation and compose type, but it is only reported when
        // no account is set; with an account the generic compose name is tracked.
        String pageName = (currentAccount != null && currentAccount.isAggregated()) ? "Compose Message - ALL (PV)" : "Compose Message (PV)";
        if (composeType == 7 || composeType == 8 || composeType == 1 || composeType == 2) {
            pageName = "Compose Reply (PV)";
        }
        if (composeType == 9 || composeType == 3) {
            pageName = "Compose Forward (PV)";
        }
        if (account != null) {
            Metrics.trackPage("Compose Message (PV)",
                    account);
        } else {
            Metrics.trackPage(pageName, currentAccount);
        }
        AppBenchmarker.getInstance().endSession("compose");
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {

        Utils.logIfEnabled("ComposeMessageFragment:onSaveInstanceState()", 2);
        // Keeps the draft row reserved for the recreated fragment; onDestroyView checks this flag.
        hasChanges = true;
        // The draft is saved before the state is written, so the lid and row id stored below refer
        // to a saved draft.
        sendMessage(false);
        if (extras == null)
            extras = new Bundle();

        // Store the draft being worked on, if any.
        if (composeMessage != null
                && composeMessage.getDraftLid() != 0) {
            int lid = composeMessage.getDraftLid();
            // A known row id is treated as authoritative and the lid is re-read from it; otherwise
            // the row id is looked up from the lid and account.
            if (draftRawId > 0)
                lid = QueryHelper.getLidByRowId(getActivity(), draftRawId);
            else
                draftRawId = QueryHelper.getMessageRowId(getActivity(),
                        composeMessage.getDraftLid(),
                        composeMessage.getDraftAccountId());
            extras.putInt("composeContextDraftRawId", draftRawId);
            extras.putInt("lid", lid);
            extras.putInt("accountId", composeMessage.getDraftAccountId());
            extras.putInt("composeContextOriginalDraftContextAccountId", accountId);
            // originalDraftId and srcMessageId are stored under the draft-id and source-id keys;
            // restoreState reads them back into the same fields, so the keys must match on both
            // sides.
            extras.putInt("composeContextOriginalDraftContextDraftId", originalDraftId);
            extras.putInt("composeContextOriginalDraftContextSrcMsgId", srcMessageId);
            extras.putString("folderName", "Drafts");

        }

        // Store the rest of the compose state
        extras.putInt("composeContextComposeType", composeType);
        extras.putBoolean("composeContextAutoSaved", autoSaved);
        extras.putBoolean("composeContextIsDirty", accountChanged);
        if (TextUtils.isEmpty(htmlInWebView))
            htmlInWebView = "";
        extras.putString("composeContextHtmlInWebView", htmlInWebView);
        // attachmentSizeText is stored under composeContentHtmlInWebView, and restoreState reads
        // that key back into the same field.
        extras.putString("composeContentHtmlInWebView", attachmentSizeText);
        if (account != null)
            extras.putInt("composeContextFromAccountId", account.getAccountId());
        if (!TextUtils.isEmpty(fromAccountEmail))
            extras.putString("composeContextFromAccountEmail", fromAccountEmail);
        // autoSaveEnabled is stored under the NeedToShowImageBlockedWarning key and read back into
        // the same field.
        extras.putBoolean("composeContextNeedToShowImageBlockedWarning", autoSaveEnabled);
        extras.putBoolean("composeContextDisplayBlockedImage", blockImages);
        extras.putString("composeContextCurrentSignature", signature);
        extras.putBoolean("composeContextContentChanged", contentChanged);
        // The whole state travels as one nested bundle that restoreState and onActivityCreated
        // look for.
        outstate.putBundle("composeContextExtrasBundle", extras);
        super.onSaveInstanceState(outstate);

    }

    /**
     * Reads back what onSaveInstanceState stored; without the nested bundle it changes nothing. A
     * saved draft row id re-reads the current lid, which picks the type (5 for a negative lid, 4
     * otherwise); the draft comes from the session, or is fetched and then picked up by
     * loadMessageListener through loadRequestId.
     */
    private void restoreState(Bundle bundle) {

        if (!bundle.containsKey("composeContextExtrasBundle")) {
            return;
        }
        extras = bundle.getBundle("composeContextExtrasBundle");
        composeType = extras.getInt("composeContextComposeType");
        autoSaved = extras.getBoolean("composeContextAutoSaved");
        accountChanged = extras.getBoolean("composeContextIsDirty");
        autoSaveEnabled = extras.getBoolean("composeContextNeedToShowImageBlockedWarning");
        blockImages = extras.getBoolean("composeContextDisplayBlockedImage");
        signature = extras.getString("composeContextCurrentSignature");
        contentChanged = extras.getBoolean("composeContextContentChanged");
        if (extras.containsKey("composeContextHtmlInWebView"))
            htmlInWebView = extras.getString("composeContextHtmlInWebView");
        if (extras.containsKey("composeContentHtmlInWebView"))
            attachmentSizeText = extras.getString("composeContentHtmlInWebView");
        if (extras.containsKey("composeContextOriginalDraftContextAccountId"))
            accountId = extras.getInt("composeContextOriginalDraftContextAccountId");
        if (extras.containsKey("composeContextOriginalDraftContextDraftId"))
            originalDraftId = extras.getInt("composeContextOriginalDraftContextDraftId");
        if (extras.containsKey("composeContextOriginalDraftContextSrcMsgId"))
            srcMessageId = extras.getInt("composeContextOriginalDraftContextSrcMsgId");
        // Only a positive saved account id selects an account.
        if (extras.containsKey("composeContextFromAccountId")) {
            int accountIdInternal = extras.getInt("composeContextFromAccountId");
            if (accountIdInternal > 0)
                setAccount(AppGlobals.getSession().getAccountManager()
                        .findAccountById(accountIdInternal));
        }

        if (extras.containsKey("composeContextFromAccountEmail"))
            fromAccountEmail = extras.getString("composeContextFromAccountEmail");

        if (extras.containsKey("composeContextDraftRawId")) {
            draftRawId = extras.getInt("composeContextDraftRawId");
            int lid = QueryHelper.getLidByRowId(getActivity(), draftRawId);
            extras.putInt("lid", lid);
            // The account id saved from the message's draft account id; this local shadows the field.
            int accountId = extras.getInt("accountId");
            if (lid != 0) {
                // Example: a lid of -7 gives compose type 5 and a lid of 12 gives type 4.
                composeType = (lid < 0) ? 5
                        : 4;
                String folderName = extras.getString("folderName");
                FullMailMessage message = AppGlobals
                        .getSession()
                        .getFullMessage(accountId, lid);
                if (message == null) {

                    MessageListener activity = getListener();

                    // Offline, the dialog is posted and restoreState stops without fetching.
                    if (!checkOnline(true))
                        return;

                    if (activity != null) {
                        activity.onPositionChanged(0);
                    }
                    AppGlobals.getSession().getSyncManager()
                            .fetchMessage(folderName,
                                    lid,
                                    false, account);

                    setLoadRequestId(lid);
                } else {

                    MailMessage m = buildComposeHeader(message,
                            account, extras);
                    if (m != null) {
                        // The lid is stored as the draft lid so onSaveInstanceState can read it
                        // back, and the saved folder name becomes the draft message folder.
                        m.setDraftLid(lid);
                        m.setPlainBody(
                                folderName);

                        m.setDraftMsgFolder(
                                folderName);
                        composeMessage = m;
                        setLoadRequestId(lid);
                        draftLoaded = true;

                    }

                }
            }

        }

    }

	/**
	 * Builds the views in an order that matters: restoreState runs before inflation so the extras
	 * and account are known, the recipient maps are replaced before setupRecipientRows binds
	 * listeners to them, and a message handed in earlier is loaded only once the rows exist.
	 */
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
		// The scrollbar stays hidden for the first 500 ms; with no arguments the undo manager then
		// fills the fields.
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

		// bodyLoaded is set before focusLastField(focusedRow), so a row parked earlier gets focus
		// now; a null row is ignored.
		bodyLoaded = true;

		focusLastField(this.focusedRow);

		accountNameView = (TextView) rootView.findViewById(R.id.account_chooser);
		expandView = rootView.findViewById(R.id.from_name_group);
		ccBccFromContainer = rootView.findViewById(R.id.cc_bss_from_container);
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

		contentView = rootView.findViewById(R.id.subject_layout);
		// Tapping the subject area focuses the subject field and opens the keyboard.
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
					if(!isAdded() || isDetached())
						return;

					// The visibility of ccBccFromContainer is the only record of whether the cc/bcc/from
					// rows are revealed. All three click handlers toggle from it.
					boolean isRevealed = ccBccFromContainer.getVisibility() == View.VISIBLE;

					// reveal the cc/bcc/from rows first, then offer the account chooser when there is a choice
					if(isRevealed == false)
						showCcBcc(true);

					MessageListener listener = getListener();

					if(listener != null && isReady){

						// The chooser opens only when there is a choice, e.g. two accounts, or one
						// account with two aliases; a single account with one alias does nothing.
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
					// The visibility of the cc/bcc/from container is the state being toggled.
					boolean isRevealed = ccBccFromContainer.getVisibility() == View.VISIBLE;

					showCcBcc(!isRevealed);
				}
			});

		if(attachIcon != null)
			attachIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					boolean isRevealed = ccBccFromContainer.getVisibility() == View.VISIBLE;
					showCcBcc(!isRevealed);
				}
			});

		fromEdit = ((EditText) rootView.findViewById(R.id.subject_field));		 
		bodyEditor = ((EditText) rootView.findViewById(R.id.text_content));
		footer = rootView.findViewById(R.id.text_content_container);
		// Tapping below the body moves the cursor to its start and opens the keyboard.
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

		toContacts = new LinkedHashMap<String, EmailAddress>();
		ccContacts = new HashMap<String, EmailAddress>();
		bccContacts = new HashMap<String, EmailAddress>();

		toLayout = rootView.findViewById(R.id.to_layout);
		ccLayout = rootView.findViewById(R.id.cc_layout);
		bccLayout = rootView.findViewById(R.id.bcc_layout);		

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

		// Each container forwards touches to its own row's trailing field.
		toLayout.setOnTouchListener(new LayoutTouchListener(toRow, this));
		ccLayout.setOnTouchListener(new LayoutTouchListener(ccRow, this));
		bccLayout.setOnTouchListener(new LayoutTouchListener(bccRow, this));

		// a message handed in beforehand (e.g. a draft) is loaded into the form
		if(composeMessage != null)
			loadMessage(composeMessage, draftLoaded, restored);
		else
			focusLastField(toRow);

		// a preset recipient address picks the matching sending account
		if(pendingAddress != null){

			// The account id comes from the extras when present, else -1, which lets
			// selectAccountForAddress search by alias.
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
	 * Shows or hides the cc/bcc/from container, swaps the from label text and account name color,
	 * rotates the toggle icon to 180 or 0 degrees and fades the footer back in after 400 ms over
	 * 200 ms.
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
			ccBccFromContainer.setVisibility(View.VISIBLE);

			attachIcon.animate().rotation(180).start();
			footer.animate().alpha(1f).setStartDelay(400).setDuration(200).start();

		}else{			

			footer.setAlpha(0f);
			ccBccFromContainer.setVisibility(View.GONE);

			attachIcon.animate().rotation(0).setStartDelay(200).start();
			footer.animate().alpha(1f).setStartDelay(400).setDuration(200).start();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void loadBodyHtml(String body, boolean showQuote) {

		webInterface = new ComposeWebViewInterface(this);				

		// Before API 18 the old content is cleared with clearView; later versions load
		// about:blank, which onPageFinished recognizes and skips for image resolution.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			webView.clearView();
		else
			webView.loadUrl("about:blank");

		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		final WebSettings webSettings = webView.getSettings();
		// The body is received or shared HTML, so its scripts are not run.
		webSettings.setJavaScriptEnabled(false);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);


		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// Before KitKat the initial scale is set to 1 so overview mode starts zoomed out.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			webView.setInitialScale(1);
		
		// With accessibility services on, the web view is marked important for accessibility.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			if(((AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled())
				webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		// Scripts would reach this object as window.Android, but none run in this page. A new
		// interface object is created on every body load.
		webView.addJavascriptInterface(webInterface, "Android");
		webView.setWebViewClient(pageLoadClient);
		
		webView.setVisibility(View.VISIBLE);
		webView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "UTF-8", null);
		webView.postInvalidate();
	}

	/**
	 * Shares the fragment's monitor with resolvePendingInlineImages, so a state change waits for a
	 * replacement pass to finish.
	 */
	public synchronized void setSaving(boolean saving){
		isBusy = saving;
	}

	public synchronized boolean isSaving(){
		return isBusy;
	}

	// replaces every pending inline image whose content id is known and drops it from the pending list
	public synchronized void resolvePendingInlineImages(){
		if(inlineImages != null){
			if(autoSaveTimer != null)
				autoSaveTimer.setPaused(true);

			try{
				// The loop removes entries while walking a keys() Enumeration, which Hashtable
				// permits without failing; any other error is logged and the timer is still
				// resumed.
				Enumeration<String> names = inlineImages.keys();

				while (names.hasMoreElements()) {
					String str = names.nextElement();

					AttachmentHolder is = inlineImages.get(str);

					// Only holders that downloadListener marked ready (selected, with a file path
					// and label) are swapped in; the rest wait for their download.
					if(is != null && is.selected && !TextUtils.isEmpty(is.displayText) && !TextUtils.isEmpty(is.label)){
						replaceInlineCid(is.label, is.displayText);

						inlineImages.remove(str);
						is.clear();

					}
				}

			}catch(Exception ex){ Utils.logException(ex);}

			if(autoSaveTimer != null)
				autoSaveTimer.setPaused(false);
		}
	}

	private void setupButtons() {

		attachmentButton = (ImageButton)rootView.findViewById(R.id.attachment_button);
		addToButton = (ImageButton)rootView.findViewById(R.id.to_contact_button);
		addCcButton = (ImageButton)rootView.findViewById(R.id.cc_contact_button);
		addBccButton = (ImageButton)rootView.findViewById(R.id.bcc_contact_button);
		backButton = (ImageButton)rootView.findViewById(com.urbanairship.R.id.close_button);

		sendButton = (ImageButton)rootView.findViewById(R.id.send_button);		

		// Send starts disabled until updateSendButton finds a valid address.
		setSendEnabled(false);

		attachmentButton.setOnClickListener(attachClickListener);
		addToButton.setOnClickListener(contactsClickListener);
		addCcButton.setOnClickListener(contactsClickListener);
		addBccButton.setOnClickListener(contactsClickListener);
		sendButton.setOnClickListener(onSendClick);
		backButton.setOnClickListener(backClickListener);
		// The address book button asks the activity for action 66; its pick lands in To.
		rootView.findViewById(R.id.address_book_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedFieldId = v.getId();
				((ComposeMessageActivity) getActivity()).onDataChanged(66, null);
			}
		});

		BackgroundDrawables.setBackgroundRes(attachmentButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(addToButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(addCcButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(addBccButton, R.color.mail_purple_color);
		BackgroundDrawables.setBackgroundRes(attachIcon, R.color.mail_purple_color);

		BackgroundDrawables.setDefaultBackground(backButton);
		BackgroundDrawables.setDefaultBackground(sendButton);
	}	

	/**
	 * Types 0, 1 and 2 set the row tags that FieldFocusListener and removeBubble read back.
	 */
	private void setupRecipientRows(){

		toRow =   (MultilineStretchableRowLayout) rootView.findViewById(R.id.to_container);
		setupRecipientRow(toRow, 0, false);

		ccRow =   (MultilineStretchableRowLayout) rootView.findViewById(R.id.cc_container);
		setupRecipientRow(ccRow, 1, false);

		bccRow =   (MultilineStretchableRowLayout) rootView.findViewById(R.id.bcc_container);
		setupRecipientRow(bccRow, 2, false);
	}

	/**
	 * Chooses the sending account: the current or active account (dropped when its id is not
	 * positive), else the default sender's account, else the first account. The sender address
	 * falls back to the default sender's name, and is replaced by the account email when it
	 * matches none of the account's aliases.
	 */
	private void setupFromAccount() {

		SenderKey senderKey  = AppGlobals.getSession().getDefaultSender(getActivity());

		Account xAccount = account == null ? AppGlobals.getSession().getActiveAccount(true) : account;
				
		if(xAccount != null){
			if(xAccount.getAccountId() <= 0)
				xAccount = null;
		}

		recipientEntries = new ArrayList<Account>(AppGlobals.getSession().getAccountManager().getAccounts());
		if (!recipientEntries.isEmpty()) {

			if((xAccount != null && senderKey != null) && (xAccount.getAccountId() == senderKey.getAccount().getAccountId())){
				if(TextUtils.isEmpty(fromAccountEmail))
					fromAccountEmail = senderKey.getName();
			}
			else if(xAccount == null && senderKey != null){
				xAccount = senderKey.getAccount();
				if(TextUtils.isEmpty(fromAccountEmail))
					fromAccountEmail = senderKey.getName();
			}

			if(xAccount == null){
				xAccount = recipientEntries.get(0);
			}

			setAccount(xAccount);				
			String senderName = fromAccountEmail;

			if(!TextUtils.isEmpty(fromAccountEmail)){

				boolean valid = false;
				// valid becomes true as soon as any alias equals the address, ignoring case, and
				// stays true.
				for(Attribute alias : xAccount.getAliases()){
					valid |= alias.getValue().equalsIgnoreCase(fromAccountEmail);
				}

				if(!valid){
					senderName = xAccount.getEmail();
					fromAccountEmail = senderName;
				}
			}

			// A draft keeps a null sender here; its sender is set later from the draft itself.
			if(!draftLoaded && fromAccountEmail == null && account != null){
				senderName = account.getEmail();
				fromAccountEmail = senderName;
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

	/**
	 * Rebuilds the strip from the list, skipping attachments whose part id is "-99", then requests
	 * their server statuses.
	 */
	public void addAttachments(ArrayList<AttachmentLink> attachments) {

		attachmentContainer.removeAllViews();

		if(attachments == null || attachments.size() <= 0)
			return;

		int size = attachments.size();

		for (int i = 0; i < size; i ++) {
			AttachmentLink attachment = attachments.get(i);			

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

					if(attachmentViews != null)
						attachmentViews.put(item.getAttachmentId(), root);
				}
			}
		}

		// Statuses are requested even after the early return is skipped, i.e. for every non-empty
		// list.
		loadAttachmentStatuses(attachments);
	}

	private void showAttachments() {
		if(attachmentContainer.getVisibility() != View.VISIBLE)
			attachmentContainer.setVisibility(View.VISIBLE);
	}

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
	 * The message is built only if none exists yet. Nothing is sent when its draft lid is 0.
	 */
	public void sendMessage() {

		// The message is built only when none exists, and nothing is handed on while its draft lid
		// is 0.
		pendingRetries = 3;

		if(composeMessage == null){
			buildComposeMessage(false);
		}

		MessageListener listener = getListener();

		if(listener != null  && (composeMessage != null && composeMessage.getDraftLid() != 0)){

			// The listener receives the SelectedMessage built from the draft lid, account and
			// drafts folder.
			listener.onAttachmentAdded(buildDraftRequest());

			// Cached attachment files are deleted on a separate thread, only while the fragment is
			// still attached.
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
	 * Wraps the draft lid, account id and drafts folder name (DRAFTS when the account has none)
	 * into a SelectedMessage; account must be set. With no sender, the sender becomes the lid with
	 * "-" before a positive one: lid 42 gives "-42", lid -3 gives "-3".
	 */
	public com.garrobex.mobile.mailcore.account.SelectedMessage buildDraftRequest() {
		com.garrobex.mobile.mailcore.account.SelectedMessage selectedMessage = null;
		if (composeMessage != null) {

			int messageId = composeMessage.getDraftLid();
			String sender = composeMessage.getSender();
			if (TextUtils.isEmpty(sender))
				sender = (messageId > 0 ? "-" : "") + messageId;

			MailFolder draftFolder = account.getDraftsFolder();
			String name = null;
			if (draftFolder != null)
				name = draftFolder.getInternalName();

			if (TextUtils.isEmpty(name))
				name = "DRAFTS";

			selectedMessage = new com.garrobex.mobile.mailcore.account.SelectedMessage(messageId, account.getAccountId(), name, true, sender, true, true);
		}
		return selectedMessage;

	}

	/**
	 * Refuses the attachment when the Base64 length of its size plus the current total reaches
	 * 25165824 (Utils.isSizeAtLeast); otherwise the form is marked changed and the view added.
	 */
	public boolean addAttachment(LocalAttachment photo) {
		if (Utils.isSizeAtLeast((int) Utils.getBase64Length(photo.getSize() + this.getTotalAttachmentSize()), 25165824))
			return false;
		else {
			accountChanged = true;
			return addAttachmentView(photo, true);
		}
	}

	/**
	 * Re-adds a server attachment as a remote LocalAttachment; it needs positive message and
	 * account ids and non-empty asset id and source part, otherwise false is returned. The cached
	 * file path is looked up by content id.
	 */
	public boolean addDraftAttachment(com.garrobex.mobile.mailcore.calendar.MailAttachment draftAttachment) {
		boolean result = false;
		if (draftAttachment != null) {
			String id = draftAttachment.getAssetId();
			int accountId = draftAttachment.getAccountId(), messageId = draftAttachment.getMessageId();
			String sourcePart = draftAttachment.getSourcePart();
			String name = draftAttachment.getFileName();
			int size = (int) draftAttachment.getSize();
			String contentId = draftAttachment.getContentId();

			boolean checkParams = messageId > 0 && accountId > 0 && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(sourcePart);

			if (checkParams) {
				PhotoStackThumbnailCache cache = MailServices.getCacheStore();
				String filePath = "";
				if (cache != null)
					filePath = cache.getFilePath(contentId);

				String fileName = Utils.getPathFromUri(name);
				LocalAttachment attachment = new LocalAttachment(size, name, fileName, sourcePart, true, messageId, 0, 0, filePath, "0", LocalAttachment.TYPE_REMOTE, id);
				attachment.setAccountId(accountId);

				// Upload id and progress both carry the message id of the attachment's source.
				attachment.setUploadId(messageId);
				attachment.setProgress(messageId);
				result = addAttachment(attachment);
			}
		}
		return result;
	}

	/**
	 * Inserts the attachment at the front, updates the composed message, and posts the view work
	 * to the UI thread, so it may be called from another thread. Returns false only when detached
	 * or when attachments is null.
	 */
	public boolean addAttachmentView(final LocalAttachment attachment, final boolean scroll) {
		if (this.isAdded() && getActivity() != null && attachments != null) {

			attachments.add(0, attachment);

			com.garrobex.mobile.mailcore.account.MailMessage mail = buildComposeMessage(false);
			// Local uploads are tied to the current draft lid; remote attachments keep the ids
			// they were built with.
			if (!attachment.isRemote()) {
				attachment.setUploadId(mail.getDraftLid());
				attachment.setProgress(mail.getDraftLid());
			}

			mail.setAttachments(attachments);

			final ComposeAttachmentItem attachmentItem = new ComposeAttachmentItem(this, inflater, attachment);
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (ComposeMessageFragment.this.isAdded()) {
						if (attachmentItem != null) {
							View iconView = attachmentItem.getRootView();
							attachmentContainer.addView(iconView, 0);	
							iconView.setTag(attachmentItem);
							if (attachmentViews == null)
								attachmentViews = new Hashtable<String, View>();
							if (attachmentViews != null)
								attachmentViews.put(attachmentItem.getAttachmentId(), iconView);

						}

						showAttachments();

						if (scroll) {
							// After 150 ms the strip is scrolled into view and the form marked
							// changed, if still attached.
							scrollView.postDelayed(new Runnable() {
								public void run() {
									if (ComposeMessageFragment.this.isAdded()) {
										if (scrollView != null)
											scrollView.smoothScrollTo(scrollView.getScrollX(), attachmentContainer.getTop());
										notifyListener(true);
									}
								}
							}, 150);

						}
					}
				}
			});
		} else {
			Utils.logException(new Exception("Compose message fragment: attachment list object is null while adding attachment"));
			return false;
		}

		return true;
	}

	/**
	 * Removes the attachment from the list, the message and the strip, releasing its item;
	 * composeMessage must be set when the list is non-empty. The strip is hidden once the list is
	 * empty.
	 */
	public void deleteAttachment(com.garrobex.mobile.mailcore.calendar.AttachmentLink attachment, String attachmentId) {
		if (attachments != null && attachments.size() > 0) {
			Logger2.debug("AolMail - ComposeMessageFragment", "deleteAttachment, attachment.name:" + attachment.getLabel() + " has been removed");

			attachments.remove(attachment);

			composeMessage.setAttachments(attachments);

			if (attachmentViews != null) {
				View attachmentLayout = attachmentViews.remove(attachmentId);
				if (attachmentLayout != null && attachmentContainer != null) {
					ComposeAttachmentItem attachmentItem = (ComposeAttachmentItem) attachmentLayout.getTag();
					if (attachmentItem != null)
						attachmentItem.release();
					attachmentContainer.removeView(attachmentLayout);
				}
			}
		}

		if (attachments != null && attachments.size() > 0)
			showAttachments();
		else
			attachmentContainer.setVisibility(View.GONE);

		// after changing the list, notify it has a pending save
		notifyListener(true);
	}

	/**
	 * Sets the dirty flag through the timer; with no timer, e.g. while paused, the edit is not
	 * recorded.
	 */
	public void notifyListener(boolean value) {
		if (autoSaveTimer != null)
			autoSaveTimer.setPendingSave(value);
	}

	// only a well-formed email address is accepted
	static boolean isAddressValid(String address) {
		return Utils.isValidEmail(address);
	}

	/**
	 * Checks the given recipients for at least one valid address.
	 * 
	 * @param contacts
	 *            - a map of email addresses from the To, Cc or Bcc field.
	 * @return True - if one address is valid; otherwise false.
	 */
	private boolean hasValidRecipients(HashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress> contacts) {
		if (contacts == null || contacts.isEmpty())
			return false;

		// check valid address one by one, and exit if found one.
		for (com.garrobex.mobile.mailcore.calendar.EmailAddress e : contacts.values()) {
			if (isAddressValid(e.getAddress())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Enables the Send button once any of the To, Cc or Bcc fields holds a
	 * valid address.
	 */
	public void updateSendButton() {

		boolean enabled = hasValidRecipients(toContacts) || hasValidRecipients(ccContacts) || hasValidRecipients(bccContacts);

		setSendEnabled(enabled);
	}

	/**
	 * Enables or disables the button and swaps its icon; under the dark theme the two drawables
	 * are used the other way round.
	 */
	private void setSendEnabled(boolean enabled) {
		sendButton.setEnabled(enabled);

		int resId = enabled ? R.drawable.icon_send : R.drawable.icon_send_disabled;

		if (ThemeManager.isDarkTheme()) {
			resId = enabled ? R.drawable.icon_send_disabled : R.drawable.icon_send;
		}

		sendButton.setImageResource(resId);
	}

	public String getDisplayName(Cursor cursor) {
		String name = cursor.getString(1);
		if (name == null || name.equalsIgnoreCase("unname"))
			name = "";

		if (name.length() == 0) {
			String email = getEmail(cursor);
			if (!TextUtils.isEmpty(email) && email.indexOf("@") > -1)
				name = email.substring(0, email.indexOf("@"));
			else if (TextUtils.isEmpty(email))
				name = "";
			else
				name = email;

		} else if (name.indexOf("@") != -1)
			name = name.substring(0, name.indexOf("@"));

		return name;
	}

	public String getEmail(Cursor cursor) {
		return cursor.getString(2);
	}

	/**
	 * Returns null when the cursor has no contact_thumbnail column or its value is empty.
	 */
	public Uri getContactThumbnail(Cursor cursor) {
		Uri result = null;
		int index = cursor.getColumnIndex("contact_thumbnail");

		if (index >= 0) {
			String data = cursor.getString(index);
			if (!TextUtils.isEmpty(data))
				result = Uri.parse(data);
		}
		return result;
	}

	/**
	 * One AutocompleteAdapter, created lazily with no cursor, is shared by every recipient field.
	 */
	private CursorAdapter getAttachmentAdapter() {
		if (attachmentAdapter == null)
			attachmentAdapter = new AutocompleteAdapter(getActivity(), null, 0);

		return attachmentAdapter;
	}

	/**
	 * Before the view exists or while detached the message is only stored; onCreateView loads it
	 * later.
	 */
	public void setMessage(com.garrobex.mobile.mailcore.account.MailMessage mail) {
		if (this.inflater != null && isAdded())
			loadMessage(mail, false, false);
		else
			composeMessage = mail;
	}

	/**
	 * Fills the form from mail: recipients become bubbles, the subject gets forward or reply
	 * prefixes, and the body goes to fillComposeFields for drafts, replies, forwards and shared
	 * HTML, or straight into the editor as plain text. Without a view only mail and the draft flag
	 * are stored.
	 */
	public void loadMessage(com.garrobex.mobile.mailcore.account.MailMessage mail, boolean draft, boolean preserve) {
		this.composeMessage = mail;
		this.draftLoaded = draft;

		if (this.inflater != null) {
			String title = mail.getTitle();

			// A reply is a message with a positive InReplyTo that is not a draft; To bubbles take
			// focus only when it is not a reply.
			boolean isReply = mail.getInReplyTo() > 0 && !draft, isForward = false;

			// get To field
			for (com.garrobex.mobile.mailcore.calendar.EmailAddress to : mail.getToList())
				addContact(to, toRow, toContacts, !isReply);

			// get Cc field
			for (com.garrobex.mobile.mailcore.calendar.EmailAddress cc : mail.getCcRecipients())
				addContactAndFocus(cc, ccRow, ccContacts);

			// get Bcc field
			for (com.garrobex.mobile.mailcore.calendar.EmailAddress bcc : mail.getBccRecipients())
				addContactAndFocus(bcc, bccRow, bccContacts);
			
			if (mail.getForwardOf() > -1)
			{// display Fwd:
				isForward = true;
				// A prefix P and title T give "P T"; drafts and titles that already start with P
				// keep their title.
				if (!draft && !title.startsWith(getString(R.string.compose_message_forward_subject_prefix)))
					title = getString(R.string.compose_message_forward_subject_prefix) + " " + title;
			}

			if (isReply) {
				String replyPrefix = getString(R.string.compose_message_reply_subject_prefix);
				// Reply with 'Re', 'RE', or 're', etc.
				if (!title.startsWith(replyPrefix) && !title.startsWith(replyPrefix.toUpperCase(AppGlobals.getLocale())))
					title = replyPrefix.toUpperCase(AppGlobals.getLocale()) + " " + title;

				contentLoaded = true;
				
				ArrayList<com.garrobex.mobile.mailcore.calendar.EmailAddress> sourceCc = mail.getCcRecipients();
				if ( sourceCc != null && sourceCc.size() > 0 )
					ccLayout.setVisibility(View.VISIBLE);

				// Replies are handled like forwards for the body, so the quoted part is shown.
				isForward = true;
			}

			fromEdit.setText(title);	

			boolean hasAliases = mail.getFromAccount() != null && mail.getFromAccount().getAliases() != null && mail.getFromAccount().getAliases().size() > 1;
			// The expand view becomes unclickable for a draft whose account has at most one alias,
			// or for a new message that is neither reply nor forward.
			boolean hideBccRow = (draft && !hasAliases) || (mail.getInReplyTo() <= 0 && mail.getForwardOf() <= -1);
			if (expandView != null && hideBccRow) {
				expandView.setOnClickListener(null);
				expandView.setClickable(false);
			}

			isReady = true;

			// Type 10 is a share intent; it goes through fillComposeFields only when it carries
			// rich body text.
			if ((draft || isForward || (composeType == 10 && !TextUtils.isEmpty(mail.getRichBody())))) {
				if (isForward)
					bodyEditor.setMinLines(4);
				else
					bodyEditor.setMinLines(1);

				// Drafts with cc or bcc recipients open the cc/bcc rows so they are visible.
				if (!ccContacts.isEmpty() || !bccContacts.isEmpty())
					showCcBcc(true);

				fillComposeFields(mail, isForward, draft, preserve);

				if (!this.toContacts.isEmpty()) {
					bodyEditor.postDelayed(new Runnable() {
						public void run() {
							if (ComposeMessageFragment.this.isAdded() && !isDetached() && bodyEditor != null) {
								bodyEditor.setSelection(0);
								bodyEditor.requestFocus();
								KeyboardUtils.showKeyboard(ComposeMessageFragment.this.getActivity(), bodyEditor);
							}
						}
					}, scrollDelay + 200);
				} else {
					focusLastField(toRow);
				}
			} else
				bodyEditor.setText(mail.getPlainBody());

			if (attachments != null)
				attachments.clear();

			// The message's list becomes the fragment's list, and updateContactsVisibility
			// rebuilds the strip from it.
			attachments = mail.getAttachments();
			updateContactsVisibility();
			
			initSuggestions();
		}
	}

	// each quoted text is wrapped in an expand/collapse views
	private String wrapQuotedText(int draftLid, String html, boolean consume) {
		// When enabled and the HTML is at least 20 characters long and holds the begin-quote
		// marker, everything after the marker moves into bodyText and is replaced by a toggle link
		// and an empty hidden div; onCommand("expand") later fills that div. Other input is
		// returned unchanged.
		if (consume && !TextUtils.isEmpty(html) && html.length() >= 20) {
			int start = html.indexOf("<div class=\"begin_alto_quote\">");
			int count = html.length();
			if (start >= 0 && start < count) {
				// Check invalid index
				int end = start + "<div class=\"begin_alto_quote\">".length();
				// A marker at the very end leaves no quote, so the HTML stays as it is.
				if (end < count) {
					// escaped for use inside a single-quoted JavaScript string
					bodyText = new StringBuilder("<br>" + html.substring(end, count)).toString().replace("\\", "\\\\").replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n").replaceAll("'", "\\\\\\'");
					// The draft lid is passed to the page's toggle function along with the ids of
					// the hidden div and toggle image.
					html = html.substring(0, start) + "<br>" + "<a href=\"#\" onclick=\"toggleQuotaText('_aol_quoted_text_div_id', '_aol_quoted_text_toggle_image_id', '" + String.valueOf(draftLid) + "');\" id=\"_aol_quoted_text_toggle_a_id\"><img id=\"_aol_quoted_text_toggle_image_id\" src=\"file:///android_res/drawable/icon_list.png\" width=\"30px\" height=\"30px\"></a>" + "<div id=\"_aol_quoted_text_div_id\" style=\"display:none; \">" + "</div>";
				}
			}
		}

		return html;
	}

	// splits a draft body into the typed text and the quoted part after the device quote marker
	private ContactSuggestions splitQuote(String preview) {
		ContactSuggestions result = new ContactSuggestions();

		result.address = preview;

		// Example: "Hi" + marker + "<p>old</p>" gives displayName "Hi" and address "<p>old</p>";
		// further markers in the tail are removed, and a tail that renders to no text becomes "".
		// Without a marker the whole preview is displayName; under 20 characters address keeps the
		// input and displayName stays "".
		if (!TextUtils.isEmpty(preview) && preview.length() >= 20) {
			String quote = "", content = preview;
			int start = preview.indexOf("<div class=\"device_aol_et_org_dt_dd_quote\"></div>");
			if (start >= 0) {
				int count = "<div class=\"device_aol_et_org_dt_dd_quote\"></div>".length();
				if (start + count <= preview.length()) {
					quote = preview.substring(0, start);
					content = preview.substring(start + count);
					if (!TextUtils.isEmpty(content)) {
						content = content.replaceAll("<div class=\"device_aol_et_org_dt_dd_quote\"></div>", "");
					} else
						content = "";
				}
				// displayName is the typed part, which fillComposeFields puts back into the
				// editor.
				result.displayName = quote;
				// content that renders as nothing counts as empty
				result.address = (!TextUtils.isEmpty(content) && TextUtils.isEmpty(Html.fromHtml(content))) ? "" : content;
			} else {
				result.displayName = preview;
				result.address = "";
			}
		}

		return result;
	}

	/**
	 * Splits a draft's saved body at the marker (typed text to the editor, the rest as quote); for
	 * other messages the whole rich body is the quote. A non-blank quote is formatted into the
	 * compose_forward.html template with the viewport tag, possibly collapsed, kept in
	 * htmlInWebView and loaded. A blank quote falls back to the plain body in the editor.
	 */
	private void fillComposeFields(com.garrobex.mobile.mailcore.account.MailMessage mail, boolean isForward, boolean isDraft, boolean preserve) {
		String template = Utils.readAssetAsString(getActivity(), "compose_forward.html");

		String preview = mail.getRichBody(), heading = "", quote = "", bodyText = preview;

		// The bcc-list field carries the From/Date/Subject/To/Cc block that buildReplyHeader
		// stored, used as the forward header.
		String header = mail.getBccList();
		if (header == null)
			header = "";

		// For replies that are not drafts, the "wrote:" line stored as thread id by
		// buildReplyHeader replaces it.
		boolean hasThreadId = mail.getInReplyTo() > 0 && !isDraft;

		if (hasThreadId) {
			header = mail.getThreadId();
		}

		if (isDraft) {
			ContactSuggestions quoted = splitQuote(preview);
			quote = quoted.displayName;
			bodyText = quoted.address;

			if (!TextUtils.isEmpty(quote))
				bodyEditor.setText(Html.fromHtml(quote));
		} else {
			bodyText = TextUtils.isEmpty(preview) ? "" : preview.replaceAll("<div class=\"device_aol_et_org_dt_dd_quote\"></div>", "");
		}

		if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim())) {
			headerLabel = (TextView) rootView.findViewById(R.id.composer_response_inline);
			
			if (headerLabel != null) {
				headerLabel.setVisibility(View.VISIBLE);
				headerLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the inline-response label asks the page for its plain text with
						// action 108; onContent appends it to the editor and hides the web view,
						// and clearing originalHtml and htmlInWebView keeps the quote out of later
						// saves.
						webInterface.setAction(108);
						requestPlainText();

						headerLabel.setVisibility(View.GONE);

						originalHtml = null;
						htmlInWebView = "";

					}
				});
			}
		}

		String viewport = Utils.viewportMetaTag();
		String quotedHtml;

		if (isForward) {
			if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim())) {
				// Forward with a quote: a gray rule, the header and the quote fill the template's
				// content slot after the viewport tag.
				quotedHtml = String.format("%s%s<br></br>%s", "<hr style=\"border:0;height:1px;color:#999;background-color:#999;width:100%;margin:0 0 9px 0;padding:0;\">", header, bodyText);
				template = String.format(template, viewport, quotedHtml);
			} else if (TextUtils.isEmpty(quote)) {
				heading = mail.getPlainBody();
				if (heading == null)
					heading = "";
				quotedHtml = String.format("%s%s<br></br>%s", "<hr style=\"border:0;height:1px;color:#999;background-color:#999;width:100%;margin:0 0 9px 0;padding:0;\">", header, Utils.escapeHtmlAndLinkify(heading));
				bodyEditor.setText(heading);
			} else {
				quotedHtml = "";
			}
		} else {
			// Non-forward with a quote: the quote fills the template and is also what gets saved.
			if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim())) {
				template = String.format(template, viewport, bodyText);
				quotedHtml = bodyText;
			} else {
				if (TextUtils.isEmpty(quote)) {
					heading = mail.getPlainBody();
					if (heading == null)
						heading = "";
					bodyEditor.setText(Html.fromHtml(heading));
				}
				quotedHtml = "";
			}
		}

		// Kept as the quote that save paths append through getPendingQuote.
		this.originalHtml = quotedHtml;

		// when preserving, keep the body html that was loaded before
		if (preserve && !TextUtils.isEmpty(htmlInWebView) && !TextUtils.isEmpty(htmlInWebView.trim())) {
			// With preserve, the HTML saved across recreation is reloaded as it was, instead of a
			// newly built template.
			template = htmlInWebView;
		} else if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim()) && isForward && AppGlobals.getSession().isQuoteCollapseEnabled()) {
			// only quoted texts are wrapped.
			template = wrapQuotedText(mail.getDraftLid(), template, isForward);
		}
		htmlInWebView = template;

		// The web view is loaded only when there is a non-blank quote.
		if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim()))
			loadBodyHtml(template, isForward);
	}

	@Override
	public void onContent(final int action, final String content) {
		// Posted to the UI thread because it touches views; only action 108 with an editor present
		// is handled.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				// the content needs to be injected to the edit text
				if (108 == action && bodyEditor != null) {
					bodyEditor.append("\r\n\r\n" + content);
					if (webView != null)
						webView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onContentChanged() {

	}

	/**
	 * Posted to the UI thread; the "expand" command fills the hidden div with the escaped bodyText
	 * when both exist.
	 */
	@Override
	public void onCommand(final String command, final String content) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (scrollView != null & command.equalsIgnoreCase("expand")) {
					if (webView != null && !TextUtils.isEmpty(bodyText)) {
						String url = "javascript:appendQuotedText('_aol_quoted_text_div_id', '" + bodyText + "')";
						webView.loadUrl(url);
					}
				}
			}
		});
	}

	private void requestPlainText() {
		webView.loadUrl("javascript:getPlainTextContentForAndroid()");
	}

	/**
	 * Turns whatever is typed in each row's trailing field into a recipient without moving focus;
	 * run before every save and before attaching.
	 */
	private void processAllRecipients() {
		addRecipientFromText(getLastFieldText(toRow), toRow, toContacts, false);
		addRecipientFromText(getLastFieldText(ccRow), ccRow, ccContacts, false);
		addRecipientFromText(getLastFieldText(bccRow), bccRow, bccContacts, false);
	}

	/**
	 * Creates composeMessage once with the original draft context, then overwrites its sender,
	 * recipients, subject and bodies from the views on each call. With no account chosen, the
	 * active account or the first account is used, with its first alias or email as sender.
	 */
	public MailMessage buildComposeMessage(boolean includeOriginal) {
		if (composeMessage == null) {
			composeMessage = new MailMessage(accountId);
			composeMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
		}
		Logger2.debug("Acme - ComposeMessageFragment", "Setting up ComposeMessage object");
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
				this.fromAccountEmail = aliases.get(0).getValue();
			else
				fromAccountEmail = account.getEmail();
		}
		composeMessage.setFromAccount(account);
		composeMessage.setFromAddress(fromAccountEmail);
		// The recipient lists are copied, so later map changes do not alter the message.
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

		// The marker lets splitQuote separate typed text from the quote when the draft is opened
		// again.
		if (includeOriginal) {
			bodyValue += "<div class=\"device_aol_et_org_dt_dd_quote\"></div>";
		}
		
		// A null or whitespace-only quotedHtml leaves the body as it is; any other value, the
		// empty string included, is appended after "</br>".
		if (quotedHtml != null
				&& (TextUtils.isEmpty(quotedHtml) || !TextUtils.isEmpty(quotedHtml.trim()))) {
			// When quotedHtml holds the collapsed placeholder div, the marker-free originalHtml is
			// saved instead, so the saved body has the full quote.
			if( quotedHtml.indexOf("<div id=\"_aol_quoted_text_div_id\" style=\"display:none; \"></div>") >= 0 ){
				originalHtml = stripQuoteMarker(originalHtml);
				quotedHtml = originalHtml;
			}
			bodyValue += "</br>" + quotedHtml;
			composeMessage.setRichBody(bodyValue);
			Spanned spanned = Html.fromHtml(quotedHtml);
			if (spanned == null) {
				composeMessage.setPlainBody(plainBodyText);
			} else {
				// The plain body is the typed text, a newline and the quote rendered as text.
				composeMessage.setPlainBody(plainBodyText + "\n"
						+ spanned.toString());
			}
		} else {
			composeMessage.setRichBody(bodyValue);
			composeMessage.setPlainBody(plainBodyText);
		}
		if(account != null){
			composeMessage.setDraftAccountId(account.getAccountId());
		}
		return composeMessage;
	}

	/**
	 * Empties the three maps only; bubbles and recipientCount are left as they are.
	 */
	public void clearRecipients() {
		toContacts.clear();
		ccContacts.clear();
		bccContacts.clear();
	}

	public void saveDraft() {
		saveMessage(true);
	}

	/**
	 * Builds the message with the quote marker and passes it to onMessageUpdated with false. With
	 * a web-view quote the recipient maps are cleared afterwards; without one only when
	 * hasAttachments is true. The listener must be present.
	 */
	public void saveMessage(boolean hasAttachments) {
		processAllRecipients();
		pendingRetries = 2;
		MessageListener listener = getListener();
		if (webInterface != null) {
			hasPendingAttachments = hasAttachments;
			quotedHtml = getPendingQuote();
			MailMessage builtMessage = buildComposeMessage(true);
			
			if(builtMessage.getAccountId() < 0){
				builtMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
			}
			listener.onMessageUpdated(builtMessage, false);
			clearRecipients();
		}
		else {
			hasPendingAttachments = hasAttachments;
			MailMessage builtMessage = buildComposeMessage(true);
			if(builtMessage.getAccountId() < 0){
				builtMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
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
	 * Synchronized, so a direct call and the timer's runAutoSave do not run together. Builds the
	 * message with the marker, passes it to onMessageUpdated with true, resolves the draft row id
	 * when unknown and reserves it in DraftManager.PendingIds.
	 */
	public synchronized void sendMessage(boolean processRecipients) {
		autoSaved = true;
		hasPendingAttachments = false;
		
		if(processRecipients)
			processAllRecipients();
		
		MessageListener listener = getListener();
		if (webInterface != null) {
			quotedHtml = getPendingQuote();
			MailMessage builtMessage = buildComposeMessage(true);
			if(builtMessage.getAccountId() < 0){
				builtMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
			}

			listener.onMessageUpdated(builtMessage, true);
		} else {
			MailMessage builtMessage = buildComposeMessage(true);
			if(builtMessage.getAccountId() < 0){
				builtMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
			}
			listener.onMessageUpdated(builtMessage, true);
		}
		
		if(composeMessage != null && draftRawId <= 0 ){
			draftRawId = QueryHelper.getMessageRowId(getActivity(), composeMessage.getDraftLid(), composeMessage.getDraftAccountId());
		}
		
		DraftManager.PendingIds.add(draftRawId);

	}

	public boolean hasUnsavedChanges() {
		return autoSaved || accountChanged;
	}

	public boolean isSaveAsDraft() {
		return hasPendingAttachments;
	}

	/**
	 * Send handler: commits typed recipients and, with at least one recipient, passes the message
	 * without the quote marker to onMessageRemoved and disables Send; with none it reports 60 to
	 * the listener. Example: taps at 10.0 s and 10.4 s run once, while a tap at 11.0 s runs again.
	 */
	public void autoSave() {
		MessageListener listener = getListener();
		if (listener != null && listener.isActive()) {
			// at most one automatic save per second
			if (lastAutoSaveTime <= 0
					|| new Date().getTime() - lastAutoSaveTime >= 1000) {
				lastAutoSaveTime = new Date().getTime();
				processAllRecipients();
				if (recipientCount > 0) {
					pendingRetries = 1;
					if (webInterface != null) {
						quotedHtml = getPendingQuote();
						MailMessage builtMessage = buildComposeMessage(false);
						if(builtMessage.getAccountId() < 0){
							builtMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
						}

						listener.onMessageRemoved(builtMessage);
					} else {
						MailMessage builtMessage = buildComposeMessage(false);
						if(builtMessage.getAccountId() < 0){
							builtMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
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

	public void setLoadRequestId(int index){
		loadRequestId = index;
	}

	/**
	 * Picks the sender for address. A given account id wins, using address when it is that
	 * account's alias, else the account email. Otherwise: the only account owning the alias, then
	 * the current or active account when it has the alias, then the first account with it, which
	 * also becomes the session's selected account. No match keeps the sender; before the view
	 * exists the address waits in pendingAddress.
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
				setSender(new SenderKey(selectedAccount, address));
			}
			else{
				setSender(new SenderKey(selectedAccount, selectedAccount.getEmail()));
			}
			accountFound = true;
		}
		if(!accountFound){
			List<Account> accounts = AccountManager.getAccountsForAlias(address);
			if(accounts != null && accounts.size() == 1){
				Account account = accounts.get(0);
				setSender(new SenderKey(account, address));
			}
			else{
				Account match = this.account != null ? this.account : AppGlobals.getSession().getActiveAccount(true);
				if(match.hasAlias(address)){
					setSender(new SenderKey(match, address));
				}
				else{
					List<Account> accountList = AppGlobals.getSession().getAccountManager().getAccounts();
					for( Account account : accountList){
						if(account.hasAlias(address)){
							AppGlobals.getSession().setSelectedAccountId(account.getAccountId());
							setSender(new SenderKey(account, address));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the sender's name, switches account and sender address, and swaps the signature for
	 * the new account's.
	 */
	public void setSender(SenderKey senderKey) {
		if (accountNameView != null) {
			accountNameView.setText(senderKey.getName());
		}
		accountNameView.requestLayout();
		accountNameView.invalidate();
		setAccount(senderKey.getAccount());
		this.fromAccountEmail = senderKey.getName();
		updateSignature();
	}

	/**
	 * When no message has been built yet, or its draft lid is still zero, it is sent first so a
	 * draft record exists. Beyond that, work happens only if the sender account differs or the
	 * sender name differs, ignoring case.
	 */
	public void changeFromAccount(SenderKey selectedEditAddress) {
		if (composeMessage == null || composeMessage.getDraftLid() == 0) {
			sendMessage(false);
		}

		if (account != null
				&& (selectedEditAddress.getAccount() != account
						|| (!TextUtils.isEmpty(composeMessage.getFromAddress())
								&& !composeMessage.getFromAddress()
										.equalsIgnoreCase(
												selectedEditAddress.getName())))) {
			accountChanged = true;
			// A fresh id that the draft takes if the record update succeeds.
			int nextState = AppGlobals.getSession().nextMessageId();

			// The cc index keeps an existing positive value, otherwise it takes the draft lid.
			// The bcc index is then forced to -1 whenever the cc index is positive, so this order
			// matters. Example: a cc index of 0 and a draft lid of 42 give a cc index of 42 and a
			// bcc index of -1.
			originalDraftId = originalDraftId > 0 ? originalDraftId : composeMessage
					.getDraftLid();
			// srcMessageId becomes -1 whenever originalDraftId is positive; otherwise it keeps a
			// positive value or takes the priority, which the builders set to the source's local
			// id.
			srcMessageId = originalDraftId > 0 ? -1 : srcMessageId > 0 ? srcMessageId : composeMessage
					.getPriority();

			// Only when the draft record update succeeds are the draft lid and gid
			// moved to nextState, the sender swapped, the ids reapplied and the message sent
			// again.
			if (AppGlobals.getSession().getSendQueue().updateDraftRecord(getActivity(),
					composeMessage.getDraftLid(), account.getAccountId(),
					selectedEditAddress.getAccount(),
					selectedEditAddress.getName(), nextState)) {
				composeMessage.setDraftLid(nextState);
				composeMessage.setGid(nextState);

				setSender(selectedEditAddress);

				composeMessage.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
				sendMessage(false);

			}
		}
	}

	/**
	 * With asHtml the text is round-tripped through Html.fromHtml and toHtml so it matches the
	 * form getBodyHtml produces; the paragraph wrapper is then stripped.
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
	 * Replaces the old signature in the HTML body value with "<br>" plus newSignature, or appends
	 * newSignature after two line breaks when the old one is not found, then reloads the editor.
	 * Nothing happens when no signature is set or it equals newSignature.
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
	 * With signatures off or a draft loaded, removes a signature inserted earlier (not for drafts)
	 * and stops. Otherwise replaces the current signature with the account's, or appends the
	 * account's through compose_initial_content when none was inserted yet.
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
									.append(Html.fromHtml(getString(R.string.compose_initial_content, userSignature)));
						}
				}
				signature = userSignature;
			}
		}
	}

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
				addBubble(stretchableRowLayout, (LinearLayout) child, focus);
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
	 * Returns the trailing field's text, or "" when the last child is not an input field.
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
	 * posted with a 500 ms delay when autoSaveTimer is null and none otherwise.
	 */
	private void focusLastField(
			final MultilineStretchableRowLayout stretchableRowLayout) {

		if (stretchableRowLayout == null)
			return;

		int last = stretchableRowLayout.getChildCount() - 1;
		final View child = stretchableRowLayout.getChildAt(last);
		if (child != null && child instanceof MultiAutoCompleteTextView) {
			// The delay is 500 ms while no timer exists and 0 afterwards.
			int scroll = autoSaveTimer == null ? scrollDelay : 0;
			if (bodyLoaded) {
				child.postDelayed(new Runnable() {
					@Override
					public void run() {
						((MultiAutoCompleteTextView) child).requestFocus();
						moveCursorToEnd((MultiAutoCompleteTextView) child);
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
	 * The input field is kept as the row's last child, after all bubbles; returns null when it is
	 * missing.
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

	/**
	 * The watcher is stored as the view's plain tag so removeInputField and
	 * clearRecipientListeners can find it again.
	 */
	private MultiAutoCompleteTextView createContactField(
			AdapterView.OnItemClickListener itemClickListener,
			RecipientTextWatcher recipientWatcher,
			FieldFocusListener focusListener) {
		MultiAutoCompleteTextView view = (MultiAutoCompleteTextView) inflater.inflate(R.layout.compose_contact_textview, null);
		
		view.setAdapter(getAttachmentAdapter());
		view.setTokenizer(new SpaceTokenizer());
		view.setOnItemClickListener(itemClickListener);
		view.setOnTouchListener(fieldTouchListener);
		view.setOnClickListener(fieldClickListener);
		view.addTextChangedListener(recipientWatcher);
		view.setTag(recipientWatcher);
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
	 * Measures the view unconstrained and caps its width: a bubble measuring 400 px against a 300
	 * px limit gets 300, one measuring 200 px wraps its content.
	 */
	private LinearLayout.LayoutParams measureFieldParams(int width, View view) {
		view.measure(
				View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
		return new LinearLayout.LayoutParams(
				new ViewGroup.MarginLayoutParams(
						view.getMeasuredWidth() <= width ? ViewGroup.LayoutParams.WRAP_CONTENT
								: width, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds a new trailing input to the row: the type (0 to, 1 cc, 2 bcc) picks the map, hint and
	 * field id, and is stored on row and field for later dispatch. It runs at setup and after
	 * every bubble is added, because addBubble removes the old field.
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

	/**
	 * Anchors the drop-down under the row's layout. The first field waits 30 ms for toLayout to be
	 * laid out before reading its width; later fields reuse dropDownWidth. Example: a width of
	 * 1000 gives a drop-down 1015 px wide, shifted 15 px left.
	 */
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
		if (dropDownWidth <= 0) {
			toLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					field.setDropDownHorizontalOffset(-dropDownOffset);
					dropDownWidth = toLayout.getWidth();
					field.setDropDownWidth(dropDownWidth+dropDownOffset);
				}
			}, 30);
		} else {
			field.setDropDownHorizontalOffset(-dropDownOffset);
			field.setDropDownWidth(dropDownWidth+dropDownOffset);
		}
	}

    /**
     * Detaches every listener from the trailing field before removing it, so the discarded view
     * keeps no references to the fragment.
     */
    private void removeInputField(MultilineStretchableRowLayout contactsLayout)
    {
        MultiAutoCompleteTextView tempField = getLastField(contactsLayout);
        tempField.setOnFocusChangeListener(null);
        tempField.setAdapter(null);
        tempField.setOnItemClickListener(null);
        tempField.removeTextChangedListener((TextWatcher) tempField.getTag());
        tempField.setOnTouchListener(null);
        tempField.setOnClickListener(null);
        tempField.setOnEditorActionListener(null);

        contactsLayout.removeView(tempField);
    }

    /**
     * Replaces the trailing field with the bubble followed by a new field; invalid is passed on as
     * setupRecipientRow's focus flag. The undo manager records the new bubble under the row's id.
     */
    private void addBubble(MultilineStretchableRowLayout contactsLayout, LinearLayout bubble, boolean invalid)
    {
        if (bubble != null)
        {
            int type = (Integer) contactsLayout.getTag(R.id.compose_contacts_container_type);

            removeInputField(contactsLayout);
            contactsLayout.addView(bubble, measureFieldParams((int) getResources().getDimension(
                    R.dimen.compose_contact_bubble_max_width), bubble));
            bubble.setTag(R.id.compose_contacts_container_type, type);

            setupRecipientRow(contactsLayout, type, invalid);

            if (undoManager != null)
            {
                int layoutId = contactsLayout.getId();
                undoManager.updateFieldWithLayout(layoutId, "", 0, 0, bubble);
            }
        }
    }

    /**
     * Shows the name, or the address when the name is empty; valid false selects the invalid
     * background. The person is stored under compose_contacts_person for removal and the
     * long-press toast.
     */
    private LinearLayout createBubble(EmailAddress person, boolean valid)
    {
        LinearLayout bubble = null;

        if (person != null)
        {
            bubble = (LinearLayout) inflater.inflate(R.layout.compose_contact_bubble_layout, null);
            bubble.setOnClickListener(bubbleClickListener);
            bubble.setOnLongClickListener(chipLongClickListener);
            bubble.setTag(R.id.compose_contacts_person, person);
            TextView contactNameText = (TextView) bubble.findViewById(R.id.contact_bubble_normal_text);
            String name = person.getName();
            contactNameText.setText(TextUtils.isEmpty(name) ? (person.getAddress()) : name);
            if (!valid) bubble.setBackgroundResource(R.drawable.compose_bubble_invalid_bg_selector);
        }
        return bubble;
    }

    /**
     * contactsScroller holds the single selected bubble across all rows; selecting another first
     * deselects it.
     */
    void toggleBubble(LinearLayout contactBubble)
    {
        if (contactsScroller == null)
        {
            selectBubble(contactBubble);
        } else
        {
            if (contactsScroller.equals(contactBubble))
            {
                deselectBubble(contactBubble);
            } else
            {
                deselectBubble(contactsScroller);
                selectBubble(contactBubble);
            }
        }
    }

    private void selectLastBubbleOfRow(int rowIndex)
    {
        switch (rowIndex)
        {
            case 0:
                selectLastBubble(toRow);
                break;
            case 1:
                selectLastBubble(ccRow);
                break;
            case 2:
                selectLastBubble(bccRow);
                break;
        }
    }

    /**
     * The bubble before the trailing field sits at childCount - 2: with two bubbles and a field (3
     * children) it is index 1. It needs at least one bubble and no current selection.
     */
    private void selectLastBubble(MultilineStretchableRowLayout contactsLayout)
    {
        int childCount = contactsLayout.getChildCount();

        if (contactsScroller == null && childCount > 1)
        {
            int position = childCount - 2;
            View last = contactsLayout.getChildAt(position);
            if (last != null && last instanceof LinearLayout)
                selectBubble((LinearLayout) last);
        }
    }

    /**
     * Focusing the bubble's row keeps typing in that row.
     */
    private void selectBubble(LinearLayout contactBubble)
    {
        contactBubble.setSelected(true);
        contactsScroller = contactBubble;
        int type = ((Integer) contactsScroller.getTag(R.id.compose_contacts_container_type)).intValue();
        focusRecipientField(type);
    }

    private void deselectLastBubbleOfRow(int rowIndex)
    {
        switch (rowIndex)
        {
            case 0:
                deselectLastBubble(toRow);
                break;
            case 1:
                deselectLastBubble(ccRow);
                break;
            case 2:
                deselectLastBubble(bccRow);
                break;
        }
    }

    private void deselectLastBubble(MultilineStretchableRowLayout contactsLayout)
    {
        int childCount = contactsLayout.getChildCount();

        if (contactsScroller != null && childCount > 1)
        {
            int position = childCount - 2;
            View last = contactsLayout.getChildAt(position);
            if (last != null && last instanceof LinearLayout)
                deselectBubble((LinearLayout) last);
        }
    }

    private void deselectBubble(LinearLayout contactBubble)
    {
        contactBubble.setSelected(false);
        contactsScroller = null;
    }

    /**
     * Backspace in an empty field deletes the selected bubble, or first selects the row's last
     * bubble, so two presses delete it. Enter adds the text to the field's row. Any other key with
     * text present clears the selection.
     */
    private void onInputKey(View input, int keyCode)
    {
        HashMap<String, EmailAddress> contacts = null;
        MultiAutoCompleteTextView inputField = (MultiAutoCompleteTextView) input;
        Editable text = inputField.getText();

        if (keyCode == KeyEvent.KEYCODE_DEL)
        {
            if (text.length() < 1)
            {
                if (contactsScroller != null)
                {
                    removeBubbleFromType(
                            ((Integer) contactsScroller.getTag(R.id.compose_contacts_container_type)).intValue(),
                            contactsScroller);
                    contactsScroller = null;
                } else
                {
                    selectLastBubbleOfRow(((Integer) inputField.getTag(R.id.compose_contacts_container_type))
                            .intValue());
                    inputField.setCursorVisible(true);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER)
        {

            // The row is found from the field's parent container id.
            MultilineStretchableRowLayout container = (MultilineStretchableRowLayout) inputField.getParent();
            if (container != null)
            {
                switch (container.getId())
                {
                    case R.id.to_container:
                        contacts = toContacts;
                        break;
                    case R.id.cc_container:
                        contacts = ccContacts;
                        break;
                    case R.id.bcc_container:
                        contacts = bccContacts;
                        break;
                }

                if (contacts != null) addRecipientFromText(text.toString(), container, contacts, true);
            }
        } else
        {
            if (text.length() > 0)
            {
                if (contactsScroller != null)
                {
                    deselectBubble(contactsScroller);
                } else
                {
                    deselectLastBubbleOfRow(((Integer) inputField.getTag(R.id.compose_contacts_container_type))
                            .intValue());
                }
            }
        }
    }

    private void removeBubbleFromType(int type, LinearLayout contactBubble)
    {
        switch (type)
        {
            case 0:
                removeBubble(toRow, contactBubble);
                break;
            case 1:
                removeBubble(ccRow, contactBubble);
                break;
            case 2:
                removeBubble(bccRow, contactBubble);
                break;
        }
    }

    /**
     * Removes the lower-cased address from the row's map, lowering recipientCount only when an
     * entry was really removed, then updates Send and undo, detaches the bubble's listeners,
     * removes it and refocuses the row.
     */
    private void removeBubble(MultilineStretchableRowLayout layout, LinearLayout contactBubble)
    {
        int type = (Integer) layout.getTag(R.id.compose_contacts_container_type);

        EmailAddress person = (EmailAddress) contactBubble.getTag(R.id.compose_contacts_person);
        if (person != null && !TextUtils.isEmpty(person.getAddress()))
        {
            String address = person.getAddress().toLowerCase(AppGlobals.getLocale());

            switch (type)
            {
                case 0:
                    if (toContacts.size() > 0)
                    {
                        Object removedPerson = toContacts.remove(address);
                        if (removedPerson != null) recipientCount--;
                    }
                    break;
                case 1:
                    if (ccContacts.size() > 0)
                    {
                        Object removedPerson = ccContacts.remove(address);
                        if (removedPerson != null) recipientCount--;
                    }
                    break;
                case 2:
                    if (bccContacts.size() > 0)
                    {
                        Object removedPerson = bccContacts.remove(address);
                        if (removedPerson != null) recipientCount--;
                    }
                    break;
            }

            updateSendButton();

            if (undoManager != null)
            {
                int layoutId = layout.getId();
                undoManager.updateField(layoutId, person.getAddress());
            }
        }

        contactBubble.setOnClickListener(null);
        contactBubble.setOnLongClickListener(null);
        contactBubble.setBackgroundResource(0);
        layout.removeView(contactBubble);

        // With only the input field left, its cursor is shown.
        if (layout.getChildCount() == 1)
        {
            View view = layout.getChildAt(0);
            if (view instanceof MultiAutoCompleteTextView)
            {
                MultiAutoCompleteTextView input = (MultiAutoCompleteTextView) view;
                input.setCursorVisible(true);
            }
        }

        focusLastField(layout);
        notifyListener(true);
    }

    /**
     * Shows the attachment strip when attachments is non-empty and hides it otherwise, then
     * rebuilds the strip from the list.
     */
    private void updateContactsVisibility()
    {
        if (attachments != null && attachments.size() > 0)
        {
            attachmentContainer.setVisibility(View.VISIBLE);
        } else
        {
            attachmentContainer.setVisibility(View.GONE);
        }

        addAttachments(attachments);
    }

    public void setMessageLoaded(boolean loaded)
    {
        draftLoaded = loaded;
    }

    public void setPendingAction(int action)
    {
        activePosition = action;
    }

    public int getPendingAction()
    {
        return activePosition;
    }

    @Override
    public void onScrollPosition(int pos)
    {

    }

    @Override
    public void onResize()
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 0 is the contact picker's or the address book's result; any other code
        // goes to the base class.
        if (requestCode == 0)
        {
            // Add the picked contact, or every member of the picked group,
            // to the row whose contact button was clicked.
            if (resultCode == Activity.RESULT_OK)
            {
                // The picker returns either one person (selected_person) or a group name; with no
                // person but a group, every member of the group is added.
                EmailAddress selectedPerson = (EmailAddress) data.getParcelableExtra("selected_person");
                String groupName = data.getStringExtra("group"); //$NON-NLS-1$

                MultilineStretchableRowLayout targetLayout;
                HashMap<String, EmailAddress> contacts;

                switch (clickedFieldId)
                {
                    case R.id.cc_contact_button:
                        targetLayout = ccRow;
                        contacts = ccContacts;
                        break;
                    case R.id.bcc_contact_button:
                        targetLayout = bccRow;
                        contacts = bccContacts;
                        break;
                    default:
                        targetLayout = toRow;
                        contacts = toContacts;
                        break;
                }

                if (selectedPerson == null && groupName != null)
                {
                    List<ParcelableAttachment> personsInGroup = Utils.getContactsInGroup(getActivity(), groupName);
                    if (personsInGroup != null)
                    {
                        for (EmailAddress contact : personsInGroup)
                            addContactAndFocus(contact, targetLayout, contacts);
                    }
                } else
                {
                    addContactAndFocus(selectedPerson, targetLayout, contacts);
                }
            }

        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initSuggestions()
    {
        // create the manager once, then fill in the fields
        if (undoManager == null)
        {
            undoManager = new ComposeUndoManager(this);
        }

        undoManager.populateFields();
    }

    /**
     * Dispatches on the compose type in the arguments: drafts (4, 5) load from the session or are
     * fetched; 6 builds from extras only; 7 to 9 use the cached source message, or fetch it and
     * replay the type through the pending action; 10 handles the share intent; any other type
     * builds from extras.
     */
    private void loadArguments(Bundle bundle)
    {
        final Bundle finalBundle = bundle;

        if (bundle != null)
        {
            composeType = bundle.getInt("com.garrobex.mobile.mail.ui.compose.composeType");

            MessageListener listener = getListener();
            if (composeType == 4 || composeType == 5)
            {
                int lid = bundle.getInt("lid");
                String folderName = bundle.getString("folderName");
                String accountName = bundle.getString("accountName");
                Account acct = null;

                // A positive accountId picks the account, else accountName is used as its key;
                // with neither found nothing loads.
                int accountId = bundle.getInt("accountId", -1);
                if (accountId > 0)
                {
                    acct = AppGlobals.getSession().getAccountManager().getAccountById(accountId);
                } else
                {
                    acct = AppGlobals.getSession().getAccountManager().getAccountByKey(accountName);
                }

                if (acct == null) return;
                setAccount(acct);

                FullMailMessage msg = AppGlobals.getSession().getFullMessage(acct.getAccountId(), lid);

                // Set before onActivityCreated calls updateSignature, which then leaves the
                // draft's body alone.
                setMessageLoaded(true);

                if (msg == null)
                {
                    if (!checkOnline(true)) return;

                    if (listener != null) listener.onPositionChanged(0);

                    AppGlobals.getSession().getSyncManager().fetchMessage(folderName, lid, false, acct);

                    selectAccountForAddress(acct.getEmail(), acct.getAccountId());

                    // loadMessageListener handles the fetch reply that carries this lid.
                    setLoadRequestId(lid);
                } else
                {
                    // remember the original ids the message refers to
                    int folderId;
                    // The original context comes from a DraftMessage's own fields; for other
                    // messages the account index is used, no source message, and the local id when
                    // the message is flagged as draft.
                    if (msg instanceof DraftMessage)
                    {
                        folderId = ((DraftMessage) msg).getOriginalAccountId();
                    } else
                    {
                        folderId = msg.getAccountIndex();
                    }
                    if (this.accountId != folderId)
                    {
                        this.accountId = folderId;
                    }

                    int messageId;
                    if (msg instanceof DraftMessage)
                    {
                        messageId = ((DraftMessage) msg).getOriginalMessageId();
                    } else
                    {
                        // A non-draft message has no original message, so srcMessageId gets -1.
                        messageId = -1;
                    }
                    if (srcMessageId != messageId)
                    {
                        srcMessageId = messageId;
                    }

                    int draftId = -1;
                    if (msg instanceof DraftMessage)
                    {
                        draftId = ((DraftMessage) msg).getOriginalDraftId();
                    } else if (msg.getFlags().isDraft())
                    {
                        draftId = msg.getLocalId();
                    }
                    if (originalDraftId != draftId)
                    {
                        originalDraftId = draftId;
                    }

                    MailMessage tempMsg = buildComposeHeader(msg, acct, finalBundle);
                    if (tempMsg != null)
                    {
                        tempMsg.setDraftLid(lid);
                        tempMsg.setDraftMsgFolder(folderName);
                        tempMsg.setDraftMsgUid(Integer.toString(lid));
                        String msgType = tempMsg.getFromAddress();
                        // The from address is used as the sender address when present,
                        // falling back to the account email.
                        String email = msgType != null ? msgType : acct.getEmail();

                        // The sender is chosen from the draft's from address, or the account email
                        // when it has none.
                        selectAccountForAddress(email, tempMsg.getDraftAccountId());

                        loadMessage(tempMsg, true, false);
                    }
                }
            } else if (composeType == 6)
            {
                loadFromExtras(bundle, new ComposeCallback()
                {
                    @Override
                    public void onMessageLoaded(MailMessage msg)
                    {
                        setMessage(msg);
                    }
                });
            } else if (composeType == 7 || composeType == 8 || composeType == 9)
            {
                int orfId = bundle.getInt("replyOrForwardMessageId");
                String folderName = bundle.getString("folderName");
                int accountId = bundle.getInt("accountId");
                setAccount(AppGlobals.getSession().getAccountManager().getAccountById(accountId));
                // The stored list row holds no Cc, attachments or body: the full message is the
                // one parsed from the server's reply (the reader's, or fetched here).
                draftMessage = AppGlobals.getSession().getMessageCache().lookupFull(account.getAccountId(), orfId);
                if (draftMessage == null)
                {
                    // message not loaded yet, so request it
                    if (listener != null) listener.onPositionChanged(0);

                    AppGlobals.getSession().getSyncManager().fetchMessage(folderName, orfId, false, account);

                    // The form is not a draft; the fetched source is rebuilt through the pending
                    // action.
                    setMessageLoaded(false);

                    String replyFromEmail = bundle.getString("replyFwdFromEmail");
                    String email = TextUtils.isEmpty(replyFromEmail) ? account.getEmail() : replyFromEmail;

                    selectAccountForAddress(email, account.getAccountId());

                    setLoadRequestId(orfId);

                    setPendingAction(composeType);
                } else
                {
                    loadFromExtras(Utils.buildComposeBundle(composeType, draftMessage, account), new ComposeCallback()
                    {
                        @Override
                        public void onMessageLoaded(MailMessage msg)
                        {
                            String replyFromEmail = finalBundle.getString("replyFwdFromEmail");
                            String email = TextUtils.isEmpty(replyFromEmail) ? account.getEmail() : replyFromEmail;

                            selectAccountForAddress(email, account.getAccountId());

                            loadMessage(msg, false, false);
                        }
                    });
                }
            } else if (composeType == 10)
            {
                // Type 10 reads the original share intent from the arguments.
                Intent incomingIntent = (Intent) bundle.getParcelable("shareIntent");
                if (incomingIntent != null) handleIncomingIntent(incomingIntent);
            } else
            {
                Logger2.debug("ExampleMail - ComposeMessageFragment", "Message is a reply or forward");
                loadFromExtras(bundle, new ComposeCallback()
                {
                    @Override
                    public void onMessageLoaded(MailMessage msg)
                    {
                        String replyFromEmail = finalBundle.getString("replyFwdFromEmail");
                        String email = TextUtils.isEmpty(replyFromEmail) ? account.getEmail() : replyFromEmail;
                        selectAccountForAddress(email, msg.getDraftAccountId());

                        setMessage(msg);
                    }
                });
            }
        }
    }

    /**
     * Returns false when offline; with showDialog, a non-cancelable offline dialog is posted after
     * 10 ms, whose OK hides the keyboard and calls listener.onUpdate.
     */
    private boolean checkOnline(boolean showDialog)
    {
        if (!AppGlobals.getSession().isOnline())
        {
            if (showDialog)
            {
                rootView.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final MessageListener listener = getListener();
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
                        adb.setCancelable(false);
                        adb.setMessage(R.string.offline_error);
                        adb.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                View focusView = getActivity().getWindow().getCurrentFocus();

                                KeyboardUtils.hideKeyboard(getActivity(), focusView);

                                if (listener != null) listener.onUpdate();
                            }
                        });
                        if (Utils.isFragmentAlive(ComposeMessageFragment.this)) adb.show();
                    }
                }, 10);
            }
            return false;
        }
        return true;
    }

    /**
     * Sets the message's account index to the given account before converting it; returns null for
     * a null message.
     */
    private MailMessage buildComposeHeader(FullMailMessage draftMessage2, Account account, Bundle bundle)
    {
        MailMessage msg = null;

        if (draftMessage2 != null)
        {
            draftMessage2.setAccountIndex(account.getAccountId());

            msg = buildDraftFromMessage(draftMessage2, bundle);
        }

        return msg;
    }

	/**
	 * Converts a fetched message into a compose message: recipients, attachments, sender, original
	 * context (only fields still negative are filled), subject, quoted body with inline images
	 * queued for download, and draft ids from the message's local id.
	 */
	private MailMessage buildDraftFromMessage(FullMailMessage message, Bundle args) {
		String fromEmail;
		MailMessage composeDraft = new MailMessage(-1);
		composeDraft.setToList(message.getRecipients());
		composeDraft.setCcRecipients(message.getCcList());
		composeDraft.setBccRecipients(message.getBccList());
		ArrayList<AttachmentLink> attachmentLinks = message.getAttachments2();
		composeDraft.setAttachments(attachmentLinks);
		Account fromAccount = AppGlobals.getSession().getAccountManager().findAccountById(message.getAccountIndex());
		composeDraft.setFromAccount(fromAccount);
		if (message.getSender() != null)
			composeDraft.setFromAddress(message.getSender().getAddress());
		if (fromAccount != null)
			composeDraft.setDraftAccountId(fromAccount.getAccountId());
		if (message instanceof DraftMessage) {
			if (accountId < 0)
				accountId = ((DraftMessage) message).getOriginalAccountId();
			if (originalDraftId < 0)
				originalDraftId = ((DraftMessage) message).getOriginalDraftId();
			if (srcMessageId < 0)
				srcMessageId = ((DraftMessage) message).getOriginalMessageId();
		} else {
			// For a non-draft source, a message in a drafts folder supplies its local id as
			// originalDraftId.
			if (accountId < 0)
				accountId = message.getAccountIndex();
			if (originalDraftId < 0)
				originalDraftId = MailFolder.isDraftsName(message.getFolder()) ? message.getLocalId() : -1;
			// In this branch a positive draft id clears srcMessageId, so afterwards originalDraftId and
			// srcMessageId are never both positive.
			if (originalDraftId > 0)
				srcMessageId = -1;
		}
		composeDraft.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);
		String messageTitle = message.getSubject();
		int composeMsgType = -1;
		boolean noSubjectForForward = false;
		if (args != null) {
			composeMsgType = args.getInt("com.garrobex.mobile.mail.ui.compose.composeType");
			noSubjectForForward = (4 == composeMsgType);
		}
		// An empty subject stays empty for compose type 4 and becomes the no_subject string for
		// any other type or when there are no args.
		composeDraft.setTitle(((TextUtils.isEmpty(messageTitle) && (args == null || (args != null && !noSubjectForForward))) ? getString(R.string.no_subject) : messageTitle));
		String previewText;
		String messageBody;
		String folderName;
		ArrayList<AttachmentLink> inlines = message.getInlines();
		// Either inline copies re-pointed at the original ids are used, or the message's own
		// inlines with its local and unique ids.
		if (!AppGlobals.getSession().keepsOriginalInlines()) {
			int originalAccountId = composeDraft.getOriginalAccountId();
			int originalMsgId = composeDraft.getOriginalDraftId();
			// A non-positive original draft id falls back to the mailbox id. copyAttachments may
			// replace it further, but only in its own copy.
			if (originalMsgId <= 0)
				originalMsgId = composeDraft.getOriginalSrcMsgId();
			ArrayList<AttachmentLink> inlineList = copyAttachments(inlines, originalAccountId, originalMsgId);
			registerInlineImages(originalAccountId, originalMsgId, originalMsgId, inlineList);
			messageBody = getQuotedHtmlWithImages(message, originalAccountId, inlineList);
		} else {
			registerInlineImages(message.getAccountIndex(), message.getLocalId(), message.getUniqueId(), inlines);
			messageBody = getQuotedHtml(message, fromAccount);
		}

		if (!TextUtils.isEmpty(messageBody)) {
			previewText = messageBody;
			// The plain body is the quoted HTML rendered as text.
			fromEmail = Html.fromHtml(messageBody).toString();
		} else {
			previewText = "";
			fromEmail = "";
		}
		folderName = fromEmail;
		messageBody = previewText;
		composeDraft.setRichBody(messageBody);
		composeDraft.setPlainBody(folderName);
		// Draft lid and priority are both the source's local id; changeFromAccount reads the
		// priority as source id.
		composeDraft.setDraftLid(message.getLocalId());
		composeDraft.setInlineFlag(message.hasInlines());
		composeDraft.setPriority(message.getLocalId());
		composeDraft.setParentMessageId(message.getMessageId());

		Boolean hasInles = message.hasInlines();
		ArrayList<AttachmentLink> inlinesAttachs = message.getInlines();

		Logger2.debug("createDraftComposeMessageFromFullMessage", "hasInles:" + hasInles + ", inlines.count():" + (inlinesAttachs == null ? 0 : inlinesAttachs.size()));
		if (inlinesAttachs != null && !inlinesAttachs.isEmpty()) {
			composeDraft.setInlineFlag(true);
			composeDraft.setInlineAttachments(inlinesAttachs);
		}
		composeDraft.setDraftMsgFolder(message.getFolder());
		composeDraft.setDraftMsgUid(Integer.toString(message.getLocalId()));
		// The source message uid and folder are set only when there are regular attachments.
		if (attachmentLinks != null && attachmentLinks.size() > 0) {
			composeDraft.setSourceMsgUid(Integer.toString(message.getLocalId()));
			composeDraft.setSourceMsgFolder(message.getFolder());
		}
		return composeDraft;
	}

	/**
	 * Copies each inline link with the given account id, msgId in its size field and a rebuilt
	 * download URL; the originals are untouched. Example: msgId 0 and a first inline of size 77
	 * give every copy 77.
	 */
	private ArrayList<AttachmentLink> copyAttachments(ArrayList<AttachmentLink> inlines, int accountId, int msgId) {
		ArrayList<AttachmentLink> inlineList = new ArrayList<AttachmentLink>();
		if (inlines != null && !inlines.isEmpty()) {
			for (AttachmentLink inlineLink : inlines) {
				AttachmentLink inlineLinkCopy = new AttachmentLink();
				inlineLinkCopy.copyFrom(inlineLink);
				inlineLinkCopy.setAccountId(accountId);
				// once taken from the first inline, the id is reused for the following ones
				if (msgId <= 0)
					msgId = inlineLink.getSize();
				inlineLinkCopy.setSize(msgId);
				inlineLinkCopy.setDownloadUrl(AttachmentLink.buildSaveUrl(inlineLinkCopy, msgId));
				inlineLinkCopy.setToken(inlineLink.getToken());
				inlineList.add(inlineLinkCopy);
			}
		}
		return inlineList;
	}

	/**
	 * Resolution order: the accountId argument, then replyFwdFromEmail as an account key ignoring
	 * case, then the current account; null if all fail.
	 */
	Account resolveAccount(Bundle args) {
		Account fromAccount = null;
		String pReplyFwdFromEmail = args.getString("replyFwdFromEmail");
		if (args.containsKey("accountId")) {
			int accountId = args.getInt("accountId");
			fromAccount = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
		}
		if (fromAccount == null)
			fromAccount = AppGlobals.getSession().getAccountManager().findAccountByKeyIgnoreCase(pReplyFwdFromEmail);
		if (fromAccount == null && account != null)
			fromAccount = account;
		return fromAccount;
	}

	/**
	 * For a positive replyOrForwardMessageId, resolves the account and loads the source; when
	 * image blocking applies a dialog asks first, and fillComposeMessage runs from its buttons.
	 * Without a source id, or when the source is not available, fillComposeMessage runs with no
	 * message. An unresolved account returns without calling callback.
	 */
	private void loadFromExtras(final Bundle args, final ComposeCallback callback) {
		Logger2.debug("AolMail - ComposeMessageFragment", "getComposeMessageFromExtras");
		if (args == null)
			return;
		int sourceMessageId = -1;
		boolean skipReplyForward = true;
		if (((sourceMessageId = args.getInt("replyOrForwardMessageId", -1)) > 0)) {
			Account fromAccount = resolveAccount(args);
			if (fromAccount == null) {
				Logger2.error("getComposeMessageFromExtras(), reply/forward cannt resolve the account");
				Utils.logException(new Exception("getComposeMessageFromExtras(), reply/forward cannt resolve the account"));
				return;
			}
			setAccount(fromAccount);
			draftMessage = AppGlobals.getSession().getFullMessage(account.getAccountId(), sourceMessageId);
			if (draftMessage != null) {

				AppGlobals.getSession().getMessageCache().store(draftMessage);

				if (autoSaveEnabled && draftMessage != null) {
					blockImages = (hasInlineImages(draftMessage) && shouldBlockImages((com.garrobex.mobile.mailcore.calendar.MailMessage) draftMessage));
					if (blockImages) {
						AlertDialog.Builder builderSave = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
						builderSave.setMessage(((this.composeType != 3 && this.composeType != 9) ? R.string.compose_show_blocked_image_for_reply : R.string.compose_show_blocked_image));
						builderSave.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// OK shows the images by clearing blockImages; Cancel keeps them
								// blocked.
								blockImages = false;
								fillComposeMessage(args, draftMessage, blockImages, callback);
							}
						});
						builderSave.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								fillComposeMessage(args, draftMessage, blockImages, callback);
							}
						});
						builderSave.setCancelable(false);

						if (Utils.isFragmentAlive(ComposeMessageFragment.this)) {
							builderSave.show();
						}
					} else
						fillComposeMessage(args, draftMessage, false, callback);
					skipReplyForward = false;

				} else if (draftMessage != null) {
					fillComposeMessage(args, draftMessage, false, callback);
					skipReplyForward = false;
				}
				// The preference is consumed once, so later loads do not ask again.
				autoSaveEnabled = false;
			}
		}
		if (skipReplyForward)
			fillComposeMessage(args, null, false, callback);
	}

	/**
	 * Returns the rewritten HTML only when Utils reports a change; on any error the input comes
	 * back.
	 */
	private String hideBlockedImages(String messageBody, String state) {
		try {
			Utils.HtmlResult result = Utils.showOrHideImages(messageBody, state);
			if (result.changed)
				messageBody = result.html;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
		return messageBody;
	}

	/**
	 * True when the message lists inline attachments or the string from getAccountId, which this
	 * class treats as the HTML body, contains images; errors give false.
	 */
	private boolean hasInlineImages(FullMailMessage fullMessage) {
		boolean hasAttach = false;
		try {
			if (fullMessage != null) {
				ArrayList<AttachmentLink> inlines = fullMessage.getInlines();
				if (inlines != null && inlines.size() > 0)
					hasAttach = true;
				if (!hasAttach) {
					String body = fullMessage.getAccountId();
					hasAttach = Utils.hasImages(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
		return hasAttach;
	}

	/**
	 * Builds a fresh message from the bundle and optional source and hands it to callback. Without
	 * a source the sender comes from the accountId argument or setupFromAccount. For a reply or
	 * forward with a source, the quoted body is built, images hidden when noImage, and inline
	 * images queued for download.
	 */
	private void fillComposeMessage(Bundle args, FullMailMessage fullMessage, boolean noImage, ComposeCallback callback) {
		MailMessage draftCompose = new MailMessage(-1);

		int composeType = args.getInt("com.garrobex.mobile.mail.ui.compose.composeType");

		if (fullMessage == null) {
			if (args.containsKey("accountId")) {
				int targetAccountId = args.getInt("accountId");
				selectAccountForAddress(AppGlobals.getSession().getAccountManager().findAccountById(targetAccountId).getEmail(), targetAccountId);
			}
			if (account == null) {
				setupFromAccount();
			}
			if (account != null) {
				draftCompose.setDraftAccountId(account.getAccountId());
			}
		} else {
			draftCompose.setDraftAccountId(fullMessage.getAccountIndex());
		}

		ArrayList<EmailAddress> argsToRecipient = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient");
		ArrayList<EmailAddress> argsCcRecipient = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.ccRecipients");
		ArrayList<AttachmentLink> argsAttachment = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.attachedParts");
		int originalMessageId = args.getInt("replyOrForwardMessageId", -1);

		String messageTitle = args.getString("com.garrobex.mobile.mail.ui.compose.subject");
		if (TextUtils.isEmpty(messageTitle)) {
			// Type 6 keeps an empty subject; every other type gets the no_subject string.
			messageTitle = (composeType != 6 ? getString(R.string.no_subject) : "");
		}
		// A positive source id goes into srcMessageId and forces originalDraftId to -1. Otherwise
		// originalDraftId comes from the draft, or from the message id when it sits in Drafts.
		if (originalMessageId > 0) {
			srcMessageId = originalMessageId;
		} else
			srcMessageId = -1;
		// A positive source id clears originalDraftId; otherwise a source supplies its original
		// draft id, or its local id when it lies in a drafts folder.
		if (srcMessageId == -1) {
			if (fullMessage != null) {
				originalDraftId = (fullMessage instanceof DraftMessage) ? ((DraftMessage) fullMessage).getOriginalDraftId()
						: (MailFolder.isDraftsName(fullMessage.getFolder()) ? fullMessage.getLocalId() : -1);
			}
		} else {
			originalDraftId = -1;
		}
		if (fullMessage != null) {
			int origAccountId = (fullMessage instanceof DraftMessage) ? ((DraftMessage) fullMessage).getOriginalAccountId() : fullMessage.getAccountIndex();
			if (accountId != origAccountId)
				accountId = origAccountId;
		}

		draftCompose.setOriginalDraftContext(accountId, originalDraftId, srcMessageId);

		String messageBody = null, fromEmail, folderName = null;
		// The quoted body is built only with a positive source id; an unresolved account stops
		// here without calling callback.
		if (originalMessageId > 0) {
			Account fromAccount = resolveAccount(args);
			if (fromAccount == null) {
				Logger2.error("getComposeMessageFromExtras(), reply/forward cannt resolve the account");
				Utils.logException(new Exception("getComposeMessageFromExtras(), reply/forward cannt resolve the account"));
				return;
			}
			if (fullMessage != null) {
				int originalAccountId = draftCompose.getOriginalAccountId();
				int originalMsgId = draftCompose.getOriginalDraftId();
				if (originalMsgId <= 0) {
					originalMsgId = draftCompose.getOriginalSrcMsgId();
				}
				ArrayList<AttachmentLink> inlines = fullMessage.getInlines();
				ArrayList<AttachmentLink> inlineList = copyAttachments(inlines, originalAccountId, originalMsgId);
				if (!noImage) {
					if (!AppGlobals.getSession().keepsOriginalInlines()) {
						registerInlineImages(originalAccountId, originalMsgId, originalMsgId, inlineList);
					} else {
						registerInlineImages(fullMessage.getAccountIndex(), fullMessage.getLocalId(), fullMessage.getUniqueId(), inlines);
					}
				}
				if (!AppGlobals.getSession().keepsOriginalInlines()) {
					messageBody = getQuotedHtmlWithImages(fullMessage, originalAccountId, inlineList);
				} else {
					messageBody = getQuotedHtml(fullMessage, fromAccount);
				}
				if (!TextUtils.isEmpty(messageBody)) {
					// noImage hides the images inside the quoted HTML.
					if (noImage) {
						messageBody = hideBlockedImages(messageBody, "hide");
					}
					fromEmail = Html.fromHtml(messageBody).toString();
				} else {
					messageBody = "";
					fromEmail = "";
				}
				folderName = fromEmail;

				Boolean hasInles = fullMessage.hasInlines();
				ArrayList<AttachmentLink> inlines2 = fullMessage.getInlines();
				Logger2.debug("getComposeMessageFromExtras", "hasInles:" + hasInles + ", inlines.count():" + (inlines2 == null ? 0 : inlines2.size()));
				if (inlines2 != null && !inlines2.isEmpty() && !noImage) {
					draftCompose.setInlineFlag(true);
					draftCompose.setInlineAttachments(inlines2);
				}
				draftCompose.setInlineFlag(fullMessage.hasInlines());
				draftCompose.setPriority(fullMessage.getLocalId());

			}
		}
		String refId = args.getString("parentMessageID");
		String remoteId = args.getString("sourceMessageID");
		String localId = args.getString("sourceMessageFolder");
		draftCompose.setParentMessageId(refId);

		// Types 1, 2, 7 and 8 set their extra reply fields, then fall through to share the source
		// message uid and folder assignment of types 3 and 9. Only type 3 also sets forwardOf.
		switch (composeType) {
			case 1:
			case 2:
			case 7:
			case 8:
				draftCompose.setInReplyTo(originalMessageId);
				draftCompose.setAnswerUid(remoteId);
				draftCompose.setAnswerFolder(localId);
				// falls through
			case 3:
			case 9:
				if (composeType == 3) {
					draftCompose.setForwardOf(originalMessageId);
				}
				draftCompose.setSourceMsgUid(remoteId);
				draftCompose.setSourceMsgFolder(localId);
				break;
			default:
				break;
		}

		if (argsToRecipient != null) {
			draftCompose.setToList(argsToRecipient);
		}
		if (argsCcRecipient != null) {
			draftCompose.setCcRecipients(argsCcRecipient);
		}
		if (argsAttachment != null) {
			draftCompose.setAttachments(argsAttachment);
		}
		draftCompose.setTitle(messageTitle);
		if (composeType != 6) {
			draftCompose.setRichBody(messageBody);
			draftCompose.setPlainBody(folderName);
		}

		// getLong returns 0 when the date is missing, which buildReplyHeader treats as no date.
		Long originalEmailSentDate = args.getLong("originalEmailSentDate");
		ArrayList<EmailAddress> originalEmailToRecipients = args.getParcelableArrayList("originalEmailToRecipients");
		ArrayList<EmailAddress> originalEmailCCRecipients = args.getParcelableArrayList("originalEmailCCRecipients");
		String originalEmailFrom = args.getString("originalEmailFrom");
		String originalDisplayNameFrom = args.getString("originalDisplayNameFrom");
		Context context = AppGlobals.getSession().getContext();

		buildReplyHeader(context, draftCompose, originalEmailFrom, originalDisplayNameFrom, originalEmailToRecipients, originalEmailCCRecipients,
				originalEmailSentDate, messageTitle);

		if (callback != null)
			callback.onMessageLoaded(draftCompose);
	}

	/**
	 * Builds two HTML strings from the original's metadata: a From/Date/Subject/To/Cc block stored
	 * through setBccList, read as forward header by fillComposeFields, and an "On <date> <name>
	 * <address> wrote:" line stored through setThreadId, read as reply header. Values are
	 * HTML-escaped and missing parts skipped.
	 */
	public void buildReplyHeader(Context context, MailMessage draftCompose, String originalEmailFrom, String originalDisplayNameFrom,
			ArrayList<EmailAddress> originalEmailToRecipients, ArrayList<EmailAddress> originalEmailCCRecipients, Long originalEmailSentDate, String messageTitle) {

		String fullHeader = "";
		String fromEmail, toEmail, ccEmail;
		if (!TextUtils.isEmpty(originalEmailFrom)) {
			fromEmail = escapeHtml(originalEmailFrom);
			// Angle brackets are written as &#60; and &#62; so the address displays literally
			// instead of being parsed as a tag.
			fromEmail = escapeHtml(originalDisplayNameFrom) + " &#60;" + fromEmail + "&#62;";
			fromEmail = context.getString(R.string.reply_forward_header_from, fromEmail);
			fullHeader += "<br/>" + fromEmail;
		}
		String sentDate = "";
		// A date of 0 leaves sentDate empty, so the "wrote:" line has no date.
		if (originalEmailSentDate != 0) {
			Date sentDateObj = new Date();
			sentDateObj.setTime(originalEmailSentDate);

			SimpleDateFormat longFormat = new SimpleDateFormat(context.getString(R.string.date_format_for_reply_msg_header), AppGlobals.getLocale());
			SimpleDateFormat timeFormat = DateTimeUtils.getCardTimeFormat();

			sentDate = longFormat.format(sentDateObj) + " " + getString(R.string.date_format_message_header_details_at_string) + " " + timeFormat.format(sentDateObj);
			fullHeader += "<br/>" + context.getString(R.string.reply_forward_header_date, sentDate);
		}
		if (!TextUtils.isEmpty(messageTitle)) {
			messageTitle = context.getString(R.string.reply_forward_header_subject) + " " + escapeHtml(messageTitle);
			fullHeader += "<br/>" + messageTitle;
		}

		if (originalEmailToRecipients != null) {
			toEmail = "";
			for (int i = 0; i < originalEmailToRecipients.size(); i++) {
				if (originalEmailToRecipients.get(i) != null) {
					String sCurrentName = originalEmailToRecipients.get(i).getName();
					String sCurrentAddress = originalEmailToRecipients.get(i).getAddress();
					String currentEmailID = escapeHtml(sCurrentName) + (!TextUtils.isEmpty(sCurrentAddress) ? " &#60;" + escapeHtml(sCurrentAddress) + "&#62;" : "");

					if (!TextUtils.isEmpty(currentEmailID)) {
						if (!TextUtils.isEmpty(toEmail)) {
							toEmail += ", ";
						}
						toEmail += currentEmailID;
					}
				}
			}
			if (!TextUtils.isEmpty(toEmail)) {
				toEmail = context.getString(R.string.reply_forward_header_to, toEmail);
				fullHeader += "<br/>" + toEmail;
			}
		}
		if (originalEmailCCRecipients != null) {
			ccEmail = "";
			for (int i = 0; i < originalEmailCCRecipients.size(); i++) {
				if (originalEmailCCRecipients.get(i) != null) {
					String sCurrentName = originalEmailCCRecipients.get(i).getName();
					String sCurrentAddress = originalEmailCCRecipients.get(i).getAddress();
					String currentEmailID = escapeHtml(sCurrentName) + (!TextUtils.isEmpty(sCurrentAddress) ? " &#60;" + escapeHtml(sCurrentAddress) + "&#62;" : "");

					if (!TextUtils.isEmpty(currentEmailID)) {
						if (!TextUtils.isEmpty(ccEmail)) {
							ccEmail += ", ";
						}
						ccEmail += currentEmailID;
					}
				}
			}
			if (!TextUtils.isEmpty(ccEmail)) {
				ccEmail = context.getString(R.string.reply_forward_header_cc, ccEmail);
				fullHeader += "<br/>" + ccEmail;
			}
		}
		String remoteId = String.format("<span style=\"font-size:14px; color:#999999;\">On %s %s &#60;<span style=\"color:#0000A0\">%s</span>&#62; wrote:</span>", sentDate, escapeHtml(originalDisplayNameFrom), escapeHtml(originalEmailFrom));

		draftCompose.setBccList(fullHeader);
		draftCompose.setThreadId(remoteId);
	}

	/**
	 * Null passes through as null.
	 */
	private static String escapeHtml(String text) {
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Blocks images only when the preference is on, the message is not flagged by
	 * MessageFilter.isBlocked, is not from the user and fails the good-mail check, and its stored
	 * flags allow neither images nor good mail.
	 */
	public boolean shouldBlockImages(com.garrobex.mobile.mailcore.calendar.MailMessage fullMessage) {
		boolean shouldBlock = false;
		AccountManager manager = AppGlobals.getSession().getAccountManager();
		boolean shouldDownloadImages = false;
		if (AppGlobals.getSession().getPreferences(getActivity()).isHideImageFromUnknownSender()) {
			shouldBlock = (!MessageFilter.getInstance().isBlocked(fullMessage, manager) && !fullMessage.isFromMe() && !fullMessage
					.isGoodMailCheck());

			if (shouldBlock) {
				Capabilities flags = QueryHelper.getMessageFlags(getActivity(), fullMessage.getLocalId(), fullMessage.getAccountIndex());
				if (flags != null && (flags.showImages || flags.goodMail))
					shouldDownloadImages = true;
			}
		}
		shouldBlock = (shouldBlock && !shouldDownloadImages);
		return shouldBlock;
	}

	private static void moveCursorToEnd(EditText editor) {
		editor.setSelection(editor.getText()
				.length());
	}

	/**
	 * Removes every quote marker; strings shorter than the marker or without it are returned
	 * unchanged.
	 */
	public static String stripQuoteMarker(String s) {
		if (!TextUtils.isEmpty(s) && s.length() >= quoteMarkerLength
				&& s.indexOf("<div class=\"device_aol_et_org_dt_dd_quote\"></div>") >= 0)
			return s.replaceAll("<div class=\"device_aol_et_org_dt_dd_quote\"></div>", "");
		return s;
	}

	public static com.garrobex.mobile.mailcore.account.MailMessage copyMessage(com.garrobex.mobile.mailcore.account.MailMessage originalMessage) {

		return Utils.removeQuotedTextPlaceholders(originalMessage);
	}

	/**
	 * Returns the message with inline images embedded when it has inline attachments, else the
	 * same object.
	 */
	public static com.garrobex.mobile.mailcore.account.MailMessage prepareMessage(com.garrobex.mobile.mailcore.account.MailMessage originalMessage) {

		originalMessage.hasInlineFlag();
		ArrayList<AttachmentLink> ia = originalMessage.getInlineAttachments();
		// Only messages with inline images need them embedded
		if (ia != null && ia.size() > 0)
			return Utils.embedInlineImages(originalMessage);
		else
			return originalMessage;
	}

	/**
	 * Shows the reply-type label in the toolbar text; tapping it opens showReplyMenu.
	 */
	private void setupSummaryView() {
		statusText.setText(getReplyOptionString(composeType));
		BackgroundDrawables.setDefaultBackground(statusText);
		statusText.setVisibility(View.VISIBLE);
		statusText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showReplyMenu();
			}
		});
	}

	/**
	 * Returns toString of a value of any type, e.g. a CharSequence extra, or null when absent.
	 */
	private String getBundleString(Bundle extras, String extraName) {

		if (extras != null) {
			Object obj = extras.get(extraName);

			if (obj != null)
				return obj.toString();
		}

		return null;
	}

	/**
	 * URL-decodes as UTF-8, so "a%20b" gives "a b"; malformed input such as "%zz" comes back
	 * unchanged.
	 */
	private static String decodeOrRaw(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Uses the string from getAccountId as HTML when present, resolving inline references and
	 * cutting at the image attachment header; otherwise the string from getTag as text with each
	 * line break turned into "<br />", e.g. "a\r\nb" gives "a<br />b", or two <br> when both are
	 * empty.
	 */
	private String getQuotedHtml(FullMailMessage message, com.garrobex.mobile.mailcore.account.Account messageAccount) {
		String body = "";
		if (message != null) {
			String html = message.getAccountId();
			if (!TextUtils.isEmpty(html)) {
				String fixedHtml = html;
				body = AppGlobals.getSession().getAttachmentManager().replaceInlineRefsInMessage(fixedHtml, message, messageAccount);
				// Drop the image attachment header and everything after it
				if (body.contains("<div id='AOLImageAttachmentHeader'")) {
					body = body.substring(0, body.indexOf("<div id='AOLImageAttachmentHeader'"));
				}
			}
			else {
				String text = message.getTag();
				if (!TextUtils.isEmpty(text)) {
					body = text.replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
				}
				else {
					body = "<br><br>";
				}
			}
		}
		return body;
	}

	/**
	 * Same as getQuotedHtml, but inline references resolve against the given images and account
	 * id.
	 */
	private String getQuotedHtmlWithImages(FullMailMessage message, int messageAccountId, ArrayList<AttachmentLink> images) {
		String body = "";
		if (message != null) {
			String html = message.getAccountId();
			if (!TextUtils.isEmpty(html)) {
				String fixedHtml = html;
				body = AppGlobals.getSession().getAttachmentManager().replaceInlineRefs(fixedHtml, messageAccountId, images);
				// Drop the image attachment header and everything after it
				if (body.contains("<div id='AOLImageAttachmentHeader'")) {
					body = body.substring(0, body.indexOf("<div id='AOLImageAttachmentHeader'"));
				}
			}
			else {
				String text = message.getTag();
				if (!TextUtils.isEmpty(text)) {
					body = text.replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
				}
				else {
					body = "<br><br>";
				}
			}
		}
		return body;
	}

	/**
	 * Reads subject, title, text, HTML and addresses from a share intent. A String[] EXTRA_EMAIL
	 * is taken whole; a string one is parsed like a mailto URI split on "&". The body is the
	 * title, the text, then attachmentSizeText; after scrollDelay the fields, signature, HTML
	 * quote and recipients are applied if still attached.
	 */
	@SuppressLint("InlinedApi")
	void populateFromIntent(Intent intent, final String attachmentSizeText) {
		Bundle extras = intent != null ? intent.getExtras() : null;

		if (extras != null) {

			try {
				String subject = null;
				String title = null;
				String text = null;
				String html = null;
				subject = getBundleString(extras, Intent.EXTRA_SUBJECT);
				title = getBundleString(extras, Intent.EXTRA_TITLE);
				text = getBundleString(extras, Intent.EXTRA_TEXT);
				html = getBundleString(extras, Intent.EXTRA_HTML_TEXT);
				String cc = "";
				ArrayList<String> list = new ArrayList<String>();

				Object emailsObject = extras.get(Intent.EXTRA_EMAIL);
				if (emailsObject != null) {

					if (emailsObject instanceof String[]) {
						String[] emails = (String[]) emailsObject;
						list = new ArrayList<String>(Arrays.asList(emails));
					}
					else {
						String reply = getBundleString(extras, Intent.EXTRA_EMAIL);
						if (!TextUtils.isEmpty(reply)) {

							String[] fields = TextUtils.split(reply, "&");

							if (fields != null && fields.length > 0) {

								boolean firstField = true;

								for (String field:fields) {
									if (!TextUtils.isEmpty(field)) {

										field = field.trim();

										if (firstField) {
											// The addresses (after "mailto:", if given), comma-separated, stand
											// before "?"; each is taken if it validates. The first field follows.
											if (field.startsWith("mailto:"))
												field = field.substring("mailto:".length());
											int pos = field.indexOf('?');
											if (pos > 0)
												for (String address : TextUtils.split(field.substring(0, pos), ","))
													if (isAddressValid(address))
														list.add(address);
											if (pos >= 0)
												field = field.substring(pos + 1);
										}

										String[] parts = TextUtils.split(field, "=");
										if (parts != null && parts.length >= 2) {
											String key = parts[0];
											// The value is all after the first "=", so "subject=a=b" yields "a=b".
											String value = decodeOrRaw(field.substring(key.length() + 1));

											if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {

												if (key.equalsIgnoreCase("to")) {
													list.add(value);
												}
												else if (key.equalsIgnoreCase("subject")) {
													subject = value;
												}
												else if (key.equalsIgnoreCase("body")) {
													text = value;
												}
												else if (key.equalsIgnoreCase("cc")) {
													cc = value;
												}
											}
										}

										// A field without "=" is taken as bare comma-separated addresses,
										// each if it validates.
										if (parts != null && parts.length == 1) {
											for (String email : TextUtils.split(parts[0], ","))
												if (isAddressValid(email))
													list.add(email);
										}
									}
									firstField = false;
								}
							}
						}
						else {
							text = decodeOrRaw(reply);
						}
					}
				}

				final StringBuilder sb = new StringBuilder();

				// Example: title "T" and text "x" give "T\r\nx"; text alone gives "\r\n\r\nx".
				if (!TextUtils.isEmpty(title))
					sb.append(title);

				if (!TextUtils.isEmpty(text)) {
					if (!TextUtils.isEmpty(title))
						sb.append("\r\n");
					else {
						sb.append("\r\n\r\n");
					}
					sb.append(text);
				}

				if (!TextUtils.isEmpty(attachmentSizeText)) {
					// Adding the shared links to the body
					sb.append("\r\n\r\n");
					sb.append(attachmentSizeText);
				}
				// Without an account the active one is used, so a signature can be read.
				if (account == null && AppGlobals.getSession().getActiveAccount(true) != null)
					setAccount(AppGlobals.getSession().getActiveAccount(true));
				// Populate and set signature
				if (account != null) {
					signature = AppGlobals.getSession().getPreferences(getActivity(), account)
							.getAccountSignature(getResources().getString(R.string.default_signature)).trim();
				}

				final String cc2 = cc;
				final ArrayList<String> list2 = list;
				final String subj = subject;
				final String htmlText = html;

				// The fields are applied later and only while the fragment is still attached and
				// not detached.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!isAdded() || isDetached())
							return;
						fromEdit.setText(subj);

						final String signatureText = getString(R.string.compose_initial_content, signature);
						bodyEditor.append(Html.fromHtml(sb.toString() + signatureText));
						ComposeMessageFragment.this.attachmentSizeText = sb.toString();
						if (!TextUtils.isEmpty(htmlText))
						{
							originalHtml = htmlText;
							htmlInWebView = htmlText;
							loadBodyHtml(htmlText, false);
						}
						// Each To entry goes through addRecipientsIfNew, which also splits on
						// commas and skips addresses already present.
						if (!list2.isEmpty()) {
							for (String toRecipient:list2)
								addRecipientsIfNew(R.id.to_container, toRecipient);
						}
						if (!TextUtils.isEmpty(cc2))
							addRecipientsIfNew(R.id.cc_container, cc2);

						initSuggestions();
					}
				}, scrollDelay);

			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
		}
	}

	/**
	 * Handles SEND, SENDTO, VIEW and SEND_MULTIPLE. Each stream resolves to a path: web URLs go
	 * into the body as links, paths in the app's database or data directory and unresolved ones
	 * are skipped and logged, and local files become attachments when storage permission is
	 * granted. populateFromIntent then fills the text, and code 121 is reported when an attachment
	 * exceeded the limit.
	 */
	private void handleIncomingIntent(Intent intent) {

		String action = intent.getAction();
		if (action != null && action.length() > 0) {
			Logger2.debug("AolMail - ComposeMessageFragment", "Intent action type : " + action);
		}

		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			Logger2.debug("AolMail - ComposeMessageFragment", "Composing message from system with Intent.ACTION_SEND");
			final StringBuilder builder = new StringBuilder();

			// The account id comes from the message, then from the chosen account.
			int accountId = composeMessage != null ? composeMessage.getDraftAccountId() : -1;
			if (accountId < 0 && account == null) {
				setupFromAccount();
			}

			if (accountId < 0 && account != null) {
				accountId = account.getAccountId();
			}

			boolean isIntentVisitedForFragment = PermissionHelper.hasPermission(getActivity(),
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
			// Whether the storage permission has already been asked for
			boolean isAllIntentVisitedForFragment = isIntentVisitedForFragment;
			boolean isAllIntentAddedToFragment = true;

			if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					Logger2.debug("AolMail - ComposeMessageFragment", "Host " + uri.getHost() + " : || Path : " + uri.getPath() + " : || Encoded Path : "
							+ uri.getEncodedPath() + " || Scheme : " + uri.getScheme());
					String picturePath = FileUtils.getPathFromUri(getActivity(), uri);
					boolean isAltoBlockedFile = false;
					// A local path in the app's current database or data directory is refused.
					if (!TextUtils.isEmpty(picturePath) && !picturePath.contains("http://") && !picturePath.contains("https://"))
						isAltoBlockedFile = Utils.isCurrentDatabase(picturePath) || isInAppDataDir(picturePath);
					if (isAltoBlockedFile || TextUtils.isEmpty(picturePath)) {
						Logger2.error("AolMail - ComposeMessageFragment", "Could not handle intent data correctly, isAltoBlockedFile:" + isAltoBlockedFile + ", picturePath:"
								+ picturePath);
					}
					else if (picturePath.contains("http://") || picturePath.contains("https://")) {
						builder.append(picturePath).append("\n\n");
					}
					else {
						if (!isIntentVisitedForFragment) {
							isIntentVisitedForFragment = FileUtils.checkStoragePermission(getActivity(),
									ComposeMessageFragment.this, picturePath, true);
						}
						// Only the single-stream path may prompt for permission, and it is marked
						// as asked afterwards.
						isAllIntentVisitedForFragment = true;
						if (isIntentVisitedForFragment) {
							String mimeType = getActivity().getContentResolver()
									.getType(uri);
							// MIME type order: content resolver, then the intent's type, then one
							// derived from the path.
							if (TextUtils.isEmpty(mimeType)) {
								mimeType = intent.getType();
								if (TextUtils.isEmpty(mimeType)) {
									mimeType = Utils.getPathFromUri(picturePath);
								}
							}

							// The file name is the text after the last "/": "/sdcard/a/b.jpg"
							// gives "b.jpg".
							String fileName = picturePath.substring(picturePath.lastIndexOf('/') + 1);
							LocalAttachment attachment = new LocalAttachment((int) new File(picturePath).length(), fileName, mimeType, "0", true, 100,
									accountId, 0, picturePath, "0");
							isAllIntentAddedToFragment = addAttachment(attachment);
						}
						else {
							Toast.makeText(getActivity(), R.string.storage_permission_denied_compose_attachment,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_STREAM)) {
				ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (list != null) {
					int failedToAddCount = 0;
					for (Parcelable parcelable : list) {
						Uri uri = (Uri) parcelable;
						if (uri != null) {
							Logger2.debug("AolMail - ComposeMessageFragment", "Host " + uri.getHost() + " : || Path : " + uri.getPath() + " : || Encoded Path : "
									+ uri.getEncodedPath() + " || Scheme : " + uri.getScheme());
							String picturePath = FileUtils.getPathFromUri(getActivity(), uri);
							boolean isAltoFile = false;
							if (!TextUtils.isEmpty(picturePath) && !picturePath.contains("http://") && !picturePath.contains("https://"))
								isAltoFile = Utils.isCurrentDatabase(picturePath) || isInAppDataDir(picturePath);
							if (isAltoFile || TextUtils.isEmpty(picturePath)) {
								Logger2.error("AolMail - ComposeMessageFragment", "Could not handle intent data correctly");
							}
							else if (picturePath.contains("http://") || picturePath.contains("https://")) {
								builder.append(picturePath).append("\n\n");
							}
							else {
								// Only the first request for the permission shows the prompt
								if (!isAllIntentVisitedForFragment) {
									// Only the first stream asks with a prompt (true); later ones
									// check without it (false), and a grant is kept once given.
									isIntentVisitedForFragment = isIntentVisitedForFragment || FileUtils.checkStoragePermission(getActivity(),
											ComposeMessageFragment.this, picturePath, true);

									isAllIntentVisitedForFragment = true;
								}
								else {
									isIntentVisitedForFragment = isIntentVisitedForFragment || FileUtils.checkStoragePermission(getActivity(),
											ComposeMessageFragment.this, picturePath, false);
								}
								if (isIntentVisitedForFragment) {
									String mimeType = getActivity().getContentResolver()
											.getType(uri);
									// Here the path-derived type comes before the intent's type.
									if (TextUtils.isEmpty(mimeType)) {
										mimeType = Utils.getPathFromUri(picturePath);
										if (TextUtils.isEmpty(mimeType))
											mimeType = intent.getType();
									}
									String fName = picturePath.substring(picturePath.lastIndexOf('/') + 1);
									LocalAttachment attach = new LocalAttachment((int) new File(picturePath).length(), fName, mimeType, "0", true, 100,
											accountId, 0, picturePath, "0");

									// One refused attachment keeps the flag false for the rest.
									isAllIntentAddedToFragment = addAttachment(attach) && isAllIntentAddedToFragment;
								}
								else {
									failedToAddCount++;
								}
							}
						}
					}
					if (failedToAddCount > 0) {
						Toast.makeText(getActivity(), R.string.storage_permission_denied_compose_some_attachment, Toast.LENGTH_SHORT).show();
					}
				}
			}
			populateFromIntent(intent, builder.toString());
			if (!isAllIntentAddedToFragment) {
				MessageListener l = getListener();
				if (l != null)
					l.onSelectionChanged(121);
			}
		}

	}

	/**
	 * Canonical paths resolve symlinks and ".." segments before the prefix test. The separator
	 * suffix keeps a sibling directory whose name merely starts with the data directory's name
	 * from matching. A path that cannot be resolved counts as inside and is refused. The attachment
	 * cache is not refused: a shared content URI is copied into it (FileUtils.getPathFromStream), and
	 * the app's FileProvider shares its files.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			if (canonical.startsWith(com.garrobex.mobile.mail.attachment.AttachmentManager.getCacheDir().getCanonicalPath() + File.separator))
				return false;
			// Example with data directory /data/user/0/p: /data/user/0/p/db/x is inside,
			// /data/user/0/p2/x is not.
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Returns the cached file's path, stored as the cached link's alias, only if the file still
	 * exists, else "".
	 */
	private String getCachedFilePath(AttachmentLink attachment, int index, int size) {

		String filePath = "";

		// Attempt to fetch the file from cache
		AttachmentLink cachedAttachment = AppGlobals.getSession().getAttachmentManager().findAttachment(attachment
				.getPartId(), index, attachment.getSize(), size);

		// Found the file cached
		if (cachedAttachment != null) {
			filePath = cachedAttachment.getAlias();
			if (!TextUtils.isEmpty(filePath) && new File(filePath).exists())
				return filePath;
		}
		return "";
	}

	/**
	 * Queues inline images not cached yet under their download URL for downloadListener; cached
	 * ones need no download. A later image with the same URL replaces the earlier holder.
	 */
	private void registerInlineImages(int attachmentId, int index, int size, ArrayList<AttachmentLink> images) {

		// Prepare list of inline images urls from the message that are not cached yet

		if (images != null && !images.isEmpty())
			for (AttachmentLink image:images) {
				String filePath = getCachedFilePath(image, index, attachmentId);
				if (TextUtils.isEmpty(filePath)) {
					final String url = image.getDownloadUrl();
					AttachmentHolder holder = new AttachmentHolder(attachmentId, index, size, url, image);
					if (inlineImages == null)
						inlineImages = new Hashtable<String, AttachmentHolder>();
					inlineImages.put(url, holder);
				}
			}
	}

	/**
	 * Tells the page to swap the content id for the local file URL, then rewrites that reference
	 * in the message's rich body, originalHtml, htmlInWebView and attachmentSizeText so saves and
	 * reloads keep the image. Without a web view nothing changes.
	 */
	public void replaceInlineCid(String contentId, String url) {

		if (webView != null) {
			String filePath = "file://" + url;
			// Both values are escaped so they stay inside the single-quoted script arguments.
			final String sendActionString = "javascript:replaceInlineCid2Url('" + escapeJsString(contentId) + "', '"
					+ escapeJsString(filePath) + "')";
			webView.loadUrl(sendActionString);

			com.garrobex.mobile.mailcore.account.MailMessage message = composeMessage != null ? composeMessage : buildComposeMessage(false);

			int[] rows = AppGlobals.getSession().getAttachmentManager().getSizes();
			if (message != null)
				message.setRichBody(Utils.embedImageFileUrls(message.getRichBody(), contentId, url, rows));

			if (originalHtml != null) {
				originalHtml = Utils.embedImageFileUrls(originalHtml, contentId, url, rows);
			}

			if (htmlInWebView != null) {
				htmlInWebView = Utils.embedImageFileUrls(htmlInWebView, contentId, url, rows);
			}
			if (attachmentSizeText != null) {
				attachmentSizeText = Utils.embedImageFileUrls(attachmentSizeText, contentId, url, rows);
			}
		}
	}

	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%' || c == '<' || c == '>' || c == 0x2028 || c == 0x2029)
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private int getRemainingQuota() {

		// 24 MB attachment limit
		return 25165824 - getTotalAttachmentSize();
	}

	/**
	 * Sums the file sizes of attachments and of the message's inline attachments; it calls
	 * buildComposeMessage, so composeMessage is refreshed from the views as a side effect. Returns
	 * 0 when attachments is null.
	 */
	int getTotalAttachmentSize() {

		int totalSize = 0;

		if (attachments != null) {
			for (AttachmentLink attachment:attachments)  {
				totalSize += attachment.getFileSize();
			}

			// Adding inline images in the message, if any
			com.garrobex.mobile.mailcore.account.MailMessage message = buildComposeMessage(false);

			if (message != null) {
				ArrayList<AttachmentLink> images = message.getInlineAttachments();

				if (images != null && images.size() > 0) {
					for (AttachmentLink image:images) {
						totalSize += image.getFileSize();
					}
				}
			}
		}

		return totalSize;
	}

    /**
     * Get string identifier for a reply option (Reply, Reply All or Forward)
     *
     * @param type reply type
     * @return resource identifier of string label
     */
    private int getReplyOptionString(int type) {
        // Types 2, 8 and 37 get the reply-all label, 3, 9 and 38 the forward label, all others the
        // reply label.
        int replyOptionResource = R.string.message_reply_option;
        switch (type) {
            case 2:
            case 8:
            case 37:
                replyOptionResource = R.string.message_replyall_option;
                break;

            case 3:
            case 9:
            case 38:
                replyOptionResource = R.string.message_forward_option;
                break;

            default:
                break;
        }

        return replyOptionResource;
    }

    /**
     * Show a popup menu from action bar title
     */
    private void showReplyMenu() {
        PopupMenu popup;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popup = new PopupMenu(getContext(), statusText, Gravity.TOP);
        } else {
            popup = new PopupMenu(getContext(), statusText);
        }
        popup.getMenu().add(0, R.string.message_reply_option, 0, getResources().getString(R.string.message_reply_option));

                        /*
                        The Reply All option is only offered when the recipient list or the
                        cc list holds more than one address.
                         */
        if (draftMessage != null) {
            boolean showReplyAll = draftMessage.getRecipients() != null && draftMessage.getRecipients().size() > 1;
            showReplyAll = showReplyAll || (draftMessage.getCcList() != null && draftMessage.getCcList().size() > 1);

            if (showReplyAll) {
                popup.getMenu().add(0, R.string.message_replyall_option, 0, getResources().getString(R.string.message_replyall_option));
            }
        }

        popup.getMenu().add(0, R.string.message_forward_option, 0, getResources().getString(R.string.message_forward_option));

        // Menu item ids are the label string ids. Choosing one discards the message and
        // recipients, rebuilds the rows and attachment strip, and reloads the form from
        // draftMessage as reply (1), reply all (2) or forward (3).
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int replyType = 1;
                composeMessage = null;
                setSendEnabled(false);
                clearRecipients();
                removeRecipientViews();
                setupRecipientRows();

                if (attachmentContainer != null){
                    attachmentContainer.removeAllViews();
                }

                switch (item.getItemId()) {
                    case R.string.message_forward_option:
                        replyType = 3;
                        break;

                    case R.string.message_replyall_option:
                        replyType = 2;
                        break;

                    default:
                        break;
                }

                statusText.setText(getReplyOptionString(replyType));

                Bundle extras = Utils.buildComposeBundle(replyType, draftMessage, account);
                loadFromExtras(extras, new ComposeCallback(){
                    @Override
                    public void onMessageLoaded(MailMessage message){
                        selectAccountForAddress(account.getEmail(), account.getAccountId());
                        loadMessage(message, false, false);
                    }
                });


                return false;
            }
        });

        popup.show();
    }

    /**
     * Sets the account, which must be non-null; accountId is filled only while still negative, so
     * the original account id is kept. An account without a drafts folder is logged and its
     * folders are requested on a new thread.
     */
    void setAccount(Account draft) {
        account = draft;
        if (accountId < 0){
            accountId = draft.getAccountId();
        }

        if(draft.getDraftsFolder() == null)
        {
            Utils.logException(new Exception("ComposeMessageFragment(), draft not exist on the account"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (account != null) {
                        AppGlobals.getSession().requestFolders(account);
                    }
                }
            }).start();

        }

    }

    /**
     * Enter delivered through the editor action adds the trimmed text to the watcher's row and
     * returns true; any other action, or a null event, returns false. Weak references keep the
     * fragment, field and watcher collectable.
     */
    static class EditorActionHandler implements TextView.OnEditorActionListener{
        WeakReference<MultiAutoCompleteTextView>   viewRef = null;
        WeakReference<RecipientTextWatcher>        watcherRef = null;
        WeakReference<ComposeMessageFragment>      fragmentRef = null;

        public EditorActionHandler(MultiAutoCompleteTextView view, RecipientTextWatcher watcher, ComposeMessageFragment fragment){
            fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
            viewRef = new WeakReference<MultiAutoCompleteTextView>(view);
            watcherRef = new WeakReference<RecipientTextWatcher>(watcher);
        }

        MultiAutoCompleteTextView getView(){
            return viewRef != null ? viewRef.get() : null;
        }

        RecipientTextWatcher getWatcher() { return watcherRef != null ? watcherRef.get() : null; }
        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            MultiAutoCompleteTextView directEdit = getView();
            RecipientTextWatcher watcher = getWatcher();
            ComposeMessageFragment fragment = getFragment();

            boolean handled = true;
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && directEdit != null && directEdit.getEditableText() != null && watcher != null && fragment != null) {
                fragment.addRecipientFromText(directEdit.getEditableText().toString().trim(), watcher.getLayout(), watcher.getMap(), true);
            }
            else{
                handled = false;
            }

            return handled;
        }
    };

    /**
     * Autocomplete pick: an email containing "(" marks a group row whose column 0 names the group,
     * and all its members are added; otherwise one contact is built from the cursor.
     */
    private static class RecipientItemClickListener implements AdapterView.OnItemClickListener{
        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String,EmailAddress>> mapRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;


        public RecipientItemClickListener(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map, ComposeMessageFragment fragment){
            this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MultilineStretchableRowLayout containingLayout = layoutRef.get();
            HashMap<String, EmailAddress> containingMap = mapRef.get();
            ComposeMessageFragment fragment = getFragment();

            if ((containingLayout != null && fragment != null) && containingMap != null){
                Cursor mc = (Cursor)parent.getItemAtPosition(position);
                String name = fragment.getEmail(mc);

                // if this click is on the name of a group, add all of the contacts in this group
                // to the field.
                if(name.contains("("))
                {
                    String group = mc.getString(0);
                    List<ParcelableAttachment> attach = Utils.getContactsInGroup(fragment.getActivity(), group);
                    if(attach != null)
                    {
                        for(ParcelableAttachment conatctItem : attach)
                        {
                            fragment.addContactAndFocus(conatctItem, containingLayout, containingMap);
                        }
                    }
                }//if just adding a normal contact, add just that one.
                else
                {
                    fragment.addContactAndFocus(new ParcelableAttachment(fragment.getDisplayName(mc), fragment.getEmail(mc), fragment.getContactThumbnail(mc)),
                            containingLayout, containingMap);
                }
            }
        }
    };

    private static class RecipientTextWatcher implements TextWatcher{

        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;


        public RecipientTextWatcher(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map, ComposeMessageFragment fragment){
            this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            MultilineStretchableRowLayout layout = layoutRef.get();
            HashMap<String, EmailAddress> map = mapRef.get();

            if (layout != null && map != null){
                MultiAutoCompleteTextView view = getLastField(layout);
                ComposeMessageFragment fragment = getFragment();

                if (fragment != null && view != null && !view.isPerformingCompletion()){

                    String fullText = s.toString();

                    // An emptied field counts as a backspace and gets a single space back, so the
                    // next backspace empties it again and reaches onInputKey once more.
                    if (fullText.length() == 0){
                        fragment.onInputKey(view, KeyEvent.KEYCODE_DEL);
                        view.setText(" ");
                        moveCursorToEnd(view);
                    }
                    else if (!TextUtils.isEmpty(fullText)){
                        Pattern p = Pattern.compile("[,;\n\\s]$");
                        Matcher m = p.matcher(fullText);

                        if (m.find()){
                            String label = fullText.substring(0, fullText.length() - 1).trim();

                            if (ComposeMessageFragment.isAddressValid(label)){
                                fragment.addRecipientFromText(label, layout, map, true);
                            }
                        }
                    }
                    else{
                        //nothing in this field
                        if (fragment.undoManager != null){
                            int fieldId = layout.getId();
                            int cursorPos = view.getSelectionStart();
                            fragment.undoManager.updateFieldWithLayout(fieldId, fullText, cursorPos, 0, null);
                        }
                        fragment.notifyListener(true);
                    }
                }
            }
        }

        public MultilineStretchableRowLayout getLayout(){
            return layoutRef.get();
        }

        public HashMap<String, EmailAddress> getMap() {
            return mapRef.get();
        }

    }

    /**
     * When focus leaves a field with text, a valid address or text with no special characters is
     * committed 1 ms later with a trailing space; other text opens an invalid-address dialog whose
     * Modify button refocuses the field. Any focus change recolors the row label and shows or
     * hides its add-contact button.
     */
    private static class FieldFocusListener implements View.OnFocusChangeListener{

        private WeakReference<MultilineStretchableRowLayout> layoutRef;
        private WeakReference<HashMap<String, EmailAddress>> mapRef;
        WeakReference<ComposeMessageFragment> fragmentRef = null;

        public FieldFocusListener(MultilineStretchableRowLayout layout, HashMap<String, EmailAddress> map, ComposeMessageFragment fragment){
            this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
            this.mapRef = new WeakReference<HashMap<String, EmailAddress>>(map);
            this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
        }

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }


        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final MultilineStretchableRowLayout layout = layoutRef.get();
            final HashMap<String, EmailAddress> map = mapRef.get();

            if (layout != null || map != null ){
                if (!hasFocus) {
                    // Check if the field lost focus and has text inside
                    if (v instanceof TextView) {
                          final TextView textView = (TextView)v;
                        final String text = textView.getText().toString();
                        if (text != null && text.length() > 0) {
                            // Add text to contact field
                            boolean validAddress = ComposeMessageFragment.isAddressValid(text.trim());
                            if (validAddress || Utils.hasNoSpecialChars(text.trim())){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ComposeMessageFragment fragment = getFragment();

                                        if (fragment != null && fragment.isAdded()){
                                            //add a single space at the end so that the replacement algorithm can run smoothly
                                            String finalText = text.endsWith(" ") ? text : text + " ";
                                            fragment.addRecipientFromText(finalText, layout, map, false);
                                        }
                                    }
                                }, 1);

                            } else {
                                // Invalid email address inserted
                                ComposeMessageFragment fragment = getFragment();

                                if (fragment != null){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(),  Utils.getDialogStyle());
                                    builder.setTitle(R.string.compose_message_invalid_email);
                                    builder.setMessage(R.string.compose_message_entered_invalid_email);
                                    builder.setPositiveButton(R.string.compose_dialog_modify_button_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            textView.requestFocus();
                                        }
                                    });
                                    if( Utils.isFragmentAlive(fragment))
                                        builder.show();
                                }

                            }
                        }
                    }
                }

                // Change color of labels and show/hide adding contact button
                ComposeMessageFragment fragment = getFragment();

                // The row's type tag picks which label and add button are updated and becomes
                // activeContainerType.
                if (fragment != null){
                    int type = (Integer)layout.getTag(R.id.compose_contacts_container_type);
                    int color = Integer.MIN_VALUE;
                    TextView labelView = null;
                    ImageButton addContactButton = null;

                    switch (type) {
                        case 0:
                            labelView = fragment.toLabel;
                            // Each row shows its own add button: the to row uses
                            // addToButton, the cc row addCcButton, the bcc row addBccButton.
                            addContactButton = fragment.addToButton;
                            fragment.activeContainerType = 0;
                            break;
                        case 1:
                            labelView = fragment.ccLabel;
                            addContactButton = fragment.addCcButton;
                            fragment.activeContainerType = 1;
                            break;
                        case 2:
                            labelView = fragment.bccLabel;
                            addContactButton = fragment.addBccButton;
                            fragment.activeContainerType = 2;
                            break;
                    }

                    if (hasFocus) {
                        // Change color
                        color = blueColor;
                        addContactButton.setVisibility(View.VISIBLE);
                    } else {
                        // Change color
                        color = grayColor;
                        // Hide add contact icon
                        addContactButton.setVisibility(View.INVISIBLE);
                    }
                    labelView.setTextColor(color);
                }
            }
        }

    }

    /**
     * Ticks every 30 s on the Handler of the creating thread. When the fragment is dirty
     * (accountChanged) and not paused, the tick clears the flag and calls sendMessage(false); a
     * paused tick keeps the flag, so the save happens on a later tick.
     */
    static class AutoSaveTimer
    {
        boolean pendingSave = false;
        long intervalMillis = 30 * 1000;

        WeakReference<ComposeMessageFragment> fragmentRef = null;
        private Handler handler = null;
        private Runnable saveRunnable = null;
        boolean paused = false;

        ComposeMessageFragment getFragment(){
            return fragmentRef != null ? fragmentRef.get() : null;
        }

        AutoSaveTimer(ComposeMessageFragment fragment){
            fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
            schedule();
        }

        /**
         * Cancels the ticks and drops the fragment; pendingSave keeps a second call from
         * cancelling again. A stopped timer is never restarted, onResume creates a new one.
         */
        public synchronized void stop() {
            if(!pendingSave){
                pendingSave = true;
                cancelCallbacks();
            }
            fragmentRef = null;
        }

        /**
         * Writes the fragment's dirty flag directly.
         */
        public void setPendingSave(boolean pending) {
            ComposeMessageFragment fragment = getFragment();

            if (fragment != null){
                fragment.accountChanged = pending;
            }
        }

        public void setPaused(boolean paused){
            this.paused = paused;
        }

        /**
         * Builds the handler and runnable only once; the runnable reposts itself after each tick
         * until cancelCallbacks sets the handler to null.
         */
        public void schedule() {
            if (saveRunnable == null) {

                handler = new Handler();
                saveRunnable = new Runnable() {

                    @Override
                    public void run() {
                        ComposeMessageFragment fragment = getFragment();

                        if (fragment != null) {
                            if (fragment.accountChanged) {
                                if (!paused) {
                                    fragment.accountChanged=false;

                                    try {
                                        runAutoSave();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Utils.logException(e);
                                    }
                                }
                            }
                        }
                        if (handler != null)
                            handler.postDelayed(this, intervalMillis);
                    }
                };
                handler.postDelayed(saveRunnable, intervalMillis);
            }
        }

        /**
         * Synchronized, and the fragment's sendMessage is synchronized too, so an autosave does
         * not overlap a direct save.
         */
        private synchronized void runAutoSave() {
            ComposeMessageFragment fragment = getFragment();

            if (fragment != null) {
                fragment.sendMessage(false);
            }
        }

        /**
         * Removes the pending tick and drops handler and runnable, which also ends the repost
         * loop.
         */
        private synchronized void cancelCallbacks() {
            if (handler != null && saveRunnable != null) {
                handler.removeCallbacks(saveRunnable);
            }
            handler = null;
            saveRunnable = null;
        }
    }
}
