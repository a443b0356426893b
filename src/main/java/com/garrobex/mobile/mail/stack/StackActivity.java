/*
 * Lets the user pick attachments from a photo stack or a document stack of one account and returns
 * them to the caller. On a fresh launch onCreate reads the account id, stack type and a size limit
 * from the intent and shows the matching fragment. After recreation it restores the mode, type and
 * account id from the bundle, while onAttachFragment relinks the restored fragment. Toolbar text,
 * icon and menu are all rebuilt from multiSelectMode by onCreateOptionsMenu and refreshToolbar, so
 * entering or leaving multi-select only flips the flag and invalidates the menu. A tap on one
 * item, or the done action, returns the items under "StackActivity.selectedItem" with RESULT_OK.
 * Back or home outside multi-select returns RESULT_CANCELED, and a logout event on the session's
 * event bus also closes the screen.
 */
package com.garrobex.mobile.mail.stack;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.ActionHandler;
import com.garrobex.mobile.mail.callbacks.FragmentListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.callbacks.VisibilityListener;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.download.DownloadQueue;
import com.garrobex.mobile.mail.download.DownloadRequest;
import com.garrobex.mobile.mail.event.LogoutEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ThemeManager;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.util.ArrayList;

/**
 * StackActivity container Activity
 ***/
