package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.MessageListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.EditableWebView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.calendar.Attachment;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.callbacks.DataListener;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * This fragment handles composing new messages, replying to a message, and forwarding a message
 */
@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener,
		AltoScrollView.ScrollViewListener, DataListener {

	static int dropDownOffset = 15;

	TextView headerLabel;
	MultilineStretchableRowLayout focusedRow = null;

	View contentView;
	int recipientCount;
	String accountKey = "";
	String originalHtml = "";
	String bodyText2 = "";
	Hashtable<String, View> attachmentViews;
	private EditableWebView webView;
	private com.garrobex.mobile.mailcore.account.MailMessage composeMessage;
	private TextView statusText;
	private EditText fromEdit;

	private EditText bodyEditor;
	int severAttachmentSize = 0;
	int composeType;
	private com.garrobex.mobile.mailcore.account.Account account;
	private String signature;

	int scrollDelay = 500;

	/**
	 * Weak references keep this listener from holding the fragment or layout alive. Touches are
	 * always consumed, even after either has been collected.
	 */
	static class LayoutTouchListener implements View.OnTouchListener {
		WeakReference<ComposeMessageFragment> fragmentRef = null;
		WeakReference<MultilineStretchableRowLayout> layoutRef;

		MultilineStretchableRowLayout getLayout() {
			return layoutRef != null ? layoutRef.get() : null;
		}

		public LayoutTouchListener(MultilineStretchableRowLayout layout, ComposeMessageFragment f) {
			layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
			fragmentRef = new WeakReference<ComposeMessageFragment>(f);
		}

		ComposeMessageFragment getFragment() {
			return fragmentRef != null ? fragmentRef.get() : null;
		}

		@Override
		public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {

			MultilineStretchableRowLayout layout = getLayout();
			ComposeMessageFragment fragment = getFragment();
			if (fragment != null && layout != null)
				fragment.focusLastField(layout);
			return true;
		}
	}

	static int grayColor = 0x999999;
	static int quoteMarkerLength = "<div class=\"device_aol_et_org_dt_dd_quote\"></div>".length();

	boolean bodyLoaded = false;

	int accountId = -1;

	ArrayList<Attachment> attachments = new ArrayList<Attachment>();

	private String attachmentSizeText = "";

	static class AttachmentHolder {
		public String displayText;
		public String label;
		public Attachment attachment;
		public String name;
		public int index;
		public int attachmentSize;
		public int attachmentId;
		public boolean selected;

		AttachmentHolder(int index, int attachmentSize, int attachmentId, String name, Attachment attachment) {
			super();
			this.name = name;
			this.attachment = attachment;
			this.index = index;
			this.attachmentSize = attachmentSize;
			this.attachmentId = attachmentId;
			displayText = "";
			label = "";
			selected = false;
		}

		/**
		 * Drops only the object references; the numeric fields stay as they were.
		 */
		public void clear() {
			name = null;
			attachment = null;
		}
	}

	private static void moveCursorToEnd(EditText editor) {
		editor.setSelection(editor.getText()
				.length());
	}

	public static String stripQuoteMarker(String s) {
		// The length and indexOf checks skip the regex work for strings that cannot hold the
		// marker. Every occurrence is removed.
		if (!TextUtils.isEmpty(s) && s.length() >= quoteMarkerLength
				&& s.indexOf("<div class=\"device_aol_et_org_dt_dd_quote\"></div>") >= 0)
			return s.replaceAll("<div class=\"device_aol_et_org_dt_dd_quote\"></div>", "");
		return s;
	}

	public static com.garrobex.mobile.mailcore.account.MailMessage copyMessage(com.garrobex.mobile.mailcore.account.MailMessage originalMessage) {

		return Utils.removeQuotedTextPlaceholders(originalMessage);
	}

	public static com.garrobex.mobile.mailcore.account.MailMessage prepareMessage(com.garrobex.mobile.mailcore.account.MailMessage originalMessage) {

		originalMessage.hasInlineFlag();
		ArrayList<Attachment> ia = originalMessage.getInlineAttachments();
		// Only messages with inline images need them embedded
		if (ia != null && ia.size() > 0)
			return Utils.embedInlineImages(originalMessage);
		else
			return originalMessage;
	}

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

	public static class ContactSuggestions {

		String displayName = "";
		String address = "";
	}

	/**
	 * Any extra type is converted with toString. Returns null when the bundle or the extra is
	 * missing.
	 */
	private String getBundleString(Bundle extras, String extraName) {

		if (extras != null) {
			Object obj = extras.get(extraName);

			if (obj != null)
				return obj.toString();
		}

		return null;
	}

	private String getQuotedHtml(FullMailMessage message, com.garrobex.mobile.mailcore.account.Account messageAccount) {
		String body = "";
		if (message != null) {
			String html = message.getHtmlBody();
			if (!TextUtils.isEmpty(html)) {
				// Same steps as getQuotedHtmlWithImages below, differing only in how the quoted
				// HTML is built.
				String fixedHtml = Utils.cleanupHtml(message, Utils.resolveInlineImages(message, html));
				body = AppGlobals.getSession().getContentHelper().buildQuotedHtml(fixedHtml, message, messageAccount);
				// Drop the image attachment header and everything after it
				if (body.contains("<div id='AOLImageAttachmentHeader'")) {
					// Cuts at the first header occurrence; everything from there to the end is
					// discarded.
					body = body.substring(0, body.indexOf("<div id='AOLImageAttachmentHeader'"));
				}
			}
			else {
				String text = message.getTextBody();
				if (!TextUtils.isEmpty(text)) {
					// Paired line endings are listed first so each "\r\n" or "\n\r" becomes one
					// break, not two.
					body = text.replaceAll("(\r\n|\n\r|\r|\n)", "<br />");
				}
				else {
					// A message with neither HTML nor text body still gets two empty lines to
					// quote.
					body = "<br><br>";
				}
			}
		}
		return body;
	}

	private String getQuotedHtmlWithImages(FullMailMessage message, int messageAccountId, ArrayList<Attachment> images) {
		String body = "";
		if (message != null) {
			String html = message.getHtmlBody();
			if (!TextUtils.isEmpty(html)) {
				String fixedHtml = Utils.cleanupHtml(message, Utils.resolveInlineImages(message, html));
				body = AppGlobals.getSession().getContentHelper().buildQuotedHtmlForAccount(fixedHtml, messageAccountId, images);
				// Drop the image attachment header and everything after it
				if (body.contains("<div id='AOLImageAttachmentHeader'")) {
					body = body.substring(0, body.indexOf("<div id='AOLImageAttachmentHeader'"));
				}
			}
			else {
				String text = message.getTextBody();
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

							// The non-array form is read as a mailto-style string with fields
							// joined by "&". The first field may carry the address before "?".
							String[] fields = TextUtils.split(reply, "&");

							if (fields != null && fields.length > 0) {

								boolean firstField = true;

								for (String field:fields) {
									if (!TextUtils.isEmpty(field)) {

										field = field.trim();

										if (firstField) {
											// Check for field starting with ?, get substring
											if (field.startsWith("?") && field.length() > 1)
												field = field.substring(1);
											else {
												String email = "";
												// Looks for mailto:
												if (field.startsWith("mailto:") && field.length() > "mailto:".length()) {
													email = field.substring("mailto:".length());
													if (isAddressValid(email))
														list.add(email);
												}
												int pos = field.indexOf('?');

												if (pos > 0) {
													email = field.substring(0, pos);
													if (isAddressValid(email))
														list.add(email); // Remove substring until ? and add email
												}
											}
										}

										String[] parts = TextUtils.split(field, "=");
										if (parts != null && parts.length >= 2) {
											String key = parts[0];
											String value = parts[1];

											if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {

												if (key.equalsIgnoreCase("to")) {
													list.add(value);
												}
												else if (key.equalsIgnoreCase("subject")) {
													subject = URLDecoder.decode(value, "UTF-8");
													// Splitting on "=" also breaks a value that itself
													// contains "=". The remaining pieces are rejoined,
													// so "subject=a=b" still yields "a=b".
													for (int i = 2, len = parts.length; i < len; i++) {
														subject += "=" + parts[i];
													}
												}
												else if (key.equalsIgnoreCase("body")) {

													text = URLDecoder.decode(value, "UTF-8");
													for (int i = 2, len = parts.length; i < len; i++) {
														text += "=" + parts[i];
													}
												}
												else if (key.equalsIgnoreCase("cc")) {
													cc = value;
												}
											}
										}

										// A field without "=" is taken as a bare address if it
										// validates.
										if (parts != null && parts.length == 1) {
											String email = parts[0];
											if (isAddressValid(email))
												list.add(email);
										}
									}
									// Cleared after the first element even when that element is
									// empty, so only the first position is checked for an address
									// before "?".
									firstField = false;
								}
							}
						}
						else {
							text = URLDecoder.decode(reply, "UTF-8");
						}
					}
				}

				final StringBuilder sb = new StringBuilder();

				if (!TextUtils.isEmpty(title))
					sb.append(title);

				if (!TextUtils.isEmpty(text)) {
					// With a title the text follows on the next line; without one, two line breaks
					// come before it.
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
				// Falls back to the session's current account. A signature is read only when an
				// account is then set.
				if (account == null)
					setDraft(AppGlobals.getSession().getCurrentAccount(true));
				// Populate and set signature
				if (account != null) {
					signature = AppGlobals.getSession().getAccountSettings(getActivity(), account)
							.getSignature(getResources().getString(R.string.default_signature)).trim();
				}

				// Final copies let the delayed Runnable read values that were reassigned during
				// parsing.
				final String cc2 = cc;
				final ArrayList<String> list2 = list;
				final String subj = subject;
				final String htmlText = html;

				// The fields are filled scrollDelay milliseconds later, by default 500.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// The fragment may have been removed during the delay, and its views would
						// then be unusable.
						if (!isAdded() || isDetached())
							return;
						fromEdit.setText(subj);

						final String signatureText = getString(R.string.compose_initial_content, signature);
						bodyEditor.append(Html.fromHtml(sb.toString() + signatureText));
						// Keeps the composed text without the signature, so inline-image
						// substitutions can be applied to it later.
						ComposeMessageFragment.this.attachmentSizeText = sb.toString();
						if (!TextUtils.isEmpty(htmlText))
						{
							originalHtml = htmlText;
							bodyText2 = htmlText;
							loadBodyHtml(htmlText, false);
						}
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

	private void handleIncomingIntent(Intent intent) {

		String action = intent.getAction();
		if (action != null && action.length() > 0) {
			Logger2.debug("AolMail - ComposeMessageFragment", "Intent action type : " + action);
		}

		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action) || Intent.ACTION_VIEW.equals(action)
				|| Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			Logger2.debug("AolMail - ComposeMessageFragment", "Composing message from system with Intent.ACTION_SEND");
			final StringBuilder builder = new StringBuilder();

			// A negative id means no draft id was found, so the account's id is used, setting up
			// the from account first if none is chosen.
			int accountId = composeMessage != null ? composeMessage.getPartSize() : -1;
			if (accountId < 0 && account == null) {
				setupFromAccount();
			}

			if (accountId < 0 && account != null) {
				accountId = account.getAccountId();
			}

			boolean isIntentVisitedForFragment = PermissionHelper.hasPermission2(getActivity(),
					android.Manifest.permission.READ_EXTERNAL_STORAGE);
			// Whether the storage permission has already been asked for
			boolean isAllIntentVisitedForFragment = isIntentVisitedForFragment;
			boolean isAllIntentAddedToFragment = true;

			if (Intent.ACTION_SEND.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
				Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					Logger2.debug("AolMail - ComposeMessageFragment", "Host " + uri.getHost() + " : || Path : " + uri.getPath() + " : || Encoded Path : "
							+ uri.getEncodedPath() + " || Scheme : " + uri.getScheme());
					String picturePath = FileUtils.getPath(getActivity(), uri);
					boolean isAltoBlockedFile = false;
					if (!TextUtils.isEmpty(picturePath) && !picturePath.contains("http://") && !picturePath.contains("https://"))
						isAltoBlockedFile = Utils.isCurrentDatabase(picturePath) || isInAppDataDir(picturePath);
					if (isAltoBlockedFile || TextUtils.isEmpty(picturePath)) {
						Logger2.error("AolMail - ComposeMessageFragment", "Could not handle intent data correctly, isAltoBlockedFile:" + isAltoBlockedFile + ", picturePath:"
								+ picturePath);
					}
					else if (picturePath.contains("http://") || picturePath.contains("https://")) {
						// Remote links are not attached. They are collected with a blank line
						// after each and later appended to the body text.
						builder.append(picturePath).append("\n\n");
					}
					else {
						if (!isIntentVisitedForFragment) {
							isIntentVisitedForFragment = FileUtils.checkStoragePermission(getActivity(),
									ComposeMessageFragment.this, picturePath, true);
						}
						isAllIntentVisitedForFragment = true;
						if (isIntentVisitedForFragment) {
							String mimeType = getActivity().getContentResolver()
									.getType(uri);
							// The MIME type falls back from the content resolver, to the intent's
							// type, to one derived from the path. The multiple-file branch below
							// tries the path before the intent's type.
							if (TextUtils.isEmpty(mimeType)) {
								mimeType = intent.getType();
								if (TextUtils.isEmpty(mimeType)) {
									mimeType = Utils.getPathFromUri(picturePath);
								}
							}

							// With no '/' in the path, lastIndexOf gives -1 and the whole path
							// becomes the file name.
							String fileName = picturePath.substring(picturePath.lastIndexOf('/') + 1);
							LocalAttachment attachment = new LocalAttachment(0, fileName, mimeType, "0", true, 100,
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
							String picturePath = FileUtils.getPath(getActivity(), uri);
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
									if (TextUtils.isEmpty(mimeType)) {
										mimeType = Utils.getPathFromUri(picturePath);
										if (TextUtils.isEmpty(mimeType))
											mimeType = intent.getType();
									}
									String fName = picturePath.substring(picturePath.lastIndexOf('/') + 1);
									LocalAttachment attach = new LocalAttachment(0, fName, mimeType, "0", true, 100,
											accountId, 0, picturePath, "0");

									// The AND keeps the flag false once any single file fails to
									// attach, so one failure is enough to notify the listener
									// below.
									isAllIntentAddedToFragment = addAttachment(attach) && isAllIntentAddedToFragment;
								}
								else {
									// Only files refused for lack of storage permission are
									// counted; blocked or unresolvable files are just logged.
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
			// Runs after the body is populated, and only when at least one attachment could not be
			// added.
			if (!isAllIntentAddedToFragment) {
				MessageListener l = getListener2();
				if (l != null)
					l.onSelectionChanged(121);
			}
		}

	}

	/**
	 * Canonical paths resolve symlinks and ".." segments before the prefix test. The separator
	 * suffix keeps a sibling directory whose name merely starts with the data directory's name
	 * from matching. A path that cannot be resolved counts as inside and is refused.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	private String getCachedFilePath(Attachment attachment, int index, int size) {

		String filePath = "";

		// Attempt to fetch the file from cache
		Attachment cachedAttachment = AppGlobals.getSession().getContentHelper().findCachedAttachment(attachment
				.getPartId(), index, attachment.getSize(), size);

		// Found the file cached
		if (cachedAttachment != null) {
			filePath = cachedAttachment.getAlias();
			// A cache entry is used only if its file still exists; otherwise an empty string is
			// returned.
			if (!TextUtils.isEmpty(filePath) && new File(filePath).exists())
				return filePath;
		}
		return "";
	}

	Hashtable<String, AttachmentHolder> inlineImages = new Hashtable<String, AttachmentHolder>();

	private void registerInlineImages(int attachmentId, int index, int size, ArrayList<Attachment> images) {

		// Prepare list of inline images urls from the message that are not cached yet

		if (images != null && !images.isEmpty())
			for (Attachment image:images) {
				// Only images with no cached file on disk are registered. They are keyed by
				// download URL, so a repeated URL replaces the earlier holder.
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
	 * After swapping the image in the web view, the same content-id substitution is applied to
	 * every stored copy of the body, so later rebuilds keep the file URL. Nothing happens without
	 * a web view.
	 */
	public void replaceInlineCid(String contentId, String url) {

		if (webView != null) {
			String filePath = "file://" + url;
			final String sendActionString = "javascript:replaceInlineCid2Url('" + contentId + "', '"
					+ filePath + "')";
			webView.loadUrl(sendActionString);

			com.garrobex.mobile.mailcore.account.MailMessage message = composeMessage != null ? composeMessage : buildComposeMessage(false);

			int[] rows = AppGlobals.getSession().getContentHelper().getImageSizeLimits();
			if (message != null)
				message.setPreviewText(Utils.embedImageFileUrls(message.getPreviewText(), contentId, url, rows));

			if (originalHtml != null) {
				originalHtml = Utils.embedImageFileUrls(originalHtml, contentId, url, rows);
			}

			if (bodyText2 != null) {
				bodyText2 = Utils.embedImageFileUrls(bodyText2, contentId, url, rows);
			}
			if (attachmentSizeText != null) {
				attachmentSizeText = Utils.embedImageFileUrls(attachmentSizeText, contentId, url, rows);
			}
		}
	}

	private int getRemainingQuota() {

		// 24 MB attachment limit
		return 25165824 - getTotalAttachmentSize();
	}

	/**
	 * Inline images of the current draft are counted only when the attachment list is non-null.
	 * The draft is rebuilt on every call.
	 */
	int getTotalAttachmentSize() {

		int totalSize = 0;

		if (attachments != null) {
			for (Attachment attachment:attachments)  {
				totalSize += attachment.getIndex();
			}

			// Adding inline images in the message, if any
			com.garrobex.mobile.mailcore.account.MailMessage message = buildComposeMessage(false);

			if (message != null) {
				ArrayList<Attachment> images = message.getInlineAttachments();

				if (images != null && images.size() > 0) {
					for (Attachment image:images) {
						totalSize += image.getIndex();
					}
				}
			}
		}

		return totalSize;
	}
}
