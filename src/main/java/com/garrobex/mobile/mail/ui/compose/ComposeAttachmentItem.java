/*
 * Builds and drives one attachment row, for either the compose screen or the feedback screen: it
 * inflates the row, fills in name and size, wires the delete button and picks a thumbnail source.
 * loadThumbnail chooses between a network fetch by cache key, a background decode of a local image
 * or video frame, the attachment cache, or a file-type icon. The async listeners write into the
 * row only while the item is not released, still holds an attachment, and its owning fragment is
 * still added. release() drops every reference, so later callbacks return early and the delete
 * button does nothing.
 */
package com.garrobex.mobile.mail.ui.compose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentCache;
import com.garrobex.mobile.mail.attachment.AttachmentCache.ImageCallback;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.models.MailServices;
import com.garrobex.mobile.mail.stack.PhotoStackLoader;
import com.garrobex.mobile.mail.stack.PhotoStackLoader.AssetListener;
import com.garrobex.mobile.mail.task.ImageDecodeTask;
import com.garrobex.mobile.mail.task.ImageDecodeTask.DecodeListener;
import com.garrobex.mobile.mail.ui.settings.FeedbackFragment;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.io.File;
import java.util.UUID;

public class ComposeAttachmentItem {

	private View rootLayout;
	private ImageView placeholderImage, overlayImage;
	private ProgressBar spinnerOverlay;
	/**
	 * Cache key of the latest network thumbnail request; it is compared to each response's URL.
	 */
	private String imageKey;

	ImageListener thumbnailListener = new ImageListener() {

		@Override
		public void onErrorResponse(VolleyError error) {

		}

		@Override
		public void onResponse(ImageContainer response, boolean isImmediate) {
			// Volley's ImageLoader can report a cache miss at once with a null bitmap; such calls
			// are ignored and the real result comes later.
			if (response.getBitmap() == null)
				return;
			String reqUrl = response.getRequestUrl();

			if (TextUtils.isEmpty(reqUrl) || TextUtils.isEmpty(imageKey))
				return;

			// Only a response whose URL matches the current key, ignoring case, is shown, so a
			// late response for an older key cannot overwrite the row.
			if (reqUrl.equalsIgnoreCase(imageKey)) {
				placeholderImage.setImageBitmap(response.getBitmap());

			}
		}

	};

	/**
	 * Receives results of the AttachmentCache path in loadThumbnail.
	 */
	ImageCallback imageLoadListener = new ImageCallback() {

		@Override
		public void onImageLoaded(String key, boolean success, Bitmap img) {
			// return if fragment not attached
			if (destroyed || attachment == null
					|| !((composeFragment != null && composeFragment.isAdded())
					|| (settingsFragment != null && settingsFragment.isAdded())))
				return;

			// A failed or null result shows the file-type icon instead of leaving the image blank.
			if (success && img != null) {
				placeholderImage.setVisibility(View.VISIBLE);
				placeholderImage.setImageBitmap(img);
				overlayImage.setVisibility(View.GONE);
			} else
				showPlaceholder();
		}
	};

	DecodeListener bitmapListener = new DecodeListener() {

		@Override
		public void onImageDecoded(String key, boolean success, Bitmap img) {
			// return if fragment not attached
			if (destroyed || attachment == null
					|| !((composeFragment != null && composeFragment.isAdded())
					|| (settingsFragment != null && settingsFragment.isAdded())))
				return;
			
			// Hidden first because the local decode path turned the spinner on before starting the
			// task.
			spinnerOverlay.setVisibility(View.GONE);
			if (success && img != null) {
				placeholderImage.setVisibility(View.VISIBLE);
				placeholderImage.setImageBitmap(img);
				overlayImage.setVisibility(View.GONE);
			} else
				showPlaceholder();

		}
	};

	/**
	 * Made lazily in bindView; release() clears it and sets it back to null.
	 */
	PhotoStackLoader stackView = null;

	private AssetListener stackListener = new AssetListener() {

		@Override
		public void onAssetsReady() {
		}

		@Override
		public void onProgress(int percentage) {
		}

		@Override
		public void onAllLoaded() {
		}

		@Override
		public void onDownloadEvent(AttachmentDownloadEvent e) {
		}

		// Always true, so the loader treats this row as attached even after release.
		@Override
		public boolean isAttached() {
			return true;
		}

	};

