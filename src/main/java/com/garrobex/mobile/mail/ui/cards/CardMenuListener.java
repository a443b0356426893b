/*
 * Builds and shows a card's overflow popup menu when its anchor view is tapped, then handles the
 * item the user picks. onClick opens the menu only for a non-null card while the view state is
 * absent or not loading. showMenu adds the caller's CardMenuItem entries first, then the fixed
 * help and report entries, then debug entries gated by session flags. A chosen item is handled in
 * a Handler post two milliseconds later: built-in ids open a dialog, call the CardUpdateListener
 * or dispatch events on the session event bus, and any other id goes to the KeyedRange. Each
 * handled choice then records an overflow tracking event with the record id.
 */
package com.garrobex.mobile.mail.ui.cards;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.FolderGroup;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.callbacks.CardUpdateListener;
import com.garrobex.mobile.mail.callbacks.KeyedRange;
import com.garrobex.mobile.mail.callbacks.ViewState;
import com.garrobex.mobile.mail.event.FeedbackRequestEvent;
import com.garrobex.mobile.mail.event.PageRangeEvent;
import com.garrobex.mobile.mail.event.RangeEvent;
import com.garrobex.mobile.mail.utils.CardUtils;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.ArrayList;

/**
 * The lists are stored by reference and read on each click, so changes the owner makes to them
 * after construction appear in the next menu shown.
 */
public class CardMenuListener implements View.OnClickListener {
	
	Context context; 
	MessageRecord card; 
	ArrayList<CardMenuItem> menuItems; 
	ViewState callback; 
	CardUpdateListener presenter; 
	ArrayList<FolderGroup.FolderKey> actions; 
	KeyedRange actionListener;
    /**
     * Used only as the first argument to Utils.trackCardOverflowCta after a menu choice is
     * handled.
     */
    boolean refreshOnAction;
	
	public CardMenuListener(Context context, MessageRecord card, 
			ArrayList<CardMenuItem> menuItems, 
			ArrayList<FolderGroup.FolderKey> actions, ViewState callback, CardUpdateListener presenter, 
			KeyedRange actionListener, boolean refreshOnAction) {
		
		this.context = context;
		this.card = card; 
		this.menuItems = menuItems;
		this.actions = actions; 
		this.callback = callback;
		this.presenter = presenter;
		this.actionListener = actionListener;
        this.refreshOnAction = refreshOnAction;
	}
	
	@Override
	public void onClick(View v) {
		// A null callback counts as not loading; while the view state reports loading, taps are
		// ignored and no menu appears.
		if (card != null && ((callback == null) || !callback.isLoading())) {
			showMenu(context, v, card, menuItems, actions);
		}
	}
	
