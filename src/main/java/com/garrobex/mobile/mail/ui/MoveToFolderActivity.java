/*
 * Shows a folder picker for one account and returns the chosen folder to the caller. The account
 * id is read from the launching intent on a fresh start and from saved state after recreation. It
 * is then passed to the list fragment, reusing one that the fragment manager restored. Code 35
 * with a FolderInfo returns the folder as an OK result, while Back returns CANCELED. Both exits
 * use the same slide-down animation.
 */
package com.garrobex.mobile.mail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.DataChangeListener;
import com.garrobex.mobile.mail.cards.FolderInfo;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;

public class MoveToFolderActivity extends BaseActivity implements DataChangeListener {

    private int accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading state started here is cleared in onResume, which also runs onEmptyHook.
        showLoading("logic/MoveToFolderActivity/onCreate");

        hideActionBar();
        setContentView(R.layout.activity_move_to_folder);
        ToolbarColors.setStatusBarColorRes(this, R.color.statusbar_bg_color_navigation);

        if (savedInstanceState == null) {
            Intent menuIntend = getIntent();
            // The id defaults to 0 when the launching intent has no account_id extra.
            accountId = menuIntend.getIntExtra("account_id", 0);
        } else {
            accountId = savedInstanceState.getInt("MoveToFolderActivity_SavedInstanceState_AccountId");
        }

        // Also runs after recreation; in that case the restored list fragment gets the account id
        // again and no new fragment is added.
        showFolderList(accountId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isLoading) {
            hideLoading();
            onEmptyHook();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finishWithAnimation();
    }

    private void finishWithAnimation() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showFolderList(int accountId) {
        FragmentManager fragMan = getSupportFragmentManager();
        Fragment existing = fragMan.findFragmentById(R.id.move_to_folder_fragment);
        // Updating a restored fragment avoids stacking a second list in the same container.
        if (existing instanceof MoveToFolderFullMenuListFragment) {
            ((MoveToFolderFullMenuListFragment) existing).setAccountIndex(accountId);
            return;
        }
        MoveToFolderFullMenuListFragment menuFragment = (MoveToFolderFullMenuListFragment) ListFragment.instantiate(MoveToFolderActivity.this,
                MoveToFolderFullMenuListFragment.class.getName());

        menuFragment.setAccountIndex(accountId);

        FragmentTransaction fragTransaction = fragMan.beginTransaction();

        fragTransaction.add(R.id.move_to_folder_fragment, menuFragment);

        fragTransaction.commit();
    }

    @Override
    public void onDataChanged(int arg0, Object arg1) {
        switch (arg0) {
            case 35:
                // Other event codes, and code 35 with any other argument type, are ignored.
                if (arg1 != null && arg1 instanceof FolderInfo) {
                    Intent data = new Intent();
                    data.putExtra("folder_info", (FolderInfo) arg1);
                    setResult(RESULT_OK, data);
                    finishWithAnimation();
                }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("MoveToFolderActivity:onSaveInstanceState()", Log.VERBOSE);
        // Lets onCreate recover the account id after recreation, because on that path the intent
        // extra is not read again.
        outState.putInt("MoveToFolderActivity_SavedInstanceState_AccountId", accountId);
        super.onSaveInstanceState(outState);
    }
}
