package com.garrobex.mobile.mail.ui.message;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.MessageActionHandler;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.event.NoopEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.ui.AttachmentGalleryActivity;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.signin.ViewerActivity;
import com.garrobex.mobile.mail.utils.FileUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AltoScrollView;
import com.garrobex.mobile.mail.widget.AltoWebView;
import com.garrobex.mobile.mail.widget.WebViewInterface;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.ComposeCallback;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

// Shows the messages of a conversation: rendering of message rows, the print
// page, link and attachment handling, and the click listeners for those actions.
@TargetApi(14)
public class MessageFragment extends BaseFragment
		implements
			View.OnTouchListener,
			LifecycleListener,
			AltoScrollView.ScrollListener,
			WebViewInterface.CommandCallback,
			ComposeCallback
{
	class BodyLoader
	{
		private WebView webView;
		private FullMailMessage message;
		private String body;
		private WeakReference<MessageContainerHolder> holder;

		public void bind(WebView webView, MessageContainerHolder holder, FullMailMessage message, String body)
		{
			this.body = body;
			this.webView = webView;
			this.message = message;
			this.holder = new WeakReference<MessageContainerHolder>(holder);
		}
	}

	private class DelayedClickListener implements View.OnClickListener
	{
		protected int position;
		protected int messageId;
		protected boolean expanded;
		protected int flags;

		public DelayedClickListener(int position, int messageId, boolean expanded, int flags)
		{
			this.position = position;
			this.messageId = messageId;
			this.expanded = expanded;
			this.flags = flags;
		}

		@Override
		public void onClick(View v)
		{
			if (isCollapsed(this.position))
			{
				v.postDelayed(new Runnable() {

					@Override
					public void run()
					{
						openCompose(position, messageId, expanded, flags);
					}}, 200L);
			}
		}
	}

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
	public void onClearSelectionRequest()
	{
		clearSelection();
	}

	@Override
	public void onShowSelectionBarRequest()
	{
		showSelectionBar();
	}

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
				AppGlobals.getSession().getMessageListController().refresh(true);
			}
		}
	}

	public boolean isSelectionEnabled()
	{
		return false;
	}

	private void hideFab()
	{
		composeButton.setVisibility(View.GONE);
		fabHidden = true;
	}

	private class SelectClickListener implements View.OnClickListener
	{
		private int position;

		public SelectClickListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			if (isCollapsed(position))
			{
				SparseArray<FullMailMessage> items = new SparseArray<FullMailMessage>();
				if (Utils.isSendAllowed(conversationId))
				{
					if (messageStore != null)
					{
						ArrayList<AttachmentLink> attachments = messageStore.collectAttachments();
						if ((attachments != null) && (attachments.size() > 0))
						{
							items = getMessages();
						}
					}
				} else
				{
					FullMailMessage message = messageStore.getMessage(position);

					if (null != message)
					{
						ArrayList<AttachmentLink> attachments = message.getAttachments();
						if ((attachments != null) && (attachments.size() > 0))
						{
							items.put(message.getLocalId(), message);
						}
					}
				}

				if (null != items && items.size() > 0)
				{
					actionHandler.showItems(items);
				}
			}
		}
	}

	public static final String[] MESSAGE_COLUMNS = new String[] { "_id", //0
			"lid", //1
			"date", //2
			"cid", //3
			"aid", //4
			"gid", //5
			"seen", //6
			"flagged", //7
			"subject", //8
			"from_email", //9
			"from_name", //10
			"to_email", //11
			"to_name",//12
			"attachmentCount",//13
			"folder_name", //14
			"goodmail", //15
			"hasEmbededImages",//16
			"body",//17
			"show_images",//18
			"enable_links" //19
	};

	public static final String[] MESSAGE_COLUMNS_WITH_SNIPPET = new String[] { "_id", //0
		"lid", //1
		"date", //2
		"cid", //3
		"aid", //4
		"gid", //5
		"seen", //6
		"flagged", //7
		"subject", //8
		"snippet", //9
		"from_email", //10
		"from_name", //11
		"to_email", //12
		"to_name",//13
		"attachmentCount",//14
		"folder_name", //15
		"goodmail", //16
		"hasEmbededImages",//17
		"body",//18
		"show_images",//19
		"enable_links" //20
};

	private int accountId = 0;
	private int selectedMessageId;
	private String accountEmail;
	boolean loaded = false;
	private MessageListState messageStore;
	private int viewMode = RowItem.TYPE_TERTIARY;
	private LayoutInflater layoutInflater;
	Hashtable<String, AttachmentView> attachmentViews;
	SparseArray<String> attachmentNames = new SparseArray<String>();
	private boolean fabHidden = false;
	private FloatingActionButton composeButton;
	private MessageActionHandler actionHandler;
	private int lastScrollPosition;
	private boolean isRefreshing;
	private TextView headerTitleView;
	private TextView headerSubtitleView;
	LinearLayout messagesLayout;
	LinearLayout headerLayout;
	TextView footerTextView;
	Runnable pendingRunnable;

	Handler handler2 = new Handler();
	Hashtable<String, MessageEntry> attachmentStates = new Hashtable<String, MessageEntry>();

	BodyLoader bodyLoader = new BodyLoader();

	class MessageEntry
	{
		public FullMailMessage message;
		public String subject;
		public AttachmentLink attachment;
		protected MessageContainerHolder holder;

		MessageEntry(FullMailMessage message, MessageContainerHolder holder, String subject, AttachmentLink attachment)
		{
			this.subject = subject;
			this.attachment = attachment;
			this.message = message;
			this.holder = holder;
		}

		public void clear()
		{
			subject = null;
			attachment = null;
			message = null;
			holder = null;
		}
	}

	class MessageClickListener implements View.OnClickListener
	{
		private int position;
		private MessageContainerHolder holder;

		public MessageClickListener(int position, MessageContainerHolder holder)
		{
			this.position = position;
			this.holder = holder;
		}

		@Override
		public void onClick(View v)
		{
			if (AppGlobals.getSession().isSignedIn())
			{
				reloadMessage(position, holder);
			} else
			{
				promptSignIn();
			}
		}
	}

	private class CollapseClickListener implements View.OnClickListener
	{
		private int position;
		private CollapsedMessageHolder collapsedHolder;
		private MessageContainerHolder holder;

		public CollapseClickListener(int position, MessageContainerHolder holder, CollapsedMessageHolder collapsedHolder)
		{
			this.position = position;
			this.collapsedHolder = collapsedHolder;
			this.holder = holder;
		}

		@Override
		public void onClick(View v)
		{
			if (null != collapsedHolder && null != holder && (position != selectedMessageId))
			{
				setMessageStateAt(collapsedHolder, position);
				collapsedHolder.getView().setVisibility(View.VISIBLE);
				holder.getContainer().setVisibility(View.GONE);
			}
		}
	}

	private class ShowImagesClickListener implements View.OnClickListener
	{
		private int position;
		private WeakReference<MessageContainerHolder> holderRef;

		public ShowImagesClickListener(int position, MessageContainerHolder holder)
		{
			this.position = position;
			this.holderRef = new WeakReference<MessageContainerHolder>(holder);
		}

		@Override
		public void onClick(View v)
		{
			if (isCollapsed(position) && (null != holderRef))
			{
				MessageContainerHolder messageHolder = holderRef.get();
				if (null != messageHolder)
				{
					// hide the show-images option
					messageHolder.getEmbeddedImagesView().setVisibility(View.GONE);

					MessageFilter.getInstance().block(position);
					messageHolder.getWebView().getSettings().setLoadsImagesAutomatically(true);

					// update the message params and reload the message body
					FullMailMessage message = messageStore.getMessage(position);
					showImagesFor(message);

					Metrics.trackAction("Read Message - Show Images", account);
					loadBody2(message, messageHolder, "show");
				}
			}
		}
	}

	EventListener<NoopEvent> folderChangeListener = new EventListener<NoopEvent>(NoopEvent.class) {

		@Override
		public boolean onEvent(NoopEvent event)
		{
			MessageFragment.this.clearSelection();
			return false;
		}
	};

	String getDateText(FullMailMessage message)
	{
		String msgDate;

		if (message.getTimestamp() > 0L)
		{
			Date d = new Date();
			d.setTime(message.getTimestamp());
			String format = getString(R.string.date_format_expaded_message_not_current_year);

			SimpleDateFormat dateFormatter = new SimpleDateFormat(format, AppGlobals.getLocale());
			msgDate = dateFormatter.format(d);
		} else
		{
			msgDate = message.getDateString();
			if (TextUtils.isEmpty(msgDate))
			{
				msgDate = "";
			}
		}
		return msgDate;
	}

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
					String addressText = address.getEmail();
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

	private String getMessageBody(FullMailMessage message)
	{
		String value = "";
		if (null != message)
		{
			Account account = AppGlobals.getSession().getAccountManager().getAccount(message.getAccountId());

			value = message.getBody();
			if (!TextUtils.isEmpty(value))
			{
				value = Utils.prepareBodyHtml(message, Utils.replaceSmartLinks(message, value));
				value = AppGlobals.getSession().getBodyFormatter().format(value, message, account);

				final String attachmentIdentifier = "<div id='AOLImageAttachmentHeader'";
				if (value.contains(attachmentIdentifier))
				{
					value = value.substring(0, value.indexOf(attachmentIdentifier));
				}
			}
		}
		return value;
	}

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

			EmailAddress fromAddress = message.getFrom();
			String from_email = ((null != fromAddress) ? fromAddress.getName() : "") + "<"
					+ ((null != fromAddress) ? fromAddress.getEmail() : "") + ">";
			params.put("from_value", from_email);

			StringBuilder classValue = new StringBuilder();
			params.put("to_value", formatAddresses(message.getTo()));

			ArrayList<EmailAddress> ccAddresses = message.getCc();
			String ccValue = formatAddresses(ccAddresses);
			params.put("cc_value", formatAddresses(ccAddresses));
			if (TextUtils.isEmpty(ccValue))
			{
				classValue.append("aol-print-no-cc");
			}

			String bccValue = formatAddresses(message.getBcc());
			params.put("bcc_value", bccValue);
			if (TextUtils.isEmpty(bccValue))
			{
				classValue.append(" aol-print-no-bcc");
			}

			ArrayList<AttachmentLink> attachments = message.getAttachments();
			String attachmentsValue = Utils.joinRecipients(attachments);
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

	private void updateVisibilityAt(int position)
	{
		setMessageVisibility(position, position != messageStore.getLastId());
	}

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
				data = FileUtils.getUriForFile(getActivity(), "com.garrobex.mobile.altomail.fileprovider", photoFile);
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
								Utils.launchUrl2(getActivity(), url);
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
			isRefreshing = true;

			if (url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} else if (url.startsWith("geo:"))
			{
				Utils.launchUrl2(getActivity(), url);
			} else if (null != url && url.startsWith("http://aol_smlink_deventnum_"))
			{
				addToCalendar(url);
				return overrideUrl;
			} else if (null != url && accessibilityEnabled && url.startsWith("about"))
			{
				isRefreshing = false;
				return overrideUrl;
			} else if (null != url && url.startsWith("http://") || url.startsWith("https://"))
			{
				FullMailMessage message = messageStore.getMessage(position);
				if (message != null)
				{
					validateLink(view, holder, message, url);
				} else
				{
					Utils.launchUrl2(getActivity(), url);
				}
				return overrideUrl;
			}
			overrideUrl = handleMailtoUrl(view, url);
			return overrideUrl;
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			super.onScaleChanged(view, oldScale, newScale);

			AltoWebView webView = (AltoWebView) view;
			if (null != webView)
			{
				webView.updateLayoutHeight(oldScale, newScale);
			}
		}
	}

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
				ArrayList<AttachmentLink> attachments = message.getAttachments();
				for (int index = 0; index < attachments.size(); index++)
				{
					AttachmentLink item = attachments.get(index);
					if (item != null && !item.getAssetId().equalsIgnoreCase("-99"))
					{
						galleryItems.add(item);
					}
				}
				Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
				intent.putExtra("AttachmentListExtra", galleryItems);
				intent.putExtra("AccountId", message.getAccountId());
				intent.putExtra("MessageGid", attachment.getMessageGid());
				intent.putExtra("AssetId", attachment.getAssetId());
				startActivity(intent);
			}
		}
	}

}
