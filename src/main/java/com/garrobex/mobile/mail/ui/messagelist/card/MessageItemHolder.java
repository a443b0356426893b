/*
 * Binds a plain message row in the message list: subject and snippet text with optional
 * highlighting of the search query, an attachment strip shown in card mode, and a row height that
 * depends on the mode, the selection and any pending message action. After the base binding, bind
 * applies the swipe offset or clears the pressed state, then sets the text, the attachment views,
 * the selection, the height and the timestamp, in that order. updateSnoozeHeight reads
 * isSelected(), so the selection has to be set before it runs. Tapping the attachment strip opens
 * an attachment gallery listing the message's attachments, leaving out those whose part id is -99.
 */
package com.garrobex.mobile.mail.ui.messagelist.card;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.MessageActionManager;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.ui.AttachmentGalleryActivity;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.account.SelectedMessage;
import com.garrobex.mobile.mailcore.calendar.AttachmentLink;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mail.callbacks.ViewState;

import java.util.ArrayList;
import java.util.Iterator;

public class MessageItemHolder extends MessageCardHolder {
    TextView        subjectView;
    TextView        snippetView;
    LinearLayout    attachmentsHolder;
    TextView        moreAttachmentText;
    TextView        attachmentText;
    ImageView       attachmentIcon;
	
    
	/**
	 * The divider under the row. bind makes it visible on every call.
	 */
	View dividerView2;
	
	public MessageItemHolder(View view, Context context, ViewState stateProvider) {
	   	super(view, context, stateProvider);	   	
	    subjectView       = (TextView)  view.findViewById(R.id.message_item_subject);
	    snippetView       = (TextView)  view.findViewById(R.id.message_item_snippet);
	    attachmentsHolder = (LinearLayout) view.findViewById(R.id.attachments_holder);
	    moreAttachmentText = (TextView)  view.findViewById(R.id.more_attachment_text);
	    attachmentText    = (TextView)  view.findViewById(R.id.attachment_text);
	    attachmentIcon    = (ImageView) view.findViewById(R.id.attachment_type);	
	    dividerView2      = view.findViewById(R.id.message_divider);
	    
	    // Actions are suppressed once, at construction, not on each bind.
	    suppressActions();
	}
	
    @Override
    public void bind(MessageRecord msg) {
    	super.bind(msg);
    	
	    subjectView.setVisibility(View.VISIBLE);
	    
	    // If this row's account id equals the footer view key, the content keeps that view's
	    // offset. Otherwise selected and pressed state is reset.
	    if (listConfig.getFooterView()!= null && msg.getId() == listConfig.getFooterView().swipeItemType) {
	    	contentLayout.setTranslationX(listConfig.getFooterView().swipeOffset);	
	    } else {
			// While loading, rows that can show actions keep their selected and pressed state; every other
			// row clears it.
			if (listConfig.isLoading() && canShowActions()){
			}
			else {
				contentLayout.setSelected(false);			
				contentLayout.setPressed(false);	
			}
	    }
	    // subjectText holds the snippet, not the subject. The subject shown comes from
	    // Utils.getDisplayNameOrDefault.
	    String subjectText=msg.getSnippet();
	    setSubject(this, Utils.getDisplayNameOrDefault(context, msg.getSubject()));	    
	    setSnippet(this, subjectText);
	    	    
	    if((msg.getAttachmentCount() <= 0)) {
	    	attachmentsHolder.setVisibility(View.GONE);
	    }
	    // The click listener is cleared on every bind, so a recycled row never opens the
	    // attachments of a previously bound message. It is set again only when the full message is
	    // found.
	    attachmentsHolder.setOnClickListener(null);
	    if (listConfig.isCardMode()) {
	    	if((msg.getAttachmentCount() > 0)) {
	    		attachmentsHolder.setVisibility(View.VISIBLE);
	    		// With attachments, the snippet gets the minimum line count to make room for the
	    		// strip. In card mode without attachments, it gets the maximum count. Outside card
	    		// mode, it always gets the minimum.
	    		snippetView.setLines(context.getResources().getInteger(R.integer.message_list_item_preview_min_lines));
	    		int lid = msg.getLid();
				int aid = msg.getAid();
				
				// The full message is looked up by account id and local id. When the session
				// returns null, the strip is still shown but does nothing when tapped.
				FullMailMessage fmsg = AppGlobals.getSession().getFullMessage(aid, lid);
				if (fmsg != null) {
					// The local id is copied onto the full message because the click listener
					// later puts getLocalId() into the gallery intent.
					fmsg.setLocalId(lid);
					attachmentsHolder.setOnClickListener(new AttachmentClickListener(context, fmsg));
				}
	    		// The icon is chosen from the asset name, even when that name is empty.
	    		attachmentIcon.setImageDrawable(context.getResources().getDrawable(Utils.getSmallFileIconRes(msg.getAssetName())));	    		
	    		String type = msg.getAssetName();	    		
	    		// An empty attachment type falls back to listConfig.getLoadingText().
	    		if (TextUtils.isEmpty(type)) type = listConfig.getLoadingText();				

	    		attachmentText.setText(type);
	    		// For example, 2 attachments show the one-more string with 1, and 5 attachments
	    		// show the more-attachments string with 4. A single attachment hides the extra
	    		// text.
	    		int cnt = msg.getAttachmentCount();
	    		if (cnt > 1) {
		    		if (cnt == 2) {
		    			moreAttachmentText.setText(context.getString(R.string.one_more_attachment, msg.getAttachmentCount()-1));	    		
		    		} else {
		    			moreAttachmentText.setText(context.getString(R.string.more_attachments, msg.getAttachmentCount()-1));
		    		}	    		
	    			moreAttachmentText.setVisibility(View.VISIBLE);
	    		} else {
	    			moreAttachmentText.setVisibility(View.GONE);
	    		}
	    	} else {
	    		attachmentsHolder.setVisibility(View.GONE);
	    		snippetView.setLines(context.getResources().getInteger(R.integer.message_list_item_preview_max_lines));
	    	}
	    } else {
	    	snippetView.setLines(context.getResources().getInteger(R.integer.message_list_item_preview_min_lines));
    		attachmentsHolder.setVisibility(View.GONE);	    	
	    }
    
    	// The row is selected only while searching and when the conversation has more than one
    	// message.
    	setSelected(isSearching() && msg.getConvCount() > 1);
    	updateSnoozeHeight(msg);
    	// The timestamp is bound with a new SelectedMessage built from this record.
    	bindTimestamp(msg, new SelectedMessage(msg));
    	dividerView2.setVisibility(View.VISIBLE);
    }

