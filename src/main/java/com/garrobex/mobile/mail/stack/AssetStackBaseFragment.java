/*
 * Base fragment for a per-account stack of mail attachments, shown either as asset type 1 or as
 * asset type 2 depending on the filter type. onCreate takes its setup either from launch arguments
 * or from the nested bundle that onSaveInstanceState writes, then registers two event-bus
 * listeners that onDestroy removes again. Searching, sorting and account reloads each rebuild
 * stackQuery and then call the abstract reloadItems, so subclasses load from the newest query.
 * Subclasses supply the adapter, view mode, empty view and data refresh, and the host activity is
 * reached through weak references as ViewHost and FragmentListener.
 */
package com.garrobex.mobile.mail.stack;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.metrics.Metrics;
import com.garrobex.mobile.mail.callbacks.FragmentListener;
import com.garrobex.mobile.mail.callbacks.LifecycleListener;
import com.garrobex.mobile.mail.callbacks.PageListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.event.SaveEvent;
import com.garrobex.mobile.mail.event.SettingsEvent;
import com.garrobex.mobile.mail.event.ValueEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.models.MessageListModel;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.KeyboardUtils;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class AssetStackBaseFragment extends BaseFragment implements SearchView.OnCloseListener,
    SearchView.OnQueryTextListener, LifecycleListener {
  protected PageListener callbacks = null;
  /**
   * Chooses the asset type in applyFilterType (32 gives 1, any other value gives 2) and is the
   * key, together with the account, for the stored sort type and for every MessageListModel built
   * here.
   */
  protected int filterType;
  protected Account account;
  protected ListView listView;
  
  // Drawer item for the current stack
  protected DrawerItem loader;
    
  // State
  protected int assetType;
  /**
   * 0 sorts by date (see isDefaultSort) and 1 sorts by sender, matching the two sort menu items.
   */
  protected int sortType = 0;
  protected boolean  autoRefresh = true;
  /**
   * An empty string means no search text is held; onQueryTextSubmit compares against it to skip
   * resubmitting the same query.
   */
  String searchQuery = "";
  StackFilter filter;
  String listName;
  /**
   * When a filter exists, onCreate overwrites this with the filter's folder name;
   * reloadWithNewFilter passes it into the query.
   */
  String stackId;
  /**
   * While true, onStart2, onPageHidden and onAssetsChanged do not notify the host. Whenever
   * isCoverPicker is restored as true, this is forced to false.
   */
  protected boolean isPicker;
  protected boolean isCoverPicker;
  /**
   * 0 is a normal launch that retains the instance; 1 suppresses inflating, preparing and handling
   * this fragment's options menu.
   */
  protected int origination = 0;
  PhotoStackLoader pendingUpdate = null;
  protected boolean multipleSelectMode = false;
  protected int photoModeVisibility=1;
  protected int layoutType = Utils.nextId();
  
  public abstract void setViewMode(int viewMode);
  
  /**
   * State held until an adapter exists; applyPendingState hands it over once and then drops it.
   */
  protected Bundle pendingState = null;
  
  /**
   * Replaced by reloadAccount, searchFor and reloadWithNewFilter, each of which calls reloadItems
   * right after, so the reload sees the new query.
   */
  protected MessageListModel stackQuery;
  /**
   * Milliseconds of the last shown error, read by showAssetsError. Starting at 0 lets the first
   * error through.
   */
  protected long lastErrorTime;
  /**
   * Weak, so this fragment does not keep the activity alive; set in onAttach and again in
   * onActivityCreated, and cleared in onDestroy.
   */
  protected WeakReference<ViewHost> activityListener;
  protected WeakReference<FragmentListener> secondaryListener;
  
  // references to toolbar buttons
  MenuItem searchMenuItem;
  SearchView searchView;
  MenuItem sortByDateItem;
  MenuItem sortBySenderItem; 
  
 /**
  * If the adapter is not ready yet, the state is kept and tried again on the next call, for
  * example from onResume.
  */
 public void applyPendingState() {
   StackHost adapter = getAdapter();
   if (adapter != null && pendingState != null) {
     adapter.restoreState(pendingState); 
     pendingState = null; 
   }
 }
 
 @Override
 public void onResume() {
   super.onResume();
   applyPendingState();
 }
  
  /**
   * Example: filterType 32 gives assetType 1 and the attachments page name; filterType 5 gives
   * assetType 2 and the photos page name. The sync and the stored sort lookup run only for an
   * account-wide stack, meaning listName is empty and an account is set.
   */
  protected void applyFilterType(int filterType) {
    this.filterType = filterType;
    assetType = filterType == 32 ? 1 : 2;
    
    // Fetch the last know sort type for the asset
    if (account != null && TextUtils.isEmpty(listName)) {
      AppGlobals.getSession().getAssetManager().doAssetsSync(account, assetType);
      sortType = AppGlobals.getSession().getSortType(account, this.filterType);
    }
    
    String pageName = assetType == 2 ? "Listing Photos Stack (PV)" : "Listing Attachments Stack (PV)";
    Metrics.trackPage(pageName, account);
  }
  
  EventListener<SettingsEvent> listAssetsListener = new EventListener<SettingsEvent>(SettingsEvent.class) {

    @Override
    public boolean onEvent(SettingsEvent event) {
      // Events can arrive after the fragment left its activity, when getString and getActivity
      // would no longer work, so they are dropped.
      if (isDetached() || !isAdded()) {
        return false;
      }
      // Only asset types 1 and 2 reach onAssetsListed. The active flag affects logging only.
      if (event.getAssetType()==1 || event.getAssetType()==2){
        if (event.isActive()){
          Logger2.debug("AssetStackBaseFragment", "Successful ListAssetsEvent for:"+event.getAssetType());
        }
        onAssetsListed(event);
      }   
      return false;
    }
  };
  
   /**
   * Reloads the assets when the event's account matches the current account
   */
  EventListener<ValueEvent> accountChangeListener = new EventListener<ValueEvent>(ValueEvent.class) {

    @Override
    public boolean onEvent(ValueEvent event) {
      if (isDetached() || !isAdded()) {
        return false;
      }

      // Only account-wide stacks resync. The event value must equal this account's guid, or the
      // account must be aggregated, in which case any account's change triggers a sync. The null
      // checks come first so equals is never called on null.
      if (TextUtils.isEmpty(listName) && account!=null&&event.getValue() != null && account.getGuid()!=null && (account.getGuid().equals(event.getValue())||account.isAggregated())) {
        AppGlobals.getSession().getAssetManager().doAssetsSync(account, assetType);
      }
      return false;
    }
  };
  
  /**
   * Every SaveEvent calls onAssetsChanged, which does its own isAdded check.
   */
  EventListener<SaveEvent> refreshListener = new EventListener<SaveEvent>(SaveEvent.class) {

    @Override
    public boolean onEvent(SaveEvent event) {
      onAssetsChanged();
      return false;
    }
  };
  
  
  /**
   * On a fresh launch, setup comes from the arguments; on recreation it comes from the nested
   * bundle, whose keys must match those written in onSaveInstanceState.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      Bundle args = getArguments();
      
      if (args != null) {
        // This flag tells the stack fragment how it was launched to determine if a particular menu should be hidden or not
        origination = args.getInt("stack.START_FROM_USER_STACK", 0);

        filterType = args.getInt("stack.USER_STACK_FILTER_TYPE", 0);
        
        // Build the stack filter
        filter = (StackFilter) args.getParcelable("stack.USER_STACK_FILTER");
        listName = args.getString("stack.USER_STACK_LIST");
        stackId = args.getString("stack.USER_STACK_ID");
        
        // Find account using account id
        account = AppGlobals.getSession().getAccountManager().findAccountById(filter.getCount());

        // Whether this was launched to pick an image
        isCoverPicker = args.getBoolean("stack.USER_STACK_IMAGE_PICK");
        
        // Runs after account and listName are set, because it reads both to decide whether to sync
        // and fetch the stored sort type.
        applyFilterType(filterType);
        isPicker = false;
      }
    } else {
      // Reads back the single nested bundle stored under this key by onSaveInstanceState.
      Bundle myState = savedInstanceState.getBundle("AssetStackFragmentSavedInstanceState");
      
      if (myState != null) {
        account = AppGlobals.getSession().getAccountManager().findAccountById(myState.getInt("AssetStackFragment.SavedInstanceState.AccountId"));
        filter = (StackFilter) myState.getParcelable("AssetStackFragment.SavedInstanceState.Filter");
        filterType = myState.getInt("AssetStackFragment.SavedInstanceState.FilterType");
        sortType = myState.getInt("AssetStackFragment.SavedInstanceState.SortType");
        assetType = myState.getInt("AssetStackFragment.SavedInstanceState.AssetType");
        origination = myState.getInt("com.garrobex.mobile.mail.SAVED_INSTANCE_STATE_ORIGINATION", 0);
        isPicker = myState.getBoolean("AssetStackFragment.SavedInstanceState.IsPicker");
        listName = myState.getString("AssetStackFragment.SavedInstanceState.ListName");
        photoModeVisibility=myState.getInt("AssetStackFragment.SavedInstanceState.ShowOrHidePhotoMode");
        isCoverPicker = myState.getBoolean("AssetStackFragment.SavedInstanceState.IsCoverPicker");  
        // When both flags were saved as true, the cover picker wins and the plain picker mode is
        // turned off.
        if (isCoverPicker){
          isPicker=false;
        }
       
        multipleSelectMode = myState.getBoolean("AssetStackFragment.SavedInstanceState.MultipleSelectMode");
        // Re-create the drawer item
        if (loader == null) {
          // createLoader does nothing without an account, and it reads the filter's display name.
          createLoader();
        }
      }
    }
    
    // Last saved filter reference object
    if (filter != null) {
      // Applies to both launch paths, so a restored filter also resets stackId.
      stackId = filter.getFolderName();
    }
    
    // Allow retained instances on normal launches 
    if (origination == 0) {
      // Only normal launches (origination 0) keep the instance across configuration changes.
      setRetainInstance(true);
    }

    // The search and hidden-asset items (onCreateOptionsMenu), beside the host's sort items
    setHasOptionsMenu(true);

    // Register event listeners
    AppGlobals.getSession().getEventBus().addListener(refreshListener);
    // Matched by the two removeListener calls in onDestroy, so these listener objects stop
    // receiving events once the fragment is destroyed.
    AppGlobals.getSession().getEventBus().addListener(accountChangeListener);
  }
  
  @Override  
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    try {
      // If the activity lacks ViewHost, the exception is logged and neither reference changes. If
      // only the FragmentListener cast fails, activityListener is already set and
      // secondaryListener keeps its old value; getListener retries the cast when that value is
      // null.
      activityListener = new WeakReference<ViewHost>((ViewHost) activity);
      secondaryListener = new WeakReference<FragmentListener>((FragmentListener) activity);
    } catch (ClassCastException e) {
      Logger2.errorWithCause("AssetStackBaseFragment", activity.toString() + " must implement listeners!", e);
      Utils.logException(e);
    }

    // Runs once attached, since createLoader calls getString, which needs the fragment's context.
    createLoader();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    Utils.logIfEnabled("AssetStackBaseFragment:onSaveInstanceState()", Log.VERBOSE);
    
    // Save the stack fragment state
    Bundle myState = new Bundle();
    
    myState.putInt("com.garrobex.mobile.mail.SAVED_INSTANCE_STATE_ORIGINATION", origination);
    // Requires a non-null account whenever state is saved.
    myState.putInt("AssetStackFragment.SavedInstanceState.AccountId", account.getAccountId());
    myState.putParcelable("AssetStackFragment.SavedInstanceState.Filter", filter);
    myState.putInt("AssetStackFragment.SavedInstanceState.FilterType", filterType);
    myState.putInt("AssetStackFragment.SavedInstanceState.SortType", sortType);
    myState.putInt("AssetStackFragment.SavedInstanceState.AssetType", assetType);
    myState.putString("AssetStackFragment.SavedInstanceState.ListName", listName);
        
    myState.putBoolean("AssetStackFragment.SavedInstanceState.IsPicker", isPicker);
    myState.putBoolean("AssetStackFragment.SavedInstanceState.IsCoverPicker", isCoverPicker);
    
    myState.putInt("AssetStackFragment.SavedInstanceState.ShowOrHidePhotoMode", photoModeVisibility);
    myState.putBoolean("AssetStackFragment.SavedInstanceState.MultipleSelectMode", multipleSelectMode);
    
    // Everything this class saves sits under one key, next to whatever the superclass writes into
    // outState.
    outState.putBundle("AssetStackFragmentSavedInstanceState", myState);
    
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onDestroy() {
    // Clear up references to activity and secondary listener
    activityListener = null;
    secondaryListener = null;
    
    // Deregister event listeners
    AppGlobals.getSession().getEventBus().removeListener(refreshListener);
    // Removes the same listener instances that onCreate added.
    AppGlobals.getSession().getEventBus().removeListener(accountChangeListener);
    
    super.onDestroy();
  }
  
  /**
   * Requires the menu to already hold the search item and both sort items, because each is
   * dereferenced without a null check.
   */
  protected void setupSearchMenu(Menu menu) {
    sortByDateItem = menu.findItem(R.id.sort_by_date);
    sortBySenderItem = menu.findItem(R.id.sort_by_sender);

    searchMenuItem = menu.findItem(R.id.asset_action_search);
    searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
    String searchHint = getActivity().getResources().getString(R.string.search_label);
    searchView.setQueryHint(searchHint);
    //QueryTextListener takes care of the search actions
    searchView.setOnQueryTextListener(this);

    // Expanding search hides both sort items and calls the host's onShow. Collapsing the search
    // item clears the search, which reloads the account query, shows the sort items again and
    // calls onHide. The delays passed to postSearchUpdate are 1000 ms on expand, 2000 ms on
    // collapse and -1 on focus change.
    MenuItemCompat.OnActionExpandListener onExpandListener = new MenuItemCompat.OnActionExpandListener() {
      public boolean onMenuItemActionExpand(MenuItem menuItem) {
        postSearchUpdate(1000);
        
        sortByDateItem.setVisible(false);
        sortBySenderItem.setVisible(false);
        
        ViewHost parent = getActivityListener();

        if (parent != null) {
          parent.onShow();
        }
        return true;
      }

      public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        postSearchUpdate(2000);
        
        // Only collapsing the search item itself clears the query and restores the sort items.
        if (menuItem != null && menuItem.getItemId() == R.id.asset_action_search) {
          clearSearch();
          sortByDateItem.setVisible(true);
          sortBySenderItem.setVisible(true);
        }

        ViewHost parent = getActivityListener();
        if (parent != null) {
          parent.onHide();
        }
        return true;
      }
    };

    MenuItemCompat.setOnActionExpandListener(searchMenuItem, onExpandListener);
    View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        postSearchUpdate(-1);
      }
    };
    searchView.setOnQueryTextFocusChangeListener(listener);
  }
  
  
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // With origination 1 nothing is inflated. onPrepareOptionsMenu and onOptionsItemSelected make
    // the same check so they never touch items that were not added.
    if (origination != 1) {
      inflater.inflate(R.menu.asset_stack_menu, menu);
      setupSearchMenu(menu);
    }
    
  }

  /**
   * Subclasses return false to have onPrepareOptionsMenu collapse and hide the search item.
   */
  protected boolean isSearchEnabled() {
    return true;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    
    if (origination != 1) {   
      if (!isSearchEnabled()) {
        menu.findItem(R.id.asset_action_search).collapseActionView();
        menu.findItem(R.id.asset_action_search).setVisible(false);
      }
      boolean isDefaultSort = isDefaultSort();
      // The active sort is disabled. Example: sortType 1 leaves "by date" enabled and "by sender"
      // disabled.
      menu.findItem(R.id.sort_by_date).setEnabled(isDefaultSort ? false : true);
      menu.findItem(R.id.sort_by_sender).setEnabled(isDefaultSort);
      // Re-expands the search view and puts the stored text back, so an ongoing search survives
      // each menu preparation. This relies on setupSearchMenu having set searchView.
      if (isSearchActive()) {
        searchMenuItem.expandActionView();
        searchView.setQuery(searchQuery, false);
      }
      adjustMenu(menu);
    }
    
  }

  /**
   * Default implementation is empty; subclasses may adjust the menu.
   * @param menu
   */
  void adjustMenu(Menu menu) {
    
  }
  
  /**
   * Returns true for every item, including ones it does not recognise, so onOptionsItemSelected
   * reports all non-sort items as handled. Showing hidden assets selects view mode 2 and hiding
   * them selects mode 1.
   */
  public boolean handleMenuItem(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.asset_show_hidden_assets:
        setViewMode(2);
        break;
      case R.id.asset_hide_hidden_assets:
        setViewMode(1);
        break;
    }
    
    return true;
  }
  
  /**
   * Sets titles and visibility of the hide/unhide menu items
   */
  public void updateHideMenuItems(Menu menu) {
    // The titles depend on the concrete subclass. Outside view mode 2, only "hide" is shown. In
    // mode 2, "unhide" appears if any item is hidden and "hide" appears if any item is visible.
    // Example: [hidden, visible] shows both. If the list is empty or there is no adapter, neither
    // is shown.
    boolean showUnhide = false;
    MenuItem hideItem = menu.findItem(R.id.action_hide_assets);
    MenuItem unhideItem = menu.findItem(R.id.action_unhide_assets);
    if (this instanceof PhotoStackFragment) {
      hideItem.setTitle(getActivity().getString(R.string.asset_hide_photos));
      unhideItem.setTitle(getActivity().getString(R.string.asset_unhide_photos));
    } else if (this instanceof DocumentStackFragment) {
      hideItem.setTitle(getActivity().getString(R.string.asset_hide_docs));
      unhideItem.setTitle(getActivity().getString(R.string.asset_unhide_docs));
    }
    
    boolean showHide = getViewMode() != 2;
    
    StackHost adapter = getAdapter();
    ArrayList<MailAttachment> assets = null;
    
    if (adapter != null) {
      assets = adapter.getItems();
    }
    
    // When hidden assets are shown, offer only the actions that apply to the current items
    if (getViewMode() == 2 && assets != null) {
      showUnhide = false;
      for (MailAttachment a : assets) {
        if (a.isHidden() && !showUnhide) {
          showUnhide = true;
        } else if (!a.isHidden() && !showHide) {
          showHide = true;
        }
      }
    }
    
    hideItem.setVisible(showHide);
    unhideItem.setVisible(showUnhide);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home and the origination 1 case return false, which leaves the item to other handlers such
    // as the activity.
    boolean handled = false;

    if (origination != 1) { 
      switch (item.getItemId()) {
        case android.R.id.home:
          
          break;
        case R.id.sort_by_date:
          setSortType(0);
          handled = true;
          break;
        case R.id.sort_by_sender:
          setSortType(1);
          handled = true;
          break;
        default:
          handled = handleMenuItem(item);
          break;
      }
    }
    
    return handled;
  }
  
 
  /**
   * Does nothing when offline sort is unavailable or the value is unchanged. The new type is
   * stored in the session before reloadAccount runs, because reloadAccount copies the stored value
   * back into sortType and would otherwise revert the change.
   */
  public void setSortType(int sortType) {    
    if (Utils.isOfflineSortAvailable()) {
      if (this.sortType != sortType) {
        if (isDefaultSort()) {
        } 
        this.sortType = sortType;
        AppGlobals.getSession().setSortType(account, filterType, this.sortType);
        // Changing the sort also turns off the session's search flag for this account and asset
        // type.
        AppGlobals.getSession().setSearchActive(account, assetType, false);
        notifyDataChanged();
        reloadAccount(account.getAccountId());
      }
    }
  }
  
  /**
   * The account is looked up again and assigned even when the lookup returns null. Reloading
   * happens only while the fragment is added and the account is non-null and not active; otherwise
   * only the field changes.
   */
  protected void reloadAccount(int accountId) {
    account = AppGlobals.getSession().getAccountManager().findAccountById(accountId);
    
    if (isAdded() && account != null && !account.isActive()) {
      createLoader();
      
      // Reset sort type
      if (this.sortType != AppGlobals.getSession().getSortType(account, filterType)) {
        sortType = AppGlobals.getSession().getSortType(account, filterType);
        notifyDataChanged();
      }
      
      // Build the stack query from filter object
      stackQuery = new MessageListModel(filterType, accountId, "", sortType);
      updateEmptyView();
      reloadItems();
    }
  }
  
  /** True if sortType is default sort by date */
  public boolean isDefaultSort() {
    return sortType == 0;
  }
  
  /**
   * Creates the drawer item for the current account
   */
  protected void createLoader() {
    if (account != null) {
      // The list type comes from getListType: asset type 1 maps to 2 and any other value maps to
      // 1.
      loader = new DrawerItem(account.getAccountId(), getString(filter.getDisplayNameResId()), getListType());
    }
  }    
    
  private int getListType() {
    return assetType == 1 ? 2 : 1;
  }
    
  /**
   * Null or empty text is ignored and leaves the current query in place. Otherwise the session's
   * search for this account and asset type is reset before the search query is built.
   */
  protected void searchFor(String query) {
      if (!TextUtils.isEmpty(query)) {
        this.searchQuery = query;
        AppGlobals.getSession().resetSearch(account, assetType);
          
        // Build the stack query from filter object
        stackQuery = new MessageListModel(filterType, account.getAccountId(), 0, searchQuery);
        reloadItems();
      }
  }
  abstract protected void reloadItems();
  
  public void collapseSearch() {
    if (searchMenuItem != null) {
      searchMenuItem.collapseActionView();
    }
  }
  
  /**
   * True while search text is stored or the search view is expanded. Requires searchView to be
   * set.
   */
  public boolean isSearchActive() {
    return !TextUtils.isEmpty(searchQuery) || !searchView.isIconified();
  }
  
  /**
   * Empties the text before reloading, so reloadAccount builds a query without search text.
   */
  protected void clearSearch() {
    searchQuery = "";
    reloadAccount(account.getAccountId());
  }
  
  
  protected abstract void refreshData();
  
  public void refreshList() {
    // Reload items
    reloadItems();
  }
  
  @Override
  public boolean onQueryTextChange(String newText) {
    // Only clearing the text posts an update; typing alone does not search until the query is
    // submitted.
    if (TextUtils.isEmpty(newText)) {
      postSearchUpdate(-1);
    }
    return false;
  }
  
  @Override
  public boolean onClose() {
    // Returning false lets SearchView carry out its normal close after the update is posted and
    // the keyboard is hidden.
    postSearchUpdate(1000);
    //This will hide the keyboard.
    KeyboardUtils.hideKeyboard(getActivity(),getActivity().getCurrentFocus());

    return false;
  }
  
  /**
   * Example: submitting "cat" twice searches only once; the second submit returns false and leaves
   * it to the SearchView's default handling. The session search flag is set before searchFor runs.
   */
  @Override
  public boolean onQueryTextSubmit(String query) {
    // Only do search if this has changed
    if (!TextUtils.equals(query, searchQuery)) {
      this.searchQuery = query;
      AppGlobals.getSession().setSearchActive(account, assetType, true);
      searchFor(searchQuery);
      postSearchUpdate(-1);
      //This will hide the keyboard.
      KeyboardUtils.hideKeyboard(getActivity(),getActivity().getCurrentFocus());

      return true;
    }
    return false;
  }
  
  protected abstract void postSearchUpdate(int time);
  protected abstract void updateEmptyView();
  protected abstract void notifyDataChanged();
  public abstract int getViewMode();
  protected abstract void onAssetsListed(SettingsEvent event);
  
  /**
   * Makes the view visible before starting the slide-up animation, so the animation is seen.
   */
  protected void showWithAnimation(View view) {
    // Animate view in
    Animation popInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.up_from_bottom);
    
    view.setVisibility(View.VISIBLE);
    view.startAnimation(popInAnimation);
  }
  
  @Override
  public void onStart2() {
    // Tells the host the page is showing, unless this fragment is a picker or is detached.
    if (!isPicker && isAdded()) {
      FragmentListener parent = getListener();
      if (parent != null) {
        parent.onResume2();
      }
    }
  }
  
  /**
   * Tells the host the page is no longer shown, the counterpart of onStart2.
   */
  public void onPageHidden() {
    if (!isPicker && isAdded()) {
      FragmentListener parent = getListener();
      if (parent != null) {
        parent.onPause2();
      }
    }
  }

  /**
   * Closes anything floating over the list when the user touches or scrolls it. Nothing floats
   * here; subclasses with popups close them.
   */
  protected void dismissOverlays() {
  }

  /**
   * Tells the host about this fragment, then refreshes the list 50 ms later. new Handler() binds
   * to the calling thread's Looper, so callers need a thread that has one.
   */
  public void onAssetsChanged() {
    if (!isPicker && isAdded()) {
      FragmentListener parent = getListener();
      if (parent != null) {
        parent.onFragmentAttached(this);
        
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            refreshList();
          }
          
        }, 50L);
      }
    }
  }
  
  /**
   * Rebuilds the reference lazily when it is null, for example after onDestroy or after a failed
   * cast in onAttach. It can still return null if the cast fails or the activity has been
   * collected.
   */
  FragmentListener getListener() {
    if (secondaryListener == null && isAdded() && getActivity() != null) {
      try {
        secondaryListener = new WeakReference<FragmentListener>((FragmentListener) getActivity());
      } catch (ClassCastException e) {
        Logger2.errorWithCause("AssetStackBaseFragment", getActivity().toString() + " must implement listeners!", e);
        Utils.logException(e);
      }
    }
    
    return secondaryListener != null ? secondaryListener.get() : null;
  }
  
  public void hideAssets() {
    setHidden(true);
  }
  
  public void unhideAssets() {
    setHidden(false);
  }
  
  abstract protected StackHost getAdapter();
  
  /**
   * Collects only the items whose state would actually change. Example: with hidden=true and
   * [hidden A, visible B], only B is passed to hideAssets. When nothing changes, the session is
   * not called and nothing is refreshed.
   */
  void setHidden(boolean hidden) {
    // Mark assets for hiding    
    StackHost adapter = getAdapter();
    ArrayList<MailAttachment> assets = null;
    
    if (adapter != null) {
      assets = adapter.getItems();
    } 
    
    if (assets != null) {
      ArrayList<MailAttachment> toHide = new ArrayList<MailAttachment>();
      for (MailAttachment a : assets) {
        if (hidden && !a.isHidden()) {
          toHide.add(a);
        } else if (!hidden && a.isHidden()) {
          toHide.add(a);
        }
      }
      
      if (!toHide.isEmpty()) {
        if (hidden) {
          AppGlobals.getSession().hideAssets(toHide);
        } else {
          AppGlobals.getSession().unhideAssets(toHide);
        }
        
        // Refresh
        refreshList();
      }
    }
  }
  
  /**
   * Shows the error of a list assets event, at most once every 3 seconds.
   */
  void showAssetsError(SettingsEvent event) {
    // Errors closer than 3000 ms to the last shown one are dropped. Example: errors at 10000 and
    // 11500 show only the first; one at 13000 shows again. lastErrorTime changes only when an
    // error passes the check.
    if (System.currentTimeMillis() - lastErrorTime >= 3000L) {
      // There was an error processing the request
      boolean isPrimaryType = event.isPrimaryType();
      String detailMessage = null;

      if (isPrimaryType) {
        detailMessage = getString(R.string.offline_error);
      } else {
        detailMessage = getString(R.string.host_error_general);
      }
      
      // Show detailed error if enabled
      if (AppGlobals.getSession().getPreferences(getActivity()).isDetailedErrorEnabled(false)) {
        detailMessage += "  " + getResources().getString(R.string.detailed_error_action) + event.getAction();
        detailMessage += "  " + getResources().getString(R.string.detailed_error_code) + event.getType();
        
        if (!TextUtils.isEmpty(event.getMessage())) {
          detailMessage += "  " + getResources().getString(R.string.detailed_error_message) + event.getMessage();
        }
      }
      
      lastErrorTime = System.currentTimeMillis();
      
      // Show error to user     
      if (activityListener != null) {
        // The host displays the text, passing along whether the event was of the primary type.
        activityListener.get().onSearch(detailMessage, isPrimaryType, false);
      }
    }
  }
  
  /**
   * Uses the resource as the title with an empty message and a plain OK button. The dialog is
   * shown only if the fragment is still alive.
   */
  protected void showErrorDialog(int errorMessageId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());

    builder.setTitle(errorMessageId);
    builder.setMessage("");
    builder.setPositiveButton(R.string.ok_button, null);

    // Show dialog
    if (Utils.isFragmentAlive(this)) {
      builder.show();
    }
  }
  
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    try {
      // Sets the host references again, using the same casting and logging as onAttach.
      activityListener = new WeakReference<ViewHost>((ViewHost) getActivity());
      secondaryListener = new WeakReference<FragmentListener>((FragmentListener) getActivity());
    } catch (ClassCastException e) {
      Logger2.errorWithCause("AssetStackBaseFragment", getActivity().toString() + " must implement listeners!", e);
      Utils.logException(e);
    }
    
    // Fall back loading from saved state if for some reason it wasn't loaded earlier
    if (savedInstanceState != null && account == null) {
      Bundle myState = savedInstanceState.getBundle("AssetStackFragmentSavedInstanceState");
      
      if (myState != null) {
        account = AppGlobals.getSession().getAccountManager().findAccountById(myState.getInt("AssetStackFragment.SavedInstanceState.AccountId"));
        filter = (StackFilter) myState.getParcelable("AssetStackFragment.SavedInstanceState.Filter");
        filterType = myState.getInt("AssetStackFragment.SavedInstanceState.FilterType");
        sortType = myState.getInt("AssetStackFragment.SavedInstanceState.SortType");
        assetType = myState.getInt("AssetStackFragment.SavedInstanceState.AssetType");
        origination = myState.getInt("com.garrobex.mobile.mail.SAVED_INSTANCE_STATE_ORIGINATION", 0);
        isPicker = myState.getBoolean("AssetStackFragment.SavedInstanceState.IsPicker");
        isCoverPicker = myState.getBoolean("AssetStackFragment.SavedInstanceState.IsCoverPicker");  
        if (isCoverPicker){
          isPicker=false;
        }
        photoModeVisibility=myState.getInt("AssetStackFragment.SavedInstanceState.ShowOrHidePhotoMode");
        listName = myState.getString("AssetStackFragment.SavedInstanceState.ListName");
      }
    }
  }

  protected ViewHost getActivityListener() {
    return activityListener != null ? activityListener.get() : null;
  }
   
  public void setCallbacks(PageListener callbacks) {
    this.callbacks = callbacks;
  }
  
  /**
   * Requires an account. The query uses listName and stackId instead of search text or sort order.
   */
  public void reloadWithNewFilter() {
    stackQuery = new MessageListModel(filterType, account.getAccountId(), listName, stackId, true);   
    reloadItems();
  }
  
}
