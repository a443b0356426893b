/*
 * Shows a dialog of further message actions for the current selection, built from the actions not
 * already bound to swipes. getActionItems reads the swipe preferences, drops those codes from a
 * fixed candidate list, folds the remaining read/star/spam codes into one grouped slot, and maps
 * each code to a CardMeta. getFilterActionItems and buildActionItems fill that slot with labels
 * chosen from the current folder and the selection state. A tapped row goes to a target fragment
 * that is a ResultListener, or else to the host activity's DataChangeListener. Cancel and back
 * both run onCancelled, and show avoids adding a second copy under one tag.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.callbacks.ResultListener;
import com.garrobex.mobile.mail.cards.CardMeta;
import com.garrobex.mobile.mail.models.DataModel;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;

/**
 * More options dialog fragment for message list
 */
public class MessageListMoreActionsDialogFragment extends BaseDialogFragment
{
    /**
     * Set in onAttach from the host activity; stays null when the activity does not implement
     * DataChangeListener, and then taps and cancels skip it.
     */
    protected DataChangeListener listener;   

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Preferences are read again on every dialog creation, so the rows follow the current
        // swipe settings; labels are built in the same order, so the click index maps straight
        // back to an item.
        final ArrayList<CardMeta> actionItems = getActionItems();
        CharSequence[] strActions = new CharSequence[actionItems.size()];

