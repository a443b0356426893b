/*
 * Shows CardMeta entries in a mini menu list, inflating one row layout and caching its four views
 * in an ItemHolder on the row's tag, so recycled rows skip the lookups. An expanded entry is drawn
 * as a divider only. Any other entry shows its label, an optional icon and a submenu marker when
 * selected.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.CardMeta;

import java.util.List;

public class MiniMenuAdapter extends ArrayAdapter<CardMeta> {
	Context context; 
	LayoutInflater inflater;

	public MiniMenuAdapter(Context context, int resource,
			int textViewResourceId, List<CardMeta> items) {
		super(context, resource, textViewResourceId, items);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		ItemHolder holder;
		CardMeta item;
		
		if (convertView == null) {						
			convertView = inflater.inflate(R.layout.message_mini_menu_item_layout, null);
			holder = new ItemHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder) convertView.getTag();
		}
		
		item = getItem(position);
		
		// Both branches set the visibility of all four views, because a recycled row may still
		// show the state of the entry it last displayed.
		if(item.isExpanded()){
			holder.divider.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.GONE);
			holder.label.setVisibility(View.GONE);
			holder.submenuIcon.setVisibility(View.GONE);
		}else{
			holder.divider.setVisibility(View.GONE);
		
			// getCount is passed on as an image resource id. At 0 or less, the icon is hidden.
			if(item.getCount()>0){
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(item.getCount());
			}else{
				holder.icon.setVisibility(View.GONE);
			}
	    	
	    	holder.label.setVisibility(View.VISIBLE);
	    	holder.label.setText(item.getName());
	    	
	    	if(item.isSelected()){ 
	    		holder.submenuIcon.setVisibility(View.VISIBLE);
	    	}else{	    		
	    		holder.submenuIcon.setVisibility(View.GONE);
	    	}
		}

		return convertView;
	}
	
	/**
	 * Holds the views found in one row, so getView does not call findViewById again when the row
	 * is reused.
	 */
	private class ItemHolder{
		ImageView icon;
		TextView label;
		ImageView submenuIcon;
		ImageView divider;
		
		ItemHolder(View v){
			icon = (ImageView) v.findViewById(R.id.message_mini_menu_item_image);
			label = (TextView) v.findViewById(R.id.message_mini_menu_item_name);
			submenuIcon = (ImageView) v.findViewById(R.id.message_mini_menu_submenu_image);
			divider = (ImageView) v.findViewById(R.id.message_mini_menu_item_divider);
		}
	}
	
}
