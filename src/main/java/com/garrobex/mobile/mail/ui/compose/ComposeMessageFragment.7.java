package com.garrobex.mobile.mail.ui.compose;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.MultilineStretchableRowLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.ComposeMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.DraftMessage;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.callbacks.ContactColumns;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("ValidFragment")
public class ComposeMessageFragment extends BaseFragment implements ComposeWebViewInterface.ComposeWebViewListener,
		AltoScrollView.ScrollViewListener, ContactColumns {
	/**
	 * Receives the built draft. Some early returns in loadFromExtras and fillComposeMessage never
	 * call it.
	 */
	public static interface ComposeCallback {
		void onMessageLoaded(ComposeMessage message);
	}

	/**
	 * Holds the layout and the fragment through weak references, so an attached touch listener
	 * does not keep either of them reachable.
	 */
	static class LayoutTouchListener implements View.OnTouchListener {
		WeakReference<MultilineStretchableRowLayout> layoutRef;
		WeakReference<ComposeMessageFragment> fragmentRef = null;

		MultilineStretchableRowLayout getLayout() {
			return (layoutRef != null) ? layoutRef.get() : null;
		}

		public LayoutTouchListener(MultilineStretchableRowLayout layout, ComposeMessageFragment fragment) {
			this.layoutRef = new WeakReference<MultilineStretchableRowLayout>(layout);
			this.fragmentRef = new WeakReference<ComposeMessageFragment>(fragment);
		}

		ComposeMessageFragment getFragment() {
			return (fragmentRef != null) ? fragmentRef.get() : null;
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			MultilineStretchableRowLayout layout = getLayout();
			ComposeMessageFragment fragment = getFragment();
			if (fragment != null && layout != null) {
				fragment.focusLastField(layout);
			}
			// The touch is consumed even when either reference has already been cleared.
			return true;
		}
	}

	private Account account;
	static int grayColor = 0x999999;
	private FullMailMessage draftMessage;

	private boolean autoSaveEnabled = false;

	private boolean blockImages = false;
	View contentView;
	TextView headerLabel;
	int activeField = 0;
	int composeType;
	int accountId = -1;
	int ccRowIndex = -1;
	int bccRowIndex = -1;
	int recipientCount;
	ComposeUndoManager autoSaveListener;
	boolean bodyLoaded = false;

	private ComposeMessage buildDraftFromMessage(FullMailMessage message, Bundle args) {
		String fromEmail;
		ComposeMessage composeDraft = new ComposeMessage(-1);
		composeDraft.setToList(message.getRecipients());
		composeDraft.setCcRecipients(message.getCcList());
		composeDraft.setBccRecipients(message.getBccList());
		ArrayList<AttachmentLink> attachmentLinks = message.getAttachments2();
		composeDraft.setAttachments(attachmentLinks);
		Account fromAccount = AppGlobals.getSession().getAccountManager().findAccountById(message.getAccountId());
		composeDraft.setParentFolder(fromAccount);
		if (message.getSender() != null)
			composeDraft.setMessageType(message.getSender().getAddress());
		if (fromAccount != null)
			composeDraft.setPartSize(fromAccount.getAccountId());
		// These three fields are filled only while they are still negative, so values set by an
		// earlier load are kept.
		if (message instanceof DraftMessage) {
			if (accountId < 0)
				accountId = ((DraftMessage) message).getOriginalAccountId();
			if (ccRowIndex < 0)
				ccRowIndex = ((DraftMessage) message).getOriginalDraftId();
			if (bccRowIndex < 0)
				bccRowIndex = ((DraftMessage) message).getOriginalMessageId();
		} else {
			if (accountId < 0)
				accountId = message.getAccountId();
			if (ccRowIndex < 0)
				ccRowIndex = message.getFolder().isDrafts() ? message.getId() : -1;
			// In this branch a positive draft id clears bccRowIndex, so afterwards ccRowIndex and
			// bccRowIndex are never both positive.
			if (ccRowIndex > 0)
				bccRowIndex = -1;
		}
		composeDraft.setIds(accountId, ccRowIndex, bccRowIndex);
		String messageTitle = message.getSubject();
		int composeMsgType = -1;
		boolean noSubjectForForward = false;
		if (args != null) {
			composeMsgType = args.getInt("com.garrobex.mobile.mail.ui.compose.composeType");
			noSubjectForForward = (4 == composeMsgType);
		}
		// An empty subject becomes the localized "no subject" text, except when args carry compose
		// type 4, where it stays empty. With null args the placeholder is always used.
		composeDraft.setTitle(((TextUtils.isEmpty(messageTitle) && (args == null || (args != null && !noSubjectForForward))) ? getString(R.string.no_subject) : messageTitle));
		String previewText;
		String messageBody;
		String folderName;
		ArrayList<AttachmentLink> inlines = message.getInlines();
		// When original inlines are not kept, they are copied under the draft's ids and the body
		// is rebuilt against those copies. Otherwise the images are registered under the source
		// message's own account, id and folder.
		if (!AppGlobals.getSession().keepsOriginalInlines()) {
			int originalAccountId = composeDraft.getDisplayPartSize();
			int originalMsgId = composeDraft.getDisplaySize();
			// A non-positive display size falls back to the mailbox id. copyAttachments may
			// replace it further, but only in its own copy.
			if (originalMsgId <= 0)
				originalMsgId = composeDraft.getMailboxId();
			ArrayList<AttachmentLink> inlineList = copyAttachments(inlines, originalAccountId, originalMsgId);
			registerInlineImages(originalAccountId, originalMsgId, originalMsgId, inlineList);
			messageBody = getMessageBodyWithAttachments(message, originalAccountId, inlineList);
		} else {
			registerInlineImages(message.getAccountId(), message.getId(), message.getFolderId(), inlines);
			messageBody = getMessageBody(message, fromAccount);
		}

		// The preview keeps the HTML, and the folder name gets its plain-text rendering. An empty
		// body gives empty strings for both.
		if (!TextUtils.isEmpty(messageBody)) {
			previewText = messageBody;
			fromEmail = Html.fromHtml(messageBody).toString();
		} else {
			previewText = "";
			fromEmail = "";
		}
		folderName = fromEmail;
		messageBody = previewText;
		composeDraft.setPreviewText(messageBody);
		composeDraft.setFolderName(folderName);
		composeDraft.setTotalSize(message.getId());
		composeDraft.setInlineFlag(message.getInlineFlag());
		composeDraft.setPriority(message.getId());
		composeDraft.setBodyText(message.getMessageId());

		Boolean hasInles = message.hasInlines();
		ArrayList<AttachmentLink> inlinesAttachs = message.getInlines();

		Logger2.debug("createDraftComposeMessageFromFullMessage", "hasInles:" + hasInles + ", inlines.count():" + (inlinesAttachs == null ? 0 : inlinesAttachs.size()));
		// The inline flag copied from the message is forced to true whenever the message actually
		// has inline parts.
		if (inlinesAttachs != null && !inlinesAttachs.isEmpty()) {
			composeDraft.setInlineFlag(true);
			composeDraft.setInlineAttachments(inlinesAttachs);
		}
		composeDraft.setRemoteIdValue(message.getRemoteId());
		composeDraft.setLocalIdValue(Integer.toString(message.getId()));
		// Body HTML and signature are set only when there are regular attachments.
		if (attachmentLinks != null && attachmentLinks.size() > 0) {
			composeDraft.setBodyHtml(Integer.toString(message.getId()));
			composeDraft.setSignature(message.getRemoteId());
		}
		return composeDraft;
	}

	/**
	 * A null or empty input gives an empty list, never null. Only the copies are modified.
	 */
	private ArrayList<AttachmentLink> copyAttachments(ArrayList<AttachmentLink> inlines, int partId, int msgId) {
		ArrayList<AttachmentLink> inlineList = new ArrayList<AttachmentLink>();
		if (inlines != null && !inlines.isEmpty()) {
			for (AttachmentLink inlineLink : inlines) {
				AttachmentLink inlineLinkCopy = new AttachmentLink();
				inlineLinkCopy.copyFrom(inlineLink);
				inlineLinkCopy.setStatus(partId);
				// once taken from the first inline, the id is reused for the following ones
				if (msgId <= 0)
					msgId = inlineLink.getSize();
				inlineLinkCopy.setId(msgId);
				inlineLinkCopy.setDownloadUrl(AttachmentLink.buildSaveUrl(inlineLinkCopy, msgId));
				inlineLinkCopy.setToken(inlineLink.getToken());
				inlineList.add(inlineLinkCopy);
			}
		}
		return inlineList;
	}

	/**
	 * Lookup order is the accountId arg, then replyFwdFromEmail matched case-insensitively, then
	 * the fragment's current account. The result may still be null.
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

	private void loadFromExtras(final Bundle args, final ComposeCallback callback) {
		Logger2.debug("AolMail - ComposeMessageFragment", "getComposeMessageFromExtras");
		// With no args the callback is never invoked.
		if (args == null)
			return;
		int sourceMessageId = -1;
		boolean skipReplyForward = true;
		if (((sourceMessageId = args.getInt("replyOrForwardMessageId", -1)) > 0)) {
			Account fromAccount = resolveAccount(args);
			if (fromAccount == null) {
				Logger2.error("getComposeMessageFromExtras(), reply/forward cannt resolve the account");
				Utils.logException(new Exception("getComposeMessageFromExtras(), reply/forward cannt resolve the account"));
				// This return also leaves the callback uninvoked.
				return;
			}
			setDraft(fromAccount);
			draftMessage = AppGlobals.getSession().getFullMessage(sourceMessageId, account.getAccountId());
			if (draftMessage != null) {

				AppGlobals.getSession().getMessageTracker().track(draftMessage);

				if (autoSaveEnabled && draftMessage != null) {
					blockImages = (hasAttachments(draftMessage) && shouldBlockImages((MailMessage) draftMessage));
					if (blockImages) {
						AlertDialog.Builder builderSave = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
						// Types 3 and 9 get the plain prompt, and every other type gets the reply
						// wording. This reads the field, not the type in args.
						builderSave.setMessage(((this.composeType != 3 && this.composeType != 9) ? R.string.compose_show_blocked_image_for_reply : R.string.compose_show_blocked_image));
						builderSave.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								blockImages = false;
								fillComposeMessage(args, draftMessage, blockImages, callback);
							}
						});
						builderSave.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								fillComposeMessage(args, draftMessage, blockImages, callback);
							}
						});
						// The dialog can only be closed by a button, so each path calls
						// fillComposeMessage exactly once. The positive button clears blockImages
						// first.
						builderSave.setCancelable(false);

						// When the fragment is no longer alive no dialog is shown, and the
						// callback is not invoked for this load.
						if (Utils.isFragmentAlive(ComposeMessageFragment.this)) {
							builderSave.show();
						}
					} else
						fillComposeMessage(args, draftMessage, false, callback);
					// Clearing this stops the fallback fill with a null message from running as
					// well.
					skipReplyForward = false;

				} else if (draftMessage != null) {
					fillComposeMessage(args, draftMessage, false, callback);
					skipReplyForward = false;
				}
				// The blocking prompt is offered only on the first load after auto-save was
				// enabled.
				autoSaveEnabled = false;
			}
		}
		// Reached when args have no positive source id or the full message could not be loaded.
		// The draft is then built from args alone.
		if (skipReplyForward)
			fillComposeMessage(args, null, false, callback);
	}

	/**
	 * Returns the input unchanged when nothing changed or the call throws.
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
	 * True when the message has inline parts or its body contains images. A thrown exception is
	 * logged and leaves the result as computed so far.
	 */
	private boolean hasAttachments(FullMailMessage fullMessage) {
		boolean hasAttach = false;
		try {
			if (fullMessage != null) {
				ArrayList<AttachmentLink> inlines = fullMessage.getInlines();
				if (inlines != null && inlines.size() > 0)
					hasAttach = true;
				if (!hasAttach) {
					String body = fullMessage.getBody();
					hasAttach = Utils.hasImages(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
		return hasAttach;
	}

	private void fillComposeMessage(Bundle args, FullMailMessage fullMessage, boolean noImage, ComposeCallback callback) {
		ComposeMessage draftCompose = new ComposeMessage(-1);

		// This local shadows the composeType field.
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
				draftCompose.setPartSize(account.getAccountId());
			}
		} else {
			draftCompose.setPartSize(fullMessage.getAccountId());
		}

		ArrayList<EmailAddress> argsToRecipient = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient");
		ArrayList<EmailAddress> argsCcRecipient = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.ccRecipients");
		ArrayList<AttachmentLink> argsAttachment = args.getParcelableArrayList("com.garrobex.mobile.mail.ui.compose.attachedParts");
		// A value of -1 means absent. Only positive values count as a reply/forward source.
		int originalMessageId = args.getInt("replyOrForwardMessageId", -1);

		String messageTitle = args.getString("com.garrobex.mobile.mail.ui.compose.subject");
		if (TextUtils.isEmpty(messageTitle)) {
			// Type 6 keeps an empty subject. Every other type uses the placeholder.
			messageTitle = (composeType != 6 ? getString(R.string.no_subject) : "");
		}
		// A positive source id goes into bccRowIndex and forces ccRowIndex to -1. Otherwise
		// ccRowIndex comes from the draft, or from the message id when it sits in Drafts.
		if (originalMessageId > 0) {
			bccRowIndex = originalMessageId;
		} else
			bccRowIndex = -1;
		if (bccRowIndex == -1) {
			if (fullMessage != null) {
				ccRowIndex = (fullMessage instanceof DraftMessage) ? ((DraftMessage) fullMessage).getOriginalDraftId()
						: (fullMessage.getFolder().isDrafts() ? fullMessage.getId() : -1);
			}
		} else {
			ccRowIndex = -1;
		}
		if (fullMessage != null) {
			int origAccountId = (fullMessage instanceof DraftMessage) ? ((DraftMessage) fullMessage).getOriginalAccountId() : fullMessage.getAccountId();
			// Unlike buildDraftFromMessage, accountId is always overwritten here with the source
			// message's original account.
			if (accountId != origAccountId)
				accountId = origAccountId;
		}

		draftCompose.setIds(accountId, ccRowIndex, bccRowIndex);

		String messageBody = null, fromEmail, folderName = null;
		if (originalMessageId > 0) {
			Account fromAccount = resolveAccount(args);
			if (fromAccount == null) {
				Logger2.error("getComposeMessageFromExtras(), reply/forward cannt resolve the account");
				Utils.logException(new Exception("getComposeMessageFromExtras(), reply/forward cannt resolve the account"));
				return;
			}
			if (fullMessage != null) {
				int originalAccountId = draftCompose.getDisplayPartSize();
				int originalMsgId = draftCompose.getDisplaySize();
				if (originalMsgId <= 0) {
					originalMsgId = draftCompose.getMailboxId();
				}
				ArrayList<AttachmentLink> inlines = fullMessage.getInlines();
				ArrayList<AttachmentLink> inlineList = copyAttachments(inlines, originalAccountId, originalMsgId);
				// When noImage is set (the user kept images blocked), inline registration is
				// skipped, the body is run through hideBlockedImages with "hide", and inline
				// attachments are left off the draft.
				if (!noImage) {
					if (!AppGlobals.getSession().keepsOriginalInlines()) {
						registerInlineImages(originalAccountId, originalMsgId, originalMsgId, inlineList);
					} else {
						registerInlineImages(fullMessage.getAccountId(), fullMessage.getId(), fullMessage.getFolderId(), inlines);
					}
				}
				if (!AppGlobals.getSession().keepsOriginalInlines()) {
					messageBody = getMessageBodyWithAttachments(fullMessage, originalAccountId, inlineList);
				} else {
					messageBody = getMessageBody(fullMessage, fromAccount);
				}
				if (!TextUtils.isEmpty(messageBody)) {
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
				draftCompose.setInlineFlag(fullMessage.getInlineFlag());
				draftCompose.setPriority(fullMessage.getId());

			}
		}
		String refId = args.getString("parentMessageID");
		String remoteId = args.getString("sourceMessageID");
		String localId = args.getString("sourceMessageFolder");
		draftCompose.setBodyText(refId);

		// Types 1, 2, 7 and 8 set their extra reply fields, then fall through to share the body
		// and signature assignment of types 3 and 9. Only type 3 also sets the status.
		switch (composeType) {
			case 1:
			case 2:
			case 7:
			case 8:
				draftCompose.setFlags(originalMessageId);
				draftCompose.setReplyTo(remoteId);
				draftCompose.setCcList(localId);
				// falls through
			case 3:
			case 9:
				if (composeType == 3) {
					draftCompose.setStatus(originalMessageId);
				}
				draftCompose.setBodyHtml(remoteId);
				draftCompose.setSignature(localId);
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
		// Type 6 gets neither preview text nor a plain-text body.
		if (composeType != 6) {
			draftCompose.setPreviewText(messageBody);
			draftCompose.setFolderName(folderName);
		}

		// getLong returns 0 when the key is missing, and buildReplyHeader treats 0 as "no date
		// line".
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
	 * Builds two HTML strings. The header block holds From, Date, Subject, To and Cc lines; each
	 * line appears only when its value is non-empty and is prefixed with <br/>. That block is
	 * stored via setBccList, and the one-line attribution is stored via setThreadId.
	 */
	public void buildReplyHeader(Context context, ComposeMessage draftCompose, String originalEmailFrom, String originalDisplayNameFrom,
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
				// Null entries are skipped. Non-empty entries are joined with ", ".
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
	 * Null passes through as null. Otherwise HTML special characters are entity-encoded.
	 */
	private static String escapeHtml(String text) {
		return (text == null) ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Blocks only when image blocking is enabled, the filter rejects images, and the message is
	 * neither outgoing nor from a trusted sender. Stored per-message flags for showing images or
	 * trusting the sender then lift the block.
	 */
	public boolean shouldBlockImages(MailMessage fullMessage) {
		boolean shouldBlock = false;
		AccountManager manager = AppGlobals.getSession().getAccountManager();
		boolean shouldDownloadImages = false;
		if (AppGlobals.getSession().detectTablet(getActivity()).isImageBlockingEnabled()) {
			shouldBlock = (!MessageFilter.getInstance().allowsImages(fullMessage, manager) && !fullMessage.isOutgoing() && !fullMessage
					.isTrustedSender());

			if (shouldBlock) {
				// The flags query runs only when blocking would otherwise apply.
				Capabilities flags = QueryHelper.getMessageFlags(getActivity(), fullMessage.getId(), fullMessage.getAccountId());
				if (flags != null && (flags.showImages || flags.senderTrusted))
					shouldDownloadImages = true;
			}
		}
		shouldBlock = (shouldBlock && !shouldDownloadImages);
		return shouldBlock;
	}
}
