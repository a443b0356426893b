/*
 * Shows a yes/maybe/no bar for a calendar invite, highlights the current answer, and sends the
 * chosen answer through the session's command queue. setInviteData loads the invite's fields and
 * calls updateStatus, which shows or hides the bar and attaches the click listener. A click calls
 * sendReply, which takes the attendee email from the calendar whose owner matches the active
 * account, Base64-encodes the message, and calls submitReply. While a reply is pending,
 * replyInFlight blocks further clicks and onDraw fills the view with a gray tint. When the server
 * accepts a reply, the callback saves the answer into the stored event card; the bar is updated
 * only if it still shows the same invite.
 */
package com.garrobex.mobile.mail.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.models.MailItemCache;
import com.garrobex.mobile.mailcore.account.Account;
import com.garrobex.mobile.mailcore.calendar.CalendarRecord;
import com.garrobex.mobile.mailcore.callbacks.MailCallbacks;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.CardColumns;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class ExtraActionViewHolder extends FrameLayout {

    private String attendeeEmail;
    private String eventId;
    private String message;
    private String calendarId;
    private String status;
    /**
     * Together with gid, selects the stored card rows that keepStatus rewrites.
     */
    private String aid;
    private String gid;

    /**
     * Translucent gray (alpha 0x80) drawn over the bar while a reply is pending.
     */
    private int highlightColor = 0x80CDCDCD;
    /**
     * Set when a reply is queued and cleared when its own response arrives; while set, clicks are
     * ignored.
     */
    private boolean replyInFlight;
    private Context context;

    private TextView yesView;
    private TextView maybeView;
    private TextView noView;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(replyInFlight) return;	// Ignore clicks while processing a request.

            switch (v.getId()) {
            case R.id.invite_reply_yes:
                // Reply codes passed to the request: yes 1 (accept), no 2 (decline), maybe 3 (tentative).
                sendReply(1);
                break;
            case R.id.invite_reply_maybe:
                sendReply(3);
                break;
            case R.id.invite_reply_no:
                sendReply(2);
                break;
            }
        }
    };

    public ExtraActionViewHolder(Context context) {
        super(context);
        bindViews();
    }

    public ExtraActionViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public ExtraActionViewHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    private void bindViews() {
        context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated layout to this frame, so the three answer views are found as its
        // children.
        inflater.inflate(R.layout.layout_invite_reply, this, true);
        yesView = (TextView) findViewById(R.id.invite_reply_yes);
        maybeView = (TextView) findViewById(R.id.invite_reply_maybe);
        noView = (TextView) findViewById(R.id.invite_reply_no);
    }

    private boolean sendReply(int reply) {    	
    	// With no calendar records there is no owner to match against the account, so nothing is
    	// sent.
    	List<CalendarRecord> recordList = AppGlobals.getSession().getCalendarManager().getCalendars();
    	if(recordList.isEmpty())
    		return false;	// No calendar records available

    	Account account = AppGlobals.getSession().getActiveAccount(false);
    	if(account == null || !account.isEnabled())
    		return false;	// submitReply sends nothing for a disabled account

    	for(CalendarRecord r : recordList) {
    		// The owner is compared to the account email ignoring case; attendeeEmail is set only
    		// on a match.
    		if(r.getOwner().equalsIgnoreCase(account.getEmail())) {
    			attendeeEmail = r.getOwner();
    			break;
    		}
    	}

    	// Nothing is sent unless the attendee, event, calendar and message are all known.
    	if(TextUtils.isEmpty(attendeeEmail) || TextUtils.isEmpty(eventId) ||
    			TextUtils.isEmpty(calendarId) || TextUtils.isEmpty(message))
    		return false;

    	String messageEnc64 = Base64.encodeToString(message.getBytes(), Base64.DEFAULT);

    	submitReply(account, attendeeEmail, eventId, calendarId, reply, messageEnc64);
    	// The flag is set right after the request is queued, so any click before the response
    	// arrives is dropped.
    	replyInFlight = true;
    	postInvalidate();	// Force redraw

    	return true;
    }

    /**
     * inviteData is read as a String array of status, event id, calendar id, message, and the
     * account and gid of the card's message, in that order.
     */
    public void setInviteData(Object inviteData) {
        // Expects a String array in the order described above.
        if (inviteData == null) return;
        String[] fields = (String[]) inviteData;

        if (fields != null && fields.length > 0) {
            status =  fields[0];
            eventId = fields[1];
            calendarId = fields[2];
            message = fields[3];
            aid = fields[4];
            gid = fields[5];
            updateStatus(status);
        }
    }

    /**
     * Empty or null status hides the whole bar; any other value shows it with all three answers
     * reset to plain before one is highlighted.
     */
    public void updateStatus(String status) {
        if(!TextUtils.isEmpty(status)) {
            setVisibility(VISIBLE);

            yesView.setBackgroundColor(Color.TRANSPARENT);
            maybeView.setBackgroundColor(Color.TRANSPARENT);
            noView.setBackgroundColor(Color.TRANSPARENT);
            yesView.setTextColor(Color.BLACK);
            maybeView.setTextColor(Color.BLACK);
            noView.setTextColor(Color.BLACK);

            // Status is matched ignoring case; an unknown value leaves the bar visible with no
            // answer highlighted.
            if (status.equalsIgnoreCase("ACCEPTED")) {
                yesView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color_shopping_stack));
                yesView.setTextColor(Color.WHITE);
            } else if (status.equalsIgnoreCase("DECLINED")) {
                noView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color_unread_stack));
                noView.setTextColor(Color.WHITE);
            } else if (status.equalsIgnoreCase("TENTATIVE")) {
                maybeView.setBackgroundColor(getResources().getColor(R.color.dark_bg_color_snoozed_stack));
                maybeView.setTextColor(Color.WHITE);
            }

            // Listeners are attached only when a status is present, so a hidden bar has none set
            // by this method.
            yesView.setOnClickListener(clickListener);
            noView.setOnClickListener(clickListener);
            maybeView.setOnClickListener(clickListener);
        } else {
            setVisibility(GONE);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The tint is drawn only while a reply is pending and is removed by the postInvalidate in
        // the response.
        if(replyInFlight) {
        	canvas.drawColor(highlightColor);
        }
    }


    public void submitReply(Account account, String attendeeEmail, final String eventId, final String calendarId, final int reply, final String requestMessage) {

        // Returns without queuing when the account is missing or disabled or the attendee is
        // empty, and replyInFlight is left unchanged.
        if(account == null || !account.isEnabled() || TextUtils.isEmpty(attendeeEmail))
            return;

        // The stored card that keeps the answer, whichever row this view shows when the reply returns.
        final String cardAid = aid, cardGid = gid;
        // The response arrives through the callback; the arguments passed here are returned in it
        // and are used to match the response to the invite now shown.
        AppGlobals.getSession().getCommandQueue().sendInviteReply(account, attendeeEmail, eventId, calendarId, reply, requestMessage, 
                new MailCallbacks.ProfileCallback() {
            @Override
            public void onInviteReply(boolean success, int error, String attendeeEmail2, int replyType, 
                                  String eventId2, String calendarId2, String firstName, String lastName) {

                // Only an answer the server took is kept.
                if (success)
                    keepStatus(account, cardAid, cardGid, attendeeEmail2, CalendarType.statusName(replyType));

                // Only handle the response for the reply currently shown
                if(!ExtraActionViewHolder.this.attendeeEmail.equalsIgnoreCase(attendeeEmail2)
                        || !ExtraActionViewHolder.this.eventId.equalsIgnoreCase(eventId2) 
                        || !ExtraActionViewHolder.this.calendarId.equalsIgnoreCase(calendarId2))
                    return;
                
                // Request has completed.  Reenable response buttons.
                replyInFlight = false;
                // postInvalidate asks for the redraw without needing to be on the UI thread.
                postInvalidate();	// Force request removing the highlight

                // A refused reply leaves the shown answer as it was.
                if (!success)
                    return;

                // Reply codes map back to the status strings updateStatus compares with; any other
                // code leaves the highlight unchanged.
                switch (replyType) {
                case 1:
                    updateStatus("ACCEPTED");
                    break;
                case 2:
                    updateStatus("DECLINED");
                    break;
                case 3:
                    updateStatus("TENTATIVE");
                    break;
                }
            }
        });
    }

    /**
     * Keeps the answer as the attendee's status in the message's stored event card, which a
     * re-bound row shows. The card's cached model and the account's cached rows are dropped, so
     * they are read again with it.
     */
    private void keepStatus(Account account, String aid, String gid, String attendeeEmail, String status) {
        // Event cards are the rows with card_type "7" for this account and message; selection
        // arguments keep aid and gid out of the SQL text.
        Cursor c = context.getContentResolver().query(CardColumns.contentUri, new String[] { "_id", "card_info", "asset_id" },
                "aid=? AND gid=? AND card_type=?", new String[] { aid, gid, "7" }, null);
        if (c == null)
            return;
        try {
            while (c.moveToNext()) {
                // card_info holds a JSON array of entities; only the first one named "event" is
                // edited, and every attendee whose email matches, ignoring case, gets the new
                // status.
                JSONArray entities = new JSONArray(c.getString(1));
                for (int i = 0; i < entities.length(); i++) {
                    if ("event".equals(entities.getJSONObject(i).optString("entityName"))) {
                        JSONArray attendees = entities.getJSONObject(i).getJSONObject("entityDetails")
                                .getJSONObject("provider").getJSONArray("attendeeList");
                        for (int j = 0; j < attendees.length(); j++)
                            if (attendees.getJSONObject(j).optString("email").equalsIgnoreCase(attendeeEmail))
                                attendees.getJSONObject(j).put("status", status);
                        break;
                    }
                }
                // The whole array is written back for each row, including rows where no event
                // entity was found.
                ContentValues values = new ContentValues();
                values.put("card_info", entities.toString());
                context.getContentResolver().update(CardColumns.contentUri, values, "_id=?", new String[] { c.getString(0) });
                // The asset_id column keys the cached card model, so removing it makes the next
                // read pick up the new card_info.
                MailItemCache.getInstance().remove(c.getString(2));
            }
        } catch (JSONException e) {
            // A JSON error ends the loop, so rows after the one that failed are left unchanged.
            e.printStackTrace();
        } finally {
            c.close();
        }
        // Runs even when no card row was found or changed.
        AppGlobals.getSession().getMessageCache().updateMessage(account, false);
    }
}
