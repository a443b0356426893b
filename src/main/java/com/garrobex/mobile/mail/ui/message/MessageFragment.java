package com.garrobex.mobile.mail.ui.message;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.analytics.Analytics;
import com.garrobex.mobile.mail.callbacks.ActionHandler;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.LoadListener;
import com.garrobex.mobile.mail.common.ActionController;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.common.ViewMode;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.event.DisplayChangedEvent;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.event.MessagesDeletedEvent;
import com.garrobex.mobile.mail.event.MessagesReadyEvent;
import com.garrobex.mobile.mail.event.PagingEvent;
import com.garrobex.mobile.mail.event.RefreshRequestEvent;
import com.garrobex.mobile.mail.event.ReloadRequestEvent;
import com.garrobex.mobile.mail.event.ServerResponseEvent;
import com.garrobex.mobile.mail.event.TextCountEvent;
import com.garrobex.mobile.mail.event.VisibilityChangedEvent;
import com.garrobex.mobile.mail.task.MessageLoadTask;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Logging;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.data.QueryHandler;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.Capabilities;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Fragment that displays the messages of a conversation.
@TargetApi(14)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener, AltoScrollView.ScrollListener, WebViewInterface.CommandCallback, ComposeCallback {

	/*
	 * holds the web view and message that a body is loaded into
	 */
	class BodyLoader {

		private String body;
		private WebView webView;
		private FullMailMessage message;
		private WeakReference<MessageContainerHolder> holderRef;

		public void bind(WebView webView, MessageContainerHolder holder, FullMailMessage message, String body) {
			this.body = body;
			this.webView = webView;
			this.message = message;
			// The holder is held weakly, so a bound loader does not keep the row reachable.
			this.holderRef = new WeakReference<MessageContainerHolder>(holder);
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
		public void onClick(View v) {
			if (AppGlobals.getSession().isSignedIn()) {
				reloadMessage(position, holder);
			} else {
				showOfflineError();
			}
		}
	}

	class MessageEntry {

		public String subject;
		public AttachmentLink attachment;
		public FullMailMessage message;
		protected MessageContainerHolder holder;

		MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject, AttachmentLink attachment) {
			this.subject = subject;
			this.attachment = attachment;
			this.message = message;
			this.holder = holder;
		}

		/**
		 * Drops every reference, so a cleared entry no longer holds the message or its row.
		 */
		public void clear() {
			subject = null;
			attachment = null;
			message = null;
			holder = null;
		}
	}

	private class CollapseClickListener implements View.OnClickListener {

		private int position;
		private CollapsedMessageHolder collapsedHolder;
		private MessageContainerHolder containerHolder;

		public CollapseClickListener(int position, MessageContainerHolder containerHolder, CollapsedMessageHolder collapsedHolder) {
			this.position = position;
			this.collapsedHolder = collapsedHolder;
			this.containerHolder = containerHolder;
		}

		@Override
		public void onClick(View v) {
			if (collapsedHolder != null && containerHolder != null) {
				// Only rows other than the selected message can be collapsed; clicking the
				// selected row does nothing.
				if (position != selectedMessageId) {
					setMessageStateAt(collapsedHolder, position);
					collapsedHolder.getView().setVisibility(View.VISIBLE);
					containerHolder.getContainer().setVisibility(View.GONE);
				}
			}
		}
	}

	private class DelayedClickListener implements View.OnClickListener {

		protected int position;
		protected int messageId;
		protected boolean expanded;
		protected int flags;

		public DelayedClickListener(int position, int messageId, boolean expanded, int flags) {
			this.position = position;
			this.messageId = messageId;
			this.expanded = expanded;
			this.flags = flags;
		}

		@Override
		public void onClick(View v) {
			// The click is ignored unless the row is collapsed. Compose opens 200 ms later on the
			// view's queue, using the values captured when the listener was built.
			if (!isCollapsed(position)) {
				return;
			}

			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					openCompose(position, messageId, expanded, flags);
				}
			}, 200L);
		}
	}

	private class SelectClickListener implements View.OnClickListener {

		private int position;

		public SelectClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (!isCollapsed(position)) {
				return;
			}

			SparseArray<FullMailMessage> messages = new SparseArray<FullMailMessage>();

			// When sending is allowed, the whole conversation is offered, but only if the store
			// holds at least one attachment. Otherwise only the message at this position is
			// offered, keyed by its local id. An empty result shows nothing.
			if (Utils.isSendAllowed(conversationId)) {
				if (messageStore != null) {
					ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
					if (attachments != null && attachments.size() > 0)
						messages = getMessages();
				}
			} else {
				FullMailMessage message = messageStore.getMessage(position);
				if (message != null) {
					ArrayList<AttachmentLink> attachments = message.getAttachments();
					if (attachments != null && attachments.size() > 0)
						messages.put(message.getLocalId(), message);
				}
			}

			if (messages != null && messages.size() > 0) {
				actionHandler.showItems(messages);
			}
		}
	}

	private class ShowImagesClickListener implements View.OnClickListener {
		private int position;
		private WeakReference<MessageContainerHolder> holderRef;

		public ShowImagesClickListener(int position, MessageContainerHolder holder) {
			this.position = position;
			// The listener holds the row only weakly. If the holder has been collected, the click
			// does nothing.
			this.holderRef = new WeakReference<MessageContainerHolder>(holder);
		}

		@Override
		public void onClick(View v) {
			if (!isCollapsed(position) || holderRef == null) {
				return;
			}

			MessageContainerHolder holder = holderRef.get();
			if (holder != null) {
				holder.getEmbeddedImagesView().setVisibility(View.GONE);
				// The filter is updated and automatic image loading is turned on before loadBody,
				// so the reloaded body can fetch its images.
				MessageFilter.getInstance().block(position);
				holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
				FullMailMessage message = messageStore.getMessage(position);
				showImagesFor(message);
				Analytics.trackEvent("Read Message - Show Images", account);
				loadBody(message, holder, "show");
			}
		}
	}

	/**
	 * The two column lists are the same except that "snippet" follows "subject" in the second.
	 * Every column after it shifts by one: "from_email" is index 9 in the first list and 10 in the
	 * second.
	 */
	public static final String[] MESSAGE_COLUMNS = {"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
			"from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
			"hasEmbededImages", "body", "show_images", "enable_links"};

	public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = {"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
			"snippet", "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
			"hasEmbededImages", "body", "show_images", "enable_links"};

	Hashtable<String, AttachmentView> attachmentViews;

	private MessageListState messageStore;

	private int selectedMessageId;

	private int conversationCount;

	private String conversationId;

	private int originalMessageId;

	private int groupId;

	private LayoutInflater layoutInflater;

	private View headerView;

	private TextView subjectView;

	private TextView titleView;

	private ImageView starIcon;

	private ImageView attachmentIcon;

	private TextView dateView;

	private RelativeLayout headerLayout;

	private Toolbar toolbar;

	private int headerColorType;

	private Handler handler;

	private Runnable handlerRunnable;

	protected View loadingIndicator;

	private boolean isEditing;

	private boolean hasAttachments;

	private boolean hasInlineImages;

	private long downloadedBytes;

	private long minDate;

	private String accountEmail;

	private boolean isRefreshing;

	private boolean hasPendingLoad;

	private boolean conversationLoaded;

	private MessageLoadTask loadTask;

	protected CollapsedMessageHolder currentRow;

	private FloatingActionButton composeButton;

	private boolean fabHidden;

	protected MessageContainerHolder currentHolder;

	private AltoScrollView scrollView;

	private ActionHandler actionHandler;

	private FullMailMessage currentMessage;

	private Account account;

	private ActionController actionController;

	private int lastScrollPosition;

	private Handler delayedHandler;

	private Runnable delayedRunnable;

	private WebViewInterface webInterface;

	private View footerView;

	private int accentColor;

	private int grayTimeTextColor;

	private int toolbarColor;

	private QueryHandler messageLoader;

	LinearLayout headerContainer;

	LinearLayout bodyContainer;

	View rootView;

	TextView footerTextView;

	CollapsedMessageHolder firstRow;

	MessageContainerHolder firstHolder;

	TextView countView;

	ImageView iconView;

	Runnable pendingRunnable;

	private boolean isHeaderVisible = false;

	private String lastMessageKey = "";

	private int accountId = 0;

	boolean disposed = false;

	boolean loaded = false;

	private String selectedFolder = null;

	boolean isExpanded = false;

	boolean isFlagged = false;

	private int selectedIndex = -1;

	private int viewMode = ViewMode.SINGLE;

	private boolean isSingle = false;

	boolean isScrolling = false;

	/* error messages of failed loads, retried when the view becomes visible */
	SparseArray<String> attachmentNames = new SparseArray<String>();

	private boolean initialized = false;

	private boolean viewCreated = false;

	private boolean resumed = false;

	private int loadState = 0;

	private boolean activityCreated = false;

	private int pendingLoadState = 0;

	private boolean isBlocked = false;

	private boolean isFocused = false;

	private StackFilter activeFolder = null;

	EventListener<VisibilityChangedEvent> pendingListener = new EventListener<VisibilityChangedEvent>(VisibilityChangedEvent.class) {
		@Override
		public boolean onEvent(VisibilityChangedEvent payload) {
			if (payload.isVisible() && attachmentNames.size() > 0) {
				// The pending map is copied and emptied before the loop. A reload that fails again
				// can then add a fresh entry while the copy is being walked, and that entry waits
				// for the next visibility event. Ids of zero or below are dropped without a
				// reload.
				SparseArray<String> pending = attachmentNames.clone();
				attachmentNames.clear();

				for (int i = 0; i < pending.size(); i++) {
					int id = pending.keyAt(i);
					if (id > 0) {
						reloadMessage(id, messageStore.getRowHolder(id));
					}
				}

			}
			return false;
		}
	};

	EventListener<MessagesDeletedEvent> draftListener = new EventListener<MessagesDeletedEvent>(MessagesDeletedEvent.class) {
		@Override
		public boolean onEvent(MessagesDeletedEvent payload) {
			// The lock is this listener instance, not the fragment.
			synchronized (this) {
				if (payload.isValid()) {
					String messageIds = payload.getIds();
					if (!TextUtils.isEmpty(messageIds)) {
						List<String> items = Arrays.asList(messageIds.split(","));
						// The ids arrive as a comma-separated list. A piece that fails to parse
						// throws inside the per-item try, so the remaining ids are still
						// processed; id 0 is skipped.
						for (int i = 0; i < items.size(); i++) {
							try {
								int id = Integer.parseInt(items.get(i));
								if (id != 0) {
									FullMailMessage m = messageStore.getMessage(id);
									boolean isdraft = m != null ? "DRAFTS".equalsIgnoreCase(m.getFolder()) : false;
									// Only drafts are removed. When no row views remain the status
									// screen is shown; otherwise the rows are refreshed with the
									// new count.
									if (isdraft) {
										CollapsedMessageHolder view = messageStore.getItemView(id);
										if (view != null) {
											removeRowView(id, view.getView());
											messageStore.removeItem(id);
										}

										SparseArray<CollapsedMessageHolder> itemViews = messageStore.getItemViews();
										if (itemViews != null && itemViews.size() <= 0) {
											actionHandler.showStatus(isSingleView(), accountEmail);
										} else {
											refreshAt(itemViews.size());
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Utils.logException(e);
							}
						}
					}
				}
				return false;
			}
		}
	};

	EventListener<PagingEvent> attachmentListener = new EventListener<PagingEvent>(PagingEvent.class) {
		@Override
		public boolean onEvent(PagingEvent payload) {
			if (payload.isEnabled()) {
				onRowLoaded(payload.getTotal(), payload.getLimit());
			}
			return false;
		}
	};

	EventListener<GridEvent> eventListener = new EventListener<GridEvent>(GridEvent.class) {
		@Override
		public boolean onEvent(GridEvent payload) {
			if (payload.isVisible()) {
				onRowLoaded(payload.getColumns(), payload.getX());
			}
			return false;
		}
	};

	EventListener<ServerResponseEvent> messageLoadListener = new EventListener<ServerResponseEvent>(ServerResponseEvent.class) {
		@Override
		public boolean onEvent(ServerResponseEvent payload) {
			int id = payload.getRequestId();

			/* only responses for expanded messages are handled */
			if (!messageStore.isExpanded(id)) {
				return false;
			}

			boolean success = payload.isSuccess();
			if (!success) {

				// && binds tighter than ||. The offline error shows when the user is signed out,
				// or when the response carries a session that is enabled.
				if (!AppGlobals.getSession().isSignedIn() || payload.getSession() != null && payload.getSession().isEnabled()) {
					showOfflineError();
				}

				switch (payload.getFlags()) {

					case 2: {
						// The error code is used as the lookup key for the account. The callback
						// runs 10 ms later, so it checks isAdded() again because the fragment may
						// have been detached by then.
						final Account acct = AppGlobals.getSession().getAccountManager().findAccount(payload.getErrorCode());
						if (getActivity() instanceof LoadListener) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (isAdded())
										((LoadListener) getActivity()).onLoadCompleted(acct);
								}
							}, 10L);
						}
						break;
					}
					// If the view is online capable, or this is the only message, the whole view
					// switches to the status screen and a toast is shown. Otherwise only this row
					// is removed and the method returns early, so no error entry is kept for the
					// id.
					case 13004:
						if (isOnlineCapable() || messageStore.getMessageCount() == 1) {
							actionHandler.showStatus(viewMode == ViewMode.SINGLE, accountEmail);
							Utils.showToast(getActivity(), getActivity().getString(R.string.message_gone));
						} else {
							removeMessageRow(payload.getRequestId());
							return false;
						}
						break;
					default:
						break;
				}

				// Only the first error message for an id is kept; later failures do not overwrite
				// it. A successful response below removes the entry, so the visibility listener
				// will not retry that id.
				if (attachmentNames.get(id) == null) {
					attachmentNames.put(id, buildErrorMessage(payload.getSession()));
				}

			} else {
				if (attachmentNames.get(id) != null) {
					attachmentNames.remove(id);
				}
			}

			FullMailMessage message = messageStore.getMessage(id);
			boolean isdraft = message != null ? "DRAFTS".equalsIgnoreCase(message.getFolder()) : false;

			// A successful draft only has its fields updated from the JSON. Its row is not rebound
			// and its view visibility is not changed.
			if (isdraft && success) {
				JSONArray json = payload.getJson();
				try {
					JSONObject jsonObj = json.getJSONObject(0);
					updateMessageFromJson(id, jsonObj);
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
				messageStore.setChecked(id, false);
			} else {
				MessageContainerHolder holder = messageStore.getRowHolder(id);

				if (success) {
					JSONArray json = payload.getJson();
					try {
						JSONObject jsonObj = json.getJSONObject(0);

						// account must be set here, because its id is read twice. Any exception in
						// this block, including a JSON array with no element 0, ends in the
						// failure path below.
						FullMailMessage mailMsg = new FullMailMessage(jsonObj, false, true, false, account.getAccountId());

						AppGlobals.getSession().getMessageCache().cacheMessage(mailMsg);

						if (mailMsg != null) {
							Capabilities meta = payload.getCapabilities();
							if (meta != null) {
								mailMsg.setCcList(meta.isHidden());
								mailMsg.setKnownSender(meta.isPending());
								mailMsg.setFailedSpfCheck(meta.isDirty());
								mailMsg.setLikelyForward(meta.isExpanded());
								mailMsg.setBccList(meta.isEnabled());
								mailMsg.setAttachmentList(meta.isFailed());
							}
						}

						mailMsg.setAccountId(account.getAccountId());
						mailMsg.setSpam(MailFolder.isSpamName(payload.getFolderName()));
						mailMsg.setFolder(payload.getFolderName());
						mailMsg.setFragment(payload.getFragment());
						if (payload.getHost() != null) {
							mailMsg.setHost(payload.getHost());
						}

						messageStore.putMessage(id, mailMsg);
						setViewsVisibility(holder, false, false);
						// currentMessage is replaced only when the response is for the selected
						// message. Other rows update only the store and their own views.
						if (selectedMessageId == id)
							currentMessage = mailMsg;
						bindMessage(mailMsg, holder, true, true);

						messageStore.addSeenId(id);
						messageStore.setChecked(id, false);
						refreshMessageState(id, true);
					} catch (Exception e) {
						Utils.logException(e);
						e.printStackTrace();

						messageStore.setChecked(id, false);

						setViewsVisibility(holder, false, true);
						refreshMessageState(id, false);
						refreshMessageState(id, false);

						if (!AppGlobals.getSession().isSignedIn()) {
							showOfflineError();
						}
					}
				} else {
					messageStore.setChecked(id, false);

					setViewsVisibility(holder, false, true);
					refreshMessageState(id, false);
					refreshMessageState(id, false);
				}
			}
			return false;
		}
	};

	EventListener<TextCountEvent> textCountListener = new EventListener<TextCountEvent>(TextCountEvent.class) {
		@Override
		public boolean onEvent(TextCountEvent payload) {
			if (currentMessage != null && !"DRAFTS".equalsIgnoreCase(currentMessage.getFolder())) {
				// A body is reloaded only when the event count equals the current message's
				// account index and the event is enabled.
				if (currentMessage.getAccountIndex() == payload.getCount()) {
					if (messageStore != null && payload.isEnabled() && isAdded() && loaded) {
						SparseArray<FullMailMessage> messages = getMessages();
						if (messages != null && messages.size() > 0) {
							for (int i = 0; i < messages.size(); i++) {
								FullMailMessage message = messages.valueAt(i);
								if (message == null)
									continue;
								boolean collapsed = AppGlobals.getSession().getPreferences(getActivity()).isCollapsedByDefault();
								// The body is loaded as "hide" or "show" depending on the
								// collapsed-by-default preference.
								loadBody(currentMessage, currentHolder, collapsed ? "hide" : "show");
							}
						}
					}
				}
			}
			return false;
		}
	};

	MessageLoadTask.MessageLoadListener conversationLoadListener = new MessageLoadTask.MessageLoadListener() {
		@Override
		public void onMessagesLoaded(int loaderId, MessageListState state) {
			if (isAdded()) {
				// Only loader 1001 carries a conversation. notifyResult is still called for any
				// loader id while the fragment is added.
				switch (loaderId) {
					case 1001:
						handleConversationResponse(state);
						break;
					default:
						break;
				}

				if (actionHandler != null)
					actionHandler.notifyResult(selectedMessageId, accountId, accountEmail);
			}
		}
	};

	Handler postHandler = new Handler();

	boolean delayElapsed = false;

	QueryHandler.QueryListener queryListener = new QueryHandler.QueryListener() {
		@Override
		public void onQueryResult(int token, Object cookie, Cursor cursor) {
			// Every return path closes the cursor. This one covers a fragment that is gone before
			// the query finishes.
			if (getActivity() == null || isDetached() || !isAdded()) {
				if (cursor != null)
					cursor.close();
				return;
			}

			// Only token 1000 loads a message. With any other token the method still notifies the
			// handler and refreshes the snooze label and header.
			if (token == 1000) {
				loadingIndicator.setVisibility(View.GONE);
				// This is posted 400 ms after the result whether or not the cursor holds a row.
				postHandler.postDelayed(pendingRunnable, 400L);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					FullMailMessage msg;
					// A non-null "recepient" column selects the constructor that also takes the
					// user info; otherwise the generic cursor reader is used. The column name is
					// spelled as the cursor provides it.
					if (cursor.getString(cursor.getColumnIndex("recepient")) != null) {
						msg = new FullMailMessage(AppGlobals.getSession().getContext(), cursor);
					} else {
						msg = Utils.readMessageFromCursor(cursor);
					}

					if (msg != null) {
						int id = msg.getLocalId();
						messageStore.putMessage(id, msg);
						if (id == selectedMessageId) {
							currentMessage = msg;
						}

						if (msg != null) {
							AppGlobals.getSession().getMessageCache().cacheMessage(msg);
							messageStore.putMessage(id, msg);
							String preview = Utils.replaceSmartLinks(msg, messageStore.getMessageCount());
							messageStore.putPreview(id, preview);
						}

						if (msg.isPopped()) {
							hasInlineImages = true;
						}

						if (msg.isSnoozed()) {
							hasAttachments = true;
						}

						// Both fields are taken from the message when either flag is set, and keep
						// their earlier values otherwise.
						if (msg.isSnoozed() || msg.isPopped()) {
							downloadedBytes = msg.getPopDate();
							minDate = msg.getSnoozeDate();
						}
						loadMessage(id, true);
					}
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
			}

			if (actionHandler != null)
				actionHandler.notifyResult(selectedMessageId, accountId, accountEmail);

			updateSnoozeLabel();
			updateHeaderVisibility();
			Logging.perf.log("End MessageFragment:mAsyncQueryListener-query complete");
		}

		@Override
		public void onInsertResult(int token, Object cookie, Uri uri) {

		}
	};

	Hashtable<String, MessageEntry> attachmentStates = new Hashtable<String, MessageEntry>();

	EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {
		@Override
		public boolean onEvent(AttachmentDownloadEvent payload) {
			boolean handled;
			if (isAdded() && attachmentStates != null) {
				String status = payload.getStatus();
				String key = payload.getUrl();
				AttachmentLink attachment = payload.getAttachment();
				payload.getMessage();
				// The entry is removed before the status is checked, so each key is used by
				// exactly one download event. That holds even when the account index or message id
				// does not match; in that case the entry is also cleared at the end and no later
				// event can find it.
				MessageEntry entry = attachmentStates.remove(key);
				if (!TextUtils.isEmpty(status) && entry != null && attachment != null
						&& attachment.getAccountIndex() == entry.message.getAccountIndex()
						&& attachment.getMessageId() == entry.message.getMessageId()) {
					if (status.equalsIgnoreCase("DOWNLOAD_SUCCESSFUL")) {
						boolean collapsed = AppGlobals.getSession().getPreferences(getActivity()).isCollapsedByDefault();
						loadBody(entry.message, entry.holder, collapsed ? "hide" : "show");
						handled = true;
					} else if (status.equalsIgnoreCase("DOWNLOAD_FAILED_NO_CONNECTION")) {
						showOfflineError();
						handled = true;
					} else if (status.equalsIgnoreCase("DOWNLOAD_FAILED")) {
						showError(getString(R.string.inline_server_error_message_text));
						handled = true;
					} else {
						handled = true;
					}
				} else {
					handled = false;
				}
				if (entry != null) {
					entry.clear();
				}
			} else {
				handled = true;
			}
			// The result is false only when the fragment is added but no matching entry, status
			// and attachment were found. If the fragment is not added the event counts as handled,
			// and any stored entry is left in place.
			return handled;
		}
	};

	private boolean imagesRequested = false;

	BodyLoader bodyLoader = new BodyLoader();

	String loadedMessageKey = "";

	EventListener<RefreshRequestEvent> refreshRequestListener = new EventListener<RefreshRequestEvent>(RefreshRequestEvent.class) {
		@Override
		public boolean onEvent(RefreshRequestEvent payload) {
			clearSelection();
			return false;
		}
	};

	EventListener<ReloadRequestEvent> reloadRequestListener = new EventListener<ReloadRequestEvent>(ReloadRequestEvent.class) {
		@Override
		public boolean onEvent(ReloadRequestEvent payload) {
			clearSelection();
			return false;
		}
	};

	EventListener<DisplayChangedEvent> displayChangedListener = new EventListener<DisplayChangedEvent>(DisplayChangedEvent.class) {
		@Override
		public boolean onEvent(DisplayChangedEvent payload) {
			clearSelection();
			return false;
		}
	};

	boolean messagesReady = false;

	EventListener<MessagesReadyEvent> readyListener = new EventListener<MessagesReadyEvent>(MessagesReadyEvent.class) {
		@Override
		public boolean onEvent(MessagesReadyEvent payload) {
			if (loadingIndicator != null) {
				loadingIndicator.setVisibility(View.GONE);
			}
			messagesReady = true;
			// The conversation is loaded before pending changes are applied. The listener then
			// unregisters itself, so only the first ready event is handled.
			loadConversation(true);
			applyPendingChanges();
			AppGlobals.getSession().getEventBus().removeListener(readyListener);
			return true;
		}
	};

	private void setActiveFolder(StackFilter activeFolder) {
		this.activeFolder = activeFolder;
	}

}
