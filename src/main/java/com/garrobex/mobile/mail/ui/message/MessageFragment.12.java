package com.garrobex.mobile.mail.ui.message;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.NoopEvent;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

@TargetApi(14)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener,
		AltoScrollView.ScrollListener, WebViewInterface.CommandCallback, ComposeCallback {

    /**
     * The two column lists differ only by "snippet" after "subject", so every later index moves by
     * one: "from_email" is index 9 here and 10 in MESSAGE_COLUMNS_WITH_SNIPPET. A cursor must be
     * read with the list it was queried with.
     */
    public static final String[] MESSAGE_COLUMNS = {"_id","lid","date","cid",
		"aid","gid","seen","flagged","subject","from_email","from_name",
		"to_email","to_name","attachmentCount","folder_name","goodmail",
		"hasEmbededImages","body","show_images","enable_links"};
	
	public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = {"_id","lid","date","cid",
		"aid","gid","seen","flagged","subject","snippet","from_email","from_name",
		"to_email","to_name","attachmentCount","folder_name","goodmail",
		"hasEmbededImages","body","show_images","enable_links"};
		
	private int viewMode = RowItem.TYPE_TERTIARY;
	
	LinearLayout headerContainer;
	LinearLayout bodyContainer;
	TextView titleView2;
	Runnable pendingRunnable;
	
	SparseArray<String> attachmentNames = new SparseArray<String>();
	
	class BodyLoader {
		private String body;
		private WebView webView;
		private FullMailMessage message;
		/**
		 * A weak reference keeps the loader from holding a row holder alive after its view is
		 * gone.
		 */
		private WeakReference<MessageContainerHolder> holder; 
		public void bind(WebView webView1, MessageContainerHolder holder1, FullMailMessage message1, String body) {
			this.body = body;
			this.webView = webView1;
			this.message = message1;
			this.holder = new WeakReference<MessageContainerHolder>(holder1);
		}
	}

	class MessageEntry {
		public FullMailMessage message;
		public String subject;
		public AttachmentLink attachment;
		protected MessageContainerHolder holder;
		MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject, AttachmentLink attachment) {
			this.subject = subject;
			this.attachment = attachment;
			this.message = message;
			this.holder = holder;
		}
		/**
		 * Drops every reference so an entry kept in attachmentStates no longer pins its message or
		 * holder.
		 */
		public void clear() {
			this.subject = null;
			this.attachment = null;
			this.message = null;
			this.holder = null;
		}
	}

	private StackFilter activeFolder = null;

	private class ItemClickListener implements View.OnClickListener {

		private Account messageAccount;
		private int position;
		private String emailAddress;
		private WeakReference<MessageContainerHolder> holder;

		public ItemClickListener(int position, Account messageAccount, String emailAddress, MessageContainerHolder holder) {
			this.messageAccount = messageAccount;
			this.position = position;
			this.emailAddress = emailAddress;
			this.holder = new WeakReference<MessageContainerHolder>(holder);
		}

		@Override
		public void onClick(View v)
		{
			// The holder is held weakly, so if the view has been released the click is ignored.
			if (isCollapsed(position) && holder != null) {
				MessageContainerHolder realHolder = holder.get();
				if (realHolder != null) {
					FullMailMessage message = messageStore.getMessage(position);
					alwaysShowImages(realHolder, message, true);
				}
			}
		}
	}
	
	/**
	 * Hashtable is synchronized and rejects null keys and values.
	 */
	Hashtable<String,MessageEntry> attachmentStates = new Hashtable<String, MessageEntry>();

	// Refreshes the view state whenever the folder event arrives
	EventListener<NoopEvent> folderChangeListener = new EventListener<NoopEvent>(NoopEvent.class) {
		@Override
		public boolean onEvent(NoopEvent event) {
			// Every NoopEvent clears the current selection, whatever its source.
			clearSelection();
			return false;
		}
	};

	boolean hasLoaded = false;

	private class SelectClickListener implements View.OnClickListener {

		private int position;
		
		public SelectClickListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {

			if (isCollapsed(position)) {
				SparseArray<FullMailMessage> selectedAttachments = new SparseArray<FullMailMessage>();
	
				// When sending is allowed, every message is offered as soon as any attachment
				// exists in the conversation. Otherwise only this message is offered, and only if
				// it has attachments. An empty result shows nothing.
				if (Utils.isSendAllowed(conversationId)) {
					if (messageStore != null) {
						ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
						if (attachments != null && attachments.size() > 0) {
							selectedAttachments = getMessages();
						}
					}
				} else {
					FullMailMessage message = messageStore.getMessage(position);
					if (message != null) {
						ArrayList<AttachmentLink> attachments = message.getAttachments();
						if (attachments != null && attachments.size() > 0) {
							selectedAttachments.put(message.getLocalId(), message);
						}
					}
				}
				
				if (selectedAttachments != null && selectedAttachments.size() > 0) {
					actionHandler.showItems(selectedAttachments);
				}
			}
		}
		
	}
	
	private class ShowImagesClickListener implements View.OnClickListener {

		private int position;
		private WeakReference<MessageContainerHolder> holderRef;
		
		public ShowImagesClickListener(int position, MessageContainerHolder holder) {
			this.position = position;
			this.holderRef = new WeakReference<MessageContainerHolder>(holder);
		}
		
		@Override
		public void onClick(View v) {

			if (isCollapsed(position) && holderRef != null) {
				MessageContainerHolder holder = holderRef.get();
				if (holder != null) {
					holder.getEmbeddedImagesView().setVisibility(View.GONE);

					MessageFilter.getInstance().block(position);
					// Image loading is switched on before reloadBody, so the reload fetches the
					// embedded images instead of blocking them again.
					holder.getWebView().getSettings().setLoadsImagesAutomatically(true);

					FullMailMessage message = messageStore.getMessage(position);
					showImagesFor(message);
					Metrics.trackAction("Read Message - Show Images", account);

					reloadBody(message, holder, "show");
				}
			}
		}
		
	}

	class MessageClickListener implements View.OnClickListener {

		private int position;
		private MessageContainerHolder holder;

		public MessageClickListener(int position, MessageContainerHolder holder) {
			this.position = position;
			this.holder = holder;
		}

		@Override
		public void onClick(View view)
		{
			// Signed-out users get the sign-in prompt instead of a reload.
			if (AppGlobals.getSession().isSignedIn()) {
				reloadMessage(position, holder);
			} else {
				showSignInRequired();
			}
		}
	}

	private class DelayedClickListener implements View.OnClickListener {

		protected int position;
		protected int messageId;
		protected boolean expanded;
		protected int flags;
		
		public DelayedClickListener(int position, int messageLocalId, boolean replyAll, int flags) {
			this.position = position;
			this.messageId = messageLocalId;
			// expanded holds the replyAll argument.
			this.expanded = replyAll;
			this.flags = flags;
		}

		@Override
		public void onClick(View view)
		{		
			if (isCollapsed(position)) {
				// Compose opens 200 ms after the tap, not inside the click. Collapsed state is
				// checked only at tap time, not when the runnable runs.
				view.postDelayed(new Runnable() {

					@Override
					public void run() {
						openCompose(position, messageId, expanded, flags);
					}
					
				}, 200L);
			}
		}
	}

	private class OverflowMenuListener implements View.OnClickListener {

		private FullMailMessage message;
		private int position;
		private int flags;
		private boolean allowReplyAll;

		public OverflowMenuListener(FullMailMessage message, boolean replyAll) {
			this.message = message;
			// position holds the message's local id, not a list index; messageStore lookups, the
			// "lid" extra and the comparison with selectedMessageId all rely on that.
			this.position = message.getLocalId();
			this.flags = message.getFlags();
			this.allowReplyAll = replyAll;
		}

		@Override
		public void onClick(View view)
		{
			if (isCollapsed(position)) {
				FullMailMessage msg = messageStore.getMessage(position);
				if (msg != null) {

					PopupMenu popup = new PopupMenu(getActivity(), view);
					
					// reply
					popup.getMenu().add(0, 36, 0, getResources().getString(R.string.message_reply_option));
					
					if (allowReplyAll) {
						// reply all
						popup.getMenu().add(0, 37, 0, getResources().getString(R.string.message_replyall_option));
					}
					
					// forward
					popup.getMenu().add(0, 38, 0, getResources().getString(R.string.message_forward_option));
					// share
					popup.getMenu().add(0, 39, 0, R.string.actionbar_menu_item_share);
					
					// Star and read/unread toggles are offered only when the conversation holds
					// more than one message.
					if (messageStore.getMessageCount() > 1) {
						int stringId;
						
						stringId = msg.isFlagged() ? R.string.actionbar_option_mark_as_unstarred : R.string.actionbar_option_mark_as_starred;
						popup.getMenu().add(0, 8, 0, getResources().getString(stringId));

						stringId = msg.isRead() ? R.string.actionbar_option_mark_as_unread: R.string.actionbar_option_mark_as_read;
						popup.getMenu().add(0, 102, 0, getResources().getString(stringId));
					}

					if (canShowMessage(msg)) {
						popup.getMenu().add(0, 135, 0, getResources().getString(R.string.actionbar_unsubscribe));
					}
					
					popup.getMenu().add(0, 137, 0, getResources().getString(R.string.actionbar_option_create_event));
					
					// The print entry needs API 19, where the Android print framework first
					// exists.
					if (Build.VERSION.SDK_INT >= 19) {
						popup.getMenu().add(0, 127, 0, getResources().getString(R.string.actionbar_option_print));
					}
					
					if (shouldShowStackFeedback()) {
						popup.getMenu().add(0, 124, 0, getResources().getString(R.string.actionbar_option_stack_feedback));
					}

					if (canMoveMessage(msg)) {
						popup.getMenu().add(0, 128, 0, getResources().getString(R.string.actionbar_option_it_it_card));
					}

					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							boolean ret = true;
							switch (item.getItemId()) {
								case 8:
									toggleFlaggedAt(position);
									break;

								case 39:
									shareMessage(position);
									break;

								case 102: {
									FullMailMessage selected = messageStore.getMessage(position);
									if (selected != null) {
										// The message is queued and flushing disabled before
										// markReadUnread runs, the same order used when opening an
										// unread message.
										AppGlobals.getSession().getActionQueue().queueAction(new SelectedMessage(selected), getMessageListType());
										AppGlobals.getSession().getActionQueue().setFlushEnabled(false);
										MessageActionManager.getInstance().markReadUnread(!selected.isRead());
									
										// true only in tertiary view mode.
										actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY ? true : false, accountEmail);
									}
									break;
								}

								case 124:
									sendStackFeedback(message, activeFolder);
									break;
									
								case 127: {
									FullMailMessage selected = messageStore.getMessage(position);
									if (selected != null) {
										// Printing needs the body. If it is still null,
										// loadMessage is started and nothing is printed, so the
										// user has to choose Print again once the body has
										// arrived.
										boolean bodyMissing;
										if (selected.getBody() == null) {
											loadMessage(selected);
											bodyMissing = true;
										} else {
											bodyMissing = false;
										}
										if (!bodyMissing) {
											String subject = selected != null ? selected.getSubject() : "";
											String jobSubject = TextUtils.isEmpty(subject)
													? getString(R.string.print_message_job_name_no_subject)
													: subject;
											String html = buildPrintHtml(selected);
											Utils.printHtml(getActivity(), html,
													getString(R.string.print_message_job_name, jobSubject));
										}
									}
									break;
								}
									
								case 128:
									sendFeedback(message);
									break;

								case 137: {
									FullMailMessage eventMsg = messageStore.getMessage(position);
									Bundle b = new Bundle();
									b.putString("com.garrobex.mobile.mail.EXTRA_EVENT_NAME", eventMsg.getSubject());
									actionHandler.saveState(b);
									break;
								}

								case 9001:
									openMessageInActivity(message);
									break;
									
								default:
									// Reply, reply all and forward (ids 36, 37, 38) have no case
									// of their own and end up here; whatever openCompose returns
									// becomes the menu click result.
									ret = openCompose(position, flags, allowReplyAll, item.getItemId());
									break;	
							}
							return ret;
						}
					});

					popup.show(); 		
				}
			}
		}
	}
	
	class OpenItemListener implements View.OnClickListener {

		private int position;
		
		public OpenItemListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View view)
		{
			FullMailMessage message = messageStore.getMessage(position);
			
			// A draft that is not in messageStore can still be opened when it is the selected
			// message, by using currentMessage.
			if (message == null && position == selectedMessageId && currentMessage != null
					&& "DRAFTS".equalsIgnoreCase(currentMessage.getFolder())) {
				message = currentMessage;
			}
			
			if (message != null && "DRAFTS".equalsIgnoreCase(message.getFolder())) {
				//open Draft Message
				if (AppGlobals.getSession().getComposeManager().getDraftLocks().isDraftBusy(getActivity(), account.getAccountId(), position)) {
					Toast.makeText(getActivity(), getResources().getString(R.string.compose_draft_is_busy), Toast.LENGTH_SHORT).show();
				} else {
					Bundle b = new Bundle();
					b.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 4);
					
					b.putInt("lid",position);
					b.putString("folderName", message.getFolder());
					b.putString("accountName", account.getPrefsName());
					b.putInt("accountId",account.getAccountId());
					
					actionHandler.restoreState(b);
				}
			} else if (position != selectedMessageId) {
				
				// Messages marked unseen in the store only get their holder ensured. Messages the
				// store has seen but that are still unread are queued, marked read, and have their
				// seen flag flipped locally.
				if (!messageStore.isSeen(position)) {
					ensureHolder(position);
				} else {
					FullMailMessage message2 = messageStore.getMessage(position);
					if (message2 != null) {
						boolean seen = message2.isRead();
						if (!seen) {
							AppGlobals.getSession().getActionQueue().queueAction(new SelectedMessage(message2), 1);
							AppGlobals.getSession().getActionQueue().setFlushEnabled(false);
							MessageActionManager.getInstance().markReadUnread(!seen);
							message2.setSeen(!seen);
						}
					}
				}

				CollapsedMessageHolder itemView = messageStore.getItemView(position);
				final MessageContainerHolder holder = messageStore.getRowHolder(position);
				
				if (holder != null) {
					View contentView = holder.getContainer();
					contentView.setVisibility(View.VISIBLE);
				}
				
				if (itemView != null) {
					setMessageStateAt(itemView, position);
					View collapsed = itemView.getView();
					collapsed.setVisibility(View.GONE);
				}
				final FullMailMessage clickedMessage = messageStore.getMessage(position);
				
				// The cache stores clickedMessage, which may be null if the store has no entry for
				// this position.
				AppGlobals.getSession().getMessageCache().storeMessage(clickedMessage);
				
				// This runs 10 ms later, and by then the fragment may be detached; isAdded stops
				// showAttachments from touching a dead view.
				scrollView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (MessageFragment.this.isAdded()) {
							showAttachments(clickedMessage, holder, "hide");
						}
					}
					
				}, 10L);
			}
		}
	}

	private class HeaderToggleListener implements View.OnClickListener {

		int position;
		MessageContainerHolder header;
		
		public HeaderToggleListener(int position, MessageContainerHolder holder) {
			this.position = position;
			this.header = holder;
		}
		
		@Override
		public void onClick(View v)
		{
			if (isCollapsed(position) && this.header != null) {
				View hideDetailsButton = header.getHideDetailsView();
				View expandedInfoContainer = header.getExpandedDetailsContainer();
				View toContainer = header.getToContainer();
				
				// When details are hidden, a click on any wired view expands them. Collapsing
				// happens only through the hide-details button.
				if (hideDetailsButton.getVisibility() == View.GONE) {
					toContainer.setVisibility(View.GONE);
					hideDetailsButton.setVisibility(View.VISIBLE);
					expandedInfoContainer.setVisibility(View.VISIBLE);
				} else if (v.getId() == R.id.hide_message_expanded_header_details) {
					hideDetailsButton.setVisibility(View.GONE);
					expandedInfoContainer.setVisibility(View.GONE);
					toContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {

		MessageFragment fragment;
		MenuItemClickListener(MessageFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			return Utils.handleMenuItemClick(item, fragment, actionHandler);
		}
		
	}

	private int selectedMessageId;
	private LayoutInflater layoutInflater;
	private String accountEmail;

	private TextView titleView;
	private MailView actionHandler;
	private MessageListState messageStore;
	
	public class ExpandedInfo {
		private int index;
		private int top;
		private boolean expanded;
		private int height;
		
		public ExpandedInfo(int i, int top, boolean expanded, int height) {
			this.index = i;
			this.top = top;
			this.expanded = expanded;
			this.height = height;
		}

		public int getIndex() {
			return this.index;
		}
		
		public int getTop() {
			return this.top;
		}
		
		public int getHeight() {
			return this.height;
		}
		
	}
}
