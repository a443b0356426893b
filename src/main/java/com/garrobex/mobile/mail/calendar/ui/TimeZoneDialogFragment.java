/*
 * Lets the user pick a time zone by typing into an auto-complete field inside an alert dialog.
 * Each valid zone ID becomes an item that holds its display name, the current time there with its
 * whole-hour GMT offset, and the city part of the ID. The adapter matches typed text against those
 * fields without regard to case and shows only the matches. Choosing a match passes its TimeZone
 * to the registered listener and closes the dialog.
 */
package com.garrobex.mobile.mail.calendar.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.utils.DateTimeUtils;
import com.garrobex.mobile.mailcore.constants.CalendarType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class TimeZoneDialogFragment extends com.garrobex.mobile.mail.ui.BaseDialogFragment
{
	/**
	 * City is the text after the last slash, e.g. America/New_York gives New_York; an ID without a
	 * slash, such as UTC, is used whole.
	 */
	class TimeZoneItem
	{
		String id;
		String displayName;
		String timeText;
		String city;

		public TimeZoneItem(String argTimeZoneId, String argDisplayName, String argTimeText)
		{
			id = argTimeZoneId;
			displayName = argDisplayName;
			timeText = argTimeText;

			int pos = id.lastIndexOf("/");
			city = (pos == -1) ? id : id.substring(pos + 1);
		}

	}

	//
	// Appends value to sb, left-padded with zeros up to count digits.
	//
	private static void appendPadded(StringBuilder sb, int count, int value)
	{
		String string = Integer.toString(value);
		// The loop bound goes to zero or below when the value already has enough digits, e.g. 5
		// with count 2 gives 05, but 123 with count 2 adds no zeros and gives 123.
		for (int i = 0; i < count - string.length(); ++i)
		{
			sb.append('0');
		}
		sb.append(string);
	}

	private OnTimeZoneSelectedListener listener;

	public void setOnTimeZoneSelectedListener(OnTimeZoneSelectedListener listener)
	{
		this.listener = listener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The items are built once each time the dialog is created, so the times shown are those
		// at the moment the dialog opened.
		String[] myTimezones = TimeZone.getAvailableIDs();

		ArrayList<TimeZoneItem> initialSuggestions = new ArrayList<TimeZoneItem>();

		StringBuilder sb;
		int gmtOffset;
		String gmtString;

		// Chooses the 24-hour or 12-hour card time pattern to match the device setting; one
		// formatter is reused, with its zone reset for each ID.
		String timestampFormat = AppGlobals.getString2(DateTimeUtils.is24HourFormat() ?
				R.string.time_format_card_24hr : R.string.time_format_card);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timestampFormat);

		for (String myTimezoneId : myTimezones)
		{
			if (CalendarType.isValidTimeZoneId(myTimezoneId))
			{
				TimeZone tz = TimeZone.getTimeZone(myTimezoneId);

				//
				// Determine the offset of the current time zone.
				//
				gmtOffset = tz.getRawOffset() / 60000;
				// The raw offset ignores daylight saving and is converted from milliseconds to
				// minutes above. A negative value flips the sign character and is made positive,
				// e.g. -18000000 ms is -300 minutes, giving '-' and 300.
				char sign = '+';
				if (gmtOffset < 0)
				{
					sign = '-';
					gmtOffset = -gmtOffset;
				}
				sb = new StringBuilder(9);
				sb.append("GMT");
				sb.append(sign);
				// Only whole hours are kept, e.g. 300 minutes gives GMT-05; a 330-minute offset
				// also prints GMT+05 because the remaining 30 minutes are dropped.
				appendPadded(sb, 2, gmtOffset / 60);

				gmtString = sb.toString();

				simpleDateFormat.setTimeZone(tz);
				//Current time in the zone followed by its GMT offset in whole hours, e.g. GMT+05
				String timestamp = simpleDateFormat.format(System.currentTimeMillis()) + " " + gmtString;

				initialSuggestions.add(new TimeZoneItem(myTimezoneId, tz.getDisplayName(), timestamp));
			}
		}

		final AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(getActivity());

		autoCompleteTextView.setHint(R.string.hint_time_zone);
		autoCompleteTextView.setBackgroundColor(getResources().getColor(R.color.agenda_background_color));
		autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.dark_compose_hint_text_color));
		autoCompleteTextView.setTextColor(getResources().getColor(R.color.dark_settings_header_text_color));

		// The adapter shows this same list object and keeps its own copy as the source for
		// filtering.
		final TimeZoneAdapter adapter = new TimeZoneAdapter(initialSuggestions);

		autoCompleteTextView.setAdapter(adapter);
		autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes the filtered visible list, not the full list. Without a
				// listener the click does nothing and the dialog stays open.
				if (listener != null)
				{
					TimeZoneItem item = adapter.getItemAt(position);
					listener.onTimeZoneSelected(TimeZone.getTimeZone(item.id));

					dismiss();
				}
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DarkAltoAlertDialogStyle);
		alertDialogBuilder.setView(autoCompleteTextView);

		alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
			}

		});

		alertDialogBuilder.setCancelable(true);

		AlertDialog timeZoneDialog = alertDialogBuilder.create();

		return timeZoneDialog;
	}

	class TimeZoneAdapter extends BaseAdapter implements Filterable
	{
		private ArrayList<TimeZoneItem> visibleItems;
		private ArrayList<TimeZoneItem> allItems;

		private Filter filter = new TimeZoneFilter();

		public TimeZoneAdapter(ArrayList<TimeZoneItem> allItems)
		{
			// visibleItems is the caller's list, cleared and refilled by each filter pass.
			// allItems is a private snapshot that filtering always searches, so a wider query can
			// bring back items that a narrower one removed.
			visibleItems = allItems;
			this.allItems = new ArrayList<>(visibleItems);
		}

		@Override
		public int getCount()
		{
			return visibleItems.size();
		}

		public TimeZoneItem getItemAt(int index)
		{
			return visibleItems.get(index);
		}

		@Override
		public Object getItem(int index)
		{
			return getItemAt(index);
		}

		@Override
		public long getItemId(int index)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			TimeZoneViewHolder holder;

			// New rows keep their holder as a tag, so recycled views skip the view lookups.
			if (view == null)
			{
				view = LayoutInflater.from(TimeZoneDialogFragment.this.getContext()).inflate(R.layout.layout_timezone_item, null);
				holder = new TimeZoneViewHolder(view);
				view.setTag(holder);
			}
			else
			{
				holder = (TimeZoneViewHolder) view.getTag();
			}

			if (holder != null)
			{
				view.setBackgroundColor(Color.LTGRAY);

				TimeZoneItem item = visibleItems.get(position);

				if (item != null)
				{

					holder.nameView.setText(item.displayName);
					holder.timeView.setText(item.timeText);
					holder.countryView.setText(item.city);
				}
			}

			return view;
		}

		@Override
		public Filter getFilter()
		{
			return filter;
		}

		class TimeZoneViewHolder
		{
			TextView nameView;
			TextView timeView;
			TextView countryView;

			public TimeZoneViewHolder(View view)
			{
				nameView = (TextView) view.findViewById(R.id.timezone_name);
				timeView = (TextView) view.findViewById(R.id.timezone_time);
				countryView = (TextView) view.findViewById(R.id.timezone_country);
			}
		}

		private class TimeZoneFilter extends Filter
		{

			/**
			 * Runs on the filter's worker thread and only reads allItems, which is never changed
			 * after construction. A null or empty constraint gives an empty result, so clearing
			 * the field empties the list.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();

				ArrayList<TimeZoneItem> tempList = new ArrayList<TimeZoneItem>();

				if (constraint != null)
				{
					String filterText = constraint.toString();
					String tzId;
					String tzComplexId;
					String tzCity;
					String tzTimestamp;

					if (!TextUtils.isEmpty(filterText))
					{
						filterText = filterText.toLowerCase();

						for (TimeZoneItem tz : allItems)
						{
							tzId = tz.displayName.toLowerCase();
							tzComplexId = tz.id.toLowerCase();
							tzCity = tz.city.toLowerCase();
							tzTimestamp = tz.timeText.toLowerCase();

							// A match is a case-insensitive substring of the display name, city,
							// time text or full ID, e.g. typing gmt+05 matches every zone whose
							// whole-hour offset is +5.
							if (tzId.contains(filterText) || tzCity.contains(filterText) || tzTimestamp.contains(filterText) || tzComplexId.contains(filterText))
							{
								tempList.add(tz);
							}
						}
					}
				}

				results.values = tempList;
				results.count = tempList.size();

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread. The list is cleared before the copy so no earlier matches
				// remain, and the view is told to redraw even when nothing matched.
				visibleItems.clear();

				if (results.count > 0)
				{
					visibleItems.addAll((ArrayList<TimeZoneItem>) results.values);
				}

				notifyDataSetChanged();
			}
		}
	}

	public interface OnTimeZoneSelectedListener
	{
		public void onTimeZoneSelected(TimeZone timeZone);
	}
}
