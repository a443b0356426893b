/*
 * Shows a user-defined stack as up to three tabs (a message list, photos and documents), each
 * hosting a child fragment under a fixed tag, with a toolbar that switches between a normal menu
 * and a selection menu. newInstance reads the custom stack from the session to decide which tabs
 * exist and to build the filter and toolbar state, and setupTabs passes the stack's lists and ids
 * to each tab through argument bundles. currentTab names the active child fragment, which is found
 * through the child fragment manager, and multiSelectMode records whether the selection toolbar is
 * showing. Child fragments report selections through assetToolbarListener and messageListListener,
 * while toolbar clicks go to handleMainMenuItem, handleStackMenuItem or handleMessageMenuItem. An
 * event-bus listener is registered in onCreate and removed in onDestroy, and it reloads every tab
 * when a PathEvent names this stack's id.
 */
package com.garrobex.mobile.mail.stack;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.cards.CustomStackData;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.PathEvent;
import com.garrobex.mobile.mail.callbacks.ComposeListener;
import com.garrobex.mobile.mail.callbacks.DataProvider;
import com.garrobex.mobile.mail.callbacks.DraftListener;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.PageListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.models.EditMessagesManager;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.ui.MainActivity;
import com.garrobex.mobile.mail.ui.dashboard.DashboardHost;
import com.garrobex.mobile.mail.ui.dashboard.DashboardListener;
import com.garrobex.mobile.mail.ui.dashboard.DashboardVisibilityController;
import com.garrobex.mobile.mail.ui.messagelist.BaseMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.MessageListToolbarView;
import com.garrobex.mobile.mail.ui.search.SearchMessageListFragment;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;
import com.garrobex.mobile.mail.widget.FragmentHostTab;
import com.garrobex.mobile.mailcore.command.StarAssetRequest;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class UserStackFragment extends BaseFragment implements LifecycleListener, DataProvider, DashboardListener
{
	/**
	 * Copied in setLists, handed to every tab's arguments in setupTabs, and saved and restored
	 * with the instance state; they stay null when newInstance finds no custom stack.
	 */
	ArrayList<String> senderList;
	ArrayList<String> recipientList;
	ArrayList<String> keywordList;
	String stackName, stackId;
	/**
	 * Starts as the filter passed to newInstance, but is replaced with one built from the custom
	 * stack whenever the session has that stack.
	 */
	StackFilter      stackFilter;

	private static final String TAG = "stack.UserStackFragment";

	/**
	 * Identifier passed to ViewHost.onNavigate by every navigation click handler in this class.
	 */
	private static final String USER_STACK_FRAGMENT = "USER_STACK_FRAGMENT";
	/**
	 * These tags are both the TabHost tab ids and the child fragment tags, so
	 * findFragmentByTag(currentTab) returns the fragment of the visible tab.
	 */
	private static final String USER_STACK_MESSAGE_TAB_TAG = "userstack.message.tab";
	private static final String USER_STACK_PHOTO_TAB_TAG = "userstack.photo.tab";
	private static final String USER_STACK_DOCUMENT_TAB_TAG = "userstack.file.tab";

	private FragmentHostTab tabHost;
	/**
	 * Empty until setupTabs picks a tab; while it is empty, currentFragment returns null.
	 */
	String                  currentTab    = "";
	private boolean         multiSelectMode
	                                      = false;
	/**
	 * Tab flags default to true and keep that value when newInstance finds no custom stack, so all
	 * three tabs are built in that case.
	 */
	private boolean         hasMessageTab = true;
	private boolean         hasPhotoTab   = true;
	private boolean         hasFileTab    = true;
	private int             stackColor    = 0;
	/**
	 * Weak reference to the activity as a DraftListener; releaseViews sets it to null and
	 * onActivityCreated sets it again, so the tab-change callback checks for null before use.
	 */
	private WeakReference <DraftListener> listenerRef;
	private ItemPosition             priorType;
	private Toolbar toolbar;
	private TextView titleView;
	private TextView countView;

	private ImageView dropdownView;
	private View calendarView;
	private View todayHolder;
	private ImageButton addEventButton;
	AolCustomTextView    todayIcon;
	/**
	 * Built only when a non-null filter is known; while it is null, refreshToolbar returns early
	 * and applyToolbarState leaves the title untouched.
	 */
	private DrawerItem toolbarState;
	private DashboardHost dashboardHost;
	View tabsView;

	/**
	 * View-type bits select the tabs: bit 1 is messages, bit 2 is photos and bit 4 is files, so a
	 * view type of 5 (binary 101) gives a message tab and a file tab but no photo tab.
	 */
	public static UserStackFragment newInstance(final int stackFilterType, final String mStackId, final String mStackName, final StackFilter filter, final ItemPosition itemPosition)
	{
		final UserStackFragment f = new UserStackFragment();

		f.setStackFilter(filter);
		f.setStackName(mStackName);
		f.setStackId(mStackId);
		f.priorType = itemPosition;
		// When the session has no stack with this id, the lists stay null, all tabs stay enabled,
		// the passed filter is kept and no toolbar state is created.
		final CustomStackData customStack = AppGlobals.getSession().getCustomStack(mStackId);

		if (customStack != null)
		{
			f.setLists(customStack.getFromList(), customStack.getToList(), customStack.getKeywordList());

			f.hasMessageTab = (customStack.getViewType() & 1) == 1;
			f.hasPhotoTab   = (customStack.getViewType() & 2) == 2;
			f.hasFileTab    = (customStack.getViewType() & 4) == 4;
			f.stackFilter   = new StackFilter(
				stackFilterType,
				customStack.getName(),
				88, 
				6, 
				customStack.getStackId(), 
				customStack.getCoverBitmap(), 
				customStack.getIcon(), 
				customStack.getColor()
			);
			// createToolbarState reads the stackColor field rather than its color argument, so
			// this assignment has to come before that call.
			f.stackColor = customStack.getColor();
			f.createToolbarState(filter, mStackName, customStack.getColor());
		}
		return f;
	}

	@Override
	public void onAttach(Activity activity)
	{
		// The activity must implement both DraftListener and DashboardHost; a failed cast is only
		// logged, which leaves whichever field was not assigned as null.
		super.onAttach(activity);
		try
		{
			listenerRef = new WeakReference <>((DraftListener) activity);
			dashboardHost = (DashboardHost) activity;
		}
		catch (final ClassCastException e)
		{
			Logger2.errorWithCause(TAG,
			               activity.toString() + " must implement listeners!",
                           e);
			Utils.logException(e);
		}
	}

	/**
	 * Builds the toolbar state from the filter's count and view type, the given name and the
	 * current stackColor field; a null filter leaves toolbarState unchanged.
	 */
	private void createToolbarState(StackFilter filter, String mStackName, int forColor)
	{
		if (filter != null)
		{
			toolbarState = new DrawerItem(filter.getCount(), mStackName, filter.getViewType(), stackColor);
		}
	}

	@Override
	public DrawerItem getCurrentFolder()
	{
		return toolbarState;
	}
	
	
	/**
	 * Requires bindViews to have run, because toolbar is assigned only there.
	 */
	private void setToolbarVisibility(int visibility)
	{
		toolbar.setVisibility(visibility);
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields across configuration changes; restoreState
		// overwrites them only when a saved bundle is present.
		setRetainInstance(true);
		restoreState(savedInstanceState);
		// Paired with removeListener in onDestroy; the listener must not stay on the session's bus
		// after the fragment is gone.
		AppGlobals.getSession().getEventBus().addListener(stackEventListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger2.debug(
				TAG,
				"Entering onCreateView - " + this.getClass().getSimpleName());

		final View view = inflater.inflate(R.layout.user_stack_layout, container, false);

		// setupTabs must run before bindViews, because on tablets bindViews sets the tab host's
		// background and needs tabHost to be assigned.
		setupTabs(view);
		bindViews(view);

		// The dashboard controller exists only on phone layouts, so getDashboard returns null on
		// tablets.
		if (!AppGlobals.isTabletLayout())
		{
			final FrameLayout dashboardFrame = (FrameLayout) view.findViewById(R.id.dashboard_view_holder);
			dashboard = new DashboardVisibilityController(dashboardFrame, this, dashboardHost, true);
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On tablets, bindViews and onPause hide the toolbar; resuming makes it visible again.
		setToolbarVisibility(View.VISIBLE);
	}

	@Override
	public void onPause() {
		// The toolbar is hidden on pause only on tablets; on phones it stays visible.
		if(AppGlobals.isTabletLayout()) {
			setToolbarVisibility(View.INVISIBLE);
		}
		super.onPause();
	}
	
	public void refreshToolbar(ItemPosition itemPosition)
	{
		// Skips the update if the fragment is detached, the views are not yet bound or there is no
		// toolbar state.
		if (!isAdded() || toolbar == null || titleView == null || toolbarState == null)
		{
			return;
		}

		if (AppGlobals.isTabletLayout())
		{
			// Tablets use only the stack color, while phones also colour the tab strip according
			// to the item position.
			ToolbarColors.setToolbarColorById(toolbar,stackColor);
		}
		else
		{
			ToolbarColors.applyStackColors(itemPosition, toolbarState, toolbar, tabsView, getActivity(), -1);
		}
	}




	private void bindViews(View view)
	{
		toolbar = (Toolbar) view.findViewById(R.id.user_stack_toolbar);
		// The visible title is drawn by titleView, so the toolbar's own title is kept empty.
		toolbar.setTitle("");

		titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
		countView = (TextView) toolbar.findViewById(R.id.toolbar_count);
		dropdownView = (ImageView) toolbar.findViewById(R.id.toolbar_dropdown);
		// setupDropdown does nothing if the dropdown view is missing from the layout.
		setupDropdown();
		calendarView  = toolbar.findViewById(R.id.toolbar_calendar);
		todayHolder = toolbar.findViewById(R.id.toolbar_today_holder);
		BackgroundDrawables.setBackgroundRes(todayHolder, R.color.white);
		todayHolder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dashboardHost is null if the cast in onAttach failed.
				if(dashboardHost != null)
				dashboardHost.onCardsChanged();
			}
		});
		addEventButton = (ImageButton) toolbar.findViewById(R.id.toolbar_add_event);
		BackgroundDrawables.setBackgroundRes(addEventButton, R.color.white);
		addEventButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dashboardHost.onCardsRefresh();
			}
		});
		todayIcon = (AolCustomTextView) toolbar.findViewById(R.id.toolbar_today_icon);
		// The navigation listener set here is replaced when entering or leaving selection mode and
		// when the dashboard shows or hides.
		toolbar.setOnMenuItemClickListener(menuItemListener);
		toolbar.setNavigationOnClickListener(navigationClickListener);

		DrawerItem drawerItem = getCurrentFolder();
		if (drawerItem != null)
		{
			titleView.setText(drawerItem.getLabel());
			toolbar.setNavigationIcon(drawerItem.getIconRes());
		}

		// On tablets the toolbar and tab host are transparent, and the toolbar stays invisible
		// until onResume.
		if(AppGlobals.isTabletLayout()){
			ToolbarColors.setToolbarColorById(toolbar,getResources().getColor(android.R.color.transparent));
			setToolbarVisibility(View.INVISIBLE);
			tabHost.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		// This is the same menu that exitSelectionMode inflates again after clearing the selection
		// menu.
		toolbar.inflateMenu(R.menu.user_stack_container_menu);
		toolbar.setNavigationContentDescription(AppGlobals.getString2(R.string.toolbar_nave_button_description));
	}

	View.OnClickListener navigationClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final ViewHost host = (ViewHost) getActivity();
			if (host != null)
			{
				host.onNavigate(USER_STACK_FRAGMENT);
			}
		}

	};
	/**
	 * In selection mode the home item leaves selection mode, the message tab routes items to
	 * handleMessageMenuItem and reports them as unhandled, and asset tabs route them to
	 * handleStackMenuItem; outside selection mode items go to handleMainMenuItem.
	 */
	Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(final MenuItem item)
		{
			// Handle multi-select changes for individual folders.
			if (multiSelectMode)
			{
				if (item.getItemId() == android.R.id.home)
				{
					exitSelectionMode();
					return true;
				}
				else
				{
					Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTab);

					if(fragment instanceof SearchMessageListFragment) {
						handleMessageMenuItem((SearchMessageListFragment) fragment,item);
						return false;
					}

					// stack handles most actions except options on individual messages
					return handleStackMenuItem(item);
				}
			}
			else
			{
				return handleMainMenuItem(item);
			}
		}
	};


	/**
	 * Always reports the item as handled. Edit and delete are passed to the host by item id, and
	 * the show/hide hidden-asset items are forwarded to the current asset tab.
	 */
	public boolean handleMainMenuItem(MenuItem item)
	{
		final ViewHost host = (ViewHost) getActivity();
		switch (item.getItemId())
		{
			// menu
			case android.R.id.home:
				if (host != null)
				{
					host.onNavigate(USER_STACK_FRAGMENT);
				}
				break;
			case R.id.userstack_edit_stack:
			case R.id.userstack_delete_stack:
				if (host != null)
				{
					host.onSelectionChanged(item.getItemId());
				}
				break;
            case R.id.asset_show_hidden_assets:
				forwardMenuItem(item);
				break;
            case R.id.asset_hide_hidden_assets:
				forwardMenuItem(item);
                break;
		}
		return true;
	}

	/**
	 * Tells the ComposeListener host about the toolbar action first. When the edit manager has a
	 * non-zero selection count, a select-all state passes that count to the fragment; otherwise
	 * the item goes to messageListListener.handleMenuItem.
	 */
	public boolean handleMessageMenuItem(SearchMessageListFragment fragment,MenuItem item)
	{
		ComposeListener host = (ComposeListener) getActivity();
		
		if (host != null)
		{
			host.onToolbarAction();
		}
		final EditMessagesManager session = AppGlobals.getSession().getEditMessagesManager();
		// When there is no edit manager or its count is zero, a toast asks the user to select
		// messages instead of running the action.
		if (session != null && (session == null || session.getCount() != 0))
		{
			if(session.isSelectAll())
			{
				// react to the fact that all selected
				if(fragment != null)
				{
                    int count = session.getCount();
					fragment.handleMenuAction(item, count);
                }
			}
			else
			{
				messageListListener.handleMenuItem(item);
			}
		}
		else
		{
			Activity activity = null;
			if(fragment != null)
				activity = fragment.getHostActivity();
			if (activity != null)
			{
				Utils.showToast(activity, R.string.message_select_messages_for_action,
						Toast.LENGTH_SHORT);
			}
		}
		return true;
           
	}

	/**
	 * Handles selection-menu actions for the photo and document tabs, and always reports the item
	 * as handled.
	 */
	public boolean handleStackMenuItem(MenuItem item)
	{
		switch (item.getItemId())
		{
			// stack
			case R.id.action_hide_assets:
				setAssetsHidden(true);
				break;
			case R.id.action_unhide_assets:
				setAssetsHidden(false);
				break;
			case R.id.action_star:
				starAssets();
				exitSelectionMode();
				break;
			case R.id.user_stack_action_share:
				// When shareStack returns false, a dialog about files over the size limit is shown
				// and selection mode stays active; the dialog is shown only while the fragment is
				// alive.
				if (shareStack())
				{
					exitSelectionMode();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
					                                                      Utils.getDialogStyle());
					builder.setTitle(getString(R.string.compose_attachment_dialog_title));
					{
						builder.setMessage(getString(R.string.compose_attachment_dialog_some_file_not_attached_over_size_limit));
					}
					builder.setPositiveButton(R.string.ok_button, null);
					if (Utils.isFragmentAlive(this))
						builder.show();
				}
				break;
			case R.id.user_stack_action_download:
				downloadAttachments();
				exitSelectionMode();
				break;
		}
		return true;
	}
	
	/**
	 * releaseViews is called from both onDestroyView and onDestroy, and this flag makes the second
	 * call do nothing.
	 */
	boolean released = false;
	
	public void releaseViews()
	{
		if(released)
				return;
		released = true;
		tabHost = null;
		listenerRef = null;
	}

	@Override
	public void onDestroyView()
	{
		releaseViews();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy()
	{
		// The bus listener is removed before the view references are released.
		AppGlobals.getSession().getEventBus().removeListener(stackEventListener);
		releaseViews();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		Utils.logIfEnabled("UserStackFragment:onSaveInstanceState()", Log.VERBOSE);
		// All fields go into one nested bundle under "userstack.savedinstance", and restoreState
		// reads back the same keys.
		final Bundle wrappedState = new Bundle();
		wrappedState.putStringArrayList("stack.USER_STACK_SENDER_LIST", senderList);
		wrappedState.putStringArrayList("stack.USER_STACK_RECIP_LIST", recipientList);
		wrappedState.putStringArrayList("stack.USER_STACK_KW_LIST", keywordList);
		wrappedState.putString("stack.USER_STACK_LIST", stackName);
		wrappedState.putInt("stack.USER_STACK_COLOR", stackColor);
		wrappedState.putParcelable("stack.USER_STACK_PRIOR_TYPE",priorType);
		wrappedState.putString("stack.USER_STACK_ID", stackId);
		wrappedState.putParcelable("stack.USER_STACK_FILTER", stackFilter);
		wrappedState.putString("userstack.current.tab",currentTab);
		wrappedState.putBoolean("stack.USER_STACK_IN_MULTIPLE_SELECT_MODE", multiSelectMode);
		wrappedState.putBoolean("stack.USER_STACK_HAS_MESSAGE_TAB", hasMessageTab);
		wrappedState.putBoolean("stack.USER_STACK_HAS_PHOTO_TAB", hasPhotoTab);
		wrappedState.putBoolean("stack.USER_STACK_HAS_FILE_TAB", hasFileTab);
		
		outState.putBundle("userstack.savedinstance", wrappedState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Tabs are always added in the order message, photo, file, and tabCount counts the ones added.
	 * updateTabIndicator depends on that order to turn a tag into a tab widget index.
	 */
	View setupTabs(View view)
	{
		tabHost = (FragmentHostTab) view.findViewById(android.R.id.tabhost);
		tabsView = view.findViewById(android.R.id.tabs);
		tabHost.setup(getActivity(),getChildFragmentManager(),
		                R.id.realtabcontent);
		tabHost.setAssetToolbarHandler(assetToolbarListener);
		tabHost.setMessageListToolbarHandler(messageListListener);
		// remove the divider
		tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.setOnTabChangedListener(tabChangeListener);
		// declare a few bundles for later
		final Bundle argsMessageTab = new Bundle();
		final Bundle argsPhotoTab = new Bundle();
		final Bundle argsDocTab = new Bundle();

		// Reset here because a retained instance can run setupTabs again for each new view.
		tabCount = 0;

		if (hasMessageTab)
		{
			argsMessageTab.putInt("stack.START_FROM_USER_STACK", 1);
			argsMessageTab.putStringArrayList("stack.USER_STACK_SENDER_LIST", senderList);
			argsMessageTab.putStringArrayList("stack.USER_STACK_RECIP_LIST", recipientList);
			argsMessageTab.putStringArrayList("stack.USER_STACK_KW_LIST", keywordList);
			argsMessageTab.putString("stack.USER_STACK_LIST", stackName);
			argsMessageTab.putString("stack.USER_STACK_ID", stackId);
			tabHost.addTab(
					tabHost.newTabSpec(USER_STACK_MESSAGE_TAB_TAG)
							.setIndicator(
									createTabIndicator(tabHost.getContext(),
									                   R.string.stack_message_tab_title,
									                   R.drawable.icon_archive,
									                   ThemeManager
											                   .getActionBarColor(AppGlobals.getColor2(R.color.transparent)))),
					SearchMessageListFragment.class, argsMessageTab);
			tabCount++;
		}
		if (hasPhotoTab)
		{
			Utils.logIfEnabled("UserStackFragment:setupTabs(), argsPhotoTab.putParcelable(Filter)",
			                   Log.VERBOSE);
			argsPhotoTab.putInt("stack.START_FROM_USER_STACK", 1);
			argsPhotoTab.putStringArrayList("stack.USER_STACK_SENDER_LIST", senderList);
			argsPhotoTab.putStringArrayList("stack.USER_STACK_RECIP_LIST", recipientList);
			argsPhotoTab.putStringArrayList("stack.USER_STACK_KW_LIST", keywordList);
			argsPhotoTab.putString("stack.USER_STACK_LIST", stackName);
			argsPhotoTab.putString("stack.USER_STACK_ID", stackId);
			argsPhotoTab.putParcelable("stack.USER_STACK_FILTER", stackFilter);
			// The photo and document tabs put different filter type values under the same key,
			// alongside the shared lists, ids and filter.
			argsPhotoTab.putInt("stack.USER_STACK_FILTER_TYPE", 8);
			tabHost.addTab(
					tabHost.newTabSpec(USER_STACK_PHOTO_TAB_TAG)
							.setIndicator(
									createTabIndicator(tabHost.getContext(),
									                   R.string.stack_photo_tab_title,
									                   R.drawable.icon_camera,
									                   ThemeManager
											                   .getActionBarColor(AppGlobals.getColor2(R.color.transparent)))),
					PhotoStackFragment.class, argsPhotoTab);
			tabCount++;
		}
		if (hasFileTab)
		{
			Utils.logIfEnabled("UserStackFragment:setupTabs(), argsDocTab.putParcelable(Filter)",
			                   Log.VERBOSE);
			argsDocTab.putInt("stack.START_FROM_USER_STACK", 1);
			argsDocTab.putStringArrayList("stack.USER_STACK_SENDER_LIST", senderList);
			argsDocTab.putStringArrayList("stack.USER_STACK_RECIP_LIST", recipientList);
			argsDocTab.putStringArrayList("stack.USER_STACK_KW_LIST", keywordList);
			argsDocTab.putString("stack.USER_STACK_LIST", stackName);
			argsDocTab.putString("stack.USER_STACK_ID", stackId);
			argsDocTab.putParcelable("stack.USER_STACK_FILTER", stackFilter);
			argsDocTab.putInt("stack.USER_STACK_FILTER_TYPE", 32);
			tabHost.addTab(
					tabHost.newTabSpec(USER_STACK_DOCUMENT_TAB_TAG)
							.setIndicator(
									createTabIndicator(tabHost.getContext(),
									                   R.string.stack_file_tab_title,
									                   R.drawable.folder_icon_drafts,
									                   ThemeManager
											                   .getActionBarColor(AppGlobals.getColor2(R.color.transparent)))),
					DocumentStackFragment.class, argsDocTab);
			tabCount++;
		}

		// The default tab is the first one present, which is also the first tab added; that is why
		// setCurrentTab(0) matches it. If no flag is set, the document tag is chosen even though
		// no tab exists.
		if (hasMessageTab)
		{
			currentTab = USER_STACK_MESSAGE_TAB_TAG;
		}
		else if (hasPhotoTab)
		{
			currentTab = USER_STACK_PHOTO_TAB_TAG;
		}
		else
		{
			currentTab = USER_STACK_DOCUMENT_TAB_TAG;
		}
		tabHost.setCurrentTab(0);
		updateTabIndicator(currentTab, true);
		return view;
	}

	/**
	 * Turns a tag into a widget index from the tabs present. With all three tabs, photo is 1 and
	 * document is 2; with only photo and file, photo is 0 (tabCount 2, no message tab) and
	 * document is 1. A tag that matches no case uses index 0.
	 */
	private void updateTabIndicator(final String tag, final boolean turnOn)
	{
		int index = 0;
		switch (tag)
		{
		case USER_STACK_MESSAGE_TAB_TAG:
			index = 0;
			break;
		case USER_STACK_PHOTO_TAB_TAG:
			index = (tabCount > 2 || hasMessageTab) ? 1 : 0;
			break;
		case USER_STACK_DOCUMENT_TAB_TAG:
			index = (tabCount == 1 ? 0 : tabCount == 2 ? 1 : 2);
			break;
		}

		final View currentView = tabHost.getTabWidget().getChildAt(index);
		if (currentView != null)
		{
			// Before KitKat, the active tab gets a lightened solid color; from KitKat on, it gets
			// a bottom-line drawable. Inactive tabs return to the action bar color, and the later
			// branch keeps the view's padding.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				if (turnOn)
				{
					currentView.setBackgroundColor(Utils.lightenColor(ThemeManager
							                                                         .getActionBarColor(stackColor)));
				}
				else
				{
					currentView.setBackgroundColor(ThemeManager.getActionBarColor(stackColor));
				}
			}
			else
			{
				if (turnOn)
				{
					Utils.setBackgroundResourceKeepPadding(currentView, R.drawable.bottom_line);
				}
				else
				{
					Utils.setBackgroundColorKeepPadding(currentView,ThemeManager.getActionBarColor(stackColor));
				}
			}

		}
	}

	/**
	 * Reads the selection state from the visible child. For the message list, only selection mode
	 * 2 counts, and the hidden-asset menu items are hidden. It then enters or leaves selection
	 * mode to match.
	 */
	void refreshSelection()
	{
		Fragment select = getChildFragmentManager().findFragmentByTag(currentTab);

		if (select instanceof SearchMessageListFragment)
		{
			multiSelectMode = 2 == ((SearchMessageListFragment) select).getSelectionMode();
			((SearchMessageListFragment) select).setToolbarData(toolbarState);
			setHiddenAssetsVisible(false);
		}
		else if (select instanceof PhotoStackFragment)
		{
			multiSelectMode = ((PhotoStackFragment) select).hasSelection();
		}
		else if (select instanceof DocumentStackFragment)
		{
			multiSelectMode = ((DocumentStackFragment) select).hasSelection();
		}

		if (multiSelectMode)
		{
			enterSelectionMode();
		}
		else
		{
			exitSelectionMode();
		}

	}




	/**
	 * Either item may be missing from the currently inflated menu, so each one is checked before
	 * it is shown or hidden.
	 */
	void setHiddenAssetsVisible(boolean visible)
	{
		Menu menu = toolbar.getMenu();
		if(menu != null) {
			MenuItem showItem = menu.findItem(R.id.asset_show_hidden_assets);
			MenuItem hideItem = menu.findItem(R.id.asset_hide_hidden_assets);
			if(showItem != null)
				showItem.setVisible(visible);
			if(hideItem != null)
				hideItem.setVisible(visible);
		}
	}

	/**
	 * Runs after a 10 ms delay on the current thread's looper, once the current menu changes are
	 * done. Asset tabs adjust the menu themselves, and any other tab has the hidden-asset items
	 * hidden.
	 */
	void scheduleMenuUpdate() {

		Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The delayed task can run after the fragment is detached, so it skips the update
				// in that case.
				if(isAdded())
				{
					Menu menu = toolbar.getMenu();
					Fragment fragment = currentFragment();
					if (fragment != null && fragment instanceof AssetStackBaseFragment)
					{
						((AssetStackBaseFragment) fragment).adjustMenu(menu);
					}
					else
					{
						setHiddenAssetsVisible(false);
					}
				}
			}
		}, 10);
	}

	/**
	 * After the same 10 ms delay, asset tabs update their hide/unhide items in the selection menu;
	 * other tabs are left unchanged.
	 */
	void scheduleSelectionMenu() {

		Handler handler = new Handler();

		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(isAdded())
				{
					Menu menu = toolbar.getMenu();
					Fragment fragment = currentFragment();
					if (fragment != null && fragment instanceof AssetStackBaseFragment)
					{
						((AssetStackBaseFragment) fragment).updateHideMenuItems(menu);
					}
				}
			}
		}, 10);
	}

	public Fragment currentFragment()
	{
		// Returns null when no tab has been chosen yet or the tab's fragment has not been added.
		Fragment found = !TextUtils.isEmpty(currentTab)
                        ?getChildFragmentManager().findFragmentByTag(currentTab):null;
		return found;
	}

	public BaseMessageListFragment messageFragment()
	{
		final BaseMessageListFragment messageFragment =
				(BaseMessageListFragment) getChildFragmentManager()
						.findFragmentByTag(USER_STACK_MESSAGE_TAB_TAG);
		return messageFragment;
	}

	/**
	 * create a stack tab item
	 *
	 * @return a new tab view
	 */
	private View createTabIndicator(final Context context, final int tabResStringId,
	                                final int tabResDrawableId,
	                                final int colorTab)
	{
		// inflate content view for a tab
		final View tabIndicator = LayoutInflater.from(context).inflate(
				R.layout.user_stack_tab_layout, null);
		tabIndicator.setBackgroundColor(colorTab);
		// assign title text
		final TextView text = (TextView) tabIndicator.findViewById(R.id.textView);

		text.setText(getResources().getString(tabResStringId));
		return tabIndicator;
	}

	/**
	 * Sets the sender, recipient, and keyword lists for the stack
	 */
	public void setLists(final ArrayList <String> senderList, final ArrayList <String> recipientList,
	                     final ArrayList <String> keywordList)
	{
		// Stores copies, so later changes to the caller's lists do not reach this fragment; a null
		// argument makes the ArrayList copy constructor throw NullPointerException.
		this.senderList = new ArrayList <String>(senderList);
		this.recipientList = new ArrayList <String>(recipientList);
		this.keywordList = new ArrayList <String>(keywordList);
	}

	/**
	 * Store the name of the stack in an instance variable
	 *
	 * @param theStackName
	 *            - passed in as a parameter
	 */
	public void setStackName(final String theStackName)
	{
		this.stackName = theStackName;
	}

	/**
	 * @return - the name of the stack
	 */
	public String getStackName()
	{
		return this.stackName;
	}

	public String getStackId()
	{
		return this.stackId;
	}

	/**
	 * Store the stack ID in an instance variable
	 *
	 * @param theStackID
	 *            - passed in as a parameter
	 */
	public void setStackId(final String theStackID)
	{
		this.stackId = theStackID;
	}

	/**
	 * Stores the filter object used for the view
	 */
	public void setStackFilter(final StackFilter filter)
	{
		this.stackFilter = filter;
	}

	/**
	 * @return StackFilter filter for the current stack associated with this view
	 */
	public StackFilter getStackFilter()
	{
		return stackFilter;
	}

	/**
	 * Number of tabs added by the last setupTabs call; updateTabIndicator uses it to locate the
	 * photo and document tabs.
	 */
	int tabCount = 0;

	/**
	 * Clears the selection of the visible tab according to its type. For the photo tab this
	 * releases the adapter data, and for the message list it also clears the session-wide edit
	 * selection. exitSelectionMode calls it each time.
	 */
	public void refreshCurrentTab()
	{
		Fragment gp = currentFragment();
		if (gp != null)
		{
			if (USER_STACK_PHOTO_TAB_TAG.equals(currentTab) && gp instanceof PhotoStackFragment)
			{
				((PhotoStackFragment) gp).releaseAdapterData();
			}
			else if (USER_STACK_DOCUMENT_TAB_TAG.equals(currentTab)
					&& gp instanceof DocumentStackFragment)
			{
				((DocumentStackFragment) gp).clearSelection();
			}
			else if (gp instanceof SearchMessageListFragment)
			{
				BaseMessageListFragment msg = (BaseMessageListFragment) gp;
				msg.clearSelection();
				msg.setSelectionAnimated(true);
				AppGlobals.getSession().getEditMessagesManager().clearSelection(true);
			}
		}
	}

	public void refreshPhotoTab()
	{
		Fragment gp = currentFragment();
		if (gp != null)
		{
			if (USER_STACK_PHOTO_TAB_TAG.equals(currentTab) && gp instanceof PhotoStackFragment)
			{
				((PhotoStackFragment) gp).releaseAdapterData();
			}
		}
	}

	public void onStackSelected(String mStackId)
	{

	}

	/**
	 * Receives selection changes from the asset tabs. onRefresh always forces selection mode.
	 * onPageChanged shows the count, so 3 selected items gives items_selected_text formatted with
	 * 3, while a count of 0 leaves selection mode.
	 */
	PageListener assetToolbarListener = new PageListener()
	{
		@Override
		public void onRefresh()
		{
			if (!multiSelectMode)
			{
				multiSelectMode = true;
			}
			enterSelectionMode();
		}

		@Override
		public void onPageChanged(int selectedAssets)
		{
			// Updates can arrive before bindViews or after the view is gone, so they are ignored
			// while toolbar is null.
			if (toolbar == null)
			{
				return;
			}
			if (selectedAssets > 0)
			{
				countView.setText(getString(R.string.items_selected_text, selectedAssets));
				scheduleSelectionMenu();
			}
			else
			{
				countView.setText("");
				exitSelectionMode();
			}
		}
	};

	// respond to actions inside the message list container
	MessageListToolbarView messageListListener = new MessageListToolbarView()
	{
		@Override
		public boolean isSelectionMode()
		{
			return multiSelectMode;
		}

		@Override
		public void refreshToolbar()
		{
		}

		@Override
		public void clearMenu()
		{
		}

		@Override
		public void setToolbarColor(int toolbarColor)
		{
		}

		@Override
		public void enterSelectionMode()
		{
			multiSelectMode = true;
			UserStackFragment.this.enterSelectionMode();
		}

		@Override
		public void updateSelectionTitle()
		{
			updateSelectionToolbar();
		}

		@Override
		public void onDashboardHiding(boolean visible)
		{
		}

		@Override
		public void handleMenuItem(MenuItem item)
		{
			final Fragment fragment = getChildFragmentManager().findFragmentByTag(currentTab);

			if( !(fragment instanceof SearchMessageListFragment))
				return;

			SearchMessageListFragment listFragment = (SearchMessageListFragment) fragment;

			// Stack and move leave the selection toolbar in place; every other action goes back to
			// the normal toolbar afterwards.
			boolean restoreNormal = true;
			switch (item.getItemId())
			{
			case R.id.menu_action_delete:
				if (listFragment != null)
				{
					listFragment.onDelete();
				}
				break;
			case R.id.action_archive:
				if (listFragment != null)
				{
					listFragment.onArchive();
				}
				break;
			case R.id.menu_action_stack:
				if (listFragment != null)
				{
					listFragment.stackMessages(AppGlobals.getSession().getStackTarget());
					restoreNormal = false;
				}
				break;
			case R.id.menu_action_move:
				if (listFragment != null)
				{
					listFragment.moveMessages();
					restoreNormal = false;
				}
				break;
			case R.id.menu_action_mark_as_read:
				if (listFragment != null)
				{
					listFragment.markRead(true);
				}
				break;
			case R.id.menu_action_mark_as_unread:
				if (listFragment != null)
				{
					listFragment.markRead(false);
				}
				break;
			case R.id.menu_action_spam:
				// The item marks mail as spam unless its title equals the unspam string (compared
				// ignoring case), in which case it unmarks them.
				boolean markSpam = !item.getTitle()
						.toString()
						.equalsIgnoreCase(AppGlobals.getString2(R.string.actionbar_option_unspam));
				if (listFragment != null)
				{
					listFragment.markSpam(markSpam);
				}
				break;
			case R.id.menu_action_star:
				if (listFragment != null)
				{
					listFragment.setStarred(true);
				}
				break;
			case R.id.menu_action_unstar:
				if (listFragment != null)
				{
					listFragment.setStarred(false);
				}
				break;
			case R.id.menu_action_stack_feedback:
				if (listFragment != null)
				{
					listFragment.onStackFeedback();
				}
				break;
			}
			if (restoreNormal)
				showNormalToolbar();
		}

		@Override
		public void bindToolbarData(DrawerItem data, ItemPosition position)
		{
			exitSelectionMode();
		}

		@Override
		public void showNormalToolbar()
		{
			final Fragment fragment = currentFragment();
			if (fragment != null && fragment instanceof SearchMessageListFragment)
			{
				SearchMessageListFragment listFragment = (SearchMessageListFragment) fragment;
				listFragment.onSelectionCleared();
			}
			exitSelectionMode();
		}

		@Override
		public void hideStackAction(boolean hideStack)
		{
			// findItem can return null when the stack item is absent from the current menu.
			if (hideStack)
			{
				toolbar.getMenu().findItem(R.id.menu_action_stack).setVisible(false);
			}
		}

		@Override
		public void setTabBarVisible(boolean visible)
		{
		}

		@Override
		public boolean isTabBarVisible()
		{
			return false;
		}

		@Override
		public void onDashboardShowing()
		{
		}
	};

	// perform group actions for this folder
	public void forwardMenuItem(MenuItem item)
	{
		// Only asset tabs handle these items, and the delayed menu update then shows or hides the
		// hidden-asset items to match the new state.
		Fragment fragment = currentFragment();
		if (fragment instanceof AssetStackBaseFragment)
		{
			AssetStackBaseFragment assetStack = (AssetStackBaseFragment) fragment;
			assetStack.handleMenuItem(item);
			scheduleMenuUpdate();
		}
	}

	// perform group actions for this folder
	public void setAssetsHidden(boolean hidden)
	{
		// Hides or unhides assets on the current asset tab and then returns to the normal toolbar;
		// other tabs are ignored.
		Fragment fragment = currentFragment();
		if (fragment instanceof AssetStackBaseFragment)
		{
			((AssetStackBaseFragment) fragment).setHidden(hidden);
			exitSelectionMode();
		}
	}

	// star the selected assets on the server
	public void starAssets()
	{
		// Collects the asset id of every item in the current tab's adapter, not only the selected
		// ones, and queues a single StarAssetRequest for the tab's account.
		Fragment fragment = currentFragment();
		if (fragment instanceof AssetStackBaseFragment)
		{
			ArrayList <String> ids = new ArrayList <String>();
			for (MailAttachment asset : ((AssetStackBaseFragment) fragment).getAdapter().getItems())
				ids.add(asset.getAssetId());
			AppGlobals.getSession().getCommandQueue().execute(new StarAssetRequest(AppGlobals.getSession(),
					((AssetStackBaseFragment) fragment).account, null, ids, true), false);
		}
	}

	// perform group actions for this folder
	public void downloadAttachments()
	{
		// The photo tab saves all images, while the document tab downloads only the selected
		// documents.
		Fragment fragment = currentFragment();
		if (fragment != null && fragment instanceof PhotoStackFragment)
		{
			((PhotoStackFragment) fragment).saveAllImages();
		}
		else if (fragment != null && fragment instanceof DocumentStackFragment)
		{
			((DocumentStackFragment) fragment).downloadSelected();
		}
	}

	// perform group actions for this folder
	public boolean shareStack()
	{
		// handleStackMenuItem treats false as a reason to show the size-limit dialog. Tabs other
		// than photo and document return true, so selection mode simply ends.
		Fragment fragment = currentFragment();
		if (fragment != null && fragment instanceof PhotoStackFragment)
		{
			return ((PhotoStackFragment) fragment).hasSaveableImages();
		}
		else if (fragment != null && fragment instanceof DocumentStackFragment)
		{
			return ((DocumentStackFragment) fragment).shareSelected();
		}

		return true;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// releaseViews clears this reference when the view is destroyed, so a retained instance
		// that builds a new view needs it set again here.
		listenerRef = new WeakReference <>((DraftListener) getActivity());
		restoreState(savedInstanceState);
		// Colors are applied after restoring state so the saved prior position and toolbar state
		// are used.
		ToolbarColors.applyStackColors(priorType, toolbarState,toolbar, tabsView,getActivity(), -1);
	}

	/**
	 * Does nothing unless both the saved bundle and the nested bundle exist. Missing tab flags
	 * default to true, and the toolbar state is rebuilt from the restored filter, name and color.
	 */
	void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			final Bundle userStackState = savedInstanceState
					.getBundle("userstack.savedinstance");
			if (userStackState != null)
			{
				senderList = userStackState
						.getStringArrayList("stack.USER_STACK_SENDER_LIST");
				recipientList = userStackState
						.getStringArrayList("stack.USER_STACK_RECIP_LIST");
				keywordList = userStackState
						.getStringArrayList("stack.USER_STACK_KW_LIST");
				stackName = userStackState.getString("stack.USER_STACK_LIST");
				stackColor = userStackState.getInt("stack.USER_STACK_COLOR");
				priorType = (ItemPosition) userStackState.getParcelable("stack.USER_STACK_PRIOR_TYPE");
				stackId = userStackState.getString("stack.USER_STACK_ID");
				stackFilter = (StackFilter) userStackState.getParcelable("stack.USER_STACK_FILTER");
				currentTab = userStackState.getString("userstack.current.tab");
				multiSelectMode = userStackState.getBoolean(
						"stack.USER_STACK_IN_MULTIPLE_SELECT_MODE");
				hasMessageTab = userStackState.getBoolean("stack.USER_STACK_HAS_MESSAGE_TAB", true);
				hasPhotoTab = userStackState.getBoolean("stack.USER_STACK_HAS_PHOTO_TAB", true);
				hasFileTab = userStackState.getBoolean("stack.USER_STACK_HAS_FILE_TAB", true);
				createToolbarState(stackFilter,stackName,stackColor);
			}
		}
	}

	@Override
	public void onReload()
	{
		// Applies the toolbar mode again from the stored flag.
		if (multiSelectMode)
		{
			enterSelectionMode();
		}
		else
		{
			exitSelectionMode();
		}
	}

	@Override
	public Flags getCurrentItem()
	{
		return null;
	}

	/**
	 * Shows the selection count or the stack title depending on the message selection
	 */
	public void updateSelectionToolbar()
	{
		Menu optionMenu = toolbar.getMenu();
		final Fragment fragment = currentFragment();
		int selected = 0;
		if (fragment != null && fragment instanceof SearchMessageListFragment)
		{
			boolean emptySelection = ((SearchMessageListFragment) fragment).getSelectionMode() == 0 ? true
					: false;
			if (!emptySelection)
			{
				selected = ((SearchMessageListFragment) fragment).countSelected(optionMenu);
				titleView.setVisibility(View.GONE);
				countView.setVisibility(View.VISIBLE);
				countView.setText(getString(R.string.items_selected_text, selected));
				toolbar.setNavigationIcon(R.drawable.stack_nav_close);
			}
			else
			{
				titleView.setVisibility(View.VISIBLE);
				countView.setVisibility(View.GONE);
				toolbar.setNavigationIcon(toolbarState.getIconRes());
			}
		}
	}

	/**
	 * Clears the menu. The message list fills the toolbar itself, while asset tabs get the
	 * contextual menu plus a star item. multiSelectMode is then reset from the child, so it can
	 * turn false again when the child has no selection.
	 */
	private void enterSelectionMode()
	{
		toolbar.getMenu().clear();
		Fragment fragment = currentFragment();
		if (fragment != null)
		{
			if (fragment instanceof SearchMessageListFragment)
			{
				SearchMessageListFragment msgFragment = (SearchMessageListFragment) fragment;
				msgFragment.onToolbarReady(toolbar);
			}
			else
			{
				// inflate normal selection menu
				toolbar.inflateMenu(R.menu.userstack_asset_contextual_menu);
				toolbar.getMenu().add(Menu.NONE, R.id.action_star, Menu.NONE, R.string.message_actions_option_star);
			}
		}

		titleView.setVisibility(View.GONE);
		countView.setVisibility(View.VISIBLE);
		toolbar.setNavigationIcon(R.drawable.stack_nav_close);
		if (fragment instanceof SearchMessageListFragment)
		{
			multiSelectMode = 2 == ((SearchMessageListFragment) fragment).getSelectionMode();
			updateSelectionToolbar();
		}
		else if (fragment instanceof PhotoStackFragment)
		{
			multiSelectMode = ((PhotoStackFragment) fragment).hasSelection();
			ArrayList <MailAttachment> attachments = ((PhotoStackFragment) fragment)
					.getSelectedAssets();
			int selected = attachments != null ? attachments.size() : 0;
			countView.setText(getString(R.string.items_selected_text, selected));
		}
		else if (fragment instanceof DocumentStackFragment)
		{
			multiSelectMode = ((DocumentStackFragment) fragment).hasSelection();
			int selected = ((DocumentStackFragment) fragment).getSelectionCount();
			countView.setText(getString(R.string.items_selected_text, selected));
		}
		scheduleSelectionMenu();
		// While selection is active, the navigation button leaves selection mode instead of
		// navigating.
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				exitSelectionMode();
			}

		});
	}

	/**
	 * Restores the container menu, the title and the navigation handler, and clears the child's
	 * selection through refreshCurrentTab. It is called from many listeners, so anything added
	 * here runs on each of those paths.
	 */
	private void exitSelectionMode()
	{
		// reset views

		countView.setVisibility(View.GONE);

		toolbar.setTitle("");
		// clear
		multiSelectMode = false;
		toolbar.getMenu().clear();
		toolbar.inflateMenu(R.menu.user_stack_container_menu);
		applyToolbarState(getCurrentFolder());
		refreshCurrentTab();

		// The message tab's selection is cleared even when another tab is visible.
		if (messageFragment() != null)
		{
			messageFragment().onSelectionCleared();
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ViewHost host = (ViewHost) getActivity();
				if (host != null)
				{
					host.onNavigate(USER_STACK_FRAGMENT);
				}
			}
		});
		
		scheduleMenuUpdate();

	}

	/**
	 * A null drawer item leaves the title and icon as they are.
	 */
	public void applyToolbarState(DrawerItem drawerItem)
	{
		if (drawerItem != null)
		{
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(drawerItem.getLabel());
			toolbar.setNavigationIcon(drawerItem.getIconRes());
		}
	}

	/**
	 * Reports the event as handled only when its path equals this stack's id; events for other
	 * paths are left for other listeners.
	 */
	EventListener <PathEvent> stackEventListener = new EventListener <PathEvent>(PathEvent.class)
	{
		@Override
		public boolean onEvent(PathEvent event)
		{
			if (event.getPath() != null && event.getPath().equals(stackId))
			{
				refreshTabsAfterChange();
				return true;
			}
			return false;
		}
	};

	/**
	 * refresh all tabs when an event for this stack arrives
	 */
	protected void refreshTabsAfterChange()
	{
		SearchMessageListFragment messageFragment = (SearchMessageListFragment) messageFragment();

		if (messageFragment != null)
		{
			messageFragment.reloadStackModel();
		}
		Fragment photoFragment = getChildFragmentManager().findFragmentByTag(USER_STACK_PHOTO_TAB_TAG);
		if (photoFragment != null)
		{
			((PhotoStackFragment) photoFragment).refreshList();
		}
		Fragment docFragment = getChildFragmentManager().findFragmentByTag(USER_STACK_DOCUMENT_TAB_TAG);
		if (docFragment != null)
		{
			((DocumentStackFragment) docFragment).refreshList();
		}

	}

	/**
	 * The old tab's indicator is switched off before currentTab is replaced, because
	 * updateTabIndicator finds the old tab by the old tag.
	 */
	TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener()
	{
		@Override
		public void onTabChanged(final String tabId)
		{
			updateTabIndicator(currentTab, false);
			updateTabIndicator(tabId, true);
			currentTab = tabId;
			Handler handler = new Handler();
			// bind the correct data to the menu for this folder
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The delayed callback reads currentTab when it runs, so a second tab change
					// within 10 ms makes it report the newer tab.
					final DraftListener listener = listenerRef != null
                                                    ?listenerRef.get():null;
					if (listener != null)
					{
						listener.onFolderSelected(currentTab, currentTab, false);
						// Selection is refreshed only while the activity listener is still
						// reachable.
						refreshSelection();
					}
				}
			}, 10);
		}
	};

	/**
	 * Forwards page visibility to the visible child: message lists get onPageShown and asset tabs
	 * get onStart2.
	 */
	@Override
	public void onStart2()
	{
		final Fragment fragment = currentFragment();
		if (fragment != null)
		{
			if (fragment instanceof BaseMessageListFragment)
			{
				((BaseMessageListFragment) fragment).onPageShown();
			}
			else if (fragment instanceof AssetStackBaseFragment)
			{
				((AssetStackBaseFragment) fragment).onStart2();
			}
		}
	}

	public void onPageHidden()
	{
		final Fragment fragment = currentFragment();
		if (fragment != null)
		{
			if (fragment instanceof BaseMessageListFragment)
			{
				((BaseMessageListFragment) fragment).onPageHidden();
			}
			else if (fragment instanceof AssetStackBaseFragment)
			{
				((AssetStackBaseFragment) fragment).onPageHidden();
			}
		}
	}

	/**
	 * Created in onCreateView on phone layouts only.
	 */
	DashboardVisibilityController dashboard;

	/**
	 * Replaces the stack title with the dashboard title and shows the day of the month, so on the
	 * 7th the icon reads "7". It shows the calendar view only when the agenda preference is on,
	 * hides the dropdown and the edit/delete items, and makes navigation act as back.
	 */
	@Override
	public void onDashboardShowing()
	{
		final Activity activity = getActivity();
		if (activity != null)
		{
			// Handle showing dashboard
			Metrics.trackAction("Dashboard Opened",
			                                                  AppGlobals.getSession()
					                                                  .getActiveAccount(true));

			titleView.setText(AppGlobals.getString2(R.string.dashboard_welcome_title));

			boolean isNewDash = AppGlobals.getSession().getPreferences().isAgendaDashboardSwitch();
			calendarView.setVisibility(isNewDash?View.VISIBLE:View.GONE);
			Calendar c = Calendar.getInstance();
			int date = c.get(Calendar.DAY_OF_MONTH);
			todayIcon.setText(String.valueOf(date));

			setDropdownVisible(false);

			// Dashboard colors are applied to the toolbar only on phone layouts.
			if (!AppGlobals.isTabletLayout())
			{
                ToolbarColors.setToolbarColor(activity,toolbar,true,activity.getResources().getColor(R.color.toolbar_bg_color_dashboard));
                ToolbarColors.setToolbarColor(activity,toolbar,false,activity.getResources().getColor(R.color.statusbar_bg_color_dashboard));
			}
			// Hide the edit and delete menu items
			final MenuItem editListItem = toolbar.getMenu().findItem(
					R.id.userstack_edit_stack);
			if (editListItem != null)
				editListItem.setVisible(false);

			final MenuItem deleteListItem = toolbar.getMenu().findItem(
					R.id.userstack_delete_stack);
			if (deleteListItem != null)
				deleteListItem.setVisible(false);

			if (activity instanceof MainActivity)
			{
                ((MainActivity) activity).onDashboardShowing();
			}
			toolbar.setNavigationIcon(R.drawable.stack_nav_close);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					getActivity().onBackPressed();
				}
			});
		}
	}

	/**
	 * Undoes onDashboardShowing: it restores the stack name, the stack color, the dropdown, the
	 * edit/delete items and the burger navigation that calls navigationClickListener.
	 */
	@Override
	public void onDashboardHiding(final boolean dismiss)
	{
		final FragmentActivity activity = getActivity();
		if (activity != null)
		{
			titleView.setText(stackName);
			calendarView.setVisibility(View.GONE);
			setDropdownVisible(true);
			if (!AppGlobals.isTabletLayout())
			{
                ToolbarColors.setToolbarColor(activity,toolbar,true,stackColor);
				ToolbarColors.setToolbarColor(activity,toolbar,false,stackColor);
			}
			// Show the edit and delete menu items
			final MenuItem editListItem = toolbar.getMenu().findItem(
					R.id.userstack_edit_stack);
			if (editListItem != null)
				editListItem.setVisible(true);

			final MenuItem deleteListItem = toolbar.getMenu().findItem(
					R.id.userstack_delete_stack);
			if (deleteListItem != null)
				deleteListItem.setVisible(true);

			if (activity instanceof MainActivity)
			{
				((MainActivity) activity).onDashboardHiding(true);
			}
			toolbar.setNavigationIcon(R.drawable.burger_menu);
			toolbar.setNavigationOnClickListener(navigationClickListener);
			toolbar.setNavigationContentDescription(AppGlobals.getString2(R.string.toolbar_nave_button_description));
		}
	}

	public DashboardVisibilityController getDashboard()
	{
		return dashboard;
	}

	/**
	 * The icon depends on the agenda dashboard preference; a click reports the dropdown's id to
	 * the host as a selection change.
	 */
	private void setupDropdown()
	{
		if(dropdownView == null) {
			return;
		}
        boolean isNewDash = AppGlobals.getSession().getPreferences().isAgendaDashboardSwitch();
        dropdownView.setImageResource(isNewDash?R.drawable.new_dashboard_icon:R.drawable.dashboard_icon);
        setDropdownVisible(true);
		dropdownView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ViewHost host = (ViewHost) getActivity();
				if (host != null)
				{
					host.onSelectionChanged(R.id.toolbar_dropdown);
				}
			}
		});
	}

	/**
	 * Safe to call before or without a dropdown view, since a null view is skipped.
	 */
	private void setDropdownVisible(boolean visible) {
		if(dropdownView != null)
			dropdownView.setVisibility(visible?View.VISIBLE:View.GONE);
	}
}
