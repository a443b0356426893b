package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

import com.garrobex.mobile.mail.callbacks.PageListener;
import com.garrobex.mobile.mail.stack.AssetStackBaseFragment;
import com.garrobex.mobile.mail.ui.messagelist.BaseMessageListFragment;
import com.garrobex.mobile.mail.ui.messagelist.MessageListToolbarView;

/**
 * Tab host whose tabs are fragments. The toolbar handlers set here are handed to each tab
 * fragment as it attaches: the asset handler to photo and file stacks, which report selection
 * through it instead of through their own toolbar, and the message-list handler to message lists.
 */
public class FragmentHostTab extends FragmentTabHost {

    private PageListener assetToolbarHandler;
    private MessageListToolbarView messageListToolbarHandler;

    public FragmentHostTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup(context, manager, containerId);
        manager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                if (f instanceof AssetStackBaseFragment) {
                    ((AssetStackBaseFragment) f).setCallbacks(assetToolbarHandler);
                } else if (f instanceof BaseMessageListFragment) {
                    ((BaseMessageListFragment) f).setToolbarView(messageListToolbarHandler);
                }
            }
        }, false);
    }

    public void setAssetToolbarHandler(PageListener handler) {
        assetToolbarHandler = handler;
    }

    public void setMessageListToolbarHandler(MessageListToolbarView handler) {
        messageListToolbarHandler = handler;
    }
}
