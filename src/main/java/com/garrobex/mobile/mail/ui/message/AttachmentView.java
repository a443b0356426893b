/*
 * Builds one attachment row for a read message and decides whether it shows a thumbnail or a
 * file-type icon. The constructor stores the message and attachment, inflates the row, and then
 * bindViews does one of two things: it shows the icon at once, or it asks
 * AttachmentDownloadManager for a local copy and starts a thumbnail load. When no copy is
 * available yet, the event-bus listener registered in the constructor waits for a matching
 * AttachmentDownloadEvent and loads the thumbnail when that download succeeds. Thumbnail tasks are
 * tracked by alias in pendingTasks, and their callback swaps the icon for the image. release
 * cancels those tasks and unregisters the listener, and finalize calls it too.
 */
package com.garrobex.mobile.mail.ui.message;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.attachment.AttachmentDownloadManager;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.models.EventListener;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.Utils.ThumbnailLoadTask;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mailcore.cache.MessageFilter;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

import java.util.Enumeration;
import java.util.Hashtable;

public class AttachmentView {
    /**
     * Colour applied to the label part of the text built in showImage.
     */
    int accentColor;
    private View rootView;
    private View iconContainer;
    private TextView extraTextView;
    private TextView textView;
    private ImageView iconView;
    private ImageView imageView;
    private FullMailMessage message;
    private AttachmentLink attachment;
    private int accountId;
    private AttachmentLink currentAttachment;

    /**
     * message and attachment are assigned before bindViews because it reads both. The download
     * listener is registered only after binding, so events are compared against whatever
     * currentAttachment bindViews already set.
     */
    public AttachmentView(LayoutInflater inflater, AttachmentLink attachmentLink, FullMailMessage message, String blockRImageConfig) {
        released = false;
        Resources res = AppGlobals.appContext.getResources();
        accentColor = res.getColor(R.color.black);

        this.message = message;

        this.attachment = attachmentLink;
        this.message = message;

        View v = inflater.inflate(R.layout.message_read_attachment_item_layout, null);
        bindViews(v, blockRImageConfig);

        AppGlobals.getSession().getEventBus().addListener(downloadListener);
    }

    /**
     * The released flag makes this run only once, so an explicit call followed by finalize does no
     * double work. Setting pendingTasks to null also makes thumbnailCallback ignore results that
     * arrive later. An exception from one cancel is logged so that the remaining tasks are still
     * cancelled.
     */
    public void release() {
        if (!released) {
            released = true;
            message = null;
            attachment = null;

            if (pendingTasks != null) {
                Enumeration<ThumbnailLoadTask> elements = pendingTasks.elements();
                while (elements.hasMoreElements()) {
                    ThumbnailLoadTask task = elements.nextElement();
                    if (task != null) {
                        try {
                            task.cancel(true);
                        } catch (Exception e) {
                            Utils.logException(e);
                        }
                    }
                }

                pendingTasks = null;
            }

            AppGlobals.getSession().getEventBus().removeListener(downloadListener);
        }
    }

    @Override
    public void finalize() {
        release();
    }

    public FullMailMessage getMessage() {
        return message;
    }


    /**
     * blockRImageConfig must be non-null whenever both attachment and message are set, since
     * equalsIgnoreCase is called on it. If any looked-up view is missing from the layout, its
     * field stays null.
     */
    private void bindViews(View v, String blockRImageConfig) {
        if (v != null) {

            rootView = v.findViewById(R.id.message_attachment_layout);
            if (rootView == null) rootView = v;

            imageView = (ImageView) v.findViewById(R.id.attachment_image_view);

            iconContainer = v.findViewById(R.id.attachment_incon_container);
            iconView = (ImageView) v.findViewById(R.id.attachment_icon_view);

            textView = (TextView) v.findViewById(R.id.attachment_text);
            extraTextView = (TextView) v.findViewById(R.id.extra_attachment_text);

            if ((attachment != null) && (message != null)) {
                accountId = message.getAccountIndex();
                String fileSizeDisplay = Utils.formatFileSize(attachment.getFileSize());
                extraTextView.setText(fileSizeDisplay);

                boolean starred = false;
                if (message.getFlags() != null) {
                    starred = message.getFlags().isFlagged();
                }

                boolean isBlockRemoteImages = false;

                // Blocking applies only when the setting is "hide". Even then the thumbnail is
                // still allowed when MessageFilter reports the message as blocked, when it passed
                // isGoodMailCheck, or when it is flagged.
                if (blockRImageConfig.equalsIgnoreCase("hide")) {
                    isBlockRemoteImages = true;

                    if (MessageFilter.getInstance().isBlocked(message, AppGlobals.getSession().getAccountManager())
                            || message.isGoodMailCheck()
                            || blockRImageConfig.equalsIgnoreCase("show")
                            || starred) {

                        isBlockRemoteImages = false;
                    }
                }

                if (isBlockRemoteImages) {
                    showIcon();
                } else {
                    // A null result leaves the icon in place. downloadListener may later supply
                    // the attachment from a successful download event.
                    currentAttachment = AttachmentDownloadManager.getInstance().downloadAttachment2(AppGlobals.appContext, attachment, accountId, false);
                    if (currentAttachment != null) {
                        loadThumbnail(currentAttachment, true);
                    } else {
                        showIcon();
                    }
                }
            }
        }
    }

    /**
     * Set once by release; downloadListener checks it before touching the views.
     */
    boolean released = false;