    /**
     * True when an entry in the selected-message map has this account id and a group id equal to lid. A
     * null map gives false.
     */
    private boolean findMatch(int lid, int aid) {    	
       	if (listConfig.getSelectedMessages()!= null) {
    		// Only the map's values are scanned. Its keys are never consulted.
    		Iterator<SelectedMessage> iter = listConfig.getSelectedMessages().values().iterator();
        	while(iter.hasNext()) {
        		SelectedMessage m = iter.next();
        		if (m.getAccountId() == aid && m.getGroupId() == lid) return true;        		
        	}        			
    	}    	
    	return false;
    }
    
	@Override
	protected void updateSnoozeHeight(MessageRecord msg) {
    	// While a message action is pending, a row that matches a selected message is set to
    	// height 1. Rows that do not match fall through to the mode-based heights below.
    	if (MessageActionManager.getInstance().hasPendingAction() && 
    			listConfig.getSelectedMessages()!=null && 
    			findMatch(msg.getLid(), msg.getAid())) {
    		setViewHeight(itemView, 1);
    	} else if (listConfig.isCardMode()) {
    		// Card-mode rows use the max title height, or the max preview height when selected. Other
    		// rows use the title line height, or the preview line height when selected.
    		int sh = listConfig.getMaxTitleHeight();
    		if (isSelected()) {
    			sh = listConfig.getMaxPreviewHeight();
    		}    		
    		setViewHeight(itemView, sh);	    		    		    		
    	} else {
    		int sh = listConfig.getTitleLineHeight();
    		if (isSelected()) {
    			sh = listConfig.getPreviewLineHeight();    			
    		}
    		setViewHeight(itemView, sh);	    		    		    		
    	}
    }
	
    protected void setSubject(MessageItemHolder holder, String subject) {
    	    	
    	// A null or empty subject becomes an empty string. Otherwise it is trimmed, so
    	// highlighting works on the trimmed text.
    	String text = !TextUtils.isEmpty(subject) ? subject.trim() : "";
    	SpannableString str = new SpannableString(text);
    	Spannable highlightedText;

    	// Matches of the search query are highlighted only in two-line mode.
    	if (listConfig.isTwoLine() && !TextUtils.isEmpty(listConfig.getSearchQuery())) {
    		highlightedText = highlightMatches(listConfig.getSearchQuery(), text, str);
    	} else {
    		highlightedText = str;
    	}   	
    	
    	holder.subjectView.setText(highlightedText);
    }