	private void showMenu(final Context context, View anchorView, final MessageRecord record, 
			ArrayList<CardMenuItem> menuItems, final ArrayList<FolderGroup.FolderKey> actions) {
		
		PopupMenu popup = new PopupMenu(context, anchorView);

		// A null or empty list simply yields a menu of the built-in entries alone.
		if (menuItems != null && menuItems.size() > 0) {
			for (CardMenuItem item : menuItems)
				popup.getMenu().add(Menu.NONE, item.getId(), Menu.NONE, item.getLabel());
		}

		// These two entries are added every time the menu is shown, so a caller item that reuses
		// either id reaches the built-in case rather than handleOverflowAction.
		popup.getMenu().add(Menu.NONE, R.id.menu_why_is_it_card, Menu.NONE, context.getResources().getString(R.string.why_is_this_card));
		popup.getMenu().add(Menu.NONE, R.id.menu_report_incorrect_data, Menu.NONE, context.getResources().getString(R.string.report_incorrect_data));

		// Both debug entries depend on session flags that are checked again each time the menu
		// opens.
		if (AppGlobals.getSession().isShowExtractedDataOption())
			popup.getMenu().add(Menu.NONE, R.id.menu_show_extracted_data, Menu.NONE, context.getResources().getString(R.string.show_extracted_data));

		if (AppGlobals.getSession().isShowCardLifecycle())
			popup.getMenu().add(Menu.NONE, R.id.menu_show_card_life_cycle, Menu.NONE, context.getResources().getString(R.string.show_card_lifecycle));

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
	         public boolean onMenuItemClick(final MenuItem menuItem) {
	        	 // The click returns true at once, and the work runs two milliseconds later on a
	        	 // Handler tied to the calling thread's Looper, using the record captured from
	        	 // showMenu's arguments.
	        	 new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
		 				int id = menuItem.getItemId();
						int dbId = record.getId();
						int threadId = record.getThreadId();
						record.isFlagged();

						switch (id) {
							case R.id.menu_why_is_it_card:
								AlertDialog.Builder builder = new AlertDialog.Builder(context, Utils.getDialogStyle());
							    builder.setTitle(R.string.card_help_info_title);
								builder.setMessage(R.string.card_help_info);
					    		
					    		builder.setPositiveButton(R.string.got_it, null);
						    
					    		builder.setCancelable(true);
						    
						    // Skip the dialog when the host activity is finishing.
						    Activity activity = Utils.getHostActivity(context);
						    // Returning here also skips the tracking call at the end of run, so a
						    // help tap made while the activity is finishing records nothing.
						    if (activity != null && activity.isFinishing()) {
							    return;
						    }
						    builder.show();
							break;
								
							// Reached only when the caller's menuItems contain this id; nothing is
							// sent when there is no presenter or card model, or when the builder
							// yields a null or empty list.
							case R.id.menu_action_add_to_calendar:
								if (presenter != null) {
									Object tcard = record.getCardModel();
									if (tcard != null) {
										ArrayList<CardModel> cardList = CardUtils.buildCalendarCards(tcard, record.getCardType());
										if (cardList != null && cardList.size() > 0) {
											presenter.onCardsChanged(cardList, dbId, threadId, record.getAid());
										}
									}
								}
								break;
	
							case R.id.menu_share_info:
								if (presenter != null) {
									presenter.onRangeUpdated(record.getAid(), record.getLid());
								}
								break;
								
							case R.id.menu_report_incorrect_data:
								// Feedback needs a non-empty actions list and a non-null
								// actionListener, whose key goes into the event.
								if (actions != null && !actions.isEmpty() && actionListener != null) {
									// The second and third arguments both come from
									// record.getId(), once as a string and once as the int dbId;
									// the event also receives the actions list and the listener's
									// getKey result.
									FeedbackRequestEvent feedbackEvent = new FeedbackRequestEvent(threadId,
										String.valueOf(record.getId()), dbId, "card", actions, actionListener.getKey());
									AppGlobals.getSession().getEventBus().dispatchEvent(feedbackEvent);
								}
							
								break;
								
							// Both debug entries just dispatch events on the session event bus,
							// carrying the thread id and the record id.
							case R.id.menu_show_extracted_data:
								showExtractedData(dbId, threadId);
								break;
								
							case R.id.menu_show_card_life_cycle:
								showCardLifecycle(dbId, threadId);
								break;	
	
							default:
								// Card-specific ids land here, with dbId passed as the second
								// argument to handleOverflowAction.
								if (actionListener != null) {
									actionListener.handleOverflowAction(id, dbId);
								}
								break;
						}

                        // Runs after every switch branch, including default ids that the
                        // KeyedRange does not handle; only the help dialog's early return skips
                        // it.
                        Utils.trackCardOverflowCta(refreshOnAction, dbId);
 	         }}, 2);
	        	 return true;
	         }
		});

		popup.show();
	}
	
	private void showExtractedData(int dbId, int threadId) {
		AppGlobals.getSession().getEventBus().dispatchEvent(new PageRangeEvent(threadId, dbId));
	}
	
	private void showCardLifecycle(int dbId, int threadId) {
		AppGlobals.getSession().getEventBus().dispatchEvent(new RangeEvent(threadId, dbId));
	}
}
