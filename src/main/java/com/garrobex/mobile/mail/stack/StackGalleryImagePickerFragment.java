/*
 * Lists the device's images from MediaStore, grouped by album, in a RecyclerView with sticky
 * headers, and passes a chosen image to the host ViewHost through onDataLoaded. onActivityCreated
 * restores the selected album, builds the adapter and checks storage permission. Once permission
 * is granted, initLoader starts a CursorLoader in the activity's LoaderManager under this
 * instance's loaderId. onLoadFinished hands the cursor to the adapter or shows the empty view.
 * Configuration changes clear the albums and restart the query, and onDestroy removes the loader.
 */
package com.garrobex.mobile.mail.stack;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.adapters.GalleryAlbumAdapter;
import com.garrobex.mobile.mail.callbacks.ViewHost;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.stickHeader.StickyHeaderLayoutManager;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.PermissionHelper;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;

import java.lang.ref.WeakReference;

public class StackGalleryImagePickerFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, GalleryAlbumAdapter.ImageSelectListener {

	/**
	 * From API 16 on, the query also asks for width and height.
	 */
	static final String[] PROJECTION_API16 = {"_id", "bucket_display_name", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, "mime_type", MediaStore.Images.Media.ORIENTATION, "_size", MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};

	static final String[] PROJECTION_LEGACY = {"_id", "bucket_display_name", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, "mime_type", MediaStore.Images.Media.ORIENTATION, "_size"};

	ProgressBar progressBar;
	View emptyView;
	private StickyHeaderLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private GalleryAlbumAdapter adapter;
	/**
	 * Null when the activity cast failed or after onDestroy, in which case selections reach no
	 * host.
	 */
	private WeakReference<ViewHost> activityRef;
	/**
	 * Saved and restored across recreation, then handed to the adapter so the same album stays
	 * selected.
	 */
	String currentAlbumName = "";

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

	ViewHost getHostActivity(){
		return activityRef != null? activityRef.get() :null;
	}

	@Override
	public void onImageSelected(GalleryImageItem fileItem) {
		ViewHost hostActivity = getHostActivity();
		if (hostActivity != null) {
			hostActivity.onDataLoaded(null, fileItem);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
		if(adapter != null) {
			// Any open adapter popup is closed when the fragment stops.
			adapter.dismissPopup();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (getActivity() != null) {
			// The loader lives in the activity's LoaderManager, so it is destroyed by id here;
			// otherwise it would stay registered with the activity.
			getActivity().getSupportLoaderManager().destroyLoader(loaderId);
		}
		activityRef = null;
		super.onDestroy();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout parameters are not applied.
		View view = inflater.inflate(R.layout.gallery_image_view_layout, null);
		progressBar = (ProgressBar) view.findViewById(R.id.agenda_spinner);
		recyclerView = (RecyclerView) view.findViewById(R.id.gallery_image_list);
		emptyView = view.findViewById(R.id.no_image_found_text);
		layoutManager = new StickyHeaderLayoutManager();
		recyclerView.setLayoutManager(layoutManager);

		return view;
	}

	void showProgress(boolean show, boolean autoHide) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		// With autoHide, the spinner is hidden after two seconds if the fragment is still added;
		// onCursorLoaded hides it sooner when data arrives.
		if (show && autoHide) {
			progressBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isAdded()) {
						progressBar.setVisibility(View.GONE);
					}
				}
			}, 2000L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Utils.logIfEnabled("StackGalleryImagePickerFragment:onSaveInstanceState()", Log.VERBOSE);
		if(adapter != null) {
			currentAlbumName = adapter.getSelectedBucket();
			outState.putString("StackGalleryImagePickerFragment.currentAlbumName", currentAlbumName);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(savedInstanceState != null){
			// Restored before the adapter is built because the adapter receives the album name in
			// its constructor.
			currentAlbumName = savedInstanceState.getString("StackGalleryImagePickerFragment.currentAlbumName");
		}

		try {
			activityRef = new WeakReference<>((ViewHost) getActivity());
		} catch (ClassCastException e) {
			// On failure activityRef is not set, so getHostActivity returns null and selections
			// are dropped.
			Logger2.errorWithCause("StackGalleryImagePickerFragment", getActivity().toString() + " must implement listeners!", e);
			Utils.logException(e);
		}

		adapter  = new GalleryAlbumAdapter(this, currentAlbumName);
		recyclerView.setAdapter(adapter);
		// Runs after the adapter is attached because load results are passed straight to it.
		checkPermissionAndLoad();
	}
	//**************************************storage permission*********************************************************

	public void checkStoragePermission() {
		// Requests write permission when missing; otherwise starts loading.
		if (!PermissionHelper.hasPermission((Context) getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			PermissionHelper.requestPermissionWithFragment(getActivity(), this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			initLoader();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {

		// Only request code 5 is handled.
		case 5:{
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initLoader();
			}

			break;
		}
		}
	}

	//**************************************storage permission*********************************************************
	void checkPermissionAndLoad() {
		// When read permission is missing, the spinner is hidden and the flow falls through to the
		// write-permission check.
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			progressBar.setVisibility(View.GONE);
			checkStoragePermission();
		}else{
			initLoader();
		}
	}

	/**
	 * Each instance draws its own id from Utils.nextId, so two pickers never share a loader.
	 */
	protected int loaderId = Utils.nextId();
	private void initLoader() {
		// initLoader reuses a loader already registered under this id and delivers its last result
		// instead of querying again.
		getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cl = null;

		// Any other id gets null.
		if(id == loaderId) {
			showProgress(true, true);
			cl = createCursorLoader();
		}

		return cl;
	}

	public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {

		// The spinner is hidden even for a loader id that does not match.
		showProgress(false, false);

		if(loader.getId() == loaderId) {
			// A null or empty cursor shows the empty view and leaves the adapter's albums
			// unchanged.
			if(cursor != null && cursor.getCount() > 0){
				emptyView.setVisibility(View.GONE);
				adapter.loadAlbums(cursor);
			}else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if(loader.getId() == loaderId){
			// Handing the adapter null makes it drop the cursor that is being reset.
			adapter.loadAlbums((Cursor) null);
		}
	}

	private Loader<Cursor> createCursorLoader() {
		Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? PROJECTION_API16 : PROJECTION_LEGACY;
		// No selection, so every image is returned, newest first by descending _ID.
		return new CursorLoader(getContext(), baseUri,  projection,  null,  null, MediaStore.Images.ImageColumns._ID + " desc");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Skipped before onActivityCreated; restartLoader discards the old query and runs a new
		// one.
		if(adapter != null){
			adapter.clearAlbums();
			adapter.refresh();
			getActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);
		}
	}
}
