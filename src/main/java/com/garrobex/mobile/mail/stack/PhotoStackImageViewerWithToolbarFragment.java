/*
 * Shows one photo in a viewer with a toolbar that carries the current folder's label, share and
 * download actions, and a navigation icon controlled by a Flags object. The Flags come from
 * newInstance and, after recreation, from the saved bundle in onCreateView, before setupToolbar
 * reads them through updateNavigationIcon. The navigation icon calls the host's
 * CollapseListener.onCollapse only while navigation is enabled. The home menu item goes back
 * through the host's ViewHost.onNavigate. Orientation changes recompute the icon because portrait
 * and landscape read different flags.
 */
package com.garrobex.mobile.mail.stack;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.CollapseListener;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;

public class PhotoStackImageViewerWithToolbarFragment extends PhotoStackImageViewerFragment {
    /**
     * Null means navigation stays enabled in both orientations; also returned by getCurrentItem.
     */
    private Flags toolbarNavOptions;
    /**
     * Written by updateNavigationIcon and read by the click listener at click time, so a click
     * follows the latest update.
     */
    private boolean navigationEnabled;
    /**
     * Set by casting the activity in onAttach, which throws ClassCastException if the activity
     * does not implement CollapseListener.
     */
    private CollapseListener callbacks;
    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Options are kept only in the field; after recreation they come back from onSaveInstanceState
     * through onCreateView.
     */
    public static PhotoStackImageViewerWithToolbarFragment newInstance(Flags options) {
        PhotoStackImageViewerWithToolbarFragment fragment = new PhotoStackImageViewerWithToolbarFragment();
        fragment.toolbarNavOptions = options;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.photo_stack_image_viewer_with_toolbar_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Restored before setupToolbar because updateNavigationIcon reads toolbarNavOptions.
        if (savedInstanceState != null) {
            toolbarNavOptions = savedInstanceState.getParcelable("PhotoStackFragment_toolbarNavOptions");
        }

        setupToolbar(view);

        return view;
    }

    private void setupToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.image_viewer_toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.asset_toolbar_title);
        // This icon is replaced a few steps later by updateNavigationIcon, which sets the back
        // arrow or no icon.
        toolbar.setNavigationIcon(R.drawable.burger_menu);

        // screenInfo is initialized before the folder lookup that follows.
        if(screenInfo == null){
            initScreenInfo();
        }

        DrawerItem folder = getCurrentFolder();
        titleView.setText(folder.getLabel());

        updateNavigationIcon();

        // Tablets get a transparent toolbar; phones get a black toolbar and a black status bar.
        if (AppGlobals.isTabletLayout()) {
            ToolbarColors.setToolbarColorById(toolbar, getResources().getColor(android.R.color.transparent));
            setToolbarVisibility(View.INVISIBLE);
        } else {
            ToolbarColors.setToolbarColorById(toolbar, getResources().getColor(android.R.color.black));
            ToolbarColors.setStatusBarColorRes(getActivity(), android.R.color.black);
        }

        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        inflateToolbarMenu();
        // Runs in both layouts once the menu is in place.
        setToolbarVisibility(View.VISIBLE);
    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Returns false in every case, so the click is never reported as consumed.
            switch (item.getItemId()) {

                case android.R.id.home: {
                    navigateBack();
                    break;

                }

                case R.id.photo_viewer_action_share: {
                    shareCurrent();
                    break;

                }

                case R.id.photo_viewer_action_download: {
                    downloadCurrent();
                    break;

                }
            }

            return false;
        }
    };

    void inflateToolbarMenu() {
        // Clearing first keeps repeated calls from adding the menu items twice.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.photo_viewer_toolbar_menu);
        updateMenuVisibility();
    }

    /**
     * The tag string tells the host which screen is navigating away; nothing happens once the
     * fragment is detached.
     */
    void navigateBack() {
        ViewHost hostListener = (ViewHost) getActivity();

        if (hostListener != null) {
            hostListener.onNavigate("PHOTO_STACK_IMAGE_VIEWER_FRAGMENT");
        }

    }

    /**
     * Share and download are shown while stack edit and delete are hidden; each lookup is
     * null-checked in case the menu lacks that item.
     */
    public void updateMenuVisibility() {
        Menu menu = toolbar.getMenu();

        MenuItem shareButton = menu.findItem(R.id.photo_viewer_action_share);
        if (shareButton != null) {
            shareButton.setVisible(true);
        }

        MenuItem downloadButton = menu.findItem(R.id.photo_viewer_action_download);
        if (downloadButton != null) {
            downloadButton.setVisible(true);
        }

        MenuItem editButton = menu.findItem(R.id.userstack_edit_stack);
        if (editButton != null) {
            editButton.setVisible(false);
        }

        MenuItem deleteButton = menu.findItem(R.id.userstack_delete_stack);
        if (deleteButton != null) {
            deleteButton.setVisible(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        Utils.logIfEnabled("PhotoStackImageViewerWithToolbarFragment:onSaveInstanceState()", Log.VERBOSE);

        // When nothing is saved, getParcelable returns null on restore and navigation falls back
        // to enabled.
        if (toolbarNavOptions != null) {
            b.putParcelable("PhotoStackFragment_toolbarNavOptions", toolbarNavOptions);
        }

        super.onSaveInstanceState(b);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (CollapseListener) activity;
    }

    @Override
    public void onFragmentAttached() {
        super.onFragmentAttached();
        // The footer is shown each time the fragment is attached.
        setHideActionBar(false);
    }

    @Override
    public void setHideActionBar(boolean hide) {//show or hide footer
        // Stored on the inherited field, then passed to the footer animation.
        hideActionBarOnly = hide;
        animateFooter(hideActionBarOnly);
    }

    @Override
    public void shareCurrent() {
        shareAsset();
    }

    @Override
    public void downloadCurrent() {
        downloadAsset();
    }

    // --------------------------------------------Animations----

    final int animationDuration = 300;
    boolean hidden = false;
    boolean showToolbar = true;

    private void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed because the flag that decides the icon depends on orientation.
        updateNavigationIcon();
    }

    /**
     * In portrait the flags' isEnabled decides and in landscape isVisible; for example, landscape
     * with isVisible false removes the icon and makes clicks do nothing.
     */
    private void updateNavigationIcon() {
        navigationEnabled = true;

        if (toolbarNavOptions != null) {
            if (Utils.isPortrait(AppGlobals.appContext)) {
                navigationEnabled = toolbarNavOptions.isEnabled();
            } else {
                navigationEnabled = toolbarNavOptions.isVisible();
            }
        }

        if (navigationEnabled) {
            toolbar.setNavigationIcon(R.drawable.arrow_back_white);
        } else {
            toolbar.setNavigationIcon(null);
        }

        // A new listener is set on each call.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (navigationEnabled && callbacks != null) {
                    callbacks.onCollapse();
                }
            }
        });
    }

    @Override
    public Flags getCurrentItem() {
        return toolbarNavOptions;
    }
}
