/*
 * Recycler row for one attachment of a mail message. create inflates the row. bind fills in the
 * sender, received time, size and file name from an AttachmentItem and picks the background from
 * its selection. bindAttachment then shows either a cached image thumbnail through the holder's
 * own PhotoStackLoader or a file-type icon. A tap marks the item selected and passes it to the
 * listener, and bind must run before a tap or updatePadding because both read item.
 */
package com.garrobex.mobile.mail.ui.message;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.SingleSelectAdapter;
import com.garrobex.mobile.mail.event.AttachmentDownloadEvent;
import com.garrobex.mobile.mail.stack.PhotoStackLoader;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.EmailAddress;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.calendar.LocalAttachment;

import java.text.SimpleDateFormat;

public class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
	AttachmentItem item;
	SingleSelectAdapter.OnItemSelectedListener listener;
	
	TextView senderView;
    TextView sendTimeView;
    TextView nameView;
    TextView sizeView;
    ImageView placeholderImage;
    ImageView overlayImage;
	ProgressBar spinner;
	View rowView;

	
    /**
     * All callbacks do nothing and isAttached always reports true, so the loader's progress and
     * completion are ignored.
     */
    private PhotoStackLoader.AssetListener stackListener = new PhotoStackLoader.AssetListener() {

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onAssetsReady() {
        }

        @Override
        public void onAllLoaded() {
        }

        @Override
        public void onDownloadEvent(AttachmentDownloadEvent e) {
        }

        @Override
        public boolean isAttached() {
            return true;
        }
    };

    /**
     * Each holder gets its own loader built on the application context.
     */
    PhotoStackLoader photoStack = new PhotoStackLoader(AppGlobals.appContext, stackListener);

    
    public static AttachmentViewHolder create(Context context, ViewGroup parent, SingleSelectAdapter.OnItemSelectedListener listener) {
        // Inflated against the parent for layout params but not attached, since the RecyclerView
        // attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.message_attachments_list_row, parent, false);
        return new AttachmentViewHolder(view, listener);
    }

    
    public AttachmentViewHolder(View rowView, SingleSelectAdapter.OnItemSelectedListener listener) {
        super(rowView);
        
        this.listener = listener;
        this.rowView = rowView;
        this.senderView = (TextView) rowView.findViewById(R.id.message_attachment_sender);
        this.sendTimeView = (TextView) rowView.findViewById(R.id.message_attachment_send_time);
        this.nameView = (TextView) rowView.findViewById(R.id.message_attachment_name);
        this.sizeView = (TextView) rowView.findViewById(R.id.message_attachment_size);
        this.placeholderImage = (ImageView) rowView.findViewById(R.id.message_attachment_placeholder_image);
        this.overlayImage = (ImageView) rowView.findViewById(R.id.message_attachment_image_overlay);
        this.spinner = (ProgressBar) rowView.findViewById(R.id.message_attachment_spinner_overlay);
        
        rowView.setOnClickListener(this);
    }

    
    public void bind(AttachmentItem item) {
        this.item = item;

        FullMailMessage message = item.getMessage();
        AttachmentLink attachment = item.getAttachment();
        
        EmailAddress sender = message.getSender();
        // The sender falls back from the sender's name, to the message's display-from text, to the
        // sender's address. A sender with an address but no name, and an empty display-from, shows
        // the address.
        String personal = "";
        if(sender != null) {
            personal = sender.getName();
        } 
        if (TextUtils.isEmpty(personal)) personal = message.getDisplayFrom();
        if (TextUtils.isEmpty(personal) && sender != null) personal = sender.getAddress();
        senderView.setText(personal);
        
        long millis = message.getReceivedTime();
        // A formatter is built on each bind with the pattern from resources and the app locale,
        // and it formats the received time in milliseconds.
        String receivedTime = new SimpleDateFormat(AppGlobals.getString2(R.string.date_format_attachment), AppGlobals.getLocale()).format(millis);
        sendTimeView.setText(receivedTime);

        
        String attachmentSize = Utils.formatFileSize(attachment.getFileSize());
        sizeView.setText(attachmentSize);
        
        String attachmentName = null;
        if ( ! TextUtils.isEmpty(attachment.getLabel()))
            attachmentName = attachment.getLabel();
        // A missing or empty label hides the name view instead of showing empty text.
        if ( ! TextUtils.isEmpty(attachmentName)) {
            nameView.setText(attachmentName);
            nameView.setVisibility(View.VISIBLE);
        } else nameView.setVisibility(View.GONE);
        
        updatePadding();
        
        bindAttachment(message, attachment, placeholderImage, overlayImage, spinner);

    }

    
    /**
     * Setting a background resource can apply the drawable's own padding, so the current padding
     * is read first and put back after the swap.
     */
    public void updatePadding() {
        if ( rowView == null) return;    
        int paddingLeft = rowView.getPaddingLeft();
        int paddingTop = rowView.getPaddingTop();
        int paddingRight = rowView.getPaddingRight();
        int paddingBottom = rowView.getPaddingBottom();
        
        // Needs bind to have set item, and a null item fails here.
        if (!item.isSelected()) {
            rowView.setBackgroundResource(R.drawable.message_list_item_bottom_border);
        } else {
            rowView.setBackgroundResource(R.drawable.message_list_item_bottom_border_w_light_purple_bg);
        }
        rowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    
    public void bindImage(ImageView placeholderImage, ImageView overlayImage, AttachmentLink attachmentLink) {
        if(placeholderImage == null || attachmentLink == null) return;
        attachmentLink.getAccountId();
        attachmentLink.getPartId();
        // For images, the overlay is hidden and the thumbnail view shown, and it is loaded from
        // cache with the default photo-stack icon resource passed along.
        overlayImage.setVisibility(View.GONE);
        placeholderImage.setVisibility(View.VISIBLE);
        photoStack.loadCachedImage(placeholderImage, attachmentLink, R.drawable.icon_photo_stack_default, stackListener);
    }
    
    private void bindAttachment(FullMailMessage item, AttachmentLink attachmentLink, ImageView placeholderImage, ImageView overlayImage, ProgressBar spinner) {
        boolean isImageType = true;
        
        // Shown by default, and the image path below hides it again.
        overlayImage.setVisibility(View.VISIBLE);
        
        
        // With no part id and no local attachment, binding stops here. The overlay stays visible,
        // and the placeholder and spinner keep their previous state.
        if(TextUtils.isEmpty(attachmentLink.getPartId()) && !(attachmentLink instanceof LocalAttachment)) return;
        
        // Upper-casing makes the "IMAGE" test case-insensitive, so a path containing "image"
        // matches.
        String path = attachmentLink.getPath().toUpperCase();
        if(path.contains("IMAGE")) {
            bindImage(placeholderImage, overlayImage, attachmentLink);            
            isImageType = true;         
        } else isImageType = false;
                
        if (!isImageType) {
            placeholderImage.setVisibility(View.GONE);
            // Non-image attachments hide the thumbnail and show a small file icon chosen from the
            // label.
            overlayImage.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(
                    Utils.getSmallFileIconRes(attachmentLink.getLabel())
                    ));
        }
        // Reached by both the image and non-image paths.
        spinner.setVisibility(View.GONE);

    }


	@Override
	public void onClick(View v) {
		// Only sets the flag to true, and nothing in this holder clears it. The background is not
		// redrawn until the next bind or updatePadding.
		item.setSelected(true);
		if(listener != null) listener.onItemSelected(v, item);
		
	}
	
 

}
