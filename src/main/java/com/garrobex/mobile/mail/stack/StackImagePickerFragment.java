/*
 * Builds a two-tab screen for picking a stack's appearance image, with one tab for stack photos
 * and one for the device gallery. newInstance derives a StackFilter from the given stack data, or
 * from defaults when there is none, and a toolbar DrawerItem coloured from that filter.
 * onCreateView inflates the layout, restores the saved filter, stack data and toolbar data, then
 * sets up the toolbar before the tabs, which get the filter and stack id through argument bundles.
 * The tab change listener tracks the selected tab and recolours tab labels using the
 * id-to-position map filled in setupTabs. Back navigation notifies the host activity through its
 * DraftListener.
 */
package com.garrobex.mobile.mail.stack;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.callbacks.DataProvider;
import com.garrobex.mobile.mail.callbacks.DraftListener;
import com.garrobex.mobile.mail.cards.CustomStackData;
import com.garrobex.mobile.mail.cards.DrawerItem;
import com.garrobex.mobile.mail.cards.Flags;
import com.garrobex.mobile.mail.cards.StackFilter;
import com.garrobex.mobile.mail.utils.StackColors;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.widget.DefaultColorPickFragment;
import com.garrobex.mobile.mail.widget.FragmentHostTab;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * StackImagePickerFragment
 *
 * This is the root picker fragment, that hosts tabbed layout, with two fragment tabs: image or device picker tab
 */

public class StackImagePickerFragment extends Fragment implements DataProvider {
    String savedStackColorKey = "com.garrobex.mobile.mail.SAVED_STACK_COLOR";
    /**
     * Id of the selected tab; setupTabs sets it to the images tab and every tab change overwrites
     * it.
     */
    String currentTabId = "";
    CustomStackData stackData;
    private FragmentHostTab tabHost;
    private Toolbar toolbar;
    private View fakeStatusBar;
    private DrawerItem toolbarData;
    private TextView toolbarTitle;
    private DraftListener listener;
    private StackFilter filter;
    /**
     * Guards releaseTabs, which both onDestroyView and onDestroy call, so the tab host is dropped
     * once.
     */
    boolean released = false;

    /**
     * Fields are assigned directly on the new instance rather than through an arguments bundle, so
     * after recreation they come back only via restoreState from saved instance state.
     */
    public static StackImagePickerFragment newInstance(int accountId, CustomStackData stackData) {
        StackImagePickerFragment f = new StackImagePickerFragment();

        Logger2.debug("+++ StackImagePickerFragment:newInstance, frag:" + f + ", stack:" + stackData);
        f.stackData = stackData;

        // With stack data the filter copies its name, id, cover bitmap, icon and colour; without
        // it the filter gets an empty name, null id and bitmap, icon 0 and the fixed colour
        // #3f72d0.
        f.filter = stackData != null ?
                new StackFilter(accountId,
                        stackData.getName(),
                        88,
                        6,
                        stackData.getStackId(),
                        stackData.getCoverBitmap(),
                        stackData.getIcon(),
                        stackData.getColor()) :
                new StackFilter(accountId,
                        "",
                        88,
                        6,
                        null,
                        null,
                        0,
                        Color.parseColor("#3f72d0"));

        // Must follow the filter assignment, because initToolbarData reads filter.getColor().
        f.initToolbarData(accountId);

        return f;
    }

    private void initToolbarData(int accountId) {
        String drawerName = "";

        // The toolbar item takes the filter's colour, so an instance made without stack data
        // carries the default #3f72d0.
        toolbarData = new DrawerItem(accountId, drawerName, 6, filter.getColor());
    }

    /**
     * Returns the toolbar item built in initToolbarData or replaced by restoreState.
     */
    @Override
    public DrawerItem getCurrentFolder() {
        return toolbarData;
    }

    /**
     * This screen has no current item, so it always answers null.
     */
    @Override
    public Flags getCurrentItem() {
        return null;
    }

    @Override
    public void onReload() {
    }

    /**
     * Only the first call clears tabHost; later calls find released already true and do nothing.
     */
    public void releaseTabs() {
        if (!released) {
            released = true;

            tabHost = null;
        }
    }

