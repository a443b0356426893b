package com.garrobex.mobile.mail.ui.message;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackItem;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AddressId;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) public class MessageFragment
		extends BaseFragment
		implements
		View.OnTouchListener,
		LifecycleListener,
		AltoScrollView.ScrollViewListener,
		WebViewInterface.CommandCallback,
		ComposeCallback
{

	/**
	 * Column order matters to readers that use positions. The two arrays differ only by "snippet"
	 * after "subject", so later indices shift by one; "from_email" is 9 here and 10 in the snippet
	 * array.
	 */
	public static final String[] MESSAGE_COLUMNS = { "_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged",
			"subject", "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
			"hasEmbededImages", "body", "show_images", "enable_links"
	};

	public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = { "_id", "lid", "date", "cid", "aid", "gid", "seen",
			"flagged", "subject", "snippet", "from_email", "from_name", "to_email", "to_name", "attachmentCount",
			"folder_name", "goodmail", "hasEmbededImages", "body", "show_images", "enable_links"
	};

	private MessageListState messageStore;

	private int selectedMessageId;

	private String conversationId;
	private int headerColorType;
	private LayoutInflater layoutInflater;
	private View headerView;
	private TextView subjectView;
	private ImageView attachmentIcon;
	private String accountEmail;
	private boolean displayFabReply;
	private MessageContainerHolder collapsedHeader;
	private MailView actionHandler;
	private FullMailMessage currentMessage;
	private Account account;
	private MenuLabelCache accountManager;

	LinearLayout headerContainer;
	TextView titleView2;

	class MessageClickListener
			implements
			View.OnClickListener
	{
		private int position;
		private MessageContainerHolder holder;

		public MessageClickListener(int messagePosition, MessageContainerHolder messageContainerHolder)
		{
			position = messagePosition;
			holder = messageContainerHolder;
		}

		@Override public void onClick(View v)
		{
			// Reload only when online. Otherwise the user gets the offline notice.
			if (AppGlobals.getSession().isOnline())
			{
				reloadMessage(position, holder);
			}
			else
			{
				showOfflineMessage();
			}
		}

	}

	class MessageEntry
	{
		MessageEntry(FullMailMessage fullMailMessage, MessageContainerHolder holder, String messageSubject,
				AttachmentLink messageAttachment)
		{
			this.subject = messageSubject;
			this.attachment = messageAttachment;
			this.message = fullMailMessage;
			this.holder = holder;
		}

		public void clear()
		{
			subject = null;
			attachment = null;
			message = null;
			holder = null;
		}

		public String subject;
		public com.garrobex.mobile.mailcore.calendar.AttachmentLink attachment;
		public FullMailMessage message;
		protected MessageContainerHolder holder;
	}

	private String defaultFolder = "";
	private int accountId = 0;
	boolean loaded = false;
	boolean accessibilityEnabled = false;
	private int viewMode = RowItem.TYPE_TERTIARY;
	SparseArray<String> stringCache = new SparseArray<>();
	private StackItem activeFolder = null;

	EventListener<GridEvent> gridEventListener = new EventListener<GridEvent>(GridEvent.class)
	{
		@Override public boolean onEvent(GridEvent event)
		{
			if (event.isValid())
			{
				updatePosition(event.getPosition(), event.getIndex());
			}
			return false;
		}
	};

	Handler handler = new Handler();

	private class SelectClickListener
			implements
			View.OnClickListener
	{
		public SelectClickListener(int position)
		{
			this.position = position;
		}

		private int position;

		@Override public void onClick(View v)
		{
			if (isCollapsed(position))
			{
				SparseArray<FullMailMessage> messageList = new SparseArray<>();

				// For a conversation for which Utils.isSendAllowed holds, every message is offered
				// once any message in the thread has attachments. Otherwise only the message at
				// this position is offered, keyed by its local id, and only if it has attachments.
				if (Utils.isSendAllowed(conversationId))
				{
					if (messageStore == null)
						return;

					ArrayList<AttachmentLink> threadAttachments = messageStore.collectAttachments();

					if (threadAttachments != null && threadAttachments.size() > 0)
					{
						messageList = getMessages();
					}
				}
				else
				{
					FullMailMessage msg = messageStore.getMessage(position);
					if (msg != null)
					{
						ArrayList<AttachmentLink> msgAttachments = msg.getAttachments2();
						if (msgAttachments != null && msgAttachments.size() > 0)
						{
							messageList.put(msg.getLocalId(), msg);
						}
					}
				}
				// Nothing is shown when no message qualified.
				if (messageList != null && messageList.size() > 0)
				{
					actionHandler.showItems(messageList);
				}
			}
		}
	}

	private class ShowImagesClickListener
			implements
			View.OnClickListener
	{
		/**
		 * The holder is held weakly, so a pending listener does not keep a recycled view holder
		 * alive.
		 */
		public ShowImagesClickListener(int position, MessageContainerHolder messageContainerHolder)
		{
			this.position = position;
			holderRef = new WeakReference<>(messageContainerHolder);
		}

		private int position;
		private WeakReference<MessageContainerHolder> holderRef;

		@Override public void onClick(View v)
		{

			if (isCollapsed(position) && holderRef != null)
			{
				MessageContainerHolder holder = holderRef.get();
				if (holder != null)
				{
					holder.getShowImagesBar().setVisibility(View.GONE);
					MessageFilter.getInstance().block(position);

					// Automatic image loading is turned on before the body is reloaded with
					// "show".
					holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
					FullMailMessage message = messageStore.getMessage(position);
					showImagesFor(message);

					// Metrics
					Metrics.trackAction("Read Message - Show Images", account);
					loadBody2(message, holder, "show");
				}

			}
		}

	}

	public class ExpandedInfo
	{
		private int index;
		private int top;
		private boolean expanded;
		private int height;

		public ExpandedInfo(int index, int top, boolean expanded, int height)
		{
			super();
			this.index = index;
			this.top = top;
			this.expanded = expanded;
			this.height = height;
		}

		public int getIndex()
		{
			return index;
		}

		public int getTop()
		{
			return top;
		}

		public int getHeight()
		{
			return height;
		}
	}

	private void configureMenu(int messagePosition)
	{
		String folder = "";
		if (viewMode == RowItem.TYPE_SECONDARY)
		{
			if (currentMessage != null)
			{
				folder = currentMessage.getFolder();
			}
		}

		// Folder fallback order: the current message's folder (secondary view only), then
		// defaultFolder, then "Inbox".
		if (TextUtils.isEmpty(folder))
		{
			folder = defaultFolder;
		}

		if (TextUtils.isEmpty(folder))
		{
			folder = "Inbox";
		}

		boolean isInbox = MailFolder.isInboxName(folder);

		// Forward is always enabled together with move, so canMove covers both
		boolean canMove;
		boolean canSpam;
		boolean canReply;
		boolean canUnSpam;

		// Outside the inbox, archive is still offered when the store reports a special message.
		if (!isInbox)
		{
			if (messageStore != null)
				isInbox = messageStore.hasSpecialMessage();
		}

		if (folder.equalsIgnoreCase("DRAFTS"))
		{
			canMove = false;
			canSpam = false;
			canReply = false;
		}
		else if (!folder.equalsIgnoreCase("DELETED") && !folder.equalsIgnoreCase("SENT"))
		{
			canMove = true;
			canSpam = true;
			canReply = true;
		}
		else if (Utils.isSendAllowed(this.conversationId) && messagePosition > 1)
		{
			canMove = true;
			canSpam = true;
			canReply = true;
		}
		else
		{
			canMove = true;
			canSpam = false;
			canReply = true;
		}

		// SPAM overrides every branch above: unspam replaces spam.
		if (folder.equalsIgnoreCase("SPAM"))
		{
			canUnSpam = true;
			canSpam = false;
		}
		else
		{
			canUnSpam = false;
		}

		// A new cache is built on each call, so no state from an earlier message survives.
		accountManager = new MenuLabelCache(this.selectedMessageId,
				Utils.isSendAllowed(this.conversationId) && messagePosition > 1);

		accountManager.putState(R.id.action_star, true);
		accountManager.putState(R.id.action_unstar, false);
		accountManager.putState(R.id.action_delete, true);
		accountManager.putState(R.id.action_archive, isInbox);
		accountManager.putState(R.id.action_mark_as_read, false);
		accountManager.putState(R.id.action_mark_as_unread, true);
		accountManager.putState(R.id.action_spam, canSpam);
		accountManager.putState(R.id.action_unspam, canUnSpam);
		accountManager.putState(R.id.action_move, canMove);
		accountManager.putState(R.id.action_stack, true);

		if (!displayFabReply)
		{
			accountManager.putState(R.id.action_reply, false);
			accountManager.putState(R.id.action_reply_all, false);
			accountManager.putState(R.id.action_forward, false);
			accountManager.putState(R.id.action_share, false);
			accountManager.putState(R.id.reply_submenu, true);
			accountManager.putState(R.id.submenu_action_reply, canReply);
			accountManager.putState(R.id.submenu_action_forward, canMove);
		}
		else
		{
			accountManager.putState(R.id.reply_submenu, false);
			accountManager.putState(R.id.action_reply, canReply);
			accountManager.putState(R.id.action_forward, canMove);
			accountManager.putState(R.id.action_share, false);
		}
		accountManager.putState(R.id.submenu_action_reply, canReply);
		accountManager.putState(R.id.submenu_action_forward, canMove);
		// Print is offered only on KitKat and later.
		accountManager.putState(R.id.action_print, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

		if (isStackFeedbackEnabled())
		{
			accountManager.putItem(R.id.action_stack_feedback, isStackFeedbackEnabled(),
					getResources().getString(R.string.actionbar_option_stack_feedback));
		}

		// IT IS CARD management
		final boolean sendAllowed = Utils.isSendAllowed(conversationId);
		// The card action shows for a single message, or only at position 1 of a conversation for
		// which Utils.isSendAllowed holds. It also needs a movable message.
		boolean showItIsCard = true;
		if (sendAllowed)
		{
			if (sendAllowed && messagePosition != 1)
			{
				showItIsCard = false;
			}
		}
		if (!canMoveMessage(currentMessage))
		{
			showItIsCard = false;
		}
		accountManager.putState(R.id.action_it_is_card, showItIsCard);

		// UNSUBSCRIBE management
		if (canShowMessage(currentMessage))
		{
			accountManager.putState(R.id.action_unsubscribe, true);
		}
		else
		{
			accountManager.putState(R.id.action_unsubscribe, false);
		}
	}

	public ArrayList<AttachmentLink> getThreadMessages()
	{
		if (messageStore != null)
			return messageStore.collectAttachments();

		return null;
	}

	private void loadMessage(int messagePosition, boolean updateContent)
	{
		FullMailMessage messageToLoad = messageStore.getMessage(messagePosition);
		boolean loadedFromDraft = false;
		String folder = null;
		if (messageToLoad != null)
		{
			folder = messageToLoad.getFolder();
		}
		else
		{
			folder = defaultFolder;
		}
		// Drafts open in the editor instead of being displayed.
		if (!TextUtils.isEmpty(folder) && "DRAFTS".equalsIgnoreCase(folder))
			loadedFromDraft = true;

		if (loadedFromDraft)
		{
			startDraftEdit(messagePosition);
		}
		else
		{
			// A body that is already cached is shown directly. Otherwise the header is bound now
			// and the body is fetched.
			if (!TextUtils.isEmpty(messageStore.getBody(messagePosition)))
			{
				showMessage(messageToLoad);
			}
			else
			{
				bindMessage(messageToLoad, messageStore.getHolder(messagePosition), true, false);
				// On this path messageToLoad must be non-null.
				fetchMessageBody(folder, messagePosition, messageToLoad.getUniqueId(), messageToLoad.getAddressId(),
						account);
			}
		}

		updateVisibilityAt(messagePosition);
	}

	private void fetchMessageBody(String folder, final int position, final int uniqueId,
			final AddressId capabilities, Account account)
	{
		MessageContainerHolder holder = messageStore.getHolder(position);
		if (account != null)
		{
			messageStore.setLoading(position, true);

			setViewsVisibility(holder, true, false);

			// With an AddressId only the body is requested. Without one the whole message is
			// requested.
			if (capabilities != null)
				AppGlobals.getSession().getMessageLoader().requestBody(folder, position, uniqueId, capabilities,
						account);
			else
				AppGlobals.getSession().getMessageLoader().requestMessage(folder, position, false, account);
		}
		else
		{
			// Without an account nothing is requested and the loading flag is cleared.
			messageStore.setLoading(position, false);
			setViewsVisibility(holder, false, true);
		}
	}

	private void bindMessage(final FullMailMessage message, MessageContainerHolder holder,
			boolean applyMessageChanges, boolean applyContentChanges)
	{
		// Without an account nothing is bound. The action handler is told instead.
		if (account == null)
		{
			Utils.logErrorCode(null, "MessageFragment : account is null, closing view");
			if (actionHandler != null)
			{
				actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
			}

			return;
		}

		if (applyMessageChanges)
		{
			populateSubject(message);
		}
		// The attachment icon is only ever made visible here, never hidden.
		if (message != null && message.getAttachmentCount() > 0)
			attachmentIcon.setVisibility(View.VISIBLE);

		bindHeader(message, holder);

		// The image-blocking setting decides whether the body loads with images hidden or shown.
		boolean mimeDetection = AppGlobals.getSession().getPreferences(getActivity())
				.isImageBlockingEnabled();

		if (applyContentChanges)
		{
			loadBody2(message, holder, mimeDetection ? "hide" : "show");
		}

		// Subject text is updated even for a null message. Only the account switch below needs
		// one.
		updateSubjectText(message);

		if (message == null)
			return;

		final int accountId = message.getAccountId();
		if (accountId > 0)
		{
			final Account imapAccount = AppGlobals
					.getSession().getAccounts().getById(accountId);
			// The message's account becomes the session's selected account. `loaded` is set before
			// the switch.
			if (imapAccount != null && !imapAccount.isSelected())
			{
				if (message != null)
				{
					loaded = true;
				}

				AppGlobals
						.getSession().switchAccount(imapAccount);
			}
		}

	}

	private void setHeaderColor(int headerColor)
	{
		if (headerView != null)
		{
			headerView.setBackgroundResource(R.drawable.ic_message_header);
			LayerDrawable layerDrawable = (LayerDrawable) headerView.getBackground();
			// The view's background is reset to the header drawable on every call, so a color set
			// on an earlier call never carries over.
			if (layerDrawable != null)
			{
				// mutate() gives this view its own drawable state, so recoloring it does not
				// change other users of the same resource.
				layerDrawable.mutate();
				// Layer 0 of the header drawable must be a ColorDrawable, or this cast throws.
				ColorDrawable headerBack = (ColorDrawable) layerDrawable.getDrawable(0);
				if (headerBack != null)
					headerBack.setColor(ThemeManager.getActionBarColor(headerColor));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void populateSubject(FullMailMessage message)
	{

		if (message != null)
		{
			int color = ThemeManager.getActionBarColor(StackColors
					.getToolbarColorForAccount(headerColorType == 7 ? 0 : headerColorType,
							accountId));

			if (activeFolder != null
					&& activeFolder.getViewType() == 6)
				setHeaderColor(Utils.lightenColor(activeFolder.getColor()));
			else
				setHeaderColor(color);

			String subject = message.getSubject();
			if (TextUtils.isEmpty(subject))
				subject = getString(R.string.no_subject);
			subjectView.setText(subject);

			if (accessibilityEnabled)
			{
				subjectView.requestFocus();
				subjectView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}

			boolean multiMessage = messageStore.getMessageCount() > 1;

			// The collapsed subject shows for a single message, the header for a thread
			if (collapsedHeader != null)
			{
				collapsedHeader.getSubjectView().setText(subject);
				collapsedHeader.getSubjectContainer().setVisibility(multiMessage ? View.GONE : View.VISIBLE);
			}
			headerView.setVisibility(multiMessage ? View.VISIBLE : View.GONE);
		}

	}

	private void bindHeader(FullMailMessage message, MessageContainerHolder holder)
	{
		if (message != null && holder != null)
		{
			String senderName = getSenderName(message);
			if (!TextUtils.isEmpty(senderName) && holder != null)
			{
				holder.getFromView().setText(senderName);
			}

			// The status indicator is shown for replied or forwarded messages. It is never hidden
			// here.
			if (message.getAddressId().isReplied() || message.getAddressId().isForwarded())
			{
				holder.getStatusIndicator().setVisibility(View.VISIBLE);
			}

			populateRecipients(message, holder, false);
			bindAttachmentViews(message, holder, (CollapsedMessageHolder) null);

			// Menu state is applied only for the selected message.
			if (message.getLocalId() == selectedMessageId)
			{
				applyMenuState(getMenuState());
			}

			showMultiIndicator(holder);
			bindHeaderDetails(message, holder);

			CollapsedMessageHolder collapsedHolder = messageStore.getCollapsedHolder(message.getLocalId());
			updateCollapsedState(message.getPosition(), holder, collapsedHolder);
		}
	}

	private void bindHeaderDetails(FullMailMessage message, MessageContainerHolder holder)
	{
		if (message == null || holder == null)
		{
			return;
		}
		View detailsContainerView = holder.getExpandedDetailsContainer();
		long time = message.getDate();

		// A zero or negative date leaves the timestamp text as it was. The text reads "<date> <at>
		// <time>".
		if (time > 0)
		{
			Date messageDate = new Date();
			messageDate.setTime(time);
			SimpleDateFormat dateFormat = DateTimeUtils
					.getPatternFormat(getString(R.string.date_format_card));
			SimpleDateFormat timeFormat = DateTimeUtils
					.getCardTimeFormat();

			String formattedTimestamp = dateFormat.format(messageDate) + ' '
					+ getString(R.string.date_format_message_header_details_at_string) + ' '
					+ timeFormat.format(messageDate);
			((TextView) detailsContainerView.findViewById(R.id.expanded_header_details_timestamp))
					.setText(formattedTimestamp);
		}

		EmailAddress fromAddress = message.getFrom();
		ArrayList<EmailAddress> recipientAddresses = message.getTo();
		ArrayList<EmailAddress> ccAddresses = message.getCc();
		ArrayList<EmailAddress> bccAddresses = message.getBcc();

		// Wrap the sender in a list so bindRecipients() can render it
		ArrayList<EmailAddress> temp = new ArrayList<>();
		if (temp != null)
		{
			temp.add(fromAddress);
		}

		bindRecipients(detailsContainerView.findViewById(R.id.expanded_header_details_from_container), temp,
				R.string.expanded_header_details_from_label);
		bindRecipients(detailsContainerView.findViewById(R.id.expanded_header_details_to_container),
				recipientAddresses, R.string.expanded_header_details_to_label);
		bindRecipients(detailsContainerView.findViewById(R.id.expanded_header_details_cc_container), ccAddresses,
				R.string.expanded_header_details_cc_label);
		bindRecipients(detailsContainerView.findViewById(R.id.expanded_header_details_bcc_container),
				bccAddresses, R.string.expanded_header_details_bcc_label);
	}

	private void bindRecipients(View container, ArrayList<EmailAddress> addresses, int labelResourceId)
	{
		((TextView) container.findViewById(R.id.row_label)).setText(getString(labelResourceId));

		// A null or empty list hides the whole row, label included.
		if (addresses != null && addresses.size() > 0)
		{
			LinearLayout contactListView = (LinearLayout) container.findViewById(R.id.contact_list);
			// Earlier rows are cleared so that binding again does not add duplicate contacts.
			contactListView.removeAllViews();

			for (final EmailAddress address : addresses)
			{
				if (address != null)
				{
					String displayName = address.getName();
					String emailAddress = address.getAddress();

					// With no name, the address is used as the name, so the row shows the address
					// twice and only the second copy is clickable.
					if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(emailAddress))
					{
						displayName = emailAddress;
					}

					if (!TextUtils.isEmpty(displayName))
					{
						String recipientText;
						if (!TextUtils.isEmpty(emailAddress))
						{
							recipientText = displayName + "  " + emailAddress;
						}
						else
						{
							recipientText = displayName;
						}

						final SpannableString spannableString = new SpannableString(recipientText);

						ClickableSpan clickableSpan = new ClickableSpan()
						{
							@Override public void onClick(View view)
							{
								final Context activity = getActivity();
								// A click can arrive after the fragment has left its activity. The
								// popup needs a live activity, so the click is dropped then.
								if (!Utils.isActivityAlive(activity) || !isAdded() || isDetached())
									return;

								PopupMenu popup = new PopupMenu(activity, view);
								popup.getMenu().add(Menu.NONE, R.id.menu_click_compose, 0,
										activity.getResources().getString(R.string.click_to_add_compose));
								popup.getMenu().add(Menu.NONE, R.id.menu_click_clipboard, 0,
										activity.getResources().getString(R.string.click_to_add_clipboard));
								popup.getMenu().add(Menu.NONE, R.id.menu_click_contact, 0,
										activity.getResources().getString(R.string.click_to_add_contact));

								popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
								{
									@Override public boolean onMenuItemClick(MenuItem item)
									{
										switch (item.getItemId())
										{

											case R.id.menu_click_compose:
												openComposeWithRecipient(address);
												break;

											case R.id.menu_click_contact:
												Intent intent = new Intent(Intent.ACTION_INSERT);
												intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

												final String displayName = address.getName();
												final String emailAddress = address.getAddress();
												if (!TextUtils.isEmpty(displayName))
												{
													intent.putExtra(ContactsContract.Intents.Insert.NAME,
															displayName);
												}
												if (!TextUtils.isEmpty(emailAddress))
												{
													intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
															emailAddress);
												}

												// The insert-contact intent may have no handler on
												// the device.
												try
												{
													startActivity(intent);
												}
												catch (ActivityNotFoundException exception)
												{
													// No app can add contacts; ignore the request
												}

												break;

											case R.id.menu_click_clipboard:
												ClipboardManager clipboard =
														(ClipboardManager) activity
																.getSystemService(Context.CLIPBOARD_SERVICE);
												clipboard.setPrimaryClip(ClipData.newPlainText("alto_email_copy",
														address.getAddress()));

												Toast.makeText(activity, R.string.clipboard_copy_text,
														Toast.LENGTH_SHORT).show();
												break;
										}
										return true;
									}
								});

								popup.show();

							}

							@Override public void updateDrawState(TextPaint ds)
							{
								// getString() needs the fragment to be attached, so the style is
								// left unchanged while it is detached.
								if (isAdded())
								{
									ds.setUnderlineText(false);
									ds.setColor(AppGlobals.appContext.getResources().getColor(
											R.color.header_details_contact_email_color));
									ds.setTypeface(Utils.getTypeface(AppGlobals.appContext,
											getString(R.string.customFontFamily_roboto),
											getString(R.string.customFontType_bold)));
								}
							}
						};
						int startEmailAddress = displayName.length();
						if (startEmailAddress < recipientText.length())
						{
							spannableString.setSpan(clickableSpan, startEmailAddress,
									recipientText.length(), 0);
						}

						View contactView = layoutInflater.inflate(R.layout.expanded_header_recipient, null);
						AolCustomTextView textView = (AolCustomTextView) contactView
								.findViewById(R.id.header_recipient);

						textView.setText(spannableString, TextView.BufferType.SPANNABLE);
						textView.setMovementMethod(LinkMovementMethod.getInstance());

						contactView.findViewById(R.id.header_recipient_extra_spacing);

						contactListView.addView(contactView);
					}
				}
			}

			container.setVisibility(View.VISIBLE);
		}
		else
		{
			container.setVisibility(View.GONE);
		}
	}

}
