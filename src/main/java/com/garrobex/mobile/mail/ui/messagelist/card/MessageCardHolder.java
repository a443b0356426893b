/*
 * Fills one message-list row from a MessageRecord and connects the row's touch and click handlers
 * to the list's ViewState and the session's edit-messages manager. The constructor looks up the
 * child views once. bind then sets the swipe and action flags and the selection state, shown by
 * checkbox, avatar, or background color on tablets. It also sets the read, reply/forward,
 * attachment and star indicators, the sender line, the conversation count, the time or popped
 * banner, and the account color. Sender text comes from the record, from a stored message body in
 * sent lists, or from an asynchronous participant query whose result is cached in MessageCache.
 * Avatars start as a letter drawable and may be replaced by a contact photo found on a background
 * thread and loaded with Picasso; view tags link each asynchronous result to the record the row
 * currently shows.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.image.AvatarManager;
import com.garrobex.mobile.mail.models.MessageCache;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mail.widget.MessageListItemLayout;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.account.AccountManager;
import com.garrobex.mobile.mailcore.account.MailMessage;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.cache.ComposeQueryHandler;
import com.garrobex.mobile.mailcore.cache.MessageJsonWriter;
import com.garrobex.mobile.mailcore.cache.QueryHelper;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.MailFolder;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract row holder tied to one inflated row view. bind can run again with another record on the
 * same views, so each indicator branch sets both its shown and its hidden state rather than
 * relying on layout defaults.
 */
public abstract class MessageCardHolder
{
    View itemView; // the rootview of the infalted card layout
    Context context;

    protected View dividerView;
    protected ViewGroup contentLayout;
    protected View actionsView;
    protected CheckBox actionsButton;
    protected View checkboxDivider;
    protected View rootView;
    LinearLayout singleButtonLayout;
    LinearLayout primaryButtonLayout;
    LinearLayout secondaryButtonLayout;
    LinearLayout priorityButtonLayout;
    private AolCustomTextView timeText;
    private View starContainer;
    private ImageView starImage;
    private ImageView attachmentImage;
    private ImageView replyForwardImage;
    private View replyContainer;
    private ImageView colorRing;
    private View colorBar;
    /**
     * Record passed to the last bind call; getMessage and getItem both return it, and it is null
     * before the first bind.
     */
    MessageRecord message;
    protected ViewState listConfig;

    private ImageView certifiedImage;
    private TextView conversationCountText;
    private View conversationCountContainer;
    private View unreadStatusView;

    protected AolCustomTextView fromText;

    protected ViewStub snoozedStub;
    protected View snoozedContainer;
    protected TextView snoozedText;
    protected View alarmIcon;
    /**
     * Record used by loadParticipants, the participant listener and getDisplayName; it must be set
     * before loadParticipants runs, since both that method and the listener dereference it.
     */
    protected MessageRecord cardMessage;
    private View flagsContainer;
    View moreButtonLayout;
    /**
     * Starts true and is flipped only by expand and collapse, which setContentVisible calls when
     * the popped banner replaces or restores the row content.
     */
    boolean expanded = true;
    /**
     * Once suppressActions sets this, it stays set for the life of the holder; only
     * isActionsSuppressed reads it.
     */
    boolean actionsSuppressed = false;
    /**
     * Returned by canShowActions, which updateCheckboxVisibility needs to be true before it shows
     * the checkbox.
     */
    protected boolean actionsEnabled = true;
    /**
     * Row height saved by updateSnoozeHeight just before it shrinks the row to 1 pixel, and
     * written back when the row no longer qualifies; 0 until the first measurement.
     */
    int headerHeight = 0;

    /**
     * Conversation size copied from the record in bind, or 0 when bind gets a null record.
     */
    protected int threadCount = 0;
    protected int position;

    ImageView avatarImage;
    View avatarContainer;

