/*
 * Extends DocumentStackFragment with its own Toolbar inside the layout. The toolbar has two modes,
 * chosen by the inherited multipleSelectMode flag. In normal mode it shows asset_stack_menu with
 * search, and a navigation button that asks the ViewHost to navigate. In selection mode, entered
 * through the adapter listener's onMultiSelectStarted, it shows the contextual menu and a
 * selected-item count, and runs hide, unhide, download or share on the selection.
 * exitSelectionMode switches back; on tablets the toolbar is transparent and shown only between
 * onResume and onPause.
 */
package com.garrobex.mobile.mail.stack;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.ui.ItemPosition;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

public class DocumentStackFragment2 extends DocumentStackFragment {

    /**
     * toolbar, countView and titleView are bound in bindEmptyViews during onCreateView; every
     * method that touches them assumes the view has been created.
     */
    private Toolbar toolbar;
    private TextView countView;
    private TextView titleView;
    private ItemPosition pickerListener;

    public static DocumentStackFragment2 newInstance(StackFilter f, boolean magnifyEnabled,
            ItemPosition listener) {

        DocumentStackFragment2 docStack = new DocumentStackFragment2();
        // The account is looked up by the value the filter's getCount() returns.
        docStack.account = AppGlobals.getSession().getAccountManager().findAccountById(f.getCount());
        docStack.filter = f;
        docStack.pickerListener = listener;
        docStack.applyFilterType(32);
        docStack.isPicker = magnifyEnabled;

        return docStack;

    }

    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);

    }

    @Override
    public void onSaveInstanceState(Bundle b) {

        super.onSaveInstanceState(b);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Toolbar colors are applied only once the activity exists, using the loader created
        // during onCreateView.
        ToolbarColors.applyStackColors(pickerListener, loader, toolbar, getActivity(), -1);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onResume() {

        super.onResume();
        // The menu is rebuilt on resume because onPause clears it in normal mode.
        setToolbarVisibility(View.VISIBLE);
        updateToolbarMenu();

    }

    @Override
    protected int getLayoutId() {
        return R.layout.document_stack_with_toolbar_layout;
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {

        View result;
        result = super.onCreateView(i, c, b);
        // bindEmptyViews must run after super inflates getLayoutId(), whose layout holds the
        // toolbar ids looked up there.
        bindEmptyViews(result);

        return result;

    }

    private void bindEmptyViews(View result) {

        toolbar = (Toolbar) result.findViewById(R.id.asset_doc_stack_toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.asset_toolbar_title);
        countView = (TextView) toolbar.findViewById(R.id.asset_toolbar_count);

        // A loader is made sure to exist before getCurrentFolder() supplies the label, icon and
        // colors.
        if (loader == null) {
            createLoader();
        }

        DrawerItem currentFolder = getCurrentFolder();

        titleView.setText(currentFolder.getLabel());

        toolbar.setNavigationIcon(currentFolder.getIconRes());
        toolbar.setNavigationContentDescription(AppGlobals.getString2(
            R.string.document_nave_button_description));

        // Tablets get a transparent, hidden toolbar; phones get the folder's color and a status
        // bar tinted with the folder's tint.
        if (AppGlobals.isTabletLayout()) {
            ToolbarColors.setToolbarColorById(toolbar, getResources().getColor(
                android.R.color.transparent));
            setToolbarVisibility(View.INVISIBLE);
        } else {
            ToolbarColors.setToolbarColorById(toolbar, currentFolder.getColor());
            ToolbarColors.applyStatusBarColor(getActivity(), currentFolder.getTint());
        }

        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        updateToolbarMenu();

    }

    private Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            boolean handled = false;

            // In selection mode, home closes the selection and other items go to the contextual
            // handler; otherwise the normal options handler runs. refreshMenuState follows every
            // click so item visibility matches the new state.
            if (multipleSelectMode) {

                if (item.getItemId() == android.R.id.home) {
                    exitSelectionMode();
                    handled = true;
                } else {
                    handled = onContextualItemSelected(item);
                }

            } else {
                handled = DocumentStackFragment2.this.onOptionsItemSelected(item);
            }

            refreshMenuState();

            return handled;

        }

    };

    /**
     * Returns true only if selection mode was active, so callers can tell whether anything was
     * undone.
     */
    public boolean exitSelectionMode() {

        boolean handled = false;

        if (multipleSelectMode) {

            // The flag is cleared before updateToolbarMenu so that call takes the normal-menu
            // branch instead of reinflating the contextual menu.
            multipleSelectMode = false;
            countView.setVisibility(View.GONE);
            toolbar.setTitle("");
            clearSelection();
            updateToolbarMenu();

            DrawerItem currentFolder = getCurrentFolder();
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(currentFolder.getLabel());
            toolbar.setNavigationIcon(currentFolder.getIconRes());

            ViewHost vh = getActivityListener();

            if (vh != null) {
                // The host is given a chance to prepare again after the selection ends.
                vh.onPrepare();
            }

            handled = true;

        }

        return handled;

    }

    public void updateToolbarMenu() {

        if (! multipleSelectMode) {

            // Toolbar.inflateMenu adds to the existing items, so the menu is cleared first to
            // avoid duplicates.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.asset_stack_menu);
            // The navigation listener is set again here because showContextualToolbar replaces it
            // with a close action.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    ViewHost vh = getActivityListener();

                    if (vh != null) {
                        vh.onNavigate("DOCUMENT_STACK_FRAGMENT");
                    }

                }

            });
            setupSearchMenu(toolbar.getMenu());

        } else {
            showContextualToolbar();
        }

        refreshMenuState();

    }

    public void refreshMenuState() {

        // Normal mode refreshes through onPrepareOptionsMenu; selection mode only updates the hide
        // and unhide items.
        Menu menu = toolbar.getMenu();

        if (! multipleSelectMode) {
            onPrepareOptionsMenu(menu);
        } else {
            updateHideMenuItems(menu);
        }

    }

    void refreshContextualMenu() {

        Menu menu = toolbar.getMenu();

        if (menu != null) {
            updateHideMenuItems(menu);
        }

    }

    /**
     * Hide, unhide and download always leave selection mode afterwards. Share leaves it only when
     * shareSelected() returns true; otherwise the selection stays and an alert reports files over
     * the size limit. Every item id, including unknown ones, is reported as handled.
     */
    public boolean onContextualItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_hide_assets:
                hideAssets();
                exitSelectionMode();
                break;

            case R.id.action_unhide_assets:
                unhideAssets();
                exitSelectionMode();
                break;

            case R.id.action_download:
                downloadSelected();
                exitSelectionMode();
                break;

            case R.id.action_share:

                if (shareSelected()) {
                    exitSelectionMode();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        Utils.getDialogStyle());
                    builder.setTitle(getString(R.string.compose_attachment_dialog_title));
                    builder.setMessage(getString(
                        R.string.compose_attachment_dialog_some_file_not_attached_over_size_limit));
                    builder.setPositiveButton(R.string.ok_button, null);

                    // The alert is shown only while the fragment is still alive, so it is not
                    // shown after the fragment has gone.
                    if (Utils.isFragmentAlive(DocumentStackFragment2.this)) {
                        builder.show();
                    }

                }

                break;

            default:
                break;

        }

        return true;

    }

    @Override
    public void onPause() {

        // On tablets the toolbar is hidden while paused. The normal menu is cleared, but a
        // contextual menu is kept; onResume rebuilds the menu in either case.
        if (AppGlobals.isTabletLayout()) {
            setToolbarVisibility(View.INVISIBLE);
        }

        if (! multipleSelectMode) {
            toolbar.getMenu().clear();
        }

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
    public void clearSelection() {

        super.clearSelection();

    }

    /**
     * Replaces the menu with the contextual actions, swaps the title for the count, and makes the
     * navigation icon a close button that leaves selection mode; it always returns true.
     */
    private boolean showContextualToolbar() {

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.photo_stack_actions_contextual_menu);
        titleView.setVisibility(View.GONE);
        countView.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(R.drawable.stack_nav_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitSelectionMode();
            }

        });
        return true;

    }

    @Override
    protected StackEventListener createAdapterListener() {

        // The listener is stored in the inherited adapterListener field as well as returned.
        adapterListener = new StackEventListener() {

            @Override
            public void onCountChanged(int count) {

                if (toolbar != null) {

                    // With a count of 3, countView shows items_selected_text formatted with 3 and
                    // the contextual items are refreshed. A count of 0 ends selection mode, so
                    // deselecting the last item closes it.
                    if (count > 0) {
                        countView.setText(getString(R.string.items_selected_text, count));
                        refreshContextualMenu();
                    } else {
                        countView.setText("");
                        exitSelectionMode();
                    }

                }

            }

            @Override
            public void onMultiSelectStarted() {

                // The flag is set before updateToolbarMenu so the contextual branch is taken;
                // overlays are dismissed and the host is told through onClose2.
                DocumentStackFragment2.this.multipleSelectMode = true;
                dismissOverlays();
                updateToolbarMenu();

                ViewHost currentHost = getActivityListener();

                if (currentHost != null) {
                    currentHost.onClose2();
                }

            }

            @Override
            public boolean isMultiSelectAllowed() {
                // Multi-select is offered only when downloading is allowed.
                return isDownloadAllowed();
            }

            @Override
            public void onAssetTapped(MailAttachment asset) {
                DocumentStackFragment2.this.onAssetClick(asset);
            }

            @Override
            public void onOpenAssetMessage(MailAttachment asset) {
                DocumentStackFragment2.this.onAssetOpened(asset);
            }

        };

        return adapterListener;

    }

    private void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }
}