    /**
     * Reacts only when the event URL equals this attachment's download URL, ignoring case, and the
     * account matches accountId. The account is checked on the event's attachment while
     * currentAttachment is still null, and on currentAttachment afterwards. Any matching event,
     * successful or not, removes the listener, so at most one download result is handled.
     * Unmatched events return false.
     */
    EventListener<AttachmentDownloadEvent> downloadListener = new EventListener<AttachmentDownloadEvent>(AttachmentDownloadEvent.class) {

        @Override
        public boolean onEvent(AttachmentDownloadEvent event) {
            boolean consumed = true;

            String status = event.getStatus();
            String update = event.getUrl();

            AttachmentLink eAttachmentLink = event.getAttachment();
            event.getMessage();

            String currentUrl = attachment.getDownloadUrl();
            if (!released && !TextUtils.isEmpty(currentUrl) && update.equalsIgnoreCase(currentUrl)
                    && (
                    (currentAttachment == null && eAttachmentLink != null && eAttachmentLink.getAccountId() == accountId)
                            || (currentAttachment != null && currentAttachment.getAccountId() == accountId))
                    ) {

                if ("DOWNLOAD_SUCCESSFUL".equals(status)) {
                    if (imageView != null) {
                        currentAttachment = eAttachmentLink;
                        loadThumbnail(currentAttachment, true);
                    }
                }

                AppGlobals.getSession().getEventBus().removeListener(downloadListener);

            } else {
                consumed = false;
            }

            return consumed;
        }
    };

    /**
     * Builds "label size" with two colour spans. For example, the label "photo.jpg " (10 chars)
     * plus "2 KB" (4 chars) gives an accent span over 0..10 and a fixed-colour span over 10..14.
     */
    private void showImage(Bitmap b) {
        imageView.setVisibility(View.VISIBLE);
        iconContainer.setVisibility(View.GONE);

        String label = attachment.getLabel() + " ";
        String fileSizeDisplay = Utils.formatFileSize(attachment.getFileSize());

        int labelLen = label.length();
        int fileSizeLen = fileSizeDisplay.length();

        Spannable span = new SpannableString(label + fileSizeDisplay);
        if (labelLen > 0) {
            span.setSpan(new ForegroundColorSpan(accentColor), 0, labelLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (fileSizeLen > 0) {
            int start = labelLen > 0 ? labelLen : 0;
            int end = labelLen > 0 ? (labelLen + fileSizeLen) : fileSizeLen;
            span.setSpan(new ForegroundColorSpan(0xFF6D69FF), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        extraTextView.setText(span);
        imageView.setImageBitmap(b);
    }

    /**
     * The icon is chosen from the attachment label's file type, and the same label is shown as
     * text.
     */
    private void showIcon() {
        iconContainer.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        int iconRes = Utils.getSmallFileIconRes(attachment.getLabel());
        iconView.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(iconRes));
        textView.setText(attachment.getLabel());
    }


    /**
     * The tag is the alias used as the key in loadThumbnail. A result is applied only if its task
     * is still pending, so results after release, or for a key already taken out, are dropped. A
     * null bitmap falls back to the icon.
     */
    Utils.BitmapLoadListener thumbnailCallback = new Utils.BitmapLoadListener() {
        @Override
        public void onBitmapLoaded(Bitmap b, String tag) {
            if (pendingTasks != null) {
                ThumbnailLoadTask task = pendingTasks.remove(tag);
                if (task != null) {
                    if (b != null) {
                        showImage(b);
                    } else {
                        showIcon();
                    }
                }
            }

        }
    };

    /**
     * Created lazily by loadThumbnail, keyed by alias; set to null by release.
     */
    Hashtable<String, ThumbnailLoadTask> pendingTasks;

    /**
     * Only image types start a task. With bShowIcon true, the icon is shown as a placeholder until
     * the callback replaces it. A second load for the same alias overwrites the entry, so only the
     * first callback to arrive for that alias is shown.
     */
    void loadThumbnail(AttachmentLink attachment, boolean bShowIcon) {
        if (iconContainer != null && attachment != null) {
            String alias = attachment.getAlias();
            if (isImageType(alias)) {
                ThumbnailLoadTask task = new ThumbnailLoadTask(alias, 526, thumbnailCallback);

                if (pendingTasks == null) {
                    pendingTasks = new Hashtable<String, ThumbnailLoadTask>();
                }

                pendingTasks.put(alias, task);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        if (bShowIcon) {
            showIcon();
        }
    }

    /**
     * The string returned by Utils.getPathFromUri counts as an image if it contains "image"
     * anywhere. Otherwise the file extension decides, and an empty or missing extension gives
     * false.
     */
    boolean isImageType(String path) {
        String mimeType = Utils.getPathFromUri(path);
        boolean bImage = false;
        if (!TextUtils.isEmpty(mimeType)) {
            if (mimeType.indexOf("image") >= 0) {
                bImage = true;
            }
        }

        if (!bImage) {
            String ext = Utils.getFileExtension(path);
            if (!TextUtils.isEmpty(ext)) {
                bImage = Utils.isImageExtension(ext);
            }
        }

        return bImage;
    }

    /**
     * Acts only when no attachment has been obtained yet and the image view is hidden. Unlike
     * bindViews, it passes bShowIcon false, so the icon already on screen is not reset.
     */
    public void displayImageView() {
        if (currentAttachment == null && imageView != null && imageView.getVisibility() == View.GONE) {
            currentAttachment = AttachmentDownloadManager.getInstance().downloadAttachment2(AppGlobals.appContext, attachment, accountId, false);
            if (currentAttachment != null) {
                Logger2.debug(" in displayImageView(), call updateView");
                loadThumbnail(currentAttachment, false);
            }
        }
    }

    public View getRootView() {
        return rootView;
    }
}
