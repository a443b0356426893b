/*
 * Lists snooze choices in a dialog and routes the one tapped to the host activity's
 * SnoozeListener. onAttach takes the activity as context and listener and reads the target
 * message's ids and flags from the arguments. onCreateDialog builds a ListView, fills it through
 * loadOptions and wraps it in an AlertDialog with a cancel button and a back-key handler.
 * loadOptions asks SnoozeOptionFactory for each code in optionCodes, and a tap calls
 * onOptionSelected, which maps the option's code to one of the listener's callbacks and then
 * dismisses. onAttach must run before onCreateDialog, because loadOptions uses the context set
 * there.
 */
package com.garrobex.mobile.mail.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.ui.BaseDialogFragment;
import com.garrobex.mobile.mail.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SnoozeDialogFragment extends BaseDialogFragment {


    public interface SnoozeListener {
        public void onSnoozeUntil(long eventTime);
        public void onSnoozeMessage(int aid, int listid, String cid, boolean isReadMode);
        public void onCustomSnooze();
        public void onCancel();
    }

    /**
     * Null when the activity does not implement SnoozeListener; choices then only close the
     * dialog.
     */
    SnoozeListener listener;
    Context context;
    ListView listView;

    boolean includeUnsnooze = false;
    /**
     * These message fields are only passed on for the unsnooze option (code 1).
     */
    int messageAid; 
    int messageLid; 
    String messageCid; 
    boolean readView;

    
    // Arbitrary integer codes for each option, just for use here in the Fragment
    int[] optionCodes = {1,2,3,4,5,6,7,8};
    
    // Key listener to know when user pressed back button on dialog
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                    KeyEvent event) {
                // Reacting only on ACTION_UP gives one onCancel per press, and returning false
                // still lets the dialog handle back and close itself.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
                return false;
            }            
        };
        
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        context = activity;

        try {
            // The cast comes first, so if it fails the arguments are never read and the defaults
            // stay: no unsnooze option, ids 0, cid null.
            listener = (SnoozeListener) activity;
            
            final Bundle bundle = getArguments();
            if (bundle != null) {
                includeUnsnooze = bundle.getBoolean("include_unsnooze");
                messageAid = bundle.getInt("message_aid"); 
                messageLid = bundle.getInt("message_lid");
                messageCid = bundle.getString("message_cid") ;
                readView = bundle.getBoolean("read_view");
            }
        } catch (ClassCastException e) {
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        listView = new ListView(getActivity());
        // Rows get no divider lines.
        listView.setDividerHeight(0);
        loadOptions();
        
        
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), Utils.getDialogStyle());
        b.setView(listView);
        
        // The cancel button reports onCancel the same way the back key does.
        b.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
            
        });
        
        // Allow the user to escape this dialog without making a selection
        b.setCancelable(true);
        
        // Listener to know when user pressed back button on dialog
        b.setOnKeyListener(keyListener);
        
        return b.create();
    
    } 
    
    
    /**
     * Starting at index 1 skips code 1 (unsnooze) unless includeUnsnooze is set. The factory
     * returns null for code 3 once today's later time has passed and for code 5 before it, so
     * those options are left out. For example, with unsnooze included and the later time still
     * ahead, seven options are listed.
     */
    public void loadOptions() {
        
        ArrayList<SnoozeOption> options = new ArrayList<SnoozeOption>();
        SnoozeOptionFactory factory = new SnoozeOptionFactory();
        
        // Create the snooze options (default selection of options, but using text strings
        // based on user preferences)
        int i = includeUnsnooze ? 0 : 1; // Some cases don't want to offer 'unsnooze' option
        for (; i < optionCodes.length; i++) {
            SnoozeOption item = factory.createOption(context, optionCodes[i]);
            if (item != null) {
                options.add(item);
            }
        }
        
        SnoozeOptionsAdapter adapter = new SnoozeOptionsAdapter(
                getActivity(),
                R.layout.snooze_time_option_layout,
                R.id.option_text,
                options);
        
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Call back to the listener when an item is selected
                SnoozeOption option = (SnoozeOption) listView.getItemAtPosition(position);
                
                // onOptionSelected dismisses the dialog as well.
                SnoozeDialogFragment.this.onOptionSelected(option);
                // Remove the dialog 
                SnoozeDialogFragment.this.dismiss();
            }
            
        });
    }
    
    
    /**
     * Code 8 asks for a custom time and code 1 unsnoozes the stored message. Every other code
     * snoozes until option.time; for example, the indefinite option (code 7) passes FOREVER_TIME.
     */
    private void onOptionSelected(SnoozeOption option) {
        if (listener != null) {
            if (option.getCode() == 8) {
                // Custom Option:  show date/time picker dialogs
                listener.onCustomSnooze();
            } else if (option.getCode() == 1) {
                // Unsnooze
                listener.onSnoozeMessage(messageAid, messageLid, messageCid, readView);
            } else {
                // Normal option:  
                listener.onSnoozeUntil(option.time);
            }
        }
        // Runs even when there is no listener, so a tap always closes the dialog.
        this.dismiss(); // Close the dialog        
    }
    
    
    /**
     * Each row shows the option's text and an optional details line from the same layout.
     */
    class SnoozeOptionsAdapter extends ArrayAdapter<SnoozeOption> {
        
        private Context context;
        private int layoutRes;
        
        public SnoozeOptionsAdapter(Context c, int res, int textId, List<SnoozeOption> items) {
            super(c, res, textId, items);
            this.context = c;
            this.layoutRes = res;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            
            ViewHolder holder;
            View view = convertView;
            
            // Recycled rows are reused, and their ViewHolder is cached in the view tag so the
            // child views are looked up once per row view.
            if (view == null) {
                view = LayoutInflater.from(context)
                            .inflate(layoutRes, parent, false);
            }            
            
            holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            
            // Log a missing item and fall back to empty text
            SnoozeOption item = this.getItem(position);
            // A missing item is logged but not thrown; the row then shows empty text and a hidden
            // details line.
            if (item == null) {
                Exception e = new Exception("SnoozeOptionsAdapter::getView(),  this.getItem(position) return null");
                Utils.logException(e);
            }
            
            String text = item != null ? item.getText() : "";
            holder.text.setText(text);
            
            // Options built with the two-argument constructor have null details, and the
            // indefinite option has an empty string; both cases hide the details view.
            String details = item != null ? item.getDetails() : "";

            // Hide detail field if there is currently none
            if (!TextUtils.isEmpty(details)) {
                holder.details.setVisibility(View.VISIBLE);
                holder.details.setText(details);
            } else {
                holder.details.setVisibility(View.GONE);
            }
            
            return view;
        }
        
        private class ViewHolder {
            TextView text;
            TextView details;
            ViewHolder(View view) {
                text = (TextView) view.findViewById(R.id.option_text);
                details = (TextView) view.findViewById(R.id.option_details);
            }
        }
    }
}
