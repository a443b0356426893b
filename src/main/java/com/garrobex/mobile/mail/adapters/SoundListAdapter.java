/*
 * Fills list rows of NamedUri entries with each entry's title and, for selected entries only, a
 * check icon tinted with the mail purple colour. Rows are reused, and each one carries its
 * SoundViewHolder as its tag.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.NamedUri;
import com.garrobex.mobile.mail.utils.BackgroundDrawables;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.List;

public class SoundListAdapter extends ArrayAdapter<NamedUri> {

  private Context                 context;
  private int              layoutResourceId;

  private List<NamedUri>                   items = null;

  public SoundListAdapter(Context context, int layoutResourceId, int textViewResourceId, List<NamedUri> objects) {
    super(context, layoutResourceId, textViewResourceId, objects);

    this.items = objects;
    this.context = context;

    this.layoutResourceId = layoutResourceId;
  }

  @Override
  public View getView(int position, View row, ViewGroup parent) {

    SoundViewHolder holder = null;

    if (row == null) {
      LayoutInflater inflater = LayoutInflater.from(context);
      row = inflater.inflate(layoutResourceId, parent, false);
    }

    // A row's holder is created the first time it is bound and kept as its tag, so recycled rows
    // skip the view lookups.
    holder = (SoundViewHolder) row.getTag();
    if (holder == null) {
      holder = new SoundViewHolder(row);
      row.setTag(holder);
    }

    NamedUri f = items.get(position);

    // A null entry is logged and shown as an untitled, unchecked row instead of throwing.
    String name = f != null ? f.getTitle() : "";
    boolean check = f != null ? f.isSelected() : false;
    
    
    if (f == null) {
      Utils.logException(new Exception("SoundListAdapter::getView(),  objects.get(position) return null"));
    }
    

    holder.name.setText(name);
    if (check) {
      holder.check.setVisibility(View.VISIBLE);
      tintCheck(holder.check);
    } else {
      holder.check.setVisibility(View.GONE);
    }
    // The background is set again on every bind, including for recycled rows.
    BackgroundDrawables.setBackgroundRes(row, R.color.mail_purple_color, true);

    return row;
  }

  private class SoundViewHolder {

    TextView  name;
    ImageView check;

    SoundViewHolder(View row) {
      name = (TextView) row.findViewById(R.id.sound_name);
      check = (ImageView) row.findViewById(R.id.sound_check);
    }
  }


  private void tintCheck(ImageView imageView) {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();

      if (drawable != null) {
        // mutate() gives this drawable its own state, so the colour filter does not also tint
        // other views that share the same drawable resource.
        drawable.mutate();
        drawable.setColorFilter(context.getResources().getColor(R.color.mail_purple_color), PorterDuff.Mode.SRC_ATOP);
      }
    }
  }

}