public class StackActivity extends BaseActivity implements DownloadQueue.DownloadListener, ActionHandler,
        VisibilityListener, ViewHost, FragmentListener {

    /**
     * Each call to onAttachFragment sets one of these two and nulls the other. getCurrentFragment
     * and the done action check the photo one first.
     */
    PhotoStackFragment photoStackFragment;
    DocumentStackFragment documentStackFragment;

    /**
     * Drives both the menu and the toolbar. It is saved in the instance state, so recreation keeps
     * the mode.
     */
    private boolean multiSelectMode = false;
    private Toolbar toolbar;
    int launchAccountId = 0;
    // 1 = document stack, 2 = photo stack
    int launchStackType = 1;
    /**
     * Set on the first entry to multi-select; from then on refreshToolbar animates to the close
     * icon instead of setting it directly.
     */
    private boolean useCloseIcon;
    int attachmentSizeLimit;
    /**
     * Holds the listener from onItemAdded while the storage permission request is open.
     * onRequestPermissionsResult runs it when the permission is granted.
     */
    private ViewHost.CompletionListener pendingPermissionCallback;

    EventListener<LogoutEvent> notificationListener = new EventListener<LogoutEvent>(LogoutEvent.class) {
        @Override
        public boolean onEvent(LogoutEvent event) {
            Logger2.error("StackActivity", "notification ");
            // finishStack also unregisters this listener before closing.
            finishStack();
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeManager.applyCurrentTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stack_container_activity_layout);

        // A fresh launch reads the intent and adds the fragment. After recreation only the mode,
        // stack type and account id come from the bundle; the fragment manager restores the fragment, and
        // onAttachFragment picks it up.
        if (savedInstanceState == null) {
            Intent thisIntent = getIntent();

            attachmentSizeLimit = thisIntent.getIntExtra("RemainingAttachmentSizeLimit", 0);
            // Missing extras default to account 1 and to stack type 1, the document stack.
            launchAccountId = thisIntent.getIntExtra("StackActivity.launchAccountId", 1);
            // get stack type from intent
            launchStackType = thisIntent.getIntExtra("StackActivity.launchStackType", 1);

            // A stack type other than 1 or 2 shows no fragment.
            showStack(launchStackType);

        } else {
            multiSelectMode = savedInstanceState.getBoolean("StackActivity.inMultiSelectMode");
            launchStackType = savedInstanceState.getInt("StackActivity.launchStackType");
            launchAccountId = savedInstanceState.getInt("StackActivity.launchAccountId");
        }

        // Runs after the type and account id are known, because the title and colours depend on
        // both.
        setupToolbar();

        // Registered on every creation and unregistered in finishStack and onDestroy.
        AppGlobals.getSession().getEventBus().addListener(notificationListener);
    }

    @Override
    protected void onDestroy() {
        AppGlobals.getSession().getEventBus().removeListener(notificationListener);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("StackActivity:onSaveInstanceState()", Log.VERBOSE);
        // Only these three values are saved; the fragment manager keeps the fragment itself.
        outState.putBoolean("StackActivity.inMultiSelectMode", multiSelectMode);
        outState.putInt("StackActivity.launchStackType", launchStackType);
        outState.putInt("StackActivity.launchAccountId", launchAccountId);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("NewApi")
	private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.photo_stack_toolbar);
        // Title, subtitle and icon are set on the toolbar before it becomes the action bar.
        refreshToolbar();

        setSupportActionBar(toolbar);

        // the photo stack uses color set 1, the document stack color set 2
        int colorId = 2;
        if (launchStackType == 2)
            colorId = 1;

        // The colours are looked up per account as well as per colour set; for example, a photo
        // stack for account 3 asks for set 1 of account 3.
        ToolbarColors.setToolbarColorById(toolbar, StackColors.getToolbarColorForAccount(colorId, launchAccountId));
        ToolbarColors.setStatusBarColorRes(this, StackColors.getStatusBarColorForAccount(colorId, launchAccountId));
    }

    private void refreshToolbar() {
        if (toolbar != null) {
            String title;
            // Type 2 gets the photo title and any other type the document title.
            if (launchStackType == 2)
                title = getResources().getString(R.string.photo_stack);
            else
                title = getResources().getString(R.string.doc_stack);

            if (multiSelectMode) {
                // animate back to close icon
                if (useCloseIcon)
                    animateNavigationIcon(R.drawable.stack_nav_close);
                else
                    toolbar.setNavigationIcon(R.drawable.stack_nav_close);
                toolbar.setTitle(title);

                // The count comes from the photo selection when that fragment is set, otherwise
                // from the document fragment. It stays 0 when neither is set or the photo list is
                // null.
                int selectedItemsCount = 0;

                if (photoStackFragment != null) {
                    ArrayList<MailAttachment> photoList = photoStackFragment.getSelectedAssets();
                    if (photoList != null)
                        selectedItemsCount = photoList.size();
                } else if (documentStackFragment != null)
                    selectedItemsCount = documentStackFragment.getSelectionCount();

                // Only a photo stack in its default sort shows a count. With 3 photos selected,
                // onPageLoaded(3) sets the "items selected" subtitle; with none selected,
                // onPageLoaded(0) leaves multi-select. A document stack, or a photo stack in
                // another sort, gets an empty subtitle.
                if (photoStackFragment != null && photoStackFragment.isDefaultSort())
                    onPageLoaded(selectedItemsCount);
                else
                    toolbar.setSubtitle("");

            } else {
                // animate back to X icon
                if (useCloseIcon)
                    animateNavigationIcon(R.drawable.stack_nav_close);
                else
                    toolbar.setNavigationIcon(R.drawable.stack_nav_close);
                toolbar.setTitle(title);
                // Outside multi-select the subtitle shows the hint for starting a selection.
                toolbar.setSubtitle(R.string.gallery_items_multi_select_hint);
            }
        }
    }

    /**
     * Only the close icon and the back arrow have an animation; any other target leaves the icon
     * unchanged. The animated drawable plays first, and after total_icon_anim_duration the static
     * target icon replaces it.
     */
    void animateNavigationIcon(final int to) {
        int animId = 0;
        if (R.drawable.stack_nav_close == to)
            animId = R.drawable.anim_rotate_back_to_close_icon;
        else if (R.drawable.arrow_back_white == to)
            animId = R.drawable.anim_rotate_close_to_back_icon;

        if (animId != 0) {
            // Both animation resources must be frame animations, or this cast throws.
            AnimationDrawable icon = (AnimationDrawable) getResources().getDrawable(animId);
            toolbar.setNavigationIcon(icon);
            icon.start();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(this);
                    toolbar.setNavigationIcon(to);
                }
            }, getResources().getInteger(R.integer.total_icon_anim_duration));
        }
    }

    private void showStack(int stackType) {
        if (stackType == 2)
            showPhotoStack();
        else if (stackType == 1)
            showDocumentStack();
    }

    private void showPhotoStack() {
        StackFilter filter = new StackFilter(this.launchAccountId, getString(R.string.stack_nav_photos_stack_text),
                8, 1);

        photoStackFragment = PhotoStackFragment.newInstance(filter, true);
        showFragment(photoStackFragment, "PHOTO_STACK_LIST_FRAGMENT");
    }

    private void showDocumentStack() {
        StackFilter filter = new StackFilter(this.launchAccountId, getString(R.string.stack_nav_doc_stack_text),
                32, 2);

        documentStackFragment = DocumentStackFragment.newInstance(filter, true);
        showFragment(documentStackFragment, "DOCUMENT_STACK_FRAGMENT");
    }

    /**
     * The fragment replaces whatever is in the holder, slides in from the bottom and is added to
     * the back stack under the given tag.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.hold, R.anim.hold, R.anim.hold);
        transaction.replace(R.id.stack_fragment_holder, fragment);
        transaction.addToBackStack(tag);

        transaction.show(fragment);
        transaction.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Attaching a fragment also sets launchStackType, so the type follows whichever fragment
        // is attached: 2 for photos, 1 for documents.
        if (fragment != null && fragment instanceof PhotoStackFragment) {
            photoStackFragment = (PhotoStackFragment) fragment;
            launchStackType = 2;
            documentStackFragment = null;
        } else if (fragment != null && fragment instanceof DocumentStackFragment) {
            documentStackFragment = (DocumentStackFragment) fragment;
            launchStackType = 1;
            photoStackFragment = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        // The toolbar is refreshed each time the menu is rebuilt; this is how
        // supportInvalidateOptionsMenu updates the title and subtitle.
        refreshToolbar();
        // Both modes inflate the same menu; in multi-select, createMultiSelectMenu also hides the
        // two sort items.
        if (multiSelectMode) {
            handled = createMultiSelectMenu(menu);
        } else {
            MenuInflater mi = getMenuInflater();
            mi.inflate(R.menu.stack_actions_contextual_menu, menu);
            handled = super.onCreateOptionsMenu(menu);
        }

        return handled;
    }

    private boolean createMultiSelectMenu(Menu menu) {
        boolean handled;

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof PhotoStackFragment) {
            handled = createPhotoMenu(menu);
        } else if (currentFragment != null && currentFragment instanceof DocumentStackFragment) {
            handled = createDocumentMenu(menu);
        } else {
            // With no stack fragment, no menu resource is inflated and only super builds the menu.
            handled = super.onCreateOptionsMenu(menu);
        }

        return handled;
    }

    private boolean createPhotoMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.stack_actions_contextual_menu, menu);
        hideSortItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    private boolean createDocumentMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.stack_actions_contextual_menu, menu);
        hideSortItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    void hideSortItems(Menu menu) {
        if (menu != null) {
            menu.findItem(R.id.sort_by_date).setVisible(false);
            menu.findItem(R.id.sort_by_sender).setVisible(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // show/hide done menu item
        MenuItem done = menu.findItem(R.id.action_done);
        // Done is visible only in multi-select.
        if (multiSelectMode)
            done.setVisible(true);
        else
            done.setVisible(false);

        // enable/disable sort items
        Fragment currentFragment = getCurrentFragment();

        // The sort already in effect is disabled. Default sort disables sort_by_date and enables
        // sort_by_sender, and any other sort does the reverse.
        if (currentFragment instanceof AssetStackBaseFragment) {
            boolean sortDefault = ((AssetStackBaseFragment) currentFragment).isDefaultSort();
            menu.findItem(R.id.sort_by_date).setEnabled(!sortDefault);
            menu.findItem(R.id.sort_by_sender).setEnabled(sortDefault);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Fragment currentFragment = getCurrentFragment();

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // In multi-select, home only leaves the mode and consumes the click. Otherwise it
                // cancels, closes the screen and still falls through to super.
                if (multiSelectMode) {
                    exitMultiSelect();
                    return true;
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finishStack();
                }
                break;
            case R.id.sort_by_date:
                // Sort by date maps to type 0 and sort by sender to type 1.
                if (currentFragment instanceof AssetStackBaseFragment)
                    ((AssetStackBaseFragment) currentFragment).setSortType(0);
                break;
            case R.id.sort_by_sender:
                if (currentFragment instanceof AssetStackBaseFragment)
                    ((AssetStackBaseFragment) currentFragment).setSortType(1);
                break;
            case R.id.action_done:
                // The photo and document fragments expose their selection through different
                // getters. Outside multi-select, done does nothing.
                if (multiSelectMode && (photoStackFragment != null)) {
                    ArrayList<MailAttachment> selectedItemList = photoStackFragment.getSelectedAssets();
                    returnSelectedItems(selectedItemList);
                } else if (multiSelectMode && (documentStackFragment != null)) {
                    ArrayList<MailAttachment> selectedItemList = documentStackFragment.getSelectedList();
                    returnSelectedItems(selectedItemList);
                }
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSearch(String id, boolean fromCache, boolean allowRetry) {
        DownloadQueue queue = new DownloadQueue();
        queue.enqueue(this, new DownloadRequest(id, fromCache ? DownloadQueue.RESULT_SUCCESS : 0),
                (DownloadQueue.DownloadListener) this, allowRetry);
    }

    @Override
    public void onDataLoaded(final MailAttachment data, GalleryImageItem sourceFileItem) {

    }

    @Override
    public void onNavigate(String destinationId) {

    }

    @Override
    public void onSelectionChanged(int numSelected) {

    }

    @Override
    public void onDownloadFinished(DownloadRequest page, boolean error) {

    }

    private void returnSelectedItems(ArrayList<MailAttachment> selectedItemList) {
        Intent returnIntent = new Intent();

        Utils.logIfEnabled("StackActivity:handleAttach(), intent.putParcelableArrayListExtra, "
                + "selectedItemList:" + (selectedItemList != null ? selectedItemList.size() : "NULL"), Log.VERBOSE);

        // A null list is stored under the key as is.
        returnIntent.putParcelableArrayListExtra("StackActivity.selectedItem", selectedItemList);
        setResult(Activity.RESULT_OK, returnIntent);

        // finishStack unregisters the logout listener and then closes with the slide-out
        // animation.
        finishStack();
    }

    private Fragment getCurrentFragment() {

        Fragment currentFragment = null;

        // The photo fragment wins when both fields are set, and the result is null when neither
        // is.
        if (photoStackFragment != null) {
            currentFragment = photoStackFragment;
        } else if (documentStackFragment != null) {
            currentFragment = documentStackFragment;
        }

        return currentFragment;
    }

    @Override
    public void onBackPressed() {
        // Back never calls super. In multi-select it only leaves the mode; otherwise it cancels
        // and closes the whole screen.
        if (multiSelectMode)
            exitMultiSelect();
        else {
            setResult(Activity.RESULT_CANCELED);
            finishStack();
        }
    }

    private void finishStack() {
        // Removing the listener here as well as in onDestroy keeps a logout event that arrives
        // after finish from calling finishStack again.
        AppGlobals.getSession().getEventBus().removeListener(notificationListener);
        finish();
        // Slides out to the bottom, mirroring the slide-in used when the fragment was shown.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onClose2() {
        // This host callback starts multi-select.
        enterMultiSelect();
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    private void enterMultiSelect() {
        useCloseIcon = true;
        // Repeated calls only keep useCloseIcon set; the menu is invalidated just on the first
        // entry.
        if (!multiSelectMode) {
            multiSelectMode = true;
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * After clearing the selection, invalidating the menu rebuilds the toolbar through
     * onCreateOptionsMenu and refreshToolbar.
     */
    private void exitMultiSelect() {
        if (multiSelectMode) {
            // The title is cleared before the flag drops, and the menu rebuild then sets it again
            // from the stack type.
            toolbar.setTitle("");
            multiSelectMode = false;
            Fragment fragment = getCurrentFragment();
            if (fragment != null) {
                // The photo stack releases its adapter data, while the document stack only clears
                // its selection.
                if (fragment instanceof PhotoStackFragment)
                    ((PhotoStackFragment) fragment).releaseAdapterData();
                else if (fragment instanceof DocumentStackFragment)
                    ((DocumentStackFragment) fragment).clearSelection();
            }
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onPageLoaded(int pageCount) {
        if (toolbar != null) {
            // Receives the selected count from refreshToolbar. For example, 2 gives the "items
            // selected" subtitle formatted with 2. A count of 0 clears the subtitle in the
            // document stack but leaves multi-select in the photo stack. That exit rebuilds the
            // menu with multiSelectMode false, and refreshToolbar calls back here only in
            // multi-select, so the calls don't loop.
            if (pageCount > 0) {
                String title = getString(R.string.items_selected_text, pageCount);
                toolbar.setSubtitle(title);
            } else {
                if (launchStackType == 1) {
                    toolbar.setSubtitle("");
                } else {
                    exitMultiSelect();
                }
            }
        }
    }

    @Override
    public void onPhotoTapped(MailAttachment asset, Account account, String searchQuery, String listName,
                               String stackId) {

        // A single tap returns just that item at once, even during multi-select.
        returnSingleItem(asset, account);

    }

    @Override
    public void onItemAction(int result, int itemType, String authResult, int errorCode, boolean reprompt) {

    }

    @Override
    public void onMultiSelectStarted() {
        enterMultiSelect();
    }

    @Override
    public void onAssetTapped(MailAttachment asset, Account account) {
        returnSingleItem(asset, account);
    }

    public void returnSingleItem(MailAttachment asset, Account account) {
        ArrayList<MailAttachment> selectedList = new ArrayList<MailAttachment>();

        selectedList.add(asset);
        returnSelectedItems(selectedList);
    }

    @Override
    public void onResume2() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onFragmentAttached(Fragment fragment) {

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onItemAdded(ViewHost.CompletionListener listener) {
        // Without write-storage permission, the listener is stored and a request is made. It runs
        // later only if onRequestPermissionsResult sees the grant.
        if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            pendingPermissionCallback = listener;
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            listener.onComplete();
            // Clearing here drops any listener stored by an earlier request, so a late grant can't
            // run it.
            pendingPermissionCallback = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // write storage request
            case 5:
                // Request code 5 is the storage request. An empty or denied result leaves the
                // listener stored but never runs it.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(pendingPermissionCallback != null)
                        pendingPermissionCallback.onComplete();
                }
                break;
        }
    }
}
