/*
 * Shows an image for cropping and returns the chosen rectangle to the host activity. The image
 * comes either from a mail attachment, fetched through AttachmentDownloadManager, or from a
 * gallery item's file path. Both routes end in loadImage, which decodes the file, corrects its
 * orientation and hands it to the CropView. When the attachment is not ready yet, a progress bar
 * shows and downloadListener, registered on the session event bus in onCreateView, loads the image
 * once a download event for the same URL and account arrives. The attachment and source path are
 * saved under the same keys that the result intent uses for its extras.
 */
package com.garrobex.mobile.mail.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.data.GalleryImageItem;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.io.File;

public class CropImageFragment extends BaseFragment {
	View rootView;
	ProgressBar progressBar;
	TextView errorMessage;

	public static CropImageFragment newInstance(String stackId, MailAttachment mailAttachment,
	                                            GalleryImageItem galleryItem) {
		CropImageFragment instance = new CropImageFragment();
		instance.init(mailAttachment, stackId, galleryItem);
		return instance;
	}

	/**
	 * Must run before the view is created, because initControls decides from these fields which
	 * loading route to take. The link and account id are derived only when an attachment is given.
	 */
	public void init(MailAttachment attachment, String stackId, GalleryImageItem galleryItem){
		this.attachment     = attachment;
		this.stackId        = stackId;
		this.galleryItem    = galleryItem;

		if (this.attachment != null) {
			attachmentLink = Utils.toStackItem(this.attachment);
			accountId = this.attachment.getAccountId();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After recreation the fields are restored from the keys written in onSaveInstanceState,
		// and the link and account id are rebuilt the same way init does.
		if (savedInstanceState != null) {
			attachment = savedInstanceState.getParcelable("crop_image_extra_asset_record");
			sourceImagePath = savedInstanceState.getString("crop_image_extra_source_image_file");
			galleryItem = savedInstanceState.getParcelable
					("crop_image_context_gallery_image_data");
			stackId = savedInstanceState.getString("crop_image_context_stack_id");

			if (attachment != null) {
				attachmentLink = Utils.toStackItem(attachment);
				accountId = attachment.getAccountId();
			}
		}

		// Resets the guard so a fragment whose view is recreated can register and later remove the
		// listener again.
		listenerRemoved = false;
		AppGlobals.getSession().getEventBus().addListener(downloadListener);

		rootView = inflater.inflate(R.layout.crop_image_layout, container, false);
		cropView = (CropView)rootView.findViewById(R.id.crop_image_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.img_load_progressbar);
		errorMessage = (TextView) rootView.findViewById(R.id.error_message);
		// Must follow the lookups above, since initControls and the loading it starts use
		// cropView, progressBar and errorMessage.
		initControls(rootView);

		return rootView;
	}

	void showProgress(boolean show) {
		if (progressBar != null) {
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		Utils.logIfEnabled("CropImageFragment:onSaveInstanceState()", Log.VERBOSE);
		if (attachment != null) {
			outState.putParcelable ("crop_image_extra_asset_record", attachment);
		}

		if (galleryItem != null) {
			outState.putParcelable ("crop_image_context_gallery_image_data", galleryItem);
		}

		if (!TextUtils.isEmpty(sourceImagePath)) {
			outState.putString ("crop_image_extra_source_image_file", sourceImagePath);
		}

		// Written even when null, so a restored fragment always reads back the same stack id it
		// had.
		outState.putString("crop_image_context_stack_id", stackId);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// A programmatic setProgress reports fromUser as false, so the seek bar listener does not
		// call zoomBy for this reset.
		if (zoomSeekBar!=null)
			zoomSeekBar.setProgress(0);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		removeListener();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		removeListener();
		super.onDestroy();
	}

	/**
	 * onDestroyView and onDestroy both call this. The flag makes only the first of them remove the
	 * listener from the bus.
	 */
	public void removeListener() {
		if (!listenerRemoved) {
			listenerRemoved = true;
			AppGlobals.getSession().getEventBus().removeListener(downloadListener);
		}
	}

	String stackId;
	MailAttachment attachment;
	GalleryImageItem galleryItem;
	AttachmentLink attachmentLink;
	int accountId;
	/**
	 * Set when the download manager or a download event supplies a usable link. The event listener
	 * uses it to decide which account id check applies.
	 */
	AttachmentLink loadedLink;
	String sourceImagePath;

	private CropView cropView;
	private SeekBar zoomSeekBar;
	/**
	 * Last progress value applied to the crop view, so each change zooms by the difference only.
	 */
	private int zoomProgress = 0;

	boolean listenerRemoved = false;

	private void initControls(View view) {
		zoomSeekBar = (SeekBar) view.findViewById(R.id.zoom_seek_bar);
		zoomSeekBar.setVisibility(View.VISIBLE);
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isAdded() && fromUser) {
					// For example, moving from 0 to 30 zooms by 30, and moving back to 10 zooms by
					// -20.
					cropView.zoomBy(progress - zoomProgress);
					zoomProgress = progress;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		Button cancel = (Button)rootView.findViewById(R.id.cancel_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		Button done = (Button)rootView.findViewById(R.id.save_button);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The crop is accepted only when a rectangle was computed and CropView accepts it.
				// Otherwise a toast is shown and the screen stays open.
				CropView.CropRect cropRect = cropView.computeCropRect(false);
				if (cropRect != null && cropView.isCropRectValid(cropRect)) {
					Intent intent = new Intent();
					intent.putExtra("crop_image_extra_asset_record", attachment);
					intent.putExtra("crop_image_extra_cropped_area", cropRect);
					intent.putExtra("crop_image_extra_source_image_file", sourceImagePath);

					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), R.string.err_invalid_crop,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// An attachment takes priority over a gallery item. With neither, nothing is loaded.
		if (attachment != null) {
			startLoadingImage(attachmentLink, accountId);
		} else if (galleryItem != null) {
			loadImage (galleryItem.path);
		}

	}

	EventListener<AttachmentDownloadEvent> downloadListener =
			new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {
				@Override
				public boolean onEvent(AttachmentDownloadEvent event) {

					boolean success = false;
					// When the fragment is detached or its activity is finishing, the listener
					// just unregisters itself and reports the event as handled.
					if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
						String status = event.getStatus();
						String url = event.getUrl();
						AttachmentLink attachmentLink = event.getAttachment();
						String errorMessage = event.getMessage();
						String targetUrl = CropImageFragment.this.attachmentLink != null ?
								CropImageFragment.this.attachmentLink.getDownloadUrl() : null;

						Logger2.debug ("+++ mAttachmentDownloadListener:onEvent()");

						showProgress(false);

						// Sanity checks
						if (TextUtils.isEmpty(targetUrl) || !targetUrl.equalsIgnoreCase(url) ||
									!((loadedLink == null && attachmentLink != null &&
											 attachmentLink.getAccountId() == accountId) ||
									(loadedLink != null && loadedLink.getAccountId() == accountId))
									|| !isAdded()) {

							success = false;
						} else {
							if ("DOWNLOAD_SUCCESSFUL".equals(status) &&
										cropView != null) {
								// Stored before posting, so the runnable reads the link from the
								// event that just passed the checks.
								loadedLink = attachmentLink;

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showImage(loadedLink);
									}
								});

							} else if (!"DOWNLOAD_SUCCESSFUL".equals(status)) {
								// Falls back to a generic resource string when the event has no
								// message of its own.
								errorMessage = TextUtils.isEmpty(errorMessage) ?
										AppGlobals.appContext.getString(R.string.message_attachemnt_error_message) :
										errorMessage;
								CropImageFragment.this.errorMessage.setText (errorMessage);
								CropImageFragment.this.errorMessage.setVisibility(View.VISIBLE);
							}

							// After one accepted event, success or failure, the listener
							// unregisters, so later events for the same attachment are ignored.
							AppGlobals.getSession().getEventBus().removeListener(downloadListener);
							success = true;
						}
					} else {
						AppGlobals.getSession().getEventBus().removeListener(downloadListener);
						success = true;
					}

					return success;
				}

			};


	void startLoadingImage(AttachmentLink attachmentLink, int accountId) {
		// A non-null result means the file can be shown now. With null, the download completes
		// later through downloadListener.
		loadedLink = AttachmentDownloadManager.getInstance()
				.downloadAttachment2(getActivity(), attachmentLink,
						accountId, false);

		Logger2.info("+++ startLoadingImageView(), mAttachmentInfo:" + (loadedLink != null ?
				"PartId:" + loadedLink.getPartId() + ", gid:" + loadedLink.getSize() + ", aid:" + loadedLink.getAccountId() :
				"NULL"));

		if (loadedLink != null) {
			showImage(loadedLink);
		} else {
			showProgress(true);
		}
	}

	void showImage(AttachmentLink attachmentLink) {
		if (cropView != null && attachmentLink != null) {
			// The link's alias is used as the local file path passed to loadImage.
			String filePath = attachmentLink.getAlias();

			loadImage (filePath);
		}
	}

	boolean loadImage (String filePath) {
		boolean fileLoaded = false;

		// With no CropView or an empty path, the method returns false without touching the error
		// view.
		if (cropView != null && !TextUtils.isEmpty(filePath)) {
			try {
				boolean isImage = isImageFile(filePath);

				if (isImage) {
					cropView.setVisibility(View.VISIBLE);

					File file = new File(filePath);
					if (file.exists()) {
						// The file must exist, decode to a bitmap and survive the orientation fix
						// before fileLoaded becomes true.
						Bitmap fileBitmap = Utils.BitmapFileDecoder.
								decodeSampledBitmap(file, 1024, null);
						if (fileBitmap != null) {
							// Fix the orientation of the image
							Bitmap bitmapToMail = Utils.fixImageOrientation(fileBitmap, filePath);

							if (bitmapToMail != null) {
								fileLoaded = true;
								// Recorded only on success, so the result intent and the saved
								// state carry the path of the image actually on screen.
								sourceImagePath = filePath;
								cropView.setImageBitmap(bitmapToMail);
								// Validity is recomputed and the view redrawn 100 ms after the
								// bitmap is set, not in the same pass.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										cropView.updateCropValid();
										cropView.invalidate();
									}
								}, 100);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}

			errorMessage.setVisibility(fileLoaded ? View.GONE : View.VISIBLE);
		}

		return fileLoaded;
	}


	boolean isImageFile(String result) {
		boolean isImage = false;

		String type = Utils.getPathFromUri(result);
		if (!TextUtils.isEmpty(type)) {
			// A path counts as an image when the string from Utils.getPathFromUri contains "image"
			// anywhere. Null or empty results count as not an image.
			isImage = (type.indexOf("image") >= 0);
		}

		return isImage;
	}

}
