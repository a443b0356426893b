/*
 * Shows one mail attachment full screen by hosting an ImagePreviewerFragment under a black status
 * bar and a close icon. On a fresh launch onCreate reads the attachment and a file path from the
 * intent extras, builds the fragment from them and adds it. After recreation the fragment manager
 * restores the fragment and onAttachFragment picks up the reference. The fragment's resources are
 * released on back press or destroy. onSearch queues a download with this activity as listener;
 * the other host callbacks do nothing.
 */
package com.garrobex.mobile.mail.stack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.download.DownloadQueue;
import com.garrobex.mobile.mail.download.DownloadRequest;
import com.garrobex.mobile.mail.ui.BaseActivity;
import com.garrobex.mobile.mail.utils.ToolbarColors;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;
import com.garrobex.mobile.mailcore.account.Account;

public class ImagePreviewerActivity extends  BaseActivity implements   DownloadQueue.DownloadListener, ViewHost {


    private Toolbar toolbar;

    MailAttachment assetData;
    String filePath;
    ImagePreviewerFragment previewFragment;
    boolean isLoading2 = false, isEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stack_layout);
        // Must follow setContentView because it looks up the toolbar in that layout.
        onForeground();

        // Nothing is added on recreation, which keeps a second fragment from being stacked on top
        // of the restored one.
        if (savedInstanceState == null) {
            Intent thisIntent = getIntent();
            if (thisIntent != null) {
                Bundle thisIntentExtras = thisIntent.getExtras();
                if (thisIntentExtras != null) {
                    // These keys must match the ones the launching code used. A missing extra
                    // leaves the field null, and the fragment is then built with null.
                    assetData = (MailAttachment) thisIntentExtras.getParcelable("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.ASSET_DATA");
                    filePath =  thisIntentExtras.getString("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.FILE_PATH");
                    previewFragment = ImagePreviewerFragment.newInstance(assetData, filePath);
                    getSupportFragmentManager().beginTransaction().add(R.id.stack_container,previewFragment).commit();
                }
            }
        }

    }

    @SuppressLint("NewApi")
	private void onForeground() {
        toolbar = (Toolbar) findViewById(R.id.photo_stack_toolbar);

        // The title is empty so the toolbar shows only the navigation icon.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.stack_nav_close);
        ToolbarColors.setStatusBarColorRes(this, R.color.black);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment != null && fragment instanceof ImagePreviewerFragment)
            previewFragment =  (ImagePreviewerFragment)fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("ImagePreviewerActivity:onSaveInstanceState()", Log.VERBOSE);
        // Saved under the same keys the intent uses.
        outState.putParcelable("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.ASSET_DATA", assetData);
        outState.putString("com.garrobex.mobile.mail.stack.ImagePreviewerActivity.FILE_PATH", filePath);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // onBackPressed nulls the field after releasing, so when onDestroy follows a back press
        // the resources aren't released a second time.
        if (previewFragment != null)
            previewFragment.releaseResources();
        previewFragment = null;

        super.onDestroy();
    }

    @Override
    public void onClose2() {

    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onPageLoaded(int pos) {

    }

    @Override
    public void onPhotoTapped(MailAttachment asset, Account account, String searchQuery, String listName, String stackId) {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onItemAction(int result, int action, String extraInfo, int tag, boolean cmd) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar's close icon arrives as android.R.id.home and closes the screen.
            case android.R.id.home:
                handled = true;
                finish();
                break;

            default:
                break;
        }

        // super is consulted only for items not handled above.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onBackPressed() {
        if (previewFragment != null)
            previewFragment.releaseResources();
        previewFragment = null;

        super.onBackPressed();
    }

    @Override
    public void onSearch(String id, boolean fromCache, boolean allowRetry) {
        DownloadQueue queue = new DownloadQueue();
        // Each call builds a new queue. A cached request starts with status RESULT_SUCCESS and any
        // other with 0, and this activity is both the context and the listener.
        queue.enqueue(this, new DownloadRequest(id, fromCache?DownloadQueue.RESULT_SUCCESS:0), (DownloadQueue.DownloadListener)this, allowRetry);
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

    @Override
    public void onItemAdded(ViewHost.CompletionListener listener) {

    }
}
