/*
 * Keeps, per owner id, a map from menu item ids to MenuLabel entries that hold a label and a
 * checked flag. Callers record states through putItem or putState and read them back with getItem.
 * An item's label is fixed when the item is first stored, either taken from the caller or resolved
 * from string resources by defaultLabel. The threaded flag, set once in the constructor, decides
 * whether those default labels use the thread wording.
 */
package com.garrobex.mobile.mail.cards;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;

import java.util.HashMap;

public class MenuLabelCache {
	/**
	 * Keyed by the item id as a decimal string, so getItem converts the id the same way as putItem
	 * in order to find an entry.
	 */
	HashMap<String, MenuLabel> labels;
	int ownerId;
	boolean threaded;

	//
	// Constructor
	//

	public MenuLabelCache(int ownerId, boolean threaded) {

		this.ownerId = ownerId;
		this.threaded = threaded;

		labels = new HashMap<String, MenuLabel>();
	}

	//
	// Public methods
	//

	public void putState(int uid, boolean state) {
		// A null label makes a first insertion fall back to defaultLabel; for an existing entry
		// only the checked flag changes.
		putItem(uid, state, null);
	}

	/*
	 * put menu item label. 
	 * */
	public void putItem(int uid, boolean state, String label) {
		String id = String.valueOf(uid);

		// An entry already present keeps its first label and ignores the one passed now; for
		// example, putItem(id, false, "X") after putItem(id, true, null) only clears the flag.
		MenuLabel menuLabel = labels.get(id);

		// create new one
		if (menuLabel == null) {
			if (label != null) {
				menuLabel = new MenuLabel(state, label);
			} else {
				menuLabel = new MenuLabel(state, defaultLabel(uid));
			}			
		} else {
			menuLabel.setChecked(state);
		}

		labels.put(id, menuLabel);
	}

	public int getOwnerId() {
		return ownerId;
	}

	/**
	 * Returns null for an id never passed to putItem or putState.
	 */
	public MenuLabel getItem(int uid) {
		String id = String.valueOf(uid);
		return labels.get(id);
	}

	private String defaultLabel(int uid) {

		// Ids not matched by any case below keep this empty label.
		String label = "";
		
		switch (uid) {
		// Cases with a thread variant pick the thread string when the constructor got threaded
		// true; the strings come from AppGlobals.appContext at the moment an id is first inserted.
		case R.id.action_archive:
			label = threaded ? AppGlobals.appContext.getString(R.string.actionbar_option_archive_thread)
					: AppGlobals.appContext.getString(R.string.actionbar_option_archive);
			break;

		case R.id.action_reply:
		case R.id.submenu_action_reply:
		// Several ids share one string, so reply actions from the action bar and from submenus get
		// the same label.
		case R.id.reply_submenu: // Secondary menu
			label = AppGlobals.appContext.getString(R.string.message_reply_option);			
			break;

		case R.id.action_reply_all:
		case R.id.submenu_action_reply_all:
			label = AppGlobals.appContext.getString(R.string.message_replyall_option);			
			break;

		case R.id.action_forward:
		case R.id.submenu_action_forward:
			label = AppGlobals.appContext.getString(R.string.message_forward_option);
			break;

		case R.id.action_delete:
			label = threaded ? AppGlobals.appContext.getString(R.string.actionbar_option_delete_thread)
					: AppGlobals.appContext.getString(R.string.actionbar_option_delete);
			break;

		case R.id.action_mark_as_unread:
			label =  threaded ? AppGlobals.appContext
					.getString(R.string.actionbar_option_mark_as_unread_thread) : AppGlobals.appContext.getString(R.string.actionbar_option_mark_as_unread);
			break;

		case R.id.action_mark_as_read:
			label = threaded ? AppGlobals.appContext.getString(R.string.actionbar_option_mark_as_read_thread) : AppGlobals.appContext
			.getString(R.string.actionbar_option_mark_as_read);
			break;

		case R.id.action_move:
			label =  threaded ? AppGlobals.appContext.getString(R.string.actionbar_option_move_thread)
					: AppGlobals.appContext.getString(R.string.actionbar_option_move);
			break;

		case R.id.action_spam:
			label =  threaded ? AppGlobals.appContext.getString(R.string.actionbar_option_spam_thread) : AppGlobals.appContext
			.getString(R.string.actionbar_option_spam);
			break;
		case R.id.action_unspam:
			label =  threaded ? AppGlobals.appContext
					.getString(R.string.actionbar_option_unspam_thread) : AppGlobals.appContext.getString(R.string.actionbar_option_unspam);
			break;
		case R.id.action_star:
			label = threaded ? AppGlobals.appContext.getString(R.string.actionbar_option_star_thread) : AppGlobals.appContext
			.getString(R.string.actionbar_option_mark_as_starred);
			break;
		case R.id.action_unstar:
			label =  threaded ? AppGlobals.appContext
					.getString(R.string.actionbar_option_unstar_thread) : AppGlobals.appContext.getString(R.string.actionbar_option_mark_as_unstarred);			
			break;
		case R.id.action_print:
			label = AppGlobals.appContext.getString(R.string.actionbar_option_print);			
			break;
		case R.id.action_unsubscribe:
			label = AppGlobals.appContext.getString(R.string.actionbar_unsubscribe);
			break;

		case R.id.action_show_attachment_list:
			label = AppGlobals.appContext.getString(R.string.actionbar_option_show_attachment_list);
			break;
		case R.id.action_stack_feedback:
			label = AppGlobals.appContext.getString(R.string.actionbar_option_stack_feedback);
			break;
			
		case R.id.action_it_is_card:
			label = AppGlobals.appContext.getString(R.string.actionbar_option_it_it_card);
			break;
			
		case R.id.action_share:
			label = AppGlobals.appContext.getString(R.string.actionbar_menu_item_share);			
			break;

		};
		
		return label;
	}
}