	/**
	 * Set once by release() and checked by the async listeners before they touch views.
	 */
	boolean destroyed = false;
	/**
	 * A random id per instance, not taken from the attachment, so two rows for the same attachment
	 * still get different ids.
	 */
	String attachmentId = UUID.randomUUID().toString();

	ComposeMessageFragment composeFragment;
	FeedbackFragment settingsFragment;
	LayoutInflater inflater;
	AttachmentLink attachment;

	/**
	 * Only composeFragment is set here; settingsFragment stays null, and which one is non-null
	 * decides the owner used by delete and the listeners.
	 */
	public ComposeAttachmentItem(ComposeMessageFragment fragment,
			LayoutInflater inflater, AttachmentLink attachment) {

		this.composeFragment = fragment;
		this.inflater = inflater;
		this.attachment = attachment;

		View view = inflater.inflate(R.layout.compose_attachments_item_layout,
				null);
		bindView(view);
	}

	/**
	 * The LocalAttachment is stored as an AttachmentLink, so loadThumbnail's instanceof test sends
	 * it down the local path.
	 */
	public ComposeAttachmentItem(FeedbackFragment fragment,
			LayoutInflater inflater, LocalAttachment attachment2) {

		this.settingsFragment = fragment;
		this.inflater = inflater;
		this.attachment = attachment2;

		View view = inflater.inflate(R.layout.compose_attachments_item_layout,
				null);
		bindView(view);
	}

	/**
	 * The first block runs only once; stackView is cleared whenever it is still set, and nulling
	 * it makes a second call do nothing.
	 */
	public void release() {
		if (!destroyed) {
			destroyed = true;
			composeFragment = null;
			settingsFragment = null;
			inflater = null;
			attachment = null;
		}
		if (stackView != null)
			stackView.clear();
		stackView = null;
	}

	public AttachmentLink getAttachment() {
		return attachment;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	private void bindView(View view) {

		if (stackView == null)
			stackView = new PhotoStackLoader(AppGlobals.appContext,
					stackListener);

		if (view != null) {
			// Only checked when assertions are enabled; otherwise a null attachment fails on the
			// label lookup below.
			assert (attachment != null);

			// Set only on the first bind, so getRootView keeps returning the first row's layout.
			if (rootLayout == null)
				rootLayout = view
						.findViewById(R.id.compose_attachment_root_layout);

			TextView fileLabel = ((TextView) view
					.findViewById(R.id.compose_attachment_name));
			fileLabel.setText(attachment.getLabel());
			((TextView) view.findViewById(R.id.message_attachment_size))
					.setText(Utils.formatFileSize(attachment.getFileSize()));

			placeholderImage = (ImageView) view
					.findViewById(R.id.compose_attachment_placeholder_image);
			overlayImage = (ImageView) view
					.findViewById(R.id.compose_attachment_image_overlay);
			spinnerOverlay = (ProgressBar) view
					.findViewById(R.id.compose_attachment_spinner_overlay);

			ImageButton deleteBtn = (ImageButton) view
					.findViewById(R.id.delete_button);

			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The attachment is nulled after the owner is told, so a second tap, or the
					// second block when both fragments are set, does nothing.
					if (composeFragment != null && attachment != null) {
						composeFragment.deleteAttachment(attachment,
								getAttachmentId());
						attachment = null;
					}
					
					if (settingsFragment != null && attachment != null) {
						settingsFragment.removeAttachment(attachment,
								getAttachmentId());
						attachment = null;
					}

				}

			});

