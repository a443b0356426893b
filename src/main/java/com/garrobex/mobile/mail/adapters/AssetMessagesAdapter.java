/*
 * Lists messages as rows of sender and subject, reading each AssetMessageInfo from the list handed
 * to the constructor. A row is inflated from the given layout only when no view is recycled. Its
 * ViewHolder is kept as the view's tag, so the child views are looked up once per row view.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.stack.AssetMessageInfo;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.List;

public class AssetMessagesAdapter extends ArrayAdapter<AssetMessageInfo>
{

    private List<AssetMessageInfo> messages;
    private Context context;
    private int layoutResource;
    
    public AssetMessagesAdapter(Context context, int resource, int textViewResourceId, List<AssetMessageInfo> objects)
	{
		super(context, resource, textViewResourceId, objects);
		
	    this.layoutResource = resource;
	    this.context = context;	    

		this.messages = objects;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	AssetMessageInfo messInfo = messages.get(position);

    	if (convertView == null) {
    	    convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
    	}

    	   ViewHolder holder = (ViewHolder) convertView.getTag();
    	   if (holder == null) {
    	       holder = new ViewHolder(convertView);
    	       convertView.setTag(holder);
    	   }      	
    	   
    	   // Set data into the view.  
    	   String subject = messInfo!=null?messInfo.getSubject():"";
    	   String sender = messInfo!=null?messInfo.getFromName():"";
    	   // A null entry leaves subject and sender blank and is reported through
    	   // Utils.logException rather than stopping the list from drawing.
    	   if(messInfo==null)
    		   Utils.logException(new Exception("AssetMessagesAdapter::getView(),  mObjects.get(position) return null"));
    	   holder.subjectText.setText(subject);
    	   holder.fromText.setText(sender);
    	   
    	   return convertView;
    }
    
    private class ViewHolder {
        TextView subjectText;
        TextView fromText;
        
        ViewHolder(View convertView)
        {
        	fromText = (TextView) convertView.findViewById(R.id.msg_from);
            subjectText =  (TextView) convertView.findViewById(R.id.msg_subj);
        }
    }
}
