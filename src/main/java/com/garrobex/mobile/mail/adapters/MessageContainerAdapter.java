/*
 * Pages through the messages of a cursor, building one MessageFragment per row and keeping it in
 * fragmentsByPosition under the page position as a string. getCount and getItem read the cursor
 * directly, so updateCursor or closeCursor must be called whenever the cursor changes. On a
 * change, getItemPosition compares the position each live fragment was built for with where its
 * message now sits, and so decides which pages to rebuild. currentPosition, set through
 * setCurrentPosition or setPrimaryPosition, decides which pages may load their web view and which
 * page updates the session's current view. saveState and restoreState carry the position map
 * across fragment manager state saves.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.MailView;
import com.garrobex.mobile.mail.cards.CardType;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.message.MessageFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.HashMap;

public class MessageContainerAdapter extends FragmentStatePagerAdapter{
	
	private String folderName;
	private int accountId;
	private int filterType;
	private FragmentManager fragmentManager;
    Cursor cursor;
    MailView callback;
    private boolean ownsCursor = false;
    private boolean forceLoad = false;
    private int currentPosition;
    private boolean showAvatars;
    /**
     * While false, getItemPosition reports every page unchanged, so a cursor swap alone does not
     * rebuild pages.
     */
    boolean dataReady = false;
    private StackFilter listOptions = null;
    /**
     * getItemPosition compares pendingPosition with a fragment's original message id and pendingId
     * with its account id. A match forces that page to be rebuilt once, and then both reset to -1.
     */
    public int pendingPosition = -1;	
    public int pendingId = -1;
    private String query;
    private boolean threaded;
    /**
     * Keys are page positions as decimal strings, such as "4". Entries are added in getItem,
     * removed in destroyItem and refilled in restoreState.
     */
    private HashMap<String, MessageFragment> fragmentsByPosition = new HashMap<String, MessageFragment>();
    
    public MessageContainerAdapter(FragmentManager fm, Context context, int accountId, String folderName, int filterType, Cursor cursor, boolean ownsCursor,int position, MailView callback, StackFilter listOptions, String query, boolean threaded){
        super(fm);
        this.accountId = accountId;
        this.folderName = folderName;
        this.filterType = filterType;
        this.fragmentManager = fm;
        this.cursor = cursor;
        this.ownsCursor = ownsCursor;
        this.currentPosition = position;
        this.callback = callback;
        this.listOptions = listOptions;
        // Avatars follow the session setting only when a callback is given; without one they are
        // always shown.
        showAvatars = callback != null ? AppGlobals.getSession().isShowAvatar() : true;
        this.query = query;
        this.threaded = threaded;
    }

    /**
     * forceReloadData becomes dataReady, so passing false swaps the cursor and count without
     * letting getItemPosition rebuild existing pages.
     */
    public void updateCursor(Cursor cursor,boolean forceReloadData) {
        this.cursor = cursor;
        dataReady = forceReloadData;
        notifyDataSetChanged();
    }
    public void setDataReady(boolean ready){
    	dataReady = ready;
    }
    
    /**
     * The cursor is closed only when this adapter owns it. Either way the adapter drops it,
     * getCount falls to 0 and dataReady becomes true.
     */
    public void closeCursor(){
    	if(cursor!=null){
    		if(ownsCursor)
    			cursor.close();
    		
    		updateCursor(null,true);
    	}
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object  object) {  
    	// The tracked fragment for this position is disposed even when the pager's object is
    	// skipped below.
    	MessageFragment frg = fragmentsByPosition.remove(Integer.toString(position));
    	if(frg != null){
    		frg.dispose();
    	}
    	try {
    		// super.destroyItem runs only for a MessageFragment still added to the manager. Any
    		// other object, or an exception thrown inside, is logged instead of propagated.
    		if(object!=null && (object instanceof MessageFragment) && ((MessageFragment)object).isAdded()){
    			super.destroyItem(container, position, object);
    		}else{
    			//fragment was already removed
    			Utils.logException (new Exception("Message container adpater: fragment was already removed"));
    		}
    	}catch(Exception e){
    		Utils.logException (new Exception("Message container adpater: crashed in destroyItem"));
    	}
    }
    
    @Override
    public int getCount() {
    	return cursor==null?0:cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
    	MessageFragment frg = null;
    	
    	// frg stays null when there is no cursor, the cursor is closed, the position is past its
    	// end, the move fails, or the row's aid is not positive.
    	if(cursor!=null && position < cursor.getCount() && !cursor.isClosed()){
	    	if(cursor.moveToPosition(position)){
		    	int id =  cursor.getInt(cursor.getColumnIndex("lid"));
		    	
		    	final String folder = folderName;
		    	
		    	final int aid = cursor.getInt(cursor.getColumnIndex("aid"));
		    	if(aid>0){
		    		final String conversationId = cursor.getString(cursor.getColumnIndex("cid"));
		    		final int convCount = cursor.getInt(cursor.getColumnIndex("convCount"));
		    		final int groupId = cursor.getInt(cursor.getColumnIndex("gid"));
		    		
		    		// Only the pages directly beside currentPosition load their web view. With
		    		// currentPosition 5, pages 4 and 6 get false, while page 5 and all others get
		    		// true; forceLoad makes it true for every page.
		    		final boolean disableWebView = forceLoad || (!(position == currentPosition-1) && !(position == currentPosition+1));
		    		final CardType card = new CardType(id, groupId, folder, aid, conversationId, convCount);
			    	final RowItem ri = new RowItem(card, accountId, folder);
			    	ri.setState(filterType);
			    	frg = MessageFragment.newInstance(ri,disableWebView,showAvatars,listOptions,query,threaded);
			    	fragmentsByPosition.put(Integer.toString(position),frg);
		    	}
		    	
		        // for these filters the current view tracks the message shown on screen
		        if((filterType == 3 || filterType == 14) && position == currentPosition){
		        	MessageListModel eView = AppGlobals.getSession().getCurrentView();
		        	if(eView != null){
		        		eView.setMessageOnScreen(id);
		        	}else{
		        		final Exception e = new Exception("currentView is null: mCurrentFilter:"+filterType+", msgId:"+id);
						Utils.logException(e);
		        	}
		        	// The refresh runs for the on-screen page under filter 3 or 14 even when the
		        	// current view was null.
		        	if(callback!=null)
		        		callback.refresh();
		        }
	    	}
    	}
        return frg;
    }
    
    @Override
    public int getItemPosition(Object item){
    	// POSITION_UNCHANGED keeps the page. POSITION_NONE makes the pager destroy it and call
    	// getItem again for its slot.
    	if(!dataReady)
    		return POSITION_UNCHANGED;
    	
    	boolean updateFragment = false;
    	final MessageFragment frg = item == null ? null : (MessageFragment) item;
    	int index = -2;
    	
    	if(frg!=null){
    		// With local ids the message is looked up by its original message id, otherwise by its
    		// message id; both lookups also use the group and account id.
    		int currIndex = AppGlobals.getSession().useLocalIds() ? Utils.findMessagePosition(cursor, frg.getOriginalMessageId(), frg.getGroupId(), frg.getAccountId()) :
    			Utils.findMessagePosition(cursor, frg.getMessageId(), frg.getGroupId(), frg.getAccountId());
    		int prevIndex = -1;
    		
    		if(fragmentsByPosition!=null && fragmentsByPosition.size()>0){
    			// prevIndex is the key of the first tracked fragment with the same original
    			// message id and account id, i.e. the position the page was built for. An
    			// untracked message leaves it at -1, so this check does not rebuild the page.
    			for(String key : fragmentsByPosition.keySet()){
    				MessageFragment f = fragmentsByPosition.get(key);
    				if(f!=null && frg.getOriginalMessageId()==f.getOriginalMessageId() && frg.getAccountId()==f.getAccountId()){
    					prevIndex = Integer.valueOf(key);
    					break;
    				}
    			}
    		}
    		
    		// The page is rebuilt when it is tracked and its message moved or left the cursor.
    		if(prevIndex !=-1 && prevIndex != currIndex){
    			updateFragment = true;
    		}
    	}
    	
    	if(updateFragment){
    		index = POSITION_NONE;
    	}else{
    		if(frg!=null && frg.getOriginalMessageId()==pendingPosition && frg.getAccountId() == pendingId){
	    		pendingPosition = -1;
	    		pendingId = -1;
	    		index = POSITION_NONE;	  		
	    	}else{
	    		index = POSITION_UNCHANGED;
	    	}
    	}
    	
    	return index;
    }
    
    public HashMap<String, MessageFragment> getFragments(){
    	return fragmentsByPosition;
    }
    public MessageFragment getFragment(int position){
    	return fragmentsByPosition.get(Integer.toString(position));
    }
    
    /**
     * Returns the row's date column, or 0 when there is no cursor, the position is past the end or
     * the move fails.
     */
    public long getDate(int position){
    	if(cursor!=null && position < cursor.getCount()){
			if(cursor.moveToPosition(position)){
				return cursor.getLong(cursor.getColumnIndex("date"));
			}
    	}
    	
    	return 0l;
    }
    
    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
    	// The base state is restored first. Each prefixed key then yields a fragment from the
    	// manager, stored under the text after the prefix, so prefix plus "3" maps back to "3".
    	super.restoreState(bundle, classLoader);

    	if (bundle != null) {
    		Bundle aBundle = (Bundle) bundle;
    		for(final String key : aBundle.keySet()) { // key, position
				if(key.startsWith(MESSAGE_FRAGMENT_SAVED_ADAPTER_PREFIX)){
	    			MessageFragment frg = null;
					String position = key.substring(MESSAGE_FRAGMENT_SAVED_ADAPTER_PREFIX.length());
					frg = (MessageFragment) fragmentManager.getFragment(aBundle, key);
					fragmentsByPosition.put(position, frg);
				}
    		}
    	}
    }
    public static final String MESSAGE_FRAGMENT_SAVED_ADAPTER_PREFIX = "MessageContainerAdapter_saved_fragment_prefix";
    @Override
    public Parcelable saveState() {
    	// Each tracked fragment is written into the base state under the prefix plus its position
    	// key. A failure for one fragment is logged and the rest are still saved. A new Bundle is
    	// made only if the base state is null and the map has entries.
    	Bundle state = (Bundle) super.saveState();
    	if(fragmentsByPosition!=null && fragmentsByPosition.size()>0){
	    	if (state == null) {
	    		state = new Bundle();
	    	}
	    	
	    	for (String key : fragmentsByPosition.keySet()) {
	    		try{
		    		MessageFragment frg = fragmentsByPosition.get(key);
		    		
				    	String entryKey = MESSAGE_FRAGMENT_SAVED_ADAPTER_PREFIX + key;
				    	fragmentManager.putFragment(state, entryKey, frg);
	    		}catch(Exception e){
	    			Logger2.error("AolMail- MessageContainerAdapter", "!!! saveState(), e:"+e.toString());
	    			e.printStackTrace();
	    			Utils.logException(e);
	    		}
	    	}
    	}
    	
    	return state;
    }
    
    public void setCurrentPosition(int position){
    	this.currentPosition = position;
    }
    /**
     * When set, getItem disables the web view on every page it builds afterwards.
     */
    public void setForceLoad(boolean doForce){
    	forceLoad = doForce;
    }
    public void setPrimaryPosition(int primaryPosition){
    	currentPosition = primaryPosition;
    }
}