    @Override
    public void onDestroyView() {
        releaseTabs();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        releaseTabs();
        super.onDestroy();
    }

    /**
     * If the activity does not implement DraftListener the cast failure is only logged, listener
     * stays null and the back button then does nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DraftListener) activity;
        } catch (ClassCastException e) {
            Logger2.errorWithCause("StackImagePickerFragment", activity.toString() + " must implement listeners!", e);
        }
    }

    /**
     * restoreState also runs from onCreateView and onActivityCreated with the saved bundle; each
     * call overwrites the same three fields with the same saved values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug("+++ stackImgPickerFfgmt:onCreate, this:" + this + ", savedInstanceState" + savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("StackImagePickerFragment:onSaveInstanceState()", Log.VERBOSE);

        // These three keys are the ones restoreState reads; renaming a key on one side alone would
        // leave that field null after recreation.
        outState.putParcelable("stack.USER_STACK_IMAGE_PICK_CONTEXT_FILTER", filter);

        outState.putParcelable("stack.USER_STACK_IMAGE_PICK_CONTEXT_STACK_DATA", stackData);

        outState.putParcelable("stack.USER_STACK_IMAGE_PICK_CONTEXT_TOOLBAR_DATA", toolbarData);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.icon_picker_layout, container, false);
        // Restoring here, before setupToolbar and setupTabs, means the toolbar colour and the tab
        // arguments use the saved filter and stack data.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // animate is true only when the view is rebuilt from saved state.
        setupToolbar(v, savedInstanceState != null ? true : false);

        setupTabs(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    /**
     * A null bundle leaves the fields unchanged; a bundle lacking one of the keys sets that field
     * to null.
     */
    void restoreState(Bundle outSaveState) {
        if (outSaveState != null) {
            filter = outSaveState.getParcelable("stack.USER_STACK_IMAGE_PICK_CONTEXT_FILTER");

            stackData = outSaveState.getParcelable("stack.USER_STACK_IMAGE_PICK_CONTEXT_STACK_DATA");
            toolbarData = outSaveState.getParcelable("stack.USER_STACK_IMAGE_PICK_CONTEXT_TOOLBAR_DATA");
        }
    }

