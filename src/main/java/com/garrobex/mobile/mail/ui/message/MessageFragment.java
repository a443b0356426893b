/*
 * Shows a mail conversation, or a single message, with each message as a collapsed row plus an
 * expandable body drawn in a WebView. bindData or the saved bundle sets the ids, onCreateView
 * builds the views and registers event-bus listeners, and onActivityCreated starts the load. A
 * single message uses one direct query; a thread uses a MessageLoadTask whose result
 * handleConversationResponse and rebuild lay out. Bodies that are not stored locally are requested
 * from the sync manager and come back as ServerResponseEvents, which messageLoadListener renders.
 * messageStore holds the shared per-message state and accountManager holds the menu state;
 * dispose, run from onDestroyView, cancels pending work and removes every listener that
 * onCreateView added.
 */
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
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.LoadListener;

import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.event.GridEvent;
import com.garrobex.mobile.mail.event.MessagesDeletedEvent;
import com.garrobex.mobile.mail.event.MessagesReadyEvent;
import com.garrobex.mobile.mail.event.PagingEvent;
import com.garrobex.mobile.mail.event.ServerResponseEvent;
import com.garrobex.mobile.mail.event.TextCountEvent;
import com.garrobex.mobile.mail.event.VisibilityChangedEvent;
import com.garrobex.mobile.mail.task.MessageLoadTask;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.BaseFragment;

import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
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
import android.webkit.WebSettings;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.ContentQuery;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.metrics.Metrics;

import com.garrobex.mobile.mailcore.calendar.DraftMessage;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.logging.Logger2;
import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ViewTreeObserver;
import com.garrobex.mobile.mail.cards.CardType;
import com.garrobex.mobile.mailcore.calendar.Attribute;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import com.garrobex.mobile.mail.cards.MenuLabelCache;
import com.garrobex.mobile.mail.event.DismissEvent;
import com.garrobex.mobile.mail.event.NoopEvent;
import com.garrobex.mobile.mail.event.ReloadEvent;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mailcore.cache.ComposeQueryHandler;
import com.garrobex.mobile.mailcore.calendar.MailMessage;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import java.util.Enumeration;
import android.util.Pair;
import android.widget.Toast;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.HtmlParser;
import com.garrobex.mobile.mailcore.calendar.FeedbackEntry;
import java.util.HashMap;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.ContactsContract;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupMenu;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.res.Resources;
import android.text.Html;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.UUID;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.util.Base64;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import com.garrobex.mobile.mail.widget.AltoAlertDialog;
import android.net.MailTo;
import android.net.ParseException;

import com.garrobex.mobile.mail.models.ScheduledTime;
import com.garrobex.mobile.mail.ui.dialog.SnoozeCallback;
import java.util.Map;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import com.garrobex.mobile.mailcore.MailError;
import com.garrobex.mobile.mailcore.calendar.ContactSummary;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import android.webkit.WebViewClient;
import com.garrobex.mobile.mail.ui.AttachmentGalleryActivity;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.widget.AltoWebView;
import java.io.File;

// Fragment that displays the messages of a conversation.
@TargetApi(14)
public class MessageFragment extends BaseFragment implements View.OnTouchListener, LifecycleListener, AltoScrollView.ScrollViewListener, WebViewInterface.CommandCallback, ComposeCallback {

	/*
	 * holds the web view and message that a body is loaded into
	 */
	class BodyLoader {

		private String body;
		private WebView webView;
		private FullMailMessage message;
		private WeakReference<MessageContainerHolder> holderRef;

		/**
		 * Stores the four values for later use. The holder is kept only through a WeakReference,
		 * so holding this object does not by itself keep the view holder from being collected. The
		 * web view, message and body are kept as strong references until bind is called again.
		 */
		public void bind(WebView webView, MessageContainerHolder holder, FullMailMessage message, String body) {
			this.body = body;
			this.webView = webView;
			this.message = message;
			this.holderRef = new WeakReference<MessageContainerHolder>(holder);
		}

	}

	/**
	 * Click handler for the try-again button that setRetryListener wires into each holder's
	 * load-again layout. It holds the holder strongly for as long as the button keeps the
	 * listener. A signed-in session retries the body fetch through reloadMessage; a signed-out
	 * session goes to showOfflineError instead.
	 */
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