    protected void setSnippet(MessageItemHolder holder, String snippet) {
    	// Outside a two-line search, the snippet is set exactly as given. In a two-line search, an
    	// empty snippet becomes empty text, and any other snippet is highlighted.
    	if (listConfig.isTwoLine() && !TextUtils.isEmpty(listConfig.getSearchQuery())) {
    		if (!TextUtils.isEmpty(snippet)) {
    			SpannableString str = new SpannableString(snippet);
    			Spannable highlightedText = highlightMatches(listConfig.getSearchQuery(), snippet, str);
    			holder.snippetView.setText(highlightedText);
    		} else {
    			holder.snippetView.setText("");
    		}
    	} else {
	    	holder.snippetView.setText(snippet);
    	}    	
    }

	public LinearLayout getAttachmentsLayout() {
		return attachmentsHolder;
	}

	public TextView getAttachmentText() {
		return attachmentText;
	}

	public TextView getSnippetView() {
		return snippetView;
	}
	
	@Override
	protected void setFromText(MessageRecord msg, String from) {
		fromText.setEllipsize(TextUtils.TruncateAt.END);

		// A searching row with a conversation count other than 1, including 0, shows its label, or
		// loads participants when the label is empty.
		if (msg.getConvCount() != 1 && isSearching()) {
			
			if (TextUtils.isEmpty(msg.getLabel())) {				
				cardMessage = msg;
				loadParticipants();				
			} else {				
		    	if (listConfig.isTwoLine() && !TextUtils.isEmpty(listConfig.getSearchQuery())) {
		    		SpannableString str = new SpannableString(
		    				highlightMatches(listConfig.getSearchQuery(), msg.getLabel(), null));
					fromText.setText(str);
		    	} else {
		    		fromText.setText(msg.getLabel());
		    	}
			}
		} else {
        // Messages sent by the user and empty sender names both pass null to resolveName. When it
        // returns an empty name, the no-recipient string is shown.
        from = msg.isFromMe() ? null : (TextUtils.isEmpty(from) ? null : from);
        String cn = resolveName(from, msg);           
    	if (!TextUtils.isEmpty(cn)) {
	    	if (listConfig.isTwoLine() && !TextUtils.isEmpty(listConfig.getSearchQuery())) {
	    		SpannableString str = new SpannableString(
	    				highlightMatches(listConfig.getSearchQuery(), cn.trim(), null));
				fromText.setText(str);
	    	} else {
	    		fromText.setText(cn.trim());
	    	}
    	} else {
    		fromText.setText(context.getString(R.string.no_recipient));
		}
		}
	}	

    /**
     * Holds the context and full message captured at bind. As an inner class, it also keeps a
     * reference to the holder.
     */
    class AttachmentClickListener implements View.OnClickListener {
        Context context;
        FullMailMessage msg;

        public AttachmentClickListener(Context context, FullMailMessage msg) {
            this.context = context;
            this.msg = msg;
        }

        @Override
        public void onClick(View v) {
        	ArrayList<AttachmentLink> attachments = new ArrayList<AttachmentLink>();
        	if (msg != null) {
	        	ArrayList<AttachmentLink> allAttachments = msg.getAttachments2();
	        	if (allAttachments != null) {
		        	for(int i = 0; i < allAttachments.size(); i++) {
		        		AttachmentLink link = allAttachments.get(i);
		        		// Null links and links with part id -99 are skipped. getPartId() must be
		        		// non-null for every other link.
		        		if (link != null && !link.getPartId().equalsIgnoreCase("-99")) {
		        			attachments.add(link);
		        		}
		        	}	        		
	        	}
	        	
	        	// The gallery opens only when at least one link passes the filter. The AssetId
	        	// extra is always the string -1, and MessageLid is the local id set during bind.
	        	// Otherwise the click only writes a debug log.
	        	if (attachments.size() > 0) {
	            Intent intent = new Intent(context, AttachmentGalleryActivity.class);
	            intent.putExtra("AttachmentListExtra", attachments);
	        	intent.putExtra("AccountId", msg.getAccountId());
				intent.putExtra("MessageLid", msg.getLocalId());
        		intent.putExtra("AssetId", "-1");
	            context.startActivity(intent);
	        } else {
	        	Logger2.debug("+++msgListAdaptor:AttachmentClickHandler:onclick", "!!! no attachment, it is said at this point the message body has been ready so the attachment data should be here.");
			}
        }
   }

    }
}
