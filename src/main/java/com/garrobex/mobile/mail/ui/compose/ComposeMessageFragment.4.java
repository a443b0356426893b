package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.AutocompleteAdapter;
import com.garrobex.mobile.mail.image.PhotoStackThumbnailCache;
import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.EditableWebView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.logging.Logger2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener, AltoScrollView.ScrollViewListener, ContactColumns {

	static int grayColor = 10066329;

	// UI
	private EditableWebView webView;
	private EditText bodyEditor, fromEdit;
	View contentView;
	TextView headerLabel;
	private ImageButton sendButton;
	int recipientCount;
	private LayoutInflater inflater;	

	// Attachments
	private AutocompleteAdapter attachmentAdapter;
	Hashtable<String, View> attachmentViews;
	ArrayList<com.garrobex.mobile.mailcore.calendar.AttachmentLink> attachments = new ArrayList<>();
	private View rootView;
	private LinearLayout attachmentContainer;
	private MultilineStretchableRowLayout toRow, ccRow, bccRow;
	private ComposeWebViewInterface webInterface;

	public AutoSaveTimer callbacks;
	private boolean isReady = true;
	int activeField = 0;
	private ScrollView scrollView;
	private View expandView, attachmentsView;
	int bccRowIndex = -1;
	private com.garrobex.mobile.mailcore.account.Account account;

	int scrollDelay = 500;

	private boolean contentLoaded;

	int composeType;

	int draftRawId = 0;
	boolean hasChanges = false;
	volatile boolean isBusy = false;

	String bodyText = "", originalHtml = "", bodyText2 = "";
	
	private LinkedHashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress> toContacts = new LinkedHashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress>();
	private HashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress> ccContacts = new HashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress>();
	private HashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress> bccContacts = new HashMap<String, com.garrobex.mobile.mailcore.calendar.EmailAddress>();

	private com.garrobex.mobile.mailcore.account.MailMessage composeMessage;
	
	static class AttachmentHolder {
		public String name, label, displayText;
		public com.garrobex.mobile.mailcore.calendar.AttachmentLink attachment;
		public int index, attachmentSize, attachmentId;
		public boolean selected;

		AttachmentHolder(int index, int size, int attachmentId, String title, com.garrobex.mobile.mailcore.calendar.AttachmentLink attachment) {
			name = title;
			this.attachment = attachment;
			this.index = index;
			this.attachmentSize = size;
			this.attachmentId = attachmentId;
			this.displayText = "";
			this.label = "";
			selected = false;
		}

		public void clear() {
			name = null;
			attachment = null;
		}
	}

	public static class ContactSuggestions {
		String displayName = "";
		String address = "";
	}

	public com.garrobex.mobile.mailcore.account.SelectedMessage buildDraftRequest() {
		com.garrobex.mobile.mailcore.account.SelectedMessage selectedMessage = null;
		if (composeMessage != null) {

			int messageId = composeMessage.getTotalSize();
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

	static class LayoutTouchListener implements View.OnTouchListener {
		WeakReference<MultilineStretchableRowLayout> layoutRef;

		MultilineStretchableRowLayout getLayout() {
			return layoutRef != null ? layoutRef.get() : null;
		}

		WeakReference<ComposeMessageFragment> fragmentRef = null;

		public LayoutTouchListener(MultilineStretchableRowLayout layout, ComposeMessageFragment fragment) {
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
			if (fragment != null && layout != null)
				fragment.focusLastField(layout);
			return true;
		}

	}

	boolean draftLoaded = false, accountChanged = false;
	int draftId2 = -1;

	public boolean addAttachment(LocalAttachment photo) {
		if (Utils.isSizeAtLeast((int) Utils.getBase64Length(photo.getSize() + this.getTotalAttachmentSize()), 25165824))
			return false;
		else {
			accountChanged = true;
			return addAttachmentView(photo, true);
		}
	}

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

				attachment.setUploadId(messageId);
				attachment.setProgress(messageId);
				result = addAttachment(attachment);
			}
		}
		return result;
	}


	public boolean addAttachmentView(final LocalAttachment attachment, final boolean scroll) {
		if (this.isAdded() && getActivity() != null && attachments != null) {

			attachments.add(0, attachment);

			com.garrobex.mobile.mailcore.account.MailMessage mail = buildComposeMessage(false);
			if (!attachment.isRemote()) {
				attachment.setUploadId(mail.getTotalSize());
				attachment.setProgress(mail.getTotalSize());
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
		} else
			Utils.logException(new Exception("Compose message fragment: attachment list object is null while adding attachment"));

		return true;
	}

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

	public void notifyListener(boolean value) {
		if (callbacks != null)
			callbacks.setPendingSave(value);
	}

	// every address is accepted
	static boolean isAddressValid(String address) {
		return true;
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
		if (name.equalsIgnoreCase("unname"))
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

	private CursorAdapter getAttachmentAdapter() {
		if (attachmentAdapter == null)
			attachmentAdapter = new AutocompleteAdapter(getActivity(), null, 0);

		return attachmentAdapter;
	}

	public void setMessage(com.garrobex.mobile.mailcore.account.MailMessage mail) {
		if (this.inflater != null && isAdded())
			loadMessage(mail, false, false);
		else
			composeMessage = mail;
	}

	public void loadMessage(com.garrobex.mobile.mailcore.account.MailMessage mail, boolean draft, boolean preserve) {
		this.composeMessage = mail;
		this.draftLoaded = draft;

		if (this.inflater != null) {
			String title = mail.getTitle();

			boolean isReply = mail.getFlags() > 0 && !draft, isForward = false;

			// get To field
			for (com.garrobex.mobile.mailcore.calendar.EmailAddress to : mail.getToList())
				addContact(to, toRow, toContacts, !isReply);

			// get Cc field
			for (com.garrobex.mobile.mailcore.calendar.EmailAddress cc : mail.getCcRecipients())
				addContactAndFocus(cc, ccRow, ccContacts);

			// get Bcc field
			for (com.garrobex.mobile.mailcore.calendar.EmailAddress bcc : mail.getBccRecipients())
				addContactAndFocus(bcc, bccRow, bccContacts);
			
			if (mail.getStatus() > -1)
			{// display Fwd:
				isForward = true;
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
					attachmentsView.setVisibility(View.VISIBLE);

				isForward = true;
			}

			fromEdit.setText(title);	

			boolean hasAliases = mail.getParentFolder() != null && mail.getParentFolder().getAliases() != null && mail.getParentFolder().getAliases().size() > 1;
			boolean hideBccRow = (draft && !hasAliases) || (mail.getFlags() <= 0 && mail.getStatus() <= -1);
			if (expandView != null && hideBccRow) {
				expandView.setOnClickListener(null);
				expandView.setClickable(false);
			}

			isReady = true;

			if ((draft || isForward || (composeType == 10 && !TextUtils.isEmpty(mail.getPreviewText())))) {
				if (isForward)
					bodyEditor.setMinLines(4);
				else
					bodyEditor.setMinLines(1);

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
				bodyEditor.setText(mail.getFolderName());

			if (attachments != null)
				attachments.clear();

			attachments = mail.getAttachments();
			updateContactsVisibility();
			
			initSuggestions();
		}
	}

	// each quoted text is wrapped in an expand/collapse views
	private String wrapQuotedText(int threadId, String html, boolean consume) {
		if (consume && !TextUtils.isEmpty(html) && html.length() >= 20) {
			int start = html.indexOf("<div class=\"begin_alto_quote\">");
			int count = html.length();
			if (start >= 0 && start < count) {
				// Check invalid index
				int end = start + "<div class=\"begin_alto_quote\">".length();
				if (end < count) {
					// escaped for use inside a single-quoted JavaScript string
					bodyText = new StringBuilder("<br>" + html.substring(end, count)).toString().replace("\\", "\\\\").replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n").replaceAll("'", "\\\\\\'");
					html = html.substring(0, start) + "<br>" + "<a href=\"#\" onclick=\"toggleQuotaText('_aol_quoted_text_div_id', '_aol_quoted_text_toggle_image_id', '" + String.valueOf(threadId) + "');\" id=\"_aol_quoted_text_toggle_a_id\"><img id=\"_aol_quoted_text_toggle_image_id\" src=\"file:///android_res/drawable/icon_list.png\" width=\"30px\" height=\"30px\"></a>" + "<div id=\"_aol_quoted_text_div_id\" style=\"display:none; \">" + "</div>";
				}
			}
		}

		return html;
	}

	// splits a draft body into the typed text and the quoted part after the device quote marker
	private ContactSuggestions splitQuote(String preview) {
		ContactSuggestions result = new ContactSuggestions();

		result.address = preview;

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

	private void fillComposeFields(com.garrobex.mobile.mailcore.account.MailMessage mail, boolean isForward, boolean isDraft, boolean preserve) {
		String template = Utils.readAssetAsString(getActivity(), "compose_forward.html");

		String preview = mail.getPreviewText(), heading = "", quote = "", bodyText = preview;

		String header = mail.getBccList();
		if (header == null)
			header = "";

		boolean hasThreadId = mail.getFlags() > 0 && !isDraft;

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
						webInterface.setAction(108);
						requestPlainText();

						headerLabel.setVisibility(View.GONE);

						originalHtml = null;
						bodyText2 = "";

					}
				});
			}
		}

		String viewport = Utils.getViewportMetaTag();
		String quotedHtml;

		if (isForward) {
			if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim())) {
				quotedHtml = String.format("%s%s<br></br>%s", "<hr style=\"border:0;height:1px;color:#999;background-color:#999;width:100%;margin:0 0 9px 0;padding:0;\">", header, bodyText);
				template = String.format(template, viewport, quotedHtml);
			} else if (TextUtils.isEmpty(quote)) {
				heading = mail.getFolderName();
				if (heading == null)
					heading = "";
				quotedHtml = String.format("%s%s<br></br>%s", "<hr style=\"border:0;height:1px;color:#999;background-color:#999;width:100%;margin:0 0 9px 0;padding:0;\">", header, Utils.escapeHtmlAndLinkify(heading));
				bodyEditor.setText(heading);
			} else {
				quotedHtml = "";
			}
		} else {
			if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim())) {
				template = String.format(template, viewport, bodyText);
				quotedHtml = bodyText;
			} else {
				if (TextUtils.isEmpty(quote)) {
					heading = mail.getFolderName();
					if (heading == null)
						heading = "";
					bodyEditor.setText(Html.fromHtml(heading));
				}
				quotedHtml = "";
			}
		}

		this.originalHtml = quotedHtml;

		// when preserving, keep the body html that was loaded before
		if (preserve && !TextUtils.isEmpty(bodyText2) && !TextUtils.isEmpty(bodyText2.trim())) {
			template = bodyText2;
		} else if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim()) && isForward && AppGlobals.getSession().isQuoteCollapseEnabled()) {
			// only quoted texts are wrapped.
			template = wrapQuotedText(mail.getTotalSize(), template, isForward);
		}
		bodyText2 = template;

		if (!TextUtils.isEmpty(bodyText) && !TextUtils.isEmpty(bodyText.trim()))
			loadBodyHtml(template, isForward);
	}

	@Override
	public void onContent(final int action, final String content) {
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

}
