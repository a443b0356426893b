/*
 * Drives a RecyclerView row of day cells backed by a DayList, each showing the day name, date, an
 * event dot, a weight graph and an optional icon. A click tells the HeaderClickListener the
 * position, stores the clicked Day as the selection, and posts a refresh of the old and new cells
 * so the highlight moves. The selection is held as a Day object and turned back into a position
 * with indexOfDay. The first bind that finds a laid-out cell reports the height once through
 * onHeaderSelected. setHeaderWidth must come before cells are created, since creating and binding
 * both apply it as the minimum width.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.calendar.agenda.Day;
import com.garrobex.mobile.mail.calendar.agenda.DayList;
import com.garrobex.mobile.mail.ui.dashboard.AgendaGraphView;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mail.widget.AolCustomTextView;

public class AgendaHeaderAdapter extends RecyclerView.Adapter<AgendaHeaderAdapter.HeaderHolder> {

    private Context context;
    private DayList model;
    private Day selectedSection;
    /**
     * The click and height callbacks go through this field.
     */
    private HeaderClickListener agendaAdapter;
    /**
     * Stays 0 until setHeaderWidth is called, in which case cells get no minimum width.
     */
    private int headerWidth;
    /**
     * Stays 0 until a bound cell has been measured; once it is nonzero the height is not reported
     * again.
     */
    private int headerHeight;


    @Override
    public HeaderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final HeaderHolder holder, final int position) {
        bindHeader(holder, position);
    }
    

    public void setHeaderWidth(int width) {
        this.headerWidth = width;
    }


    public int getHeaderWidth() {
        return headerWidth;
    }
    
    public int getHeaderHeight(){
    	return this.headerHeight;
    }


    public AgendaHeaderAdapter(Context context, DayList model, HeaderClickListener listener) {
        this.context = context;
        this.model = model;
        this.agendaAdapter = listener;
    }

    public HeaderHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.agenda_header_item, parent, false);
        view.setMinimumWidth(headerWidth);
        return new HeaderHolder(view);
    }

    public void bindHeader(final HeaderHolder holder, final int position) {
        if (null != holder) {
            final Day day = model.getDay(position);
            holder.itemView.setMinimumWidth(headerWidth);
            holder.dayNameView.setText(day.getDayName());
            // Appending "" turns the int day of the month into text for setText.
            holder.dateView.setText(day.getDayOfMonth()+"");
            holder.dotView.setVisibility(day.getEventCount() > 0 ? View.VISIBLE : View.INVISIBLE);
            holder.graphView.setGraphValues(day.getWeights());

            int resId = day.getIconResId();
            // A resource id of 0 or less means no icon: the image is cleared and the view removed
            // from the layout.
            if (resId > 0) {
                Drawable icon = context.getResources().getDrawable(resId);
                holder.iconView.setImageDrawable(icon);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setImageResource(android.R.color.transparent);
                holder.iconView.setVisibility(View.GONE);
            }

            if (DateTimeUtils.isToday(day.getTimeMillis())) {
                holder.dayNameView.setTextColor(context.getResources().getColor(R.color.white));
                holder.dateView.setTextColor(context.getResources().getColor(R.color.agenda_text_today_color));
                holder.dayNameView.loadTypefaceByName(context, context.getString(R.string.roboto_black), context.getString(R.string.customFontType_regular));
                holder.dateView.loadTypefaceByName(context, context.getString(R.string.roboto_black), context.getString(R.string.customFontType_regular));
            } else {
                holder.dayNameView.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));
                holder.dateView.setTextColor(context.getResources().getColor(R.color.white));
                holder.dayNameView.loadTypefaceByName(context, context.getString(R.string.roboto_medium), context.getString(R.string.customFontType_regular));
                holder.dateView.loadTypefaceByName(context, context.getString(R.string.roboto_medium), context.getString(R.string.customFontType_regular));
            }

            // Compared by identity with the stored Day, not by date.
            if (day == this.selectedSection) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.agenda_header_selected_background));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agendaAdapter.onHeaderClick(holder.getAdapterPosition());
                    // Read before selectSection replaces the selection, so it still holds the old
                    // position.
                    final int previous = getSelectedPosition();
                    selectSection(position);
                    // The refresh runs in a later message-loop pass, not inside the click
                    // callback. The clicked item and the previously selected item are refreshed here.
                    holder.itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 means nothing was selected before; a repeated click on the same
                            // cell is refreshed only once.
                            if (previous >= 0 && previous != position) {
                                notifyItemChanged(previous);
                            }
                            notifyItemChanged(position);
                        }
                    });
                }
            });
            
            // report the header height, including its margins, once it has been laid out
            if(headerHeight == 0 && holder.itemView.getHeight()>0){
            	// For example, a measured height of 120 px with an 8 px margin reports 120 + 8 * 2
            	// = 136.
            	headerHeight = holder.itemView.getHeight() + 
            					 context.getResources().getDimensionPixelSize(R.dimen.dashboard_agenda_header_item_margin)*2;
            	agendaAdapter.onHeaderSelected(headerHeight);
            	
            }
        }
    }

    @Override
    public int getItemCount() {
        return model.getDayCount();
    }

    /**
     * Stores the Day at pos but does not refresh any cell; the click handler posts the refreshes.
     */
    public void selectSection(int pos) {
        if (selectedSection != model.getDay(pos)) {
            selectedSection = model.getDay(pos);
        }
    }

    public int getSelectedPosition() {
        // Returns -1 when nothing is selected, otherwise whatever indexOfDay gives for the stored
        // Day.
        return selectedSection != null ? model.indexOfDay(selectedSection) : -1;
    }


    public static class HeaderHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public AolCustomTextView dayNameView;
        public AolCustomTextView dateView;
        public TextView dotView;
        public AgendaGraphView graphView;
        public ImageView iconView;

        public HeaderHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            dayNameView = (AolCustomTextView) itemView.findViewById(R.id.dayNameView);
            dateView = (AolCustomTextView) itemView.findViewById(R.id.dateView);
            dotView = (TextView) itemView.findViewById(R.id.dotView);
            graphView = (AgendaGraphView) itemView.findViewById(R.id.agendaGraph);
            iconView = (ImageView) itemView.findViewById(R.id.dayIcon);
        }
    }

    public interface HeaderClickListener {
        void onHeaderClick(int position);
        void onHeaderSelected(int height);
    }
}
