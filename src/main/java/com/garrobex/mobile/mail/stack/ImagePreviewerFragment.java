/*
 * Shows one MailAttachment full screen with pinch zoom. A non-empty filePath is decoded directly.
 * Otherwise the AttachmentLink built in setupAttachment goes to AttachmentDownloadManager, and
 * downloadListener waits on the session event bus for the matching AttachmentDownloadEvent. A file
 * that is not an image, or that fails to decode, shows a file-type icon that opens it when tapped.
 * showStateView keeps one of image, icon or progress bar visible at a time, and the record and
 * path survive through saved state and a retained instance.
 */
package com.garrobex.mobile.mail.stack;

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
import com.garrobex.mobile.mail.ui.BaseFragment;
import com.garrobex.mobile.mail.ui.ImageZoomTouchListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.MailAttachment;

import java.io.File;

public class ImagePreviewerFragment extends BaseFragment implements ImageZoomTouchListener.ZoomGestureListener {

    ImageView previewImage;
    ImageView attachmentIconView;
    ProgressBar progressBar;
    TextView errorMessageView;
    TextView tapToDownloadView;
    View docIconContainer;
    /**
     * Null until the download manager or a download event supplies a link; its alias is used as
     * the local file path.
     */
    AttachmentLink downloadedAttachment;
    FrameLayout zoomLayout;
    MailAttachment assetRecord;
    AttachmentLink attachment;
    /**
     * Holds the record's account id, which is compared with the account id of attachments in
     * download events.
     */
    int assetId;
    String filePath;

    ImageZoomTouchListener zoomTouchListener;
    /**
     * Reset in onCreateView and set in releaseResources, so cleanup runs once per created view.
     */
    boolean released = false;

