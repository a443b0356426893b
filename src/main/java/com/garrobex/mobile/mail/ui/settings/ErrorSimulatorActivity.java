/*
 * Lists the session data store's mail actions with one checkable row each. Tapping a row, or
 * checking its box, opens ErrorCodeActivity with the row position as the "index" extra. Unchecking
 * a box unregisters that action from the data store straight away. The adapter reads the list
 * fetched once in onCreate, and onResume redraws the rows so the busy flags set by
 * ErrorCodeActivity's save appear on return.
 */
package com.garrobex.mobile.mail.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mailcore.io.TicketInfo;

import java.util.List;

public class ErrorSimulatorActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Fetched once in onCreate and read directly by the adapter. The code treats each row position
     * as the index passed to the data store's getAction.
     */
    List<TicketInfo.MailAction> errors;
    ErrorListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_error_simulator);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white);

        TextView titleView = (TextView) findViewById(R.id.toolbar_title);

        toolbar.setNavigationContentDescription(getString(R.string.back_acc));
        titleView.setText("Error Simulator");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.command_list);

        errors = AppGlobals.getSession().getDataStore().getActions();

        adapter = new ErrorListAdapter(this);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ErrorSimulatorActivity.this, ErrorCodeActivity.class);
                // The position becomes the data store index that ErrorCodeActivity loads and
                // saves.
                intent.putExtra("index", position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Redraws rows from the same list object so that busy flags changed in ErrorCodeActivity
        // show up; the list is not fetched again.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    class ErrorListAdapter extends BaseAdapter{
        Context context;

        public ErrorListAdapter(Context context){
            this.context =  context;
        }

        @Override
        public int getCount() {
            return errors.size();
        }

        @Override
        public Object getItem(int position) {
            return errors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; nothing here reads the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ErrorItemHolder itemHolder = null;

            // A recycled row keeps its holder in the view tag, so the view lookups and the
            // checkbox listener are set up once per inflated view, not once per bind.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.error_list_item, null);
                itemHolder = new ErrorItemHolder(convertView);
                convertView.setTag(itemHolder);
            }
            else{
                itemHolder = (ErrorItemHolder) convertView.getTag();
            }
            // The box mirrors isBusy(), which ErrorCodeActivity's save sets to true.
            itemHolder.selectedBox.setChecked(errors.get(position).isBusy());
            itemHolder.nameView.setText(errors.get(position).getName());
            itemHolder.descriptionView.setText(errors.get(position).getErrorMessage());
            // Set on every bind because each holder and its click listener are reused for
            // different positions. The listener reads this field at click time, so it targets the
            // row currently shown.
            itemHolder.position = position;
            return convertView;
        }

        class ErrorItemHolder{
            CheckBox selectedBox;
            TextView nameView;
            TextView descriptionView;
            int position;

            public ErrorItemHolder(View view){
                selectedBox = (CheckBox) view.findViewById(R.id.selected);
                selectedBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        TicketInfo.MailAction mailAction = AppGlobals.getSession().getDataStore().getAction(position);
                        // Checking does not mark the action busy here; it only opens the editor,
                        // and saving there sets busy. If the editor is left without saving, the
                        // onResume refresh redraws the box from isBusy().
                        if (checkBox.isChecked()) {
                            Intent intent = new Intent(ErrorSimulatorActivity.this, ErrorCodeActivity.class);
                            intent.putExtra("index", position);
                            startActivity(intent);
                        } else {
                            AppGlobals.getSession().getDataStore().unregister(mailAction);
                        }
                    }
                });
                descriptionView = (TextView) view.findViewById(R.id.error_desc);
                nameView = (TextView) view.findViewById(R.id.error_name);
            }
        }
    }
}