			// Must come after the view fields above are assigned, since the thumbnail code uses
			// all three.
			loadThumbnail();
		}
	}

	private void showPlaceholder() {
		// Does nothing once the attachment is gone; otherwise the icon is chosen from the
		// attachment's label.
		if (attachment != null) {
			placeholderImage.setVisibility(View.GONE);
			overlayImage.setVisibility(View.VISIBLE);
			overlayImage.setImageDrawable(AppGlobals.appContext.getResources()
					.getDrawable(
							Utils.getSmallFileIconRes(attachment.getLabel())));
		}
	}

	/**
	 * Remote rows go through the network or the attachment cache; local rows decode from disk.
	 */
	private void loadThumbnail() {
		AttachmentLink at = attachment;
		final boolean isLocal = at instanceof LocalAttachment;

		overlayImage.setVisibility(View.GONE);

		// A remote attachment with no part id skips everything below, including the spinner
		// update.
		if (!TextUtils.isEmpty(at.getPartId()) || isLocal) {

			boolean loaded = at.isDownloaded();

			if (loaded) {

				overlayImage.setVisibility(View.GONE);

				imageKey = at.getCachePrefix();
				String atpath = at.getPath();

				// Remote and downloaded with a cache key: the network fetch is used and
				// thumbnailListener filters the reply by imageKey.
				if (!TextUtils.isEmpty(imageKey) && !isLocal) {
					placeholderImage.setVisibility(View.VISIBLE);
					placeholderImage.setImageBitmap(null);
					try {
						MailServices.getInstance().fetchImage(imageKey, thumbnailListener);
					} catch (OutOfMemoryError e) {
						Logger2.errorWithCause("AolMail - ComposeAttachmentItem", e.toString(), e);
						MailServices.getInstance().disableSync();
						System.gc();
						// On out-of-memory the error is logged, sync is disabled, a collection is
						// requested, and the row drops to the fallback below.
						loaded = false;
					}
				} else if (isLocal && !TextUtils.isEmpty(atpath)
						&& (   atpath.toUpperCase(AppGlobals.getLocale()).contains("IMAGE") 
							|| atpath.toUpperCase(AppGlobals.getLocale()).contains("VIDEO"))) {

					// Reached for a local path containing IMAGE or VIDEO after upper-casing with
					// the app locale, so "image" and "Image" both match.
					spinnerOverlay.setVisibility(View.VISIBLE);
					
					LocalAttachment local = (LocalAttachment) at;
					
					if(!TextUtils.isEmpty(local.getFilePath())) {
						// The assignment makes loaded follow whether the file exists; a missing
						// file falls through to the fallback.
						if (loaded = new File(local.getFilePath()).exists()) {
							spinnerOverlay.setVisibility(View.VISIBLE);
							
							// Videos get a frame extracted; anything else is decoded as a bitmap
							// sized to the placeholder's layout params.
							if(atpath.toUpperCase(AppGlobals.getLocale()).contains("VIDEO"))
								loadVideoThumbnail(local.getFilePath());
							else {						
								ImageDecodeTask task = new ImageDecodeTask(bitmapListener,
										local.getFilePath(), 
										placeholderImage.getLayoutParams().width, 
										placeholderImage.getLayoutParams().height);
								task.execute();
							}
						}
					}
				} else
					loaded = false;
			}
			
			// Example: a remote item with part id "0", not downloaded, whose path contains "image"
			// goes to AttachmentCache; with part id "2" it gets the file-type icon.
			if (!loaded) {
				spinnerOverlay.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(at.getPath()) 
					&& !isLocal
					&& at.getPath().toUpperCase(AppGlobals.getLocale()).contains("IMAGE")
					&& (TextUtils.isEmpty(at.getPartId()) || at.getPartId().equalsIgnoreCase("0"))) {
					placeholderImage.setVisibility(View.VISIBLE);
					placeholderImage.setImageBitmap(null);
					try {
						AttachmentCache
								.getInstance()
								.loadImage(
										at,
										imageLoadListener,
										placeholderImage.getLayoutParams().width, 
										placeholderImage.getLayoutParams().height,
										ImageView.ScaleType.CENTER_CROP);
					} catch (OutOfMemoryError e) {
						Logger2.errorWithCause("AolMail - ComposeAttachmentItem", e.toString(),
								e);
						MailServices.getInstance().disableSync();
						System.gc();
					}
				} else
					showPlaceholder();

			}

			// For remote rows the spinner follows isSelected and overrides any spinner state set
			// above.
			if (!isLocal) {
				if (at.isSelected()) {
					Logger2.debug("AolMail - ComposeAttachmentItem",
							"getView displaying spinner");
					spinnerOverlay.setVisibility(View.VISIBLE);
				} else {
					Logger2.debug("AolMail - ComposeAttachmentItem",
							"getView collapsing spinner");
					spinnerOverlay.setVisibility(View.GONE);
				}
			}

		}
	}

	public View getRootView() {

		return rootLayout;
	}

	/**
	 * Needs bindView to have run so stackView exists; the view and attachment are checked, the
	 * loader is not.
	 */
	public void bindStackItem(MailAttachment mailAttachment) {

		if (placeholderImage != null && mailAttachment != null) {
			String assetId = mailAttachment.getAssetId();
			int accountId = mailAttachment.getAccountId();
			int messageId = mailAttachment.getMessageId();

			// A 360x360 thumbnail URL is built from the asset id, stored as the attachment's
			// content id and the view tag, then loaded with the stack icon as default.
			String url = AppGlobals.getSession().getThumbnailUrl(assetId, "360x360");
			mailAttachment.setContentId(url);
			placeholderImage.setTag(url);

			overlayImage.setVisibility(View.GONE);
			placeholderImage.setVisibility(View.VISIBLE);

			stackView.loadAssetImage(placeholderImage, mailAttachment,
					R.drawable.icon_photo_stack_default, stackListener);

		}
	}

	public void showStackImage() {

		// Lower-cases with the default locale; a path without "image" gets the file-type icon.
		if (attachment.getPath().toLowerCase().contains("image")) {
			overlayImage.setVisibility(View.GONE);
			placeholderImage.setVisibility(View.VISIBLE);
			// This local loader shadows the stackView field, so each call makes a new loader and
			// release() does not clear it.
			PhotoStackLoader stackView = new PhotoStackLoader(
					AppGlobals.appContext, stackListener);
			stackView.loadCachedImage(placeholderImage, attachment,
					R.drawable.icon_photo_stack_default, stackListener);
		} else
			showPlaceholder();
	}
	
	/**
	 * The frame is extracted off the UI thread; onPostExecute then draws the video icon over it on
	 * the UI thread, or shows the file icon if extraction returned null.
	 */
	private void loadVideoThumbnail(String path) {
		
		AsyncTask at = new AsyncTask() {
		    protected Object doInBackground(Object[] params) {
		        return createThumbnail((String[]) params);
		    }

		    @Override
		    protected void onPostExecute(Object result) {
		        showThumbnail((Bitmap) result);
		    }

		    protected Bitmap createThumbnail(String... params) {
		    	
		    	Bitmap b = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Video.Thumbnails.MINI_KIND);
		    	
		        return b;
		    }
		    
		   
		    protected void showThumbnail(Bitmap bitmap) {
		    	
		    	spinnerOverlay.setVisibility(View.GONE);
				if (bitmap != null) {
					placeholderImage.setVisibility(View.VISIBLE);
					
					Bitmap icon = BitmapFactory.decodeResource(placeholderImage.getResources(),
							R.drawable.icon_video);
					
					Bitmap thumb = overlayBitmap(bitmap, icon);
					
					placeholderImage.setImageBitmap(thumb);
					overlayImage.setVisibility(View.GONE);
				} else
					showPlaceholder();

		    }
		};
		
		at.execute(new String[] { path });
	}
	
	/**
	 * Centres bmp2 on bmp1: a 512x384 frame with a 64x64 icon puts the icon at (224, 160). It
	 * returns null if either bitmap is null.
	 */
	private Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
	    
		Bitmap bmOverlay = null;
		
		if(bmp1 != null && bmp2 != null) {
			int w1 = bmp1.getWidth();
		    int h1 = bmp1.getHeight();
		    int w2 = bmp2.getWidth();
		    int h2 = bmp2.getHeight();
		    bmOverlay = Bitmap.createBitmap(w1, h1, bmp1.getConfig());
		    Canvas canvas = new Canvas(bmOverlay);
		    canvas.drawBitmap(bmp1, new Matrix(), null);
		    canvas.drawBitmap(bmp2, (float)(w1 * 0.5 - w2 * 0.5), (float)(h1 * 0.5 - h2 * 0.5), null);
		}
	    return bmOverlay;
	}	

}
