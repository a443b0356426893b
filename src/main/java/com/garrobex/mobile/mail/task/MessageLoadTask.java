package com.garrobex.mobile.mail.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.garrobex.mobile.mail.AppGlobals;
import com.garrobex.mobile.mail.cards.ContentQuery;
import com.garrobex.mobile.mail.models.MessageListState;
import com.garrobex.mobile.mail.utils.Utils;
import com.garrobex.mobile.mailcore.calendar.FullMailMessage;

/**
 * Runs a conversation query off the UI thread and hands the messages, in row order, to the
 * listener as a MessageListState: each row's message keyed by its lid, the lids in order as the
 * expanded ids, its preview, and the row count as the depth.
 */
public class MessageLoadTask extends AsyncTask<ContentQuery, Void, MessageListState> {

	public interface MessageLoadListener {
		void onMessagesLoaded(int loaderId, MessageListState state);
	}

	private final Context context;
	private final int loaderId;
	private final MessageLoadListener listener;

	public MessageLoadTask(Context context, int loaderId, MessageLoadListener listener) {
		this.context = context.getApplicationContext();
		this.loaderId = loaderId;
		this.listener = listener;
	}

	@Override
	protected MessageListState doInBackground(ContentQuery... queries) {
		ContentQuery q = queries[0];
		Cursor cursor = context.getContentResolver().query(q.getUri(), q.getProjection(), q.getSelection(), q.getSelectionArgs(), q.getSortOrder());
		if (cursor == null) {
			return null;
		}
		MessageListState state = new MessageListState();
		int rowCount = cursor.getCount();
		try {
			while (cursor.moveToNext() && !isCancelled()) {
				// Same reading as the reader's single-message query: rows with a stored body
				// ("recepient" set) carry the full message, which is kept in MessageCache as there.
				FullMailMessage msg;
				if (cursor.getString(cursor.getColumnIndex("recepient")) != null) {
					msg = new FullMailMessage(context, cursor);
					AppGlobals.getSession().getMessageCache().store(msg);
				} else {
					msg = Utils.readMessageFromCursor(cursor);
				}
				if (msg == null) {
					continue;
				}
				int id = msg.getLocalId();
				state.putMessage(id, msg);
				state.addExpandedId(id);
				state.putPreview(id, Utils.replaceSmartLinks(msg, msg.getAccountId()));
			}
		} finally {
			cursor.close();
		}
		state.setDepth(rowCount);
		return state;
	}

	@Override
	protected void onPostExecute(MessageListState state) {
		if (listener != null) {
			listener.onMessagesLoaded(loaderId, state);
		}
	}
}
