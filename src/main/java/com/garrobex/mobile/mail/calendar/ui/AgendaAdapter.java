/*
 * Feeds a sticky-header list with one section per day of a DayList, each section holding that
 * day's events as rows. The StickyHeader base asks for section and row counts, creates header and
 * row holders, and calls bindSectionHeader and bindItemView, which hands each event to bindEvent
 * to set the background, icon, times, dimming and the next-item countdown. Days with no events get
 * header type 1, a bare Space that is never bound. Row clicks go through AgendaItemHolder: card
 * rows look up their message in the mail provider and open a CardDialogFragment that reports back
 * to the AgendaListener on dismissal, while other rows go straight to onItemClicked.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.agenda.Day;
import com.garrobex.mobile.mail.calendar.agenda.DayList;
import com.garrobex.mobile.mail.calendar.agenda.Event;
import com.garrobex.mobile.mail.stickHeader.StickyHeader;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.CalendarUtils;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.logging.Logger2;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mail.utils.AppBenchmarker;
import com.garrobex.mobile.mail.utils.DbQueryHelper;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.constants.CalendarType;
import com.garrobex.mobile.mailcore.provider.MailProviderContract;

import java.text.SimpleDateFormat;

public class AgendaAdapter extends StickyHeader{

    private AgendaListener listener;
    private FragmentActivity activity;
    private DayList model;
    /**
     * Bounds of the day on which the adapter was built. bindEvent uses them to keep an all-day
     * event lying inside that day from being dimmed; nothing in this class moves them to a later
     * day.
     */
    private long dayStartMillis = DateTimeUtils.startOfDay(System.currentTimeMillis());
    private long dayEndMillis = DateTimeUtils.endOfDay(System.currentTimeMillis());
    
    /**
     * The colors are read once in the constructor and shared by every bind.
     */
    private int dimmedColor;
    private int whiteColor;
    private int itemColor;
    private int itemPressedColor;
    private int headerTextColor;
    /**
     * Set by the first bound event row so that the "agendaview" benchmark session is ended once
     * per adapter.
     */
    boolean loggedView=false;


    /**
     * dimmedColor comes from Utils.withAlpha applied to white with 30f, and is used for rows that
     * have ended.
     */
    public AgendaAdapter(FragmentActivity activity, AgendaListener listener, DayList model) {
        this.activity = activity;
        this.listener = listener;
        this.model = model;
        
        // Enables the static Logger2.logger before any bind writes trace lines.
        Logger2.logger.setEnabled(true);

        whiteColor = activity.getResources().getColor(R.color.white);
        dimmedColor = Utils.withAlpha(whiteColor, 30f);
        itemColor = activity.getResources().getColor(R.color.agenda_item_color);
        itemPressedColor = activity.getResources().getColor(R.color.agenda_item_color_pressed);
        headerTextColor = activity.getResources().getColor(R.color.agenda_header_text_color);
    }

    @Override
    public int getSectionCount() {
        return model.getDayCount();
    }

    
    static void logTrace(String log){
    	Logger2.debug(log);
    }

    /**
     * A null holder or event skips all binding except the two trace lines. The background and icon
     * are set first, then the time texts, text colors, title, notes, the bars and the countdown.
     */
    public void bindEvent(AgendaItemHolder holder, Event event) {
    	logTrace("onBindViewHolder");
        if (null != holder && event != null) {
            // ownerId is used as the row's color, painted on colorBar further down.
            int color = event.ownerId;
            long now = System.currentTimeMillis();
            long startTime = event.startMillis;
            long endTime = event.endMillis;
            
            // The click handler compares eventType with CalendarType.CARD to choose between the
            // card dialog and onItemClicked.
            holder.eventType = event.colorIndex;
            // A card row's path is its card id (event_id: /aid/gid[/slot]/type); other rows keep the rid.
            holder.itemPath = event.colorIndex == CalendarType.CARD ? event.type : event.label;
            holder.itemId = event.eventId;
            holder.itemKind = event.type;
            
            boolean expired = false;
            holder.titleView.setVisibility(View.VISIBLE);
            
            if (event.colorIndex == CalendarType.CARD) {
                // the card type is the last segment of the path
                int idx = holder.itemPath.lastIndexOf("/");
                if(idx != -1){
                	// For example, a path ending in "/8" gives type 8, which selects the event
                	// colors and the reservation icon. A last segment that is not a number makes
                	// Integer.parseInt throw, and nothing here catches it.
                	int type = Integer.parseInt(holder.itemPath.substring(idx+1));

	                // colorsForType returns {normal, pressed}; a type it does not list keeps the
	                // default agenda item colors.
	                int[] colors = colorsForType(type);
	                Drawable drawable = BackgroundDrawables.createPressableDrawable(colors[0], colors[1]);
	                holder.itemView.setBackground(drawable);
	                // setIconForType parses the type again from the same path.
	                setIconForType(holder.iconView, holder.itemPath);
	
	                switch (type) {
	                    case 1:
	                        // The replacement is written back into the Event object, so it
	                        // outlives this view.
	                        event.title = event.title.replace(">", activity.getString(R.string.travel_between_two));
	                        break;
	                    case 4:
	                        // A type 4 card is dimmed as soon as its start has passed, whatever
	                        // its end time.
	                        if (startTime < System.currentTimeMillis()) {
	                            expired = true;
	                        }
	                        break;
	                }
                }

            } else {
                // Rows that are not cards never show an icon.
                holder.iconView.setVisibility(View.GONE);

                Drawable drawable;
                // Priority 3 is checked first, so it wins over a reminder event.
                if (event.priority == 3) {
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_maybe_drawable);
                    drawable = BackgroundDrawables.createRippleForDrawable(drawable, itemPressedColor);
                } else if (event.reminder == true && event.priority == 0) {
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_need_action_drawable);
                    drawable = BackgroundDrawables.createRippleForDrawable(drawable, itemPressedColor);
                } else {
                    drawable = BackgroundDrawables.createPressableDrawable(itemColor, itemPressedColor);
                }

                holder.itemView.setBackground(drawable);
            }

            // Time cases: an all-day event shows the all-day text alone; start and end both
            // positive show both; a positive start with end 0 or less shows only the start; any
            // other case hides both time views.
            if (event.allDay) {
                holder.startTimeView.setVisibility(View.VISIBLE);
                holder.startTimeView.setText(activity.getString(R.string.all_day_event));
                holder.endTimeView.setVisibility(View.GONE);
            } else if (startTime > 0 && endTime > 0) {
                holder.startTimeView.setVisibility(View.VISIBLE);
                holder.endTimeView.setVisibility(View.VISIBLE);
                holder.startTimeView.setText(formatStartTime (startTime) );
                holder.endTimeView.setText(formatEndTime (endTime) );
            } else if (startTime > 0 && endTime <= 0) {
                holder.startTimeView.setVisibility(View.VISIBLE);
                holder.endTimeView.setVisibility(View.GONE);
                holder.startTimeView.setText(formatStartTime (startTime) );
            } else {
                holder.startTimeView.setVisibility(View.GONE);
                holder.endTimeView.setVisibility(View.GONE);
            }

            // True only for an all-day event that lies wholly between dayStartMillis and
            // dayEndMillis.
            boolean allDayToday = event.allDay && event.startMillis >= dayStartMillis && event.endMillis <= dayEndMillis;

            // A row dims if its non-zero end is before now and it is not all-day today, or if it
            // is an expired type 4 card. For example, a timed event ending at 10:00 and bound at
            // 11:00 dims, while an event with endMillis 0 is never dimmed by the end check.
            if ((endTime < System.currentTimeMillis() && !allDayToday && endTime != 0) || expired) {
                holder.startTimeView.setTextColor(dimmedColor);
                holder.endTimeView.setTextColor(dimmedColor);
                holder.titleView.setTextColor(dimmedColor);
                holder.descriptionView.setTextColor(dimmedColor);
                holder.iconView.setAlpha(0.3f);
            } else {
                holder.startTimeView.setTextColor(whiteColor);
                holder.endTimeView.setTextColor(whiteColor);
                holder.titleView.setTextColor(whiteColor);
                holder.descriptionView.setTextColor(whiteColor);
                holder.iconView.setAlpha(1f);
            }

            holder.titleView.setText(event.title);

            // Empty or null notes hide both the description and the spacer above it.
            if (TextUtils.isEmpty(event.notes)) {
                holder.middleSpace.setVisibility(View.GONE);
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.middleSpace.setVisibility(View.VISIBLE);
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.descriptionView.setText(event.notes);
            }

            holder.colorBar.setBackgroundColor(color);

            // Both ends are inclusive. With endMillis 0, now can never be at or before the end, so
            // the bar stays hidden. INVISIBLE keeps the bar's space in the layout.
            boolean nowInRange = now >= startTime && now <= endTime;
            holder.todayBar.setVisibility(nowInRange ? View.VISIBLE : View.INVISIBLE);
            
            // Only a selected event shows the current clock time and the minutes left until its
            // start.
            if(event.selected){
            	holder.nextItemInfo.setVisibility(View.VISIBLE);
            	// formatStartTime is reused here to format the current time.
            	CharSequence itemTime = this.formatStartTime((System.currentTimeMillis()));
            	holder.nextItemTimeView.setText(itemTime);
            	now = System.currentTimeMillis();
            	long eventDeltaMillis = event.startMillis - now;
            	// Integer division truncates toward zero, so a start 90,500 ms away gives 1
            	// minute. A start that has already passed gives zero or a negative count.
            	long eventDeltaMinutes = eventDeltaMillis / DateUtils.MINUTE_IN_MILLIS;
            	
            	String txt = CalendarUtils.formatMinutesBefore(eventDeltaMinutes);

            	holder.nextItemTextView.setText(txt);
            }else{
            	holder.nextItemInfo.setVisibility(View.GONE);
            }
        }
        logTrace("end onBindViewHolder");
    }

	@Override
	public int getItemCountInSection(int section) {
		return model.getEventCount(section);
	}

	@Override
	public boolean hasHeader(int section) {
		// Every section has a header and none has a footer; empty days still get a header of type
		// 1.
		return true;
	}

	@Override
	public boolean hasFooter(int section) {
		return false;
	}
	@Override
	public com.garrobex.mobile.mail.stickHeader.StickyHeader.StickyHeaderView createHeaderHolder(ViewGroup parent, int type){
		return createSectionHeaderHolder(parent, type);
	}

	@Override
	public com.garrobex.mobile.mail.stickHeader.StickyHeader.StickyHeaderPosition createItemHolder(ViewGroup parent, int type){
		AgendaItemHolder holder = null;
    	logTrace("onCreateViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agenda_item, parent, false);
        holder = new AgendaItemHolder(view);
        logTrace("end onCreateViewHolder");
        return holder;
	}
	
	
	/**
	 * Type 1 wraps an empty Space. Because a Space has no matching child ids, the holder's
	 * TextView fields are null, and that is why bindSectionHeader must skip type 1.
	 */
	public SectionHeaderHolder createSectionHeaderHolder(ViewGroup parent, int type){
		AgendaAdapter.SectionHeaderHolder holder;
		
		if(type == 1){
			holder = new SectionHeaderHolder( new Space(parent.getContext()));
		}else{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_agenda_event_section_header, parent, false);
			holder = new SectionHeaderHolder( view);
		}
		return holder;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void bindItemView(StickyHeaderPosition headerPosition, int section,int pos, int overallPosition) {
		Day day = model.getDay(section);
		if(headerPosition instanceof AgendaItemHolder){
			bindEvent((AgendaItemHolder)headerPosition, day.getEvent(pos));
			if(!this.loggedView){
				loggedView = true;
				AppBenchmarker.getInstance().endSession("agendaview");
			}
		}
		
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public void bindSectionHeader(StickyHeaderView headerViewHolder, int section,int type) {

		if(type != 1){
		Day day = model.getDay(section);
		SectionHeaderHolder holder = (SectionHeaderHolder)headerViewHolder;
    	
        holder.relativeDateView.setText(day.getShortLabel());

        // Today's header uses the today color for the relative label and white for the date; other
        // days use headerTextColor for both.
        if (DateTimeUtils.isToday(day.getTimeMillis())) {
            holder.relativeDateView.setTextColor(activity.getResources().getColor(R.color.agenda_text_today_color));
            holder.actualDateView.setTextColor(activity.getResources().getColor(R.color.white));
        } else {
            holder.relativeDateView.setTextColor(headerTextColor);
            holder.actualDateView.setTextColor(headerTextColor);
        }

        // The long label goes through Html.fromHtml, so any markup in it is rendered, not shown as
        // text.
        holder.actualDateView.setText(Html.fromHtml(day.getLongLabel().toString()));
        holder.rootView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
		}
	}
	
	/**
	 * Picks the 24-hour or the 12-hour pattern string from the device setting and builds a new
	 * SimpleDateFormat in the default locale and time zone on each call.
	 */
	private CharSequence formatStartTime (long startTime) {
		String prefFormat = AppGlobals.getString2( DateTimeUtils.is24HourFormat() ?
    			R.string.time_format_card_24hr : R.string.time_format_card);
    	SimpleDateFormat format = new SimpleDateFormat(prefFormat );
        return format.format(startTime);
	}
	
	/**
	 * Uses the same pattern as formatStartTime; only the time being formatted differs.
	 */
	private CharSequence formatEndTime (long endTime) {
		String prefFormat = AppGlobals.getString2( DateTimeUtils.is24HourFormat() ?
    			R.string.time_format_card_24hr : R.string.time_format_card);
    	SimpleDateFormat format = new SimpleDateFormat(prefFormat);
        return  format.format(endTime );
	}
	
	/**
	 * The icon is hidden for an empty path, a path without "/", or an unlisted type such as 6. A
	 * non-numeric last segment throws from parseInt.
	 */
	private void setIconForType(ImageView iconView, String path) {
        if (!TextUtils.isEmpty(path)) {
            iconView.setVisibility(View.VISIBLE);
            int idx = path.lastIndexOf("/");
            if(idx!=-1){
                iconView.setVisibility(View.VISIBLE);
                switch (Integer.parseInt(path.substring(idx+1))) {
                    case 1:
                        iconView.setImageResource(R.drawable.ic_card_flight_agenda);
                        break;
                    case 2:
                        iconView.setImageResource(R.drawable.ic_card_train);
                        break;
                    case 3:
                        iconView.setImageResource(R.drawable.ic_card_carrental);
                        break;
                    case 4:
                        iconView.setImageResource(R.drawable.ic_card_hotel);
                        break;
                    case 5:
                        iconView.setImageResource(R.drawable.ic_card_shopping);
                        break;
                    case 7:
                        iconView.setImageResource(R.drawable.ic_card_event);
                        break;
                    case 8:
                        iconView.setImageResource(R.drawable.ic_card_reservation);
                        break;
                    default:
                        iconView.setVisibility(View.GONE);
                }
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
	
	
	@Override
	public int getItemType(int position){
		// Here position is used as a day index. A day with no events maps to type 1 so that its
		// header becomes a Space; other days keep the base type.
		return model.getDay(position).getEventCount() == 0 ? 1 : super.getItemType(position);
	}

    /**
     * Types 1 to 4 map to the travel colors, 5 to shopping, and 7 and 8 to event; any other type
     * keeps the default item colors. The locals shadow the fields so the defaults start from them.
     */
    private int[] colorsForType(int type) {
        int itemColor = this.itemColor;
        int itemColorPressed = itemPressedColor;

        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
                itemColor = activity.getResources().getColor(R.color.travel_item_color);
                itemColorPressed = activity.getResources().getColor(R.color.travel_item_color_pressed);
                break;
            case 5:
                itemColor = activity.getResources().getColor(R.color.shopping_item_color);
                itemColorPressed = activity.getResources().getColor(R.color.shopping_item_color_pressed);
                break;
            case 7:
            case 8:
                itemColor = activity.getResources().getColor(R.color.event_item_color);
                itemColorPressed = activity.getResources().getColor(R.color.event_item_color_pressed);
                break;
        }

        int[] result = {itemColor, itemColorPressed};
        return result;
    }

    /**
     * When the card dialog is dismissed, its ids are passed on to onEventSelected with the type
     * fixed at 11 instead of the card type that opened it.
     */
    private void showEventDialog(int aid, int lid, int type, String folderName, String threadId) {
        CardDialogFragment cardDialogFragment = CardDialogFragment.newInstance(aid, lid, type, folderName, threadId);
        cardDialogFragment.setDismissListener(new CardDialogFragment.OnCardDismissListener() {
            @Override
            public void onCardDismissed(int aid, int lid, String folderName, String threadId) {
                if (listener != null) {
                    listener.onEventSelected(aid, lid, 11, folderName, threadId);
                }
            }
        });
        cardDialogFragment.show(activity.getSupportFragmentManager(), "lifecycle");
    }

   

    /**
     * Wraps either the inflated header layout or a Space; for a Space both TextView fields are
     * null.
     */
    public class SectionHeaderHolder extends StickyHeaderView {

        View rootView;
        TextView relativeDateView;
        TextView actualDateView;

        public SectionHeaderHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            relativeDateView = (TextView) itemView.findViewById(R.id.agenda_relative_date);
            actualDateView = (TextView) itemView.findViewById(R.id.agenda_actual_date);
        }
    }

    
    public interface AgendaListener {

    	void onEventSelected(int aid, int lid, int type, String folderName, String threadId);
    	void onItemClicked(int type, String id, String itemKind);
    	void onRefresh();
    }

    /**
     * Besides its views, the holder keeps the eventType, itemPath, itemId and itemKind copied by
     * bindEvent, so a click acts on the event bound last.
     */
    public class AgendaItemHolder extends StickyHeader.StickyHeaderPosition {

        TextView startTimeView;
        TextView endTimeView;
        TextView titleView;
        TextView descriptionView;
        View todayBar;
        View colorBar;
        View headerView;
        View itemView;
        ImageView iconView;
        View middleSpace;
        View nextItemInfo;
        TextView nextItemTimeView;
        TextView nextItemTextView;
        
        
        int eventType;
        String itemPath;
        int itemId;
        String itemKind;

        public AgendaItemHolder(View view) {
            super(view);

            startTimeView = (TextView) view.findViewById(R.id.agenda_start_time);
            endTimeView = (TextView) view.findViewById(R.id.agenda_end_time);
            titleView = (TextView) view.findViewById(R.id.agenda_title);
            descriptionView = (TextView) view.findViewById(R.id.agenda_description);
            todayBar = view.findViewById(R.id.today_bar);
            colorBar = view.findViewById(R.id.agenda_color);
            headerView = view.findViewById(R.id.agenda_header_view);
            itemView = view.findViewById(R.id.agenda_item_view);
            iconView = (ImageView) view.findViewById(R.id.agenda_icon);
            middleSpace = view.findViewById(R.id.middle_space);
            nextItemInfo = view.findViewById(R.id.agenda_next_item_info);
            nextItemTimeView = (TextView) view.findViewById(R.id.next_item_time);
            nextItemTextView = (TextView) view.findViewById(R.id.next_item_text1);

            // The listener reads the holder fields when the click happens, not when it is
            // attached.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Every click first clears the logger and asks the listener to refresh, before
                	// either branch runs.
                	Logger2.logger.clear();
                	listener.onRefresh(); 
                	if(eventType==CalendarType.CARD){
                	 
                    if (listener != null) {
                    	
                    	// account id, message gid and card type
                    	int[] info = AppGlobals.getSession().getCalendarManager().getReminderScheduler().parseCardId(itemPath);
                    	
                    	// The lookup goes ahead only when the parsed id has a nonzero aid and gid;
                    	// info[2] becomes the dialog's type.
                    	if(info.length>0 && info[0]!=0 && info[1]!=0){

                        String threadId =  DbQueryHelper.getThreadIdForGid(activity, info[0], info[1]);
                        // The selection is built by formatting the two integers into the SQL text
                        // and is passed as the query selection with no arguments.
                        String sel = String.format("SELECT  " +
        									"messages._id, " +
        									"messages.lid, " +
        									"messages.folder_name " +
        									"FROM messages " +
        									"WHERE messages.aid=%s AND messages.gid=%s",
        									info[0], info[1]);

        		        Cursor cursor = null;
        		        
        		        try {
        		            cursor = activity.getContentResolver().query(MailProviderContract.MessageColumns.contentUri, null,
        		                    sel, null, null);
        		            
        		            // Only the first matching message is used to open the dialog.
        		            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
        		            	
        		            	int aid = info[0];
        		            	int lid = cursor.getInt (cursor.getColumnIndex ("lid"));
            	             	String folderName = cursor.getString (cursor.getColumnIndex("folder_name"));
            	             	showEventDialog(aid, lid, info[2], folderName,  threadId);
        		            }

        		        } catch (Exception e) {
        		            // Any failure in the lookup is printed and no dialog opens; the
        		            // finally block still closes the cursor.
        		            e.printStackTrace();
        		        } finally {
        		            if (cursor != null) {
        		                cursor.close();
        		            }
        		        }
                    	}
                    }
                }else{
                	// Rows that are not cards report a click only when itemKind is not empty.
                	if (activity != null  && ! TextUtils.isEmpty(itemKind)) {
                		listener.onItemClicked(itemId, itemKind, itemPath);
                	}
                }
                }
                
              });
            
        }
    }
}
