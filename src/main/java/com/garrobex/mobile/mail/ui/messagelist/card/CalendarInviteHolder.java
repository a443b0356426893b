/*
 * Binds a calendar-invite card row in the message list, reusing the calendar header views that the
 * base holder creates when its fifth constructor argument is true. The constructor looks up the
 * reply, change, add-to-calendar and divider views inside that header once, and gives the change
 * button a click handler that slides the status row out while fading the reply row in. bind casts
 * the record's card model to CalendarCard, passes the header and a ViewHolder of these views to
 * CalendarCardRenderer, and then hides the reply and change rows when the card status is 2.
 * Overflow actions go to the shared event-card handler, with the stored item cast to EventCard.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarCard;
import com.garrobex.mobile.mail.cards2.EventCard;
import com.garrobex.mobile.mail.cardviews.CalendarCardRenderer;
import com.garrobex.mobile.mail.cards3.ViewHolder;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.ThemeManager;

public class CalendarInviteHolder extends BaseCardHolder {

	/**
	 * Shadows the base-class field of the same name and is copied from it in the constructor. When
	 * it is null, the constructor skips all the lookups, and every view field below stays null.
	 */
	private View calendarHeaderView;

	private View replyHolder;
	private TextView yesButton;
	private TextView noButton;
	private TextView maybeButton;
	private View changeHolder;
	private TextView statusText;
	private TextView changeButton;
	private LinearLayout calendarHeader;
	private View replyDivider;
	private View addToCalHolder;
	private TextView addButton;
	private TextView removeButton;

	private View dividerLine;
	private TextView moreItemsText;

	public CalendarInviteHolder(View view, Context context,ViewState stateProvider, CardUpdateListener listener) {
		super(view, context, stateProvider, listener, true);

		// the header views are set up by BaseCardHolder
		calendarHeaderView = super.calendarHeaderView;
		calendarHeader = super.calendarHeader;
		
		//////////////////////////// Setup view ///////////////////////////////
		
		if (calendarHeaderView != null) {
			// The header background follows the theme: the dark card colour in the dark theme,
			// white otherwise.
			boolean isNight = ThemeManager.isDarkTheme();
			calendarHeaderView.setBackgroundColor(isNight ? calendarHeaderView.getResources().getColor(R.color.dark_card_background):calendarHeaderView.getResources().getColor(R.color.white));
			replyHolder =   calendarHeaderView.findViewById(R.id.cal_reply_holder);
			// The reply row starts hidden. In this class, only the change button's animation makes
			// it visible again.
			replyHolder.setVisibility(View.GONE);
			addToCalHolder = calendarHeaderView.findViewById(R.id.cal_addtocal_holder);
			replyDivider = calendarHeaderView.findViewById(R.id.cal_reply_divider);
			maybeButton   = (TextView) calendarHeaderView.findViewById(R.id.cal_maybe);
			noButton      = (TextView) calendarHeaderView.findViewById(R.id.cal_no);
			yesButton     = (TextView) calendarHeaderView.findViewById(R.id.cal_yes);
			addButton     = (TextView) calendarHeaderView.findViewById(R.id.cal_add);
			removeButton  = (TextView) calendarHeaderView.findViewById(R.id.cal_remove);			
			changeHolder    = calendarHeaderView.findViewById(R.id.cal_change_holder);
			statusText    = (TextView) calendarHeaderView.findViewById(R.id.cal_status);
			changeButton  = (TextView) calendarHeaderView.findViewById(R.id.cal_change);
	
			// The three reply buttons and the change button all get the same purple background
			// resource.
			BackgroundDrawables.setBackgroundRes(maybeButton, R.color.mail_purple_color, true);
			BackgroundDrawables.setBackgroundRes(noButton, R.color.mail_purple_color, true);
			BackgroundDrawables.setBackgroundRes(yesButton, R.color.mail_purple_color, true);
			BackgroundDrawables.setBackgroundRes(changeButton, R.color.mail_purple_color, true);
	
			changeButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// The change row slides left by its own width. The width is read at click
					// time, after layout, so the row moves fully out of view.
					ObjectAnimator animatorStatus = ObjectAnimator.ofFloat(changeHolder, "translationX", 0, -changeHolder.getWidth());
					animatorStatus.setDuration(400);
	            	// The reply row has to be VISIBLE before its alpha runs from 0 to 1, or the
	            	// fade would play on a gone view and show nothing.
	            	replyHolder.setVisibility(View.VISIBLE);
					ObjectAnimator animatorReply  = ObjectAnimator.ofFloat(replyHolder, "alpha", new float[]{0.0f, 1.0f});
					animatorReply.setDuration(400);
					AnimatorSet animator = new AnimatorSet();
					// Both 400 ms animations run together, so the reply row fades in while the
					// change row slides out.
					animator.playTogether(animatorReply, animatorStatus);
					animator.addListener(new Animator.AnimatorListener() {
	
						@Override
						public void onAnimationStart(Animator animation) {
						}
	
						@Override
						public void onAnimationEnd(Animator animation) {
							// After the slide, the change row's translation is reset to 0 before
							// it is hidden. If the row is shown again later, it then appears in
							// place instead of off to the left. The reply row is pinned at full
							// alpha.
							changeHolder.setTranslationX(0.0f);
							replyHolder.setAlpha(1.0f);
							changeHolder.setVisibility(View.GONE);
	            			replyHolder.setVisibility(View.VISIBLE);
						}
	
						@Override
						public void onAnimationCancel(Animator animation) {
						}
	
						@Override
						public void onAnimationRepeat(Animator animation) {
						}	
					});
	
					animator.start();
					
				}});

			// These two lookups still happen only when the header exists. Both views are passed
			// into createItemHelper.
			dividerLine = calendarHeaderView.findViewById(R.id.cal_divider_line);
			moreItemsText = (TextView) calendarHeaderView.findViewById(R.id.cal_more_items);
		}
	}

	@Override
	public void bind(MessageRecord record) {
		super.bind(record);

		// A null card model skips all the calendar binding, but bindActions below still runs.
		CalendarCard cal = (CalendarCard) record.getCardModel();

		if (cal != null) {
			// item is stored for handleOverflowAction. The card summary becomes both the subject
			// and the from text.
			this.item = cal;
			this.subject = cal.getSummary2();
			setFromText(record, subject);
			// The renderer fills the header from the card, using a fresh action state and a new
			// ViewHolder built from this holder's header views.
			CalendarCardRenderer.bind(context, cal, calendarHeader, record, createActionState(), createItemHelper(record));
     		status.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);

			// Status 2 hides both the reply and change rows. This runs after the renderer, so it
			// overrides any visibility set on those rows earlier in bind.
			if (cal.getStatus() == 2){
				replyHolder.setVisibility(View.GONE);	
				changeHolder.setVisibility(View.GONE);	
				}
		}

		super.bindActions(record);
	}

	@Override
	public boolean handleOverflowAction(int action, int itemIndex) {
		// The stored item, a CalendarCard from the last bind, is cast to EventCard for the shared
		// event overflow handler.
		return CardUtils.handleEventCardOverflowAction((EventCard)item, action, listener, context, itemIndex);
	}

	/**
	 * Builds a new ViewHolder on every call, bundling the header views with the record's lid
	 * (stored as messageCount), subject, account id and label.
	 */
	public ViewHolder createItemHelper(MessageRecord record) {
		ViewHolder helper = new ViewHolder(replyHolder, calendarHeader, dividerLine, moreItemsText, 
				maybeButton, noButton, yesButton, statusText, changeHolder, replyDivider, addToCalHolder, addButton, removeButton);

		helper.messageCount = record.getLid();
		helper.subject = record.getSubject();
		helper.aid = record.getAid();
		helper.label = record.getLabel();
		return helper;
	}
}