    private View.OnClickListener colorPickClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the default colour picker as a dialog under the tag
            // "DefaultColorPickFragment".
            DefaultColorPickFragment defaultColorPickFragment = DefaultColorPickFragment.newInstance();
            defaultColorPickFragment.show(getFragmentManager(), "DefaultColorPickFragment");
        }
    };

    /**
     * The fake status bar is hidden on tablet layout, and status-bar colouring also runs only
     * there: a fresh view gets the colour from StackColors for type 6 and the filter count, while
     * a restored view animates with the user-stack status-bar colour as both start and end and 800
     * as the duration argument.
     */
    private void setupToolbar(View v, boolean animate) {
        toolbar = (Toolbar) v.findViewById(R.id.icon_picker_toolbar);
        fakeStatusBar = v.findViewById(R.id.fake_status_bar);
        if (AppGlobals.isTabletLayout()) {
            fakeStatusBar.setVisibility(View.GONE);
        }

        toolbar.setTitle("");
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbar.setNavigationOnClickListener(navigationClickListener);
        DrawerItem folder = getCurrentFolder();

        // The title is the fixed pick_image_appearance string, the same one the tab change
        // listener sets.
        toolbarTitle.setText(getResources().getString(R.string.pick_image_appearance));
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);

        if (AppGlobals.isTabletLayout()) {
            if (!animate) {
                ToolbarColors.setStatusBarColorRes(getActivity(), StackColors.getStatusBarColorForAccount(6, filter.getCount()));
            } else {
                ToolbarColors.animateColorChange(getActivity(), toolbar, false, this.getResources().getColor(R.color.statusbar_bg_color_user_stack), this.getResources().getColor(R.color.statusbar_bg_color_user_stack), 800);
            }
        }
        toolbar.setNavigationContentDescription(AppGlobals.getString2(R.string.toolbar_nave_button_description));
    }

    /**
     * Inflates one tab indicator and fills its label from labelResource; the R.id.textView set
     * here is the view the tab change listener recolours.
     */
    private View createTabIndicator(Context context, int iconResource, int labelResource) {
        View v = LayoutInflater.from(context).inflate(R.layout.icon_picker_tab_layout, null);
        TextView tv = ((TextView)v.findViewById(R.id.textView));
        tv.setText(getResources().getString(labelResource));

        return v;
    }


    /**
     * The back arrow tells the host activity via onDetached; with no listener the click is
     * ignored.
     */
    View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onDetached();
            }
        }
    };

    /**
     * Example: selecting "userstack.deviceGallery.tab" gives selectedIdx 1, so the label of tab
     * child 1 turns white and child 0 turns light grey.
     */
    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            currentTabId = tabId;

            toolbarTitle.setText(getResources().getString(R.string.pick_image_appearance));

            // keep selected tab label as white and other tab labels dull
            int selectedIdx = tabIndexes.get(tabId);

            // Every tab child is visited; a child without R.id.textView keeps its colour.
            int tabCount = tabHost.getTabWidget().getTabCount();

            new ArrayList<TextView>();

            for (int i = 0; i < tabCount; i++) {
                View v = tabHost.getTabWidget().getChildAt(i);
                TextView tv = (TextView) v.findViewById(R.id.textView);

                if (tv != null) {
                    if (i == selectedIdx) {
                        tv.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.lightergray));
                    }
                }
            }
        }
    };

    /**
     * Maps tab id to tab position; setupTabs puts entries in the same order it adds tabs, so each
     * value matches the tab widget child index used by the listener.
     */
    HashMap<String, Integer> tabIndexes = new HashMap<String, Integer>();

    View setupTabs(View v) {
        // Clearing first means the map holds only the tabs added in this call when the view is
        // recreated.
        tabIndexes.clear();

        tabHost = (FragmentHostTab) v.findViewById(android.R.id.tabhost);
        // Tab fragments are hosted through the child fragment manager inside R.id.realtabcontent.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);


        tabHost.getTabWidget().setDividerDrawable(null);
        tabHost.setOnTabChangedListener(tabChangeListener);

        Bundle argsContactsTab = new Bundle();
        Bundle argsPhotoTab = new Bundle();

        // With no stack data the id is an empty string, so the tabs receive a non-null id.
        String stackId = stackData != null ? stackData.getStackId() : "";
        Utils.logIfEnabled("StackImagePickerFragment:setupTabs(), argsPhotoTab.putParcelable(Filter)", Log.VERBOSE);

        // The photo tab gets the stack id, the filter, filter type 8 and the image-pick flag set
        // to true.
        argsPhotoTab.putString("stack.USER_STACK_ID", stackId);
        argsPhotoTab.putParcelable("stack.USER_STACK_FILTER", filter);
        argsPhotoTab.putInt("stack.USER_STACK_FILTER_TYPE", 8);

        argsPhotoTab.putBoolean("stack.USER_STACK_IMAGE_PICK", true); // iconPick mode

        argsContactsTab.putString("stack.USER_STACK_ID", stackId);
        if (filter != null) {
            argsContactsTab.putInt("stack.USER_STACK_COLOR", filter.getColor());
        }

        // Index 0 is the images tab, hosting PhotoStackFragment with argsPhotoTab.
        tabIndexes.put("userstack.images.tab", 0);
        tabHost.addTab(tabHost.newTabSpec("userstack.images.tab").setIndicator(createTabIndicator(tabHost.getContext(), R.drawable.icon_selection_gallery, R.string.photo_picker_tab_name)),
                PhotoStackFragment.class, argsPhotoTab);

        // Index 1 is the device gallery tab; its bundle is left empty, so
        // StackGalleryImagePickerFragment receives no filter or stack id from here.
        tabIndexes.put("userstack.deviceGallery.tab", 1);
        Bundle argsGalleryTab = new Bundle();
        tabHost.addTab(tabHost.newTabSpec("userstack.deviceGallery.tab").setIndicator(createTabIndicator(tabHost.getContext(), R.drawable.icon_selection_gallery, R.string.images_picker_tab_name)),
                StackGalleryImagePickerFragment.class, argsGalleryTab);

        // Set directly so it matches the tab selected by setCurrentTab(0), the images tab.
        currentTabId = "userstack.images.tab";

        tabHost.setCurrentTab(0);

        return v;
    }
}
