/*
 * Shows one attachment as a page of a swipeable gallery. When the view is created, the fragment
 * registers a download listener on the session event bus and asks the download manager for the
 * attachment. It then renders the attachment at once or waits for a matching download event. A
 * ready file is decoded as a downsampled, orientation-corrected bitmap when it looks like an
 * image; otherwise, or if decoding fails, a file-type icon is shown that opens the file on tap.
 * Touches on the zoom layout go to an ImageZoomTouchListener, whose callbacks reach the host
 * through AttachmentCallback. The listener and touch handler are detached in onDestroyView, and
 * the attachment and account id survive recreation through the saved-state bundle.
 */
package com.garrobex.mobile.mail.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;

import java.io.File;

public class AttachmentGalleryItemFragment extends BaseFragment implements ImageZoomTouchListener.ZoomGestureListener {

    /**
     * Attachment this page represents, set by configure or restored from saved state; its download
     * URL is how download events are matched to this page.
     */
    AttachmentLink attachment;
    int accountId;
    FrameLayout zoomLayout;
    ImageView imageView;
    ImageZoomTouchListener zoomTouchHandler;
    AttachmentCallback callback;
    /**
     * Attachment returned by the download manager or carried by a successful download event; null
     * while the file is not yet available.
     */
    AttachmentLink loadedAttachment;
    ImageView iconView;
    View docIconContainer;
    TextView errorMessageView;
    TextView tapToDownloadView;
    ProgressBar progressBar;

