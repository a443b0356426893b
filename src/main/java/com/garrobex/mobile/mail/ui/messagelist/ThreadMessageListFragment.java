/*
 * Lists the messages of one conversation, or of one card thread, inside the shared message list
 * base fragment. newInstance and newCardInstance fill the fields that pick the mode, and
 * onSaveInstanceState and restoreState carry them through recreation in a nested bundle.
 * onCreateView restores them and sets up the toolbar and its colours; onActivityCreated then
 * builds the empty views and the adapter. The list model is created lazily from the account and
 * the mode, and each loaded cursor is applied on the UI thread along with a title update. Pulling,
 * loading more and selection hooks are left empty here.
 */
package com.garrobex.mobile.mail.ui.messagelist;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.MessageListAdapter;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.RowItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.SwipeGestureListener;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailFolder;

public class ThreadMessageListFragment extends BaseMessageListFragment
{

    /**
     * Built on first use by getListModel; stays null while the account cannot be found, so the
     * next call tries again.
     */
    protected MessageListModel viewModel;
    public static final String TAG = ThreadMessageListFragment.class.getSimpleName();
    private String folder;

    private String conversationId;
    private StackFilter filter;
    private String    title;
    private String    cardThreadId;
    /**
     * The item given at creation and saved in state; setCustomToolbarData2 copies it into the
     * inherited customToolbarData, which the toolbar methods return.
     */
    DrawerItem     toolbarData; 
    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		handleCursorLoaded(loader,data);		
	}    
    public ThreadMessageListFragment()
    {        
        // Set here as well as in both factories and onCreateView, so an instance rebuilt through
        // this no-arg constructor still uses loader 4.
        loaderId = 4;
    }

    /**
     * Conversation mode: a non-empty conversationId later makes createViewModel build a
     * conversation model. A null toolbarData is only logged, and the title then stays null.
     */
    public static ThreadMessageListFragment newInstance(DrawerItem toolbarData, int accountId, String conversationId, String folder, StackFilter filter){
        ThreadMessageListFragment fragment = new ThreadMessageListFragment();
        fragment.accountId = accountId;
        fragment.conversationId = conversationId;
        fragment.folder = folder;
        fragment.filter = filter;
        fragment.loaderId = 4;
        fragment.toolbarData = toolbarData;

        if (toolbarData == null)
            Utils.logException(new Exception(" null customtoolbar data"));
        else
            fragment.title = toolbarData.getLabel();
        return fragment;
    }

    // loads by card thread id instead of conversation id
    public static ThreadMessageListFragment newCardInstance(DrawerItem toolbarData, int accountId, String cardThreadId) {
        ThreadMessageListFragment fragment = new ThreadMessageListFragment();
        fragment.accountId = accountId;
        fragment.cardThreadId = cardThreadId;
        fragment.loaderId = 4;
        fragment.toolbarData = toolbarData;
        // toolbarData must be non-null here, since its label is read without a check.
        fragment.title = toolbarData.getLabel();
        return fragment;    }

    public void setCustomToolbarData2( DrawerItem data)
    {
    	// This writes the inherited customToolbarData, which createToolbarData and
    	// getCurrentFolder return. onCreateView calls it to copy the restored toolbarData
    	// across.
    	customToolbarData = data;    	
    }    
    @Override
    protected DrawerItem createToolbarData(){
        return customToolbarData;
    }

    

    @Override
    public DrawerItem getCurrentFolder() {
        return customToolbarData;
    }

    /**
     * Does nothing in this fragment, so the try-again button wired in setupEmptyView has no effect
     * here.
     */
    @Override
    public void refreshList() {    	
    }

    @Override
	protected void onSelectionStart()
    {
	}

    @Override
    public MessageListModel getListModel() {
        // Lazy creation keeps the selection reset in createViewModel to the first call that finds
        // the account.
        if(viewModel == null)
            viewModel = createViewModel();

        return viewModel;
    }

    @Override
	protected void setupListHeader(int itemId)
    {
    }

    @Override
	protected void setupEmptyView(int itemId)
    {
        // This sets up the empty, loading and error views. It needs
        // listView to already have an empty view.
        final GestureDetector gestureDetector = new GestureDetector(new SwipeGestureListener(this));

        headerContainer = listView.getEmptyView();
        loadingLayout = (LinearLayout) headerContainer.findViewById(R.id.loading_layout);
        emptyLayout = (LinearLayout) headerContainer.findViewById(R.id.empty_list_layout);
        emptyFolderLayout = (LinearLayout) headerContainer.findViewById(R.id.account_syncing_layout);

        emptyTitle = (TextView) emptyLayout.findViewById(R.id.empty_state_text);
        emptySubtitle = (TextView) emptyLayout.findViewById(R.id.empty_state_second_line_text);
        emptyActionContainer = emptyLayout.findViewById(R.id.empty_view_line);
        emptyActionButton = (Button) emptyLayout.findViewById(R.id.try_again_button);
        // The button calls refreshList, which is empty in this fragment.
        emptyActionButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                refreshList();
            }
        });

        progressText = (TextView) loadingLayout.findViewById(R.id.progress_text);
        loadingBar = (ProgressBar) loadingLayout.findViewById(R.id.progress_spinner);
        statusText = (TextView) loadingLayout.findViewById(R.id.secondary_text);

        headerContainer.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    @Override
    public void setupToolbarMenu(Toolbar toolbar)
    {
        // Archive and stack actions are shown; stack feedback is hidden.
        toolbar.inflateMenu(R.menu.message_list_actions_menu);
        Menu menu = toolbar.getMenu();
        MenuItem archiveItem = menu.findItem(R.id.action_archive);
        MenuItem stackFeedbackItem = menu.findItem(R.id.menu_action_stack_feedback);
        MenuItem stackItem = menu.findItem(R.id.menu_action_stack);
        archiveItem.setVisible(true);
        stackItem.setVisible(true);
        stackFeedbackItem.setVisible(false);
    }


    @Override
    protected void onSelectionEnd()
    {
    }

    @Override
    protected void onLoadMoreRequested()
    {
        //do nothing
    }



    @Override
    public void onSourceChanged(StackFilter filter)
    {
    }

    @Override
	public void onPull(int y)
    {
    }

    @Override
	public void onPullEnded()
    {
    }

    @Override
	public void onPullStarted()
    {
    }    

    @Override
    protected void showEmptyFolderHeader(MailFolder folder, int syncedMessages)
    {
    }


    /**
     * Returns null when accountId matches no account. Otherwise it clears the session's selection
     * first, then builds a conversation model when conversationId is set, or else a card-thread
     * model from cardThreadId.
     */
    public MessageListModel createViewModel()
    {
    	MessageListModel viewModel = null;

        Account account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);


        if(account != null)
        {
            // reset the alert manager's current selection
            AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
            AppGlobals.getSession().getEditMessagesManager().setAllSelected(false);

            //folderId, conversationId, accountId, stackFilter, title
            if (!TextUtils.isEmpty(conversationId)) {
                // The edit manager is told the conversation only in conversation mode; in card
                // mode it keeps whatever it held, apart from the cleared selection.
                AppGlobals.getSession().getEditMessagesManager().setConversationId(conversationId);
                viewModel = new MessageListModel(folder, conversationId, account.getAccountId(), filter, title);
            }
            //accountId, threadId, title
            else {
                viewModel = new MessageListModel(account.getAccountId(), cardThreadId, title);
            }
        }
        else
        {
            Utils.logException(new Exception("in ThreadMessageListFragment(), Account is not found when getDefaultView default currentView. "));

        }

        return viewModel;
    }

    @Override
    public void setCustomToolbarData( DrawerItem data)
    {
          // The passed item is ignored; this only redraws the toolbar, and setCustomToolbarData2
          // is what stores toolbar data.
          super.refreshToolbar();
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Reads the same bundle again as onCreateView; with a null bundle it changes nothing, so
        // the factory values stay.
        restoreState(savedInstanceState);
        // Must run after onCreateView, because it reads listView's empty view.
        setupEmptyView(getId());
        setupListHeader(getId());
        initAdapter();

        if (savedInstanceState != null)
        {
            // The list controller restores its own state only when the fragment is being
            // recreated.
            listController.onRestoreState();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
    	Utils.logIfEnabled("ThreadMessageListFragment:onSaveInstanceState()", 2);
    	// All fields go into one nested bundle under a single key; restoreState must use the same
    	// keys.
    	Bundle           state            = new Bundle();
        state.putString("ThreadMessageFragmentSavedInstanceState_Folder", folder);
        state.putString("ThreadMessageFragmentSavedInstanceState_CID", conversationId);
        state.putParcelable("ThreadMessageFragmentSavedInstanceState_Filter", filter);
        state.putString("ThreadMessageFragmentSavedInstanceState_Title",title);
        state.putString("ThreadMessageFragmentSavedInstanceState_Card_Thread_ID",cardThreadId);
        state.putParcelable("ThreadMessageFragmentSavedInstanceState_CustomeToolbarData", toolbarData);
        outState.putBundle("ThreadMessageFragmentSavedInstanceState", state);
        super.onSaveInstanceState(outState);
    }
    
    void restoreState( Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // With no nested bundle, for example one saved by another fragment, the current fields
            // are kept.
            Bundle state = savedInstanceState.getBundle("ThreadMessageFragmentSavedInstanceState");
            if (state != null)
            {                
                folder = state.getString("ThreadMessageFragmentSavedInstanceState_Folder");
                conversationId = state.getString("ThreadMessageFragmentSavedInstanceState_CID");
                filter = (StackFilter) state.getParcelable("ThreadMessageFragmentSavedInstanceState_Filter");
                title = state.getString("ThreadMessageFragmentSavedInstanceState_Title");
                // Only this read falls back to the current value; the other fields become null
                // when their key is missing.
                cardThreadId = state.getString("ThreadMessageFragmentSavedInstanceState_Card_Thread_ID",cardThreadId);
                toolbarData = (DrawerItem) state.getParcelable("ThreadMessageFragmentSavedInstanceState_CustomeToolbarData");
            }
        }
    }
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container,savedInstanceState);        
        // Restoring before setCustomToolbarData2 ensures the toolbar uses the saved item after
        // recreation.
        restoreState(savedInstanceState);
        loaderId = 4;  
        // The second flag is true only when the fragment was opened for a card thread.
        toolbarHelper.setShowBackButton(true,!TextUtils.isEmpty(this.cardThreadId));
        setCustomToolbarData2(this.toolbarData); 

        // set toolbar color        
        if (filter != null && filter.getViewType() == 6) {
        	ToolbarColors.setToolbarColorForCard(toolbarHelper.getToolbar(), filter);
        	ToolbarColors.setStatusBarColorForCard(getActivity(), filter);
        }
        if (customToolbarData != null ) {
            // After setCustomToolbarData2, customToolbarData and toolbarData are the same
            // reference.
            toolbarHelper.setToolbarData(this.toolbarData);
        }
        else
            Utils.logException(new Exception("null custom toolbar data"));

        folderId = RowItem.TYPE_QUATERNARY;
        return v;
    }

    @Override
    protected void initAdapter() {
        // Returns early when the fragment is not attached, since the adapter needs the activity.
        if (!(isAdded() && getActivity() != null)) {
            return;
        }

        // The adapter starts with no cursor; handleCursorLoaded later swaps one in.
        adapter = new MessageListAdapter(getActivity(), null, 0, this, folder, true,null);
        adapter.setFooterView(touchController);
        setListAdapter(adapter);
    }

	@Override
	public void handleCursorLoaded(Loader<Cursor> loader,
			final Cursor cursor) {

		// The work is posted to the UI thread, and isAdded is checked again inside the Runnable
		// because the fragment can be removed before it runs.
		if (!isDetached() && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ThreadMessageListFragment.this.isAdded()) {
                        // onCursorUpdated runs before the cursor is swapped into the adapter.
                        ThreadMessageListFragment.this.onCursorUpdated(cursor);                            
                        ThreadMessageListFragment.this.getCursorAdapter().swapCursor(cursor);

                        if (adapter != null)
                            adapter.setLastAnimTime(2000);
                        MessageListModel model = ThreadMessageListFragment.this.getListModel();
                        // The empty flag is true when no model exists or the model is empty; the
                        // count comes from the loaded cursor.
                        ThreadMessageListFragment.this.updateTitle(cursor.getCount(), ThreadMessageListFragment.this.title, 0, model == null || model.isEmpty());                        
                    }
                }
            });
        }		
	}    
}
