/*
 * Inflates the collapsed-message row once and keeps references to its child views, which callers
 * fill through the getters. The holder sets no content itself.
 */
package com.garrobex.mobile.mail.ui.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.widget.AolCustomTextView;

public class CollapsedMessageHolder {

    private View itemView;
    private AolCustomTextView fromView;
    private TextView snippetView;
    private AolCustomTextView timeView;
    private ImageView attachmentImage;
    private ImageView starImage;
    private View unreadStatusView;
    private ImageView certifiedImage;
    private View dividerView;

    /**
     * Inflating with no parent means the root element's layout params only take effect once a
     * caller adds the view to a parent.
     */
    public CollapsedMessageHolder(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.message_read_conv_collapsed, null);
        bindViews(v);
    }

    /**
     * With a null view, every field stays null and each getter returns null.
     */
    private void bindViews(View v) {
        if (v != null) {
            itemView = v;
            fromView = (AolCustomTextView) v.findViewById(R.id.collapsed_message_header_from);
            timeView = (AolCustomTextView) v.findViewById(R.id.collapsed_message_header_time);
            snippetView = (TextView) v.findViewById(R.id.collapsed_message_header_snippet);
            attachmentImage = (ImageView) v.findViewById(R.id.collapsed_message_header_attachment_image);
            starImage = (ImageView) v.findViewById(R.id.collapsed_message_header_star_image);
            unreadStatusView = v.findViewById(R.id.collapsed_message_unread_status_view);
            certifiedImage = (ImageView) v.findViewById(R.id.message_item_image_certified);

            // The divider is looked up inside the R.id.flat_line child rather than the whole row,
            // so the layout must contain flat_line or this line throws a NullPointerException.
            dividerView = v.findViewById(R.id.flat_line).findViewById(R.id.read_view_bottom_divider);
        }
    }


    /**
     * Returns the inflated root itself, not a child found by id.
     */
    public View getView() {
        return itemView;
    }

    public AolCustomTextView getFromView() {
        return fromView;
    }

    public TextView getSnippetView() {
        return snippetView;
    }

    public AolCustomTextView getTimeView() {
        return timeView;
    }

    public ImageView getAttachmentImage() {
        return attachmentImage;
    }

    public ImageView getStarImage() {
        return starImage;
    }

    public View getUnreadStatusView() {
        return unreadStatusView;
    }

    public ImageView getCertifiedImage() {
        return certifiedImage;
    }

    public View getDividerView() {
        return dividerView;
    }
}
