/*
 * Shows one folder's messages as a list topped by a card built from the first message. Loader 10
 * fetches the messages for accountId and folderId. When it finishes, bindCursor turns the first
 * row into a header card and then restarts loader 11, whose cursor backs the list adapter. The
 * list is found in onFinishInflate, so the view must be inflated from a layout holding
 * card_message_list before any loader callback runs.
 */
package com.garrobex.mobile.mail.ui.dashboard;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garrobex.mobile.altomail.R;
import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.adapters.DashboardAdapter;
import com.garrobex.mobile.mail.adapters.MessageListAdapter;
import com.garrobex.mobile.mail.cards.MessageRecord;
import com.garrobex.mobile.mail.card.model.ItemCard;
import com.garrobex.mobile.mailcore.provider.MailProviderContract.MessageColumns;

public class CardDetailView extends LinearLayout implements LoaderManager.LoaderCallbacks {
    private View headerView;
    private ListView listView;
    
    private int folderId;
    private int accountId;

    public CardDetailView(Context context) {
        super(context);
    }

    public CardDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView) findViewById(R.id.card_message_list);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Both loader ids build the same query, with the two ids bound as strings; any other id
        // gets null.
        if (id == 10)
        {
            return new CursorLoader(getContext(), MessageColumns.contentUri, null, "SELECT * FROM messages WHERE aid = ? AND lid = ?",
            		new String[] { accountId + "", folderId + "" }, null);
        } 
        else if (id == 11){
            return new CursorLoader(getContext(), MessageColumns.contentUri, null, "SELECT * FROM messages WHERE aid = ? AND lid = ?",
            		new String[] { accountId + "", folderId + "" }, null);
        }
        
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Routes every result, header or list, through bindCursor, which branches on the loader
        // id.
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Undoes what bindCursor attached for that loader, so no stale cursor stays on screen.
        if (loader.getId() == 10)
            listView.removeHeaderView(headerView);
        else if (loader.getId() == 11)
            listView.setAdapter(null);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 10) {
            // A null or empty cursor adds no header and never starts loader 11, so the list stays
            // without an adapter.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                MessageRecord record = new MessageRecord(getContext(), cursor, AppGlobals.getSession().isCardsInListEnabled());
                if (record != null)
                {
                	int type = DashboardAdapter.cardViewType(record.getCardType());
    		        // Builds the card view with the same type mapping the dashboard list uses,
    		        // then binds the record into it.
    		        DashboardCardHolder holder = (DashboardCardHolder) DashboardAdapter.createCardView(getContext(), null, type, null, null);
    		        holder.bind(new ItemCard(type, record));
                    // Drops the previous header first, so a repeated load of loader 10 leaves
                    // exactly one header.
                    if (headerView != null)
                        listView.removeHeaderView(headerView);
                    headerView = holder.getItemView();
                    listView.addHeaderView(headerView);
                    // The message list is loaded only after the header card is in place
                    ((FragmentActivity)getContext()).getSupportLoaderManager().restartLoader(11, null, this);
                }
            }
        } else if (loader.getId() == 11) {
            // Wraps the cursor as delivered, null included, and replaces any earlier adapter.
            MessageListAdapter adapter = new MessageListAdapter(getContext(), cursor, 0, null, "Dashboard", false, false, null);
            listView.setAdapter(adapter);
        }
    }
}