	/**
	 * Pending inline-image download. resolveInlineImages creates one per missing inline
	 * attachment, passing the download URL as the subject argument, and keys it in
	 * attachmentStates by that same URL. downloadCompleteListener reads message and holder to
	 * re-render the body once the image arrives.
	 */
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
		 * Drops every reference so a finished or abandoned entry does not keep the message or the
		 * view holder reachable. It is called when the download event is handled and for every
		 * entry in dispose.
		 */
		public void clear() {
			subject = null;
			attachment = null;
			message = null;
			holder = null;
		}
	}

	/**
	 * Set on a holder's collapsible container by setupActions. A click collapses any message other
	 * than the selected one: the collapsed row is shown again with its unread marker refreshed,
	 * and the full container is hidden. The selected message cannot be collapsed this way, and
	 * nothing happens when either holder is missing.
	 */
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
				if (position != selectedMessageId) {
					setMessageStateAt(collapsedHolder, position);
					collapsedHolder.getView().setVisibility(View.VISIBLE);
					containerHolder.getContainer().setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Reply button action built by setReplyButton. The four fields receive, in order, the
	 * message's local id, its account index, whether this is reply-all, and the compose mode (36
	 * or 37). openCompose gets them in the same order, so the messageId field reaches it as the
	 * account id.
	 */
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
			// isCollapsed is true when the message is not marked checked; ids are marked while
			// their body is loading, so taps during a load are ignored.
			if (!isCollapsed(position)) {
				return;
			}

			// The compose screen opens 200 ms after the tap, on the view's own message queue. A
			// tap repeated within that window posts a second runnable.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					openCompose(position, messageId, expanded, flags);
				}
			}, 200L);
		}
	}

	/**
	 * Handler for the more-attachments view that showAttachments shows when a message has more
	 * than five attachments. It passes the messages whose attachments should be listed to
	 * actionHandler.showItems; when none qualify, nothing is shown.
	 */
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

			// In a thread, every message is passed as long as any message in it has an attachment;
			// for a single message, only that message is passed, and only if it has attachments.
			if (Utils.isSendAllowed(conversationId)) {
				if (messageStore != null) {
					ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
					if (attachments != null && attachments.size() > 0)
						messages = getMessages();
				}
			} else {
				FullMailMessage message = messageStore.getMessage(position);
				if (message != null) {
					ArrayList<AttachmentLink> attachments = message.getAttachments2();
					if (attachments != null && attachments.size() > 0)
						messages.put(message.getLocalId(), message);
				}
			}

			if (messages != null && messages.size() > 0) {
				actionHandler.showItems(messages);
			}
		}
	}

	/**
	 * Handles the show-images banner of one message. A click hides the banner, blocks the position
	 * in MessageFilter, lets the WebView load images, stores show_images=1 for the message, logs a
	 * metric and re-renders the body with state "show". The holder is weakly referenced, so a
	 * collected holder makes the click do nothing.
	 */
	private class ShowImagesClickListener implements View.OnClickListener {
		private int position;
		private WeakReference<MessageContainerHolder> holderRef;

		public ShowImagesClickListener(int position, MessageContainerHolder holder) {
			this.position = position;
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
				// MessageFilter.block is applied here for the position and again inside
				// showImagesFor for the message's local id; both calls use the same local id.
				MessageFilter.getInstance().block(position);
				holder.getWebView().getSettings().setLoadsImagesAutomatically(true);
				FullMailMessage message = messageStore.getMessage(position);
				showImagesFor(message);
				Metrics.trackAction("Read Message - Show Images", account);
				loadBody(message, holder, "show");
			}
		}
	}

	/**
	 * Projection lists for the messages table. The second differs only by the snippet column after
	 * subject: 20 columns here and 21 there.
	 */
	public static final String[] MESSAGE_COLUMNS = {"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
			"from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
			"hasEmbededImages", "body", "show_images", "enable_links"};

	public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = {"_id", "lid", "date", "cid", "aid", "gid", "seen", "flagged", "subject",
			"snippet", "from_email", "from_name", "to_email", "to_name", "attachmentCount", "folder_name", "goodmail",
			"hasEmbededImages", "body", "show_images", "enable_links"};

	/**
	 * AttachmentView objects keyed by download URL. The table is created lazily by
	 * showAttachments, so it stays null until a message with attachments is shown. dispose
	 * releases every view but does not empty the table.
	 */
	Hashtable<String, AttachmentView> attachmentViews;

	/**
	 * Per-view state for the thread: messages, previews, row views and the expanded, selected,
	 * checked, seen and pending-delete id sets. A new instance is created in each onCreateView,
	 * and many methods use it without a null check, so they must not run before the view exists.
	 */
	private MessageListState messageStore;

	/**
	 * Local id of the message that the toolbar, the FAB and handleAction act on. It comes from
	 * bindData for a single message or from the saved bundle, and handleConversationResponse moves
	 * it to the latest non-draft message of a thread.
	 */
	private int selectedMessageId;

	/**
	 * Card rank copied by bindData. It is saved, restored and logged, and is otherwise not read
	 * here.
	 */
	private int conversationCount;

	/**
	 * Conversation key of the card. Utils.isSendAllowed(conversationId) decides throughout whether
	 * the fragment treats its content as a thread (true) or as one message; isOnlineCapable is
	 * built on the same test.
	 */
	private String conversationId;

	/**
	 * Card code as bindData received it. messageId starts equal to it, and it is kept unchanged
	 * for getOriginalMessageId and the saved state.
	 */
	private int originalMessageId;

	private int groupId;

	/**
	 * Kept from onCreateView because holders and collapsed rows are inflated later, well after the
	 * view has been created.
	 */
	private LayoutInflater layoutInflater;

	/**
	 * Container of the shared subject header. populateSubject shows it only when messageStore
	 * holds more than one message.
	 */
	private View headerView;

	private TextView subjectView;

	/**
	 * Shows the thread size. updateSelectedCount makes it visible only for counts above 1.
	 */
	private TextView threadCountText;

	private ImageView starIcon;

	/**
	 * Header attachment icon. bindMessage makes it visible once any bound message reports
	 * attachments, and nothing in this class hides it again.
	 */
	private ImageView attachmentIcon;

	private TextView snoozedText;

	/**
	 * Unsubscribe bar. updateHeaderVisibility decides its visibility, and dismissUnsubscribeBar
	 * hides it and stores a flag so it stays hidden for that message.
	 */
	private RelativeLayout unsubscribeContainer;

	/**
	 * Toolbar of the single-message view. onCreateView shows it only when isSingleView is true and
	 * hides it otherwise, in which case menu state goes to actionHandler.showBinding.
	 */
	private Toolbar toolbar;

	/**
	 * Copied from the row item's state. The value 0 selects the grouped conversation query in
	 * loadConversation(boolean) and any other value a flat one; it also picks the toolbar and
	 * header colours.
	 */
	private int headerColorType;

	private Handler handler;

	private Runnable refreshTask;

	/**
	 * The fragment's own progress view. It is shown while loading and hidden when the first query
	 * or conversation response arrives, or when rebuild completes.
	 */
	protected View loadingIndicator;

	/**
	 * Whether the row item was selected when bound. It only chooses the close icon over the back
	 * arrow for the single-view toolbar.
	 */
	private boolean isEditing;

	/**
	 * snoozed, popped, popDate and snoozeDate are gathered from the loaded messages; once set
	 * true, a flag is not cleared by a later message. updateSnoozeLabel reads them, using popDate
	 * as the scheduled time.
	 */
	private boolean snoozed;

	private boolean popped;

	private long popDate;

	private long snoozeDate;

	/**
	 * Passed along with most actionHandler calls so the host knows which account's view reports a
	 * status or result.
	 */
	private String accountEmail;

	/**
	 * Set when a link in a body is followed and cleared in onResume. While it is true, the
	 * separate-view timer does nothing, so returning from a browser does not also open the tapped
	 * message.
	 */
	private boolean isRefreshing;

	/**
	 * When true, applyBulkRead ends by calling actionHandler.notifyResultDetail with the account,
	 * the selected message and the conversation.
	 */
	private boolean hasPendingLoad;

	private boolean conversationLoaded;

	/**
	 * Running thread query. onDestroyView cancels it while unfinished, and dispose cancels it
	 * again.
	 */
	private MessageLoadTask loadTask;

	/**
	 * Collapsed row and full holder that loadConversation() creates for a thread before its data
	 * arrives; refreshItem later binds the first chosen message into this pair.
	 */
	protected CollapsedMessageHolder currentRow;

	private FloatingActionButton composeButton;

	/**
	 * Once hideFab sets it, showComposeButtonAnimated never shows the FAB again for this fragment.
	 * It is saved and restored with the instance state.
	 */
	private boolean fabHidden;

	protected MessageContainerHolder currentHolder;

	private AltoScrollView scrollView;

	/**
	 * Host activity, cast in onAttach. It stays null when the activity does not implement
	 * MailView, because the failed cast is only logged.
	 */
	private MailView actionHandler;

	private FullMailMessage currentMessage;

	/**
	 * Account the fragment shows, looked up by accountId in bindData or on restore. bindMessage
	 * and loadConversation(boolean) close the view when it is null.
	 */
	private Account account;



	/**
	 * Used as a small state value, not a pixel offset: 2 after a tap in a thread, 3 after a link
	 * or a script command. The separate-view callback opens a message only while it is still 2.
	 */
	private int lastScrollPosition;

	/**
	 * uiHandler and loadCallback form the delayed open of a thread message in its own view;
	 * initSeparateViewTimer creates both and scheduleSeparateView posts the callback.
	 */
	private Handler uiHandler;

	private Runnable loadCallback;

	/**
	 * JavaScript bridge that loadBody exposes to the body page as "Android". Script calls arrive
	 * in onCommand.
	 */
	private WebViewInterface webInterface;

	/**
	 * Undo bar for an action that MessageActionManager holds pending. showSelectionBar shows it
	 * and clearSelection fades it out.
	 */
	private View undoLayout;

	/**
	 * Colour read from the theme's message-list time colour in onCreateView. bindDraftPreview
	 * loads its own accent colour from resources instead.
	 */
	private int accentColor;

	private int grayTimeTextColor;

	private int toolbarColor;

	/**
	 * Runs the single-message query. dispose clears its listener so a late cursor does not reach a
	 * destroyed fragment.
	 */
	private ComposeQueryHandler messageLoader;

	/**
	 * Main column of message rows. Rows whose ids are pending deletion go into
	 * olderMessagesContainer instead, as addRowView decides.
	 */
	LinearLayout messageContainer;

	LinearLayout olderMessagesContainer;

	View rootView;

	TextView footerTextView;

	CollapsedMessageHolder firstRow;

	MessageContainerHolder firstHolder;

	TextView countView;

	ImageView unsubscribeCancelButton;

	Runnable pendingRunnable;

	private boolean isHeaderVisible = false;

	private String lastMessageKey = "";

	/**
	 * Account id of the card. bindData reads it from the card's priority and uses it to look up
	 * account; it is also the second key when selecting a message in clearSelection.
	 */
	private int accountId = 0;
	// 2 while an active card's conversation is being opened, 0 otherwise.
	private int initialLoadState;
	/**
	 * setComposeButtonVisible(true) sets it and hides the FAB. While it is set,
	 * showComposeButtonAnimated does not show the FAB.
	 */
	private boolean isFabVisible;

	/**
	 * Makes dispose run its cleanup once; onCreateView resets it for a new view.
	 */
	boolean disposed = false;

	/**
	 * Set by bindMessage when it switches the session to the message's account.
	 * accountReadyListener2 re-renders bodies only after that has happened.
	 */
	boolean loaded = false;

	private String selectedFolder = null;

	boolean isExpanded = false;

	boolean isFlagged = false;

	private int selectedIndex = -1;

	/**
	 * TYPE_TERTIARY means the single-message view, which isSingleView tests. It is saved with the
	 * instance state.
	 */
	private int viewMode = RowItem.TYPE_TERTIARY;

	private boolean isSingle = false;

	boolean isScrolling = false;

	/* error messages of failed loads, retried when the view becomes visible */
	SparseArray<String> attachmentNames = new SparseArray<String>();

	private boolean initialized = false;

	private boolean viewCreated = false;

	private boolean resumed = false;

	/**
	 * 0 idle, 2 load requested, 1 load started. loadConversation() runs only from 2 and sets 1, so
	 * requestRefresh cannot start a second load over a running one.
	 */
	private int loadState = 0;

	/**
	 * Set in onActivityCreated. loadConversation() waits for it because the query needs the
	 * activity and the views.
	 */
	private boolean activityCreated = false;

	private int pendingLoadState = 0;

	/**
	 * Set once the first thread response has been handled. rebuild(false) refuses to run until
	 * then.
	 */
	private boolean isBlocked = false;

	/**
	 * Set by bindData. When it is set, onCreateView ignores the saved bundle, so values from
	 * newInstance win over restored ones.
	 */
	private boolean isFocused = false;

	/**
	 * Stack filter the fragment was opened from. View type 6 gives a lightened toolbar and header
	 * colour; types 5, 8, 9, 10 and 11 make isTaskRunning true.
	 */
	private StackFilter activeFolder = null;

	/**
	 * When the view becomes visible again, the body fetch is retried for every id that holds a
	 * stored error. The errors are cloned and cleared first, so a retry that fails records its
	 * error afresh instead of being looped over. Ids of 0 or below are skipped, and reloadMessage
	 * does nothing while offline.
	 */
	EventListener<VisibilityChangedEvent> pendingListener = new EventListener<VisibilityChangedEvent>(VisibilityChangedEvent.class) {
		@Override
		public boolean onEvent(VisibilityChangedEvent payload) {
			if (payload.isVisible() && attachmentNames.size() > 0) {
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

	/**
	 * Removes drafts deleted elsewhere from this thread. The payload lists local ids separated by
	 * commas; an id that fails to parse is logged by the catch inside the loop and the remaining
	 * ids are still handled. Example: "12,0,x" handles 12, skips 0 and logs x. Only messages in
	 * the DRAFTS folder are removed here.
	 */
	EventListener<MessagesDeletedEvent> draftListener = new EventListener<MessagesDeletedEvent>(MessagesDeletedEvent.class) {
		@Override
		public boolean onEvent(MessagesDeletedEvent payload) {
			// The lock is the listener object, not the fragment, so this does not serialize with
			// the fragment's synchronized methods.
			synchronized (this) {
				if (payload.isValid()) {
					String messageIds = payload.getIds();
					if (!TextUtils.isEmpty(messageIds)) {
						List<String> items = Arrays.asList(messageIds.split(","));
						for (int i = 0; i < items.size(); i++) {
							try {
								int id = Integer.parseInt(items.get(i));
								if (id != 0) {
									FullMailMessage m = messageStore.getMessage(id);
									boolean isdraft = m != null ? "DRAFTS".equalsIgnoreCase(m.getFolder()) : false;
									if (isdraft) {
										CollapsedMessageHolder view = messageStore.getItemView(id);
										if (view != null) {
											removeRowView(id, view.getView());
											messageStore.removeItem(id);
										}

										// After a draft is removed, an empty row map closes the
										// view through actionHandler; otherwise the counters and
										// the menu are rebuilt for the remaining row count.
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

	/**
	 * Passes a PagingEvent's total as the position and its limit as the message id to onRowLoaded,
	 * which reloads a draft row in place.
	 */
	EventListener<PagingEvent> attachmentListener = new EventListener<PagingEvent>(PagingEvent.class) {
		@Override
		public boolean onEvent(PagingEvent payload) {
			if (payload.isEnabled()) {
				onRowLoaded(payload.getTotal(), payload.getLimit());
			}
			return false;
		}
	};

	/**
	 * Same path as attachmentListener for GridEvent: columns are passed as the position and x as
	 * the message id.
	 */
	EventListener<GridEvent> eventListener = new EventListener<GridEvent>(GridEvent.class) {
		@Override
		public boolean onEvent(GridEvent payload) {
			if (payload.isVisible()) {
				onRowLoaded(payload.getColumns(), payload.getX());
			}
			return false;
		}
	};

	/**
	 * Receives body-fetch results. The request id is used as the message's local id, the same
	 * value fetchMessageBody passes as the position. Results for ids outside the expanded set are
	 * ignored, so a thread row never expanded is not touched.
	 */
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
				// or when the response carries an error that is enabled.
				if (!AppGlobals.getSession().isSignedIn() || payload.getError() != null && payload.getError().isFailed()) {
					showOfflineError();
				}

				// The flags value chooses a follow-up. For 2, the host is told about the account
				// found by the payload's account id; for 13004, the message_gone text is shown or
				// the row is removed.
				switch (payload.getFlags()) {

					case 2: {
						// The account id is used as the lookup key for the account. The callback
						// runs 10 ms later, so it checks isAdded() again because the fragment may
						// have been detached by then.
						final Account acct = AppGlobals.getSession().getAccountManager().findAccountById(payload.getAccountId());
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
					case 13004:
						// A single message, or a thread reduced to one message, closes the whole
						// view with the toast. In a larger thread only that row is removed, and
						// the method returns before any error is recorded.
						if (isOnlineCapable() || messageStore.getMessageCount() == 1) {
							actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
							Utils.showToast(getActivity(), getActivity().getString(R.string.message_gone));
						} else {
							removeMessageRow(payload.getRequestId());
							return false;
						}
						break;
					default:
						break;
				}

				// The first error recorded for an id is kept. pendingListener retries every
				// recorded id when the view becomes visible, and hasStoredBodies and getStoredBody
				// expose them.
				if (attachmentNames.get(id) == null) {
					attachmentNames.put(id, buildErrorMessage(payload.getError()));
				}

			} else {
				if (attachmentNames.get(id) != null) {
					attachmentNames.remove(id);
				}
			}

			FullMailMessage message = messageStore.getMessage(id);
			boolean isdraft = message != null ? "DRAFTS".equalsIgnoreCase(message.getFolder()) : false;

			// A successfully fetched draft is not rendered in a WebView. Its collapsed row is
			// refreshed from the first JSON element and the checked mark is cleared.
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

						// The message is built from the first JSON element with the fragment's
						// account id and cached before the server capabilities below are applied
						// to it.
						FullMailMessage mailMsg = new FullMailMessage(jsonObj, false, true, false, account.getAccountId());

						AppGlobals.getSession().getMessageCache().store(mailMsg);

						if (mailMsg != null) {
							// Server capabilities replace the parsed flags: goodmail, show-images,
							// links, embedded images, seen and flagged.
							Capabilities meta = payload.getCapabilities();
							if (meta != null) {
								mailMsg.setGoodMail(meta.isGoodmail());
								mailMsg.setMarketing(meta.isShowImages());
								mailMsg.setPromotion(meta.isLinksEnabled());
								mailMsg.setHasEmbeddedImages(meta.hasEmbeddedImages());
								mailMsg.setSeen(meta.isSeen());
								mailMsg.setFlagged(meta.isFlagged());
							}
						}

						mailMsg.setAccountIndex(account.getAccountId());
						// The spam flag follows the folder the payload names, so a message fetched
						// from a spam folder is handled as spam by handleAction and toggleSeen.
						mailMsg.getFlags().spam = MailFolder.isSpamName(payload.getFolder());
						mailMsg.setFolder(payload.getFolder());
						if (payload.getUniqueId() > 0) mailMsg.setUniqueId(payload.getUniqueId()); // 0 when fetched without a known unique id
						if (payload.getConversationId() != null) {
							mailMsg.setConversationId(payload.getConversationId());
						}

						// currentMessage is replaced only for the selected id, so the toolbar
						// keeps acting on the selected message while other thread members load.
						messageStore.putMessage(id, mailMsg);
						setViewsVisibility(holder, false, false);
						if (selectedMessageId == id)
							currentMessage = mailMsg;
						bindMessage(mailMsg, holder, true, true);

						// Marking the id seen stops OpenItemListener from building a holder for it
						// again. refreshMessageState(id, true) marks the message read at once in
						// single view, or queues it for applyBulkRead in a thread.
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

	/**
	 * After a TextCountEvent for the same account as the current non-draft message, every loaded
	 * body is re-rendered with the hide-images preference. It requires loaded, which bindMessage
	 * sets when it switched the session to the message's account.
	 */
	EventListener<TextCountEvent> accountReadyListener2 = new EventListener<TextCountEvent>(TextCountEvent.class) {
		@Override
		public boolean onEvent(TextCountEvent payload) {
			if (currentMessage != null && !"DRAFTS".equalsIgnoreCase(currentMessage.getFolder())) {
				// A body is reloaded only when the event's account id equals the current message's
				// account index and the event is a success.
				if (currentMessage.getAccountIndex() == payload.getAccountId()) {
					if (messageStore != null && payload.isSuccess() && isAdded() && loaded) {
						SparseArray<FullMailMessage> messages = getMessages();
						if (messages != null && messages.size() > 0) {
							for (int i = 0; i < messages.size(); i++) {
								FullMailMessage message = messages.valueAt(i);
								if (message == null)
									continue;
								boolean collapsed = AppGlobals.getSession().getPreferences(getActivity()).isHideImageFromUnknownSender();
								loadBody(message, messageStore.getRowHolder(message.getLocalId()), collapsed ? "hide" : "show");
							}
						}
					}
				}
			}
			return false;
		}
	};

	/**
	 * Only loader id 1001 is handled, the id loadConversation(boolean) gives the MessageLoadTask.
	 * The host is notified of the result even for other ids, as long as the fragment is attached.
	 */
	MessageLoadTask.MessageLoadListener conversationLoadListener = new MessageLoadTask.MessageLoadListener() {
		@Override
		public void onMessagesLoaded(int loaderId, MessageListState state) {
			if (isAdded()) {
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

	/**
	 * setupReplyFab replaces this handler. Both the query listener and handleConversationResponse
	 * post pendingRunnable to it, so the FAB appears 400 ms after the data arrives.
	 */
	Handler fabHandler = new Handler();

	/**
	 * Set by pendingRunnable when its delay has passed. It is one of the conditions under which
	 * showComposeButtonAnimated may show the FAB.
	 */
	boolean delayElapsed = false;

	/**
	 * Receives the single-message query started by queryMessageDetails.
	 */
	ComposeQueryHandler.QueryListener queryListener = new ComposeQueryHandler.QueryListener() {
		@Override
		public void onQueryResult(int token, Object cookie, Cursor cursor) {
			// The fragment may have gone away while the query ran; the cursor is then closed and
			// no view is touched.
			if (getActivity() == null || isDetached() || !isAdded()) {
				if (cursor != null)
					cursor.close();
				return;
			}

			// Token 1000 is the single-message query. The FAB is scheduled first, 400 ms out, so
			// it appears even when the cursor turns out to be empty.
			if (token == 1000) {
				loadingIndicator.setVisibility(View.GONE);
				fabHandler.postDelayed(pendingRunnable, 400L);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					FullMailMessage msg;
					// A row that joined a messagebody entry (recepient not null) builds the full
					// message from the cursor; otherwise the helper reads only the plain messages
					// columns.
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

						// The stored preview is the body with smart links replaced. When that
						// preview is non-empty, loadMessage renders from it without asking the
						// server.
						if (msg != null) {
							AppGlobals.getSession().getMessageCache().store(msg);
							messageStore.putMessage(id, msg);
							String preview = Utils.replaceSmartLinks(msg, msg.getAccountId());
							messageStore.putPreview(id, preview);
						}

						if (msg.isPopped()) {
							popped = true;
						}

						if (msg.isSnoozed()) {
							snoozed = true;
						}

						if (msg.isSnoozed() || msg.isPopped()) {
							popDate = msg.getPopDate();
							snoozeDate = msg.getSnoozeDate();
						}
						// loadMessage sends a draft to startDraftEdit, renders a stored preview,
						// or fetches the body for anything else.
						loadMessage(id, true);
					}
					cursor.close();
				} else if (cursor != null) {
					cursor.close();
				}
			}

			// The host is told the result for the selected message even when the cursor was empty.
			if (actionHandler != null)
				actionHandler.notifyResult(selectedMessageId, accountId, accountEmail);

			updateSnoozeLabel();
			updateHeaderVisibility();
			Logger2.debug("perf", "End MessageFragment:mAsyncQueryListener-query complete");
		}

		@Override
		public void onInsertResult(int token, Object cookie, Uri uri) {

		}
	};

	/**
	 * Pending inline-image downloads keyed by download URL. resolveInlineImages adds entries, and
	 * downloadCompleteListener removes them as their events arrive; dispose clears the rest.
	 */
	Hashtable<String, MessageEntry> attachmentStates = new Hashtable<String, MessageEntry>();

	/**
	 * Finishes an inline-image download. The entry is removed for any event with its URL, but
	 * acted on only when the attachment's account id matches the message's account index and the
	 * attachment's getSize value equals the message's unique id. Success re-renders the body so
	 * the local image is embedded. The return value reports whether the event was handled; it is
	 * true when the fragment is detached.
	 */
	EventListener<AttachmentDownloadEvent> downloadCompleteListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {
		@Override
		public boolean onEvent(AttachmentDownloadEvent payload) {
			boolean handled;
			if (isAdded() && attachmentStates != null) {
				String status = payload.getStatus();
				String key = payload.getUrl();
				AttachmentLink attachment = payload.getAttachment();
				payload.getMessage();
				MessageEntry entry = attachmentStates.remove(key);
				if (!TextUtils.isEmpty(status) && entry != null && attachment != null
						&& attachment.getAccountId() == entry.message.getAccountIndex()
						&& attachment.getSize() == entry.message.getUniqueId()) {
					if (status.equalsIgnoreCase("DOWNLOAD_SUCCESSFUL")) {
						boolean collapsed = AppGlobals.getSession().getPreferences(getActivity()).isHideImageFromUnknownSender();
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
			return handled;
		}
	};

	private boolean imagesRequested = false;

	BodyLoader bodyLoader = new BodyLoader();

	String loadedMessageKey = "";

	boolean messagesReady = false;

	/**
	 * One-shot listener: on MessagesReadyEvent it hides the progress view, reloads the
	 * conversation and applies pending changes, then unregisters itself. dispose also removes it
	 * when isExpanded is set.
	 */
	EventListener<MessagesReadyEvent> accountReadyListener = new EventListener<MessagesReadyEvent>(MessagesReadyEvent.class) {
		@Override
		public boolean onEvent(MessagesReadyEvent payload) {
			if (loadingIndicator != null) {
				loadingIndicator.setVisibility(View.GONE);
			}
			messagesReady = true;
			loadConversation(true);
			applyPendingChanges();
			AppGlobals.getSession().getEventBus().removeListener(accountReadyListener);
			return true;
		}
	};
    LinearLayout bottomBar;
    private String defaultFolder = "";
    /**
     * Collapsed row that startDraftEdit created for a draft being edited. onRowLoaded binds into
     * it when the selected id has no registered row.
     */
    private CollapsedMessageHolder draftRow;
    private int messageId;
    /**
     * Holder that populateSubject writes the subject into and that link validation uses for its
     * progress view. It is set by loadConversation(), rebuild and handleConversationResponse.
     */
    private MessageContainerHolder collapsedHeader;
    // Above this many messages, the messages are not expanded up front
    private static final int COMPACT_MODE_THRESHOLD = 5;
    TextView headerTitleView;
    MessageDialogs dialogs = new MessageDialogs();
    TextView unsubscribeText;
    /**
     * Menu state cache. configureMenu replaces it completely, other methods change single items,
     * and updateToolbar pushes it to the toolbar or the host.
     */
    private MenuLabelCache accountManager;
    /**
     * When false, the FAB stays hidden and configureMenu moves reply and forward into the reply
     * submenu.
     */
    private boolean displayFabReply;
    View olderMessagesCountContainer;
    TextView olderMessagesCount;
    // used to detect if accessiblity is enabled
    boolean accessibilityEnabled = false;
    /**
     * Id of the thread message touched last: set by a tap, a quoted-text command,
     * openThreadedMessage or the saved bundle. The separate-view callback opens it, and
     * applyPendingChanges reads it and resets it to -1.
     */
    private int selectedMessageId2 = -1;
    /**
     * Saved and restored with the instance state; nothing else here reads or writes it.
     */
    private boolean displayReplyAll = false;
    /**
     * 0 initially, 2 when a rebuild is requested, 1 once rebuild has run. reload() and
     * requestRefresh request a rebuild only while it is not 1.
     */
    private int reloadState = 0;
    /**
     * NoopEvent, ReloadEvent and DismissEvent all commit any held undoable action through
     * clearSelection.
     */
    EventListener<NoopEvent> folderChangeListener = new EventListener<NoopEvent>(
            NoopEvent.class) {

        @Override
        public boolean onEvent(NoopEvent event) {
            clearSelection();
            return false;
        }
    };
    EventListener<ReloadEvent> contactSyncListener = new EventListener<ReloadEvent>(
            ReloadEvent.class) {

        @Override
        public boolean onEvent(ReloadEvent event) {
            clearSelection();
            return false;
        }
    };
    EventListener<DismissEvent> refreshListener = new EventListener<DismissEvent>(
            DismissEvent.class) {

        @Override
        public boolean onEvent(DismissEvent event) {
            clearSelection();
            return false;
        }
    };
    /**
     * Whether the current message or thread counts as starred. configureMenu and setStarred set
     * it, and handleAction(8) passes it to toggleFlagged, so the star button flips whatever it
     * holds.
     */
    private boolean isReady = false;
    boolean hasLoaded = false;
	SparseArray<String> stringCache = new SparseArray<>();
    LinearLayout containerLayout;
    LinearLayout innerLayout;
    /**
     * Text spoken for a body WebView when accessibility is on. updateSubjectText sets it and the
     * delegate from setupWebView uses it.
     */
    private String accessibilityText = null;
    /**
     * Makes a validated link open at most once: the 4 s fallback in startLinkValidation and
     * onResult both check it, and the first to run sets it.
     */
    private boolean isAutoRefresh = false;
    LinearLayout messageLayout;
    /**
     * Local id of the message that the held undoable action applies to; resetTouchedPosition sets
     * it back to 0.
     */
    private int currentIndex;
	private TextView headerSubtitleView;
	LinearLayout messagesLayout;


	private void setActiveFolder(StackFilter activeFolder) {
		this.activeFolder = activeFolder;
	}


    /**
     * Parameter bundle for the compose screen. openCompose passes the message id as index, the
     * account id as top, the reply-all flag as expanded and the list type as height; the getters
     * return them unchanged.
     */
    public class ExpandedInfo {
        private int top;
        private int index;
        private int height;
        private boolean expanded;

        public ExpandedInfo(int index, int top,
                            boolean expanded, int height) {
            super();
            this.index = index;
            this.top = top;
            this.expanded = expanded;
            this.height = height;
        }

        public int getIndex() {
            return index;
        }

        public int getTop() {
            return top;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Builds the DraftMessage for a draft row. A null msg is read from the database first, and the
     * result is null only when no message is found there. The stored body is tried as JSON and
     * then as compose-format text; whichever parses supplies recipients, fragment, attachment
     * count and original-draft context, copied onto a draft made from msg. Without a stored body,
     * a fetch is requested and msg's own fields are returned meanwhile.
     */
    private DraftMessage loadDetails(FullMailMessage msg, int position) {
        DraftMessage cachedDraft = null;
        DraftMessage dbDraft = null;
        String bodystr = null;
        if (msg == null) {
            msg = queryMessage(position, account.getAccountId());
        }
        if (msg != null) {
            // The local id is forced to the requested position, so the cache entry and
            // messageStore keys match the caller's id.
            msg.setLocalId(position);

            cachedDraft = new DraftMessage(msg);

            bodystr = QueryHelper.getMessageBody(getActivity().getContentResolver(),
                account.getAccountId(), position);

            if(!TextUtils.isEmpty(bodystr)) {

                try {
                    // The stored body is a JSON array whose first element is the full draft; it is
                    // cached like a server response.
                    JSONObject json = new JSONArray(bodystr).getJSONObject(0);
                    dbDraft = new DraftMessage(json, false, true, false, account.getAccountId());

                    AppGlobals.getSession().getMessageCache().store(dbDraft);

                } catch (Exception ex) {
                    // not stored as JSON; the compose format is tried below
                }
                if (dbDraft == null) {
                    try {
                        com.garrobex.mobile.mailcore.account.MailMessage fromDbDraft = MessageJsonWriter
                                .parseComposeMessage(
                                        bodystr,
                                        AppGlobals.getSession()
                                                .getAccountManager().getAccounts(), account.getAccountId());
                        if (fromDbDraft != null) {
                            // Only the fields the compose format carries are copied onto a fresh
                            // draft. The fragment is the plain body shortened by truncateSnippet,
                            // or an empty string.
                            dbDraft = new DraftMessage(msg);
                            dbDraft.setOriginalDraftContext(fromDbDraft.getAccountId(),
                                    fromDbDraft.getOriginalHostDraftId(), fromDbDraft.getOriginalSrcMsgId());

                            dbDraft.setRecipients(fromDbDraft.getToList());
                            dbDraft.setCcList(fromDbDraft.getCcRecipients());
                            dbDraft.setBccList(fromDbDraft.getBccRecipients());
                            dbDraft.setHasAttachments(fromDbDraft.getAttachmentCount());
                            String fragment = fromDbDraft.getPlainBody();
                            dbDraft.setFragment((!TextUtils.isEmpty(fragment) ? Utils
                                    .truncateSnippet(fragment) : ""));
                        }
                    }catch (Exception ex) {
                        Utils.logException(ex);
                    }
                }
                // Both parse paths end here; the cached draft keeps msg's subject, time and flags
                // and takes only the parsed fields.
                if (dbDraft != null) {

                    try {
                        cachedDraft.setOriginalDraftContext(
                                dbDraft.getOriginalAccountId(), dbDraft.getOriginalDraftId(),
                                dbDraft.getOriginalMessageId());

                        cachedDraft.setFragment(dbDraft.getFragment());
                        cachedDraft.setRecipients(dbDraft.getRecipients());
                        cachedDraft.setCcList(dbDraft.getCcList());
                        cachedDraft.setBccList(dbDraft.getBccList());
                        cachedDraft.setHasAttachments(dbDraft.getHasAttachments());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Utils.logException(ex);
                    }
                }
            }else{
                // With no stored body, the sync manager is asked for it; the returned draft shows
                // msg's own fields until the result is handled.
                AppGlobals.getSession()
                .getSyncManager()
                .fetchMessage(msg.getFolder(), position, false, account);
            }
        }

        return cachedDraft;


    }

    /**
     * Refreshes a draft row after paging or grid events. A row registered at position gets the
     * draft reloaded for messageId; if none is registered but position is the selected message,
     * the draftRow from startDraftEdit is used and the subject updated. It shares the fragment
     * lock with bindMessageRow and onRowLoaded's other callers.
     */
    public synchronized void onRowLoaded(int position, int messageId) {
        CollapsedMessageHolder holder = this.messageStore.getItemView(position);
        if (holder != null) {
            FullMailMessage msg = this.messageStore.getMessage(position);
            if (msg != null) {
                DraftMessage cachedDraft = loadDetails(null, messageId);
                if (cachedDraft != null && holder != null) {
                    bindMessageRow(position, messageId, cachedDraft, holder);
                }
            }
        } else if (selectedMessageId == position && currentMessage != null && draftRow != null) {
            DraftMessage cachedDraft = loadDetails(null, messageId);
            if (cachedDraft != null) {
                bindMessageRow(position, messageId, cachedDraft, draftRow);
                populateSubject(cachedDraft);
            }
        }
    }

    /**
     * The unsubscribe bar shows only when canOfferUnsubscribe accepts the current message and no
     * dismissal flag is stored for its account and unique id; dismissUnsubscribeBar writes that
     * flag.
     */
    void updateHeaderVisibility() {
        if (currentMessage != null && canOfferUnsubscribe(getCurrentMessage()) && DbQueryHelper.isDataFlagAbsent(getActivity(), currentMessage.getAccountIndex(), currentMessage.getUniqueId())) {
            unsubscribeContainer.setVisibility(View.VISIBLE);
        } else {
            unsubscribeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Offered only when the thread holds one message or the view is the single view, and only when
     * the message itself supports unsubscribing. A null message gives false.
     */
    boolean canOfferUnsubscribe(FullMailMessage msg) {
        return (messageStore.getMessageCount() == 1 ||
                viewMode == RowItem.TYPE_TERTIARY) && msg != null && msg.canUnsubscribe();

    }

    /**
     * Binds a draft row and re-keys it. When position is the selected id, the selection moves to
     * messageId. The row is stored under messageId and the message under its local id, and the
     * entry under position is removed last.
     */
    public synchronized void bindMessageRow(int position, int messageId, FullMailMessage msg, CollapsedMessageHolder holder) {
        if (msg != null) {
            if (selectedMessageId == position) {
                selectedMessageId = messageId;
                currentMessage = msg;
            }
            bindDraftPreview(msg.getFragment(), holder);
            bindRecipients(msg, holder);
            holder.getView().setOnClickListener(new OpenItemListener(messageId));
            populateTimeField(msg, null, holder);
            updateAttachmentVisibility(holder, msg);
            bindMessageViews(msg.getLocalId(), null, holder);
            messageStore.putItemView(messageId, holder);
            messageStore.addExpandedId(messageId);
            messageStore.putMessage(msg.getLocalId(), msg);
            messageStore.setChecked(msg.getLocalId(), false);
            messageStore.removeItem(position);
        }
    }

    /**
     * The paper-clip icon is shown only for a message with a positive attachment count; a null
     * message or holder hides it or does nothing.
     */
    private void updateAttachmentVisibility(CollapsedMessageHolder holder, FullMailMessage msg) {
        int show = msg != null && msg.getHasAttachments() > 0 ? View.VISIBLE : View.GONE;
        if(holder != null)
            holder.getAttachmentImage().setVisibility(show);
    }

    /**
     * Applies a draft's server JSON to the message already in messageStore instead of replacing
     * it, so other references to that object see the new fragment, recipients and attachment
     * count. Nothing happens when the row or the stored message is missing.
     */
    private void updateMessageFromJson(int position, JSONObject json) {
        FullMailMessage msg = null;
        try {
            msg = new FullMailMessage(json, false, true, false, account.getAccountId());
            AppGlobals.getSession().getMessageCache().store(msg);
        } catch (Exception ex) {
            Utils.logException(ex);
        }
        if (msg != null) {
            FullMailMessage refExisting = messageStore.getMessage(position);
            CollapsedMessageHolder holder = messageStore.getItemView(position);
            if (holder != null && refExisting != null) {
                try {
                    refExisting.setFragment(msg.getFragment());
                    refExisting.setRecipients(msg.getRecipients());
                    refExisting.setCcList(msg.getCcList());
                    refExisting.setBccList(msg.getBccList());
                    refExisting.setHasAttachments(msg.getHasAttachments());
                    bindDraftPreview(refExisting.getFragment(), holder);
                    bindRecipients(refExisting, holder);
                    populateTimeField(refExisting, null, holder);
                    updateAttachmentVisibility(holder, refExisting);
                    bindMessageViews(refExisting.getLocalId(), null, holder);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logException(ex);
                }
            }
        }
    }

    /**
     * Same copy as updateMessageFromJson, from an already built message, except that click
     * handlers are not bound again.
     */
    private void updateMessage(int position, FullMailMessage msg) {
        if (msg != null) {
            FullMailMessage refExisting = messageStore.getMessage(position);
            CollapsedMessageHolder holder = messageStore.getItemView(position);
            if (holder != null && refExisting != null) {
                try {
                    refExisting.setFragment(msg.getFragment());
                    refExisting.setRecipients(msg.getRecipients());
                    refExisting.setCcList(msg.getCcList());
                    refExisting.setBccList(msg.getBccList());
                    refExisting.setHasAttachments(msg.getHasAttachments());
                    bindDraftPreview(refExisting.getFragment(), holder);
                    bindRecipients(refExisting, holder);
                    populateTimeField(refExisting, null, holder);
                    updateAttachmentVisibility(holder, refExisting);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.logException(ex);
                }
            }
        }
    }

    /**
     * Renders a message whose data is already local. Drafts refresh only their collapsed row;
     * other messages take the same steps as a successful server response, without the cache and
     * flag updates.
     */
    private void showMessage(FullMailMessage msg) {
        if (msg != null) {
            boolean isDraft = "DRAFTS".equalsIgnoreCase(msg.getFolder());
            int position = msg.getLocalId();
            if (isDraft) {
                updateMessage(position, msg);
                messageStore.setChecked(position, false);
            } else {
                MessageContainerHolder holder = messageStore.getRowHolder(position);
                setViewsVisibility(holder, false, false);
                if (selectedMessageId == position) {
                    currentMessage = msg;
                }
                bindMessage(msg, holder, true, true);
                messageStore.addSeenId(position);
                messageStore.setChecked(position, false);
                refreshMessageState(position, true);
            }
        }
    }

    /**
     * Removes the collapsed row, the full container and any placeholder layout of one message,
     * each from the container addRowView chose, and then refreshes the count and menu for the
     * messages left.
     */
    private void removeMessageRow(int position) {
        CollapsedMessageHolder existing = messageStore.getItemView(position);
        MessageContainerHolder existing2 = messageStore.getRowHolder(position);
        setViewsVisibility(messageStore.getRowHolder(position), false, false);

        if (existing != null) {
            removeRowView(position, existing.getView());
        }
        if (existing2 != null) {
            removeRowView(position, existing2.getContainer());
        }
        LinearLayout layout = messageStore.getLayout(position);
        if (layout != null) {
            removeRowLayout(position, layout);
        }

        messageStore.removeItem(position);
        refreshAt(messageStore.getMessageCount());
    }

    /**
     * In the single view a rendered message is marked read at once through applyBulkRead. In a
     * thread the id is queued for the next bulk read and unselected, and once no selected id
     * remains the host is asked to show the message's state.
     */
    private void refreshMessageState(int position, boolean scrollDown) {
        if (isSingleView()) {
            if (scrollDown) {
                applyBulkRead();
            }
        } else {
            if (scrollDown) {
                messageStore.addPendingId(position);
            }

            messageStore.removeSelectedId(position);
            messageStore.setChecked(position, false);
            if (messageStore.getSelectedIds().size() <= 0) {
                actionHandler.showMessageState(messageStore.getMessage(position), true, accountEmail);
            }
        }
    }

    /**
     * Builds and runs the thread query; it only runs when the content is a conversation. The
     * isBackground argument is not read. With no account, the view is closed through actionHandler
     * instead.
     */
    private void loadConversation(boolean isBackground) {
        Logger2.debug("perf", "start MessageFragment:start conversation load for " + conversationId);
        Logger2.debug("AolMail - MessageFragment", "loadConversation " + conversationId + " count: " + conversationCount);

        if (Utils.isSendAllowed(conversationId)) {
            conversationLoaded = true;
            if(account == null) {
                Utils.logErrorCode(null, "MessageFragment : account is null, closing view");
                if(actionHandler != null) {
                    actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
                }
                return;
            }
            int accountId = account.getAccountId();
            StringBuilder builder = new StringBuilder();
            // Columns from messagebody (alias b) win when a body row exists, which toemail not
            // null marks: attachment count and snippet come from it and the messages body column
            // is returned as null. The message body is picked as HTML or plain text by
            // isplaintext.
            builder.append("SELECT CASE WHEN int.lid is not null THEN int.lid ELSE msg.lid END AS lid,")
                    .append("msg.aid, msg.gid, msg.cid, msg.date, msg.subject,")
                    .append("CASE WHEN int.folder_name is not null THEN int.folder_name ELSE msg.folder_name END AS folder_name, ")
                    .append("msg.draft, msg.seen, msg.official, msg.certified, msg.flagged, ")
                    .append("msg.goodmail, msg.show_images, msg.enable_links, msg.from_name, msg.from_email, ")
                    .append("msg.to_name, msg.to_email, msg.hasEmbededImages, ")
                    .append("CASE WHEN b.toemail is not null THEN b.attachmentcount ELSE msg.attachmentCount END AS attachmentCount, ")
                    .append("CASE WHEN b.toemail is not null THEN null ELSE msg.body END AS body, ")
                    .append("CASE WHEN b.toemail is not null THEN b.snippet ELSE msg.snippet END AS snippet, ")
                    .append("snoozed, popped, snoozeDate, popDate, ")
                    .append("b.recepient, b.isplaintext, case when b.isplaintext=0 then b.htmlbody else  b.plaintextbody end as messagebody,  b.filename, b.isknownsender, b.from_list, b.has_link_and_images, b.cc, b.bcc, b.hasattachment, b.HASINLINE, b.reply_to, b.can_unsubscribe")
                    .append(" FROM ");
            // get all messages that belong to this conversation
            boolean isTrash = (MailFolder.isTrashName(defaultFolder)) ||
                    (MailFolder.isSpamName(defaultFolder));

            // Sub select messages within same conversation id
            builder.append("(SELECT messages.snippet, messages.subject, messages.body, messages.attachmentCount, ")
                    .append("messages.lid, messages.aid, messages.gid, messages.cid, messages.date, messages.folder_name, messages.draft, messages.seen, messages.official, messages.certified, messages.flagged,messages.goodmail, messages.show_images, messages.enable_links, messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.hasEmbededImages, max(snoozed) as snoozed, max(popped) as popped, max(snoozeDate) as snoozeDate, max(popDate) as popDate")
                    .append(" FROM ");
            String snoozedClause = AppGlobals.getSession().isSnoozeEnabled() ? " and messages.snoozed=1 " : "";
            String[] parms = null;

            // Grouped query: one row per gid, and the self-join on defaultFolder (alias int)
            // prefers the local id and folder of the copy in the current folder, so a message held
            // in several folders shows once. Trash or Spam folders query only that folder; other
            // folders exclude Deleted and Spam.
            if (headerColorType == 0) {
                if (isTrash) {
                    builder.append("messages where folder_name =? and messages.cid=? and messages.aid=? group by messages.gid) as msg left join (select lid, messages.gid, folder_name, body from messages where aid=? and cid=? and folder_name=? group by messages.gid) as int on msg.gid=int.gid");
                    // Values fill the placeholders in order: folder, cid and aid for the
                    // subselect, then aid, cid and folder for the join.
                    parms = new String[]{
                            defaultFolder, "" + conversationId, "" + accountId, "" + accountId, "" + conversationId, defaultFolder};
                } else {
                    builder.append("messages where folder_name not in ('Deleted','Spam') ")
                            .append("and messages.aid=? and messages.cid=? ")
                            .append(snoozedClause).append(" group by ")
                            .append("messages.gid) as msg left join (select lid, messages.gid, folder_name, body from ")
                            .append("messages where aid=? and cid=? and folder_name=? group by messages.gid)")
                            .append(" as int on msg.gid=int.gid");
                    // Values fill aid and cid for the subselect, then aid, cid and folder for the
                    // join.
                    parms = new String[]{
                            "" + accountId, "" + conversationId, "" + accountId, "" + conversationId, defaultFolder};
                }

                builder.append(
                        " left join messagebody b on msg.gid=b.gid and msg.aid=b.aid ORDER BY msg.date ASC");

            }else{
                // Any other headerColorType discards the builder and uses one flat query that
                // joins messagebody directly and groups by gid. Its two values are cid then aid.
                builder = new StringBuilder();
                builder.append("SELECT ")
                        .append("messages.lid, messages.aid, messages.gid, messages.cid, messages.date, messages.folder_name, messages.draft, messages.seen, messages.official, messages.certified, messages.flagged,messages.goodmail, messages.show_images, messages.enable_links, messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.hasEmbededImages, max(snoozed) as snoozed, max(popped) as popped, max(snoozeDate) as snoozeDate, max(popDate) as popDate")
                        .append(",")
                        .append("case when b.toemail is not null then b.attachmentCount else messages.attachmentCount end as attachmentCount, case when b.toemail is not null then b.subject else messages.subject end as subject, case when b.toemail is not null then b.snippet else messages.snippet end as snippet, ")
                        .append("b.recepient, b.isplaintext, case when b.isplaintext=0 then b.htmlbody else  b.plaintextbody end as messagebody,  b.filename, b.isknownsender, b.from_list, b.has_link_and_images, b.cc, b.bcc, b.hasattachment, b.HASINLINE, b.reply_to, b.can_unsubscribe")
                        .append(" FROM ")
                        .append("messages left join messagebody b on messages.gid=b.gid and messages.aid=b.aid where messages.cid=? and messages.aid=? ")
                        .append(snoozedClause).append(" group by messages.gid");
                parms = new String[]{
                        "" + conversationId, "" + accountId};
            }

            // Loader id 1001 is the id conversationLoadListener dispatches on.
            loadTask = new MessageLoadTask(getActivity(),
                    1001,
                    conversationLoadListener);

            // The whole SQL travels as the selection with its values; the sort order is passed
            // separately.
            ContentQuery q = new ContentQuery(MailProviderContract.MessageColumns.contentUri,
                    null, builder.toString(), parms,
                    "messages.date ASC");


            loadTask.execute(q);
        }
    }

    /**
     * Decides which thread messages open expanded. Each expanded id is stored and marked checked,
     * selected or queued as older from its seen state and position. The latest non-draft becomes
     * current; unread ones expand only when the depth is at most 5. Example, four seen messages at
     * depth 4: the first three are queued as older and the fourth is checked, selected and
     * current.
     */
    private void handleConversationResponse(MessageListState state) {
        if (state != null) {
            state.getMessageCount();
            int depth = state.getDepth();
            this.messageStore.setDepth(depth);
            // olderVisible turns on when the thread is deeper than five messages; unread messages
            // are then not expanded automatically.
            boolean olderVisible = depth > 5;


            fabHandler.postDelayed(pendingRunnable, 400L);

            // Ids come in the order the state lists them; the last one counts as latest for the
            // rules below.
            List<Integer> preExpanded = state.getExpandedIds();

            if (preExpanded != null && preExpanded.size() > 0) {
                int count2 = preExpanded.size();
                FullMailMessage latestMessage = null;
                int messageId = -1;
                int firstId = -1;

                int i = 0;
                for (Integer id : preExpanded) {
                    FullMailMessage msg = state.getMessage(id);
                    if (msg.isPopped()) {
                        popped = true;
                    }
                    if (msg.isSnoozed()) {
                        snoozed = true;
                    }
                    if (msg.isSnoozed() || msg.isPopped()) {
                        popDate = msg.getPopDate2();
                        snoozeDate = msg.getSnoozeDate2();
                    }
                    // firstId is the first id listed, whatever its state; it is used when the
                    // older-messages button is not shown.
                    firstId = firstId < 0 ? id : firstId;
                    // do not reset expanded.
                    if (id > 0 && !messageStore.isExpanded(id)) {
                        // A stored preview lets loadMessage render the message without a server
                        // fetch.
                        String fragment = state.getPreview(id);
                        if (!TextUtils.isEmpty(fragment)) {
                            messageStore.putPreview(id, fragment);
                        }
                        if (msg != null) {
                            boolean isDraft = "DRAFTS".equalsIgnoreCase(msg.getFolder());
                            DraftMessage cachedDraft = null;
                            // A draft is replaced by its loaded details. latestMessage tracks the
                            // last non-draft seen so far, so a trailing draft can hand the
                            // selection to it.
                            if (!isDraft) {
                                latestMessage = msg;
                            } else {
                                cachedDraft = loadDetails(msg, id);
                                msg = cachedDraft;
                            }
                            boolean seen = msg.isSeen();
                            boolean latest = (i == count2 - 1);
                            boolean autoreload = false;
                            messageStore.addExpandedId(id);
                            messageStore.putMessage(msg.getLocalId(), msg);

                            // Checked means a body load is expected: unread non-drafts when not
                            // deep, the latest message, the only message, or a trailing draft
                            // after a real message. Each && pairing binds before the ||.
                            if((!isDraft && (!seen && !olderVisible || latest)) || count2 == 1 || (isDraft && latest && latestMessage != null)){
                                messageStore.setChecked(id, true);
                            }
                            // messageId is the first message meeting the expand rule; it stays -1
                            // while only read, non-latest messages have been seen.
                            if(messageId < 0 && (!isDraft && (!seen && !olderVisible || latest) || isDraft && latest)){
                                messageId = id;
                            }


                            // The latest non-draft, or the only message, becomes current; a
                            // trailing draft makes the last non-draft current instead.
                            if ((!isDraft && latest)  || count2 == 1) {
                                currentMessage = msg;
                                selectedMessageId = id;
                            } else if (isDraft && latest && latestMessage != null) {
                                currentMessage = latestMessage;
                                selectedMessageId = latestMessage.getLocalId();
                            }
                            // Unread messages (when not deep), the current one and the only one
                            // are selected. A draft whose latest non-draft is current moves
                            // selection and messageId to that message.
                            if ((!isDraft && (!seen && !olderVisible || id == selectedMessageId)) || count2 == 1) {
                                messageStore.addSelectedId(id);
                            }else if(isDraft && latestMessage != null && latestMessage.getLocalId() == selectedMessageId){
                                int userdid = latestMessage.getLocalId();
                                messageStore.addSelectedId(userdid);
                                messageStore.removePendingDelete(userdid);
                                if (messageId == id) {
                                    messageId = userdid;
                                }
                            }else{
                                autoreload = true;
                            }

                            // Messages before the first one to expand that stay unselected are
                            // marked pending deletion, which routes their rows into
                            // olderMessagesContainer and counts them for the older button.
                            if (autoreload && messageId < 0) {
                                messageStore.addPendingDelete(id);
                            }
                        }
                    }
                    i++;
                }
                // Sets the thread count and rebuilds the menu for it before any view is bound.
                refreshAt(count2);
                boolean autoload = false;

                // When three or fewer messages were queued as older, the queue is cleared and the
                // first message is shown collapsed instead. Example: two queued messages make the
                // first message the one refreshed, with autoload true.
                if (!showOlderButton(olderVisible) && firstId != messageId) {
                    messageId = firstId;
                    autoload = true;
                }
                // When the chosen message is the selected one, its holder becomes the one that
                // receives the subject.
                if (messageId == selectedMessageId) {
                    collapsedHeader = currentHolder;
                }

                // Binds the chosen message into the pre-built currentRow and currentHolder;
                // autoload shows it collapsed instead of loading it.
                refreshItem(messageId, autoload);
                updateSnoozeLabel();
                updateHeaderVisibility();
                isBlocked = true;

                // The rest of the thread is laid out at once when a rebuild was requested, or when
                // the first message was shown collapsed in a thread of fewer than four.
                rebuild(reloadState == 2 || (autoload && count2 < 4));
            }
        }
        Logger2.debug("perf", "end MessageFragment:handleLoadConversationsQueryResponse for " + conversationId);
    }

    /**
     * Saves the ids and flags needed to rebuild the view into one nested bundle. onCreateView
     * reads it back only when bindData has not run, so every key here must match the read there
     * exactly, including the cid key, which does not share the common prefix.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        Utils.logIfEnabled("MessageFragment:onSaveInstanceState()", 2);
        Bundle fragmentState = new Bundle();
        fragmentState.putInt("MessageFragmentSavedInstanceState_original_messageId", originalMessageId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_messageId", messageId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_messageGId", groupId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_list_type", viewMode);
        fragmentState.putString("MessageFragmentSavedInstanceState_folder_name", defaultFolder);
        fragmentState.putInt("MessageFragmentSavedInstanceState_accountId", accountId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_convCount", conversationCount);
        fragmentState.putString("MessageFragmentavedInstanceState_cid", conversationId);
        fragmentState.putInt("MessageFragmentSavedInstanceState_currentMLFilter", headerColorType);
        fragmentState.putInt("MessageFragmentSavedInstanceState_selectedMessageId", selectedMessageId);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_replyBarNeedsTobeHidden", fabHidden);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_displayReplyAll", displayReplyAll);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_replyBarOpenedManually", isFlagged);
        fragmentState.putString("MessageFragmentSavedInstanceState_fragmentName", defaultFolder);
        fragmentState.putString("MessageFragmentSavedInstanceState_accountEmail", accountEmail);
        fragmentState.putBoolean("MessageFragmentSavedInstanceState_displayFABReply", displayFabReply);
        outState.putBundle("MessageFragmentSavedInstanceState", fragmentState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies the card into the fields: key is the conversation id, group the gid, code the message
     * id, priority the account id and rank the count. The row's title becomes the folder, its type
     * the view mode and its state the header colour type. isActiveCard sets loadState to 2, so the
     * load starts as soon as the activity is created.
     */
    public void bindData(RowItem activeRowItem, boolean isActiveCard, boolean hasPendingLoad, String accountEmail, boolean displayFabReply) {
        final CardType activeCard = activeRowItem != null ? activeRowItem.getCard() : null;
        if (activeCard != null) {
            this.conversationId = activeCard.getKey();
            this.groupId = activeCard.getGroup();
            this.originalMessageId = activeCard.getCode();
            this.messageId = this.originalMessageId;
            this.defaultFolder = activeRowItem.getTitle();
            this.accountId = activeCard.getPriority();
            this.account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
            this.viewMode = activeRowItem.getType();
            // A single message (single view, or a conversation id that starts with "-") is loaded
            // by this id; see loadConversation().
            if (isOnlineCapable())
                this.selectedMessageId = this.messageId;
            this.conversationCount = activeCard.getRank();
            this.headerColorType = activeRowItem.getState();
            this.initialLoadState = isActiveCard ? 2 : 0;
            this.loadState = isActiveCard ? 2 : 0;

            this.isFocused = true;
            this.hasPendingLoad = hasPendingLoad;
            this.accountEmail = accountEmail;
            this.displayFabReply = displayFabReply;
            this.isEditing = activeRowItem.isSelected();

        }
    }

    public int getOriginalMessageId() {
        return originalMessageId;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getGroupId() {
        return groupId;
    }

    public FullMailMessage getCurrentMessage() {
        return currentMessage;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getFolderName() {
        return defaultFolder;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * The label appears only when snoozed, not popped and with a positive popDate,
     * which is used here as the scheduled time. It reads "snoozed until" plus the date until that
     * time is reached, and the indefinite text after.
     */
    void updateSnoozeLabel() {
        if (snoozed && !popped && popDate > 0) {
            snoozedText.setVisibility(View.VISIBLE);
            String formatedDate = Utils.formatRelativeDate(popDate);
            if (!Utils.isIndefiniteSnooze(popDate)) {
                snoozedText.setText(AppGlobals.appContext.getString(R.string.snoozed_until) + " " + formatedDate);
            } else {
                snoozedText.setText(AppGlobals.appContext.getString(R.string.snooze_indefinitely));
            }
        } else {
            snoozedText.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the first chosen thread message into currentRow and currentHolder, which
     * loadConversation() created, and marks it current so rebuild skips it. Drafts and forceExpand
     * show the collapsed row; otherwise the row is hidden and the body loaded into the holder.
     */
    private void refreshItem(int itemId, boolean forceExpand) {
        messageStore.setCurrentId(itemId);
        messageStore.putItemView(itemId, currentRow);
        messageStore.putRowHolder(itemId, currentHolder);
        final FullMailMessage message = messageStore.getMessage(itemId);
        if (message != null) {
            final boolean isDraft = "DRAFTS".equalsIgnoreCase(message.getFolder());
            bindRow(message, isDraft, currentRow);
            if (isDraft) {
                populateSubject(message);
                currentRow.getView().setVisibility(View.VISIBLE);
                currentHolder.getContainer().setVisibility(View.GONE);
            } else {
                bindMessageViews(itemId, currentHolder, currentRow);
                if (!forceExpand) {
                    currentRow.getView().setVisibility(View.GONE);
                    loadMessage(itemId, true);
                } else {
                    populateSubject(message);
                    currentRow.getView().setVisibility(View.VISIBLE);
                    currentHolder.getContainer().setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Fills a collapsed row. Drafts show the edit-draft preview and a to line; other messages show
     * the snippet and sender, and the certified badge appears for isOther or isGoodMailCheck. The
     * unread marker shows for unseen messages, and a click opens the message through
     * OpenItemListener.
     */
    private void bindRow(final FullMailMessage message, boolean isDraft, final CollapsedMessageHolder messageRow) {
        if (messageRow != null && message != null) {
            if (isDraft) {
                bindDraftPreview(message.getFragment(), messageRow);
                bindRecipients(message, messageRow);
            } else {
                messageRow.getSnippetView().setText(message.getFragment());
                messageRow.getFromView().setText(getSenderName(message));
                if (messageRow.getCertifiedImage() != null) {
                    messageRow.getCertifiedImage().setVisibility(message.isOther() || message.isGoodMailCheck() ? View.VISIBLE : View.GONE);
                }
            }
            populateTimeField(message, null, messageRow);
            updateAttachmentVisibility(messageRow, message);
            bindMessageViews(message.getLocalId(), null, messageRow);
            messageRow.getView().setOnClickListener(new OpenItemListener(message.getLocalId()));
            setSeparatorVisible(messageRow, message.isSeen());
        }
    }

    /**
     * Requests a full rebuild unless one has already run (reloadState 1), in which case only the
     * toolbar is refreshed.
     */
    public void reload() {
        if (reloadState != 1) {
            reloadState = 2;
            rebuild(false);
        } else {
            updateToolbar();
        }
    }

    /**
     * Lays out every expanded message except the current one, which refreshItem binds. A message
     * gets a full holder when it is unread outside compact mode, or when it is messageId; others
     * get an empty placeholder layout that createHolder can fill later. Unread messages are loaded
     * and shown expanded, and the rest stay collapsed and unselected.
     */
    private void rebuild(boolean animate) {
        // Without animate, both a pending rebuild request and the first thread response are
        // needed; animate skips both checks.
        if (!animate && (reloadState != 2 || !isBlocked)) {
            return;
        }
        if (reloadState == 2) {
            updateToolbar();
        }

        // The build counts as done before the loop runs, so later reload() calls only refresh the
        // toolbar.
        reloadState = 1;

        // Example: a depth of 6 exceeds the threshold of 5, so unread messages are not given a
        // holder up front and remain collapsed until tapped.
        final boolean compactMode = messageStore.getDepth() > COMPACT_MODE_THRESHOLD;
        boolean allDrafts = true;
        int lastId = -1;
        for (Integer id : messageStore.getExpandedIds()) {
            final FullMailMessage message = messageStore.getMessage(id);
            if (message != null) {
                boolean isDraft = "DRAFTS".equalsIgnoreCase(message.getFolder());
                // allDrafts stays true only while every message seen so far is a draft; it also
                // stays true when no message is found at all.
                boolean keep = allDrafts && isDraft;
                allDrafts = keep;
                boolean isCurrent = messageStore.isCurrent(message.getLocalId());
                if (!isCurrent) {
                    CollapsedMessageHolder messageRow = messageStore.getItemView(id);
                    if (messageRow == null) {
                        messageRow = new CollapsedMessageHolder(layoutInflater);
                        messageStore.putItemView(id, messageRow);
                    }

                    if (messageRow == null) {
                        continue;
                    }
                    // The seen flag decides the layout: seen messages stay collapsed unless they
                    // are messageId.
                    final boolean isActiveRow = message.getFlags().seen;
                    bindRow(message, isDraft, messageRow);
                    addRowView(id, messageRow.getView());

                    MessageContainerHolder holder = messageStore.getRowHolder(id);
                    if (holder == null && ((!isActiveRow && !compactMode) || (id == messageId && !messageStore.isCurrent(id)))) {
                        holder = createMessageView();
                        // Returning here leaves reloadState at 1 and skips hiding the loading
                        // indicator.
                        if (holder == null) {
                            return;
                        }
                        this.collapsedHeader = holder;
                        messageStore.putRowHolder(id, holder);
                    }

                    if (holder != null) {
                        addRowView(id, holder.getContainer());
                        bindMessageViews(message.getLocalId(), holder, messageRow);
                    } else if (!isDraft) {
                        LinearLayout messageLayout = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        messageLayout.setLayoutParams(params);
                        messageLayout.setOrientation(LinearLayout.VERTICAL);
                        messageStore.putLayout(id, messageLayout);
                        addRowLayout(id, messageLayout);
                    }

                    if (id != messageId) {
                        if (!isActiveRow && !compactMode && !isDraft) {
                            // The first message expanded is recorded as lastId; updateVisibilityAt
                            // hides the divider for that id.
                            if (lastId < 0) {
                                lastId = id;
                                messageStore.setLastId(lastId);
                            }
                            loadMessage(id, false);
                            messageRow.getView().setVisibility(View.GONE);
                            if (holder != null) {
                                holder.getContainer().setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (holder != null) {
                                holder.getContainer().setVisibility(View.GONE);
                            }
                            messageStore.removeSelectedId(id);
                        }
                    } else {
                        if (isDraft) {
                            if (holder != null) holder.getContainer().setVisibility(View.GONE);
                            populateSubject(message);
                            messageStore.removeSelectedId(id);
                        } else {
                            if (lastId < 0) {
                                lastId = id;
                                messageStore.setLastId(lastId);
                            }
                            if (messageRow != null) {
                                messageRow.getView().setVisibility(View.GONE);
                            }

                            loadMessage(id, true);
                            if (holder != null) {
                                holder.getContainer().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }
        // A thread made only of drafts has nothing to reply to, so the FAB is hidden for good.
        if (allDrafts) {
            hideFab();
        }

        conversationLoaded = false;
        // Pending selection changes are applied once a selected message exists.
        if (selectedMessageId > 0) {
            applyPendingChanges();
        }

        loadingIndicator.setVisibility(View.GONE);
    }

    private String getSenderName(FullMailMessage message) {
        EmailAddress address = message.getSender();
        String name = address != null ? address.getName() : null;
        String addressValue = address != null ? address.getAddress() : null;
        if (!TextUtils.isEmpty(addressValue) && !addressValue.equalsIgnoreCase(account.getEmail())) {
            for (Attribute alias : account.getAliases()) {
                if (alias.getValue().equalsIgnoreCase(addressValue)) {
                }
            }
        }

        if (name == null || name.isEmpty()) {
            name = message.getDisplayFrom();
        }

        if (name == null || name.isEmpty()) {

        } else {
            addressValue = name;
        }

        if (TextUtils.isEmpty(addressValue)) {
            addressValue = "";
        }

        return addressValue;
    }

    /**
     * Builds the to line of a collapsed draft row from the first recipient across To, Cc and Bcc,
     * using the name or else the address's local part, and counts the others. Example: To [Ann]
     * with Cc [b@x, c@y] gives the to-field text for Ann plus " + 2". With no usable name, the
     * no-recipient text is used in upper case.
     */
    private void bindRecipients(FullMailMessage message, CollapsedMessageHolder row) {
        if (message == null || row == null) {
            return;
        }
        String recipient = null;
        int count = 0;
        for (int i = 0; i < 3; i++) {
            final ArrayList<EmailAddress> items;
            switch (i) {
                case 0:
                    items = message.getRecipients();
                    break;
                case 1:
                    items = message.getCcList();
                    break;
                case 2:
                    items = message.getBccList();
                    break;
                default:
                    items = null;
                    break;
            }
            if (items != null) {
                for (EmailAddress item : items) {
                    count++;
                    if (recipient == null) {
                        String name = item.getName();
                        String address = item.getAddress();

                        if (TextUtils.isEmpty(name)) {
                            name = "";
                        }
                        if (TextUtils.isEmpty(name)) {
                            name = Utils.getEmailLocalPart(address);
                        }

                        if (!TextUtils.isEmpty(address) && !address.equalsIgnoreCase(account.getEmail())) {
                            for (Attribute alias : account.getAliases()) {
                                if (alias.getValue().equalsIgnoreCase(address)) {
                                }
                            }
                        }

                        if (TextUtils.isEmpty(name)) {
                            name = null;
                        }

                        recipient = name;

                    }
                }
            }
        }

        if (TextUtils.isEmpty(recipient)) {
            recipient = getActivity().getString(R.string.no_recipient).toUpperCase(AppGlobals.getLocale());
        }

        StringBuilder displayName = new StringBuilder();
        displayName.append(getActivity().getResources().getString(R.string.message_header_upper_case_to_field, recipient));
        if (count > 1) {
            displayName.append(" + ").append(count - 1);
        }
        row.getFromView().setText(displayName.toString());
    }

    /**
     * Shows the draft snippet followed by the edit-draft label in the app colour. The plain text
     * is set at once and rebuilt on the next layout pass, once the view's width is known; the
     * layout listener removes itself after that one run.
     */
    private void bindDraftPreview(String content, final CollapsedMessageHolder row) {
        final String editDraft = getActivity().getResources().getString(R.string.message_threaded_draft_edit_draft_text);
        final int accentColor = getActivity().getResources().getColor(R.color.app_primary_color);
        final TextView textView = row.getSnippetView();
        ViewTreeObserver vto = textView.getViewTreeObserver();
        String previewText = "";
        if (!TextUtils.isEmpty(content)) {
            previewText = content.replace("\n", " ").replace("\r", " ");

        }
        row.getSnippetView().setText(previewText + "  " + editDraft);
        final String previewText2 = previewText;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                String previewText = previewText2;
                if (!TextUtils.isEmpty(previewText)) {
                    final TextView snippetView = row.getSnippetView();
                    // Example: on a 400 px wide view, a text measuring 1000 px at 75 characters
                    // needs 1000/400 + 1 = 3 lines, so the loop ends with finalCut at 70, and the
                    // preview becomes its first 60 characters plus an ellipsis. The loop also
                    // stops once finalCut reaches 40.
                    if (previewText.length() > 75) {

                        int finalCut = 75;

                        final float textSize = snippetView.getTextSize();
                        final Rect textBounds = new Rect();
                        final Paint textPaint = new Paint();
                        textPaint.setTextSize(textSize);
                        int textViewWidth = snippetView.getWidth();
                        if (textViewWidth <= 0) {
                            textViewWidth = 400;
                        }

                        // Shorten the text in steps of five characters until it fits in at most three lines
                        for (int i = 4; i > 3 && finalCut > 40; finalCut -= 5) {
                            previewText = previewText.substring(0, finalCut);
                            String work = previewText + "\u2026" + "  " + editDraft;

                            textPaint.getTextBounds(work, 0, work.length(), textBounds);
                            i = (int) Math.floor((int) Math.ceil(textBounds.width()) / textViewWidth) + 1;
                        }
                        previewText = ((finalCut > 40) ? previewText.substring(0, finalCut - 10) : previewText) + "\u2026";
                    } else if (previewText.length() > 40) {
                        previewText += "\u2026";
                    }
                    previewText += "  ";
                }
                final int oldLength = previewText.length();
                final int newLength = editDraft.length();
                previewText += editDraft;

                Spannable spannableText = new SpannableString(previewText);
                // The colour span covers exactly the label. Example: preview "Hello" becomes
                // "Hello  " (7 characters) and a 4-character label is coloured from 7 to 11; with
                // no preview the span runs from 0 to the label length.
                spannableText.setSpan(new ForegroundColorSpan(accentColor), oldLength > 0 ? oldLength : 0, oldLength > 0 ? oldLength + newLength : newLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                row.getSnippetView().setText(spannableText);

                // Removes the listener with the name the running API level provides.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

    }

    /**
     * Rows of messages pending deletion go into olderMessagesContainer and all others into messageContainer.
     * The matching remove methods make the same choice, so a message's pending-delete state must
     * not change between adding and removing its view.
     */
    private void addRowView(int id, View itemView) {
        if (messageStore.isPendingDelete(id)) {
            olderMessagesContainer.addView(itemView);
        } else {
            messageContainer.addView(itemView);
        }
    }

    /**
     * Placeholder layouts follow the same container rule as row views.
     */
    private void addRowLayout(int id, LinearLayout messageLayout) {
        if (messageStore.isPendingDelete(id)) {
            olderMessagesContainer.addView(messageLayout);
        } else {
            messageContainer.addView(messageLayout);
        }
    }

    private void removeRowView(int id, View itemView) {
        if (messageStore.isPendingDelete(id)) {
            olderMessagesContainer.removeView(itemView);
        } else {
            messageContainer.removeView(itemView);
        }
    }

    private void removeRowLayout(int id, LinearLayout messageLayout) {
        if (messageStore.isPendingDelete(id)) {
            olderMessagesContainer.removeView(messageLayout);
        } else {
            messageContainer.removeView(messageLayout);
        }
    }

    /**
     * Only drafts can be edited. Each call appends a new collapsed row to messageContainer, and
     * draftRow points to the latest one. loadDetails must return a message here, because its
     * result is dereferenced without a check.
     */
    private void startDraftEdit(int id) {
        final FullMailMessage message = messageStore.getMessage(id);
        if (message != null && "DRAFTS".equalsIgnoreCase(message.getFolder())) {
            final MessageContainerHolder holder = messageStore.getRowHolder(id);
            if (holder != null) {
                holder.getContainer().setVisibility(View.GONE);
            }
            messageStore.removeSelectedId(id);

            final FullMailMessage details = loadDetails(message, id);
            currentMessage = details;
            messageId = id;

            CollapsedMessageHolder messageRow = new CollapsedMessageHolder(layoutInflater);
            if (messageRow != null) {
                draftRow = messageRow;
                bindDraftPreview(details.getFragment(), messageRow);
                bindRecipients(details, messageRow);
                populateTimeField(details, null, messageRow);
                updateAttachmentVisibility(messageRow, details);
                bindMessageViews(details.getLocalId(), null, messageRow);
                messageRow.getView().setOnClickListener(new OpenItemListener(id));
                setSeparatorVisible(messageRow, details.isSeen());
                messageContainer.addView(messageRow.getView());
            }
            handleAction(currentMessage.getLocalId());
            populateSubject(details);
            hideFab();
            messageStore.setChecked(id, false);
        }

    }

    /**
     * Wires the collapse click onto the holder's collapsible area, and a click handler that does
     * nothing onto the details area.
     */
    private void setupActions(int id, final MessageContainerHolder holder, final CollapsedMessageHolder messageRow) {
        if (holder != null) {
            holder.getCollapsibleContainer().setOnClickListener(new CollapseClickListener(id, holder, messageRow));
            holder.getDetailsContainer().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consumes clicks on the details area
                }
            });
        }
    }

    /**
     * Opens a message whose row has only a placeholder: the full holder is created if missing, and
     * the body is then loaded into it.
     */
    private void ensureHolder(final int id) {
        MessageContainerHolder holder = messageStore.getRowHolder(id);
        if (holder == null) {
            holder = createHolder(id);
        }
        if (holder != null) {
            loadMessage(id, false);
        }
    }

    /**
     * Inflates a holder, registers it for the id, and adds its container into the placeholder
     * layout rebuild stored for that id, so it appears in the row's place. Returns null when
     * inflation fails, after createMessageView has closed the view.
     */
    private MessageContainerHolder createHolder(int id) {
        MessageContainerHolder holder = createMessageView();
        if (holder != null) {
            messageStore.putRowHolder(id, holder);
            LinearLayout messageLayout = messageStore.getLayout(id);
            if (messageLayout != null) {
                messageLayout.addView(holder.getContainer());
            }
            holder.getContainer().setVisibility(View.VISIBLE);
            bindMessageViews(id, holder, messageStore.getItemView(id));
        }
        return holder;
    }

    /**
     * Factory that copies the row item and filter into the new fragment before it is attached.
     */
    public static MessageFragment newInstance(RowItem activeRowItem, boolean isActiveItem, boolean hasPendingload, StackFilter stackFilter, String accountEmail, boolean displayFabReply) {
        MessageFragment fragment = new MessageFragment();
        fragment.bindData(activeRowItem, isActiveItem, hasPendingload, accountEmail, displayFabReply);
        fragment.setActiveFolder(stackFilter);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The saved bundle is used only when bindData did not run; newInstance arguments win
        // otherwise. The saved _messageId goes into selectedMessageId and the saved
        // _selectedMessageId into selectedMessageId2.
        if (!isFocused && savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("MessageFragmentSavedInstanceState");
            originalMessageId = bundle.getInt("MessageFragmentSavedInstanceState_original_messageId");
            selectedMessageId = bundle.getInt("MessageFragmentSavedInstanceState_messageId");
            groupId = bundle.getInt("MessageFragmentSavedInstanceState_messageGId");
            viewMode = bundle.getInt("MessageFragmentSavedInstanceState_list_type");
            defaultFolder = bundle.getString("MessageFragmentSavedInstanceState_folder_name");
            accountId = bundle.getInt("MessageFragmentSavedInstanceState_accountId");
            conversationCount = bundle.getInt("MessageFragmentSavedInstanceState_convCount");
            conversationId = bundle.getString("MessageFragmentavedInstanceState_cid");
            headerColorType = bundle.getInt("MessageFragmentSavedInstanceState_currentMLFilter");
            selectedMessageId2 = bundle.getInt("MessageFragmentSavedInstanceState_selectedMessageId");

            account = AppGlobals.getSession().getAccountManager()
                    .findAccountById(accountId);
            fabHidden = bundle.getBoolean("MessageFragmentSavedInstanceState_replyBarNeedsTobeHidden");
            displayReplyAll = bundle.getBoolean("MessageFragmentSavedInstanceState_displayReplyAll");
            isFlagged = bundle.getBoolean("MessageFragmentSavedInstanceState_replyBarOpenedManually");
            accountEmail = bundle.getString("MessageFragmentSavedInstanceState_accountEmail");
            displayFabReply = bundle.getBoolean("MessageFragmentSavedInstanceState_displayFABReply");
            // A restored fragment requests both a load and a rebuild, which onActivityCreated then
            // starts.
            loadState = 2;
            reloadState = 2;
        }

        // A new view may be disposed again later, so the once-only flag is cleared here.
        disposed = false;

        View view = inflater.inflate(R.layout.message_fragment, container,
                false);
        layoutInflater = inflater;
        headerView = view.findViewById(R.id.message_header_container);
        subjectView = (TextView) view.findViewById(R.id.message_subject);
        snoozedText = (TextView) view.findViewById(R.id.snoozed_text);
        unsubscribeContainer = (RelativeLayout) view.findViewById(R.id.unsubscribe_container);
        unsubscribeText = (TextView) view.findViewById(R.id.unsubscribe_text);
        unsubscribeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getCurrentMessage() != null && getCurrentMessage().canUnsubscribe())
                    confirmUnsubscribe(getCurrentMessage());
            }

        });
        unsubscribeCancelButton = (ImageView) view.findViewById(R.id.unsubscribe_cancel_button);
        unsubscribeCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissUnsubscribeBar(getCurrentMessage());
            }
        });
        threadCountText = (TextView) view
                .findViewById(R.id.message_thread_count_text);
        attachmentIcon = (ImageView) view
                .findViewById(R.id.message_attachment_icon);
        starIcon = (ImageView) view.findViewById(R.id.message_star_icon);
        composeButton = (FloatingActionButton) view.findViewById(R.id.reply_fab);
        scrollView = (AltoScrollView) view
                .findViewById(R.id.message_scroll_view);
        scrollView.setOnTouchListener(this);
        scrollView.setScrollViewListener(this);

        messageContainer = (LinearLayout) view.findViewById(R.id.message_container);
        olderMessagesContainer = (LinearLayout) view.findViewById(R.id.old_messages_container);
        olderMessagesCountContainer = view.findViewById(R.id.old_messages_count_container);
        olderMessagesCount = (TextView) olderMessagesCountContainer.findViewById(R.id.older_messages_count);
        if (!displayFabReply)
            composeButton.setVisibility(View.GONE);

        undoLayout = view.findViewById(R.id.message_undo_layout);
        // Initial menu cache; configureMenu replaces it once a message count is known.
        accountManager = new MenuLabelCache(this.selectedMessageId, Utils.isSendAllowed(this.conversationId));
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // A fresh state object per view, so a recreated view reloads everything from the database.
        messageStore = new MessageListState();

        // Ten listeners are added here; dispose removes each of them, and any listener added here
        // must be removed there too.
        AppGlobals.getSession().getEventBus()
                .addListener(messageLoadListener);
        AppGlobals.getSession().getEventBus()
                .addListener(downloadCompleteListener);
        AppGlobals.getSession().getEventBus()
                .addListener(accountReadyListener2);
        AppGlobals.getSession().getEventBus().addListener(folderChangeListener);
        AppGlobals.getSession().getEventBus()
                .addListener(contactSyncListener);
        AppGlobals.getSession().getEventBus().addListener(refreshListener);
        AppGlobals.getSession().getEventBus()
                .addListener(eventListener);
        AppGlobals.getSession().getEventBus()
                .addListener(attachmentListener);
        AppGlobals.getSession().getEventBus()
                .addListener(draftListener);
        AppGlobals.getSession().getEventBus().addListener(pendingListener);

        accessibilityEnabled = ((AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
        Logger2.debug("AolMail - MessageFragment", "isAccessibilityEnabled " + accessibilityEnabled);
        webInterface = new WebViewInterface(this);

        // Creates uiHandler and loadCallback before any tap can reach scheduleSeparateView.
        initSeparateViewTimer();

        grayTimeTextColor = AppGlobals
                .appContext
                .getResources()
                .getColor(R.color.gray_time_text_color);

        int timeColorRes = ThemeManager.getMessageListTimeColor();

        accentColor = AppGlobals
                .appContext
                .getResources()
                .getColor(timeColorRes);

        toolbar = (Toolbar) view.findViewById(R.id.single_message_toolbar);
        // Only the single view owns a toolbar; in a thread, menu state goes to the host through
        // showBinding.
        if (isSingleView()) {
            toolbar.setVisibility(View.VISIBLE);

            if (isEditing) {
                toolbar.setNavigationIcon(R.drawable.stack_nav_close);
            } else {
                toolbar.setNavigationIcon(R.drawable.arrow_back_white);
            }

            toolbar.setOnMenuItemClickListener(new MenuItemClickListener(MessageFragment.this));

            toolbar.inflateMenu(R.menu.read_view_menu);
            Menu menu = toolbar.getMenu();
            MenuItem archiveAction = menu.findItem(R.id.action_archive);
            MenuItem deleteAction = menu.findItem(R.id.action_delete);

            // The archive-on-swipe preference decides whether archive or delete is always shown;
            // the other item shows only if there is room.
            if (AppGlobals.getSession()
                    .getPreferences(getActivity())
                    .isUseArchiveOnSwipe(false)) {
                archiveAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                deleteAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                BackgroundDrawables.setBackgroundRes(archiveAction.getActionView(), R.color.white, true);
            } else {
                archiveAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                deleteAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                BackgroundDrawables.setBackgroundRes(deleteAction.getActionView(), R.color.white, true);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionHandler.showStatus(isSingleView(), accountEmail);
                }
            });

            int color;
            // A filter of view type 6 gives a lightened filter colour; otherwise the colour
            // follows headerColorType.
            if (activeFolder != null && activeFolder.getViewType() == 6) {
                color = Utils.lightenColor(activeFolder.getColor());
            } else {
                color = StackColors.getToolbarColor(headerColorType);
            }

            ToolbarColors.setToolbarColorById(toolbar, color);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        handler = new Handler();

        loadingIndicator = view.findViewById(R.id.read_view_loading_progress_indicator);

        return view;
    }

    /**
     * Hides the bar and stores a flag for the message's account and unique id, so
     * updateHeaderVisibility keeps the bar hidden for that message.
     */
    void dismissUnsubscribeBar(MailMessage messageWithLinks) {
        unsubscribeContainer.setVisibility(View.GONE);
        if (messageWithLinks != null)
            DbQueryHelper.insertDataFlag(getActivity(), messageWithLinks.getAccountIndex(), messageWithLinks.getUniqueId());
    }

    /**
     * The single view keeps its instance across configuration changes. loadConversation() proceeds
     * here only if bindData or a restore set loadState to 2; otherwise requestRefresh starts the
     * load later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isSingleView()) {
            setRetainInstance(true);
        }

        setupReplyFab();
        activityCreated = true;
        loadConversation();

        if (isSingleView()) {
            hideLoadingIndicator();
        }
    }

    /**
     * Hides the activity-level progress container, not the fragment's own indicator.
     */
    void hideLoadingIndicator() {
        View loadingIndicator2 = getActivity().findViewById(R.id.message_loading_progress_container);
        if (null != loadingIndicator2) {
            loadingIndicator2.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the fragment's indicator and hides the activity's at the same time, so only one
     * progress view is visible.
     */
    void showLoadingIndicator() {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
            hideLoadingIndicator();
        }
    }

    /**
     * With the reply FAB enabled, the FAB starts hidden and a runnable is prepared that reveals
     * it; data responses post it 400 ms after they arrive.
     */
    private void setupReplyFab() {
        if (displayFabReply) {
            composeButton.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                composeButton.setRippleColor(getResources()
                        .getColor(R.color.white_opaque_50));

            fabHandler = new Handler();
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (fabHandler == null || !isAdded()) {
                        return;
                    }

                    fabHandler.removeCallbacks(pendingRunnable);
                    delayElapsed = true;
                    showComposeButtonAnimated();
                }
            };
        }
    }

    private boolean isSingleView() {
        return viewMode == RowItem.TYPE_TERTIARY;
    }

    /**
     * isNew also requests a rebuild, unless one has already run. A load already started (loadState
     * 1) is not restarted.
     */
    public void requestRefresh(boolean isNew) {
        if (isNew && reloadState != 1) {
            reloadState = 2;
        }

        if (loadState != 1) {
            loadState = 2;
            loadConversation();
        }
    }

    /**
     * Starts the first load: it needs loadState 2, the activity created and the fragment attached.
     * A single message gets one holder and a direct query. A thread gets a hidden collapsed row
     * and a holder, later bound by refreshItem, and the thread query.
     */
    public void loadConversation() {
        if (!isDetached() && (loadState == 2) && activityCreated) {
            loadState = 1;
            if (isOnlineCapable()) {
                // The selected id is treated as expanded so the response listener accepts results
                // for it.
                messageStore.addExpandedId(selectedMessageId);

                collapsedHeader = createMessageView();

                if (collapsedHeader != null) {
                    messageStore.putRowHolder(selectedMessageId, collapsedHeader);

                    messageContainer.addView(collapsedHeader.getContainer());

                    bindMessageViews(selectedMessageId, collapsedHeader, null);

                    refreshAt(1);

                    showLoadingIndicator();
                    queryMessageDetails();
                }
            } else {
                currentRow = new CollapsedMessageHolder(layoutInflater);
                currentRow.getView().setVisibility(View.GONE);
                messageContainer.addView(currentRow.getView());
                currentHolder = createMessageView();
                if (currentHolder != null) {
                    messageContainer.addView(currentHolder.getContainer());

                    showLoadingIndicator();
                    loadConversation(false);
                }
            }
        }
    }

    /**
     * Marks the selected id checked while its query runs. Token 1000 routes the cursor to the
     * queryListener branch that builds the message.
     */
    private void queryMessageDetails() {
        if ((getActivity() == null) || isDetached() || !isAdded()) {
            return;
        }

        messageStore.setChecked(selectedMessageId, true);

        messageLoader = new ComposeQueryHandler(getActivity().getContentResolver(), queryListener);
        int token = 1000;

        StringBuilder str = new StringBuilder();
        str.append("SELECT ")
                .append("messages.lid, messages.aid, messages.gid, messages.cid, messages.date, messages.folder_name, messages.draft, messages.seen, messages.official, messages.certified, messages.flagged,")
                .append("messages.goodmail, messages.show_images, messages.enable_links, messages.from_name, messages.from_email, messages.to_name, messages.to_email, messages.hasEmbededImages, max(snoozed) as snoozed, max(popped) as popped, max(snoozeDate) as snoozeDate, max(popDate) as popDate")
                .append(", ")
                .append("case when b.toemail is not null then b.attachmentCount else messages.attachmentCount end as attachmentCount, case when b.toemail is not null then b.subject else messages.subject end as subject, case when b.toemail is not null then b.snippet else messages.snippet end as snippet, ")
                .append("b.recepient, b.isplaintext, case when b.isplaintext=0 then b.htmlbody else  b.plaintextbody end as messagebody,  b.filename, b.isknownsender, b.from_list, b.has_link_and_images, b.cc, b.bcc, b.hasattachment, b.HASINLINE, b.reply_to, b.can_unsubscribe")
                .append(" FROM ").append("messages")
                .append(" LEFT JOiN ")
                .append("messagebody")
                .append(" b ON ")
                .append("messages.gid=b.gid")
                .append(" AND ")
                .append("messages.aid=b.aid")
                .append(" ")
                .append("WHERE messages.lid=? AND messages.aid=? GROUP BY messages.gid");

        String selection = str.toString();

        // The values fill the lid and aid placeholders in that order.
        String[] selectionArgs = {selectedMessageId + "", getAccountId() + ""};
        messageLoader.runQuery(token,
                MailProviderContract.MessageColumns.contentUri,
                null,
                selection,
                selectionArgs,
                null);
    }

    /**
     * Cleanup runs once per view, guarded by disposed. It cancels queries and delayed callbacks,
     * removes every event listener, and releases stored state and attachment views.
     */
    public synchronized void dispose() {
        Logger2.debug("AolMail - MessageFragment", "calling MessageFragment.dispose()");

        if (!disposed) {
            disposed = true;

            if (loadTask != null) {
                loadTask.cancel(true);
            }

            if (null != messageLoader) {
                messageLoader.clearListener();
            }

            if (fabHandler != null) {
                fabHandler.removeCallbacks(pendingRunnable);
            }

            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }

            AppGlobals.getSession().getEventBus()
                    .removeListener(messageLoadListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(downloadCompleteListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(accountReadyListener2);
            AppGlobals.getSession().getEventBus().removeListener(folderChangeListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(contactSyncListener);
            AppGlobals.getSession().getEventBus().removeListener(refreshListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(eventListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(attachmentListener);
            AppGlobals.getSession().getEventBus()
                    .removeListener(draftListener);
            AppGlobals.getSession().getEventBus().removeListener(pendingListener);
            // accountReadyListener is removed only when isExpanded is set.
            if (isExpanded) {
                AppGlobals.getSession().getEventBus()
                        .removeListener(accountReadyListener);
            }

            hideLoadingIndicator();

            if (null != messageStore) {
                messageStore.clearAll();
            }

            // Entries are cleared before the table is emptied, so each entry drops its message and
            // holder references.
            if (attachmentStates != null) {

                try {
                    Enumeration<MessageEntry> aStates = attachmentStates.elements();
                    MessageEntry state;
                    while (aStates.hasMoreElements()) {
                        state = aStates.nextElement();
                        if (state != null) {
                            state.clear();
                        }
                    }
                } catch (Exception e) {
                    Utils.logException(e);
                }

                attachmentStates.clear();

            }

            if (attachmentViews != null) {
                Enumeration<AttachmentView> aViews = attachmentViews.elements();
                AttachmentView view;
                while (aViews.hasMoreElements()) {
                    view = aViews.nextElement();
                    if (view != null) {
                        view.release();
                    }
                }
            }

            if (uiHandler != null) {
                uiHandler.removeCallbacks(loadCallback);
            }
        }
    }

    @Override
    public void onDestroyView() {

        // Cancels a thread query that is still running; dispose below cancels again and does the
        // rest of the cleanup.
        if ((loadTask != null)
                && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
        }
        Logger2.debug("AolMail - MessageFragment", "calling MessageFragment.onDestroyView()");

        dispose();
        super.onDestroyView();
    }

    /**
     * actionHandler stays null when the activity is not a MailView; the failed cast is only
     * logged.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            actionHandler = (MailView) activity;
        } catch (ClassCastException e) {
            Logger2.errorWithCause("AolMail - MessageFragment", activity.toString()
                    + " must implement listeners!", e);
            Utils.logException(e);
        }
    }

    /**
     * Sends toolbar menu clicks to the shared handler along with this fragment and the host.
     */
    private class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {

        MessageFragment fragment;

        MenuItemClickListener(MessageFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return Utils.handleMenuItemClick(item, fragment, actionHandler);
        }
    }

    /**
     * Wires every click, retry, WebView and gesture handler of a full holder. A null holder makes
     * the call do nothing, so a collapsed row alone gets no wiring here.
     */
    private void bindMessageViews(final int position, MessageContainerHolder holder, CollapsedMessageHolder collapsedHolder) {
        if (holder != null) {
            bindActionButtons(position, holder);
            setRetryListener(position, holder);
            bindSubjectClickListener(position, holder);
            bindAddressClick(position, account, holder);
            setupWebView(position, holder);
            setupGestureDetector(position, holder);
            setupActions(position, holder, collapsedHolder);
        }
    }

    /**
     * Binds the show-images banner of the holder, when it has one.
     */
    private void bindSubjectClickListener(final int position, MessageContainerHolder holder) {
        TextView emImagView = holder.getEmbeddedImagesView();
        if (emImagView != null) {
            emImagView.setOnClickListener(new ShowImagesClickListener(position, holder));
        }
    }

    /**
     * Marks the message to show images in memory, in MessageFilter and in the provider's
     * show_images column matched by local id. Provider errors are only logged.
     */
    private void showImagesFor(MailMessage message) {
        MessageFilter.getInstance().block(message.getLocalId());
        message.getFlags().showImages = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("show_images", Integer.valueOf(1));
            AppGlobals.getSession().getContext().getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "lid=?", new String[]{"" + message.getLocalId()});
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
        }
    }

    /**
     * Same as showImagesFor for links: MessageFilter.hide, the in-memory flag and the enable_links
     * column.
     */
    private void enableLinksFor(MailMessage message) {
        if (message != null) {
            MessageFilter.getInstance().hide(message.getLocalId());
            message.getFlags().enableLinks = true;
            try {
                ContentValues cv = new ContentValues();
                cv.put("enable_links", Integer.valueOf(1));
                AppGlobals.getSession().getContext().getContentResolver().update(MailProviderContract.MessageColumns.contentUri, cv, "lid=?", new String[]{"" + message.getLocalId()});
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            }
        }
    }

    /**
     * True when the position is not marked checked, that is, no body load is marked for it.
     */
    private boolean isCollapsed(int position) {
        return !messageStore.isChecked(position);
    }

    /**
     * Handler for the do-not-block view: it always shows images for the message's sender and
     * re-renders with inline images.
     */
    private class ItemClickListener implements View.OnClickListener {
        private int position;
        private String emailAddress;
        private Account account;
        private WeakReference<MessageContainerHolder> holder;

        public ItemClickListener(int position, Account account, String emailAddress, MessageContainerHolder holder) {
            this.account = account;
            this.position = position;
            this.emailAddress = emailAddress;
            this.holder = new WeakReference<MessageContainerHolder>(holder);
        }

        @Override
        public void onClick(View v) {
            if (isCollapsed(this.position) && holder != null) {
                MessageContainerHolder viewHolder = holder.get();
                if (viewHolder != null) {
                    FullMailMessage message = messageStore.getMessage(this.position);
                    alwaysShowImages(viewHolder, message, true);
                }
            }
        }
    }

    /**
     * The do-not-block handler is bound only when the sender has a non-empty address.
     */
    private void bindAddressClick(int position, Account account, MessageContainerHolder holder) {

        if (holder != null) {
            String emailAddress = null;
            FullMailMessage message = messageStore.getMessage(position);
            if (message != null) {
                EmailAddress fromAddress = message.getSender();
                if (fromAddress != null) {
                    emailAddress = fromAddress.getAddress();

                    if (!TextUtils.isEmpty(emailAddress)) {
                        TextView doNotBlockView = holder.getDoNotBlockView();
                        if (doNotBlockView != null)
                            doNotBlockView.setOnClickListener(new ItemClickListener(position, account, emailAddress, holder));
                    }
                }
            }
        }
    }

    /**
     * The from line, the to line and the hide-details view share one toggle listener that opens
     * and closes the details block.
     */
    private void bindActionButtons(int i, MessageContainerHolder holder) {

        if (holder != null) {

            HeaderToggleListener toggleListener = new HeaderToggleListener(i, holder);
            holder.getFromView().setOnClickListener(toggleListener);
            holder.getToContainer().setOnClickListener(toggleListener);
            BackgroundDrawables.setBackgroundRes(holder.getToContainer(), R.color.mail_purple_color, true);

            View hideView = holder.getHideDetailsView();
            hideView.setOnClickListener(toggleListener);
            BackgroundDrawables.setBackgroundRes(hideView, R.color.mail_purple_color, true);

        }
    }

    public SparseArray<FullMailMessage> getMessages() {
        return messageStore != null ? messageStore.getMessages() : null;
    }

    /**
     * flag is the current starred state, so true means unstar. In a thread, unstarring clears the
     * flag on every flagged message together; otherwise only the selected message changes.
     * Example: a thread with two starred messages and flag true sends both as unstarred in one
     * starMessages call.
     */
    public void toggleFlagged(boolean flag) {
        if (isCollapsed(selectedMessageId)) {
            FullMailMessage message = messageStore.getMessage(selectedMessageId);
            if (message != null) {
                HashMap<Pair<Integer, Integer>, SelectedMessage> messages = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
                boolean single = true;
                // In a conversation, clearing the flag applies to every flagged message of the thread
                if (Utils.isSendAllowed(conversationId) && flag) {
                    SparseArray<FullMailMessage> fullMessages = messageStore.getMessages();
                    if (fullMessages != null && fullMessages.size() > 0) {
                        for (int k = 0; k < fullMessages.size(); k++) {
                            FullMailMessage fullMsg = fullMessages.valueAt(k);
                            if (fullMsg != null && fullMsg.isFlagged()) {
                                int id = fullMsg.getLocalId();
                                if (fullMsg.isFlagged()) {
                                    fullMsg.setFlagged(!flag);
                                    SelectedMessage newMessage = new SelectedMessage(fullMsg);
                                    messages.put(Utils.makePair(fullMsg.getAccountIndex(), id), newMessage);
                                }
                            }
                        }
                    }
                    single = false;
                }
                if (single) {
                    message.setFlagged(!flag);
                    SelectedMessage newMessage = new SelectedMessage(message);
                    messages.put(Utils.makePair(message.getAccountIndex(), message.getLocalId()), newMessage);
                }
                setStarred(!flag);
                setHeaderVisibility(!flag, messageStore.getRowHolder(selectedMessageId), messageStore.getItemView(selectedMessageId));
                // The list type, 6, 5 or 1, comes from getMessageListType.
                AppGlobals.getSession().starMessages(messages, !flag, false, false, -1, getMessageListType(), null, message.getFolder(), null, null, null);
            }
        }
    }

    /**
     * Needs both actionHandler and currentMessage; it sets the star and unstar items as opposites,
     * the header star icon, and pushes the menu.
     */
    public void setStarred(boolean flag) {
        if (actionHandler != null) {
            if (currentMessage != null) {
                isReady = flag;
                accountManager.putState(R.id.action_star, !flag);
                accountManager.putState(R.id.action_unstar, flag);
                starIcon.setVisibility(flag ? View.VISIBLE : View.GONE);
                updateToolbar();
            }
        }
    }

    /**
     * The single view updates its own toolbar; in a thread the menu goes to the host.
     */
    private void updateToolbar() {
        if (isSingleView()) {
            Utils.updateToolbarMenu(toolbar, accountManager, this, actionHandler);
        } else {
            actionHandler.showBinding(accountManager, accountEmail);
        }
    }

    // Shows the given menu state as updateToolbar shows the fragment's own.
    private void applyMenuState(MenuLabelCache menuState) {
        if (isSingleView()) {
            Utils.updateToolbarMenu(toolbar, menuState, this, actionHandler);
        } else {
            actionHandler.showBinding(menuState, accountEmail);
        }
    }

    /**
     * The overflow button appears only in a thread holding more than one message.
     */
    protected void showMultiIndicator(MessageContainerHolder holder) {

        if (holder != null) {
            if (Utils.isSendAllowed(conversationId) && messageStore.getMessageCount() > 1) {
                holder.getMoreActionsView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false for a null or empty list. messageStore must be non-null.
     */
    public boolean hasFlaggedMessages() {
        // Stops at the first flagged message found.
        SparseArray<FullMailMessage> messages = messageStore.getMessages();
        if (messages != null && messages.size() > 0) {
            for (int k = 0; k < messages.size(); k++) {
                FullMailMessage message = messages.valueAt(k);
                if (message != null && message.isFlagged()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * canForward is the reply-all flag from populateRecipients; it decides whether the overflow
     * menu offers reply-all.
     */
    private void bindMessageRow(FullMailMessage message, MessageContainerHolder holder, boolean canForward) {
        bindMessageRowWithOptions(message, holder, canForward, false);
    }

    /**
     * The overflow button appears only in a multi-message thread and not in test mode; without it,
     * the time keeps the regular right margin.
     */
    private void bindMessageRowWithOptions(FullMailMessage message, MessageContainerHolder holder, boolean canForward, boolean isTestMode) {
        if ((message != null) && (holder != null)) {
            boolean multi = false;
            int visibility = View.GONE;

            if (!isTestMode && Utils.isSendAllowed(conversationId) && messageStore.getMessageCount() > 1) {
                multi = true;
                OverflowMenuListener menuListener = new OverflowMenuListener(message, canForward);
                holder.getMoreActionsView().setOnClickListener(menuListener);
                visibility = View.VISIBLE;
            }

            holder.getMoreActionsView().setVisibility(visibility);
            TextView messageTime = holder.getTimeView();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageTime.getLayoutParams();
            // Without the overflow button the time keeps the regular right margin
            int right = multi ? 0 : getResources().getDimensionPixelSize(R.dimen.message_read_margin_leftright);
            params.setMargins(params.leftMargin, params.topMargin, right, params.bottomMargin);
            messageTime.setLayoutParams(params);
        }
    }

    /**
     * Shares the text from getTag when it is set, else the getAccountId HTML converted to text. If
     * conversion runs out of memory, the share is dropped, a fetch of the body is requested and a
     * not-ready toast is shown.
     */
    void shareMessageText(int position) {
        FullMailMessage message = messageStore.getMessage(position);
        if (message != null) {
            String printBody = message.getTag();
            if (TextUtils.isEmpty(printBody)) {
                String body = message.getAccountId();
                try {
                    printBody = TextUtils.isEmpty(body) ? body : HtmlParser.htmlToText(body);
                } catch (OutOfMemoryError e) {
                    printBody = null;
                    System.gc();
                    Logger2.error("AolMail - MessageFragment", "caught OOM when calling HtmlParser.htmlToText(body)");
                    Utils.logException(new Exception(e.getMessage()));
                }
            }

            if (printBody != null) {
                Utils.shareTextContent(getActivity(), message.getSubject(), printBody);
            } else {
                loadMessage(message);
                Toast.makeText(getActivity(), R.string.print_body_no_ready, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when the database card type is 0, defaultFolder is set and the message's folder
     * (or defaultFolder) is not DELETED, SENT, DRAFTS or SPAM. For a null message, the single view
     * falls back to selectedMessageId and accountId. Example: an inbox message with card type 0
     * gives true, a sent one false.
     */
    boolean canMoveMessage(FullMailMessage message) {
        boolean running = false;

        if (isAdded() && !isDetached()) {

            int m_id = message != null ? message.getLocalId() : -1;
            int g_id = message != null ? message.getAccountIndex() : -1;

            if ((m_id == -1) && isOnlineCapable())
                m_id = selectedMessageId;
            if ((g_id == -1) && isOnlineCapable())
                g_id = accountId;
            if ((m_id != -1 && g_id != -1)) {
                int cardtype = DbQueryHelper.getCardType(getActivity(), m_id, g_id);
                String folder = message != null ? message.getFolder() : "";
                if (TextUtils.isEmpty(folder))
                    folder = defaultFolder;
                running = (cardtype == 0
                        && !TextUtils.isEmpty(defaultFolder)
                        && !folder.equalsIgnoreCase("DELETED")
                        && !folder.equalsIgnoreCase("SENT")
                        && !folder.equalsIgnoreCase("DRAFTS")
                        && !folder.equalsIgnoreCase("SPAM")
                );
            }
        }
        return running;
    }

    /**
     * Flips the star of one message. The toolbar star then reflects whether any message is still
     * flagged, while the row star follows this message.
     */
    private void toggleFlaggedAt(int position) {
        FullMailMessage message = messageStore.getMessage(position);
        if (message != null) {
            boolean current = message.isFlagged();
            message.setFlagged(!current);
            SelectedMessage newMessage = new SelectedMessage(message);
            HashMap<Pair<Integer, Integer>, SelectedMessage> messages = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
            messages.put(Utils.makePair(message.getAccountIndex(), message.getLocalId()), newMessage);
            setStarred(hasFlaggedMessages());
            setHeaderVisibility(!current, messageStore.getRowHolder(position), messageStore.getItemView(position));
            AppGlobals.getSession().starMessages(messages, !current, false, false, -1, getMessageListType(), null, message.getFolder(), null, null, null);
        }
    }

    /**
     * True for active filters of view type 5, 8, 9, 10 or 11; those types add the stack-feedback
     * item to the menus.
     */
    boolean isTaskRunning() {
        return activeFolder != null &&
                (
                        activeFolder.getViewType() == 10
                                || activeFolder.getViewType() == 11
                                || activeFolder.getViewType() == 8
                                || activeFolder.getViewType() == 9
                                || activeFolder.getViewType() == 5);
    }

    /**
     * Sends feedback with the local id as the message id and the sender's address, or an empty
     * string, then thanks the user.
     */
    void sendFeedback(FullMailMessage message) {
        if (message != null) {
            Account account = AppGlobals.getSession().getAccountManager().findAccountById(message.getAccountIndex());
            ArrayList data = new ArrayList<>();
            data.add(new ArrayList());
            EmailAddress fromAddress = message.getSender();
            String mid = message.getLocalId() + "";
            AppGlobals.getSession().sendFeedback(account, "potentialcard", mid, fromAddress != null ? fromAddress.getAddress() : "", data);
            Utils.showToast(AppGlobals.appContext, AppGlobals.getString2(R.string.feedback_thank_you));
        }
    }

    /**
     * Does nothing when the filter's sort order is -1. Otherwise, every local id the database
     * matches for the filter query gets a FeedbackEntry carrying the message's sender and the
     * query as classification, and the entries go in one submit.
     */
    void saveAttachments(FullMailMessage message, StackFilter stackFilter) {
        if (stackFilter != null) {
            int id = message.getLocalId();
            int aid = message.getAccountIndex();
            int cardType = stackFilter.getSortOrder();
            String selection = stackFilter.getQuery();
            if (cardType != -1) {
                ArrayList<Integer> positives = new ArrayList<Integer>();
                ArrayList<String> ids = new ArrayList<String>();
                ids.add(id + "");
                positives = DbQueryHelper.findLidsByClassification(getActivity(), selection, aid, ids);
                if (!positives.isEmpty()) {
                    ArrayList<FeedbackEntry> feedBacks = new ArrayList<FeedbackEntry>();
                    String[] msgIds = new String[positives.size()];
                    for (int i = 0; i < positives.size(); i++) {
                        int mid = positives.get(i);
                        EmailAddress fromAddress = message.getSender();
                        FeedbackEntry feedback = new FeedbackEntry();
                        feedback.messageId = mid + "";
                        feedback.sender = fromAddress != null ? fromAddress.getAddress() : "";
                        feedback.classification = selection;
                        feedBacks.add(feedback);
                    }
                    Account account = AppGlobals.getSession().getAccountManager().findAccountById(aid);
                    if (!feedBacks.isEmpty()) {
                        AppGlobals.getSession().submitFeedback(account, feedBacks);
                        Utils.showFeedbackThanks(getActivity());
                    }
                }
            }
        }
    }

    /**
     * Each message the database matches for the filter's query is queued with action 1, then
     * MessageActionManager changes the category to that query.
     */
    void moveMessages(FullMailMessage message, StackFilter stackFilter) {
        if (stackFilter != null) {

            int id = message.getLocalId();
            int aid = message.getAccountIndex();
            int cardType = stackFilter.getSortOrder();
            String selection = stackFilter.getQuery();

            if (cardType != -1) {

                ArrayList<String> ids = new ArrayList<String>();
                ids.add(id + "");
                List<SelectedMessage> selectedMessages = DbQueryHelper.loadMessagesByClassification(getActivity(), selection, aid, ids);

                if (selectedMessages.size() > 0) {
                    for (SelectedMessage item : selectedMessages) {
                        AppGlobals.getSession().getEditMessagesManager().addMessage(item, 1);
                    }
                    AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(false);
                    MessageActionManager.getInstance().changeCategory(stackFilter.getQuery(), null);
                }
            }
        }
    }

    /**
     * 6 for the single view, 5 for a thread, 1 for a single message shown in a thread layout.
     */
    private int getMessageListType() {
        return isSingleView() ? 6 :
                Utils.isSendAllowed(conversationId) ? 5 : 1;
    }

    /**
     * Acts only for the selected message. With the FAB enabled, reply-all sets its icon and
     * compose mode 37, plain reply mode 36. Outside DRAFTS, the reply-all and share menu items are
     * updated too.
     */
    private void setReplyButton(FullMailMessage message, boolean replyAll) {
        if (message != null) {
            int id = message.getLocalId();
            int aid = message.getAccountIndex();
            if (id == selectedMessageId) {

                if (displayFabReply) {
                    int newId = replyAll ? R.drawable.fab_icon_replyall : R.drawable.fab_icon_reply;
                    int mode = replyAll ? 37 : 36;
                    composeButton.setImageResource(newId);
                    composeButton.setOnClickListener(new DelayedClickListener(id, aid, replyAll, mode));
                    int stringId = replyAll ? R.string.message_replyall_option : R.string.message_reply_option;
                    Utils.setLongClickToast(stringId, 0, composeButton);
                }

                if (!TextUtils.isEmpty(defaultFolder) && !defaultFolder.equalsIgnoreCase("DRAFTS")) {
                    accountManager.putState(R.id.action_reply_all, replyAll);
                    accountManager.putState(R.id.submenu_action_reply_all, replyAll);
                    accountManager.putState(R.id.action_share, true);
                    updateToolbar();
                }
            }
        }
    }

    /**
     * Packs the arguments into ExpandedInfo and CardMeta with the mode as state and asks the host
     * to show compose. Always returns true.
     */
    private boolean openCompose(int messageId, int accountId, boolean replyAll, int state) {
        AppBenchmarker.getInstance().startSession("compose");
        ExpandedInfo expandedInfo = new ExpandedInfo(messageId, accountId, replyAll, getMessageListType());
        CardMeta meta = new CardMeta(state, null, 0, expandedInfo, accountId);
        if (actionHandler != null) {
            actionHandler.showDetails(meta);
        }
        return true;
    }

	/**
	 * Rebuilds the menu cache from scratch for the current folder and thread size; messagePosition
	 * is the count refreshAt passes. The folder is the current message's folder in the secondary
	 * view, else defaultFolder, else "Inbox".
	 */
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

		// A thread counts as in the inbox when any of its messages is, which enables archive.
		if (!isInbox)
		{
			if (messageStore != null)
				isInbox = messageStore.hasInboxMessage();
		}

		// Drafts allow nothing; folders other than DELETED and SENT allow everything. In DELETED
		// or SENT, a thread of two or more also allows spam, while a single message allows only
		// move and reply. Example: a single SENT message gives move and reply, no spam.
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

		// In SPAM, unspam replaces spam.
		if (folder.equalsIgnoreCase("SPAM"))
		{
			canUnSpam = true;
			canSpam = false;
		}
		else
		{
			canUnSpam = false;
		}

		// The new cache drops every state set earlier, so items changed by other methods must be
		// set again after this runs.
		accountManager = new MenuLabelCache(this.selectedMessageId,
				Utils.isSendAllowed(this.conversationId) && messagePosition > 1);

		// The star items follow the loaded messages, as setStarred sets them for the toggle.
		isReady = hasFlaggedMessages();
		accountManager.putState(R.id.action_star, !isReady);
		accountManager.putState(R.id.action_unstar, isReady);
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
		// The reply and forward submenu items are set whatever the FAB setting.
		accountManager.putState(R.id.submenu_action_reply, canReply);
		accountManager.putState(R.id.submenu_action_forward, canMove);
		accountManager.putState(R.id.action_print, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

		if (isTaskRunning())
		{
			accountManager.putItem(R.id.action_stack_feedback, isTaskRunning(),
					getResources().getString(R.string.actionbar_option_stack_feedback));
		}

		// IT IS CARD management
		final boolean sendAllowed = Utils.isSendAllowed(conversationId);
		// In a thread the item shows only when the count is exactly 1, and in every case only when
		// canMoveMessage agrees.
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
		if (canOfferUnsubscribe(currentMessage))
		{
			accountManager.putState(R.id.action_unsubscribe, true);
		}
		else
		{
			accountManager.putState(R.id.action_unsubscribe, false);
		}
	}

	/**
	 * Collects the attachments of every loaded message, or returns null before the view exists.
	 */
	public ArrayList<AttachmentLink> getThreadMessages()
	{
		if (messageStore != null)
			return messageStore.collectAttachments();

		return null;
	}

	/**
	 * Drafts go to startDraftEdit; a message with a stored preview is rendered from it; otherwise
	 * headers are bound and the body requested. The divider is then set for the position.
	 */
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
		if (!TextUtils.isEmpty(folder) && "DRAFTS".equalsIgnoreCase(folder))
			loadedFromDraft = true;

		if (loadedFromDraft)
		{
			startDraftEdit(messagePosition);
		}
		else
		{
			if (!TextUtils.isEmpty(messageStore.getPreview(messagePosition)))
			{
				showMessage(messageToLoad);
			}
			else
			{
				bindMessage(messageToLoad, messageStore.getRowHolder(messagePosition), true, false);
				fetchMessageBody(folder, messagePosition, messageToLoad.getUniqueId(), messageToLoad.getFlags(),
						account);
			}
		}

		updateVisibilityAt(messagePosition);
	}

	/**
	 * Marks the position checked and shows progress before the request. Known capabilities use
	 * requestBody with the unique id, otherwise fetchMessage. Without an account the retry layout
	 * is shown at once.
	 */
	private void fetchMessageBody(String folder, final int position, final int uniqueId,
			final Capabilities capabilities, Account account)
	{
		MessageContainerHolder holder = messageStore.getRowHolder(position);
		if (account != null)
		{
			messageStore.setChecked(position, true);

			setViewsVisibility(holder, true, false);

			if (capabilities != null)
				AppGlobals.getSession().getSyncManager().requestBody(folder, position, uniqueId, capabilities,
						account);
			else
				AppGlobals.getSession().getSyncManager().fetchMessage(folder, position, false, account);
		}
		else
		{
			messageStore.setChecked(position, false);
			setViewsVisibility(holder, false, true);
		}
	}

	/**
	 * With no account the view is closed and nothing is bound. applyMessageChanges refreshes the
	 * subject, applyContentChanges renders the body with the hide-images preference, and a message
	 * from another account switches the session to it.
	 */
	private void bindMessage(final FullMailMessage message, MessageContainerHolder holder,
			boolean applyMessageChanges, boolean applyContentChanges)
	{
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
		if (message != null && message.getHasAttachments() > 0)
			attachmentIcon.setVisibility(View.VISIBLE);

		bindHeader(message, holder);

		boolean mimeDetection = AppGlobals.getSession().getPreferences(getActivity())
				.isHideImageFromUnknownSender();

		if (applyContentChanges)
		{
			loadBody(message, holder, mimeDetection ? "hide" : "show");
		}

		updateSubjectText(message);

		if (message == null)
			return;

		final int accountId = message.getAccountIndex();
		if (accountId > 0)
		{
			final Account imapAccount = AppGlobals
					.getSession().getAccountManager().findAccountById(accountId);
			if (imapAccount != null && !imapAccount.isSelected())
			{
				if (message != null)
				{
					// Setting loaded before the switch lets accountReadyListener2 re-render bodies
					// once the switch has completed.
					loaded = true;
				}

				AppGlobals
						.getSession().switchAccount(imapAccount);
			}
		}

	}

	/**
	 * The layer drawable is mutated before its colour is changed, so drawables sharing the same
	 * resource keep their colour.
	 */
	private void setHeaderColor(int headerColor)
	{
		if (headerView != null)
		{
			headerView.setBackgroundResource(R.drawable.ic_message_header);
			LayerDrawable layerDrawable = (LayerDrawable) headerView.getBackground();
			if (layerDrawable != null)
			{
				layerDrawable.mutate();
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
			// headerColorType 7 is mapped to 0 before the account colour lookup.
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

			// With accessibility on, the subject takes focus and announces itself.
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

	/**
	 * Fills a full holder's header: sender, replied or forwarded marker, recipients, time, details
	 * block and star. The menu is pushed only when the selected message is bound.
	 */
	private void bindHeader(FullMailMessage message, MessageContainerHolder holder)
	{
		if (message != null && holder != null)
		{
			String senderName = getSenderName(message);
			if (!TextUtils.isEmpty(senderName) && holder != null)
			{
				holder.getFromView().setText(senderName);
			}

			if (message.getFlags().isAnswered() || message.getFlags().isForwarded())
			{
				holder.getStatusIndicator().setVisibility(View.VISIBLE);
			}

			populateRecipients(message, holder, false);
			populateTimeField(message, holder, (CollapsedMessageHolder) null);

			if (message.getLocalId() == selectedMessageId)
			{
				applyMenuState(getActionMenu());
			}

			showMultiIndicator(holder);
			bindHeaderDetails(message, holder);

			CollapsedMessageHolder collapsedHolder = messageStore.getItemView(message.getLocalId());
			setHeaderVisibility(message.isFlagged(), holder, collapsedHolder);
		}
	}

	/**
	 * Fills the expanded details: a "date at time" stamp when the received time is positive, then
	 * from, to, cc and bcc rows. The sender is wrapped in a list so the same row builder renders
	 * it.
	 */
	private void bindHeaderDetails(FullMailMessage message, MessageContainerHolder holder)
	{
		if (message == null || holder == null)
		{
			return;
		}
		View detailsContainerView = holder.getExpandedDetailsContainer();
		long time = message.getReceivedTime();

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

		EmailAddress fromAddress = message.getSender();
		ArrayList<EmailAddress> recipientAddresses = message.getRecipients();
		ArrayList<EmailAddress> ccAddresses = message.getCcList();
		ArrayList<EmailAddress> bccAddresses = message.getBccList();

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

	/**
	 * Fills one labelled row, and hides it for a null or empty list. Each address reads "name
	 * address". The clickable span covers only the part after the name. Example: "Ann" with "a@x"
	 * gives "Ann  a@x" and a span from 3 to 8; a name-only entry gets no span.
	 */
	private void bindRecipients(View container, ArrayList<EmailAddress> addresses, int labelResourceId)
	{
		((TextView) container.findViewById(R.id.row_label)).setText(getString(labelResourceId));

		if (addresses != null && addresses.size() > 0)
		{
			LinearLayout contactListView = (LinearLayout) container.findViewById(R.id.contact_list);
			contactListView.removeAllViews();

			for (final EmailAddress address : addresses)
			{
				if (address != null)
				{
					String displayName = address.getName();
					String emailAddress = address.getAddress();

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
								if (!Utils.isActivityAlive(activity) || !isAdded() || isDetached())
									return;

								// The popup offers compose to this address, copy to clipboard and
								// add as contact.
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

												// When no app handles the contact insert, the
												// request is dropped without a message.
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

							// Styling reads resources through the fragment, so it is skipped once
							// the fragment is detached.
							@Override public void updateDrawState(TextPaint ds)
							{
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

    /**
     * Counts recipients across To, Cc and Bcc; the first one's name, or the local part of the
     * address, heads the to line with a "more" suffix. The reply-all flag becomes true with two or
     * more recipients, or one that is not the account's address or an alias. Example: only the
     * account's own address gives false.
     */
    private void populateRecipients(FullMailMessage message, MessageContainerHolder holder, boolean collapsed) {
        if (holder != null) {
            boolean isStarred = false;
            String to = null;
            int totalToRecipients = 0;

            for (int i = 0; i < 3; i++) {
                ArrayList<EmailAddress> recipients = null;

                switch (i) {
                case 0:
                    recipients = message.getRecipients();
                    break;

                case 1:
                    recipients = message.getCcList();
                    break;

                case 2:
                    recipients = message.getBccList();
                    break;
                }

                if (recipients != null) {
                    Iterator<EmailAddress> iter = recipients.iterator();
                    while (iter.hasNext()) {
                        EmailAddress recipient = iter.next();
                        boolean isMyAddress = false;
                        String recipientName = recipient.getName();
                        String email = recipient.getAddress();

                        if (TextUtils.isEmpty(recipientName))
                            recipientName = "";

                        if (TextUtils.isEmpty(recipientName)) {
                            recipientName = Utils.getEmailLocalPart(email);
                        }
                        if (!TextUtils.isEmpty(email)) {
                            isMyAddress = email.equalsIgnoreCase(account.getEmail());
                            if (!isMyAddress) {
                                List<Attribute> aliases = account.getAliases();
                                Iterator<Attribute> aliasIter = aliases.iterator();
                                while (aliasIter.hasNext()) {
                                    Attribute attribute = aliasIter.next();
                                    if (attribute.getValue().equalsIgnoreCase(email)) {
                                        isMyAddress = true;
                                    }
                                }
                            }
                        }
                        totalToRecipients++;
                        if (totalToRecipients > 1 || (totalToRecipients != 0 && !isMyAddress)) {
                            isStarred = true;
                        }

                        if (to == null) {
                            to = recipientName;
                        }
                    }
                }
            }
            // update recipients fields
            if (!collapsed) {
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(to)) {
                    sb.append(to);
                }
                if (totalToRecipients > 1) {
                    String other = getResources().getString(R.string.message_more_recipients, totalToRecipients - 1);
                    sb.append(" ").append(other);
                }

                // Check if the recipients is empty
                if (TextUtils.isEmpty(sb.toString())) {
                    // Hide the To label and recipients
                    holder.getToView().setVisibility(View.GONE);
                    holder.getToLabelView().setVisibility(View.GONE);

                    // Adjust the margin settings of the body to move it up
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.getShowDetailsView().getLayoutParams();
                    lp.setMargins(getResources().getDimensionPixelSize(R.dimen.message_read_margin_leftright), 0, 0, 0);
                    holder.getShowDetailsView().setLayoutParams(lp);
                } else {
                    holder.getToView().setText(sb.toString());
                }
            }
            // update message properties
            if (isStarred) {
                // The flag is stored per message, so showPosition can restore the reply-all choice
                // later.
                messageStore.addStarred(message.getLocalId());
            }
            // show reply buttons appropriate for the message
            setReplyButton(message, isStarred);

            // The collapsed variant skips the text and the overflow setup.
            if (!collapsed) {
                bindMessageRow(message, holder, isStarred);
            }
        }
    }

    /**
     * Picks one format pair for today, yesterday, two to seven days ago, earlier this month, or
     * earlier this year; other years keep the not-current-year format. Yesterday's collapsed text
     * is a fixed string. Day tests compare day-of-year within the same year. A zero time shows the
     * raw sent-time string.
     */
    private void populateTimeField(FullMailMessage message, MessageContainerHolder holder, CollapsedMessageHolder colHolder) {
        if (message != null) {
            if (message.getReceivedTime() > 0) {
                Date date = new Date();
                try {
                    date.setTime(message.getReceivedTime());
                    Calendar calendar = Calendar.getInstance(AppGlobals.getLocale());
                    calendar.setTime(date);
                    Calendar now = Calendar.getInstance(AppGlobals.getLocale());
                    String expandedFormat = getString(R.string.date_format_expaded_message_not_current_year);
                    String collapsedFormat = getString(R.string.date_format_collapsed_message_not_current_year);
                    boolean isYesterdayDate = false;
                    if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                        if (now.get(Calendar.DAY_OF_YEAR) == (calendar.get(Calendar.DAY_OF_YEAR))) {
                            // today
                            if (DateTimeUtils.is24HourFormat()) {
                                expandedFormat = getString(R.string.date_format_expaded_message_today_24);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_today_24);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_today);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_today);
                            }
                        } else if ((now.get(Calendar.DAY_OF_YEAR)) - 1 == calendar.get(Calendar.DAY_OF_YEAR)) {
                            // yesterday
                            if (DateTimeUtils.is24HourFormat()) {
                                expandedFormat = getString(R.string.date_format_expaded_message_yesterday_24);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_yesterday_24);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_yesterday);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_yesterday);
                            }

                            isYesterdayDate = true;
                        } else if ((calendar.get(Calendar.DAY_OF_YEAR) >= (now.get(Calendar.DAY_OF_YEAR) - 7))
                                && (calendar.get(Calendar.DAY_OF_YEAR) <= ((now.get(Calendar.DAY_OF_YEAR)) - 2))) {
                            // within the past seven days
                            if (DateTimeUtils.is24HourFormat()) {
                                expandedFormat = getString(R.string.date_format_expaded_message_in_past_seven_days_24);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_in_past_seven_days);
                            }
                            collapsedFormat = getString(R.string.date_format_collapsed_message_in_past_seven_days);
                        } else {
                            // check for month
                            if (now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                                expandedFormat = getString(R.string.date_format_expaded_message_this_month);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_this_month);
                            } else {
                                expandedFormat = getString(R.string.date_format_expaded_message_current_year);
                                collapsedFormat = getString(R.string.date_format_collapsed_message_current_year);
                            }
                        }
                    }

                    SimpleDateFormat expandedFormatter = new SimpleDateFormat(expandedFormat, AppGlobals.getLocale());
                    SimpleDateFormat collapsedFormatter = new SimpleDateFormat(collapsedFormat, AppGlobals.getLocale());
                    String expandedTime = expandedFormatter.format(date);
                    String collapsedTime = collapsedFormatter.format(date);
                    if (isYesterdayDate)
                        collapsedTime = getString(R.string.date_format_collapsed_message_yesterday_string);
                    if (holder != null)
                        holder.getTimeView().setText(expandedTime);
                    if (colHolder != null)
                        colHolder.getTimeView().setText(collapsedTime);
                } catch (Exception e) {
                    Logger2.error("AolMail - MessageFragment", "Exception thrown in populateTimeField", e.toString());
                    Utils.logException(e);
                }
            } else {
                String sentDate = message.getSentTime();
                if (!TextUtils.isEmpty(sentDate)) {
                    if (holder != null)
                        holder.getTimeView().setText(sentDate);
                    if (colHolder != null)
                        colHolder.getTimeView().setText(sentDate);
                }
            }
        }
    }

    /*
     * Bodies longer than 90K characters are cut after the first 80K characters, keeping the following
     * text up to the last closing tag found within the next 10K characters.
     */
    String truncateHtml(String bodyContent) {
        String resultHtml = bodyContent;

        if (!TextUtils.isEmpty(bodyContent) && bodyContent.length() > 92160) {
            // The lazy first group stops at the first closing tag in the window, because the
            // trailing part accepts anything after it. Example: a body of 100,000 characters whose
            // window begins "abc</p>def" becomes the first 81,920 characters plus "abc</p>". With
            // no closing tag in the window, the body is returned whole.
            Pattern tagPattern = Pattern.compile("(.*?<\\/[^<>]*>)(?:.*)$", Pattern.DOTALL);
            StringBuilder stringBuilder = new StringBuilder(bodyContent);
            // Substring first 81920 chars
            String subsBodyContent = stringBuilder.substring(0, 81920);
            // get only 10K more of html to preserve the context of the message
            subsBodyContent = stringBuilder.substring(81920, 92160);
            Matcher matcher = tagPattern.matcher(subsBodyContent);
            try {
                if (matcher.find()) {
                    String tempOk = matcher.group(1);
                    if (!TextUtils.isEmpty(tempOk)) {
                        // Delete the rest
                        stringBuilder = stringBuilder.delete(81920, bodyContent.length());
                        // Append matched characters
                        stringBuilder.append(tempOk);
                    }
                }
            } catch (Exception e) {
                Utils.logErrorMessage(e.toString());
            }
            resultHtml = stringBuilder.toString();
        }
        return resultHtml;
    }

 /**
  * Builds and loads the complete page: a head with the stylesheet, viewport and content policy,
  * then the body with inline images resolved and images hidden if required. In a thread, long
  * bodies are truncated with a view-entire link and quoted text is folded behind a toggle. The
  * base URL lets styles.css load from the app's assets.
  */
 @SuppressLint("SetJavaScriptEnabled")
 @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
 private void loadBody(FullMailMessage message, final MessageContainerHolder holder, final String state) {
     if (holder != null && message != null) {
         final FullMailMessage msg = message;
         final int localId = message.getLocalId();
         final String previewContent = messageStore.getPreview(localId);
         String content = previewContent;

         // Without a stored preview, the getAccountId string is the content; plain text gets its
         // line breaks turned into <br /> tags.
         if(TextUtils.isEmpty(previewContent)) {
            content = message.getAccountId();
            if(TextUtils.isEmpty(content)) content = "";
            else if(message.isPlainText()) {
                content = content.replaceAll("(\r\n|\n\r|\r|\n)","<br />");
            }
             // In a thread, a message whose snippet, or text when there is no snippet, is empty
             // gets two line breaks so it still has some height.
             boolean conversationView = messageStore.getMessageCount() > 1;
             if(conversationView) {
                 // in the conversation view, pad the end of the message when the snippet is blank
                 String snippet = message.getFragment();
                 if(snippet == null) {
                     snippet = Html.fromHtml(content).toString();
                 }
                 if(snippet.isEmpty()) {
                     content += "<br><br>";
                 }
             }

            // Everything from the image-attachment header div onwards is dropped, since
            // showAttachments lists attachments natively.
            int index = -1;
            if(content.contains("<div id='AOLImageAttachmentHeader'")) {
                index = content.indexOf("<div id='AOLImageAttachmentHeader'");
                content = content.substring(0, index);
            }
         }

         // Add viewport meta tag when loading HTML in a web page
         StringBuilder head = new StringBuilder("<html><head><" +
                 "LINK href=\"styles.css\" type=\"text/css\" rel=\"stylesheet\"/>");
         String viewport = Utils.viewportMetaTag();
         head.append(viewport);
         // Only the reader's own script block (its nonce) and its two links (their hashes) may run
         // script; the message's own HTML may not.
         String nonce = UUID.randomUUID().toString();
         // Both onclick scripts are allowed by hashes of their exact text, local id included, so
         // they must be hashed from the same strings that are put into the page.
         String openScript = "openSingleMessageReadView('" + String.valueOf(localId) + "');";
         String toggleScript = "toggleQuotedText('_aol_quoted_text_div_id', '_aol_quoted_text_toggle_image_id', '" + String.valueOf(localId) + "');";
         head.append("<meta http-equiv=\"Content-Security-Policy\" content=\"script-src 'nonce-" + nonce + "' 'unsafe-hashes' "
                 + scriptHash(openScript) + " " + scriptHash(toggleScript) + "\">");
         head.append("</head><body>");

         String aParam = "";
         Account messageAccount = AppGlobals.getSession().getAccountManager().getAccountById(message.getAccountIndex());
         if (messageAccount != null) aParam = "&a=" + messageAccount.getAccessToken();
         String body = content;

         // embed inline images before showing the content.
         // this also records in attachmentStates the inline images that are not downloaded yet
         body = resolveInlineImages(message, holder, Utils.wrapLongWords(body), state);

         // Only the hide state checks for images to hide and shows the banners.
         if (state.equalsIgnoreCase("hide")) {
             //check if there are images in the content
             body = checkImagesInContent(message, body, state, holder);
         }

         Utils.logBreadcrumb("+++ msgFrgmt:loadBody(), body.length:" + body.length());

         content = body;
         // Shortening and folding apply only in a thread, and only until the quoted text of this
         // message has been expanded (onCommand adds it with addFlagged).
         if(messageStore.getMessageCount() > 1 && !messageStore.isFlagged(localId)) {
             content = !TextUtils.isEmpty(body) ? truncateHtml(body) : body;
             // A shortened body gets script enabled and a link that opens the message in its own
             // view.
             if(content.length() < body.length()) {
                 // use full message view to display the entire content
                 final WebView webView = holder.getWebView();
                 webView.getSettings().setJavaScriptEnabled(true);
                 webView.addJavascriptInterface(webInterface, "Android");
                 Resources res = getResources();
                 String view_entire_message = res.getString(R.string.view_entire_message);
                 String messageLink = "<br><br><br><a href=\"#\" onclick=\"" + openScript + "\" >" + view_entire_message + "</a><br><br>";
                 content += messageLink;
             } else {
                 // Everything after the quote marker is saved, escaped, under the message's label
                 // and replaced by a toggle image and an empty div; onCommand later appends the
                 // saved text into that div.
                 int idx = content.indexOf("<div class=\"begin_alto_quote\">");
                 int len = content.length();
                 if(idx >= 0 && idx < len) {
                     int idx2 = idx + "<div class=\"begin_alto_quote\">".length();
                     if(idx2 < len) {
                         final WebView webView = holder.getWebView();
                         webView.getSettings().setJavaScriptEnabled(true);
                         webView.addJavascriptInterface(webInterface, "Android");
                         String detailHTML = "<br>" + content.substring(idx2, len);
                         // Escapes line breaks and apostrophes so the text fits inside a
                         // single-quoted script string. Example: "it's" becomes "it\'s".
                         detailHTML = detailHTML.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n").replaceAll("'", "\\\\\\'");
                         messageStore.putLabel(localId, detailHTML);
                         String viewFullQuote = content.substring(0, idx);
                         viewFullQuote += "<br><a href=\"#\" onclick=\"" + toggleScript + "\" id=\"_aol_quoted_text_toggle_a_id\">" +
                             "<img id=\"_aol_quoted_text_toggle_image_id\"  src=\"file:///android_res/drawable/icon_list.png\" " +
                             "width=\"30px\" height=\"30px\">" +
                             "</a>";
                         viewFullQuote += "<div id=\"_aol_quoted_text_div_id\" style=\"display:none; \"></div>";
                         content = viewFullQuote;
                     }
                 }
             }
             // The script asset gets the page nonce on each <script tag, which is the only script
             // besides the two hashed handlers that the policy allows.
             InputStream is;
             String js = "";
             try {
                 is = getActivity().getAssets().open("read_message_script.txt");
                 int size = is.available();
                 byte[] buffer = new byte[size];
                 is.read(buffer);
                 is.close();
                 js = new String(buffer).replace("<script", "<script nonce=\"" + nonce + "\"");
             } catch (IOException e) {
                 Logger2.debug("AolMail - MessageFragment", "caught exception while getting data from read_message_script.txt, e:" + e.toString());
                 Utils.logException(e);
             }
            head.append(js);
         }
         head.append(content);
         head.append("</body></html>");
         holder.getWebView().setVisibility(View.VISIBLE);
         holder.getWebView().loadDataWithBaseURL("file:///android_asset/", head.toString(), "text/html", "UTF-8", null);
         holder.getWebView().getSettings().setUseWideViewPort(true);
         holder.getWebView().getSettings().setLoadWithOverviewMode(true);
         if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
             holder.getWebView().setInitialScale(1);
         }
         holder.getWebView().getSettings().setSupportZoom(true);
         holder.getWebView().getSettings().setBuiltInZoomControls(true);

         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && accessibilityEnabled) {
             holder.getWebView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
         }

         // Attachments are added 10 ms later, and only when the container is visible.
         if(holder.getContainer().getVisibility() == View.VISIBLE) {
             scrollView.postDelayed(new Runnable() {

                 @Override
                 public void run() {
                     if (isAdded()) {
                         showAttachments(msg, holder, state);
                     }
                 }
             }, 10);
         }
     }
 }

    /**
     * Each inline attachment already saved locally has its tag in the body pointed at the local
     * file. Any other has its download URL recorded in attachmentStates for
     * downloadCompleteListener, with image sizes adjusted in the body on KitKat and older.
     */
    public String resolveInlineImages(FullMailMessage message, final MessageContainerHolder holder, String body, String state) {
        if (message != null) {
            ArrayList<AttachmentLink> inlines = message.getInlines();
            if (inlines != null) {
                AttachmentDownloadManager dlManager = AttachmentDownloadManager.getInstance();

                for (AttachmentLink attachment : inlines) {
                    AttachmentLink savedAttachment = dlManager.downloadAttachment2(getActivity(), attachment, message.getAccountIndex(), false);
                    int[] dimens = Utils.getScreenSize(getActivity());

                    if (savedAttachment != null) {
                        String fileName = savedAttachment.getAlias();

                        body = Utils.embedImageFileUrls(body, attachment.getTag(), fileName, dimens);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                            body = Utils.updateInlineImageSizes(body, attachment.getTag(), dimens);
                        }
                        String downloadUrl = attachment.getDownloadUrl();
                        MessageEntry messageEntry = new MessageEntry(message, holder, downloadUrl, attachment);

                        if (attachmentStates == null) {
                            attachmentStates = new Hashtable<String, MessageEntry>();
                        }
                        attachmentStates.put(downloadUrl, messageEntry);
                    }
                }
            }
        }
        return body;
    }

     /**
      * The first attachment's view serves as a marker: if attachmentViews holds a view for its URL
      * bound to this message, the strip counts as already built.
      */
     private boolean isShowingMessage(FullMailMessage message) {
         if (message != null && attachmentViews != null) {
             ArrayList<AttachmentLink> attachments = message.getAttachments2();
             if (attachments != null && attachments.size() > 0) {
                 AttachmentLink link = attachments.get(0);
                 if (link != null) {
                     AttachmentView view = attachmentViews.get(link.getDownloadUrl());
                     if (view != null) {
                         FullMailMessage msg = view.getMessage();
                         if (msg != null && msg.getLocalId() == message.getLocalId()) {
                             return true;
                         }
                     }
                 }
             }
         }
         return false;
     }

    /**
     * A tap while the details are closed opens them. While they are open, only a tap on the
     * hide-details view closes them; taps on the from or to lines do nothing.
     */
    private class HeaderToggleListener implements View.OnClickListener {

        int position;
        MessageContainerHolder header;

        public HeaderToggleListener(int position, MessageContainerHolder header) {
            this.position = position;
            this.header = header;
        }

        @Override
        public void onClick(View v) {
            if (!isCollapsed(position)) {
                return;
            }

            if (header == null) {
                return;
            }

            View theHiddenDetailsView = header.getHideDetailsView();
            View theExpandedDetailsContainer = header.getExpandedDetailsContainer();
            View theToContainer = header.getToContainer();

            if (theHiddenDetailsView.getVisibility() == View.GONE) {
                theToContainer.setVisibility(View.GONE); // hide it, and...
                theHiddenDetailsView.setVisibility(View.VISIBLE); // show the
                                                                  // DETAILS tag
                theExpandedDetailsContainer.setVisibility(View.VISIBLE); // open
                                                                         // dropdown
            }

            else if (v.getId() == R.id.hide_message_expanded_header_details) {

                theHiddenDetailsView.setVisibility(View.GONE);
                theExpandedDetailsContainer.setVisibility(View.GONE);
                theToContainer.setVisibility(View.VISIBLE); // show the TO: line
            }
        }
    }

    /**
     * Shows the count label and at most five attachment views; entries with part id "-99" are
     * skipped but still count toward the five. Example: seven attachments give "7 attachments",
     * five slots and the more-attachments view. A strip already built is only refreshed, and only
     * for the "show" state.
     */
    public void showAttachments(FullMailMessage message, MessageContainerHolder holder, String item) {

        if (holder == null || message == null) {
            return;
        }

        ArrayList<AttachmentLink> attachments = message.getAttachments2();

        LinearLayout attachmentLayout = holder.getAttachmentContainer();
        View theAttachmentCountBlock = holder.getAttachmentCountBlock();
        TextView attachmentCountView = holder.getAttachmentCountView();

        if (attachments == null || attachments.size() <= 0) {
            theAttachmentCountBlock.setVisibility(View.GONE);
        }
        else {
            theAttachmentCountBlock.setVisibility(View.VISIBLE);
            String theStringId = null;

            if (attachments.size() > 1) {
                theStringId = getResources().getString(R.string.attachments);
            }
            else {
                theStringId = getResources().getString(R.string.attachment);
            }

            String attachmentCountString = attachments.size() + " " + theStringId;
            attachmentCountView.setText(attachmentCountString);

            int theAttachmentMaxCount = 5;
            int attachmentCount = Math.min(theAttachmentMaxCount, attachments.size());

            if (!isShowingMessage(message)) {

                attachmentLayout.removeAllViews();
                for (int i = 0; i < attachmentCount; i++) {
                    AttachmentLink theAttachmentLink = attachments.get(i);

                    if (theAttachmentLink == null) {
                        continue;
                    }

                    if (theAttachmentLink.getPartId().equalsIgnoreCase("-99")) {
                        continue;
                    }

                    AttachmentView view = new AttachmentView(layoutInflater, theAttachmentLink, message, item);

                    if (view != null) {
                        if (attachmentViews == null) {
                            attachmentViews = new Hashtable<String, AttachmentView>();
                        }

                        if (attachmentViews != null) {
                            attachmentViews.put(theAttachmentLink.getDownloadUrl(), view);
                        }

                        View theAttachmentView = view.getRootView();
                        theAttachmentView.setTag(theAttachmentLink.getDownloadUrl());
                        attachmentLayout.addView(theAttachmentView);

                        theAttachmentView.setOnClickListener(new AttachmentClickListener(message,
                                theAttachmentLink));
                    }
                }
            }
            else if (item.equalsIgnoreCase("show")) {

                // Refresh the attachment views that are already in the layout.
                if (attachmentViews != null) {
                    int theChildCount = attachmentLayout.getChildCount();
                    if (theChildCount > 0) {
                        for (int i = 0; i < theChildCount; i++) {
                            View theAttachmentView = attachmentLayout.getChildAt(i);

                            if (theAttachmentView == null) {
                                continue;
                            }

                            String theKeyValue = (String) theAttachmentView.getTag();

                            if (TextUtils.isEmpty(theKeyValue)) {
                                continue;
                            }

                            AttachmentView theAttachment = attachmentViews.get(theKeyValue);

                            if (theAttachment == null) {
                                continue;
                            }

                            theAttachment.displayImageView();
                        }
                    }
                }
            }

            if (attachmentCount < attachments.size()) {
                View theMoreAttachmentView = holder.getMoreAttachmentView();
                theMoreAttachmentView.setVisibility(View.VISIBLE);
                theMoreAttachmentView.setOnClickListener(new SelectClickListener(message.getLocalId()));
            }
        }
    }

    /**
     * Sets progress and retry visibility independently; a null holder does nothing.
     */
    private void setViewsVisibility(MessageContainerHolder holder, boolean showProgress, boolean showTryAgain) {
        if (holder == null) {
            return;
        }

        View loadingProgress = holder.getLoadingProgress();
        View loadAgainLayout = holder.getLoadAgainLayout();
        if (showProgress) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        else {
            loadingProgress.setVisibility(View.GONE);
        }

        if (showTryAgain) {
            loadAgainLayout.setVisibility(View.VISIBLE);
        }
        else {
            loadAgainLayout.setVisibility(View.GONE);
        }

    }

    private void setRetryListener(int position, MessageContainerHolder holder) {
        Button tryAgainBtn = (Button) holder.getLoadAgainLayout().findViewById(R.id.try_again);
        MessageClickListener clickListener = new MessageClickListener(position, holder);
        tryAgainBtn.setOnClickListener(clickListener);
    }

    /**
     * Retries only while online. Without a stored message, the default folder, unique id 0 and no
     * capabilities are used, which takes the fetchMessage path.
     */
    private void reloadMessage(int position, MessageContainerHolder holder) {
        if (AppGlobals.getSession().isOnline()) {
            setViewsVisibility(holder, true, false);

            String folderName = null;
            Capabilities capabilities = null;
            int uniqueId = 0;
            FullMailMessage message = messageStore.getMessage(position);
            if (message != null) {
                folderName = message.getFolder();
                capabilities = message.getFlags();
                uniqueId = message.getUniqueId();
            }
            else {
                folderName = defaultFolder;
            }

            fetchMessageBody(folderName, position, uniqueId, capabilities, account);

        }
    }

    /**
     * Clears isRefreshing so the separate-view callback can fire again after returning from a
     * followed link.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRefreshing = false;
    }

    /**
     * Each WebView gets a client bound to its message. With accessibility on, a delegate replaces
     * spoken text with accessibilityText once updateSubjectText has set it.
     */
    private void setupWebView(int position, MessageContainerHolder holder) {

        if (holder == null) {
            return;
        }

        WebView body = holder.getWebView();
        if (body != null) {
            body.setOverScrollMode(View.OVER_SCROLL_NEVER);
            body.setWebViewClient(new MessageWebViewClient(position, holder));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                    && accessibilityEnabled) {
                body.setAccessibilityDelegate(new View.AccessibilityDelegate() {

                    @Override
                    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
                        super.onInitializeAccessibilityEvent(view, event);
                    }

                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }

                    @Override
                    public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                        if (accessibilityText != null) {
                            event.getText().add(accessibilityText);
                        }
                        else {
                            super.onPopulateAccessibilityEvent(host, event);
                        }
                    }
                });
            }
        }
    }

    /**
     * The provider name from the session maps to ids 1 to 4. An empty or unknown name opens the
     * link directly without validation.
     */
    private void validateLink(WebView theWebView, MessageContainerHolder holder, FullMailMessage theMessage,
            String theLink) {
        String theAntiPhishProvider = AppGlobals.getSession().getAntiPhishProvider();

        if (TextUtils.isEmpty(theAntiPhishProvider)) {
            Utils.launchUrl(getActivity(), theLink);
        }
        else {
            int theAntiPhishId = 0;
            if (theAntiPhishProvider.equalsIgnoreCase("METACERT")) {
                theAntiPhishId = 1;
            }

            if (theAntiPhishProvider.equalsIgnoreCase("SentryBay")) {
                theAntiPhishId = 2;
            }

            if (theAntiPhishProvider.equalsIgnoreCase("Vade Secure")) {
                theAntiPhishId = 3;
            }

            if (theAntiPhishProvider.equalsIgnoreCase("Cloudmark")) {
                theAntiPhishId = 4;
            }

            if (theAntiPhishId > 0) {
                startLinkValidation(theAntiPhishId, theLink);
            }
            else {
                Utils.launchUrl(getActivity(), theLink);
            }
        }
    }

    /**
     * Shows a toast and progress, starts validation, and posts a 4 s fallback that opens the link
     * if onResult has not run first.
     */
    private void startLinkValidation(int theAntiPhishId, final String theLink) {
        if (!Utils.isActivityAlive(getActivity()) || !isAdded() || isDetached()) {
            return;
        }

        Utils.showToast(getActivity(), R.string.validating_link);
        if (collapsedHeader != null) {
            collapsedHeader.getLoadingProgress().setVisibility(View.VISIBLE);
        }

        isAutoRefresh = false;
        // Open the link anyway if no validation result arrives in time
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isAutoRefresh) {
                    isAutoRefresh = true;
                    Utils.launchUrl(getActivity(), theLink);
                }
            }
        }.sendEmptyMessageDelayed(0, 4000L);

        AppGlobals.getSession().getAntiPhishService().startValidation(this, account, theLink, theAntiPhishId);
    }

    /**
     * Inverse of the name mapping in validateLink, used to label metrics and the dialog.
     */
    private String getProviderName(int theAntiPhishId) {
        String providerName = "UNKNOWN PROVIDER";
        switch (theAntiPhishId) {
            case 1:
                providerName = "METACERT";
                break;
            case 2:
                providerName = "SentryBay";
                break;
            case 3:
                providerName = "Vade Secure";
                break;
            case 4:
                providerName = "Cloudmark";
                break;
            default:
                break;
        }

        return providerName;
    }

    /**
     * Case-insensitive; stops at the first sender found in the trusted list.
     */
    private boolean containsTrustedSender(List<String> senders) {
        boolean isSenderTrusted = false;
        List<String> trustedSenders = AppGlobals.getSession().getTrustedSenders();

        loop1: for (String sender : senders) {
            for (String trustedSender : trustedSenders) {
                if (sender.equalsIgnoreCase(trustedSender)) {
                    isSenderTrusted = true;
                    break loop1;
                }
            }
        }

        return isSenderTrusted;
    }

    @Override
    public void onResult(int theResult, String theLink, List<String> senders, int theAntiPhishId, long theMessageId) {

        // A result arriving after the 4 s fallback opened the link is ignored.
        if (isDetached() || !isAdded() || isAutoRefresh) {
            return;
        }

        isAutoRefresh = true;
        if (collapsedHeader != null) {
            collapsedHeader.getLoadingProgress().setVisibility(View.GONE);
        }

        if (actionHandler == null) {
            return;
        }

        // Needs a current message that the host still allows to be opened.
        if (currentMessage == null || !actionHandler.canOpen(currentMessage)) {
            return;
        }

        boolean isTrustedSender = false;
        if (senders != null && senders.size() > 0) {
            isTrustedSender = containsTrustedSender(senders);
        }

        // No match: open the link right away, otherwise ask the user first
        if (!isTrustedSender) {
            String customVariable = "(" + theMessageId + ") " + theLink + " ";
            if (!TextUtils.isEmpty(getProviderName(theAntiPhishId)) && !TextUtils.isEmpty(theLink)) {
                Metrics.trackAction("AntiPhish - Good", getProviderName(theAntiPhishId), customVariable, account);
            }

            Utils.launchUrl(getActivity(), theLink);
        }
        else {
            if (Utils.isFragmentAlive(this)) {
                AlertDialog.Builder theDialogBuilder = buildAntiPhishDialog(theAntiPhishId, theLink, theMessageId);
                theDialogBuilder.show();
            }
        }
    }

    /**
     * Both buttons record a metric; only continue opens the link.
     */
    private AlertDialog.Builder buildAntiPhishDialog(final int finalAntiPhishId, final String theLink,
            final long theMessageId) {
        AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
        theBuilder.setTitle(R.string.classified_link);
        String providerName = getProviderName(finalAntiPhishId);

        String message = getString(R.string.link_classified) + "\n\nPowered by " + providerName;
        theBuilder.setMessage(message);

        providerName = getProviderName(finalAntiPhishId);

        final String customVariable = "(" + theMessageId + ") " + theLink + " ";
        theBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(getProviderName(finalAntiPhishId)) && !TextUtils.isEmpty(theLink)) {
                    Metrics.trackAction("AntiPhish - Bad - Cancel", getProviderName(finalAntiPhishId),
                            customVariable, account);
                }
            }
        });
        theBuilder.setPositiveButton(R.string.continue_link, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(getProviderName(finalAntiPhishId)) && !TextUtils.isEmpty(theLink)) {
                    Metrics.trackAction("AntiPhish - Bad - Ignore", getProviderName(finalAntiPhishId),
                            customVariable, account);
                }

                Utils.launchUrl(getActivity(), theLink);
            }
        });

        return theBuilder;
    }

    /**
     * Hides the three image banners, suppresses the filter, turns on show-images, stores
     * goodmail=1, tags the sender's address on the account and enables links. inlineImages also
     * re-renders the body with images.
     */
    private void alwaysShowImages(MessageContainerHolder holder, FullMailMessage theMessage, boolean inlineImages) {
        if (theMessage == null || holder == null) {
            return;
        }

        int accountId = theMessage.getAccountIndex();
        int messageLid = theMessage.getLocalId();

        View showImagesView = holder.getEmbeddedImagesView();
        View doNotBlockView = holder.getDoNotBlockView();
        View showImageContainer = holder.getShowImageContainer();

        showImagesView.setVisibility(View.GONE);
        doNotBlockView.setVisibility(View.GONE);
        showImageContainer.setVisibility(View.GONE);
        MessageFilter.getInstance().suppress(messageLid);
        showImagesFor(theMessage);
        Metrics.trackAction("Read Message - Always Show Images", account);

        if (inlineImages) {
            holder.getWebView().getSettings().setLoadsImagesAutomatically(true);

            loadBody(theMessage, holder, "show");
        }

        try {
            ContentValues params = new ContentValues();
            params.put("goodmail", Integer.valueOf(1));

            AppGlobals.getSession()
                    .getContext()
                    .getContentResolver()
                    .update(MailProviderContract.MessageColumns.contentUri, params, "lid=?", new String[] {
                        "" + messageLid
                    });

        } catch (Exception e1) {
            e1.printStackTrace();
            Utils.logException(e1);
        }

        EmailAddress senderAddress = theMessage.getSender();
        if (senderAddress != null) {
            String attachmentName = senderAddress.getAddress();
            if (!TextUtils.isEmpty(attachmentName)) {

                Account selectedAccount = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
                if (selectedAccount != null) {
                    AppGlobals.getSession().setAccountTag(selectedAccount, attachmentName);
                }
            }
        }

        enableLinksFor(theMessage);
    }

    private Dialog createDialog(MessageDialogs theDialogType) {
        return null;
    }

    /**
     * The message and its sender must be non-null, because the prompt text uses the sender's
     * display name.
     */
    private void showUnsubscribeDialog(final FullMailMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unsubscribe(message);
            }
        };

        String message2 = String.format(getString(R.string.unsubscribe_message), message.getSender().getDisplayName());

        builder.setTitle(getString(R.string.actionbar_unsubscribe));
        builder.setMessage(message2);
        builder.setPositiveButton(R.string.ok_button, onClickListener);
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setCancelable(true);
        if (Utils.isFragmentAlive(this)) {
            builder.show();
        }
    }

    /**
     * Queues the message with action 5 when per-thread actions are on, 6 for a single message, 1
     * otherwise, then calls permanentlyDelete on MessageActionManager.
     */
    void unsubscribe(FullMailMessage message) {
        boolean isAggregated = AppGlobals.getSession().isPerThreadActionEnabled();
        int actionId = isAggregated ? 5 : isOnlineCapable() ? 6 : 1;

        AppGlobals.getSession().getEditMessagesManager().addMessage(new SelectedMessage(message), actionId);
        AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(isAggregated);

        MessageActionManager.getInstance().permanentlyDelete();
    }

    /**
     * Asks whether to unsubscribe instead. The position and toggleSeen arguments reach toggleSeen
     * as its filter and selection flag when the user declines.
     */
    private void showUnsubscribeSpamDialog(final FullMailMessage message, final int position, final boolean toggleSeen) {
        if (Utils.isFragmentAlive(this)) {
            AltoAlertDialog theAlertDialog = new AltoAlertDialog(getActivity());

            DialogInterface.OnClickListener unsubscribeListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    unsubscribe(message);
                    dialog.dismiss();
                }
            };

            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    toggleSeen(message, position, toggleSeen, false);
                    dialog.dismiss();
                }
            };

            String message2 = String.format(getString(R.string.unsubscribe_spam_message), message.getSender()
                    .getDisplayName());

            theAlertDialog.setTitle(getString(R.string.unsubscribe_instead));
            theAlertDialog.setMessage(message2);

            theAlertDialog.setPositiveButton(R.string.actionbar_unsubscribe, unsubscribeListener);
            theAlertDialog.setNegativeButton(R.string.unsubscribe_no_thanks, cancelListener);

            theAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            theAlertDialog.show();
        }
    }

    /**
     * A single tap on an image opens it; in a thread of more than one message, a tap schedules
     * opening the message in its own view. A long press on a link opens the link menu, and any
     * other long press suppresses the next tap. A double tap flips between zooming in and out.
     */
    private void setupGestureDetector(final int position, final MessageContainerHolder holder) {
        if (holder == null) {
            return;
        }

        final GestureDetector gestureDetector = new GestureDetector(getActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    boolean suppressTap = false;
                    boolean zoomedIn = false;

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (!suppressTap) {
                            WebView webView = holder.getWebView();
                            WebView.HitTestResult result = webView.getHitTestResult();
                            if (result != null) {
                                int type = result.getType();

                                if (type == WebView.HitTestResult.IMAGE_TYPE) {
                                    String extra = result.getExtra();
                                    return openInlineLink(extra);
                                }
                            }

                            if (!Utils.isSendAllowed(conversationId) || messageStore.getMessageCount() <= 1) {
                                return super.onSingleTapConfirmed(e);
                            }
                            scheduleSeparateView(position);
                            return true;
                        }

                        suppressTap = false;
                        return super.onSingleTapConfirmed(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        zoomedIn = !zoomedIn;
                        if (zoomedIn) {
                            holder.getWebView().zoomIn();
                        }
                        else {
                            holder.getWebView().zoomOut();
                        }
                        return super.onDoubleTap(e);
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        WebView.HitTestResult theResult = holder.getWebView().getHitTestResult();

                        if (theResult != null && theResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                            final WebView theWebView = holder.getWebView();
                            String theLink = theResult.getExtra();
                            showLinkMenu(theWebView, theLink, position, holder);
                        }
                        else {
                            suppressTap = true;
                            super.onLongPress(e);
                        }
                    }
                });

        holder.getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * The callback is posted only when the state was already 2. Example: starting at 0, a tap sets
     * 2 and posts nothing; a second tap posts the callback for 500 ms; following a link before it
     * fires sets 3, so the callback does nothing.
     */
    private void scheduleSeparateView(int position) {
        int lastScrollPosition = this.lastScrollPosition;
        this.lastScrollPosition = 2;
        selectedMessageId2 = position;
        if (lastScrollPosition == 2)
            uiHandler.postDelayed(loadCallback, 500L);
    }

    /**
     * The callback opens selectedMessageId2 only while no link is being followed and the state is
     * still 2.
     */
    private void initSeparateViewTimer() {
        uiHandler = new Handler();
        loadCallback = new Runnable() {

            public void run() {
                if (!isRefreshing && uiHandler != null) {
                    uiHandler.removeCallbacks(loadCallback);
                    if (lastScrollPosition == 2) {
                        Logger2.debug("AolMail - MessageFragment", "Launching separate message view!");
                        openThreadedMessage(selectedMessageId2);
                    }
                }
            }
        };
    }

    /**
     * Builds a card and a single-view row item for the message, with the same header colour, and
     * hands it to the host.
     */
    private void openThreadedMessage(int position) {
        FullMailMessage message = this.messageStore.getMessage(position);
        if (message != null) {
            selectedMessageId2 = position;
            CardType card = new CardType(position, message.getUniqueId(), message.getFolder(),
                    account.getAccountId(), message.getConversationCount());
            List<CardType> cards = new ArrayList<CardType>();
            cards.add(card);
            RowItem item = new RowItem(card, RowItem.TYPE_TERTIARY, message.getFolder());
            item.setState(this.headerColorType);
            actionHandler.bindItem(item);
            Metrics.trackAction("Threaded Message - Expand single message", account);
        }
    }

    /**
     * Handles a mailto link by opening compose with the parsed recipients and subject. Returns
     * false only when the mailto URL fails to parse; every other URL, a null one included, goes to
     * launchUrl and counts as handled.
     */
    public boolean handleMailtoUrl(WebView view, String url) {
        boolean handled = false;
        if (url != null && MailTo.isMailTo(url)) {
            MailTo mailTo = null;
            try {
                mailTo = MailTo.parse(url);
            } catch (ParseException e) {
                return false;
            }

            String body = "";
            String[] toArray = null;
            String[] ccArray = null;

            if (mailTo != null) {
                // Addresses are split on commas, and each part is used as both name and address;
                // the subject goes into the compose bundle as the subject.
                String temp = mailTo.getTo();

                if (!TextUtils.isEmpty(temp)) {
                    toArray = temp.split(",");
                }

                temp = mailTo.getCc();

                if (!TextUtils.isEmpty(temp)) {
                    ccArray = temp.split(",");
                }

                body = mailTo.getSubject();

                if (TextUtils.isEmpty(body)) {
                    body = "";
                }
            }

            Bundle localBundle = new Bundle();

            if (toArray != null) {
                ArrayList<EmailAddress> toAddresses = new ArrayList<EmailAddress>();
                for (int i = 0; i < toArray.length; i++) {
                    toAddresses.add(new EmailAddress(toArray[i], toArray[i]));
                }
                Utils.logIfEnabled("MessageFragment:overrideUrlLoading(), bundle.putParcelableArrayList, toArray:"
                        + toAddresses.size(), 2);
                localBundle.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient", toAddresses);
            }

            if (ccArray != null) {
                ArrayList<EmailAddress> ccAddresses = new ArrayList<EmailAddress>();
                for (int i = 0; i < ccArray.length; i++) {
                    ccAddresses.add(new EmailAddress(ccArray[i], ccArray[i]));
                }
                Utils.logIfEnabled("MessageFragment:overrideUrlLoading(), bundle.putParcelableArrayList, ccArray:"
                        + ccAddresses.size(), 2);
                localBundle.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.ccRecipients", ccAddresses);
            }

            localBundle.putString("com.garrobex.mobile.mail.ui.compose.subject", body);
            localBundle.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 6);
            localBundle.putInt("accountId", account.getAccountId());
            actionHandler.restoreState(localBundle);
            handled = true;
        } else {
            Utils.launchUrl(getActivity(), url);
            handled = true;
        }

        return handled;
    }

    /**
     * Runs a menu action on the current message. It needs the fragment attached, a current message
     * and the selected id not checked; otherwise it returns false. Any other id returns true
     * without acting. The filter is 5 for a multi-message thread, 6 on tablets and 1 otherwise.
     */
    public boolean handleAction(int menuId) {
        boolean handled = true;
        boolean shouldUpdateToolbar = false;

        if (isAdded() && (currentMessage != null) && isCollapsed(selectedMessageId)) {
            boolean multiMessageFilter = Utils.isSendAllowed(conversationId)
                    && ((messageStore.getMessageCount() > 1) || account.isGmail());
            // selection filter: multi-message, tablet or default
            int filter = multiMessageFilter ? 5 : (AppGlobals.isTabletLayout() ? 6 : 1);

            switch (menuId) {
            case 8: {
                toggleFlagged(isReady);
                break;
            }

            case 9: {
                AppGlobals.getSession().getEditMessagesManager()
                        .addMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(multiMessageFilter);
                actionHandler.showMessage(currentMessage);
                break;
            }

            case 10: {
                AppGlobals.getSession().getEditMessagesManager()
                        .addMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(multiMessageFilter);
                MessageActionManager.getInstance().archive();
                shouldUpdateToolbar = true;
                break;
            }

            // Spam messages, and messages canOfferUnsubscribe rejects, are toggled at once; all others
            // go through the dialog first and leave the toolbar alone here.
            case 11:
                // Messages already in spam, and messages canOfferUnsubscribe rejects, are toggled
                // right away.
                if (currentMessage.getFlags().spam || !canOfferUnsubscribe(currentMessage)) {
                    toggleSeen(currentMessage, filter, multiMessageFilter, false);
                    shouldUpdateToolbar = true;
                } else {
                    showUnsubscribeSpamDialog(currentMessage, filter, multiMessageFilter);
                    break;
                }

                break;

            case 12:
                AppGlobals.getSession().getEditMessagesManager()
                        .addMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(multiMessageFilter);
                refreshMessageState();
                // Phones close the view; tablets do so only in the single view.
                shouldUpdateToolbar = (!AppGlobals.isTabletLayout() || (viewMode == RowItem.TYPE_TERTIARY));
                break;

            case 36:
            case 37:
            case 38: {
                // 37 opens compose as reply-all; 36 and 38 open it without.
                openCompose(selectedMessageId, accountId, menuId == 37, menuId);
                break;
            }

            case 39:
                shareMessageText(currentMessage.getLocalId());
                break;

            case 101: {
                AppGlobals.getSession().getEditMessagesManager()
                        .addMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(multiMessageFilter);
                MessageActionManager.getInstance().markReadUnread(true);
                setReadState(selectedMessageId, true, true);
                shouldUpdateToolbar = true;
                break;
            }

            case 102: {
                AppGlobals.getSession().getEditMessagesManager()
                        .addMessage(new SelectedMessage(currentMessage), filter);
                AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(multiMessageFilter);
                MessageActionManager.getInstance().markReadUnread(false);
                setReadState(selectedMessageId, false, true);
                shouldUpdateToolbar = true;
                break;
            }

            case 124:
                moveMessages(currentMessage, activeFolder);
                break;

            case 127: {
                if (messageStore == null) {
                    break;
                }

                StringBuilder allHtml = new StringBuilder();
                boolean loadBody = false;
                SparseArray<FullMailMessage> messages = messageStore.getMessages();

                if ((messages != null) && (messages.size() > 0)) {
                    // Messages are walked last to first. The first one without a body requests it
                    // and stops further collection, so printing happens only when every body is
                    // stored locally.
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        FullMailMessage message = messages.valueAt(i);
                        String bodyHtml = null;
                        if (message != null) {
                            if (message.getAccountId() == null) {
                                loadBody = true;
                                loadMessage(message);
                            }
                            if (!loadBody) {
                                bodyHtml = buildPrintHtml(message);
                                if (!TextUtils.isEmpty(bodyHtml)) {
                                    allHtml.append(bodyHtml);
                                    allHtml.append("<br>" + "<br>");
                                }
                            }
                        }

                    }
                }

                if (!loadBody) {
                    // every message is loaded, print them all
                    String content = allHtml.toString();
                    if (!TextUtils.isEmpty(content)) {
                        String subject = currentMessage.getSubject();
                        if (TextUtils.isEmpty(subject)) {
                            subject = getString(R.string.print_message_job_name_no_subject);
                        }
                        Utils.printHtml((Context) getActivity(), content,
                                getString(R.string.print_message_job_name, subject));
                    }

                }
                break;
            }

            case 128: {
                sendFeedback(currentMessage);
                break;
            }

            case 135: {
                confirmUnsubscribe(currentMessage);
                break;
            }

            case 136: {
                AppGlobals.getSession().getEditMessagesManager()
                        .addMessage(new SelectedMessage(currentMessage), filter);
                ArrayList<EmailAddress> mailList = AppGlobals.getSession().getStackTarget();
                actionHandler.showList(mailList);
                break;
            }

            case 137: {
                Bundle localBundle = new Bundle();
                localBundle.putString("com.garrobex.mobile.mail.EXTRA_EVENT_NAME", currentMessage.getSubject());
                actionHandler.saveState(localBundle);
                break;
            }

            case 9001: {
                snoozeMessage(currentMessage);
                break;
            }

            default:
                break;
            }

            if (shouldUpdateToolbar) {
                actionHandler.showStatus((viewMode == RowItem.TYPE_TERTIARY), accountEmail);
            }
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Requests the body of one message, but only while online.
     */
    private void loadMessage(FullMailMessage message) {
        if (AppGlobals.getSession().isOnline() && (message != null))
        {
            int uid = 0;
            Capabilities flags = null;
            String folder = null;

            if (message != null)
            {
                folder = message.getFolder();
                flags = message.getFlags();
                uid = message.getUniqueId();
            }
            else
            {
                folder = defaultFolder;
            }

            fetchMessageBody(folder, message.getLocalId(), uid, flags, account);
        }
    }

    /**
     * Queues the message and flips its spam state through updateSpamStatus. Marking spam, but not
     * unmarking it, also removes the queued messages from the session. The view is closed
     * afterwards.
     */
    void toggleSeen(FullMailMessage message, int filter, boolean selectionFlag, boolean fromDialog) {
        AppGlobals.getSession().getEditMessagesManager().addMessage(new SelectedMessage(message), filter);
        AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(selectionFlag);
        boolean spam = message.getFlags().spam;
        MessageActionManager.getInstance().updateSpamStatus(!spam, defaultFolder, fromDialog);
        if (!spam) {
            syncPendingActions();
        }
        message.getFlags().spam = !spam;
        actionHandler.showStatus((viewMode == RowItem.TYPE_TERTIARY), accountEmail);
    }

    /**
     * Deletes the selected messages, removes them from the session, then refreshes the tablet view
     * and the unsubscribe bar.
     */
    private void refreshMessageState() {
        MessageActionManager.getInstance().deleteSelected();
        syncPendingActions();
        updateMessageView();
    }

    private void confirmUnsubscribe(FullMailMessage message) {

        if (Utils.isActivityAlive(getActivity()) && isAdded() && !isDetached()) {

            showUnsubscribeDialog(message);
        }
    }

    /**
     * Only works when the host implements SnoozeCallback. The current message is queued with the
     * per-thread filter, then the host receives the message's ids, folder and received time.
     */
    private void snoozeMessage(FullMailMessage message) {
        if (getActivity() instanceof SnoozeCallback) {
            boolean isMessageLoaded = AppGlobals.getSession().isPerThreadActionEnabled();
            int filterValue = isMessageLoaded ? 5 : (AppGlobals.isTabletLayout() ? 6 : 1);

            AppGlobals.getSession().getEditMessagesManager()
                    .addMessage(new SelectedMessage(currentMessage), filterValue);
            AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(isMessageLoaded);
            if (!isDetached() && isAdded()) {
                ((SnoozeCallback) getActivity()).onSnooze(message.getAccountIndex(), message.getLocalId(),
                        message.getUniqueId(), message.getConversationId(), message.getFolder(),
                        message.getReceivedTime());

            }
        }
    }

    /**
     * A scheduled-time update moves the message, and the view then reports back to the host.
     */
    public void onMessageUpdated(ScheduledTime updateMessage) {

        if (updateMessage != null) {
            MessageActionManager.getInstance().moveToFolder(updateMessage);
        }

        if (actionHandler != null) {
            actionHandler.showStatus(isSingleView(), accountEmail);
        }
    }

    private void updateMessageView() {
        if (actionHandler != null) {
            if (AppGlobals.isTabletLayout() && (viewMode != RowItem.TYPE_TERTIARY)) {
                actionHandler.showMessageAction(true, currentMessage, accountEmail);
            }
        }
        updateHeaderVisibility();
    }

    /**
     * Takes the selected messages, or the snapshot when nothing is selected, and removes each from
     * the session with the per-thread setting.
     */
    private void syncPendingActions() {

        boolean filterChecked = AppGlobals.getSession().getEditMessagesManager().isPerThreadAction();

        Map list = AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();

        if ((list == null) || (list.size() < 1)) {
            list = AppGlobals.getSession().getEditMessagesManager().getSnapshotMessages();
        }

        for (Iterator iterator = list.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry mentry = (Map.Entry) iterator.next();
            SelectedMessage sentry = (SelectedMessage) mentry.getValue();

            if (sentry == null) {
                continue;
            }

            AppGlobals.getSession().removeMessages(sentry.getMessageId(), sentry.getGroupId(), filterChecked);
        }

        updateHeaderVisibility();
    }

    /**
     * Sets the seen flag. With syncFlag in a multi-message thread, mark-as-read is enabled when
     * any message is seen, mark-as-unread always, and print from KitKat on.
     */
    private void setReadState(int id, boolean value, boolean syncFlag) {
        FullMailMessage messageData = messageStore.getMessage(id);

        if (messageData != null) {
            messageData.setSeen(value);

            if (syncFlag && Utils.isSendAllowed(conversationId)
                    && ((messageStore.getMessageCount() > 1) || account.isGmail())) {
                SparseArray<FullMailMessage> list = messageStore.getMessages();

                boolean seenState = false;

                if ((list != null) && (list.size() > 0)) {
                    for (int i = 0; i < list.size(); i++) {
                        FullMailMessage cMessage = list.valueAt(i);
                        if (cMessage != null) {
                            if (cMessage.isSeen()) {
                                seenState = true;
                            }
                        }
                    }
                }

                accountManager.putState(R.id.action_mark_as_read, seenState);
                accountManager.putState(R.id.action_mark_as_unread, true);
                accountManager.putState(R.id.action_print, (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ? false : true);
                updateToolbar();
            }
        }
    }

    /**
     * The attachment-list item is enabled only when the thread holds more than one attachment.
     */
    public MenuLabelCache getActionMenu() {
        ArrayList<AttachmentLink> attachments = getThreadMessages();

        if (attachments != null) {
            accountManager.putState(R.id.action_show_attachment_list, (!(attachments.size() > 1)) ? false
                    : true);
        }

        return accountManager;
    }

    /**
     * In a thread, every queued id that is still unread is marked read in one call; for isGmail()
     * accounts the database decides, and messages in the same group are added. The queue is then
     * cleared. For a single message, the current message is marked read once.
     */
    public void applyBulkRead() {
        if (Utils.isSendAllowed(conversationId) && (messageStore != null)) {
            ArrayList<Integer> selectedIds = messageStore.getPendingIds();
            if ((selectedIds != null) && (selectedIds.size() > 0)) {
                HashMap<Pair<Integer, Integer>, SelectedMessage> list = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
                for (int i : selectedIds) {
                    FullMailMessage message = messageStore.getMessageOrDraft(i);

                    if (message != null) {
                        boolean messageSeen = message.isSeen();

                        if (account.isGmail()) {
                            messageSeen = DbQueryHelper.isAllSeen(getActivity(), accountId,
                                    message.getLocalId());
                        }

                        if (!messageSeen) {
                            SelectedMessage sMessage = new SelectedMessage(message);
                            Pair<Integer, Integer> nextIndex = Utils.makePair(message.getAccountIndex(),
                                    message.getLocalId());
                            list.put(nextIndex, sMessage);

                            if (account.isGmail()) {
                                List<SelectedMessage> nl = new ArrayList<SelectedMessage>();
                                nl.add(sMessage);
                                for (SelectedMessage ssMessage : QueryHelper.getMessagesInSameGroup(
                                        getActivity(), message.getAccountIndex(), nl)) {
                                    nextIndex = Utils.makePair(message.getAccountIndex(),
                                            ssMessage.getMessageId());
                                    list.put(nextIndex, ssMessage);
                                }
                            }
                            setReadState(i, !messageSeen, false);
                        }
                    }
                }

                AppGlobals.getSession().markMessagesRead(list, true, false, false, -1,
                        1, null, defaultFolder, null, null, null);
            }

            messageStore.clearPendingIds();
        } else {
            if ((currentMessage != null) && isCollapsed(selectedMessageId)) {
                boolean seenState = currentMessage.isSeen();

                if (!seenState) {
                    SelectedMessage sMessage = new SelectedMessage(currentMessage);
                    Pair<Integer, Integer> nextIndex = Utils.makePair(currentMessage.getAccountIndex(),
                            currentMessage.getLocalId());
                    HashMap<Pair<Integer, Integer>, SelectedMessage> list = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
                    list.put(nextIndex, sMessage);
                    AppGlobals.getSession().markMessagesRead(list, true, false, false, -1,
                            1, null, currentMessage.getFolder(), null, null,
                            null);
                    setReadState(selectedMessageId, !seenState, true);
                } else {
                    setReadState(selectedMessageId, seenState, true);
                }
            }
        }

        if (hasPendingLoad) {
            actionHandler.notifyResultDetail(accountId, selectedMessageId, conversationId, accountEmail);
        }
    }

    /**
     * With accessibility on, spoken text is the getTag text or the empty-message string.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateSubjectText(FullMailMessage message) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && accessibilityEnabled) {

            if (message == null) {
                return;
            }

            String str = message.getTag();
            if (TextUtils.isEmpty(str)) {
                accessibilityText = getResources().getString(R.string.empty_message);
            } else {
                accessibilityText = str;
            }
        }
    }

    /**
     * Images are checked only when the sender is not blocked, the message is not good mail, and it
     * is not bulk mail unless the setting is "show", for content of at least 20 characters. When
     * tags were hidden, or an image attachment exists, the hide state shows the three banners.
     */
    private String checkImagesInContent(FullMailMessage message, String content, String setting,
            MessageContainerHolder holder) {
        if (holder != null) {
            boolean filtered = (MessageFilter.getInstance().isBlocked(message,
                    AppGlobals.getSession().getAccountManager())
                    || message.isGoodMailCheck() || (message.isBulkCategory() && !setting
                    .equalsIgnoreCase("show"))) ? false : true;

            if (!TextUtils.isEmpty(content) && (content.length() >= 20) && filtered) {
                boolean imageTagAdded = false;
                try {

                    Utils.HtmlResult result = Utils.showOrHideImages(content, setting);
                    if (result.changed) {
                        imageTagAdded = true;
                        content = result.html;
                    }

                    boolean imagePresent = false;
                    if (!imageTagAdded && (message != null)) {
                        // without image tags, look for image attachments
                        ArrayList<AttachmentLink> attachmentList = message.getAttachments2();
                        AttachmentLink a;
                        String fileExtension = "";
                        if (attachmentList != null && attachmentList.size() > 0) {
                            for (int j = 0; j < attachmentList.size(); j++) {
                                a = attachmentList.get(j);
                                if (a != null && (!a.getPartId().equalsIgnoreCase("-99"))) {
                                    fileExtension = Utils.getFileExtension(a.getLabel());
                                    if (!TextUtils.isEmpty(fileExtension)
                                            && Utils.isImageExtension(fileExtension)) {
                                        imagePresent = true;
                                    } else {
                                        imagePresent = false;
                                    }
                                    if (imagePresent)
                                        break;
                                }
                            }

                        } else {
                            imagePresent = false;
                        }
                    }

                    if (imageTagAdded || imagePresent) {
                        if (setting.equalsIgnoreCase("hide")) {

                            holder.getEmbeddedImagesView().setVisibility(View.VISIBLE);
                            holder.getDoNotBlockView().setVisibility(View.VISIBLE);
                            holder.getShowImageContainer().setVisibility(View.VISIBLE);
                            bindAddressClick(message.getLocalId(), account,
                                    messageStore.getRowHolder(message.getLocalId()));
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("checkAndHiddeImageInContent", "Exception:" + e.toString());
                    if (imageTagAdded)
                        holder.getWebView().getSettings().setLoadsImagesAutomatically(false);
                    Utils.logException(e);
                }
            }
        }

        return content;
    }

    public int getViewMode()
    {
        return viewMode;
    }

    /**
     * Code 9 applies when its text names a trash or spam folder, and code 10 when the message's
     * folder does; any other code always applies.
     */
    private boolean matchesRule(SelectedMessage selectedMessage, MessageActionManager.PendingAction pendingAction)
    {
        if(pendingAction != null && selectedMessage != null)
        {
            final String folder = selectedMessage.getFolder();
            switch(pendingAction.getActionCode())
            {
                case 9:
                    String email = extractQuery(pendingAction);
                    return isValidEmailAddress(email);
                case 10:
                    return isValidEmailAddress(folder);
            }
        }
        return true;
    }

    /**
     * Despite the argument name, this tests a folder name: non-empty and trash or spam.
     */
    private boolean isValidEmailAddress(String email)
    {
        return !TextUtils.isEmpty(email) && (MailFolder.isTrashName(email) || MailFolder.isSpamName(email));
    }

    /**
     * Only text actions carry a query; other actions give null.
     */
    private String extractQuery(MessageActionManager.PendingAction pendingAction)
    {
        String query = null;
        if(pendingAction instanceof MessageActionManager.PendingTextAction)
        {
            query = ((MessageActionManager.PendingTextAction) pendingAction).getText();
        }
        return query;
    }

    /**
     * Runs only in a multi-message thread after a message was touched. With a held action, each
     * affected expanded message is hidden, the view closes if it was the selected one, and the
     * undo bar appears. Without one, the touched message's flags are re-read from the database and
     * whatever changed is re-bound. The touched id is then reset.
     */
    public void applyPendingChanges()
    {
        if(selectedMessageId2 > 0 && Utils.isSendAllowed(conversationId) && (messageStore.getMessageCount() > 1 || account.isGmail()))
        {
            final MessageActionManager.PendingAction pendingAction = MessageActionManager.getInstance().getPendingAction();
            if(pendingAction != null)
            {
                Map<Pair<Integer, Integer>, SelectedMessage> selectedMessages = AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
                // The held action has saved the selection into its snapshot and cleared it (as
                // syncPendingActions reads it).
                if(selectedMessages == null || selectedMessages.size() < 1)
                    selectedMessages = AppGlobals.getSession().getEditMessagesManager().getSnapshotMessages();
                if(selectedMessages != null && selectedMessages.size() > 0)
                {
                    Iterator<Map.Entry<Pair<Integer, Integer>, SelectedMessage>> it = selectedMessages.entrySet().iterator();
                    while(it.hasNext())
                    {
                        Map.Entry<Pair<Integer, Integer>, SelectedMessage> entry = it.next();
                        SelectedMessage selectedMessage = entry.getValue();
                        if(selectedMessage != null)
                        {
                            currentIndex = selectedMessage.getMessageId();
                            if(messageStore.isExpanded(currentIndex) && matchesRule(selectedMessage, pendingAction))
                            {
                                MessageContainerHolder h = messageStore.getRowHolder(currentIndex);
                                if(h != null)
                                {
                                    h.getContentLayout().setVisibility(View.GONE);
                                }
                                CollapsedMessageHolder e = messageStore.getItemView(currentIndex);
                                if(e != null)
                                {
                                    e.getView().setVisibility(View.GONE);
                                }
                                if(currentIndex == selectedMessageId)
                                {
                                    actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
                                }
                                else
                                {
                                    showPosition(messageStore.getMessageCount() - 1);
                                }
                            }
                        }
                    }
                    showSelectionBar();
                }
                else
                {
                    clearSelection();
                }
            }
            else
            {
                FullMailMessage message = messageStore.getMessage(selectedMessageId2);
                MessageContainerHolder h = messageStore.getRowHolder(selectedMessageId2);
                if(message != null && account != null && h != null)
                {
                    Capabilities cm = message.getFlags();
                    Capabilities cs = QueryHelper.getMessageFlags(getActivity(), selectedMessageId2, account.getAccountId());
                    boolean hasChanges = false;
                    boolean viewChanges = false;
                    boolean headerChanged = false;
                    if(cs != null)
                    {
                        // Body-related flag changes re-render the body; a seen change refreshes
                        // the row, and a flagged change the stars.
                        if(cs.isGoodmail() != cm.isGoodmail())
                        {
                            message.setGoodMail(cs.isGoodmail());
                            hasChanges = true;
                        }
                        if(cs.isShowImages() != cm.isShowImages())
                        {
                            message.setMarketing(cs.isShowImages());
                            hasChanges = true;
                        }
                        if(cs.isLinksEnabled() != cm.isLinksEnabled())
                        {
                            message.setPromotion(cs.isLinksEnabled());
                            hasChanges = true;
                        }
                        if(cs.hasEmbeddedImages() != cm.hasEmbeddedImages())
                        {
                            message.setHasEmbeddedImages(cs.hasEmbeddedImages());
                            hasChanges = true;
                        }
                        if(cs.isSeen() != cm.isSeen())
                        {
                            message.setSeen(cs.isSeen());
                            viewChanges = true;
                        }
                        if(cs.isFlagged() != cm.isFlagged())
                        {
                            message.setFlagged(cs.isFlagged());
                            headerChanged = true;
                        }
                    }
                    if(hasChanges)
                    {
                        bindMessage(message, h, false, true);
                    }
                    if(hasChanges || viewChanges)
                    {
                        if(selectedMessageId2 != selectedMessageId)
                        {
                            CollapsedMessageHolder e = messageStore.getItemView(selectedMessageId2);
                            setCollapsedState(message.isSeen(), h, e);
                        }
                    }
                    if(headerChanged)
                    {
                        setStarred(hasFlaggedMessages());
                        CollapsedMessageHolder e = messageStore.getItemView(selectedMessageId2);
                        setHeaderVisibility(message.isFlagged(), h, e);
                    }
                }
            }
            selectedMessageId2 = -1;
        }
    }

    /**
     * Refreshes the count and menu, then restores the selected message's reply-all choice and
     * overflow button; a count of 1 or less binds the overflow in test mode, which hides it.
     */
    private void showPosition(int position)
    {
        refreshAt(position);
        MessageContainerHolder holder = messageStore.getRowHolder(selectedMessageId);
        final boolean isPending = messageStore.isStarred(selectedMessageId);
        setReplyButton(currentMessage, isPending);
        bindMessageRowWithOptions(currentMessage, holder, isPending, position <= 1);
    }

    /**
     * Only while attached, because configureMenu reads resources and the database.
     */
    private void refreshAt(int position)
    {
        if(isAdded() && !isDetached())
        {
            refreshPosition(position, true);
        }
    }

    private void refreshPosition(int position, boolean showAttachmentsBar)
    {
        if(showAttachmentsBar)
        {
            configureMenu(position);
        }
        updateSelectedCount(position);
        updateOlderCount();
    }

    /**
     * Shows the number of older messages; zero hides the whole counter.
     */
    private void updateOlderCount()
    {
        int removeCount = messageStore.getPendingDeleteCount();
        if(removeCount > 0)
        {
            olderMessagesCount.setText("" + removeCount);
        }
        else
        {
            olderMessagesCountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Commands from page script. The value must be a local id; a non-numeric value throws. UI work
     * is posted to the main thread because bridge calls arrive on a WebView background thread.
     */
    @Override
    public void onCommand(String name, String value)
    {
        if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value))
        {
            final int position = Integer.valueOf(value);
            if(name.equalsIgnoreCase("expandquotedtext"))
            {
                lastScrollPosition = 3;
                selectedMessageId2 = position;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MessageContainerHolder h = messageStore.getRowHolder(position);
                        if(h != null)
                        {
                            messageStore.addFlagged(position);
                            String label = messageStore.getLabel(position);
                            // The saved label is escaped again so it stays one string literal in
                            // the script URL.
                            String query = "javascript:appendQuotedText('_aol_quoted_text_div_id', '" + (TextUtils.isEmpty(label) ? "" : toJavaScriptStringContent(label)) + "')";
                            h.getWebView().loadUrl(query);
                        }
                    }
                });
            }
            else if(name.equalsIgnoreCase("cmdOpenSingleMessageReadView"))
            {
                lastScrollPosition = 3;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        scheduleSeparateView(position);
                    }
                });
            }
        }
    }

    /** The CSP source that lets the inline script run: its SHA-256 in base64, quoted. */
    private static String scriptHash(String script)
    {
        try
        {
            return "'sha256-" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(script.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP) + "'";
        }
        catch(NoSuchAlgorithmException e)
        {
            Utils.logException(e);
            return "";
        }
    }

    private static String toJavaScriptStringContent(String value)
    {
        StringBuilder sb = new StringBuilder(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ')
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Shows the undo bar while an action is held. Undo restores the message's content and makes it
     * selected if it is newer than the current message. A held action with code 12 also tells the
     * host about the message with the last selected key. The pending action is then cancelled.
     */
    public void showSelectionBar()
    {
        if(undoLayout != null)
        {
            if(MessageActionManager.getInstance().hasPendingAction())
            {
                undoLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        undoLayout.setVisibility(View.GONE);
                        MessageContainerHolder h = messageStore.getRowHolder(currentIndex);
                        if(h != null)
                        {
                            h.getContentLayout().setVisibility(View.VISIBLE);
                            if(currentMessage != null && selectedMessageId != currentIndex)
                            {
                                FullMailMessage pendingMessage = messageStore.getMessage(currentIndex);
                                long time = currentMessage.getReceivedTime();
                                if(pendingMessage.getReceivedTime() > time)
                                {
                                    selectedMessageId = currentIndex;
                                    currentMessage = pendingMessage;
                                    updateVisibilityAt(selectedMessageId);
                                }
                            }
                        }
                        final boolean needShow = MessageActionManager.getInstance().getPendingAction() != null && MessageActionManager.getInstance().getPendingAction().getActionCode() == 12;

                        FullMailMessage selectedMessage = null;

                        if(needShow)
                        {
                            AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
                            Set<Pair<Integer, Integer>> ids2 = new HashSet<>(AppGlobals.getSession().getEditMessagesManager().getSelectedMessages().keySet());
                            for(Pair<Integer, Integer> msg : ids2)
                            {
                                selectedMessage = new FullMailMessage();
                                selectedMessage.setAccountIndex(msg.first);
                                selectedMessage.setLocalId(msg.second);
                            }
                        }

                        MessageActionManager.getInstance().cancelPending();
                        showPosition(messageStore.getMessageCount());

                        if(needShow)
                        {
                            actionHandler.showMessageAction(false, selectedMessage, accountEmail);
                            dismissSelection();
                        }

                        resetTouchedPosition();
                    }
                });
                undoLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                undoLayout.setVisibility(View.GONE);
            }
        }
    }

    public void dismissSelection()
    {
        resetTouchedPosition();
        if(undoLayout != null && undoLayout.getVisibility() == View.VISIBLE)
        {
            undoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Any touch on the scroll view commits the held action; returning false lets the scroll
     * continue.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        clearSelection();
        return false;
    }

    /**
     * Clear pending selection
     */
    public void clearSelection()
    {
        if(undoLayout != null && undoLayout.getVisibility() == View.VISIBLE)
        {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(undoLayout, "alpha", 0f);
            alpha.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    undoLayout.setAlpha(1f);
                    undoLayout.setVisibility(View.GONE);
                }
            });
            alpha.start();
        }

        MessageActionManager.PendingAction pendingAction = MessageActionManager.getInstance().getPendingAction();
        if(pendingAction != null)
        {
            boolean doAction = true;
            HashMap<Pair<Integer, Integer>, SelectedMessage> selectedMessageList = AppGlobals.getSession().getEditMessagesManager().getSelectedMessages();
            if(selectedMessageList != null && selectedMessageList.size() > 0)
            {
                SelectedMessage selectedMessage = selectedMessageList.get(Utils.makePair(accountId, currentIndex));
                if(selectedMessage != null)
                {
                    doAction = matchesRule(selectedMessage, pendingAction);
                }
            }

            if(doAction)
            {
                MessageContainerHolder h = messageStore.getRowHolder(currentIndex);
                if(h != null)
                {
                    h.getContainer().setVisibility(View.GONE);
                }
                messageStore.removeItem(currentIndex);
            }
            else
            {
                FullMailMessage message = messageStore.getMessage(currentIndex);
                switch(pendingAction.getActionCode())
                {
                    case 9:
                        String query = extractQuery(pendingAction);
                        message.setFolder(query);
                        break;
                    case 10:
                        final Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
                        if(account != null)
                        {
                            MailFolder mailFolder = account.getOrCreateArchive(true);
                            if(mailFolder != null)
                            {
                                message.setFolder(mailFolder.getInternalName());
                            }
                        }
                        break;
                }
            }
            resetTouchedPosition();
            MessageActionManager.getInstance().commitPending();
        }
    }

    private void resetTouchedPosition()
    {
        currentIndex = 0;
    }

    /**
     * True for a single message or in the single view.
     */
    private boolean isOnlineCapable()
    {
        return !Utils.isSendAllowed(conversationId) || isSingleView();
    }

    private void showOfflineError()
    {
        showError(getString(R.string.offline_inline_error_message_text));
    }

    private void showError(String message)
    {
    }

    /**
     * True when any body fetch left a stored error.
     */
    public boolean hasStoredBodies()
    {
        return attachmentNames.size() > 0;
    }

    private void setMessageStateAt(CollapsedMessageHolder collapsedHolder, int position)
    {
        FullMailMessage message = messageStore.getMessage(position);
        if(message != null)
        {
            setSeparatorVisible(collapsedHolder, message.isSeen());
        }
    }

    /**
     * INVISIBLE keeps the marker's space, so read and unread rows keep the same layout.
     */
    private void setSeparatorVisible(CollapsedMessageHolder holder, boolean isVisible)
    {
        if(holder != null)
        {
            if(!isVisible)
            {
                holder.getUnreadStatusView().setVisibility(View.VISIBLE);
            }
            else
            {
                holder.getUnreadStatusView().setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateSelectedCount(int position)
    {
        if(position > 1)
        {
            threadCountText.setVisibility(View.VISIBLE);
            threadCountText.setText(position + "");
        }
        else
        {
            threadCountText.setVisibility(View.GONE);
        }
    }

    public FullMailMessage getMessage(int position)
    {
        return messageStore != null ? messageStore.getMessage(position) : null;
    }

    public Account getMailAccount()
    {
        return account;
    }

    /**
     * The second argument receives the account id that loadDetails passes.
     */
    FullMailMessage queryMessage(int position, int conversationId)
    {
        return DbQueryHelper.loadMessage(getActivity(), position, conversationId, AppGlobals.getSession().getAttachmentManager());
    }

    /**
     * Joins the error's action, code and detail with their labels; a null error gives an empty
     * string.
     */
    public String buildErrorMessage(MailError e)
    {
        String errorMessage = "";
        if(e != null)
        {
            errorMessage += getResources().getString(R.string.detailed_error_action) + e.getAction() + "  " + getResources().getString(R.string.detailed_error_code) + e.getMessage() + "  " + getResources().getString(R.string.detailed_error_message) + e.getDetail();
        }
        return errorMessage;
    }

    public String getStoredBody(int position)
    {
        return attachmentNames.get(position);
    }

    /**
     * More than two older messages are hidden behind a count button that reveals them; two or
     * fewer clear the older queue so all rows show. Example: three gives the button, two gives
     * none. The argument uses the unread style for the counter.
     */
    private boolean showOlderButton(boolean unreadOnly)
    {
        boolean olderFound = false;
        int removeCount = messageStore.getPendingDeleteCount();
        if(removeCount > 2)
        {
            olderFound = true;
            olderMessagesContainer.setVisibility(View.GONE);
            olderMessagesCountContainer.setVisibility(View.VISIBLE);
            if(unreadOnly)
            {
                olderMessagesCount.setBackgroundResource(R.drawable.older_messages_circle_unread);
            }
            olderMessagesCountContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    olderMessagesContainer.setVisibility(View.VISIBLE);
                    olderMessagesCountContainer.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            messageStore.clearPendingDeletes();
        }
        return olderFound;
    }

    /**
     * Shows the FAB with an animation only when attached, after the delay or with reply enabled,
     * and when it is neither hidden for good nor flagged visible.
     */
    private void showComposeButtonAnimated()
    {
        if(getActivity() != null && isAdded() && (delayElapsed || displayFabReply) && !fabHidden && !isFabVisible)
        {
            Animation toComposeAndIconAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_compose_button);
            toComposeAndIconAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if(!isDetached())
                    {
                        composeButton.clearAnimation();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            composeButton.setVisibility(View.VISIBLE);
            composeButton.clearAnimation();
            composeButton.startAnimation(toComposeAndIconAnimation);
        }
    }

    /**
     * false with reply enabled shows the FAB animated; any other call hides it and sets
     * isFabVisible.
     */
    public void setComposeButtonVisible(boolean visible)
    {
        if(!visible && displayFabReply)
        {
            isFabVisible = false;
            showComposeButtonAnimated();
        }
        else
        {
            isFabVisible = true;
            composeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollPosition(int y)
    {

    }

    @Override
    public void onResize()
    {

    }

    /**
     * Takes the event key from the link and looks it up in the current message's links. The title
     * is the event's title, replaced by a non-empty subject; the start is the event's time or now.
     * The calendar editor opens with these values.
     */
    @SuppressLint("NewApi")
    public void addToCalendar(String link)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Pattern p = Pattern.compile("(?:http://)(aol_smlink_deventnum_[^\\.]+?)(?:\\.links\\.example)");

            Matcher m = p.matcher(link);
            String eventId = "";
            if(m.find())
            {
                eventId = m.group(1); // this variable should contain the info in parentheses
            }

            ContactSummary eventLink = findEventById(currentMessage, eventId);

            String title = "";

            if(eventLink != null)
            {
                title = eventLink.getTitle();
            }

            if(currentMessage != null && !TextUtils.isEmpty(currentMessage.getSubject()))
            {
                title = currentMessage.getSubject();
            }

            long eventStart = 0;

            if(eventLink != null)
            {
                eventStart = eventLink.getTimestamp();
            }
            Time currentTime = new Time(Time.getCurrentTimezone());
            currentTime.setToNow();
            long startTime = eventStart;

            if(startTime <= 0)
            {
                startTime = currentTime.toMillis(true);
            }
            // The end time is startTime plus one hour (3,600,000 ms).
            long oneHourAfterNow = startTime + 3600000; // add one hour

            final Uri uri = CalendarContract.Events.CONTENT_URI;
            Intent eventIntent = new Intent(Intent.ACTION_EDIT);
            eventIntent.setData(uri);
            eventIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
            eventIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, oneHourAfterNow);
            eventIntent.putExtra(CalendarContract.Events.TITLE, title);

            getActivity().startActivity(eventIntent);
        }
    }

    /**
     * Returns the first link whose key equals the id, or null for an empty id or no match.
     */
    private ContactSummary findEventById(MailMessage currentMessage, String eventId)
    {
        ContactSummary eventLink = null;
        if(!TextUtils.isEmpty(eventId))
        {
            ArrayList<ContactSummary> events = currentMessage.getLinks();
            if(events != null && events.size() > 0)
            {
                for(ContactSummary event : events)
                {
                    if(eventId.equals(event.getKey()))
                    {
                        eventLink = event;
                        break;
                    }
                }
            }
        }
        return eventLink;
    }

    /**
     * A message that is not seen is collapsed back to its row; the unread marker is updated either
     * way.
     */
    private void setCollapsedState(boolean isExpanded, MessageContainerHolder containerHolder, CollapsedMessageHolder collapsedHolder)
    {
        if(collapsedHolder != null && containerHolder != null)
        {
            if(!isExpanded)
            {
                collapsedHolder.getView().setVisibility(View.VISIBLE);
                containerHolder.getContainer().setVisibility(View.GONE);
            }
            setSeparatorVisible(collapsedHolder, isExpanded);
        }
    }

    /**
     * The row star follows the flag; the holder's large star shows only in a multi-message thread.
     */
    private void setHeaderVisibility(boolean isVisible, MessageContainerHolder holder, CollapsedMessageHolder collapsedHolder)
    {
        if(collapsedHolder != null)
        {
            collapsedHolder.getStarImage().setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
        if(holder != null)
        {
            holder.getStarImageView().setVisibility(isVisible && messageStore.getMessageCount() > 1 ? View.VISIBLE : View.GONE);
            holder.getStarIconView().setVisibility(!isVisible ? View.GONE : View.VISIBLE);
        }
    }

	/**
	 * Opens compose with the address as the only To recipient, or empty when none is given.
	 */
	private void openComposeWithRecipient(EmailAddress recipient)
	{
		Bundle composeState = new Bundle();
		composeState.putInt("com.garrobex.mobile.mail.ui.compose.composeType", 6);
		if (null != recipient)
		{
			ArrayList paArr = new ArrayList<EmailAddress>();
			paArr.add(recipient);
			Utils.logIfEnabled("MessageFragment:openComposeWithRecipientPopulated(), bundle.putParcelableArrayList, toArray:"
					+ paArr.size(), 2);
			composeState.putParcelableArrayList("com.garrobex.mobile.mail.ui.compose.toRecipient", paArr);
		}
		this.actionHandler.restoreState(composeState);
	}

	@Override
	public void onStart2()
	{
	}

	public void onClearSelectionRequest()
	{
		clearSelection();
	}

	public void onShowSelectionBarRequest()
	{
		showSelectionBar();
	}

	/**
	 * Only the single view reacts, and only when the set includes its selected message in its
	 * account. A selection change closes the view; anything else asks the session to refresh.
	 */
	public void applyMessageUpdates(HashMap<Pair<Integer, Integer>, SelectedMessage> messageSet, boolean selectionChanged)
	{
		boolean changePertainsToMessages = false;
		if(isSingleView() && messageSet != null && !messageSet.isEmpty()) {
			Iterator<Map.Entry<Pair<Integer, Integer>, SelectedMessage>> iter = messageSet.entrySet().iterator();
			while (iter.hasNext()){
				Map.Entry<Pair<java.lang.Integer,java.lang.Integer>, SelectedMessage> mapEntry = iter.next();
				SelectedMessage message = mapEntry.getValue();
				if(message != null && message.getAccountId() == accountId && selectedMessageId == message.getMessageId()) {
					changePertainsToMessages = true;
					break;
				}
			}
		}

		if (changePertainsToMessages)
		{
			if (selectionChanged)
			{
				if (actionHandler != null)
				{
					actionHandler.showStatus(isSingleView(), accountEmail);
				}
			} else
			{
				AppGlobals.getSession().requestRefresh();
			}
		}
	}

	public boolean isSelectionEnabled()
	{
		return false;
	}

	/**
	 * Hides the FAB and sets fabHidden, which keeps it hidden from then on.
	 */
	private void hideFab()
	{
		composeButton.setVisibility(View.GONE);
		fabHidden = true;
	}

	/**
	 * Print date in the full not-current-year format, or the raw sent-time string, or empty.
	 */
	String getDateText(FullMailMessage message)
	{
		String msgDate;

		if (message.getReceivedTime() > 0L)
		{
			Date d = new Date();
			d.setTime(message.getReceivedTime());
			String format = getString(R.string.date_format_expaded_message_not_current_year);

			SimpleDateFormat dateFormatter = new SimpleDateFormat(format, AppGlobals.getLocale());
			msgDate = dateFormatter.format(d);
		} else
		{
			msgDate = message.getSentTime();
			if (TextUtils.isEmpty(msgDate))
			{
				msgDate = "";
			}
		}
		return msgDate;
	}

	/**
	 * Joins each entry as name<address> with nothing between entries; an entry without a name uses
	 * its address as the name. Example: Ann and Bob give "Ann<a@x>Bob<b@y>".
	 */
	String formatAddresses(ArrayList<EmailAddress> addresses)
	{
		StringBuilder value = new StringBuilder();
		if ((null != addresses) && (addresses.size() > 0))
		{
			for (EmailAddress address : addresses)
			{
				if (null != address)
				{
					String to_name = address.getName();
					String addressText = address.getAddress();
					String formattedAddressText = "";

					if (TextUtils.isEmpty(to_name) && !TextUtils.isEmpty(addressText))
					{
						to_name = addressText;
					}

					if (!TextUtils.isEmpty(to_name))
					{
						formattedAddressText = to_name;

						if (!TextUtils.isEmpty(addressText))
						{
							formattedAddressText += "<" + addressText + ">";
						}

						value.append(formattedAddressText);
					}
				}
			}
		}
		return value.toString();
	}

	/**
	 * Print body: smart links are replaced and then reverted, inline references point at local
	 * files, and the image-attachment header and all after it is cut.
	 */
	private String getMessageBody(FullMailMessage message)
	{
		String value = "";
		if (null != message)
		{
			Account account = AppGlobals.getSession().getAccountManager().findAccountById(message.getAccountIndex());

			value = message.getAccountId();
			if (!TextUtils.isEmpty(value))
			{
				value = Utils.revertSmartLinks(message, Utils.replaceSmartLinks(message, value));
				value = AppGlobals.getSession().getAttachmentManager().replaceInlineRefsInMessage(value, message, account);

				final String attachmentIdentifier = "<div id='AOLImageAttachmentHeader'";
				if (value.contains(attachmentIdentifier))
				{
					value = value.substring(0, value.indexOf(attachmentIdentifier));
				}
			}
		}
		return value;
	}

	/**
	 * Fills the print template with labels and values. The class holds markers for an empty cc, an
	 * empty bcc and, when the list exists but is empty, no attachments. A missing template gives
	 * null.
	 */
	private String buildPrintHtml(FullMailMessage message)
	{
		String value = "";

		if (null != message)
		{
			Map<String, String> params = new HashMap<String, String>();
			params.put("message_body", getMessageBody(message));
			params.put("subject_label", getString(R.string.compose_message_subject));
			params.put("date_label", getString(R.string.print_message_header_date));
			params.put("from_label", getString(R.string.print_message_header_from));
			params.put("to_label", getString(R.string.compose_message_to));
			params.put("cc_label", getString(R.string.compose_message_cc));
			params.put("bcc_label", getString(R.string.compose_message_bcc));
			params.put("attachments_label", getString(R.string.print_message_header_attachments));

			params.put("subject_value", message.getSubject());
			params.put("date_value", getDateText(message));

			EmailAddress fromAddress = message.getSender();
			String from_email = ((null != fromAddress) ? fromAddress.getName() : "") + "<"
					+ ((null != fromAddress) ? fromAddress.getAddress() : "") + ">";
			params.put("from_value", from_email);

			StringBuilder classValue = new StringBuilder();
			params.put("to_value", formatAddresses(message.getRecipients()));

			ArrayList<EmailAddress> ccAddresses = message.getCcList();
			String ccValue = formatAddresses(ccAddresses);
			params.put("cc_value", formatAddresses(ccAddresses));
			if (TextUtils.isEmpty(ccValue))
			{
				classValue.append("aol-print-no-cc");
			}

			String bccValue = formatAddresses(message.getBccList());
			params.put("bcc_value", bccValue);
			if (TextUtils.isEmpty(bccValue))
			{
				classValue.append(" aol-print-no-bcc");
			}

			ArrayList<AttachmentLink> attachments = message.getAttachments2();
			String attachmentsValue = Utils.formatAttachments(attachments);
			if (null != attachments && attachments.size() == 0)
			{
				classValue.append(" aol-print-no-attachments");
				attachmentsValue = "";
			}
			params.put("attachments_value", attachmentsValue);
			params.put("class", classValue.toString());

			String template = Utils.readRawResource(getActivity(), R.raw.message_print_template);
			value = (TextUtils.isEmpty(template)) ? null : com.samskivert.mustache.Mustache.compiler().compile(template).execute(params);
		}

		return value;
	}

	/**
	 * Inflation failures close the view and return null, so every caller checks for null.
	 */
	private MessageContainerHolder createMessageView()
	{
		MessageContainerHolder holder = null;
		try
		{
			holder = new MessageContainerHolder(layoutInflater);
		} catch (Exception e)
		{
			e.printStackTrace();
			Utils.logException(e);
			actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY, accountEmail);
			holder = null;
		}
		return holder;
	}

	private void setMessageVisibility(int position, boolean visibility)
	{
		int visibilityFlag = (visibility) ? View.VISIBLE : View.GONE;
		MessageContainerHolder holder = messageStore.getRowHolder(position);
		if (null != holder)
		{
			holder.getDivider().setVisibility(visibilityFlag);
		}

		CollapsedMessageHolder collapsedHolder = messageStore.getItemView(position);
		if (null != collapsedHolder)
		{
			collapsedHolder.getDividerView().setVisibility(visibilityFlag);
		}
	}

	/**
	 * Every message except the one recorded as lastId shows its divider.
	 */
	private void updateVisibilityAt(int position)
	{
		setMessageVisibility(position, position != messageStore.getLastId());
	}

	/**
	 * Opens an image with another app; %20 turns into a space and file URLs go through the app's
	 * file provider. When no app accepts it, the built-in viewer is used. Returns false only for
	 * other errors.
	 */
	private boolean openInlineLink(String href)
	{
		boolean noError = false;

		if (Utils.isFragmentAlive(this) && !TextUtils.isEmpty(href))
		{
			String url = href.replace("%20", " ");
			Intent linkExpandIntent = new Intent(Intent.ACTION_VIEW);
			Uri data = Uri.parse(url);

			if (url.startsWith("file:///"))
			{
				File photoFile = new File(url.substring("file:///".length()));
				data = FileUtils.getFileUri(getActivity(), "com.garrobex.mobile.altomail.fileprovider", photoFile);
			}

			linkExpandIntent.setData(data);
			linkExpandIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try
			{
				startActivity(linkExpandIntent);
			} catch (ActivityNotFoundException | SecurityException e)
			{
				Intent showIntent = new Intent(getActivity(), ViewerActivity.class);
				showIntent.putExtra("urlToView", url);
				startActivity(showIntent);
			} catch (Exception e)
			{
				Utils.logException(e);
				Logger2.error("AolMail - MessageFragment", "Can't open inline image, e:" + e.toString());
				return false;
			}

			noError = true;
		}
		return noError;
	}

	/**
	 * Long-press menu for a link: copy, open (through validation when the message is known) or
	 * share.
	 */
	private void showLinkMenu(final WebView webView, final String url, final int position, final MessageContainerHolder holder)
	{
		if (!TextUtils.isEmpty(url))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
			builder.setTitle(url);
			builder.setNegativeButton(R.string.cancel_button, null);
			builder.setItems(R.array.url_options_array, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final Context context = getActivity();
					switch (which)
					{
						case 0: // copy link address
							ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							clip.setPrimaryClip(ClipData.newPlainText("alto_web_link_copy", url));
							Toast.makeText(context, R.string.clipboard_copy_link, Toast.LENGTH_SHORT).show();
							break;
						case 1: // launch in browser
							FullMailMessage message = messageStore.getMessage(position);
							if (message != null) {
								validateLink(webView, holder, message, url);
							} else {
								Utils.launchUrl(getActivity(), url);
							}
							break;
						case 2: // share link
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/html");
							share.putExtra(Intent.EXTRA_TEXT, url);
							try
							{
								if (isAdded() && getActivity() != null)
								{
									startActivity(share);
								}
							} catch (ActivityNotFoundException e)
							{
								Toast.makeText(context, R.string.message_attachment_app_unavailable_toast, Toast.LENGTH_SHORT).show();
							}
							break;
						default:
							break;
					}
				}
			});
			builder.setCancelable(true);
			if(Utils.isFragmentAlive(this))
			{
				builder.show();
			}
		}
	}

	/**
	 * Routes link taps from a message body.
	 */
	class MessageWebViewClient extends WebViewClient
	{

		private int position;
		private MessageContainerHolder holder;

		public MessageWebViewClient(int position, MessageContainerHolder holder)
		{
			super();
			this.position = position;
			this.holder = holder;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean overrideUrl = true;

			// a link in the message body was followed
			lastScrollPosition = 3;
			// While set, the separate-view callback is held back until onResume.
			isRefreshing = true;

			// tel links open the dialer; geo links open in a matching app.
			if (url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if (url.startsWith("geo:"))
			{
				Utils.launchUrl(getActivity(), url);
			} else if (null != url && url.startsWith("http://aol_smlink_deventnum_"))
			{
				// Calendar links add an event instead of opening a page.
				addToCalendar(url);
				return overrideUrl;
			} else if (null != url && accessibilityEnabled && url.startsWith("about"))
			{
				isRefreshing = false;
				return overrideUrl;
			} else if (null != url && url.startsWith("http://") || url.startsWith("https://"))
			{
				// Web links go through validation when the message is known.
				FullMailMessage message = messageStore.getMessage(position);
				if (message != null)
				{
					validateLink(view, holder, message, url);
				} else
				{
					Utils.launchUrl(getActivity(), url);
				}
				return overrideUrl;
			}
			// Everything else goes to handleMailtoUrl, which also opens non-mailto URLs.
			overrideUrl = handleMailtoUrl(view, url);
			return overrideUrl;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			super.onScaleChanged(view, oldScale, newScale);

			// The view is an AltoWebView, which resizes its height for the new scale.
			AltoWebView webView = (AltoWebView) view;
			if (null != webView)
			{
				webView.updateLayoutHeight(oldScale, newScale);
			}
		}
	}

	/**
	 * Opens the gallery with every attachment except part id "-99". The attachment's getSize value
	 * is passed as MessageGid and its part id as AssetId.
	 */
	class AttachmentClickListener implements View.OnClickListener
	{
		FullMailMessage message;
		AttachmentLink attachment;

		public AttachmentClickListener(FullMailMessage message, AttachmentLink attachment)
		{
			this.message = message;
			this.attachment = attachment;
		}

		@Override
		public void onClick(View v)
		{
			if (message != null)
			{
				ArrayList galleryItems = new ArrayList<AttachmentLink>();
				ArrayList<AttachmentLink> attachments = message.getAttachments2();
				for (int index = 0; index < attachments.size(); index++)
				{
					AttachmentLink item = attachments.get(index);
					if (item != null && !item.getPartId().equalsIgnoreCase("-99"))
					{
						galleryItems.add(item);
					}
				}
				Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
				intent.putExtra("AttachmentListExtra", galleryItems);
				intent.putExtra("AccountId", message.getAccountIndex());
				intent.putExtra("MessageGid", attachment.getSize());
				intent.putExtra("AssetId", attachment.getPartId());
				startActivity(intent);
			}
		}
	}

	/**
	 * Per-message overflow menu. The flags field holds the message's account index; item ids reuse
	 * handleAction's codes but are handled here.
	 */
	private class OverflowMenuListener implements View.OnClickListener {

		private FullMailMessage message;
		private int position;
		private int flags;
		private boolean allowReplyAll;

		public OverflowMenuListener(FullMailMessage message, boolean replyAll) {
			this.message = message;
			this.position = message.getLocalId();
			this.flags = message.getAccountIndex();
			this.allowReplyAll = replyAll;
		}

		@Override
		public void onClick(View view)
		{
			// The menu opens only while no load is marked for the message.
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
					
					// Star and read items appear only in a thread of more than one message,
					// labelled for the action they perform.
					if (messageStore.getMessageCount() > 1) {
						int stringId;
						
						stringId = msg.isFlagged() ? R.string.actionbar_option_mark_as_unstarred : R.string.actionbar_option_mark_as_starred;
						popup.getMenu().add(0, 8, 0, getResources().getString(stringId));

						stringId = msg.isSeen() ? R.string.actionbar_option_mark_as_unread: R.string.actionbar_option_mark_as_read;
						popup.getMenu().add(0, 102, 0, getResources().getString(stringId));
					}

					if (canOfferUnsubscribe(msg)) {
						popup.getMenu().add(0, 135, 0, getResources().getString(R.string.actionbar_unsubscribe));
					}
					
					popup.getMenu().add(0, 137, 0, getResources().getString(R.string.actionbar_option_create_event));
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						popup.getMenu().add(0, 127, 0, getResources().getString(R.string.actionbar_option_print));
					}
					
					if (isTaskRunning()) {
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
									shareMessageText(position);
									break;

								case 135:
									confirmUnsubscribe(messageStore.getMessage(position));
									break;

								case 102: {
									FullMailMessage selected = messageStore.getMessage(position);
									if (selected != null) {
										AppGlobals.getSession().getEditMessagesManager().addMessage(new SelectedMessage(selected), getMessageListType());
										AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(false);
										MessageActionManager.getInstance().markReadUnread(!selected.isSeen());
									
										actionHandler.showStatus(viewMode == RowItem.TYPE_TERTIARY ? true : false, accountEmail);
									}
									break;
								}

								case 124:
									saveAttachments(message, activeFolder);
									break;
									
								case 127: {
									FullMailMessage selected = messageStore.getMessage(position);
									if (selected != null) {
										boolean bodyMissing;
										if (selected.getAccountId() == null) {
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
									snoozeMessage(message);
									break;
									
								default:
									// The compose items 36, 37 and 38 reach openCompose with the
									// account index and the reply-all flag.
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

	/**
	 * Click handler of a collapsed row. A draft opens compose in mode 4 unless the send queue
	 * reports it busy. Another message opens in place: a row not yet rendered gets a holder and a
	 * load, while a rendered one is marked read if needed. Attachments are shown 10 ms later.
	 */
	class OpenItemListener implements View.OnClickListener {

		private int position;
		
		public OpenItemListener(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View view)
		{
			FullMailMessage message = messageStore.getMessage(position);
			
			if (message == null && position == selectedMessageId && currentMessage != null
					&& "DRAFTS".equalsIgnoreCase(currentMessage.getFolder())) {
				message = currentMessage;
			}
			
			if (message != null && "DRAFTS".equalsIgnoreCase(message.getFolder())) {
				//open Draft Message
				if (AppGlobals.getSession().getSendQueue().isDraftSendable(getActivity(), account.getAccountId(), position)) {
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
				
				// The seen set is filled when a body has been rendered, so this tests whether a
				// holder and body exist yet.
				if (!messageStore.isSeen(position)) {
					ensureHolder(position);
				} else {
					FullMailMessage message2 = messageStore.getMessage(position);
					if (message2 != null) {
						boolean seen = message2.isSeen();
						// A rendered but unread message is marked read through the action manager
						// and in memory.
						if (!seen) {
							AppGlobals.getSession().getEditMessagesManager().addMessage(new SelectedMessage(message2), 1);
							AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(false);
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
				
				AppGlobals.getSession().getMessageCache().store(clickedMessage);
				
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
}