    /**
     * Looks up every child view once. A layout without a given id leaves that field null.
     * timeText, starImage, attachmentImage, unreadStatusView, fromText and the button layouts are
     * later used without null checks, so any layout given to this holder must contain those ids.
     */
    public MessageCardHolder(View v, Context context, ViewState listConfig)
    {

        this.context = context;
        this.itemView = v;
  
        contentLayout = (ViewGroup)v.findViewById(R.id.message_list_item_layout);
        actionsView = v.findViewById(R.id.actions_view);
        rootView = v;
        actionsButton = (CheckBox)v.findViewById(R.id.message_actions_button);
        checkboxDivider = v.findViewById(R.id.message_checkbox_content_divider);
        singleButtonLayout = (LinearLayout)v.findViewById(R.id.single_button_layout);
        moreButtonLayout = v.findViewById(R.id.more_button_layout);
        primaryButtonLayout = (LinearLayout)v.findViewById(R.id.primary_button_layout);
        secondaryButtonLayout = (LinearLayout)v.findViewById(R.id.secondary_button_layout);
        priorityButtonLayout = (LinearLayout)v.findViewById(R.id.priority_button_layout);
        certifiedImage = (ImageView)v.findViewById(R.id.message_item_image_certified);
        conversationCountText = (TextView)v.findViewById(R.id.conversation_count_text);
        conversationCountContainer = v.findViewById(R.id.conversation_count_text_container);
        timeText = (AolCustomTextView)v.findViewById(R.id.message_item_time);
        // Forced visible here; later binds only change its text, never its visibility.
        timeText.setVisibility(View.VISIBLE);
        starImage = (ImageView)v.findViewById(R.id.message_item_star);
        starContainer = v.findViewById(R.id.message_item_star_container);
        attachmentImage = (ImageView)v.findViewById(R.id.message_item_image_attachment);
        replyForwardImage = (ImageView)v.findViewById(R.id.message_item_image_reply_forward);
        replyContainer = v.findViewById(R.id.message_item_reply_container);
        colorRing = (ImageView)v.findViewById(R.id.color_code_ring);
        colorBar = v.findViewById(R.id.color_code_bar);

        // set star and attatchment color in dark theme
        if (ThemeManager.isDarkTheme())
        {
            Drawable starDrawable = starImage.getDrawable();
            if (starDrawable != null)
            {
                // mutate gives this view its own drawable state, so the dark-theme tint does not
                // spread to other views that load the same drawable resource.
                starDrawable.mutate();
                int color = context.getResources().getColor(R.color.dark_message_list_item_star_color);
                starDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            Drawable attachmentDrawable = attachmentImage.getDrawable();
            if (attachmentDrawable != null)
            {
                attachmentDrawable.mutate();
                int color = context.getResources().getColor(R.color.dark_message_list_item_attachment_color);
                attachmentDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }

        // 8 is the same value that bindActionButton handles as the star/unstar action.
        starImage.setTag(8);

        unreadStatusView = v.findViewById(R.id.message_unread_status_view);
        fromText = (AolCustomTextView)v.findViewById(R.id.message_item_from);
        snoozedStub = (ViewStub)v.findViewById(R.id.stub_more_snoozed_container);
        alarmIcon = v.findViewById(R.id.alarm_icon);
        dividerView = v.findViewById(R.id.message_divider);
        flagsContainer = v.findViewById(R.id.message_flags_container);
        this.listConfig = listConfig;
        avatarImage = (ImageView)v.findViewById(R.id.message_item_content_avatar);
        avatarContainer = v.findViewById(R.id.avatar_contaner);
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    /**
     * Shows an account color only when color coding is on, more than one account exists, and the
     * active account is aggregated. Otherwise both the ring and the bar are hidden. The color
     * string must start with '#': a value beginning with '#' is parsed, while an empty string,
     * null, or a plain color name hides both views. The preference isAccountColorStyle(true)
     * chooses between the ring and the bar.
     */
    public void setAccountColor(MessageRecord cardMessage)
    {
        AccountManager am = AppGlobals.getSession().getAccountManager();
        // With neither the ring nor the bar in the layout, there is nothing to color.
        if (colorRing == null && colorBar == null)
        {
            return;
        }
        if (AppGlobals.getSession().isColorCodingEnabled() && am != null && am.getAccounts() != null
                && am.getAccounts().size() > 1)
        {
            Account activeAccount = AppGlobals.getSession().getActiveAccount(true);
            if (activeAccount != null && activeAccount.isAggregated())
            {
                String strColor = null;
                Account a = null;
                // The account is found by the record's aid. If no account matches, strColor stays
                // null and the else branch hides both views.
                a = AppGlobals.getSession().getAccountManager().findAccountById(cardMessage.getAid());
                if (a != null)
                {
                    strColor = Utils.getAccountColor(a);
                }

                try
                {
                    if (!TextUtils.isEmpty(strColor) && strColor.indexOf("#") == 0)
                    {
                        int accountColor = Color.parseColor(strColor);
                        if (AppGlobals.getSession().getPreferences(context).isAccountColorStyle(true))
                        {
                            colorBar.setVisibility(View.GONE);
                            colorRing.setVisibility(View.VISIBLE);
                            // Setting the resource first and then mutating the GradientDrawable
                            // keeps setColor and setStroke from changing the shared drawable that
                            // other rows use.
                            colorRing.setBackgroundResource(R.drawable.color_code_ring);
                            ((GradientDrawable)colorRing.getBackground()).mutate();
                            ((GradientDrawable)colorRing.getBackground()).setColor(accountColor);
                            ((GradientDrawable)colorRing.getBackground()).setStroke(1, accountColor);
                        }
                        else
                        {
                            colorRing.setVisibility(View.GONE);
                            colorBar.setVisibility(View.VISIBLE);
                            colorBar.setBackgroundColor(accountColor);
                        }
                    }
                    else
                    {
                        // color bar is not applied
                        colorBar.setVisibility(View.GONE);
                        colorRing.setVisibility(View.GONE);
                    }
                }
                catch (Exception e)
                {
                    // If parseColor throws, the string is logged and both views keep the
                    // visibility they had before this call.
                    Utils.logException(new Exception("CardHolder.setAccountColor() Color.parseColor(strColor), strColor:" + strColor));
                }
            }
            else
            {
                // color bar is not applied
                colorBar.setVisibility(View.GONE);
                colorRing.setVisibility(View.GONE);
            }
        }
        else
        {
            // color bar is not applied
            colorRing.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
        }
    }

    public MessageRecord getMessage()
    {
        return message;
    }

    public ViewGroup getContentLayout()
    {
        return contentLayout;
    }

    public CheckBox getActionsButton()
    {
        return actionsButton;
    }

    public View getActionsView()
    {
        return actionsView;
    }

    /**
     * Main entry for a row. message must be non-null; only the threadCount line tolerates null.
     * Order: action flags, checkbox visibility, avatar state, swipe and archive flags, selection
     * state, click and touch listeners, button labels, indicators, sender text, conversation
     * count, time, and account color last. Each call resets state a reused row may carry from its
     * previous record.
     */
    public void bind(MessageRecord message)
    {
        this.message = message;

        threadCount = this.message != null ? this.message.getConvCount() : 0;

        updateActions(message);

        updateCheckboxVisibility();

        // A new SelectedMessage per bind. It is the key checked against the edit-messages manager,
        // and the click and touch listeners capture it.
        SelectedMessage item = new SelectedMessage(message);

        // bind avatar selection state
        bindAvatarSelection(message);

        ((MessageListItemLayout)rootView).setNoSnooze(!listConfig.areSwipeActionsEnabled());
        ((MessageListItemLayout)rootView).setArchiveVisibility(listConfig.canArchive(), listConfig.canArchive());
        ((MessageListItemLayout)rootView).setActionFlags(!message.isSnoozed(), !"SPAM".equalsIgnoreCase(message.getFolderName()),
                                                         !message.isSeen(), !message.isFlagged(), message.isPopped(), getPosition());

        // A focusable CheckBox inside a list row takes focus and stops the row from getting item
        // clicks, so it is made non-focusable.
        actionsButton.setFocusable(false);

        // Selection mode flag. It chooses between the inverted and the direct manager lookup, and
        // on tablets it also decides whether containsAttachment may highlight the row.
        boolean visible = listConfig.isSelectionEnabled();
        boolean isSelected;
        if (visible)
        {
            // When listConfig.isSelectionEnabled() is true, the selection manager's answer is inverted.
            isSelected = !AppGlobals.getSession().getEditMessagesManager().containsMessage(item);
        }
        else
        {
            isSelected = AppGlobals.getSession().getEditMessagesManager().containsMessage(item);
        }

        // only for tablet, the selection is also shown by the background color
        if (AppGlobals.isTabletLayout())
        {
            // On tablets, outside selection mode, a row for which
            // listConfig.containsAttachment(item) is true gets the selected background. The
            // checkbox is not checked in this case.
            if (!visible && listConfig.containsAttachment(item))
            {
                contentLayout.setSelected(true);
                contentLayout.setPressed(true);
                int colorId = ThemeManager.isDarkTheme() ? R.color.dark_message_list_item_selected_color :
                              R.color.message_list_item_selected_color;
                contentLayout.setBackgroundColor(context.getResources().getColor(colorId));
            }
            else if (isSelected)
            {
                contentLayout.setSelected(true);
                actionsButton.setChecked(true);
                contentLayout.setPressed(true);
                int colorId = ThemeManager.isDarkTheme() ? R.color.dark_message_list_item_selected_color :
                              R.color.message_list_item_selected_color;
                contentLayout.setBackgroundColor(context.getResources().getColor(colorId));
            }
            else
            {
                contentLayout.setSelected(false);
                contentLayout.setPressed(false);
                actionsButton.setChecked(false);
                // Unselected tablet rows get the theme background explicitly, because a reused row
                // may still carry the selected color.
                int colorId = ThemeManager.isDarkTheme() ? R.color.dark_theme_background_color : R.color.white;
                contentLayout.setBackgroundColor(context.getResources().getColor(colorId));
            }
        }
        else if (isSelected)
        {
            // On phones, selection shows only through the selected state and the checkbox; the
            // background color is never set here.
            contentLayout.setSelected(true);
            actionsButton.setChecked(true);
        }
        else
        {
            contentLayout.setSelected(false);
            actionsButton.setChecked(false);
        }

        // Listeners are recreated on each bind so they capture the SelectedMessage of the record
        // now shown, not the one a reused row showed before.
        bindActions(item, itemView);
        setTouchListener(item);
        // Each layout's label depends on its Integer tag; layouts without a tag are left as they
        // are.
        bindActionButton(message, singleButtonLayout);
        bindActionButton(message, primaryButtonLayout);
        bindActionButton(message, secondaryButtonLayout);
        bindActionButton(message, priorityButtonLayout);

        if (certifiedImage != null)
        {
            certifiedImage.setVisibility(message.isCertified() || message.isCertified() ? View.VISIBLE : View.GONE);
        }

        // Unread rows get a bold sender with no top padding, and read rows get a regular sender
        // with the header padding. Both branches set the padding because a reused row may have
        // either one.
        if (!message.isSeen())
        {
            unreadStatusView.setVisibility(View.VISIBLE);
            unreadStatusView.setContentDescription(context.getString(R.string.unread_message)); // for accessibility
            fromText.loadTypefaceByName(context,
                                        context.getString(R.string.customFontFamily_roboto),
                                        context.getString(R.string.customFontType_bold));
            fromText.setPadding(0, 0, 0, 0);
        }
        else
        {
            unreadStatusView.setVisibility(View.GONE);
            fromText.loadTypefaceByName(context,
                                        context.getString(R.string.customFontFamily_roboto),
                                        context.getString(R.string.customFontType_regular));
            // getDimension returns pixels as a float; the cast drops the fraction.
            int paddingTop = (int)context.getResources().getDimension(R.dimen.message_item_header_padding);
            fromText.setPadding(0, paddingTop, 0, 0);
        }

        boolean isReply = message.isAnswered();
        boolean isForward = message.isForwarded();

        // Reply takes precedence: a message that is both answered and forwarded shows only the
        // reply icon.
        if (isReply)
        {
            replyContainer.setVisibility(View.VISIBLE);
            replyForwardImage.setVisibility(View.VISIBLE);
            replyForwardImage.setImageResource(R.drawable.icon_msglist_reply_gray);
            replyForwardImage.setContentDescription(context.getString(R.string.replied_message));
        }
        else if (isForward)
        {
            replyContainer.setVisibility(View.VISIBLE);
            replyForwardImage.setVisibility(View.VISIBLE);
            replyForwardImage.setImageResource(R.drawable.icon_msglist_forward_gray);
            replyForwardImage.setContentDescription(context.getString(R.string.forwarded_message));
        }
        else
        {
            // Clearing the description keeps accessibility from announcing a reply or forward
            // state left over from the previous record.
            replyForwardImage.setContentDescription(null);
            if (replyContainer != null)
            {
                replyContainer.setVisibility(View.GONE);
            }
            if (replyForwardImage != null)
            {
                replyForwardImage.setVisibility(View.GONE);
            }

        }

        boolean hasAttachment = false;

        if (message.getAttachmentCount() > 0)
        {
            hasAttachment = true;
            attachmentImage.setContentDescription(context.getString(R.string.attachment_message)); //for accessibility
            attachmentImage.setVisibility(View.VISIBLE);
        }
        else
        {
            attachmentImage.setContentDescription(null);
            attachmentImage.setVisibility(View.GONE);
        }

        // The star indicator follows the flagged state.
        setStarVisible(message.isFlagged());

        // When the record has a card model, it is cast to CalendarItem and its organizer becomes
        // the sender text. Any non-null card model must therefore be a CalendarItem.
        String cardFrom = null;
        if (this.message.getCardModel() != null)
        {
            cardFrom = ((CalendarItem)this.message.getCardModel()).getOrganizer();
        }

        setFromText(message, cardFrom);

        // The non-short-circuit | makes updateConversationCount run even when an earlier operand
        // is already true, so the count view is refreshed on every bind.
        boolean changed = message.isFlagged() | hasAttachment
                | updateConversationCount(this, message.getConvCount(), message.isSeen());

        bindTimestamp(message, item);
        setAccountColor(message);

    }

    /**
     * A popped record shows its pop date, the popped circle and the alarm icon. If the record also
     * matches the session's popped pair on both aid and lid, the row content is hidden and a
     * banner reading "<count> <more popped>" takes its place. For example, a popped count of 3
     * gives "3 " followed by that string. Records that are not popped show their own date and
     * always show their content.
     */
    void bindTimestamp(MessageRecord message, SelectedMessage item)
    {
        if (message.isPopped())
        {
            // popped state
            String formatedTime = Utils.formatMessageDate(message.getPopDate());
            timeText.setText(formatedTime);
            unreadStatusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popped_circle));
            alarmIcon.setVisibility(View.VISIBLE);
            Pair<Integer, Integer> poppedPair = AppGlobals.getSession().getEditMessagesManager().getPoppedPair();
            boolean isSelected = false;
            if (poppedPair != null &&
                    poppedPair.first == message.getAid() &&
                    poppedPair.second == message.getLid())
            {
                isSelected = true;
            }
            if (isSelected)
            {
                // A ViewStub can be inflated only once; afterwards it has no parent and a second
                // inflate throws. The inflated view is therefore cached in snoozedContainer and
                // reused on later binds.
                if (snoozedContainer == null && snoozedStub != null)
                {
                    snoozedContainer = snoozedStub.inflate();
                    snoozedText = (TextView)snoozedContainer.findViewById(R.id.more_snoozed_text);
                }
                if (snoozedContainer != null)
                {
                    setContentVisible(false);
                    int poppedCount = AppGlobals.getSession().getEditMessagesManager().getPoppedCount();
                    snoozedText.setText(poppedCount + " " + context.getResources().getString(R.string.more_popped));
                    // Tapping the banner resets the list configuration; a new listener replaces
                    // the old one on each bind.
                    snoozedContainer.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            listConfig.reset();
                        }

                    });
                }
            }
            else
            {
                // Popped but not the session's popped pair: the normal content is shown, and any
                // banner inflated earlier on this reused row is hidden.
                setContentVisible(true);
            }
        }
        else
        {
            // setTime ignores a date of 0 or less, which leaves the previous text in place.
            setTime(message.getDate());
            unreadStatusView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unread_circle));
            alarmIcon.setVisibility(View.GONE);
            setContentVisible(true);
        }
    }

    /**
     * Content and divider are shown together, and the banner, if it has been inflated, takes the
     * opposite visibility. The expanded flag follows the content.
     */
    private void setContentVisible(boolean isContentVisible)
    {
        contentLayout.setVisibility(isContentVisible ? View.VISIBLE : View.GONE);
        dividerView.setVisibility(isContentVisible ? View.VISIBLE : View.GONE);
        if (snoozedContainer != null)
        {
            snoozedContainer.setVisibility(isContentVisible ? View.GONE : View.VISIBLE);
        }
        if (isContentVisible)
        {
            expand();
        }
        else
        {
            collapse();
        }
    }

    /**
     * Writes into the views of holder but reads the label from this holder's listConfig. Returns
     * true only when the count is shown.
     */
    protected boolean updateConversationCount(MessageCardHolder holder, int threadCount, boolean isRead)
    {
        boolean changed = false;
        // The count is shown only in conversation mode and for more than one thread. Example: 4
        // gives the text "4" and the description "4 " plus listConfig.getConvCountLabel().
        if (isSearching() && threadCount > 1)
        {
            holder.conversationCountText.setText("" + threadCount);
            holder.conversationCountContainer.setVisibility(View.VISIBLE);
            holder.conversationCountText.setContentDescription(threadCount + " " + listConfig.getConvCountLabel());

            changed = true;
        }
        else
        {
            holder.conversationCountContainer.setVisibility(View.GONE);
        }

        return changed;
    }

    /**
     * A touch on the star area opens the conversation through ItemTouchListener; it does not
     * toggle the star.
     */
    protected void setTouchListener(SelectedMessage item)
    {
        starImage.setOnTouchListener(new ItemTouchListener(item));
    }

    protected void setTime(long timestamp)
    {
        if (timestamp > 0)
        {
            String formatedTime = Utils.formatMessageDate(timestamp);
            timeText.setText(formatedTime);
        }
    }

    protected void setStarVisible(boolean starred)
    {
        if (starred)
        {
            starImage.setVisibility(View.VISIBLE);
            starContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            starImage.setVisibility(View.GONE);
            starContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Handles touches on the star area for one bound item. It captures that item's read state at
     * bind time.
     */
    public class ItemTouchListener implements View.OnTouchListener
    {
        SelectedMessage item;
        boolean initialState;
        int touchSlop;

        public ItemTouchListener(SelectedMessage item)
        {
            this.item = item;
            // The read state is taken when the listener is created, so openConversation gets the
            // state as it was at bind, before the tap.
            initialState = this.item.isRead();
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev)
        {
            // a release on a selected item is consumed without opening it
            if (ev.getAction() == MotionEvent.ACTION_UP && listConfig.isSelectedAt(this.item.getGroupId()))
            {
                return true;
            }

            int location[] = new int[2];
            v.getLocationOnScreen(location);
            // When the view's left edge is at screen x 0, the event is returned unconsumed so
            // other handlers receive it.
            if (location[0] == 0)
            {
                return false;
            }

            // Down and move events return true so the view keeps getting the gesture; only the
            // release opens the conversation.
            if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                openConversation(item, initialState);
            }
            return true;
        }
    }

    /**
     * One instance is shared by all five button layouts in bindActions; the action comes from the
     * clicked view's Integer tag.
     */
    public class ActionClickListener implements View.OnClickListener
    {
        SelectedMessage item;
        View anchor;

        public ActionClickListener(SelectedMessage item, View anchor)
        {
            this.item = item;
            this.anchor = anchor;
        }

        @Override
        public void onClick(View v)
        {
            // If the item's group is already selected, the click only reports result 1009 with
            // null and leaves the selection unchanged.
            if (listConfig.isSelectedAt(item.getGroupId()))
            {
                listConfig.getListener().onResult(1009, null);
            }
            else
            {
                // Otherwise this item becomes the only selection. It is added with mode 7 in a
                // synced list and 0 otherwise. Per-thread actions are on only in conversation mode
                // when neither lock-dirty flag is set.
                AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
                AppGlobals.getSession().getEditMessagesManager().addMessage(item, listConfig.isSynced() ? 7 : 0);
                boolean isLockDirtyUp = AppGlobals.getSession().isLockDirtyUp();
                boolean isLockDirtyDown = AppGlobals.getSession().isLockDirtyDown();
                AppGlobals.getSession().getEditMessagesManager().setPerThreadAction(AppGlobals.getSession().isConversationMode() && !isLockDirtyUp && !isLockDirtyDown);
                if (v != null)
                {
                    // A click on a view with no tag still replaces the selection but reports no
                    // action.
                    Integer action = (Integer)v.getTag();
                    if (action != null)
                    {
                        // Action 11 in a spam list reports false, action 132 reports the anchor
                        // view, and every other action reports the selected item.
                        if (action == 11 && listConfig.isSpam())
                        {
                            listConfig.getListener().onResult(action, false);
                        }
                        else if (action == 132)
                        {
                            listConfig.getListener().onResult(action, anchor);
                        }
                        else
                        {
                            listConfig.getListener().onResult(action, item);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks a single message read, keyed in the map by the (accountId, localId) pair. The second
     * argument is the negation of the read state captured at bind.
     */
    public void openConversation(SelectedMessage item, boolean state)
    {
        HashMap<Pair<Integer, Integer>, SelectedMessage> itemTable = new HashMap<Pair<Integer, Integer>, SelectedMessage>();
        itemTable.put(Utils.makePair(item.getAccountId(), item.getLocalId()), item);

        // Example: with conversation mode on and no filter, the value is true. With a filter
        // active whose count is 4, it is false. With conversation mode off, it is always false.
        final boolean openItemsOnList = AppGlobals.getSession().isConversationMode()
                                         && (!AppGlobals.getSession().isFilterActive() || AppGlobals.getSession().getActiveFilter().getCount() != 4);
        AppGlobals.getSession().markMessagesRead(itemTable, !state, openItemsOnList,
                                  false, -1, listConfig.isSynced() ? 7 : 0, null, item.getFolder(), null, null, null);
    }

    /**
     * Precedence of the sender text: a non-empty cardFrom is used first. Otherwise a sent list
     * uses getSenderLabel and other lists use the record's display-from. The text is trimmed. In
     * two-line mode with a search query, the matches are highlighted. When every source is empty,
     * the no-recipient string is shown.
     */
    protected void setFromText(MessageRecord cardMessage, String cardFrom)
    {
        if (TextUtils.isEmpty(cardFrom))
        {
            cardFrom = null;
        }

        if (TextUtils.isEmpty(cardFrom))
        {
            if (listConfig.isSent())
            {
                // In sent lists getSenderLabel may read and parse the stored body synchronously,
                // which happens on the thread that calls bind.
                cardFrom = getSenderLabel(cardMessage);
            }
            else
            {
                cardFrom = cardMessage.getDisplayFrom(true);
            }
        }

        if (!TextUtils.isEmpty(cardFrom))
        {
            if (listConfig.isTwoLine() && !TextUtils.isEmpty(listConfig.getSearchQuery()))
            {
                SpannableString span = new SpannableString(highlightMatches(listConfig.getSearchQuery(), cardFrom.trim(), null));
                fromText.setText(span);
            }
            else
            {
                fromText.setText(cardFrom.trim());
            }
        }
        else
        {
            fromText.setText(context.getString(R.string.no_recipient));
        }
    }

    /**
     * Matching ignores case and accents on the content side only. The query is used as passed, so
     * it must already be lower case and accent-free to match. Offsets found in the normalized
     * string are applied to the original content. Example: query "jose" with content "José Ruiz"
     * normalizes to "jose ruiz"; start is 0 and the span from 0 to 4 colors "José". The span color
     * is the int returned by listConfig.getCount().
     */
    public Spannable highlightMatches(String query, String content, Spannable text)
    {
        // Ignore case and accent marks
        String normalized = Normalizer.normalize(content, Normalizer.Form.NFD)
                  .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                  .toLowerCase(AppGlobals.getLocale());
        // A caller-supplied text gets the spans added to it. When nothing matches, even a supplied
        // text is replaced by a fresh unstyled copy of content.
        if (text == null)
        {
            text = new SpannableString(content);
        }
        int start = normalized.indexOf(query);
        if (start < 0)
        {
            text = new SpannableString(content);
        }
        else
        {
            while (start >= 0)
            {
                // Normalization and locale lower-casing can change the string's length, so both
                // ends are clamped to the content length to keep setSpan in range.
                int spanStart = Math.min(start, content.length());
                int spanEnd = Math.min(start + query.length(), content.length());

                text.setSpan(new ForegroundColorSpan(listConfig.getCount()), spanStart,
                             spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The search resumes at spanEnd, so matches do not overlap. The query must be
                // non-empty: an empty query gives spanEnd equal to start, and the loop would never
                // advance. Both callers check for this before calling.
                start = normalized.indexOf(query, spanEnd);
            }
        }

        return text;
    }

    /**
     * Sets reduced actions for drafts, then sets archive visibility by folder: an inbox list uses
     * the preview flag, and any other folder hides archive. bind calls this before its own
     * setArchiveVisibility(canArchive, canArchive), so for rows bound there that later call
     * decides the final archive visibility.
     */
    protected void updateActions(MessageRecord message)
    {
        boolean saved = false;
        String folderName = message.getFolderName();
        // Actions are reduced when listConfig's folder is a drafts name, or when a drafts
        // message has card type 1 or less.
        if (MailFolder.isDraftsName(listConfig.getFolder()) || (MailFolder.isDraftsName(folderName) && message.getCardType() <= 1))
        {
            saved = true;
        }
        ((MessageListItemLayout)rootView).setReducedActions(saved);

        if (MailFolder.isInboxName(listConfig.getFolder()))
        {
            ((MessageListItemLayout)rootView).setArchiveVisibility(listConfig.isPreviewEnabled(), true);
        }
        else
        {
            ((MessageListItemLayout)rootView).setArchiveVisibility(false, false);
        }

    }

    /**
     * Reports the session's conversation mode; updateConversationCount uses it to decide whether
     * the count is shown.
     */
    protected boolean isSearching()
    {
        return AppGlobals.getSession().isConversationMode();
    }

    /**
     * Only stores the flag; no view is changed here.
     */
    public void setSelected(boolean isSelected)
    {
        selected = isSelected;
    }

    public boolean isSelected()
    {
        return selected;
    }
    protected boolean selected;

    /**
     * When avatar selection is on, the avatar acts as the selector and the checkbox stays hidden.
     * Otherwise the checkbox and its divider appear only while listConfig.isLoading() is true and
     * canShowActions allows it.
     */
    protected void updateCheckboxVisibility()
    {
        if (listConfig == null)
        {
            return;
        }
        if (AppGlobals.getSession().isAvatarSelectionEnabled())
        {
            actionsButton.setVisibility(View.GONE);
            checkboxDivider.setVisibility(View.GONE);
        }
        else if (listConfig.isLoading() && canShowActions())
        {
            actionsButton.setVisibility(View.VISIBLE);
            checkboxDivider.setVisibility(View.VISIBLE);
        }
        else
        {
            actionsButton.setVisibility(View.GONE);
            checkboxDivider.setVisibility(View.GONE);
        }
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void collapse()
    {
        expanded = false;
    }

    public void expand()
    {
        expanded = true;
    }

    /**
     * The record this holder was last bound to.
     */
    public MessageRecord getItem()
    {
        return message;
    }

    /**
     * Rows follow the list's swipe setting (off in spam, deleted, sent and drafts).
     */
    public boolean isSwipeable()
    {
        return listConfig != null && listConfig.areSwipeActionsEnabled();
    }

    public boolean isActionsSuppressed()
    {
        return actionsSuppressed;
    }

    public void suppressActions()
    {
        actionsSuppressed = true;
    }

    protected boolean canShowActions()
    {
        return actionsEnabled;
    }

    /**
     * The record's own label is used first; only when it is empty are the stored body and its CC
     * and BCC lists consulted.
     */
    protected String getSenderLabel(MessageRecord message)
    {
        String senderLabel = message.getLabel();
        if (TextUtils.isEmpty(senderLabel))
        {
            senderLabel = loadParticipantLabel(message.getLid(), message.getAid());
        }

        return senderLabel;
    }

    /**
     * Reads the stored body and parses it as a JSON array whose first element becomes a
     * FullMailMessage. Any parse error falls back to the compose-message parser. Either way the
     * first usable CC entry is taken, then the first BCC entry. Returns an empty string when there
     * is no body or no usable entry.
     */
    protected String loadParticipantLabel(int lid, int aid)
    {
        String senderLabel = "";
        String m = QueryHelper.getMessageBody(context.getContentResolver(), aid, lid);
        FullMailMessage fm = null;
        if (!TextUtils.isEmpty(m))
        {
            // Any parse error, such as a body that is not an array or an empty array, leaves fm
            // null and triggers the compose-message fallback.
            try
            {
                JSONArray array = new JSONArray(m);
                JSONObject json = array.getJSONObject(0);
                fm = new FullMailMessage(json, false, false, false, aid);
            }
            catch (Exception e)
            {

            }
        }

        if (fm != null)
        {
            senderLabel = pickDisplayName(fm.getCcList());
            if (TextUtils.isEmpty(senderLabel))
            {
                senderLabel = pickDisplayName(fm.getBccList());
            }
        }
        else
        {
            String body = QueryHelper.getMessageBody(context.getContentResolver(), aid, lid);
            if (!TextUtils.isEmpty(body))
            {
                MailMessage cm = MessageJsonWriter.parseComposeMessage(body, AppGlobals.getSession().getAccountManager().getAccounts(), aid);
                if (cm != null)
                {
                    senderLabel = pickDisplayName(cm.getCcRecipients());
                    if (TextUtils.isEmpty(senderLabel))
                    {
                        senderLabel = pickDisplayName(cm.getBccRecipients());
                    }
                }
            }
        }

        return senderLabel;
    }

    /**
     * The first entry with any data decides the result: its name if present, otherwise its
     * address, even when a later entry has a name. Entries with neither are skipped. A null or
     * empty list gives an empty string.
     */
    protected String pickDisplayName(List<EmailAddress> list)
    {
        if (list != null)
        {
            for (EmailAddress ea : list)
            {
                if (!TextUtils.isEmpty(ea.getName()))
                {
                    return ea.getName();
                }
                if (!TextUtils.isEmpty(ea.getAddress()))
                {
                    return ea.getAddress();
                }
            }
        }

        return "";
    }

    /**
     * When an action is pending and this record's (aid, lid) pair is among the selected messages,
     * the row is measured, its height saved, and its height set to 1. In every other case the
     * saved height is written back. headerHeight is 0 until a collapse has measured it, so a
     * restore before that writes 0.
     */
    protected void updateSnoozeHeight(MessageRecord message)
    {
        if (MessageActionManager.getInstance().hasPendingAction() && listConfig.getSelectedMessages() != null &&
                listConfig.getSelectedMessages().containsKey(Utils.makePair(message.getAid(), message.getLid())))
        {
            int height = measureHeight(itemView);
            headerHeight = height;
            setViewHeight(itemView, 1);
        }
        else
        {
            setViewHeight(itemView, headerHeight);
        }
    }

    private int measureHeight(View rowView)
    {
        Utils.measureView(rowView);
        return rowView.getMeasuredHeight();
    }

    /**
     * All five button layouts share one listener for the current item. They are made non-focusable
     * so the list row still receives item clicks. The checkbox is made non-clickable so taps on it
     * fall through to the row.
     */
    protected void bindActions(SelectedMessage item, View anchor)
    {
        actionsButton.setClickable(false);
        ActionClickListener listener = new ActionClickListener(item, anchor);

        singleButtonLayout.setFocusable(false);
        moreButtonLayout.setFocusable(false);
        primaryButtonLayout.setFocusable(false);
        secondaryButtonLayout.setFocusable(false);
        priorityButtonLayout.setFocusable(false);

        singleButtonLayout.setOnClickListener(listener);
        moreButtonLayout.setOnClickListener(listener);
        primaryButtonLayout.setOnClickListener(listener);
        secondaryButtonLayout.setOnClickListener(listener);
        priorityButtonLayout.setOnClickListener(listener);
    }

    /**
     * The row's layout params must be AbsListView.LayoutParams, or the cast throws. When the row
     * has no params yet, nothing changes. Only the height field is written here.
     */
    protected void setViewHeight(View rowView, int height)
    {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams)rowView.getLayoutParams();
        if (lp != null)
        {
            lp.height = height;
        }
    }

    /**
     * Updates the label of a tagged button to the opposite of the record's current state. Tag 8
     * toggles the star text and icon, 101 toggles read and unread, and 9001 toggles snooze.
     * Example: a flagged record gets the mark-as-unstarred text and the unstar icon. The layout's
     * first child must be a TextView. Any other tag is left unchanged.
     */
    private void bindActionButton(MessageRecord message, LinearLayout layout)
    {
        if (layout.getTag() == null)
        {
            return;
        }
        switch ((Integer)layout.getTag())
        {
            case 8:
                boolean starredValue = false;
                if (message != null)
                {
                    starredValue = message.isFlagged();
                }
                TextView text1 = (TextView)layout.getChildAt(0);
                String starredText = context.getString(starredValue ? R.string.actionbar_option_mark_as_unstarred : R.string.actionbar_option_mark_as_starred);
                text1.setText(starredText);
                text1.setContentDescription(starredText);
                text1.setCompoundDrawablesWithIntrinsicBounds(0, starredValue ? R.drawable.icon_unstar : R.drawable.icon_star, 0, 0);
                break;

            case 101:
                boolean unreadValue = false;
                if (message != null)
                {
                    unreadValue = message.isSeen();
                }
                TextView text2 = (TextView)layout.getChildAt(0);
                String unreadText = context.getString(unreadValue ? R.string.actionbar_option_mark_as_unread : R.string.actionbar_option_mark_as_read);
                text2.setText(unreadText);
                text2.setContentDescription(unreadText);
                break;

            case 9001:
                boolean snoozeValue = false;
                if (message != null)
                {
                    snoozeValue = message.isSnoozed();
                }
                TextView text3 = (TextView)layout.getChildAt(0);
                String snoozeText = context.getString(snoozeValue ? R.string.actionbar_option_unsnooze : R.string.actionbar_option_snooze);
                text3.setText(snoozeText);
                text3.setContentDescription(snoozeText);
                break;
            default:
                break;
        }
    }

    /**
     * The key is computed from the whole row view through Utils.encodeViewAsImage.
     */
    public String getKey()
    {
        return Utils.encodeViewAsImage(itemView);
    }

    /**
     * Starts an asynchronous query, token 2000, for from_name and from_email of every message with
     * the same cid and aid as cardMessage, newest first. Deleted and Spam are excluded unless the
     * list itself is one of those folders. Results arrive in participantListener.
     */
    protected void loadParticipants()
    {
        // A new handler is created on each call, bound to the shared participantListener.
        participantsLoader = new ComposeQueryHandler(context.getContentResolver(), participantListener);
        String[] projection = new String[]
        {
            "from_name", "from_email"
        };

        String folderName = listConfig.getFolder();

        String selection = "";
        if (AppGlobals.getSession().isFilterActive())
        {
            // An active filter replaces the selection with its own query. Because the same two
            // selectionArgs are still passed, that query must contain exactly two placeholders,
            // for cid and aid in that order.
            selection = AppGlobals.getSession().getActiveFilter() != null ? AppGlobals.getSession().getActiveFilter().getQuery() : "cid=?  AND aid=? AND folder_name NOT IN ('Deleted','Spam')";
        }
        else if (TextUtils.isEmpty(folderName) || !(folderName.equals("Deleted") || folderName.equals("Spam")))
        {
            selection = "cid=?  AND aid=? AND folder_name NOT IN ('Deleted','Spam')";
        }
        else
        {
            //deleted, spam folders
            selection = "cid=?  AND aid=?";
        }

        // Arguments fill the two ? placeholders in order: the conversation id, then the account id
        // as a string.
        String[] selectionArgs = new String[]
        {
            cardMessage.getCid(), "" + cardMessage.getAid()
        };
        participantsLoader.runQuery(2000, MailProviderContract.MessageColumns.updateUri,
                                    projection, selection,
                                    selectionArgs, "date DESC");
    }

    protected ComposeQueryHandler participantsLoader;
    /**
     * Handles only token 2000. It deduplicates senders by address and keeps the first, newest,
     * name for each. It closes the cursor, builds the sender line, and stores both the line and
     * the address list on cardMessage and in MessageCache, so later binds can use the label
     * without another query.
     */
    ComposeQueryHandler.QueryListener participantListener = new ComposeQueryHandler.QueryListener()
    {
        @Override
        public void onQueryResult(int token, Object cookie, Cursor result)
        {
            if (token == 2000)
            {
                List<Pair<String, String>> participants = new ArrayList<Pair<String, String>>();
                List<String> emails = new ArrayList<String>();
                if (result != null && result.getCount() > 0)
                {
                    if (result.moveToFirst())
                    {
                        do
                        {
                            int nameIndex = result.getColumnIndex("from_name");
                            int addressIndex = result.getColumnIndex("from_email");

                            String name = result.getString(nameIndex);
                            String address = result.getString(addressIndex);

                            // A blank name falls back to the address, so every participant has a
                            // display value.
                            if (TextUtils.isEmpty(name))
                            {
                                name = address;
                            }
                            // keep one entry per address
                            if (!emails.contains(address))
                            {
                                participants.add(new Pair<String, String>(name, address));
                                emails.add(address);
                            }
                        }
                        while (result.moveToNext());
                    }
                }
                if (result != null)
                {
                    // The cursor is closed here whether or not it had rows; the data has already
                    // been copied into the lists.
                    result.close();
                }

                String name = "";
                // With no rows, the record's own from name, or else its from email, is used. If
                // both are empty, the "none" string is shown and the ids are logged.
                if (participants.size() == 0)
                {
                    if (!TextUtils.isEmpty(cardMessage.getFromName()) || !TextUtils.isEmpty(cardMessage.getFromEmail()))
                    {
                        name = getDisplayName(TextUtils.isEmpty(cardMessage.getFromName()) ? cardMessage.getFromEmail() : cardMessage.getFromName(), cardMessage);
                    }
                    else
                    {
                        name = context.getResources().getString(R.string.none);
                        Exception eOther = new Exception("MessageCardHolder:participant list is empty for message aid: " +
                                                         cardMessage.getAid() + " lid: " + cardMessage.getLid() + " cid: " + cardMessage.getCid() + " from: " + cardMessage.getFromName());
                        Utils.logException(eOther);
                    }
                }
                else if (participants.size() == 1)
                {
                    // With one participant, that participant's name becomes the label.
                    name = getDisplayName(participants.get(0).first, cardMessage);
                }
                else
                {
                    // The first pass counts distinct short names. If fewer distinct names than
                    // addresses result, two addresses share a name, and the list is rebuilt with
                    // appendSenderName's third argument set to true.
                    int count = 0;
                    List<String> resolvedNames = new ArrayList<String>();

                    for (Pair<String, String> p : participants)
                    {
                        String resolvedName = Utils.appendSenderName(p.first, p.second, false);
                        if (!resolvedNames.contains(resolvedName))
                        {
                            count++;
                            resolvedNames.add(resolvedName);
                        }
                    }

                    if (count < emails.size())
                    {
                        // some addresses share a display name
                        resolvedNames.clear();
                        for (Pair<String, String> p : participants)
                        {
                            String resolvedName = Utils.appendSenderName(p.first, p.second, true);
                            if (!resolvedNames.contains(resolvedName))
                            {
                                resolvedNames.add(resolvedName);
                            }
                        }
                    }

                    // The participant list is non-empty here, so resolvedNames has at least one
                    // entry. Example: ["Ann", "Bo", "Cy"] gives "Ann, Bo & Cy", and a single
                    // remaining entry is used alone.
                    String lastName = resolvedNames.remove(resolvedNames.size() - 1);
                    name = resolvedNames.isEmpty() ? lastName : TextUtils.join(", ", resolvedNames) + " & " + lastName;

                    // Only the multi-sender line gets end ellipsizing, since it is the one that
                    // can grow long.
                    fromText.setEllipsize(TextUtils.TruncateAt.END);
                }

                // The same two-line search highlighting as setFromText is applied to the built
                // name.
                if (listConfig.isTwoLine() && !TextUtils.isEmpty(listConfig.getSearchQuery()))
                {
                    SpannableString span = new SpannableString(highlightMatches(listConfig.getSearchQuery(), name, null));
                    fromText.setText(span);
                }
                else
                {
                    fromText.setText(name);
                }

                cardMessage.setLabel(name);
                cardMessage.setThreadIds(emails);
                MessageCache.getInstance().store(cardMessage.getId(), cardMessage);
            }
        }

        @Override
        public void onInsertResult(int token, Object cookie, Uri uri)
        {
        }
    };

    /**
     * Returns fromName when it is non-empty. Otherwise it falls back as setFromText does: the sent
     * label in sent lists, or the record's display-from elsewhere.
     */
    protected String resolveName(String fromName, MessageRecord cardMessage)
    {
        String name = fromName;
        if (TextUtils.isEmpty(name))
        {
            if (listConfig.isSent())
            {
                name = getSenderLabel(cardMessage);
            }
            else
            {
                name = cardMessage.getDisplayFrom(true);
            }
        }

        return name;
    }

    private String placeholder = "";

    protected String getDisplayName(String fromName, MessageRecord cardMessage)
    {
        return resolveName(fromName, this.cardMessage);
    }

    /**
     * Only with avatar selection on. The avatar rotates about Y from 0 to 179 degrees over 200 ms.
     * When the animation ends, the image switches to the new state and the rotation returns to 0.
     */
    public void animateFlip(final boolean isChecked, final MessageRecord cardMessage)
    {
        if (!AppGlobals.getSession().isAvatarSelectionEnabled())
        {
            return;
        }
        ObjectAnimator flipAnimation = ObjectAnimator.ofFloat(avatarImage, "rotationY", 0f, 179);
        flipAnimation.setDuration(200); //set duration of the animation to 200ms

        //add the listener to listen for animation changes 
        flipAnimation.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animator arg0)
            {
                // show the new avatar state and reset the rotation
                updateAvatar(isChecked, cardMessage);
                // Resetting the rotation makes the new image appear face-on and lets the next flip
                // start from 0.
                avatarImage.setRotationY(0f);
            }

            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }

            @Override
            public void onAnimationStart(Animator arg0)
            {
            }
        });

        //start the animation
        flipAnimation.start();
    }

    /**
     * The string tag "checked" on avatarContainer is the check marker; any other tag counts as
     * unchecked. The tag is flipped, listConfig is told about the record, and the avatar is
     * redrawn for the new state.
     */
    public void toggleChecked(MessageRecord cardMessage)
    {
        if (!AppGlobals.getSession().isAvatarSelectionEnabled())
        {
            return;
        }

        if (avatarContainer == null)
        {
            return;
        }

        Object checkedValue = avatarContainer.getTag();
        boolean isChecked = checkedValue != null &&
                            checkedValue instanceof String &&
                            ((String)checkedValue).equals("checked");
        if (isChecked)
        {
            avatarContainer.setTag("");
        }
        else
        {
            avatarContainer.setTag("checked");
        }
        if (listConfig != null)
        {
            listConfig.selectItem(cardMessage);
        }
        updateAvatar(!isChecked, cardMessage);

    }

    /**
     * Checked shows the green check and marks the content selected. Unchecked shows the contact
     * bitmap when READ_CONTACTS is granted and an email exists. Otherwise it shows a letter
     * drawable and starts an asynchronous photo lookup.
     */
    void updateAvatar(boolean isChecked, MessageRecord cardMessage)
    {
        if (cardMessage == null)
        {
            Utils.logException(new Exception("updateAvatarCell() message == null"));
            return;
        }
        if (!isChecked)
        {
            // The permission check uses the application context, not this row's context.
            boolean hasContactPermission = PermissionHelper.hasPermission(AppGlobals.appContext, android.Manifest.permission.READ_CONTACTS);
            boolean enabled = listConfig.isSent();
            String email = null;
            // When listConfig.isSent(), the recipient is used for both the email and the
            // display name.
            email = enabled ? cardMessage.getToEmail() : cardMessage.getFromEmail();
            String displayName = enabled ? cardMessage.getToEmail() : cardMessage.getDisplayFrom(true);
            Bitmap myAvatarSmallAsBitmap = null;

            if (hasContactPermission && !TextUtils.isEmpty(email))
            {
                myAvatarSmallAsBitmap = AvatarManager.getBitmap(email);
            }

            // A cached bitmap is cropped to a circle before it is shown.
            if (myAvatarSmallAsBitmap != null)
            {
                Bitmap croppedBitmap = Utils.toCircleBitmap(myAvatarSmallAsBitmap);
                avatarImage.setImageBitmap(croppedBitmap);
            }
            else
            {
                // The letter drawable is shown right away and stays unless a contact photo is
                // found later.
                avatarImage.setImageDrawable(AvatarManager.getLetterDrawable(context, displayName, email));
                // load the contact photo asynchronously
                loadAvatar(email, true);
            }
            contentLayout.setSelected(false);
        }
        else
        {
            avatarImage.setImageResource(R.drawable.icon_check_green);
            contentLayout.setSelected(true);
        }
    }

    /**
     * Tag id under which avatarContainer stores the "aid_lid" key of the record it was last drawn
     * for.
     */
    static int avatarCellKey = R.id.avatar_cell_message_id;

    /**
     * Hides the avatar when avatar selection is off. Otherwise it computes the checked state with
     * the same inversion as bind and stores it as the container tag. The avatar is redrawn only
     * when the record or the checked state changed, so rebinding the same record does not restart
     * image loads.
     */
    void bindAvatarSelection(MessageRecord message)
    {
        boolean enableCheckbox = !AppGlobals.getSession().isAvatarSelectionEnabled();
        if (enableCheckbox)
        {
            if (avatarContainer != null)
            {
                avatarContainer.setVisibility(View.GONE);
            }
            return;
        }
        else
        {
            if (avatarContainer != null)
            {
                avatarContainer.setVisibility(View.VISIBLE);
            }
        }

        if (avatarContainer == null)
        {
            return;
        }
        SelectedMessage item = new SelectedMessage(message);
        boolean isSelected;
        // The selection result is inverted when listConfig.isSelectionEnabled() is true. This must match
        // the same test in bind, or the avatar and the checkbox would disagree.
        if (listConfig.isSelectionEnabled())
        {
            isSelected = !AppGlobals.getSession().getEditMessagesManager().containsMessage(item);
        }
        else
        {
            isSelected = AppGlobals.getSession().getEditMessagesManager().containsMessage(item);
        }

        Object checkedValue = avatarContainer.getTag();
        boolean isOldChecked = checkedValue != null && checkedValue instanceof String && ((String)checkedValue).equals("checked");

        Object oldKey = avatarContainer.getTag(avatarCellKey);
        String oldKeyValue = oldKey != null && oldKey instanceof String ? (String)oldKey : "";
        // Example: aid 3 and lid 42 give "3_42". A reused row that last showed another key is
        // always redrawn.
        String key = message.getAid() + "_" + message.getLid();
        avatarContainer.setTag(avatarCellKey, key);
        // When listConfig.isLoading() is false, the avatar is never shown as checked.
        if (!listConfig.isLoading())
        {
            avatarContainer.setTag("");
        }
        else if (isSelected)
        {
            avatarContainer.setTag("checked");
        }
        else
        {
            avatarContainer.setTag("");
        }

        checkedValue = avatarContainer.getTag();
        boolean isChecked = checkedValue != null &&
                            checkedValue instanceof String &&
                            ((String)checkedValue).equals("checked");

        // Redraw when the row now shows a different record or its checked state flipped.
        if ((!TextUtils.isEmpty(key) && !oldKeyValue.equals(key)) || (isOldChecked != isChecked))
        {
            updateAvatar(isChecked, message);
        }

    }

    /**
     * Tags the image with the email and a Picasso target, then finds the contact photo URI on a
     * new thread and posts the load back to the main thread. With no URI found, the letter
     * drawable stays.
     */
    private void loadAvatar(final String email, final boolean withContactInfo)
    {
        if (!TextUtils.isEmpty(email))
        {
            avatarImage.setTag(R.id.avatar_email_id, email);
            final AvatarTarget target = new AvatarTarget(email, avatarImage);
            // Picasso holds targets only weakly, so keeping the target as a view tag stops it from
            // being collected before the load finishes.
            avatarImage.setTag(R.id.avatar_picasso_target, target);

            Thread myThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!TextUtils.isEmpty(email))
                    {
                        // With withContactInfo false, no lookup is made and the uri stays null, so
                        // the posted task does nothing.
                        final Uri uri = withContactInfo ? DbQueryHelper.findContactPhotoUri(email) : null;

                        //post onto main thread
                        new Handler(context.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The AvatarManager cache and the Picasso request both run on the
                                // main thread, in that order.
                                if (uri != null)
                                {
                                    AvatarManager instance = AvatarManager.getInstance();
                                    Bitmap bitmap = (uri != null) ? instance.loadBitmap(uri) : null;
                                    instance.putAvatar(email, uri, bitmap);
                                    Picasso.with(context).load(uri).into(target);
                                }
                            }
                        });
                    }
                }
            });
            myThread.start();
        }
    }

    /**
     * Holds the image view weakly so a pending load does not keep the view alive. A loaded bitmap
     * is shown only if the view's email tag still matches this target's email.
     */
    private static class AvatarTarget implements Target
    {
        String mEmail;
        WeakReference<ImageView> imageRef;

        ImageView getImageView()
        {
            return imageRef != null ? imageRef.get() : null;
        }

        public AvatarTarget(String email, ImageView imageView)
        {
            mEmail = email;
            imageRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public void onBitmapFailed(Drawable arg0)
        {
            getImageView();
        }

        @Override
        public void onPrepareLoad(Drawable arg0)
        {
            getImageView();
        }

        @Override
        public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from)
        {
            ImageView imageView = getImageView();
            if (imageView != null)
            {
                AvatarTarget oldTarget = (AvatarTarget)imageView.getTag(R.id.avatar_picasso_target);
                if (!TextUtils.isEmpty(mEmail))
                {
                    Object cachedEmailId = imageView.getTag(R.id.avatar_email_id);
                    // A mismatch means the row was rebound to another address, so the bitmap is
                    // dropped. A missing tag also fails this test.
                    if (mEmail.equalsIgnoreCase((String)cachedEmailId))
                    {
                        Bitmap croppedBitmap = Utils.toCircleBitmap(bm);
                        imageView.setImageBitmap(croppedBitmap);
                    }
                }
            }
        }
    }

}