        for (int i = 0; i < actionItems.size(); i++)
        {
            CardMeta item = actionItems.get(i);
            strActions[i] = item.getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
        builder.setItems(strActions, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The index check guards against a position outside the built list; with no
                // listener even a target fragment gets nothing, because this guard comes first.
                if (listener != null && actionItems != null && (which >= 0 && which < actionItems.size()))
                {
                    CardMeta item = actionItems.get(which);
                    // A list that showed the dialog for its selected row runs the action itself.
                    if (getTargetFragment() instanceof ResultListener)
                        ((ResultListener) getTargetFragment()).onResult(item.getType(), null);
                    else
                        listener.onDataChanged(29, item);
                }
            }
        });

        // The negative button and the back key both end up in onCancelled, so the target and
        // listener hear about a cancel either way.
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                onCancelled();
            }
        });

        builder.setCancelable(true);
        builder.setOnKeyListener(keyListener);

        return builder.create();
    }
    
    /**
     * Runs only on ACTION_UP, so one back press triggers onCancelled once rather than on both key
     * down and key up.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
            	onCancelled();
            }
            
            // Returning false leaves the event unconsumed, so the dialog's own back handling still
            // cancels it (setCancelable is true).
            return false;
        }
    };    

    /**
     * A list's row, selected for the dialog, leaves the selection again.
     */
    private void onCancelled()
    {
        // The two notifications are independent: a target that is a MessageListCallbacks clears
        // its selection, and the listener, when set, still gets event 44 with no data.
        if (getTargetFragment() instanceof MessageListCallbacks)
            ((MessageListCallbacks) getTargetFragment()).onSelectionCleared();
        if (listener != null)
            listener.onDataChanged(44, null);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A failed cast is only logged; the fragment keeps working with a null listener.
            listener = (DataChangeListener) activity;
        }
        catch (ClassCastException e)
        {
        	String tag = "AltoMail - MsgListMoreActionsDialogFragment";
            Logger2.errorWithCause(tag, activity.toString() + " must implement listeners!", e);
            Utils.logException(e);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // prevent duplicate dialogs when the dialog is already added
        if (manager == null)
            return;

        // A fragment already under this tag is never added again: a hidden one is shown, and a
        // visible one is left as is.
        Fragment prev = manager.findFragmentByTag(tag);
        if (prev == null)
        {
            try
            {
                // Any exception from the commit is logged and dropped, so the dialog just does not
                // appear.
                super.show(manager, tag);
			}
			catch (Exception e)
			{
            	Logger2.error("AltoMail - MsgListMoreActionsDialogFragment","Failed to commit this transaction" + e);
			}                
        }
        else if (prev.isHidden())
        {
            // Re-shows the existing hidden instance instead of creating a new one.
            FragmentTransaction ft = manager.beginTransaction();
            ft.show(prev);
            ft.commit();
        }
    }  

    private ArrayList<CardMeta> getActionItems()
    {
    	final ArrayList<CardMeta> items = new ArrayList<>();
        
    	// Swipe preferences, with defaults: single action 2 and multi actions "0,3"; every code
    	// they hold is left out of the menu.
    	Integer defaultAction = AppGlobals.getSession().getPreferences(getContext()).getSingleActionOnSwipe(2);
    	String ctvMessageListActionCards = AppGlobals.getSession().getPreferences(getContext()).getMultiActionsOnSwipe("0,3");
    	String removeOption = ctvMessageListActionCards;    	
    	String[] options = removeOption.split(",");
    	// Candidate codes in menu order; the numbers are the same codes the swipe preferences
    	// store.
    	ArrayList<Integer> actionList = new ArrayList<Integer>(12);
      	actionList.add(20); // reply
      	actionList.add(21); // reply all
      	actionList.add(22); // forward
        actionList.add(0); // delete
        actionList.add(1); // archive
        actionList.add(3); // snooze
        actionList.add(2); // read
        actionList.add(4); // star
        actionList.add(6); // spam
        // defaultAction is an Integer, so this calls remove(Object) and drops the value, not the
        // element at that index.
        actionList.remove(defaultAction);
        for (int i = 0; i < options.length; i++)
        {
        	try
        	{
        		// Each code is boxed so remove(Object) runs; an entry that does not parse as an
        		// integer is skipped. With the defaults (2 and "0,3") the list becomes 20, 21, 22,
        		// 1, 4, 6.
        		actionList.remove(Integer.valueOf(Integer.parseInt(options[i].trim())));
        	}
        	catch (NumberFormatException e)
        	{}
        }  
        // Flags are taken before any removal, so the four-way choice below sees the list as it was
        // after the swipe codes were dropped.
        boolean isReadPresent = actionList.contains(2);
        boolean isStarPresent = actionList.contains(4);
        boolean isSpamPresent = actionList.contains(6);
        // two or more of read/star/spam are grouped into one filter entry (7)
        if(isReadPresent && isStarPresent && isSpamPresent)
        {
        	actionList.add(7);
        	// new Integer again forces remove(Object); a plain int would remove by position.
        	// Continuing the default example, only star and spam remain, so the branch for those
        	// two runs and the list ends as 20, 21, 22, 1, 7.
        	actionList.remove(new Integer(2));
        	actionList.remove(new Integer(4));        	
        	actionList.remove(new Integer(6));
        }    
        else if(isReadPresent && isStarPresent)
        {
        	actionList.add(7);
        	actionList.remove(new Integer(2));        	
        	actionList.remove(new Integer(4));        	
        }
        else if(isStarPresent && isSpamPresent)
        {
        	actionList.add(7);
        	actionList.remove(new Integer(4));        	
        	actionList.remove(new Integer(6));        
        }
        else if(isReadPresent && isSpamPresent)
        {
        	actionList.add(7);
        	actionList.remove(new Integer(2));        	
        	actionList.remove(new Integer(6));        	
        }
        // Move is always the last row; the default example gives 20, 21, 22, 1, 7, 5.
        actionList.add(5); // move
        for (int i = 0, len = actionList.size(); i < len; i++)
        {
            boolean addItem = true;
            // These defaults are overwritten by every case the list can hold; code 7 instead
            // clears addItem.
            int actionId = 12;
            int textId = R.string.actionbar_option_delete;
            switch (actionList.get(i))
            {
            	case 20:
            		actionId = 83;
            		textId = R.string.message_reply_option;
            		break;
            	case 21:
            		actionId = 130;
            		textId = R.string.message_replyall_option;
            		break;
            	case 22:
            		actionId = 131;
            		textId = R.string.message_forward_option;
            		break;            	
	            case 0:
	                actionId = 12;
	                textId = R.string.actionbar_option_delete; 
	                break;
	            case 1:
	                actionId = 10;
	                textId = R.string.actionbar_option_archive;
	                break;
	            case 4:
	                actionId = 8;
	                textId = R.string.actionbar_option_mark_as_starred;
	                break;
	            case 3:
	                actionId = 9001;
	                textId = R.string.actionbar_option_snooze;
	                break;
	            case 5:
	                actionId = 9;
	                textId = R.string.actionbar_option_move;
	                break;
	            case 2:
	                actionId = 101;
	                textId = R.string.message_actions_option_read;
	                break;   
	            case 7:
	            	// The grouped slot expands in place into several rows, keeping its position
	            	// among the other actions.
	            	ArrayList<CardMeta> filterActionItem = getFilterActionItems();
	            	if (filterActionItem != null)
	            		items.addAll(filterActionItem);
	            	// Prevents a separate row for code 7 itself, since its rows are already added.
	            	addItem = false;
	                break;
	            case 6:
	                actionId = 11;
	                textId = R.string.actionbar_option_spam;
	                break;
            }
            if (addItem)
            	items.add(new CardMeta(actionId, getString(textId), -1));
        }        

        return items;
    }
    
    /**
     * Builds the flags read by buildActionItems: key 0 unread label, 1 not-spam label, 5 show
     * spam, 6 unstar label, 7 show read, 8 show star, 9 show done. Keys never appended read as
     * false there.
     */
    private ArrayList<CardMeta> getFilterActionItems() {
        DataModel dataModel = AppGlobals.getSession();
        SparseBooleanArray checkedItems = new SparseBooleanArray();
        
        boolean showRead = true;
        boolean showSpam = true;
        boolean showStar = true;
        boolean isUnread = false;
        boolean isStarred = false;
        String folderName;
        
        folderName = dataModel.getCurrentFolderName();
        Integer defaultAction = AppGlobals.getSession().getPreferences(getContext()).getSingleActionOnSwipe(2);
    	String ctvMessageListActionCards = AppGlobals.getSession().getPreferences(getContext()).getMultiActionsOnSwipe("0,3");
    	String removeOption = ctvMessageListActionCards;    	
    	String[] options = removeOption.split(",");
    	// the last pass checks the default action
    	for(int i = 0 ; i < options.length + 1; i++)
    	{
    		// A code that fails to parse stays null and hides nothing.
    		Integer option = null;
    		if (i == options.length)
    			option = defaultAction;
    		else
    			try
	        	{
    				option = Integer.parseInt(options[i].trim());
	        	}
	        	catch (NumberFormatException e)
	        	{
	        	}
    		
    		// A read, star or spam code found in the swipe settings hides that toggle, so the
    		// toggles shown match the codes that getActionItems left in the list.
    		if (option != null)
    		{
    			if(option.intValue() == 2)
    			{
    				showRead = false;
    			}
    			else if(option.intValue() == 4)
    			{
    				showStar = false;
    			}
    			else if(option.intValue() == 6)
    			{
    				showSpam = false;
    			}
    		}
    	}
        
        if (showSpam)
        {
        	// The spam toggle is hidden in the deleted, drafts and sent folders; elsewhere it
        	// shows, and in the spam folder it reads as "not spam".
        	if ("DELETED".equalsIgnoreCase(folderName) || "DRAFTS".equalsIgnoreCase(folderName) || "SENT".equalsIgnoreCase(folderName))
        	{
        		checkedItems.append(5, false);
        	}
        	else 
        	{       		        	 
        		checkedItems.append(5, true);
        		
            	if ("SPAM".equalsIgnoreCase(folderName))
            	{
                    checkedItems.append(1, true);
            	}
            	else
            	{
            		checkedItems.append(1, false);
            	}        		
        	}
        }
          

        // With nothing selected both flags stay false, giving the "read" and "star" labels.
        int alertCount = dataModel.getEditMessagesManager().getCount();
        if (alertCount > 0) {                     
        	// True when the selection has no unread message, so the row offers to mark as unread
        	// instead of read.
        	isUnread = dataModel.getEditMessagesManager().hasUnread() == false;
            // True when no selected message is unflagged, so the row offers to unstar.
            isStarred = !dataModel.getEditMessagesManager().hasUnflagged();                	
        }
        else {
        	isUnread = false;
            isStarred = false;                	
        }        
        if (showRead)
        {
            // When the selection can be marked done, a Done row replaces the read toggle.
            if (dataModel.getEditMessagesManager().canMarkDone()) {
               checkedItems.append(7, false);
               checkedItems.append(9, true);
            } else {
               checkedItems.append(7, true);
               checkedItems.append(0, isUnread);
            }
        }
        else {
        	// Only key 7 needs writing here: key 9 is never appended on this path, so Done stays
        	// hidden.
        	checkedItems.append(7, false);
        }

        if (showStar)
        {        
        	checkedItems.append(8, true);
        	checkedItems.append(6, isStarred);       
        }
        else {
        	checkedItems.append(8, false);
        }
        return buildActionItems(checkedItems);
    }

    /**
     * Turns the flag map into rows in a fixed order: star, read, done, spam. With a null map every
     * toggle shows with its "reversing" label and Done is hidden.
     */
    private ArrayList<CardMeta> buildActionItems(SparseBooleanArray checkedItems) {
        boolean isUnread;
        boolean isSpam;
        boolean isStarred;
        
        boolean showSpam;
        boolean showRead;
        boolean showStar;
        boolean showDone;
        ArrayList<CardMeta> filterItems = new ArrayList<CardMeta>();

        if (checkedItems != null) {
            isUnread = checkedItems.get(0);
            isSpam = checkedItems.get(1);
            isStarred = checkedItems.get(6);        	
            showSpam = checkedItems.get(5);
            showRead = checkedItems.get(7);
            showStar = checkedItems.get(8);
            showDone = checkedItems.get(9);
        } else {
            isUnread = true;
            isSpam = true;
            isStarred = true;
            showSpam = true;
            showRead = true;
            showStar = true;
            showDone = false;
        }    
        
        // Example: a selection with every message flagged sets key 6, so this row reads as unstar,
        // with type 1008.
        if (showStar)
        {
            String name = isStarred ? getString(R.string.actionbar_option_mark_as_unstarred) : getString(R.string.actionbar_option_mark_as_starred);
            filterItems.add(new CardMeta(1008, name, -1));
        }      
        if (showRead)
        {
            // Example: a selection with no unread message sets key 0, so this row offers "unread";
            // otherwise "read".
            String name = isUnread ? getString(R.string.message_actions_option_unread) : getString(R.string.message_actions_option_read);
            filterItems.add(new CardMeta(7, name, -1));
        }
        if (showDone)
        {
            String name = getString(R.string.message_actions_option_done);
            filterItems.add(new CardMeta(15, name, -1));
        }
        if (showSpam)
        {
            // Key 1 is set only in the spam folder, where this row reads "not spam".
            String name = isSpam ? getString(R.string.message_actions_option_not_spam) : getString(R.string.message_actions_option_spam);
            filterItems.add(new CardMeta(11, name, -1));       
        }   
        
        return filterItems;
    }
}