    /**
     * An event counts for this page only when four things hold: its URL equals this attachment's
     * download URL ignoring case, its account matches accountId, and the fragment is added. The
     * account is taken from loadedAttachment when set, else from the event's attachment. A counted
     * event of any status removes the listener, so each registration applies at most one outcome.
     * The return value tells whether the event was counted.
     */
    EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {
        @Override
        public boolean onEvent(AttachmentDownloadEvent event) {
            String status = event.getStatus();
            String url = event.getUrl();
            AttachmentLink al = event.getAttachment();
            String message = event.getMessage();

            boolean b = false;

            String id = attachment.getDownloadUrl();

            if (!TextUtils.isEmpty(id) && id.equalsIgnoreCase(url) && ((loadedAttachment == null && al != null && al.getAccountId() == accountId) || loadedAttachment != null && loadedAttachment.getAccountId() == accountId) && isAdded()) {
                b = true;

                // A success while imageView exists stores and renders the event's attachment. Any
                // other case shows the generic file icon with the event's message, or with a
                // default error string when that message is empty.
                if (status == "DOWNLOAD_SUCCESSFUL" && imageView != null) {
                    loadedAttachment = al;
                    showAttachment(loadedAttachment);
                } else {
                    String errorMessage = message;

                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = AppGlobals.appContext.getString(R.string.message_attachemnt_error_message);
                    }

                    showView(iconView, R.drawable.stacks_file_generic, errorMessage);
                }

                AppGlobals.getSession().getEventBus().removeListener(downloadListener);
            }

            return (b);
        }
    };

    /**
     * Factory so that the attachment, account and callback are set before the fragment is
     * attached.
     */
    public static AttachmentGalleryItemFragment newInstance(int num, int totalAttachments, AttachmentLink attachment, int accountId, AttachmentCallback callback) {
        final AttachmentGalleryItemFragment f = new AttachmentGalleryItemFragment();
        f.configure(num, totalAttachments, attachment, accountId, callback);
        return (f);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A fragment recreated from saved state never had configure called, so its callback is
        // null and the host is not notified.
        if (callback != null) {
            callback.onFragmentAttached();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the account id and attachment are restored; accountId keeps its current value if
        // the key is absent.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getInt("galleryFragmentContext.accountId", accountId);
            attachment = (AttachmentLink) savedInstanceState.getParcelable("galleryFragmentContext.attachment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.debug("AolMail - AttachmentGalleryItemFragment", "AttachmentGalleryItemFragment::onCreateView");
        // Registered before the download is requested so that a completion event is not missed;
        // onDestroyView removes it again.
        AppGlobals.getSession().getEventBus().addListener(downloadListener);

        View v = inflater.inflate(R.layout.attachment_gallery_item_layout, container, false);
        imageView = (ImageView) v.findViewById(R.id.attachment_imageview);
        iconView = (ImageView) v.findViewById(R.id.attachment_icon_view);
        // Re-arms showFileIcon so the newly inflated icon view gets a click listener the first
        // time an icon is shown.
        clickListenerAttached = true;
        progressBar = (ProgressBar) v.findViewById(R.id.download_progressbar);
        errorMessageView = (TextView) v.findViewById(R.id.error_message);
        tapToDownloadView = (TextView) v.findViewById(R.id.tap_to_download);
        docIconContainer = v.findViewById(R.id.doc_icon_container);

        final AttachmentDownloadManager downloadMgr = AttachmentDownloadManager.getInstance();

        // Starts in the loading state, with only the progress bar visible until showAttachment or
        // the download listener replaces it.
        showView(progressBar, -1, "");
        // A non-null result is rendered at once; with null the page stays loading until the
        // listener sees a matching event.
        loadedAttachment = downloadMgr.downloadAttachment2(getActivity(), attachment, accountId, false);

        if (loadedAttachment != null) {
            showAttachment(loadedAttachment);
        }

        zoomLayout = (FrameLayout) v.findViewById(R.id.zoomLayout);
        // MATRIX scaling makes the image draw through its image matrix rather than being fitted to
        // the view.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        zoomTouchHandler = new ImageZoomTouchListener(this, zoomLayout, imageView);
        zoomLayout.setOnTouchListener(zoomTouchHandler);

        return (v);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Utils.logIfEnabled("AttachmentGalleryItemFragment:onSaveInstanceState()", Log.VERBOSE);

        // Keys must match the ones read in onCreate.
        outState.putInt("galleryFragmentContext.accountId", accountId);
        outState.putParcelable("galleryFragmentContext.attachment", attachment);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Logger2.debug("AolMail - AttachmentGalleryItemFragment", "AttachmentGalleryItemFragment::onDestroyView");
        // Removing the listener and releasing the touch handler stop events and gestures from
        // reaching views that are being destroyed; the callback is dropped so the host is no
        // longer held.
        AppGlobals.getSession().getEventBus().removeListener(downloadListener);

        zoomLayout.setOnTouchListener(null);

        if (zoomTouchHandler != null) {
            zoomTouchHandler.release();
            zoomTouchHandler = null;
        }

        callback = null;
        super.onDestroyView();
    }

    /**
     * The zoom handler's gestures are mapped to host calls: a swipe timeout becomes onSwipeLeft
     * and a zoom change becomes onSwipeRight.
     */
    @Override
    public void onSwipeTimeout() {
        if (callback != null) {
            callback.onSwipeLeft();
        }
    }

    @Override
    public void onZoomChanged() {
        if (callback != null) {
            callback.onSwipeRight();
        }
    }

    /**
     * Hides every content view except the target and always hides the tap hint, then shows the
     * target. For the icon view with a positive drawable id, it also shows the icon container and
     * either the error text or, when the message is empty, the tap-to-download hint; passing -1
     * skips this. Example: showView(iconView, R.drawable.stacks_file_generic, "Failed") leaves the
     * container, icon and error text visible.
     */
    void showView(View view, int drawable, String errorMessage) {
        if (imageView != view) {
            imageView.setVisibility(View.GONE);
        }

        if (iconView != view) {
            docIconContainer.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        }

        if (progressBar != view) {
            progressBar.setVisibility(View.GONE);
        }

        tapToDownloadView.setVisibility(View.GONE);

        if (iconView == view && drawable > 0) {
            docIconContainer.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(drawable));

            if (!TextUtils.isEmpty(errorMessage)) {
                errorMessageView.setText(errorMessage);
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                tapToDownloadView.setVisibility(View.VISIBLE);
                errorMessageView.setVisibility(View.GONE);
            }
        }

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Treats the attachment's alias as a local file path. Image files go through the sampled
     * decoder with 1024 as its size argument, then through Utils.fixImageOrientation. A null
     * bitmap from either step, a non-image name or any exception falls back to the file icon. When
     * an image file does not exist, nothing is changed and the current view stays on screen.
     */
    void showAttachment(AttachmentLink att) {
        if (imageView != null && att != null) {
            try {
                final String filename = att.getAlias();

                if (isImage(filename)) {
                    imageView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);

                    File f = new File(filename);

                    if (f.exists()) {
                        Bitmap b = Utils.BitmapFileDecoder.decodeSampledBitmap(f, 1024, null);

                        if (b != null) {
                            b = Utils.fixImageOrientation(b, filename);

                            if (b != null) {
                                showView(imageView, -1, "");
                                imageView.setImageBitmap(b);
                            }
                        }

                        if (b == null) {
                            showFileIcon(att);
                        }
                    }
                } else {
                    showFileIcon(att);
                }
            } catch (Exception e) {
                showFileIcon(att);
                e.printStackTrace();
                Utils.logException(e);
            }
        }
    }

    /**
     * Despite its name, this flag is true until the click listener is set. Only the first
     * showFileIcon call per created view attaches one, so later calls keep the file path captured then.
     */
    private boolean clickListenerAttached = true;

    /**
     * Chooses the icon from the file path via Utils.getFileIconRes and shows it with the tap hint
     * when that id is positive. The click listener captures filePath from the first call after the
     * view is created. Tapping opens the file through the session attachment manager; an empty
     * path is only logged with the attachment's details and accountId.
     */
    private void showFileIcon(AttachmentLink attachment) {
        if (attachment != null) {
            final String filePath = attachment.getAlias();

            int drawable = Utils.getFileIconRes(filePath);
            showView(iconView, drawable, "");

            if (clickListenerAttached) {
                clickListenerAttached = false;

                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!TextUtils.isEmpty(filePath)) {
                            AppGlobals.getSession().getAttachmentManager().viewFile2(new File(filePath), getActivity());
                        } else {
                            Exception e = new Exception("mAttachmentInfo.getFileName() return null, msgGid:" + AttachmentGalleryItemFragment.this.attachment.getSize() + ", partId:" + AttachmentGalleryItemFragment.this.attachment.getPartId() + ", accountId:" + accountId);
                            Utils.logException(e);

                            Logger2.error(" mAttachmentInfo.getFileName() return null, msgGid:" + AttachmentGalleryItemFragment.this.attachment.getSize() + ", partId:" + AttachmentGalleryItemFragment.this.attachment.getPartId() + ", accountId:" + accountId);
                        }
                    }
                });
            }
        }
    }

    /**
     * Must run before the fragment is attached so that onAttach and onCreateView see the
     * attachment, account and callback; num and totalAttachments are not stored.
     */
    public void configure(int num, int totalAttachments, AttachmentLink attachment, int accountId, AttachmentCallback callback) {
        this.attachment = attachment;
        this.accountId = accountId;
        this.callback = callback;
    }

    /**
     * Returns true when the string from Utils.getPathFromUri contains "image" or, failing that,
     * when the file's extension is an image extension (as AttachmentView.isImageType decides).
     */
    boolean isImage(String filename) {
        boolean b = false;
        String mimetype = Utils.getPathFromUri(filename);

        if (!TextUtils.isEmpty(mimetype)) {
            b = (mimetype.indexOf("image") >= 0);
        }
        if (!b)
            b = Utils.isImageExtension(Utils.getFileExtension(filename));

        return (b);
    }

    /**
     * The host receives onFragmentAttached from onAttach and the two swipe calls from the zoom
     * handler's callbacks, each only while a callback is set.
     */
    public interface AttachmentCallback {

        public void onSwipeLeft();

        public void onSwipeRight();

        public void onFragmentAttached();
    }
}
