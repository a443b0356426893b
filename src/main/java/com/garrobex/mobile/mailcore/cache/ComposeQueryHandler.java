package com.garrobex.mobile.mailcore.cache;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Runs asynchronous queries and hands the results to a weakly held listener.
 */
public class ComposeQueryHandler extends AsyncQueryHandler {

    /**
     * Held weakly so a pending query does not keep the listener alive.
     */
    private WeakReference<QueryListener> listener;

    public interface QueryListener {
        void onQueryResult(int token, Object cookie, Cursor cursor);

        void onInsertResult(int token, Object cookie, Uri uri);
    }

    public ComposeQueryHandler(ContentResolver cr, QueryListener listener) {
        super(cr);
        setListener(listener);
    }

    public void setListener(QueryListener listener) {
        this.listener = new WeakReference<QueryListener>(listener);
    }

    /**
     * After this, query cursors are closed and insert results are dropped.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Starts an asynchronous query without a cookie.
     */
    public void runQuery(int avoid, Uri private_content_uri,
            String[] projection, String selection, String[] args,
            String search_url) {
        // search_url is passed as the sort order argument of startQuery.
        this.startQuery(avoid, null, private_content_uri, projection,
                selection, args, search_url);
    }

    /**
     * Overridden method which is invoked when the query process is complete
     * from an asynchronous query.
     * 
     * @param token the token to identify the query, passed in from
     *            startQuery, startInsert, startDelete, etc, which causes a
     *            query or queries to be executed.
     * @param cookie the cookie object that's passed in from startQuery,
     *            startInsert, startDelete, etc.
     * @param cursor The cursor holding the results from the query.
     */
    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        QueryListener mcListener = (listener == null) ? null : listener.get();
        if (mcListener != null) {
            mcListener.onQueryResult(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        QueryListener mcListener = (listener == null) ? null : listener.get();
        // Insert results are dropped when no listener is left.
        if (mcListener != null) {
            mcListener.onInsertResult(token, cookie, uri);
        }
    }
}