    public static ImagePreviewerFragment newInstance(MailAttachment assetRecord, String filePath) {

        ImagePreviewerFragment instance = new ImagePreviewerFragment();
        // setRecord only stores the values; the attachment link is built later, in onCreate.
        instance.setRecord(assetRecord, filePath);

        return instance;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.setRetainInstance(true);

        // After recreation, the record and path come back under the same keys onSaveInstanceState
        // writes, before setupAttachment rebuilds the link.
        if (b != null) {
            assetRecord = b.getParcelable("previewerFragmentContext." + "assetRecord");
            filePath = b.getString("previewerFragmentContext." + "filePath");
        }

        setupAttachment();

    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {

        // The listener is registered for each created view; releaseResources removes it.
        AppGlobals.getSession().getEventBus().addListener(downloadListener);
        released = false;

        View result = i.inflate(R.layout.attachment_gallery_item_layout, c, false);
        previewImage = (ImageView) result.findViewById(R.id.attachment_imageview);
        attachmentIconView = (ImageView) result.findViewById(R.id.attachment_icon_view);
        progressBar = (ProgressBar) result.findViewById(R.id.download_progressbar);
        errorMessageView = (TextView) result.findViewById(R.id.error_message);
        tapToDownloadView = (TextView) result.findViewById(R.id.tap_to_download);
        docIconContainer = result.findViewById(R.id.doc_icon_container);

        if (TextUtils.isEmpty(filePath)) {

            AttachmentDownloadManager dm = AttachmentDownloadManager.getInstance();
            // The progress bar shows first. If downloadAttachment2 returns a link, it is shown at
            // once; otherwise the bar stays until downloadListener handles the matching event.
            showStateView(progressBar, -1, "");
            downloadedAttachment = dm.downloadAttachment2(this.getActivity(), attachment, assetId,
                false);

            if (downloadedAttachment != null) {
                showAttachment(downloadedAttachment);
            }

        } else {
            loadImage(filePath);
        }

        zoomLayout = (FrameLayout) result.findViewById(R.id.zoomLayout);
        previewImage.setScaleType(ImageView.ScaleType.MATRIX);

        zoomTouchListener = new ImageZoomTouchListener(this, zoomLayout, previewImage);
        zoomLayout.setOnTouchListener(zoomTouchListener);

        return result;

    }

    @Override
    public void onSaveInstanceState(Bundle b) {

        Utils.logIfEnabled("ImagePreviewerFragment:onSaveInstanceState()", Log.VERBOSE);
        // These keys must match the ones read back in onCreate.
        b.putParcelable("previewerFragmentContext." + "assetRecord", assetRecord);
        b.putString("previewerFragmentContext." + "filePath", filePath);

        super.onSaveInstanceState(b);

    }

    @Override
    public void onDestroyView() {
        releaseResources();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    public void releaseResources() {

        // The flag makes this run once per created view, although both onDestroyView and onDestroy call it.
        if (! released) {

            released = true;

            AppGlobals.getSession().getEventBus().removeListener(downloadListener);

            // zoomLayout is set in onCreateView, so this cleanup expects a view to have been
            // created.
            zoomLayout.setOnTouchListener(null);

            if (zoomTouchListener != null) {
                zoomTouchListener.release();
                zoomTouchListener = null;
            }

        }

    }

    @Override
    public void onSwipeTimeout() {
    }

    @Override
    public void onZoomChanged() {

    }

    /**
     * Returns true while the fragment is not attached or has no attachment, true for an event it
     * handles, and false for events about other downloads.
     */
    EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(
        AttachmentDownloadEvent.class) {

        @Override
        public boolean onEvent(AttachmentDownloadEvent event) {

            if (!isAdded() || isDetached() || attachment == null) {
                return true;
            }

            boolean result = false;
            String status = event.getStatus();
            String url = event.getUrl();
            AttachmentLink linkResult = event.getAttachment();
            String message = event.getMessage();

            String attachmentUrl = attachment.getDownloadUrl();

            // An event matches when its URL equals the attachment's download URL, ignoring case,
            // and an account id equals assetId. Before any result exists, that id is the event
            // attachment's; afterwards it is the stored attachment's.
            if (!TextUtils.isEmpty(attachmentUrl) && attachmentUrl.equalsIgnoreCase(url)) {

                if ((downloadedAttachment == null && linkResult != null && linkResult.getAccountId() == assetId)
                    || (downloadedAttachment != null && downloadedAttachment.getAccountId() == assetId)) {

                    if (isAdded()) {

                        result = true;

                        // On success, with an image view present, the event's link replaces
                        // downloadedAttachment and is shown. Any other status shows the generic
                        // file icon with the event's message, or the default error text when that
                        // message is empty.
                        if (status == "DOWNLOAD_SUCCESSFUL"
                            && previewImage != null) {

                            downloadedAttachment = linkResult;
                            showAttachment(downloadedAttachment);

                        } else {

                            if (TextUtils.isEmpty(message)) {
                                message = AppGlobals.appContext.getString(
                                    R.string.message_attachemnt_error_message);
                            }

                            showStateView(attachmentIconView, R.drawable.stacks_file_generic,
                                message);

                        }

                        // The listener is removed after the first matching event, so later events
                        // for the same URL are ignored.
                        AppGlobals.getSession().getEventBus().removeListener(downloadListener);

                    }

                }

            }

            return result;

        }

    };

    /**
     * Hides each of image, icon group and progress bar that is not the target, always hides the
     * tap-to-download hint, then shows the target. For the icon target with icon > 0, the drawable
     * is set, and a non-empty message shows as an error; otherwise the tap-to-download hint shows
     * instead. Example: showStateView(progressBar, -1, "") leaves only the bar visible.
     */
    void showStateView(View state, int icon, String message) {

        if (previewImage != state) {
            previewImage.setVisibility(View.GONE);
        }

        if (attachmentIconView != state) {
            docIconContainer.setVisibility(View.GONE);
            attachmentIconView.setVisibility(View.GONE);
        }

        if (progressBar != state) {
            progressBar.setVisibility(View.GONE);
        }

        tapToDownloadView.setVisibility(View.GONE);

        if (attachmentIconView == state && icon > 0) {

            docIconContainer.setVisibility(View.VISIBLE);
            attachmentIconView.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(
                icon));

            if (!TextUtils.isEmpty(message)) {
                errorMessageView.setText(message);
                errorMessageView.setVisibility(View.VISIBLE);
            } else {
                tapToDownloadView.setVisibility(View.VISIBLE);
                errorMessageView.setVisibility(View.GONE);
            }

        }

        state.setVisibility(View.VISIBLE);

    }

    /**
     * Only files with an image extension that exist on disk are decoded, with 1024 passed as the
     * sampling size, and then turned to the orientation Utils.fixImageOrientation gives. A failure
     * at any step returns false so the caller can fall back to the file icon.
     */
    boolean loadImage(String filePath) {

        boolean result = false;

        if (isImageFile(filePath)) {

            File imageFile = new File(filePath);

            if (imageFile.exists()) {

                Bitmap bitmap = Utils.BitmapFileDecoder.decodeSampledBitmap(imageFile, 1024, null);

                if (bitmap != null) {

                    Bitmap fixedOrientation = Utils.fixImageOrientation(bitmap, filePath);

                    if (fixedOrientation != null) {

                        result = true;
                        showStateView(previewImage, -1, "");
                        previewImage.setImageBitmap(fixedOrientation);

                    }

                }

            }

        }

        return result;

    }

    void showAttachment(AttachmentLink attachmentLink) {

        if (previewImage == null || attachmentLink == null) {
            return;
        }

        try {

            // The link's alias is used as the local path; if it fails to load as an image, or
            // throws, the file-type icon is shown instead.
            if (! loadImage(attachmentLink.getAlias())) {
                showFileIcon(attachmentLink);
            }

        } catch (Exception ex) {
            showFileIcon(attachmentLink);
            ex.printStackTrace();
            Utils.logException(ex);
        }

    }

    /**
     * Stays true until the first showFileIcon call sets the icon's click listener, so that
     * listener is set at most once.
     */
    private boolean clickListenerAttached = true;

    private void showFileIcon(AttachmentLink attachment) {
        if (attachment != null) {
            int icon = Utils.getFileIconRes(attachment.getAlias());
            showStateView(attachmentIconView, icon, "");
            if (clickListenerAttached) {
                clickListenerAttached = false;
                attachmentIconView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Opens the path from the fragment's attachment field, not from the link
                        // passed to showFileIcon.
                        AppGlobals.getSession().getAttachmentManager().viewFile2(
                            new File(ImagePreviewerFragment.this.attachment.getAlias()),
                            ImagePreviewerFragment.this.getActivity());
                    }
                });
            }
        }
    }

    public void setRecord(MailAttachment record, String filePath) {
        assetRecord = record;
        this.filePath = filePath;
    }

    boolean isImageFile(String filePath) {

        // The file counts as an image by its extension, as in AttachmentView.isImageType.
        return Utils.isImageExtension(Utils.getFileExtension(filePath));

    }

    /**
     * Without a record it returns at once and leaves attachment null, which makes downloadListener
     * ignore every event. If the attachment manager finds a link by source part, message id, group
     * id and account id, its data is copied over and the record's hash becomes the token.
     * Otherwise each field is filled from the record, with the file size cast to int.
     */
    public void setupAttachment() {

        if (assetRecord == null) {
            return;
        }

        assetId = assetRecord.getAccountId();
        attachment = new AssetRecordAttachment(assetRecord);

        AttachmentLink alias = AppGlobals.getSession().getAttachmentManager().findAttachment(
            assetRecord.getSourcePart(), assetRecord.getMessageId(), assetRecord.getGroupId(),
            assetRecord.getAccountId());

        if (alias != null) {

            attachment.copyFrom(alias);
            attachment.setToken(assetRecord.getHash());

        } else {

            attachment.setLabel(assetRecord.getFileName());
            attachment.setPartId(assetRecord.getSourcePart());
            attachment.setSize(assetRecord.getGroupId());
            attachment.setAccountId(assetRecord.getAccountId());
            attachment.setDownloadUrl(assetRecord.getPartUrl());
            attachment.setFileSize((int) assetRecord.getSize());
            attachment.setToken(assetRecord.getHash());

        }

    }

}
