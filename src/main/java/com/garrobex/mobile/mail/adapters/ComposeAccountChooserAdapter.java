/*
 * Shows sender identities in a list, one row per SenderKey, with only its name in the row's text
 * view. Items come from ArrayAdapter's getItem, and each row view keeps a ViewHolder as its tag so
 * the text view is found once.
 */
package com.garrobex.mobile.mail.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.cards.SenderKey;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.List;

public class ComposeAccountChooserAdapter extends ArrayAdapter<SenderKey>{

    private Context context;
    private int layoutResource;
    
    public ComposeAccountChooserAdapter(Context context, int resource, int textViewResourceId, List<SenderKey> objects)
	{
		super(context, resource, textViewResourceId, objects);
		
	    this.layoutResource = resource;
	    this.context = context;	    
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	if (convertView == null) {
    	    convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
    	}
    	
    	   ViewHolder holder = (ViewHolder) convertView.getTag();
    	   if (holder == null) {
    	       holder = new ViewHolder(convertView);
    	       convertView.setTag(holder);
    	   }
    	   SenderKey senderKey = this.getItem(position);
    	   // When getItem returns null the failure is logged and the text is left as it was, so a
    	   // recycled row keeps the name it showed before.
    	   if(senderKey!=null)
    		   holder.aliasText.setText(senderKey.getName());
    	   else
    		   Utils.logException(new Exception("ComposeAccountChooserAdapter::getView(),  this.getItem(position) return null"));

    	return convertView;
    }
    
    private class ViewHolder {
        TextView aliasText;
        
        ViewHolder(View convertView) {
        	aliasText =  (TextView) convertView.findViewById(R.id.account_alias_email);
        }
    }
}
