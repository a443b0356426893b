/*
 * Inflates the expanded message layout and holds references to its header, body, attachment and
 * detail views, which callers fill and toggle through the getters. bindViews looks each view up
 * once by id. An id missing from the layout leaves its field null, except container, which falls
 * back to the inflated root. Apart from giving the more-actions button a background colour, the
 * holder sets no content or state itself.
 */
package com.garrobex.mobile.mail.ui.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.widget.AltoWebView;

public class MessageContainerHolder {
    private View container;
    private AltoWebView webView;
    private TextView fromView;
    private TextView toLabelView;
    private TextView timeView;
    private TextView embeddedImagesView;
    private TextView doNotBlockView;
    private ImageView moreActionsView;
    private View collapsibleContainer;
    private View showImageContainer;
    private LinearLayout attachmentContainer;
    private TextView moreAttachmentView;
    private TextView attachmentCountView;
    private ImageView certifiedImageView;
    private View attachmentCountBlock;
    private View loadingProgress;
    private View loadAgainLayout;
    private View expandedDetailsContainer;
    private View hideDetailsView;
    private View showDetailsView;
    private View toContainer;
    private View contentLayout;
    private ImageView starImageView;
    private View divider;
    private TextView subjectView;
    private View subjectContainer;
    private ImageView starIconView;
    private ImageView attachmentIconView;
    private View detailsContainer;
    private TextView toView;

    /**
     * Inflated without a parent, so the root's layout params only apply once a caller attaches the
     * view.
     */
    public MessageContainerHolder(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.message_read_container_new, null);
        bindViews(v);
    }

    /**
     * With a null view every field stays null, and each getter returns null.
     */
    private void bindViews(View v) {
        if (v != null) {

            container = v.findViewById(R.id.container_layout);
            // Because of this fallback, getContainer is non-null whenever inflation succeeds.
            if (container == null) container = v;

            contentLayout = v.findViewById(R.id.message_read_container_content_layout);

            fromView = (TextView) v.findViewById(R.id.message_header_from);
            toView = (TextView) v.findViewById(R.id.message_header_to);
            toLabelView = (TextView) v.findViewById(R.id.message_header_to_label);
            timeView = (TextView) v.findViewById(R.id.message_header_time);
            certifiedImageView = (ImageView) v.findViewById(R.id.message_item_image_certified);

            // The web view is exposed together with loadingProgress and loadAgainLayout through
            // separate getters, so callers choose which of them to show.
            webView = (AltoWebView) v.findViewById(R.id.message_webview);

            loadingProgress = v.findViewById(R.id.loading_progress);
            loadAgainLayout = v.findViewById(R.id.load_again_layout);

            showImageContainer = v.findViewById(R.id.message_header_show_image_container);
            embeddedImagesView = (TextView) v.findViewById(R.id.message_header_show_embeded_imgs);
            doNotBlockView = (TextView) v.findViewById(R.id.message_header_donot_block_this_user);
            moreActionsView = (ImageView) v.findViewById(R.id.message_header_more_actions);
            starImageView = (ImageView) v.findViewById(R.id.message_header_star_image);
            // The background is set once here, so every holder starts with the same colour on this
            // button before callers change anything.
            BackgroundDrawables.setBackgroundRes(moreActionsView, R.color.mail_purple_color);

            collapsibleContainer = v.findViewById(R.id.message_header_collapsible_container);
            detailsContainer = v.findViewById(R.id.message_header_details_container);


            // The attachment count block, count text, container and more-attachments text are kept
            // apart so callers can fill and hide each one on its own.
            attachmentCountBlock = v.findViewById(R.id.attachment_count_block);
            attachmentCountView = (TextView) v.findViewById(R.id.message_attachment_count);
            attachmentContainer = (LinearLayout) v.findViewById(R.id.message_attachment_container);
            moreAttachmentView = (TextView) v.findViewById(R.id.message_more_attachment);

            // The expanded details container and its hide and show views are only looked up here;
            // switching between them is left to callers.
            expandedDetailsContainer = v.findViewById(R.id.message_expanded_header_details_container);
            hideDetailsView = v.findViewById(R.id.hide_message_expanded_header_details);
            showDetailsView = v.findViewById(R.id.show_message_expanded_header_details);
            toContainer = v.findViewById(R.id.message_header_to_container);

            divider = v.findViewById(R.id.message_divider);

            subjectView = (TextView) v.findViewById(R.id.message_header_subject);
            subjectContainer = v.findViewById(R.id.message_header_subject_container);

            // attachmentIconView is exposed as the status indicator.
            starIconView = (ImageView) v.findViewById(R.id.message_header_star_icon);
            attachmentIconView = (ImageView) v.findViewById(R.id.message_header_attachment_icon);
        }
    }


    /**
     * Returns either the R.id.container_layout child or, if that id is absent, the inflated root.
     */
    public View getContainer() {
        return this.container;
    }

    public View getLoadingProgress() {
        return this.loadingProgress;
    }

    public View getLoadAgainLayout() {
        return this.loadAgainLayout;
    }

    public AltoWebView getWebView() {
        return this.webView;
    }

    public TextView getFromView() {
        return this.fromView;
    }

    public TextView getToLabelView() {
        return this.toLabelView;
    }

    public TextView getToView() {
        return this.toView;
    }

    public TextView getTimeView() {
        return this.timeView;
    }

    public TextView getEmbeddedImagesView() {
        return embeddedImagesView;
    }

    public View getShowImageContainer() {
        return this.showImageContainer;
    }

    public TextView getDoNotBlockView() {
        return this.doNotBlockView;
    }

    public ImageView getMoreActionsView() {
        return this.moreActionsView;
    }

    public ImageView getStarImageView() {
        return this.starImageView;
    }


    public View getCollapsibleContainer() {
        return this.collapsibleContainer;
    }

    public View getDetailsContainer() {
        return this.detailsContainer;
    }

    public LinearLayout getAttachmentContainer() {
        return this.attachmentContainer;
    }

    public TextView getAttachmentCountView() {
        return this.attachmentCountView;
    }

    public View getAttachmentCountBlock() {
        return this.attachmentCountBlock;
    }

    public TextView getMoreAttachmentView() {
        return this.moreAttachmentView;
    }

    public View getContentLayout() {
        return this.contentLayout;
    }

    public ImageView getCertifiedImageView() {
        return certifiedImageView;
    }

    public View getExpandedDetailsContainer() {
        return expandedDetailsContainer;
    }

    public View getHideDetailsView() {
        return hideDetailsView;
    }

    public View getShowDetailsView() {
        return showDetailsView;
    }

    public View getToContainer() {
        return toContainer;
    }

    public View getDivider() {
        return divider;
    }

    public TextView getSubjectView() {
        return subjectView;
    }

    public View getSubjectContainer() {
        return subjectContainer;
    }

     /**
      * Returns the header star icon, which is separate from the star image bound to
      * R.id.message_header_star_image.
      */
     public ImageView getStarIconView() {
        return starIconView;
    }

    // Shown for replied or forwarded messages (MessageFragment.bindHeader).
    public ImageView getStatusIndicator() {
        return attachmentIconView;
    }
}
