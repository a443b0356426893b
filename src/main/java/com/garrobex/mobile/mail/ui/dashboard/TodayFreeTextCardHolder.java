/*
 * Fills a free-text layout once at construction with a label and one randomly picked option;
 * createCard binds nothing and returns a new EmptyCard each call, and handleAction handles no
 * action.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards3.CarRentalViewHolder;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.cards2.CalendarItem;
import com.garrobex.mobile.mail.cards2.EmptyCard;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.widget.CardTableLayout;

import java.util.Random;

public class TodayFreeTextCardHolder extends CardBinder
{
	private RelativeLayout container;
	private TextView randomTextView;
	private TextView labelView;
	
	public TodayFreeTextCardHolder(RelativeLayout container, String label, String[] options)
	{
		this.container = container;

		// A null container leaves both text views null and skips the pick.
		if(this.container != null)
		{
			randomTextView = (TextView) this.container.findViewById(R.id.today_free_text_random);
			labelView = (TextView) this.container.findViewById(R.id.today_free_text_label);
			
			// nextInt gives 0 to length minus 1, so three options pick index 0, 1 or 2; an empty
			// array makes nextInt throw.
			randomTextView.setText(options[new Random().nextInt(options.length)]);
			labelView.setText(label);
		}
	}

	@Override
	public CalendarItem createCard(MessageRecord record, Context context, CardTableLayout mainContainer, CarRentalViewHolder carVh, ImageView placeholderIcon) 
	{
		return new EmptyCard();
	}

	@Override
	public boolean handleAction(int actionId,	CalendarItem calendarItem, CardUpdateListener actionListener,	Context context, int cardPriority) 
	{
		return false;
	}
}
